/*
 * Shows a web page in a panel over the host activity, with a top bar holding a close button, page
 * title and loading spinner. The constructor resets the shared cookie store and builds the
 * reusable bar widgets. Each page request runs on the UI thread through webvcChangePage, which
 * builds the sized frame (setupFrameLayout) and then the view tree inside it (setupWebView) only
 * when they are missing, then loads the URL with its cookies. Closing tears the tree down through
 * cleanupLayouts and restores the window's fullscreen flag. The fields m_frameLayout and
 * m_webViewActive record which of these stages exist, so a later request rebuilds whatever a close
 * removed.
 */
package com.alrono.bedrock.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrono.bedrock.BedrockActivityInterface;
import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.webview.brGingerbreadWebView;
import com.alrono.bedrock.webview.brWebViewClient;
import com.alrono.bedrock.wrapper.BedrockWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/* 
 * This class looks after the Browser component of Bedrock.
 */
@SuppressLint("DefaultLocale")
public class brBrowser {
	/**
	 * Sentinel for unset configuration values; when width or height holds it, setupFrameLayout
	 * uses the full screen size instead of a scaled size.
	 */
	private static final int kDefaultBrowserConfigBehavior	 			= -1; 

	// Orientation flags
	private static final int kBrowserConfigOrientationFlag_Portrait = 			1 << 0;
	/**
	 * Orientation values are bit flags, so they can be ORed together; all four combined give 15,
	 * the largest value configureBrowserDimensions accepts without logging.
	 */
	private static final int kBrowserConfigOrientationFlag_PortraitUpsideDown =	1 << 1;
	private static final int kBrowserConfigOrientationFlag_LandscapeLeft =		1 << 2;
	private static final int kBrowserConfigOrientationFlag_LandscapeRight = 	1 << 3;
	
	// Widget IDs for Browser components
	private final static int kWebViewID								= 1;
	/**
	 * Distinct view ids for the web view, close button, title and spinner.
	 */
	private final static int kCloseButtonID                         = 2;
	private final static int kPageTitleID							= 3;
	private final static int kPageLoadProgressBarID					= 4;

	// Properties
	private WebView     								m_webView;
	public  brWebViewClient       						m_webViewClient;  
	public  CookieManager 								m_webViewCookieManager;
	/**
	 * True from the end of setupWebView until cleanupLayouts; webvcChangePage uses it to decide
	 * whether the view tree must be built again.
	 */
	public  boolean 									m_webViewActive;   
	/**
	 * Set when setupFrameLayout falls back to the full-screen size.
	 */
	private boolean										m_phoneMode = false;
	
	// Browser layout component widgets
	private LinearLayout								m_masterVerticalLayout  		= null; 
	private LinearLayout								m_topBarHorizontalLayout 		= null;
	private LinearLayout 								m_progressBarHorizontalLayout 	= null;
	private FrameLayout									m_frameLayout					= null;
	private ImageButton                            		m_closeButton                   = null;
	private TextView                               		m_titleText                     = null;
	public ProgressBar                             		m_pageLoadProgressBar    		= null; 
	/**
	 * Whether the window had FLAG_FULLSCREEN before the browser opened, so cleanupLayouts can put
	 * the same state back.
	 */
	private boolean										m_originalPreferFullscreen		= true;
	/**
	 * Kept even while no web view exists, so each newly created web view receives it in
	 * setupWebView.
	 */
	private String										m_userAgent						= null;
	private int											m_webViewPreferredWidthInDp		= 640;
	private int											m_webViewPreferredHeightInDp	= 500;
	/**
	 * Height the frame is laid out with; the layout listener compares the live height against it
	 * to detect a shrunken window.
	 */
	private int 										m_frameLayoutMinimumHeight		= 0;
	/**
	 * Screen size minus frame size, in pixels; half goes on each side as padding so the content
	 * sits centered.
	 */
	private int											m_frameLayoutPaddingHorizontal	= 0;
	private int 										m_frameLayoutPaddingVertical	= 0;	
	// Browser configuration settings.
	private int         								m_browserConfigWidth			= kDefaultBrowserConfigBehavior; 
	private int         								m_browserConfigHeight			= kDefaultBrowserConfigBehavior;
	private int         								m_browserConfigX 		        = kDefaultBrowserConfigBehavior;
	private int         								m_browserConfigY 		        = kDefaultBrowserConfigBehavior;
	private int         								m_browserConfigOrientation 	    = kDefaultBrowserConfigBehavior;

	private BedrockInterface							  m_parent;

	// Title Bar text and background descriptions
	private final float									kTitleBarTextRed			= 0.7353f;
	private final float									kTitleBarTextGreen			= 0.8f;
	private final float									kTitleBarTextBlue			= 0.7961f;	
	private final float									kTitleBarTextAlpha			= 1.0f;
	private final float									kTitleBarBGRed				= 0.0f;
	private final float									kTitleBarBGGreen			= 0.098f;
	private final float									kTitleBarBGBlue				= 0.1804f;	
	private final float									kTitleBarBGAlpha			= 1.0f;	
	/**
	 * Multiplier applied to the close icon's height to get the top bar height.
	 */
	private final float									kTitleBarScale				= 2.6f;
	private final float                                 kTitleBarTextSize           = 16f;
	/**
	 * Reference density, in dots per inch, that configured sizes are treated as being measured in.
	 */
	private final float									kOriginaliPhoneDPI			= 163; 
	  
	/**
	 * Passes the JSON text straight to the web view client, which builds its URL whitelist from
	 * it.
	 */
	public void setURLWhitehostList(String jsonData){
		m_webViewClient.initializeUrlWhitelistFromJsonData(jsonData);
	}
	
	/**
	 * Callback for detecting a click on the web page close button.
	 */
	private View.OnClickListener CloseButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The parent decides how a button close is handled.
			m_parent.CloseWebFromButton();
		}
	};
	  
	/**
	 * Returns the wrapper's result, which tells Android whether the key event was consumed.
	 */
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Pass the key events onto the wrapper for processing.
        	return m_parent.getM_wrapper().onKeyEvent(event.getKeyCode(), event.getAction());
        }
	};
	
	@SuppressWarnings("deprecation")
	public brBrowser(BedrockInterface parent)
	{		 
		m_parent= parent;
		m_webViewActive = false;   
		
		// The sync manager instance must be created before getInstance is called further down.
		CookieSyncManager.createInstance(m_parent.getM_applicationContext());
		m_webViewCookieManager = CookieManager.getInstance();
		m_webViewCookieManager.setAcceptCookie(true);
		// Clears every stored cookie when the browser object is created, so pages start without
		// cookies from a previous run.
		m_webViewCookieManager.removeAllCookie();	 
		CookieSyncManager.getInstance().sync();
		
		m_webViewClient = new brWebViewClient(m_parent);
		  
		// initialize the web page title text
		m_titleText = new TextView(m_parent.getM_applicationActivity());  
		// The title, close button and spinner are created once here and reused by every later
		// setupWebView call.
		m_titleText.setId(kPageTitleID);  
		m_titleText.setTextColor(calculateIntColor(kTitleBarTextRed, kTitleBarTextGreen, kTitleBarTextBlue, kTitleBarTextAlpha));
		m_titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kTitleBarTextSize);
		
		// Initialize the close button
		m_closeButton  = new ImageButton(m_parent.getM_applicationActivity()); 
		m_closeButton.setId(kCloseButtonID);  
		m_closeButton.setOnClickListener(CloseButtonListener); 
		
		setM_pageLoadProgressBar(new ProgressBar(m_parent.getM_applicationActivity()));  
		getM_pageLoadProgressBar().setId(kPageLoadProgressBarID); 
	}
	
	/**
	 * Create a new WebView. If the platform is a pre Honeycomb version of Android
	 * then our custom subclass of WebView is used.
	 */
	@SuppressWarnings("deprecation")
    private WebView createNewWebView()
	{
		// Below API level 11 the custom subclass is used; newer platforms get a plain WebView.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			return new brGingerbreadWebView(m_parent.getM_applicationActivity());
		}
		else
		{
			return new WebView(m_parent.getM_applicationActivity());
		}
	}
	
	/**
	 * Calculate and return an integer color value from float values of RGBA.
	 */
	public int calculateIntColor(float r, float g, float b, float a)
	{
		// Each component is scaled to 0 to 255 and truncated, then packed as ARGB. For the title
		// text, 0.7353, 0.8, 0.7961 and 1.0 give 187, 204, 203 and 255, which is 0xFFBBCCCB; an
		// alpha of 255 makes the int negative, as Android colour ints expect.
		int A = (int) (a * 255.0f);
		int R = (int) (r * 255.0f);
		int G = (int) (g * 255.0f);
		int B = (int) (b * 255.0f);

		return (A<<24) |  (R<<16) | (G<<8) | B;
	}
	
	/**
	 * Clean up browser layout components, delete references to objects and remove them from the active view.
	 */ 
	public void cleanupLayouts() {   
		 
	        // Resetting the configuration means the next open uses full-screen size unless
	        // configureBrowserDimensions is called again.
	        m_browserConfigWidth            = kDefaultBrowserConfigBehavior;
	        m_browserConfigHeight           = kDefaultBrowserConfigBehavior;
	        m_browserConfigX                = kDefaultBrowserConfigBehavior;
	        m_browserConfigY                = kDefaultBrowserConfigBehavior;
	        m_browserConfigOrientation      = kDefaultBrowserConfigBehavior; 
	              
	        // Children are detached from their parents before references are dropped, because the
	        // title, close button and spinner are reused; adding a view that still has a parent
	        // throws on the next setupWebView.
	        m_masterVerticalLayout.removeView(m_webView); 
	        m_masterVerticalLayout.removeView(m_topBarHorizontalLayout);       
	        m_topBarHorizontalLayout.removeView(m_titleText);
	        m_topBarHorizontalLayout.removeView(m_closeButton); 
			m_topBarHorizontalLayout.removeView(m_progressBarHorizontalLayout);
	        m_progressBarHorizontalLayout.removeView(getM_pageLoadProgressBar());
	        m_frameLayout.removeView(m_masterVerticalLayout);   
	        m_frameLayout.setVisibility(View.INVISIBLE);
	 
	        m_masterVerticalLayout      = null;
	        m_topBarHorizontalLayout    = null;    
	        m_progressBarHorizontalLayout   = null;
	        
	        // The client is told the URL is closed before the web view is destroyed and its reference dropped.
	        m_webViewClient.closeUrl();
	        m_webView.destroy();
	        m_webView   = null;    
	        m_webViewActive = false;
	        
	        ((BedrockActivityInterface) m_parent.getM_applicationActivity()).onBrowserClose(m_frameLayout);
	        m_frameLayout = null;
	        
	        // Reset the window flags to their original state.
	        m_parent.getM_applicationActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			if(m_originalPreferFullscreen)
			{ 
				m_parent.getM_applicationActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				m_parent.getM_applicationActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
	}

	/*
	 * Store the size, origin and orientation used for the browser window. A width and height
	 * are scaled by the pixel density of the screen when the frame layout is next set up;
	 * -1 selects the default full-screen size.
	 */
	public void configureBrowserDimensions(int windowWidth, int windowHeight, int originX, int originY, int windowOrientation) {

		// Values are only stored here; they take effect the next time setupFrameLayout runs, so
		// this must be called before a page request that creates the frame.
		m_browserConfigWidth        = windowWidth; 
		m_browserConfigHeight       = windowHeight;
		m_browserConfigX            = originX;
		m_browserConfigY            = originY;
		m_browserConfigOrientation  = windowOrientation;
		
		// Check that the orientation flag is a valid value
		if (m_browserConfigOrientation > (kBrowserConfigOrientationFlag_Portrait |
	             kBrowserConfigOrientationFlag_PortraitUpsideDown |
	             kBrowserConfigOrientationFlag_LandscapeLeft |
	                kBrowserConfigOrientationFlag_LandscapeRight)){
			// An out-of-range orientation is only logged; the value stays stored.
			Log.i("BedrockInterface", "Invalid orientation value."); 	    	
	    }
	}
	
	/**
	 * Returns a reference to the ProgressBar used to indicate to the user when a web page is loading.
	 */
	public ProgressBar getM_pageLoadProgressBar() {
		return m_pageLoadProgressBar;
	}
 
	/**
	 * Returns a reference to the WebView's cookie manager.
	 */
	public CookieManager getM_webViewCookieManager() {
		return m_webViewCookieManager;
	}
	  
	/**
	 * Returns the user set value for the WebView's user agent string.
	 * @return String UserAgent
	 */
	public String getUserAgent() {
		return m_userAgent;
	}
	
	/**
	 * Intializes the user agent string by concatenating the parent application's normal user agent string with a " Bedrock/__version__" string.
	 */
	public void initializeUserAgentString()
	{
		// A throwaway web view is created only to read the platform's default user agent, which
		// then gets the Bedrock version appended.
		setUserAgent(createNewWebView().getSettings().getUserAgentString() + " Bedrock/" + BedrockWrapper.brGetBedrockVersionString());
	}
	
	public void setBrowserInvisible() {
		if(m_webView != null)
		{
			// Only hides the web view; the frame and top bar stay as they are.
			m_webView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Set the progress bar to represent the loading of web pages.
	 */
	public void setM_pageLoadProgressBar(ProgressBar progressBar) {
		m_pageLoadProgressBar = progressBar;
	}

	/**
	 *  Override the default cookie manager with a custom one 
	 */
	public void setM_webViewCookieManager(CookieManager customCookieManager) {
		m_webViewCookieManager = customCookieManager;
	} 
	
	/**
	 * Sets the user agent string for the WebView.
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		m_userAgent = userAgent;
		// With a live web view the string takes effect at once; otherwise setupWebView applies it
		// to the next one.
		if(m_webView != null)
		{
			m_webView.getSettings().setUserAgentString(m_userAgent);
		}
	}

	 
	/**
	 * Create the web view frame and set its size according to the configured dimensions
	 * and the screen density.
	 */
	public void setupFrameLayout() { 
		 
		int width = m_browserConfigWidth;
		int height = m_browserConfigHeight; 
		
		final Display display = m_parent.getM_applicationActivity().getWindowManager().getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
	 
		// Both width and height must be set for scaling; if either is still -1, the full-screen
		// branch runs.
		if( width != kDefaultBrowserConfigBehavior && height != kDefaultBrowserConfigBehavior)
		{
			// Adjust the dimensions to reflect the densityDpi of the display relative to the original iPhone DPI.
			final float scaleFactor = (float)metrics.densityDpi / kOriginaliPhoneDPI;
			width = (int) ( width * scaleFactor);
			height = (int) ( height * scaleFactor);
		}
		else
		{
			m_phoneMode = true;
			int divisor = 1;
			// Tablets use the same full-screen size as phones.
			if(BedrockInterface.isTablet(m_parent.getM_applicationContext()))
			{
			}
			// With the divisor left at 1 the frame takes the whole screen in pixels, and the
			// padding below works out to zero.
			width = (int) (metrics.widthPixels * (1.0f/(float)divisor));
			height = (int) (metrics.heightPixels * (1.0f/(float)divisor));
		}
		
		Log.i("BedrockInterface", "Setting calculated pixel width: " + width + " height: " + height + " metrics.w " + metrics.widthPixels + " metrics.h " +  metrics.heightPixels);
		// Resize the window when the soft keyboard is shown.
		m_parent.getM_applicationActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 

		m_frameLayout = new FrameLayout(m_parent.getM_applicationActivity());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
		// Example: a 640-pixel-wide frame on a 1080-pixel-wide screen gives 440 pixels of
		// horizontal padding, 220 on each side.
		m_frameLayoutPaddingVertical = (metrics.heightPixels - height);
		m_frameLayoutPaddingHorizontal = (metrics.widthPixels - width);
		m_frameLayout.setLayoutParams(params);
		m_frameLayout.setFocusable(true);
		m_frameLayout.setFocusableInTouchMode(true);
		
		m_frameLayout.setPadding(m_frameLayoutPaddingHorizontal/2, m_frameLayoutPaddingVertical/2,  m_frameLayoutPaddingHorizontal/2,  m_frameLayoutPaddingVertical/2);

		// The current fullscreen state is read before the flags below change it; cleanupLayouts
		// needs this saved value to restore it.
		m_originalPreferFullscreen = (m_parent.getM_applicationActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		// Leave fullscreen while the browser is shown.
		m_parent.getM_applicationActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		m_parent.getM_applicationActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		m_frameLayoutMinimumHeight = height;
		
		ViewTreeObserver vto = m_frameLayout.getViewTreeObserver();
		// With the adjust-resize input mode, showing the soft keyboard shrinks the window; when
		// the frame falls below its configured height the bottom padding is dropped so more of the
		// content stays visible, and it comes back once the height recovers.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				// The frame can already be null here, because cleanupLayouts clears it while this
				// listener stays attached to the old view tree.
				if(m_frameLayout != null)
				{
					if(m_frameLayout.getHeight() < m_frameLayoutMinimumHeight)
					{
						m_frameLayout.setPadding(m_frameLayoutPaddingHorizontal/2, m_frameLayoutPaddingVertical/2,  m_frameLayoutPaddingHorizontal/2,  0);
					}
					else
					{
						m_frameLayout.setPadding(m_frameLayoutPaddingHorizontal/2, m_frameLayoutPaddingVertical/2,  m_frameLayoutPaddingHorizontal/2,  m_frameLayoutPaddingVertical/2);
					} 
				}
			}
		});
		
		
		((BedrockActivityInterface) m_parent.getM_applicationActivity()).onBrowserOpen(m_frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
	}

	
	/**
	 * Create web view defaults and subview relationships. Setup web view causes subviews to be created
	 * if required.
	 */
	public void setupWebView(){

		// Relies on setupFrameLayout having run first, since the finished tree is added to
		// m_frameLayout at the end.
		Log.i("BedrockInterface", "Creating Webview");
		m_webView = createNewWebView();  
			 
		ViewGroup.LayoutParams viewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_webView.setLayoutParams(viewLayoutParams); 
		m_webView.setId(kWebViewID);  
		m_webView.setVisibility(View.VISIBLE); 
		m_webView.setFocusable(true);
		m_webView.setFocusableInTouchMode(true);
		m_webView.requestFocus();
		
		// Forward key events to the wrapper.
		m_webView.setOnKeyListener(onKeyListener);
		
		// The close icon is looked up by resource name in the application's own package.
		int id = m_parent.getM_applicationActivity().getResources().getIdentifier("close", "drawable",m_parent.getM_applicationActivity().getPackageName());
		m_closeButton.setImageResource(id); // Set the button icon image. 

		int buttonWidth     = m_closeButton.getDrawable().getIntrinsicHeight();
		int buttonHeight    = m_closeButton.getDrawable().getIntrinsicHeight(); 
		// The top bar height follows the icon size. For example, a 48-pixel icon times 2.6 gives
		// 124.8, truncated to 124 pixels.
		int topBarHeight    = (int) (buttonHeight * kTitleBarScale ); 

		Log.d("BedrockInterface", "Button Width: " + buttonWidth + " Height: " + buttonHeight);
		  
		m_closeButton.setBackgroundColor(Color.TRANSPARENT);
		  
		LinearLayout.LayoutParams pageLoadProgressBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		getM_pageLoadProgressBar().setLayoutParams(pageLoadProgressBarParams);
	  
		WebChromeClient wcc = new WebChromeClient();
		
		m_webView.setWebChromeClient(wcc);
		m_webView.setWebViewClient(m_webViewClient);
		m_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Apply the custom user agent to the new web view.
		if(m_userAgent != null)
		{
			// Goes through setUserAgent so the stored string is applied to the web view that was
			// just created.
			setUserAgent(m_userAgent);
		}
		
		m_progressBarHorizontalLayout = new LinearLayout(m_parent.getM_applicationActivity());
		m_progressBarHorizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The spinner's container fills the rest of the bar and right-aligns its child, which
		// pushes the spinner to the right edge.
		m_progressBarHorizontalLayout.setGravity(Gravity.RIGHT);
		m_progressBarHorizontalLayout.addView(getM_pageLoadProgressBar());

		 // Create and setup the top bar horizontal linear layout.
		m_topBarHorizontalLayout = new LinearLayout(m_parent.getM_applicationActivity());
		m_topBarHorizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBarHeight));
		// Bar order from left to right is close button, title, then the spinner container.
		m_topBarHorizontalLayout.addView(m_closeButton);
		m_topBarHorizontalLayout.addView(m_titleText);
		m_topBarHorizontalLayout.addView(m_progressBarHorizontalLayout);
		 	
		// Create and setup the master vertical linear layout. 
		m_masterVerticalLayout = new LinearLayout(m_parent.getM_applicationActivity());
		m_masterVerticalLayout.setOrientation(LinearLayout.VERTICAL);		 		
		int bgColor = calculateIntColor(kTitleBarBGRed, kTitleBarBGGreen, kTitleBarBGBlue, kTitleBarBGAlpha);
		m_masterVerticalLayout.setBackgroundColor(bgColor);
		// Top bar sits above the web view in the vertical layout, which also paints the dark
		// title-bar background.
		m_masterVerticalLayout.addView(m_topBarHorizontalLayout);
		m_masterVerticalLayout.addView(m_webView);
		 
		m_frameLayout.addView(m_masterVerticalLayout);
		
		m_webViewActive = true;
	}

	/**
	 * Change the current page being viewed in the web view or present a new WebView if one is not already
	 * open.
	 * @param pageURLToLoad
	 */
	public void webvcChangePage(final String pageURLToLoad) {
		
		Log.i("BedrockInterface", "webvcChangePage URL: " + pageURLToLoad);
	  
		// All view work is posted to the UI thread, because callers may be on another thread and
		// Android views may only be touched on the UI thread.
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { 
			@Override
			public void run() {

				// After a close both the frame and the web view are gone, so the frame is rebuilt
				// before the web view that is added into it.
				if(m_frameLayout == null)
				{  
					setupFrameLayout();
				}
				if(!m_webViewActive) 
				{   
					setupWebView();
				}
				
				// Makes the frame visible again, since cleanupLayouts leaves it invisible.
				m_frameLayout.setVisibility(View.VISIBLE);
				 
				WebSettings webViewSettings = m_webView.getSettings();  
				webViewSettings.setJavaScriptEnabled(true);
			    webViewSettings.setPluginState(WebSettings.PluginState.ON);
			    webViewSettings.setSupportZoom(false);
			    webViewSettings.setSavePassword(false);
			    
			    // The lock is the client's cookie list, so any other code that locks that list
			    // waits until the cookies are assembled and the load has begun.
			    synchronized(m_webViewClient.getCookieList()) // Do not allow other calls as we assemble the cookies.
				{
					// Mark the pending page change and set the cookies for the new URL before loading it.
					m_webViewClient.m_pendingPageChange = true;
					// The client is given the target URL and a cleared deleted-cookie list before
					// its cookies are set, and loadUrl comes last so the request goes out with
					// those cookies in place.
					m_webViewClient.m_currentURL = pageURLToLoad;
					m_webViewClient.m_cookieDeletedForURLList.clear();
					m_webViewClient.setCookiesForURL(pageURLToLoad);
					m_webView.loadUrl(pageURLToLoad);	
				}
			}
		});
	}
	
	/**
	 * Close the current WebView if it is open. 
	 */
	public void webvcCloseBrowser() {
		Log.i("BedrockInterface", "webvcCloseBrowser");

		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				// Closing when nothing is open does nothing, since cleanupLayouts expects the
				// layouts to exist.
				if(m_webViewActive)
				{
					cleanupLayouts();
				} 
			}
		});
	}
	 
	/**
	 * Logs the specified JavaScript; the script is not evaluated and a placeholder value is returned.
	 * @param script
	 */
	public String webvcEvaluateJavascript(String script) {
		Log.i("BedrockInterface", "webvcEvaluateJavascript script: " + script);
  
		String returnValue = "foo"; 
			m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			}); 
		return returnValue;
	}
	
	/**
	 *  Set the title of the WebView page
	 * @param pageTitle
	 */
	public void webvcSetPageTitle(String pageTitle) {
		      
		try {   
			// The title arrives URL-encoded and is decoded as UTF-8; for example "My%20Page+One"
			// becomes "My Page One". If decoding throws, the encoded text is kept.
			pageTitle = URLDecoder.decode(pageTitle, "UTF-8");
		} catch (UnsupportedEncodingException e) { 
			Log.i("BedrockInterface", "webvcSetPageTitle unsupported encoding"); 
		} 
		final String titleToSet = pageTitle;
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				// The title text view is created in the constructor and kept across closes, so
				// this can run whether or not a page is showing.
				if (m_titleText != null) {
					m_titleText.setText(titleToSet);					
				}		
			} 
		});
	} 
	 
	/** 
	 * Triggers an update to any components that need to be kept up to date behind the scenes, e.g. cookies. 
	 */
	public void webvcUpdate()
	{
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cookies are synced only while a web view is active; otherwise the call does
				// nothing.
				if (m_webViewActive) {			
					m_webViewClient.syncCookies();
				} 
			} 
		});
	} 
}
