/*
 * The app's start on Robolectric, Android's stand-in host here: opens IgnitionDownloaderActivity
 * as the launcher would and prints what the screen shows. -Dscenario picks the device:
 * delivered (all data present), wifi (data missing, Wi-Fi), cellular (mobile network only) or
 * nospace (Wi-Fi, no free space); -Dactivity=obb opens IgnitionOBBDownloaderActivity instead.
 */
package com.torvozo.rangers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alrono.Ignition.AndroidDownloaderService;
import com.alrono.Ignition.IgnitionDownloaderActivity;
import com.alrono.Ignition.IgnitionOBBDownloaderActivity;
import com.facebook.android.R;
import com.torvozo.downloader.DownloaderClientMarshaller;
import com.torvozo.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static Service service;

    public static void device(String scenario) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AndroidDownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidDownloaderService.class), service.onBind(null));
        int type = scenario.equals("cellular") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // A data folder from an earlier version, for the OBB gate's purge.
        write(new File(dataFolder(), "permanent/global.arc"), 1);
        write(new File(dataFolder(), "permanent/level_old.arc"), 1);
        ShadowEnvironment.addExternalDir("sdcard");
        if (scenario.equals("nospace")) {
            // /proc is a file system with no usable space.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc"));
        }
        if (scenario.equals("delivered")) {
            File unzip = new File(Helpers.getUnzipFilePath(app));
            unzip.mkdirs();
            new File(unzip, app.getString(R.string.download_files) + ".complete").createNewFile();
            for (String patch : app.getString(R.string.patch_data_list).split(",")) {
                new File(unzip, patch + ".complete").createNewFile();
            }
            app.getObbDir().mkdirs();
            write(new File(app.getObbDir(), Helpers.getExpansionAPKFileName(app, true,
                    app.getResources().getInteger(R.integer.main_obb_version))),
                    app.getResources().getInteger(R.integer.main_obb_size));
            write(new File(app.getObbDir(), Helpers.getExpansionAPKFileName(app, false,
                    app.getResources().getInteger(R.integer.patch_obb_version))),
                    app.getResources().getInteger(R.integer.patch_obb_size));
        }
    }

    static File dataFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
    }

    static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    public static String screen(ActivityController<?> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Robolectric lists bound services here too; only a start carries the pending intent.
            if (started.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
                service.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder out = new StringBuilder();
        TextView status = controller.get().findViewById(R.id.statusText);
        if (status != null) {
            out.append("status: ").append(status.getText()).append('\n');
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        out.append("alchemy.xml: ").append(new File(dataFolder(), "alchemy.xml").exists())
                .append(", level_old.arc: ").append(new File(dataFolder(), "permanent/level_old.arc").exists()).append('\n');
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            out.append("next activity: ").append(next.getComponent().getClassName()).append('\n');
        }
        return out.toString();
    }

    /** Opens the gate as the launcher would on the given device and returns what the screen shows. */
    public static String launch(Class<? extends Activity> gate, String scenario) throws Exception {
        device(scenario);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(gate, launcher).setup();
        // The launch image's delay runs on a background thread.
        Thread.sleep(1500);
        return screen(controller);
    }

    @Test
    public void start() throws Exception {
        System.out.print(launch(System.getProperty("activity", "").equals("obb")
                ? IgnitionOBBDownloaderActivity.class : IgnitionDownloaderActivity.class,
                System.getProperty("scenario", "wifi")));
    }
}
