/*
 * Stand-in for Bedrock's purchase manager factory: there is one store, the unavailable one.
 */
package com.alrono.bedrock.iap;

import com.alrono.bedrock.BedrockInterface;

public class brIAPManagerFactory {
	public static brIAPManager createIAPManager(BedrockInterface parent) { return new brIAPManager(parent); }
}
