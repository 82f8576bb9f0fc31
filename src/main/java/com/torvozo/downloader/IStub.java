/*
 * The client's end of the link to the download service, made by DownloaderClientMarshaller.
 */
package com.torvozo.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
