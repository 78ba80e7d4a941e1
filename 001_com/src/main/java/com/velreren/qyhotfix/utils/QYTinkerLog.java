package com.velreren.qyhotfix.utils;

import android.util.Log;

import com.tencent.tinker.lib.util.TinkerLog;

/**
 * Tinker log that writes to logcat the messages at or above the set level: 0 verbose, 1 debug,
 * 2 info, 3 warn, 4 error.
 */
public class QYTinkerLog implements TinkerLog.TinkerLogImp {
    private static volatile int level = 0;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    @Override
    public void d(String tag, String msg, Object... obj) {
        if (level <= 1) {
            Log.d(tag, TinkerLog.format(msg, obj));
        }
    }

    @Override
    public void i(String tag, String msg, Object... obj) {
        if (level <= 2) {
            Log.i(tag, TinkerLog.format(msg, obj));
        }
    }

    @Override
    public void w(String tag, String msg, Object... obj) {
        if (level <= 3) {
            Log.w(tag, TinkerLog.format(msg, obj));
        }
    }

    @Override
    public void e(String tag, String msg, Object... obj) {
        if (level <= 4) {
            Log.e(tag, TinkerLog.format(msg, obj));
        }
    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... obj) {
        if (level <= 4) {
            Log.e(tag, TinkerLog.format(format, obj), tr);
        }
    }
}
