/*
 * Wraps connect requests and push acks in PushOneMessage envelopes and writes them through
 * Connector.INSTANCE. Each public method checks its inputs and fills a packet, replacing null
 * strings with DataUtil.getNotNullString. It then puts the packet in a fresh envelope stamped
 * PROTOBUF_VERSION, serializes it and passes the bytes to sendMessage.
 */
package com.iqiyi.impushservice.manager;

import android.text.TextUtils;

import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.utils.DataUtil;
import com.iqiyi.hcim.connector.Connector;
import com.iqiyi.impushservice.constants.ImPushDataConst;
import com.iqiyi.impushservice.proto.nano.PushPacket;

public class MqttMessageManager {

    private static final String TAG = "MqttMessageManager";

    /**
     * True only means sendPushMessage returned without throwing; delivery to the server is not
     * confirmed here.
     */
    private boolean sendMessage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            LogUtils.logd(TAG, "sendMessage data = null");
            return false;
        }
        try {
            Connector.INSTANCE.sendPushMessage(bytes);
            return true;
        } catch (Exception e) {
            LogUtils.logd(TAG, "sendMessage Exception e = " + e);
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendConnectMessage(String uid, String qiyiId, String deviceId, int appId, String appVer,
                                      int platform, int networkType, long gid, String channel,
                                      String extra) {
        // Both ids are required. Note the mapping: iPushToken gets deviceId and deviceid gets
        // qiyiId. extra is assigned without null replacement.
        if (TextUtils.isEmpty(qiyiId) || TextUtils.isEmpty(deviceId)) {
            LogUtils.logd(TAG, "sendConnectMessage deviceId empty");
            return false;
        }
        PushPacket.PushConnect connectPacket = new PushPacket.PushConnect();
        connectPacket.iPushToken = deviceId;
        connectPacket.deviceid = qiyiId;
        connectPacket.appid = appId;
        connectPacket.appVersion = DataUtil.getNotNullString(appVer);
        connectPacket.platform = platform;
        connectPacket.network = networkType;
        connectPacket.channel = DataUtil.getNotNullString(channel);
        connectPacket.uid = DataUtil.getNotNullString(uid);
        connectPacket.extra = extra;

        PushPacket.PushOneMessage oneMsg = getNewPushOneMessage();
        oneMsg.setPushConnect(connectPacket);
        LogUtils.logd(TAG, "sendConnectMessage  connectPacket : " + connectPacket.toString());
        return sendMessage(PushPacket.PushOneMessage.toByteArray(oneMsg));
    }

    public boolean sendPushAck(String deviceId, long pushId, String uid, String qiyiId) {
        // A pushId of 0 is accepted and a negative one is rejected; uid and qiyiId may be null.
        if (TextUtils.isEmpty(deviceId) || pushId < 0) {
            LogUtils.logd(TAG, "sendPushAck pushToken empty");
            return false;
        }
        PushPacket.PushACK connectResp = new PushPacket.PushACK();
        connectResp.iPushToken = deviceId;
        connectResp.pushid = pushId;
        connectResp.uid = DataUtil.getNotNullString(uid);
        connectResp.deviceid = DataUtil.getNotNullString(qiyiId);
        PushPacket.PushOneMessage oneMsg = getNewPushOneMessage();
        oneMsg.setPushACK(connectResp);
        LogUtils.logd(TAG, "sendPushAck connectResp = " + connectResp.toString());
        return sendMessage(PushPacket.PushOneMessage.toByteArray(oneMsg));
    }


    /**
     * Every outgoing envelope gets the same protocol version.
     */
    private PushPacket.PushOneMessage getNewPushOneMessage() {
        PushPacket.PushOneMessage oneMsg = new PushPacket.PushOneMessage();
        oneMsg.version = ImPushDataConst.PROTOBUF_VERSION;
        return oneMsg;
    }

}
