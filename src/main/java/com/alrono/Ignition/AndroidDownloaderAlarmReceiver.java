/*
 * On an alarm broadcast, asks the downloader library to start AndroidDownloaderService if it
 * judges a download is needed; a package-lookup failure is only printed.
 */
package com.alrono.Ignition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torvozo.downloader.DownloaderClientMarshaller;

public class AndroidDownloaderAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					intent, AndroidDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
