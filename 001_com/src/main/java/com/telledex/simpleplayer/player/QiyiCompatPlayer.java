/*
 * Plays puma: URIs of type video/puma. It turns the URI's query parameters into a
 * QiyiMediaPlayInfo, fetches playable tracks through QiyiClient and hands them to the
 * AbsEnhancedPlayer base class. preprocessMediaPlayInfo parses the URI first. prepareMediaPlayInfo
 * or prepareVideoTrackInfo then runs the request for play type 1 (updateDashInfo) or 5
 * (updateVrsLiveInfo). The matching update method stores the result as a sorted, de-duplicated
 * track list. mVideoTrackId, the shared mRqstInfo record, the mUser set by login and the mKbSrc
 * set by initialize are read and written across these steps. Tracks flagged with a DRM type have
 * their URI resolved through DRMUtils when media is set or the track is switched, and DRM is
 * stopped on stop().
 */
package com.telledex.simpleplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.intertrust.wasabi.ErrorCodeException;
import com.telledex.server.SimpleHttpServerProxy;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.TrackInfo;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.InternalException;
import com.telledex.simpleplayer.core.exception.StateException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.util.CommandExecutor;
import com.telledex.simpleplayer.util.DRMUtils;
import com.telledex.simpleplayer.util.QiyiClient;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class QiyiCompatPlayer extends AbsEnhancedPlayer {
    public final static String TAG = "QiyiCompatPlayer";
    /**
     * Extras keys put on the selected dash track by updateDashInfo and read back in
     * handleCurrentTrackAtSetMedia, handleCurrentTrackAtSwitchTrack and stop.
     */
    public final static String EXTRA_DRM_TOKEN = "drm_token";
    public final static String EXTRA_DRM_TYPE = "drm_type";
    
    /**
     * Offset added by genServerErrCode so that server error strings map into their own integer
     * range.
     */
    private final static int SERVER_ERROR_CODE_BASE = 1700000000;
    /**
     * Set only by login from JSON. When null, the passport id and cookie are sent to QiyiClient as
     * null.
     */
    private UserInfo mUser;
    /**
     * One shared instance that each request overwrites with its URL and parsed response.
     * getQiyiRequestInfo returns this same object, and the isQiyi/getLgh/getWaterMark commands
     * read it.
     */
    private QiyiRequestInfo mRqstInfo;
    /**
     * Taken from the "src_platform_code" named param in initialize and passed to every QiyiClient
     * request. It stays null if initialize did not supply it.
     */
    private String mKbSrc;

    static {
        // Runs once when the class is loaded, so the QiyiClient singleton is initialized with the
        // application context before any instance issues a request.
        QiyiClient.getInstance().initialize(ContextUtil.getContext());
    }

    public QiyiCompatPlayer(Context context,
                            Looper looper,
                            Object rootPlayerLock,
                            PlayerBuilder builder) {
        super(TAG, context, looper, rootPlayerLock, builder);
        // Starts with an empty request record, so the command getters see null data until a
        // request has run.
        mRqstInfo = new QiyiRequestInfo();
    }

    /**
     * Parsed form of a puma URI, stored in MediaPlayInfo.customData. vrsLive or dash is filled
     * later, depending on playType.
     */
    public static class QiyiMediaPlayInfo {
        public static class VrsLiveInfo {
            public ProVideoTrackInfo[] videoTracks;
            public long startTime;
            public long endTime;
        }

        public static class AuthInfo {
            public String previewType;
            public String previewMode;
            public int previewTime;
            public String tipType;
        }

        public static class DashInfo {
            public ProVideoTrackInfo[] videoTracks;
            public AuthInfo auth;
            public long opTime;
            public long edTime;
            public int cid;
        }

        /**
         * 1 selects the dash path and 5 the live path. Any other value makes the prepare methods
         * throw.
         */
        public int playType;
        public String tvId;
        public String vId;
        public boolean isCharge;
        public VrsLiveInfo vrsLive;
        public DashInfo dash;
    }

    /**
     * Last request URL and parsed response for each of the three QiyiClient calls, kept for the
     * command getters.
     */
    public static class QiyiRequestInfo {
        public String authUrl;
        public QiyiClient.VipAuthInfo authData;
        public String dashUrl;
        public QiyiClient.DashVideoInfo dashData;
        public String vrsLiveUrl;
        public QiyiClient.VrsLiveVideoInfo vrsLiveData;
    }

    @Override
    public int canPlayMedia(String mime, Uri uri, NamedParam... namedParams) {
        synchronized (mLock) {
            return ("video/puma".equals(mime) && "puma".equals(uri.getScheme()))
                    ? 1 : Integer.MAX_VALUE;
        }
    }

    @Override
    protected boolean readDurationFormBasePlayer() {
        // Duration is read from the base player when nothing is loaded yet or the current item is
        // not live.
        return mCurrPlayInfo == null ? true : !mCurrPlayInfo.isLive;
    }

    @Override
    protected boolean readIsLiveFormBasePlayer() {
        return false;
    }

    @Override
    protected boolean allowAddVideoTrack() {
        return false;
    }

    @Override
    protected boolean allowChangeVideoChannel() {
        return false;
    }

    @Override
    protected int initVideoTrackId(Map<String, Object> params) {
        try {
            return (Integer)params.get("qiyi_definition");
        } catch (Exception e) {}
        return 3;
    }

    @Override
    protected boolean initSkipOpEd(Map<String, Object> params) {
        try {
            return (Boolean)params.get("qiyi_skip_op_ed");
        } catch (Exception e) {}
        return true;
    }

    @Override
    protected boolean useBasePlayerTag() {
        return false;
    }
    
    @Override
    protected String buildPreviewInfo(MediaPlayInfo info) {
        // Builds the JSON by string concatenation from the dash auth info. With previewMode "1",
        // previewType "1", previewTime 6 and tipType "0" it yields {"previewMode":1,
        // "previewType":1, "previewTime":6, "data":{"tip_type":"0"}}: only tip_type is quoted. It
        // returns null when there is no dash auth info.
        String previewJson = null;
        if (info != null && info.customData != null) {
            QiyiMediaPlayInfo qInfo= (QiyiMediaPlayInfo)info.customData;
            if (qInfo.dash != null && qInfo.dash.auth != null)
                previewJson = "{\"previewMode\":" + qInfo.dash.auth.previewMode +
                        ", \"previewType\":" + qInfo.dash.auth.previewType +
                        ", \"previewTime\":" + qInfo.dash.auth.previewTime +
                        ", \"data\":{\"tip_type\":\"" + qInfo.dash.auth.tipType +
                        "\"}}";
        }
        return previewJson;
    }

    @Override
    protected void preprocessMediaPlayInfo(MediaPlayInfo mediaPlayInfo) throws ArgumentException{
        if (mediaPlayInfo == null) throw new ArgumentException("media play info is null");

        if (!"puma".equals(mediaPlayInfo.mediaUri.getScheme()))
            throw new ArgumentException("unsupport scheme");

        QiyiMediaPlayInfo info = new QiyiMediaPlayInfo();

        try {
            // A missing "type" parameter also ends here, because Integer.parseInt(null) throws
            // NumberFormatException, so both cases become "invalid play type".
            info.playType = Integer.parseInt(mediaPlayInfo.mediaUri.getQueryParameter("type"));
        } catch (NumberFormatException e) {
            throw new ArgumentException("invalid play type");
        }

        // The flag is considered charged unless the URI says otherwise.
        info.isCharge = mediaPlayInfo.mediaUri.getBooleanQueryParameter("is_charge", true);
        info.tvId = mediaPlayInfo.mediaUri.getQueryParameter("tvid");
        info.vId = mediaPlayInfo.mediaUri.getQueryParameter("vid");

        // attach the parsed puma info; type 5 is live
        mediaPlayInfo.customData = info;
        mediaPlayInfo.isLive = (info.playType == 5);
    }

    private boolean updateLiveAuthInfo(QiyiMediaPlayInfo qmpi)
            throws AbsEnhancedPlayer.CustomErrorException {
        PLog.d(TAG, "updateLiveAuthInfo mVideoTrackId=" + mVideoTrackId);
        String userId = null;
        String userCookie = null;
        if (mUser != null) {
            userId = mUser.getPassportId();
            userCookie = mUser.getPassportCookie();
        }
        PLog.d(TAG, "info.isCharge=" + qmpi.isCharge
                + " tvid=" + qmpi.tvId
                + " vid=" + qmpi.vId);

        // Returns a two-element array: index 0 is the request URL and index 1 the parsed
        // VipAuthInfo, or null when the request failed.
        Object[] vipAuthInfo = QiyiClient.getInstance().checkLiveVipAuth(userCookie,
                qmpi.vId, userId, mKbSrc, mRqstInfo, mVideoTrackId, true);
        String vipAuthUrl = (String)vipAuthInfo[0];
        QiyiClient.VipAuthInfo vipAuth = (QiyiClient.VipAuthInfo)vipAuthInfo[1];

        // Stored before the code checks below, so a failed check still leaves the response visible
        // through getQiyiRequestInfo.
        mRqstInfo.authUrl = vipAuthUrl;
        mRqstInfo.authData = vipAuth;
        boolean needAuth = true;
        // A missing response and any code other than A00000, Q00301 or Q00306 abort with error
        // 14005. Q00301 and Q00306 are accepted but return false.
        if (vipAuth == null) {
            throw new AbsEnhancedPlayer.CustomErrorException(14005,
                    "504,RQSTFAIL", null);
        } else if ("Q00301".equals(vipAuth.code) || "Q00306".equals(vipAuth.code)) {
            needAuth = false;
        } else if (!"A00000".equals(vipAuth.code)) {
            throw new AbsEnhancedPlayer.CustomErrorException(14005,
                    "504,"+vipAuth.code, null);
        }

        return needAuth;
    }

    private QiyiMediaPlayInfo.DashInfo updateDashInfo(QiyiMediaPlayInfo qmpi)
            throws AbsEnhancedPlayer.CustomErrorException {
        PLog.d(TAG, "updateDashInfo");
        String userId = null;
        String userCookie = null;
        if (mUser != null) {
            userId = mUser.getPassportId();
            userCookie = mUser.getPassportCookie();
        }
        // Like the other QiyiClient calls, the result is an array of [request URL, parsed response
        // or null].
        Object[] dashReturn = QiyiClient.getInstance().getDashVideoInfo(qmpi.tvId,
                qmpi.vId, userId, userCookie, mKbSrc, mVideoTrackId, true);
        QiyiClient.DashVideoInfo dashVideoInfo = (QiyiClient.DashVideoInfo)dashReturn[1];
        // The URL and response are recorded before validation, so the exclusive/produced/watermark
        // getters can read whatever the server returned even when parsing fails below.
        mRqstInfo.dashUrl = (String)dashReturn[0];
        mRqstInfo.dashData = dashVideoInfo;
        if (dashVideoInfo == null) {
            // needToStop the parse flow
            throw new AbsEnhancedPlayer.CustomErrorException(14001,
                    "16120802", null);
        } else if (!"A00000".equals(dashVideoInfo.code)) {
            // Non-A00000 codes are turned into a number by genServerErrCode and passed as the
            // error message string.
            throw new AbsEnhancedPlayer.CustomErrorException(14001,
                    ""+genServerErrCode(dashVideoInfo.code), null);
        }

        QiyiMediaPlayInfo.AuthInfo authInfo = null;
        // boss_ts is only present for content with a charge check. When it is absent, auth stays
        // null and updateMediaPlayInfo leaves previewTime untouched.
        if (dashVideoInfo.data != null &&
                dashVideoInfo.data.boss_ts != null) {
            PLog.d(TAG, "has boss_ts, code:" + dashVideoInfo.data.boss_ts.code);
            if (!"A00000".equals(dashVideoInfo.data.boss_ts.code)) {
                throw new AbsEnhancedPlayer.CustomErrorException(14005,
                        "504,"+dashVideoInfo.data.boss_ts.code, null);
            }

            authInfo = new QiyiMediaPlayInfo.AuthInfo();
            authInfo.previewType = dashVideoInfo.data.boss_ts.previewType;
            authInfo.previewTime = dashVideoInfo.data.boss_ts.previewTime;
            // Defaults used when boss_ts has no nested data block. These are the values
            // buildPreviewInfo and updateMediaPlayInfo compare against "1".
            authInfo.previewMode = "0";
            authInfo.tipType = "0";
            if (dashVideoInfo.data.boss_ts.data != null) {
                authInfo.previewMode = dashVideoInfo.data.boss_ts.data.prv;
                authInfo.tipType = dashVideoInfo.data.boss_ts.data.tip_type;
            }
            PLog.d(TAG, "pt: " + authInfo.previewType +
                    ", ptm: " + authInfo.previewTime +
                    ", pm: " + authInfo.previewMode +
                    ", tt: " + authInfo.tipType);
        }

        // An empty program video list is treated the same as a missing response.
        if (dashVideoInfo.data.program != null &&
                dashVideoInfo.data.program.video.length <= 0) {
            // needToStop the parse flow
            throw new AbsEnhancedPlayer.CustomErrorException(14001,
                    "16120802", null);
        }

        QiyiMediaPlayInfo.DashInfo dashInfo = new QiyiMediaPlayInfo.DashInfo();
        dashInfo.auth = authInfo;
        // Opening and ending marks are scaled by 1000 into the units MediaPlayInfo.opTime/edTime
        // hold.
        dashInfo.opTime = dashVideoInfo.data.p.bt * 1000L;
        dashInfo.edTime = dashVideoInfo.data.p.et * 1000L;
        dashInfo.cid = dashVideoInfo.data.cid;
        PLog.d(TAG, "mVideoTrackId=" + mVideoTrackId);

        // Stays 0 unless a video entry is marked _selected. mVideoTrackId is forced to this value
        // at the end, so with no selected entry it becomes 0.
        int dashBid = 0;
        if (dashVideoInfo.data.program != null) {
            ProVideoTrackInfo[] videoTrackInfos =
                    new ProVideoTrackInfo[dashVideoInfo.data.program.video.length];
            for (int i = 0; i < videoTrackInfos.length; i++) {
                int serverBid = dashVideoInfo.data.program.video[i].bid;
                boolean isHVC = "265ts".equals(dashVideoInfo.data.program.video[i].ff);
                // Server bids are converted into local definition ids; the codec matters, since
                // "265ts" entries pass isHVC = true.
                int localBid = VideoDefinition.DashToNormal(serverBid, isHVC);
                PLog.d(TAG, "serverBid=" + serverBid +
                        " isHVC=" + isHVC + " localBid=" + localBid);
                videoTrackInfos[i] = new ProVideoTrackInfo(localBid, null);
                // only the selected track gets an m3u8 uri
                if (dashVideoInfo.data.program.video[i]._selected) {
                    dashBid = localBid;
                    PLog.d(TAG, "_selected=" + localBid);
                    String m3u8 = dashVideoInfo.data.program.video[i].m3u8;
                    // The m3u8 playlist arrives as text, not a URL. It is served through the local
                    // SimpleHttpServerProxy, and the returned URI becomes the track's playback
                    // URI.
                    String uri = SimpleHttpServerProxy.getInstance().addStringContent(
                            m3u8, "m3u8", this);
                    videoTrackInfos[i].setUri("video/m3u8", Uri.parse(uri), 0);
                    PLog.d(TAG, "url=" + uri);

                    if (dashVideoInfo.data.program.video[i].drm == null) {
                        // DRM type 0 means no DRM handling; 1 makes handleCurrentTrackAt* route
                        // the URI through openProxyForDRM. A preview DRM entry stores an empty
                        // token, which openProxyForDRM treats as trial watch and leaves the URI
                        // unchanged.
                        videoTrackInfos[i].extras.put(EXTRA_DRM_TYPE, 0);
                    } else {
                        videoTrackInfos[i].extras.put(EXTRA_DRM_TYPE, 1);
                        if (dashVideoInfo.data.program.video[i].drm.preview)
                            videoTrackInfos[i].extras.put(EXTRA_DRM_TOKEN, "");
                        else
                            videoTrackInfos[i].extras.put(EXTRA_DRM_TOKEN,
                                    dashVideoInfo.data.program.video[i].drm.t.token);
                    }
                }
            }

            dashInfo.videoTracks = videoTrackInfos;
        }

        // Keeps mVideoTrackId in line with the definition the server chose, which may differ from
        // the requested one.
        if (mVideoTrackId != dashBid) {
            PLog.d(TAG, "something is wrong change to dashBid=" + dashBid);
            mVideoTrackId = dashBid;
        }
        return dashInfo;
    }

    private QiyiMediaPlayInfo.VrsLiveInfo updateVrsLiveInfo(QiyiMediaPlayInfo qmpi)
            throws AbsEnhancedPlayer.CustomErrorException{
        String userId = null;
        if (mUser != null)
            userId = mUser.getPassportId();
        PLog.d(TAG, "mVideoTrackId=" + mVideoTrackId);
        Object[] vrsLiveReturn = QiyiClient.getInstance().getLiveVideoInfo(qmpi.tvId,
                qmpi.vId, userId, mKbSrc, true);
        String vrsLiveUrl = (String)vrsLiveReturn[0];
        QiyiClient.VrsLiveVideoInfo vrsLiveVideoInfo = (QiyiClient.VrsLiveVideoInfo)vrsLiveReturn[1];
        mRqstInfo.vrsLiveUrl = vrsLiveUrl;
        mRqstInfo.vrsLiveData = vrsLiveVideoInfo;
        // Both a missing response and a response without data abort with 14001/16120802, before
        // the code itself is checked.
        if (vrsLiveVideoInfo == null || vrsLiveVideoInfo.data == null) {
            // needToStop parse flow
            throw new AbsEnhancedPlayer.CustomErrorException(14001,
                    "16120802", null);
        } else if (!"A00000".equals(vrsLiveVideoInfo.code)) {
            throw new AbsEnhancedPlayer.CustomErrorException(14001,
                    ""+genServerErrCode(vrsLiveVideoInfo.code), null);
        }

        if (vrsLiveVideoInfo.data.streams.length <= 0) {
            // needToStop parse flow
            throw new AbsEnhancedPlayer.CustomErrorException(14001,
                "16120802", null);
        } else if (vrsLiveVideoInfo.data.program.endTime != 0 &&
                (vrsLiveVideoInfo.data.timestamp - vrsLiveVideoInfo.data.program.endTime) > 0) {
            throw new AbsEnhancedPlayer.CustomErrorException(14001,
                    "16120805", null);
        }

        // Must run before the auth request, because updateLiveAuthInfo sends mVideoTrackId to the
        // server.
        updateTrackId(vrsLiveVideoInfo);

        if (vrsLiveVideoInfo.data.boss == 2) {
            updateLiveAuthInfo(qmpi);
        }

        QiyiMediaPlayInfo.VrsLiveInfo vrsLiveInfo = new QiyiMediaPlayInfo.VrsLiveInfo();
        vrsLiveInfo.startTime = vrsLiveVideoInfo.data.program.startTime;
        vrsLiveInfo.endTime = vrsLiveVideoInfo.data.program.endTime;
        ProVideoTrackInfo[] videoTrackInfos =
                new ProVideoTrackInfo[vrsLiveVideoInfo.data.streams.length];
        for (int i = 0; i < videoTrackInfos.length; i++) {
            videoTrackInfos[i] = new ProVideoTrackInfo(
                    vrsLiveVideoInfo.data.streams[i].bid,
                    null);
            // When auth data exists for a boss == 2 program, each stream URL gets the auth
            // response's u and t appended as QY00001 and t query parameters. Otherwise the server
            // URL is used as is.
            if (mRqstInfo.authData != null &&
                    mRqstInfo.authData.data != null &&
                    vrsLiveVideoInfo.data.boss == 2)
                videoTrackInfos[i].setUri("video/m3u8", Uri.parse(
                            vrsLiveVideoInfo.data.streams[i].url + "&QY00001=" +
                            mRqstInfo.authData.data.u + "&t=" + mRqstInfo.authData.data.t), 0);
            else
                videoTrackInfos[i].setUri("video/m3u8", Uri.parse(
                        vrsLiveVideoInfo.data.streams[i].url), 0);
        }
        vrsLiveInfo.videoTracks = videoTrackInfos;

        return vrsLiveInfo;
    }

    /**
     * Chooses mVideoTrackId among the live streams. An exact bid match keeps it unchanged.
     * Otherwise the last stream with the same HVCToNormal definition wins. Otherwise the stream
     * ranking highest by NormalOrHVCToDash wins, with 96 as the starting candidate, so 96 remains
     * when no stream outranks it.
     */
    private void updateTrackId(QiyiClient.VrsLiveVideoInfo liveInfo) {
        int finalBid = 96;
        boolean foundSecondChoice = false;
        int secondChoiceBid = 0;

        for (int i=0; i < liveInfo.data.streams.length; i++) {
            int serverBid = liveInfo.data.streams[i].bid;
            if (serverBid == mVideoTrackId) {
                //we found it
                return;
            }

            int serverBid2Def = VideoDefinition.HVCToNormal(serverBid);
            int mVideoTrackIdDef = VideoDefinition.HVCToNormal(mVideoTrackId);
            // Streams matched as a second choice are not also considered for the highest-ranking
            // fallback.
            if (serverBid2Def == mVideoTrackIdDef) {
                foundSecondChoice = true;
                secondChoiceBid = serverBid;
            } else if ((VideoDefinition.NormalOrHVCToDash(serverBid)) >
                    (VideoDefinition.NormalOrHVCToDash(finalBid))) {
                finalBid = serverBid;
            }
        }

        if (foundSecondChoice) {
            mVideoTrackId = secondChoiceBid;
            PLog.d(TAG, "set second choice mVideoTrackId=" + mVideoTrackId);
            return ;
        }

        mVideoTrackId = finalBid;
        PLog.d(TAG, "not find bid, set mVideoTrackId=" + mVideoTrackId);
    }

    /**
     * Packs a server code string into an int: the base, plus the first character's code times
     * 100000, plus the rest parsed as a number. For "Q00301": 1,700,000,000 + 81*100000 + 301 =
     * 1,708,100,301. An empty or null string gives the base alone, and a non-numeric tail
     * contributes 0.
     */
    private int genServerErrCode(String errStr) {
        int code = SERVER_ERROR_CODE_BASE;
        if (!TextUtils.isEmpty(errStr)) {
            code += (int)errStr.charAt(0) * 100000;

            int num = 0;
            try {
                num = Integer.parseInt(errStr.substring(1));
            } catch (NumberFormatException e) {}
            code += num;
        }
        return code;
    }

    @Override
    protected Object[] handleTrackInvalid(String errStr) {
        return null;
    }


    @Override
    protected Object[] prepareMediaPlayInfo(MediaPlayInfo mediaPlayInfo)
            throws AbsEnhancedPlayer.CustomErrorException{
        Object[] resultsTmpData = null;
        if (mediaPlayInfo.customData != null &&
            (mediaPlayInfo.videoTracks == null || mediaPlayInfo.videoTracks.size() <= 0)) {
            QiyiMediaPlayInfo qmpi = (QiyiMediaPlayInfo)mediaPlayInfo.customData;
            resultsTmpData = new Object[1];
            switch (qmpi.playType) {
                case 1:
                    resultsTmpData[0] = updateDashInfo(qmpi);
                    break;
                case 5:
                    resultsTmpData[0] = updateVrsLiveInfo(qmpi);
                    break;
                default:
                    throw new AbsEnhancedPlayer.CustomErrorException(
                        14001,
                        "16120806", 0);
            }
        }

        return resultsTmpData;
    }

    @Override
    protected void updateMediaPlayInfo(MediaPlayInfo mediaPlayInfo, Object[] resultsTmpData) {
        if (mediaPlayInfo != null && mediaPlayInfo.customData != null &&
                resultsTmpData != null && resultsTmpData.length != 0) {
            QiyiMediaPlayInfo qmpi = (QiyiMediaPlayInfo)mediaPlayInfo.customData;
            if (resultsTmpData[0] != null) {
                if (resultsTmpData[0] instanceof QiyiMediaPlayInfo.DashInfo) {
                    qmpi.dash = (QiyiMediaPlayInfo.DashInfo)resultsTmpData[0];
                    if (qmpi.dash.auth != null) {
                        // With auth info present the preview limit starts at -1. It is set to a
                        // real value only when both previewType and previewMode are "1". The value
                        // is treated as minutes and converted to milliseconds minus 3 seconds; for
                        // example, 6 minutes gives 6*60*1000 - 3000 = 357,000.
                        mediaPlayInfo.previewTime = -1;
                        if ("1".equals(qmpi.dash.auth.previewType)
                                && "1".equals(qmpi.dash.auth.previewMode)) {
                            mediaPlayInfo.previewTime = qmpi.dash.auth.previewTime * 60L * 1000L - 3000L;
                        }
                    }
                    mediaPlayInfo.opTime = qmpi.dash.opTime;
                    mediaPlayInfo.edTime = qmpi.dash.edTime;
                    mediaPlayInfo.videoTracks = genVideoTracksList(qmpi.dash.videoTracks);
                } else if (resultsTmpData[0] instanceof QiyiMediaPlayInfo.VrsLiveInfo) {
                    qmpi.vrsLive = (QiyiMediaPlayInfo.VrsLiveInfo)resultsTmpData[0];
                    // On first load a live item gets duration 0. updateVideoTrackInfo later
                    // derives it from the program's start and end times.
                    mediaPlayInfo.duration = 0;
                    mediaPlayInfo.videoTracks = genVideoTracksList(qmpi.vrsLive.videoTracks);
                }
            }
        }
    }

    /**
     * Copies the array into a list sorted by getResWeight, so id 96 sorts first and the rest by
     * ascending id. Adjacent duplicate ids are then collapsed. A null array gives an empty list.
     */
    private List<ProVideoTrackInfo> genVideoTracksList(ProVideoTrackInfo[] tracks) {
        List<ProVideoTrackInfo> tracksList = new ArrayList<>();
        if (tracks != null) {
            for (ProVideoTrackInfo t : tracks) {
                tracksList.add(t);
            }

            class TracksComparator implements Comparator<ProVideoTrackInfo> {
                @Override
                public int compare(ProVideoTrackInfo o1, ProVideoTrackInfo o2) {
                    return getResWeight(o1.getId()) - getResWeight(o2.getId());
                }
            }

            Collections.sort(tracksList, new TracksComparator());

            // of adjacent tracks sharing an id, drop the earlier one
            int i = 0;
            while (i < tracksList.size() - 1) {
                ProVideoTrackInfo t1 = tracksList.get(i);
                ProVideoTrackInfo t2 = tracksList.get(i+1);

                if (t1.getId() == t2.getId()) {
                    // After the removal, index i already holds the next track, so i is not
                    // advanced. The log therefore prints the id of the surviving duplicate, and
                    // runs of three or more equal ids all collapse to one.
                    tracksList.remove(i);
                    PLog.e(TAG, "meet duplicate track id: " + tracksList.get(i).getId());
                    continue;
                }
                i++;
            }
        }
        return tracksList;
    }

    private int getResWeight(int id) {
        // 96 is weighted 0 so it sorts before every positive id.
        if (id == 96) {
            return 0;
        }
        return id;
    }

    @Override
    protected void preprocessVideoTrackInfo(MediaPlayInfo mItem, TrackInfo selectedTrack,
                                            String reason)
            throws ArgumentException {
    }

    @Override
    protected Object[] prepareVideoTrackInfo(MediaPlayInfo mediaPlayInfo, String reason)
            throws AbsEnhancedPlayer.CustomErrorException {
        Object[] resultsTmpData = null;
        if (mediaPlayInfo.customData != null) {
            QiyiMediaPlayInfo qmpi = (QiyiMediaPlayInfo)mediaPlayInfo.customData;
            resultsTmpData = new Object[1];
            switch (qmpi.playType) {
                case 1:
                    resultsTmpData[0] = updateDashInfo(qmpi);
                    break;
                case 5:
                    resultsTmpData[0] = updateVrsLiveInfo(qmpi);
                    break;
                default:
                    throw new AbsEnhancedPlayer.CustomErrorException(
                            14001,
                            "16120806", 0);
            }
        }

        return resultsTmpData;
    }

    @Override
    protected void updateVideoTrackInfo(MediaPlayInfo mediaPlayInfo, Object[] resultsTmpData, String reason) {
        if (mediaPlayInfo != null && mediaPlayInfo.customData != null &&
                resultsTmpData != null && resultsTmpData.length >= 1) {
            QiyiMediaPlayInfo qmpi = (QiyiMediaPlayInfo)mediaPlayInfo.customData;
            if (resultsTmpData[0] != null) {
                if (resultsTmpData[0] instanceof QiyiMediaPlayInfo.DashInfo) {
                    qmpi.dash = (QiyiMediaPlayInfo.DashInfo)resultsTmpData[0];
                    mediaPlayInfo.opTime = qmpi.dash.opTime;
                    mediaPlayInfo.edTime = qmpi.dash.edTime;
                    mediaPlayInfo.videoTracks = genVideoTracksList(qmpi.dash.videoTracks);
                } else if (resultsTmpData[0] instanceof QiyiMediaPlayInfo.VrsLiveInfo) {
                    qmpi.vrsLive = (QiyiMediaPlayInfo.VrsLiveInfo)resultsTmpData[0];
                    mediaPlayInfo.duration = qmpi.vrsLive.endTime - qmpi.vrsLive.startTime;
                    if (mediaPlayInfo.duration < 0) mediaPlayInfo.duration = 0;
                    mediaPlayInfo.videoTracks = genVideoTracksList(qmpi.vrsLive.videoTracks);
                }
            }
        }
    }

    /**
     * Picks a track for trackId. An exact id match is returned at once. Otherwise the method falls
     * back, in order, to the last track with the same NormalOrHVCToDash value, then a track with
     * id 4, then one with id 3, and finally the first track in the list. It returns null when
     * there are no tracks.
     */
    private ProVideoTrackInfo chooseFittestTrackToPlay(MediaPlayInfo mItem, int trackId) {
        if (mItem == null ||
                mItem.videoTracks == null ||
                mItem.videoTracks.size() <= 0) {
            return null;
        }

        ProVideoTrackInfo superTrack = null;
        ProVideoTrackInfo _720PTrack = null;
        ProVideoTrackInfo secondChoice = null;

        for (ProVideoTrackInfo track : mItem.videoTracks) {
            if (track.getId() == trackId) return track;
            // The branches are exclusive, so a track with id 4 or 3 that matches the definition is
            // kept as secondChoice, not as the id fallback.
            if (VideoDefinition.NormalOrHVCToDash(track.getId())
                    == VideoDefinition.NormalOrHVCToDash(trackId)) {
                secondChoice = track;
            } else if (track.getId() == 4) {
                _720PTrack = track;
            } else if (track.getId() == 3) {
                superTrack = track;
            }
        }

        if (secondChoice != null) return secondChoice;
        if (_720PTrack != null) return _720PTrack;
        if (superTrack != null) return superTrack;

        return mItem.videoTracks.get(0);
    }

    @Override
    protected List<Integer> buildRetryTrackIdList(MediaPlayInfo mItem, int trackId) {
        ProVideoTrackInfo proTrack = chooseFittestTrackToPlay(mItem, trackId);
        if (proTrack == null) return null;
        PLog.d(TAG, "buildRetryTrackIdList " + proTrack.getId());
        List<Integer> list = new ArrayList<>();
        list.add(proTrack.getId());
        return list;
    }

    @CommandExecutor.Command
    public String getChannelId() {
        String channelId = null;
        synchronized (mLock){
            if (mCurrPlayInfo != null && mCurrPlayInfo.customData != null) {
                QiyiMediaPlayInfo qInfo= (QiyiMediaPlayInfo)mCurrPlayInfo.customData;
                if (qInfo.dash != null) channelId = Integer.toString(qInfo.dash.cid);
            }
        }
        return channelId;
    }

    @CommandExecutor.Command
    public void login (String userJson) throws StateException, ArgumentException {
        synchronized (mLock) {
            if (userJson == null)
                throw new ArgumentException("login user is null");
            try {
                mUser = new Gson().fromJson(userJson, UserInfo.class);
                PLog.d(TAG, "login() state=" + mUser.getUseState());
            } catch (JsonSyntaxException e) {
                throw new ArgumentException(e);
            }
        }
    }

    @CommandExecutor.Command
    public QiyiRequestInfo getQiyiRequestInfo () {
        synchronized (mLock) {
            return mRqstInfo;
        }
    }

    @CommandExecutor.Command
    public int isQiyiExclusive () {
        synchronized (mLock) {
            int ret = 0;
            try {
                if (isLive())
                    ret = mRqstInfo.vrsLiveData.data.program.exclusive ? 1 : 0;
                else
                    ret = mRqstInfo.dashData.data.content.exclusive;
                PLog.d(TAG, "getQiyiExclusive(), done, id: " + ret);
            } catch (Exception e) {
                PLog.e(TAG, "getQiyiExclusive msg: " + e.getMessage());
            }
            return ret;
        }
    }

    @CommandExecutor.Command
    public int isQiyiProduced () {
        synchronized (mLock) {
            int ret = 0;
            try {
                if (isLive())
                    ret = mRqstInfo.vrsLiveData.data.program.isProduced ? 1 : 0;
                else
                    ret = mRqstInfo.dashData.data.content.isProduced;
                PLog.d(TAG, "isQiyiProduced(), done, id: " + ret);
            } catch (Exception e) {
                PLog.e(TAG, "isQiyiProduced msg: " + e.getMessage());
            }
            return ret;
        }
    }

    @CommandExecutor.Command
    public ArrayList<Integer> getLghList () {
        synchronized (mLock) {
            ArrayList<Integer> lgh = new ArrayList<>();
            try {
                if (isLive()) {
                    lgh.addAll(mRqstInfo.vrsLiveData.data.program.logoHidden);
                }
                else {
                    lgh.addAll(mRqstInfo.dashData.data.p.lgh);
                }
                PLog.d(TAG, "getLghList(), done, id: " + lgh);
            } catch (Exception e) {
                PLog.e(TAG, "getLghList msg: " + e.getMessage());
            }
            return lgh;
        }
    }

    @CommandExecutor.Command
    public Boolean getWaterMarkFlag () {
        synchronized (mLock) {
            Boolean ret = null;
            try {
                if (isLive()) {
                    ret = mRqstInfo.vrsLiveData.data.program.waterMarkFlag;
                } else {
                    int wmarkPos = mRqstInfo.dashData.data.p.wmarkPos;
                    ret = wmarkPos != -1;
                }
                PLog.d(TAG, "getWaterMarkFlag(), done, id: " + ret);
            } catch (Exception e) {
                PLog.e(TAG, "getWaterMarkFlag msg: " + e.getMessage());
            }
            return ret;
        }
    }

    @Override
    public void initialize(NamedParam... namedParams)
            throws ArgumentException, StateException, InternalException {
        synchronized (mLock) {
            // The base initialization runs first, then mKbSrc is read from the same params. A
            // missing key leaves it null.
            super.initialize(namedParams);
            Map<String, Object> m = NamedParam.paramsToMap(namedParams);
            mKbSrc = (String)m.get("src_platform_code");
        }
    }

    @Override
    public void stop() throws StateException, InternalException {
        // The base player is stopped first. DRMUtils.Stop is then called only when the current
        // track was marked with a DRM type above 0.
        super.stop();
        Integer currDrmType = (mCurrPlayInfo == null || mCurrPlayInfo.currVideoTrack == null)
                ? null : (Integer) mCurrPlayInfo.currVideoTrack.extras.get(EXTRA_DRM_TYPE);
        if (currDrmType != null && currDrmType > 0) {
            DRMUtils.Stop();
        }
    }

    @Override
    public void selectTrack(TrackInfo track)
            throws ArgumentException, StateException, UnsupportedException, InternalException {
        // Audio track selection is silently ignored; other track types go to the base player.
        if (track.getType() != TrackInfo.TrackType.AUDIO) super.selectTrack(track);
    }

    @Override
    public TrackInfo[] getTrackInfo(TrackInfo.TrackType type) {
        // No audio tracks are exposed, so audio queries return null.
        return type == TrackInfo.TrackType.AUDIO ? null : super.getTrackInfo(type);
    }

    @Override
    public TrackInfo getSelectedTrack(TrackInfo.TrackType type) {
        return type == TrackInfo.TrackType.AUDIO ? null : super.getSelectedTrack(type);
    }

    @Override
    protected int updateVideoTrackIdAtSetMedia(int videoTrackId, MediaPlayInfo mediaPlayInfo) {
        return videoTrackId;
    }

    @Override
    protected long processCurrentTime(long originValue) {
        return originValue;
    }

    @Override
    protected void handleCurrentTrackAtSetMedia(ProVideoTrackInfo videoTrackInfo)
            throws CustomErrorException {
        Integer currDrmType = (Integer) videoTrackInfo.extras.get(EXTRA_DRM_TYPE);
        String token = (String) videoTrackInfo.extras.get(EXTRA_DRM_TOKEN);
        if (currDrmType != null && currDrmType > 0) {
            videoTrackInfo.setUri("video/m3u8",
                    openProxyForDRM(currDrmType, videoTrackInfo.uri, true, token), 0);
        }
    }

    @Override
    protected void handleCurrentTrackAtSwitchTrack(ProVideoTrackInfo videoTrackInfo)
            throws CustomErrorException {
        Integer currDrmType = (Integer) videoTrackInfo.extras.get(EXTRA_DRM_TYPE);
        String token = (String) videoTrackInfo.extras.get(EXTRA_DRM_TOKEN);
        if (currDrmType != null && currDrmType > 0) {
            videoTrackInfo.setUri("video/m3u8",
                    openProxyForDRM(currDrmType, videoTrackInfo.uri, false, token), 0);
        }
    }

    /**
     * With an empty token the URI is returned unchanged, as a trial watch. Otherwise the token is
     * optionally set and the URI is replaced with the one DRMUtils.GetRealUrl returns.
     */
    public Uri openProxyForDRM(int drmType, Uri drmUri, boolean setMedia, String token)
            throws AbsEnhancedPlayer.CustomErrorException {
        PLog.d(TAG, "openProxyForDRM type=" + drmType + " needToken=" + setMedia
                + " hasToken=" + !StringUtils.isEmpty(token));
        if (StringUtils.isEmpty(token)) {
            PLog.d(TAG, "trial watch");
        } else {
            PLog.d(TAG, "verify watch");
            if (setMedia) {
                try {
                    DRMUtils.SetToken(token);
                } catch (ErrorCodeException e) {
                    String errMsg = e.toString();
                    // Only an error whose text contains -100626 aborts, with 14001/16120811. Any
                    // other ErrorCodeException is dropped, and the URL is still resolved.
                    if (errMsg.contains("-100626")) {
                        throw new AbsEnhancedPlayer.CustomErrorException(14001, "16120811", null);
                    }
                }
            }
            String realUrl = DRMUtils.GetRealUrl(drmUri.toString());
            drmUri = Uri.parse(realUrl);
        }

        PLog.d(TAG, "openProxyForDRM uri=" + drmUri);
        return drmUri;
    }
}
