package com.telledex.utils;

import android.os.SystemClock;
import android.util.Log;

/**
 * Measures running time across pauses: start, pause, start again, read the total.
 */
public class Stopwatch {
    private static final String TAG = "Stopwatch";

    private final String mName;
    private long mElapsed;
    private long mStartedAt = -1;

    private Stopwatch(String name) {
        mName = name;
    }

    public static Stopwatch getNewStopWatch(String name) {
        return new Stopwatch(name);
    }

    /**
     * Does nothing while already running.
     */
    public synchronized void start() {
        if (mStartedAt < 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void pause() {
        if (mStartedAt >= 0) {
            mElapsed += SystemClock.elapsedRealtime() - mStartedAt;
            mStartedAt = -1;
        }
    }

    /**
     * Milliseconds run so far, counting the current run.
     */
    public synchronized long getElapsedTime() {
        long elapsed = mElapsed;
        if (mStartedAt >= 0) {
            elapsed += SystemClock.elapsedRealtime() - mStartedAt;
        }
        return elapsed;
    }

    public synchronized void destory() {
        Log.d(TAG, mName + " destroyed after " + getElapsedTime() + "ms");
        mElapsed = 0;
        mStartedAt = -1;
    }
}
