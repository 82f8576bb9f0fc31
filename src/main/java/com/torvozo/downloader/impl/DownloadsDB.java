/*
 * The download's state kept in SQLite, so that it outlives the service and the activity.
 */
package com.torvozo.downloader.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadsDB extends SQLiteOpenHelper {
    /**
     * One helper for the application context; getDB makes a new one when the context differs.
     */
    private static DownloadsDB sInstance;
    private final Context mContext;

    public static synchronized DownloadsDB getDB(Context context) {
        // Comparing against the application context lets activities and the service share the same
        // helper.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DownloadsDB(context.getApplicationContext());
        }
        return sInstance;
    }

    private DownloadsDB(Context context) {
        // Version 1 with an empty onUpgrade: the schema has never changed.
        super(context, "DownloadsDB", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE MetadataColumns (_id INTEGER PRIMARY KEY, DownloadStatus INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean updateStatus(int status) {
        ContentValues values = new ContentValues();
        // replace inserts or overwrites the row with _id 0, so the table holds at most one row,
        // the current state.
        values.put("_id", 0);
        values.put("DownloadStatus", status);
        // False only when the write fails, which replace reports as -1.
        return getWritableDatabase().replace("MetadataColumns", null, values) != -1;
    }

    public int getStatus() {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT DownloadStatus FROM MetadataColumns WHERE _id = ?", new String[] { "0" });
        try {
            // Before any state is stored there is no row, and 0 is returned; 0 is no
            // IDownloaderClient state, so startIfRequired starts the service.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
