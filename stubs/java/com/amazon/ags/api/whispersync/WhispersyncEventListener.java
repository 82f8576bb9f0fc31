/*
 * Stand-in for Amazon GameCircle: what Whispersync tells the game about its synchronizations.
 */
package com.amazon.ags.api.whispersync;

public abstract class WhispersyncEventListener {
    public void onAlreadySynchronized() {
    }

    public void onDataUploadedToCloud() {
    }

    public void onDiskWriteComplete() {
    }

    public void onFirstSynchronize() {
    }

    public void onNewCloudData() {
    }

    public void onSyncFailed(FailReason reason) {
    }

    public void onThrottled() {
    }
}
