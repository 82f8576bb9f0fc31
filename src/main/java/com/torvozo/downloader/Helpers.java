/*
 * File names and paths of the downloaded data, and the texts the download dashboard shows.
 */
package com.torvozo.downloader;

import android.content.Context;

import com.facebook.android.R;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /**
     * Where the downloaded archives are unpacked, ending with a separator.
     */
    public static String getUnzipFilePath(Context c) {
        // App-specific external storage, so callers can append a file name directly.
        return c.getExternalFilesDir(null) + File.separator;
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        // For example, the main file at version 12 of package com.example.game is named
        // main.12.com.example.game.obb.
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * True when the expansion file is in the app's OBB folder at the given size; one of another
     * size is deleted when asked.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        // Looks in the OBB folder, not in the unzip path above.
        File file = new File(c.getObbDir(), fileName);
        if (file.exists()) {
            // The size must match exactly: 999 bytes on disk against an expected 1000 returns
            // false.
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                // The result of delete is ignored; the method returns false whether the file was
                // removed or not.
                file.delete();
            }
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        // State numbers not listed here, including 0 for a state that was never stored, give
        // state_unknown.
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_wifi_disabled_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_canceled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            case IDownloaderClient.STATE_UNZIP_COMPLETED:
                return R.string.state_unzip_completed;
            default:
                return R.string.state_unknown;
        }
    }

    /**
     * Bytes per millisecond as kilobytes per second.
     */
    public static String getSpeedString(float bytesPerMillisecond) {
        // For example, 0.5 bytes per millisecond is 500 bytes per second, 0.488 KB/s, shown as
        // "0.49"; Locale.US keeps the decimal point.
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        // For example, 3725999 ms is 3725 s, shown as "1:02:05"; leftover milliseconds are
        // dropped, and the hours are not limited to two digits.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        // A float divisor makes both divisions floating point: 5242880 of 10485760 bytes shows
        // "5.00MB / 10.00MB".
        float megabyte = 1024 * 1024;
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / megabyte, overallTotal / megabyte);
    }
}
