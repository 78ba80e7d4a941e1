package com.iqiyi.commom.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the push SDK's own preference file. QiyiPrefUtils checks the context first.
 */
public class PPPrefHelper {

    private static final String PREF_NAME = "iqiyi_push_pref";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPref(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPref(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPref(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPref(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPref(context).edit().putLong(key, value).apply();
    }
}
