package com.iqiyi.commom.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.manager.GlobalManager;
import com.iqiyi.commom.pingback.ErrorCode;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;
import com.iqiyi.impushservice.constants.ImPushDataConst;

import java.security.MessageDigest;

/**
 * Hands push events to the app as broadcasts that PushMessageReceiver handles: MESSAGE for a
 * pushed message, RECEIVE for the connect notice.
 */
public class PushUtils {

    private static final String TAG = "PushUtils";

    /**
     * The broadcast goes to the app's own package: the one given at init, else the context's.
     */
    private static int sendBroadcast(Context context, Intent intent) {
        if (context == null) {
            LogUtils.logd(TAG, "sendBroadcast context = null");
            return ErrorCode.PARAM_ERROR;
        }
        String packageName = GlobalManager.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        intent.setPackage(packageName);
        try {
            context.sendBroadcast(intent);
            return ErrorCode.SUCCESS;
        } catch (Exception e) {
            LogUtils.logd(TAG, "sendBroadcast e = " + e);
            return ErrorCode.SEND_ERROR;
        }
    }

    /**
     * Sends the MESSAGE broadcast with the message, its app id and its id.
     */
    public static int sendMessage(Context context, String message, int appId, long msgId) {
        if (TextUtils.isEmpty(message)) {
            return ErrorCode.MSG_NULL_ERROR;
        }
        Intent intent = new Intent(ImPushDataConst.ACTION_MESSAGE);
        intent.putExtra(ImPushDataConst.EXTRA_PUSH_MESSAGE, message);
        intent.putExtra(ImPushDataConst.EXTRA_PUSH_APPID, appId);
        intent.putExtra(ImPushDataConst.EXTRA_PUSH_MESSAGE_ID, msgId);
        return sendBroadcast(context, intent);
    }

    /**
     * Sends the RECEIVE broadcast that tells the app its push connection is up on the channel.
     */
    public static int sendPushConnect(Context context, int channel) {
        Intent intent = new Intent(ImPushDataConst.ACTION_RECEIVE);
        intent.putExtra(ImPushDataConst.EXTRA_ERROR_TYPE, ImPushDataConst.EXTRA_PUSH_CONNECT);
        intent.putExtra(ImPushDataConst.EXTRA_PUSH_TYPE, channel);
        return sendBroadcast(context, intent);
    }

    /**
     * Global message ids rise over time: an id above the highest one stored is a new global
     * message.
     */
    public static boolean isNewGlobalMessage(long msgId) {
        return msgId > 0 && msgId > QiyiPrefUtils.getMsgId(GlobalManager.getContext());
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text, or null when it cannot be computed.
     */
    public static String encodeMD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(ImPushDataConst.MD5);
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.logd(TAG, "encodeMD5 e = " + e);
            return null;
        }
    }
}
