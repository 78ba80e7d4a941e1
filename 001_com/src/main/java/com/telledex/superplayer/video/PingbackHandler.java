/*
 * Turns player callbacks into pingback reports and diagnostic log uploads for one SimplePlayer.
 * VideoEventListener callbacks and InvokeMonitor-annotated hooks keep shared fields up to date:
 * boot phase timestamps, error and retry flags, and codec, speed and subtitle details.
 * getPlayerStatus and sendPushResultPingback read those fields whenever a report goes out. A
 * main-looper Handler counts played time one message at a time and sends play-time reports after
 * 15 s, then 60 s, then every 120 s; it also runs the delayed tasks that save the position, send
 * the XuBo report and stop buffering log capture. handleError reports only the first error while
 * no retry is active, and picks push-fail, continue-fail or player-error reports by whether a boot
 * or a next-media preparation is pending.
 */
package com.telledex.superplayer.video;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.landerel.loghooker.LogRow;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.pingback.util.SingleSecondTimer;
import com.telledex.simpleplayer.LiveEvent;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.TrackData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.player.QiyiCompatPlayer;
import com.telledex.simpleplayer.subtitle.SubtitleInfo;
import com.telledex.simpleplayer.util.InvokeMonitor;
import com.telledex.simpleplayer.util.PlayerTimeoutMonitor;
import com.telledex.simpleplayer.util.SRCWhiteList;
import com.telledex.superplayer.MediaWrapper;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.utils.LogCatRecorder;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.util.List;

/**
 * Receives VideoEventListener callbacks and leaves many of them empty. Every report goes through
 * PingbackManager.getInstance(), and most reports carry getMediaInfoJson(), getPlayerStatus() and
 * PingbackUtils.getNetworkStatus() read at the moment of sending.
 */
public class PingbackHandler implements VideoEventListener {
    private static final String TAG = "PingbackHandler";
    /**
     * The only message code the handler acts on. startPlayTimePingback hands this code to each
     * SingleSecondTimer it creates.
     */
    private static final int MSG_PINGBACK = 1;
    /**
     * Play-time report thresholds in milliseconds. The first report goes once 15000 ms of counted
     * play have built up, the second after a further 60000 ms, and one every 120000 ms after that.
     */
    private static final int FIRST_PINGBACK_INTERVAL = 15 * 1000;
    private static final int SECOND_PINGBACK_INTERVAL = 60 * 1000;
    private static final int REGULAR_PINGBACK_INTERVAL = 120 * 1000;
    /**
     * Read only by mSendXuBoPingbackRunnable: a position difference of at most 300000 ms in either
     * direction gives true.
     */
    private static final int XUBO_DELTA = 5 * 60 * 1000; // 连播时，判断两个视频是否为续播的时间差值
    /**
     * Period at which mSaveLastPositionRunnable reposts itself, 300000 ms, until a non-playing
     * state removes it.
     */
    private static final int SAVE_LAST_POSITION_INTERVAL = 5 * 60 * 1000;
    /**
     * How long the 'buffering' logcat capture runs after entering BUFFERING outside a boot, before
     * mStopBufferingLogRunnable stops it and keeps the text.
     */
    private static final int CACHE_BUFFERING_LOG_DELAY = 7000;
    /**
     * Delay from onMediaPlayed to the XuBo position comparison.
     */
    private static final int SEND_XUBO_PINGBACK_DELAY = 60 * 1000;

    private SimplePlayer mPlayer;
    /**
     * Saved position of the previous video, read from preferences just before onMediaPlayed
     * overwrites it. It stays -1 until sendXuBoPingbackAfter1mIfNeeded sets it.
     */
    private int mPreviousMediaPlayedPosition = -1;
    /**
     * Definition captured by startSetDefinition and sent as the old value by successSetDefinition.
     * It holds Integer.MIN_VALUE until the first setDefinition call.
     */
    private int mOldDefinition = Integer.MIN_VALUE;
    private Gson mGson;

    /**
     * Media being reported. successSetMedia and onMediaPlayed set it, and an END transition clears
     * it, so getMediaInfo returns null after END.
     */
    private MediaData mCurMediaData;

    /**
     * Phase timestamps from SystemClock.elapsedRealtime(), where -1 means unset. mBootTime != -1
     * marks a boot in progress. mInitTime, mPreparedTime and mBufferTime are only stamped while it
     * is set. sendPushResultPingback, or a push-fail report in handleError, puts all five back to
     * -1.
     */
    private long mBootTime = -1;
    private long mFetchMediaTime = -1;
    private long mInitTime = -1;
    private long mPreparedTime = -1;
    private long mBufferTime = -1;

    /**
     * True when the boot followed VIDEO work mode. onMediaPlayed sends it with the
     * expected-next-video report.
     */
    private boolean mIsContinuePush = false;
    /**
     * Set by the first handled error and cleared by onBootPlayer and startSetMedia. While it is
     * true, handleError ignores further errors and an END transition skips its play-time and stop
     * reports.
     */
    private boolean mErrorOccured = false;
    /**
     * Last buffer state reported by onBufferStateChanged, so repeated calls with the same value
     * send nothing.
     */
    private boolean mIsBuffering = false;
    /**
     * Set by an 'allEposidePlayComplete' live event. A later END then reports the stop as complete
     * even when the old state was not COMPLETED.
     */
    private boolean mLiveAllEpisodeEnd = false;
    /**
     * Sent in PlayerStatus. It is set by earphone 'state' events and by setVideoDelay (any nonzero
     * delay gives true), and startSetMedia clears it.
     */
    private boolean mIsInEarphone = false;

    /**
     * Timer that feeds MSG_PINGBACK to mHandler. startPlayTimePingback replaces it and
     * stopPlayTimePingback sets it to null, which is why every other use checks for null.
     */
    private SingleSecondTimer mPlayTimeTimer;
    /**
     * Milliseconds of counted play since the last play-time report. Each path that sends a
     * play-time report passes this value and then resets it to 0.
     */
    private int mPlayTime = 0;
    /**
     * Threshold for the next play-time report. It moves from FIRST to SECOND to REGULAR and then
     * stays at REGULAR.
     */
    private int mInterval = FIRST_PINGBACK_INTERVAL;
    /**
     * Set by onPlayerAllowP2P. Both P2P status flags stay false unless this is true.
     */
    private boolean mPlayerAllowP2P = false;

    /**
     * True from onPlayNextMedia until onMediaPlayed or onBootPlayer. While true, handleError sends
     * continue-fail reports where no boot is pending, and the decoder check stops adding bit 5.
     */
    private boolean mNextVideoPreparing = false;
    /**
     * Passed to PlayerStatus unchanged. Only onDanmakuStateChanged changes it.
     */
    private int mDanmakuState = 4;
    /**
     * Retry count sent in PlayerStatus. onStartPlayer resets it; onRetry types 1 and 2 and
     * onRetryDefinition each add one.
     */
    private int mVideoRetryCount = 0;
    /**
     * While true, handleError does nothing at all, so errors raised during a retry neither send
     * reports nor set mErrorOccured.
     */
    private boolean mVideoRetryOn = false;

    /**
     * Tag of the active player implementation, refreshed after setMedia and after a backup switch.
     * It selects the player-specific log uploads and getPlayerType's code.
     */
    private String mPlayerTag = "";


    /**
     * Elapsed-time stamp taken in onPlayNextMedia. onMediaPlayed sends the time since this stamp
     * with the continue-success report and resets it to -1.
     */
    private long mOnNextTime = -1;

    /**
     * Codec details and acceleration flag. startSetMedia clears them; they are filled at PREPARED
     * or when an error is handled, and then sent in PlayerStatus.
     */
    private String mVideoCodecInfo = "";
    private String mAudioCodecInfo = "";
    /**
     * Last non-empty 'buffering' logcat capture. It is attached to the player-error log when the
     * tag is QiyiPlayerAdapter.
     */
    private String mBufferingLog = "";
    /**
     * True while a 'buffering' capture started by a BUFFERING transition is still running, so
     * leaving that state knows to stop it.
     */
    private boolean mIsCachingBufferingLog = false;
    private boolean mIsQLSSpeedUp = false;

    /**
     * Set by the first onMediaServerKilled and cleared by onMediaPlayed. While it is set, another
     * kill or a start timeout sends the failure logs.
     */
    private boolean mAfterKilledMediaServer = false;

    /**
     * Values sent in PlayerStatus: stretch mode from onStretchModeChanged, speed from
     * setVideoSpeed, and subtitle count from loadSubtitle. startSetMedia resets speed and count
     * but not stretch mode.
     */
    private int mStretchMode = 0;
    private float mVideoSpeed = 1.0F;
    private int mSubtitleNum = 0;

    /**
     * Handler that counts play time and runs the three delayed runnables. Every removeCallbacks
     * and removeMessages call in this class targets it.
     */
    private Handler mHandler;

    public PingbackHandler(SimplePlayer player) {
        mPlayer = player;
        mGson = new Gson();
        // Bound to the main looper, so tick handling and the runnables run on the main thread
        // whichever thread creates this object.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_PINGBACK:
                    // Each MSG_PINGBACK adds one second. With the threshold at 15000, the 15th
                    // tick sends the first report.
                    mPlayTime += 1000;
                    if (mPlayTime >= mInterval) {
                        PingbackManager.getInstance().sendTmPingbackInfo(getMediaInfoJson(), mPlayTime, getPlayerStatus(), getP2pStatus(), PingbackUtils.getNetworkStatus());

                        mPlayTime = 0;
                        // Advances the threshold after each report: the first report comes at 15 s
                        // of play, the second 60 s later, then one every 120 s. REGULAR falls
                        // through to default and leaves the interval unchanged.
                        switch (mInterval) {
                        case FIRST_PINGBACK_INTERVAL:
                            Log.d(TAG, "send first Pingback.......");
                            mInterval = SECOND_PINGBACK_INTERVAL;
                            break;
                        case SECOND_PINGBACK_INTERVAL:
                            Log.d(TAG, "send sec Pingback.........");
                            mInterval = REGULAR_PINGBACK_INTERVAL;
                            break;
                        case REGULAR_PINGBACK_INTERVAL:
                            Log.d(TAG, "send regular Pingback........");
                        default:
                            break;
                        }

                    }
                    super.handleMessage(msg);
                    break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    public void onStateChanged(PlayerState oldState, PlayerState newState) {
        // Runs four steps in this order on every transition: save the position, cancel the
        // periodic tasks when play stops, send the state reports, then read codec details at
        // PREPARED.
        saveLastPositionWhenStateChanged(oldState, newState);
        removeRunnablesWhenNotPlaying(newState);
        sendPingbackWhenStateChanged(oldState, newState);
        getVideoCodecInfoAtPrepared(newState);
    }

    @Override
    public void onError(int errorType, String errorCode, Object extra) {
        // Forwards directly to handleError, whose guards decide whether anything is reported.
        handleError(errorType, errorCode, extra);
    }

    @Override
    public void onMediaPlayed() {
        Log.d(TAG, "onMediaPlayed");
        PingbackManager.NetWorkStatus netStatus;
        mPlayer.getDefinition();
        // Takes the current media from the player so that the reports below describe the media
        // that just started.
        mCurMediaData = mPlayer.getCurrMedia();
        MediaInfo mi = getMediaInfo();
        String mediaInfoJson = getMediaInfoJson();
        PingbackManager.PlayerStatus playerStatus = getPlayerStatus();
        netStatus = PingbackUtils.getNetworkStatus();
        // A pending boot means this start ends a push. The phase timings are reported and then
        // cleared, so later starts without a new boot take the else branch.
        if (mBootTime != -1) {
            sendPushResultPingback(true);

            // An id saved by startSetNextMedia is compared with the tvId that actually started; a
            // match reports true and anything else reports false. The expected-next-video report
            // goes out whenever an id was saved.
            String nextVideoId = SharePrefereceUtil.getInstance().getExpectNextVideoId();
            if (!StringUtils.isEmpty(nextVideoId)) {
                boolean isContinueVideo = false;
                if (mi != null && mi.qiyiInfo != null) {
                    if (mi.qiyiInfo.tvId.equals(nextVideoId)) {
                        isContinueVideo = true;
                    }
                }
                Log.d(TAG, "isContinueVideo: " + isContinueVideo);
                PingbackManager.getInstance().sendXBJuJiPingbackInfo(mediaInfoJson, isContinueVideo, mIsContinuePush, netStatus);
            }
        } else {
            // With no boot pending, this start follows onPlayNextMedia. The time since mOnNextTime
            // is reported, and the next-media state is cleared so later errors are no longer
            // treated as continue failures.
            PingbackManager.getInstance().sendContinueSucPingbackInfo(mediaInfoJson, playerStatus, netStatus, String.valueOf(SystemClock.elapsedRealtime() - mOnNextTime));
            mNextVideoPreparing = false;
            mOnNextTime = -1;
        }

        PingbackManager.getInstance().sendPlayerStartPingbackInfo(mediaInfoJson, playerStatus, getP2pStatus(), netStatus);
        PingbackManager.getInstance().sendResolutionPingbackInfo(mediaInfoJson, playerStatus, netStatus);
        PingbackManager.getInstance().sendOtherProviderUrlPingback(mediaInfoJson, netStatus);

        String lastVideoId = null;
        if (mi != null && mi.qiyiInfo != null) {
            lastVideoId = mi.qiyiInfo.tvId;
            // Must run before setLastVideoId and the position save. It compares against the
            // previous video id and reads the previous position from preferences, and the next two
            // lines overwrite both.
            sendXuBoPingbackAfter1mIfNeeded(lastVideoId);
            SharePrefereceUtil.getInstance().setLastVideoId(lastVideoId);
            // Saves the position once now. The runnable then reposts itself every
            // SAVE_LAST_POSITION_INTERVAL until removeRunnablesWhenNotPlaying cancels it.
            mSaveLastPositionRunnable.run();
        } else {
            SharePrefereceUtil.getInstance().setLastVideoId("");
        }
        // Clears the expectation so that only the first start after setNextMedia is matched
        // against it.
        SharePrefereceUtil.getInstance().setExpectNextVideoId("");

        // 如果有杜比支持度
        sendVideoDolbyPingbackIfNeed();

        // Restarts play-time counting from zero, with the 15 s first threshold.
        startPlayTimePingback();

        // stop recorder
        LogCatRecorder.stopRecordLogcat("video_player", false);

        // A successful start ends the media-server-kill episode, so a later kill is reported as a
        // success again.
        mAfterKilledMediaServer = false;
    }

    @Override
    public void onPlayNextMedia(MediaData previousMedia) {

        // Uses the previous media's own info so that its last play time and stop report are not
        // attributed to the media that follows.
        MediaInfo mi = (MediaInfo) previousMedia.getExtra("origin");
        String previousMediaInfoJson = mi == null ? null : mGson.toJson(mi);

        PingbackManager.PlayerStatus playerStatus;
        PingbackManager.P2PStatus p2pStatus;
        PingbackManager.NetWorkStatus netstatus;

        playerStatus = getPlayerStatus();
        p2pStatus = getP2pStatus();
        netstatus = PingbackUtils.getNetworkStatus();
        // Flushes the remaining counted time for the previous media before the timer is torn down.
        // The stop report below marks the play as complete (true).
        PingbackManager.getInstance().sendTmPingbackInfo(previousMediaInfoJson, mPlayTime, playerStatus, p2pStatus, netstatus);
        mPlayTime = 0;
        stopPlayTimePingback();
        PingbackManager.getInstance().sendPlayerStopPingbackInfo(previousMediaInfoJson, true, playerStatus, p2pStatus, netstatus);

        // Marks the next-media preparation. handleError and onMediaPlayed read these two fields
        // until the next start or boot.
        mNextVideoPreparing = true;
        mOnNextTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onDefinitionChanged(int oldDefinition, int newDefinition) {
        PingbackManager.NetWorkStatus netstatus;
        netstatus = PingbackUtils.getNetworkStatus();
        // Reports the current resolution. The old and new definitions given to this callback are
        // not passed on.
        PingbackManager.getInstance().sendResolutionPingbackInfo(getMediaInfoJson(), getPlayerStatus(), netstatus);
    }

    @Override
    public void onVideoAreaChanged(int x, int y, int w, int h) {
    }

    @Override
    public void onPreviewEnd() {
        // Treated as error type 3. handleError sends only the play-time and stop reports for it
        // (when media info exists) and no error report.
        handleError(3, "504", null);
    }

    @Override
    public void onTryAndSee(int previewMode, int previewType, int previewTime, int tipType) {
    }

    @Override
    public void onADPlaying() {
        // Sends only the media info, with no player or network status.
        PingbackManager.getInstance().sendPlayerADPlayingPingbackInfo(getMediaInfoJson());
    }

    @Override
    public void onLiveStoped() {
    }

    @Override
    public void onLiveEpisodeMessage(LiveEvent event) {
        // Only this exact msgType changes state; the flag makes a later END count as a full
        // completion.
        if ("allEposidePlayComplete".equals(event.msgType)) {
            mLiveAllEpisodeEnd = true;
        }
    }

    @Override
    public void onShowSubtitle(String subtitle) {
    }

    @Override
    public void onBufferUpdate(long bufferedTimeInMs) {
    }

    @Override
    public void onSeekCompleted(long msec) {
        PingbackManager.getInstance().sendSeekCompletePingbackInfo(getMediaInfoJson(), PingbackUtils.getNetworkStatus(), getPlayerStatus());
    }

    @Override
    public void onBufferStateChanged(boolean on) {
        // Acts only after the first frame has played and only on a real change. The play-time
        // timer is paused during buffering, so buffering time is not counted as play.
        if (mPlayer.isMediaPlayed() && mIsBuffering != on) {
            if (on) { // 进入缓冲区
                if (mPlayTimeTimer != null) {
                    mPlayTimeTimer.stopTimer();
                }
            } else { // 离开缓冲区
                if (mPlayTimeTimer != null) {
                    mPlayTimeTimer.startTimer();
                }
            }

            PingbackManager.getInstance().sendBufferPingbackInfo(on, getPlayerStatus(), getP2pStatus(), PingbackUtils.getNetworkStatus());
            mIsBuffering = on;
        }
    }

    @Override
    public void onDefinitionChangeFailed(int oldDefinition, int newDefinition, String description) {

    }

    @Override
    public void onBufferStucked(String extra) {
        Log.d(TAG, "onBufferStucked mPlayerTag=" + mPlayerTag);
        // With the QiyiPlayerAdapter tag, the player log is both sent and written to
        // qiyi_bufferStuck.log. Other players send an empty log.
        if ("QiyiPlayerAdapter".equals(mPlayerTag)) {
            String log = SimplePlayer.getQiyiPlayerLog();
            PingbackManager.getInstance().sendLogPingbackInfo(getMediaInfoJson(), log);
            LogCatRecorder.writeLogToDefaultFlash(log, "qiyi_bufferStuck.log");
        } else {
            PingbackManager.getInstance().sendLogPingbackInfo(getMediaInfoJson(), "");
        }
    }

    @Override
    public void onStartTimeout() {
        // Type 2 goes through handleError's first branch, where code -1017003 also sends the
        // player state and its flags as netState.
        handleError(2, "-1017003", null);
        Log.d(TAG, "onStartTimeout mAfterKilledMediaServer=" + mAfterKilledMediaServer);
        // Only after a media-server kill that has not yet been followed by a successful start.
        if(mAfterKilledMediaServer){
            PingbackManager.getInstance().sendStartTimeOutLog(getMediaInfoJson());
        }
    }

    @Override
    public void onBufferTimeout() {
        // Type 5 falls into handleError's default branch, which picks push-fail, continue-fail or
        // player-error reports.
        handleError(5, "-1017004", null);
    }

    @Override
    public void onBootPlayer(PlayerPropObserver.WorkMode oldMode, PlayerPropObserver.WorkMode mode, MediaService.BootPlayerBundle bundle) {
        Log.d(TAG, "onBootPlayer");
        // A boot still pending when a new one starts is reported as interrupted before its
        // timestamps are replaced.
        if (mBootTime != -1) {
            sendPushResultPingback(false);
        }
        mBootTime = SystemClock.elapsedRealtime();
        // True only when the previous work mode was VIDEO; any other old mode, or null, gives
        // false.
        mIsContinuePush = PlayerPropObserver.WorkMode.VIDEO == oldMode;
        mErrorOccured = false;
        mVideoRetryOn = false;
        mNextVideoPreparing = false;
        mOnNextTime = -1;

        // Starts the 'video_player' logcat capture. onMediaPlayed stops it, and the failure
        // reports read its text.
        LogCatRecorder.startRecordLogcat("video_player");
    }

    @Override
    public void onStartPlayer(MediaInfo mi) {
        Log.d(TAG, "onStartPlayer");
        mVideoRetryCount = 0;
        if (mBootTime != -1) {
            // The init stamp is only taken during a boot, because it only feeds the boot phase
            // timings.
            mInitTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onRetry(int retryType) {
        Log.d(TAG, "onRetry");
        // Types 1 and 2 count as video retries, type 3 reports an auth error, and any other type
        // is ignored.
        switch (retryType) {
        case 1:
        case 2:
            mVideoRetryCount = mVideoRetryCount + 1;
            break;
        case 3:
            PingbackManager.getInstance().sendAuthErrorPingback(getMediaInfoJson(), PingbackUtils.getNetworkStatus());
            break;
        }
    }

    @Override
    public void onRetryStatusChanged(boolean on) {
        // Set and cleared by the player. While it is on, handleError skips every error.
        mVideoRetryOn = on;
    }

    @Override
    public void onFetchMedia() {
        Log.d(TAG, "onFetchMedia");
        // Stamped even without a boot. Only sendPushResultPingback reads it.
        mFetchMediaTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onInitTimeout() {
        // Type 1 uses handleError's first branch with this code.
        handleError(1, "-1017002", null);
    }

    @Override
    public void onUpdateMedia(MediaData newMedia) {
    }

    @Override
    public void onMediaForbidden() {
        // Type 4 uses handleError's first branch with this code.
        handleError(4, "-1017001", null);
    }

    @Override
    public void onShowEndPicture(Object mediaInfo) {
    }

    @Override
    public void onEarPhoneEvent(Object[] messages) {
        // messages[0] is compared by value. When it equals 'state', messages[1] must be a Boolean
        // or the cast throws.
        if ("state".equals(messages[0])) {
            mIsInEarphone = (Boolean) messages[1];
        }
    }

    @Override
    public void onAppRemoteEvent(Object[] messages) {
    }

    @Override
    public void onCloudRemoteEvent(Object[] messages) {
    }

    @Override
    public void onCacheEvent(Object[] messages) {
    }

    @Override
    public void onPlayerAllowP2P(boolean isAllow) {
        // Feeds both P2P flags in getP2pStatus.
        mPlayerAllowP2P = isAllow;
    }

    @Override
    public void onDanmakuStateChanged(int state) {
        mDanmakuState = state;
    }

    @Override
    public void onChangeDanmakuSwitch(boolean on) {
        // The new switch value is sent right away; mDanmakuState is changed separately by
        // onDanmakuStateChanged.
        PingbackManager.getInstance().sendSetDanmakuPingback(getMediaInfoJson(), on, PingbackUtils.getNetworkStatus());
    }

    @Override
    public void onChangeRouteOrDefCmd() {
    }

    @Override
    public void onCanNotPlayer() {
    }

    @Override
    public void onClosePlayer() {
    }

    @Override
    public void onAudioByPass(boolean on) {
    }

    @Override
    public void onVideoChannelChanged(String oldChannel, String newChannel, Uri oldUri, Uri newUri) {
    }

    @Override
    public void onVideoChannelChangeFailed(String oldChannel, String newChannel, Uri oldUri, Uri newUri, String failedMsg) {
    }

    @Override
    public void onBackupSwitch(String type, String fromPlayerTag, String toPlayerTag) {
        // Refreshes the tag so that later error reports choose the uploads for the player now in
        // use.
        mPlayerTag = mPlayer.getPlayerTag();
    }

    @Override
    public void onScreenStillQuit(int duration, boolean byUser, String descp) {
        // byUser true sends type "2" and false sends "1", along with the duration and description.
        String type = byUser ? "2" : "1";
        PingbackManager.getInstance().sendStillVideoPingback(getMediaInfoJson(), type, duration, descp, getPlayerStatus(), PingbackUtils.getNetworkStatus());
    }

    @Override
    public void onDefinitionsPrepared() {
    }

    @Override
    public void onRetryDefinition(PlayerState state, int definition) {
        Log.d(TAG, "onRetryDefinition");
        // Counts each definition retry together with the onRetry types 1 and 2 retries.
        mVideoRetryCount = mVideoRetryCount + 1;
    }

    @Override
    public void onUserChoosed(String type, UserInfo lastUser, UserInfo currUser, Object mediaInfo) {
    }

    @Override
    public void onCouponUsed() {
    }

    @Override
    public void onVoiceRecognised(String type, boolean success) {
    }

    @Override
    public void onQRLoginImageLoaded(Bitmap bitmap) {
    }

    @Override
    public void onQRLoginFail() {
    }

    @Override
    public void onLowTvgAppVer() {
        // Type 7 falls into handleError's default branch.
        handleError(7, "-1017007", null);
    }

    @Override
    public void onEpisodeCountdown(int countdown) {
    }

    @Override
    public void onPlayerTimeout(PlayerTimeoutMonitor.TimeoutException e) {
        // Reports only stop or release timeouts of the QiyiPlayerAdapter player. The collected
        // LogRow lines come first, then the player log, which is also written to qiyi_timeout.log.
        String methodName = e.getMethod().getName();
        Log.d(TAG, "onPlayerTimeout method name=" + methodName);
        if("QiyiPlayerAdapter".equals(e.getPlayer().getTag())){
            if("release".equals(methodName) || "stop".equals(methodName)){
                StringBuilder builder = new StringBuilder();
                if(e.getLog() != null) {
                    for (LogRow row : e.getLog()) {
                        builder.append(row.toString())
                                .append('\n');
                    }
                }
                String playerLog = builder.toString();
                String pumaLog = SimplePlayer.getQiyiPlayerLog();
                String log = "\n*****************puma log****************\n" + pumaLog;
                LogCatRecorder.writeLogToDefaultFlash(log,"qiyi_timeout.log");
                MediaInfo mi = getMediaInfo();
                if(mi != null && mi.qiyiInfo != null){
                    // Before serialising, tvId is replaced with the player tag and albumId is
                    // emptied, so the report is not keyed by a video id.
                    mi.qiyiInfo.tvId = "QiyiPlayerAdapter";
                    mi.qiyiInfo.albumId = "";
                }
                String mediaInfoJson = mGson.toJson(mi);
                PingbackManager.getInstance().sendReleaseTimeOutLog(mediaInfoJson, playerLog + log);
            }
        }

    }

    @Override
    public void onPreloadPlayer(MediaInfo mediaInfo) {

    }

    @Override
    public void onUserSetSkipHeadAndTail(boolean value) {

    }

    @Override
    public void onMediaInfoError(String extra) {
        boolean playFailed = true;
        // playFailed is true, so this reports the push as interrupted through
        // sendPushResultPingback(false), which also clears the phase timestamps.
        sendPushResultPingback(!playFailed);
    }

    @Override
    public void onStretchModeChanged(int mode) {
        // Only stored; getPlayerStatus sends it as a string.
        mStretchMode = mode;
    }

    @Override
    public void onPlayModeChanged(int mode) {
    }

    @Override
    public void onMediaServerKilled() {
        Log.d(TAG,"onMediaServerKilled mAfterKilledMediaServer="+mAfterKilledMediaServer);
        // The first kill reports success and sets the flag. A second kill before any media has
        // played reports failure.
        if(mAfterKilledMediaServer){
            PingbackManager.getInstance().sendkillMediaServerFailLog(getMediaInfoJson());
        }else{
            PingbackManager.getInstance().sendkillMediaServerSuccLog(getMediaInfoJson());
            mAfterKilledMediaServer =  true;
        }
    }

    @Override
    public void onAudioTrackChanged(TrackData oldTrack, TrackData newTrack) {
    }

    @Override
    public void onAudioTrackChangeFailed(TrackData oldTrack, TrackData newTrack, String extra) {
    }

    @Override
    public void onSubtitleTrackChanged(TrackData oldTrack, TrackData newTrack) {
    }

    @Override
    public void onSubtitleTrackChangeFailed(TrackData oldTrack, TrackData newTrack, String extra) {
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("setMedia")
    public void startSetMedia(MediaData mediaData) {
        // Resets the per-media fields before setMedia so that values from the previous media are
        // not reported for the new one. mErrorOccured is cleared here so the new media's first
        // error is reported.
        Log.d(TAG, "startSetMedia");
        mErrorOccured = false;
        mIsBuffering = false;
        mIsInEarphone = false;
        mVideoCodecInfo = "";
        mAudioCodecInfo = "";
        mIsQLSSpeedUp = false;
        mVideoSpeed = 1.0F;
        mSubtitleNum = 0;
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.END)
    @InvokeMonitor.InvokeObserver.TargetMethod("setMedia")
    public void endSetMedia(MediaData mediaData) {
        // Read after setMedia ends, when the player has chosen its implementation for the new
        // media.
        mPlayerTag = mPlayer.getPlayerTag();
        Log.d(TAG, "endSetMedia, playerTag: " + mPlayerTag);
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
    @InvokeMonitor.InvokeObserver.TargetMethod("setMedia")
    public void successSetMedia(MediaData mediaData) {
        Log.d(TAG, "successSetMedia");
        // Only a successful setMedia replaces the reported media.
        mCurMediaData = mediaData;
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("setNextMedia")
    public void startSetNextMedia(MediaData nextMediaData) {

        // remember the expected next video for the continue-play pingback
        MediaInfo info = getMediaInfo();
        // Only when the current albumId ends with "01" is the next video's tvId saved, and
        // onMediaPlayed later compares it with the id that starts. nextMediaData must carry a
        // MediaInfo with qiyiInfo under "origin".
        if (info != null && info.qiyiInfo != null && info.qiyiInfo.albumId != null) {
            if (info.qiyiInfo.albumId.endsWith("01")) {
                SharePrefereceUtil.getInstance().setExpectNextVideoId(((MediaInfo) (nextMediaData.getExtra("origin"))).qiyiInfo.tvId);
            }
        }
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("clearNextMedia")
    public void startClearNextMedia() {
        // Clearing the next media also drops the expectation, so no expected-next-video report is
        // sent.
        SharePrefereceUtil.getInstance().setExpectNextVideoId("");
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("setDefinition")
    public void startSetDefinition(int definition) {
        // Captured at the start of setDefinition, before the player changes it, so the success
        // hook can report the old value.
        mOldDefinition = mPlayer.getDefinition();
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
    @InvokeMonitor.InvokeObserver.TargetMethod("setDefinition")
    public void successSetDefinition(int definition) {
        // Sent only when setDefinition succeeds. The new value comes from the player through
        // getPlayerStatus.
        PingbackManager.getInstance().sendChangeResPingbackInfo(getMediaInfoJson(), mOldDefinition, getPlayerStatus(), PingbackUtils.getNetworkStatus());
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
    @InvokeMonitor.InvokeObserver.TargetMethod("seekTo")
    public void successSeekTo(long seekPosition) {
        // Sent when seekTo succeeds; onSeekCompleted sends a separate report when the seek
        // finishes.
        PingbackManager.getInstance().sendSeekPingbackInfo(getMediaInfoJson(), PingbackUtils.getNetworkStatus(), getPlayerStatus());
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
    @InvokeMonitor.InvokeObserver.TargetMethod("pause")
    public void successPause(boolean needShowPauseLoading) {
        // Flushes counted time with a play-time report, then stops the timer without destroying
        // it. The PAUSED to PLAYING or BUFFERING transition restarts that same timer.
        String mediaInfoJson = getMediaInfoJson();
        PingbackManager.NetWorkStatus netWorkStatus;
        netWorkStatus = PingbackUtils.getNetworkStatus();
        PingbackManager.getInstance().sendTmPingbackInfo(mediaInfoJson, mPlayTime, getPlayerStatus(), getP2pStatus(), netWorkStatus);
        mPlayTime = 0;
        if (mPlayTimeTimer != null) {
            mPlayTimeTimer.stopTimer();
        }
        PingbackManager.getInstance().sendPausePingbackInfo(mediaInfoJson, netWorkStatus);
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("setVideoDelay")
    public void startSetVideoDelay(long delay) {
        // Any nonzero delay, positive or negative, gives true; only 0 gives false.
        mIsInEarphone = (delay == 0) ? false : true;
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("setAudioTrack")
    public void startSetAudioTrack(TrackData track) {
        // Sent at the start of setAudioTrack, whether or not the switch later succeeds.
        PingbackManager.getInstance().sendSwitchTracksPingback(getMediaInfoJson(), PingbackUtils.getNetworkStatus());
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("setVideoSpeed")
    public void startSetVideoSpeed(float s) {
        // Stored as a float and sent with String.valueOf, so 1.5F is sent as "1.5".
        mVideoSpeed = s;
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
    @InvokeMonitor.InvokeObserver.TargetMethod("loadSubtitle")
    public void successLoadSubtitle(List<SubtitleInfo> subtitleList) {
        // Counts the player's full subtitle list rather than the loaded argument; a null list
        // gives 0.
        mSubtitleNum = mPlayer.getAllSubtitleList() == null ? 0 : mPlayer.getAllSubtitleList().size();
    }

    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
    @InvokeMonitor.InvokeObserver.TargetMethod("setSubtitleTrack")
    public void startChooseSubtitle(TrackData subtitle) {
        // Sent at the start of setSubtitleTrack, before the outcome is known.
        PingbackManager.getInstance().sendSwitchSubtitlePingback(getMediaInfoJson(), PingbackUtils.getNetworkStatus());
    }

    private MediaInfo getMediaInfo() {
        MediaInfo mediaInfo = null;
        // Any failure yields null instead of throwing, for example when mCurMediaData is null
        // after END or the extra is of another type.
        try {
            mediaInfo = (MediaInfo) mCurMediaData.getExtra("origin");
        } catch (Exception e) {
        }

        return mediaInfo;
    }

    private String getMediaInfoJson() {
        MediaInfo mi = getMediaInfo();
        // Null when there is no media info, and reports are then sent with a null json.
        return mi == null ? null : mGson.toJson(mi);
    }

    private boolean isP2PUpload() {
        // Both P2P flags need the global setting and this player's permission from
        // onPlayerAllowP2P.
        return P2PUtils.getP2PUpload() && mPlayerAllowP2P;
    }

    private boolean isSaveInFlash() {
        return P2PUtils.getP2PCacheFlash() && mPlayerAllowP2P;
    }

    private String getPlayerType() {
        // Maps the tag to a code: QiyiPlayerAdapter "1", SystemPlayer "2", LandeRelPlayer "3",
        // QiyiCompatPlayer "4", and anything else "", as before the first setMedia.
        return "QiyiPlayerAdapter".equals(mPlayerTag) ? "1"
                : "SystemPlayer".equals(mPlayerTag) ? "2"
                : "LandeRelPlayer".equals(mPlayerTag) ? "3" : "QiyiCompatPlayer".equals(mPlayerTag) ? "4" : "";
    }

    private void saveLastPositionWhenStateChanged(PlayerState oldState, PlayerState newState) {
        // PAUSED always saves the position. END and ERROR save it only when not coming from
        // COMPLETED and when the position is above 0, so a zero position never overwrites a saved
        // one.
        switch (newState) {
        case PAUSED:
            SharePrefereceUtil.getInstance().setLastVideoPosition((int) mPlayer.getCurPosition());
            break;
        case END:
        case ERROR:
            if (!(oldState == PlayerState.COMPLETED)) {
                int lastPosition = (int) mPlayer.getCurPosition();
                if (lastPosition > 0) {
                    SharePrefereceUtil.getInstance().setLastVideoPosition(lastPosition);
                }
            }
            break;
        default:
            break;
        }
    }

    private void sendPingbackWhenStateChanged(PlayerState oldState, PlayerState newState) {
        PingbackManager.PlayerStatus playerStatus;
        PingbackManager.P2PStatus p2PStatus;
        PingbackManager.NetWorkStatus netWorkStatus;
        String mediaInfoJson;

        Log.d(TAG, "fromState: " + oldState + " toState: " + newState);

        // Resuming from PAUSED into PLAYING or BUFFERING restarts the timer that successPause
        // stopped and sends a resume report.
        switch (oldState) {
        case PAUSED:
            if (newState == PlayerState.PLAYING || newState == PlayerState.BUFFERING) {
                if (mPlayTimeTimer != null) {
                    mPlayTimeTimer.startTimer();
                }
                PingbackManager.getInstance().sendResumePingbackInfo(getMediaInfoJson(), PingbackUtils.getNetworkStatus());
            }
            break;
        default:
            break;
        }
        switch (newState) {
        case END: {
            // 播放失败不发pingback
            if (!mErrorOccured) {
                // Flushes the remaining play time, tears down the timer and sends the stop report.
                // Completion is true when coming from COMPLETED or after all live episodes have
                // ended.
                mediaInfoJson = getMediaInfoJson();
                playerStatus = getPlayerStatus();
                p2PStatus = getP2pStatus();
                netWorkStatus = PingbackUtils.getNetworkStatus();
                PingbackManager.getInstance().sendTmPingbackInfo(mediaInfoJson, mPlayTime, playerStatus, p2PStatus, netWorkStatus);
                mPlayTime = 0;
                stopPlayTimePingback();
                PingbackManager.getInstance().sendPlayerStopPingbackInfo(mediaInfoJson, (oldState == PlayerState.COMPLETED) || mLiveAllEpisodeEnd, playerStatus, p2PStatus, netWorkStatus);
            }
            // Cleared even after an error, so getMediaInfo returns null until the next successful
            // setMedia or start.
            mCurMediaData = null;
            break;
        }
        case PREPARED:
            Log.d(TAG, "PREPARED");
            // PREPARED and BUFFERING are stamped only during a boot. Each later transition
            // overwrites the stamp, so the last one before onMediaPlayed is what gets measured.
            if (mBootTime != -1) {
                mPreparedTime = SystemClock.elapsedRealtime();
            }
            break;
        case BUFFERING:
            Log.d(TAG, "BUFFERING");
            if (mBootTime != -1) {
                mBufferTime = SystemClock.elapsedRealtime();
            }
            break;
        default:
            break;
        }

        // Outside a boot, entering BUFFERING starts a 7000 ms 'buffering' capture. Any other state
        // stops it early and drops its text. Removing the callback first keeps only one stop
        // pending.
        if (newState == PlayerState.BUFFERING) {
            if (mBootTime == -1) {
                mHandler.removeCallbacks(mStopBufferingLogRunnable);
                LogCatRecorder.startRecordLogcat("buffering");
                mHandler.postDelayed(mStopBufferingLogRunnable, CACHE_BUFFERING_LOG_DELAY);
                mIsCachingBufferingLog = true;
            }
        } else if (mIsCachingBufferingLog) {
            mHandler.removeCallbacks(mStopBufferingLogRunnable);
            LogCatRecorder.stopRecordLogcat("buffering", false);
            mIsCachingBufferingLog = false;
        }
    }

    private void removeRunnablesWhenNotPlaying(PlayerState newState) {
        // Any state other than PLAYING, BUFFERING or PAUSED cancels the periodic position save and
        // the pending XuBo report, so neither fires for a stopped or failed player.
        switch (newState) {
        case PLAYING:
        case BUFFERING:
        case PAUSED:
            break;
        default:
            mHandler.removeCallbacks(mSaveLastPositionRunnable);
            mHandler.removeCallbacks(mSendXuBoPingbackRunnable);
            break;
        }
    }

    private void getVideoCodecInfoAtPrepared(PlayerState newState) {
        if (newState == PlayerState.PREPARED) {
            // Read at PREPARED, when the player can report its chosen codecs. handleError reads
            // them again in case no PREPARED state was reached.
            mVideoCodecInfo = mPlayer.getVideoCodecInfo();
            mAudioCodecInfo = mPlayer.getAudioCodecInfo();
            mIsQLSSpeedUp = mPlayer.isQLSAcce();
            Log.d(TAG, "video codec: " + mVideoCodecInfo + ", audio codec: " + mAudioCodecInfo + ", qlsAcce: " + mIsQLSSpeedUp);
        }
    }

    private void sendXuBoPingbackAfter1mIfNeeded(String id) {
        // Only when the started id equals the previous video's id. The previous saved position is
        // kept, and the comparison is scheduled 60 s later, replacing any pending one.
        if (id != null && id.equals(SharePrefereceUtil.getInstance().getLastVideoId())) {
            mPreviousMediaPlayedPosition = SharePrefereceUtil.getInstance().getLastVideoPosition();
            mHandler.removeCallbacks(mSendXuBoPingbackRunnable);
            mHandler.postDelayed(mSendXuBoPingbackRunnable, SEND_XUBO_PINGBACK_DELAY);
        }
    }

    private void sendVideoDolbyPingbackIfNeed() {
        // Sends one report when any supported definition passes isQiyiDolby. A null array sends
        // nothing.
        int def[] = mPlayer.getSupportDefinitions();
        if (def != null) {
            boolean isSupportDolby = false;
            for (int i : def) {
                if (VideoDefinition.isQiyiDolby(i)) {
                    isSupportDolby = true;
                }
            }
            if (isSupportDolby) {
                PingbackManager.getInstance().sendDolbyShowPingback(PingbackUtils.getNetworkStatus());
            }
        }
    }

    private void handleError(int errorType, String errorCode, Object extra) {
        Log.d(TAG, "handleError: " + errorType + " msg: " + errorCode);
        // Only the first error while no retry is active is reported. Later errors are only logged
        // until startSetMedia or onBootPlayer clears mErrorOccured.
        if (!mErrorOccured && !mVideoRetryOn) {
            mErrorOccured = true;
            mVideoCodecInfo = mPlayer.getVideoCodecInfo();
            mAudioCodecInfo = mPlayer.getAudioCodecInfo();
            mIsQLSSpeedUp = mPlayer.isQLSAcce();
            Log.d(TAG, "video codec: " + mVideoCodecInfo + ", audio codec: " + mAudioCodecInfo + ", qlsAcce: " + mIsQLSSpeedUp);
            String errCode = "";
            String errMsg = "";
            PingbackManager.PlayerStatus playerStatus;
            PingbackManager.P2PStatus p2PStatus;
            PingbackManager.NetWorkStatus netWorkStatus;
            String mediaInfoJson;
            MediaInfo mediaInfo = getMediaInfo();
            // Media for which isQiyiPanQsv holds is always reported as type 9 with code -1017008,
            // which sends it to the default branch.
            if(mediaInfo != null && MediaWrapper.wrap(mediaInfo).isQiyiPanQsv()){
                errorType = 9;
                errorCode = "-1017008";
            }
            playerStatus = getPlayerStatus();
            mediaInfoJson = getMediaInfoJson();
            p2PStatus = getP2pStatus();
            netWorkStatus = PingbackUtils.getNetworkStatus();
            // The play-time and stop reports need media info. The counter and timer are cleared
            // either way.
            if (mediaInfo != null) {
                PingbackManager.getInstance().sendTmPingbackInfo(mediaInfoJson, mPlayTime, playerStatus, p2PStatus, netWorkStatus);
                PingbackManager.getInstance().sendPlayerStopPingbackInfo(mediaInfoJson, false, playerStatus, p2PStatus, netWorkStatus);
            }
            mPlayTime = 0;
            stopPlayTimePingback();
            // Types 1, 2 and 4 use the push or continue failure reports. Types 3 and 14005 send
            // nothing further. Every other type uses the default branch.
            switch (errorType) {
            case 1:
            case 2:
            case 4:
                try {
                    // errorCode may hold "code,message". For "-1017003" with no comma, index 1
                    // throws after errCode is set, so errCode is "-1017003" and errMsg stays "". A
                    // null errorCode leaves both empty.
                    errCode = errorCode.split(",")[0];
                    errMsg = errorCode.split(",")[1];
                } catch (Exception e) {
                }
                String netState = "";
                String errorLogcat = "";
                // For this code the player state value is sent as netState. When it is 5 or 6, bit
                // 4 is added if the network is down, and bit 5 if the log lacks the decoder line
                // outside a next-media preparation; for example, 5 with both flags gives 5|16|32 =
                // 53.
                if ("-1017003".equals(errCode)) {
                    boolean isNet;
                    int canPlayState = mPlayer.getState().getValue();
                    if (canPlayState == 5 || canPlayState == 6) {
                        isNet = MiscServiceHelper.getInstance().isNetConnected();
                        // Stopping the 'video_player' capture returns its text, which is used both
                        // for the decoder check and for the failure upload.
                        errorLogcat = LogCatRecorder.stopRecordLogcat("video_player", true, true);
                        boolean hasCreateDecoder = errorLogcat.contains("create Android MediaCodec OK");
                        if (!isNet) {
                            canPlayState |= 1 << 4;
                        }
                        if (!hasCreateDecoder && !mNextVideoPreparing) {
                            canPlayState |= 1 << 5;
                        }

                    } else {
                        errorLogcat = LogCatRecorder.stopRecordLogcat("video_player", true, true);
                    }
                    netState = String.valueOf(canPlayState);
                } else {
                    errorLogcat = LogCatRecorder.stopRecordLogcat("video_player", true, true);
                }
                // During a next-media preparation this is a continue failure. Otherwise it is a
                // push failure, which uploads the log and clears the boot timestamps whether or
                // not a boot was pending.
                if (mNextVideoPreparing) {
                    PingbackManager.getInstance().sendContinueFailPingbackInfo(mediaInfoJson, errCode, playerStatus, netWorkStatus, errMsg, netState);
                } else {
                    PingbackManager.getInstance().sendPushFailPingbackInfo(mediaInfoJson, errCode, playerStatus, netWorkStatus, LandeRelPlayerController.getStatus(), errMsg, netState);
                    PingbackManager.getInstance().uploadVideoPshFailLog(errorLogcat, errCode, mediaInfoJson);
                    mBootTime = -1;
                    mFetchMediaTime = -1;
                    mInitTime = -1;
                    mPreparedTime = -1;
                    mBufferTime = -1;
                }
                break;
            case 3:
            case 14005:
                break;
            default:
                try {
                    errCode = errorCode.split(",")[0];
                    errMsg = errorCode.split(",")[1];
                } catch (Exception e) {
                }
                String dashUrl = "";
                String dashCode = "";
                // Request details exist only for some players; any missing values are sent as
                // empty strings.
                QiyiCompatPlayer.QiyiRequestInfo requestInfo = mPlayer.getQiyiRequestInfo();
                if (requestInfo != null) {
                    dashUrl = requestInfo.dashUrl;
                    if (requestInfo.dashData != null) {
                        dashCode = requestInfo.dashData.code;
                    }
                }
                String musUrl = "";
                if (!TextUtils.isEmpty(mPlayer.getRealPlayingUrl())) {
                    musUrl = mPlayer.getRealPlayingUrl();
                }

                String src = "";
                if (mPlayer.getCurrMedia() != null) {
                    // The push_src extra is expanded through SRCWhiteList before it is sent.
                    src = SRCWhiteList.getSRCFullString((String) mPlayer.getCurrMedia().getExtra("push_src"));
                }
                String netState1 = "";
                String errorLogcat1 = "";
                // Same netState derivation as in the first branch, kept in separate variables.
                if ("-1017003".equals(errCode)) {
                    boolean isNet;
                    int canPlayState = mPlayer.getState().getValue();
                    if (canPlayState == 5 || canPlayState == 6) {
                        isNet = MiscServiceHelper.getInstance().isNetConnected();
                        errorLogcat1 = LogCatRecorder.stopRecordLogcat("video_player", true, true);
                        boolean hasCreateDecoder = errorLogcat1.contains("create Android MediaCodec OK");
                        if (!isNet) {
                            canPlayState |= 1 << 4;
                        }
                        if (!hasCreateDecoder && !mNextVideoPreparing) {
                            canPlayState |= 1 << 5;
                        }

                    } else {
                        errorLogcat1 = LogCatRecorder.stopRecordLogcat("video_player", true, true);
                    }
                    netState1 = String.valueOf(canPlayState);
                } else {
                    errorLogcat1 = LogCatRecorder.stopRecordLogcat("video_player", true, true);
                }
                // A pending boot takes priority: push failure, a player-specific log upload and
                // cleared timestamps. Next comes a next-media preparation, with continue-failure
                // reports. Otherwise it is a plain player error.
                if (mBootTime != -1) {
                    PingbackManager.getInstance().sendPushFailPingbackInfo(mediaInfoJson, errCode, playerStatus, netWorkStatus, LandeRelPlayerController.getStatus(), errMsg, netState1);
                    if ("QiyiPlayerAdapter".equals(mPlayerTag)) {
                        PingbackManager.getInstance().uploadQiyiVideoPshFailLog(errorLogcat1, errCode, mediaInfoJson, src);
                    } else if ("QiyiCompatPlayer".equals(mPlayerTag)) {
                        PingbackManager.getInstance().uploadQiyiCompatVideoPshFailLog(errorLogcat1, errCode, mediaInfoJson, src, dashCode, dashUrl, musUrl);
                    } else {
                        PingbackManager.getInstance().uploadVideoPshFailLog(errorLogcat1, errCode, mediaInfoJson);
                    }
                    mBootTime = -1;
                    mFetchMediaTime = -1;
                    mInitTime = -1;
                    mPreparedTime = -1;
                    mBufferTime = -1;
                } else if (mNextVideoPreparing) {
                    PingbackManager.getInstance().sendContinueFailPingbackInfo(mediaInfoJson, errCode, playerStatus, netWorkStatus, errMsg, netState1);
                    if ("QiyiPlayerAdapter".equals(mPlayerTag)) {
                        PingbackManager.getInstance().sendQiyiVideoXBFailPingback(mediaInfoJson, errCode, src);
                    } else if ("QiyiCompatPlayer".equals(mPlayerTag)) {
                        PingbackManager.getInstance().sendQiyiCompatVideoXBFailPingback(mediaInfoJson, errCode, src, dashCode, dashUrl, musUrl);
                    } else {
                        PingbackManager.getInstance().sendVideoXBFailPingback(mediaInfoJson, errCode);
                    }
                } else {
                    PingbackManager.getInstance().sendPlayerErrorPingbackInfo(mediaInfoJson, errCode, playerStatus, p2PStatus, netWorkStatus, errMsg);
                    if ("QiyiPlayerAdapter".equals(mPlayerTag)) {
                        // Stops the buffering capture now so mBufferingLog holds the latest
                        // capture before it is sent. The flag is cleared because that capture has
                        // ended.
                        mStopBufferingLogRunnable.run();
                        mIsCachingBufferingLog = false;
                        PingbackManager.getInstance().sendQiyiVideoErrorLogPingback(mediaInfoJson, errCode, src, mBufferingLog);
                    } else if ("QiyiCompatPlayer".equals(mPlayerTag)) {
                        PingbackManager.getInstance().sendQiyiCompatVideoErrorLogPingback(mediaInfoJson, errCode, src, dashCode, dashUrl, musUrl);
                    } else {
                        PingbackManager.getInstance().sendVideoErrorLogPingback(mediaInfoJson, errCode);
                    }
                }
                break;
            }
        }
    }

    private int getAudioTracksNum() {
        TrackData[] audioTracks = mPlayer.getSupportAudioTracks();
        // A null track array counts as 0 tracks.
        return audioTracks != null ? audioTracks.length : 0;
    }

    private PingbackManager.PlayerStatus getPlayerStatus() {
        SimplePlayer.TaInfo taInfo = mPlayer.getTaInfo();
        // hasTaId is true only for a non-null TaInfo with a non-empty taID.
        boolean hasTaId = taInfo != null && !TextUtils.isEmpty(taInfo.taID);
        // Built fresh for each report from the current fields and player queries, so it reflects
        // the moment of sending.
        PingbackManager.PlayerStatus status = new PingbackManager.PlayerStatus(mIsInEarphone,
                MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.APPREMOTEMODE),
                mDanmakuState, getPlayerType(),
                SimplePlayer.getHCDNVersion(), mVideoRetryCount, mPlayer.getDuration(), getAllPluginVersion(),
                mVideoCodecInfo, mAudioCodecInfo, mIsQLSSpeedUp, String.valueOf(mVideoSpeed),
                mPlayer.getFullDownloadState(), mPlayer.isLanderelPlayerCacheEnabled(),
                String.valueOf(getAudioTracksNum()), String.valueOf(mStretchMode), hasTaId,QimoHandler.getInstance().getBindClientNumber(),
                UserInfoHolder.getInstance().getLandeRelHu(), UserInfoHolder.getInstance().getCachedExpiredTime(),mSubtitleNum,
                MediaManager.getInstance().getPlayMode(), String.valueOf(SystemProperties.getInt("persist.sys.soundeffect.id", -1))); //当前音效的id
        return status;
    }

    private PingbackManager.P2PStatus getP2pStatus() {
        // Wraps the two P2P checks, each of which needs mPlayerAllowP2P.
        return new PingbackManager.P2PStatus(isP2PUpload(), isSaveInFlash());
    }

    /**
     * Saves the position and then reposts itself. Removing itself first keeps at most one pending
     * copy, even when onMediaPlayed calls run() directly.
     */
    private Runnable mSaveLastPositionRunnable = new Runnable() {

        @Override
        public void run() {
            SharePrefereceUtil.getInstance().setLastVideoPosition((int) mPlayer.getCurPosition());
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, SAVE_LAST_POSITION_INTERVAL);
        }
    };

    private Runnable mStopBufferingLogRunnable = new Runnable() {

        @Override
        public void run() {
            // Only a non-empty capture replaces mBufferingLog, so an empty stop keeps the previous
            // log.
            String buffering = LogCatRecorder.stopRecordLogcat("buffering", true, true);
            if (buffering.length() > 0) {
                mBufferingLog = buffering;
            }
        }
    };

    /**
     * Reports how long a boot took to start playing, split into phases, then clears every
     * timestamp. With boot 1000, fetch 3000, init 4000, prepared 6000, buffer 6500 and now 8000,
     * the phases are 2000, 1000, 2000, 500 and 1500 ms, and the total is 7000 ms. An unset later
     * stamp makes that phase 0.
     */
    private void sendPushResultPingback(boolean result) {

        long totalBootTime = SystemClock.elapsedRealtime() - mBootTime;
        long bootTime = mFetchMediaTime == -1 ? 0 : mFetchMediaTime - mBootTime;
        long fetchMediaTime = mInitTime == -1 ? 0 : mInitTime - mFetchMediaTime;
        long initTime = mPreparedTime == -1 ? 0 : mPreparedTime - mInitTime;
        long prepareTime = mBufferTime == -1 ? 0 : mBufferTime - mPreparedTime;
        long bufferTime = mBufferTime == -1 ? 0 : SystemClock.elapsedRealtime() - mBufferTime;
        Log.d(TAG, "bootDuration=" + bootTime);
        Log.d(TAG, "fetchMediaDuration=" + fetchMediaTime);
        Log.d(TAG, "initPreparedDuration=" + initTime);
        Log.d(TAG, "waitSurfaceDuration=" + prepareTime);
        Log.d(TAG, "bufferDuration=" + bufferTime);
        Log.d(TAG, "start play time=" + totalBootTime);

        String mediaInfoJson = getMediaInfoJson();

        PingbackManager.PlayerStatus playerStatus = getPlayerStatus();
        PingbackManager.NetWorkStatus netWorkStatus = PingbackUtils.getNetworkStatus();

        // On success a log is attached for the first phase over its limit, checked in this order:
        // boot over 20000 ms, fetch 30000, init 200000, surface wait 10000, buffering 80000. Only
        // in that case is the 'video_player' capture stopped and sent.
        if (result) {
            boolean needSendLog = false;
            String logType = "";
            String log = "";
            if (bootTime > 20000) {
                logType = "bootToLong";
                needSendLog = true;
            } else if (fetchMediaTime > 30000) {
                logType = "fetchToLong";
                needSendLog = true;
            } else if (initTime > 200000) {
                logType = "initToLong";
                needSendLog = true;
            } else if (prepareTime > 10000) {
                logType = "surfaceToLong";
                needSendLog = true;
            } else if (bufferTime > 80000) {
                logType = "bufferToLong";
                needSendLog = true;
            }
            Log.d(TAG, "needSendLog=" + needSendLog + " logType=" + logType);
            if (needSendLog) {
                log = LogCatRecorder.stopRecordLogcat("video_player", true, true);
            }
            PingbackManager.getInstance().sendPushSucPingbackInfo(mediaInfoJson, totalBootTime, playerStatus, netWorkStatus, LandeRelPlayerController.getStatus(), bootTime, bufferTime,
                    fetchMediaTime, initTime, prepareTime,needSendLog,logType,log);
        } else {
            // Failure sends the same phase values as an interrupted push, without any log.
            PingbackManager.getInstance().sendPushInterruptPingbackInfo(mediaInfoJson, totalBootTime, playerStatus, netWorkStatus, LandeRelPlayerController.getStatus(), bootTime, bufferTime,
                    fetchMediaTime, initTime, prepareTime);
        }
        // Clearing the stamps makes later starts take onMediaPlayed's continue branch until the
        // next onBootPlayer.
        mBootTime = -1;
        mFetchMediaTime = -1;
        mInitTime = -1;
        mPreparedTime = -1;
        mBufferTime = -1;
    }

    private Runnable mSendXuBoPingbackRunnable = new Runnable() {

        @Override
        public void run() {
            int position = (int) mPlayer.getCurPosition();
            // Distance in either direction counts. Previous 600000 and current 700000 differ by
            // 100000, which is within 300000, so the result is true; 100000 against 600000 gives
            // false.
            boolean isXuBo = Math.abs(position - mPreviousMediaPlayedPosition) <= XUBO_DELTA ? true : false;

            Log.d(TAG, "send xubo pingback, curr pos: " + position + ", previous media pos: " + mPreviousMediaPlayedPosition);
            PingbackManager.getInstance().sendXBJinDuPingbackInfo(getMediaInfoJson(), isXuBo, PingbackUtils.getNetworkStatus());
        }
    };

    private void startPlayTimePingback() {
        // Stops any previous timer first so only one timer posts ticks; counting then restarts at
        // 0 with the first threshold.
        stopPlayTimePingback();
        mPlayTime = 0;
        mInterval = FIRST_PINGBACK_INTERVAL;
        mPlayTimeTimer = new SingleSecondTimer();
        mPlayTimeTimer.setHandler(mHandler, MSG_PINGBACK);
        mPlayTimeTimer.startTimer();
    }

    private void stopPlayTimePingback() {
        if (mPlayTimeTimer != null) {
            mPlayTimeTimer.stopTimer();
            mPlayTimeTimer.destroy();
            mPlayTimeTimer = null;
        }
        // Removes ticks that are already queued, so none from the old timer reach the counter
        // after a stop.
        mHandler.removeMessages(MSG_PINGBACK);
    }

    private String getAllPluginVersion() {
        String tag = "qiyiplayer";
        String qiyiVersion = SimplePlayer.getPluginVersion("QiyiPlayerAdapter");
        String tvTag = "tvguoplayer";
        String landerelVersion = SimplePlayer.getPluginVersion("LandeRelPlayer");
        // The result looks like "qiyiplayer:<qiyi version>;tvguoplayer:<landerel version>".
        return tag + ":" + qiyiVersion + ";" + tvTag + ":" + landerelVersion;
    }
}
