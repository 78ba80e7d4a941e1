/*
 * Runs log capture as a Callable at lowered thread priority, trying callSystemLog first only on
 * dongle devices and using callLogcat otherwise or when that attempt returns false or throws, and
 * reports "success" or "fail".
 */
package com.telledex.utils;

import android.os.Process;

import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.concurrent.Callable;

abstract class AbstractLogRecordCallback implements Callable<String> {
	
	@Override
	public String call() throws Exception {
		int oldPrio = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(15);
		boolean ret;
		try {
			//dongle先尝试系统日志，失败时再用logcat
			if (LandeRelFeatureUtils.getInstance().isDongle() && trySystemLog()) {
				ret = true;
			} else {
				ret = callLogcat();
			}
		} finally {
			// Restores the caller's priority even when callLogcat throws, whose exception then
			// leaves call().
			Process.setThreadPriority(oldPrio);
		}
		return ret ? "success" : "fail";
	}

	private boolean trySystemLog() {
		try {
			return callSystemLog();
		} catch (Exception e) {
			return false;
		}
	}
	
	protected abstract boolean callLogcat() throws Exception;
	protected abstract boolean callSystemLog() throws Exception;
		
}
