/*
 * One progress report: bytes in all and done, milliseconds left and the current speed in bytes
 * per millisecond. It travels between service and client as a Bundle.
 */
package com.torvozo.downloader;

import android.os.Bundle;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }

    DownloadProgressInfo(Bundle b) {
        this(b.getLong("total"), b.getLong("progress"), b.getLong("remaining"), b.getFloat("speed"));
    }
}
