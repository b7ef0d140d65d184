/*
 * Buffers statistics events in memory and flushes them in batches on a shared background looper.
 * logEvent builds an item through the overridable createEventDataItem and appends it to the list
 * under the list's lock. It then schedules message 1: immediately once 100 items are pending,
 * otherwise ten seconds after the first pending item. The handler swaps out the list under the
 * same lock. Outside the lock, it joins each item's JSON text with a trailing comma and hands the
 * string to the subclass's storeStatisticsData.
 */
package com.melsavio.statisticsconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melsavio.updateconfig.BackgroundThread;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractStatsLogger implements IStatsLogger {

    protected Context mAppContext = null;
    private ArrayList<IStatsDataItem> mStatsDataItemList = new ArrayList<IStatsDataItem>();

    private Handler mHandler =
            new Handler(BackgroundThread.get().getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        ArrayList<IStatsDataItem> pendingItems = null;
                        synchronized (mStatsDataItemList) {
                            if (mStatsDataItemList.size() > 0) {
                                // Copying and then clearing under the lock lets new events
                                // accumulate while doCommit writes, without holding the lock
                                // during storage.
                                pendingItems = new ArrayList<IStatsDataItem>(mStatsDataItemList);
                                mStatsDataItemList.clear();
                            }
                        }
                        if(pendingItems != null) {
                            doCommit(pendingItems);
                        }
                    }
                }
            };

    AbstractStatsLogger(Context context) {
        mAppContext = context.getApplicationContext();
    }

    @Override
    public void logEvent(String category, String action, String label, float value) {
        synchronized (mStatsDataItemList) {
            mStatsDataItemList.add(createEventDataItem(category, action, label, value));
            checkNeedToCommit();
        }
    }

    protected EventStatsItem createEventDataItem(String category, String action, String label, float value){
        return new EventStatsItem(category, action, label, value);
    }

    private void checkNeedToCommit() {
        synchronized (mStatsDataItemList) {
            int cnt = mStatsDataItemList.size();
            // At 100 items any delayed flush is replaced by an immediate one. Below that, an
            // already queued message is left alone, so later events do not restart the ten-second
            // window.
            if (cnt >= 100) { // if exceed 100
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessage(1);
            } else if (cnt > 0 && !mHandler.hasMessages(1)) {
                mHandler.sendEmptyMessageDelayed(1, 1000 * 10);
            }
        }
    }

    private void doCommit(ArrayList<IStatsDataItem> values) {
        if (values != null && values.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<IStatsDataItem> it = values.iterator();
            while (it.hasNext()) {
                IStatsDataItem value = it.next();
                sb.append(value.toString()).append(',');
            }
            storeStatisticsData(sb.toString());
        }
    }

    abstract void storeStatisticsData(String data);

}
