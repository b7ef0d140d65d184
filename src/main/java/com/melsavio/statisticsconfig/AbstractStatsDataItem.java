/*
 * Base for statistics records that are themselves JSON objects, each stamped at construction with
 * a "ts" field.
 */
package com.melsavio.statisticsconfig;

import android.util.Log;

import org.json.JSONObject;

public abstract class AbstractStatsDataItem extends JSONObject implements IStatsDataItem {
    private static final String TAG = "CZStatisticsManager";

    public AbstractStatsDataItem() {
        super();

        // fill time
        try {
            // The time is stored as a string of whole epoch seconds, e.g. 12345 ms becomes "12".
            put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        }catch (Exception e) {
            Log.e(TAG, "Error filling data to stats data item:", e);
        }
    }
}
