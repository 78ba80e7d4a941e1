/*
 * Turns left and right seek requests into seeks on a SimplePlayer. A single press takes one step,
 * while a held key starts a runnable on the given Looper that seeks every 100 ms with a step
 * growing with media length and hold time. A registered PlayerListener stops the repetition when
 * the player enters a state other than BUFFERING or PLAYING, or when seekTo, pause, resume, stop
 * or release starts. mState holds the direction and doubles as the sign of each step; mStartTime,
 * mDuration and mRefreshTime belong to the current continuous seek.
 */
package com.telledex.superplayer.video;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telledex.simpleplayer.LiveEvent;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.PlayerListener;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.TrackData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.util.InvokeMonitor;

public class SeekHelper {

    private static final int SEEK_DELAY = 3000;

    /**
     * Directions are -1 and 1 so the runnable can multiply the step by mState; 0 means no
     * continuous seek is running.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LEFT = -1;
    private static final int STATE_RIGHT = 1;

    // Step grows with the media duration and with how long the seek key has been held
    private static long calculateSeekStep(long duration, long passedTime) {
        // Media of at most one minute always moves 1.5 s; up to 50 minutes it moves 10 s, 20 s or
        // 30 s as the hold passes 2 s and 4 s; longer media moves duration/200 for the first 2 s
        // and duration/100 after, e.g. a 100-minute file (6 000 000 ms) moves 30 s, then 60 s.
        if (duration <= 1 * 60 * 1000l) {
            return 1500l;
        } else if (duration <= 50 * 60 * 1000l) {
            if (passedTime <= 2000) {
                return 10 * 1000l;
            } else if (passedTime <= 4000) {
                return 20 * 1000l;
            } else {
                return 30 * 1000l;
            }
        } else {
            if (passedTime <= 2000) {
                return duration / 200;
            } else if (passedTime <= 4000) {
                return duration / 100;
            } else {
                return duration / 100;
            }
        }
    }

    private SimplePlayer mPlayer;
    private int mState;
    /**
     * Uptime in milliseconds when the current direction began; its distance to now picks the step
     * size.
     */
    private long mStartTime;
    /**
     * Captured once per continuous seek, so every step and the range check use the same length.
     */
    private long mDuration;
    /**
     * Uptime of the caller's last refresh, or -1 when the caller asked for no timeout.
     */
    private long mRefreshTime;
    private long mUIPosition;
    private Handler mhandler;

    public SeekHelper(SimplePlayer player, Looper looper) {
        mPlayer = player;
        mPlayer.addListener(new PlayerListener() {

            @Override
            public void onRetryDefinition(PlayerState state, int definition) {
            }

            @Override
            public void onPreviewEnd() {
            }

            @Override
            public void onError(int what, String msg, Object extra) {
            }

            @Override
            public void onDefinitionsPrepared() {
            }

            @Override
            public void onDefinitionChanged(int fromDefinition, int toDefinition) {
            }

            @Override
            public void onDefinitionChangeFailed(int fromDefinition, int toDefinition, String reason) {
            }

            @Override
            public void onBufferUpdate(long bufferedTimeInMs) {
            }

            @Override
            public void onBufferTimeout() {
            }

            @Override
            public void onBufferStucked(String reason) {
            }

            @Override
            public void onBufferStateChanged(boolean isBuffering) {
            }

            @Override
            public void onBackupSwitch(String type, String fromPlayerTag, String toPlayerTag) {
            }

            @Override
            public void onAudioByPass(boolean enable) {
            }

            @Override
            public void onADPlaying() {
            }

            @Override
            public void onUserChoosed(String reason, UserInfo fromUser, UserInfo toUser, Object extra) {
            }

            @Override
            public void onMediaPlayed() {
            }

            @Override
            public void onLiveStoped() {
            }

            @Override
            public void onMediaServerKilled() {
            }

            @Override
            public void onPlayNextMedia(MediaData previousMedia) {
            }

            @Override
            public void onAudioTrackChanged(TrackData fromTrack, TrackData toTrack) {
            }

            @Override
            public void onShowSubtitle(String langString) {
            }

            @Override
            public void onSubtitleTrackChanged(TrackData fromTrack, TrackData toTrack) {
            }

            @Override
            public void onScreenStillQuit(int duration, boolean isQuitByself, String pixelDesc) {
            }

            @Override
            public void onStartTimeout() {
            }

            @Override
            public void onAudioTrackChangeFailed(TrackData fromTrack, TrackData toTrack, String reason) {
            }

            @Override
            public void onVideoAreaChanged(int x, int y, int width, int height) {
            }

            @Override
            public void onTryAndSee(int previewMode, int previewType, int previewTime, int tipType) {
            }

            @Override
            public void onSeekCompleted(long position) {
            }

            @Override
            public void onSubtitleTrackChangeFailed(TrackData fromTrack, TrackData toTrack, String reason) {
            }

            @Override
            public void onLiveEpisodeMessage(LiveEvent liveEvent) {
            }

            @Override
            public void onVideoChannelChanged(String fromKey, String toKey, Uri fromUri, Uri toUri) {
            }

            @Override
            public void onVideoChannelChangeFailed(String fromKey, String toKey, Uri fromUri, Uri toUri,
                    String reason) {
            }

            @Override
            public void onStateChanged(PlayerState fromState, PlayerState toState) {
                // BUFFERING and PLAYING keep a continuous seek alive; any other target state
                // cancels it, leaving the last issued seek as it is.
                switch (toState) {
                case BUFFERING:
                case PLAYING:
                    break;
                default:
                    seekContinueCancel();
                }
            }

            // Invoked by InvokeMonitor when the named player method starts
            @InvokeMonitor.InvokeObserver.TargetMethod("seekTo")
            @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
            public void startSeekTo(long pos) {
                // This also fires for calls made through this class's seekTo, so a direct jump
                // ends any held seek.
                seekContinueCancel();
            }

            @InvokeMonitor.InvokeObserver.TargetMethod("pause")
            @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
            public void startPause(boolean pauseLoad) {
                seekContinueCancel();
            }

            @InvokeMonitor.InvokeObserver.TargetMethod("resume")
            @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
            public void startResume() {
                seekContinueCancel();
            }

            @InvokeMonitor.InvokeObserver.TargetMethod("stop")
            @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
            public void startStop() {
                seekContinueCancel();
            }

            @InvokeMonitor.InvokeObserver.TargetMethod("release")
            @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
            public void startRelease() {
                seekContinueCancel();
            }

        });
        mhandler = new Handler(looper);
        mState = STATE_IDLE;
    }

    public boolean seekLeftSingle() {
        // Uses a hold time of 0, so the step is the smallest for the current duration, e.g. 10 s
        // for a 30-minute file, negated to move backwards.
        return mPlayer.seek(-1 * calculateSeekStep(mPlayer.getDuration(), 0), -1);
    }

    public boolean seekRightSingle() {
        return mPlayer.seek(calculateSeekStep(mPlayer.getDuration(), 0), -1);
    }

    public boolean seekLeftContinue(boolean seeking) {
        // Each call with seeking true restamps the refresh time, and the runnable stops once more
        // than 500 ms pass without one; with seeking false the value is -1, and only range, a
        // refused seek or a cancel stop it.
        mRefreshTime = seeking ? SystemClock.uptimeMillis() : -1;
        // Only a change of direction restarts the timing, so repeated calls in the same direction
        // just refresh and the step keeps growing; switching from right to left begins again at
        // the smallest step.
        if (mState != STATE_LEFT) {
            mState = STATE_LEFT;
            mStartTime = SystemClock.uptimeMillis();
            mDuration = mPlayer.getDuration();
            // The first step runs at once on the caller's thread; later steps run on the handler's
            // looper.
            mContinueSeekRunnable.run();
        }
        return true;
    }

    public boolean seekRightContinue(boolean seeking) {
        // Same as seekLeftContinue with a positive direction.
        mRefreshTime = seeking ? SystemClock.uptimeMillis() : -1;
        if (mState != STATE_RIGHT) {
            mState = STATE_RIGHT;
            mStartTime = SystemClock.uptimeMillis();
            mDuration = mPlayer.getDuration();
            mContinueSeekRunnable.run();
        }
        return true;
    }

    public boolean seekContinueEnd() {
        seekContinueCancel();
        // Returns whatever seekActive reports after the repetition has been stopped.
        return mPlayer.seekActive();
    }

    // Repeats a seek step every 100 ms in the current direction until stopped or out of range
    private Runnable mContinueSeekRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing pending posts first keeps a direct run from leaving a second copy
            // scheduled.
            mhandler.removeCallbacks(this);
            if (mState != STATE_IDLE) {
                long now = SystemClock.uptimeMillis();
                // Example: right on a 30-minute file held for 3 s gives 1 × 20 000 ms, passed with
                // the 3000 ms SEEK_DELAY.
                boolean seekSucc = mPlayer.seek(
                        mState
                                * calculateSeekStep(mDuration,
                                        now - mStartTime), SEEK_DELAY);
                if (seekSucc) {
                    // A refresh older than 500 ms means the caller stopped repeating, so the seek
                    // is ended.
                    if (mRefreshTime > 0 && now - mRefreshTime > 500) {
                        seekContinueEnd();
                    } else {
                        long curPosition = mPlayer.getSeekedCurPosition();
                        // Repetition continues only while the seeked position lies strictly
                        // between 0 and mDuration; reaching either end finishes through
                        // seekContinueEnd.
                        if (curPosition > 0 && curPosition < mDuration) {
                            mhandler.postDelayed(this, 100);
                        } else {
                            seekContinueEnd();
                        }
                    }
                } else {
                    // A refused seek just stops the repetition, without the seekActive call that
                    // seekContinueEnd makes.
                    mState = STATE_IDLE;
                }
            }
        }
    };

    /**
     * Both steps are needed: the idle state makes a running step stop rescheduling, and
     * removeCallbacks drops a run that is already queued.
     */
    private void seekContinueCancel() {
        mState = STATE_IDLE;
        mhandler.removeCallbacks(mContinueSeekRunnable);
    }

    public boolean seekTo(long msec) {
        return mPlayer.seekTo(msec);
    }

    public boolean seekToDelay(long msec) {
        // Hands the player the same 3000 ms delay that the continuous steps use.
        return mPlayer.seekToDelay(msec, SEEK_DELAY);
    }

}
