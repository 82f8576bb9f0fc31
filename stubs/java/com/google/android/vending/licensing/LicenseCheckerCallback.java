/*
 * Stand-in for the licensing library: how a licence check answers.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    int NOT_LICENSED = 0x0231;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
