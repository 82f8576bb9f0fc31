/*
 * Stand-in for the Bedrock native library's brIsCredentialCookie: the engine names its login
 * cookies, and here those are the names in CREDENTIAL_COOKIES. Robolectric answers the other
 * native methods of the instrumented packages with default values.
 */
package com.alrono.bedrock.wrapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BedrockWrapper.class)
public class ShadowBedrockWrapper {
    public static final Set<String> CREDENTIAL_COOKIES = new HashSet<String>(Arrays.asList("DisplayName", "SessionToken"));

    @Implementation
    protected static boolean brIsCredentialCookie(String cookie) {
        return CREDENTIAL_COOKIES.contains(cookie);
    }
}
