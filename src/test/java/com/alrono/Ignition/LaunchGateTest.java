/*
 * Robolectric tests for the two launch gates and the download alarm. AppStart.launch runs a gate
 * under a named device scenario and returns a transcript of lines, which the tests match by prefix
 * or suffix; AppStart.device only sets the scenario, for tests that drive the activity themselves.
 * The download cases expect the license check to refuse the download, so they check for the
 * unlicensed status and not for a finished download.
 */
package com.alrono.Ignition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Button;

import com.facebook.android.R;

import com.torvozo.downloader.DownloaderClientMarshaller;
import com.torvozo.rangers.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    /**
     * The last line of the transcript when a gate hands over to the game activity.
     */
    private static final String GAME = "next activity: com.activision.skylanders.trapteam.TfbNativeActivity\n";
    /**
     * The start of the transcript when the download is refused: the status text, then the dialog
     * that follows it.
     */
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
    public void theWifiLockIsLetGoWhenTheGatePauses() throws Exception {
        AppStart.device("wifi");
        ActivityController<IgnitionDownloaderActivity> gate = Robolectric.buildActivity(IgnitionDownloaderActivity.class).setup();
        gate.pause();
        // Reads the private field _lock by reflection, so renaming that field breaks this test.
        WifiManager.WifiLock lock = ReflectionHelpers.getField(gate.get(), "_lock");
        assertFalse(lock.isHeld());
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
        // A null PendingIntent is enough here; only the component of the started service is
        // checked.
        Intent alarm = new Intent().putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, (android.os.Parcelable) null);
        new AndroidDownloaderAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm);
        // Robolectric's shadow application records each startService call, and this returns the
        // next one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AndroidDownloaderService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void obbGatePurgesRestoresAlchemyAndStartsTheGame() throws Exception {
        assertTrue(AppStart.launch(IgnitionOBBDownloaderActivity.class, "delivered").endsWith(
                "alchemy.xml: true, level_old.arc: false\n" + GAME));
    }

    @Test
    public void pauseBeforeTheServiceConnectsLeavesTheButtonAsItIs() throws Exception {
        AppStart.device("wifi");
        // Only create runs, without start or resume, so the download service has not connected
        // when the button is clicked.
        IgnitionOBBDownloaderActivity gate = Robolectric.buildActivity(IgnitionOBBDownloaderActivity.class).create().get();
        Button pause = gate.findViewById(R.id.pauseButton);
        String label = pause.getText().toString();
        pause.performClick();
        // The label must be the same as before the click.
        assertEquals(label, pause.getText().toString());
    }

    @Test
    public void obbGateWithoutFilesStartsTheDownload() throws Exception {
        assertTrue(AppStart.launch(IgnitionOBBDownloaderActivity.class, "wifi").startsWith(UNLICENSED));
    }
}
