/*
 * Checks the downloader side: the dashboard's text formatting, parsing of the patch list, the
 * expansion file's size check, and the message exchange with AndroidDownloaderService. The service
 * test builds the service on a mobile-only network and talks to it through the marshaller's
 * Messenger proxy. It records the state each reply carries in arg1.
 */
package com.torvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import com.alrono.Ignition.AndroidDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Test
    public void dashboardFiguresAreFormatted() {
        // 3<<19 = 1,572,864 bytes, which is 1.5 × 2^20, so it shows as "1.50MB". 3<<20 = 3,145,728
        // bytes shows as "3.00MB". A megabyte here is 2^20 bytes, and two decimals are shown.
        assertEquals("1.50MB / 3.00MB", Helpers.getDownloadProgressString(3 << 19, 3 << 20));
        // 3,665,000 ms = 3665 s = 1 h 1 min 5 s. Minutes and seconds are padded to two digits.
        assertEquals("1:01:05", Helpers.getTimeRemaining(3665000));
        // Rounding 2.048 to two places would give "2.05", so the helper changes the value before
        // it formats it.
        assertEquals("2.00", Helpers.getSpeedString(2.048f));
    }

    @Test
    public void patchListSkipsBlankEntries() {
        // Splitting on commas gives " patch1", " ", "patch2" and "". The blank entries are
        // dropped, leaving 2, and index 1 is zero-based.
        PatchList list = new PatchList(" patch1, ,patch2,");
        assertEquals(2, list.getPatchEntryCount());
        assertEquals("patch2", list.getPatchEntryFileName(1));
    }

    @Test
    public void expansionFileOfTheWrongSizeIsDeletedOnlyWhenAsked() throws Exception {
        // Registers an external directory so that getObbDir resolves to a usable path.
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        File obb = new File(app.getObbDir(), Helpers.getExpansionAPKFileName(app, true, 3));
        obb.getParentFile().mkdirs();
        // Creates the expansion file with a size of 0 bytes.
        new FileOutputStream(obb).close();
        assertTrue(Helpers.doesFileExist(app, obb.getName(), 0, true));
        // With the wrong expected size the check fails. With false as the last argument the file
        // is kept.
        assertFalse(Helpers.doesFileExist(app, obb.getName(), 10, false));
        assertTrue(obb.exists());
        // With true, the same size mismatch also deletes the file.
        assertFalse(Helpers.doesFileExist(app, obb.getName(), 10, true));
        assertFalse(obb.exists());
    }

    @Test
    public void serviceWaitsForCellularPermissionAndPausesOnRequest() {
        Application app = RuntimeEnvironment.getApplication();
        // The only active network is a connected mobile one, so cellular permission matters.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        AndroidDownloaderService service = Robolectric.buildService(AndroidDownloaderService.class).create().get();
        final List<Integer> states = new ArrayList<Integer>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.arg1);
            }
        });
        // The service's binder is wrapped in a Messenger, and the proxy turns each interface call
        // into a message to it.
        IDownloaderService proxy = DownloaderServiceMarshaller.CreateProxy(new Messenger(service.onBind(null)));
        // Registers the client Messenger, which is where the service sends its state updates.
        proxy.onClientUpdated(client);
        proxy.requestContinueDownload();
        proxy.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        proxy.requestContinueDownload();
        proxy.requestPauseDownload();
        // Replies are posted to the main looper and reach the handler only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole state sequence is pinned, so an added, missing or reordered status message
        // fails this test.
        assertEquals("[1, 9, 2, 15, 7]", states.toString());
    }
}
