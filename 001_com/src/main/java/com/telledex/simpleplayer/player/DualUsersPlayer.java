/*
 * Wraps another IMediaPlayer and forwards most calls to it under one lock, while keeping the init
 * params, display, current media and next media so that the wrapped player can be released and
 * rebuilt. Main and backup user records are sent to the wrapped player as a JSON "login" command.
 * When the main user is active, an error whose detail code starts with "3-3-" or an "onTryAndSee"
 * event with previewType 1 makes a task on a single-thread executor rebuild the wrapped player,
 * log in the backup user and replay the saved media, starting it again if start had been called.
 * While that switch is pending, playback controls throw, wrapped-player events are dropped and
 * getState returns the cached state. initialize must run before any switch can be scheduled,
 * because it creates the executor.
 */
package com.telledex.simpleplayer.player;

import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.core.Display;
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
import com.telledex.simpleplayer.util.DisplayUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DualUsersPlayer implements IMediaPlayer {
    /**
     * Event name sent to outer listeners with (reason, previous user, new user, param). The reason
     * is "setMedia" from setMedia and "error" or "tryAndSee" from a switch.
     */
    private final static String EVENT_USER_CHOOSED = "onUserChoosed";
    private final static String TAG = "DualUsersPlayer";

    /**
     * Outer listeners. They are read and changed only under mLock, and every forwarded event
     * iterates this list while holding that lock.
     */
    private final List<PlayerEventListener> mListeners;
    /**
     * The single listener registered on the wrapped player. Each wrapped event passes through it
     * before any outer listener sees it.
     */
    private final MyEventListener mProxyListener;
    private final CommandExecutor mCmdExecutor;
    private final IMediaPlayer mPlayer;
    /**
     * Monitor for all mutable state here. The caller may pass in its own object so that outside
     * code can synchronize on the same lock; a null argument falls back to this instance.
     */
    private final Object mLock;

    public DualUsersPlayer(final IMediaPlayer plr, Object lock) {
        if (lock == null) {
            lock = this;
        }
        mLock = lock;
        mPlayer = plr;
        mListeners = new LinkedList<PlayerEventListener>();
        mProxyListener = new MyEventListener();
        mCmdExecutor = new CommandExecutor(this);
        // Only the cached state starts as IDLE. getState reads the wrapped player unless a switch
        // is pending, so the wrapped player must also accept initialize at this point.
        mState = PlayerState.IDLE;
    }

    /**
     * Compares getState() with the allowed states. On a mismatch it logs and throws a
     * StateException that names the current state and the expected ones.
     */
    private void assertState(final PlayerState... expectedStates)
                    throws StateException {
        final PlayerState currState = getState();
        if (!currState.isOneOf(expectedStates)) {
            final StateException ise = new StateException(
                            currState, expectedStates);
            String callerName = "unknow";
            try {
                // Frame 0 is assertState, where the exception was created, so frame 1 is the
                // public method that called it. A shorter trace leaves the "unknow" fallback in
                // place.
                callerName = ise.getStackTrace()[1].getMethodName();
            } catch (final Exception e) {}
            PLog.e(TAG, "state illegal in " + callerName + "(), "
                            + ise.getMessage());
            throw ise;
        }
    }

    @Override
    public void addEventListener(final PlayerEventListener listener) {
        synchronized (mLock) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public void removeEventListener(final PlayerEventListener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
        }
    }

    @Override
    public int canPlayMedia(final String type, final Uri uri,
                    final NamedParam... extras) {
        synchronized (mLock) {
            return mPlayer.canPlayMedia(type, uri, extras);
        }
    }

    /**
     * Shared by initialize and by the switch rebuild. It replays the stored init params,
     * texture-view flag and display onto the wrapped player, so a rebuilt player matches the first
     * one.
     */
    private void initializeInternal() throws StateException,
                    ArgumentException, InternalException {
        // The proxy is registered before initialize so that events raised during initialization
        // reach it.
        mPlayer.addEventListener(mProxyListener);
        mPlayer.initialize(mInitParams);
        // Any InvokeException from this command is ignored, so a wrapped player that rejects it
        // still finishes initializing.
        try {
            mPlayer.controlCommand("setDisplayOnTextureView",
                            mDisplayOnTextureView);
        } catch (final InvokeException e) {
        }
        // The display may have been set before initialize. If the wrapped player reports
        // UnsupportedException, it is ignored.
        if (mDisplay != null) {
            try {
                mPlayer.setDisplay(mDisplay);
            } catch (final UnsupportedException e) {
            }
        }
    }

    @Override
    public void initialize(final NamedParam... parameters)
                    throws StateException, ArgumentException, InternalException {
        synchronized (mLock) {
            assertState(PlayerState.IDLE);
            // Switch rebuilds and the auto-start after a switch run on this executor. Both are
            // scheduled only while it is non-null.
            mExecutor = Executors.newSingleThreadExecutor();
            
            // The caller's array itself is stored. onTrackChanged later replaces entries in it, so
            // a rebuild replays the latest values.
            mInitParams = parameters;
            initializeInternal();
        }
    }

    /**
     * Releases the wrapped player and then clears its display. An InvokeException from that step
     * is printed and ignored. The proxy is detached last, so later events from the released player
     * are not relayed.
     */
    private void releaseInternal() {
        mPlayer.release();
        try {
            mPlayer.setDisplay(null);
        } catch (final InvokeException e) {
            e.printStackTrace();
        }
        mPlayer.removeEventListener(mProxyListener);
    }

    @Override
    public void release() {
        synchronized (mLock) {
            // shutdownNow interrupts any queued or running switch or auto-start task. Setting the
            // field to null stops new ones from being scheduled until initialize runs again.
            if (mExecutor != null) {
                mExecutor.shutdownNow();
            }
            mExecutor = null;
            
            releaseInternal();
            
            // Clearing mSwitchingUser makes getState read the wrapped player again. Clearing the
            // other two flags stops any pending auto-start.
            mSwitchingUser = false;
            mStartInvoked = false;
            mIsBackupStart = false;
        }
    }

    @Override
    public void setWindow(final SurfaceView window) throws ArgumentException,
                    UnsupportedException, InternalException {
        synchronized (mLock) {
            // The converted display is kept so that initializeInternal can reapply it after a
            // rebuild.
            mDisplay = DisplayUtils.surfaceViewToDisplay(window);
            mPlayer.setDisplay(mDisplay);
        }
    }

    @Override
    public void setDisplay(final Object display) throws ArgumentException,
                    UnsupportedException, InternalException {
        synchronized (mLock) {
            // A null display is accepted and clears the display. Any other object must implement
            // Display.
            if (display != null && !(display instanceof Display)) {
                throw new ArgumentException(
                                "param must be Display interface");
            }
            mDisplay = (Display) display;
            mPlayer.setDisplay(mDisplay);
        }
    }

    @Override
    public void reset() throws StateException, UnsupportedException,
                    InternalException {
        synchronized (mLock) {
            mPlayer.reset();
        }
    }

    @Override
    public void setMedia(final String type, final Uri uri,
                    final long startTimeInMs, final NamedParam... extras)
                    throws StateException, ArgumentException, InternalException {
        synchronized (mLock) {
            assertState(PlayerState.INITIALIZED, PlayerState.PREPARED,
                            PlayerState.END);
            
            // A new media cancels any pending auto-start from an earlier backup start and drops
            // the queued next media.
            mIsBackupStart = false;
            mStartInvoked = false;
            mNextMediaInfo = null;
            // Chooses the main user, or the backup user if there is no main user, and logs that
            // user in before the wrapped player receives the media.
            activeUser();
            // The previous user is passed as null here, whatever user was active before.
            for (final PlayerEventListener l : mListeners) {
                l.onEventOccured(EVENT_USER_CHOOSED, "setMedia",
                                null, mActiveUser, null);
            }
            mPlayer.setMedia(type, uri, startTimeInMs, extras);
            
            // Saved only after the wrapped setMedia returns, so a throwing call keeps the earlier
            // saved media. startTimeInMs is boxed to Long, and the switch task casts it back to
            // replay the media.
            mMediaInfo = new Object[4];
            mMediaInfo[0] = type;
            mMediaInfo[1] = uri;
            mMediaInfo[2] = startTimeInMs;
            mMediaInfo[3] = extras;
        }
    }

    @Override
    public void setNextMedia(String type, Uri uri, long startTimeInMs, NamedParam... extras) throws StateException,
                    ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            // Rejected while a switch is pending. Otherwise the call is forwarded and the
            // arguments are saved, so the auto-start can queue the same next media on the rebuilt
            // player.
            if (mSwitchingUser) {
                throw new InternalException("switching player");
            }
            mPlayer.setNextMedia(type, uri, startTimeInMs, extras);
            mNextMediaInfo = new Object[4];
            mNextMediaInfo[0] = type;
            mNextMediaInfo[1] = uri;
            mNextMediaInfo[2] = startTimeInMs;
            mNextMediaInfo[3] = extras;
        }
    }

    @Override
    public void start() throws StateException, InternalException {
        synchronized (mLock) {
            // The flag is set before the switching check. A start during a pending switch still
            // throws, but it marks the media to be started automatically once the backup player
            // reaches PREPARED.
            mStartInvoked = true;
            if (mSwitchingUser) {
                throw new InternalException("switching player");
            }
            mPlayer.start();
        }
    }

    @Override
    public void stop() throws StateException, InternalException {
        synchronized (mLock) {
            mPlayer.stop();
            // Clearing mSwitchingUser makes a queued switch task do nothing, because the task
            // checks that flag. Clearing the other two flags makes a queued auto-start skip its
            // start.
            mSwitchingUser = false;
            mStartInvoked = false;
            mIsBackupStart = false;
        }
    }

    /**
     * Like resume, seekTo, selectTrack and setVolume, this is refused with InternalException while
     * the wrapped player is being rebuilt.
     */
    @Override
    public void pause() throws StateException, UnsupportedException,
                    InternalException {
        synchronized (mLock) {
            if (mSwitchingUser) {
                throw new InternalException("switching player");
            }
            mPlayer.pause();
        }
    }

    @Override
    public void resume() throws StateException, UnsupportedException,
                    InternalException {
        synchronized (mLock) {
            if (mSwitchingUser) {
                throw new InternalException("switching player");
            }
            mPlayer.resume();
        }
    }

    @Override
    public void seekTo(long timeInMs) throws StateException,
                    ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            if (mSwitchingUser) {
                throw new InternalException("switching player");
            }
            mPlayer.seekTo(timeInMs);
        }
    }

    @Override
    public void selectTrack(TrackInfo track) throws StateException,
                    ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            if (mSwitchingUser) {
                throw new InternalException("switching player");
            }
            mPlayer.selectTrack(track);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume)
                    throws ArgumentException, UnsupportedException,
                    InternalException {
        synchronized (mLock) {
            if (mSwitchingUser) {
                throw new InternalException("switching player");
            }
            mPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Last state forwarded to outer listeners. It is updated only in onStateChanged and returned
     * by getState while a switch is pending.
     */
    private PlayerState mState;
    private ExecutorService mExecutor;
    /**
     * Whether start was called for the current media. Combined with mIsBackupStart, it decides the
     * auto-start after a switch.
     */
    private boolean mStartInvoked;
    /**
     * True from the moment a switch rebuilds the player until the first auto-start task runs or
     * the media is reset.
     */
    private boolean mIsBackupStart;
    /**
     * Reapplied by initializeInternal on every rebuild.
     */
    private boolean mDisplayOnTextureView;
    private NamedParam[] mInitParams;
    private Display mDisplay;
    
    /**
     * Reached through controlCommand. The value is stored before forwarding, so it takes effect on
     * later rebuilds even if the current wrapped player rejects the command, which is ignored.
     */
    @CommandExecutor.Command
    public void setDisplayOnTextureView(boolean enable)
                    throws StateException, ArgumentException,
                    UnsupportedException, InternalException {
        synchronized (mLock) {
            mDisplayOnTextureView = enable;
            try {
                mPlayer.controlCommand("setDisplayOnTextureView",
                                mDisplayOnTextureView);
            } catch (final InvokeException e) {
            }
        }
    }
    
    private final Gson mGson = new Gson();
    /**
     * volatile because the proxy callbacks and the switch task read it before taking mLock.
     */
    private volatile boolean mSwitchingUser;
    /**
     * Plain setters for the user records do not log in. The login happens only in activeUser or in
     * a switch.
     */
    private UserInfo mMainUser;
    private UserInfo mBackupUser;
    private UserInfo mActiveUser;
    
    @CommandExecutor.Command
    public void setMainUser(final UserInfo user) {
        synchronized (mLock) {
            mMainUser = user;
        }
    }
    
    @CommandExecutor.Command
    public void setBackupUser(final UserInfo user) {
        synchronized (mLock) {
            mBackupUser = user;
        }
    }
    
    /**
     * Parses the JSON into a UserInfo and stores it as the backup user, not the main one. A
     * caller's controlCommand("login", json) is handled here and never reaches the wrapped player;
     * only activeUser and the switch send "login" there.
     */
    @CommandExecutor.Command
    public void login(final String json) {
        synchronized (mLock) {
            setBackupUser(mGson.fromJson(json, UserInfo.class));
        }
    }
    
    /**
     * Read without mLock, so a caller can see a value set by another thread slightly late.
     */
    @CommandExecutor.Command
    public UserInfo getMainUser() {
        return mMainUser;
    }
    
    @CommandExecutor.Command
    public UserInfo getBackupUser() {
        return mBackupUser;
    }
    
    /**
     * Exposed as a command and also called by setMedia. When neither user is set, mActiveUser
     * becomes null and no login is sent.
     */
    @CommandExecutor.Command
    public UserInfo activeUser() {
        synchronized (mLock) {
            mActiveUser = mMainUser != null ? mMainUser : mBackupUser;
            try {
                if (mActiveUser != null) {
                    // The user is sent as Gson JSON. Any InvokeException from the wrapped player
                    // is ignored, so setMedia goes on even if login is refused.
                    mPlayer.controlCommand("login", mGson.toJson(mActiveUser));
                }
            } catch (final InvokeException e) {
            }
        }
        return mActiveUser;
    }
    
    /**
     * Tries this object's own command methods first. An IllegalArgumentException becomes an
     * ArgumentException. A CommandExecutor.InvocationException is logged and the command is passed
     * to the wrapped player, unless a switch is pending. An exception thrown inside a command
     * method is unwrapped: State, Argument and Internal exceptions are rethrown as they are, and
     * anything else is wrapped in an InternalException.
     */
    @Override
    public Object controlCommand(final String command, final Object... parameters)
                    throws StateException, ArgumentException,
                    UnsupportedException, InternalException {
        synchronized (mLock) {
            PLog.d(TAG, "controlCommand(), command: " + command
                            + ", parameters: ...");
            Object result;
            try {
                result = mCmdExecutor.invoke(command, parameters);
            } catch (IllegalArgumentException e) {
                throw new ArgumentException(e);
            } catch (CommandExecutor.InvocationException e) {
                PLog.e(TAG, e.getMessage());
                if (mSwitchingUser) {
                    throw new InternalException("switching player");
                }
                result = mPlayer.controlCommand(command, parameters);
            } catch (final InvocationTargetException e) {
                final Throwable t = e.getTargetException();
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
            return result;
        }
    }

    @Override
    public TrackInfo getSelectedTrack(final TrackInfo.TrackType trackType) {
        synchronized (mLock) {
            return mPlayer.getSelectedTrack(trackType);
        }
    }

    @Override
    public TrackInfo[] getTrackInfo(final TrackInfo.TrackType trackType) {
        synchronized (mLock) {
            return mPlayer.getTrackInfo(trackType);
        }
    }

    @Override
    public boolean canSeek() {
        synchronized (mLock) {
            return mPlayer.canSeek();
        }
    }

    @Override
    public boolean isLive() {
        synchronized (mLock) {
            return mPlayer.isLive();
        }
    }

    @Override
    public boolean isBuffering() {
        synchronized (mLock) {
            return mPlayer.isBuffering();
        }
    }

    @Override
    public long getDuration() {
        synchronized (mLock) {
            return mPlayer.getDuration();
        }
    }

    @Override
    public long getCurrentTime() {
        synchronized (mLock) {
            return mPlayer.getCurrentTime();
        }
    }

    @Override
    public long getBufferedTime() {
        synchronized (mLock) {
            return mPlayer.getBufferedTime();
        }
    }

    @Override
    public String getMediaType() {
        synchronized (mLock) {
            return mPlayer.getMediaType();
        }
    }

    @Override
    public Uri getMediaUri() {
        synchronized (mLock) {
            return mPlayer.getMediaUri();
        }
    }

    @Override
    public Object getMediaExtra() {
        synchronized (mLock) {
            return mPlayer.getMediaExtra();
        }
    }

    /**
     * During a switch the wrapped player is being released and rebuilt, so the last state seen by
     * listeners is returned instead of its changing state.
     */
    @Override
    public PlayerState getState() {
        synchronized (mLock) {
            final PlayerState state =
                            mSwitchingUser ? mState : mPlayer.getState();
            return state;
        }
    }

    @Override
    public String getTag() {
        synchronized (mLock) {
            return mPlayer.getTag();
        }
    }
    
    /**
     * Saved by setNextMedia and re-queued by the auto-start on a rebuilt player. It is cleared by
     * setMedia, and moved into mMediaInfo by onPlayNextMedia.
     */
    private Object[] mNextMediaInfo;
    /**
     * Media that a switch replays. It holds type, Uri, boxed start time and extras, in that order.
     */
    private Object[] mMediaInfo;
    /**
     * Last (code, detail, param) from onError. It is forwarded only when a transition to ERROR
     * arrives, so a switch can hold it back.
     */
    private Object[] mErrorInfo;
    
    /**
     * Called under mLock from proxy callbacks. The flag is set at once, so events and controls are
     * blocked right away, but the rebuild runs later on the executor after this callback releases
     * the lock.
     */
    private void switchToBackupUser(final String reason, final Object param) {
        mSwitchingUser = true;
        if (mExecutor != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again inside the lock, because stop or release may clear
                    // it while the task waits for mLock. In that case nothing is rebuilt.
                    if (mSwitchingUser) {
                        synchronized (mLock) {
                            try {
                                if (mSwitchingUser) {
                                    // A missing saved media or a missing backup user throws
                                    // InternalException. The catch below then reports it as an
                                    // error.
                                    if (mMediaInfo == null) {
                                        throw new InternalException("no media to start player");
                                    }
                                    
                                    if (mBackupUser == null) {
                                        throw new InternalException("no candidate user to start player");
                                    }
                                    
                                    PLog.d(TAG, "start switch user, autoStart:" + mStartInvoked);
                                    
                                    mPlayer.removeEventListener(mProxyListener);
                                    releaseInternal();
                                    // Re-adds the proxy and reapplies the stored params, display
                                    // and texture flag to the released wrapped player.
                                    initializeInternal();
                                    
                                    // The flag is cleared before login and setMedia, so the events
                                    // these calls trigger reach the proxy again. mIsBackupStart
                                    // lets onStateChanged start playback at PREPARED.
                                    mSwitchingUser = false;
                                    mIsBackupStart = true;
                                    
                                    final UserInfo lastActiveUser = mActiveUser;
                                    mActiveUser = mBackupUser;
                                    // An UnsupportedException from login is ignored. Other
                                    // InvokeExceptions reach the outer handler.
                                    try {
                                        mPlayer.controlCommand("login",
                                                        mGson.toJson(mActiveUser));
                                    } catch (final UnsupportedException e) {
                                    }
                                    // The param is the saved error array for reason "error", or
                                    // the preview JSON for "tryAndSee".
                                    for (final PlayerEventListener l : mListeners) {
                                        l.onEventOccured(EVENT_USER_CHOOSED, reason,
                                                        lastActiveUser, mActiveUser, param);
                                    }
                                    mPlayer.setMedia((String) mMediaInfo[0],
                                                    (Uri) mMediaInfo[1],
                                                    (Long) mMediaInfo[2],
                                                    (NamedParam[]) mMediaInfo[3]);
                                }
                            } catch (final InvokeException e) {
                                // On any failure the flags are cleared and an error is fed through
                                // the proxy. onError stores it, then onStateChanged(mState, ERROR)
                                // forwards it; the detail code given here does not start with
                                // "3-3-", so no second switch is started.
                                e.printStackTrace();
                                mIsBackupStart = false;
                                mSwitchingUser = false;
                                mProxyListener.onError(14001, "16120807", null);
                                mProxyListener.onStateChanged(mState, PlayerState.ERROR);
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Every callback returns early while a switch is pending. Otherwise it relays the event to
     * outer listeners under mLock, sometimes changing the saved state first.
     */
    private class MyEventListener implements PlayerEventListener {
        /**
         * Only records the error. Listeners receive it from onStateChanged when the move to ERROR
         * arrives, and only if no switch takes it over.
         */
        @Override
        public void onError(final int errCode, final String detailCode, final Object param) {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                mErrorInfo = new Object[3];
                mErrorInfo[0] = errCode;
                mErrorInfo[1] = detailCode;
                mErrorInfo[2] = param;
            }
        }
        
        @Override
        public void onPlayNextMedia() {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                // The next media becomes the current one, so a later switch replays the media now
                // playing rather than the one first set.
                mMediaInfo = mNextMediaInfo;
                mNextMediaInfo = null;
                for (final PlayerEventListener l : mListeners) {
                    l.onPlayNextMedia();
                }
            }
        }

        @Override
        public void onSeekCompleted(final long timePoint) {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                for (final PlayerEventListener l : mListeners) {
                    l.onSeekCompleted(timePoint);
                }
            }
        }

        @Override
        public void onBufferUpdate(final long bufferedTimeInMs) {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                for (final PlayerEventListener l : mListeners) {
                    l.onBufferUpdate(bufferedTimeInMs);
                }
            }
        }

        @Override
        public void onBufferStateChanged(final boolean isBuffering) {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                for (final PlayerEventListener l : mListeners) {
                    l.onBufferStateChanged(isBuffering);
                }
            }
        }

        @Override
        public void onVideoAreaChanged(int width, int height,
                        int displayWidth, int displayHeight) {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                for (final PlayerEventListener l : mListeners) {
                    l.onVideoAreaChanged(width, height, displayWidth, displayHeight);
                }
            }
        }
        
        @Override
        public void onStateChanged(final PlayerState fromState,
                        final PlayerState toState) {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                // Runs after a switch once the rebuilt player reaches PREPARED and start had been
                // called. The start is scheduled on the executor rather than made inside this
                // callback.
                if (mIsBackupStart && mStartInvoked && toState == PlayerState.PREPARED) {
                    PLog.d(TAG, "player prepared, auto start");
                    if (mExecutor != null) {
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mLock) {
                                    // Checked again because stop, setMedia or release may clear
                                    // the flags before the task runs. mIsBackupStart is cleared in
                                    // every case, so only the first PREPARED triggers a start.
                                    if (mIsBackupStart && mStartInvoked) {
                                        try {
                                            mPlayer.start();
                                            
                                            // The saved next media is queued again, because the
                                            // rebuilt player does not have it.
                                            if (mNextMediaInfo != null) {
                                                mPlayer.setNextMedia((String) mNextMediaInfo[0],
                                                        (Uri) mNextMediaInfo[1],
                                                        (Long) mNextMediaInfo[2],
                                                        (NamedParam[]) mNextMediaInfo[3]);
                                            }
                                        } catch (InvokeException e) {}
                                    }
                                    mIsBackupStart = false;
                                }
                            }
                        });
                    }
                }
                
                // An ERROR is handled here only when onError has saved details first.
                if (toState == PlayerState.ERROR && mErrorInfo != null) {
                    // The five cases fall through to one check; any other from-state goes straight
                    // to forwarding. For example, PLAYING to ERROR with detail "3-3-..." while the
                    // main user is active and a backup user exists starts a switch with reason
                    // "error".
                    switch (fromState) {
                        case PLAYING:
                        case BUFFERING:
                        case PAUSED:
                        case PREPARING:
                        case PREPARED:
                            if (mActiveUser != null
                                            && mActiveUser == mMainUser
                                            && mBackupUser != null
                                            && ((String) mErrorInfo[1]).startsWith("3-3-"))
                            {
                                // Returning here holds back both onError and the ERROR state
                                // change from listeners, and leaves mState unchanged.
                                switchToBackupUser("error", mErrorInfo);
                                return;
                            }
                    }
                    for (final PlayerEventListener l : mListeners) {
                        l.onError((int) mErrorInfo[0], (String) mErrorInfo[1], mErrorInfo[2]);
                    }
                }
                
                // Listeners are told of a change from the cached state, not from the wrapped
                // player's fromState. If they last saw PLAYING and the rebuilt player reports
                // PREPARED, they get PLAYING to PREPARED. A repeat of the cached state is not
                // forwarded.
                if (mState != toState) {
                    final PlayerState lastState = mState;
                    mState = toState;
                    for (final PlayerEventListener l : mListeners) {
                        l.onStateChanged(lastState, mState);
                    }
                }
            }
        }
        
        /**
         * Replaces the first stored init param with this name, so the next rebuild uses the new
         * value. If there are no params or no entry has this name, it does nothing and adds no
         * entry. It runs without taking mLock.
         */
        private void updateInitParam(final String name, final Object value) {
            if (name == null || mInitParams == null) {
                return;
            }

            for (int i = 0; i < mInitParams.length; i++) {
                if (name.equals(mInitParams[i].name)) {
                    final NamedParam nnp = new NamedParam(name, value);
                    mInitParams[i] = nnp;
                    break;
                }
            }
        }

        @Override
        public void onTrackChanged(final TrackInfo fromTrack,
                        final TrackInfo toTrack) {
            if (mSwitchingUser) {
                return;
            }
            
            // refresh init params by track info
            switch (toTrack.getType()) {
                case VIDEO:
                    // The id of the newly chosen video track is written into the video definition
                    // init param, so a rebuilt player opens at the definition now in use.
                    updateInitParam("qiyi_definition", toTrack.getId());
                    break;
            }
            
            synchronized (mLock) {
                for (final PlayerEventListener l : mListeners) {
                    l.onTrackChanged(fromTrack, toTrack);
                }
            }
        }

        @Override
        public void onEventOccured(final String event,
                        final Object... parameters) {
            if (mSwitchingUser) {
                return;
            }
            
            synchronized (mLock) {
                // parameters[0] is expected to hold a JSON string. A switch starts only when that
                // string is non-empty, its previewType is 1, the main user is active and a backup
                // user exists.
                if ("onTryAndSee".equals(event)) {
                    try {
                        // Each break leaves the labeled block and forwards the event as usual. For
                        // example, {"previewType":2} is forwarded, while {"previewType":1} with
                        // the main user active starts a switch and holds the event back.
                        switchUser : {
                            final String json = (String) parameters[0];
                            if (TextUtils.isEmpty(json)) {
                                break switchUser;
                            }
                            final JsonParser parser = new JsonParser();
                            final JsonObject obj = parser.parse(json).getAsJsonObject();
                            
                            if (obj.get("previewType").getAsInt() != 1) {
                                break switchUser;
                            }
                            
                            if (mActiveUser == null
                                            || mActiveUser != mMainUser
                                            || mBackupUser == null) {
                                break switchUser;
                            }
                            
                            switchToBackupUser("tryAndSee", json);
                            return;
                        }
                    } catch (final Exception e) {
                        // A missing previewType field, malformed JSON or a non-string parameter
                        // lands here. The exception is printed and the event is forwarded as if no
                        // switch applied.
                        e.printStackTrace();
                    }
                }
                
                for (final PlayerEventListener l : mListeners) {
                    l.onEventOccured(event, parameters);
                }
            }
        }
    }
}
