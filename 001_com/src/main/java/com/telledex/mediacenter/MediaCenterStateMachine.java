/*
 * Runs every media session on the device as one hierarchical state machine. Commands and player
 * events arrive as Msg codes. Each state handles a message, defers it, or passes it to its parent,
 * and player actions go out as MediaService.sendCmd calls to the video, music, picture or mirror
 * node. The command listener turns player events into messages, so a session moves through
 * launching, preparing, playing, releasing and back to idle. States share the special-mode bit
 * set, session, key, resource type, position and stop countdowns. preprocessMediaInfo enriches
 * each media info once, partly on background threads that later push updates to the player.
 */
package com.telledex.mediacenter;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.util.State;
import com.android.util.StateMachine;
import com.google.gson.Gson;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;
import com.telledex.mediacenter.screenshot.ScreenshotCapturer;
import com.telledex.mediacenter.util.CloudRemoteMode;
import com.telledex.mediacenter.util.DLCacheControlHelper;
import com.telledex.mediacenter.util.MemoryCheckHelper;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.qimo.QimoVideoCallbakInfo;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.LandeRelPushServiceController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.multiscreen.qimo.info.LiveProgramInfo;
import com.telledex.multiscreen.qimo.info.QimoVidRelationInfo;
import com.telledex.multiscreen.qimo.info.UGCInfo;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.pingback.PingbackManager;
import com.telledex.plugin.ApiPluginInstance;
import com.telledex.plugin.PluginUpdateHelper;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.proxy.ProxyServer;
import com.telledex.pushservice.BindWindow;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.changeDanmakuInfo.TheFinalDanmakuConfig;

/**
 * Singleton hierarchical machine. MediaCenterEnabledState is the root, and every other state sits
 * beneath it: idle and the four ...Playing states directly, with launching, preparing and
 * releasing states nested under their ...Playing parent. A message a child does not handle passes
 * up to its parent. Deferred messages are replayed after the next transition. That is how a
 * request that needs one player shut down first is carried through a releasing state into idle and
 * then handled there again.
 */
public class MediaCenterStateMachine extends StateMachine {
    private static final String TAG = "MediaCenterStateMachine";

    public static final String MEDIA_CENTER_ENABLED_STATE_NAME = "MediaCenterEnabledState";

    public static final String MEDIA_CENTER_INITIATING_STATE_NAME = "MediaCenterInitiatingState";

    public static final String MEDIA_CENTER_DISABLED_STATE_NAME = "MediaCenterDisabledState";

    public static final String VIDEO_PLAYING_STATE_NAME = "VideoPlayingState";

    public static final String VIDEO_ACTIVED_STATE_NAME = "VideoActivedState";

    public static final String VIDEO_LAUNCHING_STATE_NAME = "VideoLaunchingState";

    public static final String VIDEO_PREPARING_STATE_NAME = "VideoPreparingState";

    public static final String VIDEO_BUYING_STATE_NAME = "VideoBuyingState";

    public static final String MUSIC_PLAYING_STATE_NAME = "MusicPlayingState";

    public static final String MUSIC_ACTIVED_STATE_NAME = "MusicActivedState";

    public static final String MUSIC_LAUNCHING_STATE_NAME = "MusicLaunchingState";

    public static final String MUSIC_PREPARING_STATE_NAME = "MusicPreparingState";

    public static final String PICTURE_PLAYING_STATE_NAME = "PicturePlayingState";

    public static final String PICTURE_ACTIVED_STATE_NAME = "PictureActivedState";

    public static final String PICTURE_LAUNCHING_STATE_NAME = "PictureLaunchingState";

    public static final String PICTURE_PREPARING_STATE_NAME = "PicturePreparingState";

    public static final String MIRROR_PLAYING_STATE_NAME = "MirrorPlayingState";

    public static final String MIRROR_LAUNCHING_STATE_NAME = "MirrorLaunchingState";

    public static final String MIRROR_RELEASING_STATE_NAME = "MirrorReleasingState";

    public static final String MUSIC_OR_PICTURE_ACTIVED_STATE_NAME = "MusicOrPictureActivedState";

    /**
     * Player kinds stored in mCurPlayerType by setResourceType; onResourceChanged switches on them
     * to decide which source to notify.
     */
    private static final int VIDEO_PLAYER = 0;

    private static final int AUDIO_PLAYER = 1;

    private static final int PICTURE_PLAYER = 2;

    private static final int MIRROR_PLAYER = 3;

    /**
     * Negative arg values sent with PLY_UPDATE_MEDIA_RQST. They tell the player which part of a
     * MediaInfo a background lookup refreshed: title, user info, resolution list or resource.
     */
    private static final int UPDATE_MEDIA_TITLE = -1;

    private static final int UPDATE_MEDIA_USER = -2;

    private static final int UPDATE_MEDIA_RESLIST = -3;

    private static final int UPDATE_MEDIA_RESOURCE = -4;

    /**
     * Six single-bit features reported by getCurFeatureBitmap; there each one is cleared when an
     * active special mode or Wi-Fi display conflicts with it.
     */
    private static final long EARPHONE_BITMAP = (0x1 << 0);

    private static final long AUDIOBYPASS_BITMAP = (0x1 << 1);

    private static final long SPEEDUP_BITMAP = (0x1 << 2);

    private static final long PIC_CAPTURE_BITMAP = (0x1 << 3);

    private static final long STRETCH_BITMAP = (0x1 << 4);

    private static final long SOUNDEFFECT_BITMAP = (0x1 << 5);

    private static final int WITH_NEW_ACTIVITY = 0x00;

    private static final int WITHOUT_NEW_ACTIVITY = 0x01;

    /**
     * Arg values for PLY_SET_NEXT_MEDIA_RQST. The video state sends the literals 0, 1 and 2, which
     * equal these three constants.
     */
    public static final int CLEAN_NEXT_VIDEO = 0;

    public static final int NEW_NEXT_VIDEO_BY_CHANGE_PLAY_MODE = 1;

    public static final int NEW_NEXT_VIDEO = 2;

    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully built machine to every
     * thread.
     */
    private static volatile MediaCenterStateMachine instance = null;

    /**
     * One instance of each state. The constructor wires them into the tree, and they live as long
     * as the singleton.
     */
    private MediaCenterEnabledState mMediaCenterEnabledState;

    private MediaCenterIdleState mMediaCenterIdleState;

    private VideoPlayingState mVideoPlayingState;

    private VideoLaunchingState mVideoLaunchingState;

    private VideoPreparingState mVideoPreparingState;

    private VideoReleasingState mVideoReleasingState;

    private VideoBuyingState mVideoBuyingState;

    private VideoErrorState mVideoErrorState;

    private MusicPlayingState mMusicPlayingState;

    private MusicLaunchingState mMusicLaunchingState;

    private MusicPreparingState mMusicPreparingState;

    private MusicReleasingState mMusicReleasingState;

    private PicturePlayingState mPicturePlayingState;

    private PictureLaunchingState mPictureLaunchingState;

    private PicturePreparingState mPicturePreparingState;

    private PictureReleasingState mPictureReleasingState;

    private MirrorLaunchingState mMirrorLaunchingState;

    private MirrorPlayingState mMirrorPlayingState;

    private MirrorReleasingState mMirrorReleasingState;

    /**
     * Resource type of the current media, written only through setResourceType. It starts at 9, a
     * value that commandResourceTypeCheck also accepts from any command.
     */
    private int mCurResourceType = 9;

    /**
     * Player kind that owns mCurResourceType. It stays -1 until the first setResourceType, so the
     * first media never triggers onResourceChanged.
     */
    private int mCurPlayerType = -1;

    /**
     * Last position reported in PLY_GET_POSITION_RSPS; reset to 0 by resetPosAndDuration.
     */
    private int mCurrPos = 0;

    private int mDuration = 0;

    /**
     * Pending seek target; -1 means none. getCurrPos prefers it over mCurrPos while it is set.
     */
    private int mSeekPos = -1;

    /**
     * Minutes estimated by the position task from how fast the offline cache grows. It is
     * Integer.MAX_VALUE when the cache did not grow in the last 500 ms.
     */
    private int mOfflineCacheExpectMin = 0;

    /**
     * Cache length at the previous 500 ms sample. It is -1 only before the first sample, and
     * resetPosAndDuration leaves it alone.
     */
    private long mOfflineCacheLength = -1;

    /**
     * Timer and tasks are created by startPlayerTimer and cancelled by stopPlayerTimer. They run
     * on the Timer's own thread, not on the machine's handler thread.
     */
    private Timer mPlayerTimer;

    private TimerTask mGetPositionTask;

    private TimerTask mMonitorP2PTask;

    /**
     * Countdown for a timed video stop. It is null when no timed stop is running or while one is
     * paused.
     */
    private CountDownTimer mStopDelayTimer = null;

    /**
     * Whole seconds left on the timed stop, updated on each tick; -1 when none is pending. A
     * paused stop keeps this value so resumeStopVideoDelay can start a new timer from it.
     */
    private int mStopDelayCountDown = -1;

    /**
     * Picture path sent with the stop request when the timed stop finishes.
     */
    private String mStopPicPath;

    /**
     * Episodes left before the countdown stop, minus one; -1 when off. getRemainEpisode and the
     * callbacks add the one back.
     */
    private int mStopEpisodeCountDown = -1;

    private String mStopEpPicPath;

    /**
     * Session of the current video start. It is echoed in video callbacks, defaults to "-1" when a
     * start gives none, and is blanked when VideoPlayingState exits.
     */
    private String session = "-1";

    /**
     * Key of the current start request, attached to every callback sent to the controller; "" when
     * a start gives none.
     */
    private String key = "";

    /**
     * Both are filled by subtitle events from the player and are only read through the getters.
     */
    private String curSubtitle;

    private List<String> subtitleList;

    /**
     * Bit set of SpecialMode values, changed only through setSpecialMode.
     */
    private int specialMode = 0;

    /**
     * True when the app-remote choice came from an explicit user setting. It picks the "user"
     * rather than the "background" tag in SRC_APPREMOTE_EVENT.
     */
    private boolean isUserAppRemote = false;

    /**
     * Set when the volume or seek rule came from the user's own setting; either flag, or
     * isUserAppRemote, makes a blocked request report "user".
     */
    private boolean isUserVolForbid = false;

    private boolean isUserSeekForbid = false;

    /**
     * Channel to the player nodes; every player action in this class goes through its sendCmd.
     */
    private MediaService mMediaService;

    /**
     * Field initializers run in textual order, so mContext is set before audioBypassToast below
     * reads it.
     */
    private Context mContext = ContextUtil.getContext();

    /**
     * Built once, with 10000 as its duration argument, and reused. Volume handlers show it instead
     * of changing volume while AUDIOBYPASSMODE is on.
     */
    private LandeRelToast audioBypassToast = LandeRelToast.makeText(mContext,
            StringUtils.getString(R.string.audio_bypass_tip), 10000);

    /**
     * Shared bind window. Every ...Playing state hides it on enter, and SHOW_BIND_QRCODE shows or
     * hides it.
     */
    private BindWindow mBindWindow = BindWindow.getInstance();

    /**
     * Each mode is a distinct power of two from 1 to 1024, so any mix fits in the single int
     * specialMode.
     */
    public enum SpecialMode {
        EARPHONEMODE(0x01 << 0),

        AUDIOPLAYMODE(0x01 << 1),

        AUDIOBYPASSMODE(0x01 << 2),

        APPREMOTEMODE(0x01 << 3),

        SEEKFORBIDMODE(0x01 << 4),

        VOLFORBIDMODE(0x01 << 5),

        SPEEDUPMODE(0x01 << 6),

        LIVEVIDEOMODE(0x01 << 7),

        HOTELMODE(0x01 << 8),

        MIRRORMODE(0x01 << 9),

        SOUNDEFFECTMODE(0x01 << 10),;

        private final int value;

        SpecialMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Sets or clears one bit without touching the others. With specialMode 0: opening
     * APPREMOTEMODE (8) gives 8, opening SEEKFORBIDMODE (16) gives 24, and closing APPREMOTEMODE
     * then leaves 16. Clearing a bit that is not set changes nothing.
     */
    public void setSpecialMode(SpecialMode mode, boolean open) {
        if (open) {
            specialMode = specialMode | mode.getValue();
        } else {
            specialMode = specialMode & ~(mode.getValue());
        }
    }

    /**
     * True when the mode's bit is set. Message handlers call this to choose how a command is
     * treated.
     */
    public boolean isSpecialModeOn(SpecialMode mode) {
        return (specialMode & mode.getValue()) != 0;
    }

    /**
     * Starts from all six features and clears each one that an active mode rules out. The result
     * is the set of features that may be offered now.
     */
    public long getCurFeatureBitmap() {
        // An unsigned shift of all ones right by 58 leaves 0x3F, one bit for each constant from
        // EARPHONE_BITMAP to SOUNDEFFECT_BITMAP.
        long maskBitmap = 0xFFFFFFFFFFFFFFFFL;
        // keep the six feature bits
        maskBitmap = (maskBitmap >>> (64 - 6));

        // SET_VIDEO_SPEED is ignored in live mode, and speed-up is withdrawn from the features to
        // match.
        if (isSpecialModeOn(SpecialMode.LIVEVIDEOMODE)) {
            maskBitmap = maskBitmap & ~(SPEEDUP_BITMAP);
        }

        if (isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
            maskBitmap = maskBitmap & ~(AUDIOBYPASS_BITMAP | SOUNDEFFECT_BITMAP);
        }

        // Audio bypass withdraws earphone, speed-up and sound effect. The volume handlers also
        // only show the toast while it is on.
        if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
            maskBitmap = maskBitmap & ~(EARPHONE_BITMAP | SPEEDUP_BITMAP | SOUNDEFFECT_BITMAP);
        }

        if (isSpecialModeOn(SpecialMode.SPEEDUPMODE)) {
            maskBitmap = maskBitmap & ~(AUDIOBYPASS_BITMAP);
        }

        // Wi-Fi display is read live from WifiDisplayHelper rather than from a mode bit; it
        // withdraws earphone and picture capture.
        if (WifiDisplayHelper.isWifiDisplaying()) {
            maskBitmap = maskBitmap & ~(EARPHONE_BITMAP | PIC_CAPTURE_BITMAP);
        }

        // MirrorPlayingState sets this bit for the whole mirror session, so picture capture is
        // never offered while mirroring.
        if (isSpecialModeOn(SpecialMode.MIRRORMODE)) {
            maskBitmap = maskBitmap & ~(PIC_CAPTURE_BITMAP);
        }

        if (isSpecialModeOn(SpecialMode.SOUNDEFFECTMODE)) {
            maskBitmap = maskBitmap & ~(EARPHONE_BITMAP | AUDIOBYPASS_BITMAP);
        }

        // Example with only LIVEVIDEOMODE and EARPHONEMODE on: 0x3F minus SPEEDUP (0x04) is 0x3B.
        // Minus AUDIOBYPASS (0x02) and SOUNDEFFECT (0x20) that becomes 0x19, leaving earphone,
        // picture capture and stretch.
        return maskBitmap;
    }

    /**
     * Lazy singleton. The lock is taken only while instance is null, and the inner check stops two
     * racing threads from each building a machine.
     */
    public static MediaCenterStateMachine getInstance() {
        if (instance == null) {
            synchronized (MediaCenterStateMachine.class) {
                if (instance == null) {
                    instance = new MediaCenterStateMachine();
                }
            }
        }
        return instance;
    }

    /**
     * Builds helpers, states and the state tree, then connects the media service. All field
     * initializers, including the listener fields declared at the end of the class, have run after
     * super(TAG), so mCommandListener and mContentCallback are non-null when handed over. The
     * constructor does not call start().
     */
    private MediaCenterStateMachine() {
        super(TAG);

        // These helpers are initialized before the media service connects, so they exist before
        // any player event can be delivered.
        PluginUpdateHelper.getInstance().initialize();
        DLCacheControlHelper.getInstance().initialize();

        mMediaCenterEnabledState = new MediaCenterEnabledState();
        mMediaCenterIdleState = new MediaCenterIdleState();
        mVideoPlayingState = new VideoPlayingState();
        mVideoLaunchingState = new VideoLaunchingState();
        mVideoPreparingState = new VideoPreparingState();
        mVideoReleasingState = new VideoReleasingState();
        mVideoBuyingState = new VideoBuyingState();
        mVideoErrorState = new VideoErrorState();
        mMusicPlayingState = new MusicPlayingState();
        mMusicLaunchingState = new MusicLaunchingState();
        mMusicPreparingState = new MusicPreparingState();
        mMusicReleasingState = new MusicReleasingState();
        mPicturePlayingState = new PicturePlayingState();
        mPictureLaunchingState = new PictureLaunchingState();
        mPicturePreparingState = new PicturePreparingState();
        mPictureReleasingState = new PictureReleasingState();
        mMirrorLaunchingState = new MirrorLaunchingState();
        mMirrorPlayingState = new MirrorPlayingState();
        mMirrorReleasingState = new MirrorReleasingState();

        // The first addState has no parent, which makes the enabled state the root. The nesting
        // decides which enter and exit calls run. Moving from idle to a launching state enters the
        // ...Playing parent first (and ...Preparing, where one exists). Moving from a releasing
        // state to idle exits the ...Playing parent, which is where timers stop and modes are
        // cleared.
        addState(mMediaCenterEnabledState);
        addState(mMediaCenterIdleState, mMediaCenterEnabledState);
        addState(mVideoPlayingState, mMediaCenterEnabledState);
        addState(mVideoPreparingState, mVideoPlayingState);
        // Launching sits under preparing, so messages it does not handle reach VideoPreparingState
        // and then VideoPlayingState.
        addState(mVideoLaunchingState, mVideoPreparingState);
        addState(mVideoReleasingState, mVideoPlayingState);
        addState(mVideoBuyingState, mVideoPlayingState);
        addState(mVideoErrorState, mVideoPlayingState);
        addState(mMusicPlayingState, mMediaCenterEnabledState);
        addState(mMusicPreparingState, mMusicPlayingState);
        addState(mMusicReleasingState, mMusicPlayingState);
        addState(mMusicLaunchingState, mMusicPreparingState);
        addState(mPicturePlayingState, mMediaCenterEnabledState);
        addState(mPicturePreparingState, mPicturePlayingState);
        addState(mPictureLaunchingState, mPicturePreparingState);
        addState(mPictureReleasingState, mPicturePlayingState);
        addState(mMirrorPlayingState, mMediaCenterEnabledState);
        addState(mMirrorLaunchingState, mMirrorPlayingState);
        addState(mMirrorReleasingState, mMirrorPlayingState);
        // The machine begins in idle; because idle is the root's child, the root's enter runs
        // first.
        setInitialState(mMediaCenterIdleState);

        mMediaService = new MediaService(mContext, 161);
        // Both listeners are set before connect(), so the service has them as soon as it is
        // connected.
        mMediaService.setCommandListener(mCommandListener);
        mMediaService.setContentCallback(mContentCallback);
        mMediaService.connect();
    }

    /**
     * Records a new resource type and player kind. If the type differs from the current one and a
     * player has already been recorded, the old player and old type go to onResourceChanged first,
     * so the replaced source is notified. Example: video of type 6 playing, then music of type 0
     * starts. onResourceChanged(VIDEO_PLAYER, 6) closes both AirplayHandler channels, then the
     * fields become AUDIO_PLAYER and 0.
     */
    private void setResourceType(int playerType, int resourceType) {
        if (isResTypeDiffCurrent(resourceType)) {
            if (mCurPlayerType != -1) {
                Log.d(TAG, "resource has changed from " + mCurResourceType + " to " + resourceType);
                onResourceChanged(mCurPlayerType, mCurResourceType);
            }
        }

        this.mCurResourceType = resourceType;
        this.mCurPlayerType = playerType;
    }

    /**
     * Called from the PLY_RELEASE_EVNT callback with the releasing node and the current resource
     * type. It tells AirplayHandler (type 6) or QimoHandler (type 0) that the player closed. For
     * video, music and picture it sends the controller a callback with null info and state 3. It
     * then clears position, duration, seek and cache estimate.
     */
    public void onExit(int player, int resourceType, boolean forceClosePlayer) {
        Log.d(TAG, "on exit player type: " + MediaService.Node.nameOf(player));

        switch (player) {
            case MediaService.Node.PLY_VIDEO: {
                // For video, the AirplayHandler video channel is closed only on a forced close,
                // but onExitVideoPlayer runs for every type 6 exit.
                if (resourceType == 6) {
                    if (forceClosePlayer) {
                        AirplayHandler.getInstance().onCloseVideoChannel();
                    }
                    AirplayHandler.getInstance().onExitVideoPlayer();
                } else if (resourceType == 0) {
                    QimoHandler.getInstance().onStopDLNA();
                }
                QimoVideoCallbakInfo callbackInfo = new QimoVideoCallbakInfo();
                // The video callback carries both session and key; the music and picture callbacks
                // below carry only the key.
                callbackInfo.setVideoInfoAndState(null, 3).setSession(
                        session).setKey(key);
                LandeRelMediaController.getInstance().sendQimoVideoCallbackInfo(callbackInfo);
                break;
            }
            case MediaService.Node.PLY_MUSIC: {
                // The two tests are chained: a type 6 exit without a forced close does nothing,
                // and only type 0 reaches QimoHandler.onStoped.
                if (forceClosePlayer && resourceType == 6) {
                    AirplayHandler.getInstance().onCloseAudioChannel();
                } else if (resourceType == 0) {
                    QimoHandler.getInstance().onStoped();
                }
                QimoVideoCallbakInfo musicCallbackInfo = new QimoVideoCallbakInfo()
                        .setMusicInfoAndState(null, 3)
                        .setKey(key);
                LandeRelMediaController.getInstance().sendQimoVideoCallbackInfo(musicCallbackInfo);
                break;
            }
            case MediaService.Node.PLY_PICTURE: {
                if (resourceType == 6) {
                    AirplayHandler.getInstance().onExitPicturePlayer();
                } else if (resourceType == 0) {
                    QimoHandler.getInstance().onStopDLNA();
                }
                QimoVideoCallbakInfo PictureCallbackInfo = new QimoVideoCallbakInfo();
                PictureCallbackInfo.setPictureInfoAndState(null, 3)
                        .setKey(key);
                LandeRelMediaController.getInstance().sendQimoVideoCallbackInfo(PictureCallbackInfo);
                break;
            }
            // Mirror sends no callback, and AirplayHandler leaves mirror mode only on a forced
            // close.
            case MediaService.Node.PLY_MIRROR:
                if (forceClosePlayer) {
                    AirplayHandler.getInstance().exitMirrorMode();
                }
                break;
        }

        // Runs for every node, so getCurrPos and getDuration read 0 once any player has been
        // released.
        resetPosAndDuration();
    }

    /**
     * Notifies the source whose media is being replaced; it is called with the old player and old
     * type. Only VIDEO_PLAYER and AUDIO_PLAYER are handled, so replacing a picture or mirror
     * session sends nothing.
     */
    private void onResourceChanged(int player, int resourceType) {
        Log.d(TAG, MediaService.Node.nameOf(player + 177)
                + " player replaced " + resourceType + " resource");
        switch (player) {
            case VIDEO_PLAYER:
                // Type 6 closes both channels. Type 7 sends the controller a null-info, state 3
                // callback with the session and key. Other types do nothing.
                if (resourceType == 6) {
                    AirplayHandler.getInstance().onCloseVideoChannel();
                    AirplayHandler.getInstance().onCloseAudioChannel();
                } else if (resourceType == 7) {
                    QimoVideoCallbakInfo callbackInfo = new QimoVideoCallbakInfo();
                    callbackInfo.setVideoInfoAndState(null, 3)
                            .setSession(session).setKey(key);
                    LandeRelMediaController.getInstance().sendQimoVideoCallbackInfo(callbackInfo);
                }
                break;
            // For audio, type 6 closes only the audio channel and type 0 calls
            // QimoHandler.onStopQplay.
            case AUDIO_PLAYER:
                if (resourceType == 6) {
                    AirplayHandler.getInstance().onCloseAudioChannel();
                } else if (resourceType == 0) {
                    QimoHandler.getInstance().onStopQplay();
                }
                break;
        }
    }

    public int getResourceType() {
        return mCurResourceType;
    }

    /**
     * Equality test against the current type; setResourceType, commandResourceTypeCheck and the
     * video launch cases all rely on it.
     */
    private boolean isResTypeDiffCurrent(int newResourceType) {
        if (newResourceType == mCurResourceType) {
            return false;
        }
        return true;
    }

    /**
     * Returns the stored seek target while one exists, otherwise the last reported position. The
     * SEEK_PLAYER handlers of the root, video and music states clear the target, after which the
     * value follows the player's reports again.
     */
    public int getCurrPos() {
        int pos;

        if (mSeekPos != -1) {
            pos = mSeekPos;
        } else {
            pos = mCurrPos;
        }

        return pos;
    }

    private void setCurrPos(int currPos) {
        this.mCurrPos = currPos;
    }

    /**
     * Stores a seek target; getCurrPos reports it until a SEEK_PLAYER handler sets it back to -1.
     */
    public void setSeekPos(int pos) {
        mSeekPos = pos;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Also written from the position response, where a missing or non-numeric duration becomes
     * Integer.MAX_VALUE.
     */
    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    /**
     * Minutes estimated by the position task: 0 after a reset, Integer.MAX_VALUE when the offline
     * cache stopped growing.
     */
    public int getCacheRemain() {
        return mOfflineCacheExpectMin;
    }

    /**
     * Called when a ...Playing state is entered, when the timer stops, and from onExit.
     * mOfflineCacheLength keeps its last sample.
     */
    private void resetPosAndDuration() {
        mCurrPos = 0;
        mDuration = 0;
        mSeekPos = -1;
        mOfflineCacheExpectMin = 0;
    }

    /**
     * Name of the innermost current state, not of its ...Playing or root parents.
     */
    public String getCurStateName() {
        return getCurrentState().getName();
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Seconds left on a timed stop, or -1 when none is pending.
     */
    public int getStopDelayCountDown() {
        return mStopDelayCountDown;
    }

    public String getCurSubtitle() {
        return curSubtitle;
    }

    public List<String> getSubtitleList() {
        return subtitleList;
    }

    /**
     * Root state. It consumes commands that need no player, sets volume with no player, runs the
     * config refresh chains, and starts every player from idle. All other states sit under it, so
     * moving between them never exits or re-enters it.
     */
    private class MediaCenterEnabledState extends State {

        /**
         * Runs once when the machine starts. It schedules the P2P and HCDN config refreshes, mutes
         * AirplayHandler audio, and loads the app-remote and cloud-remote settings.
         */
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter EnabledState: "
                            + Msg.commandDesc(getCurrentMessage().what));

            // Removing first leaves only one pending refresh. The delay is a second count from
            // P2PUtils times 1000 ms.
            removeMessages(Msg.UPDATE_P2P_CONFIG);
            sendMessageDelayed(Msg.UPDATE_P2P_CONFIG,
                    P2PUtils.nextP2PConfigChangeCount() * 1000L);

            removeMessages(Msg.UPDATE_HCDN_CONFIG);
            sendMessageDelayed(Msg.UPDATE_HCDN_CONFIG,
                    P2PUtils.nextHCDNConfigChangeCount() * 1000L);
            // Audio stays muted here. MusicPlayingState and MirrorPlayingState unmute it on enter
            // and mute it again on exit.
            AirplayHandler.getInstance().onMuteAudio(true);
            // Reads the stored preferences into the app-remote, seek-forbid and volume-forbid
            // bits.
            updateAppMoteMode();
            CloudRemoteMode.updateConfig();
        }

        /**
         * Last handler in the chain. Returning false marks a message as unhandled by the whole
         * machine.
         */
        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "EnabledState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                // Video from idle. It clears timed stops, the episode countdown and the P2P
                // overheat state, boots the video node with arg 0, and waits in
                // VideoLaunchingState. Entering that state first enters VideoPlayingState and
                // VideoPreparingState, which starts the position timer.
                case Msg.LAUNCH_VIDEO_PLAYER:
                    updateCloudRemoteSource((MediaService.BootPlayerBundle) message.obj);
                    cleanDeferMessage();
                    resetStopVideoDelay();
                    resetStopEpisode();
                    resetP2POverHeatMonitor();
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_BOOT_RQST, 0, message.obj);
                    transitionTo(mVideoLaunchingState);
                    break;
                // Playback commands that mean nothing without a player are consumed here, so they
                // are dropped once they reach the root.
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.SET_SKIP_HEAD_AND_TAIL:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.SHOW_VOICE_COMMAND:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.UPDATE_MUSIC_INFO:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.STOP_MIRROR:
                case Msg.PAUSE_PLAYER:
                case Msg.RESUME_PLAYER:
                case Msg.SET_NEXT_MEDIA:
                case Msg.SET_DANMAKU:
                case Msg.TRAFFIC_PAUSE_PLAYER:
                case Msg.SET_PLAY_MODE:
                    break;
                // Pushes the P2P config to the video node and reschedules itself, forming a
                // repeating chain. resetUpdateP2PConfig breaks the chain by removing the pending
                // message.
                case Msg.UPDATE_P2P_CONFIG:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_CONFIG, 0, "p2p");
                    sendMessageDelayed(
                            Msg.UPDATE_P2P_CONFIG,
                            P2PUtils.nextP2PConfigChangeCount() * 1000L);
                    break;

                // Same chain for HCDN. VideoPlayingState swallows this message, so the chain
                // pauses during video, and its exit posts the message again.
                case Msg.UPDATE_HCDN_CONFIG:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_CONFIG, 0, "hcdn");
                    sendMessageDelayed(
                            Msg.UPDATE_HCDN_CONFIG,
                            P2PUtils.nextHCDNConfigChangeCount() * 1000L);
                    break;
                case Msg.UPDATE_WHITELIST:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_CONFIG, 0, "whitelist");
                    break;
                // With no player to tell, only the stored danmaku config is reset.
                case Msg.CHANGE_DANMAKU_CONFIG:
                    TheFinalDanmakuConfig.getInstance()
                            .resetFinalConfigToDanmuSP();
                    break;
                case Msg.UPDATE_NETWORK_TYPE:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_CONFIG, 0, "networkType");
                    break;
                // Music from idle: preload the video node, then MusicLaunchingState's enter sends
                // the music boot request.
                case Msg.LAUNCH_MUSIC_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PRELOAD_RQST, 0, null);
                    transitionTo(mMusicLaunchingState);
                    break;
                // Deferred so that the state entered next gets to handle them.
                case Msg.UPDATE_QPLAY_LYRIC:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                case Msg.LAUNCH_PICTURE_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PRELOAD_RQST, 0, null);
                    transitionTo(mPictureLaunchingState);
                    break;
                // Mirror from idle. It preloads the video node, boots the mirror node and passes
                // it the source from arg1. It records resource type 7 for source 2 and 6 for any
                // other source, then waits in MirrorLaunchingState.
                case Msg.START_MIRROR: {
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PRELOAD_RQST, 0, null);
                    int source = message.arg1;
                    mMediaService.sendCmd(MediaService.Node.PLY_MIRROR, MediaService.Cmd.PLY_BOOT_RQST, 0, null);
                    mMediaService.sendCmd(MediaService.Node.PLY_MIRROR, MediaService.Cmd.PLY_SET_MEDIA_RQST, source, null);
                    if (source == 2) {
                        setResourceType(MIRROR_PLAYER, 7);
                    } else {
                        setResourceType(MIRROR_PLAYER, 6);
                    }
                    transitionTo(mMirrorLaunchingState);
                    break;
                }
                // No player to seek, so only the stored target is dropped.
                case Msg.SEEK_PLAYER:
                    mSeekPos = -1;
                    break;
                // A general stop with no player still ends an active Wi-Fi display.
                case Msg.STOP_PLAYER:
                    if (WifiDisplayHelper.isWifiDisplaying()) {
                        WifiDisplayHelper.disconnectWifiDisplay();
                    }
                    break;
                // Here only commands whose source type is neither 6 nor 0 set the volume, and
                // earphone mode blocks it. On success the controller's getQimoVideoCallbackInfo is
                // called.
                case Msg.SET_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && isQimoCommand(message.arg2)) {
                        if (CommonUtil.setCurrentVolume(message.arg1, false)) {
                            LandeRelMediaController.getInstance()
                                    .getQimoVideoCallbackInfo();
                        }
                    }
                    break;
                // Adjust, mute and unmute skip the source test but are still blocked by earphone
                // mode.
                case Msg.ADJUST_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.adjustCurrentVolume(message.arg1, true)) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.MUTE_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.setVolumeMute()) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.UNMUTE_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.setVolumeUnmute(true)) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                // Max, min and unmax ignore both the source and earphone mode.
                case Msg.MAX_VOLUMN:
                    if (CommonUtil.setVolumeMax()) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.MIN_VOLUMN:
                    if (CommonUtil.setVolumeMin()) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.UNMAX_VOLUMN:
                    if (CommonUtil.setVolumeUnMax()) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                // Player configuration commands take effect in any state that passes them up to
                // the root.
                case Msg.USE_TVGUOPLAYER:
                    SimplePlayer.configLandeRelPlugin((String) message.obj);
                    break;
                case Msg.USE_QYCOMPATPLAYER:
                    SimplePlayer.configQYCompatMode(message.arg1 == 1);
                    break;
                // arg1 1 shows the bind window; any other value hides it.
                case Msg.SHOW_BIND_QRCODE:
                    if (message.arg1 == 1) {
                        mBindWindow.show();
                    } else {
                        mBindWindow.dismiss();
                    }
                    break;
                default:
                    retValue = false;
                    break;
            }

            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT EnabledState");
        }
    }

    /**
     * Idle between sessions. Plugin downloads and memory checks run here: enter turns them on
     * after a short delay and exit turns them off. VideoErrorState is the other state that
     * re-enables downloads.
     */
    private class MediaCenterIdleState extends State {
        /**
         * Milliseconds between entering idle and enabling plugin downloads.
         */
        private static final int DOWNLOAD_DELAY = 1000;

        /**
         * Lifts the speed limit (-1) on all four plugin controllers, enables their downloads, and
         * tells DLCacheControlHelper the machine is idle. Posted on the machine's own handler.
         */
        private Runnable mEnableDownlaodRunnable = new Runnable() {
            @Override
            public void run() {
                PluginUpdateHelper.getInstance().getLandeRelPluginController()
                        .setSpeedLimit(-1);
                PluginUpdateHelper.getInstance().getQiyiPluginController()
                        .setSpeedLimit(-1);
                PluginUpdateHelper.getInstance().getPSPPluginController()
                        .setSpeedLimit(-1);
                PluginUpdateHelper.getInstance().getWebPluginController()
                        .setSpeedLimit(-1);

                PluginUpdateHelper.getInstance().getLandeRelPluginController()
                        .enableDownload();
                PluginUpdateHelper.getInstance().getQiyiPluginController()
                        .enableDownload();
                PluginUpdateHelper.getInstance().getPSPPluginController()
                        .enableDownload();
                PluginUpdateHelper.getInstance().getWebPluginController()
                        .enableDownload();
                DLCacheControlHelper.getInstance().onMediaCenterStateToIdle(
                        true);
            }
        };

        /**
         * Built inside the outer constructor after super(TAG), so getHandler() already returns the
         * machine's handler, whose looper goes to MemoryCheckHelper.
         */
        public MediaCenterIdleState() {
            MemoryCheckHelper.getInstance().setLooper(getHandler().getLooper());
        }

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter IdleState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            PluginUpdateHelper.getInstance().setAllowRestart(true);
            // Removing before posting keeps at most one pending enable.
            getHandler().removeCallbacks(mEnableDownlaodRunnable);
            getHandler().postDelayed(mEnableDownlaodRunnable, DOWNLOAD_DELAY);
            MemoryCheckHelper.getInstance().enable();
            LandeRelPushServiceController.getInstance().setIdleStateFromPlaying();
        }

        /**
         * Messages not listed here fall through to the root state.
         */
        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "IdleState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                case Msg.CHANGE_DANMAKU_CONFIG:
                    TheFinalDanmakuConfig.getInstance()
                            .resetFinalConfigToDanmuSP();
                    break;
                // Preprocesses the media on the machine's thread and asks the video node to
                // preload with arg 1. The HTML-API lookup inside blocks until its thread finishes.
                case Msg.PRELOAD_VIDEO_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PRELOAD_RQST, 1,
                            preprocessMediaInfo((MediaInfo) message.obj));
                    break;
                // Handled here instead of the root so it can also enable the plugin download when
                // the payload is the string "true".
                case Msg.USE_TVGUOPLAYER:
                    SimplePlayer.configLandeRelPlugin((String) message.obj);
                    if ("true".equals(message.obj)) {
                        PluginUpdateHelper.getInstance().getLandeRelPluginController().enableDownload();
                    }
                    break;
                // No player is up, so the capture runs directly after storing the session string
                // from the payload.
                case Msg.CAPTURE_SCREEN:
                    ScreenshotCapturer.getSingleton().updateSession(message.obj.toString());
                    ScreenshotCapturer.getSingleton().capture();
                    break;
                default:
                    retValue = false;
                    break;
            }

            return retValue;
        }

        /**
         * Cancels the pending enable, disables every plugin download and memory checks, and tells
         * the push service and cache helper that playback has begun.
         */
        @Override
        public void exit() {
            Log.d(TAG, "EXIT IdleState");
            PluginUpdateHelper.getInstance().setAllowRestart(false);
            getHandler().removeCallbacks(mEnableDownlaodRunnable);
            PluginUpdateHelper.getInstance().getLandeRelPluginController()
                    .disableDownload();
            PluginUpdateHelper.getInstance().getQiyiPluginController()
                    .disableDownload();
            PluginUpdateHelper.getInstance().getPSPPluginController()
                    .disableDownload();
            PluginUpdateHelper.getInstance().getWebPluginController()
                  .disableDownload();
            MemoryCheckHelper.getInstance().disable();
            LandeRelPushServiceController.getInstance().setPlayingState();
            DLCacheControlHelper.getInstance().onMediaCenterStateToIdle(false);
        }
    }

    /**
     * Parent of all video states. enter runs when a session starts from idle and exit when it
     * returns there. The position timer and the cleared mode bits therefore cover the whole
     * session, including launch, prepare, buying, error and release.
     */
    private class VideoPlayingState extends State {

        /**
         * Starts the 500 ms position polling and hides the bind window; the reset gives the new
         * session zeroed progress.
         */
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter VideoPlayingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            resetPosAndDuration();
            startPlayerTimer();
            mBindWindow.dismiss();
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "VideoPlayingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;
            // Cloud remote may forbid a command. When it does and app-remote mode is off, the
            // command is not run: the video node gets SRC_CLOUDREMOTE_EVENT with the cloud source,
            // what, arg1 and the reason. retValue stays true, so no parent sees the message.
            CloudRemoteMode.RemoteResult res = CloudRemoteMode
                    .isForbidden(message);
            if (res.isForbidden && !isSpecialModeOn(SpecialMode.APPREMOTEMODE)) {
                mMediaService.sendCmd(
                        MediaService.Node.PLY_VIDEO,
                        MediaService.Cmd.SRC_CLOUDREMOTE_EVENT,
                        0,
                        new Object[] { CloudRemoteMode.getSource(),
                                message.what,
                                message.arg1, res.message });
            } else {
                switch (message.what) {
                    // A new video while one plays: the player is already booted, so it is asked
                    // with arg 1 and the machine goes straight to VideoPreparingState, skipping
                    // launching.
                    case Msg.LAUNCH_VIDEO_PLAYER:
                        updateCloudRemoteSource((MediaService.BootPlayerBundle) message.obj);
                        cleanDeferMessage();
                        resetStopVideoDelay();
                        resetStopEpisode();
                        resetP2POverHeatMonitor();
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_BOOT_RQST, 1, message.obj);
                        resetPosAndDuration();
                        mBindWindow.dismiss();
                        transitionTo(mVideoPreparingState);
                        break;
                    // Player pause and resume events freeze and restart the timed stop, so paused
                    // time does not count toward it.
                    case Msg.VIDEO_PLAYER_PAUSED:
                        pauseStopVideoDelay();
                        break;
                    case Msg.VIDEO_PLAYER_RESUMED:
                        mBindWindow.dismiss();
                        resumeStopVideoDelay();
                        break;
                    // Stop flow. In app-remote mode, a stop whose source type (arg1) is 6 or 0
                    // does not stop; the player gets an event tagged "user" or "background".
                    // Otherwise, if the type fits the current media, the video is stopped and
                    // finished, and the machine waits in VideoReleasingState for
                    // VIDEO_PLAYER_RELEASED.
                    case Msg.STOP_VIDEO_PLAYER:
                    case Msg.STOP_PLAYER:
                        PingbackManager.getInstance().sendStopCommandPingback(message.arg1,
                                isSpecialModeOn(SpecialMode.APPREMOTEMODE),
                                PingbackUtils.getNetworkStatus());

                        if (isSpecialModeOn(SpecialMode.APPREMOTEMODE)
                                && !isQimoCommand(message.arg1)) {
                            if (isUserAppRemote) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"stop", "user"});
                            } else {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"stop", "background"});
                            }
                        } else if (commandResourceTypeCheck(message.arg1)) {
                            // A source type of 9 also closes both AirplayHandler channels before
                            // the stop.
                            if (message.arg1 == 9) {
                                AirplayHandler.getInstance().onCloseVideoChannel();
                                AirplayHandler.getInstance().onCloseAudioChannel();
                            }
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_STOP_RQST, 0, message.obj);
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_FINISH_RQST, 0, message.obj);
                            // Both countdowns are cleared before leaving, so neither can fire
                            // against a later media.
                            resetStopVideoDelay();
                            resetStopEpisode();
                            transitionTo(mVideoReleasingState);
                        }
                        break;
                    // The player stopped on its own: same cleanup, then wait for its release.
                    case Msg.VIDEO_PLAYER_STOPED:
                        resetStopVideoDelay();
                        resetStopEpisode();
                        transitionTo(mVideoReleasingState);
                        break;
                    case Msg.CHANGE_RESOLUTION:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_RESOLUTION_RQST, message.arg1, message.obj);
                        break;
                    case Msg.SET_SKIP_HEAD_AND_TAIL:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SKIP_HEAD_AND_TAIL_RQST, message.arg1, message.obj);
                        break;
                    // Switches to buying and defers this message, so VideoBuyingState receives the
                    // same payload and starts the purchase check.
                    case Msg.VIDEO_PLAYING_BUYING:
                        resetStopVideoDelay();
                        resetStopEpisode();
                        transitionTo(mVideoBuyingState);
                        deferMessage(message);
                        break;
                    case Msg.PLAY_NEXT_VIDEO:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PLAY_NEXT_MEDIA_RQST, 0, null);
                        break;
                    case Msg.SET_VIDEO_DELAY:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_VIDEO_DELAY_RQST, message.arg1, null);
                        break;
                    // obj is a String array. If [0] is "delay" this is a timed stop with the
                    // picture path in [1]; any other value starts an episode countdown of arg2
                    // episodes.
                    case Msg.STOP_VIDEO_PLAYER_DELAY: {
                        String[] extras = (String[]) message.obj;
                        if ("delay".equals(extras[0])) {
                            resetStopVideoDelay();
                            // arg2 is the delay in milliseconds. The running timer is always
                            // cancelled first, so a negative delay only cancels.
                            long delay = message.arg2;
                                if (delay >= 0) {
                                    mStopPicPath = extras[1];
                                    // Ticks once a second. onTick casts before dividing, so 29600
                                    // ms left gives 29 seconds. onFinish asks the video node to
                                    // stop with the stored picture path and marks the countdown
                                    // off.
                                    mStopDelayTimer = new CountDownTimer(delay, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            mStopDelayCountDown = (int) millisUntilFinished / 1000;
                                        }

                                        @Override
                                        public void onFinish() {
                                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_STOP_RQST, 0, mStopPicPath);
                                            mStopDelayCountDown = -1;
                                        }
                                    }.start();
                                }
                        } else {
                            // Example: arg2 3 stores 2, sends countdown 2 with the picture path,
                            // and reports 3 episodes left; each VIDEO_PLAYER_PREPARED then lowers
                            // the count. arg2 0 or less stores a negative value, which clears the
                            // countdown and sends -1.
                            mStopEpisodeCountDown = (message.arg2) - 1;
                            mStopEpPicPath = extras[1];
                            if (mStopEpisodeCountDown >= 0) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_COUNTDOWN_RQST, mStopEpisodeCountDown, mStopEpPicPath);
                            } else if (mStopEpisodeCountDown < 0) {
                                resetStopEpisode();
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_COUNTDOWN_RQST, -1, null);
                            }
                            // Reuses the current callback info, sets the remaining episode count,
                            // and sends it again.
                            QimoVideoCallbakInfo qimoVideoCallback = LandeRelMediaController
                                    .getInstance().getCurrentQimoVideoCallbackInfo();
                            qimoVideoCallback.setRemainEpisode(mStopEpisodeCountDown + 1);
                            LandeRelMediaController
                                .getInstance()
                                .sendQimoVideoCallbackInfo(qimoVideoCallback);
                        }
                        break;
                    }
                    // Keeps the P2P refresh chain going while a video plays.
                    case Msg.UPDATE_P2P_CONFIG:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_CONFIG, 0, "p2p");
                        sendMessageDelayed(Msg.UPDATE_P2P_CONFIG,
                                P2PUtils.nextP2PConfigChangeCount() * 1000L);
                        break;
                    case Msg.EARPHONE_EVENT:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_EARPHONE_EVENT, 0, message.obj);
                        break;
                    case Msg.LOAD_SUBTITLE:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_LOAD_SUBTITLE_RQST, 0, message.obj);
                        break;
                    case Msg.ADJUST_SUBTITLE:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_ADJUST_SUBTITLE_RQST, message.arg1, message.obj);
                        break;
                    // Swallowed, which halts the HCDN chain until this state's exit posts the
                    // message again.
                    case Msg.UPDATE_HCDN_CONFIG:
                        break;
                    case Msg.CHANGE_STREAM:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_STREAM_RQST, message.arg1, message.obj);
                        break;
                    case Msg.SET_STREAM_CANDIDATE:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_STREAM_CANDIDATES_RQST, message.arg1, message.obj);
                        break;
                    // The player UI was hidden, so the screen is captured now.
                    case Msg.VIDEO_PLAYER_UI_HIDED:
                        ScreenshotCapturer.getSingleton().capture();
                        break;
                    // On a player error, countdowns are cleared and the error state takes over.
                    // Messages the error state does not handle still reach this state.
                    case Msg.VIDEO_PLAYER_ERROR:
                        resetStopVideoDelay();
                        resetStopEpisode();
                        transitionTo(mVideoErrorState);
                        break;
                    case Msg.SHOW_VOICE_COMMAND:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_VOICECONTROL_EVENT, 0, message.obj);
                        break;
                    // Ignored in live mode. A speed of 1.0 clears SPEEDUPMODE and any other speed
                    // sets it, which changes getCurFeatureBitmap.
                    case Msg.SET_VIDEO_SPEED:
                        if (!isSpecialModeOn(SpecialMode.LIVEVIDEOMODE)) {
                            float videoSpeed = (Float) message.obj;
                            if (videoSpeed == 1.0) {
                                setSpecialMode(SpecialMode.SPEEDUPMODE, false);
                            } else {
                                setSpecialMode(SpecialMode.SPEEDUPMODE, true);
                            }
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_SPEED_RQST, 0, message.obj);
                        }
                        break;
                    // With a video player up, the danmaku config goes to the video node.
                    case Msg.CHANGE_DANMAKU_CONFIG:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_DANMAKU_CONFIG, 0, message.obj);
                        break;
                    case Msg.PLAY_LAST_VIDEO:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PLAY_LAST_MEDIA_RQST, 0, null);
                        break;
                    case Msg.CHANGE_AUDIO_TRACK:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_AUDIOTRACK_RQST, message.arg1, message.obj);
                        break;
                    case Msg.SET_DOLBY:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_DOLBY, message.arg1, message.obj);
                        break;
                    case Msg.SET_STRETCH_MODE:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_STRETCH_MODE, message.arg1, message.obj);
                        break;
                    case Msg.CHANGE_WATCH_TA:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_WATCH_TA, message.arg1, message.obj);
                        break;
                    // Music replaces video. If the music's type (arg1) differs, the old video
                    // source is notified first. The video is then stopped and finished with 178 as
                    // arg, the message is deferred, and the machine waits in VideoReleasingState.
                    // That state defers it again until release reaches idle, where the root
                    // handles the launch.
                    case Msg.LAUNCH_MUSIC_PLAYER:
                        if (isResTypeDiffCurrent(message.arg1)) {
                            onResourceChanged(VIDEO_PLAYER, mCurResourceType);
                        }
                        // fall through
                    case Msg.START_MUSIC_PLAYER:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_STOP_RQST, 178, null);
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_FINISH_RQST, 178, null);
                        deferMessage(message);
                        transitionTo(mVideoReleasingState);
                        break;
                    // Same flow for pictures, with 179 as arg.
                    case Msg.LAUNCH_PICTURE_PLAYER:
                        if (isResTypeDiffCurrent(message.arg1)) {
                            onResourceChanged(VIDEO_PLAYER, mCurResourceType);
                        }
                        // fall through
                    case Msg.START_PICTURE_PLAYER:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_STOP_RQST, 179, null);
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_FINISH_RQST, 179, null);
                        deferMessage(message);
                        transitionTo(mVideoReleasingState);
                        break;
                    // Picture and mirror content can arrive before its player is up; deferring
                    // keeps it for the next state.
                    case Msg.STORE_PICTURE_CACHE:
                    case Msg.SHOW_PICTURE:
                    case Msg.CHANGE_MIRROR_RESOLUTION:
                        deferMessage(message);
                        break;
                    // Mirror replaces the video with the same stop, finish, defer and release
                    // steps, using 180 as arg.
                    case Msg.START_MIRROR:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_STOP_RQST, 180, null);
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_FINISH_RQST, 180, null);
                        deferMessage(message);
                        transitionTo(mVideoReleasingState);
                        break;
                    // Pause sends a pingback, then follows the same app-remote rule as stop.
                    // Otherwise it pauses the player if the type fits and tells QimoHandler when
                    // the current type is 0.
                    case Msg.PAUSE_PLAYER:
                        PingbackManager.getInstance().sendPauseCommandPingback(message.arg1,
                                isSpecialModeOn(SpecialMode.APPREMOTEMODE),
                                PingbackUtils.getNetworkStatus());
                        if (isSpecialModeOn(SpecialMode.APPREMOTEMODE)
                                && !isQimoCommand(message.arg1)) {
                            if (isUserAppRemote) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"pause", "user"});
                                } else {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"pause", "background"});
                            }
                        } else if (commandResourceTypeCheck(message.arg1)) {
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PAUSE_RQST, 0, message.obj);
                            if (mCurResourceType == 0) {
                                QimoHandler.getInstance().onPaused();
                            }
                        }
                        break;
                    // Resume mirrors pause: the same pingback, app-remote rule and type check,
                    // then QimoHandler.onPlaying for type 0.
                    case Msg.RESUME_PLAYER:
                        PingbackManager.getInstance().sendResumeCommandPingback(message.arg1,
                                isSpecialModeOn(SpecialMode.APPREMOTEMODE),
                                PingbackUtils.getNetworkStatus());
                        if (isSpecialModeOn(SpecialMode.APPREMOTEMODE)
                                && !isQimoCommand(message.arg1)) {
                            if (isUserAppRemote) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"resume", "user"});
                            } else {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"resume", "background"});
                            }
                        } else if (commandResourceTypeCheck(message.arg1)) {
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_RESUME_RQST, 0, message.obj);
                            if (mCurResourceType == 0) {
                                QimoHandler.getInstance().onPlaying();
                            }
                        }
                        break;
                    // The stored target is dropped first. Seek has its own forbid bit, and the
                    // "user" tag applies when either the seek or the app-remote setting came from
                    // the user. A permitted seek asks for the position at once, so getCurrPos
                    // updates before the next timer tick.
                    case Msg.SEEK_PLAYER:
                        mSeekPos = -1;
                        if (isSpecialModeOn(SpecialMode.SEEKFORBIDMODE)
                                && !isQimoCommand(message.arg2)) {
                            if (isUserSeekForbid || isUserAppRemote) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"seek", "user"});
                            } else {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                        0, new Object[] {"seek", "background"});
                            }
                        } else if (commandResourceTypeCheck(message.arg2)) {
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SEEK_RQST, message.arg1, message.obj);
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_GET_POSITION_RQST, 0, null);
                            if (mCurResourceType == 0) {
                                QimoHandler.getInstance().onPlaying();
                            }
                        }
                        break;
                    // Volume checks run in order. The source type must fit the media. The
                    // volume-forbid bit turns requests from types 6 and 0 into an event. Audio
                    // bypass shows the toast. Earphone mode hands the request to the player. Only
                    // then is the system volume set.
                    case Msg.SET_VOLUMN:
                        if (commandResourceTypeCheck(message.arg2)) {
                            if (isSpecialModeOn(SpecialMode.VOLFORBIDMODE) && !isQimoCommand(message.arg2)) {
                                if (isUserVolForbid || isUserAppRemote) {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "user"});
                                } else {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "background"});
                                }
                            } else if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_EARPHONE_EVENT,
                                        0, new Object[] {"setVolume"});
                            } else if (CommonUtil.setCurrentVolume(message.arg1, false)) {
                                LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.ADJUST_VOLUMN:
                        if (commandResourceTypeCheck(message.arg2)) {
                            if (isSpecialModeOn(SpecialMode.VOLFORBIDMODE) && !isQimoCommand(message.arg2)) {
                                if (isUserVolForbid || isUserAppRemote) {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "user"});
                                } else {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "background"});
                                }
                            } else if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_EARPHONE_EVENT,
                                        0, new Object[] {"setVolume"});
                            } else {
                                // Adjust also notifies PromotionUIMessager with the step, whether
                                // or not the volume changed.
                                if (CommonUtil.adjustCurrentVolume(message.arg1, false)) {
                                    LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                                }
                                PromotionUIMessager.notify("volume_adjust", Integer.valueOf(message.arg1));
                            }
                        }
                        break;
                    case Msg.MUTE_VOLUMN:
                        if (commandResourceTypeCheck(message.arg1)) {
                            if (isSpecialModeOn(SpecialMode.VOLFORBIDMODE) && !isQimoCommand(message.arg1)) {
                                if (isUserVolForbid || isUserAppRemote) {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "user"});
                                } else {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "background"});
                                }
                            } else if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_EARPHONE_EVENT,
                                        0, new Object[] {"setVolume"});
                            } else if (CommonUtil.setVolumeMute()) {
                                LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.UNMUTE_VOLUMN:
                        if (commandResourceTypeCheck(message.arg1)) {
                            if (isSpecialModeOn(SpecialMode.VOLFORBIDMODE) && !isQimoCommand(message.arg1)) {
                                if (isUserVolForbid || isUserAppRemote) {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "user"});
                                } else {
                                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_APPREMOTE_EVENT,
                                            0, new Object[] {"setVolume", "background"});
                                }
                            } else if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.SRC_EARPHONE_EVENT,
                                        0, new Object[] {"setVolume"});
                            } else if (CommonUtil.setVolumeUnmute(false)) {
                                LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    // The player moved to the next media. The overheat state is reset,
                    // MediaManager is told, and the machine goes back to preparing until
                    // VIDEO_PLAYER_PREPARED. VideoPlayingState stays entered, so the timer keeps
                    // running.
                    case Msg.PLAYER_CONTINUED:
                        resetP2POverHeatMonitor();
                        MediaManager.getInstance().onVideoContinued();
                        transitionTo(mVideoPreparingState);
                        break;
                    // Only arg2 0 is handled. An empty list keeps the queue, changes the play
                    // mode, and sends 0. A list whose first item fits the current type replaces
                    // the queue and sends 2. A list that fails the type check is ignored.
                    case Msg.SET_NEXT_MEDIA:
                        if (message.arg2 == 0) {
                            MediaManager.MediaListClip clip = (MediaManager.MediaListClip) message.obj;
                            List<MediaInfo> mediaInfoList = clip.list;
                            if (mediaInfoList.size() == 0) {
                                MediaManager.getInstance().setPlayMode(message.arg1);
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_NEXT_MEDIA_RQST, 0, null);
                            } else if (commandResourceTypeCheck(mediaInfoList.get(0).resourceType)) {
                                MediaManager.getInstance().reset().pushList(clip);
                                MediaManager.getInstance().setPlayMode(message.arg1);
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_NEXT_MEDIA_RQST, 2, null);
                            }
                        }
                        break;
                    case Msg.SET_DANMAKU:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_DANMAKU, 0, message.obj);
                        break;
                    // During video, screenshots go through the player node; CAPTURE_SCREEN_FINISH
                    // ends them.
                    case Msg.CAPTURE_SCREEN:
                        ScreenshotCapturer.getSingleton().updateSession(message.obj.toString());
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SCREENSHOT_START_RQST, 0, null);
                        break;
                    case Msg.CAPTURE_SCREEN_FINISH:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SCREENSHOT_END_RQST, 0, 0);
                        break;
                    // A traffic pause skips the app-remote and type checks, and it also stops
                    // every plugin download.
                    case Msg.TRAFFIC_PAUSE_PLAYER:
                        PingbackManager.getInstance().sendPauseCommandPingback(message.arg1,
                                isSpecialModeOn(SpecialMode.APPREMOTEMODE),
                                PingbackUtils.getNetworkStatus());
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PAUSE_RQST, 0, message.obj);
                        if (mCurResourceType == 0) {
                            QimoHandler.getInstance().onPaused();
                        }
                        PluginUpdateHelper.getInstance().getQiyiPluginController().disableDownload();
                        PluginUpdateHelper.getInstance().getLandeRelPluginController().disableDownload();
                        PluginUpdateHelper.getInstance().getPSPPluginController().disableDownload();
                        PluginUpdateHelper.getInstance().getWebPluginController().disableDownload();
                        break;
                    // Showing the bind window pauses the video, and hiding it resumes playback.
                    case Msg.SHOW_BIND_QRCODE:
                        if (message.arg1 == 1) {
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_PAUSE_RQST, 0, message.obj);
                            mBindWindow.show();
                        } else {
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_RESUME_RQST, 0, message.obj);
                            mBindWindow.dismiss();
                        }
                        break;
                    // Sends 1 with the new mode as payload so the player recomputes its next
                    // media.
                    case Msg.SET_PLAY_MODE:
                        MediaManager.getInstance().setPlayMode(message.arg1);
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_SET_NEXT_MEDIA_RQST, 1, message.arg1);
                        break;
                    default:
                        retValue = false;
                        break;
                }
            }
            return retValue;
        }

        /**
         * Leaving video for idle: stop polling, clear the queue and the speed, bypass and live
         * bits, restart the HCDN chain, and blank the session.
         */
        @Override
        public void exit() {
            Log.d(TAG, "EXIT VideoPlayingState");
            stopPlayerTimer();
            MediaManager.getInstance().reset();
            setSpecialMode(SpecialMode.AUDIOBYPASSMODE, false);
            setSpecialMode(SpecialMode.SPEEDUPMODE, false);
            setSpecialMode(SpecialMode.LIVEVIDEOMODE, false);
            removeMessages(Msg.UPDATE_HCDN_CONFIG);
            sendMessageDelayed(Msg.UPDATE_HCDN_CONFIG,
                    P2PUtils.nextHCDNConfigChangeCount() * 1000L);
            session = "";
        }
    }

    /**
     * Waits for the video node to report launch. Start, stop and cross-player commands are
     * deferred so they run once the player is up; anything else passes to VideoPreparingState and
     * VideoPlayingState.
     */
    private class VideoLaunchingState extends State {

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter VideoLaunchingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "VideoLaunchingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.SET_STREAM_CANDIDATE:
                case Msg.SHOW_VOICE_COMMAND:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.STOP_PLAYER:
                case Msg.CAPTURE_SCREEN:
                case Msg.TRAFFIC_PAUSE_PLAYER:
                    deferMessage(message);
                    break;
                // Moves to the preparing parent. Only launching is exited, and the deferred
                // START_VIDEO_PLAYER is handled there.
                case Msg.VIDEO_PLAYER_LAUNCHED:
                    transitionTo(mVideoPreparingState);
                    break;
                // Before launch, danmaku config is sent with the _DIR command rather than the one
                // used once a player is up.
                case Msg.CHANGE_DANMAKU_CONFIG:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_DANMAKU_CONFIG_DIR, 0, message.obj);
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT VideoLaunchingState");
        }
    }

    /**
     * Handles the start request and waits for VIDEO_PLAYER_PREPARED. Commands the player cannot
     * take yet are deferred, some are dropped, and volume is handled here; unlisted messages go to
     * VideoPlayingState.
     */
    private class VideoPreparingState extends State {

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter VideoPreparingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "VideoPreparingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;
            CloudRemoteMode.RemoteResult res = CloudRemoteMode
                    .isForbidden(message);
            if (res.isForbidden && !isSpecialModeOn(SpecialMode.APPREMOTEMODE)) {
                mMediaService.sendCmd(
                        MediaService.Node.PLY_VIDEO,
                        MediaService.Cmd.SRC_CLOUDREMOTE_EVENT,
                        0,
                        new Object[] { CloudRemoteMode.getSource(),
                                message.what,
                                message.arg1, res.message });
            } else {
                switch (message.what) {
                    // Session and key come from the message data and default to "-1" and "". The
                    // clip needs at least one item: the first entry sets the resource type and
                    // supplies the session passed as arg, and get(0) throws on an empty list.
                    case Msg.START_VIDEO_PLAYER: {
                            String startSession = (String) message
                                    .getData().get("session");
                            if (startSession != null) {
                                session = startSession;
                            } else {
                                session = "-1";
                            }
                            String startKey = (String) message.getData()
                                    .get("key");
                            if (startKey != null) {
                                key = startKey;
                            } else {
                                key = "";
                            }
                            boolean isBuyStart = message.getData()
                                    .getBoolean("isBuyStart", false);
                            MediaManager.MediaListClip clip = (MediaManager.MediaListClip) message.obj;
                            List<MediaInfo> mediaInfoList = clip.list;
                            MediaManager.getInstance().reset()
                                    .pushList(clip);

                            // Records the new type, notifying the replaced source first. This must
                            // run before the QimoHandler check below, which reads the new type.
                            setResourceType(VIDEO_PLAYER,
                                    mediaInfoList.get(0).resourceType);
                            mMediaService.sendCmd(
                                    MediaService.Node.PLY_VIDEO,
                                    MediaService.Cmd.PLY_START_RQST,
                                    mediaInfoList.get(0).session,
                                    isBuyStart);
                            if (0 == mCurResourceType)
                                QimoHandler.getInstance().onPlaying();
                            // Each start begins with speed-up and live mode off; a later
                            // PLY_PLAY_RATE_ENABLE_EVNT may set live mode again.
                            setSpecialMode(SpecialMode.SPEEDUPMODE,
                                    false);
                            setSpecialMode(SpecialMode.LIVEVIDEOMODE,
                                    false);
                        }
                        break;
                    // Counts one episode per prepared media. Example: 2 becomes 1 (2 left); 1
                    // becomes 0 and the final countdown is sent with the picture path (1 left); 0
                    // becomes -1 (0 left).
                    case Msg.VIDEO_PLAYER_PREPARED: {
                            if (mStopEpisodeCountDown > 0) {
                                mStopEpisodeCountDown--;
                            } else {
                                mStopEpisodeCountDown = -1;
                            }
                            if (mStopEpisodeCountDown == 0) {
                                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_COUNTDOWN_RQST, 0, mStopEpPicPath);
                            }
                            QimoVideoCallbakInfo qimoVideoCallback = LandeRelMediaController
                                    .getInstance().getCurrentQimoVideoCallbackInfo();
                            qimoVideoCallback.setRemainEpisode(mStopEpisodeCountDown + 1);
                            LandeRelMediaController
                                    .getInstance()
                                    .sendQimoVideoCallbackInfo(qimoVideoCallback);
                            // Returns to VideoPlayingState, where the deferred commands replay.
                            transitionTo(mVideoPlayingState);
                        }
                        break;
                    case Msg.CHANGE_RESOLUTION:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_RESOLUTION_RQST, message.arg1, message.obj);
                        break;
                    // Deferred until the media is prepared.
                    case Msg.PLAY_NEXT_VIDEO:
                    case Msg.SET_VIDEO_DELAY:
                    case Msg.UPDATE_P2P_CONFIG:
                    case Msg.SHOW_VOICE_COMMAND:
                    case Msg.SET_VIDEO_SPEED:
                    case Msg.PLAY_LAST_VIDEO:
                    case Msg.SET_NEXT_MEDIA:
                    case Msg.TRAFFIC_PAUSE_PLAYER:
                    case Msg.SET_PLAY_MODE:
                        deferMessage(message);
                        break;
                    case Msg.ADJUST_SUBTITLE:
                    case Msg.LOAD_SUBTITLE:
                        deferMessage(message);
                        break;
                    case Msg.CHANGE_STREAM:
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_STREAM_RQST, message.arg1, message.obj);
                        break;
                    case Msg.CHANGE_DANMAKU_CONFIG:
                        deferMessage(message);
                        break;
                    case Msg.CHANGE_AUDIO_TRACK:
                        deferMessage(message);
                        break;
                    case Msg.SET_DOLBY:
                        deferMessage(message);
                        break;
                    case Msg.SET_STRETCH_MODE:
                        deferMessage(message);
                        break;
                    case Msg.CHANGE_WATCH_TA:
                    // These are dropped while preparing.
                    case Msg.PAUSE_PLAYER:
                    case Msg.RESUME_PLAYER:
                    case Msg.CAPTURE_SCREEN:
                        break;
                    // Seeks from 0 to 10000 ms before the media is ready are dropped and the
                    // target is cleared. Later targets wait until prepared.
                    case Msg.SEEK_PLAYER:
                        int seekPos = message.arg1;
                        if (seekPos >= 0 && seekPos <= 10000) {
                            mSeekPos = -1;
                            Log.d(TAG, "seek < 10s before prepared, ignore it");
                        } else {
                            deferMessage(message);
                        }
                        break;
                    // Allowed when the type fits and volume is not forbidden, or when it is
                    // forbidden but the source is neither 6 nor 0. Audio bypass shows the toast.
                    case Msg.SET_VOLUMN:
                        if (commandResourceTypeCheck(message.arg2)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg2))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                                // Media of type 6 does not take a set volume while preparing;
                                // adjust, mute and unmute have no such test.
                                if (mCurResourceType == 6) {
                                    Log.d(TAG, "airplay forbids setting Vol");
                                    break;
                                }
                                if (CommonUtil.setCurrentVolume(message.arg1, true)) {
                                    LandeRelMediaController.getInstance()
                                            .getQimoVideoCallbackInfo();
                                }
                            }
                        }
                        break;
                    case Msg.ADJUST_VOLUMN:
                        if (commandResourceTypeCheck(message.arg2)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg2))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                                    && CommonUtil.adjustCurrentVolume(message.arg1, true)) {
                                LandeRelMediaController.getInstance()
                                        .getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.MUTE_VOLUMN:
                        if (commandResourceTypeCheck(message.arg1)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg1))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                                    && CommonUtil.setVolumeMute()) {
                                LandeRelMediaController.getInstance()
                                        .getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.UNMUTE_VOLUMN:
                        if (commandResourceTypeCheck(message.arg1)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg1))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                                    && CommonUtil.setVolumeUnmute(true)) {
                                LandeRelMediaController.getInstance()
                                        .getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    default:
                        retValue = false;
                        break;
                }
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT VideoPreparingState");
        }
    }

    /**
     * Waits for VIDEO_PLAYER_RELEASED, then moves to idle. New starts and stops are deferred so
     * they replay in idle, and control commands for the closing player are dropped. Any other
     * message reaches VideoPlayingState.
     */
    private class VideoReleasingState extends State {

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter VideoReleasingState: "
                            + Msg.commandDesc(getCurrentMessage().what));

        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "VideoReleasingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.SHOW_VOICE_COMMAND:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.STOP_PLAYER:
                case Msg.SET_NEXT_MEDIA:
                case Msg.SET_PLAY_MODE:
                    deferMessage(message);
                    break;
                // Release done. Going to idle exits VideoPlayingState, which stops the timer and
                // clears the queue, and the deferred requests replay in idle.
                case Msg.VIDEO_PLAYER_RELEASED:
                    transitionTo(mMediaCenterIdleState);
                    break;
                // Consumed here so they do not reach VideoPlayingState, whose handlers would
                // transition again or send commands to the closing player.
                case Msg.VIDEO_PLAYER_STOPED:
                case Msg.SET_VIDEO_DELAY:
                case Msg.LOAD_SUBTITLE:
                case Msg.ADJUST_SUBTITLE:
                case Msg.CHANGE_STREAM:
                case Msg.SET_STREAM_CANDIDATE:
                case Msg.VIDEO_PLAYER_ERROR:
                case Msg.CHANGE_AUDIO_TRACK:
                case Msg.SET_DOLBY:
                case Msg.SET_STRETCH_MODE:
                case Msg.CHANGE_WATCH_TA:
                case Msg.PAUSE_PLAYER:
                case Msg.RESUME_PLAYER:
                case Msg.SEEK_PLAYER:
                case Msg.CAPTURE_SCREEN:
                    // Do nothing
                    break;
                // Only the stored danmaku config is reset, since the player is going away.
                case Msg.CHANGE_DANMAKU_CONFIG:
                    TheFinalDanmakuConfig.getInstance()
                            .resetFinalConfigToDanmuSP();
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT VideoReleasingState");
        }
    }

    /**
     * Entered on VIDEO_PLAYING_BUYING, and the deferred message returns here with the purchase
     * JSON. Most playback controls are dropped and volume is handled here. A background thread
     * polls for the purchase result until it is found or the state is left.
     */
    private class VideoBuyingState extends State {
        /**
         * Written on the machine's thread and read by the polling thread, hence volatile; reset on
         * each enter.
         */
        private volatile boolean exited = false;

        private Thread tryBuyingResultThread = null;

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter VideoBuyingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            exited = false;
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "VideoBuyingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;
            CloudRemoteMode.RemoteResult res = CloudRemoteMode
                    .isForbidden(message);
            if (res.isForbidden && !isSpecialModeOn(SpecialMode.APPREMOTEMODE)) {
                mMediaService.sendCmd(
                        177,
                        52227,
                        0,
                        new Object[] { CloudRemoteMode.getSource(),
                                message.what, message.arg1, res.message });
            } else {
                // Unlisted messages, such as stop, go to VideoPlayingState.
                switch (message.what) {
                    case Msg.CHANGE_RESOLUTION:
                    case Msg.LOAD_SUBTITLE:
                    case Msg.ADJUST_SUBTITLE:
                    case Msg.CHANGE_STREAM:
                    case Msg.SET_STREAM_CANDIDATE:
                    case Msg.SET_VIDEO_SPEED:
                    case Msg.CHANGE_AUDIO_TRACK:
                    case Msg.SET_DOLBY:
                    case Msg.SET_STRETCH_MODE:
                    case Msg.CHANGE_WATCH_TA:
                    case Msg.PAUSE_PLAYER:
                    case Msg.RESUME_PLAYER:
                    case Msg.SEEK_PLAYER:
                    case Msg.SET_NEXT_MEDIA:
                    case Msg.SET_PLAY_MODE:
                        // Do nothing
                        break;
                    case Msg.SET_VOLUMN:
                        if (commandResourceTypeCheck(message.arg2)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg2))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                                    && CommonUtil.setCurrentVolume(message.arg1, true)) {
                                LandeRelMediaController.getInstance()
                                        .getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.ADJUST_VOLUMN:
                        if (commandResourceTypeCheck(message.arg2)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg2))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                                    && CommonUtil.adjustCurrentVolume(message.arg1, true)) {
                                LandeRelMediaController.getInstance()
                                        .getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.MUTE_VOLUMN:
                        if (commandResourceTypeCheck(message.arg1)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg1))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                                    && CommonUtil.setVolumeMute()) {
                                LandeRelMediaController.getInstance()
                                        .getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.UNMUTE_VOLUMN:
                        if (commandResourceTypeCheck(message.arg1)
                                && (!(isSpecialModeOn(SpecialMode.VOLFORBIDMODE)) || isQimoCommand(message.arg1))) {
                            if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                                audioBypassToast.show();
                            } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                                    && CommonUtil.setVolumeUnmute(true)) {
                                LandeRelMediaController.getInstance()
                                        .getQimoVideoCallbackInfo();
                            }
                        }
                        break;
                    case Msg.CHANGE_DANMAKU_CONFIG:
                        TheFinalDanmakuConfig.getInstance()
                                .resetFinalConfigToDanmuSP();
                        break;
                    // Parses obj as JSON into QimoBuyVideoInfo and starts polling with it.
                    case Msg.VIDEO_PLAYING_BUYING: {
                            Gson gson = new Gson();
                            LandeRelMediaController.QimoBuyVideoInfo info = gson
                                    .fromJson(
                                            (String) message.obj,
                                            LandeRelMediaController.QimoBuyVideoInfo.class);
                            startBuyingVerfy(info);
                        }
                        break;
                    default:
                        retValue = false;
                        break;
                }
            }
            return retValue;
        }

        /**
         * exited is set before the interrupt, so the polling thread returns at its next check,
         * even when the interrupt lands during a sleep.
         */
        @Override
        public void exit() {
            Log.d(TAG, "EXIT VideoBuyingState");
            exited = true;
            if (tryBuyingResultThread != null) {
                tryBuyingResultThread.interrupt();
            }
        }

        /**
         * Waits 15 s, then calls tryBuyingResult up to 100 times, 5 s apart, stopping on true or
         * once exited is set; at most about 8 min 35 s. Each call replaces tryBuyingResultThread,
         * and exit interrupts only the latest thread.
         */
        private void startBuyingVerfy(
                final LandeRelMediaController.QimoBuyVideoInfo info) {
            Log.d(TAG, "get buy vip msg: " + info);
            tryBuyingResultThread = new Thread() {
                @Override
                public void run() {
                    Log.d(TAG, "start to wait verify buying after 15s");
                    try {
                        Thread.sleep(15 * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    Log.d(TAG, "start to do verify buying now");
                    int tryCount = 0;
                    while (tryCount < 100) {
                        if (exited) {
                            return;
                        }
                        if (LandeRelMediaController.getInstance().tryBuyingResult(
                                info)) {
                            return;
                        }
                        ++tryCount;
                        try {
                            Log.d(TAG, "trying to get vip purchasing status");
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            };

            tryBuyingResultThread.start();
        }

    }

    /**
     * Entered on VIDEO_PLAYER_ERROR. It re-enables plugin downloads after 1 s, retries into
     * preparing on CHANGE_RESOLUTION, and passes everything else to VideoPlayingState, so stop
     * still works from here.
     */
    private class VideoErrorState extends State {
        private static final int DELAY = 1000;

        /**
         * Same as idle's runnable, minus the DLCacheControlHelper call.
         */
        private Runnable mEnableDownlaodRunnable = new Runnable() {
            @Override
            public void run() {
                PluginUpdateHelper.getInstance().getLandeRelPluginController()
                        .setSpeedLimit(-1);
                PluginUpdateHelper.getInstance().getQiyiPluginController()
                        .setSpeedLimit(-1);
                PluginUpdateHelper.getInstance().getPSPPluginController()
                        .setSpeedLimit(-1);
                PluginUpdateHelper.getInstance().getWebPluginController()
                        .setSpeedLimit(-1);

                PluginUpdateHelper.getInstance().getLandeRelPluginController()
                        .enableDownload();
                PluginUpdateHelper.getInstance().getQiyiPluginController()
                        .enableDownload();
                PluginUpdateHelper.getInstance().getPSPPluginController()
                        .enableDownload();
                PluginUpdateHelper.getInstance().getWebPluginController()
                        .enableDownload();
            }
        };

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter VideoErrorState: "
                            + Msg.commandDesc(getCurrentMessage().what));

            getHandler().removeCallbacks(mEnableDownlaodRunnable);
            getHandler().postDelayed(mEnableDownlaodRunnable, DELAY);
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "VideoErrorState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                case Msg.CHANGE_RESOLUTION:
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_CHANGE_RESOLUTION_RQST, message.arg1, message.obj);
                    // A resolution change retries playback, and the machine waits for
                    // VIDEO_PLAYER_PREPARED again; leaving turns downloads off.
                    transitionTo(mVideoPreparingState);
                    break;
                case Msg.CHANGE_DANMAKU_CONFIG:
                    TheFinalDanmakuConfig.getInstance()
                            .resetFinalConfigToDanmuSP();
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT VideoErrorState");
            // Cancels a pending enable and disables downloads again, whether the machine retries
            // or releases.
            getHandler().removeCallbacks(mEnableDownlaodRunnable);

            PluginUpdateHelper.getInstance().getLandeRelPluginController()
                    .disableDownload();
            PluginUpdateHelper.getInstance().getQiyiPluginController()
                    .disableDownload();
            PluginUpdateHelper.getInstance().getPSPPluginController()
                    .disableDownload();
            PluginUpdateHelper.getInstance().getWebPluginController()
                    .disableDownload();
        }
    }

    /**
     * Parent of the music states. enter runs when music launches from idle: it resets position,
     * starts polling, sets AUDIOPLAYMODE and unmutes AirplayHandler audio, and exit undoes each of
     * these. Another player starts only after the music node is finished and released.
     */
    private class MusicPlayingState extends State {

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter MusicPlayingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            resetPosAndDuration();
            startPlayerTimer();
            setSpecialMode(SpecialMode.AUDIOPLAYMODE, true);
            AirplayHandler.getInstance().onMuteAudio(false);
            mBindWindow.dismiss();
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "MusicPlayingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;

            switch (message.what) {
                // Video replaces music: finish the music node with 177 as arg, defer the request,
                // and wait for MUSIC_PLAYER_RELEASED.
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_FINISH_RQST, 177, null);
                    deferMessage(message);
                    transitionTo(mMusicReleasingState);
                    break;
                // Consumed here; no HCDN update is sent or rescheduled.
                case Msg.UPDATE_HCDN_CONFIG:
                case Msg.SET_PLAY_MODE:
                    // Do nothing
                    break;
                case Msg.SHOW_VOICE_COMMAND:
                    deferMessage(message);
                    break;
                // A new music request while music plays: reboot with arg 1 and wait in preparing
                // for START_MUSIC_PLAYER.
                case Msg.LAUNCH_MUSIC_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_BOOT_RQST, 1, null);
                    transitionTo(mMusicPreparingState);
                    break;
                // Stops only if the command's type (arg1) fits the current media. Type 9 also
                // closes both AirplayHandler channels, and any type other than 6 calls
                // onExitAudioPlayer.
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.STOP_PLAYER:
                    if (!commandResourceTypeCheck(message.arg1)) {
                        Log.w(TAG, "This command isn't corresponding media resource");
                        break;
                    }
                    if (message.arg1 == 9) {
                        AirplayHandler.getInstance().onCloseVideoChannel();
                        AirplayHandler.getInstance().onCloseAudioChannel();
                    }
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_FINISH_RQST, 0, null);
                    if (message.arg1 != 6) {
                        AirplayHandler.getInstance().onExitAudioPlayer();
                    }
                    transitionTo(mMusicReleasingState);
                    break;
                case Msg.UPDATE_MUSIC_INFO:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_UPDATE_UI_RQST, 0, null);
                    break;
                case Msg.MUSIC_PLAYER_STOPED:
                    transitionTo(mMusicReleasingState);
                    break;
                case Msg.UPDATE_QPLAY_LYRIC:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_UPDATE_QPLAY_LYRIC, 0, message.obj);
                    break;
                // Picture replaces music, with 179 as arg; mirror below uses 180.
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_FINISH_RQST, 179, null);
                    deferMessage(message);
                    transitionTo(mMusicReleasingState);
                    break;
                case Msg.STORE_PICTURE_CACHE:
                case Msg.SHOW_PICTURE:
                case Msg.CHANGE_MIRROR_RESOLUTION:
                    deferMessage(message);
                    break;
                case Msg.START_MIRROR:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_FINISH_RQST, 180, null);
                    deferMessage(message);
                    transitionTo(mMusicReleasingState);
                    break;
                case Msg.PAUSE_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_PAUSE_RQST, 0, null);
                    break;
                case Msg.RESUME_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_RESUME_RQST, 0, null);
                    break;
                // Seeks, then asks for the position at once, and clears the stored target.
                case Msg.SEEK_PLAYER: {
                    int position = message.arg1;
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_SEEK_RQST, position, message.obj);
                    mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_GET_POSITION_RQST, 0, null);
                    mSeekPos = -1;
                    break;
                }
                // Music volume has no source or forbid checks: bypass shows the toast, earphone
                // mode blocks, otherwise the system volume changes.
                case Msg.SET_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.setCurrentVolume(message.arg1, false)) {
                        LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.ADJUST_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.adjustCurrentVolume(message.arg1, false)) {
                        LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.MUTE_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.setVolumeMute()) {
                        LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.UNMUTE_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.setVolumeUnmute(false)) {
                        LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                    }
                    break;
                // Next track: tell QimoHandler and MediaManager, then prepare again without
                // leaving this parent.
                case Msg.PLAYER_CONTINUED:
                    QimoHandler.getInstance().onContinued();
                    MediaManager.getInstance().onVideoContinued();
                    transitionTo(mMusicPreparingState);
                    break;
                // Music takes a new queue only with arg2 1 (video uses 0), and it clears rather
                // than resets MediaManager before pushing.
                case Msg.SET_NEXT_MEDIA:
                    if (message.arg2 == 1) {
                        MediaManager.MediaListClip clip = (MediaManager.MediaListClip) message.obj;
                        MediaManager.getInstance().clear().pushList(clip);
                        MediaManager.getInstance().setPlayMode(message.arg1);
                        mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_SET_NEXT_MEDIA_RQST, 0, null);
                    }
                    break;
                case Msg.CAPTURE_SCREEN:
                    ScreenshotCapturer.getSingleton().updateSession(message.obj.toString());
                    ScreenshotCapturer.getSingleton().capture();
                    break;
                case Msg.SHOW_BIND_QRCODE:
                    if (message.arg1 == 1) {
                        mBindWindow.show();
                    } else {
                        mBindWindow.dismiss();
                    }
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT MusicPlayingState");
            stopPlayerTimer();
            setSpecialMode(SpecialMode.AUDIOPLAYMODE, false);
            setSpecialMode(SpecialMode.AUDIOBYPASSMODE, false);
            // Mutes AirplayHandler audio again, pairing with the unmute in enter.
            AirplayHandler.getInstance().onMuteAudio(true);
        }
    }

    /**
     * Boots the music node on enter, and defers start, stop and cross-player commands until
     * MUSIC_PLAYER_LAUNCHED.
     */
    private class MusicLaunchingState extends State {

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter MusicLaunchingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            // The only transition here is the root's LAUNCH_MUSIC_PLAYER, which has already
            // preloaded the video node.
            mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_BOOT_RQST, 0, null);
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "MusicLaunchingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.UPDATE_QPLAY_LYRIC:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.STOP_PLAYER:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                // Only this state is exited, and the deferred START_MUSIC_PLAYER is handled in
                // preparing.
                case Msg.MUSIC_PLAYER_LAUNCHED:
                    transitionTo(mMusicPreparingState);
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT MusicLaunchingState");
        }
    }

    /**
     * Handles START_MUSIC_PLAYER and waits for MUSIC_PLAYER_PREPARED. Controls are deferred until
     * then, and volume is handled here.
     */
    private class MusicPreparingState extends State {

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter MusicPreparingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "MusicPreparingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                // Key defaults to "". The clip needs at least one item, whose type is recorded
                // before the start request.
                case Msg.START_MUSIC_PLAYER: {
                        String startKey = (String) message.getData().get("key");
                        if (startKey != null) {
                            key = startKey;
                        } else {
                            key = "";
                        }
                        MediaManager.MediaListClip clip = (MediaManager.MediaListClip) message.obj;
                        MediaManager.getInstance().reset()
                                .pushList(clip);

                        setResourceType(AUDIO_PLAYER,
                                clip.list.get(0).resourceType);
                        mMediaService.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_START_RQST, 0, null);
                    }
                    break;
                case Msg.MUSIC_PLAYER_PREPARED:
                    transitionTo(mMusicPlayingState);
                    break;
                case Msg.UPDATE_QPLAY_LYRIC:
                case Msg.PAUSE_PLAYER:
                case Msg.RESUME_PLAYER:
                case Msg.SEEK_PLAYER:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                case Msg.SET_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                        // Media of type 6 skips set volume while preparing.
                        if (mCurResourceType == 6) {
                            Log.d(TAG, "airplay forbids setting Vol");
                            break;
                        }
                        if (CommonUtil.setCurrentVolume(message.arg1, true)) {
                            LandeRelMediaController.getInstance()
                                    .getQimoVideoCallbackInfo();
                        }
                    }
                    break;
                case Msg.ADJUST_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.adjustCurrentVolume(message.arg1, true)) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.MUTE_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.setVolumeMute()) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.UNMUTE_VOLUMN:
                    if (isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
                        audioBypassToast.show();
                    } else if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)
                            && CommonUtil.setVolumeUnmute(true)) {
                        LandeRelMediaController.getInstance()
                                .getQimoVideoCallbackInfo();
                    }
                    break;
                case Msg.SET_NEXT_MEDIA:
                    deferMessage(message);
                    break;
                // Play mode changes are dropped while preparing.
                case Msg.SET_PLAY_MODE:
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT MusicPreparingState");
        }

    }

    /**
     * Waits for MUSIC_PLAYER_RELEASED and defers new requests so they replay in idle.
     */
    private class MusicReleasingState extends State {

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter MusicReleasingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "MusicReleasingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.UPDATE_QPLAY_LYRIC:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.STOP_PLAYER:
                case Msg.SET_NEXT_MEDIA:
                case Msg.CAPTURE_SCREEN:
                case Msg.SET_PLAY_MODE:
                    deferMessage(message);
                    break;
                // Consumed so a late MUSIC_PLAYER_STOPED does not reach MusicPlayingState and
                // transition again.
                case Msg.MUSIC_PLAYER_PREPARED:
                case Msg.MUSIC_PLAYER_STOPED:
                case Msg.RESUME_PLAYER:
                    // doNothing
                    break;
                case Msg.MUSIC_PLAYER_RELEASED:
                    transitionTo(mMediaCenterIdleState);
                    break;
                default:
                    retValue = false;
                    break;
            }

            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT MusicReleasingState");
        }
    }

    /**
     * Boots the picture node on enter; content and control requests wait for
     * PICTURE_PLAYER_LAUNCHED.
     */
    private class PictureLaunchingState extends State {
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter PictureLaunchingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_BOOT_RQST, 0, null);
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "PictureLaunchingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.STORE_PICTURE_CACHE:
                case Msg.SHOW_PICTURE:
                case Msg.RESIZE_PICTURE:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.STOP_PLAYER:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                case Msg.PICTURE_PLAYER_LAUNCHED:
                    transitionTo(mPicturePreparingState);
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT PictureLaunchingState");
        }
    }

    /**
     * Waits for PICTURE_PLAYER_PREPARED. START_PICTURE_PLAYER, STORE_PICTURE_CACHE and
     * SHOW_PICTURE are not listed, so they reach PicturePlayingState's handler while preparing.
     */
    private class PicturePreparingState extends State {
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter PicturePreparingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "PicturePreparingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                case Msg.PICTURE_PLAYER_PREPARED:
                    // Type 0 tells QimoHandler that playing has begun.
                    if (mCurResourceType == 0) {
                        QimoHandler.getInstance().onPlaying();
                    }
                    transitionTo(mPicturePlayingState);
                    break;
                case Msg.RESIZE_PICTURE:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT PicturePreparingState");
        }

    }

    /**
     * Waits for PICTURE_PLAYER_RELEASED and defers new requests; unlisted ones reach
     * PicturePlayingState.
     */
    private class PictureReleasingState extends State {
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter PictureReleasingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "PictureReleasingState process message: "
                            + Msg.commandDesc(message.what));

            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.STORE_PICTURE_CACHE:
                case Msg.SHOW_PICTURE:
                case Msg.RESIZE_PICTURE:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.STOP_PLAYER:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                case Msg.PICTURE_PLAYER_RELEASED:
                    transitionTo(mMediaCenterIdleState);
                    break;
                // Consumed so a late PICTURE_PLAYER_STOPED does not reach PicturePlayingState and
                // transition again.
                case Msg.PICTURE_PLAYER_STOPED:
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT PictureReleasingState");
        }
    }

    /**
     * Parent of the picture states. It also handles start and content commands for its launching
     * and preparing children.
     */
    private class PicturePlayingState extends State {
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter PicturePlayingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            mBindWindow.dismiss();
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "PicturePlayingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                    // Video replaces pictures: finish the picture node with 177 as arg, defer, and
                    // release.
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_FINISH_RQST, 177, null);
                    deferMessage(message);
                    transitionTo(mPictureReleasingState);
                    break;
                case Msg.UPDATE_HCDN_CONFIG:
                case Msg.PICTURE_PLAYER_PREPARED:
                case Msg.PAUSE_PLAYER:
                case Msg.RESUME_PLAYER:
                case Msg.SEEK_PLAYER:
                    // doNothing
                    break;
                case Msg.SHOW_VOICE_COMMAND:
                    deferMessage(message);
                    break;
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_FINISH_RQST, 178, null);
                    deferMessage(message);
                    transitionTo(mPictureReleasingState);
                    break;
                // A new picture request while one shows: reboot with arg 1 and wait in preparing.
                case Msg.LAUNCH_PICTURE_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_BOOT_RQST, 1, null);
                    transitionTo(mPicturePreparingState);
                    break;
                // Key defaults to "". The first clip item sets the resource type, then the start
                // request goes out.
                case Msg.START_PICTURE_PLAYER: {
                        String startKey = (String) message.getData().get("key");
                        if (startKey != null) {
                            key = startKey;
                        } else {
                            key = "";
                        }
                        MediaManager.MediaListClip clip = (MediaManager.MediaListClip) message.obj;
                        MediaManager.getInstance().reset()
                                .pushList(clip);
                        setResourceType(PICTURE_PLAYER,
                                clip.list.get(0).resourceType);
                        mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_START_RQST, 0, null);
                    }
                    break;
                // Stops only if the command's type fits the current media.
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.STOP_PLAYER:
                    if (!commandResourceTypeCheck(message.arg1)) {
                        Log.w(TAG, "This command isn't corresponding media resource");
                        break;
                    }
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_FINISH_RQST, 0, null);
                    transitionTo(mPictureReleasingState);
                    break;
                case Msg.PICTURE_PLAYER_STOPED:
                    transitionTo(mPictureReleasingState);
                    break;
                // Content goes to the picture node: PLY_SET_MEDIA_RQST caches it, and show and
                // resize follow as separate commands.
                case Msg.STORE_PICTURE_CACHE:
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_SET_MEDIA_RQST, 0, message.obj);
                    break;
                case Msg.SHOW_PICTURE:
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_SHOW_PICTURE_RQST, 0, message.obj);
                    break;
                case Msg.RESIZE_PICTURE:
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_RESIZE_PICTURE, 0, message.obj);
                    break;
                case Msg.START_MIRROR:
                    mMediaService.sendCmd(MediaService.Node.PLY_PICTURE, MediaService.Cmd.PLY_FINISH_RQST, 180, null);
                    deferMessage(message);
                    transitionTo(mPictureReleasingState);
                    break;
                case Msg.CHANGE_MIRROR_RESOLUTION:
                case Msg.SET_NEXT_MEDIA:
                case Msg.SET_PLAY_MODE:
                    deferMessage(message);
                    break;
                case Msg.CAPTURE_SCREEN:
                    ScreenshotCapturer.getSingleton().updateSession(message.obj.toString());
                    ScreenshotCapturer.getSingleton().capture();
                    break;
                case Msg.SHOW_BIND_QRCODE:
                    if (message.arg1 == 1) {
                        mBindWindow.show();
                    } else {
                        mBindWindow.dismiss();
                    }
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT PicturePlayingState");
        }
    }

    /**
     * Waits for MIRROR_LAUNCHED, deferring start, stop and resolution commands. There is no
     * preparing step for mirror.
     */
    private class MirrorLaunchingState extends State {
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter MirrorLaunchingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "MirrorLaunchingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.CHANGE_MIRROR_RESOLUTION:
                case Msg.STOP_PLAYER:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                case Msg.MIRROR_LAUNCHED:
                    transitionTo(mMirrorPlayingState);
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT MirrorLaunchingState");
        }
    }

    /**
     * Parent of the mirror states. When another player is requested, AirplayHandler is asked to
     * stop the mirror, the request is deferred, and its node arg is kept in nextPlayer. The FINISH
     * sent on STOP_MIRROR or STOP_PLAYER carries that value.
     */
    private class MirrorPlayingState extends State {
        // node of the player that takes over after the mirror is released
        private int nextPlayer = 0;

        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter MirrorPlayingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
            // Reset when a mirror session starts, because entering launching enters this state
            // first. Launching to playing does not re-enter it.
            nextPlayer = 0;
            AirplayHandler.getInstance().onMuteAudio(false);
            // MIRRORMODE removes picture capture from getCurFeatureBitmap for the whole session.
            setSpecialMode(SpecialMode.MIRRORMODE, true);
            mBindWindow.dismiss();
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "MirrorPlayingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;

            switch (message.what) {
                // Video after mirror: stop the mirror through AirplayHandler, keep 177 for the
                // later FINISH, and defer. The machine stays here until STOP_MIRROR, STOP_PLAYER
                // or MIRROR_STOPED.
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                    AirplayHandler.getInstance().onStopMirror();
                    nextPlayer = 177;
                    deferMessage(message);
                    break;
                case Msg.UPDATE_HCDN_CONFIG:
                    break;
                case Msg.SHOW_VOICE_COMMAND:
                    deferMessage(message);
                    break;
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                    AirplayHandler.getInstance().onStopMirror();
                    nextPlayer = 178;
                    deferMessage(message);
                    break;
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                    AirplayHandler.getInstance().onStopMirror();
                    nextPlayer = 179;
                    deferMessage(message);
                    break;
                case Msg.STORE_PICTURE_CACHE:
                case Msg.SHOW_PICTURE:
                    deferMessage(message);
                    break;
                // A new mirror source while mirroring: AirplayHandler is notified and the node
                // takes the new source without rebooting. The type becomes 7 for source 2, else 6.
                case Msg.START_MIRROR: {
                        String startKey = (String) message.getData().get("key");
                        if (startKey != null) {
                            key = startKey;
                        } else {
                            key = "";
                        }
                        AirplayHandler.getInstance().onNotifyVideoPlayStopped();
                        int source = message.arg1;
                        mMediaService.sendCmd(MediaService.Node.PLY_MIRROR, MediaService.Cmd.PLY_SET_MEDIA_RQST, source, null);
                        if (source == 2) {
                            setResourceType(MIRROR_PLAYER, 7);
                        } else {
                            setResourceType(MIRROR_PLAYER, 6);
                        }
                    }
                    break;
                // With no pending player, 180 is used, then control falls into STOP_PLAYER. A bare
                // STOP_PLAYER sends nextPlayer as it stands, which may still be 0.
                case Msg.STOP_MIRROR:
                    if (nextPlayer == 0) {
                        nextPlayer = 180;
                    }
                    // fall through
                case Msg.STOP_PLAYER:
                    mMediaService.sendCmd(MediaService.Node.PLY_MIRROR, MediaService.Cmd.PLY_FINISH_RQST, nextPlayer, null);
                    transitionTo(mMirrorReleasingState);
                    break;
                case Msg.MIRROR_STOPED:
                    transitionTo(mMirrorReleasingState);
                    break;
                // -1 as arg, with the resolution in obj.
                case Msg.CHANGE_MIRROR_RESOLUTION:
                    mMediaService.sendCmd(MediaService.Node.PLY_MIRROR, MediaService.Cmd.PLY_CHANGE_MIRROR_RESOLUTION_RQST, -1, message.obj);
                    break;
                // Mirror volume checks only earphone mode.
                case Msg.SET_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                        if (CommonUtil.setCurrentVolume(message.arg1, false)) {
                            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                        }
                    }
                    break;
                case Msg.ADJUST_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                        if (CommonUtil.adjustCurrentVolume(message.arg1, false)) {
                            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                        }
                    }
                    break;
                case Msg.MUTE_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                        if (CommonUtil.setVolumeMute()) {
                            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                        }
                    }
                    break;
                case Msg.UNMUTE_VOLUMN:
                    if (!isSpecialModeOn(SpecialMode.EARPHONEMODE)) {
                        if (CommonUtil.setVolumeUnmute(false)) {
                            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                        }
                    }
                    break;
                case Msg.SET_NEXT_MEDIA:
                case Msg.SET_PLAY_MODE:
                    deferMessage(message);
                    break;
                case Msg.CAPTURE_SCREEN:
                    ScreenshotCapturer.getSingleton().updateSession(message.obj.toString());
                    ScreenshotCapturer.getSingleton().capture();
                    break;
                // Only hiding is honoured while mirroring; a show request is ignored.
                case Msg.SHOW_BIND_QRCODE:
                    if (message.arg1 != 1) {
                        mBindWindow.dismiss();
                    }
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        /**
         * Mutes AirplayHandler audio and clears MIRRORMODE, pairing with enter.
         */
        @Override
        public void exit() {
            Log.d(TAG, "EXIT MirrorPlayingState");
            AirplayHandler.getInstance().onMuteAudio(true);
            setSpecialMode(SpecialMode.MIRRORMODE, false);
        }
    }

    /**
     * Waits for MIRROR_RELEASED and defers new requests so they replay in idle.
     */
    private class MirrorReleasingState extends State {
        @Override
        public void enter() {
            Log.d(TAG,
                    "Enter MirrorReleasingState: "
                            + Msg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message message) {
            Log.d(TAG,
                    "MirrorReleasingState process message: "
                            + Msg.commandDesc(message.what));
            boolean retValue = true;

            switch (message.what) {
                case Msg.LAUNCH_VIDEO_PLAYER:
                case Msg.START_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER:
                case Msg.STOP_VIDEO_PLAYER_DELAY:
                case Msg.LAUNCH_MUSIC_PLAYER:
                case Msg.START_MUSIC_PLAYER:
                case Msg.STOP_MUSIC_PLAYER:
                case Msg.LAUNCH_PICTURE_PLAYER:
                case Msg.START_PICTURE_PLAYER:
                case Msg.STOP_PICTURE_PLAYER:
                case Msg.START_MIRROR:
                case Msg.STOP_MIRROR:
                case Msg.CHANGE_MIRROR_RESOLUTION:
                case Msg.STOP_PLAYER:
                case Msg.CAPTURE_SCREEN:
                    deferMessage(message);
                    break;
                // Consumed so MIRROR_STOPED does not reach MirrorPlayingState, where it would
                // transition again.
                case Msg.MIRROR_STOPED:
                    break;
                case Msg.MIRROR_RELEASED:
                    transitionTo(mMediaCenterIdleState);
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT MirrorReleasingState");
        }
    }

    /**
     * Message codes. Each family has its own base (200 video, 400 music, 600 picture, 800 mirror,
     * 1000 shared player commands), and no family runs past the next base, so codes never collide.
     * Names ending in LAUNCHED, PREPARED, STOPED, RELEASED, PAUSED and RESUMED come from the
     * command listener; most others are requests.
     */
    public static class Msg {
        private static final int PLAYER_COMMAND = 1000;

        // Video player message
        private static final int VIDEO_COMMAND = 200;
        public static final int LAUNCH_VIDEO_PLAYER = VIDEO_COMMAND + 1;
        public static final int START_VIDEO_PLAYER = VIDEO_COMMAND + 2;
        public static final int VIDEO_PLAYER_LAUNCHED = VIDEO_COMMAND + 3;
        public static final int VIDEO_PLAYER_PREPARED = VIDEO_COMMAND + 4;
        public static final int VIDEO_PLAYER_PAUSED = VIDEO_COMMAND + 5;
        public static final int VIDEO_PLAYER_RESUMED = VIDEO_COMMAND + 6;
        public static final int STOP_VIDEO_PLAYER = VIDEO_COMMAND + 7;
        public static final int VIDEO_PLAYER_RELEASED = VIDEO_COMMAND + 8;
        public static final int VIDEO_PLAYER_STOPED = VIDEO_COMMAND + 9;
        public static final int CHANGE_RESOLUTION = VIDEO_COMMAND + 11;
        public static final int SET_SKIP_HEAD_AND_TAIL = VIDEO_COMMAND + 12;
        public static final int VIDEO_PLAYING_BUYING = VIDEO_COMMAND + 14;
        public static final int PLAY_NEXT_VIDEO = VIDEO_COMMAND + 15;
        public static final int SET_VIDEO_DELAY = VIDEO_COMMAND + 16;
        public static final int STOP_VIDEO_PLAYER_DELAY = VIDEO_COMMAND + 18;
        public static final int UPDATE_P2P_CONFIG = VIDEO_COMMAND + 19;
        public static final int EARPHONE_EVENT = VIDEO_COMMAND + 20;
        public static final int LOAD_SUBTITLE = VIDEO_COMMAND + 21;
        public static final int ADJUST_SUBTITLE = VIDEO_COMMAND + 22;
        public static final int UPDATE_HCDN_CONFIG = VIDEO_COMMAND + 23;
        public static final int UPDATE_WHITELIST = VIDEO_COMMAND + 24;
        public static final int CHANGE_STREAM = VIDEO_COMMAND + 25;
        public static final int SET_STREAM_CANDIDATE = VIDEO_COMMAND + 26;
        public static final int VIDEO_PLAYER_UI_HIDED = VIDEO_COMMAND + 27;
        public static final int VIDEO_PLAYER_ERROR = VIDEO_COMMAND + 28;
        public static final int SHOW_VOICE_COMMAND = VIDEO_COMMAND + 29;
        public static final int SET_VIDEO_SPEED = VIDEO_COMMAND + 30;
        public static final int CHANGE_DANMAKU_CONFIG = VIDEO_COMMAND + 31;
        public static final int UPDATE_NETWORK_TYPE = VIDEO_COMMAND + 32;
        public static final int PRELOAD_VIDEO_PLAYER = VIDEO_COMMAND + 33;
        public static final int PLAY_LAST_VIDEO = VIDEO_COMMAND + 34;
        public static final int CHANGE_AUDIO_TRACK = VIDEO_COMMAND + 35;
        public static final int SET_DOLBY = VIDEO_COMMAND + 36;
        public static final int SET_STRETCH_MODE = VIDEO_COMMAND + 37;
        public static final int CHANGE_WATCH_TA = VIDEO_COMMAND + 38;

        // Music player message
        private static final int MUSIC_COMMAND = 400;
        public static final int LAUNCH_MUSIC_PLAYER = MUSIC_COMMAND + 1;
        public static final int START_MUSIC_PLAYER = MUSIC_COMMAND + 2;
        public static final int MUSIC_PLAYER_LAUNCHED = MUSIC_COMMAND + 3;
        public static final int MUSIC_PLAYER_PREPARED = MUSIC_COMMAND + 4;
        public static final int MUSIC_PLAYER_PAUSED = MUSIC_COMMAND + 5;
        public static final int MUSIC_PLAYER_RESUMED = MUSIC_COMMAND + 6;
        public static final int STOP_MUSIC_PLAYER = MUSIC_COMMAND + 7;
        public static final int UPDATE_MUSIC_INFO = MUSIC_COMMAND + 8;
        public static final int MUSIC_PLAYER_RELEASED = MUSIC_COMMAND + 9;
        public static final int MUSIC_PLAYER_STOPED = MUSIC_COMMAND + 10;
        public static final int UPDATE_QPLAY_LYRIC = MUSIC_COMMAND + 11;

        // Picture player message
        private static final int PICTURE_COMMAND = 600;
        public static final int LAUNCH_PICTURE_PLAYER = PICTURE_COMMAND + 1;
        public static final int START_PICTURE_PLAYER = PICTURE_COMMAND + 2;
        public static final int PICTURE_PLAYER_LAUNCHED = PICTURE_COMMAND + 3;
        public static final int PICTURE_PLAYER_PREPARED = PICTURE_COMMAND + 4;
        public static final int STOP_PICTURE_PLAYER = PICTURE_COMMAND + 5;
        public static final int PICTURE_PLAYER_RELEASED = PICTURE_COMMAND + 6;
        public static final int PICTURE_PLAYER_STOPED = PICTURE_COMMAND + 7;
        public static final int STORE_PICTURE_CACHE = PICTURE_COMMAND + 8;
        public static final int SHOW_PICTURE = PICTURE_COMMAND + 9;
        public static final int RESIZE_PICTURE = PICTURE_COMMAND + 10;

        // Mirror message
        private static final int MIRROR_COMMAND = 800;
        public static final int START_MIRROR = MIRROR_COMMAND + 1;
        public static final int STOP_MIRROR = MIRROR_COMMAND + 2;
        public static final int MIRROR_LAUNCHED = MIRROR_COMMAND + 3;
        public static final int MIRROR_STOPED = MIRROR_COMMAND + 4;
        public static final int MIRROR_RELEASED = MIRROR_COMMAND + 5;
        public static final int CHANGE_MIRROR_RESOLUTION = MIRROR_COMMAND + 6;

        // Player message
        public static final int PAUSE_PLAYER = PLAYER_COMMAND + 1;

        public static final int RESUME_PLAYER = PLAYER_COMMAND + 2;

        public static final int SEEK_PLAYER = PLAYER_COMMAND + 3;

        public static final int STOP_PLAYER = PLAYER_COMMAND + 4;

        public static final int SET_VOLUMN = PLAYER_COMMAND + 5;

        public static final int ADJUST_VOLUMN = PLAYER_COMMAND + 6;

        public static final int MUTE_VOLUMN = PLAYER_COMMAND + 7;

        public static final int UNMUTE_VOLUMN = PLAYER_COMMAND + 8;

        public static final int MAX_VOLUMN = PLAYER_COMMAND + 9;

        public static final int MIN_VOLUMN = PLAYER_COMMAND + 10;

        public static final int UNMAX_VOLUMN = PLAYER_COMMAND + 11;

        public static final int PLAYER_CONTINUED = PLAYER_COMMAND + 12;

        public static final int SET_NEXT_MEDIA = PLAYER_COMMAND + 13;

        public static final int SET_DANMAKU = PLAYER_COMMAND + 14;

        public static final int USE_TVGUOPLAYER = PLAYER_COMMAND + 15;

        public static final int USE_QYCOMPATPLAYER = PLAYER_COMMAND + 16;

        public static final int CAPTURE_SCREEN = PLAYER_COMMAND + 17;

        public static final int CAPTURE_SCREEN_FINISH = PLAYER_COMMAND + 18;
        public static final int TRAFFIC_PAUSE_PLAYER = PLAYER_COMMAND + 19;
        public static final int SHOW_BIND_QRCODE = PLAYER_COMMAND + 20;
        public static final int SET_PLAY_MODE = PLAYER_COMMAND + 21;

        /**
         * Names a code for the log lines in every state. Codes with no case give "Unknown Command:
         * " plus the number. PLAYER_CONTINUED is logged as VIDEO_PLAYER_CONTINUED.
         */
        public static String commandDesc(int msg) {
            String name;

            switch (msg) {
                case LAUNCH_VIDEO_PLAYER:
                    name = "LAUNCH_VIDEO_PLAYER";
                    break;
                case START_VIDEO_PLAYER:
                    name = "START_VIDEO_PLAYER";
                    break;
                case VIDEO_PLAYER_LAUNCHED:
                    name = "VIDEO_PLAYER_LAUNCHED";
                    break;
                case VIDEO_PLAYER_PREPARED:
                    name = "VIDEO_PLAYER_PREPARED";
                    break;
                case VIDEO_PLAYER_PAUSED:
                    name = "VIDEO_PLAYER_PAUSED";
                    break;
                case VIDEO_PLAYER_RESUMED:
                    name = "VIDEO_PLAYER_RESUMED";
                    break;
                case STOP_VIDEO_PLAYER:
                    name = "STOP_VIDEO_PLAYER";
                    break;
                case VIDEO_PLAYER_RELEASED:
                    name = "VIDEO_PLAYER_RELEASED";
                    break;
                case VIDEO_PLAYER_STOPED:
                    name = "VIDEO_PLAYER_STOPED";
                    break;
                case CHANGE_RESOLUTION:
                    name = "CHANGE_RESOLUTION";
                    break;
                case SET_SKIP_HEAD_AND_TAIL:
                    name = "SET_SKIP_HEAD_AND_TAIL";
                    break;
                case VIDEO_PLAYING_BUYING:
                    name = "VIDEO_PLAYING_BUYING";
                    break;
                case PLAY_NEXT_VIDEO:
                    name = "PLAY_NEXT_VIDEO";
                    break;
                case SET_VIDEO_DELAY:
                    name = "SET_VIDEO_DELAY";
                    break;
                case STOP_VIDEO_PLAYER_DELAY:
                    name = "STOP_VIDEO_PLAYER_DELAY";
                    break;
                case UPDATE_P2P_CONFIG:
                    name = "UPDATE_P2P_CONFIG";
                    break;
                case EARPHONE_EVENT:
                    name = "EARPHONE_EVENT";
                    break;
                case LOAD_SUBTITLE:
                    name = "LOAD_SUBTITLE";
                    break;
                case ADJUST_SUBTITLE:
                    name = "ADJUST_SUBTITLE";
                    break;
                case UPDATE_HCDN_CONFIG:
                    name = "UPDATE_HCDN_CONFIG";
                    break;
                case UPDATE_WHITELIST:
                    name = "UPDATE_WHITELIST";
                    break;
                case CHANGE_STREAM:
                    name = "CHANGE_STREAM";
                    break;
                case SET_STREAM_CANDIDATE:
                    name = "SET_STREAM_CANDIDATE";
                    break;
                case VIDEO_PLAYER_UI_HIDED:
                    name = "VIDEO_PLAYER_UI_HIDED";
                    break;
                case VIDEO_PLAYER_ERROR:
                    name = "VIDEO_PLAYER_ERROR";
                    break;
                case SHOW_VOICE_COMMAND:
                    name = "SHOW_VOICE_COMMAND";
                    break;
                case SET_VIDEO_SPEED:
                    name = "SET_VIDEO_SPEED";
                    break;
                case UPDATE_NETWORK_TYPE:
                    name = "UPDATE_NETWORK_TYPE";
                    break;
                case PRELOAD_VIDEO_PLAYER:
                    name = "PRELOAD_VIDEO_PLAYER";
                    break;
                case PLAY_LAST_VIDEO:
                    name = "PLAY_LAST_VIDEO";
                    break;
                case CHANGE_AUDIO_TRACK:
                    name = "CHANGE_AUDIO_TRACK";
                    break;
                case SET_DOLBY:
                    name = "SET_DOLBY";
                    break;
                case SET_STRETCH_MODE:
                    name = "SET_STRETCH_MODE";
                    break;
                case CHANGE_WATCH_TA:
                    name = "CHANGE_WATCH_TA";
                    break;
                case LAUNCH_MUSIC_PLAYER:
                    name = "LAUNCH_MUSIC_PLAYER";
                    break;
                case START_MUSIC_PLAYER:
                    name = "START_MUSIC_PLAYER";
                    break;
                case MUSIC_PLAYER_LAUNCHED:
                    name = "MUSIC_PLAYER_LAUNCHED";
                    break;
                case MUSIC_PLAYER_PREPARED:
                    name = "MUSIC_PLAYER_PREPARED";
                    break;
                case MUSIC_PLAYER_PAUSED:
                    name = "MUSIC_PLAYER_PAUSED";
                    break;
                case MUSIC_PLAYER_RESUMED:
                    name = "MUSIC_PLAYER_RESUMED";
                    break;
                case STOP_MUSIC_PLAYER:
                    name = "STOP_MUSIC_PLAYER";
                    break;
                case UPDATE_MUSIC_INFO:
                    name = "UPDATE_MUSIC_INFO";
                    break;
                case MUSIC_PLAYER_RELEASED:
                    name = "MUSIC_PLAYER_RELEASED";
                    break;
                case MUSIC_PLAYER_STOPED:
                    name = "MUSIC_PLAYER_STOPED";
                    break;
                case UPDATE_QPLAY_LYRIC:
                    name = "UPDATE_QPLAY_LYRIC";
                    break;
                case LAUNCH_PICTURE_PLAYER:
                    name = "LAUNCH_PICTURE_PLAYER";
                    break;
                case START_PICTURE_PLAYER:
                    name = "START_PICTURE_PLAYER";
                    break;
                case PICTURE_PLAYER_LAUNCHED:
                    name = "PICTURE_PLAYER_LAUNCHED";
                    break;
                case PICTURE_PLAYER_PREPARED:
                    name = "PICTURE_PLAYER_PREPARED";
                    break;
                case STOP_PICTURE_PLAYER:
                    name = "STOP_PICTURE_PLAYER";
                    break;
                case PICTURE_PLAYER_RELEASED:
                    name = "PICTURE_PLAYER_RELEASED";
                    break;
                case PICTURE_PLAYER_STOPED:
                    name = "PICTURE_PLAYER_STOPED";
                    break;
                case STORE_PICTURE_CACHE:
                    name = "STORE_PICTURE_CACHE";
                    break;
                case SHOW_PICTURE:
                    name = "SHOW_PICTURE";
                    break;
                case RESIZE_PICTURE:
                    name = "RESIZE_PICTURE";
                    break;
                case START_MIRROR:
                    name = "START_MIRROR";
                    break;
                case STOP_MIRROR:
                    name = "STOP_MIRROR";
                    break;
                case MIRROR_LAUNCHED:
                    name = "MIRROR_LAUNCHED";
                    break;
                case MIRROR_STOPED:
                    name = "MIRROR_STOPED";
                    break;
                case MIRROR_RELEASED:
                    name = "MIRROR_RELEASED";
                    break;
                case CHANGE_MIRROR_RESOLUTION:
                    name = "CHANGE_MIRROR_RESOLUTION";
                    break;
                case PAUSE_PLAYER:
                    name = "PAUSE_PLAYER";
                    break;
                case RESUME_PLAYER:
                    name = "RESUME_PLAYER";
                    break;
                case SEEK_PLAYER:
                    name = "SEEK_PLAYER";
                    break;
                case STOP_PLAYER:
                    name = "STOP_PLAYER";
                    break;
                case SET_VOLUMN:
                    name = "SET_VOLUMN";
                    break;
                case ADJUST_VOLUMN:
                    name = "ADJUST_VOLUMN";
                    break;
                case MUTE_VOLUMN:
                    name = "MUTE_VOLUMN";
                    break;
                case UNMUTE_VOLUMN:
                    name = "UNMUTE_VOLUMN";
                    break;
                case MAX_VOLUMN:
                    name = "MAX_VOLUMN";
                    break;
                case MIN_VOLUMN:
                    name = "MIN_VOLUMN";
                    break;
                case UNMAX_VOLUMN:
                    name = "UNMAX_VOLUMN";
                    break;
                case PLAYER_CONTINUED:
                    name = "VIDEO_PLAYER_CONTINUED";
                    break;
                case SET_NEXT_MEDIA:
                    name = "SET_NEXT_MEDIA";
                    break;
                case SET_DANMAKU:
                    name = "SET_DANMAKU";
                    break;
                case USE_TVGUOPLAYER:
                    name = "USE_TVGUOPLAYER";
                    break;
                case USE_QYCOMPATPLAYER:
                    name = "USE_QYCOMPATPLAYER";
                    break;
                case CAPTURE_SCREEN:
                    name = "CAPTURE_SCREEN";
                    break;
                case TRAFFIC_PAUSE_PLAYER:
                    name = "TRAFFIC_PAUSE_PLAYER";
                    break;
                case SHOW_BIND_QRCODE:
                    name = "SHOW_BIND_QRCODE";
                    break;
                case SET_PLAY_MODE:
                    name = "SET_PLAY_MODE";
                    break;
                default:
                    name = "Unknown Command: " + msg;
            }

            return name;
        }
    }

    /**
     * True for any resource type except 6 and 0. Handlers negate it so that app-remote and forbid
     * rules apply only to commands from types 6 and 0.
     */
    private boolean isQimoCommand(int resourceType) {
        return resourceType != 6 && resourceType != 0;
    }

    /**
     * Reads the user's app-remote choice. "true" or "false" sets the mode accordingly and marks
     * the choice as the user's. Anything else uses the stored default and marks it as not the
     * user's. When the mode ends up on, the seek and volume rules are read too; when off, both
     * forbid bits are cleared.
     */
    public void updateAppMoteMode() {
        String appRemote = SharePrefereceUtil.getInstance().getUserSetAppRemote();
        if ("true".equals(appRemote)) {
            setSpecialMode(SpecialMode.APPREMOTEMODE, true);
            updateSeekControlMode();
            updateVolControlMode();
            isUserAppRemote = true;
        } else if ("false".equals(appRemote)) {
            setSpecialMode(SpecialMode.APPREMOTEMODE, false);
            setSpecialMode(SpecialMode.SEEKFORBIDMODE, false);
            setSpecialMode(SpecialMode.VOLFORBIDMODE, false);
            isUserAppRemote = true;
        } else {
            isUserAppRemote = false;
            if (SharePrefereceUtil.getInstance().getAppRemote()) {
                setSpecialMode(SpecialMode.APPREMOTEMODE, true);
                updateSeekControlMode();
                updateVolControlMode();
            } else {
                setSpecialMode(SpecialMode.APPREMOTEMODE, false);
                setSpecialMode(SpecialMode.SEEKFORBIDMODE, false);
                setSpecialMode(SpecialMode.VOLFORBIDMODE, false);
            }
        }
    }

    /**
     * Used only when app-remote is on. User "true" allows seeking, "false" forbids it, and no
     * setting forbids by default. The first two mark the choice as the user's, so blocked seeks
     * report "user".
     */
    private void updateSeekControlMode() {
        String seekControl = SharePrefereceUtil.getInstance().getUserSetSeekControl();
        if ("true".equals(seekControl)) {
            setSpecialMode(SpecialMode.SEEKFORBIDMODE, false);
            isUserSeekForbid = true;
        } else if ("false".equals(seekControl)) {
            setSpecialMode(SpecialMode.SEEKFORBIDMODE, true);
            isUserSeekForbid = true;
        } else {
            setSpecialMode(SpecialMode.SEEKFORBIDMODE, true);
        }
    }

    /**
     * Same rule for volume: "true" allows, "false" forbids, and no setting forbids by default
     * without marking it as the user's.
     */
    private void updateVolControlMode() {
        String volControl = SharePrefereceUtil.getInstance().getUserSetVolControl();
        if ("true".equals(volControl)) {
            setSpecialMode(SpecialMode.VOLFORBIDMODE, false);
            isUserVolForbid = true;
        } else if ("false".equals(volControl)) {
            setSpecialMode(SpecialMode.VOLFORBIDMODE, true);
            isUserVolForbid = true;
        } else {
            setSpecialMode(SpecialMode.VOLFORBIDMODE, true);
        }
    }

    public void updateEarphoneMode(boolean earphoneMode) {
        setSpecialMode(SpecialMode.EARPHONEMODE, earphoneMode);
    }

    /**
     * <p>Update the current sound effect mode.</p>
     */
    public void updateSoundEffectMode(boolean soundeffectMode) {
        setSpecialMode(SpecialMode.SOUNDEFFECTMODE, soundeffectMode);
    }

    /**
     * A null bundle leaves the cloud-remote source unchanged.
     */
    public void updateCloudRemoteSource(MediaService.BootPlayerBundle bundle) {
        if (bundle != null) {
            CloudRemoteMode.updateSource(bundle.source);
        }
    }

    /**
     * Adds back the one subtracted when the countdown was set; 0 when no countdown runs.
     */
    public int getRemainEpisode() {
        return mStopEpisodeCountDown + 1;
    }

    private void resetStopEpisode() {
        mStopEpisodeCountDown = -1;
        mStopEpPicPath = null;
    }

    /**
     * Cancels the timer and forgets both the countdown and the picture path, so a later
     * resumeStopVideoDelay does nothing.
     */
    public void resetStopVideoDelay() {
        if (mStopDelayTimer != null) {
            mStopDelayTimer.cancel();
            mStopDelayTimer = null;
        }
        mStopDelayCountDown = -1;
        mStopPicPath = null;
    }

    /**
     * Cancels the timer but keeps mStopDelayCountDown and the picture path for
     * resumeStopVideoDelay.
     */
    public void pauseStopVideoDelay() {
        if (mStopDelayTimer != null) {
            mStopDelayTimer.cancel();
            mStopDelayTimer = null;
        }
    }

    /**
     * Restarts from the seconds saved at the last tick. Example: paused with 29 left, a new 29000
     * ms timer starts. Does nothing when no countdown is pending.
     */
    public void resumeStopVideoDelay() {
        if (mStopDelayCountDown != -1) {
            mStopDelayTimer = new CountDownTimer(mStopDelayCountDown * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mStopDelayCountDown = (int) millisUntilFinished / 1000;
                }
                @Override
                public void onFinish() {
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_STOP_RQST, 0, mStopPicPath);
                    mStopDelayCountDown = -1;
                }
            }.start();
        }
    }

    /**
     * Removes the pending refresh; the chain stays stopped until something posts the message
     * again.
     */
    public void resetUpdateP2PConfig() {
        removeMessages(Msg.UPDATE_P2P_CONFIG);
    }

    public void resetUpdateHCDNConfig() {
        removeMessages(Msg.UPDATE_HCDN_CONFIG);
    }

    /**
     * Enriches a MediaInfo once, guarded by isProcessed, and returns it; the result may be the
     * object UserInfoHolder returns. It fills in the source, blanks titles of non-white-listed
     * sources, and starts lookups. Some lookups run on new threads and later send
     * PLY_UPDATE_MEDIA_RQST with an UPDATE_MEDIA_* code, so the first copy the player sees may
     * lack title, user info or resolution list.
     */
    public MediaInfo preprocessMediaInfo(MediaInfo info) {
        if (!info.isProcessed) {
            // Marked before any work, so later calls skip it.
            info.isProcessed = true;

            switch (info.mediaType) {
                case 0:
                    // Type 7 video fetches a missing name in the background. Media with an offline
                    // URL gets user info and resolution list in the background; otherwise user
                    // info is added inline.
                    if (info.resourceType == 7) {
                        if (StringUtils.isEmpty(info.qiyiInfo.name)) {
                            getQiyiVideoNameByRequest(info);
                        }
                        if (isOfflineMedia(info)) {
                            prepareOnlineVideoUserInfo(info);
                            prepareOnlineVideoResList(info);
                        } else {
                            info = UserInfoHolder.getInstance().appendUserInfo(info, true);
                        }
                    } else if (info.resourceType == 8) {
                        String source;
                        if (!StringUtils.isEmpty(info.videoInfo.source)) {
                            source = info.videoInfo.source;
                        } else {
                            source = CommonUtil.getS2(info.videoInfo.uri);
                        }
                        if (!LandeRelMediaController.getInstance().isSourceInWhiteList(source)) {
                            info.videoInfo.name = "";
                        }
                        info.videoInfo.source = source;
                        if ("wolive".equals(source) || "wovideo".equals(source)) {
                            info = updateMediaInfoWithUnicom(info);
                        } else {
                            info = updateMediaInfoWithHtmlApi(info);
                        }
                        info.videoInfo.source = source;
                    } else {
                        // Other video types run the tencent or youku lookups in the background.
                        // Tencent and non-white-listed sources lose their title, and "other"
                        // sources whose URI contains the local subnet IP are tagged "intranet".
                        String source;
                        if (!StringUtils.isEmpty(info.videoInfo.source)) {
                            source = info.videoInfo.source;
                        } else {
                            source = CommonUtil.getS2(info.videoInfo.uri);
                        }
                        updateVideoInfoByRequest(info, source);
                        if (!CommonUtil.isVideoFromWhiteList(source) || "tencent".equals(source)) {
                            Log.d(TAG, "this video is from " + source
                                    + " whitch isn't from white list app, remove it title: " + info.videoInfo.name);
                            info.videoInfo.name = "";
                        }
                        if (source.equals("other") && isIntraNetUrl(info.videoInfo.uri)) {
                          source = "intranet";
                        }
                        info.videoInfo.source = source;
                    }
                    break;
                // Music fills in the source; for "netease" it also derives songId from the URI.
                case 1: {
                    String source;
                    if (!StringUtils.isEmpty(info.musicInfo.source)) {
                        source = info.musicInfo.source;
                    } else {
                        source = CommonUtil.getS2(info.musicInfo.uri);
                    }
                    info.musicInfo.source = source;
                    if (source != null && source.equals("netease")) {
                        if (info.musicInfo.uri != null) {
                            // contains is a plain substring test. When "id" appears, the id query
                            // parameter is used. Otherwise a decoded cache path such as
                            // "/data/Cache/12345-x.mp3" gives the text between the last slash and
                            // the first dash, "12345". On failure songId keeps its old value. Any
                            // other URI sets the literal string "null".
                            if (info.musicInfo.uri.contains("id")) {
                                Uri uri = Uri.parse(info.musicInfo.uri);
                                info.musicInfo.songId = uri.getQueryParameter("id");
                            } else if (info.musicInfo.uri.contains("Cache")) {
                                try {
                                    String mu = URLDecoder.decode(
                                            info.musicInfo.uri, "UTF-8");

                                    int begin = mu.lastIndexOf("/") + 1;
                                    int end = mu.indexOf("-");
                                    info.musicInfo.songId = mu.substring(begin, end);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                info.musicInfo.songId = "null";
                            }
                        }
                    }
                    Log.i(TAG, "update songId accroding to the music's source:" + info.musicInfo.songId);
                    break;
                }
                // Pictures: only type 7 gets a source, taken from the picture URL when empty.
                case 2:
                    switch (info.resourceType) {
                        case 7:
                            info.qimoPictureInfo.source = TextUtils.isEmpty(
                                    info.qimoPictureInfo.source) ? CommonUtil
                                    .getS2(info.qimoPictureInfo.picture.url)
                                    : info.qimoPictureInfo.source;
                            break;
                    }
                    break;
            }
        }

        return info;
    }

    /**
     * Runs the HTML-API lookups on a new thread and joins it. The caller waits until the ids, the
     * VIP flag ("2" when empty), the tvId and the thumbnail are filled in.
     */
    private MediaInfo updateMediaInfoWithHtmlApi(final MediaInfo info) {
        Thread t = new Thread() {
            @Override
            public void run() {
                info.videoInfo.id1 = ApiPluginInstance.getInstance().getId1(
                        info.videoInfo.webUrl, info.videoInfo.source);
                info.videoInfo.id2 = ApiPluginInstance.getInstance().getId2(
                        info.videoInfo.webUrl, info.videoInfo.source);
                String isVip = (String) ApiPluginInstance.getInstance()
                        .controlCommand("getvideovip", info.videoInfo.source,
                                info.videoInfo.webUrl, info.videoInfo.cookie);
                info.videoInfo.isVip = TextUtils.isEmpty(isVip) ? "2" : isVip;
                String tvId = (String) ApiPluginInstance.getInstance()
                        .controlCommand("gettvid", info.videoInfo.source,
                                info.videoInfo.webUrl, info.videoInfo.cookie);
                if (!TextUtils.isEmpty(tvId)) {
                    info.videoInfo.tvId = tvId;
                }
                // baiduyun thumbnails are looked up by bdyPath; all other sources by web URL.
                if ("baiduyun".equals(info.videoInfo.source)) {
                    info.videoInfo.thumbnailUrl = ApiPluginInstance
                            .getInstance().getImageUrl(info.videoInfo.bdyPath,
                                    info.videoInfo.source,
                                    info.videoInfo.cookie);
                } else {
                    info.videoInfo.thumbnailUrl = ApiPluginInstance
                            .getInstance().getImageUrl(info.videoInfo.webUrl,
                                    info.videoInfo.source,
                                    info.videoInfo.cookie);
                }
            }
        };
        t.start();
        try {
            // An interrupt during join restores the flag and returns info with whatever the thread
            // had filled so far.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return info;
    }

    /**
     * Returns the info unchanged.
     */
    private MediaInfo updateMediaInfoWithUnicom(final MediaInfo info) {
        return info;
    }

    /**
     * Offline when a qiyiInfo exists with a non-empty offline_url.
     */
    private boolean isOfflineMedia(MediaInfo info) {
        return info.qiyiInfo != null && !TextUtils.isEmpty(info.qiyiInfo.offline_url);
    }

    /**
     * Extracts a vid from tencent or youku URIs on the calling thread. On a new thread it then
     * looks up the tvId (and for tencent the title) and pushes the result to the video node. Other
     * sources do nothing.
     */
    private void updateVideoInfoByRequest(final MediaInfo info, final String source) {
        String tmpVid = "";
        if (source.equals("tencent") || source.equals("youku")) {
            if (source.equals("tencent")) {
                try {
                    int end = info.videoInfo.uri.indexOf("?");
                    int begin = info.videoInfo.uri.lastIndexOf("/");
                    tmpVid = info.videoInfo.uri.substring(begin + 1, end).split("\\.")[0];
                } catch (Exception e) {
                    Log.w(TAG, "get tencent vid exception", e);
                }
            } else if (source.equals("youku")) {
                try {
                    URL url = new URL(info.videoInfo.uri);
                    // Youku: for a query part starting with "vid", the 15 characters after "vid="
                    // (indexes 4 to 18). The last match wins, and a shorter value throws and is
                    // logged.
                    String[] querys = url.getQuery().split("&");
                    for (String query : querys) {
                        if (query.startsWith("vid")) {
                            tmpVid = query.substring(4, 19);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "get youku vid exception", e);
                }
            } else {
                tmpVid = "";
            }
            final String vid = tmpVid;
            new Thread() {
                @Override
                public void run() {
                    // Tencent always blanks the title first. For white-listed sources it fills in
                    // any title found and sends UPDATE_MEDIA_TITLE; otherwise it sends
                    // UPDATE_MEDIA_RESOURCE.
                    if (source.equals("tencent")) {
                        QimoVidRelationInfo r = LandeRelClient.getVidRelation(
                                "qq", vid);
                        // tvId is taken only when the reply code is "C000".
                        if (r != null && "C000".equals(r.code)) {
                            info.videoInfo.tvId = r.data.videoId;
                        }
                        info.videoInfo.name = "";
                        if (CommonUtil.isVideoFromWhiteList(source)) {
                            String name = LandeRelClient.getTencentTitle(vid);
                            if (name != null) {
                                info.videoInfo.name = name;
                            }
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_MEDIA_RQST, UPDATE_MEDIA_TITLE, info);
                        } else {
                            mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_MEDIA_RQST, UPDATE_MEDIA_RESOURCE, info);
                        }
                    }
                    if (source.equals("youku")) {
                        QimoVidRelationInfo r = LandeRelClient.getVidRelation(
                                "youku", vid);
                        if (r != null && "C000".equals(r.code)) {
                            info.videoInfo.tvId = r.data.videoId;
                        }
                        mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_MEDIA_RQST, UPDATE_MEDIA_RESOURCE, info);
                    }
                }
            }.start();
        }
    }

    /**
     * Intranet when the URL contains the device's subnet IP string; false when that string is
     * empty.
     */
    private boolean isIntraNetUrl(String url) {
        String s = NetProfile.getSubnetIp();
        return !StringUtils.isEmpty(s) && url.contains(s);
    }

    /**
     * Looks up a name on a new thread. The lookup used depends on whether albumId or tvId ends in
     * "09" or "22". It sends UPDATE_MEDIA_TITLE even when nothing was found.
     */
    private void getQiyiVideoNameByRequest(final MediaInfo info) {
        new Thread() {
            @Override
            public void run() {
                if (info.qiyiInfo.albumId.endsWith("09")) {
                    UGCInfo i = LandeRelClient.getUGCInfo(info.qiyiInfo.albumId);
                    if (i != null) {
                        info.qiyiInfo.name = i.name;
                    }
                } else if (info.qiyiInfo.albumId.endsWith("22")) {
                    LiveProgramInfo i = LandeRelClient
                            .getLiveProgramInfo(info.qiyiInfo.albumId);
                    if (i != null) {
                        info.qiyiInfo.name = i.data.name;
                    }
                } else if (info.qiyiInfo.tvId.endsWith("22")) {
                    LiveProgramInfo i = LandeRelClient
                            .getLiveProgramInfo(info.qiyiInfo.tvId);
                    if (i != null) {
                        info.qiyiInfo.name = i.data.name;
                    }
                } else {
                    String r = LandeRelClient.getVideoName(info.qiyiInfo.tvId);
                    if (r != null) {
                        info.qiyiInfo.name = r;
                    }
                }
                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_MEDIA_RQST, UPDATE_MEDIA_TITLE, info);
            }
        }.start();
    }

    /**
     * Appends user info on a new thread and sends the result as UPDATE_MEDIA_USER.
     */
    private void prepareOnlineVideoUserInfo(final MediaInfo info) {
        new Thread() {
            @Override
            public void run() {
                MediaInfo newInfo = UserInfoHolder.getInstance().appendUserInfo(info, true);
                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_MEDIA_RQST, UPDATE_MEDIA_USER, newInfo);
            }
        }.start();
    }

    /**
     * Builds the resolution list from the keys of getResList, appends the current res if missing,
     * and converts it to ints. Example: keys "2" and "4" with res 5 give [2, 4, 5], in keySet
     * order. A non-numeric key throws NumberFormatException inside the thread.
     */
    private void prepareOnlineVideoResList(final MediaInfo info) {
        new Thread() {
            @Override
            public void run() {
                List<String> resList = new ArrayList<String>(LandeRelClient
                        .getResList(info.qiyiInfo.author,
                                info.qiyiInfo.tvId, CommonUtil.getDeviceId())
                        .keySet());
                String curRes = String.valueOf(info.qiyiInfo.res);
                if (!resList.contains(curRes)) {
                    resList.add(curRes);
                }
                info.qiyiInfo.resList = new int[resList.size()];
                for (int i = 0; i < resList.size(); ++i) {
                    info.qiyiInfo.resList[i] = Integer
                            .valueOf(resList.get(i));
                }
                mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_MEDIA_RQST, UPDATE_MEDIA_RESLIST, info);
            }
        }.start();
    }

    /**
     * Replaces any earlier timer and tasks, so only one set runs. The position task runs every 500
     * ms and the P2P upload check every 5 minutes, both starting after 1 s on the Timer thread.
     */
    private void startPlayerTimer() {

        if (mPlayerTimer != null) {
            mPlayerTimer.cancel();
            mPlayerTimer = null;
        }

        mPlayerTimer = new Timer();

        if (mGetPositionTask != null) {
            mGetPositionTask.cancel();
            mGetPositionTask = null;
        }

        mGetPositionTask = new TimerTask() {
            @Override
            public void run() {
                // Asks whichever player is active; the reply comes back as PLY_GET_POSITION_RSPS.
                mMediaService.sendCmd(MediaService.Node.ActivePlayer(),
                        MediaService.Cmd.PLY_GET_POSITION_RQST,
                        0, null);
                // When overheating is reported, the p2p config is pushed to the video node again.
                if (P2PUtils.enterOverHeating()) {
                    Log.d(TAG, "close p2p upload");
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_CONFIG, 0, "p2p");
                }
                // Get Offline Cache Remain
                long length = ProxyServer.getCacheLength();
                long total = ProxyServer.getFileLength();
                // Offline cache estimate. dLen is the growth over the last 500 ms, so total / dLen
                // counts half seconds for the whole file, and dividing by 120 gives minutes.
                // Example: total 600000000 and growth 500000 give 1200 intervals, which is 10
                // minutes. No growth gives Integer.MAX_VALUE.
                if (mOfflineCacheLength != -1) {
                    long dLen = length - mOfflineCacheLength;
                    if (dLen > 0) {
                        mOfflineCacheExpectMin = (int) (total / (float) dLen / 120f);
                    } else {
                        mOfflineCacheExpectMin = Integer.MAX_VALUE;
                    }
                }
                QimoDebug.getInstance()
                        .updateOfflineCache(
                                new long[] { length, total, mOfflineCacheExpectMin });
                // Saved as the baseline for the next sample's growth.
                mOfflineCacheLength = length;
            }
        };

        if (mMonitorP2PTask != null) {
            mMonitorP2PTask.cancel();
            mMonitorP2PTask = null;
        }

        mMonitorP2PTask = new TimerTask() {
            @Override
            public void run() {
                if (P2PUtils.isOverUploadLimit()) {
                    Log.d(TAG, "close p2p upload");
                    mMediaService.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_UPDATE_CONFIG, 0, "p2p");
                }
            }
        };

        mPlayerTimer.schedule(mGetPositionTask, 1000, 500);
        mPlayerTimer.schedule(mMonitorP2PTask, 1000, 5 * 60 * 1000);
    }

    /**
     * Null checks make this a no-op when nothing is running. It also resets position data for
     * getCurrPos and getDuration.
     */
    private void stopPlayerTimer() {
        if (mPlayerTimer != null) {
            mPlayerTimer.cancel();
        }
        mPlayerTimer = null;

        if (mGetPositionTask != null) {
            mGetPositionTask.cancel();
        }
        mGetPositionTask = null;

        if (mMonitorP2PTask != null) {
            mMonitorP2PTask.cancel();
        }
        mMonitorP2PTask = null;
        resetPosAndDuration();
    }

    private void resetP2POverHeatMonitor() {
        P2PUtils.resetOverHeatState();
    }

    /**
     * Compares that the source which send the command is corresponding to
     * current media source
     * 
     * @param resourceType
     * @return boolean - true : the source is corresponding to current media
     *         source - false : the source isn't corresponding to current media
     *         source
     */
    private boolean commandResourceTypeCheck(int resourceType) {
        boolean isCapatiable = true;
        // Passes when the command type is 9, matches the current type, or no type is recorded
        // (-1). Example: current 7, command 6 fails with a warning; command 9 passes.
        if (resourceType != 9
                && isResTypeDiffCurrent(resourceType) && mCurResourceType != -1) {
            Log.w(TAG, "command resourceType doesn't correspond with media, "
                    + "command: " + resourceType + ", " + "player: "
                    + mCurResourceType);
            isCapatiable = false;
        }
        return isCapatiable;
    }

    /**
     * Expands one HTML-API video into one type 8 MediaInfo per entry from getVideoList. Session,
     * headers, cookie, source and related fields are copied from the original, and baiduyun uses
     * bdyPath as the URL. Returns null, not an empty list, when the API gives nothing.
     */
    public List<MediaInfo> prepareVideoList(MediaInfo info) {
        String url = "";
        if ("baiduyun".equals(info.videoInfo.source)) {
            url = info.videoInfo.bdyPath;
        } else {
            url = info.videoInfo.webUrl;
        }
        List<HtmlVideoMediaInfo> videoInfosList = ApiPluginInstance.getInstance().getVideoList(
                url, info.videoInfo.source, info.videoInfo.cookie);
        List<MediaInfo> mediaInfoList = null;
        if (videoInfosList != null && videoInfosList.size() != 0) {
            mediaInfoList = new ArrayList<MediaInfo>();
            for (HtmlVideoMediaInfo videoInfo : videoInfosList) {
                MediaInfo mediaInfo = new MediaInfo(0, 8);
                mediaInfo.session = info.session;
                mediaInfo.videoInfo.name = videoInfo.name;
                mediaInfo.videoInfo.resList = new ArrayList<MediaInfo.VideoInfo>();
                if (videoInfo.resList != null) {
                    for (HtmlVideoMediaInfo.StreamResource resource : videoInfo.resList) {
                        MediaInfo.VideoInfo item = mediaInfo.new VideoInfo();
                        item.res = String.valueOf(resource.res);
                        item.uri = resource.url;
                        item.requestHeaders = resource.header;
                        mediaInfo.videoInfo.resList.add(item);
                    }
                }
                mediaInfo.videoInfo.webUrl = videoInfo.webUrl;
                mediaInfo.videoInfo.id1 = videoInfo.id1;
                mediaInfo.videoInfo.id2 = videoInfo.id2;
                mediaInfo.videoInfo.tvId = videoInfo.danmakuId;
                mediaInfo.videoInfo.requestHeaders = info.videoInfo.requestHeaders;
                mediaInfo.videoInfo.fc = info.videoInfo.fc;
                mediaInfo.videoInfo.uuid = info.videoInfo.uuid;
                mediaInfo.videoInfo.source = info.videoInfo.source;
                mediaInfo.videoInfo.bdyDocId = info.videoInfo.bdyDocId;
                mediaInfo.videoInfo.platform = info.videoInfo.platform;
                mediaInfo.videoInfo.cookie = info.videoInfo.cookie;
                // The boolean VIP flag becomes "1" or "2", the same strings
                // updateMediaInfoWithHtmlApi writes, where "2" is also its empty default.
                mediaInfo.videoInfo.isVip = videoInfo.isVip ? "1" : "2";
                mediaInfoList.add(mediaInfo);

            }
        }
        return mediaInfoList;
    }

    /**
     * Receives commands and events from the player nodes. Lifecycle events become machine messages
     * through sendMessage, which queues them for the machine's thread. Position, subtitle and mode
     * events update fields or call handlers directly instead.
     */
    private MediaService.CommandListener mCommandListener = new MediaService.CommandListener() {
        @Override
        public void onCmdReceived(int sender, int receiver, int command, long arg, Object obj) {
            switch (command) {
                case 51713:
                    sendMessage(Msg.SHOW_VOICE_COMMAND, (String) obj);
                    break;
                // Player callback info is stamped with the current session, key and previous title
                // before it is forwarded.
                case MediaService.Cmd.SRC_NOTIFY_MEDIA_INFO_RQST:
                    if (obj != null && obj instanceof QimoVideoCallbakInfo) {
                        LandeRelMediaController
                                .getInstance()
                                .sendQimoVideoCallbackInfo(
                                        ((QimoVideoCallbakInfo) obj).setSession(session)
                                                .setKey(key).setPreviousTitle(MediaManager
                                                        .getInstance().getPreviousTitle()));
                    }
                    break;
                // arg holds the position and obj the duration as a String. A null or non-numeric
                // duration gives Integer.MAX_VALUE, since parseInt throws NumberFormatException
                // for both.
                case MediaService.Cmd.PLY_GET_POSITION_RSPS:
                    setCurrPos((int) arg);
                    try {
                        setDuration(Integer.parseInt((String) obj));
                    } catch (NumberFormatException e) {
                        setDuration(Integer.MAX_VALUE);
                    }
                    break;
                // Each node's launch event maps to its *_LAUNCHED message. Prepare, stop and
                // release below follow the same per-node pattern.
                case MediaService.Cmd.PLY_LAUNCH_EVNT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_LAUNCHED);
                            break;
                        case MediaService.Node.PLY_MUSIC:
                            sendMessage(Msg.MUSIC_PLAYER_LAUNCHED);
                            break;
                        case MediaService.Node.PLY_PICTURE:
                            sendMessage(Msg.PICTURE_PLAYER_LAUNCHED);
                            break;
                        case MediaService.Node.PLY_MIRROR:
                            sendMessage(Msg.MIRROR_LAUNCHED);
                    }
                    break;
                case MediaService.Cmd.PLY_PREPARE_EVNT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_PREPARED);
                            break;
                        case MediaService.Node.PLY_MUSIC:
                            sendMessage(Msg.MUSIC_PLAYER_PREPARED);
                            break;
                        case MediaService.Node.PLY_PICTURE:
                            sendMessage(Msg.PICTURE_PLAYER_PREPARED);
                    }
                    break;
                case MediaService.Cmd.PLY_STOP_EVNT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_STOPED);
                            break;
                        case MediaService.Node.PLY_MUSIC:
                            sendMessage(Msg.MUSIC_PLAYER_STOPED);
                            break;
                        case MediaService.Node.PLY_PICTURE:
                            sendMessage(Msg.PICTURE_PLAYER_STOPED);
                            break;
                        case MediaService.Node.PLY_MIRROR:
                            sendMessage(Msg.MIRROR_STOPED);
                    }
                    break;
                // onExit runs before RELEASED is queued, so callbacks and the position reset
                // happen before the machine returns to idle. Only a Boolean payload can set
                // forceClosePlayer.
                case MediaService.Cmd.PLY_RELEASE_EVNT: {
                    boolean forceClosePlayer = false;
                    if (obj != null && obj instanceof Boolean) {
                        forceClosePlayer = Boolean.parseBoolean(obj.toString());
                    }
                    Log.d(TAG, "forceClosePlayer: " + forceClosePlayer);
                    onExit(receiver, mCurResourceType, forceClosePlayer);
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_RELEASED);
                            break;
                        case MediaService.Node.PLY_MUSIC:
                            sendMessage(Msg.MUSIC_PLAYER_RELEASED);
                            break;
                        case MediaService.Node.PLY_PICTURE:
                            sendMessage(Msg.PICTURE_PLAYER_RELEASED);
                            break;
                        case MediaService.Node.PLY_MIRROR:
                            sendMessage(Msg.MIRROR_RELEASED);
                    }
                    break;
                }
                // Video and music both map to PLAYER_CONTINUED; each playing state handles it for
                // its own player.
                case MediaService.Cmd.PLY_NEXT_EVNT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                        case MediaService.Node.PLY_MUSIC:
                            sendMessage(Msg.PLAYER_CONTINUED);
                    }
                    break;
                case MediaService.Cmd.PLY_PAUSE_EVNT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_PAUSED);
                            break;
                        case MediaService.Node.PLY_MUSIC:
                            sendMessage(Msg.MUSIC_PLAYER_PAUSED);
                    }
                    break;
                case MediaService.Cmd.PLY_RESUME_EVNT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_RESUMED);
                            break;
                        case MediaService.Node.PLY_MUSIC:
                            sendMessage(Msg.MUSIC_PLAYER_RESUMED);
                    }
                    break;
                // arg 1 turns audio bypass on and anything else turns it off; the volume handlers
                // and getCurFeatureBitmap read the bit.
                case MediaService.Cmd.PLY_AUDIO_BYPASS_EVNT:
                    setSpecialMode(SpecialMode.AUDIOBYPASSMODE, arg == 1);
                    break;
                case MediaService.Cmd.PLY_GET_CURRENT_SUBTITLE_EVNT:
                    curSubtitle = (String) obj;
                    break;
                case MediaService.Cmd.PLY_GET_ALL_SUBTITLE_EVNT:
                    subtitleList = (List<String>) obj;
                    break;
                case MediaService.Cmd.PLY_UI_HIDED_EVENT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_UI_HIDED);
                            break;
                    }
                    break;
                case MediaService.Cmd.PLY_ERROR_EVNT:
                    switch (receiver) {
                        case MediaService.Node.PLY_VIDEO:
                            sendMessage(Msg.VIDEO_PLAYER_ERROR);
                            break;
                    }
                    break;
                // arg 1 clears LIVEVIDEOMODE; any other value sets it, which blocks
                // SET_VIDEO_SPEED and removes speed-up from the feature bits.
                case MediaService.Cmd.PLY_PLAY_RATE_ENABLE_EVNT:
                    if (arg == 1) {
                      setSpecialMode(SpecialMode.LIVEVIDEOMODE, false);
                    } else {
                      setSpecialMode(SpecialMode.LIVEVIDEOMODE, true);
                    }
                    break;

                case MediaService.Cmd.PLY_PCM_BLOCK_CHANGE_EVNT:
                    AirplayHandler.getInstance().onSetPcmBlock(arg == 1);
                    break;

                case MediaService.Cmd.PLY_PLAY_FINISH_EVNT:
                    AirplayHandler.getInstance().onVideoPlayFinished(arg == 1);
                    break;

                // arg 0 passes obj to AirplayHandler as a String; any other arg goes to
                // QimoHandler as an int.
                case MediaService.Cmd.PLY_VIDEO_EVENT_EVNT:
                    if (arg == 0) {
                        AirplayHandler.getInstance().onSendVideoEvent((String) obj);
                    } else {
                        QimoHandler.getInstance().onSendVideoEvent((int) arg);
                    }
                    break;

                case MediaService.Cmd.PLY_MIRROR_QUALITY_SET_EVNT:
                    AirplayHandler.getInstance().onSetMirrorQuality((int) arg);
                    break;

                case MediaService.Cmd.PLY_VIDEO_STOPPED_EVNT:
                  AirplayHandler.getInstance().onNotifyVideoPlayStopped();
                  break;

                case MediaService.Cmd.PLY_MIRROR_QUALITY_UPDTAE_EVNT: {
                    int quality = AirplayHandler.getInstance().onGetMirrorQuality();
                    AirplayHandler.getInstance().setCurMirrorQuality(quality);
                    break;
                }

                // obj is an Object array holding an Integer and then a Boolean.
                case MediaService.Cmd.PLY_UPDATE_DLNA_VOLUME_EVNT:
                  {
                    Object[] params = (Object[]) obj;
                    QimoHandler.getInstance().notifyDLNAVolumeState((Integer) params[0], (Boolean) params[1]);
                    break;
                  }

                default:
                    break;
            }
        }
    };

    /**
     * Supplies the next media when a player asks. fetchMode indexes FetchMode.values(), so it must
     * be in range. Returns null when MediaManager has nothing, otherwise the preprocessed info.
     */
    private MediaService.ContentCallback mContentCallback = new MediaService.ContentCallback() {
        @Override
        public MediaInfo fetchMedia(int sender, int receiver, int fetchMode) {
            Log.d(TAG, "fetch media");
            MediaManager.FetchMode mode = MediaManager.FetchMode.values()[fetchMode];
            MediaInfo mediaInfo = MediaManager.getInstance().fetchMediaInfo(receiver, mode);

            if (mediaInfo == null) {
                Log.d(TAG, "mediaList is empty");
                return null;
            } else {
                return preprocessMediaInfo(mediaInfo);
            }
        }
    };
}
