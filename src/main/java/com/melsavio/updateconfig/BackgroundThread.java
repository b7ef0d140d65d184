/*
 * Lazily creates and starts one process-wide HandlerThread, so every caller posts work to the same
 * looper.
 */
package com.melsavio.updateconfig;

import android.os.HandlerThread;

/**
 * One started background thread with a looper, shared by all its users.
 */
public final class BackgroundThread extends HandlerThread {
    private static BackgroundThread sInstance;

    private BackgroundThread() {
        super("BackgroundThread");
    }

    /**
     * Synchronized so two first callers cannot both create a thread; the thread is already started
     * when any caller receives it.
     */
    public static synchronized BackgroundThread get() {
        if (sInstance == null) {
            sInstance = new BackgroundThread();
            sInstance.start();
        }
        return sInstance;
    }
}
