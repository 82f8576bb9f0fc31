/*
 * Exercises BedrockInterface on Robolectric as the native engine would drive it, then checks
 * views, cookies, started intents, alarms, notifications and dialogs. Each test starts the game
 * activity through EngineExample.game(), wraps it in a BedrockWrapper and takes the
 * BedrockInterface from the wrapper's private field. The close handler installed in start()
 * records every UI close id in order, which the dialog test then compares. Much of the work is
 * posted to the main looper, so the tests run EngineExample.idle() before they read any view or
 * dialog. Browser tests open a page first, so the web view exists and its client can be taken from
 * Robolectric's shadow.
 */
package com.alrono.bedrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.activision.skylanders.trapteam.TfbNativeActivity;
import com.alrono.bedrock.utility.SharedPersistentCookie;
import com.alrono.bedrock.webview.brWebViewClient;
import com.alrono.bedrock.wrapper.BedrockWrapper;
import com.torvozo.rangers.EngineExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BedrockTest {
    private TfbNativeActivity activity;
    private BedrockWrapper wrapper;
    private BedrockInterface bedrock;
    /**
     * Filled only by the close handler set in start(). JUnit makes a new instance for each test,
     * so the list starts empty every time.
     */
    private final List<Integer> closes = new ArrayList<Integer>();

    @Before
    public void start() throws Exception {
        activity = EngineExample.game();
        wrapper = new BedrockWrapper(activity, "", "", false);
        // Reads the wrapper's private m_interface field by reflection, because the wrapper offers
        // no getter for the interface it creates.
        bedrock = EngineExample.bedrock(wrapper);
        wrapper.SetBedrockUICloseHandler(new BedrockWrapper.BedrockUICloseInterface() {
            public void closeCallback(int closeId) {
                closes.add(closeId);
            }
        });
    }

    /** Opens the browser as the engine does; the web view then hands its pages and links to this client. */
    private brWebViewClient openBrowser(String url) {
        bedrock.webvcChangePage(url);
        // The page change runs as posted main-looper work. The web view and its client are read
        // only after idling.
        EngineExample.idle();
        return (brWebViewClient) shadowOf(webView()).getWebViewClient();
    }

    private WebView webView() {
        // Reaches through two private fields, m_browser on the interface and then m_webView on
        // that object. Renaming either field breaks these tests at run time, not at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(bedrock, "m_browser"), "m_webView");
    }

    @Test
    public void nativeEventsReachTheGamesHandler() {
        final List<Integer> events = new ArrayList<Integer>();
        wrapper.SetBedrockEventHandler(new BedrockWrapper.BedrockEventInterface() {
            public void eventCallback(int eventId) {
                events.add(eventId);
            }
        });
        // This is the entry the engine calls. The handler set on the wrapper must receive 7
        // exactly once.
        bedrock.BedrockEventJavaCallback(7);
        assertEquals("[7]", events.toString());
    }

    @Test
    public void browserOpensOverTheGameAndCloses() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        bedrock.webvcChangePage("https://example.com/");
        EngineExample.idle();
        // The content frame holds the game's view, which gives 1 child. The browser adds one view
        // over it, giving 2, and closing it brings the count back to 1.
        assertEquals(2, content.getChildCount());
        bedrock.webvcCloseBrowser();
        EngineExample.idle();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void cookiesAreSetReadAndDeleted() {
        // The arguments are name, value, "session", domain and false.
        bedrock.setCookieValue("Theme", "dark", "session", "example.com", false);
        assertEquals("dark", bedrock.getCookieValue("Theme"));
        assertEquals(1, bedrock.beginCookieIterator());
        // The domain "example.com" as given is reported back with a leading dot.
        // beginCookieIterator returns the cookie count: 1 here, and 0 once the cookie is deleted.
        assertEquals(".example.com", bedrock.getCookieIteratorDomain());
        bedrock.deleteCookie("Theme");
        assertEquals(0, bedrock.beginCookieIterator());
    }

    @Test
    public void cookiesGoOnlyToTheirOwnHosts() {
        brWebViewClient client = openBrowser("https://www.example.com");
        // Setting the same name twice without a domain must replace the value, not add a second
        // cookie: only Theme=light is expected below.
        bedrock.setCookieValue("Theme", "dark", "", "", false);
        bedrock.setCookieValue("Theme", "light", "", "", false);
        bedrock.setCookieValue("Lang", "en", "", "example.com", false);
        // This URL contains example.com only in its query string. Lang must not be sent there, so
        // matching goes by host, not by the URL's text.
        client.setCookiesForURL("https://other.test/?q=example.com");
        assertFalse(CookieManager.getInstance().getCookie("https://other.test/").contains("Lang"));
        client.setCookiesForURL("https://www.example.com");
        String cookies = CookieManager.getInstance().getCookie("https://www.example.com");
        // The cookie string is the failure message, so a failed run shows what was actually sent.
        assertTrue(cookies, cookies.contains("Theme=light") && cookies.contains("Lang=en"));
    }

    @Test
    public void aTokenWithEqualsSignsKeepsItsValueFromThePage() {
        brWebViewClient client = openBrowser("https://www.example.com/");
        // The value ends in "==". Everything after the first '=' must be kept, since splitting on
        // every '=' would drop the padding.
        CookieManager.getInstance().setCookie("https://www.example.com/", "UmbrellaToken=abc==");
        // Finishing a page copies the web view's cookies back into Bedrock's store, where
        // getCookieValue reads them.
        client.onPageFinished(webView(), "https://www.example.com/");
        assertEquals("abc==", bedrock.getCookieValue("UmbrellaToken"));
    }

    @Test
    public void onlyListedHostsOpenInsideTheBrowser() {
        brWebViewClient client = openBrowser("https://www.example.com/");
        client.shouldOverrideUrlLoading(webView(), "https://mydemonware.com/");
        // A host that is not listed does not load in the browser: the current URL stays on the
        // first page, and an ACTION_VIEW intent hands the link outside.
        assertEquals("https://www.example.com/", client.m_currentURL);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(webView(), "https://prod.demonware.net/");
        // A listed host loads inside the browser and becomes the current URL.
        assertEquals("https://prod.demonware.net/", client.m_currentURL);
    }

    @Test
    public void mailAndTextLinksCarryTheirParameters() {
        brWebViewClient client = openBrowser("https://www.example.com/");
        client.shouldOverrideUrlLoading(webView(), "mailto:friend@example.com?subject=Hi");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mailto address becomes the first element of the EXTRA_EMAIL array, and the subject
        // parameter becomes EXTRA_SUBJECT.
        assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        client.shouldOverrideUrlLoading(webView(), "sms:5551234?body=Hello");
        // An sms: link's body parameter travels in the "sms_body" extra.
        assertEquals("Hello", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void onlyCredentialCookiesAreSharedAndComeBack() {
        // ShadowBedrockWrapper marks DisplayName as a credential cookie; Theme is not one. The
        // value is percent-encoded on purpose.
        bedrock.setCookieValue("DisplayName", "Player%20One", "", "example.com", false);
        bedrock.setCookieValue("Theme", "dark", "", "example.com", false);
        bedrock.transferCredentialsToSavedCookies("");
        // The saved username comes back decoded, "Player%20One" becoming "Player One".
        assertEquals("Player One", bedrock.getUsernameCredentialFromSavedCookies());
        bedrock.deleteCookie("DisplayName");
        bedrock.deleteCookie("Theme");
        bedrock.transferCredentialsFromSavedCookies();
        // A cookie restored from the saved copy keeps its encoded form.
        assertEquals("Player%20One", bedrock.getCookieValue("DisplayName"));
        // Only the credential cookie came back, so the count is 1 and Theme was never shared.
        assertEquals(1, bedrock.beginCookieIterator());
        // '%' and '+' would be altered by URL decoding. The username must still round-trip
        // unchanged.
        bedrock.setUsernameCredentialInSavedCookies("50% a+b");
        assertEquals("50% a+b", bedrock.getUsernameCredentialFromSavedCookies());
        bedrock.deleteCredentialsFromSavedCookies();
        // Once the credentials are deleted, the username reads as an empty string, not as null.
        assertEquals("", bedrock.getUsernameCredentialFromSavedCookies());
    }

    @Test
    public void aDamagedSavedCookieReadsAsNothing() {
        // Input that cannot be decrypted or parsed must give null rather than throw.
        assertNull(SharedPersistentCookie.convertEncryptedSerializedStringToCookie("not a saved cookie"));
    }

    @Test
    public void resourcesAreFoundByName() {
        // The string is looked up by its resource name at run time.
        assertEquals("OK", bedrock.getLocalizedString("loc_OK"));
    }

    @Test
    public void eachNetworkHasItsOwnFlag() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            // Every listed network is set, with only the mobile one connected, so the result
            // depends on that type alone.
            shadowOf(network).setConnectionStatus(network.getType() == ConnectivityManager.TYPE_MOBILE
                    ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
        // The test expects the value 2 when mobile is the only connected network.
        assertEquals(2, bedrock.updateNetworkConnectivityStatus());
    }

    @Test
    public void localNotificationIsScheduledAndShown() {
        bedrock.scheduleLocalNotificationJavaCallback(0, 0, 12, 1, 0, 2030, 1, "Title", "Body", "");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Robolectric does not fire alarms by itself, so the test takes the scheduled
        // PendingIntent and recovers the Intent it carries.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Delivers the alarm's intent straight to the receiver, as the system would when it fires.
        // Exactly one notification must then be posted.
        new BedrockInterface.LocalNotificationAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void servicesAnswerSignedOutAndUnpaid() {
        assertEquals(BedrockWrapper.BR_IAP_AVAILABILITY_UNAVAILABLE, wrapper.GetInAppPurchasingAvailability());
        // With no store or sign-in available, the wrapper must report purchasing as unavailable
        // and the user as not authenticated.
        assertEquals(false, BedrockWrapper.GooglePlayIsAuthenticated());
    }

    @Test
    public void dialogButtonsReportTheirCloseReasons() {
        bedrock.displayConnectionLostDialog("Connection lost", "Gone", "Retry", "Quit");
        // dialog() idles and returns "title / message" from the latest dialog.
        assertEquals("Connection lost / Gone", EngineExample.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        bedrock.displayErrorDialog("Error", "Failed");
        assertEquals("Error / Failed", EngineExample.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EngineExample.idle();
        // The test runs the looper and webvcUpdate before it checks. It expects shutdown first and
        // then BR_UI_CLOSED from the error dialog's positive button, in click order.
        bedrock.webvcUpdate();
        assertEquals("[" + BedrockWrapper.BR_UI_CLOSE_SHUTDOWN + ", " + BedrockWrapper.BR_UI_CLOSED + "]", closes.toString());
    }
}
