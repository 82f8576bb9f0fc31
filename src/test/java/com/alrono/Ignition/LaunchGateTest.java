package com.alrono.Ignition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvozo.downloader.DownloaderClientMarshaller;
import com.torvozo.rangers.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    private static final String GAME = "next activity: com.activision.skylanders.trapteam.TfbNativeActivity\n";
    private static final String UNLICENSED = "status: Download failed because you may not have purchased this app\n"
            + "dialog: Download paused because no network is available\n";

    @Test
    public void deliveredDataStartsTheGame() throws Exception {
        assertTrue(AppStart.launch(IgnitionDownloaderActivity.class, "delivered").endsWith(GAME));
    }

    @Test
    public void missingDataOnWifiStartsTheDownloadThatTheLicenceCheckRefuses() throws Exception {
        assertTrue(AppStart.launch(IgnitionDownloaderActivity.class, "wifi").startsWith(UNLICENSED));
    }

    @Test
    public void cellularOnlyShowsTheCellularDialog() throws Exception {
        assertTrue(AppStart.launch(IgnitionDownloaderActivity.class, "cellular").startsWith(
                "dialog: The game data is downloaded over Wi-Fi only."));
    }

    @Test
    public void tooLittleSpaceShowsTheFiguresInTheDialog() throws Exception {
        assertTrue(AppStart.launch(IgnitionDownloaderActivity.class, "nospace").startsWith(
                "dialog: The game data needs 2000 MB of free space, but only 0 MB are free.\n"));
    }

    @Test
    public void alarmRestartsTheDownloadService() throws Exception {
        Intent alarm = new Intent().putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, (android.os.Parcelable) null);
        new AndroidDownloaderAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AndroidDownloaderService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void obbGatePurgesRestoresAlchemyAndStartsTheGame() throws Exception {
        assertTrue(AppStart.launch(IgnitionOBBDownloaderActivity.class, "delivered").endsWith(
                "alchemy.xml: true, level_old.arc: false\n" + GAME));
    }

    @Test
    public void obbGateWithoutFilesStartsTheDownload() throws Exception {
        assertTrue(AppStart.launch(IgnitionOBBDownloaderActivity.class, "wifi").startsWith(UNLICENSED));
    }
}
