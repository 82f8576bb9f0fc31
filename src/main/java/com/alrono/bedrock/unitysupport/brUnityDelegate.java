/*
 * Offers a three-string message-sending method whose empty body ignores every call.
 */
package com.alrono.bedrock.unitysupport;

public class brUnityDelegate {
    
    public void SendMessage(String objectIdentifier, String commandIdentifier, String message) {
    }
    
    
} // End brUnityDelegate class
