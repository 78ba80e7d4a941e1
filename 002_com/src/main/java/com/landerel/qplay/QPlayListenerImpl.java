package com.landerel.qplay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iqiyi.android.dlna.sdk.mediarenderer.DlnaMediaModel;
import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.iqiyi.android.dlna.sdk.mediarenderer.QPlayListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.StandardDLNAListener;
import com.landerel.IPluginEntry;
import com.landerel.dlna.DlnaUtils;
import com.landerel.qimo.QimoHelper;
import com.telledex.utils.StringEscapeUtils;

/**
 * QPlay queue and transport handler. Queue calls carrying a queue ID other than the one from
 * SetAVTransportURI are answered "718" and leave the list untouched. The synchronized methods
 * share one lock over the list, the index and the mode. The player is driven through the host's
 * IQPlayController, by command name.
 */
public class QPlayListenerImpl implements QPlayListener, StandardDLNAListener {
    private static final String TAG = "QPlay";
    private static final long DELAY_EXIT_TIME = 1000;
    private static final int WHAT_STOP_PLAYER = 0;
    /**
     * Stays empty until SetAVTransportURI sets it.
     */
    private String mCurQueueID = "";
    private static QPlayListenerImpl sInstance;
    private IQPlayController mQPlayController;
    private TracksMetaDataList mCurTrackList = new TracksMetaDataList();
    private QPlayTrack mCurTrack;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * True means the next Play boots the track at nextPlayIndex instead of resuming.
     */
    private boolean mIsNewMedia = true;
    private int curAudioIndex;
    private IPluginEntry.PlayMode mode = IPluginEntry.PlayMode.NORMAL;
    private int nextPlayIndex = 0;

    public static synchronized QPlayListenerImpl getInstance() {
        if (sInstance == null) {
            sInstance = new QPlayListenerImpl();
        }
        return sInstance;
    }

    public void setQPlayController(IQPlayController controller) {
        mQPlayController = controller;
    }

    /**
     * Null when no controller is set or the command failed.
     */
    private Object command(String name, Object... args) {
        IQPlayController controller = mQPlayController;
        return controller == null ? null : controller.controlCommand(name, args);
    }

    /**
     * The track the host asks for while it queues the list, with the index clamped.
     */
    public synchronized QPlayTrack getQPlayTrack(int index) {
        return mCurTrackList.get(index);
    }

    @Override
    public String onGetMaxTracksReceived() {
        Log.d(TAG, "onGetMaxTracksReceived");
        // Reports no practical limit on queue length.
        return String.valueOf(Integer.MAX_VALUE);
    }

    @Override
    public synchronized String onGetTracksCountReceived() {
        Log.d(TAG, "onGetTracksCountReceived");
        return String.valueOf(mCurTrackList.TracksMetaData.size());
    }

    @Override
    public synchronized String onGetTracksInfoReceived(String startingIndex, String numberOfTracks) {
        Log.d(TAG, "onGetTracksInfoReceived: " + startingIndex + "numberOfTracks: " + numberOfTracks);

        // Protocol indices are 1-based. "1" maps to position 0. An unparseable value becomes -1,
        // and get answers an empty list.
        int startPosition = parseNumber(startingIndex, 0) - 1;
        int num = parseNumber(numberOfTracks, 0);
        return gson.toJson(mCurTrackList.get(startPosition, num));
    }

    private static int parseNumber(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid number: " + value);
            return fallback;
        }
    }

    @Override
    public synchronized String onInsertTracksReceived(String queueID, String startingIndex, String tracksData) {
        Log.d(TAG, "onSetTracksInfoReceived: " + queueID + " startingIndex: " + startingIndex + " tracksData: " + tracksData);
        String s;
        if (!mCurQueueID.equals(queueID)) {
            s = "718";
        } else {

            int startPosition = parseNumber(startingIndex, 0) - 1;
            TracksMetaDataList tmp = TextUtils.isEmpty(tracksData) ? null
                    : gson.fromJson(tracksData, TracksMetaDataList.class);
            if (tmp != null && tmp.TracksMetaData != null) {
                // The reply is the list length before insertion, as insert returns it.
                int count = mCurTrackList.insert(tmp, startPosition);
                s = String.valueOf(count);
            } else {
                s = "0";
            }
        }
        return s;
    }

    @Override
    public void onQPlayAuthReceived(String arg0) {
        Log.d(TAG, "onQPlayAuthReceived: " + arg0);
    }

    @Override
    public synchronized String onRemoveTracksReceived(String queueID, String startingIndex, String numberOfTracks) {
        Log.d(TAG, "onSetTracksInfoReceived: " + queueID + " startingIndex: " + startingIndex + " numberOfTracks: " + numberOfTracks);
        String s;
        if (!mCurQueueID.equals(queueID)) {
            s = "718";
        } else {
            int startPosition = parseNumber(startingIndex, 0) - 1;
            int num = parseNumber(numberOfTracks, 0);
            // A count of -1 removes everything from startPosition to the end.
            int count = mCurTrackList.remove(startPosition, num);
            s = String.valueOf(count);
        }
        return s;
    }

    @Override
    public void onSetNetworkReceived(String arg0, String arg1, String arg2, String arg3) {
        Log.d(TAG, "onSetNetworkReceived: " + arg0 + " arg1: " + arg1 + " arg2: " + arg2 + " arg3: " + arg3);

    }

    @Override
    public synchronized String onSetTracksInfoReceived(String queueID, String startIndex, String nextIndex, String tracksData) {
        Log.d(TAG, "onSetTracksInfoReceived: " + queueID + " startIndex: " + startIndex + " nextIndex: " + nextIndex + " TracksData: "
                + tracksData);
        String s;
        if (!mCurQueueID.equals(queueID)) {
            s = "718";
        } else {
            TracksMetaDataList tmp = TextUtils.isEmpty(tracksData) ? null
                    : gson.fromJson(tracksData, TracksMetaDataList.class);
            if (tmp != null && tmp.TracksMetaData != null) {
                int startPosition = parseNumber(startIndex, 0) - 1;
                int nextPosition = parseNumber(nextIndex, 0) - 1;

                // next stays 0 unless nextPosition falls inside the incoming tracks. It is checked
                // against the new data's length, not the merged list.
                int len = tmp.TracksMetaData.size();
                int next = 0;
                if (nextPosition >= 0 && nextPosition <= len - 1) {
                    next = nextPosition;
                }

                // A startIndex of "-1" parses to -2, which replaces the whole list.
                int count = mCurTrackList.set(tmp, startPosition, nextPosition);
                command("setNextMedia", mCurTrackList.size(), next, mode);
                // 在新列表中重新定位当前歌曲的位置
                if (mCurTrack != null) {
                    // Becomes -1 if the current songID is not in the new list.
                    curAudioIndex = mCurTrackList.indexOf(mCurTrack);
                }
                s = String.valueOf(count);
            } else {
                s = "0";
            }
        }
        return s;
    }

    @Override
    public boolean GetMute(int arg0, String arg1) {
        return false;
    }

    @Override
    public int GetVolume(int arg0, String arg1) {
        return 0;
    }

    @Override
    public void Next(int arg0) {
        Log.d(TAG, "Next: " + arg0);
    }

    @Override
    public synchronized void Pause(int arg0) {
        Log.d(TAG, "Pause: " + arg0);
        command("Pause");
    }

    /**
     * Tied to the main looper. Only WHAT_STOP_PLAYER does anything.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_STOP_PLAYER:
                Log.d(TAG, "delay exit player");
                command("exit");
                break;
            default:
                break;
            }
        };
    };

    @Override
    public synchronized void Play(int instanceID, String speed) {
        Log.d(TAG, "Play: " + instanceID + "speed: " + speed);

        // A pending message means Stop came within DELAY_EXIT_TIME (1 s). It must be read before
        // the queue is cleared. Clearing it cancels the exit.
        boolean rePlay = handler.hasMessages(WHAT_STOP_PLAYER);
        handler.removeCallbacksAndMessages(null);

        // Boots the chosen track and queues the ones after it. If the list is empty, nothing is
        // started and mIsNewMedia stays true.
        if (mIsNewMedia) {
            if (mCurTrackList.size() > 0) {
                command("startPlayer", mCurTrackList.get(nextPlayIndex));
                command("setNextMedia", mCurTrackList.size(), nextPlayIndex + 1, mode);
                curAudioIndex = nextPlayIndex;
                mCurTrack = mCurTrackList.get(curAudioIndex);
                mIsNewMedia = false;
            }
        } else {
            // Play right after Stop on the same media restarts it from position 0.
            command("Play", rePlay);
        }
    }

    @Override
    public void Previous(int arg0) {
        Log.d(TAG, "Previous: " + arg0);
    }

    @Override
    public synchronized void Seek(int instanceID, int seekMode, String command) {
        Log.d(TAG, "Seek.command: " + command);

        if (command.startsWith("TRACK_NR")) {

            // "TRACK_NR 3" selects index 2. Zero or unparseable selects the first track, and a
            // number past the end selects the last. It only takes effect on the next Play.
            int targetIndex = parseNumber(command.substring(Math.min(command.length(), "TRACK_NR ".length())), 0);
            if (targetIndex <= 0) {
                nextPlayIndex = 0;
            } else {
                if (targetIndex > mCurTrackList.size()) {
                    Log.e(TAG, "getMediaIndex outOfBounds, index: " + targetIndex + " of " + mCurTrackList.size());
                    nextPlayIndex = mCurTrackList.size() - 1;
                } else {
                    nextPlayIndex = targetIndex - 1;
                }
            }

            mIsNewMedia = true;

        } else if (command.startsWith("REL_TIME")) {

            int seekPos = 0;
            try {
                // A parse failure leaves seekPos at 0, so playback seeks to the start.
                seekPos = DlnaUtils.parseSeekTime(command);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "SeekTo position [" + seekPos + "]");

            command("Seek", seekPos);
        }
    }

    @Override
    public synchronized void SetAVTransportURI(int instanceID, String currentURI, DlnaMediaModel currentURIMetaData) {
        Log.d(TAG, "SetAVTransportURI: " + instanceID + " currentURI: " + currentURI + " DlnaMediaModel: " + currentURIMetaData);
        mCurQueueID = currentURI.substring("iqiyi://".length());
        mIsNewMedia = true;
    }

    @Override
    public void SetMute(int arg0, String arg1, boolean arg2) {
    }

    @Override
    public void SetNextAVTransportURI(int arg0, String arg1, DlnaMediaModel arg2) {
        Log.d(TAG, "SetNextAVTransportURI: " + arg0 + " arg1: " + arg1 + " arg2: " + arg2);
    }

    @Override
    public synchronized void SetPlayMode(int instanceID, String newPlayMode) {
        Log.d(TAG, "SetPlayMode.newPlayMode: " + newPlayMode);
        // Unknown mode names fall back to NORMAL.
        if ("NORMAL".equals(newPlayMode)) {
            mode = IPluginEntry.PlayMode.NORMAL;
        } else if ("REPEAT_TRACK".equals(newPlayMode)) {
            mode = IPluginEntry.PlayMode.SINGLE_LOOP;
        } else if ("REPEAT_ALL".equals(newPlayMode)) {
            mode = IPluginEntry.PlayMode.LIST_LOOP;
        } else {
            mode = IPluginEntry.PlayMode.NORMAL;
        }
        // Re-queues from the track after the current one so the upcoming list follows the new
        // mode, and has the host store the mode.
        command("setPlayMode", mCurTrackList.size(), curAudioIndex + 1, mode);
    }

    @Override
    public void SetVolume(int arg0, String arg1, int arg2) {
    }

    @Override
    public synchronized void Stop(int instanceID) {
        Log.d(TAG, "Stop: " + instanceID);
        // Exit is delayed by 1 s so a following Play can cancel it. Nothing is scheduled while new
        // media is pending.
        if (!mIsNewMedia) {
            handler.sendEmptyMessageDelayed(WHAT_STOP_PLAYER, DELAY_EXIT_TIME);
        }
    }

    /**
     * Only LIST_LOOP advances here, wrapping around. Index 4 of 5 tracks becomes 0.
     */
    public synchronized void audioContinued() {
        Log.d(TAG, "audioContinued: " + curAudioIndex);

        switch (mode) {
        case LIST_LOOP:
            if (mCurTrackList.size() == 0) {
                break;
            }
            curAudioIndex = (curAudioIndex + 1) % mCurTrackList.size();
            mCurTrack = mCurTrackList.get(curAudioIndex);
            break;
        default:
            break;
        }
    }

    public void onPlaying() {
        if (mCurTrack != null) {
            Log.i(TAG, "set qplay status:PLAYING");
            // Only the first track URI is reported. The track number is 1-based.
            String url = StringEscapeUtils.escapeHtm4(mCurTrack.trackURIs.get(0));
            String metaData = gson.toJson(mCurTrack);
            MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
            if (render != null) {
                // Metadata goes out both raw and XML-escaped.
                render.getAVTransport().setPlayingState("PLAYING", url, curAudioIndex + 1, metaData,
                        StringEscapeUtils.escapeXml(metaData));
            }
        }
    }

    public void onPaused() {
        if (mCurTrack != null) {
            Log.i(TAG, "set qplay status:PAUSED_PLAYBACK");
            String url = StringEscapeUtils.escapeHtm4(mCurTrack.trackURIs.get(0));
            String metaData = gson.toJson(mCurTrack);
            MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
            if (render != null) {
                // Paused state passes null in place of the escaped metadata.
                render.getAVTransport().setPlayingState("PAUSED_PLAYBACK", url, curAudioIndex + 1, metaData, null);
            }
        }
    }

    public void onStoped() {
        Log.i(TAG, "set qplay status:STOPPED");
        // No STOPPED report while a new queue is pending.
        if (mIsNewMedia) {
            return;
        }
        if (mCurTrack != null) {
            String url = StringEscapeUtils.escapeHtm4(mCurTrack.trackURIs.get(0));
            String metaData = gson.toJson(mCurTrack);
            MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
            if (render != null) {
                render.getAVTransport().setPlayingState("STOPPED", "x", curAudioIndex + 1, "x", null);
            }
        }
    }

    @Override
    public String onGetLyricSupportTypeReceived() {
        Log.d(TAG, "onGetLyricSupportTypeReceived");
        return "LRC";
    }

    @Override
    public synchronized void onSetLyricReceived(String songId, String lyricType, String lyric) {
        Log.d(TAG, "onSetLyricReceived, songId: " + songId + " lyricType: " + lyricType);
        // Decoded with default flags and the platform charset. The result is forwarded as
        // "songId#lyric".
        String lyricContent = new String(Base64.decode(lyric, 0));
        StringBuilder sb = new StringBuilder(songId);
        sb.append("#").append(lyricContent);
        command("updateQplayLyric", sb.toString());
    }

    public void switchDLNAMode() {
        // Drops any pending delayed exit so switching mode does not close the player.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public String onRemoveAllTracksReceived(String queueID, String updataID) {
        Log.i(TAG, "onRemoveAllTracksReceived,queueId: " + queueID + "updataID: " + updataID);
        String s;
        if (!mCurQueueID.equals(queueID)) {
            s = "718";
        } else {
            // Answers by scheduling a stop. The track list itself is kept. An empty string means
            // success.
            this.Stop(0);
            s = "";
        }
        return s;
    }
}
