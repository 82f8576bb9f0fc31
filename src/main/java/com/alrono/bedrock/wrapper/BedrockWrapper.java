/*
 * Exposes a native library through instance and static wrapper methods, and relays events from a
 * BedrockInterface object to listeners the app registers. The four-argument constructor, or the
 * one-argument constructor followed by setBedrockInterface, attaches the interface, hooks two
 * inner adapter classes into it as callbacks, and optionally starts GCM and the IAP service. When
 * asked, the constructor also runs the native initializer and starts a background thread. Every 50
 * ms that thread posts work to the UI thread that refreshes GCM registration, calls brUpdate, and
 * reports changes in the user connection status. Activity lifecycle calls are forwarded to the
 * interface, and onDestroy stops the thread, waits for it, then shuts down IAP and the native
 * library in that order.
 */
package com.alrono.bedrock.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alrono.bedrock.BedrockInterface;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Random;

/**
 * Methods that dereference m_interface (the lifecycle methods, onActivityResult, onKeyEvent) need
 * either the four-argument constructor or setBedrockInterface to have run first. The one-argument
 * constructor leaves m_interface null.
 */
public class BedrockWrapper {
	
	/**
	 * Used by the update thread to post work to the UI thread and by the test notification helper
	 * to get a context for its toast.
	 */
	private Activity m_applicationActivity;
	
	/**
	 * Null unless the four-argument constructor was called with shouldStartUpdateThread true.
	 * onDestroy branches on it: when it is null, only the IAP connection is shut down and
	 * brShutdown is never called.
	 */
	private BedrockUpdateThread m_updateThread;
	
	private boolean m_initialized = false;
	/**
	 * Set by the four-argument constructor or setBedrockInterface, and cleared by onDestroy. The
	 * update runnable checks it for null, so runnables that were already posted and run after
	 * destruction do nothing.
	 */
	private BedrockInterface m_interface;

	// Callbacks and listeners
	private BedrockEventInterface m_eventCallback = null;
	/**
	 * Both adapters read these fields at the moment an event arrives, so a handler installed at
	 * any time receives the events that come after it. While a field is null, events are only
	 * logged.
	 */
	private BedrockUICloseInterface m_closeCallback = null;
	/**
	 * Invoked only from the update thread's UI runnable, and only when the polled status differs
	 * from the last one seen.
	 */
	private BedrockConnectionStatusChangeInterface m_statusCallback = null;
	
	// Constants containing success code and types for result status
	public static final int BR_SUCCESS							= 0;

	/**
	 * Values in different groups below overlap, so an int only has meaning together with the call
	 * or callback that produced it. For example, 1 is both BR_DISCONNECTED and
	 * BR_LIBRARY_NOT_INITIALIZED.
	 */
	public static final int BR_FULLY_CONNECTED					= 0;
	public static final int BR_DISCONNECTED						= 1;
    public static final int BR_USER_VARIABLES_CLOUD_CONFLICT 	= 9;
    public static final int BR_USER_VARIABLES_USER_CHANGED		= 11;

	public static final int BR_USER_IS_NOT_LOGGED_IN            = 2;
    public static final int BR_USER_CONNECTION_STATUS_CHANGED   = 20;
    public static final int BR_USERNAME_CHANGED                 = 21;

    public static final int BR_USER_VARIABLES_UPDATED_FROM_CLOUD   = 10;

	/**
	 * Error codes that wrapper methods may return. BR_SUCCESS (0) is the only success value in
	 * this group.
	 */
	public static final int BR_LIBRARY_NOT_INITIALIZED			= 1;
	public static final int BR_INVALID_PARAMETER				= 3;
	public static final int BR_FEATURE_DISABLED					= 4;
	public static final int BR_BUFFER_TOO_SMALL					= 5;
	public static final int BR_INTERNAL_ERROR					= 6;
	public static final int BR_REQUEST_ALREADY_PENDING			= 7;

	// Constants containing the user's log on state
	public static final int BR_LOGGED_OUT                       = 0;
	/**
	 * Log-on states, numbered 0 to 6 with no value repeated within the group.
	 */
	public static final int BR_LOGGING_IN_ANONYMOUSLY           = 1;
	public static final int BR_LOGGING_IN_REGISTERED            = 2;
	public static final int BR_LOGGED_IN_ANONYMOUSLY_ONLINE     = 3;
	public static final int BR_LOGGED_IN_REGISTERED_ONLINE      = 4;
	public static final int BR_LOGGED_IN_ANONYMOUSLY_OFFLINE    = 5;
	public static final int BR_LOGGED_IN_REGISTERED_OFFLINE     = 6;

	// Constants containing types for the Bedrock lobby server
	public static final int BR_LOBBY_SERVER_COMMON              = 0;
	public static final int BR_LOBBY_SERVER_FRANCHISE           = 1;
	public static final int BR_LOBBY_SERVER_TITLE               = 2;
	public static final int BR_LOBBY_SERVER_UNKNOWN             = 3;

	// Constants containing different User Interface choices
	public static final int BR_ADD_FRIENDS_UI                   = 3;
	public static final int BR_CUSTOMER_SERVICE_UI              = 5;
	public static final int BR_FRIENDS_UI                       = 2;
	public static final int BR_GAMES_LIST_UI                    = 4;
	public static final int BR_LOG_ON_FAIL                      = 2;
	public static final int BR_LOG_ON_UI                        = 1;

	// Bedrock task types
    public static final int BR_TASK_NOT_IN_USE                  = 0;
    public static final int BR_TASK_INIT                        = 1;
    public static final int BR_TASK_PENDING                     = 2;
    public static final int BR_TASK_SUCCESS                     = 3;
    public static final int BR_TASK_FAIL                        = 4;
    public static final int BR_TASK_INVALID_HANDLE              = -1;
	
	// Bedrock interface close callback values
	public static final int BR_UI_ADVERTISEMENT                 = 7;
	public static final int BR_UI_CLOSED                        = 0;
	public static final int BR_UI_CLOSE_ACCOUNT_DELETED         = 10;
	public static final int BR_UI_CLOSE_AD_NOT_SHOWN            = 9;
	public static final int BR_UI_CLOSE_AD_SHOWN_AND_ACCEPTED   = 8;
	public static final int BR_UI_CLOSE_CANCEL                  = 3;
	public static final int BR_UI_CLOSE_INVALID_TOKEN           = 6;
	public static final int BR_UI_CLOSE_LOGIN                   = 1;
	public static final int BR_UI_CLOSE_LOGOUT                  = 2;
	public static final int BR_UI_CLOSE_MULTIPLE_LOG_ON         = 7;
	public static final int BR_UI_CLOSE_SHUTDOWN                = 11;
	public static final int BR_UI_CLOSE_TERMINATE_LOGIN         = 4;
	public static final int BR_UI_CLOSE_UNKNOWN                 = 5;
	public static final int BR_UI_FACEBOOK_REAUTH               = 6;
	public static final int BR_UI_MAX                           = 8;
	public static final int BR_UI_STILL_OPEN                    = 0;

	/**
	 * Hexadecimal values: 0x1F is 31 and 0x16 is 22.
	 */
	public static final int BR_MAKE_GOOD_REWARD                 = 0x1F;

	public static final int BR_REGISTRATION_REWARD              = 0x16;

	public static final int BR_OUTDATED							= 23;
	
	// Cloud storage constants
	public static final int BR_CLOUDSTORAGE_CONNECTED_TO_CLOUD      = 24;
	
	public static final int BR_SHARED_CREDENTIALS_ACCEPTED			= 25;
	public static final int BR_SHARED_CREDENTIALS_DENIED			= 26;
	public static final int BR_FRIEND_CACHE_UPDATED					= 27;
	
	// Game Center constants
	public static final int BR_GAME_CENTER_AUTHENTICATION_SUCCESS	= 28;
	public static final int BR_GAME_CENTER_AUTHENTICATION_FAILURE	= 29;
	public static final int BR_GAME_CENTER_NEEDS_AUTHENTICATION		= 30;

	// Swrve Talk constants
	public static final int BR_SWRVE_TALK_MESSAGE_OPENED		= 32;
	public static final int BR_SWRVE_TALK_MESSAGE_CLOSED		= 33;

	// Google Play constants
	public static final int BR_GOOGLE_PLAY_AUTHORIZE_SUCCESS	= 36;
	public static final int BR_GOOGLE_PLAY_AUTHORIZE_FAILURE	= 37;
	public static final int BR_MULTIPLAYER_GAME_CONNECTION_CONNECTED = 38;
	public static final int BR_MULTIPLAYER_GAME_CONNECTION_DISCONNECTED = 39;
	public static final int BR_MULTIPLAYER_GAME_CONNECTION_FAILED = 40;

	// GCM/Emergency Message constants
	public static final int BR_NEW_MESSAGE_AVAILABLE			= 8;
	public static final int BR_PARAMETERS_AVAILABLE				= 3;
	public static final int BR_USER_ABTEST_PARAMETERS_AVAILABLE	= 4;
	
	public static final int BR_EMERGENCY_MESSAGE_AVAILABLE		= 34;
	public static final int BR_EMERGENCY_MESSAGE_INVALID		= 35;
	
	// Facebook constants
	public static final int BR_ACTIVATE_FACEBOOK_NEEDS_AUTHORIZATION = 17;
	public static final int BR_FACEBOOK_AUTHORIZE_SUCCESS		= 15;
	public static final int BR_FACEBOOK_AUTHORIZE_FAILURE		= 16;
	public static final int BR_FACEBOOK_REQUEST_SUCCESS			= 18;
	public static final int BR_FACEBOOK_REQUEST_FAILURE			= 19;
	
	// Task status type constants
	public static final int BR_BACKGROUND_CONTENT_DOWNLOAD_COMPLETE = 5;
	public static final int BR_BACKGROUND_CONTENT_DOWNLOAD_FAILURE	= 6;
	public static final int BR_BACKGROUND_CONTENT_UNLOCK_SYNC_COMPLETE      = 7;
	
	public static final int BR_IAP_CATALOG_REQUEST_COMPLETED                = 12;
	public static final int BR_IAP_PURCHASE_REQUEST_COMPLETED               = 13;
	public static final int BR_IAP_RECEIPT_VALIDATION_COMPLETED             = 14;
	
	// In App Purchasing constants
	public static final int BR_IAP_AVAILABILITY_UNAVAILABLE                 = 0;
	public static final int BR_IAP_AVAILABILITY_PENDING_CATALOG_RETRIEVAL   = 1;
	public static final int BR_IAP_AVAILABILITY_PURCHASES_DISABLED          = 2;
	public static final int BR_IAP_AVAILABILITY_PURCHASES_ENABLED           = 3;
    public static final int BR_IAP_AVAILABILITY_PURCHASES_ENABLED_NO_VERIFICATION = 4;
	
	/**
	 * Product status values run from 0 to 9, through the pending, canceled, failed and validating
	 * stages of a purchase.
	 */
	public static final int BR_IAP_PRODUCT_STATUS_UNKNOWN 								= 0;
	public static final int BR_IAP_PRODUCT_STATUS_UNAVAILABLE 							= 1;
	public static final int BR_IAP_PRODUCT_STATUS_PENDING_CATALOG_UPDATE 				= 2;
	public static final int BR_IAP_PRODUCT_STATUS_AVAILABLE 							= 3;
	public static final int BR_IAP_PRODUCT_STATUS_PURCHASE_PENDING 						= 4;
	public static final int BR_IAP_PRODUCT_STATUS_PURCHASE_CANCELED 					= 5;
	public static final int BR_IAP_PRODUCT_STATUS_PURCHASE_FAILED 						= 6;
	public static final int BR_IAP_PRODUCT_STATUS_PURCHASE_VALIDATION_FAILED			= 7;
	public static final int BR_IAP_PRODUCT_STATUS_PURCHASE_SUCCEEDED_VALIDATING 		= 8;
	public static final int BR_IAP_PRODUCT_STATUS_PURCHASE_SUCCEEDED_VALIDATED 			= 9;
	
	/**
	 * Values for the category argument of RegisterInAppPurchasingCatalogEntry, whose native
	 * parameter is named catalogEntryCategory.
	 */
	public static final int BR_IAP_PRODUCT_CATEGORY_CONSUMABLE 		= 0;
	public static final int BR_IAP_PRODUCT_CATEGORY_UNLOCKABLE		= 1;
	public static final int BR_IAP_PRODUCT_CATEGORY_SUBSCRIPTION 	= 2;	
	
	/**
	 * Values for the behavior argument of SetInAppPurchasingCompletedPurchaseBehavior.
	 */
	public static final int BR_IAP_PURCHASE_NO_COMPLETION_QUEUE		= 0;
	public static final int BR_IAP_PURCHASE_USE_COMPLETION_QUEUE	= 1;
	
	/**
	 * Values for the behavior argument of SetInAppPurchasingReceiptVerificationBehavior.
	 */
	public static final int BR_IAP_RECEIPT_ANALYTICS_VALIDATION		        = 0;
	public static final int BR_IAP_RECEIPT_SKIP_VALIDATION			        = 1;
    public static final int BR_IAP_RECEIPT_APPLICATION_CONFIRMS_VALIDATION  = 2;
	
	/**
	 * Does no native initialization and starts no thread. setBedrockInterface must be called
	 * before any method that uses m_interface. With this constructor, onDestroy takes the branch
	 * where m_updateThread is null.
	 */
	public BedrockWrapper(Activity activity) {
		m_applicationActivity = activity;
		m_updateThread = null;
	}
	
	/**
	 * senderID and iapConfig must not be null, because isEmpty is called on both; an empty string
	 * simply skips GCM or IAP. The wrapper passes itself to the new BedrockInterface.
	 */
	public BedrockWrapper(Activity activity, String senderID, String iapConfig, boolean shouldStartUpdateThread) {
		m_applicationActivity = activity;

		// Create a new Bedrock interface from which all other calls will be made
		m_interface						= new BedrockInterface(activity, this);

		// Set callbacks on interface
		m_interface.SetBedrockEventCallback( new OurBedrockEventCallbackInterface() );
		// Both adapters are registered before GCM, native initialization and IAP start. Any event
		// raised during construction therefore reaches an adapter, but it is only logged, since no
		// app handler can be set until the constructor returns.
		m_interface.SetBedrockUICloseCallback( new OurBedrockUICloseCallbackInterface() );

		// Startup GCM, if sender ID set
		if (!senderID.isEmpty())
			m_interface.startupGCM(senderID);

        // The native initializer runs before the thread starts, so the first brUpdate the thread
        // posts comes after initialization. Its int result is not checked.
        if (shouldStartUpdateThread)
        {
            // Initialize Bedrock library
            initializeBedrockTempFunction();

            // Start the update thread
            m_updateThread = new BedrockUpdateThread();
            m_updateThread.start();
        }
        else
        {
            // Without the thread, nothing in this class calls brUpdate or updateGCMRegistration,
            // the status callback never fires, and onDestroy will not call brShutdown.
            m_updateThread = null;
        }

        // Initialize IAP service if config available
        if (!iapConfig.isEmpty())
            m_interface.initializeIAPService(iapConfig);
	}
	
	// Bedrock interface scaffolding
	public interface BedrockEventInterface {
		/**
		 * eventId is the value BedrockInterface handed to the adapter, forwarded unchanged after
		 * logging.
		 */
		public void eventCallback(int eventId);
	}
	
	public interface BedrockUICloseInterface {
		public void closeCallback(int closeId);
	}

    /**
     * newStatus is the latest GetUserConnectionStatus result, delivered on the UI thread.
     */
    public interface BedrockConnectionStatusChangeInterface {
        public void statusChangeCallback(int newStatus);
    }
	
	// Set callbacks
	public void SetBedrockEventHandler(BedrockEventInterface callback) {
		// This is a plain field write; passing null turns forwarding off without unregistering the
		// adapter from the interface.
		m_eventCallback	= callback;
	}
	
	public void SetBedrockUICloseHandler(BedrockUICloseInterface callback) {
		m_closeCallback	= callback;
	}

    public void SetBedrockConnectionStatusChangeHandler(BedrockConnectionStatusChangeInterface callback) {
        // With no handler set, m_previousStatus still advances, so a handler installed later hears
        // only changes after the moment it was set.
        m_statusCallback = callback;
    }
	
	// Wrapper functions for Bedrock interface calls
	public int BeginCreationInAppPurchasingCatalog(int format) {
		// Every wrapper from here on delegates to a static native method. These do not touch
		// m_interface, so they can be called even when no interface is attached.
		return brBeginCreationInAppPurchasingCatalog(format);
	}

    public int CheckSharedCredentials() {
        return brCheckSharedCredentials();
    }
	
	public int ClearInAppPurchasingFirstCompletedStoredPurchase() {
		return brClearInAppPurchasingFirstCompletedStoredPurchase();
	}
	
	public int DeleteUserCacheVariable(String key) {
		return brDeleteUserCacheVariable(key);
	}

	public int DisplayUserInterface(int uiFlag) {
		// Passes uiFlag through unchanged, for example BR_FRIENDS_UI (2).
		return brDisplayUserInterfaceTempFunction(uiFlag);
	}
	
	public int EnableFacebook(boolean b) {
		return brEnableFacebook(b);
	}
	
	public int EndCreationInAppPurchasingCatalog() {
		return brEndCreationInAppPurchasingCatalog();
	}
	
	public int EndTask(int taskHandle) {
        return brEndTask(taskHandle);
	}
	
	public int FacebookInitAppRequest(String title, String message) {
		// The title goes to the native's first parameter and the message to its second, by
		// position.
		return brFacebookInitAppRequest(title, message);
	}
	
	public int FacebookMakeAppRequest() {
		return brFacebookMakeAppRequest();
	}
	
	/**
	 * The native side reads the public fields of params; customParameters is an array of
	 * KeyValuePair.
	 */
	public int FacebookPostAction(FacebookActionParameters params) {
		return brFacebookPostAction(params);
	}
	
	public int FacebookPostToWall(FacebookPostParameters params) {
		return brFacebookPostToWall(params);
	}
	
	public int FacebookRequestPublishPermissions(FacebookPublishPermissions perms) {
        return brFacebookRequestPublishPermissions(perms);
	}
	
	public int FacebookRequestReadPermissions() {
        return brFacebookRequestReadPermissions();
	}
	
	public int GetCatalogEntryCategory(String identifier) {
		return brGetCatalogEntryCategory(identifier);
	}
	
	public String GetCatalogEntryDescription(String identifier) {
		return brGetCatalogEntryDescription(identifier);
	}
	
	public String GetCatalogEntryName(String identifier) {
		return brGetCatalogEntryName(identifier);
	}
	
	public String GetCatalogEntryPrice(String identifier) {
		return brGetCatalogEntryPrice(identifier);
	}
	
	public int GetCatalogEntryStatus(String identifier) {
		return brGetCatalogEntryStatus(identifier);
	}
	
	/**
	 * These five getters take no identifier; the native side chooses the entry they describe.
	 */
	public int GetFirstCompletedStoredEntryCategory() {
		return brGetFirstCompletedStoredEntryCategory();
	}
	
	public String GetFirstCompletedStoredEntryDescription() {
		return brGetFirstCompletedStoredEntryDescription();
	}
	
	public String GetFirstCompletedStoredEntryName() {
		return brGetFirstCompletedStoredEntryName();
	}
	
	public String GetFirstCompletedStoredEntryPrice() {
		return brGetFirstCompletedStoredEntryPrice();
	}
	
	public int GetFirstCompletedStoredEntryStatus() {
		return brGetFirstCompletedStoredEntryStatus();
	}
	
	public int GetInAppPurchasingAvailability() {
		return brGetInAppPurchasingAvailability();
	}
	
	public int GetInAppPurchasingStoredCompletedPurchaseCount() {
		return brGetInAppPurchasingStoredCompletedPurchaseCount();
	}
	
	public BigInteger GetLicenseId(String identifier) {
		return brGetLicenseId(identifier);
	}
	
	public boolean GetLoggedOnAnonymously() {
        // The native returns an int, and any non-zero value counts as true: 1 gives true, 0 gives
        // false.
        return brGetLoggedOnAnonymously() != 0;
    }

    public String GetRemoteVariableAsString(String key) {
        return brGetRemoteVariableAsString(key);
    }

	public int GetTaskErrorCode(int taskHandle) {
        return brGetTaskErrorCode(taskHandle);
	}
	
	public int GetTaskStatus(int taskHandle){
        return brGetTaskStatus(taskHandle);
	}
	
	public String GetUserCacheVariableAsString(String key) {
		return brGetUserCacheVariableAsString(key);
	}

    /**
     * The update thread's runnable also calls this on every poll to detect status changes.
     */
    public int GetUserConnectionStatus() {
        return brGetUserConnectionStatus();
    }

	public int HideBrowser(int browserHandle) {
		// The native result is discarded, so this always returns 0, which equals BR_SUCCESS.
		brHideBrowser(browserHandle);
		return 0;
	}
	
	public boolean IsFacebookEnabled() {
		return brIsFacebookEnabled();
	}
	
	public int IsTaskComplete(int taskHandle) {
        return brIsTaskComplete(taskHandle);
	}
	
	public ArrayList ListUnlockedContent(int category) {
		// It is a raw ArrayList, so callers must cast its elements.
		return brListUnlockedContent(category);
	}
	
	public int QueryContent(int category, String filterString) {
		return brQueryContent(category, filterString);
	}
	
	public ContentUnlockInfo ReadContentInfoFromQueryTask(int handle) {
        return brReadContentInfoFromQueryTask(handle);
	}
	
	public ContentUnlockInfo ReadContentInfoFromUnlockTask(int handle) {
		return brReadContentInfoFromUnlockTask(handle);
	}
	
	public int RegisterInAppPurchasingCatalogEntry(String identifier, int category) {
		return brRegisterInAppPurchasingCatalogEntry(identifier, category);
	}
	
	public int ReleaseInAppPurchasingCatalog() {
		return brReleaseInAppPurchasingCatalog();
	}
	
	public int RequestInAppPurchase(String identifier) {
		return brRequestInAppPurchase(identifier);
	}
	
	/**
	 * Creates a Toast, which requires a thread with a Looper, so call this from the UI thread.
	 * m_applicationActivity must be non-null.
	 */
	public void ScheduleLocalNotificationJavaTest(String message) {
		Random rn = new Random();
		
		// Schedule a notification in 0 to 199 seconds
		int seconds = rn.nextInt(200);
		
		Toast.makeText(m_applicationActivity.getApplicationContext(), "Posting notification in: " + Integer.toString(seconds) + " seconds", 10).show();

		// Pass the delay and message to the native interface
		brScheduleLocalNotificationJavaTest( seconds, message );
	}
	
	public int SendPushNotificationJavaTest(String recipients, String message) {
		return brSendPushNotificationJavaTest(recipients, message);
	}
	
	public void SendTestSwrveEvent(String eventName) {
		brSwrveTalkRaiseSwrveEvent(eventName);
	}
	
	public int SetInAppPurchasingCompletedPurchaseBehavior(int behavior) {
		return brSetInAppPurchasingCompletedPurchaseBehavior(behavior);
	}
	
	public int SetInAppPurchasingReceiptVerificationBehavior(int behavior) {
		return brSetInAppPurchasingReceiptVerificationBehavior(behavior);
	}
	
	public int SetUserCacheVariableAsString(String key, String value)
	{
		return brSetUserCacheVariableAsString(key, value);
	}

	public void StartTask(int taskHandle) {
		brStartTask(taskHandle);
	}
	
	public boolean SwrveTalkHandleMessageAction(int messageId, String action, int rewardId) {
		return brSwrveTalkHandleMessageAction(messageId, action, rewardId);
	}
	
	public int SynchronizeUnlockedContentWithDeviceAnonymousAccount(int category) {
		return brSynchronizeUnlockedContentWithDeviceAnonymousAccount(category);
	}
	
	public int UnlockContent(int category, String identifier) {
		return brUnlockContent(category, identifier);
	}

	public void UpdateUnlockedContentCache(int category) {
		brUpdateUnlockedContentCache(category);
	}
	
	public int ValidateLastInAppPurchase() {
		// The public name omits "Receipt"; it calls brValidateLastInAppPurchaseReceipt.
		return brValidateLastInAppPurchaseReceipt();
	}
	
	public String WebsiteGetSubDir() {
		return brWebsiteGetSubDir();
	}
	
	public int WebsiteSetSubDir(String dir) {
		return brWebsiteSetSubDir(dir);
	}
	
	/**
	 * This is a non-static inner class, so it reads the outer m_eventCallback each time an event
	 * arrives instead of capturing it once.
	 */
	class OurBedrockEventCallbackInterface implements com.alrono.bedrock.BedrockInterface.BedrockEventCallbackInterface {
		 
		@Override
		public void eventCallback(int eventMessage) {
			Log.i("BedrockWrapper", "eventCallback: " + eventMessage);

            // Events that arrive before SetBedrockEventHandler has been called are logged and then
            // dropped.
            if (m_eventCallback != null)
				m_eventCallback.eventCallback(eventMessage);
		}
		
	}
	
	class OurBedrockUICloseCallbackInterface implements com.alrono.bedrock.BedrockInterface.BedrockUICloseCallbackInterface {
		 
		@Override
		public void closeCallback(int closeResult) {
			Log.i("BedrockWrapper", "closeCallback: " + closeResult);
			
			// Close results that arrive while no close handler is set are logged only.
			if (m_closeCallback != null)
				m_closeCallback.closeCallback(closeResult);
		}
		
	}
	
	/**
	 * This is a non-static inner class, so it shares m_applicationActivity, m_interface and
	 * m_statusCallback with the wrapper that started it.
	 */
	public class BedrockUpdateThread extends Thread  {
        /**
         * The 50 ms pause gives at most about 20 posts per second. Posting does not wait for the
         * runnable to finish, so the actual interval depends on the UI thread.
         */
        private static final int SLEEP_TIME_MILLISECONDS = 50;

        /**
         * Cleared by stopThread; the loop exits at its next condition check.
         */
        boolean m_active = true;
		/**
		 * A self-reference. stopThread nulls it, which also makes the loop condition false.
		 */
		private Thread m_thread = this;
		/**
		 * Set only in the catch block around sleep. onDestroy waits for it to become true.
		 */
		boolean m_interrupted = false;

        /**
         * Both fields start at BR_FULLY_CONNECTED (0), so a first poll that returns 0 fires no
         * callback, while a first poll that returns 1 fires statusChangeCallback(1).
         */
        int m_currentStatus = BedrockWrapper.BR_FULLY_CONNECTED;
        int m_previousStatus = BedrockWrapper.BR_FULLY_CONNECTED;
		
		public void run() {
			while (m_active && Thread.currentThread() == m_thread) {
				// All native updates and callbacks happen on the UI thread; this background thread
				// only paces the posts.
				m_applicationActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Skips the work after onDestroy has nulled m_interface, when a post was
						// already queued.
						if (m_interface != null) {
							m_interface.updateGCMRegistration();
							brUpdate();
                            // Example: previous is 0 and the poll returns 1, so the callback
                            // receives 1 and previous becomes 1; the next poll returning 1 fires
                            // nothing.
                            m_currentStatus = GetUserConnectionStatus();
                            if (m_currentStatus != m_previousStatus) {
                                if (m_statusCallback != null)
                                    m_statusCallback.statusChangeCallback(m_currentStatus);
                                // This runs whether or not a handler exists, so previous always
                                // tracks the last polled value.
                                m_previousStatus = m_currentStatus;
                            }
						}						
					}
					
				});

				// An interrupt during sleep is recorded rather than ending the loop directly; the
				// loop condition then sees m_active cleared by stopThread.
				try {
					Thread.sleep(SLEEP_TIME_MILLISECONDS);
				} catch (InterruptedException e) {
					m_interrupted = true;
				}
			}
		}
		
		/**
		 * Saves the thread reference before nulling m_thread so that the interrupt still reaches
		 * the running thread. The order clears both loop conditions before waking the sleep.
		 */
		public synchronized void stopThread() {
			Thread thrd = m_thread;
			m_thread = null;
			m_active = false;
			thrd.interrupt();
		}
	}
	
	/**
	 * A plain holder filled by the native read methods, with two long fields.
	 */
	public static class ContentUnlockInfo {
        public long contentKey;
        public long contentKeySubtype;
	}
	
	/**
	 * Public fields read by the native post-action call. Any of them may be left null by the
	 * caller; how null is handled is decided natively.
	 */
	public static class FacebookActionParameters {
        public String actionNamespaceAndType;
        public String objectType;
        public String objectURL;
        public KeyValuePair[] customParameters;
	}
	
	/**
	 * Public fields read by the native wall-post call.
	 */
	public static class FacebookPostParameters {
        public String linkName;
        public String linkURL;
        public String linkCaption;
        public String linkDescription;
        public String message;
        public String pictureURL;
        public String sourceURL;
	}
	
	public static class FacebookPublishPermissions {
        public boolean publishActions;
	}
	
	/**
	 * Fixed at construction through the constructor, but the fields stay public and mutable.
	 */
	public static class KeyValuePair {
        public String key;
        public String val;

        public KeyValuePair(String key, String val) {
            this.key = key;
            this.val = val;
        }
	}
	
	// Wrapped Bedrock Interface functions
	private static native int brBeginCreationInAppPurchasingCatalog(int i);
    /**
     * These are static JNI methods whose native symbols are derived from this package, class and
     * method name. Renaming or moving the class changes the symbol each one binds to.
     */
    private static native int brCheckSharedCredentials();
	private static native int brClearInAppPurchasingFirstCompletedStoredPurchase();
	private static native int brDeleteUserCacheVariable(String string);

	private static native int brDisplayUserInterfaceTempFunction(int uiFlag);
	private static native int brEnableFacebook(boolean enabled);
	private static native int brEndCreationInAppPurchasingCatalog();
	private static native int brEndTask(int i);

	private static native int brFacebookInitAppRequest(String message, String title);
	private static native int brFacebookMakeAppRequest();
	private static native int brFacebookPostAction(FacebookActionParameters actionParams);
	private static native int brFacebookPostToWall(FacebookPostParameters postParams);
	private static native int brFacebookRequestPublishPermissions(FacebookPublishPermissions perms);
	private static native int brFacebookRequestReadPermissions();

	/**
	 * These public natives can be called directly without a wrapper instance.
	 */
	public static native String brGetBedrockVersionString();
	private static native int brGetCatalogEntryCategory(String entryID);
	private static native String brGetCatalogEntryDescription(String entryID);
	private static native String brGetCatalogEntryName(String entryID);
	private static native String brGetCatalogEntryPrice(String entryID);
	private static native int brGetCatalogEntryStatus(String entryID);
	private static native int brGetFirstCompletedStoredEntryCategory();
	private static native String brGetFirstCompletedStoredEntryDescription();
	private static native String brGetFirstCompletedStoredEntryName();
	private static native String brGetFirstCompletedStoredEntryPrice();
	private static native int brGetFirstCompletedStoredEntryStatus();
	private static native int brGetInAppPurchasingAvailability();
	private static native int brGetInAppPurchasingStoredCompletedPurchaseCount();
	private static native BigInteger brGetLicenseId(String itemKey);
	public static native String brGetLocalizedStringWithArgument(String stringID, String arg);
	private static native int brGetLoggedOnAnonymously();
    private static native String brGetRemoteVariableAsString(String key);
	private static native int brGetTaskErrorCode(int i);
	private static native int brGetTaskStatus(int i);
	private static native String brGetUserCacheVariableAsString(String key);
    private static native int brGetUserConnectionStatus();
	public static native void brHandleLogOnAsRegisteredUser();
    /**
     * Reached only through HandleUrl.
     */
    private static native int brHandleUrl(String uri, String sourceApplication, String annotation);
	private static native int brHideBrowser(int i);
	public static native boolean brIsCredentialCookie(String cookie);
	private static native boolean brIsFacebookEnabled();
	private static native int brIsTaskComplete(int i);
	private static native ArrayList brListUnlockedContent(int contentCategoryId);
	private static native int brQueryContent(int contentCategoryId, String queryString);
	public static native void brRaiseSharedCredentialLogOnEvent(boolean merge);
	private static native ContentUnlockInfo brReadContentInfoFromQueryTask(int i);
	private static native ContentUnlockInfo brReadContentInfoFromUnlockTask(int i);
	private static native int brRegisterInAppPurchasingCatalogEntry(
			String identifier, int catalogEntryCategory);
	private static native int brReleaseInAppPurchasingCatalog();
	private static native int brRequestInAppPurchase( String identifier);
	private static native void brScheduleLocalNotificationJavaTest(int secondUntilFire, String message);
	private static native int brSendPushNotificationJavaTest(String recipients, String message);
	
	private static native int brSetInAppPurchasingCompletedPurchaseBehavior(int behavior);
	private static native int brSetInAppPurchasingReceiptVerificationBehavior(int behavior);
	
	private static native int brSetUserCacheVariableAsString(String key, String value);
	private static native void brStartTask(int i);
	private static native boolean brSwrveTalkHandleMessageAction(int messageId, String action, int rewardId);
	private static native void brSwrveTalkRaiseSwrveEvent(String eventName);
	private static native int brSynchronizeUnlockedContentWithDeviceAnonymousAccount(int contentCategoryId);
	private static native int brUnlockContent(int identifier, String voucher);
	/**
	 * Called only from the update runnable, which ignores its result.
	 */
	private static native int brUpdate();
	private static native int brValidateLastInAppPurchaseReceipt();

	private static native String brWebsiteGetSubDir();
	private static native int brWebsiteSetSubDir(String dir);
	
	
	// Bedrock functions
	private static native void brUpdateUnlockedContentCache(int contentCategoryId);
	/**
	 * Called only from onDestroy, and only when an update thread existed.
	 */
	private static native int brShutdown();
	/**
	 * Called only from the four-argument constructor when shouldStartUpdateThread is true.
	 */
	private static native int initializeBedrockTempFunction();

	/**
	 * Handle an incoming URL that had our scheme.
	 * @param url Incoming URL to handle
	 * @return BR_SUCCESS on successful handling of URL
	 */
	public static int HandleUrl(String url) {
		// Passes empty strings for the source application and the annotation.
		return brHandleUrl(url, "", "");
	}

	/**
	 * Maps to brGooglePlayTestAuthenticate; these Google Play wrappers are static and need no
	 * instance.
	 */
	public static void GooglePlayAuthenticate() {
		brGooglePlayTestAuthenticate();
	}

	public static boolean GooglePlayIsAuthenticated() {
		return brGooglePlayIsAuthenticated();
	}

	public static void GooglePlaySilentAuthenticate() {
		brGooglePlaySilentAuthenticate();
	}

	public static void GooglePlaySignout() {
		brGooglePlaySignout();
	}

	public static void GooglePlayShowAchievements() {
		brShowGooglePlayAchievements();
	}

	public static void GooglePlayUnlockAchievement(String achievementCode) {
		brUnlockGooglePlayAchievement(achievementCode);
	}

	// Google Play native functions
    private static native void brGooglePlaySilentAuthenticate();

	private static native void brGooglePlayTestAuthenticate();
	private static native boolean brGooglePlayIsAuthenticated();
	private static native void brGooglePlaySignout();
	private static native void brShowGooglePlayAchievements();
	private static native void brUnlockGooglePlayAchievement(String achievementCode);
	
	/**
	 * Returns whatever the interface reports; m_interface must be non-null.
	 */
	public boolean onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		return m_interface.onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * The browser is closed first in both branches. The thread branch adds waiting for the thread
	 * and calling brShutdown.
	 */
	public void onDestroy() {
		// Close the web view when the activity is killed
		m_interface.webvcCloseBrowser();

		// If the update thread is running, stop it and wait until it reports being interrupted
		if(m_updateThread == null)
			m_interface.shutdownIAPConnection();
		else
		{
			// Stops the loop and then polls every 5 ms until the thread records its interrupt.
			// Interrupts of the waiting thread are swallowed so that the wait continues.
			m_updateThread.stopThread();
			
		    while (!m_updateThread.m_interrupted) {
			    try {
			    	Thread.sleep(5);
			    }
			    catch (InterruptedException ex) {} 
		    }
	
		    // Cleared before the IAP and native shutdown, so nothing in this class refers to the
		    // stopped thread afterwards.
		    m_updateThread = null;

	    	// Close the IAP service BEFORE shutting Bedrock down
	    	m_interface.shutdownIAPConnection();
			
			// Shut down Bedrock
			brShutdown();
		}
		
		// After this, the wrapper needs setBedrockInterface again before any lifecycle method,
		// onActivityResult or onKeyEvent is used.
		m_interface = null;
		m_initialized = false;
		m_eventCallback = null;
		m_closeCallback = null;
	}

	/**
	 * Only a back-key press with ACTION_DOWN (0) reaches the interface. Back with ACTION_UP (1),
	 * or any other key, returns false.
	 */
	public boolean onKeyEvent(int keyCode, int event) {
		boolean rc = false;
		
		if ((event == KeyEvent.ACTION_DOWN) && (keyCode  == KeyEvent.KEYCODE_BACK)) {
			rc = m_interface.onBackPressed();
		}
		return rc;
	}
	
	/**
	 * These three lifecycle forwarders need a non-null m_interface.
	 */
	public void onPause() {
		m_interface.onPause();
	}
	
	public void onResume() {
		m_interface.onResume();
	}
	
	public void onStart() {
		m_interface.onStart();
	}

	/**
	 * Performs the same setup as the four-argument constructor but without native initialization
	 * or the update thread. The string arguments must not be null, and empty strings skip GCM or
	 * IAP.
	 */
	public void setBedrockInterface(BedrockInterface p_interface, String senderID, String iapConfig) {
		m_interface = p_interface;

		// Set callbacks on interface
		m_interface.SetBedrockEventCallback( new OurBedrockEventCallbackInterface() );
		m_interface.SetBedrockUICloseCallback( new OurBedrockUICloseCallbackInterface() );

		// Startup GCM, if sender ID set
		if (!senderID.isEmpty())
			m_interface.startupGCM(senderID);

        // Initialize IAP service if config available
        if (!iapConfig.isEmpty())
            m_interface.initializeIAPService(iapConfig);
	}
}
