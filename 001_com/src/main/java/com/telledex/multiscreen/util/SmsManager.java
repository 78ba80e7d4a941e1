/*
 * Keeps an in-memory inbox of received text messages grouped by sender, and sends messages through
 * a hidden WifiManager wrapper. Incoming messages arrive through onGetSms and are read back with
 * fetchSms. The traffic-calibration intent links the two: sending it clears that sender's queue,
 * so a later fetch returns only replies that arrived after the request.
 */
package com.telledex.multiscreen.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.multiscreen.pushscreen.qimo.util.QimoResult;
import com.telledex.utils.ContextUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SmsManager {

    private WifiManager mWifiManager;

    /**
     * Maps each sender to its messages in arrival order. A sender with no entry, or with a null
     * entry, reads as an empty list.
     */
    private Map<String, List<QimoResult.Sms>> inbox;

    private static SmsManager mInstance;

    public static final String INTENT_TRAFFIC_CALIBRATION = "traffic_calibration";

    private static final String TAG = "SmsManager";


    private SmsManager() {
        mWifiManager = (WifiManager) ContextUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        inbox = new HashMap<String, List<QimoResult.Sms>>();
    }

    public synchronized static SmsManager getInstance() {
        if (mInstance == null) {
            mInstance = new SmsManager();
        }
        return mInstance;
    }

    /**
     * An explicit destination and content take precedence over the intent. If neither is usable,
     * the method returns false without sending anything.
     */
    public boolean sendSms(String intent, String dest, String content) {
        if (!TextUtils.isEmpty(dest) && !TextUtils.isEmpty(content)) {
            return sendSms(dest, content);
        }
        if (!TextUtils.isEmpty(intent) && INTENT_TRAFFIC_CALIBRATION.equals(intent)) {
            return sendTrafficCalibration();
        }
        return false;
    }

    /**
     * When the sender has messages, the returned list is the one stored in the inbox, so later
     * onGetSms calls for that sender append to it; otherwise a fresh empty list is returned.
     */
    public List<QimoResult.Sms> fetchSms(String intent, String src, String num) {
        if (!TextUtils.isEmpty(src)) {
            return findSms(src);
        }
        if (INTENT_TRAFFIC_CALIBRATION.equals(intent)) {
            return findSms("10010");
        }

        return new LinkedList<QimoResult.Sms>();
    }

    public void onGetSms(String src, String content) {
        Log.d(TAG, "onGetSms " + content + " from " + src);
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(content)) {
            return;
        }

        List<QimoResult.Sms> inSms = inbox.get(src);
        if (inSms == null) {
            inSms = new LinkedList<QimoResult.Sms>();
        }
        QimoResult.Sms messages = new QimoResult.Sms();
        messages.src = src;
        messages.content = content;
        // The timestamp is the receive time in epoch milliseconds, kept as a decimal string.
        messages.timestamp = String.valueOf(System.currentTimeMillis());

        inSms.add(messages);
        inbox.put(src, inSms);
    }

    private List<QimoResult.Sms> findSms(String src) {
        List<QimoResult.Sms> inSms = inbox.get(src);
        if (inSms == null) {
            inSms = new LinkedList<QimoResult.Sms>();
        }
        return inSms;
    }

    private boolean sendTrafficCalibration() {
        inbox.put("10010", null); // 清空流量校准结果队列
        return sendSms("10010", "1071");
    }

    /**
     * Both public send paths end here. A new wrapper is created on each call around the system
     * WifiManager obtained in the constructor.
     */
    private boolean sendSms(String dest, String content) {
        Log.d(TAG, "send " + content + " to " + dest);

        com.telledex.android.hideapi.WifiManager wifiManagerHack = new com.telledex.android.hideapi.WifiManager(mWifiManager);
        int result = wifiManagerHack.sendSMS(dest, content);
        return result == 0;
    }
}
