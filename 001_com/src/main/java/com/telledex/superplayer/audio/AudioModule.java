/*
 * Runs the audio playback mode. Commands arriving through a MediaService connection drive a shared
 * SimplePlayer through boot, start, pause, resume, seek, queueing of the next track and close.
 * Player callbacks flow back out as commands to the active source node and as values in the shared
 * StateProperties: play state, metadata, cover, lyric, position and work mode. startPlayer only
 * plays while the work mode is AUDIO, which bootPlayer sets, so boot comes before start. Play time
 * is reported at stepped intervals through a message handler, and album covers are fetched on a
 * separate network thread. Lyrics come from LyricManager or the source, are matched against the
 * current song id and are decoded by LyricDecoder.
 */
package com.telledex.superplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.mediaservice.MediaService.Node;
import com.telledex.multiscreen.qimo.QimoVideoCallbakInfo;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.simpleplayer.LiveEvent;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.PlayerListener;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.TrackData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.superplayer.MediaWrapper;
import com.telledex.superplayer.PlayerModule;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayerui.audio.SongInfoResponse;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.pingback.util.SingleSecondTimer;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

/**
 * Player callbacks are attached only between onActive and onInactive, and commands are ignored
 * while mActive is false. initialize must run before either, because it creates the handlers and
 * the service they use.
 */
public class AudioModule extends PlayerModule implements MediaService.CommandListener, MediaService.ActiveListener, PlayerListener, PlayerPropObserver, LyricDecoder.LyricDecodeListener {
    /**
     * Control surface published under the "a_controller" property by initialize and cleared by
     * destory, so other components can drive playback without the command channel.
     */
    public class AudioController {
        public void finish(boolean clearContext) {
            // Closes with next 0, so changeWorkMode moves the work mode to IDLE.
            closePlayer(clearContext);
        }

        public boolean pause() {
            return mPlayer.pause(false);
        }

        public boolean resume() {
            return mPlayer.resume();
        }

        public void onVolumeAdjust() {
            // Volume is reported back only when the current media's source is the one isQPlay
            // checks.
            if (AudioModule.this.isQPlay()) {
                // Scales the music stream volume to 0..100; for example 7 of a maximum 15 gives
                // 7/15*100 = 46.67, which rounds to 47.
                int volume = (int) Math.round((((double) AudioModule.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / ((double) AudioModule.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))) * 100.0d);
                AudioModule.this.sendCmdToSrcIfAllowed(Node.ActiveSource(), 60436, 0, new Object[]{Integer.valueOf(volume), CommonUtil.getMuteState()});
            }
        }
    }

    /**
     * Error codes stored in mLastErrorCode. Any non-zero value makes the UI show ERROR and the
     * qimo state 7 until bootPlayer or startPlayer resets it to ERROR_NONE.
     */
    public static final int ERROR_BUFFER_TIMEOUT = 3;
    private static final int ERROR_NONE = 0;
    public static final int ERROR_START_TIMEOUT = 2;
    /**
     * Thresholds in milliseconds of accumulated play time: one report at 15 s, the next after
     * another 60 s, then one every 120 s.
     */
    private static final int FIRST_PINGBACK_INTERVAL = 15000;
    private static final int MSG_PINGBACK = 1;
    private static final int REGULAR_PINGBACK_INTERVAL = 120000;
    private static final int SECOND_PINGBACK_INTERVAL = 60000;
    private static final String TAG = "AudioModule";
    /**
     * Passed to setBufferTimeout in bootPlayer; 180000 ms is three minutes.
     */
    private static final int BUFFER_TIMEOUT = 180000;

    private AudioManager audioManager;
    private String mEventId;
    private Gson mGson;
    private Handler mHandler;
    private MediaInfo mInfo;
    private LyricDecoder mLyricDecoder;
    private MediaInfo mNextInfo;
    private SimplePlayer mPlayer;
    private SingleSecondTimer mPlayTimer;
    private MediaService mService;
    private boolean mActive = false;
    /**
     * Last qimo state reported. 3 is also what getQimoState returns for idle-like states, and
     * notifyMediaInfoToSource never sends 3.
     */
    private int mQimoState = 3;
    private int mLastErrorCode = ERROR_NONE;
    /**
     * While true, sendCmdToSrcIfAllowed drops commands; bootPlayer holds it for the whole boot.
     */
    private boolean mMuteCmdToSrc = false;
    /**
     * Set by bootPlayer and cleared by startPlayer. While it is set, onMediaPlayed neither queues
     * the next media nor notifies the source.
     */
    private boolean mBootingLock = false;
    /**
     * True from boot until the player reaches PREPARING or PREPARED, or fake play starts. While
     * true, stopped-like states show INITIALIZED rather than STOPED.
     */
    private boolean mInitializing = false;
    /**
     * True when the current media had no playable URI and playback is only simulated in the UI.
     */
    private boolean mFakePlay = false;
    /**
     * mInterval is the threshold for the next play-time report, and mPlayTime counts milliseconds
     * since the last one.
     */
    private int mInterval = FIRST_PINGBACK_INTERVAL;
    private long mPlayTime = 0;
    /**
     * Handler on the audio_network thread, used for album cover requests.
     */
    private Handler mNetworkHandler = null;
    /**
     * Hash of the lyric last decoded. 0 means none, and a null or empty lyric is also given 0 in
     * updateLyric.
     */
    private int mLyricHashCode = 0;
    private Handler.Callback mCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;
            switch (msg.what) {
                case MSG_PINGBACK:
                    // Each MSG_PINGBACK adds one second. Starting from 0 with mInterval 15000, the
                    // 15th message reaches 15000: a report is sent, mPlayTime resets and mInterval
                    // becomes 60000. Sixty more messages give the second report, then one follows
                    // every 120 messages.
                    AudioModule.this.mPlayTime = AudioModule.this.mPlayTime + 1000;
                    if (AudioModule.this.mPlayTime >= ((long) AudioModule.this.mInterval)) {
                        PingbackManager.getInstance().sendMusicTmPingback(AudioModule.this.mEventId, AudioModule.this.mPlayTime, AudioModule.this.getMediaInfoJson(), AudioModule.this.getAllPluginVersion(), PingbackUtils.getNetworkStatus());
                        AudioModule.this.mPlayTime = 0;
                        // The interval only steps forward; once REGULAR it stays REGULAR.
                        switch (AudioModule.this.mInterval) {
                            case FIRST_PINGBACK_INTERVAL:
                                AudioModule.this.mInterval = SECOND_PINGBACK_INTERVAL;
                                Log.d(AudioModule.TAG, "send first pingback");
                                break;
                            case SECOND_PINGBACK_INTERVAL:
                                AudioModule.this.mInterval = REGULAR_PINGBACK_INTERVAL;
                                Log.d(AudioModule.TAG, "send second pingback");
                                break;
                            case REGULAR_PINGBACK_INTERVAL:
                                Log.d(AudioModule.TAG, "send regular pingback");
                                break;
                            default:
                                break;
                        }
                    }
                    return handled;
                default:
                    // Returning false lets the Handler fall through to its own handleMessage for
                    // other message types.
                    return false;
            }
        }
    };
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                boolean isNoConnectivity = intent.getBooleanExtra("noConnectivity", false);
                Log.d("AudioModule", hashCode() + " noConnectivity: " + isNoConnectivity);
                // Losing connectivity closes playback only if an error is already recorded or the
                // player is buffering; playback of already buffered data is left running.
                if (isNoConnectivity && (AudioModule.this.mLastErrorCode != 0 || AudioModule.this.mPlayer.getState() == PlayerState.BUFFERING)) {
                    AudioModule.this.closePlayer(false);
                }
            }
        }
    };
    /**
     * Timestamp taken in startPlayer; sendLyricGetPingback reports the milliseconds elapsed until
     * a lyric is accepted.
     */
    private long getLyricStartTime = 0;
    /**
     * Publishes the player position to "a_position" every 100 ms while posted.
     */
    private Runnable mUpdatePlayPositionRunnable = new Runnable() {
        public void run() {
            AudioModule.this.mProp.set("a_position", AudioModule.this.mPlayer.getCurPosition());
            // Removing before reposting keeps a single pending copy, since
            // changeUpdatePositionState also calls run() directly on each PLAYING transition.
            AudioModule.this.mHandler.removeCallbacks(this);
            AudioModule.this.mHandler.postDelayed(this, 100);
        }
    };

    public AudioModule(Context context, StateProperties prop, Looper looper, SimplePlayer player) {
        super(context, prop, looper);
        this.mPlayer = player;
        this.audioManager = (AudioManager) context.getSystemService("audio");
    }

    /**
     * Creates the main handler on mLooper, the lyric decoder, the network thread and the
     * MediaService connection, and only then publishes the controller. It must run before the
     * module is activated or receives commands.
     */
    public void initialize() {
        this.mHandler = new Handler(this.mLooper, this.mCallback);
        this.mGson = new Gson();
        this.mLyricDecoder = new LyricDecoder();
        this.mLyricDecoder.setLyricDecodeListener(this);
        HandlerThread handlerThread = new HandlerThread("audio_network");
        handlerThread.start();
        this.mNetworkHandler = new Handler(handlerThread.getLooper());
        // 178 is also the value changeWorkMode maps to AUDIO.
        this.mService = new MediaService(this.mContext, 178);
        this.mService.setCommandListener(this);
        this.mService.setActiveListener(this);
        this.mService.connect();
        this.mProp.set("a_controller", new AudioController());
    }

    /**
     * Reverses initialize, removing the controller first so no caller reaches the module after the
     * service is disconnected.
     */
    public void destory() {
        this.mProp.set("a_controller", null);
        this.mService.disconnect();
        this.mService.setCommandListener(null);
        this.mService.setActiveListener(null);
    }

    /**
     * Registration here must stay paired with unregisterReceiver in onInactive; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    public void onActive(int loader) {
        this.mActive = true;
        this.mPlayer.addListener(this);
        this.mContext.registerReceiver(this.mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onInactive(int loader) {
        this.mActive = false;
        this.mPlayer.removeListener(this);
        this.mContext.unregisterReceiver(this.mConnectivityReceiver);
    }

    /**
     * Dispatches source commands by code. Everything is ignored while inactive, and unknown codes
     * are dropped.
     */
    public void onCmdReceived(int dst, int src, int cmd, long arg1, Object arg2) {
        if (this.mActive) {
            switch (cmd) {
                case 59906:
                    closePlayer((int) arg1, false);
                    return;
                case 59907:
                    startPlayer();
                    return;
                case 59908:
                    stopPlayer();
                    return;
                case 59909:
                    // Any non-null arg2 asks the player to pause buffering as well.
                    pausePlayer(arg2 != null);
                    return;
                case 59911:
                    // arg1 is passed straight through as the seek position.
                    this.mPlayer.seekTo(arg1);
                    return;
                case 59916:
                    setNextMedia();
                    return;
                case 59905:
                    bootPlayer();
                    return;
                case 59910:
                    resumePlayer();
                    return;
                case 59912:
                    updateUIInfo();
                    return;
                case 59915:
                    // Replies to the sending node rather than the active source, with the position
                    // as arg1 and the duration as a string.
                    this.mService.sendCmd(src, 60161, this.mPlayer.getCurPosition(), String.valueOf(this.mPlayer.getDuration()));
                    return;
                case 59924:
                    // arg2 carries a cache key and lyric text joined by the first '#'; for
                    // "k#[00:01]a" the key is "k" and the lyric "[00:01]a". The lyric is cached
                    // under the key plus ".QPlay" and applied only if the key equals the current
                    // song id.
                    if (arg2 != null) {
                        String arg2Str = arg2.toString();
                        int index = arg2Str.indexOf("#");
                        String cacheKey = arg2Str.substring(0, index);
                        String lyric = arg2Str.substring(index + 1);
                        Log.i(TAG, "cacheKey of music from QPlay:" + cacheKey + ".QPlay");
                        LyricManager.getInstance(this.mContext).cache(cacheKey + ".QPlay", lyric);
                        updateLyric(cacheKey, lyric);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Order matters: the qimo state, DLNA and UI updates go out before the close checks, which may
     * tear the player down and reset the audio properties.
     */
    public void onStateChanged(PlayerState fromState, PlayerState toState) {
        changeQimoState(toState);
        notifyDLNAState(toState);
        changeUIPlayState(toState);
        changeUpdatePositionState(toState);
        sendPauseResumeEventWhenStateChanged(fromState, toState);
        closePlayerWhenPlayEnd(fromState, toState);
        closePlayerWhenBufferNoNet(toState);
    }

    public void onMediaPlayed() {
        changeQimoState(PlayerState.PLAYING);
        // During the window between boot and start, the lock suppresses queueing and the played
        // notification; the pingback is still sent.
        if (!this.mBootingLock) {
            setNextMedia();
            sendCmdToSrcIfAllowed(Node.ActiveSource(), 60418, 0, null);
        }
        sendMusicPlayedPingback();
    }

    private void sendMusicPlayedPingback() {
        ConnectivityManager networkManager = (ConnectivityManager) ContextUtil.getContext().getSystemService("connectivity");
        NetworkInfo active = networkManager.getActiveNetworkInfo();
        if (!(active == null || active.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiInfo wifiInfo = ((WifiManager) ContextUtil.getContext().getApplicationContext().getSystemService("wifi")).getConnectionInfo();
                wifiInfo.getRssi();
            }
        }
        // The current MediaInfo is serialized with Gson as the pingback payload.
        String mediaInfo = this.mGson.toJson(this.mInfo);
        PingbackManager.getInstance().sendMusicPlayedPingbackInfo(mediaInfo, PingbackUtils.getNetworkStatus());
    }

    public void onError(int what, String details, Object extra) {
        handleError(what, details, extra);
    }

    public void onPlayNextMedia(MediaData nextMedia) {
        // The player has moved to the queued media, so the prefetched info becomes current and
        // mNextInfo stays null until setNextMedia runs again.
        this.mInfo = this.mNextInfo;
        this.mNextInfo = null;
        updateUIInfo();
        sendCmdToSrcIfAllowed(Node.ActiveSource(), 60421, 0, null);
    }

    public void onDefinitionChanged(int fromDefinition, int newDefinition) {

    }

    public void onSeekCompleted(long position) {
        // Reuses the code and arg that notifyDLNAState sends for PLAYING.
        sendCmdToSrcIfAllowed(Node.ActiveSource(), 60432, 2, null);
    }

    public void onADPlaying() {

    }

    public void onPreviewEnd() {

    }

    public void onTryAndSee(int previewMode, int previewType, int previewTime, int trySeeLevel) {

    }

    public void onVideoAreaChanged(int x, int y, int w, int h) {

    }

    /**
     * Reports bypass as arg1 1 when enabled and 0 otherwise. It goes through mService directly, so
     * mMuteCmdToSrc does not suppress it.
     */
    public void onAudioByPass(boolean byPassEnabled) {
        long j = 0;
        int dest = Node.ActiveSource();
        int i = 60424;
        if (byPassEnabled) {
            j = 1;
        }
        this.mService.sendCmd(dest, i, j, null);
    }

    public void onLiveStoped() {

    }

    public void onLiveEpisodeMessage(LiveEvent liveEvent) {

    }

    public void onShowSubtitle(String langString) {

    }

    public void onVideoChannelChanged(String fromKey, String toKey, Uri fromUri, Uri toUri) {

    }

    public void onVideoChannelChangeFailed(String fromKey, String toKey, Uri fromUri, Uri toUri, String reason) {

    }

    public void onScreenStillQuit(int duration, boolean isQuitByself, String pixelDesc) {

    }

    public void onBackupSwitch(String type, String fromPlayerTag, String toPlayerTag) {

    }

    public void onDefinitionsPrepared() {

    }

    public void onRetryDefinition(PlayerState state, int definition) {

    }

    public void onUserChoosed(String reson, UserInfo selectedUser, UserInfo lastSelectedUser, Object reservedInfo) {

    }

    public void onStartTimeout() {
        // Each timeout goes through handleError with its ERROR_* code and an error string that is
        // also parsed as an integer for the error pingback.
        handleError(2, "-1017003", null);
    }

    public void onBufferTimeout() {
        handleError(3, "-1017004", null);
    }

    @Override
    public void onBufferStucked(String reason) {

    }

    public void onDefinitionChangeFailed(int fromDefinition, int newDefinition, String details) {

    }

    @Override
    public void onMediaServerKilled(){

    }

    @Override
    public void onAudioTrackChanged(TrackData fromTrackData, TrackData toTrackData){

    }

    @Override
    public void onAudioTrackChangeFailed(TrackData fromTrackData, TrackData toTrackData, String reason){

    }

    @Override
    public void onSubtitleTrackChanged(TrackData fromTrackData, TrackData toTrackData){

    }

    @Override
    public void onSubtitleTrackChangeFailed(TrackData fromTrackData, TrackData toTrackData, String reason){

    }
    public void onBufferUpdate(long buffered) {

    }

    public void onBufferStateChanged(boolean bufferState) {
        // Entering buffering with no network closes the player and, unlike the other close paths,
        // passes clearContext true.
        if (bufferState && !NetProfile.isAvaliable()) {
            closePlayer(true);
        }
    }

    private void bootPlayer() {
        // Commands to the source are muted for the whole boot, so sendCmdToSrcIfAllowed calls
        // triggered by stop() and initialize() don't reach the source. The boot-done command below
        // bypasses the mute by calling mService directly.
        this.mMuteCmdToSrc = true;
        int priority = Process.getThreadPriority(Process.myTid());
        // The thread priority is raised for the boot and restored afterwards to the value read
        // above.
        Process.setThreadPriority(-8);
        synchronized (this.mPlayer) {
            Log.d(TAG, "bootPlayer");
            this.mBootingLock = true;
            this.mInitializing = true;
            this.mFakePlay = false;
            this.mProp.set("work_mode", WorkMode.AUDIO);
            this.mLastErrorCode = ERROR_NONE;
            this.mPlayer.stop();
            this.mPlayer.initialize(this.mContext);
            // Flushing drops callbacks queued by the old session before the new one starts.
            this.mPlayer.flushCallback();
            this.mPlayer.setBufferTimeout(BUFFER_TIMEOUT);
            this.mProp.set("a_play_state", PlayState.INITIALIZED);
            this.mService.sendCmd(Node.ActiveSource(), 60417, 0, null);
        }
        Process.setThreadPriority(priority);
        this.mMuteCmdToSrc = false;
    }

    private void closePlayer(boolean clearContext) {
        closePlayer(0, clearContext);
    }

    /**
     * Tears down only if the work mode is AUDIO, so repeated calls do nothing once changeWorkMode
     * has moved the mode away. next selects the following mode (see changeWorkMode), and
     * clearContext is forwarded to the source.
     */
    private void closePlayer(int next, boolean clearContext) {
        boolean release = false;
        synchronized (this.mPlayer) {
            Log.d(TAG, "closePlayer");
            if (((WorkMode) this.mProp.get("work_mode", WorkMode.IDLE)) == WorkMode.AUDIO) {
                // On a dongle device the work mode switches before teardown; otherwise it switches
                // after teardown, once all audio properties are cleared.
                boolean dongle = LandeRelFeatureUtils.getInstance().isDongle();
                if (dongle) {
                    changeWorkMode(next);
                }
                stopPlayTimePingback();
                this.mHandler.removeCallbacks(this.mUpdatePlayPositionRunnable);
                sendCmdToSrcIfAllowed(Node.ActiveSource(), 60419, 0, null);
                this.mPlayer.stop();
                this.mPlayer.release();
                this.mProp.set("a_play_state", PlayState.STOPED);
                this.mProp.set("a_title", null);
                this.mProp.set("a_artist", null);
                this.mProp.set("a_album", null);
                this.mProp.set("a_cover", null);
                this.mProp.set("a_lyric", null);
                // Resetting the hash lets the next song's lyric through even if its text is the
                // same.
                this.mLyricHashCode = 0;
                LyricManager.getInstance(this.mContext).cancelCurrentTask();
                sendCmdToSrcIfAllowed(Node.ActiveSource(), 60420, 0, Boolean.valueOf(clearContext));
                release = true;
                if (!dongle) {
                    changeWorkMode(next);
                }
            }
        }
        // The garbage collector is requested only after an actual teardown, and outside the player
        // lock.
        if (release) {
            System.gc();
        }
    }

    /**
     * Maps a node code to the next mode: 178 AUDIO, 179 IMAGE, 177 VIDEO and 180 MIRROR, each via
     * SWITCHING. Any other value, including the 0 used by closePlayer(boolean), goes straight to
     * IDLE.
     */
    private void changeWorkMode(int next) {
        switch (next) {
            case 178:
                this.mProp.set("work_mode", WorkMode.SWITCHING);
                this.mProp.set("next_mode", WorkMode.AUDIO);
                return;
            case 179:
                this.mProp.set("work_mode", WorkMode.SWITCHING);
                this.mProp.set("next_mode", WorkMode.IMAGE);
                return;
            case 177:
                this.mProp.set("work_mode", WorkMode.SWITCHING);
                this.mProp.set("next_mode", WorkMode.VIDEO);
                return;
            case 180:
                this.mProp.set("work_mode", WorkMode.SWITCHING);
                this.mProp.set("next_mode", WorkMode.MIRROR);
                return;
            default:
                this.mProp.set("work_mode", WorkMode.IDLE);
                this.mProp.set("next_mode", WorkMode.IDLE);
                return;
        }
    }

    /**
     * Fetches the head media from the active source and plays it if the mode is still AUDIO after
     * boot; a null fetch closes instead.
     */
    private void startPlayer() {
        int priority = Process.getThreadPriority(Process.myTid());
        Process.setThreadPriority(-8);
        this.mService.fetchMediaFrom(Node.ActiveSource(), 0, MediaManager.FetchMode.HEAD.ordinal());
        getLyricStartTime = System.currentTimeMillis();//get the start time of getting lyric
        this.mInfo = this.mService.getMedia();
        if (this.mInfo == null) {
            closePlayer(false);
        } else {
            synchronized (this.mPlayer) {
                // Clearing the boot lock lets onMediaPlayed queue the next track.
                this.mBootingLock = false;
                // If the module was closed or switched after boot, the media info is kept but
                // nothing plays.
                if (((WorkMode) this.mProp.get("work_mode", WorkMode.IDLE)) == WorkMode.AUDIO) {
                    MediaData data;
                    this.mLastErrorCode = ERROR_NONE;
                    updateUIInfo();
                    MediaWrapper mediaWrapper = MediaWrapper.wrap(this.mInfo);
                    if (mediaWrapper == null) {
                        data = null;
                    } else {
                        data = mediaWrapper.mediaData();
                    }
                    // With no playable URI, the player is released and play is faked: the UI shows
                    // PLAYING, and the source gets states 5 then 1 and the played command, with no
                    // player callbacks.
                    if (data == null || data.getUri() == null) {
                        this.mFakePlay = true;
                        this.mInitializing = false;
                        this.mPlayer.release();
                        changeUIPlayState(PlayerState.PLAYING);
                        notifyMediaInfoToSource(5);
                        notifyMediaInfoToSource(1);
                        sendCmdToSrcIfAllowed(Node.ActiveSource(), 60418, 0, null);
                    } else {
                        this.mFakePlay = false;
                        this.mPlayer.initialize(this.mContext);
                        // start() only follows a successful setMedia; on failure the player stays
                        // initialized without playing.
                        if (this.mPlayer.setMedia(data)) {
                            this.mPlayer.start();
                        }
                    }
                    // The play-time pingback starts for both fake and real play.
                    startPlayTimePingback();
                }
            }
            // The push result pingback is sent whenever media was fetched, even if the mode check
            // above skipped playback.
            PingbackManager.getInstance().sendPushResultPingbackInfo(this.mGson.toJson(this.mInfo), true, PingbackUtils.getNetworkStatus(), getAllPluginVersion(), LandeRelPlayerController.getStatus(), "");
        }
        Process.setThreadPriority(priority);
    }

    /**
     * Fetches the following media in ascending order and queues it. mNextInfo is stored even when
     * it can't be wrapped, and onPlayNextMedia promotes it.
     */
    private void setNextMedia() {
        this.mService.fetchMediaFrom(Node.ActiveSource(), 0, MediaManager.FetchMode.ASC.ordinal());
        this.mNextInfo = this.mService.getMedia();
        MediaWrapper wrapper = MediaWrapper.wrap(this.mNextInfo);
        if (wrapper != null) {
            this.mPlayer.setNextMedia(wrapper.mediaData());
        }
    }

    /**
     * Fake play has no player callbacks, so the UI state is set here directly; pausePlayer and
     * resumePlayer do the same.
     */
    private void stopPlayer() {
        this.mPlayer.stop();
        stopPlayTimePingback();
        if (this.mFakePlay) {
            changeUIPlayState(PlayerState.END);
        }
    }

    /**
     * Pausing flushes the accumulated play time but keeps the timer for resumePlayTimePingback.
     */
    private void pausePlayer(boolean pauseBuffering) {
        this.mPlayer.pause(pauseBuffering);
        pausePlayTimePingback();
        if (this.mFakePlay) {
            changeUIPlayState(PlayerState.PAUSED);
        }
    }

    private void resumePlayer() {
        this.mPlayer.resume();
        resumePlayTimePingback();
        if (this.mFakePlay) {
            changeUIPlayState(PlayerState.PLAYING);
        }
    }

    /**
     * Without network, any error closes the player. Otherwise only the first error is recorded and
     * reported; later ones are ignored until boot or start resets mLastErrorCode.
     */
    private void handleError(int errorCode, String errorInfo, Object reservedInfo) {
        if (!NetProfile.isAvaliable()) {
            closePlayer(false);
        } else if (this.mLastErrorCode == 0) {
            this.mLastErrorCode = errorCode;
            this.mProp.set("a_error_info", errorInfo);
            changeQimoState(PlayerState.ERROR);
            // errorInfo is parsed with Integer.valueOf, so it has to be an integer string, like
            // the ones passed by onStartTimeout and onBufferTimeout.
            PingbackManager.getInstance().sendMusicErrorPingback(this.mGson.toJson(this.mInfo), Integer.valueOf(errorInfo), PingbackUtils.getNetworkStatus());
            stopPlayTimePingback();
            this.mPlayer.release();
        }
    }

    /**
     * Any recorded error yields 7. Otherwise PREPARING and PREPARED give 5, PLAYING and PAUSED
     * give 1, BUFFERING gives 1 once media has played and 5 before, and every other state gives 3.
     */
    private int getQimoState(PlayerState state) {
        switch (this.mLastErrorCode) {
            case ERROR_NONE /*0*/:
                switch (state) {
                    case PREPARING:
                    case PREPARED:
                        return 5;
                    case PLAYING:
                    case PAUSED:
                        return 1;
                    case BUFFERING:
                        if (this.mPlayer.isMediaPlayed()) {
                            return 1;
                        }
                        return 5;
                    default:
                        return 3;
                }
            default:
                return 7;
        }
    }

    private void notifyDLNAState(PlayerState state) {
        int from;
        // Applies only to DLNA audio media: PAUSED sends arg1 1 and PLAYING sends arg1 2, with the
        // same command code.
        if (this.mInfo != null && this.mInfo.resourceType == MediaInfo.RESOURCE_TYPE_DLNA && this.mInfo.mediaType == MediaInfo.MEDIA_TYPE_AUDIO) {
            switch (state) {
                case PAUSED:
                    from = Node.ActiveSource();
                    sendCmdToSrcIfAllowed(from, 60432, 1, null);
                    return;
                case PLAYING:
                    from = Node.ActiveSource();
                    sendCmdToSrcIfAllowed(from, 60432, 2, null);
                    return;
                default:
                    return;
            }
        }
    }

    private void changeQimoState(PlayerState state) {
        int temp = getQimoState(state);
        // Notifies only on change, so callbacks that map to the same value send a single update;
        // for example, PAUSED after PLAYING both map to 1 and send nothing.
        if (temp != this.mQimoState) {
            this.mQimoState = temp;
            Log.d(TAG, "changeQimoState, state: " + this.mQimoState);
            notifyMediaInfoToSource(this.mQimoState);
        }
    }

    /**
     * Leaving PAUSED for BUFFERING or PLAYING sends the resume event, and entering PAUSED sends
     * the pause event. Both go through mService directly, so mMuteCmdToSrc does not suppress them.
     */
    private void sendPauseResumeEventWhenStateChanged(PlayerState fromState, PlayerState newState) {
        switch (newState) {
            case BUFFERING:
            case PLAYING:
                if (fromState == PlayerState.PAUSED) {
                    this.mService.sendCmd(Node.ActiveSource(), 60423, 0, null);
                    return;
                }
                return;
            case PAUSED:
                this.mService.sendCmd(Node.ActiveSource(), 60422, 0, null);
                return;
            default:
                return;
        }
    }

    /**
     * Sends the current media info with the state and the player duration cast to int; state 3 is
     * never sent.
     */
    private void notifyMediaInfoToSource(int qimoState) {
        if (qimoState != 3) {
            this.mService.sendCmd(Node.ActiveSource(), 51714, 0, new QimoVideoCallbakInfo().setMusicInfoAndState(this.mInfo, qimoState).setDuration((int) this.mPlayer.getDuration()));
        }
    }

    private void sendCmdToSrcIfAllowed(int node, int cmd, long arg1, Object arg2) {
        if (!this.mMuteCmdToSrc) {
            this.mService.sendCmd(node, cmd, arg1, arg2);
        }
    }

    private boolean closePlayerWhenPlayEnd(PlayerState fromState, PlayerState newState) {
        // Closes only on a clean COMPLETED to END transition; after an error the module stays open
        // showing ERROR.
        if (this.mLastErrorCode != 0 || newState != PlayerState.END || fromState != PlayerState.COMPLETED) {
            return false;
        }
        closePlayer(false);
        return true;
    }

    private boolean closePlayerWhenBufferNoNet(PlayerState newState) {
        if (newState != PlayerState.BUFFERING || NetProfile.isAvaliable()) {
            return false;
        }
        closePlayer(false);
        return true;
    }

    private void startPlayTimePingback() {
        // Stopping first flushes any earlier session's time. The restart then uses a fresh event
        // id taken from the current time, a zeroed counter and the first interval.
        stopPlayTimePingback();
        this.mEventId = Long.toString(System.currentTimeMillis());
        this.mPlayTime = 0;
        this.mInterval = FIRST_PINGBACK_INTERVAL;
        this.mPlayTimer = new SingleSecondTimer();
        this.mPlayTimer.setHandler(this.mHandler, MSG_PINGBACK);
        this.mPlayTimer.startTimer();
    }

    /**
     * Destroys the timer, drops queued ticks, and sends a final report for any time not yet
     * reported.
     */
    private void stopPlayTimePingback() {
        if (this.mPlayTimer != null) {
            this.mPlayTimer.stopTimer();
            this.mPlayTimer.destroy();
            this.mPlayTimer = null;
        }
        this.mHandler.removeMessages(MSG_PINGBACK);
        if (this.mPlayTime != 0) {
            PingbackManager.getInstance().sendMusicTmPingback(this.mEventId, this.mPlayTime, getMediaInfoJson(), getAllPluginVersion(), PingbackUtils.getNetworkStatus());
            this.mPlayTime = 0;
        }
    }

    /**
     * Works like stopPlayTimePingback but keeps the timer so it can be restarted. mInterval is not
     * reset, so the report schedule continues after resume.
     */
    private void pausePlayTimePingback() {
        if (this.mPlayTimer != null) {
            this.mPlayTimer.stopTimer();
        }
        this.mHandler.removeMessages(MSG_PINGBACK);
        if (this.mPlayTime != 0) {
            PingbackManager.getInstance().sendMusicTmPingback(this.mEventId, this.mPlayTime, getMediaInfoJson(), getAllPluginVersion(), PingbackUtils.getNetworkStatus());
            this.mPlayTime = 0;
        }
    }

    private void resumePlayTimePingback() {
        // Does nothing if no timer exists, as after a stop or before the first start.
        if (this.mPlayTimer != null) {
            this.mPlayTimer.startTimer();
        }
    }

    private void changeUIPlayState(PlayerState newState) {
        // A recorded error overrides every player state with ERROR in the UI.
        if (this.mLastErrorCode != 0) {
            this.mProp.set("a_play_state", PlayState.ERROR);
            return;
        }
        switch (newState) {
            case PREPARING:
            case PREPARED:
                this.mInitializing = false;
                this.mProp.set("a_play_state", PlayState.PREPARING);
                break;
            case PLAYING:
                this.mProp.set("a_play_state", PlayState.PLAYING);
                break;
            case PAUSED:
                this.mProp.set("a_play_state", PlayState.PAUSED);
                break;
            case IDLE:
            case INITIALIZED:
            case COMPLETED:
            case END:
            case ERROR:
                PlayState playState;
                String str = "a_play_state";
                // While mInitializing is set, from bootPlayer until preparing, these states show
                // INITIALIZED; after that they show STOPED.
                if (this.mInitializing) {
                    playState = PlayState.INITIALIZED;
                } else {
                    playState = PlayState.STOPED;
                }
                this.mProp.set(str, playState);
                break;
            case BUFFERING:
                // Buffering before any media has played is shown as PREPARING.
                if (this.mPlayer.isMediaPlayed()) {
                    this.mProp.set("a_play_state", PlayState.BUFFERING);
                } else {
                    this.mProp.set("a_play_state", PlayState.PREPARING);
                }
                break;
            default:
        }
    }

    private void changeUpdatePositionState(PlayerState state) {
        // Position polling runs only in PLAYING; every other state cancels it.
        switch (state) {
            case PLAYING:
                this.mUpdatePlayPositionRunnable.run();
                break;
            default:
                this.mHandler.removeCallbacks(this.mUpdatePlayPositionRunnable);
        }
    }

    private void updateUIInfo() {
        Log.d(TAG, "updateUIInfo");
        // Does nothing without music info. Otherwise it publishes the metadata, resets the lyric,
        // and starts cover and lyric loading.
        if (this.mInfo != null && this.mInfo.musicInfo != null) {
            this.mProp.set("a_source", Integer.valueOf(this.mInfo.resourceType));
            this.mProp.set("a_title", this.mInfo.musicInfo.name);
            this.mProp.set("a_artist", this.mInfo.musicInfo.artist);
            this.mProp.set("a_album", this.mInfo.musicInfo.album);
            this.mProp.set("a_client_source", this.mInfo.musicInfo.source);
            // A missing cover is looked up on the network thread unless the media is
            // RESOURCE_TYPE_AIRPLAY. Media of that type, and media that already has a cover,
            // publish albumUri directly.
            if(this.mInfo.resourceType != MediaInfo.RESOURCE_TYPE_AIRPLAY && TextUtils.isEmpty(this.mInfo.musicInfo.albumUri)){
                // The info is captured so requestAlbumCover can tell whether it is still current
                // when the reply arrives.
                final MediaInfo tmpInfo = this.mInfo;
                Log.d("AudioModule", "cover is empty, start geting album cover...");
                this.mNetworkHandler.post(new Runnable() {
                    public void run() {
                        requestAlbumCover(tmpInfo);
                    }
                });
            }else{
                this.mProp.set("a_cover", this.mInfo.musicInfo.albumUri);
            }
            this.mLyricHashCode = 0;
            this.mProp.set("a_lyric", null);
            Log.i(TAG, " source:" + this.mInfo.musicInfo.source + " 歌曲id：" + this.mInfo.musicInfo.songId + " 歌名：" + this.mInfo.musicInfo.name + " uri" + this.mInfo.musicInfo.uri + " album:" + this.mInfo.musicInfo.album + " albumurl:" + this.mInfo.musicInfo.albumUri + " 歌手：" + this.mInfo.musicInfo.artist);

            // Lyrics are requested with a different loader type per source. Results reach
            // updateLyric, which drops any whose token doesn't match the current song id.
            if(this.mInfo.resourceType != MediaInfo.RESOURCE_TYPE_AIRPLAY){
                if (isQPlay()) {
                    LyricManager.getInstance(this.mContext).load(1, this.mInfo.musicInfo.songId, this.mInfo.musicInfo.name, this.mInfo.musicInfo.artist, 10000, new LyricManager.LyricHandleCallback() {
                        public void onLyricLoaded(String musicToken, String lyric) {
                            AudioModule.this.updateLyric(musicToken, lyric);
                        }
                    });
                } else if (isCloudMusic()) {
                    //若为网易云音乐，某些资源songId字段为"null"则调用歌词搜索接口，否则根据songId直接获取歌词
                    if("null".equals(this.mInfo.musicInfo.songId)){
                        // Replaces the literal "null" id in the current MediaInfo, which
                        // updateLyric compares tokens against.
                        this.mInfo.musicInfo.songId = LandeRelClient.getNativeSongId(this.mInfo.musicInfo.name, this.mInfo.musicInfo.album, this.mInfo.musicInfo.artist);
                    }
                    LyricManager.getInstance(this.mContext).load(2, this.mInfo.musicInfo.songId, this.mInfo.musicInfo.name, this.mInfo.musicInfo.artist, 0, new LyricManager.LyricHandleCallback() {
                        public void onLyricLoaded(String musicToken, String lyric) {
                            AudioModule.this.updateLyric(musicToken, lyric);
                        }
                    });
                } else {
                    LyricManager.getInstance(this.mContext).load(3, this.mInfo.musicInfo.songId, this.mInfo.musicInfo.name, this.mInfo.musicInfo.artist, 0, new LyricManager.LyricHandleCallback() {
                        public void onLyricLoaded(String musicToken, String lyric) {
                            AudioModule.this.updateLyric(musicToken, lyric);
                        }
                    });
                }
            }
        }

    }

    /**
     * Accepts a lyric only for the current song id and only if its hash differs from the last one,
     * then decodes it and sends the lyric pingback. Being synchronized, it serializes these checks
     * across callers.
     */
    private synchronized void updateLyric(String musicToken, String lyric) {
        Log.d(TAG, "lyric: " + lyric);
        if (this.mInfo == null) {
            Log.d(TAG, "lyric" + musicToken + " ignored, no current song");
            return;
        }
        if (musicToken == null || !musicToken.equals(this.mInfo.musicInfo.songId)) {

            Log.d(TAG, "lyric" + musicToken + " not match current song " + this.mInfo.musicInfo.songId);
        } else {
            int hash = 0;
            // Null and empty lyrics keep hash 0, the reset value, so right after updateUIInfo or
            // closePlayer an empty lyric is ignored.
            if (!TextUtils.isEmpty(lyric)) {
                hash = lyric.hashCode();
            }
            if (hash == this.mLyricHashCode) {
                Log.d(TAG, "lyric same ignore");
            } else {
                this.mLyricHashCode = hash;
                // Decoding reports back through onDecodeSuccess or onDecodeFailed.
                this.mLyricDecoder.decode(lyric);
                sendLyricGetPingback();
            }
        }

    }

    private void sendLyricGetPingback() {
        long currentTime = System.currentTimeMillis();
        String mediaInfo = this.mGson.toJson(this.mInfo);
        // Elapsed time is measured from getLyricStartTime, which startPlayer sets.
        PingbackManager.getInstance().sendLrcShowPingback(mediaInfo, currentTime - getLyricStartTime, PingbackUtils.getNetworkStatus());
    }

    private String getMediaInfoJson() {
        // Returns null when no media is current.
        return this.mInfo == null ? null : this.mGson.toJson(this.mInfo);
    }

    public void onDecodeStart() {
    }

    public void onDecodeFailed() {
        Log.d(TAG, "decode lyric failed");
    }

    public void onDecodeSuccess(Lyric lyric) {
        Log.d(TAG, "decode lyric success");
        // A decoded lyric with no items leaves "a_lyric" as it was.
        if (lyric == null || lyric.getLyricItemsCount() <= 0) {
            Log.d(TAG, "but lyric empty");
        } else {
            this.mProp.set("a_lyric", lyric);
        }
    }

    private String getAllPluginVersion() {
        String qiyiPlugInName = "qiyiplayer";
        String qiyiPlugInVersion = SimplePlayer.getPluginVersion("QiyiPlayerAdapter");
        String landerelPlugInName = "tvguoplayer";
        String landerelPlugInVersion = SimplePlayer.getPluginVersion("LandeRelPlayer");
        // Produces two name:version pairs joined by ';'.
        return qiyiPlugInName + ":" + qiyiPlugInVersion + ";" + landerelPlugInName + ":" + landerelPlugInVersion;
    }

    /**
     * Runs on the network thread: it cleans the title, queries for a cover, parses the JSON reply
     * with Gson and takes the first result's cover.
     */
    private void requestAlbumCover(MediaInfo tmpInfo){
        String coverUri = null;
        try{
            String artist = tmpInfo.musicInfo.artist;
            String title = tmpInfo.musicInfo.name;
            if(title != null){
                // Dashes, underscores and the artist name are removed from the title before the
                // query; for title "A-B_C" and artist "B" the query title is "AC".
                title = title.replace("-", "").replace("_", "").replace(artist, "");
            }
            String cover = LandeRelClient.getAlbumCover(title, artist);
            if(TextUtils.isEmpty(cover)){
                Log.d(TAG, "get album cover failed. title: "+title+", artist: "+artist);
                return;
            }
            SongInfoResponse songInfo = mGson.fromJson(cover, SongInfoResponse.class);
            if(songInfo == null || songInfo.result == null || songInfo.result.size() <= 0){
                Log.d(TAG, "get album cover failed. title: "+title+", artist: "+artist);
                return;
            }
            coverUri = songInfo.result.get(0).cover;
            Log.d(TAG, "get album cover success. cover: "+coverUri );
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The finally block runs on every path, including the early returns and exceptions, so
            // for still-current media a failed lookup publishes a null cover. The identity check
            // drops results for media that has since changed.
            if(tmpInfo == mInfo){
                mProp.set("a_cover", coverUri);
            }else{
                // the playing media changed while the cover was being requested
                Log.d(TAG, "got album cover already expired. abandon it");
            }
        }
    }

    private boolean isQPlay(){
        // isQPlay and isCloudMusic compare the music info source with fixed strings and are false
        // when there is no info.
        return mInfo != null && mInfo.musicInfo != null && "tencent".equals(mInfo.musicInfo.source);
    }

    private boolean isCloudMusic(){
        return mInfo != null && mInfo.musicInfo != null && "netease".equals(mInfo.musicInfo.source);
    }
}
