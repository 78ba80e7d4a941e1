/*
 * Runs one task after a delay that can be paused and resumed, using a java.util.Timer whose
 * TimerTask calls back into run(). start() records the start time and delay. pause() subtracts the
 * elapsed time and cancels the TimerTask, and resume() schedules a new TimerTask for the
 * remainder. All public methods synchronize on the instance, and run() clears mTask after the task
 * so isStarted() turns false.
 */
package com.telledex.superplayerui.video;

import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 可暂停的定时器类
 * 相应的API都为同步方法，使用时无需再次加锁
 */
public class PauseableSimpleTimer implements Runnable {
    private static final String TAG = "PauseableSimpleTimer";
    private long mStartTime;
    private Runnable mTask;
    private long mDelay;
    private boolean mIsPaused;
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask;

    public PauseableSimpleTimer() {
    }

    public synchronized void start(Runnable task, long delay) {
        if (task != null) {
            // Any earlier task is dropped first, so only one task is pending at a time.
            cancel();
            mStartTime = SystemClock.uptimeMillis();
            mDelay = delay;
            mTask = task;
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    PauseableSimpleTimer.this.run();
                }
            };

            Log.d(TAG, "start, task: " + mTask.hashCode() + ", delay: " + mDelay);
            // A zero or negative delay runs the task right away on the caller's thread instead of
            // the Timer thread.
            if (mDelay <= 0) {
                mTimerTask.run();
            } else {
                mTimer.schedule(mTimerTask, mDelay);
            }
        }
    }

    public synchronized void cancel() {
        if (mTask != null) {
            Log.d(TAG, "cancel, task: " + mTask.hashCode());
            mTimerTask.cancel();
            mTask = null;
            mIsPaused = false;
        }
    }

    public synchronized void pause() {
        if (mTask != null && !mIsPaused) {
            mIsPaused = true;
            // Example: start with 5000 ms and pause 2000 ms later; mDelay becomes 3000, which
            // resume() then schedules.
            mDelay -= SystemClock.uptimeMillis() - mStartTime;
            Log.d(TAG, "pause, task: " + mTask.hashCode() + ", remain: " + mDelay);
            mTimerTask.cancel();
        }
    }

    public synchronized void resume() {
        if (mTask != null && mIsPaused) {
            mIsPaused = false;
            mStartTime = SystemClock.uptimeMillis();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    PauseableSimpleTimer.this.run();
                }
            };
            Log.d(TAG, "resume, task: " + mTask.hashCode());
            if (mDelay <= 0) {
                mTimerTask.run();
            } else {
                mTimer.schedule(mTimerTask, mDelay);
            }
        }
    }

    public synchronized boolean isStarted() {
        return mTask != null;
    }

    /**
     * Runs the task while holding the lock, so other callers wait until it returns; a TimerTask
     * firing after cancel finds mTask null and does nothing.
     */
    public synchronized void run() {
        if (mTask != null) {
            Log.d(TAG, "run, task: " + mTask.hashCode());
            mTask.run();
            mTask = null;
        }
    }

}
