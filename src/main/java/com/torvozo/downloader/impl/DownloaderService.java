/*
 * The download service. Before it fetches anything it asks the licensing server whether this app
 * is licensed; the server's answer gives the files to fetch, so a refusal ends the download with
 * STATE_FAILED_UNLICENSED. Without Wi-Fi it waits for the client's permission to use the mobile
 * network, and its alarm receiver starts it again later. Clients bind to it through
 * DownloaderClientMarshaller and talk to it through DownloaderServiceMarshaller's proxy.
 */
package com.torvozo.downloader.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.facebook.android.R;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.torvozo.downloader.DownloaderClientMarshaller;
import com.torvozo.downloader.DownloaderServiceMarshaller;
import com.torvozo.downloader.Helpers;
import com.torvozo.downloader.IDownloaderClient;
import com.torvozo.downloader.IDownloaderService;

public abstract class DownloaderService extends Service {
    /**
     * One minute: the wait before the alarm receiver starts the service again after a paused
     * start.
     */
    private static final long RETRY_ALARM_MILLISECONDS = 60 * 1000;

    /**
     * Null until a client sends MSG_REQUEST_CLIENT_UPDATE; until then setState only updates the
     * database and the notification.
     */
    private Messenger mClient;
    /**
     * Comes from the start intent; it opens the client when the notification is tapped and is
     * passed on to the retry alarm.
     */
    private PendingIntent mPendingIntent;
    /**
     * Only the FLAGS_DOWNLOAD_OVER_CELLULAR bit is checked. The flags live only in this field, so
     * a newly created service starts with 0.
     */
    private int mFlags;
    private int mState = IDownloaderClient.STATE_IDLE;

    /**
     * Requests are handled one at a time on the main thread.
     */
    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    // Continue runs the whole check again, including the network test and the
                    // license check.
                    startDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // Replaces all flags; they take effect at the next startDownload.
                    mFlags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.replyTo;
                    // Sending the current state again brings a newly registered client up to date
                    // at once.
                    setState(mState);
                    break;
            }
        }
    });

    /**
     * The subclass supplies the licensing key, the salt and the alarm receiver's class name.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind and receive this Messenger's binder, which the stub in
        // DownloaderClientMarshaller wraps.
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the extra keeps the PendingIntent from an earlier start.
        if (intent != null && intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
            mPendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        }
        // Every start command begins a new check, even if one is already running.
        startDownload();
        // If the process is killed, the system does not restart the service on its own; the retry
        // alarm does.
        return START_NOT_STICKY;
    }

    private void startDownload() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network at all; the Wi-Fi state name is used for this case too.
        if (network == null || !network.isConnected()) {
            scheduleAlarm();
            setState(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
            return;
        }
        // A mobile network without the cellular flag waits; any other connected network type goes
        // on to the license check.
        if (network.getType() == ConnectivityManager.TYPE_MOBILE
                && (mFlags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            scheduleAlarm();
            setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return;
        }
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // The Google Play licensing check answers asynchronously through one of the three
        // callbacks below.
        new LicenseChecker(this, getSALT(), getPublicKey()).checkAccess(new LicenseCheckerCallback() {
            public void allow(int reason) {
                // With the license granted, the state moves to STATE_CONNECTING; no further state
                // is set here.
                setState(IDownloaderClient.STATE_CONNECTING);
            }

            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            public void applicationError(int errorCode) {
                // A licensing error is reported as a failure to fetch the URL, not as a refusal.
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }
        });
    }

    /**
     * Has the alarm receiver start this service again, with the same notification intent.
     */
    private void scheduleAlarm() {
        // The receiver is named explicitly by the class name the subclass gives.
        Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
        alarm.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, mPendingIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, and set with the same operation replaces the earlier alarm, so at most one retry
        // is pending.
        PendingIntent operation = PendingIntent.getBroadcast(this, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + RETRY_ALARM_MILLISECONDS, operation);
    }

    /**
     * Keeps the state, shows it in the notification and sends it to the connected client.
     */
    private void setState(int state) {
        mState = state;
        // Stored so that startIfRequired can tell a finished download from one still to do.
        DownloadsDB.getDB(this).updateStatus(state);
        // The notification id is R.string.app_name, so each new state replaces the same
        // notification; with no PendingIntent yet, tapping it does nothing.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(state)))
                .setContentIntent(mPendingIntent).build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notification);
        if (mClient != null) {
            try {
                // arg1 carries the state, as the stub's handler expects.
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                // A dead client's error is only printed; mClient is kept until a new client
                // registers.
                e.printStackTrace();
            }
        }
    }
}
