/*
 * Stand-in for Amazon GameCircle's Whispersync: the cloud is this process, so synchronize uploads
 * every local value as the cloud value and reports the upload.
 */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

public class WhispersyncClient {
    private final GameDataMap gameData = new GameDataMap();
    private WhispersyncEventListener listener;

    public GameDataMap getGameData() {
        return gameData;
    }

    public void setWhispersyncEventListener(WhispersyncEventListener whispersyncEventListener) {
        listener = whispersyncEventListener;
    }

    public void synchronize() {
        for (SyncableDeveloperString string : gameData.strings.values()) {
            string.upload();
        }
        if (listener != null) {
            listener.onDataUploadedToCloud();
        }
    }
}
