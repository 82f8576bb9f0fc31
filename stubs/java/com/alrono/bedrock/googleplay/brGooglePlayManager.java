/*
 * Stand-in for Bedrock's Google Play games manager, a sign-in service that is not rebuilt: the
 * player stays signed out, each sign-in reports BR_GOOGLE_PLAY_AUTHORIZE_FAILURE, and there are
 * no token, user or friends.
 */
package com.alrono.bedrock.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.wrapper.BedrockWrapper;

public class brGooglePlayManager {
	private BedrockInterface m_parent;

	public brGooglePlayManager(BedrockInterface parent) { m_parent = parent; }

	public boolean isAuthenticated() { return false; }
	public void silentAuthenticateGooglePlay() { authenticateGooglePlay(); }
	public void authenticateGooglePlay() { m_parent.BedrockEventJavaCallback(BedrockWrapper.BR_GOOGLE_PLAY_AUTHORIZE_FAILURE); }
	public String getToken() { return null; }
	public void unlockGooglePlayAchievement(String achievementID) { Log.i("brGooglePlayManager", "signed out, achievement not unlocked: " + achievementID); }
	public void showGooglePlayAchievements() { }
	public boolean beginFriendsListIterator() { return false; }
	public void getFriendsList() { }
	public String getUserId() { return null; }
	public boolean nextFriend() { return false; }
	public String getCurrentFriendDisplayName() { return null; }
	public String getCurrentFriendIdentifier() { return null; }
	public void signoutGooglePlay() { }
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }
}
