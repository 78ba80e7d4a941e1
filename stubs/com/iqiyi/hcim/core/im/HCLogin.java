/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.core.im.HCLogin, which is not served:
 * signs a user in over the Connector. LOGIN frame: {"uid","token","auth","resource","device",
 * "unique_id","business","client_version"}; the server answers LOGIN_RESULT {"ok":true|false}.
 * The signed-in uid is kept in HCPrefUtils; after a reconnect the same user signs in again.
 */
package com.iqiyi.hcim.core.im;

import com.iqiyi.hcim.connector.Connector;
import com.iqiyi.hcim.entity.ImDevice;
import com.iqiyi.hcim.entity.ImLoginInfo;
import com.iqiyi.hcim.utils.HCPrefUtils;
import com.iqiyi.hcim.utils.L;

import org.json.JSONObject;

public class HCLogin {

    public enum ResultCode {
        NETWORK_ERROR,
        AUTH_FAILED
    }

    public interface Callback {
        void onSuccess();

        void onFailure(ResultCode resultCode);
    }

    private static final HCLogin sInstance = new HCLogin();

    private ImLoginInfo mLoginInfo;
    private ImDevice mDevice;
    private Callback mPending;

    public static HCLogin getInstance() {
        return sInstance;
    }

    /**
     * Signs in now when connected, else as soon as the Connector connects. The callback hears the
     * server's answer, or NETWORK_ERROR when the connection fails first.
     */
    public void login(ImLoginInfo loginInfo, ImDevice device, Callback callback) {
        synchronized (this) {
            mLoginInfo = loginInfo;
            mDevice = device;
            mPending = callback;
        }
        if (Connector.INSTANCE.isConnected()) {
            sendLogin();
        } else {
            Connector.INSTANCE.start();
        }
    }

    public void logout(Callback callback) {
        ImLoginInfo info;
        synchronized (this) {
            info = mLoginInfo;
            mLoginInfo = null;
            mPending = null;
        }
        if (info == null) {
            callback.onSuccess();
            return;
        }
        try {
            Connector.INSTANCE.send(Connector.FRAME_LOGOUT, new byte[0]);
            callback.onSuccess();
        } catch (Exception e) {
            L.w(e);
            callback.onFailure(ResultCode.NETWORK_ERROR);
        }
    }

    public synchronized boolean isLoggedIn() {
        return mLoginInfo != null;
    }

    public void onConnected() {
        if (isLoggedIn()) {
            sendLogin();
        }
    }

    /**
     * A sign-in still waiting for its answer fails; a finished one is kept for the reconnect.
     */
    public void onConnectionLost() {
        Callback callback;
        synchronized (this) {
            callback = mPending;
            mPending = null;
            if (callback != null) {
                mLoginInfo = null;
            }
        }
        if (callback != null) {
            callback.onFailure(ResultCode.NETWORK_ERROR);
        }
    }

    public void onLoginResult(String json) {
        boolean ok = false;
        try {
            ok = new JSONObject(json).optBoolean("ok");
        } catch (Exception e) {
            L.w(e);
        }
        Callback callback;
        String uid = null;
        synchronized (this) {
            callback = mPending;
            mPending = null;
            if (ok && mLoginInfo != null) {
                uid = mLoginInfo.getUserId();
            } else {
                mLoginInfo = null;
            }
        }
        if (uid != null) {
            HCPrefUtils.setUid(HCSDK.INSTANCE.getSDKContext(), uid);
        }
        if (callback != null) {
            if (ok) {
                callback.onSuccess();
            } else {
                callback.onFailure(ResultCode.AUTH_FAILED);
            }
        }
    }

    private void sendLogin() {
        try {
            JSONObject object = new JSONObject();
            HCConfig config = HCSDK.INSTANCE.getConfig();
            synchronized (this) {
                if (mLoginInfo == null) {
                    return;
                }
                object.put("uid", mLoginInfo.getUserId());
                object.put("token", mLoginInfo.getToken());
                object.put("device", mDevice == null ? null : mDevice.getDeviceName());
            }
            object.put("auth", config.getAuthType().name());
            object.put("resource", config.getResource());
            object.put("unique_id", config.getUniqueId());
            object.put("business", config.getBusiness());
            object.put("client_version", config.getClientVersion());
            Connector.INSTANCE.send(Connector.FRAME_LOGIN, object.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            L.w(e);
        }
    }
}
