/*
 * Answers device, build, storage, locale and network queries for the owning BedrockInterface,
 * reading Android state through the application context and activity that parent exposes. Most
 * methods are stateless lookups that turn system values into strings or int codes, and some return
 * 1 and 0 in place of booleans. The only state kept between calls is the last seen wifi, cellular
 * and ethernet connection. updateNetworkConnectivityStatus compares a fresh scan against that
 * state and reports a changed flag set to native code through
 * delegateNetworkConnectionStatusChanged. Storage paths fall back from external to internal
 * directories when external storage is not available.
 */
package com.alrono.bedrock.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.alrono.bedrock.BedrockInterface;

import java.io.File;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class brAndroidResources {
	
	//  *** MEMBER VARIABLES ***
	BedrockInterface m_parent;
	
	
	/**
	 * These hold the last connection state seen by updateNetworkConnectivityStatus. All start
	 * false and change only there.
	 */
	private boolean m_cellularConnected = false;
	private boolean m_wifiConnected = false;
	private boolean m_ethernetConnected = false;
	
	
	
	/**
	 * These bit values are ORed together by updateNetworkConnectivityStatus to form the status
	 * that is passed to native code and returned to the caller.
	 */
	private static final int kNetworkWifiConnectedFlag = 0x01;
	private static final int kNetworkCellularConnectedFlag = 0x02;
	private static final int kNetworkEthernetConnectedFlag = 0x04;
	
	private static final boolean m_forceAmazonStoreIdentity = false;

	private static final String kAmazonStorePackageIdentifierKey = "AmazonInstallerName";
	private static final String kAmazonStorePackageIdentifierDefault = "com.amazon.venezia";
	/**
	 * This relative path is appended to the internal files directory to test for a marker file in
	 * getExternalAppStorageDirectory.
	 */
	private static final String kInternalFilePresentCheckFilepath = "/DeviceFileCache/amp.bin";
	
	// *** MEMBER FUNCTIONS ***
	
	public brAndroidResources(BedrockInterface parent) {
		m_parent = parent;
	}
	
	/**
	 * The native keyword means this is implemented in native code through JNI. It is called only
	 * when updateNetworkConnectivityStatus sees a connection state change.
	 */
	private static native void delegateNetworkConnectionStatusChanged(int networkConnectionStatus);
	
	public int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public String getAppCacheDirectory() {
		// The external cache directory is null when shared storage is not available, so the
		// internal cache directory is used instead.
		File cacheDir = m_parent.getM_applicationContext().getExternalCacheDir();
		if(cacheDir == null) {
			cacheDir = m_parent.getM_applicationContext().getCacheDir();
		}
		String cacheDirectoryString = cacheDir.getPath();
        Log.i("BedrockInterface", "getAppCacheDirectory called, returning: " + cacheDirectoryString);
		return cacheDirectoryString;
	}
	
	public String getAppTempStorageDirectory() {
		// This resolves exactly like getAppCacheDirectory, so temp storage and cache share one
		// directory.
		File cacheDir = m_parent.getM_applicationContext().getExternalCacheDir();
		if(cacheDir == null) {
			cacheDir = m_parent.getM_applicationContext().getCacheDir();
		}
		String tempStorageDirectory = cacheDir.getPath();
        Log.i("BedrockInterface", "getAppTempStorageDirectory called, returning: " + tempStorageDirectory);
		return tempStorageDirectory;
	}

	// Application Installed Check //

	public int getApplicationInstalled(String applicationId) {
		PackageManager pm = m_parent.getM_applicationContext().getPackageManager();
		boolean app_installed = false;
		try {
		    // getPackageInfo throws NameNotFoundException for a package that is not installed, so
		    // reaching the next line means the package is present. The result is returned as 1 or
		    // 0.
		    pm.getPackageInfo(applicationId, PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		    app_installed = false;
		}
		if(app_installed) {
			return 1;
		} else {
			return 0;
		}
	}
	
	// Device Metrics //
	
	public String getBrandName() {
		return android.os.Build.BRAND;
	}
		
	// Device Specific Identification Methods //
	
	public String getBuildId() {
		return android.os.Build.DISPLAY;
	}
	
	public String getDeviceBoardName() {
		return android.os.Build.BOARD;
	}

	
	// Device Specific Identification Methods //
		
	public String getDeviceCellularCarrierName() {
		String carrierName = "";
		// The carrier name stays an empty string when the device offers no telephony service.
		TelephonyManager telephonyManager = ((TelephonyManager) m_parent.getM_applicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		if(telephonyManager != null){
			carrierName = telephonyManager.getNetworkOperatorName();
		}
		return carrierName;
	}

	public long getDeviceFreeSpace(String path) {
		StatFs localStatFs = new StatFs(path);
		// Both values are widened to long before multiplying so large volumes do not overflow int.
		// For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is above the int
		// maximum.
		return (long) localStatFs.getAvailableBlocks() * localStatFs.getBlockSize();
	}
	
	public String getDeviceName() {
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}
	
	public String getDisplayMetricsString() {
		String rString;
		DisplayMetrics metrics;
		int height, width;
		width = 0;
		height = 0;
		int densityDPI = 0;
		rString = "";
		Display disp = null;
		metrics = new DisplayMetrics();
		
		disp = m_parent.getM_applicationActivity().getWindowManager().getDefaultDisplay();

		if(disp != null)
		{
			disp.getMetrics(metrics);

			if(metrics != null)
			{
				width = metrics.widthPixels;
				height = metrics.heightPixels;
				densityDPI = metrics.densityDpi;
				
				// The string stays empty when no display is available. For example, 1080, 1920 and
				// 480 give "width : 1080 px, height : 1920 px, density : 480 dpi".
				rString =	"width : " + Integer.toString(width) + " px, " +
						"height : " + Integer.toString(height) + " px, " +
						"density : " + Integer.toString(densityDPI) + " dpi";
			}
		}
		
		return rString;
	}

	public String getExternalAppStorageDirectory() {
		File internalFilesDir = m_parent.getM_applicationContext().getFilesDir();
		// The marker file under the internal files directory decides the location. If the file
		// exists, internal storage is used even when external storage is present.
		String internalAmpBinFilepath = internalFilesDir.getPath() + kInternalFilePresentCheckFilepath;
        File ampBinFile = new File(internalAmpBinFilepath);
		String storageDirectory = "";

		if(ampBinFile.exists()) {
			storageDirectory =  internalFilesDir.getPath();
		}
		else {
			// getExternalFilesDir returns null when shared storage is unmounted, and the internal
			// files directory is then used as the fallback.
			File filesDir = m_parent.getM_applicationContext().getExternalFilesDir(null);
			if(filesDir != null) {
				storageDirectory = filesDir.getPath();
			} else {
				storageDirectory = internalFilesDir.getPath();
			}
		}
        Log.i("BedrockInterface", "getExternalAppStorageDirectory called, returning: " + storageDirectory);
		return storageDirectory;
	}
	
	// Hardware Device Support Methods //
	/// HARDWARE CAPABILITY DETECTION ///
	public int getHardwareDeviceLevel() {
		// SDK versions map to levels as follows: below 11 (including 10) gives 1, 11 to 13 gives
		// 2, and 14 and above gives 3.
		int hwDeviceLevel = 1;
		if(Build.VERSION.SDK_INT < 10) {
			hwDeviceLevel = 1;
		} else {
			hwDeviceLevel = 1;
			
			if((Build.VERSION.SDK_INT >= 11 &&
							Build.VERSION.SDK_INT <= 13)) {
				hwDeviceLevel = 2;
			}
			
			if(Build.VERSION.SDK_INT >= 14)
			{
				hwDeviceLevel = 3;
			}
		}
		return hwDeviceLevel;
	}
	
	public String getInstallerPackageName() {
		String installerPackageName = null;
		
		PackageManager pm = m_parent.getM_applicationContext().getPackageManager();
		// The result can be null when no installer is recorded for this package, for example for
		// an app side-loaded with adb.
		installerPackageName = pm.getInstallerPackageName(m_parent.getM_applicationContext().
				getPackageName());
		return installerPackageName;
	}
	
	public String getLanguageSetting() {
		
		String languageString = "";
		
        final Locale locale = Locale.getDefault();
        languageString = locale.getLanguage();
        final String country = locale.getCountry();
        final String variant = locale.getVariant();
        // Country takes priority over variant. For example, en with country US gives en-US. A
        // locale with no country but with a variant appends the variant instead, and a bare
        // language such as fr is returned alone.
        if (!country.isEmpty()) {
            languageString += "-" + country;
        } else if (!variant.isEmpty()) {
        	languageString += "-" + variant;
        }
        
        return languageString;
	}
	
	public String getRawDeviceString() {
		return android.os.Build.DEVICE;
	}
		
	// Network Status Retrieval //
	
	public String getWifiIPAddress() {
		WifiManager wm = (WifiManager) m_parent.getM_applicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		String ipString = String.format(
		          "%d.%d.%d.%d",
		          (ip & 0xff),
		          (ip >> 8 & 0xff),
		          (ip >> 16 & 0xff),
		          (ip >> 24 & 0xff));
		return ipString;
	}
	
	public String getWifiMacAddress() {
		
		String macString = null;
		WifiManager wm = (WifiManager) m_parent.getM_applicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wm != null) {
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if(wifiInfo != null)
			{
				macString = wifiInfo.getMacAddress();
			} else {
				Log.i("BedrockInterface", "null wifi connection info");
			}
		}
		else {
			Log.i("BedrockInterface", "null wifi manager");
		}
		
		// A missing manager, missing connection info, or null address all fall back to a fixed
		// placeholder string, so callers never receive null.
		if(macString == null) {
			macString = "02:00:00:00:00:00";
			Log.i("BedrockInterface", "Wifi Mac address is null: forcing to " + macString);
		} else {
			Log.i("BedrockInterface", "Wifi Mac address is: " + macString);
		}

		return macString;
	}

	
	
	/// NETWORK CAPABILITY DETECTION ///
	public int updateNetworkConnectivityStatus() {

		ConnectivityManager cm =
				(ConnectivityManager)m_parent.getM_applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean cellularConnected = false;
		boolean wifiConnected = false; 
		boolean ethernetConnected = false;
		
		// Each network is matched by type name, ignoring case. Any connected entry of a given type
		// marks that type as connected.
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {

			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					cellularConnected = true;

			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					wifiConnected = true;

			if (ni.getTypeName().equalsIgnoreCase("ETHERNET"))
				if (ni.isConnected())
					ethernetConnected = true;
		}
		// Each stored state is compared with the fresh scan and then overwritten, so a change is
		// reported once and a later call with the same state reports nothing. Because the stored
		// states start false, a first call with no connection also reports nothing.
		boolean changed = false;
		if(wifiConnected != m_wifiConnected) {
			changed = true;
			
			Log.d("BedrockInterface", "updateNetworkConnectivityStatus wifiConnected changed to " + wifiConnected);
			m_wifiConnected = wifiConnected;
		}
		
		if(cellularConnected != m_cellularConnected) {
			changed = true;
			
			Log.d("BedrockInterface", "updateNetworkConnectivityStatus cellularConnected changed to " + cellularConnected);
			m_cellularConnected = cellularConnected;
		}
		
		if(ethernetConnected != m_ethernetConnected) {
			changed = true;
			Log.d("BedrockInterface", "updateNetworkConnectivityStatus ethernetConnected changed to " + ethernetConnected);
			m_ethernetConnected = ethernetConnected;
		}
		
		// The flags are built from the stored state, which now equals the fresh scan. Each network
		// has its own bit: wifi alone gives 1, cellular alone 2 and ethernet alone 4.
		int currentNetworkFlags = 0;
		if(m_wifiConnected == true) {
			currentNetworkFlags |= kNetworkWifiConnectedFlag;
		}
		if(m_cellularConnected == true) {
			currentNetworkFlags |= kNetworkCellularConnectedFlag;
		}
		if(m_ethernetConnected == true) {
			currentNetworkFlags |= kNetworkEthernetConnectedFlag;
		}
		
		// The native callback fires only on a change, while the flag value is returned on every
		// call.
		if(changed) {
			brAndroidResources.delegateNetworkConnectionStatusChanged(currentNetworkFlags);
		}
		return currentNetworkFlags;
    }

} // End brAndroidResources
