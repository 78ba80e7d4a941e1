/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.core.im.HCSDK, which is not served: holds
 * the app context and the HCConfig, and starts the Connector. Only the members the project calls.
 */
package com.iqiyi.hcim.core.im;

import android.content.Context;

import com.iqiyi.hcim.connector.Connector;

public enum HCSDK {
    INSTANCE;

    private volatile Context mContext;
    private volatile HCConfig mConfig = new HCConfig();

    /**
     * Sets up the SDK for signing in (HCLogin); the connection opens with the first login.
     */
    public static void init(Context context, HCConfig config) {
        INSTANCE.setUp(context, config);
    }

    /**
     * Sets up the SDK and opens the connection at once; PushBinder's callback hears each connect.
     */
    public void initConnector(Context context, HCConfig config) {
        setUp(context, config);
        Connector.INSTANCE.start();
    }

    private void setUp(Context context, HCConfig config) {
        if (context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (config != null) {
            mConfig = config;
        }
    }

    public HCConfig getConfig() {
        return mConfig;
    }

    public Context getSDKContext() {
        return mContext;
    }
}
