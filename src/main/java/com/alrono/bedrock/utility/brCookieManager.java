/*
 * Reads and edits browser cookies for the BedrockInterface, keeping two stores in step. One store
 * is the BasicClientCookie list held by the browser's web view client, which is always accessed
 * inside a lock on that list. The other is the WebView cookie manager reached through the parent.
 * Deleting a cookie removes it from the list, records its name as deleted for the current URL, and
 * writes an already expired copy into the WebView. Cookies are walked with a stateful iterator:
 * beginCookieIterator takes a snapshot, the getters read the cookie at the current index,
 * nextCookieIterator advances, and endCookieIterator drops the snapshot.
 */
package com.alrono.bedrock.utility;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.ui.brBrowser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.http.impl.cookie.BasicClientCookie;

@SuppressLint("DefaultLocale")
public class brCookieManager {
	private BedrockInterface m_parent;
	private brBrowser m_browser;
	
	// used during cookie iterator methods
	private ArrayList<BasicClientCookie> m_cookieIteratorList = null;
	/**
	 * This is the position in the snapshot that every iterator getter reads. It starts at 0 and is
	 * reset by both begin and end.
	 */
	private int m_cookieIteratorCurrentIndex = 0;
	
	
	public brCookieManager(BedrockInterface parent, brBrowser browser) {
		m_parent = parent;
		m_browser = browser;
	}
	
	
	public int beginCookieIterator() {
		m_cookieIteratorCurrentIndex = 0;
		int cookieCount = 0;
		// Copying the list under the lock gives a stable list that the later getter calls read
		// without locking.
		List<BasicClientCookie> cookieList = m_browser.m_webViewClient.getCookieList();
		
		synchronized(cookieList) {
			// For an empty list the count is 0 and no new snapshot is made, so callers should not
			// read the getters in that case.
			if(!cookieList.isEmpty()) {
				m_cookieIteratorList = new ArrayList<BasicClientCookie>();
				m_cookieIteratorList.addAll(cookieList);
				cookieCount = m_cookieIteratorList.size();
			}
		}
		
		return cookieCount;
	}
	
	public void deleteAllCookies() {

		Log.d("BedrockInterface", "Removing All (bedrock) Cookies!");
		// Each name in the client's internal cookie list is deleted through deleteCookie, which
		// also expires it in the WebView. The deleted-name record for the current URL is then
		// cleared while holding the list lock.
		String []bedrockCookies = m_browser.m_webViewClient.BEDROCK_INTERNAL_COOKIES;
		for(String cookie : bedrockCookies) {
			deleteCookie(cookie);
		}
		
		List<BasicClientCookie> cookieList = m_browser.m_webViewClient.getCookieList();
		synchronized(cookieList) {
			
			m_browser.m_webViewClient.clearDeletedCookiesForCurrentURL();
		}
	}
	
	public void deleteCookie(String cookieName) {
		
		Log.d("BedrockInterface", "deleteCookie: " + cookieName + " current URL: " + m_browser.m_webViewClient.m_currentURL);
		
		// This is the domain written into the expired cookie. It starts as this default, is
		// replaced by the base domain of the current URL's host when there is one, and is finally
		// replaced by the domain of a matching stored cookie. If several cookies match, the last
		// one's domain wins.
		String domain = ".login.example";
		
		if(!m_browser.m_webViewClient.m_currentURL.isEmpty()) {
			String []hostAndPath = m_browser.m_webViewClient.getHostAndPath(m_browser.m_webViewClient.m_currentURL);
			if(hostAndPath != null) {
				if(hostAndPath[0] != null) {
					domain = m_browser.m_webViewClient.getBaseDomain(hostAndPath[0]);
				}
			}
		}
		
		List<BasicClientCookie> cookieList = m_browser.m_webViewClient.getCookieList();
		synchronized(cookieList) {
			// The name is recorded as deleted before removal. Removing through the iterator avoids
			// ConcurrentModificationException while scanning.
			m_browser.m_webViewClient.setDeletedCookieForCurrentURL(cookieName);
			for(Iterator<BasicClientCookie> it = cookieList.iterator(); it.hasNext();) {
				BasicClientCookie cookieToDelete = it.next();
				if(cookieToDelete.getName().equals(cookieName)) {
					
					if(cookieToDelete.getDomain() != null) {
						domain = cookieToDelete.getDomain();
					}
					
					Log.d("BedrockInterface", "deleteCookie deleted: " + cookieName);
					it.remove();
				}
			}
		}
		
		// Overwrite the cookie in the web view with an already expired one
		String deletedCookieValue = cookieName + "=;path=/;domain=" + domain + ";expires=Mon, 1 Jan 2010 11:59:59 UTC";
		// Writing an empty value with a past expiry makes the WebView drop its copy of the cookie,
		// and clearExpiredCookies then runs for the current URL.
		m_parent.getM_webViewCookieManager().setCookie(m_browser.m_webViewClient.m_currentURL,
				deletedCookieValue);
		m_browser.m_webViewClient.clearExpiredCookies(m_browser.m_webViewClient.m_currentURL, false);
	}
	
	public void deleteCookiesForDomain(String domain) {
		List<BasicClientCookie> cookieList = m_browser.m_webViewClient.getCookieList();
		
		synchronized(cookieList) {
			
			for(Iterator<BasicClientCookie> it = cookieList.iterator(); it.hasNext();) {
				BasicClientCookie cookieToDelete = it.next();
				String cookieDomain = cookieToDelete.getDomain();
				// Only exact domain matches are removed, so .example.com and example.com count as
				// different domains.
				if((cookieDomain != null) && (cookieDomain.equals(domain))) {
					
					// Overwrite the cookie in the web view with an already expired one
					String deletedCookieValue = cookieToDelete.getName() + "=;path=/;domain=" + domain + ";expires=Mon, 1 Jan 2010 11:59:59 UTC";
					m_parent.getM_webViewCookieManager().setCookie(m_browser.m_webViewClient.m_currentURL,
							 deletedCookieValue);
					m_browser.m_webViewClient.clearExpiredCookies(m_browser.m_webViewClient.m_currentURL, false);
					
					m_browser.m_webViewClient.setDeletedCookieForCurrentURL(cookieToDelete.getName());
					
					
					Log.d("BedrockInterface", "deleteCookiesForDomain deleted: " + cookieToDelete.getName());
					it.remove();
				}
			}
		}
		// This runs after the scan, outside the lock, to clear the domain from the client's own
		// records.
		m_browser.m_webViewClient.clearCookiesForDomain(domain);
	}
	
	public void endCookieIterator() {
		m_cookieIteratorList = null;
		m_cookieIteratorCurrentIndex = 0;
	}
	
	public String getCookieIteratorDomain() {
		if(m_cookieIteratorList != null) {
			// The iterator getters assume the index is in range. Reading after nextCookieIterator
			// has returned 0 throws IndexOutOfBoundsException, and with no snapshot the getters
			// return an empty string.
			return m_cookieIteratorList.get(m_cookieIteratorCurrentIndex).getDomain();
		}
		return "";
	}
	
	public String getCookieIteratorExpires() {
		if(m_cookieIteratorList != null) {
			Date expires = m_cookieIteratorList.get(m_cookieIteratorCurrentIndex).getExpiryDate();
			// A cookie with no expiry date is reported as a session cookie. Other expiry dates are
			// formatted in GMT with a US locale as two-digit day, short month name, year, 24-hour
			// time and zone.
			if(expires == null) {
				return "Session";
			} else {
				SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
				TimeZone timeZone = new SimpleTimeZone(0, "GMT");
				format.setTimeZone(timeZone);
				return format.format(expires);
			}
		}
		return "";
	}
	
	public String getCookieIteratorName() {
		if(m_cookieIteratorList != null) {
			return m_cookieIteratorList.get(m_cookieIteratorCurrentIndex).getName();
		}
		return "";
	}
	
	public int getCookieIteratorSecure() {
		if(m_cookieIteratorList != null) {
			// The secure flag is reported as 1 or 0, and it is also 0 when there is no snapshot.
			if(m_cookieIteratorList.get(m_cookieIteratorCurrentIndex).isSecure())
				return 1;
		}
		
		return 0;
	}
	
	public String getCookieIteratorValue() {
		if(m_cookieIteratorList != null) {
			return m_cookieIteratorList.get(m_cookieIteratorCurrentIndex).getValue();
		}
		return "";
	}
	
	
	public String getCookieValue(String cookieName) {
		String cookieValue = "";
		List<BasicClientCookie> cookieList = m_browser.m_webViewClient.getCookieList();
		
		synchronized(cookieList) {
			
			for(BasicClientCookie cookie : cookieList) {
				// The first cookie with this name is used, with names compared case-sensitively,
				// and an empty string is returned when none matches.
				if(cookie.getName().equals(cookieName)) {
					cookieValue = cookie.getValue();
					break;
				}
			}
		}
		
		return cookieValue;
	}
	
	public BasicClientCookie getCurrentCookie() {
		if(m_cookieIteratorList != null)
			return m_cookieIteratorList.get(m_cookieIteratorCurrentIndex);
		return null;
	}
	
	public int nextCookieIterator() {
		if(m_cookieIteratorList != null) {
			// The index is advanced before the bounds check, so with 3 cookies successive calls
			// return 1, 2 and then 0. A return of 0 means the end, since a valid index after
			// advancing is at least 1.
			m_cookieIteratorCurrentIndex++;
			
			if(m_cookieIteratorCurrentIndex < m_cookieIteratorList.size()) {
				return m_cookieIteratorCurrentIndex;
			}
		}
		return 0; // false
	}
	
	public void setCookieValue(String cookieName, String cookieValue, String dateString, String domainName, boolean secure) {
		
		Log.d("BedrockInterface", "setCookieValue: " + cookieName + " = " + cookieValue + " exp: " + dateString + " domain: " + domainName);
		
		boolean hasExpiry = true;
		// An empty date, or "session" in any casing, means no expiry attribute is written, so the
		// cookie lasts for the session.
		if ((dateString.equalsIgnoreCase("session")) || (dateString.isEmpty()))
		{
			hasExpiry = false;
		}
		boolean hasDomain = (domainName.isEmpty() ? false : true);
		// A non-empty domain gets a leading dot, so example.com becomes .example.com. An empty
		// domain stays empty, and no domain attribute is written.
		if (hasDomain && !domainName.startsWith("."))
		{
			// Set domain to start with .
			domainName = "." + domainName;
		}
		
		// The client's own store is updated first, whatever the current URL is.
		m_browser.m_webViewClient.refreshCookie(cookieName, cookieValue, domainName, dateString, hasDomain, hasExpiry, secure);
		
		if (!m_browser.m_webViewClient.getCurrentUrl().equals("")) {
			// Set cookies for current url, if it does not match domain this will be ignored
			String cookieDomain = domainName;
			// The dot is stripped only for the test against the current URL's host, and the
			// cookie string keeps the dotted form.
			if(cookieDomain.startsWith("."))
			{
				cookieDomain = domainName.substring(1);
			}
			
			// The current URL's host must be the domain or lie under it. For example, name sid,
			// value abc, domain example.com, no expiry and not secure give
			// sid=abc;path=/;domain=.example.com when the current URL's host is example.com.
			String []urlHostAndPath = m_browser.m_webViewClient.getHostAndPath(m_browser.m_webViewClient.getCurrentUrl());
			if(cookieDomain.isEmpty() || (urlHostAndPath != null && m_browser.m_webViewClient.isHostInDomain(urlHostAndPath[0], cookieDomain))) {
				String cookieString = cookieName + "=" + cookieValue + ";path=/";
				if(hasDomain) {
					cookieString += ";domain=" + domainName;
				}
				if(hasExpiry) {
					cookieString += ";expires=" + dateString;
				}
				if(secure) {
					cookieString += ";secure";
				}
				Log.d("BedrockInterface", "setCookieValue, setting cookie for current url: " + m_browser.m_webViewClient.getCurrentUrl() + " cookie: "
			+ cookieString);
				m_parent.getM_webViewCookieManager().setCookie(m_browser.m_webViewClient.getCurrentUrl(),
						cookieString);
				// The sync call flushes the WebView cookie store so the new cookie is persisted.
				CookieSyncManager.getInstance().sync();
			}
			else {
				Log.d("BedrockInterface", "setCookieValue, NOT setting cookie for current url due to domain mismatch: " + m_browser.m_webViewClient.getCurrentUrl() + " cookie: " + cookieName + " domain: " + domainName);
			}
		}
	}
	
}
