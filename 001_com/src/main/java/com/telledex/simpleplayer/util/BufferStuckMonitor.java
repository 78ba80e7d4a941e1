/*
 * Detects playback stalls from buffering start and end notifications and reports them through the
 * abstract onBufferStucked callback. Two rules run on a Handler bound to the given Looper. A
 * single buffering period lasting BUFFER_TIMEOUT ms reports TIMEOUT. BUFFER_STUCK_COUNT counted
 * buffering starts whose times span at most BUFFER_STUCK_COUNT_DURATION ms report OVERCOUNT.
 * Notifications are ignored until start() is called, and both start() and stop() cancel every
 * pending runnable and clear the history.
 */
package com.telledex.simpleplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.simpleplayer.core.util.PLog;

import java.util.LinkedList;

public abstract class BufferStuckMonitor {

    // 参数值可以使用命令配置. 比如在adb shell中执行:
    // setprop "tvos.logupload.stucktime" xxxxx
    // setprop "tvos.logupload.maxcount" xxxxx
    // setprop "tvos.logupload.bufferinterval" xxxxx
    // ============================
    /**
     * 卡顿持续多长时间的判定依据. 当整个缓冲过程持续超过此指定时长,则判定为卡顿.
     */
    private static final int BUFFER_TIMEOUT = loadBufferTimeout();
    /**
     * 在指定间隔时长内, 多少次缓冲则判定为卡顿.
     */
    private static final int BUFFER_STUCK_COUNT = loadBufferStuckCount();
    /**
     * 缓冲次数的统计间隔时长.
     */
    private static final int BUFFER_STUCK_COUNT_DURATION = loadBufferStuckCountDuration();
    // ============================

    public static final String TAG = "BufferStuckMonitor";
    /**
     * A buffering start is only counted if it lasts this many ms. notifyBufferEnd cancels the
     * pending count runnable, so shorter buffering never enters the history.
     */
    private static final int COUNT_BUFFER_DELAY = 350;
    /**
     * 从{@link #ignoreNextBufferCount()}被调用后开始, 在这段时间内, {@link #notifyBufferStart()}里的次数统计不会生效.
     */
    private static final int IGNORE_BUFFER_TIME = 1500;

    /**
     * Holds the timestamps of counted buffering starts, newest first, trimmed to
     * BUFFER_STUCK_COUNT entries and guarded by locking the list itself.
     */
    private final LinkedList<Long> mRecentBufferTime = new LinkedList<Long>();
    private Handler mHandler;
    private boolean mIsBuffering, mIsStarted;
    private boolean mIgnoreNextBufferCount;

    public BufferStuckMonitor(Looper looper) {
        mHandler = new Handler(looper);
    }

    /**
     * The defaults are 15000 ms for a single stall and 3 counted starts within 60000 ms. Each is
     * overridden by the system properties named above and read once, when the class loads.
     */
    private static int loadBufferTimeout() {
        final int singleStuckTime = SystemProperties.getInt("tvos.logupload.stucktime", 15 * 1000);
        PLog.d(TAG, "buffer timeout " + singleStuckTime);
        return Integer.valueOf(singleStuckTime);
    }

    private static int loadBufferStuckCount() {
        final int bufferMaxCount = SystemProperties.getInt("tvos.logupload.maxcount", 3);
        PLog.d(TAG, "buffer stuck count " + bufferMaxCount);
        return Integer.valueOf(bufferMaxCount);
    }

    private static int loadBufferStuckCountDuration() {
        final int bufferInterval = SystemProperties.getInt("tvos.logupload.bufferinterval", 60 * 1000);
        PLog.d(TAG, "buffer stuck count duration " + bufferInterval);
        return bufferInterval;
    }

    /**
     * Leaves the monitor stopped with no pending work; start() sets mIsStarted again afterwards.
     */
    private void reset() {
        mHandler.removeCallbacks(mCountRunnable);
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mRestIgnoreBufferRunnable);
        synchronized (mRecentBufferTime) {
            mRecentBufferTime.clear();
        }
        mIgnoreNextBufferCount = false;
        mIsBuffering = false;
        mIsStarted = false;
    }

    public void start() {
        PLog.d(TAG, "start");
        reset();
        mIsStarted = true;
    }

    public void stop() {
        PLog.d(TAG, "stop");
        reset();
        mIsStarted = false;
    }

    private Runnable mTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            PLog.d(TAG, "buffer stucked, type: " + StuckType.TIMEOUT.name());
            onBufferStucked(StuckType.TIMEOUT);
        }
    };

    public void notifyBufferStart() {
        if (mIsStarted) {
            PLog.d(TAG, "notifyBufferStart");
            mIsBuffering = true;

            // Every start rearms the timeout from now, so TIMEOUT fires BUFFER_TIMEOUT ms after
            // the most recent start if no end arrives.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, BUFFER_TIMEOUT);

            // During the ignore window the timeout still runs, but this start is not counted.
            if (mIgnoreNextBufferCount) {
                PLog.d(TAG, "ignore this buffer count");
            } else {
                mHandler.removeCallbacks(mCountRunnable);
                mHandler.postDelayed(mCountRunnable, COUNT_BUFFER_DELAY);
            }
        }
    }

    public void notifyBufferEnd() {
        if (mIsStarted) {
            PLog.d(TAG, "notifyBufferEnd");
            mIsBuffering = false;
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mCountRunnable);
        }
    }

    public void notifyPause() {
        if (mIsStarted) {
            PLog.d(TAG, "notifyPause");
            // Only the timeout is cancelled. A pending count runnable still fires, and
            // mIsBuffering is kept so notifyResume can rearm the timer.
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
    }

    public void notifyResume() {
        if (mIsStarted) {
            PLog.d(TAG, "notifyResume");
            // The full timeout is restarted, not the remainder, so paused time does not count
            // toward a stall.
            if (mIsBuffering) {
                PLog.d(TAG, "still buffering, restart timeout timer");
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.postDelayed(mTimeoutRunnable, BUFFER_TIMEOUT);
            }
        }
    }

    /**
     * 执行这个方法后, 接下来的(到一定时间)后, {@link #notifyBufferStart()}将不会触发缓冲次数的统计.
     */
    public void ignoreNextBufferCount() {
        if (mIsStarted) {
            PLog.d(TAG, "ignoreNextBufferCount start");
            mIgnoreNextBufferCount = true;
            // Repeated calls extend the window, because the reset runnable is rescheduled
            // IGNORE_BUFFER_TIME ms after the latest call.
            mHandler.removeCallbacks(mRestIgnoreBufferRunnable);
            mHandler.postDelayed(mRestIgnoreBufferRunnable, IGNORE_BUFFER_TIME);
        }
    }

    private Runnable mCountRunnable = new Runnable() {

        @Override
        public void run() {
            boolean stucked = false;
            synchronized (mRecentBufferTime) {
                mRecentBufferTime.addFirst(System.currentTimeMillis());
                // Trimming to the newest BUFFER_STUCK_COUNT times makes first minus last the span
                // of exactly that many starts. With the defaults, starts counted at 0 s, 20 s and
                // 70 s span 70000 ms and do not report. A fourth at 75 s drops the 0 s entry,
                // spans 55000 ms and reports OVERCOUNT.
                while (mRecentBufferTime.size() > BUFFER_STUCK_COUNT) {
                    mRecentBufferTime.removeLast();
                }
                final int size = mRecentBufferTime.size();
                final long timeDuration = mRecentBufferTime.getFirst() - mRecentBufferTime.getLast();
                PLog.d(TAG, "count size: " + size + ", count duration: " + timeDuration);
                if (size == BUFFER_STUCK_COUNT && timeDuration <= BUFFER_STUCK_COUNT_DURATION) {
                    stucked = true;
                    // Clearing after a report means the next OVERCOUNT needs a full new set of
                    // counted starts.
                    mRecentBufferTime.clear();
                }
            }

            // The callback runs outside the lock, on the Handler's thread.
            if (stucked) {
                PLog.d(TAG, "buffer stucked, type: " + StuckType.OVERCOUNT.name());
                onBufferStucked(StuckType.OVERCOUNT);
            }
        }
    };

    private Runnable mRestIgnoreBufferRunnable = new Runnable() {

        @Override
        public void run() {
            mIgnoreNextBufferCount = false;
            PLog.d(TAG, "ignoreNextBufferCount end");
        }
    };

    /**
     * Called on the thread of the Looper passed to the constructor, for both stuck types.
     */
    public abstract void onBufferStucked(StuckType type);

    public enum StuckType {
        /**
         * 单次卡顿.
         */
        TIMEOUT,

        /**
         * 一定时间内卡顿次数过多.
         */
        OVERCOUNT
    }
}
