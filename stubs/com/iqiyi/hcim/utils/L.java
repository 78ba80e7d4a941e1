/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.utils.L, which is not served: its log.
 */
package com.iqiyi.hcim.utils;

import android.util.Log;

public class L {

    private static final String TAG = "HCSDK";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
