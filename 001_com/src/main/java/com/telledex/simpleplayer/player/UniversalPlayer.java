/*
 * Wraps several candidate players behind one IMediaPlayer and forwards each call to whichever one
 * fits the current media best. initialize only stores parameters; the real delegate is picked in
 * setMedia through appointPlayerAdapter, which scores every registered PlayerHolder with
 * canPlayMedia, keeps the lowest score, and then replays the stored init parameters, texture-view
 * flag and display onto the chosen player. State comes from that delegate, or from mIsInitialized
 * while there is none. The delegate's events reach outside listeners through a single proxy
 * listener, and every public method synchronizes on one shared lock, which the caller may supply.
 */
package com.telledex.simpleplayer.player;

import android.net.Uri;
import android.view.SurfaceView;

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
import java.util.Map;

public class UniversalPlayer implements IMediaPlayer {
    private static final String TAG = "UniversalMediaPlayer";

    /**
     * Current delegate; null before the first setMedia or appointPlayerAdapter and again after
     * release.
     */
    private IMediaPlayer mPlayerAdapter;
    /**
     * Guards every field here and is also held while events are forwarded; when the constructor
     * gets null, the player itself is used.
     */
    private final Object mLock;
    /**
     * Listeners that receive the events MyEventListener forwards; addEventListener keeps out
     * duplicates by equals.
     */
    private final List<PlayerEventListener> mListeners;
    /**
     * Scanned in insertion order, so when two holders tie on score the one registered first wins.
     */
    private List<PlayerHolder> mCandidateAdapters;
    /**
     * Null until initialize and again after release; it is passed to a delegate only when one is
     * appointed, so updateInitParam changes reach only the next delegate chosen.
     */
    private Map<String, Object> mInitParamsMap;
    /**
     * Consulted by getState only while there is no delegate.
     */
    private boolean mIsInitialized;
    /**
     * Kept here so that a newly appointed delegate receives the same display as the one it
     * replaces.
     */
    private Display mDisplay;
    /**
     * Attached only to the current delegate and detached on every switch, so a replaced player's
     * events stop reaching listeners.
     */
    private final PlayerEventListener mProxyListener;
    /**
     * Built over this object, so controlCommand can reach command methods declared here such as
     * setDisplayOnTextureView.
     */
    private final CommandExecutor mCmdExecutor;

    /**
     * Replayed to each new delegate as the "setDisplayOnTextureView" command.
     */
    private boolean mDisplayOnTextureView;

    public UniversalPlayer(Object syncLock) {
        mLock = (syncLock == null ? this : syncLock);
        mListeners = new LinkedList<PlayerEventListener>();
        mCandidateAdapters = new LinkedList<PlayerHolder>();
        mIsInitialized = false;
        mProxyListener = new MyEventListener();
        mCmdExecutor = new CommandExecutor(this);

        mDisplayOnTextureView = false;
    }

    /**
     * No duplicate check; a holder added twice is scored twice, but the strict comparison in
     * getMostReliableAdapter means the choice is unchanged.
     */
    public void registerPlayerAdapter(PlayerHolder adapter) {
        synchronized (mLock) {
            mCandidateAdapters.add(adapter);
        }
    }

    /**
     * Removes only the first matching entry and leaves the current delegate untouched, even if it
     * came from this holder.
     */
    public void unregisterPlayerAdapter(PlayerHolder adapter) {
        synchronized (mLock) {
            mCandidateAdapters.remove(adapter);
        }
    }

    /**
     * appoint a specific IMediaPlayer implement to do the next task.
     * @param forceRecreate recreate player regardless of whether the old player can accept or not
     * @param mediaType media type declared
     * @param mediaUri media uri
     * @param extras media extras
     * @throws ArgumentException if not found player implement for current resource parameters
     */
    public void appointPlayerAdapter(boolean forceRecreate, String mediaType, Uri mediaUri, NamedParam... extras) throws ArgumentException, InternalException {
        // setMedia calls this while already holding mLock; Java monitors are reentrant, so this
        // does not deadlock.
        synchronized (mLock) {
            // get most suitable adapter:
            PLog.d(TAG, "appointPlayerAdapter(), forceRecreate: " + forceRecreate + ", mediaType: " + mediaType + ", mediaUri: " + mediaUri);
            // The holder may hand back the same instance that is already in use; the identity
            // check below then keeps it.
            IMediaPlayer newPlayer = getMostReliableAdapter(mediaType, mediaUri, extras);
            // no candidate, throw exception
            if (newPlayer == null) {
                throw new ArgumentException("can not play uri: " + mediaUri.toString());
            }
            PLog.d(TAG, "most reliable adapter got, player tag: " + newPlayer.getTag());
            // Example: the current delegate is returned again and forceRecreate is false, so
            // nothing is released or reinitialized. With forceRecreate true, that same instance is
            // released and then set up again.
            if (forceRecreate || newPlayer != mPlayerAdapter) {
                PLog.d(TAG, "change adapter!");
                if (mPlayerAdapter != null) {
                    // Teardown order is release, then detach the display, then remove the proxy;
                    // events fired while releasing can still be forwarded.
                    mPlayerAdapter.release();
                    try {
                        // Players that cannot take a display throw UnsupportedException, which is
                        // ignored so the switch can go on.
                        mPlayerAdapter.setDisplay(null);
                    } catch (UnsupportedException e) {
                    }
                    mPlayerAdapter.removeEventListener(mProxyListener);
                    PLog.d(TAG, "old adapter released, player tag: " + mPlayerAdapter.getTag());
                    mPlayerAdapter = null;
                }

                mPlayerAdapter = newPlayer;
                // The proxy is attached before initialize, so any state change initialize reports
                // already reaches listeners.
                mPlayerAdapter.addEventListener(mProxyListener);
                //it must be initialized to control(set parameters and set Display and other)
                try {
                    // A StateException here is ignored, so a delegate that rejects initialize in
                    // its current state is still used.
                    mPlayerAdapter.initialize(NamedParam.mapToParams(mInitParamsMap));
                } catch (StateException e) {
                }

                try {
                    // Delegates that do not understand this command may throw InvokeException;
                    // that is ignored.
                    mPlayerAdapter.controlCommand("setDisplayOnTextureView", mDisplayOnTextureView);
                } catch (InvokeException ignore) {
                }

                try {
                    // mDisplay may still be null here if no window or display has been set yet.
                    mPlayerAdapter.setDisplay(mDisplay);
                } catch (UnsupportedException e) {
                }
                PLog.d(TAG, "new adapter initialized");
            } else {
                // do nothing
                PLog.d(TAG, "adapter already in use");
            }
        }
    }

    /**
     * Rejected only in IDLE, that is, before initialize with no delegate present. Null names and
     * values are refused so the map never holds them.
     */
    public void updateInitParam(String paramName, Object paramValue) throws StateException, ArgumentException {
        synchronized (mLock) {
            assertNotIdle();
            if (paramName == null || paramValue == null)
                throw new ArgumentException("name or value is null");
            mInitParamsMap.put(paramName, paramValue);
        }
    }

    /**
     * Returns null both before initialize and for names never stored.
     */
    public Object getInitParam(String paramName) {
        synchronized (mLock) {
            Object ret;
            if (mInitParamsMap == null) {
                ret = null;
            } else {
                ret = mInitParamsMap.get(paramName);
            }
            return ret;
        }
    }

    @Override
    public void addEventListener(PlayerEventListener l) {
        synchronized (mLock) {
            if (!mListeners.contains(l))
                mListeners.add(l);
        }
    }

    @Override
    public void removeEventListener(PlayerEventListener l) {
        synchronized (mLock) {
            mListeners.remove(l);
        }
    }

    /**
     * The exception is created inside this method, so frame 0 of its stack trace is assertState
     * and frame 1 is the method that called it; that name is used only for the log. If it cannot
     * be read, the name stays "unknow".
     */
    private void assertState(PlayerState... legalStates) throws StateException {
        PlayerState currState = getState();
        if (currState.isOneOf(legalStates)) {
            return;
        }
        StateException ise = new StateException(currState, legalStates);
        String caller = "unknow";
        try {
            caller = ise.getStackTrace()[1].getMethodName();
        } catch (Exception e){}
        PLog.e(TAG, "state illegal in "+ caller +"(), "+ ise.getMessage());
        throw ise;
    }

    /**
     * Only IDLE is rejected. Once initialized but with no delegate, the state reads INITIALIZED
     * and passes, so the forwarding methods also call assertHasAdapter.
     */
    private void assertNotIdle() throws StateException {
        PlayerState state = getState();
        switch (state) {
            case IDLE:
                throw new StateException(PlayerState.IDLE);
            default:
                break;
        }
    }

    private void assertHasAdapter() throws StateException {
        if (mPlayerAdapter == null) {
            // The exception carries the current state, which here can only come from
            // mIsInitialized.
            throw new StateException(getState());
        }

    }

    @Override
    public void initialize(NamedParam... parameters) throws StateException, ArgumentException {
        // The real player adapter is initialized once it has been determined.
        synchronized (mLock) {
            // Legal only while IDLE; if a delegate exists, its own state decides this.
            assertState(PlayerState.IDLE);
            mInitParamsMap = NamedParam.paramsToMap(parameters);
            mIsInitialized = true;
        }
    }

    /**
     * Allowed in any state. It drops the delegate and parameters so getState returns IDLE, but
     * keeps listeners, candidates, the display and the texture-view flag for a later initialize.
     */
    @Override
    public void release() {
        synchronized (mLock) {
            if (mPlayerAdapter != null) {
                mPlayerAdapter.release();
                try {
                    mPlayerAdapter.setDisplay(null);// swap display to null
                } catch (InvokeException e) {
                    e.printStackTrace();
                }
                mPlayerAdapter.removeEventListener(mProxyListener);
                mPlayerAdapter = null;
            }
            // After this, initialize must be called again before setMedia will pass its state
            // check.
            mInitParamsMap = null;
            mIsInitialized = false;
        }
    }

    @Override
    public void reset() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            assertNotIdle();
            assertHasAdapter();
            // The delegate stays appointed after reset; only a later setMedia may replace it.
            mPlayerAdapter.reset();
        }
    }

    @Override
    public void setMedia(String mediaType, Uri mediaUri, long startTime, NamedParam... extras) throws StateException, ArgumentException, InternalException {
        synchronized (mLock) {
            // Example: right after initialize there is no delegate, so the state reads
            // INITIALIZED. appointPlayerAdapter then picks and sets up a player, and the media is
            // handed to that player.
            assertState(PlayerState.INITIALIZED, PlayerState.END, PlayerState.PREPARED);
            appointPlayerAdapter(false, mediaType, mediaUri, extras);
            mPlayerAdapter.setMedia(mediaType, mediaUri, startTime, extras);
        }
    }

    @Override
    public void setNextMedia(String mediaType, Uri mediaUri, long startTime, NamedParam... extras) throws StateException, ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            assertNotIdle();
            assertHasAdapter();
            // No new delegate is chosen here, so the next media must be playable by the player
            // already in use.
            mPlayerAdapter.setNextMedia(mediaType, mediaUri, startTime, extras);
        }
    }

    @Override
    public void start() throws StateException, InternalException {
        synchronized (mLock) {
            // start, stop, pause, resume, seekTo and selectTrack all follow one pattern: reject
            // IDLE, require a delegate, then forward the call.
            assertNotIdle();
            assertHasAdapter();
            mPlayerAdapter.start();
        }
    }

    @Override
    public void stop() throws StateException, InternalException {
        synchronized (mLock) {
            assertNotIdle();
            assertHasAdapter();
            mPlayerAdapter.stop();
        }
    }

    @Override
    public void pause() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            assertNotIdle();
            assertHasAdapter();
            mPlayerAdapter.pause();
        }
    }

    @Override
    public void resume() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            assertNotIdle();
            assertHasAdapter();
            mPlayerAdapter.resume();
        }
    }

    @Override
    public void seekTo(long position) throws StateException, UnsupportedException, ArgumentException, InternalException {
        synchronized (mLock) {
            assertNotIdle();
            assertHasAdapter();
            mPlayerAdapter.seekTo(position);
        }
    }

    @Override
    public void setWindow(SurfaceView surfaceView) throws UnsupportedException,ArgumentException, InternalException {
        synchronized (mLock) {
            // No state check: the display is stored even before any delegate exists and is applied
            // when one is appointed.
            mDisplay = DisplayUtils.surfaceViewToDisplay(surfaceView);
            if (mPlayerAdapter != null) {
                mPlayerAdapter.setDisplay(mDisplay);
            }
        }
    }

    @Override
    public void setDisplay(Object display) throws ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            // null is accepted to detach the display; any other non-Display object is rejected
            // before mDisplay changes.
            if (display == null || display instanceof Display) {
                mDisplay = (Display) display;
            } else {
                throw new ArgumentException("param must be Display interface");
            }

            if (mPlayerAdapter != null) {
                mPlayerAdapter.setDisplay(mDisplay);
            }
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) throws ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            // Without a delegate the volume is silently dropped; it is not remembered for later
            // players.
            if (mPlayerAdapter != null) {
                mPlayerAdapter.setVolume(leftVolume, rightVolume);
            }
        }
    }

    @Override
    public void selectTrack(TrackInfo track) throws StateException, ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            assertNotIdle();
            assertHasAdapter();
            mPlayerAdapter.selectTrack(track);
        }
    }

    /**
     * Reachable through controlCommand; the flag is stored first so future delegates get it even
     * when no delegate exists now.
     */
    @CommandExecutor.Command
    public void setDisplayOnTextureView(boolean enable) throws StateException, ArgumentException, UnsupportedException, InternalException {
        synchronized (mLock) {
            mDisplayOnTextureView = enable;
            if (mPlayerAdapter != null) {
                mPlayerAdapter.controlCommand("setDisplayOnTextureView", mDisplayOnTextureView);
            }
        }
    }

    @Override
    public Object controlCommand(String command, Object... parameters) throws StateException, ArgumentException, UnsupportedException, InternalException {
        Object ret;
        synchronized (mLock) {
            PLog.d(TAG, "controlCommand(), command: "+ command + ", parameters: ...");
            try {
                // Commands declared on this class run here first; a bad argument surfaces as
                // IllegalArgumentException and is turned into ArgumentException.
                ret = mCmdExecutor.invoke(command, parameters);
            } catch (IllegalArgumentException e) {
                throw new ArgumentException(e);
            } catch (CommandExecutor.InvocationException e) {
                // The executor could not run the command on this object, so it is sent to the
                // delegate, which requires a non-IDLE state and a delegate.
                PLog.e(TAG, e.getMessage());
                assertNotIdle();
                assertHasAdapter();
                ret = mPlayerAdapter.controlCommand(command, parameters);
            } catch (InvocationTargetException e) {
                // The command method itself threw; listed exception types are rethrown unchanged,
                // and any other cause, including exception types not checked here, is wrapped in
                // InternalException.
                Throwable cause = e.getTargetException();
                if (cause instanceof StateException) {
                    throw (StateException) cause;
                } else if (cause instanceof ArgumentException) {
                    throw (ArgumentException) cause;
                } else if (cause instanceof InternalException) {
                    throw (InternalException) cause;
                } else {
                    throw new InternalException(cause);
                }
            }
        }
        return ret;
    }

    @Override
    public long getDuration() {
        synchronized (mLock) {
            // The getters below return 0, null or false when no delegate is appointed, instead of
            // failing.
            return (mPlayerAdapter != null ? mPlayerAdapter.getDuration() : 0);
        }
    }

    @Override
    public long getCurrentTime() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getCurrentTime() : 0);
        }
    }

    @Override
    public PlayerState getState() {
        synchronized (mLock) {
            // Example: after initialize but before setMedia this yields INITIALIZED; after release
            // it yields IDLE.
            return (mPlayerAdapter != null ? mPlayerAdapter.getState() : (mIsInitialized ? PlayerState.INITIALIZED : PlayerState.IDLE));
        }
    }

    @Override
    public long getBufferedTime() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getBufferedTime() : 0);
        }
    }

    @Override
    public String getMediaType() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getMediaType() : null);
        }
    }

    @Override
    public Uri getMediaUri() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getMediaUri() : null);
        }
    }

    @Override
    public Object getMediaExtra() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getMediaExtra() : null);
        }
    }

    @Override
    public TrackInfo[] getTrackInfo(TrackInfo.TrackType type) {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getTrackInfo(type) : null);
        }
    }

    @Override
    public TrackInfo getSelectedTrack(TrackInfo.TrackType type) {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getSelectedTrack(type) : null);
        }
    }

    @Override
    public String getTag() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.getTag() : null);
        }
    }

    @Override
    public boolean isLive() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.isLive() : false);
        }
    }

    @Override
    public boolean canSeek() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.canSeek() : false);
        }
    }

    @Override
    public boolean isBuffering() {
        synchronized (mLock) {
            return (mPlayerAdapter != null ? mPlayerAdapter.isBuffering() : false);
        }
    }

    /**
     * Supplies a candidate player. A lower canPlayMedia result means a better fit, and getPlayer
     * is called only on the winning holder.
     */
    public interface PlayerHolder {
        IMediaPlayer getPlayer();

        int canPlayMedia(String mediaMineType, Uri mediaUri, NamedParam... parameters);
    }

    @Override
    public int canPlayMedia(String mediaMineType, Uri mediaUri, NamedParam... parameters) {
        synchronized (mLock) {
            // Returns the best (lowest) score among all candidates, or Integer.MAX_VALUE when none
            // are registered.
            int p = Integer.MAX_VALUE;
            for (PlayerHolder adapter : mCandidateAdapters) {
                int i = adapter.canPlayMedia(mediaMineType, mediaUri, parameters);
                if (i < p) {
                    p = i;
                }
            }
            return p;
        }
    }

    private IMediaPlayer getMostReliableAdapter(String mediaMineType, Uri mediaUri, NamedParam... parameters) {
        // a lower value from canPlayMedia() means a better fit
        PlayerHolder finalAdapter = null;
        // Starting at Integer.MAX_VALUE with a strict less-than means a holder scoring MAX_VALUE
        // is never chosen, and an empty list returns null. Example: scores 5, 2, 2 pick the second
        // holder.
        int fitness = Integer.MAX_VALUE;
        for (PlayerHolder adapter : mCandidateAdapters) {
            int f = adapter.canPlayMedia(mediaMineType, mediaUri, parameters);
            if (f < fitness) {
                fitness = f;
                finalAdapter = adapter;
            }
        }

        return finalAdapter == null ? null : finalAdapter.getPlayer();
    }

    /**
     * Forwards each delegate callback to every listener while holding mLock. Because the list is
     * iterated directly, a listener must not add or remove listeners from within a callback.
     */
    private class MyEventListener implements PlayerEventListener {

        @Override
        public void onError(int what, String msg, Object extra) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onError(what, msg, extra);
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

        @Override
        public void onSeekCompleted(long pos) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onSeekCompleted(pos);
                }
            }
        }

        @Override
        public void onBufferUpdate(long time) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onBufferUpdate(time);
                }
            }
        }

        @Override
        public void onBufferStateChanged(boolean isBuffering) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onBufferStateChanged(isBuffering);
                }
            }
        }

        @Override
        public void onVideoAreaChanged(int x, int y, int width, int height) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onVideoAreaChanged(x, y, width, height);
                }
            }
        }

        @Override
        public void onStateChanged(PlayerState fromState, PlayerState toState) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onStateChanged(fromState, toState);
                }
            }
        }

        @Override
        public void onTrackChanged(TrackInfo fromTrack, TrackInfo toTrack) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onTrackChanged(fromTrack, toTrack);
                }
            }
        }

        @Override
        public void onEventOccured(String event, Object... params) {
            synchronized (mLock) {
                for (PlayerEventListener l : mListeners) {
                    l.onEventOccured(event, params);
                }
            }
        }

    }
}
