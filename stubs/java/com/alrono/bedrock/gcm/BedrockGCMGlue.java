/*
 * Stand-in for Bedrock's push-message glue: it only keeps the activity that push messages would
 * open.
 */
package com.alrono.bedrock.gcm;

import android.app.Activity;

public class BedrockGCMGlue {
	static Activity s_activity;

	public static void setActivity(Activity activity) { s_activity = activity; }
}
