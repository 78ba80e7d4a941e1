package com.telledex.pingback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangedReceiver extends BroadcastReceiver{
    private static final String CONNECTED = "com.telledex.pingback.connected";
    private static final String DISCONNECTED = "com.telledex.pingback.disconnected";

    private PingbackControl mPingbackControl;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Back online: the sender drains what is queued, the saved pingbacks included.
        if (CONNECTED.equals(intent.getAction())) {
            if (mPingbackControl == null) {
                mPingbackControl = PingbackControl.getInstance();
            }
            mPingbackControl.sendPingbackInfo(null);
        }
    }
}
