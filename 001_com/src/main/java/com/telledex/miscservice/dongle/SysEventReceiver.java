/*
 * Handles system broadcasts for crashes, ANRs, Bluetooth deaths and aging tests. Crash, ANR and,
 * on hardware version 3 only, Bluetooth-died actions are mapped to crashtype 0, 1 and 2, each with
 * a type and an optional reason, and passed to a new FaultTracker.AppDeathProcessor. An aging test
 * sets the system LED to blink on a pool thread, and every other action is only logged.
 */
package com.telledex.miscservice.dongle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class SysEventReceiver extends BroadcastReceiver {
    // A literal: the host can create a manifest receiver before the Application starts, and
    // CommonUtils' hosts need its context.
    private static final String TAG = "Misc-SysEventReceiver";

    public static final String ACTION_TVOS_CRASH = "com.telledex.crash";
    public static final String ACTION_TVOS_AGING = "com.telledex.agingtest";
    public static final String ACTION_TVOS_ANR = "com.telledex.anr";
    public static final String ACTION_TVOS_RESET = "com.telledex.key.reset";
    public static final String ACTION_TVOS_BT_DIED = "com.telledex.bluetooth.died";

    public static final String AGING_LED_COLOR = "a";

    public void onReceive(Context context, final Intent intent) {
        String type = "0";
        String reason = "";
        int crashtype = -1;

        String action = intent.getAction();

        if (ACTION_TVOS_CRASH.equals(action)) {
            // The crash type comes as an int extra turned into a string, and defaults to "0" when
            // missing; the reason is null when absent.
            type = String.valueOf(intent.getIntExtra("type", 0));
            reason = intent.getStringExtra("reason");
            crashtype = 0;
        } else if (ACTION_TVOS_ANR.equals(action)) {
            // ANR and Bluetooth types are string extras, so type is null when the sender leaves it
            // out.
            type = intent.getStringExtra("type");
            crashtype = 1;
        } else if (ACTION_TVOS_BT_DIED.equals(action)) {
            // bluetooth deaths are only tracked on hardware version 3
            if (LandeRelFeatureUtils.getInstance().getHardwareVersion()
                                    == 3) {
                type = intent.getStringExtra("type");
                crashtype = 2;
            }
        } else if (ACTION_TVOS_AGING.equals(action)) {
            // Run on the pool so the LED call does not hold up onReceive, which runs on the main
            // thread.
            ExecutorServicePool.getServicePool().executeTask(new Runnable() {
                @Override
                public void run() {
                    LanderelPal.getInstance().setSysLed("blink");
                }
            });
        }

        Log.d(TAG, action + ": type[" + type + "], reason[" + reason
                + "], crashtype[" + crashtype + "]");

        // crashtype stays -1 for aging tests, unlisted actions and Bluetooth deaths on other
        // hardware, so those never reach the fault processor.
        if (crashtype != -1) {
            FaultTracker.AppDeathProcessor processor
                    = new FaultTracker.AppDeathProcessor();
            processor.handleAppCrash(type, reason, crashtype);
        }
    }


}
