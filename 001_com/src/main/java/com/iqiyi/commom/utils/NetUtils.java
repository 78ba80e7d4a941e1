package com.iqiyi.commom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.net.HttpUtils;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Network state and the two server requests of the push SDK: the push types of this device and
 * the server time.
 */
public class NetUtils {

    private static final String TAG = "NetUtils";

    /** Network kinds sent in the connect packet. */
    public static final int NET_TYPE_NONE = 0;
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_MOBILE = 2;
    public static final int NET_TYPE_ETHERNET = 3;
    public static final int NET_TYPE_OTHER = 4;

    private static final String SUCCESS_CODE = "A00000";

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtils.logd(TAG, "getActiveNetwork e = " + e);
            return null;
        }
    }

    public static int getNetType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NET_TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NET_TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NET_TYPE_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NET_TYPE_ETHERNET;
            default:
                return NET_TYPE_OTHER;
        }
    }

    /**
     * As getNetType, except that a mobile network gives 100 plus its subtype (for example 113 for
     * LTE).
     */
    public static int getDetailNetType(Context context) {
        int type = getNetType(context);
        if (type == NET_TYPE_MOBILE) {
            NetworkInfo info = getActiveNetwork(context);
            if (info != null) {
                return 100 + info.getSubtype();
            }
        }
        return type;
    }

    /**
     * Asks the server which push types this device uses. The answer's data.push_type is the bit
     * value that PushTypeUtils.parasType reads; it is saved for later starts. Returns null when
     * the request or the answer fails.
     */
    public static List<DataConst.PushType> getPushType(Context context, String qiyiDeviceId, String deviceId,
                                                       int platform, String clientId, String passportId,
                                                       short keplerAppId, String appVer, int localArea) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("qyid", DataUtil.getNotNullString(qiyiDeviceId)));
        params.add(new BasicNameValuePair("device_id", DataUtil.getNotNullString(deviceId)));
        params.add(new BasicNameValuePair("platform", String.valueOf(platform)));
        params.add(new BasicNameValuePair("client_id", DataUtil.getNotNullString(clientId)));
        params.add(new BasicNameValuePair("uid", DataUtil.getNotNullString(passportId)));
        params.add(new BasicNameValuePair("app_id", String.valueOf(keplerAppId)));
        params.add(new BasicNameValuePair("app_ver", DataUtil.getNotNullString(appVer)));
        params.add(new BasicNameValuePair("local_area", String.valueOf(localArea)));
        String result = HttpUtils.doGetRequestForString(HttpUtils.appendParams(DataConst.SERVER_GET_PUSH_TYPE_URL, params));
        LogUtils.logd(TAG, "getPushType result = " + result);
        JSONObject data = getSuccessData(result);
        if (data == null || !data.has("push_type")) {
            return null;
        }
        int value = data.optInt("push_type", 0);
        QiyiPrefUtils.setPushType(context, value);
        return PushTypeUtils.parasType(value);
    }

    /**
     * Saves the difference between the server's time (data.time, in ms) and this device's clock.
     */
    public static void syncStandardTime(Context context) {
        String result = HttpUtils.doGetRequestForString(DataConst.SERVER_SYNC_TIME);
        LogUtils.logd(TAG, "syncStandardTime result = " + result);
        JSONObject data = getSuccessData(result);
        if (data == null || !data.has("time")) {
            return;
        }
        long deviation = data.optLong("time") - System.currentTimeMillis();
        QiyiPrefUtils.setSyncStandardTimeDeviation(context, deviation);
    }

    /**
     * The "data" object of an answer whose "code" is A00000, else null.
     */
    private static JSONObject getSuccessData(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(result);
            if (!SUCCESS_CODE.equals(object.optString("code"))) {
                return null;
            }
            return object.optJSONObject("data");
        } catch (Exception e) {
            LogUtils.logd(TAG, "getSuccessData e = " + e);
            return null;
        }
    }
}
