/*
 * Runs a bound Android service that answers numbered requests from clients over an AIDL binder and
 * pushes numbered events back to registered callbacks. A client registers an ICallback together
 * with an int array of event types. Later, onEvents posts an event to a background HandlerThread,
 * where broadcastEvents delivers it only to callbacks whose array holds that type. onCreate builds
 * that handler first, then registers receivers, schedules timed tasks and runs initService, since
 * the later steps can post to the handler. Settings, feedback, statistics probes and fault
 * tracking are created only when the feature check reports a dongle, and a network reconnect
 * starts a batch of refresh tasks.
 */
package com.telledex.miscservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.evledex.mt.MTSdk;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.behaviorstat.ProbeWrapper;
import com.telledex.behaviorstat.StatisticsCenter;
import com.telledex.miscservice.aidl.ICallback;
import com.telledex.miscservice.aidl.IMiscService;
import com.telledex.miscservice.daemon.BgcHelper;
import com.telledex.miscservice.daemon.ConfigManager;
import com.telledex.miscservice.daemon.McBackgroundControlHelper;
import com.telledex.miscservice.daemon.PingManager;
import com.telledex.miscservice.daemon.TimeManager;
import com.telledex.miscservice.dongle.DongleHostHelper;
import com.telledex.miscservice.dongle.FaultTracker;
import com.telledex.miscservice.dongle.FeebBackService;
import com.telledex.miscservice.dongle.SettingService;
import com.telledex.miscservice.ota.OTAHelper;
import com.telledex.miscservice.ota.OTAManager;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.pingback.PingbackControl;
import com.telledex.miscservice.sctelManager.SctelSdkUtils;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.MobileTrafficUtil;
import com.telledex.miscservice.utils.SharedPrefUtils;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.VersionUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the broadcast receivers, the helpers built for dongles and two one-shot flags for SDK
 * start-up. Every event reaches clients through mNotifyHandler and broadcastEvents, so those two
 * carry all outgoing traffic.
 */
public class MiscService extends Service {
    private static final String TAG = CommonUtils.getTag("MiscService");

    /**
     * Message.what for event delivery; INIT_CHECK_SYS is the other what value handled by the same
     * handler, so the two values must stay distinct.
     */
    private static final int NOTIFY_EVENTS = 0;

    //requestservice type
    public static final int REQUEST_SEND_PINGBACK = 0;
    /**
     * Request codes are the type argument of requestService and also the "type" extra of the test
     * broadcast. A new code needs a case in requestService to do anything; requestDetail only
     * turns codes into log names.
     */
    public static final int REQUEST_SET_RATE = 1;
    public static final int REQUEST_GET_RATE = 2;
    public static final int REQUEST_SET_RESOLUTION = 3;
    public static final int REQUEST_GET_RESOLUTION = 4;
    public static final int REQUEST_BGC_INFO = 5;
    public static final int REQUEST_GALLERY_INFO = 6;
    public static final int REQUEST_MEDIACENTER_BGC = 7;
    public static final int REQUEST_GET_MOBILE_TRAFFIC = 8;
    public static final int REQUEST_SET_MOBILE_THRESHOLD = 9;
    public static final int REQUEST_IS_MOBILE_TRAFFIC_WORKING = 10;
    public static final int REQUEST_STATISTICS = 11;
    public static final int REQUEST_MODEM_INFO = 12;
    public static final int REQUEST_NET_STATE = 13;
    public static final int REQUEST_SHORT_PRESS = 14;
    public static final int REQUEST_MOFANG_CLOUD_CMD_RESPONSE = 15;
    public static final int REQUEST_CLEAR_MOBILE_TRAFFIC = 16;
    public static final int REQUEST_GET_CLEAR_TRAFFIC_TIME = 17;
    public static final int REQUEST_GET_OTA_VERSION = 18;

    //eventsType
    public static final int TYPE_BGC_INFO = 0;
    /**
     * Event types are compared against the int array each client passed at registration, which is
     * kept as that client's RemoteCallbackList cookie; a client gets an event only if its array
     * contains the type.
     */
    public static final int TYPE_GALLERY_CONFIG = 1;
    public static final int TYPE_OTA_PROGRESS = 2;
    public static final int TYPE_DAY_NIGHT = 3;
    public static final int TYPE_MEDIACENTER_BGC = 4;
    public static final int TYPE_MEET_MOBILE_THRESHOLD = 5;
    public static final int TYPE_FIND_DEVICE = 6;
    public static final int TYPE_FIND_DEVICE_FAIL = 7;
    public static final int TYPE_CHANGE_MOBILE_THRESHOLD = 8;
    public static final int TYPE_MOBILE_TRAFFIC_REFRESH = 9;
    public static final int TYPE_HEARTBEAT_PING = 10;
    public static final int TYPE_FIND_DEVICE_UNREGISTER = 11;
    public static final int TYPE_STATISTICS_EVENT = 12;
    public static final int TYPE_MOFANG_CLOUD_CMD_EVENT = 13;
    public static final int TYPE_NOTIFY_OTA_VERSION = 14;

    public static final String WIFI_LTE_MODE_STARTED = "wifi_lte_mode_started";
    public static final String WIFI_LTE_DC_CHANGED = "wifi_lte_dc_changed";
    public static final String WIFI_LTE_SIGNAL_CHANGED = "wifi_lte_signal_changed";
    /**
     * Sent once, from initService on dongles; the handler then prunes old crash files and asks
     * FaultTracker to check for a system crash.
     */
    public static final int INIT_CHECK_SYS = 1000;
    /**
     * Added to the network receiver's filter only on dongles, together with ACTION_TIME_CHANGED.
     */
    private static final String LANDEREL_STATE_CHANGED = "android.net.wifi.LANDEREL_STATE_CHANGED";
    /**
     * Action that lets a broadcast drive requestService directly; BaseReceiver turns its extras
     * into a request type and parameter array.
     */
    private static final String TEST_INTERFACE = "com.telledex.miscservice.test";
    private static final String RET_OK = "ok";
    private static final String RET_FAIL = "fail";
    private static final String RET_NOT_WORKING = "not_working";
    /**
     * RemoteCallbackList watches each client's binder and calls onCallbackDied when that process
     * goes away. If the dead client is the one saved as mMcCallBack when it registered for
     * TYPE_MEDIACENTER_BGC, the field is cleared before OTAHelper.bringupMediaService() is called,
     * so a later registration can set it again.
     */
    private RemoteCallbackList<ICallback> mCallbackClients = new RemoteCallbackList<ICallback>() {
        @Override
        public void onCallbackDied(ICallback callback) {
            Log.d(TAG, "onCallbackDied " + callback);
            this.unregister(callback);
            if (mMcCallBack == callback) {
                mMcCallBack = null;
                bringupMediaService();
            }
        }

        private void bringupMediaService() {
            OTAHelper.bringupMediaService();
        }
    };
    private BaseReceiver mNetworkReceiver;
    private Handler mNotifyHandler;
    /**
     * Static, set only in clientConnected and compared by reference in onCallbackDied; it holds at
     * most one client, the most recent one registered for TYPE_MEDIACENTER_BGC while the network
     * was up.
     */
    private static ICallback mMcCallBack;
    private DongleHostHelper mDongleHostHelper;
    private FaultTracker mFaultTracker;
    private TimeChangeReceiver mTimeChangeReceiver;
    private static final String EXTRA_LANDEREL_STATE = "landerelState";
    private static final String EXTRA_LANDEREL_ARG1 = "landerelArg1";
    private static final String LANDEREL_WIFI_SOFT_AP_STARTED = "wifi_soft_ap_started";
    private static final String LANDEREL_WIFI_SOFT_AP_STOPPED = "wifi_soft_ap_stopped";
    private SettingService mSettingService;
    private FeebBackService mFeebBackService;
    /**
     * Last display flag a client reported through the "notifyMcDisplay" statistics request;
     * "requestMcDisplay" returns it, and until the first report it is "false".
     */
    private String mPromotionShown = "false";
    private DMInitReceiver mDmInitReceiver;

    /**
     * One-shot guard for MTSdk.init; initMTSdk sets it just before the init call, so after one
     * attempt every later call only logs.
     */
    private boolean hasInitMtSDK=false;

    /**
     * Becomes true once the cloud-command SDK helper has been started;
     * REQUEST_MOFANG_CLOUD_CMD_RESPONSE uploads nothing until then.
     */
    private boolean sctelServiceSuc=false;

    /**
     * Binder handed to every bound client. BaseReceiver also calls requestService on it directly,
     * in-process, with a null callback.
     */
    private final IMiscService.Stub mBinder = new IMiscService.Stub() {
        // The callbackType array is kept as the cookie for this callback, and broadcastEvents
        // reads it back for every event. clientConnected may then start work for the types just
        // registered.
        public void registerCallback(ICallback callback, int[] callbackType) throws RemoteException {
            mCallbackClients.register(callback, callbackType);
            clientConnected(callback, callbackType);
        }

        // Returns a string only for query-style codes. Setters, commands and unknown codes return
        // null, and so do the get cases when their helper is absent. Events raised here, such as
        // TYPE_NOTIFY_OTA_VERSION, are queued through onEvents and reach callbacks later on the
        // notify thread, not before this method returns.
        public String requestService(ICallback callbackClient, int type, String[] params) throws RemoteException {
            Log.d(TAG, "requestService " + requestDetail(type));
            String res = null;
            switch (type) {
                case REQUEST_SEND_PINGBACK:
                    // params[0] is the pingback text; a second element equal to "important" picks
                    // the important path, so {"x","important"} uses sendImportantPingback and
                    // {"x"} uses sendPingbackInfo.
                    if (params != null) {
                        if (params.length > 1 && "important".equals(params[1])) {
                            PingbackControl.getInstance().sendImportantPingback(params[0]);
                        } else {
                            PingbackControl.getInstance().sendPingbackInfo(params[0]);
                        }
                    }
                    break;
                case REQUEST_SET_RATE:
                    if (mSettingService != null) {
                        try {
                            // Integer.valueOf needs a decimal string; "abc" is caught and logged,
                            // and the zoom rate stays unchanged.
                            mSettingService.setZoomRate(Integer.valueOf(params[0]));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "REQUEST_SET_RATE invalid rate: " + params[0]);
                        }
                    }
                    break;
                case REQUEST_GET_RATE:
                    if (mSettingService != null) {
                        res = String.valueOf(mSettingService.getZoomRate());
                    }
                    break;
                case REQUEST_SET_RESOLUTION:
                    if (mSettingService != null) {
                        mSettingService.setResolution(params[0]);
                    }
                    break;
                case REQUEST_GET_RESOLUTION:
                    if (mSettingService != null) {
                        res = mSettingService.getVideoResolution();
                    }
                    break;
                // Answer has the form "<OTA idle>;<dream time>", both read from SharedPrefUtils.
                case REQUEST_BGC_INFO:
                    res = SharedPrefUtils.getInstance().getOTAIdle() + ";"
                                + SharedPrefUtils.getInstance().getDreamTime();
                    break;
                case REQUEST_GALLERY_INFO:
                    res = ConfigManager.getConfigManager().getConfig();
                    break;
                case REQUEST_MEDIACENTER_BGC:
                    McBackgroundControlHelper.getBackgroundControlInfo(params);
                    break;
                // Filters are parsed only when exactly two params arrive, and either element may
                // be null to leave that filter unset. When tracking is not running, the answer is
                // RET_NOT_WORKING instead of a list.
                case REQUEST_GET_MOBILE_TRAFFIC:
                    if (MobileTrafficUtil.getInstance().isWorking()) {
                        Long mac = null;
                        Integer tp = null;

                        if (params != null && params.length == 2) {
                            if (params[0] != null) mac = Long.parseLong(params[0]);
                            if (params[1] != null) tp = Integer.parseInt(params[1]);
                        }

                        // Each record becomes eight fields joined by "||" (mac, type, name, alarm,
                        // block, value, rx, tx), and records are separated by "&&". Two records
                        // give "m1||...||tx1&&m2||...||tx2", and no records give an empty string.
                        StringBuilder sb = new StringBuilder();
                        for (MobileTrafficUtil.TrafficInfo ti : MobileTrafficUtil.getInstance().getTrafficInfo(mac, tp)) {
                            sb.append(ti.mac).append("||");
                            sb.append(ti.type).append("||");
                            sb.append(ti.name).append("||");
                            sb.append(ti.alarm).append("||");
                            sb.append(ti.block).append("||");
                            sb.append(ti.value).append("||");
                            sb.append(ti.rx).append("||");
                            sb.append(ti.tx).append("&&");
                        }
                        // Removes the "&&" left after the last record; with at least one record
                        // the builder is always longer than two characters.
                        if (sb.length() > 2) {
                            sb.delete(sb.length() - 2, sb.length());
                        }
                        res = sb.toString();
                    } else {
                        res = RET_NOT_WORKING;
                    }
                    break;
                case REQUEST_SET_MOBILE_THRESHOLD:
                    // Expects four numeric params in this order: mac, type, alarm limit, block
                    // limit.
                    if (MobileTrafficUtil.getInstance().isWorking()) {
                        long mac = Long.parseLong(params[0]);
                        int tp = Integer.parseInt(params[1]);
                        long alarm = Long.parseLong(params[2]);
                        long block = Long.parseLong(params[3]);
                        MobileTrafficUtil.getInstance().setThreshold(mac, tp, alarm, block);
                        res = RET_OK;
                    } else {
                        res = RET_NOT_WORKING;
                    }
                    break;
                case REQUEST_IS_MOBILE_TRAFFIC_WORKING:
                    res = Boolean.toString(MobileTrafficUtil.getInstance().isWorking());
                    break;
                case REQUEST_STATISTICS:
                    // params[0] names a probe and params[1] the event. Two events are served here
                    // without a probe: "notifyMcDisplay" stores params[2] and rebroadcasts it as
                    // TYPE_STATISTICS_EVENT, and "requestMcDisplay" returns the stored value.
                    if (params.length >= 2) {
                        String probeName = params[0];
                        String event = params[1];
                        Log.d(TAG, "REQUEST_STATISTICS " + event);
                        if (event.equals("notifyMcDisplay")) {
                            mPromotionShown = params[2];
                            onEvents(TYPE_STATISTICS_EVENT, new String[]{probeName, event, mPromotionShown});
                            break;
                        } else if (event.equals("requestMcDisplay")) {
                            res = mPromotionShown;
                            break;
                        }

                        // Everything after the first two params is passed to the probe as its
                        // arguments; {"P","ev","a","b"} calls probe P with event "ev" and args
                        // {"a","b"}. An unknown probe or a null result gives a null answer.
                        Object[] args = new Object[params.length - 2];
                        System.arraycopy(params, 2, args, 0, args.length);
                        ProbeWrapper p = StatisticsCenter.instance().getProbe(probeName);
                        Object obj = null;
                        if (p != null) {
                            obj = p.handleRequest(event, args);
                        }
                        if (obj == null) {
                            res = null;
                        } else {
                            res = obj.toString();
                        }
                    }
                    break;
                case REQUEST_MODEM_INFO:
                    // params[0] is passed through to BgcHelper, and its carrier name is the
                    // answer.
                    res = BgcHelper.getInstance().getCarrierName(params[0]);
                    break;
                case REQUEST_NET_STATE:
                    PingManager.getPingManger().pingByRequest();
                    break;
                case REQUEST_SHORT_PRESS:
                    if ("reset".equals(params[0])) {
                        LocalPingbackWrapper.pingbackReset();
                    } else if ("feedback".equals(params[0]) && mFeebBackService != null) {
                        mFeebBackService.onKeyDown();
                    }
                    break;
                case REQUEST_MOFANG_CLOUD_CMD_RESPONSE:
                    if (sctelServiceSuc) {
                        // Uploads params[0] as bytes in the platform default charset, passing the
                        // byte count as the length.
                        SctelSdkUtils.getInstance().uploadStr(params[0].getBytes(), params[0].getBytes().length);
                    }
                    break;
                case REQUEST_CLEAR_MOBILE_TRAFFIC:
                    MobileTrafficUtil.getInstance().clearAllRecord();
                    break;
                case REQUEST_GET_CLEAR_TRAFFIC_TIME:
                    res = Long.toString(MobileTrafficUtil.getInstance().getClearAllRecordTime());
                    break;
                case REQUEST_GET_OTA_VERSION:
                    // Only a three-element result is used. Elements 1 and 2 become the
                    // TYPE_NOTIFY_OTA_VERSION parameters, and element 0 appears only in the log.
                    String[] result = OTAManager.getInstance().triggerByLanderel();
                    if (result != null && result.length == 3) {
                        Log.d(TAG, "REQUEST_GET_OTA_VERSION: " + Arrays.asList(result));
                        onEvents(TYPE_NOTIFY_OTA_VERSION, new String[]{result[1], result[2]});
                    }
                    break;
                default:
                    break;
            }
            return res;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Single background thread for all event delivery. Because broadcastEvents runs only here,
        // RemoteCallbackList.beginBroadcast is never entered twice at once, which that class does
        // not allow.
        final HandlerThread htNotify = new HandlerThread("MiscNotifyHandler", Process.THREAD_PRIORITY_BACKGROUND);
        htNotify.start();
        mNotifyHandler = new Handler(htNotify.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == NOTIFY_EVENTS) {
                    Log.d(TAG, "NOTIFY_EVENTS: " + eventDetail(msg.arg1) + " params: " + ((String[]) msg.obj));
                    broadcastEvents(msg.arg1, (String[]) msg.obj);
                } else if (msg.what == INIT_CHECK_SYS) {
                    Log.d(TAG, "INIT_CHECK_SYS");
                    // Crash files are pruned before the fault check. mFaultTracker is non-null
                    // here because INIT_CHECK_SYS is sent only after initService has created it.
                    delXcrashJcas();
                    mFaultTracker.checkAndPingbackSysCrash();
                }
            }
        };
        // Receivers are registered before initService creates the dongle helpers. This holds
        // because onReceive is delivered on the main thread, which cannot run it until onCreate
        // returns.
        registeBroadcast();
        sheduleTimelyTask();
        initService();
    }

    @Override
    public void onDestroy() {
        // Unregisters receivers, drops every client, discards queued events and stops the notify
        // thread. onEvents uses mNotifyHandler, so event sources must stop posting once this has
        // run.
        super.onDestroy();
        unRegisteBroadcast();
        mCallbackClients.kill();
        mNotifyHandler.removeCallbacksAndMessages(null);
        mNotifyHandler.getLooper().quit();
        mNotifyHandler = null;

        if (mSettingService != null) {
            mSettingService.destroy(); 
            mSettingService = null;
        }
        if (mFeebBackService != null) {
            mFeebBackService.destroy();
            mFeebBackService = null;
        }
    }

    /**
     * Every bind gets the same stub, so all clients share one callback list and one set of state.
     */
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void registeBroadcast() {
        // The null checks make registration idempotent; unRegisteBroadcast clears the fields so a
        // later call can register again.
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new BaseReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Time and state-changed actions are added only on dongles. TimeChangeReceiver also
            // listens for ACTION_TIME_CHANGED on every device, so on a dongle one time change
            // reaches both receivers.
            if (LandeRelFeatureUtils.getInstance().isDongle()) {
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                filter.addAction(LANDEREL_STATE_CHANGED);
            }
            registerReceiver(mNetworkReceiver, filter);
            // The test action and the check result are taken only from holders of the signature
            // permission; the sticky connectivity broadcast is replayed only to a receiver without one.
            filter = new IntentFilter(TEST_INTERFACE);
            filter.addAction("com.bullet.check.res");
            registerReceiver(mNetworkReceiver, filter, "com.telledex.miscservice.permission.BROADCAST", null);
        }

        // The result receiver is registered before the sticky check broadcast is sent, so the
        // reply cannot arrive while nothing is listening. DMInitReceiver then reports ready and
        // calls initMTSdk.
        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported() && mDmInitReceiver == null) {
            mDmInitReceiver = new DMInitReceiver();
            IntentFilter intentFilter = new IntentFilter("com.tvguor.telephony.operdata.result");
            registerReceiver(mDmInitReceiver, intentFilter);
            sendStickyBroadcast(new Intent("com.tvguor.telephony.operdata.check"));
        }

        if (mTimeChangeReceiver == null) {
            mTimeChangeReceiver = new TimeChangeReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            registerReceiver(mTimeChangeReceiver, intentFilter);
        }
    }

    /**
     * Each receiver is unregistered only if it is registered now, and its field is cleared after
     * unregistering.
     */
    private void unRegisteBroadcast() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }

        if (mDmInitReceiver != null) {
            unregisterReceiver(mDmInitReceiver);
            mDmInitReceiver = null;
        }

        if (mTimeChangeReceiver != null) {
            unregisterReceiver(mTimeChangeReceiver);
            mTimeChangeReceiver = null;
        }
    }

    /**
     * Called from initService on dongles without mobile data, and from DMInitReceiver when the
     * operator-data result arrives. It needs a registered device. With mobile data it also waits
     * for that result, since the IMSI is read from system properties then. The id is the IMEI on
     * mobile-data devices and the CMEI otherwise.
     */
    public void initMTSdk( ) {
        if(CommonUtil.isDeviceRegistered() && !hasInitMtSDK){
            if(LandeRelFeatureUtils.getInstance().isMobileDataSupported() && mDmInitReceiver != null && !mDmInitReceiver.isReady()) {
                Log.i(TAG, "native isnt ready for imsi");
                return;
            }

            try {
                String appId;
                if(DeviceUtils.isCMCCThemeDevice()) {
                    appId = "YOUR_THEME_MT_APP_ID";
                }
                else {
                    appId = "YOUR_DEFAULT_MT_APP_ID";
                }

                String id;
                if(LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
                    id = LanderelPal.getInstance().getImei();
                }
                else {
                    id = LanderelPal.getInstance().getCmei();
                }

                String imsi = null;
                // The IMSI is read only on mobile-data devices when "sys.sim.status" is exactly
                // "present"; otherwise null is passed to MTSdk.init.
                if(LandeRelFeatureUtils.getInstance().isMobileDataSupported() && "present".equals(SystemProperties.get("sys.sim.status"))) {
                    imsi = SystemProperties.get("sys.sim.imsi");
                }

                // Init runs only for the two device kinds checked in DeviceUtils and only with a
                // non-empty id. The flag is set before the call, so an exception thrown by init
                // still blocks retries.
                if((DeviceUtils.isCMCCThemeDevice() || DeviceUtils.isCMCCDongleDevice()) && !TextUtils.isEmpty(id)) {
                    hasInitMtSDK=true;
                    MTSdk.init(getApplication(), id, null, imsi, appId);
                    Log.i(TAG, "device register suc and MTSdk init success,id:"+id+" appId:"+appId+" imsi:"+imsi);
                }
                else {
                    Log.i(TAG, "device register suc but MTSdk init fail,id:"+id+" appId:"+appId+" imsi:"+imsi);
                }
            }
            catch (Exception e) {
                Log.i(TAG, "MTSdk init fail because occur exception:"+e);
            }
        }
        else if(hasInitMtSDK){
            Log.i(TAG, "init MTSdk suc already");
        }
        else {
            Log.i(TAG, "device register fail--4G,so dont init MTSdk until register suc");
        }
    }

    public void initMofangSDK() {
        // Starts the cloud-command helper once, on the one device kind checked, and gives it this
        // service; any later call, or any other device, only logs.
        if (DeviceUtils.isCTCCongleDevice() && !sctelServiceSuc) {
            SctelSdkUtils.getInstance().initSctelSdk();
            SctelSdkUtils.getInstance().setService(this);
            sctelServiceSuc=true;
        }
        else {
            Log.i(TAG, "start mofang service fail,dongleType:"+DeviceUtils.isCTCCongleDevice()+",sctelServiceSuc:"+sctelServiceSuc);
        }
    }

    /**
     * Walks the clients from the highest index down to 0, reading each one's registered type array
     * from its cookie. A RemoteException from one client is logged and the loop goes on to the
     * rest. finishBroadcast must follow every beginBroadcast, even when no client matched. With
     * clients registered for {4} and {4,12}, type 12 reaches only the second.
     */
    private void broadcastEvents(int type, String[] params) {
        int i = mCallbackClients.beginBroadcast();
        while (i > 0) {
            i--;
            try {
                int[] callbackTypes = (int[]) mCallbackClients.getBroadcastCookie(i);
                if (hasRegisterType(callbackTypes, type)) {
                    mCallbackClients.getBroadcastItem(i).onStatus(type, params);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "broadcastEvents RemoteException: ", e);
            } catch (Exception e) {
                Log.d(TAG, "broadcastEvents Exception: ", e);
            }
        }
        mCallbackClients.finishBroadcast();
    }

    /**
     * Can be called from any thread. The event type goes in arg1 and the parameter array in obj,
     * and arg2 is set to -1.
     */
    public void onEvents(int type, String[] params) {
        mNotifyHandler.obtainMessage(NOTIFY_EVENTS, type, -1, params).sendToTarget();
    }

    /**
     * A null array, from a registration without types, matches no event.
     */
    private static boolean hasRegisterType(int[] callbackTypes, int type) {
        if (callbackTypes != null) {
            for (int callbackType : callbackTypes) {
                if (type == callbackType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both listener objects hold this service only through a WeakReference, so the long-lived
     * singletons they are handed to do not keep a destroyed service alive; once it is collected,
     * callbacks are dropped.
     */
    private void initService() {
        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
            MobileTrafficUtil.getInstance().setThresholdCallback(new MobileTrafficUtil.Callback() {
                private WeakReference<MiscService> mService = new WeakReference<MiscService>(MiscService.this);
                @Override
                public void meetThreshold(int flag, MobileTrafficUtil.TrafficInfo info) {
                    MiscService s =mService.get();
                    if (s != null) {
                        // Nine strings in a fixed order that clients must parse by position: mac,
                        // type, name, alarm, block, value, rx, tx, flag. changeThreshold uses the
                        // same layout under its own event type.
                        s.onEvents(TYPE_MEET_MOBILE_THRESHOLD, new String[]{
                                Long.toString(info.mac), Integer.toString(info.type), info.name,
                                Long.toString(info.alarm), Long.toString(info.block),
                                Long.toString(info.value), Long.toString(info.rx), Long.toString(info.tx),
                                Integer.toString(flag)
                        });
                    }
                }

                @Override
                public void changeThreshold(int flag, MobileTrafficUtil.TrafficInfo info) {
                    MiscService s =mService.get();
                    if (s != null) {
                        s.onEvents(TYPE_CHANGE_MOBILE_THRESHOLD, new String[]{
                                Long.toString(info.mac), Integer.toString(info.type), info.name,
                                Long.toString(info.alarm), Long.toString(info.block),
                                Long.toString(info.value), Long.toString(info.rx), Long.toString(info.tx),
                                Integer.toString(flag)
                        });
                    }
                }

                @Override
                public void dataRefresh() {
                    MiscService s =mService.get();
                    if (s != null) {
                        // The refresh event carries null parameters; clients are expected to query
                        // REQUEST_GET_MOBILE_TRAFFIC for the data.
                        s.onEvents(TYPE_MOBILE_TRAFFIC_REFRESH, null);
                    }
                }
            });

            MobileTrafficUtil.getInstance().startMonitor();
        }
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            StatisticsCenter.instance().initialize(getApplication(), new StatisticsCenter.Callback() {
                private WeakReference<MiscService> mService = new WeakReference<MiscService>(MiscService.this);
                @Override
                public Object handleEvent(ProbeWrapper probe, String event, Object... parameters) {
                    MiscService s =mService.get();
                    if (s != null) {
                        // Three events are handled inside the service: a toast, a pingback and a
                        // device-status update. Any other event is forwarded to clients with the
                        // probe name and event name in front.
                        if ("miscShowToast".equals(event)) {
                            showStatisticsToast(parameters);
                        } else if ("miscSendPingback".equals(event)) {
                            sendStatisticsPingback(parameters);
                        } else if ("miscDeviceUpdated".equals(event)) {
                            BgcHelper.getInstance().deviceStatusUpdated();
                        } else {
                            // Parameters are shifted two places and stringified, so probe "Q",
                            // event "ev" and parameters {5, null} become {"Q","ev","5",null}.
                            String[] res = new String[parameters.length + 2];
                            res[0] = probe.getName();
                            res[1] = event;
                            for (int i = 2; i < res.length; i++) {
                                Object obj = parameters[i - 2];
                                res[i] = obj == null ? null : obj.toString();
                            }
                            s.onEvents(TYPE_STATISTICS_EVENT, res);
                        }
                    }
                    // The statistics center gets null back for every event, including the
                    // forwarded ones.
                    return null;
                }

                @Override
                public void onProbeLoaded(ProbeWrapper probe) {
                    MiscService s =mService.get();
                    if (s != null) {
                        // Load notices use the fixed probe label "Common", so clients can tell
                        // them apart from events raised by a named probe.
                        String[] res = {"Common", "onProbeLoaded", probe.getName()};
                        s.onEvents(TYPE_STATISTICS_EVENT, res);
                    }
                }

                @Override
                public void onNeedRestart() {

                }
            });

            // These helpers exist only on dongles. They are created before INIT_CHECK_SYS is
            // posted because the handler reads mFaultTracker, and before any connectivity
            // broadcast can reach handleNetConnected.
            mSettingService = new SettingService(this);
            mFeebBackService = new FeebBackService(this);
            mDongleHostHelper = new DongleHostHelper();
            mFaultTracker = new FaultTracker();
            mNotifyHandler.sendEmptyMessage(INIT_CHECK_SYS);
            // Mobile-data dongles skip this call; DMInitReceiver calls initMTSdk for them once the
            // operator data arrives.
            if(!LandeRelFeatureUtils.getInstance().isMobileDataSupported())
                initMTSdk();
            initMofangSDK();
        }
        trySetDeviceInfo();
    }

    /**
     * Acts only on dongles where the "UserQuest" probe is loaded, sending it the device id, the
     * dotted version and the device-status flag from BgcHelper.
     */
    public void trySetDeviceInfo() {
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            ProbeWrapper probe = StatisticsCenter.instance().getProbe("UserQuest");
            if (probe != null) {
                probe.handleRequest("setDeviceInfo", CommonUtil.getDeviceId(), VersionUtils.getUseableVersionWithDot(),
                        BgcHelper.getInstance().getDeviceStatusUpdated());
            }
        }
    }

    /**
     * parameters[0] picks the pingback kind. "finishTask" needs at least six entries, with a Long
     * at index 4 and a String remark at index 5, and only the remark is sent on. Entries of other
     * types throw ClassCastException.
     */
    private void sendStatisticsPingback(Object[] parameters) {
        Log.d(TAG, "sendStatisticsPingback, "+parameters[0]);
        if ("entranceShow".equals(parameters[0])) {
            LocalPingbackWrapper.pingbackTaskShow();
        } else if ("joinActivity".equals(parameters[0])) {
            String s = (String) parameters[1];
            LocalPingbackWrapper.pingbackTaskStart();
        } else if ("finishTask".equals(parameters[0])) {
            String s = (String) parameters[1];
            String s1 = (String) parameters[2];
            String s2 = (String) parameters[3];
            long time = (Long) parameters[4];
            String remark = (String) parameters[5];
            LocalPingbackWrapper.pingbackTaskFinish(remark);
        }
    }

    private void showStatisticsToast(Object[] parameters) {
        Log.d(TAG, "showStatisticsToast");
        // Expects a String message at index 0 and a Long duration at index 1; a null duration
        // fails on unboxing.
        String msg = (String) parameters[0];
        long duration = (Long) parameters[1];
        LandeRelToast.makeText(getApplicationContext(), msg, duration).show();
    }

    /**
     * On dongles it arms the brightness alarm and the gallery and background-control tasks, and
     * stamps the activation time only if the device is not yet activated but the clock is already
     * set. The two helpers at the end get this service on every device kind.
     */
    private void sheduleTimelyTask() {
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            TimeManager.getInstance().setService(this).initBrightChangeAlarm();
            if (!DeviceUtils.deviceActivated() && DeviceUtils.isTimeSet()) {
                TimeManager.getInstance().activatUser(System.currentTimeMillis());
            }
            ConfigManager.getConfigManager().setListener(this).sheduleGalleryTask();
            BgcHelper.getInstance().setService(this).sheduleBackgroundControlTask();
        }
        McBackgroundControlHelper.setService(this);
        PingManager.getPingManger().setService(this);
    }

    /**
     * Runs only when BaseReceiver sees connectivity return after a disconnect. On dongles it
     * refreshes time, gallery, background control and crash checks, then fetches media-center
     * background info and pings on every device.
     */
    private void handleNetConnected() {
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            ConfigManager.getConfigManager().executeGalleryTask();
            TimeManager.getInstance().getTime();
            BgcHelper.getInstance().executeBackgroundControl();
            TimeManager.getInstance().initBrightChangeAlarm();
            mDongleHostHelper.executeWildCardTask();
            mFaultTracker.checkAndroidCrash();
            if (mFeebBackService != null) {
                mFeebBackService.restoreFeedBack();
            }
        }
        McBackgroundControlHelper.getBackgroundControlInfo();
        PingManager.getPingManger().ping(true);
    }

    /**
     * Keeps at most the ten newest "crash-*.jca" files under "<external files>/app/crash". Nothing
     * happens when external storage is unavailable or the listing fails.
     */
    private void delXcrashJcas() {
        File baseDir = getExternalFilesDir(null);
        if (baseDir != null) {
            String filePath = baseDir.getAbsolutePath() + File.separator + "app" + File.separator + "crash";
            File crashLogDirPath = new File(filePath);
            if (crashLogDirPath.exists()) {
                File[] list = crashLogDirPath.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("crash-") && filename.endsWith(".jca");
                    }
                });

                if (list == null) return;

                if (list.length > 10) {
                    ArrayList<File> files = new ArrayList<File>(Arrays.asList(list));
                    // Sorted oldest first by modification time, so with 13 files the loop deletes
                    // indices 0 to 2, the three oldest.
                    Collections.sort(files, new Comparator<File>() {
                        public int compare(File file, File newfile) {
                            return file.lastModified() < newfile.lastModified() ? -1 :
                                    (file.lastModified() == newfile.lastModified() ? 0 : 1);
                        }
                    });

                    for (int i = 0; i < list.length - 10; ++i) {
                        files.get(i).delete();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the network is up. A TYPE_MEDIACENTER_BGC registration fetches
     * background info and is remembered in mMcCallBack, and on dongles a TYPE_FIND_DEVICE
     * registration starts device registration.
     */
    private void clientConnected(ICallback callback, int[] callbackType) {
        Log.d(TAG, "clientConnected");
        if (NetProfile.isAvaliable()) {
            for (int i = 0; i < callbackType.length; i++) {
                if (callbackType[i] == TYPE_MEDIACENTER_BGC) {
                    McBackgroundControlHelper.getBackgroundControlInfo();
                    mMcCallBack = callback;
                } else if (callbackType[i] == TYPE_FIND_DEVICE && LandeRelFeatureUtils.getInstance().isDongle()) {
                    BgcHelper.getInstance().exectureFindDeviceRegister();
                }
            }
        }
    }

    /**
     * Used only for logging. Unknown codes, and known codes without a case such as
     * REQUEST_SHORT_PRESS, log as an empty string.
     */
    private String requestDetail(int requestCode) {
        String s = "";
        switch (requestCode) {
            case REQUEST_SEND_PINGBACK:
                s = "REQUEST_SEND_PINGBACK";
                break;
            case REQUEST_SET_RATE:
                s = "REQUEST_SET_RATE";
                break;
            case REQUEST_GET_RATE:
                s = "REQUEST_GET_RATE";
                break;
            case REQUEST_SET_RESOLUTION:
                s = "REQUEST_SET_RESOLUTION";
                break;
            case REQUEST_GET_RESOLUTION:
                s = "REQUEST_GET_RESOLUTION";
                break;
            case REQUEST_BGC_INFO:
                s = "REQUEST_BGC_INFO";
                break;
            case REQUEST_GALLERY_INFO:
                s = "REQUEST_GALLERY_INFO";
                break;
            case REQUEST_MEDIACENTER_BGC:
                s = "REQUEST_MEDIACENTER_BGC";
                break;
            case REQUEST_GET_MOBILE_TRAFFIC:
                s = "REQUEST_GET_MOBILE_TRAFFIC";
                break;
            case REQUEST_SET_MOBILE_THRESHOLD:
                s = "REQUEST_SET_MOBILE_THRESHOLD";
                break;
            case REQUEST_IS_MOBILE_TRAFFIC_WORKING:
                s = "REQUEST_IS_MOBILE_TRAFFIC_WORKING";
                break;
            case REQUEST_STATISTICS:
                s = "REQUEST_STATISTICS";
                break;
            case REQUEST_MODEM_INFO:
                s = "REQUEST_MODEM_INFO";
                break;
            case REQUEST_NET_STATE:
                s = "REQUEST_NET_STATE";
                break;
            case REQUEST_MOFANG_CLOUD_CMD_RESPONSE:
                s = "REQUEST_MOFANG_CLOUD_CMD_RESPONSE";
                break;
            case REQUEST_CLEAR_MOBILE_TRAFFIC:
                s = "REQUEST_CLEAR_MOBILE_TRAFFIC";
                break;
            case REQUEST_GET_CLEAR_TRAFFIC_TIME:
                s = "REQUEST_GET_CLEAR_TRAFFIC_TIME";
                break;
            case REQUEST_GET_OTA_VERSION:
                s = "REQUEST_GET_OTA_VERSION";
                break;
            default:
                break;
        }

        return s;
    }

    /**
     * Log names only. Types without a case here, such as the find-device types, log as an empty
     * string.
     */
    private String eventDetail(int code) {
        String s = "";
        switch (code) {
            case TYPE_BGC_INFO:
                s = "TYPE_BGC_INFO";
                break;
            case TYPE_GALLERY_CONFIG:
                s = "TYPE_GALLERY_CONFIG";
                break;
            case TYPE_OTA_PROGRESS:
                s = "TYPE_OTA_PROGRESS";
                break;
            case TYPE_DAY_NIGHT:
                s = "TYPE_DAY_NIGHT";
                break;
            case TYPE_MEDIACENTER_BGC:
                s = "TYPE_MEDIACENTER_BGC";
                break;
            case TYPE_MEET_MOBILE_THRESHOLD:
                s = "TYPE_MEET_MOBILE_THRESHOLD";
                break;
            case TYPE_CHANGE_MOBILE_THRESHOLD:
                s = "TYPE_CHANGE_MOBILE_THRESHOLD";
                break;
            case TYPE_MOBILE_TRAFFIC_REFRESH:
                s = "TYPE_MOBILE_TRAFFIC_REFRESH";
                break;
            case TYPE_HEARTBEAT_PING:
                s = "TYPE_HEARTBEAT_PING";
                break;
            case TYPE_STATISTICS_EVENT:
                s = "TYPE_STATISTICS_EVENT";
                break;
            case TYPE_MOFANG_CLOUD_CMD_EVENT:
                s = "TYPE_MOFANG_CLOUD_CMD_EVENT";
                break;
            case TYPE_NOTIFY_OTA_VERSION:
                s = "TYPE_NOTIFY_OTA_VERSION";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * mState records the last connectivity state seen. handleNetConnected therefore runs once per
     * reconnect, and further "connected" broadcasts, such as a switch between networks, do not run
     * it again. Starting at DISCONNECTED lets the first sticky connected broadcast trigger it.
     */
    public class BaseReceiver extends BroadcastReceiver {
        private NetworkInfo.State mState = NetworkInfo.State.DISCONNECTED;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BaseReceiver get " + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                int netType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                Log.d(TAG, "noConnectivity " + noConnectivity + ", netType " + netType);
                if (!noConnectivity && mState == NetworkInfo.State.DISCONNECTED) {
                    mState = NetworkInfo.State.CONNECTED;
                    handleNetConnected();
                } else if (noConnectivity) {
                    mState = NetworkInfo.State.DISCONNECTED;
                    PingManager.getPingManger().ping(false);
                }
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                // Reached only on dongles, where this action is in the filter. It stamps
                // activation if needed, marks the clock change in a system property and re-arms
                // the brightness alarm.
                if (!DeviceUtils.deviceActivated()) {
                    TimeManager.getInstance().activatUser(System.currentTimeMillis());
                }
                SystemProperties.set("sys.time.changed.already", "true");
                TimeManager.getInstance().initBrightChangeAlarm();
            } else if (TEST_INTERFACE.equals(action)) {
                // type defaults to 1, REQUEST_SET_RATE. The "extra" string is split on ';', so
                // "a;important" gives {"a","important"}, and a missing or empty extra gives {""}.
                int type = intent.getIntExtra("type", 1);
                String extras = intent.getStringExtra("extra");
                Log.d(TAG, "type: " + type + "extra: " + extras);
                String[] params;
                if (!TextUtils.isEmpty(extras)) {
                    params = extras.split(";");
                } else {
                    params = new String[]{""};
                }

                try {
                    String res = mBinder.requestService(null, type, params);
                    Log.d(TAG, "requestService: " + type + " , answered: " + res);
                } catch (RemoteException e) {
                    Log.d(TAG, "TEST_INTERFACE excep", e);
                }
            } else if ("com.bullet.check.res".equals(action)) {
                // -1 means the "res" extra was absent. String.valueOf turns a missing desc into
                // "null", while a missing version stays null.
                final int res = intent.getIntExtra("res", -1);
                final String desc = intent.getStringExtra("desc");
                final String version = intent.getStringExtra("version");
                Log.d(TAG, res + ":" + version + ":" + desc);
                if (res != -1) {
                    onEvents(TYPE_NOTIFY_OTA_VERSION, new String[]{String.valueOf(desc), version});
                }
            }
        }
    }

    /**
     * Every clock change moves the gallery config start time, on all device kinds.
     */
    public class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConfigManager.getConfigManager().updateConfigStartTime();
        }
    }

    /**
     * Tells initMTSdk whether the operator-data result has arrived. isReady is volatile because
     * initMTSdk may read it on another thread, such as a binder thread.
     */
    public class DMInitReceiver extends BroadcastReceiver {
        private static final String OPER_DATA_RESULT = "com.tvguor.telephony.operdata.result";
        private static final String TAG = "DMInitReceiver";
        private volatile boolean isReady = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "receive broadcast:" + intent.getAction());
            if (OPER_DATA_RESULT.equals(intent.getAction())) {
                // Once set the flag stays true, and the initMTSdk call that follows is still
                // guarded by hasInitMtSDK, so repeated results start the SDK at most once.
                isReady = true;
                initMTSdk();
            }
        }

        public boolean isReady() {
            return isReady;
        }
    }
}
