/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.utils.HCPrefUtils, which is not served:
 * the SDK's saved values (signed-in uid, looked-up domains). A null context reads null and
 * writes nothing.
 */
package com.iqiyi.hcim.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class HCPrefUtils {

    private static final String PREF_NAME = "hcim_pref";
    private static final String KEY_UID = "uid";
    private static final String KEY_DOMAIN = "domain";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getUid(Context context) {
        return context == null ? null : getPref(context).getString(KEY_UID, null);
    }

    public static void setUid(Context context, String uid) {
        if (context != null) {
            getPref(context).edit().putString(KEY_UID, uid).apply();
        }
    }

    public static String getDomain(Context context) {
        return context == null ? null : getPref(context).getString(KEY_DOMAIN, null);
    }

    public static void setDomain(Context context, String domain) {
        if (context != null) {
            getPref(context).edit().putString(KEY_DOMAIN, domain).apply();
        }
    }
}
