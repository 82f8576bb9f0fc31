/*
 * Stand-in for Bedrock's Google Cloud Messaging manager, a push service that is not rebuilt: no
 * device is ever registered, so there is no registration to report.
 */
package com.alrono.bedrock.gcm;

import android.util.Log;

import com.alrono.bedrock.BedrockInterface;

public class brGCMManager {
	public boolean m_pendingGCMRegistrationReset;

	public brGCMManager(BedrockInterface parent) {
	}

	public void startupGCM(String senderId) { Log.i("brGCMManager", "no push service for sender " + senderId); }
	public void updateGCMRegistration() { m_pendingGCMRegistrationReset = false; }
	public void updateGCMRegistrationFromCache() { }
}
