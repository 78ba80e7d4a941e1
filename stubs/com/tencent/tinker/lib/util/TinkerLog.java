// Stand-in for the patch library's com.tencent.tinker.lib.util.TinkerLog (not served as a usable
// jar): only the members this project calls. Messages go to the installed TinkerLogImp, by default
// android.util.Log; a message with arguments is a String.format pattern.
package com.tencent.tinker.lib.util;

import android.util.Log;

public class TinkerLog {

    public interface TinkerLogImp {
        void i(String tag, String msg, Object... obj);

        void d(String tag, String msg, Object... obj);

        void w(String tag, String msg, Object... obj);

        void e(String tag, String msg, Object... obj);

        void printErrStackTrace(String tag, Throwable tr, String format, Object... obj);
    }

    private static final TinkerLogImp DEFAULT_IMP = new TinkerLogImp() {
        @Override
        public void i(String tag, String msg, Object... obj) {
            Log.i(tag, format(msg, obj));
        }

        @Override
        public void d(String tag, String msg, Object... obj) {
            Log.d(tag, format(msg, obj));
        }

        @Override
        public void w(String tag, String msg, Object... obj) {
            Log.w(tag, format(msg, obj));
        }

        @Override
        public void e(String tag, String msg, Object... obj) {
            Log.e(tag, format(msg, obj));
        }

        @Override
        public void printErrStackTrace(String tag, Throwable tr, String format, Object... obj) {
            Log.e(tag, format(format, obj), tr);
        }
    };

    private static TinkerLogImp imp = DEFAULT_IMP;

    public static void setTinkerLogImp(TinkerLogImp logImp) {
        imp = logImp == null ? DEFAULT_IMP : logImp;
    }

    public static String format(String msg, Object... obj) {
        if (msg == null || obj == null || obj.length == 0) {
            return msg;
        }
        return String.format(msg, obj);
    }

    public static void i(String tag, String msg, Object... obj) {
        imp.i(tag, msg, obj);
    }

    public static void d(String tag, String msg, Object... obj) {
        imp.d(tag, msg, obj);
    }

    public static void w(String tag, String msg, Object... obj) {
        imp.w(tag, msg, obj);
    }

    public static void e(String tag, String msg, Object... obj) {
        imp.e(tag, msg, obj);
    }

    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... obj) {
        imp.printErrStackTrace(tag, tr, format, obj);
    }
}
