/*
 * The service's side of the downloader: the proxy that sends a client's requests to the service's
 * Messenger, with the message numbers the service answers.
 */
package com.torvozo.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    /**
     * The numbers DownloaderService's handler switches on; they must match its cases.
     */
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    /**
     * The proxy only sends messages; no call waits for an answer from the service.
     */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, int arg1, Messenger replyTo) {
                // arg1 carries the flags for MSG_SET_DOWNLOAD_FLAGS and 0 for the other requests.
                Message msg = Message.obtain(null, what, arg1, 0);
                // replyTo is set only by onClientUpdated; the service keeps it as the Messenger
                // for its reports.
                msg.replyTo = replyTo;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    // If the service has died, the RemoteException is printed and the caller is
                    // not told.
                    e.printStackTrace();
                }
            }

            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }
}
