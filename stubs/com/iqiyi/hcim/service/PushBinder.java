/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.service.PushBinder, which is not served:
 * hands the push packets that arrive on the Connector, and each new connection, to the one
 * callback the push client sets.
 */
package com.iqiyi.hcim.service;

import android.content.Context;

public enum PushBinder {
    INSTANCE;

    public interface PushCallback {
        void onPush(byte[] msg);

        void onSocketConnected(Context context);
    }

    private volatile PushCallback mPushCallback;

    public void setPushCallback(PushCallback callback) {
        mPushCallback = callback;
    }

    public void onPush(byte[] msg) {
        PushCallback callback = mPushCallback;
        if (callback != null) {
            callback.onPush(msg);
        }
    }

    public void onSocketConnected(Context context) {
        PushCallback callback = mPushCallback;
        if (callback != null) {
            callback.onSocketConnected(context);
        }
    }
}
