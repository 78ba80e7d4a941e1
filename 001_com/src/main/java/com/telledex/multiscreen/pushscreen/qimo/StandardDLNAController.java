/*
 * Maps DLNA push and control requests onto the device media player. controlCommand hands a command
 * name and arguments to a CommandExecutor built around this instance, and the public @Command
 * methods are the operations. Launch methods copy DLNAMedia fields into a new MediaInfo and call
 * bootPlayer then startPlayer on the shared RemoteController. That controller also handles pause,
 * resume, seek and exit, while duration, position and volume go through MediaCenterStateMachine.
 */
package com.telledex.multiscreen.pushscreen.qimo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landerel.dlna.DLNAMedia;
import com.landerel.dlna.IDLNAController;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.controller.RemoteController;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.pushscreen.CommandExecutor;
import com.telledex.multiscreen.pushscreen.CommandExecutor.Command;
import com.telledex.multiscreen.pushscreen.CommandExecutor.InvocationException;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringEscapeUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.lang.reflect.InvocationTargetException;

public class StandardDLNAController implements IDLNAController {
    private static final String TAG = "DLNAController";
    private final Context mContext;
    private RemoteController mRemoteController;
    private CommandExecutor mCommandExecutor;

    public StandardDLNAController(Context context) {
        mContext = context;
        mRemoteController = RemoteController.getInstance(mContext);
        mCommandExecutor = new CommandExecutor(this);
    }

    @Command
    public void launchAudioPlayer(DLNAMedia dlnaMedia) {
        Log.i(TAG, "==>launchAudioPlayer");
        // The first argument is 1 here with musicInfo, 2 with pictureInfo and 0 with videoInfo in
        // the other launch methods; the second is 0 in all three.
        MediaInfo mMediaItem = new MediaInfo(1,
                0);
        // Text fields are decoded by asciiToString, which throws NullPointerException on a null
        // value; the icon URI and uri are copied as received.
        mMediaItem.musicInfo.album = asciiToString(dlnaMedia
                .getAlbum());
        mMediaItem.musicInfo.albumUri = dlnaMedia.getAlbumiconuri();
        mMediaItem.musicInfo.artist = asciiToString(dlnaMedia
                .getArtist());
        mMediaItem.musicInfo.name = asciiToString(dlnaMedia.getTitle());
        Log.v(TAG, "music title is " + dlnaMedia.getTitle());
        mMediaItem.musicInfo.uri = dlnaMedia.getUri();
        // A null or empty uri gives "0", otherwise the decimal uri.hashCode(), so equal URIs share
        // an id; "abc" gives 97*961 + 98*31 + 99 = 96354.
        mMediaItem.musicInfo.songId = TextUtils
                .isEmpty(mMediaItem.musicInfo.uri) ? "0"
                : String.valueOf(mMediaItem.musicInfo.uri.hashCode());
        // Booting comes before starting in all three launch methods.
        mRemoteController.bootPlayer(mMediaItem);
        mRemoteController.startPlayer(mMediaItem);
    }

    @Command
    public void launchImagePlayer(DLNAMedia dlnaMedia) {
        Log.i(TAG, "==>launchImagePlayer");
        MediaInfo mMediaItem = new MediaInfo(2,
                0);
        // Only the uri is read, without the unescaping the video path applies.
        mMediaItem.pictureInfo.url = dlnaMedia.getUri();
        mRemoteController.bootPlayer(mMediaItem);
        mRemoteController.startPlayer(mMediaItem);
    }

    @Command
    public void launchVideoPlayer(DLNAMedia dlnaMedia) {
        Log.i(TAG, "==>launchVideoPlayer url: " + dlnaMedia.getUri());
        QimoDebug.getInstance().showInfo("PUSH VIDEO --> DLNA, " + CommonUtil.getS2(dlnaMedia.getUri()));

        MediaInfo mediaItem = new MediaInfo(0,
                0);

        // Unlike the audio title, the video title is not decoded by asciiToString.
        mediaItem.videoInfo.name = dlnaMedia.getTitle();
        // 传过来的url的xml特殊字符转义了
        mediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(dlnaMedia.getUri());
        // The log above showed the raw uri; here it is unescaped, so "a?x=1&amp;y=2" becomes
        // "a?x=1&y=2".
        Log.d(TAG, "parse url: " + mediaItem.videoInfo.uri);
        mRemoteController.bootPlayer(mediaItem);
        mRemoteController.startPlayer(mediaItem);
    }

    @Command
    public void exitPlayer() {
        PromotionUIMessager.notify("dlna_stop", true);
        mRemoteController.exit();
        QimoDebug.getInstance().showInfo("DLNA --> stop");
    }

    @Command
    public void resume() {
        mRemoteController.resumePlayer(0);
        QimoDebug.getInstance().showEvent("DLNA --> resume");
    }

    @Command
    public void pause() {
        PromotionUIMessager.setState("is_qimo_pause", false);
        mRemoteController.pausePlayer(0);
        QimoDebug.getInstance().showEvent("DLNA --> pause");
    }

    @Command
    public void onVideoPlayerSeek(int position) {
        Log.i(TAG, "seek to:" + position);

        QimoDebug.getInstance().showEvent("DLNA --> seek to " +position);

        int duration = MediaCenterStateMachine.getInstance().getDuration();
        // 接近结尾时往前退 3 秒
        if (duration >= 30000
                && (float) position / duration > 0.9) {
            position -= 3000;
        }
        mRemoteController.seekPlayer(position, 0);
    }
    
    @Command
    public int getDuration() {
        return MediaCenterStateMachine.getInstance().getDuration();
    }

    @Command
    public int getCurrPos() {
        return MediaCenterStateMachine.getInstance().getCurrPos();
    }

    /**
     * Turns &lt; and &gt; back into < and >, and decimal references like &#66; into chars. Input
     * is split on every ';', so literal semicolons are dropped: "A&#66;C" gives pieces "A&#66" and
     * "C", result "ABC". Only the last &# in a piece is decoded; a non-decimal rest such as x42
     * makes parseInt throw NumberFormatException. Codes above 65535 are cut to 16 bits by the char
     * cast.
     */
    private String asciiToString(String MmdiaString) {
        // Empty input splits to one empty piece and returns an empty string; null input throws
        // NullPointerException at replaceAll.
        StringBuffer asciiString = new StringBuffer();
        String[] letters = MmdiaString.replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">").trim().split(";");
        for (int i = 0; i < letters.length; i++) {
            int asciiStartPos = letters[i].lastIndexOf("&#");
            if (asciiStartPos != -1) {
                asciiString.append(letters[i].substring(0, asciiStartPos));
                asciiString.append((char) Integer.parseInt(letters[i]
                        .substring(asciiStartPos + 2)));
            } else {
                asciiString.append(letters[i]);
            }
        }
        return asciiString.toString();
    }

    @Override
    public Object controlCommand(String cmd, Object... params) {
        try {
            // Only these two exception types are caught, logged and turned into null; any other
            // exception reaches the caller.
            return mCommandExecutor.invoke(cmd, params);
        } catch (InvocationException e) {
            Log.e(TAG, "controlCommandError:");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "controlCommandError:");
            e.printStackTrace();
        }
        return null;
    }

    @Command
    public boolean GetMute() {
        return CommonUtil.getMuteState();
    }

    @Command
    public int GetVolume() {
        // -1 means no earphone volume is stored, so the current volume percentage is returned
        // instead.
        int preVolume = SharePrefereceUtil.getInstance()
                .getEarphoneVolume();
        if (preVolume == -1) {
            preVolume = CommonUtil.getVolumePercent();
        }
        return preVolume;
    }

    @Command
    public void SetVolume(int volume) {
        // Volume commands act only when the device reports itself as a dongle.
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            Log.d(TAG, "ignore dlna set volume cmd on tvapp");
            return;
        }

        // Values below 101, negatives included, are sent, and 101 and above are dropped silently;
        // sendMessage exceptions are printed and swallowed.
        if (volume < 101) {
            try {
                MediaCenterStateMachine.getInstance().sendMessage(
                        MediaCenterStateMachine.Msg.SET_VOLUMN, volume, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Command
    public String getMediaSource(String url) {
        // This is the same CommonUtil.getS2 helper that launchVideoPlayer uses for its debug text.
        String mediaSource = CommonUtil.getS2(url);
        return mediaSource;
    }
}
