/*
 * Manages one process-wide wake lock that is only created when the channel from CommonUtil equals
 * "0220"; for any other channel, acquire and release do nothing. initWakeLock must run before
 * aquireWakeLock and releaseWakeLock. All three are synchronized on the class, and the isHeld
 * checks stop a second acquire or release from stacking on the lock.
 */
package com.telledex.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtils {

    private static PowerManager pm = null;
    private static PowerManager.WakeLock wl = null;
    private static boolean needToUseWakeLock = false;
    public static final String WAKE_LOCK_TAG = "landerel";

    public static synchronized void initWakeLock(Context context) {
        String channel = CommonUtil.getChannel(context);
        if ("0220".equals(channel)) {
            needToUseWakeLock = true;
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Acquiring this lock turns the screen on and keeps the screen and keyboard lit.
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG);
        }
    }

    public static synchronized void releaseWakeLock() {
        if (needToUseWakeLock && wl != null && wl.isHeld()) {
            wl.release();
        }
    }

    public static synchronized void aquireWakeLock() {
        if (needToUseWakeLock && wl != null && !wl.isHeld()) {
            wl.acquire();
        }
    }
}
