package com.telledex.simpleplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.PlayerEventListener;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.core.TrackInfo;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.InternalException;
import com.telledex.simpleplayer.core.exception.InvokeException;
import com.telledex.simpleplayer.core.exception.StateException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.util.CommandExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A player over a base player (built by a PlayerBuilder) that plays media made of several video
 * tracks (definitions). setMedia resolves the tracks off the lock through the subclass hooks, then
 * hands the chosen track to the base player; a base player error while preparing retries the next
 * id of the retry list. selectTrack switches the video track at the current position.
 */
public abstract class AbsEnhancedPlayer implements IMediaPlayer {

    /**
     * Builds the base player that plays one track uri.
     */
    public interface PlayerBuilder {
        IMediaPlayer build(Context context, Looper looper, Object lock);
    }

    /**
     * An error a hook reports: what, message and extra as given to PlayerEventListener.onError.
     */
    public static class CustomErrorException extends Exception {
        public final int what;
        public final String msg;
        public final Object extra;

        public CustomErrorException(int what, String msg, Object extra) {
            super(what + ", " + msg);
            this.what = what;
            this.msg = msg;
            this.extra = extra;
        }
    }

    /**
     * One video track: an id (definition), a key, and once setUri was called the uri to play with
     * its type, start time and extras ("headers" among them).
     */
    public static class ProVideoTrackInfo extends TrackInfo {
        public enum Source {
            NONE, URI
        }

        public final String key;
        public Source source = Source.NONE;
        public String type;
        public Uri uri;
        public long startTime;
        public final Map<String, Object> extras = new HashMap<String, Object>();

        public ProVideoTrackInfo(int id, String key) {
            setType(TrackType.VIDEO);
            setId(id);
            this.key = key;
        }

        public void setUri(String type, Uri uri, long startTime) {
            this.source = Source.URI;
            this.type = type;
            this.uri = uri;
            this.startTime = startTime;
        }

        public void setUri(String type, Uri uri, Map<String, String> headers, long startTime) {
            setUri(type, uri, startTime);
            extras.put("headers", headers);
        }

        @Override
        protected String logString() {
            return super.logString() + "," + key + "," + uri;
        }
    }

    /**
     * What setMedia was given, and what the hooks made of it.
     */
    public static class MediaPlayInfo {
        public String mediaType;
        public Uri mediaUri;
        public long startTime;
        public Map<String, Object> extras;
        public List<ProVideoTrackInfo> videoTracks;
        public ProVideoTrackInfo currVideoTrack;
        public Object customData;
        public boolean isLive;
        public long duration;
        public long opTime;
        public long edTime;
        public long previewTime;
    }

    private static final String TRACK_INVALID_MARK = "track_invalid_mark";
    private static final int CHECK_INTERVAL = 1000;

    protected final Object mLock;
    protected MediaPlayInfo mCurrPlayInfo;
    protected int mVideoTrackId;

    private final String mTag;
    private final Handler mHandler;
    private final IMediaPlayer mBasePlayer;
    private final List<PlayerEventListener> mListeners;
    private final CommandExecutor mCmdExecutor;
    private final BaseListener mBaseListener;

    private PlayerState mState;
    private boolean mSkipOpEd;
    private List<Integer> mRetryIds;
    private long mPendingStartPos;
    private int mSeq;
    private boolean mSwitching;
    private boolean mSwitchResume;
    private ProVideoTrackInfo mSwitchFromTrack;
    private Object[] mBaseError;

    protected AbsEnhancedPlayer(String tag, Context context, Looper looper, Object lock, PlayerBuilder builder) {
        mTag = tag;
        mLock = (lock == null) ? this : lock;
        mHandler = new Handler(looper == null ? Looper.getMainLooper() : looper);
        mBasePlayer = builder.build(context, looper, mLock);
        mListeners = new LinkedList<PlayerEventListener>();
        mCmdExecutor = new CommandExecutor(this);
        mBaseListener = new BaseListener();
        mState = PlayerState.IDLE;
        mVideoTrackId = Integer.MIN_VALUE;
    }

    protected abstract boolean readIsLiveFormBasePlayer();

    protected abstract boolean readDurationFormBasePlayer();

    protected abstract boolean initSkipOpEd(Map<String, Object> initParams);

    protected abstract int initVideoTrackId(Map<String, Object> initParams);

    protected abstract boolean allowChangeVideoChannel();

    protected abstract boolean allowAddVideoTrack();

    protected abstract boolean useBasePlayerTag();

    protected abstract String buildPreviewInfo(MediaPlayInfo info);

    protected abstract void preprocessMediaPlayInfo(MediaPlayInfo info) throws ArgumentException;

    protected abstract int updateVideoTrackIdAtSetMedia(int videoTrackId, MediaPlayInfo info);

    /**
     * Runs off the lock; the result goes to updateMediaPlayInfo.
     */
    protected abstract Object[] prepareMediaPlayInfo(MediaPlayInfo info) throws CustomErrorException;

    protected abstract void updateMediaPlayInfo(MediaPlayInfo info, Object[] tmpData);

    protected abstract void preprocessVideoTrackInfo(MediaPlayInfo info, TrackInfo track, String reason) throws ArgumentException;

    /**
     * Runs off the lock; the result goes to updateVideoTrackInfo.
     */
    protected abstract Object[] prepareVideoTrackInfo(MediaPlayInfo info, String reason) throws CustomErrorException;

    protected abstract void updateVideoTrackInfo(MediaPlayInfo info, Object[] tmpData, String reason);

    /**
     * Track ids to try in order; null or empty when there is none.
     */
    protected abstract List<Integer> buildRetryTrackIdList(MediaPlayInfo info, int videoTrackId);

    /**
     * For a track marked invalid: {error message, extra}, or null to play the track anyway.
     */
    protected abstract Object[] handleTrackInvalid(String mark);

    protected abstract long processCurrentTime(long baseTime);

    protected abstract void handleCurrentTrackAtSetMedia(ProVideoTrackInfo track) throws CustomErrorException;

    protected abstract void handleCurrentTrackAtSwitchTrack(ProVideoTrackInfo track) throws CustomErrorException;

    protected IMediaPlayer getBasePlayer() {
        return mBasePlayer;
    }

    private void changeState(PlayerState toState) {
        if (mState != toState) {
            PlayerState fromState = mState;
            mState = toState;
            PLog.d(mTag, "onStateChanged(), fromState: " + fromState + ", toState: " + toState);
            if (toState == PlayerState.PLAYING) {
                mHandler.removeCallbacks(mPositionCheck);
                mHandler.postDelayed(mPositionCheck, CHECK_INTERVAL);
            }
            for (PlayerEventListener l : mListeners) {
                l.onStateChanged(fromState, toState);
            }
        }
    }

    private void popError(int what, String msg, Object extra) {
        if (mState != PlayerState.ERROR) {
            PLog.e(mTag, "onError(), what: " + what + ", msg: " + msg);
            for (PlayerEventListener l : mListeners) {
                l.onError(what, msg, extra);
            }
            changeState(PlayerState.ERROR);
        }
    }

    private void assertState(PlayerState... legalStates) throws StateException {
        if (!mState.isOneOf(legalStates)) {
            throw new StateException(mState, legalStates);
        }
    }

    private static ProVideoTrackInfo findTrack(List<ProVideoTrackInfo> tracks, int id) {
        if (tracks != null) {
            for (ProVideoTrackInfo t : tracks) {
                if (t != null && t.getId() == id) {
                    return t;
                }
            }
        }
        return null;
    }

    @Override
    public void addEventListener(PlayerEventListener listener) {
        synchronized (mLock) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public void removeEventListener(PlayerEventListener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void initialize(NamedParam... params) throws StateException, ArgumentException, InternalException {
        synchronized (mLock) {
            assertState(PlayerState.IDLE);
            Map<String, Object> map = NamedParam.paramsToMap(params);
            mBasePlayer.addEventListener(mBaseListener);
            mBasePlayer.initialize(params);
            mSkipOpEd = initSkipOpEd(map);
            mVideoTrackId = initVideoTrackId(map);
            changeState(PlayerState.INITIALIZED);
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            mSeq++;
            mSwitching = false;
            mHandler.removeCallbacks(mPositionCheck);
            mBasePlayer.release();
            mBasePlayer.removeEventListener(mBaseListener);
            changeState(PlayerState.IDLE);
        }
    }

    @Override
    public void setMedia(String mediaType, Uri mediaUri, long startPos, NamedParam... params) throws StateException, ArgumentException, InternalException {
        synchronized (mLock) {
            assertState(PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.COMPLETED, PlayerState.END);
            if (startPos < 0) {
                throw new ArgumentException("startPos < 0");
            }
            if (mediaUri == null) {
                throw new ArgumentException("mediaUri is null");
            }
            final MediaPlayInfo info = new MediaPlayInfo();
            info.mediaType = mediaType;
            info.mediaUri = mediaUri;
            info.startTime = startPos;
            info.extras = NamedParam.paramsToMap(params);
            preprocessMediaPlayInfo(info);
            mVideoTrackId = updateVideoTrackIdAtSetMedia(mVideoTrackId, info);
            mCurrPlayInfo = info;
            mSwitching = false;
            mBaseError = null;
            resetBaseIfNeeded();
            final int seq = ++mSeq;
            changeState(PlayerState.PREPARING);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    prepareMedia(info, seq);
                }
            });
        }
    }

    private void resetBaseIfNeeded() {
        if (!mBasePlayer.getState().isOneOf(PlayerState.INITIALIZED, PlayerState.IDLE)) {
            try {
                mBasePlayer.reset();
            } catch (InvokeException e) {
                PLog.e(mTag, "reset base player failed: " + e);
            }
        }
    }

    private void prepareMedia(MediaPlayInfo info, int seq) {
        Object[] tmpData;
        try {
            tmpData = prepareMediaPlayInfo(info);
        } catch (CustomErrorException e) {
            synchronized (mLock) {
                if (seq == mSeq) {
                    popError(e.what, e.msg, e.extra);
                }
            }
            return;
        }
        synchronized (mLock) {
            if (seq != mSeq) {
                return;
            }
            updateMediaPlayInfo(info, tmpData);
            mRetryIds = buildRetryTrackIdList(info, mVideoTrackId);
            mPendingStartPos = info.startTime;
            if (mSkipOpEd && info.opTime > 0 && mPendingStartPos < info.opTime) {
                mPendingStartPos = info.opTime;
            }
            playNextRetryTrack();
        }
    }

    /**
     * Hands the next track of the retry list to the base player; reports an error when the list is
     * used up or the track cannot be played.
     */
    private void playNextRetryTrack() {
        MediaPlayInfo info = mCurrPlayInfo;
        if (mRetryIds == null || mRetryIds.isEmpty()) {
            popError(14001, String.valueOf(PlayerErrorMessage.ERROR_MSG_NULL_POINT), null);
            return;
        }
        int id = mRetryIds.remove(0);
        ProVideoTrackInfo track = findTrack(info.videoTracks, id);
        if (track == null) {
            popError(14001, String.valueOf(PlayerErrorMessage.ERROR_MSG_NULL_POINT), null);
            return;
        }
        mVideoTrackId = id;
        info.currVideoTrack = track;
        String mark = (String) track.extras.get(TRACK_INVALID_MARK);
        if (mark != null) {
            Object[] err = handleTrackInvalid(mark);
            if (err != null) {
                popError(14001, (String) err[0], err[1]);
                return;
            }
        }
        try {
            handleCurrentTrackAtSetMedia(track);
            mBaseError = null;
            mBasePlayer.setMedia(track.type, track.uri, mPendingStartPos, NamedParam.mapToParams(track.extras));
        } catch (CustomErrorException e) {
            popError(e.what, e.msg, e.extra);
        } catch (InvokeException e) {
            popError(14001, String.valueOf(PlayerErrorMessage.ERROR_MSG_UNKNOWN), e.getMessage());
        }
    }

    @Override
    public Uri getMediaUri() {
        synchronized (mLock) {
            return mCurrPlayInfo == null ? null : mCurrPlayInfo.mediaUri;
        }
    }

    @Override
    public String getMediaType() {
        synchronized (mLock) {
            return mCurrPlayInfo == null ? null : mCurrPlayInfo.mediaType;
        }
    }

    @Override
    public Object getMediaExtra() {
        synchronized (mLock) {
            return mCurrPlayInfo == null ? null : mCurrPlayInfo.extras;
        }
    }

    @Override
    public void setNextMedia(String mediaType, Uri mediaUri, long startPos, NamedParam... params) throws StateException, ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            mBasePlayer.setNextMedia(mediaType, mediaUri, startPos, params);
        }
    }

    @Override
    public void start() throws StateException, InternalException {
        synchronized (mLock) {
            assertState(PlayerState.PREPARED);
            mBasePlayer.start();
        }
    }

    @Override
    public void stop() throws StateException, InternalException {
        synchronized (mLock) {
            mSeq++;
            mSwitching = false;
            mHandler.removeCallbacks(mPositionCheck);
            if (mBasePlayer.getState().isOneOf(PlayerState.PREPARED, PlayerState.PLAYING, PlayerState.BUFFERING,
                    PlayerState.PAUSED, PlayerState.COMPLETED)) {
                mBasePlayer.stop();
            } else {
                assertState(PlayerState.PREPARING, PlayerState.PREPARED, PlayerState.PLAYING, PlayerState.BUFFERING,
                        PlayerState.PAUSED, PlayerState.COMPLETED);
            }
            changeState(PlayerState.END);
        }
    }

    @Override
    public void pause() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            mBasePlayer.pause();
        }
    }

    @Override
    public void resume() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            mBasePlayer.resume();
        }
    }

    @Override
    public void reset() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            assertState(PlayerState.PREPARING, PlayerState.PREPARED, PlayerState.PLAYING, PlayerState.BUFFERING,
                    PlayerState.PAUSED, PlayerState.COMPLETED, PlayerState.END, PlayerState.ERROR);
            mSeq++;
            mSwitching = false;
            mHandler.removeCallbacks(mPositionCheck);
            resetBaseIfNeeded();
            changeState(PlayerState.INITIALIZED);
        }
    }

    @Override
    public void setWindow(SurfaceView window) throws ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            mBasePlayer.setWindow(window);
        }
    }

    @Override
    public void setDisplay(Object window) throws ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            mBasePlayer.setDisplay(window);
        }
    }

    @CommandExecutor.Command
    public void setSkipOpEd(boolean skip) {
        synchronized (mLock) {
            mSkipOpEd = skip;
        }
    }

    @CommandExecutor.Command
    public boolean canChangeVideoChannel() {
        return allowChangeVideoChannel();
    }

    @CommandExecutor.Command
    public String getPreviewInfo() {
        synchronized (mLock) {
            return mCurrPlayInfo == null ? null : buildPreviewInfo(mCurrPlayInfo);
        }
    }

    @CommandExecutor.Command
    public long getOpTime() {
        synchronized (mLock) {
            return mCurrPlayInfo == null ? 0 : mCurrPlayInfo.opTime;
        }
    }

    @CommandExecutor.Command
    public long getEdTime() {
        synchronized (mLock) {
            return mCurrPlayInfo == null ? 0 : mCurrPlayInfo.edTime;
        }
    }

    @Override
    public Object controlCommand(String command, Object... params) throws StateException, ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            try {
                return mCmdExecutor.invoke(command, params);
            } catch (IllegalArgumentException e) {
                throw new ArgumentException(e);
            } catch (CommandExecutor.InvocationException e) {
                return mBasePlayer.controlCommand(command, params);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof StateException) {
                    throw (StateException) t;
                } else if (t instanceof ArgumentException) {
                    throw (ArgumentException) t;
                } else if (t instanceof InternalException) {
                    throw (InternalException) t;
                } else if (t instanceof UnsupportedException) {
                    throw (UnsupportedException) t;
                }
                throw new InternalException(t);
            }
        }
    }

    @Override
    public long getDuration() {
        synchronized (mLock) {
            if (readDurationFormBasePlayer() || mCurrPlayInfo == null) {
                return mBasePlayer.getDuration();
            }
            return mCurrPlayInfo.duration;
        }
    }

    @Override
    public long getCurrentTime() {
        synchronized (mLock) {
            return processCurrentTime(mBasePlayer.getCurrentTime());
        }
    }

    @Override
    public long getBufferedTime() {
        synchronized (mLock) {
            return mBasePlayer.getBufferedTime();
        }
    }

    @Override
    public boolean isBuffering() {
        synchronized (mLock) {
            return mBasePlayer.isBuffering();
        }
    }

    @Override
    public boolean canSeek() {
        synchronized (mLock) {
            return !isLive() && mBasePlayer.canSeek();
        }
    }

    @Override
    public boolean isLive() {
        synchronized (mLock) {
            if (readIsLiveFormBasePlayer() || mCurrPlayInfo == null) {
                return mBasePlayer.isLive();
            }
            return mCurrPlayInfo.isLive;
        }
    }

    @Override
    public void seekTo(long pos) throws StateException, ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            if (pos < 0) {
                throw new ArgumentException("pos < 0");
            }
            mBasePlayer.seekTo(pos);
        }
    }

    @Override
    public int canPlayMedia(String mediaType, Uri mediaUri, NamedParam... params) {
        synchronized (mLock) {
            return mBasePlayer.canPlayMedia(mediaType, mediaUri, params);
        }
    }

    @Override
    public String getTag() {
        synchronized (mLock) {
            return useBasePlayerTag() ? mBasePlayer.getTag() : mTag;
        }
    }

    @Override
    public PlayerState getState() {
        synchronized (mLock) {
            return mState;
        }
    }

    @Override
    public void setVolume(float la, float rh) throws ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            mBasePlayer.setVolume(la, rh);
        }
    }

    @Override
    public TrackInfo[] getTrackInfo(TrackInfo.TrackType trackType) {
        synchronized (mLock) {
            if (trackType != TrackInfo.TrackType.VIDEO) {
                return mBasePlayer.getTrackInfo(trackType);
            }
            if (mCurrPlayInfo == null || mCurrPlayInfo.videoTracks == null) {
                return null;
            }
            return mCurrPlayInfo.videoTracks.toArray(new TrackInfo[0]);
        }
    }

    @Override
    public TrackInfo getSelectedTrack(TrackInfo.TrackType trackType) {
        synchronized (mLock) {
            if (trackType != TrackInfo.TrackType.VIDEO) {
                return mBasePlayer.getSelectedTrack(trackType);
            }
            return mCurrPlayInfo == null ? null : mCurrPlayInfo.currVideoTrack;
        }
    }

    /**
     * A video track switches the definition at the current position: a track of the list, or, when
     * allowAddVideoTrack, a new ProVideoTrackInfo carrying its own uri. Other tracks go to the base
     * player.
     */
    @Override
    public void selectTrack(TrackInfo track) throws StateException, ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            if (track == null) {
                throw new ArgumentException("track is null");
            }
            if (track.getType() != TrackInfo.TrackType.VIDEO) {
                mBasePlayer.selectTrack(track);
                return;
            }
            assertState(PlayerState.PREPARED, PlayerState.PLAYING, PlayerState.BUFFERING, PlayerState.PAUSED);
            final MediaPlayInfo info = mCurrPlayInfo;
            ProVideoTrackInfo listed = findTrack(info.videoTracks, track.getId());
            if (listed == null && !(allowAddVideoTrack() && track instanceof ProVideoTrackInfo)) {
                throw new ArgumentException("track not found: " + track);
            }
            final String reason = "selectTrack";
            preprocessVideoTrackInfo(info, track, reason);
            mSwitchFromTrack = info.currVideoTrack;
            mSwitchResume = mState.isOneOf(PlayerState.PLAYING, PlayerState.BUFFERING);
            mPendingStartPos = mBasePlayer.getCurrentTime();
            mVideoTrackId = track.getId();
            ProVideoTrackInfo target = findTrack(info.videoTracks, track.getId());
            info.currVideoTrack = target != null ? target : (ProVideoTrackInfo) track;
            final int seq = ++mSeq;
            mSwitching = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchTrack(info, seq, reason);
                }
            });
        }
    }

    private void switchTrack(MediaPlayInfo info, int seq, String reason) {
        Object[] tmpData;
        try {
            tmpData = prepareVideoTrackInfo(info, reason);
        } catch (CustomErrorException e) {
            synchronized (mLock) {
                if (seq == mSeq) {
                    switchFailed(e.what, e.msg, e.extra);
                }
            }
            return;
        }
        synchronized (mLock) {
            if (seq != mSeq) {
                return;
            }
            updateVideoTrackInfo(info, tmpData, reason);
            ProVideoTrackInfo track = findTrack(info.videoTracks, mVideoTrackId);
            if (track == null || track.source != ProVideoTrackInfo.Source.URI) {
                switchFailed(14001, String.valueOf(PlayerErrorMessage.ERROR_MSG_SWITCH_FAIL), null);
                return;
            }
            info.currVideoTrack = track;
            try {
                handleCurrentTrackAtSwitchTrack(track);
                resetBaseIfNeeded();
                mBaseError = null;
                mBasePlayer.setMedia(track.type, track.uri, mPendingStartPos, NamedParam.mapToParams(track.extras));
            } catch (CustomErrorException e) {
                switchFailed(e.what, e.msg, e.extra);
            } catch (InvokeException e) {
                switchFailed(14001, String.valueOf(PlayerErrorMessage.ERROR_MSG_SWITCH_FAIL), e.getMessage());
            }
        }
    }

    private void switchFailed(int what, String msg, Object extra) {
        mSwitching = false;
        popError(what, msg, extra);
    }

    private void switchDone() {
        mSwitching = false;
        try {
            if (mPendingStartPos > 0 && mBasePlayer.canSeek()) {
                mBasePlayer.seekTo(mPendingStartPos);
            }
            if (mState != PlayerState.PREPARED) {
                mBasePlayer.start();
                if (!mSwitchResume) {
                    mBasePlayer.pause();
                }
            }
        } catch (InvokeException e) {
            PLog.e(mTag, "resume after switch failed: " + e);
        }
        changeState(mBasePlayer.getState());
        for (PlayerEventListener l : mListeners) {
            l.onTrackChanged(mSwitchFromTrack, mCurrPlayInfo.currVideoTrack);
        }
    }

    /**
     * While playing: ends the media at the tail when skipping op/ed, and ends a preview at its
     * time.
     */
    private final Runnable mPositionCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                if (mState != PlayerState.PLAYING && mState != PlayerState.BUFFERING) {
                    return;
                }
                MediaPlayInfo info = mCurrPlayInfo;
                long pos = mBasePlayer.getCurrentTime();
                if (info != null && mSkipOpEd && info.edTime > 0 && pos >= info.edTime) {
                    changeState(PlayerState.COMPLETED);
                    return;
                }
                if (info != null && info.previewTime > 0 && pos >= info.previewTime) {
                    for (PlayerEventListener l : mListeners) {
                        l.onEventOccured("onPreviewEnd");
                    }
                    changeState(PlayerState.COMPLETED);
                    return;
                }
                mHandler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    private class BaseListener implements PlayerEventListener {

        @Override
        public void onError(int errorId, String detail, Object obj) {
            synchronized (mLock) {
                mBaseError = new Object[]{errorId, detail, obj};
            }
        }

        @Override
        public void onStateChanged(PlayerState oldState, PlayerState newState) {
            synchronized (mLock) {
                if (newState == PlayerState.ERROR) {
                    Object[] err = mBaseError != null ? mBaseError : new Object[]{14001, null, null};
                    if (mSwitching) {
                        switchFailed((Integer) err[0], (String) err[1], err[2]);
                    } else if (mState == PlayerState.PREPARING && mRetryIds != null && !mRetryIds.isEmpty()) {
                        final int seq = mSeq;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mLock) {
                                    if (seq == mSeq && mState == PlayerState.PREPARING) {
                                        resetBaseIfNeeded();
                                        playNextRetryTrack();
                                    }
                                }
                            }
                        });
                    } else {
                        popError((Integer) err[0], (String) err[1], err[2]);
                    }
                    return;
                }
                if (mSwitching) {
                    if (newState == PlayerState.PREPARED) {
                        switchDone();
                    }
                    return;
                }
                switch (newState) {
                    case PREPARED:
                        if (mState == PlayerState.PREPARING) {
                            try {
                                if (mPendingStartPos > 0 && mBasePlayer.canSeek()) {
                                    mBasePlayer.seekTo(mPendingStartPos);
                                }
                            } catch (InvokeException e) {
                                PLog.e(mTag, "seek to start failed: " + e);
                            }
                            changeState(PlayerState.PREPARED);
                        }
                        break;
                    case PLAYING:
                    case BUFFERING:
                    case PAUSED:
                    case COMPLETED:
                    case END:
                        if (mState != PlayerState.IDLE && mState != PlayerState.INITIALIZED) {
                            changeState(newState);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onBufferStateChanged(boolean isStart) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onBufferStateChanged(isStart);
                }
            }
        }

        @Override
        public void onBufferUpdate(long totalTime) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onBufferUpdate(totalTime);
                }
            }
        }

        @Override
        public void onSeekCompleted(long time) {
            synchronized (mLock) {
                if (mSwitching) {
                    return;
                }
                for (PlayerEventListener l : mListeners) {
                    l.onSeekCompleted(processCurrentTime(time));
                }
            }
        }

        @Override
        public void onTrackChanged(TrackInfo oldTrack, TrackInfo newTrack) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onTrackChanged(oldTrack, newTrack);
                }
            }
        }

        @Override
        public void onEventOccured(String eventName, Object... params) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onEventOccured(eventName, params);
                }
            }
        }

        @Override
        public void onVideoAreaChanged(int left, int top, int right, int bottom) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onVideoAreaChanged(left, top, right, bottom);
                }
            }
        }

        @Override
        public void onPlayNextMedia() {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onPlayNextMedia();
                }
            }
        }
    }
}
