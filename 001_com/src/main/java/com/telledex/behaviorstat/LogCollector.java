/*
 * Contract for a log source that is initialized with a listener for LogData, then started,
 * stopped, queried and destroyed.
 */
package com.telledex.behaviorstat;

import android.content.Context;

import com.landerel.behaviorstat.core.LogData;

public interface LogCollector {
	public interface LogCollectorListener {
		void onLog(LogData log);
	}
	
	void initialize(Context context, LogCollectorListener listener);

	void startLog();

	void stopLog();
	
	boolean isLogging();

	void destory();
}
