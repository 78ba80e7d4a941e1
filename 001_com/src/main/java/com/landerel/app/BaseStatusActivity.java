/*
 * Base activity that listens for two local broadcast actions for its whole lifetime and routes
 * them to hook methods that subclasses can override. onCreate registers the receiver and refreshes
 * LanderelStateInfo if it is not yet inited. onDestroy unregisters the same receiver. Subclasses
 * that override either method must call super.
 */
package com.landerel.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.landerel.app.utils.LanderelStateInfo;

public abstract class BaseStatusActivity extends Activity {

    /**
     * Created in registerNetworkReceiver; onDestroy passes this same instance to
     * unregisterReceiver.
     */
    private LanderelStateInfoReceiver mLanderelStateInfoReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerNetworkReceiver();
        if (!LanderelStateInfo.getInstance().isInited()) {
            LanderelStateInfo.getInstance().updateInfo();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLanderelStateInfoReceiver);
        super.onDestroy();
    }

    private void registerNetworkReceiver() {
        mLanderelStateInfoReceiver = new LanderelStateInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.landerel.app.ACTION_NETWORK_CHANGED");
        intentFilter.addAction("com.landerel.app.ACTION_TVGUONAME_CHANGED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLanderelStateInfoReceiver, intentFilter);
    }

    /**
     * Empty by default; subclasses override it to react to a network change delivered through
     * LocalBroadcastManager.
     */
    protected void onNetworkInfoChanged() {
    }

    protected void onLanderelNameChanged() {
    }

    class LanderelStateInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the network action is checked; any other action reaching this receiver is the
            // name-change action from the filter and goes to onLanderelNameChanged.
            if ("com.landerel.app.ACTION_NETWORK_CHANGED".equals(action)) {
                BaseStatusActivity.this.onNetworkInfoChanged();
            } else {
                BaseStatusActivity.this.onLanderelNameChanged();
            }
        }
    }

}
