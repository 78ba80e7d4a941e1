/*
 * Dispatches three app-local broadcast actions to overridable hooks. register subscribes this
 * receiver to those actions through LocalBroadcastManager, and onReceive matches the action and
 * calls the matching protected method, which is empty here. unRegister removes the subscription. A
 * subclass overrides the hooks it needs and must call register before and unRegister after use.
 */
package com.landerel.app.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ContentUpdateReceiver extends BroadcastReceiver {
    public static final String ACTION_OPERATION_DATA_CHANGED = "com.landerel.app.ACTION_OPERATION_DATA_CHANGED";
    public static final String ACTION_DISCOVERY_NEW_VERSION = "com.landerel.app.ACTION_DISCOVERY_NEW_VERSION";
    public static final String ACTION_OTA_DIALOG_DISMISS = "com.landerel.app.ACTION_OTA_DIALOG_DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Equals is called on the constant, so a null action is ignored without an exception, as
        // is any action outside the three.
        if(ACTION_OPERATION_DATA_CHANGED.equals(intent.getAction())){
            onOperationDateChanged();
        }else if(ACTION_DISCOVERY_NEW_VERSION.equals(intent.getAction())){
            onDiscoveryNewVersion();
        }else if(ACTION_OTA_DIALOG_DISMISS.equals(intent.getAction())){
            onOtaDialogDismiss();
        }
    }

    protected void onOperationDateChanged(){
    }

    protected void onDiscoveryNewVersion(){
    }

    protected void onOtaDialogDismiss(){}

    public void register(Context context){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_OPERATION_DATA_CHANGED);
        intentFilter.addAction(ACTION_DISCOVERY_NEW_VERSION);
        intentFilter.addAction(ACTION_OTA_DIALOG_DISMISS);

        // A local registration only receives broadcasts sent through LocalBroadcastManager in this
        // process, not those from Context.sendBroadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unRegister(Context context){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
