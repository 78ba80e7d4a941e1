/*
 * Stand-in for the carrier's terminal-management SDK entry (cn.evledex.mt.MTSdk, not served; the
 * tree holds only some of its helper classes). The real SDK registers the device with the
 * carrier's platform and reports it; the stand-in only logs init, keeps nothing and reports
 * nothing, and never asks for the details to be kept back.
 */
package cn.evledex.mt;

import android.content.Context;
import android.util.Log;

public class MTSdk {
    private static final String TAG = "MTSdk";

    public static void init(Context context, String deviceId, String deviceId2, String imsi, String appId) {
        Log.i(TAG, "init " + deviceId + " app " + appId + ": no carrier platform");
    }

    /** Whether the device details are to be kept back (MobileUtil then gives placeholders). */
    public static boolean isKeepSecret() {
        return false;
    }
}
