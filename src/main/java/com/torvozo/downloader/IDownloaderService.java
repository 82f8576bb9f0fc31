/*
 * What a client may ask of the download service, through the proxy that
 * DownloaderServiceMarshaller.CreateProxy makes.
 */
package com.torvozo.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /**
     * Hands the service the Messenger that its state and progress reports go to.
     */
    void onClientUpdated(Messenger clientMessenger);
}
