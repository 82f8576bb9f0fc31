/*
 * Bridges an app-held cookie list and the Android WebView cookie store while steering navigation
 * inside a WebView. Before a whitelisted page loads, setCookiesForURL writes each cookie in
 * m_cookieList into the WebView. After onPageFinished, syncCookies reads the WebView's cookie
 * string back, copies changes to names in BEDROCK_INTERNAL_COOKIES into m_cookieList, and expires
 * in the WebView any internal cookie that vanished since the previous snapshot.
 * shouldOverrideUrlLoading handles navigations itself: app launch URLs start an installed package,
 * whitelisted URLs load in this view with per-page state reset, and the rest go to email, SMS,
 * dialer or viewer intents. m_pendingPageChange and m_pageLoading are raised at navigation and
 * lowered in onLoadResource (pending only) and onPageFinished; while either is raised,
 * skipCookieOperation holds off cookie syncing.
 */
package com.alrono.bedrock.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alrono.bedrock.BedrockInterface;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the many toLowerCase() calls below made without an explicit
 * Locale, which therefore lower-case using the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class brWebViewClient extends WebViewClient 
{
	// Constants used internally for cookie processing
	private static final char QUOTATION = '\"';
	private static final char EQUAL = '=';
	private static final char SEMICOLON = ';';
	private static final char WHITE_SPACE = ' ';
	private static final char PATH_DELIM = '/';
	private static final char QUESTION_MARK = '?';
	/**
	 * Attribute names compared without regard to case when createListOfCurrentWebviewCookies walks
	 * a cookie string; DOMAIN and EXPIRES attach to the cookie being built, and SECURE is
	 * recognised as a bare token without '='.
	 */
	private static final String PATH = "path";
	private static final String DOMAIN = "domain";
	private static final String EXPIRES = "expires";
	private static final String MAX_AGE = "max-age";
	private static final String SECURE = "secure";
	private static final String HTTP_ONLY = "httponly";
	private static final String HTTPS = "https";
	/**
	 * Label separator used by getHostAndPath to count a host's periods and by getBaseDomain to
	 * find its last two labels.
	 */
	private static final char PERIOD = '.';
	private static final char COMMA = ',';
	
	// Default domain when not specified
	public final static String DEFAULT_ACTIVATE_DOMAIN = ".activate.amp.backend.example";
	/**
	 * Written as the expires attribute of the deletion strings in syncCookies, so the overwritten
	 * cookie counts as already expired and the clearExpiredCookies call that follows purges it.
	 */
	public final static String EXPIRE_COOKIE_DATE = "Mon, 1 Jan 2010 11:59:59 UTC";
	
	/**
	 * Launch URLs paired by index with BEDROCK_APP_PACKAGE_LIST: when a navigation URL equals
	 * entry i, ignoring case, the package at index i is started, so both arrays must keep the same
	 * length and order. Only whole-URL matches count; a launch URL with an added path or query is
	 * not recognised here.
	 */
	private final String[] BEDROCK_APP_LAUNCHURL_LIST = 
		{ 
			"bedrockexample://",
			"skylanderscloudpatrol://",
			"pitfall://",
			"skylanderslostislands://",
			"wipeout://",
			"callofdutystriketeam://",
			"skylanderscloudpatrolkf://",
			"skylandersbattlegrounds://"
		};
	
	/**
	 * Package names looked up through the package manager's launch intent; one package may appear
	 * at more than one index, so several launch URLs can start the same app.
	 */
	private final String[] BEDROCK_APP_PACKAGE_LIST = 
		{ 
			"com.alrono.bedrockjavaexample",
			"com.activision.skylanders.cloudpatrol",
			"com.activision.pitfall",
			"com.activision.skylanders.lostislands",
			"com.activision.wipeout",
			"com.activision.callofduty.striketeam",
			"com.activision.skylanders.cloudpatrol",
			"com.activision.skylanders.battlegrounds"
		};
	
	/**
	 * Maps a lower-case host fragment to lower-case path substrings; an empty list admits every
	 * path under that host. When the map is null, isUrlHostPathInWhitehostList treats every URL as
	 * internal. Keys are matched literally against lower-cased hosts, so they must be lower case
	 * to ever match.
	 */
	private HashMap<String, ArrayList<String>> BEDROCK_HOST_URL_WHITELIST = null;
	
	/**
	 * Replaces the whitelist with the built-in entries, discarding any list loaded from JSON. Host
	 * keys are written in lower case here, while the final loop lower-cases the path fragments,
	 * because isUrlHostPathInWhitehostList compares both against lower-cased URL parts.
	 */
	public void initializeUrlWhitelist()
	{
		// This can be hard coded or loaded from JSON config data
		BEDROCK_HOST_URL_WHITELIST = new HashMap<String, ArrayList<String>>();
		
		// An entry for demonware covers all of their Bedrock related URLs
		BEDROCK_HOST_URL_WHITELIST.put("demonware",	new ArrayList<String>());
		
		// All Kochava internal URLs are allowed
		BEDROCK_HOST_URL_WHITELIST.put("control.kochava", new ArrayList<String>());
		
		// An empty path list allows all paths w/in the host
		
		// Microsoft account management
		BEDROCK_HOST_URL_WHITELIST.put("account.live",
				new ArrayList<String>(Arrays.asList("Email")));								
		
		// Microsoft login
		BEDROCK_HOST_URL_WHITELIST.put("login.live",
				new ArrayList<String>(Arrays.asList("login","post")));						
		
		BEDROCK_HOST_URL_WHITELIST.put("sc.imp.live.com", new ArrayList<String>());
		
		// Sony login
		BEDROCK_HOST_URL_WHITELIST.put("store.playstation.com",
				new ArrayList<String>(Arrays.asList("index.vm","security_check","loginDefault")));
		
		// Nintendo login
		BEDROCK_HOST_URL_WHITELIST.put("id.nintendo.net",
				new ArrayList<String>(Arrays.asList("oauth")));
		
		// Lower case all paths so they match the lower cased URL paths
		for(String urlHost : BEDROCK_HOST_URL_WHITELIST.keySet())
		{
			ArrayList<String> paths = BEDROCK_HOST_URL_WHITELIST.get(urlHost);
			for(int i = 0; i < paths.size(); i++)
			{
				paths.set(i, paths.get(i).toLowerCase());
			}
		}
		
	}
	
	/**
	 * Builds a new whitelist from a JSON object whose keys are hosts and whose values are arrays
	 * of path fragments, lower-casing both; for example {"id.example.net":["OAuth"]} yields the
	 * key id.example.net with the path list [oauth], and an empty array admits all paths. Array
	 * elements are cast to String, so a non-string element fails with ClassCastException, which
	 * the JSONException handler does not catch.
	 */
	public void initializeUrlWhitelistFromJsonData(String jsonString)
	{
		HashMap<String, ArrayList<String>> updatedList = new HashMap<String, ArrayList<String>>();
		
		try 
		{
			JSONObject rootJson = new JSONObject(jsonString);
			Iterator<String> iter = rootJson.keys();
			
			while(iter.hasNext())
			{
				String key = iter.next();
				String host = key.toLowerCase(); // Lower case complete host string
	            Object value = rootJson.get(key);

	            // Only array values are kept; a key whose value is a string, number or object is
	            // absent from the new list, so that host will not match.
	            if(value instanceof JSONArray)
	            {
	            	ArrayList<String> pathList = new ArrayList<String>();
	            	
	            	JSONArray pathJsonArray = (JSONArray)value;
	            	
	            	for(int i = 0, len = pathJsonArray.length(); i < len; i++)
	            	{
	            		pathList.add(((String)pathJsonArray.get(i)).toLowerCase());
	            	}
	            	
	            	// Two keys that are equal after lower-casing, such as Host.net and host.net,
	            	// end with whichever path list is put last.
	            	updatedList.put(host, pathList);
	            }
	        }
			
			// If everything processed fine, then update our global list
			BEDROCK_HOST_URL_WHITELIST = updatedList;
		} 
		catch (JSONException jsonException) 
		{
			// The swap above is skipped when parsing throws, so the previous whitelist stays in
			// effect and nothing partial is installed.
			jsonException.printStackTrace();
		}
	}
	
	/**
	 * Cookie names, matched without regard to case by isBedrockCookieName, that syncCookies copies
	 * from the WebView into m_cookieList and watches for removal; WebView cookies with any other
	 * name are never copied in.
	 */
	public final String[] BEDROCK_INTERNAL_COOKIES = { "BedrockVersion", 
			"GameName", 
			"LogOnUser",
			"CloseBrowser",
			"LoginEvent",
			"FirstLogOnReward",
			"UiToLoad",
			"PageTitle",
			"PageID",
			"FriendDataRequest",
			"FriendQueryResponse",
			"UmbrellaID",
			"UmbrellaToken",
			"AbToken",
			"AbUserID",
			"AbProfileChanged",
			"DisplayName",
			"FacebookAppRequestDialog",
			"DeleteForDomain",
			"LoginPath",
			"HardwareClass",
			"AppFacebookInitialized",
			"ODIN",
			"LsgUserID",
			"PreviouslyLoggedIn",
			"ActivateSwrveToken",
			"SwrveId",
			"SwrveJoined",
			"RefreshToken",
			"FacebookID"
			};
	
	/**
	 * Names that syncCookies may add back from the WebView even after
	 * setDeletedCookieForCurrentURL has journaled them for the current URL; each also appears in
	 * BEDROCK_INTERNAL_COOKIES, which syncCookies requires before it considers a name at all.
	 */
	private final String[] BEDROCK_DYNAMIC_COOKIES = {  "FacebookAppRequestDialog",
			"FriendDataRequest",
			"FriendQueryResponse",
			"PageTitle"
			};
	
	// Used for determining differences between internal & external cookies
	private List<BasicClientCookie> m_previousWebviewCookieList = null;
	/**
	 * Raw WebView cookie string seen by the last syncCookies; an identical string on the next call
	 * ends syncCookies early. It is reset to empty while the snapshot list is nulled at each
	 * navigation and page finish, so the first sync after either always processes.
	 */
	private String m_previousCookieString = "";
	
	// Local list of process
	private List<BasicClientCookie> m_cookieList = null;
	
	// Journal of deleted cookies for the current URL
	public List<String> m_cookieDeletedForURLList = null;
	
	/**
	 * Host object supplying the WebView cookie manager, application context and activity, progress
	 * bar, localized strings and dialogs; it must be non-null before any callback or cookie method
	 * runs.
	 */
	private BedrockInterface m_parent = null;
	/**
	 * URL whose cookies the sync methods read and write; within this class it receives a URL only
	 * in shouldOverrideUrlLoading and is emptied by closeUrl, and while empty skipCookieOperation
	 * blocks syncing.
	 */
	public String m_currentURL = "";
	
	// States used to determine when a page is loading
	private boolean m_pageLoading = false;
	/**
	 * Raised when a whitelisted navigation starts and lowered by the first onLoadResource for
	 * m_currentURL or by onPageFinished; while raised, skipCookieOperation returns true.
	 */
	public boolean m_pendingPageChange = false;
	
	// Forces cookies to be flushed & reset even if nothing has changed
	private boolean m_forceWebviewCookieFlushAndReset = false;
	
	/**
	 * Starts with empty cookie and deletion lists and the built-in whitelist;
	 * initializeUrlWhitelistFromJsonData can replace the whitelist afterwards.
	 */
	public brWebViewClient( BedrockInterface parent ) 
	{
		super();
		m_cookieList = new ArrayList<BasicClientCookie>();
		m_cookieDeletedForURLList = new ArrayList<String>();
		
		m_currentURL = "";
		m_parent = parent;
		
		initializeUrlWhitelist();
	}
	
    public void setCookiesForURL( String url )
    {
    	String[] urlHostAndPath = getHostAndPath(url);
    	synchronized( m_cookieList )
    	{    	
    		// Walk the cookie list and add them to webview cookies
        	for( BasicClientCookie cookie : m_cookieList )
        	{   
        		String cookie_string = null;
        		String domain = cookie.getDomain();
        		// Domain written into the cookie string
        		String cookieDomain = domain;
        		// Set when the domain was derived from this URL, which lets the cookie skip the
        		// host check below since it matches by construction.
        		boolean domainCreated = false;
        		
        		if( domain != null )
        		{
        			// If the domain starts with a ., the . has to be stripped off for Webview matching
        			if( domain.startsWith(".") ) 
        			{
        				// domain = host
        				domain = TextUtils.substring(domain, 1, domain.length());
        				// The leading dot is stripped so isHostInDomain compares bare labels, e.g.
        				// .example.com becomes example.com; the cookie string still carries the
        				// original dotted value.
        				domain = domain.toLowerCase();
        			}
        		}
        		else
        		{
        			// Create a domain for the cookie
        			cookieDomain = DEFAULT_ACTIVATE_DOMAIN;
        			// When url cannot be parsed into a host, the cookie is written with
        			// DEFAULT_ACTIVATE_DOMAIN.
        			if( ( urlHostAndPath != null ) && ( urlHostAndPath[0] != null ) )
        			{
        				// Strip off any subdomains
        				cookieDomain = getBaseDomain(urlHostAndPath[0]);
        				domain = TextUtils.substring(cookieDomain, 1, cookieDomain.length());
        				domain = domain.toLowerCase();
        			}
        			Log.i( "BedrockInterface", "brWebViewClient::setCookiesForURL created domain: " + cookieDomain + " for URL: " + url );
        			// Set state of process
        			domainCreated = true;
        		}
        		
        		// Only add cookie to appropriate webview host: the URL's host is the domain or lies under it
        		if( ( domainCreated == true ) || domain.isEmpty() || ( urlHostAndPath != null && isHostInDomain( urlHostAndPath[0], domain ) ) )
        		{
	        		// Create formatted cookie expiry date
        			Date expires = cookie.getExpiryDate();
        			// Remains null for session cookies, which are then written without an expires
        			// attribute.
        			String expires_str = null ;
	        		if( expires != null )
	        		{
	        			// Format: 28 May 2012 15:33:21 GMT
	        			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
	        			// Formatting in GMT with a US locale keeps the written date independent of
	        			// the device's time zone and language.
	        			SimpleTimeZone gmtTimeZone = new SimpleTimeZone(0, "GMT");
	        			dateFormat.setTimeZone(gmtTimeZone);
	        			expires_str = dateFormat.format(expires);
	        		}
	        		
	        		// Each cookie is written with path=/ whatever path it holds, so it is sent for
	        		// every page on its domain.
	        		cookie_string = cookie.getName() + "=" + cookie.getValue() + ";" + "path=/" + ";" + "domain=" + cookieDomain;
	        		
	        		if( expires_str != null )
	        		{
	        			cookie_string += "; expires=" + expires_str;
	        		}
	        		if( cookie.isSecure() )
	        		{
	        			cookie_string += "; secure";
	        		}
	        		
	        		// set cookies in webview
	        		Log.i( "BedrockInterface", "brWebViewClient::setCookiesForURL, setting cookies for url: " + url + " cookie: " + cookie_string );
		        	m_parent.getM_webViewCookieManager().setCookie(url, cookie_string );
        		}
        	}
    	}
    	
    	// Flushes the cookie manager once per call, after the lock is released, whether or not any
    	// cookie was written.
    	CookieSyncManager.getInstance().sync();
    }
	
    /**
     * Emptying m_currentURL makes skipCookieOperation return true, so syncCookies and non-forced
     * clearExpiredCookies do nothing until the next whitelisted navigation sets a URL.
     */
    public void closeUrl()
    {
    	m_currentURL = "";
    }
    
    /**
     * Builds a cookie with path / and the given domain and secure flag. The exact string Session
     * leaves it without an expiry; anything else is parsed as yyyy-MM-dd, giving midnight of that
     * day in the default time zone. A value in another format prints a stack trace and leaves the
     * expiry null, the same as a session cookie.
     */
    public BasicClientCookie createCookie( String _name, String _value, String _expiry, String _host, boolean _secure  ) 
    {
    	BasicClientCookie cookie = new BasicClientCookie( _name, _value ) ;
    	cookie.setPath( "/" ) ;
    	cookie.setDomain( _host ) ;
    	cookie.setSecure( _secure ) ;
    	
    	if (!_expiry.equals("Session"))
    	{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date expires = null;
			try 
			{
				expires = dateFormat.parse(_expiry);
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			cookie.setExpiryDate(expires);
    	}
    	
    	return cookie ;
    }
    
    /**
     * Parses a WebView cookie string such as A=1; B=2; secure into cookies. The first name=value
     * pair names a cookie; later domain= and expires= pairs and a bare secure token attach to the
     * cookie being built, and any other pair closes it and starts the next. For A=1; B=2, A is
     * stored with an empty domain and a session expiry when B=2 arrives, then B is stored after
     * the loop with a domain of "." plus the current URL's host. A null string gives an empty
     * list; an empty string gives one cookie with an empty name and value.
     */
    private List<BasicClientCookie> createListOfCurrentWebviewCookies(String cookie_string)
    {
    	List<BasicClientCookie> webviewCookieList = new ArrayList<BasicClientCookie>();
    	if( cookie_string == null ) return webviewCookieList;
    	
    	String[] cookie_name_value_pairs = Pattern.compile(";").split(cookie_string) ;
    	
    	if (cookie_name_value_pairs == null)
    		return webviewCookieList;
    	
    	// Holders for current cookie
    	String _name = "" ;
    	String _value = "" ;
    	String _expiry = "" ;
    	String _host = "" ;
    	
    	boolean _name_set = false ;
    	boolean _has_expiry = false ;
    	boolean _has_domain = false ;
    	boolean _secure = false ;
    	
    	for( String name_value_string : cookie_name_value_pairs )
    	{
    		// Splitting at the first '=' only keeps '=' inside values, so t=a=b gives name t and
    		// value a=b; a piece without '=' yields one element.
    		String name_value_pair[] = name_value_string.split("=", 2) ;
    		if (name_value_pair.length == 2) 
    		{
    			if (!_name_set)
    			{
    			   _name_set = true ;  // Only one name per cookie
    			   _name = name_value_pair[0].trim() ;
				   _value = name_value_pair[1].trim() ;
    			}
    			else
    			{
    				// obtain the domain if it exists
   	   				String key = name_value_pair[0].trim();
   	   				String value = name_value_pair[1].trim();
   	   				
    				if (key.equalsIgnoreCase(DOMAIN)) 
    				{
    					_has_domain = true;
    					_host = value ;
    				}
    				else if ( key.equalsIgnoreCase(EXPIRES))
    				{
    					_has_expiry = true;
    					_expiry = value ;
    				}
    				else  //Assume it's a new name value pair
    				{
    					 // Check to add for any missing entries and store the values into the list
    					 if( !_has_domain )
    					 {
							 // No domain given, leave it empty
							 _host = "" ;
    					 }
    					 // Current cookie has no expiry, set it as a session
    					 if (!_has_expiry)
    						 _expiry = "Session";
    					 
    					 // The pending cookie is stored before its fields are reused; a cookie
    					 // closed here without a domain attribute keeps the empty host set just
    					 // above, unlike the last one.
    					 BasicClientCookie new_cookie = createCookie( _name, _value, _expiry, _host, _secure );
    					 webviewCookieList.add(new_cookie) ;

    					 // Reset values to fill an new cookie
    					 _has_domain = false ;
    					 _has_expiry = false ;
    					 _secure = false ;
    					 
    					 // The pair that closed the previous cookie becomes the name and value of
    					 // the next one.
    					 _name_set = true ;
    					 _name = key ;
    					 _value = value ;
    				 }
    			 
    			}
    		}
    		else
    		{
    			// Tokens without '=' other than secure, for example HttpOnly, are dropped.
    			String temp = name_value_string.trim();    	
    			if( temp.equalsIgnoreCase( SECURE ) )
    			{
    				_secure = true ;
    			}
    		}
    	}
    		 
			 // Check to add for any missing entries and store the last cookie into the list
			 if( !_has_domain )
			 {
				// Create host from the current URL
				 String[] ret = getHostAndPath(m_currentURL); 
				 if( (ret != null) && (ret[0] != null) )
				 {
					_host = "." + ret[0];
				 }
			 }
			 if (!_has_expiry)
				 _expiry = "Session";
			 BasicClientCookie new_cookie = createCookie( _name, _value, _expiry, _host, _secure );
			 webviewCookieList.add(new_cookie) ;
    	
    	return webviewCookieList;
    }
    
    /**
     * Linear, case-insensitive membership test against BEDROCK_INTERNAL_COOKIES; syncCookies uses
     * it to decide which WebView cookies it copies in or watches for deletion.
     */
    private boolean isBedrockCookieName( String _name )
    {
    	boolean isBedrockCookie = false;
    	for( String name: BEDROCK_INTERNAL_COOKIES )
    	{
    		if( _name.equalsIgnoreCase( name ) )
    		{
    			isBedrockCookie = true;
    			break;
    		}
    	}
    	return isBedrockCookie;
    }
    
    /**
     * Case-insensitive membership test against BEDROCK_DYNAMIC_COOKIES; a true result lets
     * syncCookies re-add the name despite the per-URL deletion journal.
     */
    public boolean isDynamicReAddCookie( String _name )
    {
    	boolean canReAddCookie = false;
    	for( String name: BEDROCK_DYNAMIC_COOKIES )
    	{
    		if( _name.equalsIgnoreCase( name ) )
    		{
    			canReAddCookie = true;
    			break;
    		}
    	}
    	return canReAddCookie;
    }
    
    /**
     * Empties the per-URL deletion journal, which shouldOverrideUrlLoading also clears on each
     * whitelisted navigation.
     */
    public void clearDeletedCookiesForCurrentURL()
    {
    	m_cookieDeletedForURLList.clear();
    }
    
    private boolean isUrlHostPathInWhitehostList(final String urlHost, final String urlPath)
    {
    	String hostLowerCase = ( urlHost != null ) ? urlHost.toLowerCase() : null;
    	String pathLowerCase = ( urlPath != null ) ? urlPath.toLowerCase() : null;
    	
    	if( BEDROCK_HOST_URL_WHITELIST != null )
    	{		
	    	// HashMap iteration order is unspecified, so when two keys match the same host, which
	    	// key's path list decides is not fixed.
	    	for(String hostId : BEDROCK_HOST_URL_WHITELIST.keySet() )
	    	{
	    		// The host is the listed one, or lies under it, or adds one top level domain to a listed fragment
	    		if( hostLowerCase != null && hostLowerCase.matches( "(.*\\.)?" + Pattern.quote(hostId) + "(\\.[^.]+)?" ) )
	    		{
	    			if( pathLowerCase == null )
	    			{
	    				// Internal URL!
	    				return true;
	    			}
	    			
	    			ArrayList<String> pathList = BEDROCK_HOST_URL_WHITELIST.get(hostId);
	    			
	    			// Empty sized list means we allow all paths under the host
	    			if( pathList.isEmpty())
	    			{
	    				return true;
	    			}
	    			
	    			for(String path : pathList)
	    			{
		    			if( pathLowerCase != null && pathLowerCase.contains(path) )
		    			{
		    				// Internal URL!
		    				return true;
		    			}
	    			}
	    			
	    			// Found Something, but path isn't supported
	    			return false;
	    		}
	    	}
    	}
    	else
    	{
    		// Whitelist not in use, allow everything to be treated as internal
    		return true;
    	}
    	
    	// External URL!
    	return false;
    }
    
    /**
     * Pulls changes from the WebView back into m_cookieList for m_currentURL; onPageFinished calls
     * it, and it returns at once while skipCookieOperation holds. Under the list lock it purges
     * expired WebView cookies, stops if the WebView string is null or equals the last snapshot,
     * expires in the WebView each internal-named cookie present before but gone now, copies new or
     * changed internal-named values into m_cookieList unless journaled as deleted, drops vanished
     * ones from m_cookieList, and stores the new snapshot. A rebuild of the whole WebView store
     * may follow outside the lock.
     */
    public void syncCookies()
    {
       	if( skipCookieOperation( ) ) return ;
      
       	// Raised when m_cookieList holds two or more cookies of one name whose values differ from
       	// the WebView's; the first is updated, later ones are left as they are and trigger the
       	// rebuild after the lock.
       	boolean postLoadWebviewCookieCheck = false;
       	
    	synchronized( m_cookieList )
    	{
        	// Remove any cookies that have been marked as expired
        	clearExpiredCookies( m_currentURL, false );
           	
    		// Extract existing cookie string
        	String cookie_string = m_parent.getM_webViewCookieManager().getCookie( m_currentURL );
           	// A null string also leaves the snapshot untouched, so the next call compares against
           	// the older state.
           	if( cookie_string == null ) return;
           	
           	// Compare against the previous snapshot if there is one
           	if( ( m_previousWebviewCookieList != null ) )
           	{
           		// Only process changes when webview cookies are updated
           		if( m_previousCookieString.equals(cookie_string) )
           		{
           			// Abort when the cookies haven't changed
           			return;
           		}
           		else
           		{
           			Log.i("BedrockInterface", "SyncCookie webview previous cookies: " + m_previousCookieString );
           			Log.i("BedrockInterface", "SyncCookie webview cookies: "+ cookie_string );
           		}
           	}
           	
           	// Update snapshot of cookies
           	m_previousCookieString = cookie_string;
           	
           	String[] ret = getHostAndPath(m_currentURL); 
           	String domain = ".";
           	if( (ret != null) && (ret[0] != null) )
           	{
           		domain = getBaseDomain(ret[0]);
           	}
           	
           	// Create a temporary list
           	List<BasicClientCookie> webviewCookieList = createListOfCurrentWebviewCookies(cookie_string);
           	List<BasicClientCookie> webviewDeletedCookieList = new ArrayList<BasicClientCookie>();
           	
           	if( m_previousWebviewCookieList != null )
           	{
           		// Handle case where cookie is removed completely from webview
           		for( BasicClientCookie previousCookie : m_previousWebviewCookieList )
     			{
           			if( isBedrockCookieName( previousCookie.getName() ) )
             		{
             			// Occurrences of this name in the previous snapshot and in the fresh
             			// parse; a name present before and absent now counts as deleted from the
             			// WebView, and one pair of expiring writes is made per earlier occurrence.
             			int foundPrevious = 0;
             			for( BasicClientCookie previousCookieQueryPrevious: m_previousWebviewCookieList )
             			{   
             		    	if( previousCookieQueryPrevious.getName().equalsIgnoreCase(previousCookie.getName()) )
             		    	{
             		    		foundPrevious++;
             		    	}
             			}
             			
             			int foundCurrent = 0;
             			for( BasicClientCookie cookieQuery : webviewCookieList )
             			{
             		    	if( cookieQuery.getName().equalsIgnoreCase(previousCookie.getName()) )
             		    	{
             		    		foundCurrent++;
             		    	}
             			}
             			
             			if( ( foundCurrent == 0 ) && ( foundPrevious > 0 ) )
                    	{
             				Log.i( "BedrockInterface", "brWebViewClient::syncCookies adding cookie to removed list: " + previousCookie.getName() + " value: " + previousCookie.getValue() + " URL: " + m_currentURL );
                    		// Recorded so the matching entries are removed from m_cookieList after
                    		// the merge below.
                    		webviewDeletedCookieList.add(previousCookie);
                    		
                    		for( int i = 0; i < foundPrevious; ++i )
                    		{
	                    		// Create a cookie with a negative expiry, and a matching domain and path
	                    		String cookie_name_delete_string = previousCookie.getName() + "=" + "; path=/" +
	                    				"; " + "domain=" + "." + domain + "; " + "expires=" + EXPIRE_COOKIE_DATE ;
	                    		Log.i("BedrockInterface", "Delete cookie string: " + cookie_name_delete_string );    		
	                    		m_parent.getM_webViewCookieManager().setCookie(m_currentURL, cookie_name_delete_string );
	                    		// Purges the just-expired entry before the next write.
	                    		clearExpiredCookies( m_currentURL, false );
	                    		// Create a cookie with a negative expiry, no path and a matching domain
	                    		String cookie_name_delete_no_path_string = previousCookie.getName() + "=" + "; " +
	                    				"domain=" + "." + domain + "; " + "expires=" + EXPIRE_COOKIE_DATE ;
	                    		m_parent.getM_webViewCookieManager().setCookie(m_currentURL, cookie_name_delete_no_path_string );
	                    		clearExpiredCookies( m_currentURL, false );
                    		}
                    		
                			Log.i("BedrockInterface", "SyncCookie webview updated cookies: " + m_parent.getM_webViewCookieManager().getCookie(m_currentURL) );    	                		
                    	}
             		}
           		}
           	}

           	// Walk the temporary cookie list and match against internal cookie list and update if necessary
           	for( BasicClientCookie cookie : webviewCookieList )
           	{   
             	if( isBedrockCookieName( cookie.getName() ) )
        		{
             		// Per WebView cookie, records internal names already given this cookie's
             		// value, so a second internal cookie of the same name is flagged instead of
             		// overwritten.
             		ArrayList<String> updatedList = new ArrayList<String>();
             		boolean isMatchingCookie = false;
             		for( BasicClientCookie internalCookie: m_cookieList)
        			{   
             			if( cookie.getName().equalsIgnoreCase( internalCookie.getName() ) )
        				{
             				isMatchingCookie = true;
             				// Watch for changes to cookie value
             				if( !cookie.getValue().equalsIgnoreCase( internalCookie.getValue() ) )
             				{   
             					boolean alreadyUpdated = false;
             					for( String updatedString: updatedList )
             					{
             						if( internalCookie.getName().equalsIgnoreCase( updatedString ) )
             						{
             							Log.i( "BedrockInterface", "Already updated cookie: " + updatedString );
             							alreadyUpdated = true;
             							postLoadWebviewCookieCheck = true;
             						}
             					}
             					if( alreadyUpdated == false )
             					{
             						Log.i("BedrockInterface", "Updating cookie: " + internalCookie.getName() + " from : " + internalCookie.getValue() + " to: " + cookie.getValue() );
             						updatedList.add(internalCookie.getName());
             						internalCookie.setValue(cookie.getValue());
             					}
             				}
        				}
        			}
             		
             		// Only add new entry if there isn't an entry w/ the same name
             		if( ( isMatchingCookie == false ) )
             		{
             			// A non-dynamic name journaled by setDeletedCookieForCurrentURL for this
             			// page is not re-added, even though the WebView still sends it.
             			boolean abortAdd = false;
             			// If it's not a dynamic cookie, verify it was not deleted for this URL
                		if( !isDynamicReAddCookie( cookie.getName() ) )
                		{
                 			for( String deletedForURLCookieString: m_cookieDeletedForURLList)
            				{
                 				if( deletedForURLCookieString.equalsIgnoreCase(cookie.getName()))
                 				{
                 					abortAdd = true;
                 				}
            				}
                		}
                		if( !abortAdd )
                		{
             				Log.i( "BedrockInterface", "brWebViewClient::syncCookies adding new cookie from webview: " + cookie.getName() + " value: " + cookie.getValue() + " URL: " + m_currentURL );
	             			// The parsed cookie object is stored as is, with the domain and
	             			// session expiry that createListOfCurrentWebviewCookies gave it.
	             			m_cookieList.add(cookie);
                		}
             		}
        		}
           	}
           	
           	// Walk the removed cookie list and remove from internal list, if a match is found
           	if( !webviewDeletedCookieList.isEmpty() )
           	{
	           	// Removal goes through the iterator because m_cookieList is being walked; each
	           	// entry whose name matches a deleted one, ignoring case, is removed, duplicates
	           	// included.
	           	Iterator <BasicClientCookie> it = m_cookieList.iterator();
	           	while( it.hasNext() )
	           	{
	           		BasicClientCookie cookie = it.next();
	           		boolean foundDeletedCookie = false;
	           		for( BasicClientCookie deletedCookie : webviewDeletedCookieList )
           			{   
	           			if( deletedCookie.getName().equalsIgnoreCase( cookie.getName() ) )
	           			{
	           				foundDeletedCookie = true;
	           			}
           			}
	           		if( foundDeletedCookie )
	           		{
        				Log.i( "BedrockInterface", "brWebViewClient::syncCookies removing cookie deleted from webview: " + 
        						cookie.getName() + " value: " + cookie.getValue() + " for URL: " +  m_currentURL );
	           			it.remove();
	           		}
	           	}
           	}
            // Update snapshot w/ internal state
          	m_previousWebviewCookieList = webviewCookieList;
    	}

    	// Runs outside the list lock; setCookiesForURL takes it again to rebuild the store.
    	if( ( postLoadWebviewCookieCheck == true ) || ( m_forceWebviewCookieFlushAndReset == true ) )
    	{
    		// Reset flag
    		m_forceWebviewCookieFlushAndReset = false;
    		
    		Log.i( "BedrockInterface", "Removing All Cookies From Webview!");
    		// Clears the whole WebView cookie store, for every site, before the internal list is
    		// written back for the current URL only.
    		m_parent.getM_webViewCookieManager().removeAllCookie();
    		// Push the internal cookies back into the webview
    		m_previousWebviewCookieList.clear();
    		setCookiesForURL( m_currentURL );
			Log.i( "BedrockInterface", "SyncCookie webview updated cookies: " + m_parent.getM_webViewCookieManager().getCookie(m_currentURL) );    	                		
    	}
    } 
    
    /**
     * Clears every cookie in the WebView store and writes m_cookieList back for m_currentURL;
     * m_cookieList itself is left as it was.
     */
    public void clearCookiesForDomain( String domain )
    {
    	m_parent.getM_webViewCookieManager().removeAllCookie();
    	setCookiesForURL(m_currentURL);
    }
    
    /**
     * Updates each cookie in m_cookieList with a case-insensitive name match and, when
     * cookie_has_domain is false, an empty or null domain, or when it is true, a
     * case-insensitively equal domain; if none matches, a new cookie is appended. An expires value
     * other than session is parsed as yyyy-MM-dd, and an unparsable one sets a null expiry. The
     * secure flag can only be turned on here. Nothing is written to the WebView; setCookiesForURL
     * must run for the change to reach it.
     */
    public void refreshCookie( String name, String value, String domain, String expires,
    		boolean cookie_has_domain, boolean cookie_has_expiry, boolean cookie_is_secure )
    {
    	synchronized( m_cookieList )
    	{    	
	    	boolean cookie_update = false;
	    	
	    	for( BasicClientCookie cookie : m_cookieList )
	    	{
				if( name.equalsIgnoreCase( cookie.getName() ) &&
					( ( cookie_has_domain == false && TextUtils.isEmpty( cookie.getDomain() ) ) ||
					( cookie_has_domain == true && domain.equalsIgnoreCase( cookie.getDomain() ) ) ) )		
				{
					//Found a match, assign new values to match what is given
					cookie.setValue( value );
					if( cookie_has_domain )
					{
						cookie.setDomain( domain ); 
					}
					// A session value in any letter case, or cookie_has_expiry false, keeps the
					// cookie's existing expiry rather than clearing it.
					if( cookie_has_expiry && !expires.equalsIgnoreCase("session") )
					{
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						Date expiry_date = null;
						try 
						{
							expiry_date = dateFormat.parse(expires);
						} 
						catch (ParseException e) 
						{
							e.printStackTrace();
						}
						cookie.setExpiryDate(expiry_date);
					}
					if( cookie_is_secure )
					{
						cookie.setSecure( true );
					}
					cookie_update = true;
				}
	    	}
	    	
	    	if (cookie_update == false)
	    	{
	    		// Unlike createCookie, the appended cookie gets no path; setCookiesForURL writes
	    		// path=/ regardless.
	    		BasicClientCookie new_cookie = new BasicClientCookie( name, value ) ;
	    		if( cookie_has_domain )
	    		{
	    			new_cookie.setDomain( domain ); 
	    		}
	    		if( cookie_has_expiry && !expires.equalsIgnoreCase("session") )
	    		{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Date expiry_date = null;
					try 
					{
						expiry_date = dateFormat.parse(expires);
					} 
					catch (ParseException e) 
					{
						e.printStackTrace();
					}
					new_cookie.setExpiryDate(expiry_date);
	    		}
	    		if( cookie_is_secure )
	    		{
	    			new_cookie.setSecure( true );
	    		}
	    		Log.i( "BedrockInterface", "brWebViewClient::refreshCookie adding new cookie: " + name + " value: " + value );
	    		// Re-entering the monitor already held is allowed because Java monitors are
	    		// reentrant.
	    		synchronized( m_cookieList )
	    		{
	    			m_cookieList.add(new_cookie) ;
	    		}
	    	}
	    	
    	}
    }

    // Used for purging expired cookies
    public void clearExpiredCookies( String url, boolean _force_clear  )
    {
    	// With _force_clear false, the purge is skipped in the same cases as syncCookies; true
    	// runs it even with no current URL or while a page loads.
    	if( !_force_clear && skipCookieOperation( ) ) return;
    	
    	String cookie_string = m_parent.getM_webViewCookieManager().getCookie(url);
    	// removeExpiredCookie acts on the whole store, not just url; the strings read before and
    	// after only feed the log, which is written when both are non-null and differ.
    	m_parent.getM_webViewCookieManager().removeExpiredCookie();
    	CookieSyncManager.getInstance().sync();
    	String new_cookie_string = m_parent.getM_webViewCookieManager().getCookie(url);    

       	if( cookie_string != null && 
       			new_cookie_string != null &&
				!cookie_string.equals(new_cookie_string ) )									
		{
        	Log.i("BedrockInterface", "clearExpiredCookies preexpire cookies: " + cookie_string );
        	Log.i("BedrockInterface", "clearExpiredCookies postexpire cookies: " + new_cookie_string );
        }		
    }
    
    /**
     * Journals a cookie name, once regardless of letter case, as deleted for the current page, so
     * syncCookies will not re-add it from the WebView unless it is dynamic;
     * shouldOverrideUrlLoading or clearDeletedCookiesForCurrentURL empties the journal.
     */
    public void setDeletedCookieForCurrentURL( String cookieName )
    {
    	boolean isDeletedForURL = false;
    	for( String deletedCookieForUrl: m_cookieDeletedForURLList)
		{   
			if( deletedCookieForUrl.equalsIgnoreCase( cookieName ) )
			{
				isDeletedForURL = true;
			}
		}
    	if( !isDeletedForURL )
    	{
    		Log.i( "BedrockInterface", "brWebViewClient::setDeletedCookieForCurrentURL, adding deleted cookie for url: " + m_currentURL + " cookie: " + cookieName );
    		m_cookieDeletedForURLList.add(cookieName);
    	}
    }
    
    /**
     * Returns the live list, not a copy; the methods here read and change it while holding its
     * monitor, so outside edits need the same lock to stay consistent.
     */
    public List<BasicClientCookie> getCookieList()
    {
    	return m_cookieList;
    }
    
    public String[] getHostAndPath( String url )
    {
    	String[] ret = null;
    	URI uri = null;
    	try 
    	{
			uri = new URI(url);
		} 
    	catch (URISyntaxException e) 
		{
			e.printStackTrace();
			Log.e( "BedrockInterface", "Bad address: " + url );
			return ret;
		}
    	String scheme = uri.getScheme();
    	String host = uri.getHost();

    	String path = uri.getPath();

    	if(  host != null && path != null )
    	{
    		String[] result = new String[2];
    		result[0] = host.toLowerCase();
    		result[1] = path;
    		// Default to host for cookies
       		int index0 = result[0].indexOf(PERIOD);
       		if( index0 == -1 )
       		{
       			// Allow for use with local HTML files
       			if( scheme.equalsIgnoreCase( "file" ) )
       			{
       				result[0] = "localhost";
       			}
       		}
       		else
       		{
           		int index1 = result[0].lastIndexOf(PERIOD);
               	if( index0 == index1 )
           		{
           			// Allow sub domain caching for cookies
               		result[0] = "." + result[0];
           		}    			
       		}
       		// Strip off undesired query parts of URL for string matching
       		if( !result[1].isEmpty() && result[1].charAt(0) == PATH_DELIM )
       		{
       			int index = result[1].indexOf(QUESTION_MARK);
       			if(index != -1)
       			{
       				result[1] = result[1].substring(0, index);
       			}
       		}
       		ret = result;
    	}

    	return ret;
    }
    
	/**
	 * Takes navigations away from the WebView and returns true in all cases, so a link the page
	 * follows loads only through the loadUrl call here. A URL equal, ignoring case, to a launch
	 * URL starts its package when a launch intent exists; otherwise it falls through to the
	 * whitelist test like any URL. Whitelisted URLs become m_currentURL, reset the per-page cookie
	 * state and get m_cookieList written before loading; others go to mailto, sms, tel or generic
	 * view intents, with a localized error dialog when no app takes them.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		boolean processed = false;
		// Index into BEDROCK_APP_PACKAGE_LIST kept in step with the launch URL loop.
		int ii = 0;
		for( String temp : BEDROCK_APP_LAUNCHURL_LIST )
		{
			if( url.equalsIgnoreCase( temp ) )
			{
				String packageName = BEDROCK_APP_PACKAGE_LIST[ii];
				Intent launchIntent = m_parent.getM_applicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
				if (launchIntent != null) 
				{
				    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    m_parent.getM_applicationActivity().startActivity(launchIntent);
				    return true;
				} 
			}
			ii+=1;
		}
		
		// Process navigateTo command
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String path = uri.getPath();
		
		if( isUrlHostPathInWhitehostList(host,path) )
		{
            m_currentURL = url;

            // Set internal state
        	m_pendingPageChange = true;
        	m_pageLoading = true;
        	// Dropping the snapshot makes the first syncCookies after the load take the WebView's
        	// string as its new baseline, so nothing from the previous page is treated as deleted.
        	m_previousWebviewCookieList = null;
    		m_previousCookieString = "";
    		m_cookieDeletedForURLList.clear();
    		m_forceWebviewCookieFlushAndReset = false;

        	// Synch cookies with web browser
        	setCookiesForURL( m_currentURL );        	
        			
            Log.i( "BedrockInterface", "brWebViewClient::shouldOverrideUrlLoading: " + "internal url: " + url );

            // Load data into the webview
            view.loadUrl(m_currentURL);
		}
		else // Default Processing
		{
            Log.i( "BedrockInterface", "brWebViewClient::shouldOverrideUrlLoading: " + "external url: " + url );
			String scheme = uri.getScheme();
			
			// Without a scheme the URL is only logged; nothing opens and no dialog is shown.
			if( scheme == null )
			{
				Log.e( "BedrockInterface", "shouldOverrideUrlLoading Bad address: " + url );
			}
			else if( scheme.contentEquals("mailto") )
			{
				if( !launchEmail(view, uri) )
				{
					m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"),
							m_parent.getLocalizedString("loc_ErrorUnableToEmail"));
				}
			}
			else if( scheme.contentEquals("sms") )
			{
				if( !launchText(view, uri) )
				{
					m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"),
							m_parent.getLocalizedString("loc_ErrorUnableToSMS"));
				}
			}
			else if( scheme.contentEquals("tel") )
			{
				if( !launchTelephone(view, uri) )
				{
					m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"),
							m_parent.getLocalizedString("loc_ErrorUnableToCall"));
				}
			}
			else if( !launchURL(view, uri) )
			{
				m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"), 
						m_parent.getLocalizedString("loc_UnableToOpenExternalPage"));
			}

		}  
		
		
		processed = true;
		return processed;
	}
	
	@Override
    public void onReceivedError(WebView view, 
            int errorCode, 
            String description, 
            String failingUrl)
	{
        Log.i( "BedrockInterface", "brWebViewClient::onReceivedError: errorCode: " + errorCode + 
        		" description: " + description + 
        		"failingUrl: " + failingUrl );
        String title = m_parent.getLocalizedString("loc_Error");
        String body = m_parent.getLocalizedString("loc_ErrorUnableToConnectMessage");
        String ok = m_parent.getLocalizedString("loc_OK");
        String logout = "";
        // The logout label is passed only when the wrapper reports a log-on that is not anonymous;
        // otherwise the dialog gets an empty label.
        if( !( m_parent.getM_wrapper().GetLoggedOnAnonymously() ) )
        {
        	logout = m_parent.getLocalizedString("loc_LogOut");                	
        }
        // The browser is hidden before the connection-lost dialog is shown, for any load error.
        m_parent.setBrowserInvisible();
        m_parent.displayConnectionLostDialog(title, body, ok, logout);
        
        
	}
	
	/**
	 * Ends the loading state so skipCookieOperation can pass, hides the progress bar, resets the
	 * snapshot and flush flag, then runs syncCookies, which works on m_currentURL and not
	 * necessarily on the url given here.
	 */
	@Override
	public void onPageFinished(WebView view, String url)
	{
		String cookie_string = m_parent.getM_webViewCookieManager().getCookie(url );
		if( cookie_string != null )
		{
			Log.i( "BedrockInterface", "brWebViewClient::onPageFinished: url: " + url + " cookies: " + cookie_string );
		}
		
		// Set internal state
    	m_pageLoading = false;
    	m_pendingPageChange = false;
    	m_parent.getM_pageLoadProgressBar().setVisibility(ProgressBar.INVISIBLE);
    	
    	// Reset these values
    	m_previousWebviewCookieList = null;
		m_previousCookieString = "";
		// clear force cookie flush and rebuild flag
		m_forceWebviewCookieFlushAndReset = false;
				
		syncCookies();
	}
	
	/**
	 * Fires for every resource; only an exact string match with m_currentURL re-writes
	 * m_cookieList into the WebView, marks the page as loading with the navigation no longer
	 * pending, and shows the progress bar.
	 */
	@Override
	public void onLoadResource(WebView view, String url)
	{
		if( url.equals(m_currentURL) )
		{
			Log.i( "BedrockInterface", "brWebViewClient::onLoadResource: updating for current url: " + url );
			
			// Synch cookies with the web view
			setCookiesForURL( url );
			
			// Set internal state
        	m_pageLoading = true;
        	m_pendingPageChange = false;
        	m_parent.getM_pageLoadProgressBar().setVisibility(ProgressBar.VISIBLE);
			
    		String cookie_string = m_parent.getM_webViewCookieManager().getCookie(url );
    		if( cookie_string != null )
    		{
    			Log.i( "BedrockInterface", "brWebViewClient::onLoadResource: url: " + url + " cookies: " + cookie_string );
    		}
		}
	}
	
	/**
	 * True while a navigation is pending or a page loads, when there is no current URL or cookie
	 * list, or when the WebView holds no cookies for m_currentURL; the checks short-circuit, so
	 * the cookie manager is queried only when the earlier ones pass.
	 */
	public boolean skipCookieOperation()
	{
		return ( m_pendingPageChange ||
				m_pageLoading ||
				m_currentURL.equals("") ||
				m_cookieList == null ||
				m_parent.getM_webViewCookieManager().getCookie(m_currentURL ) == null );
	}
	
	private boolean launchEmail( WebView view, Uri data )
	{
		boolean launchSuccess = false;
		
		Context context = view.getContext();
		
		// Parse URL into Email Intent
		Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// Uri.getQueryParameterNames throws for opaque URIs, hence the hierarchical check before
		// it.
		if( data.isHierarchical() )
		{
			Set<String> keyList = data.getQueryParameterNames();
			for(String key : keyList ) 
			{
				if (key.contentEquals("subject"))
					intent.putExtra(Intent.EXTRA_SUBJECT, data.getQueryParameter(key));
				else if (key.contentEquals("body"))
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(data.getQueryParameter(key)));
				else if (key.contentEquals("to"))
					intent.putExtra(Intent.EXTRA_EMAIL, Html.fromHtml(data.getQueryParameter(key)));
				else if (key.contentEquals("cc"))
					intent.putExtra(Intent.EXTRA_CC, Html.fromHtml(data.getQueryParameter(key)));
				else if (key.contentEquals("bcc"))
					intent.putExtra(Intent.EXTRA_BCC, Html.fromHtml(data.getQueryParameter(key)));
			} 
		}
		else // The recipient is specified directly in the mailto URI, with any parameters after it
		{
			MailTo mailTo = MailTo.parse(data.toString());
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
			intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
			intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
		}
		try
		{
			context.startActivity( intent );
			launchSuccess = true;
		}
		catch (android.content.ActivityNotFoundException e) 
		{
			// No activity can handle the intent
		}
		
		return launchSuccess;
	}
	
	/**
	 * Returns false without trying on devices that report no phone type; otherwise ACTION_DIAL
	 * opens the dialer with the number filled in rather than placing a call, and false means no
	 * activity handles it.
	 */
	private boolean launchTelephone(WebView view, Uri uri)
	{
		boolean launchSuccess = false;
		
		// Verify the device supports telephone
		TelephonyManager tm = (TelephonyManager)this.m_parent.getM_applicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
		{
			return launchSuccess;
		}
			
		Context context = view.getContext();
		
		// Fire off Phone intent
		final Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(uri);
		
		try{
			context.startActivity(intent);
			launchSuccess = true;
		}catch (android.content.ActivityNotFoundException e) 
		{
			// No activity can handle the intent
		}
		
		return launchSuccess;
	}
	
	/**
	 * Opens a messaging app with ACTION_VIEW on a bare sms: URI that carries only the body text
	 * from the link, e.g. sms:123?body=hi gives the body hi and a link without body gives a null
	 * extra; false means no activity handles it.
	 */
	private boolean launchText(WebView view, Uri uri)
	{
		boolean launchSuccess = false;
		
		Context context = view.getContext();
		
		// Parse URL into SMS Intent
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("sms:"));
		// sms URIs are opaque, so the body is read from a hierarchical copy of the same text
		intent.putExtra("sms_body", Uri.parse("sms://" + uri.getEncodedSchemeSpecificPart()).getQueryParameter("body"));
		try
		{
			context.startActivity( intent );
			launchSuccess = true;
		}
		catch (android.content.ActivityNotFoundException e) 
		{
			// No activity can handle the intent
		}
		
		return launchSuccess;
	}
	
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it, for example a browser for an http
	 * link; false means none does.
	 */
	private boolean launchURL(WebView view, Uri uri)
	{
		boolean launchSuccess = false;
		
		Context context = view.getContext();
		
		// Fire off Intent that should launch a web browser
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try 
		{
			context.startActivity(intent);
			launchSuccess = true;
		} 
		catch (android.content.ActivityNotFoundException e) 
		{
			// No activity can handle the intent
		}
		
        return launchSuccess;
	}
	
	// True when the host is the domain or lies under it, matched on whole labels
	public boolean isHostInDomain(String host, String domain)
	{
		return ("." + host).endsWith("." + domain.toLowerCase());
	}
	
	/**
	 * Keeps the text after the second-to-last period: a.b.example.com gives example.com, and
	 * .example.com gives example.com. A host with one period or none comes back unchanged, e.g.
	 * example.com or localhost.
	 */
	public String getBaseDomain(String host) 
	{
		int startIndex = 0;
	    int nextIndex = host.indexOf(PERIOD);
	    int lastIndex = host.lastIndexOf(PERIOD);
	    while (nextIndex < lastIndex) 
	    {
	    	startIndex = nextIndex + 1;
	    	nextIndex = host.indexOf(PERIOD, startIndex);
	    }
	    if (startIndex > 0) 
	    {
	    	return host.substring(startIndex);
	    } 
	    else 
	   	{
	    	return host;
	    }
	}
	
	public String getCurrentUrl()
	{
		return m_currentURL;
	}
}
