/*
 * Routes incoming broadcasts by action: the rename action refreshes the stored name, the wake-up
 * action records a boot way from its FROM extra, and every other action falls through to a network
 * info refresh.
 */
package com.landerel.app.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landerel.app.utils.LanderelStateInfo;
import com.telledex.multiscreen.service.BootWay;

public class LanderelStateReceiver extends BroadcastReceiver {

    private static final String TAG = "LanderelStateReceiver";
    private static final String ACTION_WAKE_UP_LANDEREL = "com.landerel.app.ACTION_WAKE_UP_LANDEREL";
    private static final String EXTRA_FROM = "com.landerel.app.extra.FROM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        if ("com.telledex.dongle.rename".equals(intent.getAction())) {
            LanderelStateInfo.getInstance().updateLanderelName();
            return;
        }

        if (ACTION_WAKE_UP_LANDEREL.equals(intent.getAction())) {
            // A missing extra reads as 0 and lands in the final else, recording 2; FROM 1 records
            // 3 and FROM 3 records 4.
            int wakeupFrom = intent.getIntExtra(EXTRA_FROM, 0);
            Log.i(TAG, "receive wakeup broadcast from: " + wakeupFrom);
            if (wakeupFrom == 1) {
                BootWay.set(3);
            } else if (wakeupFrom == 3) {
                BootWay.set(4);
            } else {
                BootWay.set(2);
            }
            return;
        }

        // Reached by any action not matched above, so anything else this receiver gets triggers a
        // network refresh.
        LanderelStateInfo.getInstance().updateNetworkInfo();
    }

}
