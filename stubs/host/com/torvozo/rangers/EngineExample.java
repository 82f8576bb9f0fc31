/*
 * Does the game engine's part, which is not rebuilt: on Robolectric, Android's stand-in host here,
 * it starts TfbNativeActivity and makes the calls the engine makes into the Java side (Bedrock's
 * browser, cookies, shared credentials and dialogs, GameCircle, the YouTube player and the
 * Bluetooth portal), printing what each shows.
 */
package com.torvozo.rangers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activision.skylanders.trapteam.TfbNativeActivity;
import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.wrapper.BedrockWrapper;
import com.amazon.ags.api.AmazonGamesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's clock, which the scan's one-second slots read, moves only when told. */
    public static void wait(int millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    public static String dialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? "none" : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
    }

    /** The engine holds the interface that BedrockWrapper makes and hands over in initClassReference. */
    public static BedrockInterface bedrock(BedrockWrapper wrapper) throws Exception {
        Field field = BedrockWrapper.class.getDeclaredField("m_interface");
        field.setAccessible(true);
        return (BedrockInterface) field.get(wrapper);
    }

    public static BluetoothDevice portal(TfbNativeActivity activity) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BleManager.initialize();
        BleManager.setVerbose(true);
        BleManager.enableBluetooth();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The player agrees to the request to turn Bluetooth on.
        System.out.println("bluetooth request: " + shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        BleManager.startScanningForDevice(BleGatt.kDeviceTypePortal);
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
            wait(100);
        }
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(device, -40, new byte[0]);
        while (shadowOf(device).getBluetoothGatts().isEmpty()) {
            wait(100);
        }
        return device;
    }

    /** A device with Wi-Fi and mounted storage, running the game activity. */
    public static TfbNativeActivity game() {
        // Robolectric's networks come without the type names that Android gives them.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName",
                    network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(TfbNativeActivity.class).setup().get();
    }

    @Test
    public void run() throws Exception {
        TfbNativeActivity activity = game();
        ViewGroup content = activity.findViewById(android.R.id.content);

        BedrockInterface bedrock = bedrock(new BedrockWrapper(activity, "", "", false));
        bedrock.webvcChangePage("https://example.com/");
        idle();
        System.out.println("browser open, views over the game: " + content.getChildCount());
        bedrock.webvcCloseBrowser();
        idle();
        System.out.println("browser closed, views: " + content.getChildCount());

        bedrock.setCookieValue("DisplayName", "Player%20One", "session", "example.com", false);
        bedrock.setCookieValue("SessionToken", "abc123", "", "example.com", true);
        System.out.println("cookie DisplayName: " + bedrock.getCookieValue("DisplayName"));
        bedrock.transferCredentialsToSavedCookies("");
        System.out.println("saved display name: " + bedrock.getUsernameCredentialFromSavedCookies());
        bedrock.deleteCookie("DisplayName");
        bedrock.deleteCookie("SessionToken");
        System.out.println("cookies after clearing: " + bedrock.beginCookieIterator());
        bedrock.transferCredentialsFromSavedCookies();
        System.out.println("token from saved credentials: " + bedrock.getCookieValue("SessionToken"));

        bedrock.displayReconnectionDialog("Reconnecting", "Please wait");
        System.out.println("dialog: " + dialog());
        bedrock.displayConnectionLostDialog("Connection lost", "The server went away", "Retry", "Quit");
        System.out.println("dialog: " + dialog());
        bedrock.displayErrorDialog("Error", "Something failed");
        System.out.println("dialog: " + dialog());

        AmazonGamesClient.setSignedIn(true);
        new TfbAmazonGameCircle(activity).onResume(activity);
        idle();
        TfbAmazonGameCircle.awardAchievement(203);
        TfbAmazonGameCircle.writeGameData("save", new int[] {7, 8, 9});
        System.out.println("game data read back: " + Arrays.toString(TfbAmazonGameCircle.readGameData("save")));

        TfbYoutubePlayerViewController.createFullScreenView();
        TfbYoutubePlayerViewController.loadYouTubeVideoWhenReady("dQw4w9WgXcQ");
        TfbYoutubePlayerViewController.playYouTubeVideo();
        idle();
        TextView player = (TextView) activity.getFragmentManager()
                .findFragmentByTag(TfbYoutubePlayerViewController.YOUTUBE_FRAGMENT_ID).getView();
        System.out.println("video: " + player.getText());
        activity.onBackPressed();
        idle();
        System.out.println("video after back: playing " + TfbYoutubePlayerViewController.isYouTubePlaying());

        BluetoothDevice device = portal(activity);
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        System.out.println("portal connected: " + BleManager._connectedGatts.size());
        BleManager.disconnect();
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        System.out.println("portal after disconnect: " + BleManager._connectedGatts.size());
        BleManager.shutdown();
    }
}
