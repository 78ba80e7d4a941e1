/*
 * Callback interface a player uses to report events to its owner: state changes, errors, seeks,
 * buffering, definition, audio, subtitle and channel switches, and live-episode messages. It
 * extends InvokeMonitor.InvokeObserver, so an implementation must also supply that interface's
 * methods.
 */
package com.telledex.simpleplayer;

import android.net.Uri;

import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.util.InvokeMonitor;

public interface PlayerListener extends InvokeMonitor.InvokeObserver {

    void onMediaPlayed();

    void onScreenStillQuit(int navControlWindowCode, boolean isSameMedia, String reason);

    void onADPlaying();

    void onBackupSwitch(String fromType, String toType, String errorCode);

    void onPlayNextMedia(MediaData nextMedia);

    void onPreviewEnd();

    void onSeekCompleted(long timePos);

    void onMediaServerKilled();

    void onRetryDefinition(PlayerState state, int originDefinition);

    void onStartTimeout();

    void onBufferTimeout();

    /**
     * Definitions are passed as plain ints, and the failure variant adds a reason string alongside
     * the same old and new values.
     */
    void onDefinitionChanged(int oldDefinition, int newDefinition);

    void onDefinitionChangeFailed(int oldDefinition, int newDefinition, String reason);

    void onDefinitionsPrepared();

    void onVideoAreaChanged(int width, int height, int videoWidth, int videoHeight);

    void onUserChoosed(String type, UserInfo oldUser, UserInfo newUser, Object extra);

    void onBufferUpdate(long position);

    void onBufferStucked(String scene);

    void onBufferStateChanged(boolean isBuffering);

    void onAudioByPass(boolean isBypassed);

    void onStateChanged(PlayerState oldState, PlayerState newState);

    void onError(int what, String errormsg, Object detail);

    void onLiveEpisodeMessage(LiveEvent event);

    void onLiveStoped();

    void onShowSubtitle(String message);

    /**
     * Channel changes carry both the channel ids and the Uris for the old and new channel, and the
     * failure variant adds a reason.
     */
    void onVideoChannelChanged(String oldChannelId, String newChannelId, Uri oldUri, Uri newUri);

    void onVideoChannelChangeFailed(String oldChannelId, String newChannelId, Uri oldUri, Uri newUri, String reason);

    /**
     * Track callbacks pass TrackData, whose toString gives id|desc for logging.
     */
    void onAudioTrackChanged(TrackData oldTrack, TrackData newTrack);

    void onAudioTrackChangeFailed(TrackData oldTrack, TrackData newTrack, String reason);

    void onSubtitleTrackChanged(TrackData oldTrack, TrackData newTrack);

    void onSubtitleTrackChangeFailed(TrackData oldTrack, TrackData newTrack, String reason);

    void onTryAndSee(int timePos, int timeStart, int timeEnd, int timeTotal);
}
