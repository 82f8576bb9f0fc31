/*
 * Stand-in for Bedrock's Facebook manager, a sign-in service that is not rebuilt: the player is
 * always signed out, so no session opens, permission requests fail, and actions, dialogs and wall
 * posts are only logged.
 */
package com.alrono.bedrock.facebook;

import android.util.Log;

import com.alrono.bedrock.BedrockInterface;

public class brFacebookManager {
	public enum PermissionsRequestResult { SESSION_NOT_OPEN }

	private static final String TAG = "brFacebookManager";

	public brFacebookManager(BedrockInterface parent) {
	}

	public boolean isFacebookSessionOpen() { return false; }
	public void restartFacebookSession(String applicationId) { Log.i(TAG, "signed out, no session for " + applicationId); }
	public void closeFacebookSession() { }
	public void closeFacebookSessionAndClearToken() { }
	public PermissionsRequestResult requestFacebookPublishPermissions() { return PermissionsRequestResult.SESSION_NOT_OPEN; }
	public PermissionsRequestResult requestFacebookReadPermissions() { return PermissionsRequestResult.SESSION_NOT_OPEN; }
	public void facebookAddParameter(String paramName, String paramValue) { Log.i(TAG, "parameter " + paramName); }
	public void facebookBeginAction(String domain, String actionname, String supportingFieldContext, int paramTableSize) { Log.i(TAG, "action " + actionname); }
	public void facebookCommitAction() { Log.i(TAG, "signed out, action dropped"); }
	public void facebookDialog(String paramName, String paramValue) { Log.i(TAG, "signed out, dialog dropped"); }
	public void facebookDisabledDialog() { Log.i(TAG, "Facebook is disabled"); }
	public void facebookPostToWall(String picture, String link, String name, String caption, String description,
			String actionName, String actionURL) { Log.i(TAG, "signed out, post dropped: " + name); }
}
