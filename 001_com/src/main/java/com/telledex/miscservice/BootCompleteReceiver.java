/*
 * Starts MiscService by explicit component name whenever any broadcast reaches this receiver,
 * since the intent's action is never checked.
 */
package com.telledex.miscservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentS = new Intent();
        intentS.setClassName("com.telledex.miscservice", "com.telledex.miscservice.MiscService");
        context.startService(intentS);
    }

}
