/*
 * Stand-in for the Facebook SDK's session: there is no Facebook sign-in here, so there is never an
 * active session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
	public static Session getActiveSession() {
		return null;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
