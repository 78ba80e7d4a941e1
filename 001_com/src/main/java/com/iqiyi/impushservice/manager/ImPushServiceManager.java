/*
 * Runs the push channel's connect handshake and handles inbound push packets. startWork registers
 * the shared callback with PushBinder and calls connect, which on a new thread sends a connect
 * packet through MqttMessageManager and then blocks on responseLock until onMsgArrived sees the
 * success code or the timeout passes. A successful handshake sets mStart, so later connect calls
 * return early; a failed one starts a Timer that retries every RECONNECT_PERIOD. Incoming push
 * messages are dispatched, reported by pingback and acknowledged when their qos asks for it.
 * stopWork, resetStart and a socket-connected callback clear mStart so the next start connects
 * again.
 */
package com.iqiyi.impushservice.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.manager.GlobalManager;
import com.iqiyi.commom.pingback.PingBack;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;
import com.iqiyi.commom.utils.NetUtils;
import com.iqiyi.commom.utils.PushUtils;
import com.iqiyi.hcim.core.im.HCConfig;
import com.iqiyi.hcim.core.im.HCSDK;
import com.iqiyi.hcim.service.PushBinder;
import com.iqiyi.hcim.utils.HCPrefUtils;
import com.iqiyi.impushservice.constants.ImPushDataConst;
import com.iqiyi.impushservice.pingback.PingBackAgent;
import com.iqiyi.impushservice.proto.nano.PushPacket;

import java.util.Timer;
import java.util.TimerTask;

public class ImPushServiceManager {

    private static final String TAG = "ImPushServiceManager";
    /**
     * Eager singleton; every static entry point works on this one instance and its fields.
     */
    private static ImPushServiceManager mInstance = new ImPushServiceManager();
    /**
     * Builds and writes the outgoing connect and ack packets.
     */
    private MqttMessageManager mMqttMessageManager = new MqttMessageManager();
    /**
     * Monitor shared by connectMqtt, which waits on it, and onMsgArrived, which notifies it when a
     * successful connect response arrives.
     */
    private Object responseLock = new Object();
    /**
     * Set true only by onMsgArrived when the response code equals CONNECT_SUCCESS_CODE.
     * connectMqtt resets it to false before each wait so an earlier success is not reused.
     */
    private boolean mConnect = false;
    /**
     * Static flag that is true once a handshake succeeded; connect returns at once while it is
     * set. It is cleared by stopWork, resetStart, and selfStartWork when onSocket is true.
     */
    private static boolean mStart = false;
    /**
     * Non-null while a retry Timer is scheduled; it is only read and replaced inside the
     * synchronized start and stop methods.
     */
    private Timer mConnectTimer = null;
    /**
     * Time of the last connect attempt that passed the checks, 0 before the first one; used only
     * for the self-start throttle.
     */
    private long latestConnectTime = 0;
    private final int CONNECT_ALLOW_MIN_INTERVAL_MILLISECOND = 10000;

    private ImPushServiceManager() {
    }

    /**
     * Returns without work when already started, when the device id is empty or when the app id is
     * not positive. Only self-started calls are throttled: with latestConnectTime 100000 and now
     * 105000, 100000 + 10000 > 105000 and the call is ignored; at 110000 the sum is no longer
     * greater and it proceeds.
     */
    private void connect(final boolean isSelfStart) {
        if (mStart) {
            LogUtils.logd(TAG, "connect mStart true");
            return;
        }
        final String deviceId = GlobalManager.getDeviceId();
        final short appId = GlobalManager.getAppId();
        LogUtils.logd(TAG, "connect deviceId = " + deviceId + " appId = " + appId);
        if (TextUtils.isEmpty(deviceId) || appId <= 0) {
            return;
        }
        long currentTimeMilliSecond = System.currentTimeMillis();
        LogUtils.logd(TAG, "connect isSelfStart = " + isSelfStart + " latestConnectTime = " +
                latestConnectTime + " currentTimeMilliSecond = " + currentTimeMilliSecond);
        if (isSelfStart && latestConnectTime > 0 &&
                latestConnectTime + CONNECT_ALLOW_MIN_INTERVAL_MILLISECOND > currentTimeMilliSecond) {
            LogUtils.logd(TAG, "connect frequently, ignore this");
            return;
        }
        latestConnectTime = currentTimeMilliSecond;

        // The handshake runs on its own thread because connectMqtt can block for up to
        // CONNECT_TIME_OUT.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cancels any scheduled retry timer before this attempt, so its tasks are not
                // queued alongside this thread.
                stopTryConnectTask();
                boolean result = connectMqtt();
                LogUtils.logd(TAG, "connect connectMqtt result = " + result);
                if (result) {
                    mStart = true;

                    stopTryConnectTask();

                    // Announces the established connection through PushUtils on CHANNEL; the
                    // returned code is only logged.
                    int code = PushUtils.sendPushConnect(GlobalManager.getContext(), ImPushDataConst.CHANNEL);
                    LogUtils.logd(TAG, "connect im push code = " + code);
                } else {
                    // On failure, retries begin immediately and then repeat every
                    // RECONNECT_PERIOD.
                    startTryConnectTask(false);
                }
            }
        });
        t.start();
    }


    /**
     * Returns false at once if the connect packet could not be written. Otherwise it waits up to
     * CONNECT_TIME_OUT (10000 ms) for onMsgArrived to notify, then returns mConnect, so a timeout
     * or a rejected response yields false.
     */
    private boolean connectMqtt() {
        boolean result = mInstance.sendMqttConnect();
        LogUtils.logd(TAG, "connectMqtt result = " + result);
        mConnect = false;
        if (result) {
            try {
                synchronized (responseLock) {
                    responseLock.wait(ImPushDataConst.CONNECT_TIME_OUT);
                }
                LogUtils.logd(TAG, "connectMqtt mConnect = " + mConnect);
                return mConnect;
            } catch (Exception e) {
                LogUtils.logd(TAG, "connectMqtt Exception = " + e);
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Creates a timer only when none exists; a call while one is scheduled does nothing. With
     * hasDelay the first run comes after RECONNECT_PERIOD (5 * 60 * 1000 = 300000 ms), otherwise
     * at once, then every 300000 ms.
     */
    private synchronized void startTryConnectTask(boolean hasDelay) {
        if (mConnectTimer == null) {
            LogUtils.logd(TAG, "startTryConnectTask");
            TimerTask tryTask = new TimerTask() {//register an local timer task

                @Override
                public void run() {
                    String deviceId = GlobalManager.getDeviceId();
                    short appId = GlobalManager.getAppId();
                    LogUtils.logd(TAG, "startTryConnectTask run deviceId = " + deviceId + " appid = " + appId);
                    // Stops retrying for good when the device identity is no longer available.
                    if (TextUtils.isEmpty(deviceId) || appId <= 0) {
                        stopTryConnectTask();
                        return;
                    }

                    boolean result = connectMqtt();
                    LogUtils.logd(TAG, "startTryConnectTask connectMqtt result = " + result);
                    // On failure the timer is kept, so the next period tries again.
                    if (result) {
                        mStart = true;

                        stopTryConnectTask();

                        int code = PushUtils.sendPushConnect(GlobalManager.getContext(), ImPushDataConst.CHANNEL);
                        LogUtils.logd(TAG, "connect im push code = " + code);
                    }
                }
            };
            mConnectTimer = new Timer();
            long delay = 0;
            if (hasDelay) {
                delay = ImPushDataConst.RECONNECT_PERIOD;
            }
            mConnectTimer.schedule(tryTask, delay, ImPushDataConst.RECONNECT_PERIOD);
        }
    }

    /**
     * Cancels the timer and nulls the field so that a later startTryConnectTask can schedule a new
     * one; any exception from cancel is ignored.
     */
    private synchronized void stopTryConnectTask() {
        if (mConnectTimer != null) {
            try {
                LogUtils.logd(TAG, "stopTryConnectTask");
                mConnectTimer.cancel();
            } catch (Exception e) {
            }
            mConnectTimer = null;
        }
    }

    /**
     * Collects the identity and network state for the connect packet and returns false when there
     * is no context. gid is the stored message id that dispatchMsg advances for global messages.
     */
    private boolean sendMqttConnect() {
        Context context = GlobalManager.getContext();
        if (context == null) {
            return false;
        }
        long gid = QiyiPrefUtils.getMsgId(context);
        int netType = NetUtils.getNetType(context);
        String appVer = GlobalManager.getAppVer();
        String deviceId = GlobalManager.getDeviceId();
        String qiyiId = GlobalManager.getQiyiDeviceId();
        String uid = HCPrefUtils.getUid(context);
        String channel = QiyiPrefUtils.getClientId(context);
        int appId = GlobalManager.getAppId();
        String extra = QiyiPrefUtils.getConnectExtraData(context);
        return mMqttMessageManager.sendConnectMessage(uid, qiyiId, deviceId, appId, appVer,
                ImPushDataConst.PLATFORM_ID, netType, gid, channel, extra);
    }

    /**
     * Empty input is dropped without a pingback. Otherwise the bytes are parsed as a
     * PushOneMessage and handled according to their element case.
     */
    private void onMsgArrived(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            LogUtils.logd(TAG, "onMsgArrived msg empty");
            return;
        }
        String deviceId = GlobalManager.getDeviceId();
        String qiyiId = GlobalManager.getQiyiDeviceId();
        try {
            PushPacket.PushOneMessage oneMsg = PushPacket.PushOneMessage.parseFrom(bytes);
            LogUtils.logd(TAG, "onMsgArrived oneMessage = " + oneMsg);
            switch (oneMsg.getElementCase()) {
                // Only the success code wakes connectMqtt. Any other code, including the empty
                // default used when resp is null, is reported through PingBackAgent, and the
                // waiting thread then runs into its timeout.
                case 3: { // connect response
                    PushPacket.PushConnectResp resp = oneMsg.getPushConnectResp();
                    String code = "";
                    if (resp != null) {
                        code = resp.code;
                    }
                    if (TextUtils.equals(ImPushDataConst.CONNECT_SUCCESS_CODE, code)) {
                        mConnect = true;
                        synchronized (responseLock) {
                            responseLock.notifyAll();
                        }
                    } else {
                        PingBackAgent.sendConnectionStatisticsAsync(code, deviceId, qiyiId, true);
                    }
                    break;
                }
                // The message is dispatched before the ack is sent, and the ack goes out only when
                // qos equals QOS_ACK (1); uid stays null when there is no context.
                case 4: { // push message
                    PushPacket.PushMessage resp = oneMsg.getPushMessage();
                    int qos = resp.qos;
                    long msgId = resp.pushid;
                    int appId = resp.appid;
                    long netTime = resp.ts;
                    String payload = resp.payload;
                    dispatchMsg(appId, payload, msgId, netTime); // dispatch msg
                    if (qos == ImPushDataConst.QOS_ACK) {
                        String uid = null;
                        Context context = GlobalManager.getContext();
                        if (context != null) {
                            uid = HCPrefUtils.getUid(context);
                        }
                        mMqttMessageManager.sendPushAck(deviceId, msgId, uid, qiyiId);
                    }
                    break;
                }
                // Other element cases are ignored.
                default: {

                }
            }

        } catch (InvalidProtocolBufferNanoException e) {
            // Parse failures and all other exceptions are both reported with an empty message, but
            // under different codes.
            LogUtils.logd(TAG, "onMsgArrived InvalidProtocolBufferNanoException e = " + e);
            PingBack.sendMessagePingBackAsync("", DataConst.PushType.TIGASE_PUSH,
                    1007,
                    0, DataConst.MessageType.MESSAGE_TYPE_PASS_THROUGH);
        } catch (Exception e) {
            LogUtils.logd(TAG, "onMsgArrived Exception e = " + e);
            PingBack.sendMessagePingBackAsync("", DataConst.PushType.TIGASE_PUSH,
                    1006, 0,
                    DataConst.MessageType.MESSAGE_TYPE_PASS_THROUGH);
        }
    }

    /**
     * An empty payload is reported and not delivered. Otherwise the payload is delivered through
     * PushUtils and the delivery result code is sent as the pingback status.
     */
    private void dispatchMsg(int appId, String message, long msgID, long netTime) {
        LogUtils.logd(TAG, "dispatchMsg appId = " + appId + " message " + message
                + " msgID " + msgID + " netTime = " + netTime);
        if (TextUtils.isEmpty(message)) {
            PingBack.sendMessagePingBackAsync(message, DataConst.PushType.TIGASE_PUSH,
                    1005, netTime,
                    DataConst.MessageType.MESSAGE_TYPE_PASS_THROUGH);
            LogUtils.logd(TAG, "dispatchMsg message null");
            return;
        }
        // For global messages the stored id only moves forward: with 50 stored, id 60 replaces it
        // but id 40 leaves it. The stored value becomes gid in the next connect packet.
        boolean isGlobal = PushUtils.isNewGlobalMessage(msgID);
        if (isGlobal) {
            LogUtils.logd("msgID = " + msgID + " is a global message");
            long globalMsgId = QiyiPrefUtils.getMsgId(GlobalManager.getContext());
            if (msgID > globalMsgId) {
                LogUtils.logd(TAG, "update the global msgID in SP");
                QiyiPrefUtils.setMsgId(GlobalManager.getContext(), msgID);
            }
        }
        int errorCode = PushUtils.sendMessage(GlobalManager.getContext(), message, appId, msgID);
        LogUtils.logd(TAG, "dispatchMsg errorCode = " + errorCode);
        PingBack.sendMessagePingBackAsync(message, DataConst.PushType.TIGASE_PUSH, errorCode,
                netTime, DataConst.MessageType.MESSAGE_TYPE_PASS_THROUGH);
    }

    private void setPushCallback() {
        LogUtils.logd(TAG, "setPushCallback");
        // Routes pushes and socket-connect events from PushBinder to imCallback.
        PushBinder.INSTANCE.setPushCallback(getImPushCallBack());
    }

    private void resetPushCallback() {
        LogUtils.logd(TAG, "resetPushCallback");
        // Unregisters the callback, so PushBinder events no longer reach this manager.
        PushBinder.INSTANCE.setPushCallback(null);
    }

    /**
     * Single callback instance shared by setPushCallback and getPushCallBack. onPush logs
     * exceptions instead of throwing them back into PushBinder.
     */
    private PushBinder.PushCallback imCallback = new PushBinder.PushCallback() {
        @Override
        public void onPush(byte[] msg) {
            try {
                onMsgArrived(msg);
            } catch (Exception e) {
                LogUtils.loge("onPush msg broadcast error = " + e.toString());
            }
        }

        @Override
        public void onSocketConnected(Context context) {
            LogUtils.logd(TAG, "onSocketConnected connect");
            // onSocket true clears mStart so a fresh handshake runs on the new socket; isSelfStart
            // false bypasses the throttle.
            selfStartWork(context,true, false);
        }
    };

    private PushBinder.PushCallback getImPushCallBack() {
        return imCallback;
    }


    /**
     * Uses the context held by GlobalManager; initImService does nothing when that context is
     * null.
     */
    public static synchronized void init() {
        initImService(GlobalManager.getContext());
    }


    /**
     * Requires a device id and a positive app id, then registers the callback before connecting,
     * so the connect response can reach onMsgArrived.
     */
    public static synchronized void startWork(boolean isSelfStart) {
        LogUtils.logd(TAG, "startWork");
        if (TextUtils.isEmpty(GlobalManager.getDeviceId()) || GlobalManager.getAppId() <= 0) {
            return;
        }
        mInstance.setPushCallback();
        mInstance.connect(isSelfStart);
    }

    /**
     * Clears mStart and unregisters the callback; a scheduled retry timer is not touched here.
     */
    public static synchronized void stopWork() {
        LogUtils.logd(TAG, "stopWork");
        ImPushServiceManager.mStart = false;
        mInstance.resetPushCallback();
    }

    /**
     * Stores the given context in GlobalManager before using it. Every Throwable is caught and
     * logged, so failures never reach the caller.
     */
    public static synchronized void selfStartWork(Context context,boolean onSocket, boolean isSelfStart) {
        try {
            GlobalManager.initContext(context);
            Context c = GlobalManager.getContext();
            if (c == null) {
                LogUtils.logd(TAG, "selfStartWork error mContext = null");
                return;
            }
            LogUtils.logd(TAG, "selfStartWork mStart = " + mStart + " socketConnected = " + onSocket + " isSelfStart = " + isSelfStart);
            if (onSocket) {
                mStart = false;
            }
            startWork(isSelfStart);
        } catch (Throwable e) {
            LogUtils.logd("selfStartWork e = " + e);
        }
    }

    /**
     * Starts the HCSDK connector with the fixed configuration from config().
     */
    public static synchronized void initImService(Context context) {
        if (context == null) {
            LogUtils.logd(TAG, "initImService context == null");
            return;
        }
        HCSDK.INSTANCE.initConnector(context,config());
    }

    /**
     * Fixed host, port and resource, with debugging on and keep-alive always enabled.
     */
    private static HCConfig config(){
        HCConfig hcConfig = new HCConfig();

        hcConfig.setHost("im.example");
        hcConfig.setPort(5333);
        hcConfig.setDebuggerEnable(true);
        hcConfig.setAlwaysKeepAlive(true);
        hcConfig.setResource("tv");

        return hcConfig;
    }

    /**
     * Exposes the same callback instance that setPushCallback registers.
     */
    public static PushBinder.PushCallback getPushCallBack() {
        return mInstance.getImPushCallBack();
    }


    /**
     * Lets the next connect run even though an earlier handshake succeeded.
     */
    public static void resetStart() {
        mStart = false;
    }

}
