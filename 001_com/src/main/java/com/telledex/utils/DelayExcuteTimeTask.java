/*
 * One-shot variant of AbstractTimer: startTimer posts a single message after mDelayTime ms (5000
 * by default), and calling it again while a task exists cancels and reschedules, so the message
 * fires only once calls stop for a full delay.
 */
package com.telledex.utils;

import java.util.Date;

public class DelayExcuteTimeTask extends AbstractTimer
{

	public long mDelayTime = 5000;
	
	@Override
	public void startTimer()
	{
		if(mTimeTask == null)
		{
			mTimeTask = new MyTimeTask();
			beginTime = new Date().getTime();
			mTimer.schedule(mTimeTask, mDelayTime);

		} 
		else //已有任务时重新开始延时
		{           
			mTimeTask.cancel();
            mTimeTask = null;
            mTimeTask = new MyTimeTask();
            mTimer.schedule(mTimeTask, mDelayTime);
            
		}
		
	}
	
	/**
	 * Does nothing if no task was started or after stopTimer, and leaves beginTime unchanged.
	 */
	public void reStartTimer()
	{
		if(mTimeTask != null)
		{
			mTimeTask.cancel();
			mTimeTask = new MyTimeTask();
			mTimer.schedule(mTimeTask, mDelayTime);
		}	
	}
	
	public long getmDelayTime() {
		return mDelayTime;
	}

	public void setmDelayTime(long mDelayTime) {
		this.mDelayTime = mDelayTime;
	}
}
