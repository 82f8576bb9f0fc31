/*
 * Stand-in for Bedrock's Kochava analytics, a service that is not rebuilt: events are written to
 * the log instead of being sent.
 */
package com.alrono.bedrock.analytics;

import android.util.Log;

import com.alrono.bedrock.BedrockInterface;

public class brKochavaManager {
	private static final String TAG = "brKochavaManager";

	public brKochavaManager(BedrockInterface parent) {
	}

	public void kochavaInitialize(String apiKey) { Log.i(TAG, "initialized"); }
	public void kochavaTrackEvent(String actionName) { Log.i(TAG, actionName); }
	public void kochavaTrackEventWithData(String actionName, String jsonData) { Log.i(TAG, actionName + " " + jsonData); }
	public void kochavaAddIdentityLink(String key, String value) { Log.i(TAG, key + "=" + value); }
	public void analyticsPause() { Log.i(TAG, "paused"); }
	public void analyticsResume() { Log.i(TAG, "resumed"); }
}
