/*
 * The patch files named in the patch_data_list string, separated by commas; blanks around a name
 * and empty entries are dropped.
 */
package com.torvozo.downloader;

import java.util.ArrayList;

public class PatchList {
    private final ArrayList<String> _entries = new ArrayList<String>();

    public PatchList(String patchDataList) {
        for (String entry : patchDataList.split(",")) {
            if (!entry.trim().isEmpty()) {
                _entries.add(entry.trim());
            }
        }
    }

    public int getPatchEntryCount() {
        return _entries.size();
    }

    public String getPatchEntryFileName(int index) {
        return _entries.get(index);
    }
}
