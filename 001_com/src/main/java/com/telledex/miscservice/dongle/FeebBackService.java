/*
 * Runs a feedback (log capture) session and network speed tests on a single Android state machine,
 * driven by broadcasts that the inner Receiver turns into state-machine messages. The constructor
 * starts FeedBackStateMachine and then registers the receiver; destroy() unregisters it. InitState
 * waits for an enter request or a speed-test request. UploadLogsState starts collection for one
 * id, polls a system property as a heartbeat, and stops collection on a stop signal or a
 * two-minute timeout, then returns to InitState when the finish broadcast arrives. Wi-Fi
 * broadcasts and ping callbacks fill the shared BugReportInfo and validity flag alongside the
 * state machine.
 */
package com.telledex.miscservice.dongle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import com.android.miscutil.State;
import com.android.miscutil.StateMachine;
import com.netdoc.NetDocListenerInterface;
import com.netdoc.StepType;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.R;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeebBackService implements TimelyPing.INetwork {
    public static final String TAG = CommonUtils.getTag("FeebBackService");
    public static final String ACTION_FB_FINISH = "com.telledex.fb.upload.finish";
    private static final String ACTION_FB_CLEAN = "com.fb.cmd.clean";
    private static final String ACTION_FB_ENTER = "com.fb.cmd.enter";
    private static final String ACTION_FB_EXIT = "com.fb.cmd.exit";
    private static final String ACTION_VEDIO_START = "com.telledex.ota.pause";
    private static final String ACTION_VEDIO_STOP = "com.telledex.ota.resume";
    private static final String WIFI_SMART_CONFIG_SUCCESS = "wifi_smart_config_success";
    private static final String WIFI_LTE_MODE_STARTED = "wifi_lte_mode_started";
    public static final String LANDEREL_STATE_CHANGED = "android.net.wifi.LANDEREL_STATE_CHANGED";
    private static final String EXTRA_LANDEREL_STATE = "landerelState";
    private static final String PROPERTY_FB_SPEEDTEST_RESULT = "sys.fb.st.result";
    private static final long SECOND = 1000;
    private static final String ACTION_NETSPEED_TEST = "com.telledex.netspeed.test";
    private static final String ACTION_STOP_UFIT_NETSPEED = "com.telledex.stop.netspeed.test";
    /**
     * Written only by netStateChange from the active TimelyPing, and reset to false whenever a
     * ping-based feedback starts, so it reports whether the network looked usable during that run.
     */
    private boolean mNetworkIsVaild;
    private TimelyPing mPingRunnable;
    /**
     * Network diagnostics collected from Wi-Fi broadcasts: SSID, BSSID, MAC, IP and status codes,
     * where NSWifi is 0 when connected, -1 when disconnected, or the supplicant error code.
     */
    private BugReportInfo mBugInfo = new BugReportInfo();

    private Context mContext;
    /**
     * Last average speed from a speed test, converted to Kb/s by multiplying the reported value by
     * 8 in onTestResult.
     */
    private int mNwAvgSpeed = 0;
    /**
     * Created lazily on the first MSGID_NW_SPEED_TEST and then reused for every later test.
     */
    private NetworkSpeedTest mNWSpeedTest = null;
    private FeedBackStateMachine mFeedBackSM;
    private WifiManager mWifiManager;
    private FeedBackCollector mFeedBackCollector = new FeedBackCollector();
    private Receiver mReceiver;
    /**
     * Created lazily on the first ACTION_NETSPEED_TEST broadcast; the stop action is ignored until
     * then.
     */
    private UfitNetSpeedTest mUfitNetSpeedTest;


    /**
     * All messages run on the state machine's own handler thread, so the fields below are touched
     * in one order; public ids are posted from outside, and the ids 1000 and 1001 are only
     * described in logs here.
     */
    final class FeedBackStateMachine extends StateMachine {
        public static final int MSGID_KEY_DOWN = 1;
        public static final int MSGID_TIMEOUT_FEEDBACK_ST = 6;
        public static final int MSGID_TIMEOUT_UPLOAD_ST = 8;
        public static final int MSGID_ENTER_FEEDBACK = 9;
        public static final int MSGID_EXIT_FEEDBACK = 10;
        public static final int MSGID_FINISH_UPLOAD_LOGS = 12;
        public static final int MSGID_NW_SPEED_TEST_RESULT = 13;
        public static final int MSGID_NW_SPEED_TEST = 14;
        public static final int MSGID_NW_STOP_SPEED_TEST = 15;
        public static final int MSGID_CLEAN_FEEDBACK = 16;
        public static final int MSGID_CATCHLOG_HEART_BEAT = 17;

        // local
        private static final int MSGID_DELEY_SHOW_NOTIFY_TOAST = 1000;
        private static final int MSGID_DELEY_HIDE_NOTIFY_TOAST = 1001;
        private static final String STR_PRO_FB_CTRL = "sys.fb.ctrl";
        private static final String tag = "Misc-FBSM";
        private static final int TIMEOUT_FEEDBACK_LIFETIME = 300000;
        /**
         * Interval in milliseconds between polls of STR_PRO_FB_CTRL while logs are being
         * collected.
         */
        private static final int TIMEOUT_CATCHLOG_HEART_BEAT = 250;
        /**
         * Upper bound of 120000 ms, which is two minutes, on one collection run before it is
         * finished without a stop signal.
         */
        private static final int TIMEOUT_UPLOAD_AND_SPEEDTEST = 120000;
        /**
         * Id from the last MSGID_ENTER_FEEDBACK, used to start, stop and cancel that collection
         * run.
         */
        private String currentId;
        private final InitState mInitState = new InitState();
        private final UploadLogsState mUploadLogsState = new UploadLogsState();
        public static final int FLAG_ENTER_FB_FROM_MSG = 1;
        public static final int FLAG_ENTER_FB_FROM_KEY = 2;
        private int mEnterFlag;
        public static final int FB_END_BY_MAN = 1102;
        public static final int FB_END_BY_TIMEOUT = 1103;
        private LandeRelToast mToast;

        /**
         * Turns a message id into its constant name for logging only; ids with no case give
         * "UNKONWN MSG".
         */
        private String msgDescription(int msg) {
            String ret = "";
            switch (msg) {
                case MSGID_KEY_DOWN:
                    ret = "MSGID_KEY_DOWN";
                    break;
                case MSGID_TIMEOUT_FEEDBACK_ST:
                    ret = "MSGID_TIMEOUT_FEEDBACK_ST";
                    break;
                case MSGID_TIMEOUT_UPLOAD_ST:
                    ret = "MSGID_TIMEOUT_UPLOAD_ST";
                    break;
                case MSGID_ENTER_FEEDBACK:
                    ret = "MSGID_ENTER_FEEDBACK";
                    break;
                case MSGID_EXIT_FEEDBACK:
                    ret = "MSGID_EXIT_FEEDBACK";
                    break;
                case MSGID_DELEY_SHOW_NOTIFY_TOAST:
                    ret = "MSGID_DELEY_SHOW_NOTIFY_TOAST";
                    break;
                case MSGID_DELEY_HIDE_NOTIFY_TOAST:
                    ret = "MSGID_DELEY_HIDE_NOTIFY_TOAST";
                    break;
                case MSGID_FINISH_UPLOAD_LOGS:
                    ret = "MSGID_FINISH_UPLOAD_LOGS";
                    break;
                case MSGID_NW_SPEED_TEST_RESULT:
                    ret = "MSGID_NW_SPEED_TEST_RESULT";
                    break;
                case MSGID_NW_SPEED_TEST:
                    ret = "MSGID_NW_SPEED_TEST";
                    break;
                case MSGID_NW_STOP_SPEED_TEST:
                    ret = "MSGID_NW_STOP_SPEED_TEST";
                    break;
                case MSGID_CLEAN_FEEDBACK:
                    ret = "MSGID_CLEAN_FEEDBACK";
                    break;
                case MSGID_CATCHLOG_HEART_BEAT:
                    ret = "MSGID_CATCHLOG_HEART_BEAT";
                    break;
                default:
                    ret = "UNKONWN MSG";
                    break;
            }

            return ret;
        }

        /**
         * Receives callbacks from NetworkSpeedTest; a result stores the speed, publishes it and
         * always stops the test.
         */
        private NetDocListenerInterface mNWNetDocListener = new NetDocListenerInterface() {

            @Override
            public void onDownloadProgress(String id, int process, int spd) {
                Log.d(TAG, "onDownloadProgress: vid=" + id + " percent=" + process + " spdsec=" + spd);
            }

            @Override
            public void onTestResult(String id, String json) {
                Log.d(TAG, "onTestResult: vid=" + id + " result=" + json);
                // An empty or null result skips parsing but still reaches stopTest below.
                if (json != null && !json.isEmpty()) {
                    try {
                        JSONObject jo;
                        // Expects {"play_result":{"timeout":..,"cache_status":{"avg_speed":..}}};
                        // a missing key throws JSONException, which is logged, and then no speed
                        // is stored or reported.
                        jo = new JSONObject(json).getJSONObject("play_result");
                        int timeout = jo.getInt("timeout");
                        Log.d(TAG, "timeout :" + timeout);
                        JSONObject jo1 = jo.getJSONObject("cache_status");
                        int avgSpeed = jo1.getInt("avg_speed");
                        jo1.getInt("max_speed");
                        // For example, avg_speed 500 gives 4000, logged as Kb/s.
                        mNwAvgSpeed = avgSpeed * 8;  // change byte/s to bit/s
                        Log.d(TAG, "avg speed " + mNwAvgSpeed + " Kb/s");
                        // Once this property is non-empty, the ACTION_VEDIO_STOP handler stops
                        // starting new speed tests.
                        SystemProperties.set(PROPERTY_FB_SPEEDTEST_RESULT, "" + mNwAvgSpeed);
                        sendMessage(MSGID_NW_SPEED_TEST_RESULT);
                        LocalPingbackWrapper
                                .pingbackSpeed(timeout, mNWSpeedTest.getStartTime(), mNwAvgSpeed);
                    } catch (JSONException e) {
                        Log.e(TAG, "onTestResult exception!!!", e);
                    }
                }
                // Runs for both a parsed and a failed result, so one callback ends the test either
                // way.
                mNWSpeedTest.stopTest();

            }

            // Only logs whether a step completed or failed; test state and speed are left
            // unchanged here.
            @Override
            public void onTestState(String id, int state) {
                Log.d(TAG, "onTestState: vid=" + id + " step=" + state);
                if (state == StepType.COMPLETE.ordinal() || state == StepType.DOWNLOAD_END
                        .ordinal()) {
                    Log.d(TAG, "onTestState COMPLETE");
                } else if (state == StepType.VRS_VIDFAILD.ordinal()
                        || state == StepType.NETWORK_FAILED.ordinal()
                        || state == StepType.USER_PREPAREFAILED.ordinal()
                        || state == StepType.AUT_FAILED.ordinal()
                        || state == StepType.DWONLOAD_FAILED.ordinal()
                        || state == StepType.GET_M3U8FAILED.ordinal()
                        || state == StepType.GET_KEYFAILED.ordinal()
                        || state == StepType.ERROR_VIDTVID.ordinal()) {
                    Log.d(TAG, "onTestState FAILED");
                }
            }

            @Override
            public void onSendlogResult(int ret) {
                Log.i(TAG, "onSendlogResult: recode=" + ret);
            }
        };

        /**
         * Both states are flat with no parent, so a message a state does not handle (returns
         * false) is not passed anywhere else.
         */
        public FeedBackStateMachine() {
            super("Misc-FBSM");
            addState(mInitState);
            addState(mUploadLogsState);
            setInitialState(mInitState);
        }

        private class InitState extends State {

            @Override
            public void enter() {
                Log.d(tag, "enter InitState");
            }

            /**
             * Handles idle-time requests; any other id, including a leftover heartbeat, falls to
             * default and is not rescheduled.
             */
            @Override
            public boolean processMessage(Message message) {
                Log.d(tag, "InitState processMessage " + msgDescription(message.what));
                switch (message.what) {
                    case MSGID_ENTER_FEEDBACK:
                        // The id is carried in message.obj from the enter broadcast's "id" extra
                        // and may be null if the extra is absent.
                        currentId = (String) message.obj;
                        transitionTo(mUploadLogsState);
                        break;
                    case MSGID_NW_SPEED_TEST:
                        if (mNWSpeedTest == null) {
                            mNWSpeedTest = new NetworkSpeedTest();
                            mNWSpeedTest.setListener(mNWNetDocListener);
                        }
                        // The test waits until this property reads "true"; until then it retries
                        // every 2 seconds.
                        String timeAlready = SystemProperties.get("sys.time.changed.already", "false");
                        Log.d(TAG, "sys.time.changed.already " + timeAlready);
                        if (timeAlready.equals("true")) {
                            mNWSpeedTest.startTest();
                        } else {
                            // Removing pending copies first keeps one retry queued, even if
                            // several requests arrive while waiting.
                            removeMessages(MSGID_NW_SPEED_TEST);
                            sendMessageDelayed(MSGID_NW_SPEED_TEST, 2 * SECOND);
                        }
                        break;
                    case MSGID_NW_STOP_SPEED_TEST:
                        if (mNWSpeedTest != null) {
                            mNWSpeedTest.stopTest();
                        }
                        break;
                    // Accepted so that it counts as handled, with no action.
                    case MSGID_CLEAN_FEEDBACK:
                        break;
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public void exit() {
                Log.d(tag, "exit InitState");
            }
        }

        /**
         * Active while logs for currentId are being collected; leaves on a finish broadcast or on
         * a new enter request.
         */
        private class UploadLogsState extends State {

            @Override
            public void enter() {
                Log.d(TAG, "enter-->UploadLogsState ");
                // Marks the run as started; the heartbeat below watches for this property to
                // become "stop".
                SystemProperties.set(STR_PRO_FB_CTRL, "start");
                //pingback catch log by hand start
                startFeedback(currentId);
                // Cancels any toast still showing so only one feedback toast is visible at a time.
                if (null != mToast) {
                    mToast.cancel();
                }
                mToast = LandeRelToast.makeText(mContext, R.string.landerel_fb_start_collect, 3000);
                mToast.show();
                // Timeout and heartbeat are both queued; whichever ends the run first removes the
                // other's pending message.
                sendMessageDelayed(MSGID_TIMEOUT_UPLOAD_ST, TIMEOUT_UPLOAD_AND_SPEEDTEST);
                //start catch log beat
                sendMessageDelayed(MSGID_CATCHLOG_HEART_BEAT, TIMEOUT_CATCHLOG_HEART_BEAT);
            }

            @Override
            public boolean processMessage(Message message) {
                Log.d(tag, "UploadLogsState processMessage " + msgDescription(message.what));
                switch (message.what) {
                    // Timeout reached: cancels the heartbeat and finishes the collection, but
                    // stays in this state until MSGID_FINISH_UPLOAD_LOGS arrives.
                    case MSGID_TIMEOUT_UPLOAD_ST:
                        removeMessages(MSGID_CATCHLOG_HEART_BEAT);
                        stopFeedback(currentId);
                        break;
                    // A new request during a run: the message is deferred, the current run is
                    // cancelled, and after the move to InitState the deferred message is handled
                    // there, which stores the new id and re-enters this state.
                    case MSGID_ENTER_FEEDBACK:
                        deferMessage(message);
                        mFeedBackCollector.stopCallBack(currentId);
                        transitionTo(mInitState);
                        break;
                    // obj is the Boolean "res" extra, which defaults to true; only success shows
                    // the end toast and restores the collector, but both outcomes return to
                    // InitState.
                    case MSGID_FINISH_UPLOAD_LOGS:
                        Boolean succ = (Boolean) message.obj;
                        if (succ) {
                            if (null != mToast) {
                                mToast.cancel();
                            }
                            mToast = LandeRelToast.makeText(mContext, R.string.landerel_fb_end_collect, 3000);
                            mToast.show();
                            mFeedBackCollector.restoreFeedBack();

                        }
                        transitionTo(mInitState);
                        break;
                    case MSGID_NW_STOP_SPEED_TEST:
                        if (mNWSpeedTest != null) {
                            mNWSpeedTest.stopTest();
                        }
                        break;
                    // Every 250 ms: if STR_PRO_FB_CTRL has become "stop", the run is finished
                    // early and the timeout is removed; otherwise the next poll is queued.
                    case MSGID_CATCHLOG_HEART_BEAT:
                        if (SystemProperties.get(STR_PRO_FB_CTRL, "").equals("stop")) {
                            removeMessages(MSGID_TIMEOUT_UPLOAD_ST);
                            stopFeedback(currentId);
                        } else {
                            sendMessageDelayed(MSGID_CATCHLOG_HEART_BEAT,
                                    TIMEOUT_CATCHLOG_HEART_BEAT);
                        }
                        break;
                    // Speed-test start requests are not accepted here, so they are dropped while
                    // logs are collected.
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public void exit() {
                Log.d(tag, "exit UploadLogsState");
                // Removes a pending timeout so it cannot fire after a finish or restart.
                removeMessages(MSGID_TIMEOUT_UPLOAD_ST);
            }
        }
    }

    /**
     * Maps an end code to its pingback: FB_END_BY_MAN to the by-hand event, FB_END_BY_TIMEOUT to
     * the by-time event; other codes send nothing.
     */
    private void onFeedBackEnd(int code) {
        if (code == FeedBackStateMachine.FB_END_BY_MAN) {
            LocalPingbackWrapper.pingbackFbEndByHand();
        } else if (code == FeedBackStateMachine.FB_END_BY_TIMEOUT) {
            LocalPingbackWrapper.pingbackFbEndByTime();
        }
    }

    /**
     * Only posts the message to the state machine queue and returns at once.
     */
    public void onKeyDown() {
        mFeedBackSM.sendMessage(FeedBackStateMachine.MSGID_KEY_DOWN);
    }

    /**
     * Converts each registered broadcast into a state-machine message or a Wi-Fi bookkeeping call
     * on the main thread; the matching is by exact action string.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive :" + action);
            if (action.equals(ACTION_FB_FINISH)) {
                // When "res" is missing, the upload counts as successful.
                Boolean res = intent.getBooleanExtra("res", true);
                String message = intent.getStringExtra("message");
                Log.d(TAG, "res " + res + ", message: " + message);
                mFeedBackSM.sendMessage(FeedBackStateMachine.MSGID_FINISH_UPLOAD_LOGS, res);
            } else if (action.equals(ACTION_FB_ENTER)) {
                mFeedBackSM.sendMessage(FeedBackStateMachine.MSGID_ENTER_FEEDBACK,
                        intent.getStringExtra("id"));
            } else if (intent.getAction().equals(ACTION_FB_EXIT)) {
                boolean newfeature = intent.getBooleanExtra("newfeature", false);
                Message msg = mFeedBackSM.obtainMessage();
                msg.what = FeedBackStateMachine.MSGID_EXIT_FEEDBACK;
                msg.arg1 = newfeature ? 1 : 0;
                msg.sendToTarget();
            } else if (action.equals(ACTION_FB_CLEAN)) {
                mFeedBackSM.sendMessage(FeedBackStateMachine.MSGID_CLEAN_FEEDBACK);
            } else if (action.equals(ACTION_VEDIO_START)) {
                mFeedBackSM.sendMessage(FeedBackStateMachine.MSGID_NW_STOP_SPEED_TEST);
            } else if (action.equals(ACTION_VEDIO_STOP)) {
                // Starts a test only if no result was published yet and the device does not
                // support mobile data.
                if (SystemProperties.get(PROPERTY_FB_SPEEDTEST_RESULT, "").equals("")
                        && !LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
                    mFeedBackSM.sendMessage(FeedBackStateMachine.MSGID_NW_SPEED_TEST);
                }
            } else if (action.equals("com.landerel.fb.cmd.nw.test.stop")) {
                mFeedBackSM.sendMessage(FeedBackStateMachine.MSGID_NW_STOP_SPEED_TEST);
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                handleNetworkStateChanged((NetworkInfo) intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                handleSupplicantStateChanged(
                        (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE),
                        intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR),
                        intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
            } else if (action.equals(LANDEREL_STATE_CHANGED)) {
                String landerelState = intent.getStringExtra(EXTRA_LANDEREL_STATE);
                // Only the smart-config success value changes NSSmartCfg; other values are
                // ignored.
                if (WIFI_SMART_CONFIG_SUCCESS.equals(landerelState)) {
                    mBugInfo.NSSmartCfg = 0;
                }
            } else if (ACTION_NETSPEED_TEST.equals(action)) {
                if (mUfitNetSpeedTest == null) {
                    mUfitNetSpeedTest = new UfitNetSpeedTest();
                }
                mUfitNetSpeedTest.startUfitNetSpeedTest();
            } else if (ACTION_STOP_UFIT_NETSPEED.equals(action)) {
                if (mUfitNetSpeedTest != null) {
                    mUfitNetSpeedTest.stopUfitNetSpeedTest();
                }
            }
        }
    }


    /**
     * The state machine is started before the receiver is registered, so broadcasts always have a
     * running target.
     */
    public FeebBackService(Context ctx) {
        mContext = ctx;
        mFeedBackSM = new FeedBackStateMachine();
        mFeedBackSM.start();
        registerReceiver();
    }

    /**
     * Setting mReceiver to null makes repeated calls do nothing instead of unregistering twice.
     */
    public void destroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void registerReceiver() {
        mReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FB_FINISH);
        intentFilter.addAction(ACTION_FB_ENTER);
        intentFilter.addAction(ACTION_FB_EXIT);
        intentFilter.addAction(ACTION_FB_CLEAN);
        intentFilter.addAction(ACTION_VEDIO_START);
        intentFilter.addAction(ACTION_VEDIO_STOP);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(LANDEREL_STATE_CHANGED);
        intentFilter.addAction(ACTION_NETSPEED_TEST);
        intentFilter.addAction(ACTION_STOP_UFIT_NETSPEED);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Queues a speed test after 5000 ms, the same delay used when Wi-Fi connects.
     */
    private void handle4GNetSpeedTest() {
        mFeedBackSM.sendMessageDelayed(FeedBackStateMachine.MSGID_NW_SPEED_TEST, 5000);
    }

    /**
     * Updates mBugInfo from the current Wi-Fi connection; when connected it also queues a speed
     * test, which InitState then holds until the time property is set.
     */
    private void handleNetworkStateChanged(NetworkInfo networkInfo) {
        // The WifiManager is fetched on first use and cached.
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        if (networkInfo.isConnected()) {
            // get connect SSID
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mBugInfo.mApSsid = wifiInfo.getSSID();
                mBugInfo.mApBssid = wifiInfo.getBSSID();
                mBugInfo.mMac = wifiInfo.getMacAddress();
                mBugInfo.mIP = intToIp(wifiInfo.getIpAddress());
                // 0 marks a connected Wi-Fi; the disconnected branch sets -1 and clears the IP.
                mBugInfo.NSWifi = 0;
                // start network speed test.
                mFeedBackSM.sendMessageDelayed(FeedBackStateMachine.MSGID_NW_SPEED_TEST, 5000);
            }
        } else {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mBugInfo.mApSsid = wifiInfo.getSSID();
                mBugInfo.mApBssid = wifiInfo.getBSSID();
                mBugInfo.mMac = wifiInfo.getMacAddress();
                mBugInfo.NSWifi = -1;
                mBugInfo.mIP = null;
            }
        }

    }

    /**
     * Records the supplicant error code in NSWifi only when the broadcast carries the error extra;
     * the state itself is only logged.
     */
    private void handleSupplicantStateChanged(SupplicantState state, boolean hasError, int error) {
        Log.d(TAG, "handleSupplicantStateChanged error: " + error + "hasError: " + hasError);
        if (hasError) {
            Log.d(TAG, "handleSupplicantStateChanged hasError");
            mBugInfo.NSWifi = error;
        }

    }


    /**
     * Reads the int low byte first, so i = 0x0100A8C0 gives 192.168.0.1.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Ping-based feedback: the validity flag is reset before the new ping, so the run reports
     * false unless netStateChange(true) comes in during it.
     */
    private void startFeedback() {
        Log.d(TAG, "startFeedback");
        mFeedBackCollector.startPingBack();
        mNetworkIsVaild = false;
        startPing(true);
    }

    /**
     * Stops the ping first, so the validity passed to the collector is the last value reported
     * during the run.
     */
    private void stopFeedback() {
        Log.d(TAG, "stopFeedback mNetworkIsVaild: " + mNetworkIsVaild);
        startPing(false);
        mFeedBackCollector.finshPingBack(mNetworkIsVaild);
    }

    /**
     * Always tears down the current ping and detaches its listener, so a stopped ping cannot
     * change mNetworkIsVaild; a new one is created only when start is true.
     */
    private void startPing(boolean start) {
        if (mPingRunnable != null) {
            mPingRunnable.setListener(null);
            mPingRunnable.ping(false);
            mPingRunnable = null;
        }

        if (start) {
            mPingRunnable = new TimelyPing().setListener(this);
            mPingRunnable.ping(start);
        }
    }

    /**
     * Overload used by UploadLogsState: starts collection for the given id without starting a
     * ping.
     */
    private void startFeedback(String id) {
        mFeedBackCollector.startPingBack(id);
    }

    /**
     * Finishes collection for the given id; called on timeout or on the "stop" property signal.
     */
    private void stopFeedback(String id) {
        mFeedBackCollector.finshPingBack(id);
    }

    public void restoreFeedBack() {
        mFeedBackCollector.restoreFeedBack();
    }

    /**
     * Callback from TimelyPing; it only updates the flag that stopFeedback() passes to the
     * collector.
     */
    @Override
    public void netStateChange(boolean valid) {
        mNetworkIsVaild = valid;
        Log.d(TAG, "netStateChange " + mNetworkIsVaild);
    }

}
