/*
 * The client's side of the downloader: starts the download service when one is needed, and makes
 * the stub that binds to it and turns its messages into IDownloaderClient callbacks.
 */
package com.torvozo.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.torvozo.downloader.impl.DownloadsDB;

public class DownloaderClientMarshaller {
    /**
     * Returned by startDownloadServiceIfRequired: the download is finished, or the service has
     * just been started.
     */
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    /**
     * The extra key for the notification's PendingIntent; DownloaderService reads it in
     * onStartCommand and passes it to its retry alarm under the same key.
     */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /**
     * Message numbers the service sends to the stub's Messenger; the handler below switches on
     * them, so both sides must agree.
     */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final int MSG_ONUNZIPPROGRESS = 12;

    /**
     * The pending intent opens the client again from the service's notification.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        return startIfRequired(context, intent);
    }

    /**
     * Started from the service's alarm: its intent already carries the pending intent.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        // putExtras copies every extra of the alarm's intent, including the PendingIntent stored
        // under EXTRA_PENDING_INTENT.
        intent.putExtras(notificationClient);
        return startIfRequired(context, intent);
    }

    private static int startIfRequired(Context context, Intent intent) throws NameNotFoundException {
        // The returned info is not used; the call only throws NameNotFoundException when the
        // package cannot be found.
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // DownloadsDB holds the last state the service set. Only STATE_COMPLETED skips the start;
        // any other value, including 0 when no state was ever stored and STATE_UNZIP_COMPLETED,
        // starts the service.
        if (DownloadsDB.getDB(context).getStatus() == IDownloaderClient.STATE_COMPLETED) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        // Each stub has its own bound flag, Messenger and connection, so a client should keep and
        // reuse the one it creates.
        return new IStub() {
            // Pairs connect with disconnect: a second connect does not bind twice, and disconnect
            // without a bind does nothing.
            private boolean mBound;

            // The Handler runs on the main looper, so every client callback runs on the UI thread.
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            // arg1 carries the new state; the progress messages carry a Bundle
                            // that DownloadProgressInfo reads.
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            client.onDownloadProgress(new DownloadProgressInfo(msg.getData()));
                            break;
                        case MSG_ONUNZIPPROGRESS:
                            client.onUnzipProgress(new DownloadProgressInfo(msg.getData()));
                            break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The service's binder is wrapped in a Messenger, which the client can pass to
                    // DownloaderServiceMarshaller.CreateProxy.
                    client.onServiceConnected(new Messenger(service));
                }

                // Nothing happens when the service goes away; mBound stays true, so disconnect
                // still unbinds.
                public void onServiceDisconnected(ComponentName className) {
                }
            };

            // The client hands this Messenger to the service through onClientUpdated, so the
            // service's reports reach the handler above.
            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                if (!mBound) {
                    // BIND_AUTO_CREATE creates the service if needed; when bindService returns
                    // false, mBound stays false and a later connect tries again.
                    mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
