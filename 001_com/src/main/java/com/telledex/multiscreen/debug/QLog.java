package com.telledex.multiscreen.debug;

import android.util.Log;

/**
 * Log of the debug window and QimoDebug: silent until debug mode turns it on (setLog), then every
 * d() goes to the system log.
 */
public class QLog {

    private static volatile boolean sIsLog = false;

    private QLog() {
    }

    public static void setLog(boolean isLog) {
        sIsLog = isLog;
    }

    public static void d(String tag, String msg) {
        if (sIsLog) {
            Log.d(tag, msg);
        }
    }
}
