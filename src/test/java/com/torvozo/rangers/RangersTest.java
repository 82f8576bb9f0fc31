package com.torvozo.rangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.widget.TextView;

import com.activision.skylanders.trapteam.TfbNativeActivity;
import com.amazon.ags.api.AmazonGamesClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, BleManager._connectedGatts.size());
        BleManager.disconnect();
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(0, BleManager._connectedGatts.size());
        BleManager.shutdown();
    }

    @Test
    public void signedInPlayerGetsAchievementsAndGameDataBack() {
        AmazonGamesClient.setSignedIn(true);
        new TfbAmazonGameCircle(activity).onResume(activity);
        EngineExample.idle();
        TfbAmazonGameCircle.awardAchievement(203);
        assertEquals(100.0f, TfbAmazonGameCircle.agsClient.getAchievementsClient().getProgress("STT_Bird_Buddy"), 0);
        TfbAmazonGameCircle.writeGameData("save", new int[] {7, 8, 9});
        assertTrue(TfbAmazonGameCircle.checkGameData("save"));
        assertEquals("[7, 8, 9]", Arrays.toString(TfbAmazonGameCircle.readGameData("save")));
    }

    @Test
    public void signedOutPlayerFailsToInitialize() {
        AmazonGamesClient.setSignedIn(false);
        new TfbAmazonGameCircle(activity).onResume(activity);
        EngineExample.idle();
        assertTrue(TfbAmazonGameCircle.amazonGameCircleFailedToInitialize());
        assertFalse(TfbAmazonGameCircle.isAmazonGameCircleReady());
    }

    @Test
    public void videoPlaysOverTheGameAndTheBackKeyClosesIt() {
        TfbYoutubePlayerViewController.createFullScreenView();
        TfbYoutubePlayerViewController.loadYouTubeVideoWhenReady("abc");
        TfbYoutubePlayerViewController.playYouTubeVideo();
        EngineExample.idle();
        TextView player = (TextView) activity.getFragmentManager()
                .findFragmentByTag(TfbYoutubePlayerViewController.YOUTUBE_FRAGMENT_ID).getView();
        assertEquals("playing abc", player.getText().toString());
        activity.onBackPressed();
        EngineExample.idle();
        assertFalse(TfbYoutubePlayerViewController.isYouTubePlaying());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToTheNewestHandlerThenToTheActivity() {
        final int[] calls = new int[1];
        TfbNativeActivity.BackButtonOverrideHandler handler = new TfbNativeActivity.BackButtonOverrideHandler() {
            public boolean onBackPressed() {
                calls[0]++;
                return true;
            }
        };
        TfbNativeActivity.pushBackButtonOverrideHandler(handler);
        activity.onBackPressed();
        assertEquals(1, calls[0]);
        assertFalse(activity.isFinishing());
        TfbNativeActivity.popBackButtonOverrideHandler(handler);
        activity.onBackPressed();
        assertEquals(1, calls[0]);
        assertTrue(activity.isFinishing());
    }
}
