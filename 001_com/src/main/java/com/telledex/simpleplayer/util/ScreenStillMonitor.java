/*
 * Polls a text description of the screen about once a second during playback. It reports when the
 * description stays unchanged for SCREEN_STILL_TIMEOUT polls, and reports again when the screen
 * changes or monitoring stops. Subclasses supply the playback duration and position and the two
 * callbacks. Buffer-start and pause stop polling, and buffer-end and resume restart it with a
 * reset count. Polling ends itself past 90% of the content or when there is no duration, and every
 * public method does nothing unless the hardware version is 3.
 */
package com.telledex.simpleplayer.util;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class ScreenStillMonitor {
    private static final String TAG = "ScreenStillMonitor";
    /**
     * Read once when the class loads, so later changes to the hardware version are not seen.
     */
    private static final boolean isDongle3 = LandeRelFeatureUtils.getInstance().getHardwareVersion() == 3;

    private ScheduledExecutorService executors = Executors.newScheduledThreadPool(2); // 新启线程池
    private ScheduledFuture<?> mTask = null; // 任务句柄
    private volatile String mLastScreenDesc = ""; // 上一次屏幕内容
    private int mScreenStillCount = 0;
    private boolean isStill = false;
    private static final int SCREEN_STILL_TIMEOUT = 10;

    /**
     * An empty description is ignored and counts as neither still nor changed. The first poll
     * after a reset always counts as a change, because the last description starts empty.
     * onScreenStillStart fires once, when the count reaches SCREEN_STILL_TIMEOUT. The count keeps
     * rising after that, so onScreenStillQuit receives the total, e.g. 14 after fourteen repeated
     * polls.
     */
    private Runnable mScreenStillRunnable = new Runnable() {
        @Override
        public void run() {
            String curScreenDesc = CommonUtil.getScreenNodeContent();
            if (!TextUtils.isEmpty(curScreenDesc)) {
                if (mLastScreenDesc.equals(curScreenDesc)) {
                    // screenDesc still, screen may still
                    Log.d(TAG, "screen still......");
                    ++mScreenStillCount;
                    if (mScreenStillCount == SCREEN_STILL_TIMEOUT) {
                        Log.d(TAG, "screen still timeout");
                        onScreenStillStart();
                        isStill = true;
                    }
                } else {
                    // 屏有变化
                    if (isStill) {
                        onScreenStillQuit(mScreenStillCount, true, mLastScreenDesc);
                    }
                    isStill = false;
                    mScreenStillCount = 0;
                    mLastScreenDesc = curScreenDesc;
                }
            }

            // Runs on an executor thread and calls the synchronized stop, which cancels the
            // scheduled task that is running this check.
            if (isEpilogue() || isLive()) {
                stop();
            }
        }
    };

    /**
     * Clears state without calling onScreenStillQuit; stop closes any still period before calling
     * this.
     */
    private void reset() {
        if (!isDongle3) {
            return;
        }
        Log.d(TAG, "reset monitor");
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = null;
        mLastScreenDesc = "";
        mScreenStillCount = 0;
        isStill = false;
    }

    public synchronized void start() {
        if (!isDongle3) {
            return;
        }
        if (mTask != null) {
            mTask.cancel(true);
        }
        Log.d(TAG, "start monitor screen");
        reset();
        // Each tick submits the check as a separate task and waits at most 100 ms for it. A check
        // that takes longer is cancelled with interruption, so a slow screen read does not hold up
        // the schedule. The pool's two threads let the waiting tick and the check run at the same
        // time.
        mTask = executors.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                Future<?> task = executors.submit(mScreenStillRunnable);
                try {
                    task.get(100, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.w(TAG, "future task exception", e);
                    if (task != null) {
                        task.cancel(true);
                    }
                }
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (!isDongle3) {
            return;
        }
        Log.d(TAG, "stop monitor screen");
        if (isStill) {
            // 停止监控时结束卡屏状态
            onScreenStillQuit(mScreenStillCount, false, mLastScreenDesc);
        }
        if (mTask != null) {
            mTask.cancel(true);
        }
        reset();
    }

    public synchronized void notifyBufferStart() {
        stop();
    }

    public synchronized void notifyBufferEnd() {
        start();
    }

    public synchronized void notifyPause() {
        stop();
    }

    public synchronized void notifyResume() {
        start();
    }

    public abstract long getPlayerDuration();

    public abstract long getPlayerPosition();

    public abstract void onScreenStillStart();

    public abstract void onScreenStillQuit(int screenCount, boolean screenChange,
            String noChangeScreenDesc);

    /**
     * Example: a duration of 100000 ms with position 90001 counts as near the end, but 90000 does
     * not, because the test is strictly greater than 90%.
     */
    private boolean isEpilogue() {
        long duration = getPlayerDuration();
        long currPosition = getPlayerPosition();
        // 播放进度超过 90%
        if (duration > 0 && currPosition > duration * 0.9) {
            return true;
        }
        return false;
    }

    /**
     * A zero or negative duration is treated as live.
     */
    private boolean isLive() {
        return (getPlayerDuration() <= 0);
    }

}
