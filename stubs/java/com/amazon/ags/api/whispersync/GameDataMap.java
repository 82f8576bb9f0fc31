/*
 * Stand-in for Amazon GameCircle: the game's Whispersync data, one developer string per key,
 * kept in this process.
 */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import java.util.HashMap;

public class GameDataMap {
    final HashMap<String, SyncableDeveloperString> strings = new HashMap<String, SyncableDeveloperString>();

    public SyncableDeveloperString getDeveloperString(String key) {
        SyncableDeveloperString string = strings.get(key);
        if (string == null) {
            string = new SyncableDeveloperString();
            strings.put(key, string);
        }
        return string;
    }
}
