/*
 * Chooses and hands out a statistics logger based on a preference code and on whether the system
 * statistics content provider is installed. Each logger kind is created lazily once and shared
 * process-wide through double-checked locking on a common lock with volatile fields. Preference 1
 * uses the provider only when it is installed and reports a positive version, otherwise the local
 * file. Preference 2 requires the provider, and preference 3 always uses the file.
 */
package com.melsavio.statisticsconfig;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class StatisticsManager {

    private static StatisticsManager sInstance = null;
    private static Object sLock = new Object();
    private static volatile SystemProviderLogger sSPLogger = null;
    private static volatile LocalFileLogger sLFLogger = null;

    /**
     * Returns the version from the first column of the first row. It gives 0 when the query yields
     * no cursor or a non-positive value, and -1 when any exception is thrown, such as reading from
     * an empty cursor.
     */
    private static int getSystemProviderVersion(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.melsavio.provider.statistics/get_version");
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return 0;
            }
            int ver;
            try {
                cursor.moveToFirst();
                ver = cursor.getInt(0);
            } finally {
                cursor.close();
            }
            return ver>0?ver:0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean isSystemProviderAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName cn = new ComponentName("com.melsavio.provider.statistics", "com.melsavio.provider.statistics.CZStatisticsProvider");
        ProviderInfo info = null;
        boolean available = false;
        try {
            // Only the provider's presence is tested here; a missing provider throws
            // NameNotFoundException and leaves available false.
            info = packageManager.getProviderInfo(cn, 0);
            available = (info!=null);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return available;
    }

    public static IStatsLogger getStatsLogger(Context context, int preference) {
        // Out-of-range codes, e.g. 0 or 7, are treated as 1.
        if (preference<1 || preference>3) {
            preference = 1;
        }
        switch (preference) {
            case 1: // if exists system provider, then use system provider
                if (isSystemProviderAvailable(context)&&getSystemProviderVersion(context)>0) {
                    return initSPLogger(context);
                } else {
                    return initLFLogger(context);
                }
            case 2: // only use system provider
                // Unlike case 1, the provider version is not checked here.
                if (isSystemProviderAvailable(context)) {
                    return initSPLogger(context);
                } else {
                    return null;
                }
            case 3: // only use local file
                return initLFLogger(context);
        }
        return null;
    }

    private static IStatsLogger initLFLogger(Context context) {
        if (sLFLogger == null) {
            synchronized (sLock) {
                if (sLFLogger == null) {
                    sLFLogger = new LocalFileLogger(context);
                }
            }
        }
        return sLFLogger;
    }

    private static IStatsLogger initSPLogger(Context context) {
        if (sSPLogger == null) {
            synchronized (sLock) {
                if (sSPLogger == null) {
                    sSPLogger = new SystemProviderLogger(context);
                }
            }
        }
        return sSPLogger;
    }

}
