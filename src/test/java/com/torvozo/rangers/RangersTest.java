/*
 * Runs the game activity on Robolectric and drives the portal's Bluetooth manager, the games
 * client wrapper, the video controller and the back-key handler stack as the engine would. Portal
 * tests get a device through EngineExample.portal(), which scans and lets a fake device answer.
 * They then simulate GATT connection changes and read BleManager's static list. Each portal test
 * ends with BleManager.shutdown(), because BleManager's lists and scan thread are static and would
 * carry into the next test.
 */
package com.torvozo.rangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.widget.TextView;

import com.activision.skylanders.trapteam.TfbNativeActivity;
import com.amazon.ags.api.AmazonGamesClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RangersTest {
    private TfbNativeActivity activity;

    @Before
    public void start() {
        activity = EngineExample.game();
    }

    @Test
    public void portalIsScannedConnectedAndDisconnected() throws Exception {
        BluetoothDevice device = EngineExample.portal(activity);
        // Status 0 with STATE_CONNECTED: the connection must add exactly one entry to the
        // connected list.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, BleManager._connectedGatts.size());
        BleManager.disconnect();
        // disconnect() is followed by the simulated state change before the list is checked, so
        // the test expects the list to follow the callback.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(0, BleManager._connectedGatts.size());
        BleManager.shutdown();
    }

    /** Queues a packet and waits for the write thread to hand it to the stack. */
    private static String written(BluetoothGatt gatt, BleGatt portal, int packet) throws Exception {
        // Writes one byte as the packet.
        portal.writeCharacteristic(new byte[] {(byte) packet});
        // Polls up to 20 times, 50 ms each, until the shadow's last written bytes equal this
        // packet. It returns whatever was last written, so a timeout shows up as an older packet
        // in the assertion.
        for (int i = 0; i < 20 && !Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(), new byte[] {(byte) packet}); i++) {
            EngineExample.wait(50);
        }
        return Arrays.toString(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void portalWritesGoOutOneAtATimeAcrossRediscovery() throws Exception {
        BluetoothDevice device = EngineExample.portal(activity);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Builds the service BleGatt looks for under its UUIDs: a writable, notifying
        // characteristic that carries the descriptor.
        BluetoothGattService service = new BluetoothGattService(BleGatt.kUUIDPortalService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleGatt.kUUIDPortalCharacteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleGatt.kUUIDDescriptor, 0));
        service.addCharacteristic(characteristic);
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        // Robolectric answers a discovery at once, so the services appear once the portal is listed.
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the portal's request to enable notifications on the characteristic succeed.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        gatt.discoverServices();
        // After discovery the first connected entry is this portal's wrapper.
        BleGatt portal = BleManager._connectedGatts.get(0);
        // The stack refuses to start the first packet; the next still goes out.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        portal.writeCharacteristic(new byte[] {1});
        // Gives the write thread time to attempt packet 1 before writes are allowed again.
        EngineExample.wait(100);
        shadowOf(gatt).setWriteCharacteristicResult(0);
        // Packet 2 must still go out, so the refused packet does not block the queue.
        assertEquals("[2]", written(gatt, portal, 2));
        gatt.discoverServices();
        // Writes must keep flowing after services are discovered again.
        assertEquals("[3]", written(gatt, portal, 3));
        BleManager.shutdown();
    }

    @Test
    public void aFailedConnectionIsClosed() throws Exception {
        BluetoothDevice device = EngineExample.portal(activity);
        // Status 133 with a disconnect is a failed connection, and the GATT must end up closed.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        BleManager.shutdown();
    }

    @Test
    public void scanningGoesOnWithoutABluetoothAdapter() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BleManager.initialize();
        EngineExample.wait(300);
        // Even with Bluetooth unsupported, the scan thread must still be running 300 ms after
        // initialize().
        assertTrue(BleManager._scanThread.isAlive());
        BleManager.shutdown();
    }

    @Test
    public void signedInPlayerGetsAchievementsAndGameDataBack() {
        // Sets the client's signed-in state before onResume starts initialization. idle() then
        // runs the posted callbacks.
        AmazonGamesClient.setSignedIn(true);
        new TfbAmazonGameCircle(activity).onResume(activity);
        EngineExample.idle();
        TfbAmazonGameCircle.awardAchievement(203);
        // Achievement id 203 is expected to set "STT_Bird_Buddy" to full progress, 100.
        assertEquals(100.0f, TfbAmazonGameCircle.agsClient.getAchievementsClient().getProgress("STT_Bird_Buddy"), 0);
        TfbAmazonGameCircle.writeGameData("save", new int[] {7, 8, 9});
        assertTrue(TfbAmazonGameCircle.checkGameData("save"));
        // The int array written under "save" must read back unchanged.
        assertEquals("[7, 8, 9]", Arrays.toString(TfbAmazonGameCircle.readGameData("save")));
    }

    @Test
    public void signedOutPlayerFailsToInitialize() {
        AmazonGamesClient.setSignedIn(false);
        new TfbAmazonGameCircle(activity).onResume(activity);
        EngineExample.idle();
        // When signed out, initialization is reported as failed and the client is never ready.
        assertTrue(TfbAmazonGameCircle.amazonGameCircleFailedToInitialize());
        assertFalse(TfbAmazonGameCircle.isAmazonGameCircleReady());
    }

    @Test
    public void videoPlaysOverTheGameAndTheBackKeyClosesIt() {
        TfbYoutubePlayerViewController.createFullScreenView();
        TfbYoutubePlayerViewController.loadYouTubeVideoWhenReady("abc");
        TfbYoutubePlayerViewController.playYouTubeVideo();
        EngineExample.idle();
        // The fragment is found by its tag, and its view here is a TextView whose text shows the
        // playing video id.
        TextView player = (TextView) activity.getFragmentManager()
                .findFragmentByTag(TfbYoutubePlayerViewController.YOUTUBE_FRAGMENT_ID).getView();
        assertEquals("playing abc", player.getText().toString());
        // Back must close the player and be consumed there, so the activity does not finish.
        activity.onBackPressed();
        EngineExample.idle();
        assertFalse(TfbYoutubePlayerViewController.isYouTubePlaying());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToTheNewestHandlerThenToTheActivity() {
        // A one-element array serves as a counter the anonymous handler can change.
        final int[] calls = new int[1];
        TfbNativeActivity.BackButtonOverrideHandler handler = new TfbNativeActivity.BackButtonOverrideHandler() {
            public boolean onBackPressed() {
                calls[0]++;
                return true;
            }
        };
        TfbNativeActivity.pushBackButtonOverrideHandler(handler);
        // The newest pushed handler gets the key first; returning true consumes it, so the
        // activity stays open.
        activity.onBackPressed();
        assertEquals(1, calls[0]);
        assertFalse(activity.isFinishing());
        // The handler stack is static, so popping matters for other tests. Afterwards back reaches
        // the activity, which finishes.
        TfbNativeActivity.popBackButtonOverrideHandler(handler);
        activity.onBackPressed();
        assertEquals(1, calls[0]);
        assertTrue(activity.isFinishing());
    }
}
