/*
 * Sends a message with a fixed id to an Android Handler at a fixed interval from a java.util.Timer
 * thread, and records how long the timer has been running. Callers set the handler and interval,
 * then start and stop ticking. The last step is destroy(). The tick task and destroy() share
 * mLock, so clearing the handler waits for any send that is already running.
 */
package com.telledex.pingback.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractTimer
{
	private final static String TAG = "AbstractTimer";
    protected int msgID;
    protected long beginTime = 0;
    protected long endTime = 0;
    protected long hasRunTime = 0;
    protected Handler mHandler;
    protected Timer mTimer;
    private static final int TIMER_INTERVAL = 1000;
    /**
     * Read only inside startTimer(), so a change takes effect on the next start and not while a
     * task is scheduled.
     */
    protected int mTimeInterval = TIMER_INTERVAL;// 1000
    protected MyTimeTask mTimeTask;
    private Object mLock = new Object();

    public AbstractTimer()
    {
        this.mTimer = new Timer();
    }

    public void setHandler(Handler mHandler, int msgID)
    {
        this.mHandler = mHandler;
        this.msgID = msgID;
    }

    public void setTimeInterval(int interval)
    {
        this.mTimeInterval = interval;
    }

    public void startTimer()
    {
        if (this.mTimeTask == null)
        {
            this.mTimeTask = new MyTimeTask();
            beginTime = new Date().getTime();
            // With a delay of 0 the first message is sent at once, followed by one every
            // mTimeInterval milliseconds.
            this.mTimer.schedule(this.mTimeTask, 0, mTimeInterval);
            Log.d(TAG, "startTimer");
        }
    }

    public void stopTimer()
    {
        if (this.mTimeTask != null)
        {
            this.mTimeTask.cancel();
            endTime = new Date().getTime();
            // Clearing the task is what lets a later startTimer() schedule a fresh one.
            this.mTimeTask = null;
            Log.d(TAG, "stopTimer");
        }
    }

    public void destroy()
    {
        if (this.mTimer != null)
        {
            this.mTimer.cancel();
        }
        this.mTimer = null;
        Log.d(TAG, "waiting mHandler...");
        // Blocks until a running tick leaves its synchronized block, so no message is sent after
        // destroy() returns.
        synchronized (mLock)
        {
            this.mHandler = null;
        }
        Log.d(TAG, "destroyTimer");
    }

    class MyTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (mLock)
            {
                if (mHandler != null)
                {
                    // Updated only on ticks, so the value can lag by up to one interval; for
                    // example, started at 10000 and ticked at 13000 gives 3000.
                    hasRunTime = new java.util.Date().getTime() - beginTime;
                    Message localMessage = mHandler.obtainMessage(msgID);
                    localMessage.sendToTarget();
                }
            }
        }
    }

    public long getHasRunTime()
    {
        return hasRunTime;
    }
}
