/*
 * Turns two broadcast actions into commands for MTService. onReceive logs the action and hands the
 * intent to dispatchAction, which starts MTService for the heartbeat or connectivity-change action
 * and puts that same action string in the MT_ACTION extra. Any other action is logged and then
 * ignored.
 */
package cn.evledex.mt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.evledex.mt.service.MTService;

public class MTBroadCastReceiver extends BroadcastReceiver {

    public static String TAG = "DMBroadCastReceiver";
    private Context context;

    /**
     * The intent names MTService as its target and has no action of its own, so the service learns
     * the request only from the MT_ACTION extra.
     */
    private void sendHeartbeat(Context context) {
        Intent serviceIntent = new Intent(context, MTService.class);
        serviceIntent.putExtra("MT_ACTION", "cn.evledex.mutm.action.HEARTBEAT");
        context.startService(serviceIntent);
    }

    /**
     * A null or empty action is skipped before the equals checks, so no comparison runs on null.
     */
    private void dispatchAction(Intent intent, Context context) {
        if (!TextUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            if (action.equals("cn.evledex.mutm.action.HEARTBEAT")) {
                sendHeartbeat(context);
            } else if (action.equals("android.evledex.net.conn.CONNECTIVITY_CHANGE")) {
                sendConnectivityChange(context);
            }
        }
    }

    private void sendConnectivityChange(Context context) {
        Intent serviceIntent = new Intent(context, MTService.class);
        serviceIntent.putExtra("MT_ACTION", "android.evledex.net.conn.CONNECTIVITY_CHANGE");
        context.startService(serviceIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String intentAction = intent.getAction();
        Log.i(TAG, "action: " + intentAction);
        dispatchAction(intent, context);
    }
}
