/*
 * Stand-in for Amazon GameCircle's client. There is no Amazon account service here: initialize
 * answers on the main thread, NOT_AUTHENTICATED while no player is signed in on the device, and
 * with a ready client once setSignedIn(true) has been called (the stand-in's own switch, the
 * device's account setting). Achievements and Whispersync data are kept in this process.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static boolean signedIn;
    private static AmazonGamesClient client;
    private static final WhispersyncClient whispersyncClient = new WhispersyncClient();
    private final AchievementsClient achievementsClient = new AchievementsClient();

    public static void setSignedIn(boolean playerSignedIn) {
        signedIn = playerSignedIn;
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (signedIn) {
                    client = new AmazonGamesClient();
                    callback.onServiceReady(client);
                } else {
                    callback.onServiceNotReady(AmazonGamesStatus.NOT_AUTHENTICATED);
                }
            }
        });
    }

    public static WhispersyncClient getWhispersyncClient() {
        return whispersyncClient;
    }

    public static void release() {
        client = null;
    }

    public static void shutdown() {
        client = null;
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }
}
