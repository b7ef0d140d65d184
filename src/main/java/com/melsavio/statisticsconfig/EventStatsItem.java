/*
 * Fills a statistics record with an event's category, action, label and value under the short keys
 * e_c, e_a, e_l and e_v.
 */
package com.melsavio.statisticsconfig;

import android.util.Log;

/**
 * An event: category, action, label and value.
 */
public class EventStatsItem extends AbstractStatsDataItem {
    private static final String TAG = "CZStatisticsManager";

    public EventStatsItem(String category, String action, String label, float value) {
        super();
        try {
            put("e_c", category);
            put("e_a", action);
            put("e_l", label);
            put("e_v", value);
        } catch (Exception e) {
            Log.e(TAG, "Error filling data to stats data item:", e);
        }
    }
}
