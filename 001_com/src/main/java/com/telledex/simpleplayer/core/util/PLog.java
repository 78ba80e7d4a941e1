package com.telledex.simpleplayer.core.util;

import android.util.Log;

/**
 * Log front end of the player engine.
 */
public class PLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
