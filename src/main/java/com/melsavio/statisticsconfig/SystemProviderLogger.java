/*
 * Batched logger that sends each flushed batch to the system statistics content provider as a
 * single insert. Before that, each event is tagged with an "sid" value read from a system property
 * when one is set.
 */
package com.melsavio.statisticsconfig;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.utils.basic.ReflectionUtils;

public class SystemProviderLogger  extends AbstractStatsLogger {

    public SystemProviderLogger(Context context) {
        super(context);
    }

    @Override
    protected EventStatsItem createEventDataItem(String category, String action, String label, float value) {
        EventStatsItem item = super.createEventDataItem(category, action, label, value);
        addSidToStatsDataItem(item);
        return item;
    }

    private void addSidToStatsDataItem(AbstractStatsDataItem item) {
        try {
            // SystemProperties is reached by reflection. Any failure, or an empty value, leaves
            // the item without sid and is otherwise ignored.
            String guid = (String) ReflectionUtils.invokeStaticMethod("android.os.SystemProperties",
                    "get", new Object[]{"persist.sys.phoenix.sid"});
            if (!TextUtils.isEmpty(guid)) {
                item.put("sid", guid);
            }
        } catch (Exception e) {
        }
    }

    @Override
    void storeStatisticsData(String data) {
        if (!TextUtils.isEmpty(data)) {
            ContentResolver resolver = mAppContext.getContentResolver();
            Uri uri = Uri.parse("content://com.melsavio.provider.statistics/add_stats");
            ContentValues cv = new ContentValues();
            // The whole batch text goes into one "data" column of the insert to the add_stats
            // path.
            cv.put("data", data);
            resolver.insert(uri, cv);
        }
    }
}
