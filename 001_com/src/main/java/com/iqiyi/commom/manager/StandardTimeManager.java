/*
 * Keeps an estimate of server time. startSyncTime skips starting a sync while one is flagged as
 * running, and otherwise calls NetUtils.syncStandardTime on a background thread when the last sync
 * is stale. getStandardTime adds the stored deviation to the local clock.
 */
package com.iqiyi.commom.manager;

import android.content.Context;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;
import com.iqiyi.commom.utils.NetUtils;

/***
 * 标准时间管理类
 */
public class StandardTimeManager {
	
	private static StandardTimeManager mInstance = new StandardTimeManager();
	
	private boolean isInSync = false;
	
	private boolean needSyncStandardTime(Context context)
	{
		long lastSwitchTime = QiyiPrefUtils.getSyncStandardUpdateTime(context);
		long curTime = System.currentTimeMillis();
		
		logd("needSyncStandardTime " + lastSwitchTime + " : " + curTime);
		
		// Syncs when the stored time lies in the future, as after the clock was set back, or is
		// over a day old; e.g. a stored 0 always triggers a sync.
		if(lastSwitchTime > curTime || curTime - lastSwitchTime > DataConst.MILLIS_IN_ONE_DAY)
		{
			return true;
		}
		
		return false;
	}
	
	private void startSync(final Context context)
	{
		if(!isInSync)
		{
			isInSync = true;
			new Thread(){
				@Override
				public void run() {
					try
					{
						if(needSyncStandardTime(context))
						{
							NetUtils.syncStandardTime(context);
						}
					}
					catch(Exception e)
					{
					}
					finally
					{
						// Errors from the sync are swallowed, and the flag is cleared either way
						// so that a later call can retry.
						isInSync = false;
					}
				}
				
			}.start();
		}
	}

	public static void startSyncTime(Context context)
	{
		mInstance.startSync(context);
	}
	
	
	public static long getStandardTime(Context context)
	{
		// 时间偏移量为－的情况也要考虑
		long customTimeAware = QiyiPrefUtils.getSyncStandardTimeDeviation(context);
		return System.currentTimeMillis() + customTimeAware;
	}
	
	private static final String TAG = "StandardTimeManager";
	
	private void logd(String message)
	{
		LogUtils.logd(TAG, message);
	}

}
