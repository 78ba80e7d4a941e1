package com.landerel.dlna;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.mediarenderer.AVTransportListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.DlnaMediaModel;
import com.iqiyi.android.dlna.sdk.mediarenderer.StandardDLNAListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.landerel.qimo.QimoHelper;

/**
 * Keeps at most one media model per type. Play only acts on the model matching mCurMediaInfoType.
 * The player is driven through the host's IDLNAController, by command name; the state it reports
 * goes back to the renderer's AVTransport.
 */
public class StandardDLNAListenerImpl implements StandardDLNAListener , AVTransportListener {
    public static String TAG = "StandardDLNAListenerImpl";
    public static final int CUR_MEDIA_TYPE_MUSIC = 1;
    public static final int CUR_MEDIA_TYPE_VIDEO = 2;
    public static final int CUR_MEDIA_TYPE_PICTURE = 3;

    /**
     * Handed in by the plugin entry; shared by every instance.
     */
    private static IDLNAController sDLNAController;
    private DlnaMediaModel mMusicMediaInfo;
    private DlnaMediaModel mVideoMediaInfo;
    private DlnaMediaModel mImageMediaInfo;

    /**
     * -1 means no media has been set yet. The previous type is compared with the current one to
     * decide whether the player must exit before the next start.
     */
    private int mCurMediaInfoType = -1;
    private int mPreMediaInfoType = -1;
    /**
     * Set to true by SetAVTransportURI and by the delayed exit after Stop. The first Play then
     * launches a player, and later Plays only resume it. Stop is ignored while this is true.
     */
    private boolean mIsNewMedia = true;

    private volatile boolean mIgnoreStop = false;
    private static final int WHAT_STOP_PLAYER = 0x00;
    private static final long DELAY_EXIT_TIME = 1000;
    // 主动执行的ACTION_STOP命令，执行完后需要延迟DELAY_ACTIVE_STOP_TIME再恢复
    private static final int ACTIVE_STOP_COMMAND = 0x01;
    private static final long DELAY_ACTIVE_STOP_TIME = 1000;
    private boolean needExitPlayerWhenStart = false; // 用于确定是否需要在Play前exit一下play

    public static void setDLNAController(IDLNAController controller) {
        sDLNAController = controller;
    }

    /**
     * Null when no controller is set or the command failed.
     */
    private static Object command(String cmd, Object... params) {
        IDLNAController controller = sDLNAController;
        return controller == null ? null : controller.controlCommand(cmd, params);
    }

    private static DLNAMedia toDLNAMedia(DlnaMediaModel model) {
        DLNAMedia media = new DLNAMedia();
        media.setUri(model.getUrl());
        media.setTitle(model.getTitle());
        media.setArtist(model.getArtist());
        media.setAlbum(model.getAlbum());
        media.setAlbumiconuri(model.getAlbumUri());
        return media;
    }

    /**
     * The state strings are UPnP AVTransport TransportState values. Nothing is reported when no
     * renderer exists.
     */
    private static void setPlayingState(String state) {
        MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
        if (render != null) {
            render.getAVTransport().setPlayingState(state, null, 0, null, null);
        }
    }

    private void clearState() {
        mMusicMediaInfo = null;
        mVideoMediaInfo = null;
        mImageMediaInfo = null;
    }

    /**
     * Bound to the main Looper, so this object may be created on any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case WHAT_STOP_PLAYER:
                    Log.d(TAG, "delay exit player");
                    exitPlayer();
                    // The player is already gone, so the next Play need not exit it again and
                    // must launch a new one.
                    needExitPlayerWhenStart = false;
                    mIsNewMedia = true;
                    break;

                case ACTIVE_STOP_COMMAND:
                    // Ends the window in which Stop commands are ignored.
                    mIgnoreStop = false;
                    break;

                default:
                    break;
            }
        };
    };

    private void startPlayMusic(DlnaMediaModel mediaInfo) {

        Log.e(TAG, "startPlayMusic");
        if (!mIsNewMedia) {

            command("resume");

        } else {

            command("launchAudioPlayer", toDLNAMedia(mediaInfo));
            mIsNewMedia = false;
        }
    }

    private void startPlayVideo(DlnaMediaModel mediaInfo) {
        Log.e(TAG, "startPlayVideo");
        if (!mIsNewMedia) {
            command("resume");
        } else {
            launchVideoPlayer(mediaInfo);
            mIsNewMedia = false;
        }
    }

    private void startPlayPicture(DlnaMediaModel mediaInfo) {
        Log.e(TAG, "startPlayPicture");
        if (!mIsNewMedia) {
            command("resume");
        } else {
            command("launchImagePlayer", toDLNAMedia(mediaInfo));
            mIsNewMedia = false;
        }
    }

    /**
     * The exit is deferred by 1000 ms. A Play arriving within that time removes the message, so
     * the player survives a Stop that is followed by new media.
     */
    private void stop() {
        Log.e(TAG, "stop");
        needExitPlayerWhenStart = true;
        handler.sendEmptyMessageDelayed(WHAT_STOP_PLAYER, DELAY_EXIT_TIME);
    }

    @Override
    public void Play(int instanceID, String speed) {
        if (mMusicMediaInfo != null || mVideoMediaInfo != null || mImageMediaInfo != null) {
            // Cancels any pending delayed exit. The player is exited immediately only when a Stop
            // was pending and the media type changed. For the same type, the running player is
            // reused.
            handler.removeMessages(WHAT_STOP_PLAYER);

            //当且仅当前一种类型和后一种类型不相同的时候，才退出play
            if (mPreMediaInfoType != mCurMediaInfoType && needExitPlayerWhenStart) {
                Log.d(TAG, "exit player for pre");
                exitPlayer();
            }
            needExitPlayerWhenStart = false;
            mPreMediaInfoType = mCurMediaInfoType;
        }
        Log.i(TAG, "Play");
        // With type -1, or with the current type's model null (e.g. after a rejected URI), nothing
        // is played.
        switch (mCurMediaInfoType) {
            case CUR_MEDIA_TYPE_MUSIC:
                if (mMusicMediaInfo != null) {
                    startPlayMusic(mMusicMediaInfo);
                }
                break;

            case CUR_MEDIA_TYPE_VIDEO:
                if (mVideoMediaInfo != null) {
                    startPlayVideo(mVideoMediaInfo);
                }
                break;

            case CUR_MEDIA_TYPE_PICTURE:
                if (mImageMediaInfo != null) {
                    startPlayPicture(mImageMediaInfo);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void Pause(int instanceID) {
        Log.i(TAG, "Pause {instanceId: " + instanceID + "}");
        command("pause");
    }

    @Override
    public void Next(int instanceID) {
    }

    @Override
    public void Previous(int instanceID) {
    }

    @Override
    public void Stop(int instanceID) {
        Log.i(TAG, "Stop {instanceID: " + instanceID + "}");

        // Stop is ignored until a player has been launched for the current media, and during the
        // short window opened in SetAVTransportURI.
        if (!mIsNewMedia && !mIgnoreStop) {
            stop();
        }
    }

    @Override
    public void Seek(int instanceID, int seekMode, String time) {
        Log.i(TAG, "Seek {instance: " + instanceID + ", time: " + time + "}");

        try {
            // An unparseable time is caught here and the seek is dropped.
            int seekPos = DlnaUtils.parseSeekTime(time);
            Log.i(TAG, "SeekTo position [" + seekPos + "]");
            command("onVideoPlayerSeek", seekPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean GetMute(int instanceID, String channel) {
        Log.i(TAG, "GetMute");
        return Boolean.TRUE.equals(command("GetMute"));
    }

    @Override
    public void SetMute(int instanceID, String channel, boolean desireMute) {
        Log.i(TAG, "SetMute");
        Log.d(TAG, "ignore DLNA Mute/Unmute command temporarily");
    }

    @Override
    public int GetVolume(int instanceID, String channel) {
        Log.i(TAG, "GetVolume");
        Object volume = command("GetVolume");
        return volume instanceof Integer ? (Integer) volume : 0;
    }

    @Override
    public void SetVolume(int instanceID, String channel, int desireVolume) {
        Log.i(TAG, "SetVolume");
        // The host applies the volume only on a dongle and drops values of 101 or more.
        command("SetVolume", desireVolume);
    }


    @Override
    public void SetPlayMode(int instanceId, String modeName) {
        Log.i(TAG, "SetPlayMode");
    }

    @Override
    public void SetAVTransportURI(int instanceID, String currentURI, DlnaMediaModel currentURIMetaData) {

        Log.i(TAG, "SetAVTransportURI {instanceID: " + instanceID + ", uri: " + currentURI + "}");

        // State is reset before validation. A null metadata or a bad URI still clears every model,
        // so a later Play does nothing.
        mIsNewMedia = true;
        clearState();

        if (currentURIMetaData == null) {
            Log.e(TAG, "meteData = null!!!");
        } else {
            Log.i(TAG, "mediainfo.objectclass = " + currentURIMetaData.getObjectClass());

            if (currentURI == null || currentURI.length() < 2) {
                Log.e(TAG, "url = " + currentURI + ", it's invalid...");
                return;
            }

            // The previous type is recorded only for input that passed validation.
            mPreMediaInfoType = mCurMediaInfoType;

            // 1 photo
            if (DlnaUtils.isImageItem(currentURI)) {
                if (DlnaUtils.isImageItem(currentURIMetaData) == true) {
                    mImageMediaInfo = currentURIMetaData;
                } else {
                    mImageMediaInfo = new DlnaMediaModel();
                    mImageMediaInfo.setUrl(currentURI);
                }
                mCurMediaInfoType = CUR_MEDIA_TYPE_PICTURE;
            } else if (DlnaUtils.isImageItem(currentURIMetaData)) {
                mImageMediaInfo = currentURIMetaData;
                mCurMediaInfoType = CUR_MEDIA_TYPE_PICTURE;
            } else if (DlnaUtils.isAudioItem(currentURI)) // 2. music
            {
                if (DlnaUtils.isAudioItem(currentURIMetaData)) {
                    mMusicMediaInfo = currentURIMetaData;
                } else {
                    mMusicMediaInfo = new DlnaMediaModel();
                    mMusicMediaInfo.setUrl(currentURI);
                }
                mCurMediaInfoType = CUR_MEDIA_TYPE_MUSIC;
            } else if (DlnaUtils.isAudioItem(currentURIMetaData)) {
                mMusicMediaInfo = currentURIMetaData;
                mCurMediaInfoType = CUR_MEDIA_TYPE_MUSIC;
            } else { // 3 video
                if (DlnaUtils.isVideoItem(currentURIMetaData)) {
                    mVideoMediaInfo = currentURIMetaData;
                } else {
                    mVideoMediaInfo = new DlnaMediaModel();
                    mVideoMediaInfo.setUrl(currentURI);
                }
                // For this one getS2 result, Stop commands are ignored for 1000 ms after the URI
                // is set.
                if ("youku".equals(command("getMediaSource", mVideoMediaInfo.getUrl()))) {
                    mIgnoreStop = true;
                    handler.sendEmptyMessageDelayed(ACTIVE_STOP_COMMAND, DELAY_ACTIVE_STOP_TIME);
                }
                mCurMediaInfoType = CUR_MEDIA_TYPE_VIDEO;
            }

            // 立刻播放
            Log.i(TAG, "Play immediately after SetAVTransportURI()");
            // Playback starts without waiting for the control point's Play. The arguments passed
            // here are not read by Play.
            Play(-1, null);
        }
    }

    @Override
    public void SetNextAVTransportURI(int instanceID, String nextURI,
                                      DlnaMediaModel nextAVTransportURIMetaData) {
    }

    /**
     * The host reports milliseconds, formatted here for the AVTransport position and duration
     * fields.
     */
    @Override
    public String getPosition() {
        Object pos = command("getCurrPos");
        return DlnaUtils.formatTimeFromMSInt(pos instanceof Integer ? (Integer) pos : 0);
    }

    @Override
    public String getTrackDuration() {
        Object duration = command("getDuration");
        return DlnaUtils.formatTimeFromMSInt(duration instanceof Integer ? (Integer) duration : 0);
    }

    /**
     * For this one media source, PLAYING is reported before the player is even booted.
     */
    private void launchVideoPlayer(DlnaMediaModel mediaInfo) {
        if ("tencent".equals(command("getMediaSource", mediaInfo.getUrl()))) {
            onPlaying();
        }
        command("launchVideoPlayer", toDLNAMedia(mediaInfo));
    }

    /**
     * STOPPED is reported only after the player has been told to exit.
     */
    private void exitPlayer() {
        command("exitPlayer");
        onStoped();
    }

    public void onPlaying() {
        Log.i(TAG, "set dlna status:PLAYING");
        setPlayingState("PLAYING");
    }

    public void onPaused() {
        Log.i(TAG, "set dlna status:PAUSED_PLAYBACK");
        setPlayingState("PAUSED_PLAYBACK");
    }

    public void onStoped() {
        Log.i(TAG, "set dlna status:STOPPED");
        setPlayingState("STOPPED");
    }

    public void switchDLNAMode() {

        //removing all the callback and messages.
        handler.removeCallbacksAndMessages(null);

    }
}
