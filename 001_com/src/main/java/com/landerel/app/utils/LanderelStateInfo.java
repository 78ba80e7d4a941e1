/*
 * Lazily created singleton that caches the current network type, signal strength, network display
 * name, a limit flag and the device name, and announces each refresh through a local broadcast so
 * screens can re-read the getters. updateInfo marks the cache as initialised, then refreshes
 * network data and the device name in turn, and each refresh posts its own action. Wi-Fi and wired
 * connections also register this object for network heartbeats. A heartbeat that flips the limit
 * flag either re-runs the network refresh or just re-broadcasts.
 */
package com.landerel.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.landerel.app.R;
import com.landerel.app.TvApplicationLike;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LanderelStateInfo implements MiscServiceHelper.NetworkHeartbeatListener {
    private static final String TAG = "LanderelStateInfo";
    /**
     * Stays -1 until the first network refresh, after which it holds whatever NetProfile reported.
     */
    private int networkType = -1;

    public static final String ACTION_NETWORK_CHANGED = "com.landerel.app.ACTION_NETWORK_CHANGED";
    public static final String ACTION_TVGUONAME_CHANGED = "com.landerel.app.ACTION_TVGUONAME_CHANGED";

    private static LanderelStateInfo instance;

    private int rssi;
    private String networkName;
    private boolean limit = false;
    private String landerelName;

    private AtomicBoolean init = new AtomicBoolean(false);

    private LanderelStateInfo() {
    }

    /**
     * The outer null test skips the lock once the instance exists. The inner test stops two racing
     * threads from each building an instance.
     */
    public static LanderelStateInfo getInstance() {
        if (instance == null) {
            synchronized (LanderelStateInfo.class) {
                if (instance == null) {
                    instance = new LanderelStateInfo();
                }
            }
        }
        return instance;
    }

    public void updateInfo() {
        Log.i(TAG, "updateInfo");
        // Set before any refresh work, so isInited already reports true while the first refresh is
        // still running.
        init.set(true);
        updateNetworkInfo();
        updateLanderelName();
    }

    /**
     * Synchronized, so a heartbeat-triggered refresh and an explicit call cannot interleave their
     * writes to the type, rssi and name fields.
     */
    public synchronized void updateNetworkInfo() {
        Log.i(TAG, "updateNetworkInfo");
        networkType = NetProfile.getNetworkType();
        // The Wi-Fi and wired branches register for heartbeats. The no-network branch does not
        // register and resets rssi to 0.
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            updateWifiRSSI();
            startWatchNetwork();
        } else if (networkType == ConnectivityManager.TYPE_ETHERNET || networkType == 17
            ) {
            networkName = StringUtils.getString(R.string.wired_network);
            rssi = 0;
            startWatchNetwork();
        } else {
            rssi = 0;
            networkName = StringUtils.getString(R.string.no_network);
        }
        // Sent on every branch, including no network, so listeners hear about each refresh.
        sendChangedBroadcast(ACTION_NETWORK_CHANGED);
    }

    public void updateLanderelName() {
        Log.i(TAG, "updateLanderelName");
        landerelName = DeviceUtils.getDeviceName();
        sendChangedBroadcast(ACTION_TVGUONAME_CHANGED);
    }

    private void sendChangedBroadcast(String action) {
        Log.d(TAG, "send notify broadcast: " + action);
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(TvApplicationLike.getInstance().getApplication()).sendBroadcast(intent);
    }

    private void updateWifiRSSI() {
        WifiManager mWifiManager = (WifiManager) TvApplicationLike
                .getInstance().getApplication().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        rssi = wifiinfo.getRssi();
        // The platform returns the SSID wrapped in double quotes when it is valid UTF-8. Stripping
        // every quote character leaves the plain display name.
        networkName = wifiinfo.getSSID().replace("\"", "");
    }

    private void startWatchNetwork() {
        MiscServiceHelper.getInstance().registerNetworkHearbeatListener(this);
    }

    @Override
    public void onReceiveNetworkHeadbeat(boolean limit) {
        // Only a change in the flag acts, so repeated heartbeats with the same value are ignored.
        // For example, with stored false, a heartbeat of true stores true and broadcasts
        // ACTION_NETWORK_CHANGED.
        if (limit != this.limit) {
            this.limit = limit;
            // When the limit clears while the cached type is mobile, a full refresh re-reads the
            // type and broadcasts itself. In every other case, only the new flag is announced.
            if (!this.limit && networkType == ConnectivityManager.TYPE_MOBILE) {
                Log.i(TAG, "network state conflict, need update network info");
                updateNetworkInfo();
            } else {
                sendChangedBroadcast(ACTION_NETWORK_CHANGED);
            }
        }
    }

    public int getNetworkType() {
        return networkType;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isLimit() {
        return limit;
    }

    public String getLanderelName() {
        return landerelName;
    }

    public String getNetworkName() {
        return networkName;
    }

    public boolean isInited() {
        return init.get();
    }
}
