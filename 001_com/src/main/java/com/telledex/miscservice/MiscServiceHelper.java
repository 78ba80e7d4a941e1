/*
 * Client side of a bound MiscService. bindService binds to the service, and onServiceConnected
 * links a death watcher, stores the IMiscService proxy, registers mCallback for the types in
 * mAcceptCallbackType, and installs the pingback client. Every request goes through requestService
 * as a numeric id plus a string array, and the reply comes back as one string that each wrapper
 * parses. The service also pushes typed events to mCallback.onStatus, which updates the shared
 * state: the registration flags, the heartbeat flag with its listeners, and the OTA details
 * guarded by mLock. TrafficInfo carries mobile-traffic records, with each threshold and its on/off
 * switch packed into one signed long.
 */
package com.telledex.miscservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.miscservice.aidl.ICallback;
import com.telledex.miscservice.aidl.IMiscService;
import com.telledex.multiscreen.pushscreen.mofang.MoFangHandler;
import com.telledex.multiscreen.service.BackgroundControlHelper;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MiscServiceHelper class encapsulates clients to communicate with MiscService
 */

public class MiscServiceHelper {

    private static final String TAG = "MiscServiceHelper";

    // Request id of requestService function
    public static final int REQUEST_SEND_PINGBACK = 0;
    public static final int REQUEST_SET_RATE      = 1;
    public static final int REQUEST_GET_RATE      = 2;
    public static final int REQUEST_SET_RESOLUTION = 3;
    public static final int REQUEST_GET_RESOLUTION = 4;
    public static final int REQUEST_BGC_INFO     = 5;
    public static final int REQUEST_GALLERY_INFO = 6;
    public static final int REQUEST_MEDIACENTER_BGC = 7;
    public static final int REQUEST_GET_MOBILE_TRAFFIC = 8;
    public static final int REQUEST_SET_MOBILE_THRESHOLD = 9;
    public static final int REQUEST_IS_MOBILE_TRAFFIC_WORKING = 10;
    /** statistics event {@link MiscServiceHelper#statRequest} */
    public static final int REQUEST_STATISTICS = 11;
    public static final int REQUEST_CARRIER_NAME = 12;
    public static final int REQUEST_MOFANG_CLOUD_CMD_RESPONSE = 15;
    public static final int REQUEST_CLEAR_MOBILE_TRAFFIC = 16;
    public static final int REQUEST_GET_CLEAR_TRAFFIC_TIME = 17;
    public static final int REQUEST_GET_OTA_VERSION = 18;

    // Callback type
    public static final int TYPE_DREAM_SPACE = 0;
    public static final int TYPE_GALLERY_CONFIG = 1;
    public static final int TYPE_OTA_PROGRESS = 2;
    public static final int TYPE_DAY_NIGHT   = 3;
    public static final int TYPE_MEDIACENTER_BGC = 4;
    public static final int TYPE_MEET_MOBILE_THRESHOLD = 5;
    public static final int TYPE_FIND_DEVICE = 6;
    public static final int TYPE_FIND_DEVICE_FAIL = 7;
    public static final int TYPE_CHANGE_MOBILE_THRESHOLD = 8;
    public static final int TYPE_MOBILE_TRAFFIC_REFRESH = 9;
    public static final int TYPE_HEARTBEAT_PING = 10;
    public static final int TYPE_FIND_DEVICE_UNREGISTER = 11;
    /** statistics event {@link MiscServiceHelper#statRequest} */
    public static final int TYPE_STATISTICS_EVENT = 12;
    public static final int TYPE_MOFANG_CLOUD_CMD_EVENT = 13;
    public static final int TYPE_NOTIFY_OTA_VERSION  = 14;
    
    /**
     * Replies the service sends back as plain strings; setMobileThreshold succeeds only on RET_OK,
     * and getMobileTraffic treats RET_NOT_WORKING as no data.
     */
    private static final String RET_OK = "ok";
    private static final String RET_FAIL = "fail";
    private static final String RET_NOT_WORKING = "not_working";

    /**
     * Guards mOTADetail, which checkOta and getOta use from callers while onStatus writes it from
     * incoming binder calls.
     */
    private Object mLock = new Object();

    private IMiscService mMiscService;
    private static MiscServiceHelper mInstance;
    private PingbackClient mPingbackClient = new PingbackClient();
    /**
     * Passed to registerCallback as the callback types this client accepts; TYPE_DREAM_SPACE,
     * TYPE_GALLERY_CONFIG, TYPE_OTA_PROGRESS and TYPE_DAY_NIGHT are not in it.
     */
    private int mAcceptCallbackType [] = {TYPE_MEDIACENTER_BGC,
        TYPE_MEET_MOBILE_THRESHOLD,
        TYPE_CHANGE_MOBILE_THRESHOLD,
        TYPE_MOBILE_TRAFFIC_REFRESH,
        TYPE_HEARTBEAT_PING,TYPE_FIND_DEVICE,TYPE_FIND_DEVICE_FAIL,
        TYPE_FIND_DEVICE_UNREGISTER,
        TYPE_STATISTICS_EVENT,
        TYPE_MOFANG_CLOUD_CMD_EVENT,
        TYPE_NOTIFY_OTA_VERSION};

    /**
     * Last heartbeat state, written only by TYPE_HEARTBEAT_PING and read by isNetConnected; false
     * until the first heartbeat arrives.
     */
    private boolean isConnected = false;

    /**
     * Forwards pingbacks from PingbackManager to the service as REQUEST_SEND_PINGBACK; it is
     * installed in onServiceConnected and removed in onServiceDisconnected.
     */
    static class PingbackClient implements PingbackManager.PingbackServeClient {

        @Override
        public void sendPingback(String parcel)
        {
            // Pingbacks are dropped only when both conditions hold, so an unregistered device
            // outside LTE mode still sends them.
            if (!CommonUtil.isDeviceRegistered()
                    && RK4GUtils.isInLTEMode()) {
                Log.d(TAG, "Don't send pingback in unregistered device");
                return;
            }

            MiscServiceHelper.getInstance().requestService(REQUEST_SEND_PINGBACK,
                                                           new String[] {parcel});
        }

        @Override
        public void sendImportantPingback(String parcel)
        {
            if (!CommonUtil.isDeviceRegistered()
                    && RK4GUtils.isInLTEMode()) {
                Log.d(TAG, "Don't send pingback in unregistered device");
                return;
            }

            // The second parameter "important" is what marks this request apart from the one
            // sendPingback builds.
            MiscServiceHelper.getInstance().requestService(REQUEST_SEND_PINGBACK,
                                                           new String[] {parcel, "important"});
        }
    }

    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls
     * cannot create two.
     */
    public static synchronized MiscServiceHelper getInstance() {
        if (mInstance == null) mInstance = new MiscServiceHelper();
        return mInstance;
    }

    public void bindService() {
        Intent it = new Intent("com.telledex.miscservice.MiscService");
        // Dongle builds bind to the fixed service package; other builds expect the service inside
        // their own package.
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            it.setPackage("com.telledex.miscservice");
        } else {
            it.setPackage(ContextUtil.getContext().getPackageName());
        }
        // BIND_AUTO_CREATE starts the service if needed; the proxy becomes usable only after
        // onServiceConnected, so requests made before then return "".
        ContextUtil.getContext().bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns "" while no proxy is bound or when the remote call throws RemoteException; otherwise
     * it returns the service's reply. mCallback goes along with every request so the service can
     * push events back.
     */
    public String requestService(int id, String [] params) {
        String ret = "";

        if (mMiscService != null) {
            try {
                ret = mMiscService.requestService(mCallback, id, params);
            } catch (RemoteException e) {
                Log.w(TAG, "requestService " + id + " exception", e);
            }
        }
        return ret;
    }

    public String getZoomRate() {
        return requestService(REQUEST_GET_RATE, null);
    }

    public void setZoomRate(int rate) {
        requestService(REQUEST_SET_RATE, new String[] {String.valueOf(rate)});
    }

    public String getVideoResolution() {
        return requestService(REQUEST_GET_RESOLUTION, null);
    }

    public void setVideoResolution(String resolution) {
        requestService(REQUEST_SET_RESOLUTION, new String[] {resolution});
    }

    public void sendMoFangMessage(String message) {
        requestService(REQUEST_MOFANG_CLOUD_CMD_RESPONSE, new String[] {message});
    }

    // return value means the result of this operation
    public boolean setMobileThreshold(long mac, int type, long alarm, boolean onoff_alarm,
                                      long block, boolean onoff_block) {
        alarm = TrafficInfo.makeSwitchValue(alarm, onoff_alarm);
        block = TrafficInfo.makeSwitchValue(block, onoff_block);

        String ret = requestService(REQUEST_SET_MOBILE_THRESHOLD,
                                    new String[] {String.valueOf(mac),  String.valueOf(type),
                                    String.valueOf(alarm), String.valueOf(block)});

        return RET_OK.equals(ret) ? true : false;
    }

    /**
     * A null mac or type is sent as a null parameter. The reply is split into records on "&&" and
     * each record into fields on "||"; empty records and records with fewer than 8 fields are
     * skipped, so an unbound service or "not_working" yields an empty list.
     */
    public List<TrafficInfo> getMobileTraffic(Long mac, Integer type) {
        List<TrafficInfo> ret = new ArrayList<TrafficInfo>();

        String info = requestService(REQUEST_GET_MOBILE_TRAFFIC,
                                     new String[] {mac == null ? null : mac.toString(),
                                     type == null ? null : type.toString()});
        if (!TextUtils.isEmpty(info) && !RET_NOT_WORKING.equals(info)) {
            for (String i : info.split("\\&\\&")) {
                if (!TextUtils.isEmpty(i)) {
                    String [] fields = i.split("\\|\\|");
                    if (fields.length >= 8) {
                        ret.add(new TrafficInfo(fields));
                    }
                }
            }
        }
        return ret;
    }

    public boolean isMobileTrafficWorking() {
        String result = requestService(REQUEST_IS_MOBILE_TRAFFIC_WORKING, null);
        // parseBoolean is true only for "true" in any letter case, so "" from an unbound service
        // reads as false.
        return Boolean.parseBoolean(result);
    }

    public void clearMobileTraffic(){
        requestService(REQUEST_CLEAR_MOBILE_TRAFFIC, null);
    }

    public long getClearMobileTrafficTime(){
       String result = requestService(REQUEST_GET_CLEAR_TRAFFIC_TIME, null);
       // An empty reply, as when unbound, maps to 0; any other reply must be a decimal long for
       // Long.parseLong.
       return TextUtils.isEmpty(result) ? 0 : Long.parseLong(result);
    }

    public String statRequest(String probeName, String interfaceName, String... args) {

        // Layout is [probeName, interfaceName, args...]; e.g. two varargs give a 4-element array.
        // onStatus unpacks TYPE_STATISTICS_EVENT with the same layout.
        String [] params = new String[args.length + 2];
        params[0] = probeName;
        params[1] = interfaceName;
        System.arraycopy(args, 0, params, 2, args.length);

        return requestService(REQUEST_STATISTICS, params);
    }

    public String getCarrierName(int carrier) {

        String [] request = {Integer.toString(carrier)};
        return requestService(REQUEST_CARRIER_NAME, request);
    }

    public void checkOta(){
        //clear old info
        synchronized (mLock) {
            // Clearing first means getOta returns null until a TYPE_NOTIFY_OTA_VERSION callback
            // answers this request.
            mOTADetail = null;
        }

        requestService(REQUEST_GET_OTA_VERSION, null);
    }

    /**
     * Returns the array stored by the last TYPE_NOTIFY_OTA_VERSION callback, or null before one
     * arrives or after checkOta.
     */
    public String [] getOta(){
        synchronized (mLock) {
            return mOTADetail;
        }
    }

    private ICallback mCallback = new ICallback.Stub() {
        @Override
        public void onStatus(int type, String [] info) throws RemoteException {
            Log.d(TAG, "MiscService callback: " + type);

            switch(type) {
            case TYPE_MOFANG_CLOUD_CMD_EVENT:
                Log.d(TAG, "received mofang command");
                // Any exception, including a null or empty info, is logged and swallowed, so it
                // does not propagate back through the binder call.
                try{
                    String PushCommand = info[0];
                    MoFangHandler.getInstance().controlCommand(PushCommand);
                }catch(Exception e){
                    Log.d(TAG,"TYPE_MOFANG_EVENT exception:");
                    e.printStackTrace();
                }
                break;
            case TYPE_MEDIACENTER_BGC:
                BackgroundControlHelper.onMediaCenterBgc(info);
                break;
            case TYPE_MEET_MOBILE_THRESHOLD:
                // info[0..7] are the TrafficInfo fields and info[8] is the flag bitmask; shorter
                // arrays are ignored.
                if (info != null && info.length >= 9) {
                    int flag = Integer.parseInt(info[8]);
                    TrafficInfo trInfo = new TrafficInfo(info);
                    Log.d(TAG, "meet threshold, flag: " + flag + ", info: " + trInfo);
                    // Forwards only the record whose mac is the ALL sentinel, and only when the
                    // FLAG_ALARM bit is set; e.g. flag 3 passes and flag 2 does not.
                    if (trInfo.mac == TrafficInfo.ALL && (flag & TrafficInfo.FLAG_ALARM) == 1) {
                          // 1019: meet mobile threshold event of the state machine
                          Message msg = MediaCenterStateMachine.getInstance().obtainMessage(1019);
                          msg.obj = trInfo;
                          MediaCenterStateMachine.getInstance().sendMessage(msg);
                    }
                }
                break;
            case TYPE_CHANGE_MOBILE_THRESHOLD:
                // Parsed the same way as the meet-threshold event, but only logged.
                if (info != null && info.length >= 9) {
                    int flag = Integer.parseInt(info[8]);
                    TrafficInfo trInfo = new TrafficInfo(info);
                    Log.d(TAG, "change threshold, flag: " + flag + ", info: " + trInfo);
                }
                break;
            case TYPE_MOBILE_TRAFFIC_REFRESH:
                Log.d(TAG, "mobile traffic monitor start refresh");
                break;
            case TYPE_FIND_DEVICE:
                Log.d(TAG, "Find this device");
                // Registration flips the factory flag off and also persists the registered flag as
                // a system property; the unregister case below reverses the two CommonUtil flags
                // but leaves the property alone.
                CommonUtil.setDeviceRegistered(true);
                CommonUtil.setFactoryDevice(false);
                //write tvos in env register flag
                SystemProperties.set("ubootenv.var.device.registered", "true");
                break;
            case TYPE_FIND_DEVICE_UNREGISTER:
                Log.d(TAG, "this device is unregistered");
                CommonUtil.setDeviceRegistered(false);
                CommonUtil.setFactoryDevice(true);
                break;
            case TYPE_FIND_DEVICE_FAIL:
                Log.d(TAG, "Fail to FindDevice");
                CommonUtil.setFactoryDevice(false);
                break;
              case TYPE_HEARTBEAT_PING:
                // Only the first character of info[0] counts: '1' means connected, anything else
                // disconnected.
                isConnected = info[0].charAt(0) == '1';
                Log.d(TAG, "TYPE_HEARTBEAT_PING " + isConnected);
                if (RK4GUtils.isInLTEMode()
                        && NetProfile.isAvaliable()) {
                    // 7: connected LED color, 8: disconnected LED color
                    RK4GUtils.setLedColor(isConnected ? 7 : 8);
                }
                // Listeners are called on the thread delivering the callback, in registration
                // order.
                for (NetworkHeartbeatListener listener : listeners) {
                    listener.onReceiveNetworkHeadbeat(isConnected);
                }
                break;
            case TYPE_STATISTICS_EVENT:
                Log.d(TAG, "TYPE_STATISTICS_EVENT " + info[0] + " " + info[1]);

                String probeName = info[0];
                String event = info[1];
                // Strips probe name and event from info, so a 5-element info yields 3 args.
                String [] args = new String[info.length-2];

                System.arraycopy(info, 2, args, 0, args.length);
                UserQuestHelper.instance().onStatisticsEvent(probeName, event, args);
                break;
              case TYPE_NOTIFY_OTA_VERSION:
                  Log.d(TAG, "TYPE_NOTIFY_OTA_VERSION" + Arrays.asList(info));
                  synchronized (mLock) {
                      // Stores the array itself, not a copy; getOta hands this same reference to
                      // callers.
                      mOTADetail = info;
                  }
                  break;
            default:
                break;
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            try {
                // Linking first means a dead binder throws here, before mMiscService is assigned
                // or the callback is registered.
                service.linkToDeath(mDeathRecipient, 0);
                mMiscService = IMiscService.Stub.asInterface(service);
                mMiscService.registerCallback(mCallback, mAcceptCallbackType);
                // Pingbacks are routed to the service only after the callback is registered, and
                // UserQuestHelper is told last, once requests can reach the service.
                PingbackManager.getInstance().setClient(mPingbackClient);
                // After we get mMiscService, let's tell UserQuestHelper
                UserQuestHelper.instance().onConnected();
            } catch (RemoteException e) {
                Log.w(TAG, "registerCallback exception", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Stops PingbackManager from routing pingbacks here while the service is gone.
            PingbackManager.getInstance().setClient(null);
            UserQuestHelper.instance().onDisConnected();
        }
    };

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied");
            if (mMiscService != null) {
                // Detaches the recipient from the dead binder before bindService starts a fresh
                // connection, which relinks it in onServiceConnected.
                mMiscService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            }
            bindService();
        }
    };

    /**
     * Mobile traffic record built from the eight-field string arrays the service sends: mac, type,
     * name, alarm, block, value, rx, tx.
     */
    public static final class TrafficInfo {
        public static final int FLAG_ALARM = 1;
        public static final int FLAG_BLOCK = 2;
        public static final int FLAG_ALL   = 3;

        public static final int TYPE_DAY      = 0;
        public static final int TYPE_MONTH    = 1;

        public long mac;
        public int type;
        public String name;

        /**
         * alarm and block hold a threshold together with its switch:
         * Enabled -> [0, Long.MAX_VALUE], Disabled -> [Long.MIN_VALUE, -1]
         * A disabled zero threshold is stored as Long.MIN_VALUE.
         *
         * Do NOT access members directly
         */
        private long alarm;
        private long block;

        public long value;
        // Separated traffic value
        public long rx;
        public long tx;

        /**
         * Sentinel mac compared against incoming records; the meet-threshold callback acts only on
         * records carrying it.
         */
        public static final long ALL = 0xFFFF000000000000L;
        private static final String ALL_NAME = "all";

        public TrafficInfo() {
        }

        /**
         * Field order is fixed by position; a null or shorter array leaves every field at its
         * default, and a non-numeric numeric field throws NumberFormatException.
         */
        public TrafficInfo(String [] packed) {
            if (packed != null && packed.length >= 8) {
                mac    = Long.parseLong(packed[0]);
                type   = Integer.parseInt(packed[1]);
                name   = packed[2];
                alarm  = Long.parseLong(packed[3]);
                block  = Long.parseLong(packed[4]);
                value  = Long.parseLong(packed[5]);
                rx     = Long.parseLong(packed[6]);
                tx     = Long.parseLong(packed[7]);
            }
        }

        @Override
        public String toString() {
            return "[TI mac:" + Long.toHexString(mac)
                    + ",type:" + typeStr(type)
                    + ",name:" + name
                    + ",alarm:"+ alarm
                    + ",block:" + block
                    + ",value:" + value
                    + ",rx:" + rx
                    + ",tx:" + tx
                    + "]";
        }

        public boolean overAlarm() {
            // Strictly greater, and only while enabled; e.g. alarm 100 with value 100 is false and
            // value 101 is true, while a disabled alarm stored as -100 is always false.
            return alarm >= 0 && value > alarm;
        }

        public boolean overBlock() {
            return block >= 0 && value > block;
        }

        /**
         * Values other than TYPE_DAY and TYPE_MONTH map to "unknown".
         */
        public static String typeStr(int type) {
            String ret = "unknown";

            switch (type) {
            case TYPE_DAY:
                ret = "day";
                break;
            case TYPE_MONTH:
                ret = "month";
                break;
            }

            return ret;
        }

        public long alarm() {
            return valueOfSwitchValue(alarm);
        }

        public boolean alarmOnOff() {
            return switchOfSwitchValue(alarm);
        }

        public void setAlarm(long alarm, boolean onOff) {
            this.alarm = makeSwitchValue(alarm, onOff);
        }

        public long block() {
            return valueOfSwitchValue(block);
        }

        public boolean blockOnOff() {
            return switchOfSwitchValue(block);
        }

        public void setBlock(long block, boolean onOff) {
            this.block = makeSwitchValue(block, onOff);
        }

        private static long valueOfSwitchValue(long switchValue) {
            // Math.abs(Long.MIN_VALUE) stays negative, so that value is mapped to 0 explicitly;
            // e.g. -500 gives 500.
            return (switchValue == Long.MIN_VALUE) ? 0 : Math.abs(switchValue);
        }

        private static boolean switchOfSwitchValue(long switchValue) {
            // 0 counts as enabled, which is why a disabled zero needs a value of its own.
            return (switchValue >= 0);
        }

        /**
         * On: Long.MIN_VALUE becomes 0, otherwise the magnitude, e.g. -500 gives 500. Off: 0 and
         * Long.MIN_VALUE become Long.MIN_VALUE, otherwise the negated magnitude, e.g. 500 gives
         * -500. The round trip returns the magnitude and the switch.
         */
        private static long makeSwitchValue(long value, boolean onOff) {
            return onOff ? (value == Long.MIN_VALUE ? 0 : Math.abs(value))
                         : (value == 0 || value == Long.MIN_VALUE ? Long.MIN_VALUE : -Math.abs(value));
        }
    }

    /**
     * Notified on every heartbeat callback; registering the same listener twice makes it get each
     * heartbeat twice, and remove drops one occurrence.
     */
    private List<NetworkHeartbeatListener> listeners = new ArrayList<NetworkHeartbeatListener>();

    public void registerNetworkHearbeatListener(NetworkHeartbeatListener listener) {
        listeners.add(listener);
    }

    public void unregisterNetworkHearbeatListener(NetworkHeartbeatListener listener) {
        listeners.remove(listener);
    }

    /**
     * Combines the local network availability check with the last heartbeat; without a network it
     * is false whatever the heartbeat said.
     */
    public boolean isNetConnected() {
        if (!NetProfile.isAvaliable()) {
            return false;
        }
        return isConnected;
    }

    public interface NetworkHeartbeatListener {
        void onReceiveNetworkHeadbeat(boolean heartbeat);
    }
    
    /**
     * OTA details from the last TYPE_NOTIFY_OTA_VERSION callback; read and written only under
     * mLock.
     */
    private String [] mOTADetail;
}
