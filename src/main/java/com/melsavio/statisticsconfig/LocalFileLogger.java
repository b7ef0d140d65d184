/*
 * Batched logger that appends each flushed batch to the default stats file through one
 * FileAccessor, skipping empty batches.
 */
package com.melsavio.statisticsconfig;

import android.content.Context;
import android.text.TextUtils;

public class LocalFileLogger extends AbstractStatsLogger {

    private final FileAccessor mWriter;

    public LocalFileLogger(Context context) {
        super(context);
        mWriter = new FileAccessor(context);
    }

    @Override
    void storeStatisticsData(String data) {
        if (!TextUtils.isEmpty(data)) {
            mWriter.write(data);
        }
    }
}
