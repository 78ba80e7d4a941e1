/*
 * Turns remote-control commands (seek, volume, resolution, subtitles, exit, modes, danmaku
 * settings) into messages posted to the MediaCenterStateMachine singleton, and reads player state
 * back from it or from the danmaku config. A Handler on the main looper keeps two timers: a
 * 5-second online window that each getCurrentPosition call renews, and a 10-second delayed exit
 * after HDMI is unplugged. Many setters check the request first and return a QimoExecutionResult
 * with a result flag and, on refusal, a tip string, usually also shown as a toast. Exit-picture
 * and subtitle downloads go through SimpleDownloadManager, share static handler and budget fields,
 * and report finished subtitle batches back to the state machine.
 */
package com.telledex.multiscreen.qimo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoExecutionResult;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.promotionui.uis.PromotionUIPreference;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.subtitle.SubtitleInfo;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.tvguotools.download.DownloadManager;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import master.flame.danmaku.changeDanmakuInfo.TheFinalDanmakuConfig;

/**
 * Every member is static, so callers use the class directly, and the static fields are shared by
 * every caller and thread; only setDelayExit and setEpisodeExit are synchronized.
 */
public class LandeRelPlayerController {
    private static final String TAG = "LandeRelPlayerController";

    // 终端对外的接口类
    public static int getCurrentPosition() {
        // Each position query also counts as a heartbeat: posting QIMO_ONLINE marks the remote
        // online and restarts the 5-second offline timer, so isQimoOnline stays true only while
        // positions are polled at least every 5 seconds.
        mHandler.sendEmptyMessage(QIMO_ONLINE);
        return MediaCenterStateMachine.getInstance().getCurrPos();
    }

    public static int getDuration() {
        return MediaCenterStateMachine.getInstance().getDuration();
    }

    public static int getCacheRemain() {
        return MediaCenterStateMachine.getInstance().getCacheRemain();
    }


    /**
     * Message codes handled only by mHandler below; they are local to this class and unrelated to
     * the state machine's Msg codes.
     */
    private static final int QIMO_OFFLINE = 1;
    private static final int QIMO_ONLINE = 2;
    private static final int EXIT_PLAYER = 3;
    private static boolean mQimoOnline = false;
    private static boolean mHDMIPlugged = false;

    public static boolean isQimoOnline() {
        return mQimoOnline;
    }

    /**
     * Bound to the main looper, so the online timer, the delayed exit and the toasts from
     * showToast run on the UI thread whatever thread the caller uses.
     */
    private static Handler mHandler = new Handler(
            Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == QIMO_ONLINE) {
                mQimoOnline = true;
                // Dropping the pending QIMO_OFFLINE before posting a new one makes the timeout
                // slide: polls at 0 s and 3 s move the switch to offline from 5 s to 8 s.
                removeMessages(QIMO_OFFLINE);
                this.sendEmptyMessageDelayed(QIMO_OFFLINE, 5000);
            } else if (msg.what == QIMO_OFFLINE) {
                mQimoOnline = false;
            } else if (msg.what == EXIT_PLAYER){
                // The delayed exit posted by setHDMIPlugged stops the player only in LTE mode; in
                // any other mode the message is consumed and nothing happens.
                if(RK4GUtils.isInLTEMode()) {
                    exitCurrentPlayer();
                }
            }
        }
    };

    /**
     * Negative codes sent as arg1 of SEEK_PLAYER mark relative or UI-driven seeks; seekTo puts its
     * absolute position into that same arg1 slot, so these codes and real positions share one
     * field.
     */
    private static final int SEEK_LEFT = -1;
    private static final int SEEK_RIGHT = -2;
    private static final int SEEK_UI = -3;
    private static final int SEEK_ACTIVE = -4;

    public static void seekRight(boolean repeatIncrement) {
        Log.d(TAG, "seekRight: " + repeatIncrement);
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SEEK_PLAYER, SEEK_RIGHT,
                9, repeatIncrement);
    }

    public static void seekLeft(boolean repeatIncrement) {
        Log.d(TAG, "seekLeft: " + repeatIncrement);
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SEEK_PLAYER, SEEK_LEFT,
                9, repeatIncrement);
    }

    /**
     * The seconds value travels boxed as the message object, while arg1 carries SEEK_UI to say how
     * to read it.
     */
    public static void seekUI(int seconds) {
        Log.d(TAG, "seekUI: " + seconds);
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SEEK_PLAYER, SEEK_UI,
                9, Integer.valueOf(seconds));
    }

    public static void seekActive() {
        Log.d(TAG, "seekActive");
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SEEK_PLAYER, SEEK_ACTIVE,
                9);
    }

    public static void seekTo(int pos) {
        Log.d(TAG, "seekTo: " + pos);
        // The target is stored on the state machine before the message is sent, so it is already
        // set when SEEK_PLAYER is handled.
        MediaCenterStateMachine.getInstance().setSeekPos(pos);
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SEEK_PLAYER, pos,
                9);
    }

    /**
     * ADJUST_VOLUMN carries a relative step, unlike SET_VOLUMN in setVolume; both send a volume
     * pingback with the current network status and then push volume and mute state to the DLNA
     * side.
     */
    public static void adjustVolume(int adjVal) {
        MediaCenterStateMachine.getInstance().sendMessage(

                MediaCenterStateMachine.Msg.ADJUST_VOLUMN, adjVal,
                9);
        PingbackManager.getInstance().sendChangeVolPingbackInfo(PingbackUtils.getNetworkStatus());
        notifyDLNAVolumeState();
    }

    /**
     * Returns true every time; it never reports whether the volume was applied.
     */
    public static boolean setVolume(int vol) {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SET_VOLUMN, vol,
                9);
        PingbackManager.getInstance().sendChangeVolPingbackInfo(PingbackUtils.getNetworkStatus());
        notifyDLNAVolumeState();
        return true;
    }

    /**
     * Reads the percent and mute state from CommonUtil at call time and hands both to QimoHandler.
     */
    private static void notifyDLNAVolumeState() {
        QimoHandler.getInstance().notifyDLNAVolumeState(CommonUtil.getVolumePercent(), CommonUtil.getMuteState());
    }

    /**
     * Sends STOP_VIDEO_PLAYER with 7 and 0 and no object, a different message from the STOP_PLAYER
     * that exitCurrentPlayer and the HDMI timer send.
     */
    public static void exitVideoPlayer() {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.STOP_VIDEO_PLAYER,
                7,
                0, null);
    }

    public static void exitCurrentPlayer() {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.STOP_PLAYER,
                9);
    }

    public static void bootPlayer(MediaService.BootPlayerBundle data) {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.LAUNCH_VIDEO_PLAYER, data);
    }

    /**
     * The bundle is attached only when jsonResult is non-null, so a null jsonResult also drops
     * sessionKey; the MediaInfo itself always goes as the message object.
     */
    public static void preloadPlayer(MediaInfo info, String jsonResult, String sessionKey) {
        Message msg = MediaCenterStateMachine.getInstance().obtainMessage(MediaCenterStateMachine.Msg.PRELOAD_VIDEO_PLAYER, info);
        if (jsonResult != null) {
            Bundle bd = new Bundle();
            bd.putString("session", jsonResult);
            bd.putString("key", sessionKey);
            msg.setData(bd);
        }
        MediaCenterStateMachine.getInstance().sendMessage(msg);
    }

    public static void startPlayer(MediaManager.MediaListClip data, String jsonResult, String sessionKey, boolean isBuyStart, int videoSessionID) {
        // Stamps every MediaInfo in the caller's list with the session id before handing the list
        // over, changing the caller's own objects.
        for (MediaInfo media : data.list) {
            media.session = videoSessionID;
        }
        Message msg = MediaCenterStateMachine.getInstance().obtainMessage(MediaCenterStateMachine.Msg.START_VIDEO_PLAYER, data);
        // As in preloadPlayer, the session data and the isBuyStart flag ride only in the bundle,
        // so with a null jsonResult isBuyStart is not sent either.
        if (jsonResult != null) {
            Bundle bd = new Bundle();
            bd.putString("session", jsonResult);
            bd.putString("key", sessionKey);
            bd.putBoolean("isBuyStart", isBuyStart);
            msg.setData(bd);
        }
        MediaCenterStateMachine.getInstance().sendMessage(msg);
    }

    public static boolean setSkipHeadAndTail(boolean on) {
        // The old value must be read before the new one is saved, or the changed flag in the
        // message would always be false.
        boolean before = SharePrefereceUtil.getInstance().getSkipHeadAndTail();
        int isOn = on ? 1 : 0;
        SharePrefereceUtil.getInstance().setSkipHeadAndTail(on);
        // arg1 is 1 or 0 for the new state and obj is whether it changed: stored off and on=true
        // gives arg1=1, obj=true; a second call with true gives arg1=1, obj=false.
        Message msg = MediaCenterStateMachine.getInstance().obtainMessage(
                MediaCenterStateMachine.Msg.SET_SKIP_HEAD_AND_TAIL, isOn,
                0, before != on);// true if the setting changed
        MediaCenterStateMachine.getInstance().sendMessage(msg);
        return true;
    }

    public static boolean getSkilHeadAndTail() {
        return SharePrefereceUtil.getInstance().getSkipHeadAndTail();
    }


    /**
     * res must be a decimal integer string; Integer.parseInt throws NumberFormatException for null
     * or non-numeric input before any check runs. The checks run in a fixed order (earphone,
     * speed-up and sound-effect modes block Dolby, then availability), and only the first match
     * sets the tip.
     */
    public static QimoExecutionResult setRes(String res) {
        QimoExecutionResult execResult = new QimoExecutionResult();
        boolean isDolby = VideoDefinition.isQiyiDolby(Integer.parseInt(res));
        if (isDolby && MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.EARPHONEMODE)) {
            final String tip = StringUtils.getString(R.string.earphone_disable_dolby);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else if (isDolby && MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.SPEEDUPMODE)) {
            final String tip = StringUtils.getString(R.string.speedup_disable_dolby);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else if (isDolby && MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.SOUNDEFFECTMODE)) {
            final String tip = StringUtils.getString(R.string.soundeffect_disable_dolby);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else if (!QimoVideoCallbakInfo.isResAvailable(res)) {
            if (isDolby) {
                final String tip = StringUtils.getString(R.string.phone_msg_nodolby_video);
                LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
                execResult.result = false;
                execResult.msg = tip;
            } else {
                final String tip = StringUtils.getString(R.string.phone_msg_wrong_action);
                LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
                execResult.result = false;
                execResult.msg = tip;
            }
        } else {
            Log.i(TAG, "want to change resolution now");
            // Only this branch sends anything; every refusal leaves the player untouched and
            // returns result=false with the tip.
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.CHANGE_RESOLUTION, Integer.parseInt(res));
            execResult.result = true;
        }

        return execResult;
    }

    public static boolean playNext() {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.PLAY_NEXT_VIDEO);
        return true;
    }

    public static boolean playLast() {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.PLAY_LAST_VIDEO);
        return true;
    }

    public static int getStopDelayCountDown() {
        return MediaCenterStateMachine.getInstance().getStopDelayCountDown();
    }

    /**
     * One download handler for the exit picture, shared by setDelayExit and setEpisodeExit, so a
     * new request cancels whichever download is still running; it is cleared in both callbacks.
     */
    private static DownloadManager.DownloadHandler delayPicHandler;
    /**
     * URL of the last exit picture that downloaded successfully; set only in onSuccess, so a
     * failed URL is downloaded again on the next request.
     */
    private static String lastDelayExitUrl;

    /**
     * A negative delay does nothing at all; zero or more is cast to int and sent as arg2 of
     * STOP_VIDEO_PLAYER_DELAY.
     */
    public static synchronized void setDelayExit(long delay, final String pictureUrl) {
        Log.d(TAG, "setDelayExit delay=" + delay + " pictureUrl=" + pictureUrl);
        if (delay >= 0) {
            final String savedPath = ContextUtil.getContext().getCacheDir().getAbsolutePath() + File.separator + "exitpicture";
            final String picPath = savedPath + File.separator + "video_player";
            final File pic = new File(picPath);
            Log.d(TAG, "lastDelayExitUrl=" + lastDelayExitUrl);
            // Downloads only for a non-empty URL that differs from the last success, or when the
            // file at picPath is missing or not a regular file; with an empty URL nothing is
            // downloaded, yet the message below still points at picPath.
            if (!StringUtils.isEmpty(pictureUrl) && (!pictureUrl.equals(lastDelayExitUrl) || !pic.exists() || !pic.isFile())) {
                Log.d(TAG, "start download stop picture");
                if (delayPicHandler != null) {
                    delayPicHandler.cancel();
                }

                // Cancelling first keeps two downloads from writing the same exit-picture slot at
                // once.
                delayPicHandler = SimpleDownloadManager.getInstance().getHandler(pic, pictureUrl);
                delayPicHandler.start(new SimpleDownloadManager.SimpleDownloadListener() {
                    @Override
                    public void onSuccess(DownloadManager.DownloadHandler handler) {
                        Log.d(TAG, "picture download succeed");
                        lastDelayExitUrl = pictureUrl;
                        delayPicHandler = null;
                    }

                    @Override
                    public void onError(DownloadManager.DownloadHandler handler, Throwable ex) {
                        Log.d(TAG, "picture download failed");
                        delayPicHandler = null;
                    }
                });
            }
            // The stop message is sent right after the download starts, without waiting for it,
            // and obj names the mode ("delay") and the picture path.
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.STOP_VIDEO_PLAYER_DELAY, 7,
                    (int)delay, new String[]{"delay", picPath});
        }
    }

    public static synchronized void setEpisodeExit(String episode, final String pictureUrl) {
        Log.d(TAG, "setEpisodeExit episode=" + episode + " pictureUrl=" + pictureUrl);
        // Empty or non-numeric input falls back to 1: "abc" gives 1 and "3" gives 3.
        int episodeNum = parseInteger(episode, 1);
        final String savedPath = ContextUtil.getContext().getCacheDir().getAbsolutePath() + File.separator + "exitpicture";
        final String picPath = savedPath + File.separator + "episode_exit";
        String exitPic;
        // An empty URL falls back to a fixed GIF; either URL is passed through
        // DomainConfig.getDomain, and the mapped result is what gets compared and downloaded.
        if (TextUtils.isEmpty(pictureUrl)) {
            exitPic = DomainConfig.getInstance().getDomain("http://www.pictures.example/donghuawu/fix/noon_time_over.gif");
        } else {
            exitPic = DomainConfig.getInstance().getDomain(pictureUrl);
        }
        final File pic = new File(picPath);
        // Unlike setDelayExit, this always has a URL, so a download starts whenever the mapped URL
        // differs from the last success or the episode_exit file is missing.
        if (!exitPic.equals(lastDelayExitUrl) || !pic.exists() || !pic.isFile()) {
            Log.d(TAG, "start download stop picture: " + exitPic);
            if (delayPicHandler != null) {
                delayPicHandler.cancel();
            }

            delayPicHandler = SimpleDownloadManager.getInstance().getHandler(pic, exitPic);
            // exitPic is assigned in two branches and so is not effectively final; this final copy
            // lets the listener capture it.
            final String exitPicUrl = exitPic;
            delayPicHandler.start(new SimpleDownloadManager.SimpleDownloadListener() {
                @Override
                public void onSuccess(DownloadManager.DownloadHandler handler) {
                    Log.d(TAG, "picture download succeed");
                    lastDelayExitUrl = exitPicUrl;
                    delayPicHandler = null;
                }

                @Override
                public void onError(DownloadManager.DownloadHandler handler, Throwable ex) {
                    Log.d(TAG, "picture download failed");
                    delayPicHandler = null;
                }
            });
        }
        // The episode count goes in the arg2 slot that setDelayExit uses for the delay; the first
        // string in obj ("episode" or "delay") says how to read it.
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.STOP_VIDEO_PLAYER_DELAY, 7,
                episodeNum, new String[]{"episode", picPath});
    }

    /**
     * The user settings are stored as these strings, not as booleans.
     */
    private static final String APPREMOTE_ON = "true";
    private static final String APPREMOTE_OFF = "false";

    public static boolean setAppRemoteMode(boolean on) {
        if (on) {
            SharePrefereceUtil.getInstance().setUserSetAppRemote(APPREMOTE_ON);
            // Turning app remote on also enables a promotion preference; turning it off does not
            // clear it.
            PromotionUIPreference.getInstance().setSaveWorryEverEnabled();

            showToast(R.string.app_remote_on);
        } else {
            SharePrefereceUtil.getInstance().setUserSetAppRemote(APPREMOTE_OFF);
            showToast(R.string.app_remote_off);
        }

        // Called after the preference write in both branches; the setter then returns true no
        // matter what.
        MediaCenterStateMachine.getInstance().updateAppMoteMode();
        return true;
    }

    /**
     * Reads the state machine's special mode, not the stored preference, so it reports the mode
     * the state machine currently applies.
     */
    public static boolean getAppRemoteMode() {
        return MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.APPREMOTEMODE);
    }

    public static boolean setVolControlMode(boolean on) {
        if (on) {
            SharePrefereceUtil.getInstance().setUserSetVolControl(APPREMOTE_ON);
            showToast(R.string.vol_control_on);
        } else {
            SharePrefereceUtil.getInstance().setUserSetVolControl(APPREMOTE_OFF);
            showToast(R.string.vol_control_off);
        }

        MediaCenterStateMachine.getInstance().updateAppMoteMode();
        return true;
    }

    public static boolean getVolControlMode() {
        // Inverted: volume control counts as allowed unless the volume-forbid mode is on.
        return !(MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.VOLFORBIDMODE));
    }

    public static boolean setSeekControlMode(boolean on) {
        if (on) {
            SharePrefereceUtil.getInstance().setUserSetSeekControl(APPREMOTE_ON);
            showToast(R.string.seek_control_on);
        } else {
            SharePrefereceUtil.getInstance().setUserSetSeekControl(APPREMOTE_OFF);
            showToast(R.string.seek_control_off);
        }

        MediaCenterStateMachine.getInstance().updateAppMoteMode();
        return true;
    }

    public static boolean getSeekControlMode() {
        // Same inversion as getVolControlMode, for the seek-forbid mode.
        return !(MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.SEEKFORBIDMODE));
    }

    public static void zoomSubtitle(String command, String zoom) {
        int percent;
        // An empty zoom means a step of 5; otherwise Integer.valueOf throws NumberFormatException
        // on non-numeric text.
        if (StringUtils.isEmpty(zoom)) {
            percent = 5;
        } else {
            percent = Integer.valueOf(zoom);
        }
        if ("zoomin".equals(command)) {
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.ADJUST_SUBTITLE,
                    new Object[]{"zoom", percent});
        } else if ("zoomout".equals(command)) {
            // Zooming out sends the negated step: zoom "3" gives -3. Any other command only logs
            // an error and sends nothing.
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.ADJUST_SUBTITLE,
                    new Object[]{"zoom", -percent});
        } else {
            Log.e(TAG, "zoom command error: " + command);
        }
    }

    public static void adjustSubtitleDelay(String command, String delay) {
        long delayTime;
        // An empty delay means 500; otherwise Long.valueOf throws on non-numeric text. "rewind"
        // negates the value, so "200" gives -200.
        if (StringUtils.isEmpty(delay)) {
            delayTime = 500;
        } else {
            delayTime = Long.valueOf(delay);
        }
        if ("forward".equals(command)) {
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.ADJUST_SUBTITLE,
                    new Object[]{"delay", delayTime});
        } else if ("rewind".equals(command)) {
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.ADJUST_SUBTITLE,
                    new Object[]{"delay", -delayTime});
        } else {
            Log.e(TAG, "adjust delay command error: " + command);
        }
    }

    public static void showSubtitle(boolean visible) {
        // ADJUST_SUBTITLE carries an Object[] whose first element picks the operation: "zoom",
        // "delay", "visible", "reset" or "change".
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.ADJUST_SUBTITLE,
                new Object[]{"visible", visible});
    }

    public static void resetSubtitle() {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.ADJUST_SUBTITLE,
                new Object[]{"reset"});
    }

    /**
     * Handlers of the current subtitle batch still in flight; each finishing callback removes its
     * own handler, and the batch is reported once this list becomes empty.
     */
    private static List<DownloadManager.DownloadHandler> mSubtitleDownloadTasks = new ArrayList<DownloadManager.DownloadHandler>();
    /**
     * Remaining byte budget for the current batch, reset by every downloadSubtitle call and
     * reduced only in onSuccess.
     */
    private static long subtitleFolderSpace;

    /**
     * Cancels any earlier batch, empties the subtitle folder, then starts one download per
     * subtitle. Returns true whenever the list is non-empty, even if every name is rejected; an
     * empty list returns false and no LOAD_SUBTITLE message is sent.
     */
    public static boolean downloadSubtitle(List<SubtitleInfo> subtitles) {
        if (!mSubtitleDownloadTasks.isEmpty()) {
            for (DownloadManager.DownloadHandler handler : mSubtitleDownloadTasks) {
                handler.cancel();
            }
            mSubtitleDownloadTasks.clear();
        }
        String subtitleDirPath = ContextUtil.getContext().getCacheDir().getAbsolutePath() + File.separator + "subtitle";
        // Cancelled downloads also delete their own files in onCancel; wiping the folder here
        // clears files from earlier batches as well.
        cleanDownloadDir(subtitleDirPath);
        final List<SubtitleInfo> downloadedSubtitleList = new ArrayList<SubtitleInfo>();
        // 5 * 1024 * 1024 = 5,242,880 bytes shared by every file in the batch.
        subtitleFolderSpace = 5 * 1024 * 1024;
        boolean isSubtitleListStart = false;
        int len = subtitles.size();
        if (len != 0) {
            for (int i = 0; i < len; i++) {
                final File file = new File(subtitleDirPath + File.separator + subtitles.get(i).name);
                // Names that escape the folder, such as "../x.srt", resolve outside it and are
                // skipped without a download.
                if (!isInsideDir(new File(subtitleDirPath), file)) {
                    Log.e(TAG, "invalid subtitle name: " + subtitles.get(i).name);
                    continue;
                }
                DownloadManager.DownloadHandler downloader = SimpleDownloadManager.getInstance().getHandler(file, subtitles.get(i).path);
                downloader.start(new SimpleDownloadManager.SimpleDownloadListener() {
                    @Override
                    public void onSuccess(DownloadManager.DownloadHandler handler) {
                        // Callbacks for the batch lock on one shared class object, so the list,
                        // the budget and the "last task done" check are updated one callback at a
                        // time.
                        synchronized (SimpleDownloadManager.SimpleDownloadListener.class) {
                            downloadedSubtitleList.add(new SubtitleInfo(file.getName(), file.getAbsolutePath()));
                            mSubtitleDownloadTasks.remove(handler);
                            // Budget example: with 5,242,880 left, a 2,000,000-byte file leaves
                            // 3,242,880; a following 4,000,000-byte file is over budget and its
                            // file is deleted.
                            if (file.length() <= subtitleFolderSpace) {
                                Log.d(TAG, "download subtitle succeed");
                                subtitleFolderSpace = subtitleFolderSpace - file.length();
                            } else {
                                Log.d(TAG, "download subtitle oversapce");
                                file.delete();
                            }
                            // Whichever callback empties the task list sends the collected
                            // subtitles, so LOAD_SUBTITLE goes out once per batch.
                            if (mSubtitleDownloadTasks.isEmpty()) {
                                MediaCenterStateMachine.getInstance().sendMessage(
                                        MediaCenterStateMachine.Msg.LOAD_SUBTITLE,
                                        downloadedSubtitleList);
                            }
                        }
                    }

                    @Override
                    public void onError(DownloadManager.DownloadHandler handler, Throwable ex) {
                        synchronized (SimpleDownloadManager.SimpleDownloadListener.class) {
                            Log.e(TAG, "download subtitle error", ex);
                            mSubtitleDownloadTasks.remove(handler);
                            if (file.exists()) {
                                file.delete();
                            }
                            // Failed downloads are not added to the list but still count toward
                            // finishing the batch, so the state machine gets whatever subtitles
                            // succeeded.
                            if (mSubtitleDownloadTasks.isEmpty()) {
                                MediaCenterStateMachine.getInstance().sendMessage(
                                        MediaCenterStateMachine.Msg.LOAD_SUBTITLE,
                                        downloadedSubtitleList);
                            }
                        }
                    }

                    @Override
                    public void onCancel(DownloadManager.DownloadHandler handler) {
                        Log.e(TAG, "download subtitle onCancel");
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                });
                mSubtitleDownloadTasks.add(downloader);
            }
            isSubtitleListStart = true;
        }
        return isSubtitleListStart;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling such as ".../subtitle2/a.srt" from passing a
            // prefix check against ".../subtitle"; canonical paths resolve "..", and any
            // IOException counts as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the folder if absent, then deletes its direct entries; File.delete does not remove a
     * non-empty subdirectory.
     */
    private static void cleanDownloadDir(String folder) {
        File subtitleDir = new File(folder);
        if (!subtitleDir.exists()) {
            subtitleDir.mkdirs();
        }
        File[] subtitles = subtitleDir.listFiles();
        if (subtitles != null) {
            for (File subtitle : subtitles) {
                subtitle.delete();
            }
        }
    }

    public static void chooseSubtitle(String subtitle) {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.ADJUST_SUBTITLE,
                new Object[]{"change", subtitle});
    }

    public static String getCurrentSubtitle() {
        return MediaCenterStateMachine.getInstance().getCurSubtitle();
    }

    public static List<String> getSubtitlesList() {
        return MediaCenterStateMachine.getInstance().getSubtitleList();
    }

    public static void setDanmakuEnable(boolean enable) {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SET_DANMAKU, Boolean.valueOf(enable));
    }

    public static void setMirrorQuality(String quality, String save) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other value
        // applies the quality without saving it.
        boolean isSaved = Boolean.parseBoolean(save);
        // Quality "1" maps to level 3 and everything else to level 2; getMirrorQuality maps level
        // 3 back to "1" and any other level to "2".
        if ("1".equals(quality)) {
            AirplayHandler.getInstance().setCurMirrorQuality(3);
            if (isSaved) {
                SharePrefereceUtil.getInstance().setMirrorQuality(3);
            }
        } else {
            AirplayHandler.getInstance().setCurMirrorQuality(2);
            if (isSaved) {
                SharePrefereceUtil.getInstance().setMirrorQuality(2);
            }
        }
    }

    public static String getMirrorQuality() {
        return (AirplayHandler.getInstance().getCurMirrorQuality() == 3 ? "1" : "2");
    }

    public static QimoExecutionResult setVideoSpeed(String speedVal) {
        QimoExecutionResult execResult = new QimoExecutionResult();
        SuperPlayerService sps = SuperPlayerService.instance();
        // Refused with the wrong-action tip but no toast when the active module is not video.
        if (sps.getActiveModule() != PlayerPropObserver.WorkMode.VIDEO) {
            final String tip = StringUtils.getString(R.string.phone_msg_wrong_action);
            execResult.result = false;
            execResult.msg = tip;
        } else if (MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.AUDIOBYPASSMODE)) {
            final String tip = StringUtils.getString(R.string.dolby_disable_speedup);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else {
            // Empty or unparseable input gives -1 and falls outside the range. The float is
            // widened to double for the compare, and 0.1f widens to slightly above 0.1, so "0.1"
            // is accepted; "1.5" passes, while "10" returns false with no tip.
            float speed = parseFloat(speedVal, -1);
            if (speed >= 0.1 && speed <= 8) {
                MediaCenterStateMachine.getInstance().sendMessage(
                        MediaCenterStateMachine.Msg.SET_VIDEO_SPEED, Float.valueOf(speed));
                execResult.result = true;
            } else {
                execResult.result = false;
            }
        }
        return execResult;
    }

    public static void setHDMIPlugged(boolean HDMIPlugged) {
        // Unplugging schedules EXIT_PLAYER in 10 seconds; plugging back in before then removes
        // every pending one, so a short unplug never stops the player.
        if (HDMIPlugged) {
            mHDMIPlugged = true;
            mHandler.removeMessages(EXIT_PLAYER);
        } else {
            mHDMIPlugged = false;
            mHandler.sendEmptyMessageDelayed(EXIT_PLAYER, 10 * 1000);
        }
    }

    public static boolean isHDMIPlugged() {
        return mHDMIPlugged;
    }

    public static QimoExecutionResult setAudioTrack(String track) {
        QimoExecutionResult execResult = new QimoExecutionResult();
        // The track string is checked against the tracks QimoVideoCallbakInfo reports as
        // available; an unknown track is refused with a toast and nothing is sent.
        if (!QimoVideoCallbakInfo.isTracksAvailable(track)) {
            final String tip = StringUtils.getString(R.string.phone_msg_wrong_action);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else {
            Log.i(TAG, "want to change audio track now");
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.CHANGE_AUDIO_TRACK, track);
            execResult.result = true;
        }
        return execResult;
    }

    public static QimoExecutionResult setDolby(boolean enable) {
        SuperPlayerService sps = SuperPlayerService.instance();
        QimoExecutionResult execResult = new QimoExecutionResult();
        // Earphone and speed-up modes block only enabling; the player-tag check below refuses
        // disabling as well when the player is not QiyiPlayerAdapter.
        if (enable && MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.EARPHONEMODE)) {
            final String tip = StringUtils.getString(R.string.earphone_disable_dolby);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else if (enable && MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.SPEEDUPMODE)) {
            final String tip = StringUtils.getString(R.string.speedup_disable_dolby);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else if (!"QiyiPlayerAdapter".equals(sps.getPlayerTag())) {
            final String tip = StringUtils.getString(R.string.phone_msg_nodolby_source);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else if (enable && ((VideoDefinition.plusDolby(sps.getDefinition()) == sps.getDefinition())
                || !QimoVideoCallbakInfo.isResAvailable(String.valueOf(VideoDefinition.plusDolby(sps.getDefinition()))))) {
            final String tip = StringUtils.getString(R.string.phone_msg_nodolby_video);
            LandeRelToast.makeText(ContextUtil.getContext(), tip, 3500).show();
            execResult.result = false;
            execResult.msg = tip;
        } else {
            Log.i(TAG, "want to enable dolby: " + enable);
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.SET_DOLBY, Boolean.valueOf(enable));
            execResult.result = true;
        }

        return execResult;
    }

    public static QimoExecutionResult setStretchMode(int strMode) {
        QimoExecutionResult execResult = new QimoExecutionResult();
        SuperPlayerService sps = SuperPlayerService.instance();
        // Modes of 10 and above are refused when the service is missing or the player is
        // QiyiPlayerAdapter, with a 2-second toast; every other mode is sent unchecked.
        if (strMode >= 10 && (sps == null || "QiyiPlayerAdapter".equals(sps.getPlayerTag()))) {
            final String msg = StringUtils.getString(R.string.mirror_flip_failed_tip);
            LandeRelToast.makeText(ContextUtil.getContext(), msg, 2000).show();
            execResult.result = false;
            execResult.msg = msg;
        } else {
            execResult.result = true;
            MediaCenterStateMachine.getInstance().sendMessage(
                    MediaCenterStateMachine.Msg.SET_STRETCH_MODE, strMode);
        }
        return execResult;
    }

    public static QimoExecutionResult setPlayMode(int repeat) {
        QimoExecutionResult execResult = new QimoExecutionResult();
        // Only 0 and 1 are accepted; any other value is refused before the player is even looked
        // at, and neither refusal here shows a toast.
        if (repeat != 0
                && repeat != 1) {
            execResult.result = false;
            execResult.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
        } else {
            SuperPlayerService sps = SuperPlayerService.instance();
            if (sps.getActiveModule() != PlayerPropObserver.WorkMode.VIDEO) {
                execResult.result = false;
                execResult.msg = StringUtils.getString(R.string.phone_msg_wrong_action);
            } else {
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SET_PLAY_MODE,
                        repeat, 0, null);
                execResult.result = true;
            }
        }
        return execResult;
    }

    /**
     * An empty albumId is refused. "-1" sends an empty string and ignores tvId; otherwise tvId
     * must be non-empty, and albumId "123" with tvId "456" sends "123|456".
     */
    public static QimoExecutionResult changeWatchTa(String albumId, String tvId) {
        QimoExecutionResult executionResult = new QimoExecutionResult();
        if (StringUtils.isEmpty(albumId)) {
            executionResult.result = false;
            executionResult.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
        } else {
            executionResult.result = true;
            if ("-1".equals(albumId)) {
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.CHANGE_WATCH_TA, "");
            } else if (!StringUtils.isEmpty(tvId)) {
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.CHANGE_WATCH_TA, albumId + "|" + tvId);
            } else {
                executionResult.result = false;
                executionResult.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
            }
        }
        return executionResult;
    }

    /**
     * Posting to the main-looper handler lets callers on any thread show the toast; msgID is
     * resolved to text only when the Runnable runs.
     */
    private static void showToast(final int msgID) {
        mHandler.post(new Runnable() {
            public void run() {
                LandeRelToast.makeText(ContextUtil.getContext(),
                        StringUtils.getString(msgID), 2000).show();
            }
        });
    }

    /**
     * -1 on dongle devices and until updateStatus first runs, 1 when the main activity is in the
     * foreground, 2 otherwise; getStatus returns the value from the last updateStatus call.
     */
    private static int landerelStatus = -1;

    public static void updateStatus() {
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            landerelStatus = -1;
        } else {
            landerelStatus = CommonUtil.isMainActivityForground(
                    ContextUtil.getContext()) ? 1 : 2;
        }

    }

    public static int getStatus() {
        return landerelStatus;
    }

    public static void pausePlayer() {
        // Pause and resume send only a message code and 9; the state machine decides what they
        // mean in its current state.
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.PAUSE_PLAYER, 9);
    }

    public static void resumePlayer() {
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.RESUME_PLAYER, 9);
    }

    /**
     * Both parse helpers swallow any parse exception and return the default, so callers cannot
     * tell bad input from a real value equal to the default.
     */
    private static float parseFloat(String value, float defaultValue) {
        float realVal = defaultValue;
        if (!StringUtils.isEmpty(value)) {
            try {
                realVal = Float.parseFloat(value);
            } catch (Exception e) {
            }
        }

        return realVal;
    }

    private static int parseInteger(String value, int defaultValue) {
        int realVal = defaultValue;
        if (!StringUtils.isEmpty(value)) {
            try {
                realVal = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return realVal;
    }

    public static void execChangeDanmakuInfo(HashMap<String, String> map) {

        // 更新弹幕配置，如果弹幕消息必须告诉界面fragment时，返回true
        Boolean isMustSendMsg = TheFinalDanmakuConfig.getInstance().updateConfig(map);
        // updateConfig applies the map and returns whether the UI fragment must be told; the
        // message below is sent whether that flag is true or false, with the flag as its object.
        Log.i(TAG, "是否必须发送弹幕改变消息: " + isMustSendMsg);
        // 将更新结果通知给上层界面(fragment),让他自行更新界面
        Message message = MediaCenterStateMachine.getInstance().obtainMessage(MediaCenterStateMachine.Msg.CHANGE_DANMAKU_CONFIG, isMustSendMsg);
        MediaCenterStateMachine.getInstance().sendMessage(message);
    }

    /**
     * The danmaku getters read TheFinalDanmakuConfig directly, so they reflect
     * execChangeDanmakuInfo at once, before the state machine handles its message.
     */
    public static float getDanmuAlpha() {
        return TheFinalDanmakuConfig.getInstance().getAlpha();
    }

    public static float getDanmuFont() {
        return TheFinalDanmakuConfig.getInstance().getFont();
    }

    public static float getDanmuDuration() {
        return TheFinalDanmakuConfig.getInstance().getDuration();
    }

    public static int getDanmuDensity() {
        return TheFinalDanmakuConfig.getInstance().getDensity();
    }

    public static boolean danmuIsFilterEmoji() {
        return TheFinalDanmakuConfig.getInstance().isFilterEmoji();
    }

    public static boolean danmuIsFilterColortext() {
        return TheFinalDanmakuConfig.getInstance().isFilterColortext();
    }

    public static boolean danmuIsBlockArea() {
        return TheFinalDanmakuConfig.getInstance().isBlockArea();
    }
}
