/*
 * Wraps Android's MediaPlayer behind the IMediaPlayer interface, keeping its own PlayerState
 * machine and reporting state changes, errors, buffering, seeks and video size to registered
 * PlayerEventListeners. A caller goes through initialize, then setMedia (which starts an
 * asynchronous prepare), then start, pause, resume, seekTo, stop, reset and release, and most
 * public entry points check the current state with assertState before touching the MediaPlayer.
 * MediaPlayer callbacks arrive through the listener interfaces implemented here and move the state
 * further, for example from PREPARING to PREPARED or from PLAYING to BUFFERING. Output goes to the
 * Surface of a Display.SurfaceHolder, whose create and destroy callbacks attach and detach it and
 * can perform a start that was deferred. Mutable state is guarded by one lock: either a shared
 * object passed to the constructor or the instance itself.
 */
package com.telledex.simpleplayer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.simpleplayer.core.Display;
import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.PlayerEventListener;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.core.TrackInfo;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.InternalException;
import com.telledex.simpleplayer.core.exception.StateException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.util.CommandExecutor;
import com.telledex.simpleplayer.util.DisplayUtils;
import com.telledex.simpleplayer.util.FirstBufferMonitor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SystemPlayer implements
        IMediaPlayer,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener,
        Display.SurfaceHolder.Callback {
    public static final String TAG = "SystemPlayer";

    /**
     * Platform-specific info and error codes matched in onInfo and onError: the two not-supported
     * codes are reported as errors, and the bypass code becomes an onAudioByPass event.
     */
    public static final int MEDIA_INFO_AMLOGIC_VIDEO_NOT_SUPPORT = 8001;
    public static final int MEDIA_INFO_AMLOGIC_AUDIO_NOT_SUPPORT = 8002;
    public static final int MEDIA_INFO_AUDIO_BYPASS_MODE = 8050;
    public static final int MEDIA_ERROR_AMLOGIC_BUFFER_TIMEOUT = -33554507;

    /**
     * Substrings looked for in the text of an exception thrown during setMedia, used to decide
     * which error is reported instead of throwing.
     */
    private static final String PREPARE_ASYNC_FAILED = "Prepare Async failed";
    private static final String SET_DATA_SOURCE_FAILED = "setDataSource failed";

    /**
     * A Uri with this scheme carries its source in the extras rather than in the Uri: authority
     * path reads a String under EXTRA_PATH, and authority fd reads a FileDescriptor plus an
     * optional Long offset and length. For any other scheme, EXTRA_HEADERS may hold a map of
     * request headers.
     */
    public static final String SCHEMA_EXTRA = "extra";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_FD = "fd";
    public static final String EXTRA_OFFSET = "offset";
    public static final String EXTRA_LENGTH = "length";
    public static final String EXTRA_HEADERS = "headers";

    public static final int CRASH_BOMB_TIME = 4000;
    /**
     * When true, onCompletion stops the player right after it reaches COMPLETED, so the state ends
     * at END.
     */
    private final boolean mStopAfterCompleted;
    private final Context mContext;
    /**
     * Notified in insertion order, and addEventListener skips duplicates; every callback to these
     * listeners runs while mLock is held.
     */
    private final List<PlayerEventListener> mListeners;
    /**
     * Dispatches controlCommand calls to methods of this object, such as setDisplayOnTextureView,
     * which carries the Command annotation.
     */
    private final CommandExecutor mCmdExecutor;
    /**
     * Guards every mutable field. Java monitors are reentrant, so methods that call each other
     * while holding it, such as assertState calling getState or handleStateChanged calling
     * getDuration, do not deadlock.
     */
    private final Object mLock;

    private MediaPlayer mPlayer;
    private PlayerState mState;
    /**
     * The Surface last handed to the MediaPlayer, or null. setSurface compares against it to skip
     * repeated calls, so it must be cleared whenever a new MediaPlayer is created.
     */
    private Surface mUsedSurface;
    private Display.SurfaceHolder mDisplayHolder;
    private boolean mDisplayOnTextureView;
    /**
     * Returned by getBufferedTime in playback states; setMedia resets it to 0 for each new media.
     */
    private long mBufferedTime;
    /**
     * Set by the buffering-start info event and cleared by buffering-end. start, resume and a
     * deferred start use it to choose BUFFERING over PLAYING.
     */
    private boolean mIsBuffering;
    private boolean mStartOnSurfaceAvaliable;//support playing with surface not valid
    private MediaPlayInfo mPlayInfo;

    /**
     * Process-wide switches shared by every instance and set through the static setters below.
     * They control whether the player resets before release, recreates instead of resetting while
     * PREPARING, cleans the surface on END or ERROR, and actually passes the Surface to the
     * MediaPlayer in setSurface.
     */
    private static boolean sResetBeforeRelease = false;
    private static boolean sRecreateAsResetWhenPreparing = false;
    private static boolean sCleanSurface = false;
    private static boolean sSetSurface = true;

    public static void setResetBeforeRelease(boolean doReset) {
        PLog.d(TAG, "setResetBeforeRelease(), doReset: " + doReset);
        sResetBeforeRelease = doReset;
    }

    public static void setRecreateAsResetWhenPreparing(boolean doRecreate) {
        PLog.d(TAG, "setRecreateAsResetWhenPreparing(), doRecreate: " + doRecreate);
        sRecreateAsResetWhenPreparing = doRecreate;
    }

    public static void setCleanSurface(boolean isClean) {
        PLog.d(TAG, "setCleanSurface(), isClean: " + isClean);
        sCleanSurface = isClean;
    }

    public static void setSetSurface(boolean isSet) {
        PLog.d(TAG, "setCleanSurface(), isSet: " + isSet);
        sSetSurface = isSet;
    }

    /**
     * The player starts IDLE with no MediaPlayer, so initialize must run before setMedia. With a
     * null sharedLock, the instance locks on itself.
     */
    public SystemPlayer(Context context, Looper workerLooper, boolean stopAfterCompleted, Object sharedLock) {
        Object selfLock = (sharedLock == null) ? this : sharedLock;

        mStopAfterCompleted = stopAfterCompleted;
        //Context is special, hold Activity Context can leads to memory leak
        mContext = context.getApplicationContext();
        mListeners = new LinkedList<PlayerEventListener>();
        mCmdExecutor = new CommandExecutor(this);
        mStartOnSurfaceAvaliable = false;
        mDisplayOnTextureView = false;
        mLock = selfLock;
        mState = PlayerState.IDLE;
    }

    private void logd(String msg) {
        PLog.d(TAG, Integer.toHexString(hashCode()) + ": " + msg);
    }

    private void loge(String msg) {
        PLog.e(TAG, Integer.toHexString(hashCode()) + ": " + msg);
    }

    /**
     * Throws StateException when the current state is not among legalStates. Element 0 of the new
     * exception's stack trace is assertState itself, so element 1 names the calling method for the
     * log line.
     */
    private void assertState(PlayerState... legalStates) throws StateException {
        PlayerState currState = getState();
        if (!currState.isOneOf(legalStates)) {
            StateException ise = new StateException(currState, legalStates);
            String caller = "unknow";
            try {
                caller = ise.getStackTrace()[1].getMethodName();
            } catch (Exception e) {
            }
            loge("state illegal in " + caller + "(), " + ise.getMessage());
            throw ise;
        }
    }

    /**
     * Does nothing when the state is unchanged, so listeners never see a transition to the same
     * state. handleStateChanged runs before listeners are told, so on PREPARED canSeek and isLive
     * are already refreshed when onStateChanged fires.
     */
    private void changeState(PlayerState toState) {
        if (mState != toState) {
            PlayerState fromState = mState;
            mState = toState;
            handleStateChanged(fromState, toState);
            logd("onStateChanged(), fromState: " + fromState.name() + ", toState: " + toState.name());
            for (PlayerEventListener l : mListeners) {
                l.onStateChanged(fromState, toState);
            }
        }
    }

    /**
     * Acts only when sCleanSurface is on and the system property sys.player.video_delay_ms reads
     * non-zero. It detaches the Surface, asks the holder to clean it, then reattaches through
     * setDisplayReally. Detaching first sets mUsedSurface to null, so the reattach is not skipped
     * as already used.
     */
    private void cleanSurface() {
        if (sCleanSurface) {
            boolean needClean  = SystemProperties.getInt("sys.player.video_delay_ms", 0) != 0;
            if (needClean) {
                logd("setDisplay(), cleanSurface");
                if (mDisplayHolder != null) {
                    setSurface(null);
                    mDisplayHolder.cleanSurface();
                    setDisplayReally();
                }
            }
        }
    }

    /**
     * A positive duration marks the media seekable and not live. A duration of 0 or a negative
     * value such as -1 marks it live and unseekable.
     */
    private void updateCanSeekAndIsLive(long duration) {
        if (mPlayInfo != null) {
            mPlayInfo.canSeek = duration > 0;
            mPlayInfo.isLive = !mPlayInfo.canSeek;
        }
    }

    /**
     * On PREPARED and PLAYING it refreshes canSeek and isLive from the current duration. PLAYING
     * also ends the first-buffer measurement begun in setMedia, and END or ERROR may clean the
     * surface.
     */
    private void handleStateChanged(PlayerState fromState, PlayerState toState) {
        switch (toState) {
            case PREPARED:
                updateCanSeekAndIsLive(getDuration());
                if (mPlayInfo != null) {
                    logd("canSeek: " + mPlayInfo.canSeek);
                    logd("isLive: " + mPlayInfo.isLive);
                }
                break;
            case PLAYING:
                updateCanSeekAndIsLive(getDuration());
                FirstBufferMonitor.bufferEnd();
                break;
            case END:
            case ERROR:
                cleanSurface();
                break;
            default:
                break;
        }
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

    /**
     * Creates a MediaPlayer with every callback routed to this instance, the music audio stream,
     * and the screen kept on while playing.
     */
    private MediaPlayer newMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setScreenOnWhilePlaying(true);
        return player;
    }

    /**
     * Resets first only when sResetBeforeRelease is set. Callbacks are cleared after release, so
     * the released object holds no reference to this instance.
     */
    private void releasePlayer(MediaPlayer player) {
        if (sResetBeforeRelease) {
            player.reset();
        }
        player.release();
        player.setOnInfoListener(null);
        player.setOnErrorListener(null);
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.setOnSeekCompleteListener(null);
        player.setOnBufferingUpdateListener(null);
        player.setOnVideoSizeChangedListener(null);
    }

    @Override
    public void initialize(NamedParam... params) throws ArgumentException, StateException {
        synchronized (mLock) {
            logd("initialize()");
            assertState(PlayerState.IDLE);
            mPlayer = newMediaPlayer();
            // Cleared so that setDisplayReally passes the current display's Surface to the fresh
            // MediaPlayer instead of treating it as already used.
            mUsedSurface = null;
            setDisplayReally();
            changeState(PlayerState.INITIALIZED);
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            logd("release()");
            if (mPlayer != null) {
                releasePlayer(mPlayer);
                mPlayer = null;
                // Cleared together with the player, so the next initialize attaches the Surface
                // again.
                mUsedSurface = null;
            }
            //make release() always valid, only change state, so release twice is valid
            changeState(PlayerState.IDLE);
        }
    }

    @Override
    public void reset() throws StateException {
        synchronized (mLock) {
            logd("reset()");
            assertState(PlayerState.PREPARING,
                    PlayerState.PREPARED,
                    PlayerState.PLAYING,
                    PlayerState.BUFFERING,
                    PlayerState.PAUSED,
                    PlayerState.COMPLETED,
                    PlayerState.END,
                    PlayerState.ERROR);
            PlayerState state = getState();
            // With sRecreateAsResetWhenPreparing on, a player that is still preparing is released
            // and replaced instead of reset, and the Surface is reattached to the new one.
            // Callbacks still pending from the old object are dropped by the mp == mPlayer checks.
            if (sRecreateAsResetWhenPreparing && state == PlayerState.PREPARING) {
                logd("current state is PREPARING, use recreate as reset");
                releasePlayer(mPlayer);
                mPlayer = newMediaPlayer();
                mUsedSurface = null;
                setDisplayReally();
            } else {
                mPlayer.reset();
            }
            changeState(PlayerState.INITIALIZED);
        }
    }

    /**
     * mediaExtras become a name-to-value map; isLive and canSeek keep their defaults until the
     * state reaches PREPARED.
     */
    private MediaPlayInfo buildPlayInfo(String mediaType, Uri mediaUri, NamedParam... mediaExtras) throws ArgumentException {
        MediaPlayInfo info = new MediaPlayInfo();
        info.mediaType = mediaType;
        info.mediaUri = mediaUri;
        info.mediaExtras = NamedParam.paramsToMap(mediaExtras);
        return info;
    }

    /**
     * Example: a Uri with scheme extra and authority fd, with extras fd, offset 0 and length 5000,
     * uses the three-argument setDataSource. If offset or length is missing, it becomes -1 and the
     * whole descriptor is used. An unknown authority throws ArgumentException.
     */
    private void setDataSourceByTrackInfo(MediaPlayer player, MediaPlayInfo trackInfo) throws IllegalArgumentException, IllegalStateException, IOException, ArgumentException {
        if (SCHEMA_EXTRA.equals(trackInfo.mediaUri.getScheme())) {
            String authority = trackInfo.mediaUri.getAuthority();
            if (EXTRA_PATH.equals(authority)) {
                String path = (String) trackInfo.mediaExtras.get(EXTRA_PATH);
                player.setDataSource(path);
            } else if (EXTRA_FD.equals(authority)) {
                FileDescriptor fd = (FileDescriptor) trackInfo.mediaExtras.get(EXTRA_FD);
                Long offset = (Long) trackInfo.mediaExtras.get(EXTRA_OFFSET);
                Long length = (Long) trackInfo.mediaExtras.get(EXTRA_LENGTH);
                if (offset == null) {
                    offset = -1L;
                }
                if (length == null) {
                    length = -1L;
                }
                if (offset < 0 || length < 0) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd, offset, length);
                }
            } else {
                throw new ArgumentException("extra " + authority + " is unknown");
            }
        } else {
            // The headers value must be a Map of String to String; a value that is not a Map fails
            // at this cast with ClassCastException.
            Map<String, String> headers = (Map<String, String>) trackInfo.mediaExtras.get(EXTRA_HEADERS);
            if (headers != null) {
                player.setDataSource(mContext, trackInfo.mediaUri, headers);
            } else {
                player.setDataSource(mContext, trackInfo.mediaUri);
            }
        }
    }

    @Override
    public void setMedia(String mediaType, Uri mediaUri, long startTimeInMs, NamedParam... mediaExtras) throws StateException, ArgumentException, InternalException {
        synchronized (mLock) {
            logd("setMedia(), mediaType: " + mediaType + ", mediaUri: " + mediaUri + ", startTimeInMs: " + startTimeInMs);
            // Accepted after initialize, after an earlier prepare has finished, or after stop.
            // mPlayInfo is replaced before the MediaPlayer is touched, so it describes the new
            // media even if the data source then fails.
            assertState(PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.END);
            if (mediaUri == null) {
                throw new ArgumentException("mediaUri is null");
            }
            if (canPlayMedia(mediaType, mediaUri) == Integer.MAX_VALUE) {
                throw new ArgumentException("media cant play");
            }
            mPlayInfo = buildPlayInfo(mediaType, mediaUri, mediaExtras);
            try {
                // Buffering flags and any deferred start left from the previous media are cleared.
                // The MediaPlayer is reset so that setDataSource is valid from any of the accepted
                // states.
                mBufferedTime = 0;
                mIsBuffering = false;
                mStartOnSurfaceAvaliable = false;
                mPlayer.reset();
                //if 'headers' exists in extras, use setDataSource(Context, Uri, Map)
                setDataSourceByTrackInfo(mPlayer, mPlayInfo);
                // prepareAsync returns at once; onPrepared later moves the state from PREPARING to
                // PREPARED, and start is legal only after that.
                mPlayer.prepareAsync();
                FirstBufferMonitor.reset();
                FirstBufferMonitor.bufferBegin();
                changeState(PlayerState.PREPARING);
            } catch (ArgumentException ae) {
                throw ae;
            } catch (Exception e) {
                e.printStackTrace();
                if (e.toString().contains(PREPARE_ASYNC_FAILED)) {
                    PLog.d(TAG, PREPARE_ASYNC_FAILED);
                    popError(14001,
                            "16120809",
                            null);
                } else if (e.toString().contains(SET_DATA_SOURCE_FAILED)) {
                    PLog.d(TAG, SET_DATA_SOURCE_FAILED);
                    popError(14001,
                            "16120810",
                            null);
                } else {
                    throw new InternalException(e);
                }
            }
        }
    }

    @Override
    public void setNextMedia(String mediaType, Uri mediaUri, long startTimeInMs, NamedParam... mediaExtras) throws UnsupportedException {
        synchronized (mLock) {
            logd("setNextMedia(), mediaType: " + mediaType + ", mediaUri: " + mediaUri + ", startTimeInMs: " + startTimeInMs);
            throw new UnsupportedException("setNextMedia is not supported");
        }
    }

    @Override
    public void start() throws StateException {
        synchronized (mLock) {
            logd("start()");
            assertState(PlayerState.PREPARED);
            // Video needs a valid Surface. Without one, the start is only recorded and the state
            // stays PREPARED until surfaceCreated performs it. Media types beginning with audio
            // start at once.
            if (!mPlayInfo.mediaType.startsWith("audio")
                && (mDisplayHolder == null || !mDisplayHolder.isSurfaceValid())) {
                mStartOnSurfaceAvaliable = true;
                logd("surface is not valid, delay start");
            } else {
                mPlayer.start();
                // If a buffering-start event arrived before start, the state goes straight to
                // BUFFERING.
                changeState(mIsBuffering ? PlayerState.BUFFERING : PlayerState.PLAYING);
            }
        }
    }

    @Override
    public void stop() throws StateException {
        synchronized (mLock) {
            logd("stop()");
            assertState(PlayerState.PREPARED,
                    PlayerState.PLAYING,
                    PlayerState.BUFFERING,
                    PlayerState.PAUSED,
                    PlayerState.COMPLETED);
            // After stop, the MediaPlayer needs setMedia (which resets it) or reset before it can
            // play again; both accept END.
            mPlayer.stop();
            changeState(PlayerState.END);
        }
    }

    @Override
    public void pause() throws StateException {
        synchronized (mLock) {
            logd("pause()");
            assertState(PlayerState.PLAYING,
                    PlayerState.BUFFERING);
            mPlayer.pause();
            changeState(PlayerState.PAUSED);
        }
    }

    @Override
    public void resume() throws StateException {
        synchronized (mLock) {
            logd("resume()");
            assertState(PlayerState.PAUSED);
            mPlayer.start();
            // mIsBuffering may have changed while paused, because onInfo updates the flag in any
            // state.
            changeState(mIsBuffering ? PlayerState.BUFFERING : PlayerState.PLAYING);
        }
    }

    @Override
    public void seekTo(long timeInMs) throws StateException, InternalException {
        synchronized (mLock) {
            logd("seekTo(), timeInMs: " + timeInMs);
            assertState(PlayerState.PREPARED,
                    PlayerState.PLAYING,
                    PlayerState.BUFFERING,
                    PlayerState.PAUSED);
            // Refused when the last duration read was not positive. Example: with duration 60000,
            // a request for 90000 is clamped to 60000. The int cast limits positions to
            // Integer.MAX_VALUE milliseconds, about 24.8 days.
            if (!canSeek()) {
                throw new InternalException("media cant not be seek");
            }
            long duration = getDuration();
            if (timeInMs > duration) {
                timeInMs = duration;
            }
            mPlayer.seekTo((int) timeInMs);
        }
    }

    /**
     * Skips the MediaPlayer call when this Surface is already in use, and does nothing without a
     * MediaPlayer. mUsedSurface is updated even when sSetSurface suppresses the call, so a later
     * request for the same Surface is also skipped.
     */
    private void setSurface(Surface surface) {
        if (mPlayer != null) {
            if (surface != mUsedSurface) {
                if (sSetSurface) {
                    mPlayer.setSurface(surface);
                    logd("setDisplay(), surface: " + surface);
                } else {
                    logd("setDisplay(), surface: " + surface + ", not set");
                }
                mUsedSurface = surface;
            } else {
                logd("setDisplay(), surface :" + surface + ", already used");
            }
        }
    }

    /**
     * No holder means detach. A holder without a valid Surface leaves the current one in place and
     * waits for surfaceCreated to call back here.
     */
    private void setDisplayReally() {
        if (mPlayer != null) {
            if (mDisplayHolder == null) {
                setSurface(null);
            } else if (!mDisplayHolder.isSurfaceValid()) {
                loge("setDisplay(), surface not valid, abort");
            } else {
                setSurface(mDisplayHolder.getSurface());
            }
        }
    }

    /**
     * Passing the display already in use does nothing, and a null display only detaches. The old
     * holder stops calling back and the Surface is detached before the new holder is taken, and
     * the old holder is freed only after the new Surface is set, so the MediaPlayer never holds a
     * Surface from a freed holder.
     */
    private void setDisplayInternal(Display display) throws ArgumentException, UnsupportedException, InternalException {
        if (mDisplayHolder != null && mDisplayHolder.getDisplay().equals(display)) {
            logd("setDisplay(), same display, abort");
        } else {
            Display.SurfaceHolder oldHolder = mDisplayHolder;
            if (mDisplayHolder != null) {
                mDisplayHolder.removeCallback(this);
            }
            setSurface(null);

            if (display != null) {
                // The holder type is fixed when the display is set; changing
                // setDisplayOnTextureView later only affects the next different display.
                if (mDisplayOnTextureView) {
                    mDisplayHolder = display.getDisplayHolder(new NamedParam("type", "TextureView"));
                } else {
                    mDisplayHolder = display.getDisplayHolder(new NamedParam("format", 1));
                }
                mDisplayHolder.addCallback(this);
            } else {
                mDisplayHolder = null;
            }

            setDisplayReally();
            if (oldHolder != null) {
                oldHolder.free();
            }
        }
    }

    @Override
    public void setWindow(SurfaceView surfaceView) throws ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            logd("setWindow(), surfaceView: " + surfaceView);
            Display display = DisplayUtils.surfaceViewToDisplay(surfaceView);
            setDisplayInternal(display);
        }
    }

    @Override
    public void setDisplay(Object displayObj) throws ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            // null is allowed and detaches output; any object that is not a Display is rejected.
            if (displayObj != null && !(displayObj instanceof Display)) {
                throw new ArgumentException("param must be Display interface");
            }
            logd("setDisplay(), display: " + displayObj);
            Display display = (Display) displayObj;
            setDisplayInternal(display);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) throws ArgumentException, InternalException {
        synchronized (mLock) {
            logd("setVolume(), leftVolume: " + leftVolume + ", rightVolume: " + rightVolume);
            if (mPlayer == null) {
                throw new InternalException("player is not initialized");
            }
            // Each volume must lie in 0.0 to 1.0 inclusive. For example, a left volume of 1.5
            // throws before the MediaPlayer is touched.
            if (leftVolume < 0.0f || leftVolume > 1.0f) {
                throw new ArgumentException("leftVolume out of range");
            } else if (rightVolume < 0.0f || rightVolume > 1.0f) {
                throw new ArgumentException("rightVolume out of range");
            }
            mPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public boolean isBuffering() {
        synchronized (mLock) {
            return mIsBuffering;
        }
    }

    /**
     * Reachable through controlCommand; the new value is read only when a different display is set
     * afterwards.
     */
    @CommandExecutor.Command
    public void setDisplayOnTextureView(boolean enable) {
        synchronized (mLock) {
            mDisplayOnTextureView = enable;
        }
    }

    @Override
    public Object controlCommand(String command, Object... parameters) throws UnsupportedException, ArgumentException, StateException, InternalException {
        synchronized (mLock) {
            logd("controlCommand(), command: " + command + ", parameters: ...");
            Object retVal;
            // Failures are translated as follows. IllegalArgumentException becomes
            // ArgumentException, and CommandExecutor.InvocationException becomes
            // UnsupportedException. An exception thrown by the command itself is rethrown when it
            // is one of the declared types and otherwise wrapped in InternalException.
            try {
                retVal = mCmdExecutor.invoke(command, parameters);
            } catch (IllegalArgumentException e) {
                throw new ArgumentException(e);
            } catch (CommandExecutor.InvocationException e) {
                logd(e.getMessage());
                throw new UnsupportedException(e);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof StateException) {
                    throw (StateException) t;
                } else if (t instanceof ArgumentException) {
                    throw (ArgumentException) t;
                } else if (t instanceof InternalException) {
                    throw (InternalException) t;
                } else {
                    throw new InternalException(t);
                }
            }
            return retVal;
        }
    }

    /**
     * Queries the MediaPlayer only in states where media has been prepared; otherwise, or on any
     * exception, it returns 0. Each successful read also refreshes canSeek and isLive, and a
     * negative value such as -1 is returned as 0.
     */
    @Override
    public long getDuration() {
        synchronized (mLock) {
            long duration;
            if (mPlayer == null) {
                duration = 0;
            } else {
                switch (mState) {
                    case PREPARED:
                    case PLAYING:
                    case END:
                    case BUFFERING:
                    case PAUSED:
                    case COMPLETED:
                        duration = 0;
                        try {
                            duration = mPlayer.getDuration();
                            updateCanSeekAndIsLive(duration);
                            if (duration < 0) {
                                duration = 0;
                            }
                        } catch (Exception e){
                        }
                        break;
                    default:
                        duration = 0;
                        break;
                }
            }
            return duration;
        }
    }

    /**
     * Live media always reports 0, as do PREPARED and every state before playback; negative
     * positions are clamped to 0.
     */
    @Override
    public long getCurrentTime() {
        synchronized (mLock) {
            long currentTime;
            if (mPlayer == null || isLive()) {
                currentTime = 0;
            } else {
                switch (mState) {
                    case PLAYING:
                    case BUFFERING:
                    case PAUSED:
                    case COMPLETED:
                        currentTime = mPlayer.getCurrentPosition();
                        if (currentTime < 0) {
                            currentTime = 0;
                        }
                        break;
                    default:
                        currentTime = 0;
                        break;
                }
            }
            return currentTime;
        }
    }

    @Override
    public PlayerState getState() {
        synchronized (mLock) {
            return mState;
        }
    }

    /**
     * The stored value is returned only in PLAYING, BUFFERING, PAUSED or COMPLETED; every other
     * state gives 0.
     */
    @Override
    public long getBufferedTime() {
        synchronized (mLock) {
            long bufferedTime = 0;
            if (mPlayer != null) {
                switch (mState) {
                    case PLAYING:
                    case BUFFERING:
                    case PAUSED:
                    case COMPLETED:
                        bufferedTime = mBufferedTime;
                        break;
                    default:
                        break;
                }
            }
            return bufferedTime;
        }
    }

    @Override
    public String getMediaType() {
        synchronized (mLock) {
            return (mPlayInfo == null) ? null : mPlayInfo.mediaType;
        }
    }

    @Override
    public Uri getMediaUri() {
        synchronized (mLock) {
            return (mPlayInfo == null) ? null : mPlayInfo.mediaUri;
        }
    }

    @Override
    public Object getMediaExtra() {
        synchronized (mLock) {
            return (mPlayInfo == null) ? null : mPlayInfo.mediaExtras;
        }
    }

    @Override
    public void selectTrack(TrackInfo track) throws ArgumentException, StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            logd("selectTrack(), track: " + track);
            throw new UnsupportedException("selectTrack not supported");
        }
    }

    @Override
    public TrackInfo[] getTrackInfo(TrackInfo.TrackType trackType) {
        synchronized (mLock) {
            return null;
        }
    }

    @Override
    public TrackInfo getSelectedTrack(TrackInfo.TrackType trackType) {
        synchronized (mLock) {
            return null;
        }
    }

    @Override
    public String getTag() {
        synchronized (mLock) {
            return TAG;
        }
    }

    @Override
    public boolean isLive() {
        synchronized (mLock) {
            return (mPlayInfo == null) ? false : mPlayInfo.isLive;
        }
    }

    @Override
    public boolean canSeek() {
        synchronized (mLock) {
            return (mPlayInfo == null) ? false : mPlayInfo.canSeek;
        }
    }

    /**
     * Returns 10 for every media type, Uri and extras, a value setMedia accepts.
     */
    @Override
    public int canPlayMedia(String mediaType, Uri mediaUri, NamedParam... mediaExtras) {
        synchronized (mLock) {
            return 10;
        }
    }

    /**
     * Reports the video area with its origin fixed at 0,0 and the size given by the MediaPlayer.
     * Events from a MediaPlayer other than the current one are ignored.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        synchronized (mLock) {
            if (mp == mPlayer) {
                int x = 0,
                        y = 0;
                logd("onVideoAreaChanged(), x: " + x + ", y: " + y + ", width: " + width + ", height: " + height);
                for (PlayerEventListener l : mListeners) {
                    l.onVideoAreaChanged(x, y, width, height);
                }
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * The position passed to listeners comes from getCurrentTime, so it is 0 for live media or in
     * PREPARED.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        synchronized (mLock) {
            if (mp == mPlayer) {
                long pos = getCurrentTime();
                logd("onSeekCompleted(), pos: " + pos);
                for (PlayerEventListener l : mListeners) {
                    l.onSeekCompleted(pos);
                }
            }
        }
    }

    /**
     * stop accepts COMPLETED, so with mStopAfterCompleted the state passes through COMPLETED and
     * then END, and listeners see both transitions.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (mLock) {
            if (mp == mPlayer) {
                changeState(PlayerState.COMPLETED);
                if (mStopAfterCompleted) {
                    try {
                        stop();
                    } catch (StateException e) {
                    }
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized (mLock) {
            // The state check drops a prepared callback that arrives after the player has left
            // PREPARING, for example after reset moved it to INITIALIZED.
            if (mp == mPlayer && mState == PlayerState.PREPARING) {
                changeState(PlayerState.PREPARED);
            }
        }
    }

    /**
     * Only the first error is reported; later errors while in ERROR are logged and dropped until
     * reset leaves that state. Listeners receive onError before the transition to ERROR, and that
     * transition may clean the surface.
     */
    private void popError(int what, String exjson, Object extra) {
        synchronized (mLock) {
            if (getState() == PlayerState.ERROR) {
                logd("ignore new Error in ERROR state, what: " + what + ", msg: " + exjson + ", extra: " + extra);
            } else {
                loge("onError(), what: " + what + ", msg: " + exjson + ", extra: " + extra);
                for (PlayerEventListener l : mListeners) {
                    l.onError(what, exjson, extra);
                }
                changeState(PlayerState.ERROR);
            }
        }
    }

    /**
     * Every error is first recorded to listeners as an event, even one from an old MediaPlayer,
     * and listener exceptions are swallowed. Only errors from the current player are then mapped
     * to a code and reported, and extra codes not listed fall to 14001. Returning true tells
     * MediaPlayer the error was handled, so it does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (mLock) {

            try {
                for (PlayerEventListener l : mListeners) {
                    l.onEventOccured("recordEvent", "error", "SystemPlayer, what: " + what + ", extra: " + extra);
                }
            } catch (Exception e) {
            }

            if (mp == mPlayer) {
                // The extra code is passed as a decimal string; for example, -1004 becomes
                // "-1004".
                String exjson = extra + "";
                switch (extra) {
                    case -110: //ETIMEDOUT
                    case MEDIA_ERROR_AMLOGIC_BUFFER_TIMEOUT:
                        popError(14003,
                                exjson,
                                null);
                        break;
                    case -1004: //MEDIA_ERROR_IO
                        popError(14002,
                                exjson,
                                null);
                        break;
                    case -1010: //MEDIA_ERROR_UNSUPPORTED
                        popError(14004,
                                exjson,
                                null);
                        break;
                    default:
                        popError(14001,
                                exjson,
                                null);
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Returning true marks every info event as handled; codes not listed here are ignored.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        synchronized (mLock) {
            if (mp == mPlayer) {
                String exjson = what + "";
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        mIsBuffering = true;
                        logd("onBufferStateChanged(), isBuffering: " + mIsBuffering);
                        for (PlayerEventListener l : mListeners) {
                            l.onBufferStateChanged(mIsBuffering);
                        }
                        // Buffering changes the state only from PLAYING, and its end only from
                        // BUFFERING. In PREPARED or PAUSED, only the flag is kept for start or
                        // resume to use later.
                        if (mState == PlayerState.PLAYING) {
                            changeState(PlayerState.BUFFERING);
                        }
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        mIsBuffering = false;
                        logd("onBufferStateChanged(), isBuffering: " + mIsBuffering);
                        for (PlayerEventListener l : mListeners) {
                            l.onBufferStateChanged(mIsBuffering);
                        }
                        if (mState == PlayerState.BUFFERING) {
                            changeState(PlayerState.PLAYING);
                        }
                        break;
                    case MEDIA_INFO_AMLOGIC_AUDIO_NOT_SUPPORT:
                        popError(14004,
                                exjson,
                                null);
                        break;
                    case MEDIA_INFO_AMLOGIC_VIDEO_NOT_SUPPORT:
                        popError(14004,
                                exjson,
                                null);
                        break;
                    case MEDIA_INFO_AUDIO_BYPASS_MODE:
                        for (PlayerEventListener l : mListeners) {
                            l.onEventOccured("onAudioByPass");
                        }
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Events from a holder other than the current one are ignored. The newly valid Surface is
     * attached first, then a start deferred by start is performed if the state is still PREPARED.
     * If setMedia ran in the meantime, the flag was cleared and nothing starts.
     */
    @Override
    public void surfaceCreated(Display.SurfaceHolder holder) {
        synchronized (mLock) {
            logd("setDisplay(), surfaceCreated");
            if (mDisplayHolder != null && mDisplayHolder == holder) {
                setDisplayReally();
                if (mStartOnSurfaceAvaliable && mState == PlayerState.PREPARED) {
                    logd("start on surface avaliable");
                    mStartOnSurfaceAvaliable = false;
                    mPlayer.start();
                    changeState(mIsBuffering ? PlayerState.BUFFERING : PlayerState.PLAYING);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(Display.SurfaceHolder holder, int format, int width, int height) {
        synchronized (mLock) {
            logd("setDisplay(), surfaceChanged");
            if (mDisplayHolder != null && mDisplayHolder == holder) {
            }
        }
    }

    @Override
    public void surfaceDestroyed(Display.SurfaceHolder holder) {
        synchronized (mLock) {
            logd("setDisplay(), surfaceDestroyed");
            // Detaches the MediaPlayer from a Surface that is going away. The holder stays
            // registered, so a later surfaceCreated reattaches it.
            if (mDisplayHolder != null && mDisplayHolder == holder) {
                setSurface(null);
            }
        }
    }

    /**
     * Describes the current media. canSeek starts true and isLive false until
     * updateCanSeekAndIsLive runs on PREPARED or on a duration read.
     */
    private static class MediaPlayInfo {
        public String mediaType;
        public Uri mediaUri;
        public Map<String, Object> mediaExtras;
        public boolean isLive = false, canSeek = true;
    }
}
