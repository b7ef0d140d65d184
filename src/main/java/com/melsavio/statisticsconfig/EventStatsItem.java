package com.melsavio.statisticsconfig;

import android.util.Log;

/**
 * An event: category, action, label and value.
 */
public class EventStatsItem extends AbstractStatsDataItem {
    private static final String TAG = "CZStatisticsManager";

    public EventStatsItem(String c, String a, String l, float v) {
        super();
        try {
            put("e_c", c);
            put("e_a", a);
            put("e_l", l);
            put("e_v", v);
        } catch (Exception e) {
            Log.e(TAG, "Error filling data to stats data item:", e);
        }
    }
}
