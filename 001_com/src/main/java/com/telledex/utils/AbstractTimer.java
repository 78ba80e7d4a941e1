/*
 * Periodic timer that, once started, posts the handler's message id every mTimeInterval ms (1000
 * by default) from the java.util.Timer thread and records elapsed time at each tick. startTimer
 * and stopTimer toggle a single task; destroy cancels the Timer and clears the handler under a
 * lock the task also holds.
 */
package com.telledex.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractTimer 
{
	private final static String TAG = "AbstractTimer";
	private final static int TIMER_INTERVAL = 1000;
	protected int mTimeInterval = TIMER_INTERVAL;
	protected Handler mHandler;
	protected int msgID;	//自定的handler消息
	protected MyTimeTask mTimeTask;
	/**
	 * Held by destroy and by each tick, so the handler cannot be cleared while a tick is posting
	 * to it.
	 */
	private Object mLock = new Object();
	protected long beginTime=0;		//开始计时时间
	protected long endTime=0;		//停止计时的时间
	protected long hasRunTime=0;	//已经运行的时间
	protected Timer mTimer = new Timer();
	
	//设置消息处理
	public void setHandler(Handler handler,int msgId)
	{
		mHandler = handler;
		msgID = msgId;
	}
	
	//设置时间间隔
	public void setTimeInterval(int timeInterval)
	{
		this.mTimeInterval = timeInterval;
	}
	
	//开启计时器
	public void startTimer()
	{
		if(mTimeTask == null)
		{
			mTimeTask = new MyTimeTask();
			beginTime = new Date().getTime();
			
			// Zero delay fires the first tick at once, then every mTimeInterval ms; a later
			// setTimeInterval only affects the next start.
			mTimer.schedule(mTimeTask, 0, mTimeInterval);
			Log.d(TAG, "startTimer");
		}
	}
	
	//停止计时器 
	public void stopTimer()
	{
		if(mTimeTask != null)
		{
			mTimeTask.cancel();
			endTime = new Date().getTime();
			
			mTimeTask = null;
			Log.d(TAG, "stopTimer");
				
		}
	}
	
	
	//停止计时，并销毁相关对象
	public void destroy()
	{
		if(mTimer != null)
			mTimer.cancel();
		mTimer = null;
		Log.d(TAG, "waiting mHandler...");
		synchronized(mLock)
		{
			mHandler = null;
		}
		Log.d(TAG, "destroyTimer");
	}
	
	//获得已经运行的时间
	public long getHasRunTime()
	{
		return hasRunTime;
	}
	
	//计时任务
    class MyTimeTask extends TimerTask 
    {
         @Override
         public void run() 
         {
        	 synchronized(mLock)
        	 {
        		 if(mHandler != null)
        		 {
        			 // Set only on ticks that find a handler, so getHasRunTime lags by up to one
        			 // interval and keeps its last value after stopTimer.
        			 hasRunTime = new Date().getTime() - beginTime;
        				 
        			 Message msg = mHandler.obtainMessage(msgID);
        			 msg.sendToTarget();
        		 }
        	 }
         }
    }
}
