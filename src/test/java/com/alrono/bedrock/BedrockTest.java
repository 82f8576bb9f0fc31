package com.alrono.bedrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.activision.skylanders.trapteam.TfbNativeActivity;
import com.alrono.bedrock.utility.SharedPersistentCookie;
import com.alrono.bedrock.wrapper.BedrockWrapper;
import com.torvozo.rangers.EngineExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BedrockTest {
    private TfbNativeActivity activity;
    private BedrockWrapper wrapper;
    private BedrockInterface bedrock;
    private final List<Integer> closes = new ArrayList<Integer>();

    @Before
    public void start() throws Exception {
        activity = EngineExample.game();
        wrapper = new BedrockWrapper(activity, "", "", false);
        bedrock = EngineExample.bedrock(wrapper);
        wrapper.SetBedrockUICloseHandler(new BedrockWrapper.BedrockUICloseInterface() {
            public void closeCallback(int closeId) {
                closes.add(closeId);
            }
        });
    }

    @Test
    public void nativeEventsReachTheGamesHandler() {
        final List<Integer> events = new ArrayList<Integer>();
        wrapper.SetBedrockEventHandler(new BedrockWrapper.BedrockEventInterface() {
            public void eventCallback(int eventId) {
                events.add(eventId);
            }
        });
        bedrock.BedrockEventJavaCallback(7);
        assertEquals("[7]", events.toString());
    }

    @Test
    public void browserOpensOverTheGameAndCloses() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        bedrock.webvcChangePage("https://example.com/");
        EngineExample.idle();
        assertEquals(2, content.getChildCount());
        bedrock.webvcCloseBrowser();
        EngineExample.idle();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void cookiesAreSetReadAndDeleted() {
        bedrock.setCookieValue("Theme", "dark", "session", "example.com", false);
        assertEquals("dark", bedrock.getCookieValue("Theme"));
        assertEquals(1, bedrock.beginCookieIterator());
        assertEquals(".example.com", bedrock.getCookieIteratorDomain());
        bedrock.deleteCookie("Theme");
        assertEquals(0, bedrock.beginCookieIterator());
    }

    @Test
    public void onlyCredentialCookiesAreSharedAndComeBack() {
        bedrock.setCookieValue("DisplayName", "Player%20One", "", "example.com", false);
        bedrock.setCookieValue("Theme", "dark", "", "example.com", false);
        bedrock.transferCredentialsToSavedCookies("");
        assertEquals("Player One", bedrock.getUsernameCredentialFromSavedCookies());
        bedrock.deleteCookie("DisplayName");
        bedrock.deleteCookie("Theme");
        bedrock.transferCredentialsFromSavedCookies();
        assertEquals("Player%20One", bedrock.getCookieValue("DisplayName"));
        assertEquals(1, bedrock.beginCookieIterator());
        bedrock.deleteCredentialsFromSavedCookies();
        assertEquals("", bedrock.getUsernameCredentialFromSavedCookies());
    }

    @Test
    public void aDamagedSavedCookieReadsAsNothing() {
        assertNull(SharedPersistentCookie.convertEncryptedSerializedStringToCookie("not a saved cookie"));
    }

    @Test
    public void resourcesAreFoundByName() {
        assertEquals("OK", bedrock.getLocalizedString("loc_OK"));
    }

    @Test
    public void localNotificationIsScheduledAndShown() {
        bedrock.scheduleLocalNotificationJavaCallback(0, 0, 12, 1, 0, 2030, 1, "Title", "Body", "");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new BedrockInterface.LocalNotificationAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void servicesAnswerSignedOutAndUnpaid() {
        assertEquals(BedrockWrapper.BR_IAP_AVAILABILITY_UNAVAILABLE, wrapper.GetInAppPurchasingAvailability());
        assertEquals(false, BedrockWrapper.GooglePlayIsAuthenticated());
    }

    @Test
    public void dialogButtonsReportTheirCloseReasons() {
        bedrock.displayConnectionLostDialog("Connection lost", "Gone", "Retry", "Quit");
        assertEquals("Connection lost / Gone", EngineExample.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        bedrock.displayErrorDialog("Error", "Failed");
        assertEquals("Error / Failed", EngineExample.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EngineExample.idle();
        bedrock.webvcUpdate();
        assertEquals("[" + BedrockWrapper.BR_UI_CLOSE_SHUTDOWN + ", " + BedrockWrapper.BR_UI_CLOSED + "]", closes.toString());
    }
}
