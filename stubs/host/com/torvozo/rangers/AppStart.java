/*
 * The app's start on Robolectric, Android's stand-in host here: opens IgnitionDownloaderActivity
 * as the launcher would and prints what the screen shows. -Dscenario picks the device:
 * delivered (all data present), wifi (data missing, Wi-Fi), cellular (mobile network only) or
 * nospace (Wi-Fi, too little free space).
 */
package com.torvozo.rangers;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.widget.TextView;

import com.alrono.Ignition.IgnitionDownloaderActivity;
import com.facebook.android.R;
import com.torvozo.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void device(String scenario) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int type = scenario.equals("cellular") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        long freeBlocks = scenario.equals("nospace") ? 100 : 1 << 20;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, (int) freeBlocks, (int) freeBlocks);
        if (scenario.equals("delivered")) {
            File unzip = new File(Helpers.getUnzipFilePath(app));
            unzip.mkdirs();
            new File(unzip, app.getString(R.string.download_files) + ".complete").createNewFile();
            for (String patch : app.getString(R.string.patch_data_list).split(",")) {
                new File(unzip, patch + ".complete").createNewFile();
            }
        }
    }

    public static String screen(ActivityController<?> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        TextView status = controller.get().findViewById(R.id.statusText);
        if (status != null) {
            out.append("status: ").append(status.getText()).append('\n');
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            out.append("next activity: ").append(next.getComponent().getClassName()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        device(System.getProperty("scenario", "wifi"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<IgnitionDownloaderActivity> controller =
                Robolectric.buildActivity(IgnitionDownloaderActivity.class, launcher).setup();
        Thread.sleep(1500);
        System.out.print(screen(controller));
    }
}
