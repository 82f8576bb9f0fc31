/*
 * Supplies the downloader service with its alarm receiver class name, fixed salt bytes and a
 * licensing public key, the key rebuilt from the application's manifest meta-data on each request.
 */
package com.alrono.Ignition;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.torvozo.downloader.impl.DownloaderService;

public class AndroidDownloaderService extends DownloaderService {

    public static final byte[] SALT = new byte[] { 0, 1, 2, 3, 4,
        5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
        18, 19 };

    /**
     * Reads this package's meta-data and concatenates five license string entries in the order 1,
     * 2, 4, 3, 0. If the package lookup fails or no meta-data bundle exists, the initial value is
     * returned unchanged.
     */
    public static String buildPublicKey(Context ctx) {
        String key = "";
        Bundle bundle = null;
        ApplicationInfo ai = null;
        
        try {
            ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ALCHEMY", e);
        }
        if(ai != null) {
            bundle = ai.metaData;
            if(bundle != null) {
                key = bundle.getString("com.alrono.Ignition.LicenseString1");
                key = key + bundle.getString("com.alrono.Ignition.LicenseString2");
                key = key + bundle.getString("com.alrono.Ignition.LicenseString4");
                key = key + bundle.getString("com.alrono.Ignition.LicenseString3");
                key = key + bundle.getString("com.alrono.Ignition.LicenseString0");
            }
        }
        return key;
    }
    
    /**
     * Names AndroidDownloaderAlarmReceiver, whose onReceive restarts this service through the
     * library when needed.
     */
    @Override
    public String getAlarmReceiverClassName() {
    	return AndroidDownloaderAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
    	return buildPublicKey(this.getApplicationContext());
    }

    @Override
    public byte[] getSALT() {
    	return SALT;
    }

}
