/*
 * Turns DLNA media metadata into MediaInfo requests for the player and reports playback state back
 * to the DLNA renderer. Each launch method builds a MediaInfo for one media kind, fills it from
 * the DlnaMediaModel, then calls bootPlayer and then startPlayer on the shared RemoteController.
 * Pause, resume, seek and exit forward to the same controller. The state methods set the
 * AVTransport state to PLAYING, PAUSED_PLAYBACK or STOPPED, and do so only when QimoHelper has a
 * renderer. Position and duration are read from MediaCenterStateMachine and formatted with
 * DlnaUtils.formatTimeFromMSInt.
 */
package com.telledex.multiscreen.dlna.mediarender;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.mediarenderer.DlnaMediaModel;
import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.controller.RemoteController;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.util.DlnaUtils;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.qimo.QimoHelper;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.StringEscapeUtils;

public class StandardDLNAController {

    private static final String TAG = "DLNAController";

    private final Context mContext;

    private static StandardDLNAController instance;

    private RemoteController mRemoteController;

    private Handler mHandler;

    /**
     * Lazily creates one shared controller; the context passed on later calls is ignored once the
     * instance exists.
     */
    public static StandardDLNAController getInstance(Context context) {
        if (instance == null) {
            instance = new StandardDLNAController(context);
        }

        return instance;
    }

    public StandardDLNAController(Context context) {
        mContext = context;
        mRemoteController = RemoteController.getInstance(mContext);
        mHandler = new Handler();
    }

    public void launchAudioPlayer(DlnaMediaModel mediaInfo) {
        Log.i(TAG, "==>launchAudioPlayer");

        // Type argument 1 is the one this controller uses for audio, against 2 for images and 0
        // for video.
        MediaInfo mMediaItem = new MediaInfo(1, 0);


        // Album, artist and title go through asciiToString to decode character references; the
        // album URI and media URL are copied as received.
        mMediaItem.musicInfo.album = asciiToString(mediaInfo.getAlbum());

        mMediaItem.musicInfo.albumUri = mediaInfo.getAlbumUri();

        mMediaItem.musicInfo.artist = asciiToString(mediaInfo.getArtist());

        mMediaItem.musicInfo.name = asciiToString(mediaInfo.getTitle());
        Log.v(TAG, "music title is " + mediaInfo.getTitle());

        mMediaItem.musicInfo.uri = mediaInfo.getUrl();

        // songId is the decimal hash code of the URI, or "0" when the URI is null or empty; for
        // example the URI "a" gives "97".
        mMediaItem.musicInfo.songId = TextUtils.isEmpty(mMediaItem.musicInfo.uri) ? "0" : String.valueOf(mMediaItem.musicInfo.uri.hashCode());

        // Every launch method calls bootPlayer before startPlayer with the same MediaInfo.
        mRemoteController.bootPlayer(mMediaItem);
        mRemoteController.startPlayer(mMediaItem);
    }

    public void launchImagePlayer(DlnaMediaModel mediaInfo) {
        Log.i(TAG, "==>launchImagePlayer");

        MediaInfo mMediaItem = new MediaInfo(2, 0);

        mMediaItem.pictureInfo.url = mediaInfo.getUrl();

        mRemoteController.bootPlayer(mMediaItem);
        mRemoteController.startPlayer(mMediaItem);
    }

    public void launchVideoPlayer(DlnaMediaModel mediaInfo) {
        Log.i(TAG, "==>launchVideoPlayer url: " + mediaInfo.getUrl());
        QimoDebug.getInstance().showInfo("PUSH VIDEO --> DLNA, " + CommonUtil.getS2(mediaInfo.getUrl()));

        MediaInfo mediaItem = new MediaInfo(0, 0);
        mediaItem.videoInfo.name = mediaInfo.getTitle();
        // Only the video URI is HTML4-unescaped, e.g. "a?x=1&amp;y=2" becomes "a?x=1&y=2". Audio
        // and image URLs are passed as received.
        mediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(mediaInfo.getUrl());
        Log.d(TAG,"parse url: "+mediaItem.videoInfo.uri);
        // When getS2 of the raw URL equals "tencent", PLAYING is reported to the renderer before
        // the player is booted.
        if(CommonUtil.getS2(mediaInfo.getUrl()).equals("tencent")) {
            onPlaying();
        }

        mRemoteController.bootPlayer(mediaItem);
        mRemoteController.startPlayer(mediaItem);
    }

    public void onSlideshowStart(int uri, String extra) {
        Log.i(TAG, "==>launchImagePlayer for slideshow");
    }

    public void onPlaying() {
        Log.i(TAG, "set dlna status:PLAYING");

        MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
        if (render != null) {
            // Only the state string is supplied; the remaining arguments are passed as null or 0.
            render.getAVTransport().setPlayingState("PLAYING", null, 0, null, null);
        }
    }

    public void onPaused() {
        Log.i(TAG, "set dlna status:PAUSED_PLAYBACK");

        MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
        if (render != null) {
            render.getAVTransport().setPlayingState("PAUSED_PLAYBACK", null, 0, null, null);
        }
    }

    public void onStoped() {
        Log.i(TAG, "set dlna status:STOPPED");

        MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
        if (render != null) {
            render.getAVTransport().setPlayingState("STOPPED", null, 0, null, null);
        }
    }


    public void exitPlayer() {
        // The promotion UI is notified and the player exit is requested before STOPPED is reported
        // to the renderer.
        PromotionUIMessager.notify("dlna_stop", true);
        mRemoteController.exit();
        QimoDebug.getInstance().showInfo("DLNA --> stop");
        onStoped();
    }

    public void resume() {
        mRemoteController.resumePlayer(0);
        //resume
        QimoDebug.getInstance().showEvent("DLNA --> resume");
    }

    public void pause() {
        PromotionUIMessager.setState("is_qimo_pause", false);
        mRemoteController.pausePlayer(0);
        QimoDebug.getInstance().showEvent("DLNA --> pause");
    }

    /**
     * 调用播放器seek方法
     */
    public void onVideoPlayerSeek(int pos){
        Log.i(TAG,"seek to:"+pos);
        QimoDebug.getInstance().showEvent("DLNA --> seek to " + pos);

        // pos is the value that StandardDLNAListenerImpl.Seek got from DlnaUtils.parseSeekTime,
        // passed on unchanged with 0 as the second argument.
        mRemoteController.seekPlayer(pos,0);

    }

    public void onVideoPlayerSetVolume(String desiredvolume) {

    }

    public String getDuration() {
        return DlnaUtils.formatTimeFromMSInt(MediaCenterStateMachine.getInstance().getDuration());
    }

    public String getCurrPos() {
        return DlnaUtils.formatTimeFromMSInt(MediaCenterStateMachine.getInstance().getCurrPos());
    }

    // Decodes "&#NNN;" numeric character references and "&lt;"/"&gt;" entities
    private String asciiToString(String MmdiaString) {

        StringBuffer asciiString = new StringBuffer();
        // Splitting on ';' removes every semicolon, including literal ones. For example, "A&#66;C"
        // splits into "A&#66" and "C", which give "A", 'B' and "C", so the result is "ABC". A
        // piece whose text after "&#" is not an integer is kept verbatim, minus its ';'.
        String[] letters = MmdiaString.replaceAll("&lt;", "<").replaceAll("&gt;", ">").trim().split(";");
        for (int i = 0; i < letters.length; i++) {
            // lastIndexOf takes the last "&#" in a piece, so an earlier one stays literal:
            // "&#38&#66;" gives the piece "&#38&#66", which becomes "&#38B". Because "&lt;" and
            // "&gt;" are replaced before the split, their semicolons never split a piece, and
            // "a&lt;b" becomes "a<b".
            int asciiStartPos = letters[i].lastIndexOf("&#");
            if (asciiStartPos != -1) {
                int code;
                try {
                    // Only decimal references parse; a hex one such as "&#x41;" throws here, and
                    // its piece is kept as "&#x41".
                    code = Integer.parseInt(letters[i].substring(asciiStartPos + 2));
                } catch (NumberFormatException e) {
                    asciiString.append(letters[i]);
                    continue;
                }
                asciiString.append(letters[i].substring(0, asciiStartPos));
                // The cast keeps only the low 16 bits of code, so a value above 65535 wraps
                // instead of failing.
                asciiString.append((char) code);
            } else {
                asciiString.append(letters[i]);
            }
        }

        return asciiString.toString();
    }

}
