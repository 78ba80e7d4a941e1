/*
 * Receives standard DLNA transport commands and turns them into player actions through
 * StandardDLNAController. SetAVTransportURI classifies the URI and its metadata as picture, music
 * or video, stores the model in the matching field and calls Play at once. Play launches a player
 * on its first call after a new URI and afterwards only resumes. It also exits the old player
 * first when a stop is pending and the media type has changed. Stop does not exit right away: it
 * queues an exit one second later on the handler, and a Play arriving in that window cancels it.
 */
package com.telledex.multiscreen.dlna.mediarender;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.mediarenderer.AVTransportListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.DlnaMediaModel;
import com.iqiyi.android.dlna.sdk.mediarenderer.StandardDLNAListener;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.multiscreen.util.DlnaUtils;
import com.telledex.utils.CommonUtil;

public class StandardDLNAListenerImpl implements StandardDLNAListener , AVTransportListener {
    public static String TAG = "StandardDLNAListenerImpl";
    /**
     * These codes fill mCurMediaInfoType and mPreMediaInfoType, where -1 means no media has been
     * classified yet.
     */
    public static final int CUR_MEDIA_TYPE_MUSIC = 1;
    public static final int CUR_MEDIA_TYPE_VIDEO = 2;
    public static final int CUR_MEDIA_TYPE_PICTURE = 3;

    private StandardDLNAController mDLNAController;
    private DlnaMediaModel mMusicMediaInfo;
    private DlnaMediaModel mVideoMediaInfo;
    private DlnaMediaModel mImageMediaInfo;
    private Context mContext;

    private int mCurMediaInfoType = -1;
    /**
     * Holds the type at the last Play or URI change; Play compares it with the current type to
     * decide whether the old player must be exited first.
     */
    private int mPreMediaInfoType = -1;
    /**
     * Set to true by SetAVTransportURI and by the delayed exit after Stop. The first Play then
     * launches a player, and later Plays only resume it. Stop is ignored while this is true.
     */
    private boolean mIsNewMedia = true;

    /**
     * While true, Stop commands are dropped. It is set for DELAY_ACTIVE_STOP_TIME after a video
     * URI whose getS2 value is "youku", then cleared by ACTIVE_STOP_COMMAND.
     */
    private volatile boolean mIgnoreStop = false;
    private static final int WHAT_STOP_PLAYER = 0x00;
    private static final long DELAY_EXIT_TIME = 1000;
    // 主动执行的ACTION_STOP命令，执行完后需要延迟DELAY_ACTIVE_STOP_TIME再恢复
    private static final int ACTIVE_STOP_COMMAND = 0x01;
    private static final long DELAY_ACTIVE_STOP_TIME = 1000;
    /**
     * Set by stop() and cleared by Play or by the delayed exit.
     */
    private boolean needExitPlayerWhenStart = false; // 用于确定是否需要在Play前exit一下play

    public StandardDLNAListenerImpl(Context context) {
        this.mContext = context;
        mDLNAController = StandardDLNAController.getInstance(mContext);
    }

    @Override
    protected void finalize() throws Throwable {
        mDLNAController = null;
        clearState();
    }

    private void clearState() {
        mMusicMediaInfo = null;
        mVideoMediaInfo = null;
        mImageMediaInfo = null;
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs this
     * listener, so both delayed messages are handled on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case WHAT_STOP_PLAYER:
                    Log.d(TAG, "delay exit player");
                    mDLNAController.exitPlayer();
                    // The player is already gone, so the next Play need not exit it again and
                    // must launch a new one.
                    needExitPlayerWhenStart = false;
                    mIsNewMedia = true;
                    break;

                case ACTIVE_STOP_COMMAND:
                    mIgnoreStop = false;
                    break;

                default:
                    break;
            }
        };
    };

    private void startPlayMusic(DlnaMediaModel mediaInfo) {

        Log.e(TAG, "startPlayMusic");
        // A repeat Play for the same URI only resumes; the launch path clears mIsNewMedia, so each
        // later Play resumes until a new URI or a delayed exit sets it again.
        if (!mIsNewMedia) {

            mDLNAController.resume();

        } else {

            mDLNAController.launchAudioPlayer(mediaInfo);
            mIsNewMedia = false;
        }
    }

    private void startPlayVideo(DlnaMediaModel mediaInfo) {
        Log.e(TAG, "startPlayVideo");
        if (!mIsNewMedia) {
            mDLNAController.resume();
        } else {
            mDLNAController.launchVideoPlayer(mediaInfo);
            mIsNewMedia = false;
        }
    }

    private void startPlayPicture(DlnaMediaModel mediaInfo) {
        Log.e(TAG, "startPlayPicture");
        if (!mIsNewMedia) {
            mDLNAController.resume();
        } else {
            mDLNAController.launchImagePlayer(mediaInfo);
            mIsNewMedia = false;
        }
    }

    private void stop() {
        Log.e(TAG, "stop");
        needExitPlayerWhenStart = true;
        // A Play within DELAY_EXIT_TIME (1000 ms) removes this message, so a quick Stop then Play
        // resumes without tearing the player down.
        handler.sendEmptyMessageDelayed(WHAT_STOP_PLAYER, DELAY_EXIT_TIME);
    }

    @Override
    public void Play(int instanceID, String speed) {
        // With no stored media, for example after SetAVTransportURI got null metadata, the stop
        // bookkeeping is skipped and the switch below finds nothing to start.
        if (mMusicMediaInfo != null || mVideoMediaInfo != null || mImageMediaInfo != null) {
            handler.removeMessages(WHAT_STOP_PLAYER);

            //当且仅当前一种类型和后一种类型不相同的时候，才退出play
            if (mPreMediaInfoType != mCurMediaInfoType && needExitPlayerWhenStart) {
                // Example: a video is playing, Stop arrives, then within a second a picture URI.
                // SetAVTransportURI sets the previous type to video and the current type to
                // picture, so the video player is exited here before the picture player launches.
                // A second video URI would skip the exit and launch over the existing player.
                Log.d(TAG, "exit player for pre");
                mDLNAController.exitPlayer();
            }
            needExitPlayerWhenStart = false;
            // Recording the type here makes a later Play for the same media compare equal, so it
            // never exits the player.
            mPreMediaInfoType = mCurMediaInfoType;
        }
        Log.i(TAG, "Play");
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
        mDLNAController.pause();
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

        // Before the first Play of a new URI, or while mIgnoreStop holds, a Stop has no effect.
        if (!mIsNewMedia && !mIgnoreStop) {
            stop();
        }
    }

    @Override
    public void Seek(int instanceID, int seekMode, String time) {
        Log.i(TAG, "Seek {instance: " + instanceID + ", time: " + time + "}");

        try {
            // Any exception from parsing or seeking is printed, and the seek is dropped.
            int seekPos = DlnaUtils.parseSeekTime(time);
            Log.i(TAG, "SeekTo position [" + seekPos + "]");
            mDLNAController.onVideoPlayerSeek(seekPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean GetMute(int instanceID, String channel) {
        Log.i(TAG, "GetMute");
        return CommonUtil.getMuteState();
    }

    @Override
    public void SetMute(int instanceID, String channel, boolean desireMute) {
        Log.i(TAG, "SetMute");
        Log.d(TAG, "ignore DLNA Mute/Unmute command temporarily");
    }

    @Override
    public int GetVolume(int instanceID, String channel) {
        Log.i(TAG, "GetVolume");
        return CommonUtil.getVolumePercent();
    }

    @Override
    public void SetVolume(int instanceID, String channel, int desireVolume) {
        Log.i(TAG, "SetVolume");
        // The volume is applied only on a dongle; values of 101 or more are dropped.
        if (!CommonUtil.isDongle()) {
            Log.d(TAG, "ignore dlna set volume cmd on tvapp");
        } else {

            int volume = (int) desireVolume;
            if (volume < 101) {
                try {
                    // Message 1005 carries the volume as its first argument and 0 as its second.
                    MediaCenterStateMachine.getInstance().sendMessage(1005, volume, 0);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void SetPlayMode(int instanceId, String modeName) {
        Log.i(TAG, "SetPlayMode");
    }

    @Override
    public void SetAVTransportURI(int instanceID, String currentURI, DlnaMediaModel currentURIMetaData) {

        Log.i(TAG, "SetAVTransportURI {instanceID: " + instanceID + ", uri: " + currentURI + "}");

        // mIsNewMedia and the media fields are reset before validation, so even a rejected URI or
        // null metadata leaves nothing for a later Play to start.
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

            // Saved before the type is reclassified, so Play can tell whether the type changed.
            mPreMediaInfoType = mCurMediaInfoType;

            // 1 photo
            if (DlnaUtils.isImageItem(currentURI)) {
                // Classification order is image by URI, image by metadata, audio by URI, audio by
                // metadata, else video. When the URI decides the type but the metadata disagrees,
                // a bare model holding only the URL replaces it; for example an image URI with
                // audio metadata stores a picture model with just the URL.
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
                // getS2 is applied to the stored model's URL, which for metadata-backed video is
                // the model's own URL rather than currentURI.
                if (CommonUtil.getS2(mVideoMediaInfo.getUrl()).equals("youku")) {
                    mIgnoreStop = true;
                    handler.sendEmptyMessageDelayed(ACTIVE_STOP_COMMAND, DELAY_ACTIVE_STOP_TIME);
                }
                mCurMediaInfoType = CUR_MEDIA_TYPE_VIDEO;
            }

            // 立刻播放
            Log.i(TAG, "Play immediately after SetAVTransportURI()");
            // Play runs synchronously with instance -1, so every accepted URI starts at once; with
            // mIsNewMedia just set to true, it launches a player rather than resuming.
            Play(-1, null);
        }
    }

    @Override
    public void SetNextAVTransportURI(int instanceID, String nextURI,
                                      DlnaMediaModel nextAVTransportURIMetaData) {
    }

    @Override
    public String getPosition() {
        return mDLNAController.getCurrPos();
    }

    @Override
    public String getTrackDuration() {
        return mDLNAController.getDuration();
    }

    /**
     * State reports pass straight to the controller, which sets the renderer's AVTransport state.
     */
    public void onPlaying() {
        mDLNAController.onPlaying();
    }

    public void onPaused() {
        mDLNAController.onPaused();
    }

    public void onStoped() {

        mDLNAController.onStoped();
    }

    /**
     * Cancels any queued delayed exit and stop-ignore release; the flags those messages would have
     * reset keep their current values.
     */
    public void switchDLNAMode() {

        //removing all the callback and messages.
        handler.removeCallbacksAndMessages(null);

    }
}
