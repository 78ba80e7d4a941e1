/*
 * Drives a bound WifiDisplayService through static methods and reports its lifecycle through
 * PingbackManager. Binding begins in the static initializer, and the service commands retry it
 * while the service reference is null; a start that is requested before binding completes is
 * replayed from onServiceConnected. processWFDStateChanged turns sink-state intents into
 * timestamps, logcat capture, playing-state changes and error reports. setWifiDisplayState mirrors
 * the playing flag to a system property, the media controller, the volume and play-time reporting.
 * A private HandlerThread runs the five-minute heartbeat and the play-time messages.
 */
package com.telledex.multiscreen.wifidisplay;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.qimo.QimoVideoCallbakInfo;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.pingback.PingbackMediaInfo;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.LogCatRecorder;
import com.telledex.pingback.util.SingleSecondTimer;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class WifiDisplayHelper {

    private static final String TAG = "WifiDisplayHelper";

    /**
     * Reason codes reported in the start and stop pingbacks; TYPE_RESET is the default that is
     * restored after each report.
     */
    public static final int TYPE_RESET = 1;
    public static final int TYPE_QIMO = 2;

    /**
     * Set and cleared only by mServiceConnection, so every command checks it for null before use.
     */
    private static WifiDisplayService mWifiDisplayService = null;

    private static int startType = TYPE_RESET;
    private static int stopType = TYPE_RESET;
    /**
     * Requested mode, set by startWifiDisplay even while unbound so onServiceConnected can replay
     * the start; it is separate from mWifiDisplayState, which tracks actual playback.
     */
    private static boolean isWifiDisplayOn = false;

    private static final int MSG_PINGBACK = 1;
    private static final int MSG_WIFIDISPLAY_ON = 2;

    /**
     * Play-time reports are sent after 15 s, then after a further 60 s, then every 120 s.
     */
    private static final int FIRST_PINGBACK_INTERVAL = 15 * 1000;
    private static final int SECOND_PINGBACK_INTERVAL = 60 * 1000;
    private static final int REGULAR_PINGBACK_INTERVAL = 120 * 1000;

    private static int mInterval = FIRST_PINGBACK_INTERVAL;

    /**
     * Play time accumulated since the last report, in milliseconds.
     */
    private static long mPlayTime = 0L;
    /**
     * elapsedRealtime stamps used by sendPingbackInfo to compute setup durations; 0 means not
     * recorded.
     */
    private static long mConnectingTime = 0L;
    private static long mConnectedTime = 0L;

    /**
     * Ties together the play-time reports of one playback session.
     */
    private static String mEventId = "";
    private static SingleSecondTimer mPlayTimer;

    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mWifiDisplayService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            WifiDisplayService.MyBinder binder = (WifiDisplayService.MyBinder)service;
            mWifiDisplayService = binder.getService();
            // Replays a start requested while the service was not yet bound.
            if (isWifiDisplayOn) {
                startWifiDisplay();
            }
        }
    };

    private static Handler.Callback mCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            boolean ret = true;
            switch (message.what) {
            case MSG_PINGBACK:
                // Each MSG_PINGBACK adds 1000 ms, so the first report goes out on the 15th
                // message, when mPlayTime reaches 15000.
                mPlayTime += 1000;
                if (mPlayTime >= mInterval) {
                    PingbackManager.getInstance().sendWifiDisplayTmPingback(mEventId, mPlayTime, PingbackUtils.getNetworkStatus());
                    Log.d(TAG, "send tm: " + mPlayTime);
                    mPlayTime = 0L;
                    // The interval moves from 15 s to 60 s to 120 s and then stays at 120 s;
                    // mPlayTime restarts from 0 after each report.
                    if (mInterval == FIRST_PINGBACK_INTERVAL) {
                        mInterval = SECOND_PINGBACK_INTERVAL;
                        Log.d(TAG, "send first pingback");
                    } else if (mInterval == SECOND_PINGBACK_INTERVAL) {
                        mInterval = REGULAR_PINGBACK_INTERVAL;
                        Log.d(TAG, "send second pingback");
                    } else if(mInterval == REGULAR_PINGBACK_INTERVAL) {
                        Log.d(TAG, "send regular pingback");
                    }
                }
                break;
            case MSG_WIFIDISPLAY_ON:
                PingbackManager.getInstance().sendWifiDisplayOnPingbackInfo("300", PingbackUtils.getNetworkStatus());
                // Reschedules itself, so the heartbeat repeats every five minutes until
                // stopWifiDisplay removes it.
                mHandler.sendEmptyMessageDelayed(MSG_WIFIDISPLAY_ON, 5 * 60 * 1000);
                break;
            default:
                ret = false;
                break;
            }
            return ret;
        }
    };

    private static HandlerThread  mHandlerThread = new HandlerThread("WifiDisplayHelper");
    static {
        // The thread must be started before getLooper is called for mHandler below, because
        // HandlerThread.getLooper returns null for a thread that is not alive.
        mHandlerThread.start();
    }
    private static Handler mHandler = new Handler(mHandlerThread.getLooper(), mCallback);
    static {
        // Static initializers run in textual order, so this runs after mHandler has been created.
        bindWifiDisplayService();
    }

    private static void bindWifiDisplayService() {
        if (LandeRelFeatureUtils.getInstance().isWifiDisplaySupported()) {
            Log.d(TAG, "bindWifiDisplayService");
            Intent it = new Intent(ContextUtil.getContext(), WifiDisplayService.class);
            // Flag 1 is Context.BIND_AUTO_CREATE; binding is asynchronous, and the service
            // reference arrives later through onServiceConnected.
            ContextUtil.getContext().bindService(it, mServiceConnection, 1);
        } else {
            Log.d(TAG, "bindWifiDisplayService...[Skip]");
        }
    }

    public static void disconnectWifiDisplay() {
        Log.d(TAG, "disconnectWifiDisplay");
        // If the reference is still null after this retry, the disconnect is skipped for this
        // call.
        if (mWifiDisplayService == null) {
            bindWifiDisplayService();
        }

        if (mWifiDisplayService != null) {
            mWifiDisplayService.disconnectWifiDisplay();
        }
    }

    public static void startWifiDisplay() {
        Log.d(TAG, "startWifiDisplay");
        if (mWifiDisplayService == null) {
            bindWifiDisplayService();
        }

        if (mWifiDisplayService != null) {
            mWifiDisplayService.startWifiDisplay();
            // The pending startType is reported once, then reset so later starts report TYPE_RESET
            // unless setStartType is called again.
            PingbackManager.getInstance().sendWifiDisplayStartPingbackInfo(String.valueOf(startType), PingbackUtils.getNetworkStatus());
            startType = TYPE_RESET;

            // Begins the five-minute heartbeat handled by MSG_WIFIDISPLAY_ON.
            mHandler.sendEmptyMessageDelayed(MSG_WIFIDISPLAY_ON, 5 * 60 * 1000);

            LandeRelPlayerController.exitCurrentPlayer();
        }

        // Set even when the service is unbound, so the start is replayed once binding completes.
        isWifiDisplayOn = true;
    }

    public static void stopWifiDisplay() {
        Log.d(TAG, "stopWifiDisplay");
        if (mWifiDisplayService == null) {
            bindWifiDisplayService();
        }

        if (mWifiDisplayService != null) {
            mWifiDisplayService.stopWifiDisplay();
            PingbackManager.getInstance().sendWifiDisplayStopPingbackInfo(String.valueOf(stopType), PingbackUtils.getNetworkStatus());
            stopType = TYPE_RESET;
        }

        // The heartbeat is cancelled whether or not the service was bound, and
        // setWifiDisplayState(false) flushes any unreported play time.
        mHandler.removeMessages(MSG_WIFIDISPLAY_ON);
        isWifiDisplayOn = false;
        setWifiDisplayState(false);
    }

    public static boolean isInWiFiDisplayMode() {
        return isWifiDisplayOn;
    }

    /**
     * Reports actual playback, unlike isInWiFiDisplayMode, which reports the requested mode.
     */
    public static boolean isWifiDisplaying() {
        return mWifiDisplayState;
    }

    public static boolean renameWifiDisplay(String name) {
        Log.d(TAG, "renameWifiDisplay: " + name);
        if (mWifiDisplayService == null) {
            bindWifiDisplayService();
        }

        // Returns false while the service is unbound.
        return (mWifiDisplayService != null) ? mWifiDisplayService.renameWifiDisplaySink(name) : false;
    }

    public static void processWFDStateChanged(Intent intent) {
        Log.d(TAG, "processWFDStateChanged: " + intent);
        // A missing extra reads as 0, which matches no branch, so the intent is ignored.
        int state = intent.getIntExtra("wfdState", 0);
        if (state == 3) {
            // Keeps only the first stamp after a state-6 reset, so repeated state-3 intents do not
            // move it.
            if (mConnectedTime == 0L) {
                mConnectedTime = SystemClock.elapsedRealtime();
            }
            LogCatRecorder.stopRecordLogcat("wifi_display", false);
        } else if (state == 4) {
            setWifiDisplayState(false);
        } else if (state == 1) {
            QimoHandler.getInstance().startBLEModule(true);
            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
        } else if (state == 2) {
            QimoHandler.getInstance().startBLEModule(false);
            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
        } else if (state == 6) {
            // Clears mConnectedTime so that a stamp left over from an earlier attempt is not used
            // in the duration math.
            mConnectingTime = SystemClock.elapsedRealtime();
            mConnectedTime = 0L;
            LogCatRecorder.startRecordLogcat("wifi_display");
        } else if (state == 5) {
            setWifiDisplayState(true);
        } else if (state == 7) {
            sendDisplayFailed();
            // When the captured log is empty, no fail-log pingback is sent.
            String log = LogCatRecorder.stopRecordLogcat("wifi_display", true, true);
            if (!log.isEmpty()) {
                PingbackManager.getInstance().sendWifiDisplayFailLog(log);
            }
        } else if (state == 8) {
            int errorType = intent.getIntExtra("wfdSinkErrorType", 0);
            int errorCode = intent.getIntExtra("wfdSinkErrorCode", 0);
            PingbackManager.getInstance().sendWifiDisplayErrorLog(Integer.toString(errorType), Integer.toString(errorCode));
            if (errorType == 300) {
                // sink error type 300: drop the current connection
                disconnectWifiDisplay();
            }
        }
    }

    /**
     * Starts from the system property that setWifiDisplayState writes.
     */
    private static boolean mWifiDisplayState = Boolean.parseBoolean(SystemProperties.get("sys.wifi.display.playing", "false"));
    public static void setWifiDisplayState(boolean value) {
        Log.d(TAG, "onSetWifiDisplayState: " + value);
        // The flag is stored before notifying, so isWifiDisplaying already returns the new value
        // during the callbacks below.
        mWifiDisplayState = value;

        notifyMediaInfoToSource(value);
        sendPingbackInfo(value);
        if (value) {
            SystemProperties.set("sys.wifi.display.playing", "true");
            CommonUtil.setVolumeMax();
        } else {
            SystemProperties.set("sys.wifi.display.playing", "false");
            CommonUtil.setVolumeUnMax();
        }
    }

    private static void notifyMediaInfoToSource(boolean value) {
        if (value) {
            // When playing starts, two callbacks go out in the order 5 then 1; when it stops, one
            // callback with 3 goes out.
            LandeRelMediaController.getInstance().sendQimoVideoCallbackInfo(new QimoVideoCallbakInfo().setWifiDisplayState(5));
            LandeRelMediaController.getInstance().sendQimoVideoCallbackInfo(new QimoVideoCallbakInfo().setWifiDisplayState(1));
        } else {
            LandeRelMediaController.getInstance().sendQimoVideoCallbackInfo(new QimoVideoCallbakInfo().setWifiDisplayState(3));
        }
    }

    private static void sendPingbackInfo(boolean value) {
        if (value) {
            // Stopping first flushes any play time left under the previous event id, then a new
            // session starts with fresh counters.
            stopSendTmPingback();
            startSendTmPingback();

            String rsdur = "0";
            String wdur = "0";
            String odur = "0";

            // Example: connecting at 1000, connected at 4000 and first render at 6000 give rsdur
            // 5000, wdur 3000 and odur 2000. Without a connected stamp, wdur and odur stay "0".
            if (mConnectingTime != 0L) {
                long firstRenderTime = SystemClock.elapsedRealtime();
                rsdur = String.valueOf(firstRenderTime - mConnectingTime);

                if (mConnectedTime != 0L) {
                    wdur = String.valueOf(mConnectedTime - mConnectingTime);
                    odur = String.valueOf(firstRenderTime - mConnectedTime);
                }
                // Later calls report all zeros until a new state-6 intent stamps the connecting
                // time again.
                mConnectingTime = 0L;
            }
            PingbackManager.getInstance().sendWifiDisplaySucPingback(new Gson().toJson(new PingbackMediaInfo(4, 7)), PingbackUtils.getNetworkStatus(), wdur, odur, rsdur);
        } else {
            stopSendTmPingback();
        }
    }

    private static void sendDisplayFailed() {
        // Uses the same media info as the success pingback and passes an empty final argument.
        PingbackManager.getInstance().sendWifiDisplayFailPingback(new Gson().toJson(new PingbackMediaInfo(4, 7)), PingbackUtils.getNetworkStatus(), "");
    }

    private static void startSendTmPingback() {
        mPlayTime = 0L;
        // A new wall-clock id is made per session, and all of that session's play-time reports
        // carry it.
        mEventId = Long.toString(System.currentTimeMillis());
        mInterval = FIRST_PINGBACK_INTERVAL;
        mPlayTimer = new SingleSecondTimer();
        // The timer posts MSG_PINGBACK to mHandler, so counting runs on the helper thread.
        mPlayTimer.setHandler(mHandler, MSG_PINGBACK);
        mPlayTimer.startTimer();
    }

    private static void stopSendTmPingback() {
        if (mPlayTimer != null) {
            mPlayTimer.stopTimer();
            mPlayTimer.destroy();
            mPlayTimer = null;
        }
        // Drops any queued ticks so they cannot add time after the session ends.
        mHandler.removeMessages(MSG_PINGBACK);
        // Sends the partial time since the last periodic report, for example 40000 ms into the 60
        // s interval.
        if (mPlayTime != 0L) {
            PingbackManager.getInstance().sendWifiDisplayTmPingback(mEventId, mPlayTime, PingbackUtils.getNetworkStatus());
            mPlayTime = 0L;
        }
    }

    /**
     * Takes effect only on the next startWifiDisplay that reaches a bound service.
     */
    public static void setStartType(int type) {
        startType = type;
    }

    public static void setStopType(int type) {
        stopType = type;
    }
}
