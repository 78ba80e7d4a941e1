package com.telledex.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Package: com.telledex.content
 */
public class ContentUpdateReceiver extends BroadcastReceiver {
    public static final String ACTION_OPERATION_DATA_CHANGED = "com.landerel.app.ACTION_OPERATION_DATA_CHANGED";
    public static final String ACTION_DISCOVERY_NEW_VERSION = "com.landerel.app.ACTION_DISCOVERY_NEW_VERSION";
    public static final String ACTION_OTA_DIALOG_DISMISS = "com.landerel.app.ACTION_OTA_DIALOG_DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the three constants are ignored, and so is an intent with no action.
        if (ACTION_OPERATION_DATA_CHANGED.equals(intent.getAction())) {
            onOperationDateChanged();
        } else if (ACTION_DISCOVERY_NEW_VERSION.equals(intent.getAction())) {
            onDiscoveryNewVersion();
        } else if (ACTION_OTA_DIALOG_DISMISS.equals(intent.getAction())) {
            onOtaDialogDismiss();
        }

    }

    /**
     * override this method to handle event ACTION_OPERATION_DATA_CHANGED
     */
    protected void onOperationDateChanged() {
    }

    /**
     * override this method to handle event ACTION_DISCOVERY_NEW_VERSION
     */
    protected void onDiscoveryNewVersion() {
    }

    /**
     * override this method to handle event ACTION_OTA_DIALOG_DISMISS
     */
    protected void onOtaDialogDismiss() {
    }


    /**
     * register this receiver with the local broadcast manager
     *
     * @param context
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_OPERATION_DATA_CHANGED);
        filter.addAction(ACTION_DISCOVERY_NEW_VERSION);
        filter.addAction(ACTION_OTA_DIALOG_DISMISS);
        // Registered only with LocalBroadcastManager, so only broadcasts sent through that manager
        // in this process reach it. Broadcasts sent with Context.sendBroadcast do not.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * unregister this receiver from the local broadcast manager
     *
     * @param context
     */
    public void unRegister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
