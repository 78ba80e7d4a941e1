/*
 * Captures up to 10000 entries from the main log, either as text from a logcat child process into
 * logContent or as rows read through SystemLog into logRows. The constructor's tags filter both
 * paths. Another thread can clear the volatile recording flag to end either loop early, and each
 * method returns false instead of throwing when capture fails.
 */
package com.telledex.utils;

import com.landerel.loghooker.LogRow;
import com.landerel.loghooker.SystemLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;

class LogRecordCallback extends AbstractLogRecordCallback {
	private int maxLineCount = 10000;
	public volatile boolean recording = true;
	public StringBuilder logContent = new StringBuilder();
	public LinkedList<LogRow> logRows;
	/**
	 * Null when no tags were given, which both capture paths treat as accepting every tag.
	 */
	private HashSet<String> filterTags = null;
	
	public LogRecordCallback(String... tagFilters) {
		if (null != tagFilters && tagFilters.length > 0) {
			this.filterTags = new HashSet<String>(tagFilters.length);
			for (String tag : tagFilters) {
				this.filterTags.add(tag);
			}
		}
	}
	
	@Override
	protected boolean callLogcat() throws Exception {
		boolean res = true;
		Process mLogcatProc = null;
		BufferedReader reader = null;
		try {
			// Tags "A" and "B" give "-s A B", so logcat prints only those tags; with no tags the
			// string stays empty.
			StringBuffer tagBuff = new StringBuffer("");
			if (this.filterTags != null) {
				tagBuff.append("-s");
				for (String tag : this.filterTags) {
					tagBuff.append(" ").append(tag);
				}
			}
			mLogcatProc = Runtime.getRuntime().exec("logcat -v threadtime -b main " + tagBuff.toString());
			reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
			
			String line = null;
			int lineCount = 0;
			// readLine runs before the flag and limit are checked, so the line read when either
			// stops the loop is dropped. Each kept line is prefixed with a newline.
			while ((line = reader.readLine()) != null && this.recording && lineCount < this.maxLineCount) {
				this.logContent.append("\n" + line);
				lineCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		} finally {
			shutdownProcess(mLogcatProc);
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	@Override
	protected boolean callSystemLog() throws Exception {
		boolean res = true;
		// A new list on each call, so rows from an earlier capture are discarded.
		this.logRows = new LinkedList<LogRow>();
		int logfd = -1;
		try{
			logfd = SystemLog.instance().openLog(0, true);
			if (logfd < 0) {
				throw new IOException("open main log node failed");
			}
			LogRow row = new LogRow();
			int lineCount = 0;
			while (this.recording && lineCount < this.maxLineCount) {
				int ret = SystemLog.instance().readLog(logfd, row);
				// -1 aborts the capture; -2 and 0 are skipped without counting toward the limit.
				if(ret == -1){
					throw new IOException("read main log node failed");
				}else if(ret != -2 && ret != 0 && (null == this.filterTags || this.filterTags.contains(row.tag))){
					// The same row object is refilled by every readLog call, so a clone is stored.
					this.logRows.add(row.clone());
					lineCount++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		} finally {
			if (logfd > 0) {
				SystemLog.instance().closeLog(logfd);
			}
		}
		return res;
	}
	
	
	private void shutdownProcess(Process p) {
		if (p != null) {
			InputStream is = p.getInputStream();
			InputStream es = p.getErrorStream();
			OutputStream os = p.getOutputStream();
			try {
				is.close();
				os.close();
				es.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			p.destroy();
		}
	}
}
