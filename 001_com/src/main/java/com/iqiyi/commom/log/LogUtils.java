package com.iqiyi.commom.log;

import android.util.Log;

/**
 * Log output of the push SDK. logd and loge print only with debug mode on (GlobalManager
 * enableDebugMode); logAlways always prints.
 */
public class LogUtils {

    private static final String TAG = "PushSDK";

    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void logd(String tag, String message) {
        if (sDebug) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logd(String message) {
        logd(TAG, message);
    }

    public static void loge(String message) {
        if (sDebug) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void logAlways(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
