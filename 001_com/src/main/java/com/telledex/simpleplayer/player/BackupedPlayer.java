/*
 * Presents a main and a backup IMediaPlayer as one player, sending each call to whichever of the
 * two is active. Events from both players come back through mProxyListenerWraper into
 * MyEventWrapperListener. It drops them while a switch is pending or when they come from the
 * inactive player, and passes the rest on to the registered listeners. When the active main player
 * enters ERROR from a playing-related state and SwitchCallback agrees, switchToBackupPlayer
 * releases the main player and initializes the backup with the stored init params, users, login,
 * texture flag and display. It then reloads the stored media on the handler's looper and starts it
 * if start had been called. setMedia and initialize move back to the main player, and mLock guards
 * all shared state.
 */
package com.telledex.simpleplayer.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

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
import com.telledex.simpleplayer.util.PlayerEventListenerWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

/**
 * Owns both players' lifecycles: it initializes and releases them itself, and each one receives
 * its own proxy listener while it is in use.
 */
public class BackupedPlayer implements IMediaPlayer
{
    private final static String TAG = "BackupedPlayer";

    /**
     * Runs the deferred backup switch and the backup auto-start on the caller's looper, or on the
     * main looper when none was given.
     */
    private final Handler mHandler;
    /**
     * Monitor for every public call and every event callback; a caller may pass in its own lock to
     * share it, otherwise the wrapper locks on itself.
     */
    private final Object mLock;
    private final IMediaPlayer mMainPlayer;
    private final IMediaPlayer mBackupPLayer;
    private final List<PlayerEventListener> mListeners;
    private final SwitchCallback mSwitchCallback;
    /**
     * Starts as the main player and changes only through switchPlayer.
     */
    private IMediaPlayer mActivePlayer;
    /**
     * Hands out one listener per underlying player, so each MyEventWrapperListener callback knows
     * which player it came from.
     */
    private final PlayerEventListenerWrapper mProxyListenerWraper;
    /**
     * Kept so that whichever player is brought up later is initialized with the same parameters;
     * cleared by release.
     */
    private NamedParam[] mInitParams;
    private Display mDisplay;
    private final CommandExecutor mCmdExecutor;
    /**
     * Holds type, uri, startTimeMs (boxed Long) and parameters in slots 0 to 3, and is replayed on
     * the backup player after a switch.
     */
    private Object[] mMediaInfo;
    /**
     * Holds the code, message and extra of the last error from the active player; it is read when
     * that player later reports ERROR.
     */
    private Object[] mErrorInfo;
    /**
     * Same four-slot layout as mMediaInfo; replayed on the backup player only after it has been
     * auto-started.
     */
    private Object[] mNextMediaInfo;
    /**
     * The last state passed on to listeners, used to skip duplicate notifications and returned by
     * getState while a switch is pending.
     */
    private PlayerState mState;
    private UserInfo mMainUser;
    private UserInfo mBackupUser;
    private String mUserJson;
    /**
     * Volatile because the event callbacks read it before taking mLock.
     */
    private volatile boolean mSwitchingPlayer;
    private boolean mDisplayOnTextureView;
    /**
     * True from the backup player's setMedia until the backup reports a state other than PREPARING
     * or PREPARED; while set, its INITIALIZED and PREPARING events are hidden.
     */
    private boolean mIsBackupStart;
    /**
     * Records that start was requested for the current media, so a backup that takes over is
     * started once it is prepared.
     */
    private boolean mStartInvoked;

    public BackupedPlayer(IMediaPlayer mainPlayer, IMediaPlayer backupPlayer, Looper callerLooper, Object lock, SwitchCallback switchListener)
    {
        // A null looper falls back to the main looper and a null lock falls back to this object.
        Looper looper = callerLooper == null ? Looper.getMainLooper() : callerLooper;
        Object l = lock == null ? this : lock;
        mHandler = new Handler(looper);
        mLock = l;
        mMainPlayer = mainPlayer;
        mBackupPLayer = backupPlayer;
        mSwitchCallback = switchListener;
        mActivePlayer = mMainPlayer;
        mListeners = new LinkedList<PlayerEventListener>();
        mProxyListenerWraper = new PlayerEventListenerWrapper(new MyEventWrapperListener());
        // The executor is built over this object so that controlCommand can reach the methods here
        // that are marked as commands.
        mCmdExecutor = new CommandExecutor(this);
        mState = PlayerState.IDLE;
        mDisplayOnTextureView = false;        
    }
    
    public IMediaPlayer getMainPlayer()
    {
        synchronized(mLock)
        {
            return mMainPlayer;
        }
    }
    
    public IMediaPlayer getBackupPlayer()
    {
        synchronized(mLock)
        {
            return mBackupPLayer;
        }
    }
    
    /**
     * Reads the state through getState, so during a pending switch it checks the cached mState and
     * not the underlying player.
     */
    private void assertState(PlayerState... legalStates) throws StateException
    {
        PlayerState currState = getState();
        if (!currState.isOneOf(legalStates))
        {
            StateException ise = new StateException(currState, legalStates);
            String caller = "unknow";
            try
            {
                // Index 0 of the trace is assertState itself, so index 1 is the public method that
                // called it; if the lookup fails the log says "unknow".
                caller = ise.getStackTrace()[1].getMethodName();
            }
            catch(Exception e)
            {
            }
            PLog.e(TAG, "state illegal in " + caller + "(), " + ise.getMessage());
            throw ise;
        }
    }
    
    @Override
    public void addEventListener(PlayerEventListener listener)
    {
        synchronized(mLock)
        {
            // Duplicates are detected with equals and ignored, so one listener never gets an event
            // twice.
            if (!mListeners.contains(listener))
                mListeners.add(listener);
        }
    }

    @Override
    public void removeEventListener(PlayerEventListener listener)
    {
        synchronized(mLock)
        {
            mListeners.remove(listener);
        }
    }
    
    @Override
    public int canPlayMedia(String type, Uri uri, NamedParam... parameters)
    {
        synchronized(mLock)
        {
            // Only the main player is asked, even when the backup is active.
            return mMainPlayer.canPlayMedia(type, uri, parameters);
        }
    }
    
    private void initMainPlayer() throws ArgumentException, UnsupportedException, InternalException, StateException
    {
        // The proxy listener is attached before initialize so that events raised during
        // initialization are already routed through the wrapper.
        mMainPlayer.addEventListener(mProxyListenerWraper.getlistener(mMainPlayer));
        mMainPlayer.initialize(mInitParams);
        // Replays the user, backup user, login and texture-view settings stored by the command
        // methods; a player that rejects any of them is still initialized.
        if (mMainUser != null)
        {
            try
            {
                mMainPlayer.controlCommand("setMainUser", mMainUser);
            }
            catch (InvokeException e)
            {
            }
        }
        
        if (mBackupUser != null)
        {
            try
            {
                mMainPlayer.controlCommand("setBackupUser", mBackupUser);
            }
            catch (InvokeException e)
            {
            }
        }
        
        if (mUserJson != null)
        {
            try
            {
                mMainPlayer.controlCommand("login", mUserJson);
            }
            catch (InvokeException e)
            {
            }
        }
        
        try
        {
            mMainPlayer.controlCommand("setDisplayOnTextureView", mDisplayOnTextureView);
        }
        catch (InvokeException e)
        {
        }
        // The display goes last, after all settings have been applied; a null mDisplay is passed
        // through unchanged.
        mMainPlayer.setDisplay(mDisplay);
        PLog.d(TAG, "main player initialized, player tag: " + mMainPlayer.getTag());
    }
    
    private void releaseMainPlayer()
    {
        // Released first, then its display is cleared and its proxy listener detached;
        // removelistener returns the same listener that getlistener gave for this player.
        mMainPlayer.release();
        try
        {
            mMainPlayer.setDisplay(null);
        }
        catch (InvokeException e)
        {
            e.printStackTrace();
        }
        mMainPlayer.removeEventListener(mProxyListenerWraper.removelistener(mMainPlayer));
        PLog.d(TAG, "main player released, player tag: " + mMainPlayer.getTag());
    }
    
    private void initBackupPlayer() throws ArgumentException, UnsupportedException, InternalException, StateException
    {
        // Same sequence as initMainPlayer, applied to the backup player when it takes over.
        mBackupPLayer.addEventListener(mProxyListenerWraper.getlistener(mBackupPLayer));
        mBackupPLayer.initialize(mInitParams);
        if (mMainUser != null)
        {
            try
            {
                mBackupPLayer.controlCommand("setMainUser", mMainUser);
            }
            catch (InvokeException e)
            {
            }
        }
        
        if (mBackupUser != null)
        {
            try
            {
                mBackupPLayer.controlCommand("setBackupUser", mBackupUser);
            }
            catch (InvokeException e)
            {
            }
        }
        
        if (mUserJson != null)
        {
            try
            {
                mBackupPLayer.controlCommand("login", mUserJson);
            }
            catch (InvokeException e)
            {
            }
        }
        
        try
        {
            mBackupPLayer.controlCommand("setDisplayOnTextureView", mDisplayOnTextureView);
        }
        catch (InvokeException e)
        {
        }
        mBackupPLayer.setDisplay(mDisplay);
        PLog.d(TAG, "backup player initialized, player tag: " + mBackupPLayer.getTag());
    }
    
    private void releaseBackupPlayer()
    {
        // Mirrors releaseMainPlayer for the backup player.
        mBackupPLayer.release();
        try
        {
            mBackupPLayer.setDisplay(null);
        }
        catch (InvokeException e)
        {
            e.printStackTrace();
        }
        mBackupPLayer.removeEventListener(mProxyListenerWraper.removelistener(mBackupPLayer));
        PLog.d(TAG, "backup player released, player tag: " + mBackupPLayer.getTag());
    }
    
    /**
     * Called with mLock held; switching to the already active player does nothing and sends no
     * event.
     */
    private void switchPlayer(IMediaPlayer player)
    {
        if (player != mActivePlayer)
        {
            IMediaPlayer lastPlayer = mActivePlayer;
            mActivePlayer = player;
            // Stays empty if the target is neither of the two owned players.
            String type = "";
            if (player == mMainPlayer)
            {
                type = "main";
                PLog.d(TAG, "switch to main player, player tag: " + mMainPlayer.getTag());
            }
            else if (player == mBackupPLayer)
            {
                type = "backup";
                PLog.d(TAG, "switch to backup player, player tag: " + mBackupPLayer.getTag());
            }
            // Listeners get "onBackupSwitch" with the direction name and the old and new player
            // tags, read after mActivePlayer was changed.
            for( PlayerEventListener l: mListeners)
                l.onEventOccured("onBackupSwitch", type, lastPlayer.getTag(), mActivePlayer.getTag());
        }
    }

    @Override
    public void initialize(NamedParam... parameters) throws StateException, ArgumentException, InternalException
    {
        synchronized(mLock)
        {
            // Allowed only in IDLE, checked before any player is touched.
            assertState(PlayerState.IDLE);
            mInitParams = parameters;
            // If a previous session ended on the backup, the backup is released and the main
            // player becomes active again before it is initialized.
            if (mActivePlayer == mBackupPLayer)
            {
                // Marks a pending switch so that getState reports mState and events are dropped
                // while the backup is released.
                mSwitchingPlayer = true;
                releaseBackupPlayer();
                switchPlayer(mMainPlayer);
            }
            mSwitchingPlayer = false;
            try
            {
                initMainPlayer();
            }
            catch (UnsupportedException e)
            {
                // An UnsupportedException from the main player ends initialize without an error
                // being passed to the caller.
                return;
            }
        }
    }

    @Override
    public void release()
    {
        synchronized(mLock)
        {
            // Both players are released whichever one is active; stored users, the display and the
            // texture flag are kept, so the next initialize replays them.
            releaseMainPlayer();
            releaseBackupPlayer();
            mInitParams = null;
            mSwitchingPlayer = false;
            mIsBackupStart = false;
            mStartInvoked = false;
            // Clearing mSwitchingPlayer also makes a switch runnable that has already been posted
            // skip its work when it runs.
            mUserJson = null;
        }
    }

    @Override
    public void setWindow(SurfaceView window) throws ArgumentException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            // The converted display is stored so that the other player receives it when it is
            // initialized.
            mDisplay = DisplayUtils.surfaceViewToDisplay(window);
            mActivePlayer.setDisplay(mDisplay);
        }
    }

    @Override
    public void setDisplay(Object display) throws ArgumentException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            // Null is accepted and clears the display; any other non-Display value is rejected
            // before anything is stored.
            if (display != null && !(display instanceof Display))
                throw new ArgumentException("param must be Display interface");
            mDisplay = (Display)display;
            mActivePlayer.setDisplay(mDisplay);
        }
    }

    @Override
    public void reset() throws StateException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            // Only the active player is reset; the stored media and flags stay as they are.
            mActivePlayer.reset();
        }
    }

    @Override
    public void setMedia(String type, Uri uri, long startTimeMs, NamedParam... parameters) throws StateException, ArgumentException, InternalException
    {
        synchronized(mLock)
        {
            // New media may be set once initialized, after preparation, or after playback ended.
            assertState(PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.END);
            // New media always plays on the main player: if the backup is active it is released
            // and the main player is initialized again first.
            if (mActivePlayer == mBackupPLayer)
            {
                mSwitchingPlayer = true;
                releaseBackupPlayer();
                switchPlayer(mMainPlayer);
                try
                {
                    initMainPlayer();
                }
                catch (UnsupportedException e)
                {
                }
                catch(StateException e)
                {
                    throw e;
                }
                catch(ArgumentException e)
                {
                    throw e;
                }
                catch(InternalException e)
                {
                    throw e;
                }
                finally
                {
                    mSwitchingPlayer = false;
                }
            }
            mSwitchingPlayer = false;
            // Backup, start and next-media state from the previous media is cleared so a new media
            // starts from a clean state.
            mIsBackupStart = false;
            mStartInvoked = false;
            mNextMediaInfo = null;
            // The media is recorded only after the player accepts it, so a rejected setMedia keeps
            // the previous mMediaInfo.
            mActivePlayer.setMedia(type, uri, startTimeMs, parameters);
            mMediaInfo = new Object[4];
            mMediaInfo[0] = type;
            mMediaInfo[1] = uri;
            // The long is boxed into a Long here, and switchToBackupPlayer casts it back the same
            // way.
            mMediaInfo[2] = startTimeMs;
            mMediaInfo[3] = parameters;
        }
    }

    @Override
    public void setNextMedia(String type, Uri url, long startTimeMs, NamedParam... parameters) throws StateException, ArgumentException,
            UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            // Refused during a pending switch; it is recorded only after the active player accepts
            // it, for replay once the backup has started.
            if (mSwitchingPlayer)
                throw new InternalException("switching player");
            mActivePlayer.setNextMedia(type, url, startTimeMs, parameters);
            mNextMediaInfo = new Object[4];
            mNextMediaInfo[0] = type;
            mNextMediaInfo[1] = url;
            mNextMediaInfo[2] = startTimeMs;
            mNextMediaInfo[3] = parameters;
        }
    }

    @Override
    public void start() throws StateException, InternalException
    {
        synchronized(mLock)
        {
            if (mSwitchingPlayer)
                throw new InternalException("switching player");
            // Set before the call so that a switch triggered during preparation knows the backup
            // must be started.
            mStartInvoked = true;
            mActivePlayer.start();
        }
    }

    @Override
    public void stop() throws StateException, InternalException
    {
        synchronized(mLock)
        {
            // Unlike the other controls this has no switching guard, and it clears
            // mSwitchingPlayer, so a switch that is already posted finds the flag false and does
            // nothing.
            mActivePlayer.stop();
            mSwitchingPlayer = false;
            mIsBackupStart = false;
            mStartInvoked = false;
        }
    }

    @Override
    public void pause() throws StateException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            // Pause, resume, seek, track selection and volume are refused with InternalException
            // during a pending switch, because the active player may be about to be released.
            if (mSwitchingPlayer)
                throw new InternalException("switching player");
            mActivePlayer.pause();
        }
    }

    @Override
    public void resume() throws StateException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            if (mSwitchingPlayer)
                throw new InternalException("switching player");
            mActivePlayer.resume();
        }
    }

    @Override
    public void seekTo(long positionMs) throws StateException, ArgumentException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            if (mSwitchingPlayer)
                throw new InternalException("switching player");
            mActivePlayer.seekTo(positionMs);
        }
    }

    @Override
    public void selectTrack(TrackInfo track) throws StateException, ArgumentException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            if (mSwitchingPlayer)
                throw new InternalException("switching player");
            mActivePlayer.selectTrack(track);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) throws ArgumentException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            if (mSwitchingPlayer)
                throw new InternalException("switching player");
            mActivePlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Marked for mCmdExecutor; the value is stored so the other player receives it on its next
     * initialization, while only the active player is told now.
     */
    @CommandExecutor.Command
    public void setDisplayOnTextureView(boolean enable) throws StateException, ArgumentException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            mDisplayOnTextureView = enable;
            try
            {
                mActivePlayer.controlCommand("setDisplayOnTextureView", mDisplayOnTextureView);
            }
            catch (InvokeException e)
            {
            }
        }
    }
    
    /**
     * Stored for replay by initMainPlayer and initBackupPlayer; the active player's rejection of
     * the command is ignored.
     */
    @CommandExecutor.Command
    public void setMainUser(UserInfo user)
    {
        synchronized(mLock)
        {
            mMainUser = user;
            try
            {
                mActivePlayer.controlCommand("setMainUser", mMainUser);
            }
            catch (InvokeException e)
            {
            }
        }
    }
    
    /**
     * Same store-then-forward pattern as setMainUser, for the backup user.
     */
    @CommandExecutor.Command
    public void setBackupUser(UserInfo user)
    {
        synchronized(mLock)
        {
            mBackupUser = user;
            try
            {
                mActivePlayer.controlCommand("setBackupUser", mBackupUser);
            }
            catch (InvokeException e)
            {
            }
        }
    }
    
    /**
     * The JSON is kept until release, so a backup that takes over is logged in with the same data.
     */
    @CommandExecutor.Command
    public void login(String userJson) throws StateException, ArgumentException
    {
        synchronized(mLock)
        {
            mUserJson = userJson;
            try
            {
                mActivePlayer.controlCommand("login", mUserJson);
            }
            catch (InvokeException e)
            {
            }
        }
    }

    /**
     * Tries the commands handled by this wrapper through mCmdExecutor first and hands anything
     * else to the active player.
     */
    @Override
    public Object controlCommand(String name, Object... parameters) throws StateException, ArgumentException, UnsupportedException, InternalException
    {
        synchronized(mLock)
        {
            PLog.d(TAG, "controlCommand(), command: " + name + ", parameters: ...");
            Object obj = null;
            try
            {
                obj = mCmdExecutor.invoke(name, parameters);
            }
            catch (IllegalArgumentException e)
            {
                // A bad argument reported by the executor is passed to the caller as the player's
                // ArgumentException.
                throw new ArgumentException(e);
            }
            catch (CommandExecutor.InvocationException e)
            {
                // not handled here, forward to the active player
                PLog.e(TAG, e.getMessage());
                // Forwarding is refused during a pending switch, just as the direct controls are.
                if (mSwitchingPlayer)
                    throw new InternalException("switching player");
                obj = mActivePlayer.controlCommand(name, parameters);
            }
            catch (InvocationTargetException e)
            {
                // The exception thrown by the invoked command is unwrapped: StateException,
                // ArgumentException and InternalException are rethrown as they are, and any other,
                // including an UnsupportedException, is wrapped in InternalException.
                Throwable t = e.getTargetException();
                if (t instanceof StateException)
                    throw (StateException)t;
                if (t instanceof ArgumentException)
                    throw (ArgumentException)t;
                if (t instanceof InternalException)
                    throw (InternalException)t;
                throw new InternalException(t);
            }
            return obj;
        }
    }

    @Override
    public TrackInfo getSelectedTrack(TrackInfo.TrackType trackType)
    {
        synchronized(mLock)
        {
            // The query methods below all read from whichever player is active at the moment of
            // the call, so their values jump when a switch happens.
            return mActivePlayer.getSelectedTrack(trackType);
        }
    }

    @Override
    public TrackInfo[] getTrackInfo(TrackInfo.TrackType trackType)
    {
        synchronized(mLock)
        {
            return  mActivePlayer.getTrackInfo(trackType);
        }
    }

    @Override
    public boolean canSeek()
    {
        synchronized(mLock)
        {
            return mActivePlayer.canSeek();
        }
    }

    @Override
    public boolean isLive()
    {
        synchronized(mLock)
        {
            return mActivePlayer.isLive();
        }
    }
    
    @Override
    public boolean isBuffering()
    {
        synchronized(mLock)
        {
            return mActivePlayer.isBuffering();
        }
    }

    @Override
    public long getDuration()
    {
        synchronized(mLock)
        {
            return mActivePlayer.getDuration();
        }
    }

    @Override
    public long getCurrentTime()
    {
        synchronized(mLock)
        {
            return mActivePlayer.getCurrentTime();
        }
    }

    @Override
    public long getBufferedTime()
    {
        synchronized(mLock)
        {
            return mActivePlayer.getBufferedTime();
        }
    }

    @Override
    public String getMediaType()
    {
        synchronized(mLock)
        {
            return mActivePlayer.getMediaType();
        }
    }
    
    @Override
    public Uri getMediaUri()
    {
        synchronized(mLock)
        {
            return mActivePlayer.getMediaUri();
        }
    }
    
    @Override
    public Object getMediaExtra()
    {
        synchronized(mLock)
        {
            return mActivePlayer.getMediaExtra();
        }
    }

    @Override
    public PlayerState getState()
    {
        synchronized(mLock)
        {
            // During a switch this returns the last state passed to listeners; for example, if the
            // main player failed while PLAYING and a switch began, getState keeps reporting
            // PLAYING until the backup reports a new state.
            return mSwitchingPlayer ? mState : mActivePlayer.getState();
        }
    }
    
    @Override
    public String getTag()
    {
        synchronized(mLock)
        {
            return mActivePlayer.getTag();
        }
    }
    
    // Replaces the failed main player with the backup one and reloads the last media on the handler thread.
    private void switchToBackupPlayer()
    {
        // Set at once, inside the error callback, so that further events are dropped and commands
        // refused until the posted work runs.
        mSwitchingPlayer = true;
        // Posted, not run inline, so the main player is not released from inside its own listener
        // callback.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                synchronized(mLock)
                {
                    try
                    {
                        // Rechecked because stop, release, initialize or setMedia may have cleared
                        // the flag before this runs, which cancels the switch.
                        if( mSwitchingPlayer )
                        {
                            if (mMediaInfo == null)
                                throw new InternalException("no media to start backup player");
                            PLog.d(TAG, "start switch player, autoStart:" + mStartInvoked);
                            // Order matters: the main player is released before the backup is made
                            // active and initialized, so only one player is in use at a time.
                            releaseMainPlayer();
                            switchPlayer(mBackupPLayer);
                            try
                            {
                                initBackupPlayer();
                            }
                            catch (UnsupportedException e)
                            {
                            }
                            // Cleared before setMedia so that the backup's state events get
                            // through the filter, with mIsBackupStart hiding its INITIALIZED and
                            // PREPARING events.
                            mSwitchingPlayer = false;
                            mIsBackupStart = true;
                            // Replays the last media with its original start time and parameters;
                            // auto-start follows later, when the backup reports PREPARED.
                            mBackupPLayer.setMedia((String)mMediaInfo[0], (Uri)mMediaInfo[1], (Long)mMediaInfo[2], (NamedParam[])mMediaInfo[3]);
                        }
                    }
                    catch(InvokeException e)
                    {
                        mIsBackupStart = false;
                        mSwitchingPlayer = false;
                        // The failure is fed through the active player's proxy listener, so it
                        // goes through the same error recording, filtering and notification path
                        // as a real player error.
                        mProxyListenerWraper.getlistener(mActivePlayer).onError(14001, "16120807", null);
                        mProxyListenerWraper.getlistener(mActivePlayer).onStateChanged(mState, PlayerState.ERROR);
                    }
                }
            }
        });
    }

    /**
     * Lets the owner decide whether a main-player error should cause a switch to the backup.
     */
    public interface SwitchCallback
    {
        /**
         * Receives the state the main player was in before ERROR, plus the error code, message and
         * extra it reported.
         */
        boolean needSwitchPlayer(BackupedPlayer player, PlayerState lastPlayerStateOnError, int errorCode, String errorMsg, Object errorExtra);
    }
    
    /**
     * Every callback follows the same pattern: it drops events while a switch is pending (the
     * volatile flag is read before locking), then under mLock drops events from the inactive
     * player.
     */
    private class MyEventWrapperListener implements PlayerEventListenerWrapper.PlayerEventWrapperListener
    {
        @Override
        public void onError(IMediaPlayer player, int errWhat, String errMeg, Object extra)
        {
            // Errors are only recorded here; listeners hear of them when the same player reports
            // its ERROR state.
            if (!mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        mErrorInfo = new Object[3];
                        mErrorInfo[0] = errWhat;
                        mErrorInfo[1] = errMeg;
                        mErrorInfo[2] = extra;
                    }
                }
            }
        }
        
        @Override
        public void onPlayNextMedia(IMediaPlayer player)
        {
            if (!mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        // The player argument is dropped, because outside listeners see the
                        // wrapper as a single player.
                        for( PlayerEventListener l: mListeners)
                            l.onPlayNextMedia();
                    }
                }
            }
        }
        
        @Override
        public void onSeekCompleted(IMediaPlayer player, long newPositionMs)
        {
            if (!mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        for( PlayerEventListener l: mListeners)
                            l.onSeekCompleted(newPositionMs);
                    }
                }
            }
        }

        @Override
        public void onBufferUpdate(IMediaPlayer player, long bufferedTimeInMs)
        {
            if (!mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    // Buffer progress, seek results and video geometry from the inactive player
                    // are discarded, so a released player cannot update the caller's view.
                    if (player == mActivePlayer)
                    {
                        for( PlayerEventListener l: mListeners)
                            l.onBufferUpdate(bufferedTimeInMs);
                    }
                }
            }
        }

        @Override
        public void onBufferStateChanged(IMediaPlayer player, boolean isBuffering)
        {
            if (!mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        for( PlayerEventListener l: mListeners)
                            l.onBufferStateChanged(isBuffering);
                    }
                }
            }
        }

        @Override
        public void onVideoAreaChanged(IMediaPlayer player, int x, int y, int width, int height)
        {
            if( !mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        for( PlayerEventListener l: mListeners)
                            l.onVideoAreaChanged(x, y, width, height);
                    }
                }
            }
        }

        @Override
        public void onStateChanged(final IMediaPlayer player, final PlayerState fromState, final PlayerState toState)
        {
            // while the backup player is being started, its INITIALIZED and PREPARING states are hidden from listeners
            if (!mSwitchingPlayer && (!mIsBackupStart || ((toState != PlayerState.INITIALIZED) && (toState != PlayerState.PREPARING))))
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        // A backup that took over for media the caller had started is started once
                        // it is PREPARED.
                        if (mIsBackupStart && mStartInvoked && (toState == PlayerState.PREPARED))
                        {
                            PLog.d(TAG, "player prepared, auto start");
                            // Posted so that start is not called from inside the player's own
                            // state callback; the flags are checked again because stop or setMedia
                            // may clear them first.
                            mHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    synchronized(mLock)
                                    {
                                        if (mIsBackupStart && mStartInvoked)
                                        {
                                            try
                                            {
                                                mActivePlayer.start();
                                                // The queued next media is replayed only after
                                                // start, on the player that is now active.
                                                if (mNextMediaInfo != null)
                                                    mActivePlayer.setNextMedia((String)mNextMediaInfo[0], (Uri)mNextMediaInfo[1], (Long)mNextMediaInfo[2], (NamedParam[])mNextMediaInfo[3]);
                                            }
                                            catch (InvokeException e)
                                            {
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        
                        // Any state other than PREPARING or PREPARED ends the backup start-up
                        // phase; for example, once the backup reaches PLAYING, its later
                        // INITIALIZED events reach listeners again.
                        switch(toState)
                        {
                            case PREPARING:
                            case PREPARED:
                                break;
                            default:
                                mIsBackupStart = false;
                                break;
                        }
    
                        // ERROR without a prior onError from this player is passed on only as a
                        // state change, with no error callback and no switch.
                        if ((toState == PlayerState.ERROR) && (mErrorInfo != null))
                        {
                            // A switch is considered only if the player failed while preparing,
                            // prepared, playing, buffering or paused; failures from IDLE or
                            // INITIALIZED go straight to listeners.
                            switch(fromState)
                            {
                                case PREPARING:
                                case PREPARED:
                                case PLAYING:
                                case BUFFERING:
                                case PAUSED:
                                    // Only main-player failures can trigger a switch, and backup
                                    // failures are always reported.
                                    if (mActivePlayer == mMainPlayer)
                                    {
                                        if( mSwitchCallback.needSwitchPlayer(BackupedPlayer.this, fromState, (Integer)mErrorInfo[0], (String)mErrorInfo[1], mErrorInfo[2]))
                                        {
                                            switchToBackupPlayer();
                                            // Returning here hides both the error and the ERROR
                                            // state from listeners, and mState keeps its previous
                                            // value during the switch.
                                            return;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            
                            // mErrorInfo is not cleared after reporting, so a later ERROR without
                            // a new onError repeats these values.
                            for( PlayerEventListener l: mListeners)
                                l.onError((Integer)mErrorInfo[0], (String)mErrorInfo[1], mErrorInfo[2]);
                        }
                        
                        // Listeners get the wrapper's own previous state, not the player's
                        // fromState: after a switch from PLAYING, the backup's PREPARED is
                        // reported as PLAYING to PREPARED.
                        if (mState != toState)
                        {
                            PlayerState lastState = mState;
                            mState = toState;
                            for( PlayerEventListener l: mListeners)
                                l.onStateChanged(lastState, mState);
                        }
                    }
                }
            }
        }

        @Override
        public void onTrackChanged(IMediaPlayer player, TrackInfo fromTrack, TrackInfo toTrack)
        {
            if (!mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        for( PlayerEventListener l: mListeners)
                            l.onTrackChanged(fromTrack, toTrack);
                    }
                }
            }
        }
        
        @Override
        public void onEventOccured(IMediaPlayer player, String name, Object... parameter)
        {
            if (!mSwitchingPlayer)
            {
                synchronized(mLock)
                {
                    if (player == mActivePlayer)
                    {
                        // Custom events are forwarded under the same filtering as the others, next
                        // to the wrapper's own onBackupSwitch events sent from switchPlayer.
                        for( PlayerEventListener l: mListeners)
                            l.onEventOccured(name, parameter);
                    }
                }
            }
        }
    }
}
