/*
 * Stand-in for the ROM's statistics provider app (authority com.melsavio.provider.statistics),
 * which the host installs and registers. get_version answers its version; add_stats keeps each
 * batch it is given, in memory, and a query on add_stats lists them.
 */
package com.melsavio.provider.statistics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CZStatisticsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.melsavio.provider.statistics";
    static final int VERSION = 1;

    private final List<String> mBatches = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if ("get_version".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"version"});
            cursor.addRow(new Object[] {VERSION});
            return cursor;
        }
        if ("add_stats".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"data"});
            for (String batch : mBatches) {
                cursor.addRow(new Object[] {batch});
            }
            return cursor;
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!"add_stats".equals(uri.getLastPathSegment()) || values.getAsString("data") == null) {
            return null;
        }
        mBatches.add(values.getAsString("data"));
        return Uri.withAppendedPath(uri, String.valueOf(mBatches.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
