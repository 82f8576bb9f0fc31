/*
 * Acts as a single Java-side front for a native game layer, building one manager per service
 * (social login, push registration, in-app purchase, analytics, stored credentials, dialogs,
 * embedded browser, cookies, device info) and handing each a reference to itself. Most public
 * methods forward straight to one manager, so this class holds little state of its own beyond the
 * deferred browser-close flag and the two optional callbacks. A browser close requested by pause,
 * back press or a button is only queued, and the next webvcUpdate reports it to native code
 * through hideWebWithReason. Native code calls back into BedrockUIEvent and BedrockEvent, which
 * pass JSON on to the delegate. Local notifications are scheduled with AlarmManager and posted
 * later by the static alarm receiver.
 */
package com.alrono.bedrock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.facebook.Session;
import com.alrono.bedrock.analytics.brFlurryManager;
import com.alrono.bedrock.analytics.brKochavaManager;
import com.alrono.bedrock.facebook.brFacebookManager;
import com.alrono.bedrock.gcm.BedrockGCMGlue;
import com.alrono.bedrock.gcm.brGCMManager;
import com.alrono.bedrock.googleplay.brGooglePlayManager;
import com.alrono.bedrock.iap.brIAPManager;
import com.alrono.bedrock.iap.brIAPManagerFactory;
import com.alrono.bedrock.swrvetalk.brSwrveTalkManager;
import com.alrono.bedrock.ui.brBrowser;
import com.alrono.bedrock.ui.brDialogManager;
import com.alrono.bedrock.unitysupport.brUnityDelegate;
import com.alrono.bedrock.utility.brAndroidResources;
import com.alrono.bedrock.utility.brCookieManager;
import com.alrono.bedrock.utility.brSharedCredentials;
import com.alrono.bedrock.wrapper.BedrockWrapper;

import java.util.Calendar;

import org.apache.http.impl.cookie.BasicClientCookie;

@SuppressLint("DefaultLocale")
public class BedrockInterface {
	/**
	 * The activity is kept so work can be posted with runOnUiThread; the application context is
	 * used for receivers, alarms and resource lookups.
	 */
	private Activity m_applicationActivity;
	private Context  m_applicationContext;
	private BedrockWrapper m_wrapper;
	/**
	 * Set by SetPendingCloseWeb or CloseWebFromButton and cleared by webvcUpdate once the close
	 * has been reported to native code.
	 */
	private boolean m_isPendingCloseReason;
	private int m_pendingCloseReason;
	/**
	 * Starts true in the constructor, so by default onPause closes an active browser unless
	 * setCloseBrowserOnPause(false) is called first.
	 */
	private boolean m_closeBrowserOnPause;
	public interface BedrockEventCallbackInterface 
	{
		public void eventCallback(int eventId);
	}
	/**
	 * Stays null until SetBedrockEventCallback is called; while null, BedrockEventJavaCallback
	 * does nothing at all.
	 */
	private BedrockEventCallbackInterface m_eventCallback = null;
	public interface BedrockUICloseCallbackInterface 
	{
		public void closeCallback(int reason);
	}
	private brFacebookManager 	m_facebook;
	private brGCMManager 		m_gcm;
	private brGooglePlayManager	m_googlePlay;
	private brSwrveTalkManager  m_swrveTalk;
	private brFlurryManager		m_flurry;
	private brKochavaManager	m_kochava;
	private brIAPManager		m_iap;
	private brSharedCredentials	m_credentials;
	private brAndroidResources 	m_resources;
	private brDialogManager		m_dialogs;
	private brUnityDelegate		m_unityDelegate;
	private BedrockConnectionReceiver m_connectionReceiver;
	private brBrowser			m_browser;
	private brCookieManager		m_cookies;
	private BedrockUICloseCallbackInterface m_closeCallback = null;
	/**
	 * Every close that this class queues is reported with this reason, 3.
	 */
	private static final int   BR_UI_CLOSE_CANCEL = 3;
	/**
	 * Written into each alarm intent by scheduleLocalNotificationJavaCallback; the alarm receiver
	 * posts a notification only when the intent carries this code.
	 */
	final static int  RC_LOCAL_NOTIFICATION = 10002;
	/**
	 * Extra keys shared by the scheduler and the alarm receiver; both sides must use the same
	 * strings.
	 */
	private static final String  kNotificationTitle = "notification_title";
	private static final String  kNotificationBody = "notification_body";
	private static final String  kRequestCode = "request_code";
	private static final String  kApplicationIconBadgeNumber = "application_icon_badge_number";
	private static final String  kNotificationIconPath = "notification_icon_path";
	
	
	public BedrockInterface(Activity applicationActivity, BedrockWrapper wrapper)
	{
		setM_applicationActivity(applicationActivity);
		// The application context outlives the activity and is the one the connectivity receiver
		// is registered with.
		setM_applicationContext(applicationActivity.getApplicationContext());
		m_isPendingCloseReason = false;
		m_pendingCloseReason = 0;
		m_closeBrowserOnPause = true;
		// The push glue gets the activity before any manager is built.
		BedrockGCMGlue.setActivity(applicationActivity);
		setM_wrapper(wrapper);
		m_facebook 	= 		new brFacebookManager(this);
		m_gcm 		=		new brGCMManager(this);
		m_googlePlay = 		new brGooglePlayManager(this);
		m_swrveTalk =		new brSwrveTalkManager(this);
		m_flurry = 			new brFlurryManager(this);
		m_kochava =			new brKochavaManager(this);
		// The concrete purchase manager is chosen by the factory; this class only uses the
		// brIAPManager type.
		m_iap =				brIAPManagerFactory.createIAPManager(this);
		m_credentials = 	new brSharedCredentials(this);
		m_resources = 		new brAndroidResources(this);
		m_dialogs = 		new brDialogManager(this);
		m_unityDelegate =	new brUnityDelegate();
		m_connectionReceiver = new BedrockConnectionReceiver();
		// Registered before the first status read, so every later connectivity broadcast re-runs
		// updateNetworkConnectivityStatus through BedrockConnectionReceiver.
		getM_applicationContext().registerReceiver(m_connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Reads the status at once so it is known without waiting for a broadcast.
		m_resources.updateNetworkConnectivityStatus();
		m_browser = new brBrowser(this);
		// The cookie manager is given the browser, so the browser must be built first.
		m_cookies = new brCookieManager(this, m_browser);
	    Log.i("BedrockInterface", "AndroidInterface Constructor called.");
		// Binds this instance to the native side with useNative 0. A native library declaring
		// these methods must already be loaded, or this call throws UnsatisfiedLinkError.
		// resetBedrockInterface repeats the same call.
		initClassReference(this, 0);
	}
	@Override
	protected void finalize () throws Throwable
	{
		super.finalize();
	}
	/******************************************//**
	* @name User-Facing Interface Calls
	***********************************************/
	
	static public boolean isTablet(Context context) {
	    // The mask keeps only the size bits of screenLayout. For example, a normal screen (2) is
	    // less than large (3) and gives false, while large (3) and xlarge (4) give true.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	   }
	
	public int updateNetworkConnectivityStatus() { return m_resources.updateNetworkConnectivityStatus(); }
	
	public void startupGCM(String senderId) { m_gcm.startupGCM(senderId); }
	
	public void updateGCMRegistration() { m_gcm.updateGCMRegistration(); }

	public void updateGCMRegistrationFromCache() { m_gcm.updateGCMRegistrationFromCache(); }
	
	/**
	 * Both push-ID calls go straight to native code and return its status code unchanged.
	 */
	public int registerGCMDeviceID(String deviceId) { return brRegisterGCMDeviceID(deviceId); }
	
	public int unregisterGCMDeviceID(String deviceId) { return brUnregisterGCMDeviceID(deviceId); }
	
	public void initializeIAPService(String applicationKey) { m_iap.initializeIAPService(applicationKey); }
	
	public int getIAPServiceStatus() { return m_iap.getIAPServiceStatus(); }
	
	public void addIAPProductID(String productID, int isOffer) { m_iap.addIAPProductID(productID, isOffer); }
	
	public void initializeIAPConnection() { m_iap.initializeIAPConnection(); }
	
	public void requestPurchase(String productIdentifier) { m_iap.requestPurchase(productIdentifier); }
	
	public void clearPurchase(String productIdentifier) { m_iap.clearPurchase(productIdentifier); }
	
	public void shutdownIAPConnection() { m_iap.shutdownIAPConnection(); }
	
	void closeFacebookSession() { m_facebook.closeFacebookSession(); }
	
	void closeFacebookSessionAndClearToken() { m_facebook.closeFacebookSessionAndClearToken(); }
	
	boolean isFacebookSessionOpen() { return m_facebook.isFacebookSessionOpen(); }
	
	void facebookAddParameter(String paramName, String paramValue) { m_facebook.facebookAddParameter(paramName, paramValue); }
	
	void facebookBeginAction(String domain, String actionname, String supportingFieldContext, int paramTableSize) {
		m_facebook.facebookBeginAction(domain, actionname, supportingFieldContext, paramTableSize);
	}
	
	void facebookCommitAction() { m_facebook.facebookCommitAction(); }
	
	void facebookDialog(String paramName, String paramValue) { m_facebook.facebookDialog(paramName, paramValue); }
	void facebookDisabledDialog() { m_facebook.facebookDisabledDialog(); }
	
	void facebookPostToWall(String picture, String link, String name, String caption, String description,
			String actionName, String actionURL) {
		m_facebook.facebookPostToWall(picture, link, name, caption, description, actionName, actionURL);
	}
	
	brFacebookManager.PermissionsRequestResult requestFacebookPublishPermissions() {
		return m_facebook.requestFacebookPublishPermissions();
	}
	
	brFacebookManager.PermissionsRequestResult requestFacebookReadPermissions() { 
		return m_facebook.requestFacebookReadPermissions();
	}
	
	void restartFacebookSession(String applicationId) { m_facebook.restartFacebookSession(applicationId); }
	
	boolean isGooglePlayAuthenticated() { return m_googlePlay.isAuthenticated(); }
	void silentAuthenticateGooglePlay() { m_googlePlay.silentAuthenticateGooglePlay(); }
	void authenticateGooglePlay() { m_googlePlay.authenticateGooglePlay(); }
	String	getGooglePlayToken() { return m_googlePlay.getToken(); }
	public void unlockGooglePlayAchievement(String achievementID) { m_googlePlay.unlockGooglePlayAchievement(achievementID); }
	public void showGooglePlayAchievements() { m_googlePlay.showGooglePlayAchievements(); }
	
	boolean isSwrveTalkEnabled() { return m_swrveTalk.isEnabled(); }
	void activateSwrveTalk(int restSiteId, String serverURL, String swrveId, String renderMode, String savedDistribution, String iconSharing) {
		m_swrveTalk.activate(restSiteId, serverURL, swrveId, renderMode, savedDistribution, iconSharing);
	}
	void deactivateSwrveTalk() { m_swrveTalk.deactivate(); }
	boolean swrveTalkCheckForMessage(String eventName) { return m_swrveTalk.checkForMessage(eventName); }
	void swrveTalkSendImpressionEvents() { m_swrveTalk.sendImpressionEvents();}
	public void updateFromBrUpdate() { m_swrveTalk.update(); }
	boolean beginGooglePlayFriendsIterator() { return m_googlePlay.beginFriendsListIterator(); }
	void getGooglePlayFriendsList() { m_googlePlay.getFriendsList(); }
	String getGooglePlayUserId() { return m_googlePlay.getUserId(); }
	boolean nextGooglePlayFriendIterator() { return m_googlePlay.nextFriend(); }
	String getCurrentGooglePlayFriendDisplayName() { return m_googlePlay.getCurrentFriendDisplayName(); }
	String getCurrentGooglePlayFriendIdentifier() { return m_googlePlay.getCurrentFriendIdentifier(); }
	void signoutGooglePlay() { m_googlePlay.signoutGooglePlay(); }
	
	public void flurryInitialize(String apiKey, String version) { m_flurry.flurryInitialize(apiKey, version); }
	public void flurryAddKeyValToEvent(String key, String val) { m_flurry.flurryAddKeyValToEvent(key, val); }
	public void flurryBeginLoggingEvent(String eventKey, int val) { m_flurry.flurryBeginLoggingEvent(eventKey, val); }
	public void flurryEndLoggingEvent() { m_flurry.flurryEndLoggingEvent();	}
	public void flurryEndTimedEvent(String eventKey) { m_flurry.flurryEndTimedEvent(eventKey); }
	public void flurrySetUserId(String userId) { m_flurry.flurrySetUserId(userId); }
	public void flurrySetUserInformation(int age, String gender, String displayName) {
		m_flurry.flurrySetUserInformation(age, gender, displayName);
	}
	
	public void kochavaInitialize(String apiKey) { m_kochava.kochavaInitialize(apiKey); }
	public void kochavaTrackEvent(String actionName) { m_kochava.kochavaTrackEvent(actionName); }
	public void kochavaTrackEventWithData(String actionName, String jsonData) { m_kochava.kochavaTrackEventWithData(actionName, jsonData); }
	public void kochavaAddIdentityLink(String key, String value) { m_kochava.kochavaAddIdentityLink(key, value); }

	public void deleteCredentialsFromSavedCookies() { m_credentials.deleteCredentialsFromSavedCookies(); }
	public void promptUserToTransferCredentialsFromSavedCookies() { m_credentials.promptUserToTransferCredentialsFromSavedCookies(); }
	public String getUsernameCredentialFromSavedCookies() { return m_credentials.getUsernameCredentialFromSavedCookies(); }
	public void transferCredentialsFromSavedCookies() { m_credentials.transferCredentialsFromSavedCookies(); }
	public void transferCredentialsToSavedCookies(String username) { m_credentials.transferCredentialsToSavedCookies(username); }
	public void setUsernameCredentialInSavedCookies(String usernameCredential) { m_credentials.setUsernameCredentialInSavedCookies(usernameCredential); }
	
	/**
	 * Pauses both analytics managers; onPause calls this first.
	 */
	public void analyticsPause(){
		m_kochava.analyticsPause();
		m_flurry.analyticsPause();
	}
	public void analyticsResume(){
		m_kochava.analyticsResume();
		m_flurry.analyticsResume();
	}
	
	/**
	 * Offers the result to each handler in turn and stops at the first one that returns true:
	 * purchases first, then Google Play, then the active Facebook session if there is one. Because
	 * of this order, a request code that two handlers both claim goes to the earlier one. The null
	 * check means no session simply leaves the result unhandled, and the method returns false.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		boolean wasActivityResultHandled = m_iap.onActivityResult(activity, requestCode, resultCode, data);
		if (!wasActivityResultHandled) wasActivityResultHandled = m_googlePlay.onActivityResult(activity, requestCode, resultCode, data);
		if ((!wasActivityResultHandled) && (Session.getActiveSession() != null))
			wasActivityResultHandled = Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		
		return wasActivityResultHandled;
	}
	
	/**
	 * When closing on pause is enabled and the web view is showing, the browser is closed right
	 * away. The cancel reason is queued so native code learns of the close on the next
	 * webvcUpdate.
	 */
	public void onPause()
	{ 
		analyticsPause();
		if (m_closeBrowserOnPause && m_browser.m_webViewActive)
		{
			m_browser.webvcCloseBrowser();
			this.SetPendingCloseWeb();
		}
	}
	
	/**
	 * Does not close the browser itself; it only queues a cancel close. It returns true while the
	 * web view is active so the caller can consume the back press. For example, with the browser
	 * showing, the result is true and the pending reason becomes 3.
	 */
	public boolean onBackPressed()
	{
		boolean backButtonWebBrowserCloseExecuted = false;
		if(m_browser.m_webViewActive)
		{
			backButtonWebBrowserCloseExecuted = true;
			this.SetPendingCloseWeb();
		}
		
		return backButtonWebBrowserCloseExecuted;
	}
	
	public void onResume()
	{
		analyticsResume();
		m_iap.onResume();
	}
	
	/**
	 * Only the purchase manager takes part in onStart.
	 */
	public void onStart(){ m_iap.onStart(); }
	
	/**
	 * Repeats the native binding done in the constructor, with useNative 0 again.
	 */
	public void resetBedrockInterface() { initClassReference(this, 0); }
	
	public void webvcChangePage(String url) { m_browser.webvcChangePage(url); }
	
	public void webvcCloseBrowser() { m_browser.webvcCloseBrowser(); }

	public String webvcEvaluateJavascript(String js) { return m_browser.webvcEvaluateJavascript(js); }
	
	public void webvcSetPageTitle(String pageTitle) { m_browser.webvcSetPageTitle(pageTitle); }
	
	/**
	 * Each call does one of two things. If a close is pending, it reports the close to native code
	 * and clears the flag, and the browser is not updated on that call. Otherwise it lets the
	 * browser update. Clearing the flag after the native call means a close is reported exactly
	 * once.
	 */
	public void webvcUpdate()
	{
	    if (m_isPendingCloseReason)
	    {
	    	hideWebWithReason(m_pendingCloseReason);
	        m_isPendingCloseReason = false;
	    }
	    else
	    {
	    	m_browser.webvcUpdate();
	    }
	}
	
	/**
	 * All values are passed through unchanged; their meaning is defined by the browser.
	 */
	public void configureBrowserDimensions(final int xPosition, final int yPosition, final int width, final int height, final int remoteTextureID)
	{
		m_browser.configureBrowserDimensions(xPosition, yPosition, width, height, remoteTextureID);
	}
	
	/**
	 * Has the same effect as SetPendingCloseWeb, so the close is reported on the next webvcUpdate
	 * rather than at once.
	 */
	public void CloseWebFromButton()
	{
		m_isPendingCloseReason = true;
		m_pendingCloseReason = BR_UI_CLOSE_CANCEL;
	}
	
	
	/**
	 * The cookie calls only forward to m_cookies, which holds any iteration position; this class
	 * keeps no cookie state of its own.
	 */
	public void deleteAllCookies() { m_cookies.deleteAllCookies(); }
	public void deleteCookie(String name) { m_cookies.deleteCookie(name); }
	public void setCookieValue(String name, String path, String value, String exp, boolean secure) { m_cookies.setCookieValue(name, path, value, exp, secure); }
	public String getCookieValue(String name) { return m_cookies.getCookieValue(name); }
	public String getCookieIteratorValue() { return m_cookies.getCookieIteratorValue(); }
	public String getCookieIteratorName() { return m_cookies.getCookieIteratorName(); }
	public String getCookieIteratorDomain() { return m_cookies.getCookieIteratorDomain(); }
	public int getCookieIteratorSecure() { return m_cookies.getCookieIteratorSecure(); }
	public String getCookieIteratorExpires() { return m_cookies.getCookieIteratorExpires(); }
	public BasicClientCookie getCurrentCookie() { return m_cookies.getCurrentCookie(); }
	public void deleteCookiesForDomain(String domain) { m_cookies.deleteCookiesForDomain(domain); }
	public int beginCookieIterator() { return m_cookies.beginCookieIterator(); }
	public int nextCookieIterator() { return m_cookies.nextCookieIterator(); }
	public void endCookieIterator() { m_cookies.endCookieIterator(); }
	
	public void setBrowserInvisible() { m_browser.setBrowserInvisible(); }
	
	/**
	 * Guards against m_browser being null, as the user-agent methods below also do.
	 */
	void webviewSetURLWhitehostList(String whitehostList) { if (m_browser != null) m_browser.setURLWhitehostList(whitehostList); }
	
	public void setUserAgent(String userAgent)
	{
		if (m_browser != null) m_browser.setUserAgent(userAgent);
	}
	
	/**
	 * Never returns null: an absent browser, or a null agent from the browser, both give an empty
	 * string.
	 */
	public String getUserAgent()
	{
		String userAgent = "";
		
		if (m_browser != null)
		{
			userAgent = m_browser.getUserAgent();
			if (userAgent == null)
				userAgent = "";
		}
		
		return userAgent;
	}
	
	/**
	 * Initialisation is posted to the UI thread, so it runs later on that thread, not during this
	 * call.
	 */
	public void initializeBrowserUserAgentString()
	{
		if (m_browser != null)
			getM_applicationActivity().runOnUiThread(
				new Runnable() {
					public void run() {
						m_browser.initializeUserAgentString();
					}});
	}
	
	/**
	 * An inner, non-static class, so it can reach the outer activity and post the status refresh
	 * to the UI thread. The refreshed status value is discarded here.
	 */
	public class BedrockConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BedrockInterface", "BedrockConnectionReceiver onReceive");
            getM_applicationActivity().runOnUiThread(
    				new Runnable() {
    					public void run() {
    						updateNetworkConnectivityStatus();
    					}});
        }
    }
	
	/**
	 * Receives the alarm scheduled by scheduleLocalNotificationJavaCallback and posts the local notification.
	 */
	public static class LocalNotificationAlarmReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Bundle extras = intent.getExtras();
	    	// Only the request code decides whether anything is posted; intents carrying any other
	    	// code are ignored.
	    	int code = extras.getInt(kRequestCode);
	    	if (code == RC_LOCAL_NOTIFICATION)
	    	{
	        	String notification_title = extras.getString(kNotificationTitle);
	        	String notification_body = extras.getString(kNotificationBody);
	            
	    		// Finds the launcher drawable by name at run time; the result is 0 when no such
	    		// drawable exists.
	    		int iconResId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
	        	// Using RemoteViews to bind custom layouts into Notification
	        	RemoteViews notificationView = new RemoteViews (context.getPackageName(), R.layout.local_notification);
	        	
	        	// Set text on a TextView in the RemoteViews programmatically.
	        	notificationView.setTextViewText(R.id.notificationTitle, notification_title);
	        	notificationView.setTextViewText(R.id.notificationTextView, notification_body);
	        	// The time shown is when the alarm fired and the notification was built, not when
	        	// it was scheduled.
	        	notificationView.setTextViewText(R.id.notificationTime, Calendar.getInstance().getTime().toLocaleString());
	        	notificationView.setImageViewResource(R.id.notificationImageView, iconResId);
	
	        	// build notification
	        	NotificationCompat.Builder  builder =  new NotificationCompat.Builder(context);
	        	
	        	builder.setContent(notificationView);
	        	
	        	// A small icon is set only when the lookup found one, because 0 is not a valid
	        	// resource ID.
	        	if(iconResId != 0)
	        	{
	        		builder.setSmallIcon(iconResId);
	        	}
	        	Notification notification = builder.build();
	        	// The assignment replaces any flags the builder set with auto-cancel alone, so the
	        	// notification is dismissed when the user taps it.
	        	notification.flags = Notification.FLAG_AUTO_CANCEL;
	        	
	        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        	// The ID is the current time in milliseconds cut to an int. Notifications posted
	        	// at different moments therefore get different IDs and do not replace each other.
	        	notificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), notification);  
	    	}
	    }
	}
	
	/**
	 * Turns a calendar date into an alarm that later triggers LocalNotificationAlarmReceiver, with
	 * the title and body carried as intent extras.
	 */
	public void scheduleLocalNotificationJavaCallback(int seconds,int minutes, int hours, int day, int month, int year, int application_icon_badge_number,  String notification_title, String notification_body, String notification_icon_path)
	{
		
    	Calendar calendar = Calendar.getInstance();
    	// Calendar months start at zero, so month 0 is January. set does not touch milliseconds,
    	// so the current millisecond from getInstance stays in the time.
    	calendar.set(year, month, day, hours, minutes, seconds);
    	
        Intent filterIntent = new Intent(getM_applicationContext(), LocalNotificationAlarmReceiver.class);
        filterIntent.putExtra(kNotificationTitle, notification_title);
        filterIntent.putExtra(kNotificationBody, notification_body);
        filterIntent.putExtra(kApplicationIconBadgeNumber, application_icon_badge_number);
        filterIntent.putExtra(kNotificationIconPath, notification_icon_path);
        
        filterIntent.putExtra(kRequestCode, RC_LOCAL_NOTIFICATION);
        
        // The fire time in milliseconds, cut to an int, keys the PendingIntent. Alarms for
        // different instants therefore get separate PendingIntents and do not replace one another.
        int requestCode = (int) calendar.getTimeInMillis();
        
        PendingIntent pending = PendingIntent.getBroadcast(getM_applicationContext(), requestCode, filterIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getM_applicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. A time already in the past makes
        // the alarm fire immediately.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
	}

	
	/********************
	*  Java Callbacks  *
	 ********************/
	public void BedrockEventJavaCallback(int eventID)
	{
		if (m_eventCallback != null)
		{
			if (eventID == 1) {
				m_gcm.m_pendingGCMRegistrationReset = true;
			}
			
			if (eventID == 0) {
				m_gcm.updateGCMRegistrationFromCache();
			}
			
			m_eventCallback.eventCallback(eventID);
		}
	}
	
	/**
	 * Replaces any earlier callback; passing null turns event forwarding off.
	 */
	public void SetBedrockEventCallback(BedrockEventCallbackInterface callback)
	{
		m_eventCallback = callback;
	}
	
	/**
	 * A close reason is dropped silently when no close callback is set.
	 */
	public void BedrockUICloseJavaCallback(int closeReason)
	{
		if (m_closeCallback != null)
		{
			m_closeCallback.closeCallback(closeReason);
		}
	}
	
	public void SetBedrockUICloseCallback(BedrockUICloseCallbackInterface callback)
	{
		m_closeCallback = callback;
	}
	
	/**
	 * Holds at most one pending close: a second call before webvcUpdate just sets the same reason
	 * again.
	 */
	public void SetPendingCloseWeb()
	{
		m_isPendingCloseReason = true;
		m_pendingCloseReason = BR_UI_CLOSE_CANCEL;
	}

	/**
	 * Only affects later onPause calls.
	 */
	public void setCloseBrowserOnPause(boolean closeBrowserOnPause) { m_closeBrowserOnPause = closeBrowserOnPause;}
	
	
	/******************************************//**
	* @name Native Method Mapping
	***********************************************/
	private static native int brRegisterGCMDeviceID(String gcmDeviceID);
	/**
	 * These four are supplied by the native library; the push-ID pair returns its status codes
	 * directly to the public wrappers.
	 */
	private static native int brUnregisterGCMDeviceID(String gcmDeviceID);
	private static native void hideWebWithReason(int reason);
	private static native void initClassReference(BedrockInterface bedrockInterface, int useNative);
	/******************************************//**
	* @name JNI Callbacks
	***********************************************/
	
	public void BedrockUIEvent(String jsonMessage)
	{
		Log.i("BedrockSupport", "BedrockUIEvent: " + jsonMessage);
		m_unityDelegate.SendMessage("Bedrock", "UIClosed", jsonMessage);
	}
	
	/**
	 * Same relay as above, but the message name is "BedrockEventNotice".
	 */
	public void BedrockEvent(String jsonMessage)
	{
		Log.i("BedrockSupport", "BedrockEvent: " + jsonMessage);
		m_unityDelegate.SendMessage("Bedrock", "BedrockEventNotice", jsonMessage);
	}
	
	/******************************************//**
	* @name Local Java Callbacks
	***********************************************/
	
	public void timeoutReconnectionDialog(String title, String message)
	{
		// The dialog calls forward to m_dialogs, which shows, times out and dismisses the dialogs.
		m_dialogs.timeoutReconnectionDialog(title, message);
	}
	
	public void displayReconnectionDialog(String title, String message)
	{
		m_dialogs.displayReconnectionDialog(title, message);
	}
	
	public void dismissReconnectionDialog()
	{
		m_dialogs.dismissReconnectionDialog();
	}
	
	
	
	/**
	 * The button labels are supplied by the caller, so the retry and quit text can be localized on
	 * the native side.
	 */
	public void displayConnectionLostDialog(String dialogTitle, String message, String retryButtonText, String quitButtonText)
	{
		m_dialogs.displayConnectionLostDialog(dialogTitle, message, retryButtonText, quitButtonText);
	}
	
	public void displayErrorDialog(String title, String message)
	{
		m_dialogs.displayErrorDialog(title, message);
	}
	/******************************************//**
	* @name Device Information Calls
	***********************************************/
	public String getAppCacheDirectory() { return m_resources.getAppCacheDirectory();}
	public String getAppTempStorageDirectory() { return m_resources.getAppTempStorageDirectory();}
	public String getInstallerPackageName() { return m_resources.getInstallerPackageName();}
	public String getExternalAppStorageDirectory() { return m_resources.getExternalAppStorageDirectory();}
	public String getWifiIPAddress() { return m_resources.getWifiIPAddress();}
	public String getWifiMacAddress() { return m_resources.getWifiMacAddress();}
	public String getDeviceName() { return m_resources.getDeviceName();}
	public String getRawDeviceString() { return m_resources.getRawDeviceString();}
	public String getBrandName() { return  m_resources.getBrandName();}
	public String getDeviceBoardName() { return m_resources.getDeviceBoardName();}
	public String getAndroidVersion() { return m_resources.getAndroidVersion();}
	public String getBuildId() { return m_resources.getBuildId();}
	public String getLanguageSetting() { return m_resources.getLanguageSetting();}
	public String getDisplayMetricsString() { return m_resources.getDisplayMetricsString();}
	public String getDeviceCellularCarrierName() { return m_resources.getDeviceCellularCarrierName();}
	public long   getDeviceFreeSpace(String path) { return m_resources.getDeviceFreeSpace(path);}
	public int    getApplicationInstalled(String applicationSignature) { return m_resources.getApplicationInstalled(applicationSignature);}
	public int    getAndroidSDKVersion() { return m_resources.getAndroidSDKVersion();}
	public int    getHardwareDeviceLevel() { return m_resources.getHardwareDeviceLevel();}

	
	/******************************************//**
	* @name Android Utilities
	***********************************************/
	public String getLocalizedString(String str)
	{
		// Looks up a string resource by name in this package. An unknown name gives ID 0, and
		// getText then throws Resources.NotFoundException instead of returning null.
		String message = (String) getM_applicationContext().getResources().getText( 
                getM_applicationContext().getResources().getIdentifier(str, "string", getM_applicationContext().getPackageName())); 
		Log.d("BedrockInterface","getLocalizedString: "+str + " is: "+message);
		return message;
	}

	/******************************************//**
	* @name Properties
	***********************************************/
	public Activity getM_applicationActivity() { return m_applicationActivity; }
	public void setM_applicationActivity(Activity applicationActivity) { this.m_applicationActivity = applicationActivity; }
	public Context getM_applicationContext() { return m_applicationContext; }
	public void setM_applicationContext(Context applicationContext) { this.m_applicationContext = applicationContext; }
	public BedrockWrapper getM_wrapper() { return m_wrapper; }
	public void setM_wrapper(BedrockWrapper m_wrapper) { this.m_wrapper = m_wrapper; }

	/**
	 * The dialog, cookie-manager and progress-bar accessors read and write the managers' fields
	 * directly, so a setter replaces the object that the manager itself uses.
	 */
	public AlertDialog getM_connectionLostDialog() {
		return m_dialogs.m_connectionLostDialog;
	}
	public void setM_connectionLostDialog(AlertDialog m_connectionLostDialog) {
		m_dialogs.m_connectionLostDialog = m_connectionLostDialog;
	}

	public CookieManager getM_webViewCookieManager() {
		return m_browser.m_webViewCookieManager;
	}
	public void setM_webViewCookieManager(CookieManager webViewCookieManager) {
		m_browser.m_webViewCookieManager = webViewCookieManager;
	}

	public ProgressBar getM_pageLoadProgressBar() {
		return m_browser.m_pageLoadProgressBar;
	}
	public void setM_pageLoadProgressBar(ProgressBar pageLoadProgressBar) {
		m_browser.m_pageLoadProgressBar = pageLoadProgressBar;
	}
	
	

}
