package com.landerel.audiorecordtest;

import android.util.Log;

/**
 * Description: <br>
 * Methods:
 * <ul>
 * <li>i(String):static void <br>
 * information</li>
 * <li>i(String,String):static void <br>
 * information</li>
 * <li>d(String):static void <br>
 * debug</li>
 * <li>d(String,String):static void <br>
 * debug</li>
 * <li>e(String):static void <br>
 * error</li>
 * <li>e(String,String):static void <br>
 * error</li>
 * <li>e(String,String,Throwable):static void <br>
 * error</li>
 * <li>e(String,Throwable):static void <br>
 * error</li>
 * </ul>
 * 
 */
public final class LogUtil {

	private static String tag = "earphone";
	private static long logOneSize = 0L;
	private static long logTwoSize = 0L;

	public static final int VERBOSE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	public static final int NOTHING = 6;


	/**
	 * A compile-time constant. At INFO, the i and e variants emit and anything below INFO is
	 * dropped. Setting it to NOTHING silences every call.
	 */
	public static final int level = INFO;

	public static void i(String msg) {
		if (level <= INFO) {
			// Null messages are dropped silently instead of reaching Log.
			if (null != msg) {
				Log.i(tag, addSubTag(null, "information", msg));
			}
		}
	}


	public static void d(String msg) {
	}

	public static void e(String msg) {
		if (level <= ERROR) {
			if (null != msg) {
				Log.e(tag, addSubTag(null, "error", msg));
			}
		}
	}

	public static void e(String msg, Throwable tr) {
		if (level <= ERROR) {
			if (null != msg) {
				Log.e(tag, addSubTag(null, "error", msg), tr);
			}
		}
	}

	
	public static void e(String TAG, String msg, Throwable tr) {
		if (level <= ERROR) {
			if (null != msg) {
				Log.e(tag, addSubTag(TAG, "error", msg), tr);
			}
		}
	}

	/**
	 * information
	 * 
	 * @param TAG
	 * @param msg
	 */
	public static void i(String TAG, String msg) {
		if (level <= INFO) {
			if (null != msg) {
				Log.i(tag, addSubTag(TAG, "information", msg));
			}
		}
	}

	/**
	 * debug
	 * 
	 * @param TAG
	 * @param msg
	 */
	public static void d(String TAG, String msg) {
	}


	public static void e(String TAG, String msg) {
	}

	/**
	 * Every line goes out under the single tag "earphone". The caller's tag only becomes a message
	 * prefix, e.g. "Sub HandShakePacket: json Str ...", so filter logcat on "earphone".
	 */
	private static String addSubTag(String tag, String logType, String msg) {
		return null == tag ? ("Sub: " + msg) : ("Sub " + tag + ": " + msg);
	}

}
