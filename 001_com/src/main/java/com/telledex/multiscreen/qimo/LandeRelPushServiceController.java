/*
 * A singleton that turns voice-assistant commands into list-window and player actions, gated by a
 * three-value state. showList stores the items, shows their posters and enters VIDEOLIST. playItem
 * maps a spoken index to a stored item, and playVideo starts playback on a background thread.
 * setPlayingState, called from outside, enters PLAYING and hides the window. Most playback
 * commands first pass checkCommandCondition, which compares the current state with the one the
 * command needs and shows feedback on a mismatch. Handled commands send SHOW_VOICE_COMMAND with
 * the command text to MediaCenterStateMachine.
 */
package com.telledex.multiscreen.qimo;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.ai.ui.PosterInfo;
import com.telledex.ai.ui.VideoListWindow;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PushMediaPreprocessor;
import com.telledex.pushservice.PushServiceVideoItem;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

import java.util.ArrayList;
import java.util.List;

public class LandeRelPushServiceController {

    private static final String TAG = "LandeRelPushController";
    /**
     * volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private volatile static LandeRelPushServiceController mInstance;
    private Context mContext;
    private AIControlState mState = AIControlState.IDLE;
    private VideoListWindow mVideoListWindow;
    /**
     * Items from the last showList call; PosterInfo.listNo indexes into this list.
     */
    private List<PushServiceVideoItem> mVideoList;


    /**
     * Latest playback start task, kept so the next playVideo can raise its isCancel flag.
     */
    private volatile LandeRelMediaController.ThreadRunable mStartPlayerTask = null;

    public enum AIControlState{
        IDLE,           //no list,   no video.
        VIDEOLIST,      //show list, no video.
        PLAYING         //show list(not necessary), playing video.
    };

    private LandeRelPushServiceController(){
        mVideoListWindow = VideoListWindow.getInstance();
        mContext = ContextUtil.getContext();
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from both constructing it.
     */
    public static LandeRelPushServiceController getInstance(){
        if(mInstance == null){
            synchronized (LandeRelPushServiceController.class){
                if(mInstance == null){
                    mInstance = new LandeRelPushServiceController();
                }
            }
        }
        return mInstance;
    }

    private void setAIControlSate(AIControlState state){
        mState = state;
    }

    public void setPlayingState(){
        setAIControlSate(AIControlState.PLAYING);

        //dismiss the ai video list while playing
        mVideoListWindow.dismiss();
    }

    /**
     * Only leaves PLAYING; a VIDEOLIST state survives, so a shown list still accepts list
     * commands.
     */
    public void setIdleStateFromPlaying(){
        if(mState == AIControlState.PLAYING){
            setAIControlSate(AIControlState.IDLE);
        }
    }

    /**
     * Returns true as soon as preprocessing passes and the item has a non-empty aid. Playback
     * itself happens later on a new thread, so failures there are only logged and never reach the
     * caller.
     */
    public boolean playVideo(PushServiceVideoItem videoItem, String enter){
        boolean result = false;

        if (!PushMediaPreprocessor.preprocess(mContext, videoItem)) {
            return result;
        }

        if (videoItem != null && !TextUtils.isEmpty(videoItem.aid)) {
            result = true;
        } else {
            Log.i(TAG, "push without correct aid and tvid, cannot start to play");
            return false;
        }

        // isCancel is only checked after each getAvlist call, so a cancelled task may still have
        // reset MediaManager and booted the player before it returns.
        if (mStartPlayerTask != null) {
            Log.w(TAG, "cancel last task");
            mStartPlayerTask.isCancel = true;
        }
        mStartPlayerTask = new LandeRelMediaController.ThreadRunable() {
            @Override
            public void run() {

                try {

                    MediaManager instance = MediaManager.getInstance();
                    // Resets the media manager, boots the player and clears user info before
                    // fetching the list to play.
                    instance.reset();
                    MediaService.BootPlayerBundle startContent = new MediaService.BootPlayerBundle("",
                            false, "iqiyi", 1);
                    LandeRelPlayerController.bootPlayer(startContent);
                    UserInfoHolder.getInstance().resetUserInfo();

                    QimoInfo info = new QimoInfo();
                    info.value.aid = videoItem.aid;
                    info.value.boss = videoItem.boss;
                    info.value.title = videoItem.title;
                    info.value.tvid = videoItem.tvid;
                    info.value.channel_id = videoItem.channelid;
                    info.value.platform = "baiduai";
                    // Up to five fetches, sleeping 1000 ms after each empty result. If all five
                    // come back empty, the task ends after about 5 s of sleeping and nothing
                    // plays.
                    int getListTryCount = 5;
                    List<MediaInfo> getList = null;
                    int startPos = 0;
                    while ((getListTryCount--) > 0) {

                        MediaManager.MediaListClip clip = LandeRelMediaController.getInstance().getOldQimoController().getAvlist(info.value);
                        getList = clip.list;
                        startPos = clip.startPos;
                        // Checked after each fetch and before startPlayer, so a newer playVideo
                        // call stops this task from starting playback.
                        if (isCancel) {
                            return;
                        }

                        if (getList.size() == 0) {
                            Log.d(TAG, "get old qimo video list failed, try again");
                            Thread.sleep(1000);
                            continue;
                        }

                        Log.d(TAG, "get qimo video list succeeded");
                        // Casting the millisecond clock to int keeps its low 32 bits, so the id
                        // can be negative; it only has to differ between calls.
                        int mediaListId = (int) System.currentTimeMillis();
                        LandeRelPlayerController.startPlayer(new MediaManager.MediaListClip(getList, startPos), null, null, false, mediaListId);
                        return;

                    }
                } catch (Exception e) {
                    // Any failure, including an interrupted sleep, is logged and ends the task
                    // silently.
                    Log.w(TAG, "exception", e);
                }
            }
        };

        new Thread(mStartPlayerTask).start();

        return result;
    }

    /**
     * The spoken index is one-based; "play 3" becomes index 2 in the window's posters. The
     * poster's listNo then selects the item in mVideoList. The method returns true whenever a
     * poster exists, whatever playVideo returns.
     */
    public boolean playItem(int index, String enter){
        boolean result = false;

        index -= 1;
        Log.i(TAG, "playItem  " + index);
        if(!checkCommandCondition(enter, AIControlState.VIDEOLIST)){
            Log.e(TAG, "checkCommandCondition fail!!!");
            return result;
        }else{
            PosterInfo posterInfo = mVideoListWindow.getPosterInfoAtIndex(index);
            Log.i(TAG, "playItem  posterInfo = " + posterInfo);
            if(posterInfo != null){
                int listNo = posterInfo.listNo;

                playVideo(mVideoList.get(listNo), enter);
                result = true;
            }
        }

        return result;
    }

    /**
     * Sends STOP_PLAYER before switching to VIDEOLIST. listNo counts up from 0 in list order, so
     * each poster records its item's position in mVideoList. The method always returns true.
     */
    public boolean showList(List<PushServiceVideoItem> videoList, String enter){
        boolean result = true;
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_PLAYER, 9);
        mVideoList = videoList;
        mState = AIControlState.VIDEOLIST;

        List<PosterInfo> posterList = new ArrayList<PosterInfo>();

        int listNo = 0;
        for (PushServiceVideoItem item : videoList) {
            PosterInfo info = convertPostInfo(item, listNo);
            posterList.add(info);
            listNo++;
        }

        mVideoListWindow.show();
        mVideoListWindow.updatePosterList(posterList);

        return result;
    }

    /**
     * Only in VIDEOLIST. It re-shows the window before scrolling, so the command also works after
     * the window was dismissed.
     */
    public boolean playListUp(String enter){
        boolean result = true;

        Log.i(TAG, "playListUp  ");
        if(!checkCommandCondition(enter, AIControlState.VIDEOLIST)){
            Log.e(TAG, "checkCommandCondition fail!!!");
            return false;
        }else{
            mVideoListWindow.show();
            mVideoListWindow.scrollLeft();
        }

        return result;
    }

    public boolean playListDown(String enter){
        boolean result = true;

        Log.i(TAG, "playListDown  ");
        if(!checkCommandCondition(enter, AIControlState.VIDEOLIST)){
            Log.e(TAG, "checkCommandCondition fail!!!");
            return false;
        }else{
            mVideoListWindow.show();
            mVideoListWindow.scrollRight();
        }

        return result;
    }

    /**
     * Only in PLAYING. It sends PAUSE_PLAYER, then a voice-command notice with the success flag
     * set.
     */
    public boolean pause(String enter){
        boolean result = true;
        if(!checkCommandCondition(enter, AIControlState.PLAYING)){
            return false;
        }else{
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.PAUSE_PLAYER, 9);
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                    new MediaService.VoiceCommandBundle(enter, true));
        }

        return result;
    }

    public boolean resume(String enter){
        boolean result = true;
        if(!checkCommandCondition(enter, AIControlState.PLAYING)){
            return false;
        }else{
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.RESUME_PLAYER, 9);
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                    new MediaService.VoiceCommandBundle(enter, true));
        }

        return result;
    }

    /**
     * Not gated by state: from any state it hides the list, returns to IDLE and exits the player.
     */
    public boolean stop(String enter){
        boolean result = true;
        mVideoListWindow.dismiss();
        mState = AIControlState.IDLE;
        LandeRelPlayerController.exitCurrentPlayer();
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                new MediaService.VoiceCommandBundle(enter, true));
        return result;
    }

    public boolean seek(int seekTime, String enter){
        boolean result = true;
        if(!checkCommandCondition(enter, AIControlState.PLAYING)){
            return false;
        }else{
            // seekTime goes to the player unchanged.
            LandeRelPlayerController.seekTo(seekTime);
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                    new MediaService.VoiceCommandBundle(enter, true));
        }

        return result;
    }

    public boolean seekPer(int percent, String enter){
        boolean result = true;
        if(!checkCommandCondition(enter, AIControlState.PLAYING)){
            return false;
        }else{
            // Multiplying before dividing keeps integer precision: a duration of 600000 at 25
            // percent gives 15000000 / 100 = 150000, while percent / 100 alone would be 0.
            int seekTime = LandeRelPlayerController.getDuration() * percent / 100;
            LandeRelPlayerController.seekTo(seekTime);
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                    new MediaService.VoiceCommandBundle(enter, true));
        }

        return result;
    }

    public boolean seekForward(int seekTime, String enter){
        boolean result = true;
        if(!checkCommandCondition(enter, AIControlState.PLAYING)){
            return false;
        }else{
            // seekTime is not used; the step is whatever seekRight(true) applies.
            LandeRelPlayerController.seekRight(true);
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                    new MediaService.VoiceCommandBundle(enter, true));
        }

        return result;
    }

    public boolean seekBackward(int seekTime, String enter){
        boolean result = true;
        if(!checkCommandCondition(enter, AIControlState.PLAYING)){
            return false;
        }else{
            // seekTime is not used; the step is whatever seekLeft(true) applies.
            LandeRelPlayerController.seekLeft(true);
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                    new MediaService.VoiceCommandBundle(enter, true));
        }

        return result;
    }

    public boolean volume(int volume, String enter){
        boolean result = true;
        // Volume commands skip the state check and act in any state.
        LandeRelPlayerController.setVolume(volume);
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                new MediaService.VoiceCommandBundle(enter, true));
        return result;
    }

    public boolean volumePer(int per, String enter){
        boolean result = true;
        // The percentage goes to setVolume unchanged, exactly as in volume.
        LandeRelPlayerController.setVolume(per);
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                new MediaService.VoiceCommandBundle(enter, true));
        return result;
    }

    public boolean volumeUp(int value, String enter){
        boolean result = true;
        // value is not used; each call raises the volume by one ADJUST_RAISE step.
        LandeRelPlayerController.adjustVolume(AudioManager.ADJUST_RAISE);
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                new MediaService.VoiceCommandBundle(enter, true));
        return result;
    }

    public boolean volumeDown(int value, String enter){
        boolean result = true;
        // value is not used; each call lowers the volume by one ADJUST_LOWER step.
        LandeRelPlayerController.adjustVolume(AudioManager.ADJUST_LOWER);
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                new MediaService.VoiceCommandBundle(enter, true));
        return result;
    }

    /**
     * Returns true only when mState equals the required state. On a mismatch, feedback depends on
     * the current state: IDLE shows a not-supported toast and VIDEOLIST a no-video toast, each for
     * 2000 ms. PLAYING sends a failed voice-command notice; for example, playItem during playback
     * produces that notice, not a toast.
     */
    private boolean checkCommandCondition(String enter, AIControlState correctrState){
        boolean result = false;
        if(mState != correctrState){
            if(mState == AIControlState.IDLE){
                LandeRelToast.makeText(mContext, StringUtils.getString(R.string.ai_command_not_support), 2000L).show();
            } else if(mState == AIControlState.VIDEOLIST){
                LandeRelToast.makeText(mContext, StringUtils.getString(R.string.ai_command_no_video), 2000L).show();
            } else if(mState == AIControlState.PLAYING){
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_VOICE_COMMAND,
                        new MediaService.VoiceCommandBundle(enter, false));
            }
        }else{
            result = true;
        }
        return result;
    }


    @SuppressWarnings("unused")
    private List<MediaInfo> buildSinglePlayList(PushServiceVideoItem videoItem){
        List<MediaInfo> list = new ArrayList<MediaInfo>();
        list.add(buildMediaInfo(videoItem));
        return list;
    }

    @SuppressWarnings("unused")
    private List<MediaInfo> buildPlayList(List<PushServiceVideoItem> videoList){
        List<MediaInfo> list = new ArrayList<MediaInfo>();
        for(PushServiceVideoItem videoItem : videoList){
            list.add(buildMediaInfo(videoItem));
        }
        return list;
    }

    /**
     * Copies aid, title, tvid and channel id into qiyiInfo and parses boss into isVip, falling
     * back to 0. The constructor arguments and the preview fields are fixed for every item.
     */
    private MediaInfo buildMediaInfo(PushServiceVideoItem videoItem){
        MediaInfo mediaInfo = new MediaInfo(0, 7);
        mediaInfo.qiyiInfo.albumId = videoItem.aid;
        mediaInfo.qiyiInfo.isVip = parseInt(videoItem.boss, 0);
        mediaInfo.qiyiInfo.name = videoItem.title;
        mediaInfo.qiyiInfo.tvId = videoItem.tvid;
        mediaInfo.qiyiInfo.previewMode = -1;
        mediaInfo.qiyiInfo.previewType = 1;
        mediaInfo.qiyiInfo.previewTime = 6;
        mediaInfo.qiyiInfo.cid = videoItem.channelid;
        mediaInfo.qiyiInfo.source = "iqiyi";
        return mediaInfo;
    }

    /**
     * vipType is 0 only when boss is exactly "1"; any other value, null included, gives 2.
     * isAllReleased compares the release and total numbers as strings: "12" and "12" match, "12"
     * and "012" do not. A missing or non-numeric releaseNumber gives releasedNumber 0.
     */
    public PosterInfo convertPostInfo(PushServiceVideoItem videoItem, int listNo){
        PosterInfo poster = new PosterInfo();
        poster.title = videoItem.title;
        poster.releasedNumber = parseInt(videoItem.releaseNumber, 0);
        if(!"1".equals(videoItem.boss)){
            poster.vipType = 2;
        }else{
            poster.vipType = 0;
        }
        poster.isAllReleased = ((videoItem.releaseNumber != null) && videoItem.releaseNumber.equals(videoItem.totalNumber));
        poster.posterUrl = videoItem.albumHImage;
        poster.listNo = listNo;
        return poster;
    }

    /**
     * Returns defaultValue for an empty string or for any string Integer.parseInt rejects: "42"
     * gives 42, while "abc" and "" give 0 with a default of 0.
     */
    private static int parseInt(String str, int defaultValue){
        int result = defaultValue;
        if(!StringUtils.isEmpty(str)){
            try{
                result = Integer.parseInt(str);
            }catch(Exception e){}
        }
        return result;
    }
}
