/*
 * Stand-in for the licensing server's client library: there is no licensing server here, so every
 * check is refused, whatever key and salt are given.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, byte[] salt, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(LicenseCheckerCallback.NOT_LICENSED);
    }
}
