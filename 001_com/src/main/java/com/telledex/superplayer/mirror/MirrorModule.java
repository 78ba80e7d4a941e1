/*
 * Runs the mirror work mode by connecting to a MediaService node and turning its commands into
 * booting, starting or closing the mirror player. State such as work_mode, m_mirror_size and a
 * controller object is published through the shared StateProperties. Boot and surface arrival form
 * a two-sided handshake: whichever of bootPlayer and MirrorController.setSurface comes second
 * sends the start command and clears both flags. While playing, a one-second timer posts messages
 * to a Handler whose callback adds up play time and sends pingbacks after 15 s, then 60 s, then
 * every 120 s. initialize must run first, since it creates the handler and service the other
 * methods use.
 */
package com.telledex.superplayer.mirror;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import com.google.gson.Gson;
import com.telledex.mediaservice.MediaService;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.qimo.QimoVideoCallbakInfo;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.superplayer.PlayerModule;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.pingback.util.SingleSecondTimer;

public class MirrorModule extends PlayerModule implements PlayerPropObserver, MediaService.ActiveListener,
        MediaService.CommandListener {

    private static final String TAG = "MirrorModule";

    private static final String SRC_QIYI = "qiyi";
    private static final String SRC_AIRPLAY = "airplay";

    private static final int FIRST_PINGBACK_INTERVAL = 15 * 1000;
    private static final int SECOND_PINGBACK_INTERVAL = 60 * 1000;
    private static final int REGULAR_PINGBACK_INTERVAL = 120 * 1000;
    /**
     * Threshold in milliseconds that mPlayTime must reach before a pingback; it steps from the
     * first to the second to the regular interval and then stays there.
     */
    private int mInterval = FIRST_PINGBACK_INTERVAL;
    private Handler mHandler;
    private SingleSecondTimer mPlayTimer;
    /**
     * Set by onActive and onInactive; commands and resolution updates are dropped while this is
     * false.
     */
    private boolean mActive = false;
    private String mEventId;
    private String mSource;
    private Gson mGson;
    /**
     * Milliseconds of play since the last pingback; a nonzero value when stopping triggers one
     * final partial pingback.
     */
    private long mPlayTime = 0;
    private Surface mSurface;
    private AirplayHandler mAirplayHandler;
    private MediaService mService;
    /**
     * Handshake flags: mIsSurfaceSet means the surface came before boot, mIsPlayerBoot means boot
     * came before the surface.
     */
    private boolean mIsSurfaceSet = false;
    private boolean mIsPlayerBoot = false;

    private static final int MSG_PINGBACK = 1;
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            switch (msg.what) {
                case MSG_PINGBACK:
                    // Each MSG_PINGBACK counts as one second. After 15 ticks mPlayTime is 15000,
                    // which reaches FIRST_PINGBACK_INTERVAL, so 15000 ms is reported, the counter
                    // resets and the next report needs 60 ticks.
                    mPlayTime += 1000;
                    if (mPlayTime >= mInterval) {
                        int quality = mAirplayHandler.getCurMirrorQuality();
                        String quality_text = "low";
                        // quality level 3 is the high mirror quality
                        if (quality == 3)
                            quality_text = "high";
                        PingbackManager.getInstance().sendMirrorTmPingback(mEventId, mPlayTime, mSource,
                                quality_text, PingbackUtils.getNetworkStatus());
                        mPlayTime = 0;
                        switch (mInterval) {
                            case FIRST_PINGBACK_INTERVAL:
                                mInterval = SECOND_PINGBACK_INTERVAL;
                                Log.d(TAG, "send first pingback");
                                break;
                            case SECOND_PINGBACK_INTERVAL:
                                mInterval = REGULAR_PINGBACK_INTERVAL;
                                Log.d(TAG, "send second pingback");
                                break;
                            // The regular case leaves mInterval unchanged, so every later report
                            // comes after 120 ticks.
                            case REGULAR_PINGBACK_INTERVAL:
                                Log.d(TAG, "send regular pingback");
                                break;
                        }
                    }
                    // Only MSG_PINGBACK returns true; any other message returns false and falls
                    // through to the Handler's own handling.
                    ret = true;
                    break;
            }

            return ret;
        }
    };

    public MirrorModule(Context context, StateProperties prop, Looper looper) {
        super(context, prop, looper);
    }

    @Override
    public void initialize() {
        mGson = new Gson();
        // The handler runs on the looper given to the constructor, so timer ticks and pingbacks
        // are processed on that thread.
        mHandler = new Handler(mLooper, mCallback);
        // 180 is the mirror node id
        mService = new MediaService(mContext, 180);
        mService.setCommandListener(this);
        mService.setActiveListener(this);
        mService.connect();
        // Exposes the controller so other code can call finish and setSurface; destory clears it
        // again.
        mProp.set("m_controller", new MirrorController());
    }

    @Override
    public void destory() {
        // Stops the timer and sends any unreported play time before the service listeners are
        // removed.
        stopPlayTimePingback();
        mProp.set("m_controller", null);
        mService.disconnect();
        mService.setCommandListener(null);
        mService.setActiveListener(null);
    }

    @Override
    public void onActive(int dst) {
        mActive = true;
    }

    @Override
    public void onInactive(int dst) {
        mActive = false;
    }

    @Override
    public void onCmdReceived(int self, int src, int cmd, long a1, Object a2) {
        if (mActive) {
            switch (cmd) {
                case 59905:
                    bootPlayer();
                    break;
                case 59906:
                    // For the close command a1 carries the id of the next node, which closePlayer
                    // maps to the next work mode.
                    closePlayer((int) a1);
                    break;
                case 59918:
                    // For the start command a1 is the source type; 2 is reported as qiyi, anything
                    // else as airplay.
                    startPlayer((int) a1);
                    break;
                case 59931:
                    notifyMirrorResolution((int[]) a2);
                    break;
            }
        }
    }

    public void notifyMirrorResolution(int[] size) {
        if (mActive) {
            // Arrays shorter than two entries are ignored; entry 0 is the width and entry 1 the
            // height.
            if (size.length >= 2) {
                Log.d(TAG, "notifyMirrorResolution, w: " + size[0] + ", h: " + size[1]);
                mProp.set("m_mirror_size", size);
            }
        }
    }

    private void bootPlayer() {
        Log.d(TAG, "bootPlayer");
        mProp.set("work_mode", WorkMode.MIRROR);
        notifyMediaInfoToSource(5);
        mAirplayHandler = AirplayHandler.getInstance();
        // A surface stored by setSurface while mAirplayHandler was still null is handed over here.
        if (mSurface != null) {
            mAirplayHandler.setMirrorSurface(mSurface);
            mService.sendCmd(MediaService.Node.ActiveSource(), 60434, 0, null);
        }
        // The published size is read from the handler's current mirror width and height.
        int[] size = new int[2];
        size[0] = mAirplayHandler.getMirrorWidth();
        size[1] = mAirplayHandler.getMirrorHeight();
        mProp.set("m_mirror_size", size);

        try {
            // The setting is 1 while mirroring and put back to 0 in closePlayer; a failure is only
            // logged and does not stop the boot.
            Settings.System.putInt(mContext.getContentResolver(), "skip_p2p_scan_in_miracast", 1);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // the player starts only once both the boot command and the surface have arrived
        if (mIsSurfaceSet) {
            mService.sendCmd(MediaService.Node.ActiveSource(), 60417, 0, null);
            mIsPlayerBoot = false;
            mIsSurfaceSet = false;
        } else {
            mIsPlayerBoot = true;
        }
    }

    private void startPlayer(int source) {
        Log.d(TAG, "startPlayer, source: " + source);
        notifyMediaInfoToSource(1);
        // Starts a new pingback session with a fresh event id, flushing whatever the previous
        // session had left.
        startPlayTimePingback(source);
        mService.sendCmd(MediaService.Node.ActiveSource(), 60435, 0, null);
        resetMirrorQuality();
    }

    private void closePlayer(int next) {
        Log.d(TAG, "closePlayer");
        WorkMode mode = mProp.get("work_mode", WorkMode.IDLE);
        // Closing only acts in MIRROR mode; since the close itself leaves that mode, a second
        // finish call does nothing.
        if (mode != WorkMode.MIRROR)
            return;
        boolean destroy = true;

        // switching to mirror again: go idle without a forced close
        if (next == 180) {
            // Example: next 180 becomes 0, so work_mode goes to IDLE and false is sent as the last
            // command's argument; next 177 gives SWITCHING toward VIDEO and true.
            next = 0;
            destroy = false;
        }

        changeWorkMode(next);
        try {
            Settings.System.putInt(mContext.getContentResolver(), "skip_p2p_scan_in_miracast", 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Clearing the stored surface keeps a later boot from handing an old surface to the
        // handler.
        mSurface = null;
        mAirplayHandler.setMirrorSurface(null);
        mService.sendCmd(MediaService.Node.ActiveSource(), 60419, 0, null);

        notifyMediaInfoToSource(3);
        stopPlayTimePingback();
        mService.sendCmd(MediaService.Node.ActiveSource(), 60420, 0, destroy);
        // Resets quality to the default so the next session's pingbacks start from it.
        mAirplayHandler.setCurMirrorQuality(mAirplayHandler.getDefaultMirrorQuality());
    }

    private void closePlayer() {
        // Passing 0 takes the default branch of changeWorkMode, giving IDLE and a forced close.
        closePlayer(0);
    }

    private void changeWorkMode(int mode) {
        // Node ids 177 to 180 pick the next mode while the work mode becomes SWITCHING; any other
        // value, 0 included, sets both properties to IDLE.
        switch (mode) {
            case 177:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.VIDEO);
                break;
            case 178:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.AUDIO);
                break;
            case 179:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.IMAGE);
                break;
            case 180:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.MIRROR);
                break;
            default:
                mProp.set("work_mode", WorkMode.IDLE);
                mProp.set("next_mode", WorkMode.IDLE);
                break;
        }
    }

    private void startPlayTimePingback(int type) {
        // Stopping first flushes the old session's remaining time under its old event id before a
        // new id is assigned.
        stopPlayTimePingback();
        // The event id is the start time in milliseconds and ties together all pingbacks of one
        // session.
        mEventId = Long.toString(System.currentTimeMillis());
        mPlayTime = 0;
        mSource = type == 2 ? SRC_QIYI : SRC_AIRPLAY;
        mInterval = FIRST_PINGBACK_INTERVAL;
        mPlayTimer = new SingleSecondTimer();
        mPlayTimer.setHandler(mHandler, MSG_PINGBACK);
        mPlayTimer.startTimer();
    }

    private void stopPlayTimePingback() {
        if (mPlayTimer != null) {
            mPlayTimer.stopTimer();
            mPlayTimer.destroy();
            mPlayTimer = null;
        }
        // Removes queued ticks so none can add to the counter after the stop.
        mHandler.removeMessages(MSG_PINGBACK);
        // Reports the partial time, for example 7000 ms when stopped seven ticks after the last
        // report.
        if (mPlayTime != 0) {
            int quality = mAirplayHandler.getCurMirrorQuality();
            String quality_text = "low";
            if (quality == 3)
                quality_text = "high";
            PingbackManager.getInstance().sendMirrorTmPingback(mEventId, mPlayTime, mSource,
                    quality_text, PingbackUtils.getNetworkStatus());
            mPlayTime = 0;
        }
    }

    private void notifyMediaInfoToSource(int state) {
        // The state is wrapped in a QimoVideoCallbakInfo; bootPlayer sends 5, startPlayer 1 and
        // closePlayer 3.
        mService.sendCmd(MediaService.Node.ActiveSource(), 51714, 0,
                new QimoVideoCallbakInfo().setMirrorState(state));
    }

    private void resetMirrorQuality() {
        // The default quality travels in the numeric argument, with no object payload.
        mService.sendCmd(MediaService.Node.ActiveSource(), 60433,
                mAirplayHandler.getDefaultMirrorQuality(), null);
    }

    public class MirrorController {
        public void finish() {
            closePlayer();
        }

        public void setSurface(Surface surface) {
            Log.d(TAG, "setSurface, surface: " + surface);
            // The surface is accepted only in MIRROR mode or while switching toward MIRROR; &&
            // binds tighter than ||.
            if (mProp.get("work_mode", WorkMode.IDLE) == WorkMode.MIRROR
                    ||
                    mProp.get("work_mode", WorkMode.IDLE) == WorkMode.SWITCHING
                    && mProp.get("next_mode", WorkMode.IDLE) == WorkMode.MIRROR) {
                mSurface = surface;
                // If bootPlayer has not yet fetched the handler, the surface is only stored and
                // applied during boot.
                if (mAirplayHandler != null) {
                    mAirplayHandler.setMirrorSurface(surface);
                    mService.sendCmd(MediaService.Node.ActiveSource(), 60434, 0,
                            null);
                }

                // The handshake flags change only when the work mode check above passes.
                if (mIsPlayerBoot) {
                    mService.sendCmd(MediaService.Node.ActiveSource(), 60417, 0, null);
                    mIsPlayerBoot = false;
                    mIsSurfaceSet = false;
                } else {
                    // The surface came first, so the later bootPlayer call sees this flag and
                    // sends the start command.
                    mIsSurfaceSet = true;
                }
            }
        }
    }
}
