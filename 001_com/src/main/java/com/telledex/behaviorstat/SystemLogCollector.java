/*
 * Reads the system log on a background thread and passes each new entry, copied into a LogData, to
 * the listener given to initialize(). startLog() starts a thread if none exists. stopLog() and
 * destory() clear mThread under the collector's monitor, and the thread ends at its next loop
 * check once it is no longer the current one. On an open or read failure the thread starts a
 * replacement, and after RETRY_MAX failures the next thread sleeps RETRY_SLEEP ms first.
 */
package com.telledex.behaviorstat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.landerel.behaviorstat.core.LogData;
import com.landerel.loghooker.LogRow;
import com.landerel.loghooker.SystemLog;

public class SystemLogCollector implements LogCollector {

    private class MyThread extends Thread {

        private int mMfd;

        MyThread() {
            super(TAG);
        }

        boolean isRunning() {
            // Both conditions are needed. After stopLog() and then startLog(), mRun is true again,
            // yet a thread that has been replaced sees mThread != this and ends.
            return (mRun && mThread == this);
        }

        void handleError(String error) {
            Log.d(TAG, "log thread error, " + error);
            // A failed open leaves a negative descriptor, so only an opened log is closed.
            if (mMfd >= 0) {
                mSystemLog.closeLog(mMfd);
            }
            ++mRetry;
            synchronized (SystemLogCollector.this) {
                // A replacement starts only while this thread is still current, so a stop during
                // the failure ends the chain.
                if (isRunning()) {
                    mThread = new MyThread();
                    mThread.start();
                }
            }
        }

        void onLog(LogRow src) {
            // A new LogData per entry, because tmpLog is reused for every read.
            LogData dst = new LogData();
            dst.time = src.time;
            dst.pid = src.pid;
            dst.tid = src.tid;
            dst.logId = src.logId;
            dst.priority = src.priority;
            dst.tag = src.tag;
            dst.text = src.text;
            mListener.onLog(dst);
        }

        @Override
        public final void run() {
            if (!isRunning()) {
                return;
            }

            Log.d(TAG, "log thread start");

            // mRetry counts failures since the last reset, not consecutive ones: after three
            // failed threads, the fourth waits 3000 ms and resets the count to 0.
            if (mRetry >= RETRY_MAX) {
                SystemClock.sleep(RETRY_SLEEP);
                mRetry = 0;
            }

            android.os.Process.setThreadPriority(30);
            mMfd = mSystemLog.openLog(0, false);
            if (mMfd < 0) {
                handleError("main log fd open failed");
                return;
            }

            LogRow tmpLog = new LogRow();
            int res = 0;
            Log.d(TAG, "ignore old logs...");
            // Drains entries already buffered until the read reports none, so only entries logged
            // after startup reach the listener.
            while (isRunning()) {
                res = mSystemLog.readLog(mMfd, tmpLog);
                if (res == -2) {//get no message
                    break;
                }
                if (res == -1) {
                    handleError("system log fd read failed");
                    return;
                }
            }

            Log.d(TAG, "monitor new logs...");
            while (isRunning()) {
                res = mSystemLog.readLog(mMfd, tmpLog);
                if (res == 1) {//get message
                    onLog(tmpLog);
                } else if (res == -2) {//get no message
                    // Polls every 100 ms when nothing is waiting.
                    SystemClock.sleep(100);
                } else if (res == -1) {
                    handleError("sys log fd read failed");
                    return;
                }
            }

            mSystemLog.closeLog(mMfd);
            Log.d(TAG, "log thread end");
        }

    }

    private static final String TAG = "SystemLogCollector";
    private static final int RETRY_MAX = 3;
    private static final int RETRY_SLEEP = 3000;
    private boolean mRun;
    private int mRetry;
    private MyThread mThread;
    private LogCollectorListener mListener;
    private SystemLog mSystemLog;

    @Override
    public void initialize(Context context, LogCollectorListener listener) {
        Log.d(TAG, "initialize");
        mListener = listener;
        mSystemLog = SystemLog.instance();
        mRetry = 0;
        synchronized (this) {
            mRun = false;
            mThread = null;
        }
    }

    @Override
    public void destory() {
        Log.d(TAG, "destroy");
        synchronized (this) {
            mRun = false;
            mThread = null;
        }
    }

    @Override
    public void startLog() {
        Log.d(TAG, "startLog");
        synchronized (this) {
            mRun = true;
            // Repeated calls while a thread exists only set mRun again.
            if (mThread == null) {
                mThread = new MyThread();
                mThread.start();
            }
        }
    }

    @Override
    public void stopLog() {
        Log.d(TAG, "stopLog");
        synchronized (this) {
            mRun = false;
            mThread = null;
        }
    }

    @Override
    public boolean isLogging() {
        return mRun;
    }

}
