/*
 * Installs a process-wide default uncaught-exception handler. It logs the dying thread's process
 * and thread IDs with the stack trace, then passes the same thread and throwable to whichever
 * default handler was set before init ran.
 */
package com.landerel.loghooker.crash;

import android.util.Log;

public class JavaCrashHandler {
    private static final String TAG = "JavaCrashHandler";
    private static Thread.UncaughtExceptionHandler sOldHandler;
    private static Thread.UncaughtExceptionHandler sMyHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e(TAG, "FATAL! PID: " + android.os.Process.myPid() + ", TID: " + android.os.Process.myTid() + "\n" + Log.getStackTraceString(e));
            if (sOldHandler != null) {
                sOldHandler.uncaughtException(t, e);
            }
        }
    };

    public static void init() {
        // The previous handler is read before the swap so the chained call keeps the platform's
        // normal crash handling after logging.
        sOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(sMyHandler);
    }
}
