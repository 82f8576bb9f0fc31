/*
 * Stand-in for Bedrock's Flurry analytics, a service that is not rebuilt: events are written to
 * the log instead of being sent.
 */
package com.alrono.bedrock.analytics;

import android.util.Log;

import com.alrono.bedrock.BedrockInterface;

public class brFlurryManager {
	private static final String TAG = "brFlurryManager";

	public brFlurryManager(BedrockInterface parent) {
	}

	public void flurryInitialize(String apiKey, String version) { Log.i(TAG, "initialized, version " + version); }
	public void flurryAddKeyValToEvent(String key, String val) { Log.i(TAG, key + "=" + val); }
	public void flurryBeginLoggingEvent(String eventKey, int val) { Log.i(TAG, "begin " + eventKey + " " + val); }
	public void flurryEndLoggingEvent() { Log.i(TAG, "end"); }
	public void flurryEndTimedEvent(String eventKey) { Log.i(TAG, "end timed " + eventKey); }
	public void flurrySetUserId(String userId) { Log.i(TAG, "user " + userId); }
	/**
	 * Age and gender are ignored here; only the display name is logged and nothing reaches Flurry.
	 */
	public void flurrySetUserInformation(int age, String gender, String displayName) { Log.i(TAG, "user " + displayName); }
	public void analyticsPause() { Log.i(TAG, "paused"); }
	public void analyticsResume() { Log.i(TAG, "resumed"); }
}
