/*
 * Builds telemetry records for playback, push, device, network and settings events, plus gzip log
 * uploads, and sends them. Each operation sender starts from getOperationPingbackInfo. That method
 * copies the static identity fields set by initEssentialFields and setBootWay, reads network state
 * and product ids, and returns a record. The sender then adds its ct value and the fields it
 * derives from a PingbackMediaInfo through the private getS2, getS3 and getMedia helpers, and
 * hands the record to PingbackControl. Player records come from getPlayerPingbackInfo and share
 * the static eventid: sendPlayerPingbackInfo opens it, a type "13" record closes it, and
 * sendTmPingbackInfo reports only while it is open. Log uploads fill LogUploadInfo objects, often
 * with logcat text from dumpLogcatContent, and post them through LogUploadControl.
 */
package com.telledex.pingback;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.logupload.LogUploadControl;
import com.telledex.logupload.LogUploadControl.LogUploadCallback;
import com.telledex.logupload.LogUploadInfo;
import com.telledex.pingback.PingbackManager.NetWorkStatus;
import com.telledex.pingback.PingbackManager.P2PStatus;
import com.telledex.pingback.PingbackManager.PlayerStatus;
import com.telledex.pingback.info.OperationPingbackInfo;
import com.telledex.pingback.info.PlayerPingbackInfo;
import com.telledex.pingback.util.PingbackUtil;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class that builds and sends operation, player and log pingbacks.
 *
 */
@SuppressWarnings("unused")
/*package*/ class PingbackHelper {
    private static final String TAG = "PingbackHelper";

    /**
     * Read from the ro.product.firmware system property when the class loads. On non-dongle
     * devices initEssentialFields overwrites it, so records built before that call carry the
     * firmware value and later ones carry qiMoVersion.
     */
    private static String VERSION = PingbackUtil.getSystemProperties("ro.product.firmware");
    /**
     * Reported unchanged as MCV and as the log software version until initEssentialFields replaces
     * it. Every sender reads the static at build time, so the value in a record depends on whether
     * init ran first.
     */
    private static String MEDIACENTER_VERSION = "000000";
    /**
     * Copied into every operation, player and log record. getVideoErrorLogUploadInfo also embeds
     * it in sgti, so a record built before initEssentialFields carries an empty ybid there as
     * well.
     */
    private static String YBID        = "";
    /** Market ID  */
    private static String MKT         = "";
    /** Device Type  */
    private static String DT          = "";
    /**
     * Set only by initEssentialFields. It reaches only the operation records, through
     * getOperationPingbackInfo; player and log records do not copy it.
     */
    private static String MAC         = "";
    /**
     * Written only by setBootWay and read only by sendMediaCenterStartPingbackInfo, which attaches
     * it on non-dongle devices.
     */
    private static String BOOT_WAY    = "";
    /**
     * Computed once at class load from the feature utility's hardware version and stringified.
     * Later changes to that version are not seen.
     */
    private static final String HDV           = String.valueOf(LandeRelFeatureUtils.getInstance().getHardwareVersion());

    /**
     * The five HWID parts are read once at class load. Every operation and player record passes
     * them to setHWID in this fixed order: product, platform, function, board, channel.
     */
    private static final String HWID_PRODUCT = LandeRelFeatureUtils.getInstance().getTVAPPProduct();
    private static final String HWID_PLATFORM = LandeRelFeatureUtils.getInstance().getTVAPPPlatform();
    private static final String HWID_FUNCTION = LandeRelFeatureUtils.getInstance().getTVAPPFunction();
    private static final String HWID_BOARD    = LandeRelFeatureUtils.getInstance().getTVAPPBoard();
    private static final String HWID_CHANNEL  = LandeRelFeatureUtils.getInstance().getTVAPPChannel();

    /** event id shared by the player pingbacks of one playback */
    private static String eventid = null;

    /**
     * Every member is static and the class has no instance state, so the private constructor
     * blocks instantiation.
     */
    private PingbackHelper() {}

    /**
     * Reads the gray config flag for the VRS type on each call, so a change in that config shows
     * up in the next record: enabled sends "1", disabled "0".
     */
    private static String getVrsApi() {
        return GrayConfigUtils.getGrayConfig(GrayConfigUtils.GrayType.TVGUOVRS) ? "1" : "0";
    }

    /**
     * Stores the identity fields in statics that every sender reads at build time. It must run
     * before the first record if those records are to carry real values; records built earlier
     * keep the defaults. Calling it again simply overwrites the values for later records. On a
     * dongle, VERSION keeps the firmware property read at class load.
     */
    public static void initEssentialFields(String qiMoVersion, String ybId, String marketId,
            String deviceType, String mac) {
        MEDIACENTER_VERSION = qiMoVersion;
        YBID = ybId;
        MKT = marketId;
        DT = deviceType;
        MAC = mac;
        // if not dongle, VERSION and MEDIACENTERVERSION should be same
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            VERSION = qiMoVersion;
        }
    }

    /**
     * Affects only records built after the call. Its single reader is
     * sendMediaCenterStartPingbackInfo, so it must be called before that sender for the boot way
     * to appear.
     */
    protected static void setBootWay(String bootway) {
        BOOT_WAY = bootway;
    }
    
    /**
     * Reports a successful push with its timing breakdown. syncMediaTime goes to tm,
     * pushSpeedUpTime to both tm3 and tm5, bufferingTime to both tm4 and tm9, and the fetch, init
     * and surface times to tm6, tm7 and tm8. info and status must be non-null because their fields
     * are read directly. resourceTypeToPshtp throws ClassCastException for any resource type other
     * than 0, 6, 7 or 8, and then nothing is sent.
     */
    public static void sendPushSucPingbackInfo(PingbackMediaInfo info, long syncMediaTime,
            PlayerStatus status, NetWorkStatus netStatus, int speedupVersion, long pushSpeedUpTime,
            long bufferingTime, long fetchPlayerInfoTime, long initPlayerTime, long setSurfaceTime) {
        Log.d(TAG, "sendPushSucPingbackInfo");


        String pshtp = resourceTypeToPshtp(info.resourceType);
        String source = getS2(info);
        String s3 = getS3(info);
        String ra = getMediaRa(info);
        String resolu = getMediaResolu(info);
        String tm = Long.toString(syncMediaTime);
        String tm3 = Long.toString(pushSpeedUpTime);
        String tm4 = Long.toString(bufferingTime);
        String mv = getMediaPlatform(info);
        String speedUp = status.isSpeedUp ? "1" : "0";
        String tiTle = getTitle(info);
        String live = getLiveUrl(info);
        String cache = status.cache ? "1" : "0";
        String tm6 = Long.toString(fetchPlayerInfoTime);
        String tm7 = Long.toString(initPlayerTime);
        String tm8 = Long.toString(setSurfaceTime);
        String qimoType = getQimoType(info);

        // getMediaFc never returns null, so the later fc.equals call cannot throw. aiVoice becomes
        // "1" only for an exact "ai_voice" match; any other value, including "", gives "0".
        String fc = getMediaFc(info);
        String shortVideo = getShortVideo(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        // This ct is shared with the fail, interrupt, result and wifi display result senders, so
        // issuc tells the cases apart. It is "1" here, "0" or "2" in the fail sender, "2" in the
        // interrupt sender, and follows the boolean in the result sender.
        pingbackInfo.setIssuc("1")
                .setTm(tm).setCt("15021720_pshrslt")
                .setConttp("video")
                .setPshtp(pshtp).setS2(source).setRa(ra)
                .setMv(mv).setS3(s3).setPlayerType(status.playerType)
                .setAutoSwitch(String.valueOf(status.autoSwitchTime)).setPlugIn(status.plugIn)
                .setStatus(String.valueOf(speedupVersion)).setSpeedUp(speedUp)
                .setTm3(tm3).setTm4(tm4).setTitle(tiTle).setLive(live)
                .setResolution(resolu).setPlayerCache(cache)
                .setTm5(tm3).setTm6(tm6).setTm7(tm7).setTm8(tm8).setTm9(tm4)
                .setQimoType(qimoType)
                .setLanderelHu(String.valueOf(status.landerel_hu))
                .setLanderelHusy(String.valueOf(status.landerel_husy))
                .setVrsApi(getVrsApi())
                .setAiVoice(fc.equals("ai_voice") ? "1" : "0")
                .setShortVideo(shortVideo);

        // The VIP pair is added only for items carrying qiyiInfo. hu comes from convertVipInfo,
        // and husy falls back to "0" when v_surplus is null or empty. Example: v_type "1" with
        // empty tennis and sport types gives hu "3,-1,-1", and an empty v_surplus gives husy "0".
        if (info.qiyiInfo != null) {
            pingbackInfo.setHu(convertVipInfo(info));
            String vip_surplus = "0";
            if (!TextUtils.isEmpty(info.qiyiInfo.v_surplus)) {
                vip_surplus = info.qiyiInfo.v_surplus;
            }
            pingbackInfo.setHusy(vip_surplus);
        }

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Unlike the success path, this accepts a null info. pshtp and s2 then fall back to fixed
     * defaults, with pshtp equal to the one resource type 7 maps to, and s3 is empty. The media
     * helpers called afterwards all return "" for null, so ra, resolution, mv, title, live and fc
     * become empty. status must still be non-null.
     */
    public static void sendPushFailPingbackInfo(PingbackMediaInfo info, String errorCode, PlayerStatus status,
            NetWorkStatus netStatus, int updateVersion, String errorMsg, String otherMsg) {
        Log.d(TAG, "sendPushFailPingbackInfo");

        String pshtp;
        String s2;
        String s3;

        if (info == null) {
            pshtp = "qiyi";
            s2 = "iqiyi";
            s3 = "";
        } else {
            pshtp = resourceTypeToPshtp(info.resourceType);
            s2 = getS2(info);
            s3 = getS3(info);
        }

        // issuc is "0" for every error code except "-1017007", which is reported as "2", the same
        // issuc value the interrupt sender uses. A null errorCode falls to "0", because the
        // literal is the receiver of equals.
        String issuc = "0";
        if ("-1017007".equals(errorCode)) {
            issuc = "2";
        }
        String ra = getMediaRa(info);
        String resolu = getMediaResolu(info);
        String mv = getMediaPlatform(info);
        String speedUp = status.isSpeedUp ? "1" : "0";
        String tiTle = getTitle(info);
        String live = getLiveUrl(info);
        String cache = status.cache ? "1" : "0";

        String fc = getMediaFc(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15021720_pshrslt")
                .setConttp("video").setPshtp(pshtp)
                .setS2(s2).setRa(ra)
                .setMv(mv).setS3(s3).setPlayerType(status.playerType)
                .setAutoSwitch(String.valueOf(status.autoSwitchTime)).setPlugIn(status.plugIn)
                .setStatus(String.valueOf(updateVersion)).setSpeedUp(speedUp)
                .setTitle(tiTle).setLive(live).setResolution(resolu).setPlayerCache(cache)
                .setVrsApi(getVrsApi())
                .setAiVoice(fc.equals("ai_voice") ? "1" : "0");

        pingbackInfo.setIssuc(issuc).setEc(errorCode).setErrorMsg(errorMsg).setOthMessage(otherMsg);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Reports an interrupted push, always with issuc "2". currentPlayTime goes to tm, and the
     * timing values map as in the success sender (tm3/tm5 and tm4/tm9 paired). A null info gives
     * empty pshtp, s2 and s3, not the defaults the fail sender uses. This record sets no ra, mv,
     * resolution or VIP fields.
     */
    public static void sendPushInteruptPingbackInfo(PingbackMediaInfo info, long currentPlayTime,
            PlayerStatus status, NetWorkStatus netStatus, int updateVersion, long pushSpeedUpTime,
            long bufferingTime, long fetchPlayerInfoTime, long initPlayerTime, long setSurfaceTime) {
        Log.d(TAG, "sendPushInteruptPingbackInfo");

        String pshtp;
        String s2;
        String s3;

        if (info == null) {
            pshtp = "";
            s2 = "";
            s3 = "";
        } else {
            pshtp = resourceTypeToPshtp(info.resourceType);
            s2 = getS2(info);
            s3 = getS3(info);
        }

        String tm = Long.toString(currentPlayTime);
        String tm3 = Long.toString(pushSpeedUpTime);
        String tm4 = Long.toString(bufferingTime);
        String speedUp = status.isSpeedUp ? "1" : "0";
        String tiTle = getTitle(info);
        String live  = getLiveUrl(info);
        String cache = status.cache ? "1" : "0";
        String tm6 = Long.toString(fetchPlayerInfoTime);
        String tm7 = Long.toString(initPlayerTime);
        String tm8 = Long.toString(setSurfaceTime);

        String fc = getMediaFc(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setIssuc("2").setTm(tm)
                .setCt("15021720_pshrslt")
                .setConttp("video").setPshtp(pshtp)
                .setS2(s2).setS3(s3).setPlayerType(status.playerType)
                .setAutoSwitch(String.valueOf(status.autoSwitchTime)).setPlugIn(status.plugIn)
                .setStatus(String.valueOf(updateVersion)).setSpeedUp(speedUp)
                .setTm3(tm3).setTm4(tm4).setTitle(tiTle).setLive(live).setPlayerCache(cache)
                .setTm5(tm3).setTm6(tm6).setTm7(tm7).setTm8(tm8).setTm9(tm4)
                .setVrsApi(getVrsApi())
                .setAiVoice(fc.equals("ai_voice") ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * info, status and p2pStatus must all be non-null because their fields are read before the
     * record is built. cn and p2pSwift turn p2pStatus.useFlash and p2pOpen into "1" or "0". The
     * error goes to ec and the message to errorMsg. No issuc is set on this record.
     */
    public static void sendPlayerErrorPingbackInfo(PingbackMediaInfo info, String errorCode,
            PlayerStatus status, P2PStatus p2pStatus, NetWorkStatus netStatus, String errorMsg) {
        Log.d(TAG, "sendPlayerErrorPingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String s2 = getS2(info);
        String s3 = getS3(info);
        String cn = p2pStatus.useFlash ? "1" : "0";
        String p2pSwift = p2pStatus.p2pOpen ? "1" : "0";
        String ra = getMediaRa(info);
        String resolu = getMediaResolu(info);
        String mv = getMediaPlatform(info);
        String speedUp = status.isSpeedUp ? "1" : "0";
        String tiTle = getTitle(info);
        String live = getLiveUrl(info);
        String cache = status.cache ? "1" : "0";

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCn(cn).setP2PSwift(p2pSwift).setS3(s3)
        .setCt("16041201_playerror")
        .setConttp("video")
        .setPshtp(pshtp).setS2(s2).setEc(errorCode).setRa(ra).setMv(mv)
        .setPlayerType(status.playerType).setAutoSwitch(String.valueOf(status.autoSwitchTime))
        .setPlugIn(status.plugIn).setSpeedUp(speedUp)
        .setErrorMsg(errorMsg)
        .setTitle(tiTle).setLive(live).setResolution(resolu).setPlayerCache(cache);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Shorter push result record. issuc comes straight from the boolean, and conttp comes from
     * info.mediaType, so mediaType must be 0 to 4 or mediaTypeToConttp throws. plugIn carries
     * usedBusiness, status carries the push interval, and tm carries pushMediaTime as the caller
     * already formatted it.
     */
    public static void sendPushResultPingbackInfo(PingbackMediaInfo info, boolean issuc,
            NetWorkStatus netStatus, String usedBusiness, int pushInterval, String pushMediaTime) {
        Log.d(TAG, "sendPushResultPingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String conttp = mediaTypeToConttp(info.mediaType);
        String issucStr = issuc ? "1" : "0";

        String s2 = getS2(info);
        String s3 = getS3(info);

        String fc = getMediaFc(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15021720_pshrslt").setIssuc(issucStr)
        .setConttp(conttp).setPshtp(pshtp)
        .setS2(s2).setS3(s3).setPlugIn(usedBusiness).setStatus(String.valueOf(pushInterval))
        .setTm(pushMediaTime)
        .setVrsApi(getVrsApi())
        .setAiVoice(fc.equals("ai_voice") ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Reports success under its own ct with issuc "1". conttp is derived from mediaType rather
     * than fixed to "video". When qiyiInfo is present it adds the same hu/husy pair as the push
     * success sender, with husy again defaulting to "0". tm is the caller's string, passed through
     * unchanged.
     */
    public static void sendVideoContinueSucPingbackInfo(PingbackMediaInfo info,
            PlayerStatus status, NetWorkStatus netStatus, String tm) {
        Log.d(TAG, "sendVideoContinueSucPingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String conttp = mediaTypeToConttp(info.mediaType);
        String s2 = getS2(info);
        String s3 = getS3(info);
        String ra = getMediaRa(info);
        String resolu = getMediaResolu(info);

        String mv = getMediaPlatform(info);
        String speedUp = status.isSpeedUp ? "1" : "0";
        String tiTle = getTitle(info);
        String cache = status.cache ? "1" : "0";
        String shortVideo = getShortVideo(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("161009_xbkb")
                .setIssuc("1").setConttp(conttp).setPshtp(pshtp)
                .setS2(s2).setRa(ra).setMv(mv).setPlayerType(status.playerType)
                .setS3(s3).setTm(tm).setPlugIn(status.plugIn).setSpeedUp(speedUp)
                .setTitle(tiTle).setResolution(resolu).setPlayerCache(cache)
                .setLanderelHu(String.valueOf(status.landerel_hu))
                .setLanderelHusy(String.valueOf(status.landerel_husy))
                .setShortVideo(shortVideo);

        if (info.qiyiInfo != null) {
            pingbackInfo.setHu(convertVipInfo(info));
            String vip_surplus = "0";
            if (!TextUtils.isEmpty(info.qiyiInfo.v_surplus)) {
                vip_surplus = info.qiyiInfo.v_surplus;
            }
            pingbackInfo.setHusy(vip_surplus);
        }
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Failure counterpart under the same ct with issuc "0". Unlike the success variant it sends no
     * ra, resolution or VIP fields. It carries ec, errorMsg and othMsg instead, and keeps mv,
     * playerType, plugIn, speedUp, title, cache and shortVideo.
     */
    public static void sendVideoContinueFailPingbackInfo(PingbackMediaInfo info,
            String errorCode, PlayerStatus status, NetWorkStatus netStatus, String errorMsg,
            String othMsg) {
        Log.d(TAG, "sendVideoContinueFailPingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String conttp = mediaTypeToConttp(info.mediaType);
        String s2 = getS2(info);
        String s3 = getS3(info);

        String mv = getMediaPlatform(info);
        String speedUp = status.isSpeedUp ? "1" : "0";
        String tiTle = getTitle(info);
        String cache = status.cache ? "1" : "0";
        String shortVideo = getShortVideo(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("161009_xbkb")
                .setIssuc("0").setConttp(conttp).setPshtp(pshtp).setS2(s2).setS3(s3)
                .setEc(errorCode).setMv(mv).setPlayerType(status.playerType).setPlugIn(status.plugIn)
                .setSpeedUp(speedUp).setErrorMsg(errorMsg).setTitle(tiTle).setOthMessage(othMsg)
                .setPlayerCache(cache).setShortVideo(shortVideo);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Needs no media object. s2 is the caller's source or, when that is null or empty, a fixed
     * default. s3 is set only when the caller passes exactly "1"; any other value, including null,
     * leaves s3 unset. Because getOperationPingbackInfo receives null, no pu, deviceid or r is
     * filled.
     */
    public static void sendPushPingbackInfo(boolean issuc, String source,
            String s3, NetWorkStatus netStatus) {
        Log.d(TAG, "sendPushPingbackInfo");
        String s = "iqiyi";
        if (!TextUtils.isEmpty(source))
            s = source;

        String issucStr = issuc ? "1" : "0";
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("15092501_push")
        .setIssuc(issucStr).setS2(s).setConttp("video").setPshtp("qiyi");
        if ("1".equals(s3)) {
            pingbackInfo.setS3("iqiyi_lixian");
        }

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * info and status must be non-null. For resource type 7, ra and resolution both report
     * qiyiInfo.res. Other video resources split them: realRes goes to ra and res goes to
     * resolution. Non-video media types send both as "".
     */
    public static void sendResolutionPingbackInfo(PingbackMediaInfo info,
            PlayerStatus status, NetWorkStatus netStatus) {
        Log.d(TAG, "sendResolutionPingbackInfo");
        String source = getS2(info);
        String s3 = getS3(info);
        String ra = getMediaRa(info);
        String resolu = getMediaResolu(info);
        String speedUp = status.isSpeedUp ? "1" : "0";
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15021743_ra").setRa(ra)
        .setS2(source).setConttp("video")
        .setS3(s3).setPlugIn(status.plugIn).setSpeedUp(speedUp).setResolution(resolu);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Pause and resume records have the same shape and differ only in ct. Both need a non-null
     * info whose resource type resourceTypeToPshtp accepts.
     */
    public static void sendPausePingbackInfo(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendPausePingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String source = getS2(info);
        String s3 = getS3(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15092502_pause")
        .setS2(source).setConttp("video").setPshtp(pshtp).setS3(s3);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * A seekTime of exactly -1 marks a failed seek: issuc "0" and no tm. Any other value,
     * including 0 and other negatives, is reported as a success, with tm set to that number as a
     * string.
     */
    public static void sendSeekPingbackInfo(PingbackMediaInfo info, long seekTime,
            NetWorkStatus netStatus, PlayerStatus status) {
        Log.d(TAG, "sendSeekPingbackInfo");
        String source = getS2(info);
        String s3 = getS3(info);
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String ra = getMediaRa(info);
        String resolu = getMediaResolu(info);
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15092503_seek")
        .setS2(source).setConttp("video")
        .setPshtp(pshtp).setRa(ra).setS3(s3).setPlugIn(status.plugIn).setResolution(resolu);
        if (seekTime == -1) {
            pingbackInfo.setIssuc("0");
        } else {
            pingbackInfo.setIssuc("1").setTm(String.valueOf(seekTime));
        }

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * from carries the caller's earlier resolution, and to reads qiyiInfo.res at send time, so the
     * media info must already hold the new value. Example: change_before 2 with res 4 sends from
     * "2" and to "4". Without qiyiInfo the call only logs and sends nothing.
     */
    public static void sendChangeResPingbackInfo(PingbackMediaInfo info, int change_before,
            PlayerStatus status, NetWorkStatus netStatus) {
        Log.d(TAG, "sendChangeResPingbackInfo");
        // 切换清晰度的pingback只有qiyi视频支持
        if (info.qiyiInfo != null) {
            String source = getS2(info);
            String s3 = getS3(info);
            OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
            pingbackInfo.setCt("15092504_resolu")
            .setS3(s3).setS2(source).setFrom(String.valueOf(change_before))
            .setTo(String.valueOf(info.qiyiInfo.res))
            .setConttp("video").setPlugIn(status.plugIn);

            PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
        }
    }

    public static void sendResumePingbackInfo(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendResumePingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String source = getS2(info);
        String s3 = getS3(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15092505_resume")
        .setS2(source).setConttp("video").setPshtp(pshtp).setS3(s3);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * info may be null here. The media fields are added only when info is present, and then both
     * resourceType and mediaType must be in the ranges their mapping helpers accept, or the call
     * throws before sending.
     */
    public static void sendQuitPingBackInfo(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendQuitPingBackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15092506_quit");
        if (info != null) {
            String source = getS2(info);
            String s3 = getS3(info);
            String pshtp = resourceTypeToPshtp(info.resourceType);
            String conttp = mediaTypeToConttp(info.mediaType);
            pingbackInfo.setConttp(conttp).setPshtp(pshtp).setS2(source).setS3(s3);
        }

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * The volume, rename and jump records carry only the common fields and their ct. info is used
     * only by getOperationPingbackInfo to fill pu, deviceid and r, and may be null.
     */
    public static void sendChangeVolPingbackInfo(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendChangeVolPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15092507_volume");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Always sent with issuc "1". The caller supplies tm as a ready string and errorCode for ec;
     * no media-derived fields are added.
     */
    public static void sendAPdiscntPingbackInfo(PingbackMediaInfo info, String tm, String errorCode,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendAPdiscntPingBackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15092508_apdiscnt").setTm(tm)
        .setIssuc("1").setEc(errorCode);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendRenamePingbackInfo(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendRenamePingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15102001_rename");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendSetSkipPingbackInfo(PingbackMediaInfo info,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendSetSkipPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("15102002_jump");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /** Build basic LagPingbackInfo */
    public static OperationPingbackInfo buildLagPingbackInfo(PingbackMediaInfo pMediaInfo,
            PlayerStatus pPlayerStatus, P2PStatus pP2PStatus,
            NetWorkStatus pNetStatus,
            String pLagFlag, long pLagDuration) {
        // Builds the lag record without sending it. The caller keeps the returned object and later
        // passes it to sendLagPingbackInfo, which adds tm1 and sends it. tm is the wall-clock time
        // at build time. tm2 is pLagDuration, and rate is pNetStatus.linkSpeed. All four object
        // arguments are dereferenced, so none may be null; only pLagFlag may be.
        Log.d(TAG, "sendLagPingbackInfo");

        String source = getS2(pMediaInfo);
        String s3 = getS3(pMediaInfo);
        String pshtp = resourceTypeToPshtp(pMediaInfo.resourceType);
        String ra = getMediaRa(pMediaInfo);
        String resolu = getMediaResolu(pMediaInfo);

        // A new formatter is created for each call. SimpleDateFormat instances are not
        // thread-safe, so one static instance shared by concurrent callers would need locking. The
        // output pattern puts an underscore between date and time.
        String mCurrentFormatDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss",
                Locale.getDefault()).format(new Date());

        // Cdn加速类型 0：http 1：flash
        String cn = pP2PStatus.useFlash ? "1" : "0";
        String p2pSwift = pP2PStatus.p2pOpen ? "1" : "0";
        String mv = getMediaPlatform(pMediaInfo);
        String speedUp = pPlayerStatus.isSpeedUp ? "1" : "0";
        String tm2 = String.valueOf(pLagDuration);
        String tiTle = getTitle(pMediaInfo);
        String live = getLiveUrl(pMediaInfo);
        String cache = pPlayerStatus.cache ? "1" : "0";

        OperationPingbackInfo op = getOperationPingbackInfo(pMediaInfo, pNetStatus);
        op.setCt("16031001_lag")
        .setS2(source).setConttp("video").setPshtp(pshtp)
        .setTm(mCurrentFormatDate).setS3(s3).setCn(cn).setP2PSwift(p2pSwift)
        .setTm2(tm2).setLagFlag(pLagFlag).setRa(ra).setMv(mv)
        .setPlayerType(pPlayerStatus.playerType)
        .setRate(String.valueOf(pNetStatus.linkSpeed))
        .setPlugIn(pPlayerStatus.plugIn).setSpeedUp(speedUp)
        .setTitle(tiTle).setLive(live).setResolution(resolu).setPlayerCache(cache);

        // Items with qiyiInfo get only hu here; unlike the push and continue senders, no husy is
        // set on the lag record.
        if (pMediaInfo.qiyiInfo != null) {
            op.setHu(convertVipInfo(pMediaInfo));
        }

        return op;
    }

    /** Send Lag Type Pingback */
    public static void sendLagPingbackInfo(OperationPingbackInfo pingbackInfo, long lagDuration) {
        // The ct check drops any record that buildLagPingbackInfo did not build, without notice.
        // Example: build with pLagDuration 300, then send with lagDuration 1200, and the record
        // carries tm2 "300" and tm1 "1200". Sending the same object twice sets tm1 again and sends
        // it again.
        if ("16031001_lag".equals(pingbackInfo.getCt())) {
            String tm1 = String.valueOf(lagDuration);
            pingbackInfo.setTm1(tm1);
            PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
        }
    }

    /**
     * issuc reflects isInRange. pshtp is fixed to the value resource type 7 maps to rather than
     * derived from info.resourceType, so this sender does not throw on unmapped resource types;
     * info must still be non-null for getS2.
     */
    public static void sendXBJinDuPingbackInfo(PingbackMediaInfo info, boolean isInRange,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendXBJinDuPingbackInfo");
        String s2 = getS2(info);
        String s3 = getS3(info);

        String issuc = isInRange ? "1" : "0";
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("16041501_xbjindu").setIssuc(issuc)
                .setS2(s2).setConttp("video").setPshtp("qiyi").setS3(s3);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Two independent flags: issuc carries hasLiveParam and issuc2 carries isCached, each as "1"
     * or "0". pshtp is fixed as in the sender above.
     */
    public static void sendXBJuJiPingbackInfo(PingbackMediaInfo info, boolean hasLiveParam,
            boolean isCached, NetWorkStatus netStatus) {
        Log.d(TAG, "sendXBJuJiPingbackInfo");
        String s2 = getS2(info);
        String s3 = getS3(info);

        String issuc1 = hasLiveParam ? "1" : "0";
        String issuc2 = isCached ? "1" : "0";

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("16041502_xbjuji").setIssuc(issuc1)
                .setIssuc2(issuc2).setS2(s2).setConttp("video")
                .setPshtp("qiyi").setS3(s3);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * stillTime is stringified into tm in whatever unit the caller measured. quitStill and color
     * pass through unchanged. info and status must be non-null, and info.mediaType must be 0 to 4
     * because conttp is mapped from it.
     */
    public static void sendStillVideoPingbackInfo(PingbackMediaInfo info, String quitStill,
            long stillTime, String color, PlayerStatus status, NetWorkStatus netStatus) {
        Log.d(TAG, "sendStillVideoPingbackInfo");
        String s2 = getS2(info);
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String conttp = mediaTypeToConttp(info.mediaType);
        String tm = Long.toString(stillTime);
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("170411_stillvideo")
                .setS2(s2).setConttp(conttp).setPshtp(pshtp).setTm(tm)
                .setQuitStill(quitStill).setPlayerType(status.playerType).setColor(color)
                .setPlugIn(status.plugIn);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * conttp is fixed to "music" instead of mapped from mediaType, and the int error code is
     * stringified into ec. s3, ra and the other video fields are not set.
     */
    public static void sendMusicErrorPingbackInfo(PingbackMediaInfo info, int errorCode,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendMusicErrorPingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String s2 = getS2(info);
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("16051301_musicerror")
                .setConttp("music").setPshtp(pshtp)
                .setEc(Integer.toString(errorCode)).setS2(s2);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Always sent with issuc "1". conttp is mapped from mediaType, so a music item sends "music"
     * here as well, but an unmapped media type throws.
     */
    public static void sendMusicPlayedPingbackInfo(PingbackMediaInfo info,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendMusicPlayedPingbackInfo");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String conttp = mediaTypeToConttp(info.mediaType);
        String s2 = getS2(info);
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("161011_songplay")
        .setConttp(conttp).setPshtp(pshtp).setS2(s2).setIssuc("1");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * This sender and those that follow, up to the convenience mode switch, carry no media. Each
     * passes null to getOperationPingbackInfo and sets only its ct, plus ec in this one, so pu,
     * deviceid and r stay unset.
     */
    public static void sendEarphoneExceptionPingback(String errorCode, NetWorkStatus netStatus){
        Log.d(TAG, "sendEarphoneExceptionPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("160719_quit_earphone");
        pingbackInfo.setEc(errorCode);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendEarhponeStartPingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendEarhponeStartPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180809_start_earphone");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendTutorialStartPingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendTutorialStartPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082201_videostart");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendTutorialStopPingback(NetWorkStatus netStatus){
        Log.d(TAG, "sendTutorialStopPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082202_videoend");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendCardFlowClickedPingback(NetWorkStatus netStatus){
        Log.d(TAG, "sendCardFlowClickedPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082203_clickcardflow");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendGuideClickedPingback(NetWorkStatus netStatus){
        Log.d(TAG, "sendGuideClickedPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082204_clickguide");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendGuideShowedPingback( NetWorkStatus netStatus){
        Log.d(TAG, "sendGuideShowedPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082205_showguide");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendSettingPingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendSettingPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082206_clicksettings");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendChooseNamePingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendChooseNamePingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082207_rename");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendAirplaySwitchPingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendAirplaySwitchPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082208_airplayswitch");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * The boolean chooses between two ct values instead of setting issuc, so on and off are
     * counted as separate events.
     */
    public static void sendConvenienceModeSwitchPingbackInfo(NetWorkStatus netStatus, boolean enabled) {
        Log.d(TAG, "sendConvenienceModeSwitchPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        if (enabled) {
            pingbackInfo.setCt("161207_appremoteon");
        } else {
            pingbackInfo.setCt("161207_appremoteoff");
        }
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendUpgradePingbackInfo(NetWorkStatus netStatus, boolean isAutoUpgrade) {
        Log.d(TAG, "sendUpgradePingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        // install：1手动升级  0自动升级
        pingbackInfo.setCt("161209_install").setInstall(isAutoUpgrade ? "0" : "1");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendMoreBtnClickedPingback(NetWorkStatus netStatus){
        Log.d(TAG, "sendMoreBtnClickedPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16082209_clickmore");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendLauncherShowedPingback(NetWorkStatus netStatus){
        Log.d(TAG, "sendLauncherShowedPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("16090501_launchershow");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * breakpoint chooses resumeBp: "1" when the download resumes from a breakpoint, "0" otherwise.
     * No issuc or tm is sent at start.
     */
    public static void sendStartDownloadPackagePingback(NetWorkStatus netStatus, boolean breakpoint){
        Log.d(TAG, "sendStartDownloadPackagePingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("15021711_stardw");
        if(breakpoint) {
            pingbackInfo.setResumeBp("1");
        } else {
            pingbackInfo.setResumeBp("0");
        }

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * On failure it first uploads the latest 500 logcat lines with log type "tvapp_ota_fail"
     * through sendLogPingbackInfo, which may run logcat on the calling thread, and only then sends
     * the result record. Success reports time in tm and failure reports errorCode in ec, never
     * both.
     */
    public static void sendFinishDownloadPackagePingback(boolean isSuccess, String errorCode, long time, NetWorkStatus netStatus){
        Log.d(TAG, "sendFinishDownloadPackagePingback");
        if(!isSuccess) {
            sendLogPingbackInfo(null, 500, "tvapp_ota_fail");
        }

        String issuc = isSuccess ? "1" : "0";

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("15021711_enddw").setIssuc(issuc);
        if(isSuccess) {
            pingbackInfo.setTm(String.valueOf(time));
        } else {
            pingbackInfo.setEc(errorCode);
        }
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * The values pass through without unit conversion: time goes to tm, kernelVersion to osVer,
     * and maximumMemory to memory as a decimal string.
     */
    public static void sendSetupPingback(long time, int maximumMemory, String kernelVersion,  NetWorkStatus netStatus) {
        Log.d(TAG, "sendSetupPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("15021731_setup")
                    .setTm(String.valueOf(time))
                    .setOsVer(kernelVersion)
                    .setMemory(String.valueOf(maximumMemory));
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * otastatus is stringified into its own field. The other update records below carry only their
     * ct, plus manual for the install record.
     */
    public static void sendOtaShowPingbackInfo(int otastatus, NetWorkStatus netStatus) {
        Log.d(TAG, "sendShowCheckUpdateButtonPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170213_otashow").setOtaStatus(String.valueOf(otastatus));

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendOtaNewestPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendOtaNewestPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170213_otanewest");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendOtaDwlPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendOtaDwlPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170213_otadwl");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendOtaInstallPingbackInfo(int manual, NetWorkStatus netStatus) {
        Log.d(TAG, "sendOtaInstallPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170213_otainstall").setManual(String.valueOf(manual));

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * showTime is stringified into tm. info must be non-null with a mapped resource type, and s2
     * comes from getS2, so music items report musicInfo.source.
     */
    public static void sendLrcShowPingback(PingbackMediaInfo info, long showTime, NetWorkStatus netStatus) {
        Log.d(TAG, "sendLrcShowPingback");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String source = getS2(info);
        String tm =Long.toString(showTime);
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("160921_lyricsshow")
        .setPshtp(pshtp).setS2(source).setTm(tm);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * resourcetype 9 is mapped to the pshtp of resource type 7 before resourceTypeToPshtp is
     * called, because that method throws ClassCastException for 9. Any other unmapped value still
     * throws. The pause and resume command senders below repeat this same mapping.
     */
    public static void sendStopCommandPingbackInfo(int resourcetype, boolean inAppRemote,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendStopPingback");

        String pshtp = "";

        if (resourcetype == 9) {
            pshtp = "qiyi";
        } else {
            pshtp = resourceTypeToPshtp(resourcetype);
        }

        String appemote = inAppRemote ? "1" : "0";
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("161121_quit")
        .setPshtp(pshtp).setAppremote(appemote);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendPauseComamndPingbackInfo(int resourcetype, boolean inAppRemote,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendPauseComamndPingbackInfo");

        String pshtp = "";

        if (resourcetype == 9) {
            pshtp = "qiyi";
        } else {
            pshtp = resourceTypeToPshtp(resourcetype);
        }

        String appemote = inAppRemote ? "1" : "0";
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("161121_pause")
        .setPshtp(pshtp).setAppremote(appemote);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendResumeCommandPingbackInfo(int resourcetype, boolean inAppRemote,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendResumeCommandPingbackInfo");

        String pshtp = "";

        if (resourcetype == 9) {
            pshtp = "qiyi";
        } else {
            pshtp = resourceTypeToPshtp(resourcetype);
        }

        String appemote = inAppRemote ? "1" : "0";
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("161121_resume")
        .setPshtp(pshtp).setAppremote(appemote);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * The four sizes are stringified without unit conversion. BOOT_WAY is attached only on
     * non-dongle devices and holds whatever the last setBootWay call stored, or "" if none was
     * made.
     */
    public static void sendMediaCenterStartPingbackInfo(long internalSpaceAll,
            long internalSpaceRemain, long externalSpaceAll, long externalSpaceRemain, NetWorkStatus netStatus) {

        Log.d(TAG, "sendMediaCenterStartPingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("161208_mediacenterstart")
        .setInternalAll(String.valueOf(internalSpaceAll))
        .setInternalRemain(String.valueOf(internalSpaceRemain))
        .setExternalAll(String.valueOf(externalSpaceAll))
        .setExternalRemain(String.valueOf(externalSpaceRemain));

        if(!LandeRelFeatureUtils.getInstance().isDongle()){
            pingbackInfo.setBootWay(BOOT_WAY);
        }

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    /**
     * Start, failure and failout records for a plugin carry the plugin name in pluginType and go
     * through sendPingbackInfo; failure also sets issuc "0" and ec.
     */
    public static void sendPluginStartDownloadPingback(String pluginName,NetWorkStatus netStatus){
        Log.d(TAG, "sendPluginStartDownloadPingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170111_pluginstartdw")
        .setPluginType(pluginName);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    public static void sendPluginDownloadFailPingback(String pluginName, String errorCode, NetWorkStatus netStatus){
        Log.d(TAG, "sendPluginDownloadFailPingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170111_pluginenddw")
        .setPluginType(pluginName).setIssuc("0").setEc(errorCode);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    /**
     * The success record shares its ct with the failure sender and is told apart by issuc "1" and
     * tm. It goes through sendImportantPingback rather than sendPingbackInfo.
     */
    public static void sendPluginDownloadSucPingback(String pluginName, long downloadTime, NetWorkStatus netStatus){
        Log.d(TAG, "sendPluginDownloadSucPingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170111_pluginenddw")
        .setPluginType(pluginName).setIssuc("1").setTm(String.valueOf(downloadTime));

        PingbackControl.getInstance().sendImportantPingback(pingbackInfo);

    }

    public static void sendPluginFailoutPingback(String pluginName, NetWorkStatus netStatus){
        Log.d(TAG, "sendPluginFailoutPingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170413_plugindlfail")
        .setPluginType(pluginName);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    /**
     * netStatus must be non-null here because linkSpeed is read directly; rate ends up with the
     * same value getOperationPingbackInfo already wrote. The string volumes and hotspot values
     * pass through unchanged and the numbers are stringified. hu and husy go to the landerel
     * fields, and mode is reported in playerType.
     */
    public static void sendHCDNVersionPingbackInfo(String HCDNVersion, NetWorkStatus netStatus,
            boolean isOpen, String upload,String downlaod,
            String cache, String hotspots,String hotspotConnectNumber,
            String hotspotConnectionDevice,
            long startTm, long storage, int num, int bind, int hu, int husy,
            int hdmiIn, boolean isRegister, String mode) {
        Log.d(TAG, "sendHCDNVersionPingbackInfo");
        String open = isOpen ? "1" : "0";
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170102_hcdnon")
                .setHCDN(HCDNVersion)
                .setRate(String.valueOf(netStatus.linkSpeed))
                .setUpload(open).setUploadVolume(upload).setHcdnVolume(downlaod)
                .setTotalVolume(cache).setHotspotVolume(hotspots)
                .setHotspotConnections(hotspotConnectNumber)
                .setHotspotDevices(hotspotConnectionDevice)
                .setTm(String.valueOf(startTm))
                .setDlcacheNum(String.valueOf(num))
                .setRemainFlash(String.valueOf(storage))
                .setBindClient(String.valueOf(bind))
                .setLanderelHu(String.valueOf(hu))
                .setLanderelHusy(String.valueOf(husy))
                .setHDMIIn(String.valueOf(hdmiIn))
                .setDeviceRegistered(isRegister)
                .setPlayerType(mode);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendDolbyShowPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendDolbyShowPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("15101301_dolbyshow");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    /**
     * The scene records share one ct and differ by sceneType, "1" through "7", across this sender
     * and the six that follow. issuc carries the boolean where one is passed; the history record
     * has none.
     */
    public static void sendDolbyScenePingbackInfo(boolean isOpen, NetWorkStatus netStatus) {
        Log.d(TAG, "sendDolbyScenePingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170228_sceneshow")
        .setSceneType("1")
        .setIssuc(isOpen ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendEarphoneScenePingbackInfo(boolean isOpen, NetWorkStatus netStatus) {
        Log.d(TAG, "sendEarphoneScenePingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170228_sceneshow")
        .setSceneType("2")
        .setIssuc(isOpen ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendSaveWorryPlayPingbackInfo(boolean issuc, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSaveWorryPlayPingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170228_sceneshow")
        .setSceneType("3")
        .setIssuc(issuc ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendSaveWorryPausePingbackInfo(boolean issuc, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSaveWorryPausePingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170228_sceneshow")
        .setSceneType("4")
        .setIssuc(issuc ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    public static void sendSaveWorryFinishPingbackInfo(boolean issuc, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSaveWorryFinishPingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170228_sceneshow")
        .setSceneType("5")
        .setIssuc(issuc ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    public static void sendSaveWorryHistoryPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendSaveWorryHistoryPingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170228_sceneshow")
        .setSceneType("6");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    public static void sendSaveWorrySpeedUpPingbackInfo(boolean isOpen, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSaveWorrySpeedUpPingbackInfo");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170228_sceneshow")
        .setSceneType("7")
        .setIssuc(isOpen ? "1" : "0");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    /**
     * Sends only when getS2 yields "other". url is videoInfo.uri, or "" when videoInfo is null.
     * pshtp is computed before that check, so an unmapped resource type throws even for items that
     * would send nothing.
     */
    public static void sendOtherProviderUrlPingback(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendOtherProviderUrlPingback");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String source = getS2(info);
        if ("other".equals(source)) {
            String url = "";
            if (info.videoInfo != null) {
                url = info.videoInfo.uri;
            }

            OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
            pingbackInfo.setCt("170526_pshurl")
            .setPshtp(pshtp).setUrl(url);

            PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
        }
    }

    /**
     * issuc is always "1" and the switch state goes in open. mv follows getMediaPlatform, so only
     * resource types 7 and 8 give a non-empty value.
     */
    public static void sendSetDanmuPingback(PingbackMediaInfo info, boolean isOpen, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSetDanmuPingback");
        String source = getS2(info);
        String open = isOpen ? "1" : "0";
        String mv = getMediaPlatform(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("170828_danmu")
        .setS2(source).setIssuc("1").setOpen(open).setMv(mv);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Only ct and mv are added. info may be null, in which case mv is "" and no ids are filled.
     */
    public static void sendAuthErrorPingback(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendAuthErrorPingback");
        String mv = getMediaPlatform(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("171114_autherror").setMv(mv);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    /**
     * mode is passed through unchanged into switchMode; the csize sender below works the same way
     * with csize.
     */
    public static void sendSwitchOperationModePingback(String mode, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSwitchOperationModePingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180306_modeswitch").setSwitchMode(mode);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendChangeCSizePingback(String mode, NetWorkStatus netStatus) {
        Log.d(TAG, "sendChangeCSizePingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("15021737_csize").setCsize(mode);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * The five memory figures are caller-formatted strings and pass through unchanged into their
     * fields.
     */
    public static void sendMemOverflowPingback(String dalvikHeap, String dalvikMemory,
            String nativeHeap, String nativeMemory, String memory, NetWorkStatus netStatus) {
        Log.d(TAG, "sendMemOverflowPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180410_memoverflow")
                .setMemory(memory).setDalvikHeap(dalvikHeap)
                .setDalvikMemory(dalvikMemory)
                .setNativeHeap(nativeHeap)
                .setNativeMemory(nativeMemory);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * The task show, start and finish records carry no media. Only the finish record adds the task
     * name.
     */
    public static void sendTaskShowPingback(NetWorkStatus netStatus) {
        Log.d(TAG,"sendTaskShowPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180614_taskshow");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendTaskStartPingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendTaskStartPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180614_taskstart");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendTaskFinishPingback(String taskname, NetWorkStatus netStatus) {
        Log.d(TAG, "sendTaskFinishPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180614_taskfinish")
                .setTaskName(taskname);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Start and stop use different ct values and separate fields, startType and stopType, for the
     * caller's type string.
     */
    public static void sendWifiDisplayStartPingback(String type, NetWorkStatus netStatus) {
        Log.d(TAG, "sendWifiDisplayStartPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180716_wifidisplay_start")
        .setStartType(type);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendWifiDisplayStopPingback(String type, NetWorkStatus netStatus) {
        Log.d(TAG, "sendWifiDisplayStopPingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("181026_wifidisplay_end")
        .setStopType(type);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendWifiDisplayOnPingback(String tm, NetWorkStatus netStatus) {
        Log.d(TAG, "sendWifiDisplayOnPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180716_wifidisplay_on").setTm(tm);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * cacheid goes into r, the same field getOperationPingbackInfo fills with a tvId for media
     * records. Success adds cacheSpeed as a decimal string; the failure sender below adds ec
     * instead.
     */
    public static void sendDlCacheSucPingback(String cacheid, String source,
            String resolu, long speed, NetWorkStatus netStatus) {
        Log.d(TAG, "sendDlCacheSucPingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo
                .setCt("180824_dlcacherslt")
                .setIssuc("1")
                .setCacheSpeed(String.valueOf(speed))
                .setS2(source)
                .setResolution(resolu)
                .setR(cacheid);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendDlCacheFailPingback(String source, String resolu,
            String errorcode, NetWorkStatus netStatus) {
        Log.d(TAG, "sendDlCacheFailPingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180824_dlcacherslt").setIssuc("0")
                .setS2(source).setResolution(resolu).setEc(errorcode);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendRemoveDlCachePingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendRemoveDlCachePingback");

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180824_removedlcache");

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Only s2 is added. info is passed to getOperationPingbackInfo as well, so ids are filled for
     * media with qiyiInfo or videoInfo.
     */
    public static void sendSwitchSubtitlesPingback(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSwitchSubtitlesPingback");

        String source = getS2(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("181031_switchsubtitles")
                .setS2(source);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Common base for every operation record. On each call it reads nwspeed and nu from system
     * properties, copies the static identity fields and fills pu, deviceid and r from the media
     * object, preferring qiyiInfo over videoInfo. mediaInfo and netStatus may both be null; the
     * fields they would supply are then left unset. Callers add their ct and event fields to the
     * returned object before sending.
     */
    protected static OperationPingbackInfo getOperationPingbackInfo(PingbackMediaInfo mediaInfo,
            NetWorkStatus netStatus) {
        Log.d(TAG, "getOperationPingbackInfo");
        // Falls back to "0" when the property is missing, so nwspeed is always set on operation
        // records.
        String nwspeed = PingbackUtil.getSystemProperties("sys.fb.st.result", "0");
        String nu = getNu();

        OperationPingbackInfo pingbackInfo = new OperationPingbackInfo();
        // t is fixed to "11" for operation records. Player records get the caller's type, or "2"
        // for the duration reports.
        pingbackInfo.setV(VERSION).setT("11")
        .setYbid(YBID).setHdv(HDV)
        .setHWID(HWID_PRODUCT, HWID_PLATFORM, HWID_FUNCTION, HWID_BOARD, HWID_CHANNEL)
        .setMCV(MEDIACENTER_VERSION).setNwspeed(nwspeed).setNu(nu)
        .setMkt(MKT).setDt(DT).setMac(MAC);

        // A qiyiInfo item always writes all three ids, even when they are empty or null. A
        // videoInfo item writes r and deviceid only when they are non-empty and otherwise leaves
        // them unset.
        if (mediaInfo != null && mediaInfo.qiyiInfo != null) {
            pingbackInfo.setPu(mediaInfo.qiyiInfo.uid).setDeviceid(mediaInfo.qiyiInfo.uuid)
                    .setR(mediaInfo.qiyiInfo.tvId);
        } else if (mediaInfo != null && mediaInfo.videoInfo != null) {
            if (!TextUtils.isEmpty(mediaInfo.videoInfo.tvId)) {
                pingbackInfo.setR(mediaInfo.videoInfo.tvId);
            }

            if (!TextUtils.isEmpty(mediaInfo.videoInfo.uuid)) {
                pingbackInfo.setDeviceid(mediaInfo.videoInfo.uuid);
            }
        }

        if (netStatus != null) {
            // netsgl is added only when networkType is exactly "0". The type, rate, class and
            // carrier id are written for any non-null netStatus.
            if ("0".equals(netStatus.networkType)) {
                pingbackInfo.setNetsgl(Integer.toString(netStatus.netsgl));
            }
            pingbackInfo.setNetworkType(netStatus.networkType).setRate(String.valueOf(netStatus.linkSpeed));
            pingbackInfo.setNetworkClass(netStatus.networkClass);
            pingbackInfo.setCarrierId(netStatus.carrierId);
        }

        pingbackInfo.setP1(String.valueOf(getFirstProductId()))
                    .setP2(String.valueOf(getSecondProductId()));

        // Keeps only the last 11 characters, so a 15-character baseband string becomes its
        // substring from index 4. Shorter values pass through whole. A null result is handed to
        // setBaseBandVersion unchanged.
        String baseBandVersion = PingbackUtil.getSystemProperties("sys.version.baseband", null);
        if (baseBandVersion != null && baseBandVersion.length() > 11) {
            baseBandVersion = baseBandVersion.substring(baseBandVersion.length() - 11);
        }
        pingbackInfo.setBaseBandVersion(baseBandVersion);
        return pingbackInfo;
    }

    /**
     * Duration reports are dropped before sendPlayerPingbackInfo has opened an event, after a type
     * "13" record has closed it, and whenever time is below 1000. time is divided by 1000 with
     * truncation: 2500 sends tm "2" and 999 sends nothing. isfinish gives "1", otherwise "2".
     */
    public static void sendTmPingbackInfo(PingbackMediaInfo info, long time,
            boolean isfinish, PlayerStatus playerStatus, P2PStatus p2pStatus, NetWorkStatus netStatus) {
        if (eventid == null ) {
            return;
        }
        Log.d(TAG, "sendTmPingback,playTime:" + time);
        if (time < 1000) {
            return;
        }

        String isfinishStatus = isfinish ? "1" : "2";

        PlayerPingbackInfo pingbackInfo = getPlayerPingbackInfo(info, playerStatus, p2pStatus, netStatus);
        pingbackInfo.setIsFinish(isfinishStatus);

        String tm = Long.toString(time/1000);
        // Tags the record with the current shared eventid so it can be matched with the player
        // records of the same playback.
        pingbackInfo.setVe(eventid).setT("2").setTm(tm);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Owns the eventid lifecycle. The first call with any type other than "13" creates eventid
     * from System.currentTimeMillis(), and later calls reuse it. A "13" call sends with the
     * current id and then clears it. A "13" call with no open event is dropped. type must be
     * non-null because equals is called on it. Example: types "1" then "13" send two records with
     * the same ve, and duration reports are then ignored until the next non-"13" call.
     */
    public static void sendPlayerPingbackInfo(PingbackMediaInfo info, boolean isfinish,
            String type, PlayerStatus playerStatus, P2PStatus p2pStatus, NetWorkStatus netStatus) {
        if (eventid == null ) {
            if (type.equals("13")) {
                return;
            }
            eventid = Long.toString(System.currentTimeMillis());
        }
        Log.d(TAG, "sendPlayerPingbackInfo");

        String isfinishStatus = isfinish ? "1" : "2";

        PlayerPingbackInfo pingbackInfo = getPlayerPingbackInfo(info, playerStatus, p2pStatus, netStatus);
        pingbackInfo.setIsFinish(isfinishStatus);
        pingbackInfo.setVe(eventid).setT(type);

        // Clearing happens after setVe has taken the id, so the closing record still carries it,
        // while any later duration report finds eventid null and returns early.
        if (type.equals("13")) {
           eventid = null;
        }
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Builds a PlayerPingbackInfo directly instead of through getPlayerPingbackInfo, so it carries
     * no PlayerStatus or P2PStatus fields and uses the caller's eventid2 rather than the shared
     * eventid. It applies the same 1000 threshold and truncating division as sendTmPingbackInfo.
     * mediaInfo and netStatus must be non-null, and the resource type must be mapped.
     */
    public static void sendMusicTmPingbackInfo(String eventid2, long time,
            PingbackMediaInfo mediaInfo, String pluginInfo, NetWorkStatus netStatus) {
        Log.d(TAG, "sendMusicTmPingbackInfo");
        if (time < 1000) {
            return;
        }

        String tm = Long.toString(time/1000);
        String pshtp = resourceTypeToPshtp(mediaInfo.resourceType);
        String s2 = getS2(mediaInfo);
        String nu = getNu();

        PlayerPingbackInfo pingbackInfo = new PlayerPingbackInfo();
        pingbackInfo.setV(VERSION).setYbid(YBID).setHdv(HDV)
        .setHWID(HWID_PRODUCT, HWID_PLATFORM, HWID_FUNCTION, HWID_BOARD, HWID_CHANNEL)
        .setT("2").setTm(tm).setPshtp(pshtp)
        .setVe(eventid2).setConttp("music")
        .setS2(s2).setNu(nu).setMkt(MKT)
        .setP1(String.valueOf(getFirstProductId()))
        .setP2(String.valueOf(getSecondProductId()))
        .setPlugIn(pluginInfo).setDT(DT);

        if ("0".equals(netStatus.networkType)) {
            pingbackInfo.setNetsgl(Integer.toString(netStatus.netsgl));
        }
        pingbackInfo.setNetworkType(netStatus.networkType);
        pingbackInfo.setNetworkClass(netStatus.networkClass);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * pshtp is the caller's string, so no resource type mapping or exception applies. ra and
     * resolution both carry mirrorVideoAccuracy. The threshold and seconds truncation match the
     * other duration senders, and netStatus must be non-null.
     */
    public static void sendMirrorTmPingbackInfo(String id, long time,
        String pshtp, String mirrorVideoAccuracy, NetWorkStatus netStatus) {
        Log.d(TAG, "sendMirrorTmPingbackInfo");
        if(time < 1000) {
            return;
        }
        String tm = Long.toString(time / 1000);
        String nu = getNu();

        PlayerPingbackInfo pingbackInfo = new PlayerPingbackInfo();
        pingbackInfo.setV(VERSION).setYbid(YBID).setHdv(HDV)
        .setHWID(HWID_PRODUCT, HWID_PLATFORM, HWID_FUNCTION, HWID_BOARD, HWID_CHANNEL)
        .setT("2").setTm(tm).setPshtp(pshtp)
        .setVe(id).setConttp("mirror")
        .setNu(nu).setMkt(MKT)
        .setP1(String.valueOf(getFirstProductId()))
        .setP2(String.valueOf(getSecondProductId()))
        .setDT(DT)
        .setRa(mirrorVideoAccuracy)
        .setResolution(mirrorVideoAccuracy);

        if ("0".equals(netStatus.networkType)) {
            pingbackInfo.setNetsgl(Integer.toString(netStatus.netsgl));
        }
        pingbackInfo.setNetworkType(netStatus.networkType);
        pingbackInfo.setNetworkClass(netStatus.networkClass);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Same as the mirror duration sender but without pshtp, ra or resolution, and with conttp
     * "wifidisplay". Values below 1000 are dropped and the rest truncated to whole thousands.
     */
    public static void sendWifiDisplayTmPingbackInfo(String id, long time,
            NetWorkStatus netStatus) {
        Log.d(TAG, "sendWifiDisplayTmPingbackInfo");
        if (time < 1000) {
            return;
        }
        String tm = Long.toString(time/1000);
        String nu = getNu();
        PlayerPingbackInfo pingbackInfo = new PlayerPingbackInfo();
        pingbackInfo.setV(VERSION).setYbid(YBID).setHdv(HDV)
        .setHWID(HWID_PRODUCT, HWID_PLATFORM, HWID_FUNCTION, HWID_BOARD, HWID_CHANNEL)
        .setT("2").setTm(tm)
        .setVe(id).setConttp("wifidisplay").setNu(nu).setMkt(MKT)
        .setP1(String.valueOf(getFirstProductId()))
        .setP2(String.valueOf(getSecondProductId()))
        .setDT(DT);

        if ("0".equals(netStatus.networkType)) {
            pingbackInfo.setNetsgl(Integer.toString(netStatus.netsgl));
        }
        pingbackInfo.setNetworkType(netStatus.networkType);
        pingbackInfo.setNetworkClass(netStatus.networkClass);

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    /**
     * Shares the push result ct and sends issuc "1". conttp comes from mediaInfo.mediaType, so
     * mediaType must be 0 to 4. duration goes to tm1, speed to tm2 and timeToPlay to tm, all as
     * strings the caller formatted.
     */
    public static void sendWifiDisplaySucPingback(PingbackMediaInfo mediaInfo,
            NetWorkStatus netStatus, String duration, String speed, String timeToPlay) {
        Log.d(TAG, "sendWifiDisplaySucPingback");
        String pshtp = resourceTypeToPshtp(mediaInfo.resourceType);
        String conttp = mediaTypeToConttp(mediaInfo.mediaType);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(mediaInfo, netStatus);
        pingbackInfo.setCt("15021720_pshrslt")
        .setIssuc("1")
        .setConttp(conttp).setPshtp(pshtp)
        .setTm1(duration).setTm2(speed).setTm(timeToPlay)
        .setVrsApi(getVrsApi());

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * errorMsg is reported through ec with issuc "0". As in the success variant, mediaInfo must be
     * non-null with mapped resource and media types.
     */
    public static void sendWifiDisplayFailPingback(PingbackMediaInfo mediaInfo,
            NetWorkStatus netStatus, String errorMsg) {
        Log.d(TAG, "sendWifiDisplayFailPingback");
        String pshtp = resourceTypeToPshtp(mediaInfo.resourceType);
        String conttp = mediaTypeToConttp(mediaInfo.mediaType);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(mediaInfo, netStatus);
        pingbackInfo.setCt("15021720_pshrslt")
        .setIssuc("0").setConttp(conttp).setPshtp(pshtp).setEc(errorMsg)
        .setVrsApi(getVrsApi());

        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * The mirror fail and setting records and the three mirror level records below each carry only
     * their ct and the common fields.
     */
    public static void sendMirrorFailPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendMirrorFailPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170406_mirrorfail");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendMirrorSettingPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendMirrorSettingPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170428_mirrorsetting");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendMirrorHighPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendMirrorHighPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170428_mirrorhigh");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendMirrorMediumPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendMirrorMediumPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170428_mirrormedium");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendMirrorLowPingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendMirrorLowPingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170428_mirrorlow");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * issuc is passed through as the caller's string rather than derived from a boolean.
     * pluginname goes to s2 and time to tm. The list variant below has the same shape under
     * another ct.
     */
    public static void sendApiPluginUrlPingback(String pluginname, String issuc,  long time, NetWorkStatus netStatus) {
        Log.d(TAG, "sendApiPluginUrlPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170607_urlget");
        pingbackInfo.setIssuc(issuc).setTm(Long.toString(time)).setS2(pluginname);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);

    }

    public static void sendApiPluginListPingback(String pluginname, String issuc, long time, NetWorkStatus netStatus) {
        Log.d(TAG, "sendApiPluginUrlPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("170613_listurlget");
        pingbackInfo.setIssuc(issuc).setTm(Long.toString(time)).setS2(pluginname);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Sent through sendImportantPingback rather than sendPingbackInfo, with only the common fields
     * and its ct.
     */
    public static void sendWifiWresePingbackInfo(NetWorkStatus netStatus) {
        Log.d(TAG, "sendWifiWresePingbackInfo");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180419_wififwrese");
        PingbackControl.getInstance().sendImportantPingback(pingbackInfo);
    }

    /**
     * Passes null as media to getOperationPingbackInfo, so no pu, deviceid or r is attached. getS2
     * still reads info, which must therefore be non-null.
     */
    public static void sendSwitchTracksPingback(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSwitchTracksPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("180605_switchaudio");
        pingbackInfo.setS2(getS2(info));
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    public static void sendHDMIInSwitchPingback(NetWorkStatus netStatus) {
        Log.d(TAG, "sendHDMIInSwitchPingback");
        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(null, netStatus);
        pingbackInfo.setCt("181025_hdmi_other");
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * info must be non-null with resource and media types that the two mapping helpers accept, or
     * the call throws before building the record.
     */
    public static void sendSwitchSoundPingback(PingbackMediaInfo info, NetWorkStatus netStatus) {
        Log.d(TAG, "sendSwitchSoundPingback");
        String pshtp = resourceTypeToPshtp(info.resourceType);
        String conttp = mediaTypeToConttp(info.mediaType);
        String s2 = getS2(info);

        OperationPingbackInfo pingbackInfo = getOperationPingbackInfo(info, netStatus);
        pingbackInfo.setCt("190128_switchsoundeffect")
        .setPshtp(pshtp).setConttp(conttp).setS2(s2);
        PingbackControl.getInstance().sendPingbackInfo(pingbackInfo);
    }

    /**
     * Common base for player records. It combines the media-derived fields, the CPU temperature,
     * the device-registered flag, every PlayerStatus and P2PStatus flag as "1" or "0", the network
     * state and the HDMI state. All four arguments are dereferenced, so none may be null. Callers
     * then set isFinish, ve and t.
     */
    private static PlayerPingbackInfo getPlayerPingbackInfo(PingbackMediaInfo mediaInfo,
            PlayerStatus playerStatus, P2PStatus p2pStatus, NetWorkStatus netStatus) {
        Log.d(TAG, "getPlayerPingbackInfo");

        String pshtp =  resourceTypeToPshtp(mediaInfo.resourceType);
        String s2 = getS2(mediaInfo);
        String s3 = getS3(mediaInfo);
        String ra = getMediaRa(mediaInfo);
        String resolu = getMediaResolu(mediaInfo);
        String nwspeed = PingbackUtil.getSystemProperties("sys.fb.st.result", "0");
        String mv = getMediaPlatform(mediaInfo);
        String fc = getMediaFc(mediaInfo);
        String nu = getNu();
        String tiTle = getTitle(mediaInfo);
        // duration divided by 1000 with truncation, so 90500 gives length "90" and anything below
        // 1000 gives "0".
        String length = String.valueOf(playerStatus.duration/1000);
        String live = getLiveUrl(mediaInfo);

        // Boolean.parseBoolean ignores case, so "TRUE" also counts. Any other value, and the
        // "false" default for an absent property, gives false.
        boolean isActivated = Boolean.parseBoolean(SystemProperties.get("ubootenv.var.device.registered", "false"));

        PlayerPingbackInfo pingbackInfo = new PlayerPingbackInfo();
        // The cast drops any fractional part of the temperature before it is stringified, so 47.8
        // would be sent as "47".
        pingbackInfo.setTemp(String.valueOf((int) LandeRelFeatureUtils.getInstance()
                .getCPUTemp())).setV(VERSION).setMCV(MEDIACENTER_VERSION)
                .setYbid(YBID).setS2(s2).setPshtp(pshtp).setHdv(HDV)
                .setHWID(HWID_PRODUCT, HWID_PLATFORM, HWID_FUNCTION, HWID_BOARD, HWID_CHANNEL)
                .setConttp("video")
                .setNwspeed(nwspeed).setRa(ra).setMv(mv).setFc(fc).setNu(nu)
                .setTitle(tiTle).setS3(s3).setLength(length)
                .setMkt(MKT).setDT(DT).setLive(live).setResolution(resolu)
                .setDeviceRegistered(isActivated);

        // isPurch is "1" only when qiyiInfo.isVip is 1 and "2" otherwise. For videoInfo items the
        // string isVip passes through unchanged, with "2" when it is empty. hu is added only for
        // qiyiInfo items.
        if (mediaInfo.qiyiInfo != null) {
            String isPurch;
            if (mediaInfo.qiyiInfo.isVip == 1) {
                isPurch = "1";
            } else {
                isPurch = "2";
            }

            String cid = mediaInfo.qiyiInfo.cid;

            pingbackInfo.setPu(mediaInfo.qiyiInfo.uid).setDeviceid(mediaInfo.qiyiInfo.uuid)
                    .setIsPurch(isPurch).setR(mediaInfo.qiyiInfo.tvId).setC1(cid);
            pingbackInfo.setHu(convertVipInfo(mediaInfo));
        } else if (mediaInfo != null && mediaInfo.videoInfo != null) {
            if (!TextUtils.isEmpty(mediaInfo.videoInfo.tvId)) {
                pingbackInfo.setR(mediaInfo.videoInfo.tvId);
            }

            if (!TextUtils.isEmpty(mediaInfo.videoInfo.uuid)) {
                pingbackInfo.setDeviceid(mediaInfo.videoInfo.uuid);
            }

            if (!TextUtils.isEmpty(mediaInfo.videoInfo.isVip)) {
                pingbackInfo.setIsPurch(mediaInfo.videoInfo.isVip);
            } else {
                pingbackInfo.setIsPurch("2");
            }
        }

        String p2pSwift = p2pStatus.p2pOpen ? "1" : "0";
        String cn = p2pStatus.useFlash ? "1" : "0";
        pingbackInfo.setp2p(p2pSwift).setCn(cn);
        // mode is "earphone" or empty. danmu, bindClients, subtitles_num and playmode are
        // stringified numbers, and the remaining flags become "1" or "0".
        String mode = playerStatus.isInEarphone ? "earphone" : "";
        String appremote = playerStatus.isInAppRemote ? "1" : "0";
        String danmu = String.valueOf(playerStatus.danmuStatus);
        String speedUp = playerStatus.isSpeedUp ? "1" : "0";
        String fullDownload = playerStatus.isFullDownload ? "1" : "0";
        String cache = playerStatus.cache ? "1" : "0";
        String startSelected = playerStatus.starSelected ? "1" : "0";

        pingbackInfo.setMode(mode).setAppremote(appremote).setDanmu(danmu)
                .setPlayerType(playerStatus.playerType).setHCDN(playerStatus.HCDNVersion)
                .setPlugIn(playerStatus.plugIn)
                .setVideoFormat(playerStatus.videoFormat).setAudioFormat(playerStatus.audioFormat)
                .setSpeedUp(speedUp).setSpeed(playerStatus.speed)
                .setFullDownload(fullDownload)
                .setPlayerCache(cache).setAudioTracks(playerStatus.audioTracks)
                .setVideoStretch(playerStatus.stretchMode)
                .setStartSelected(startSelected)
                .setBindClient(String.valueOf(playerStatus.bindClients))
                .setLanderelHu(String.valueOf(playerStatus.landerel_hu))
                .setLanderelHusy(String.valueOf(playerStatus.landerel_husy))
                .setSubtitles(String.valueOf(playerStatus.subtitles_num))
                .setPlayMode(String.valueOf(playerStatus.playmode))
                .setSoundEffect(playerStatus.soundEffect);

        // netsgl is added only for networkType "0". Unlike the operation base, this one writes no
        // rate.
        if ("0".equals(netStatus.networkType)) {
            pingbackInfo.setNetsgl(Integer.toString(netStatus.netsgl));
        }
        pingbackInfo.setNetworkType(netStatus.networkType);
        pingbackInfo.setNetworkClass(netStatus.networkClass);
        pingbackInfo.setCarrierId(netStatus.carrierId);

        pingbackInfo.setHDMI(PingbackUtil.getHDMIState());
        pingbackInfo.setP1(String.valueOf(getFirstProductId())).setP2(String.valueOf(getSecondProductId()));

        return pingbackInfo;
    }

    /**
     * Runs dumpLogcatContent on the calling thread before posting, so the call lasts as long as
     * the dump takes. Album and tv ids are added only for items with qiyiInfo; info may be null.
     */
    public static void sendLogPingbackInfo(PingbackMediaInfo info, int lineNum,
            String logType) {
        Log.v(PingbackHelper.TAG, "upload DongleLog");
        LogUploadInfo pingbackInfo = new LogUploadInfo();

        pingbackInfo.setLogType(logType).setYbid(YBID).setHardwareVersion(HDV);
        if (info != null && info.qiyiInfo != null ) {
            pingbackInfo.setAlbumId(info.qiyiInfo.albumId).setTvId(info.qiyiInfo.tvId);
        }
        pingbackInfo.setLogContent(dumpLogcatContent(lineNum))
                    .setSoftwareVersion(PingbackHelper.MEDIACENTER_VERSION);
        pingbackInfo.setP1(String.valueOf(getFirstProductId()))
                    .setP2(String.valueOf(getSecondProductId()));

        LogUploadControl.postGzipLog(pingbackInfo);
    }

    /**
     * Appends the caller's logContent right after the logcat text without a separator. logContent
     * must be non-null because its length is logged first.
     */
    public static void sendLogPingbackInfo(PingbackMediaInfo info, int lineNum,
            String flag, String logContent) {
        Log.v(PingbackHelper.TAG, "upload DongleLog");
        LogUploadInfo pingbackInfo = new LogUploadInfo();

        pingbackInfo.setLogType(flag).setYbid(YBID).setHardwareVersion(HDV);
        if (info != null && info.qiyiInfo != null ) {
            pingbackInfo.setAlbumId(info.qiyiInfo.albumId).setTvId(info.qiyiInfo.tvId);
        }
        String temp = dumpLogcatContent(lineNum);
        Log.v(TAG,"logcat=" + temp.length() + " qiyiLog=" + logContent.length());
        pingbackInfo.setLogContent(temp + logContent)
                    .setSoftwareVersion(PingbackHelper.MEDIACENTER_VERSION);
        pingbackInfo.setP1(String.valueOf(getFirstProductId()))
                    .setP2(String.valueOf(getSecondProductId()));

        LogUploadControl.postGzipLog(pingbackInfo);
    }

    /**
     * Posts caller-supplied log text unchanged, without reading logcat. It otherwise matches the
     * line-count variant above.
     */
    public static void sendLogPingbackInfo(PingbackMediaInfo info, String mergeSysLogs,
                                                String logType){
        Log.v(PingbackHelper.TAG, "upload DongleLog");
        LogUploadInfo pingbackInfo = new LogUploadInfo();

        pingbackInfo.setLogType(logType).setYbid(YBID).setHardwareVersion(HDV);
        if (info != null && info.qiyiInfo != null ) {
            pingbackInfo.setAlbumId(info.qiyiInfo.albumId).setTvId(info.qiyiInfo.tvId);
        }
        pingbackInfo.setLogContent(mergeSysLogs).setSoftwareVersion(MEDIACENTER_VERSION);
        pingbackInfo.setP1(String.valueOf(getFirstProductId())).setP2(String.valueOf(getSecondProductId()));
        LogUploadControl.postGzipLog(pingbackInfo);
    }


    /**
     * info is not read here. issueId goes into the album id field and tvid into the tv id field,
     * and the record goes through postImportLog instead of postGzipLog.
     */
    public static void sendImportantLog(PingbackMediaInfo info, String mergeSysLogs, String logType, String issueId, String tvid){
            Log.v(PingbackHelper.TAG, "upload DongleLog");
            LogUploadInfo pingbackInfo = new LogUploadInfo();

            pingbackInfo.setLogType(logType).setYbid(YBID).setHardwareVersion(HDV);
            pingbackInfo.setAlbumId(issueId).setTvId(tvid);
            pingbackInfo.setLogContent(mergeSysLogs).setSoftwareVersion(MEDIACENTER_VERSION);
            pingbackInfo.setP1(String.valueOf(getFirstProductId())).setP2(String.valueOf(getSecondProductId()));
            LogUploadControl.postImportLog(pingbackInfo);
    }

    /**
     * Reuses the LogUploadInfo id fields: the tv id carries the s2 source of info, when info is
     * present, and the album id carries errorCode. The log content is lineNum lines of logcat.
     */
    public static void sendExceptionLogPingback(PingbackMediaInfo info, String errorCode, int lineNum, String logType){
        Log.v(PingbackHelper.TAG, "upload ExceptionLog");

        LogUploadInfo pingbackInfo = new LogUploadInfo();
        pingbackInfo.setLogType(logType).setYbid(YBID).setHardwareVersion(HDV);
        if(info != null){
            pingbackInfo.setTvId(getS2(info));
        }

        pingbackInfo.setAlbumId(errorCode);
        pingbackInfo.setLogContent(dumpLogcatContent(lineNum))
                    .setSoftwareVersion(PingbackHelper.MEDIACENTER_VERSION);
        pingbackInfo.setP1(String.valueOf(getFirstProductId()))
                    .setP2(String.valueOf(getSecondProductId()));

        LogUploadControl.postGzipLog(pingbackInfo);
    }

    /**
     * Uses PingbackManager.sDumper when one is installed and returns non-empty text; otherwise it
     * runs logcat on the main buffer in threadtime format. logLines of zero or less dumps the
     * whole buffer, and a positive value asks for only that many recent lines. Either way at most
     * 5000 lines are kept. Each line is prefixed with a newline, so non-empty output starts with
     * one.
     */
    public static String dumpLogcatContent(int logLines) {
        if (PingbackManager.sDumper != null) {
            String logcat = PingbackManager.sDumper.dumpSysLog(logLines);
            if (!TextUtils.isEmpty(logcat)) {
                return logcat;
            }
        }
        Process mLogcatProc = null;
        BufferedReader reader = null;

        StringBuffer logcatData = new StringBuffer();
        // Fixed cap on copied lines, so a large main buffer cannot make the log text grow without
        // limit.
        int logLenth = 5000;

        String mCmd = "logcat -v threadtime -b main -d";
        if (logLines <= 0) {
            mCmd = "logcat -v threadtime -b main -d";
        } else {
            mCmd = "logcat -v threadtime -b main -t " + logLines;
        }

        try {
            mLogcatProc = Runtime.getRuntime().exec(mCmd);
            reader = new BufferedReader(new InputStreamReader(mLogcatProc .getInputStream()));
            String line = null;
            int i = 0;
            // readLine runs before the cap is checked, so after 5000 kept lines one more line is
            // read and discarded before the loop ends. Any exception ends reading and keeps the
            // lines gathered so far.
            while ((line = reader.readLine()) != null && i < logLenth) {
                logcatData.append("\n" + line);
                i++;
            }
        } catch (Exception e) {
            Log.w(TAG, "read logcat exception", e);
        } finally {
            // All three process streams are closed and the process destroyed in every outcome, so
            // the logcat child is ended even when reading stopped at the cap or on an exception.
            if (mLogcatProc != null) {
                InputStream is = mLogcatProc.getInputStream();
                InputStream es = mLogcatProc.getErrorStream();
                OutputStream os = mLogcatProc.getOutputStream();
                try {
                    is.close();
                    os.close();
                    es.close();
                } catch (IOException e) {
                    Log.w(TAG, "file close exception", e);
                }
                mLogcatProc.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, "file close exception", e);
                }
            }
        }
        // Returns an empty string when logcat could not be started or produced nothing.
        return logcatData.toString();
    }

    /**
     * The only log upload here that reports completion through a LogUploadCallback. It adds no
     * media ids and reads no logcat.
     */
    public static void sendLogPingbackInfo(String log, String logType, LogUploadCallback callback) {
        LogUploadInfo pingbackInfo = new LogUploadInfo()
                .setLogType(logType).setYbid(YBID).setHardwareVersion(HDV)
                .setLogContent(log).setSoftwareVersion(PingbackHelper.MEDIACENTER_VERSION)
                .setP1(String.valueOf(getFirstProductId()))
                .setP2(String.valueOf(getSecondProductId()));
        LogUploadControl.postGzipLog(pingbackInfo, callback);
    }

    /** Upload Video Error Log */
    public static void uploadVideoErrorLog(String logcat, String flag, String type,
            PingbackMediaInfo pMediaInfo) {
        // Posts the caller's logcat text with the shared video-error fields: flag becomes the log
        // type and type the album id.
        LogUploadInfo pingbackInfo = getVideoErrorLogUploadInfo(logcat, flag, type, pMediaInfo);
        LogUploadControl.postGzipLog(pingbackInfo);
    }

    /** Upload Video Error Log */
    public static void uploadQiyiVideoErrorLog(String logcat, String flag, String type,
            PingbackMediaInfo pMediaInfo, String note) {
        // Adds three fields to the base record: type is sent again as pumaCode, note as src, and
        // the separate flag field is set to "vps". That field is distinct from the log type that
        // the flag argument filled.
        LogUploadInfo pingbackInfo = getVideoErrorLogUploadInfo(logcat, flag, type, pMediaInfo);
        pingbackInfo.setPumaCode(type).setSrc(note).setFlag("vps");
        LogUploadControl.postGzipLog(pingbackInfo);
    }

    public static void uploadQiyiCompatVideoErrorLog(String logcat, String flag, String type,
            PingbackMediaInfo pMediaInfo, String note, String tmtsErrCode, String tmtsUrl,
            String musUrl) {
        // Same base record with the flag field set to "tmts" and the tmts error code, tmts url and
        // mus url attached. Unlike the previous variant, no pumaCode is set.
        LogUploadInfo pingbackInfo = getVideoErrorLogUploadInfo(logcat, flag, type, pMediaInfo);
        pingbackInfo.setSrc(note).setFlag("tmts").setTmtsCode(tmtsErrCode).setTmtsUrl(tmtsUrl)
                .setMusUrl(musUrl);
        LogUploadControl.postGzipLog(pingbackInfo);
    }

    /**
     * The tv id falls back to a fixed default when pMediaInfo is null and otherwise carries
     * getS2's source. sgti joins "10_", YBID and the current millisecond time, so YBID "AB12" at
     * time 5000 gives "10_AB12_5000".
     */
    private static LogUploadInfo getVideoErrorLogUploadInfo(String logcat, String flag, String type,
            PingbackMediaInfo pMediaInfo) {
        LogUploadInfo pingbackInfo = new LogUploadInfo().setLogType(flag).setYbid(YBID).
                setHardwareVersion(HDV);
        if(pMediaInfo == null) {
            pingbackInfo.setTvId("iqiyi");
        } else {
            pingbackInfo.setTvId(getS2(pMediaInfo));
        }

        pingbackInfo.setAlbumId(type);

        pingbackInfo.setLogContent(logcat)
                    .setSoftwareVersion(PingbackHelper.MEDIACENTER_VERSION);
        pingbackInfo.setP1(String.valueOf(getFirstProductId()))
                    .setP2(String.valueOf(getSecondProductId()));
        pingbackInfo.setSgti("10_" + YBID + "_" + System.currentTimeMillis());
        return pingbackInfo;
    }

    /** Get Constant S2 variable for Pingback */
    private static String getS2(PingbackMediaInfo mediaInfo) {
        // Picks the source by mediaType, then resourceType. Video uses qiyiInfo for type 7, with a
        // fixed default when its source is empty, and videoInfo for any other resource. Music uses
        // musicInfo. Pictures have a source only for resource type 7. Everything else returns "".
        // mediaInfo and the chosen sub-object must be non-null, and a videoInfo or musicInfo
        // source may itself be null.
        switch (mediaInfo.mediaType) {
            case 0:
                switch (mediaInfo.resourceType) {
                    case 7:
                        return TextUtils.isEmpty(mediaInfo.qiyiInfo.source)
                                ? "iqiyi" : mediaInfo.qiyiInfo.source;
                    default:
                        return mediaInfo.videoInfo.source;
                }

            case 1:
                return mediaInfo.musicInfo.source;

            case 2:
                switch (mediaInfo.resourceType) {
                    case 7:
                        return mediaInfo.qimoPictureInfo.source;
                }
                // Picture items of resource types other than 7 fall out of the inner switch here
                // and reach the empty return.
                break;
        }
        return "";
    }

    /** Get Constant S3 variable for Pingback */
    private static String getS3(PingbackMediaInfo mediaInfo) {
        // Only video items can yield a non-empty s3; music, picture and other media types always
        // get "". For resources other than 7, the only possible value is the cache marker from
        // videoInfo.isCache.
        switch (mediaInfo.mediaType) {
            case 0:
                switch (mediaInfo.resourceType) {
                    case 7:
                        // An offline url takes precedence over the cache flag. A cached qiyi item
                        // that also has an offline url reports "iqiyi_lixian", not "landerel_cache".
                        if (!TextUtils.isEmpty(mediaInfo.qiyiInfo.offline_url)) {
                            return "iqiyi_lixian";
                        } else {
                            if (mediaInfo.qiyiInfo.isCache) {
                                return "landerel_cache";
                            }
                        }
                        break;
                    default:
                        if (mediaInfo.videoInfo.isCache) {
                            return "landerel_cache";
                        }
                }
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Parses hexYbid two characters at a time as base-16 bytes, so "0a1b" gives bytes 10 and 27,
     * then builds a String with the platform default charset. An odd trailing character is ignored
     * because the length divided by 2 is truncated. Non-hex characters throw
     * NumberFormatException.
     */
    private static String getAsciiYbid(String hexYbid) {
        byte[] bytes = new byte[hexYbid.length() / 2];
        int i;

        for (i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexYbid.substring(2 * i, 2 * i + 2), 16);
        }

        return new String(bytes);
    }

    /**
     * Chosen only by the dongle flag: 390 for a dongle and 391 otherwise. getSecondProductId
     * follows the same split with 3900 and 3910.
     */
    private static int getFirstProductId() {
        return LandeRelFeatureUtils.getInstance().isDongle() ? 390 : 391;
    }

    private static int getSecondProductId() {
        return LandeRelFeatureUtils.getInstance().isDongle() ? 3900 : 3910;
    }

    /**
     * Maps resource types 0, 6, 7 and 8 to pshtp strings, with 7 and 8 sharing one. Every other
     * value throws ClassCastException, so a sender that passes info.resourceType stops before
     * building anything for such an item.
     */
    private static String resourceTypeToPshtp(int resourcetype) {
        String pshtp = "";
        switch (resourcetype) {
            case 0:
                pshtp = "dlna";
                break;
            case 6:
                pshtp = "airplay";
                break;
            case 7:
                pshtp = "qiyi";
                break;
            case 8:
                pshtp = "qiyi";
                break;
            default:
                throw new ClassCastException();
        }
        return pshtp;
    }

    /**
     * Media types 0 to 4 map to video, music, picture, mirror and wifidisplay. Any other value
     * throws ClassCastException, as in resourceTypeToPshtp.
     */
    private static String mediaTypeToConttp(int mediatype) {
        String conttp = "";
        switch (mediatype) {
            case 0:
                conttp = "video";
                break;
            case 1:
                conttp = "music";
                break;
            case 2:
                conttp = "picture";
                break;
            case 3:
                conttp = "mirror";
                break;
            case 4:
                conttp = "wifidisplay";
                break;
            default:
                throw new ClassCastException();
        }
        return conttp;
    }

    /**
     * Non-empty only for video items. Resource type 7 reports qiyiInfo.res and every other
     * resource reports videoInfo.res, stringified, so res 0 gives "0" rather than "".
     */
    private static String getMediaResolu(PingbackMediaInfo mediaInfo) {
        String resolution = "";
        if (mediaInfo == null) {
            resolution = "";
        } else {
            switch (mediaInfo.mediaType) {
                case 0:
                    switch (mediaInfo.resourceType) {
                        case 7:
                            resolution = String.valueOf(mediaInfo.qiyiInfo.res);
                            break;
                        default:
                            resolution = String.valueOf(mediaInfo.videoInfo.res);
                            break;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                default:
                    break;
            }
        }
        return resolution;
    }

    /**
     * Same selection as getMediaResolu, except that video resources other than 7 report
     * videoInfo.realRes instead of res. For type 7, ra and resolution therefore carry the same
     * value.
     */
    private static String getMediaRa(PingbackMediaInfo mediaInfo) {
        String ra = "";
        if (mediaInfo == null) {
            ra = "";
        } else {
            switch (mediaInfo.mediaType) {
                case 0:
                    switch (mediaInfo.resourceType) {
                        case 7:
                            ra = String.valueOf(mediaInfo.qiyiInfo.res);
                            break;
                        default:
                            ra = String.valueOf(mediaInfo.videoInfo.realRes);
                            break;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                default:
                    break;
            }
        }
        return ra;
    }

    /**
     * Keyed on resourceType alone, not mediaType. Type 7 translates qiyiInfo.platform: the
     * PLATFORM.ANDROID value becomes "1", PLATFORM.iOS becomes "2", and any other non-empty value
     * passes through. Type 8 passes videoInfo.platform unchanged. Every other type gives "".
     */
    private static String getMediaPlatform(PingbackMediaInfo mediaInfo) {
        String mv = "";
        if (mediaInfo == null) {
            mv = "";
        } else {
            switch (mediaInfo.resourceType) {
                case 7:
                    mv = mediaInfo.qiyiInfo.platform;
                    // A null platform becomes "" here, so mv is never null for resource type 7.
                    if (TextUtils.isEmpty(mv)) {
                        mv = "";
                    } else if(PLATFORM.ANDROID.equals(mediaInfo.qiyiInfo.platform)){
                        mv = "1";
                    } else if(PLATFORM.iOS.equals(mediaInfo.qiyiInfo.platform)){
                        mv = "2";
                    }
                    break;
                case 8:
                    mv = mediaInfo.videoInfo.platform;
                    break;
            }
        }
        return mv;
    }

    /**
     * Prefers a non-empty qiyiInfo.fc, then a non-empty videoInfo.fc, and otherwise returns "". It
     * never returns null, which the fc.equals checks in the senders depend on.
     */
    private static String getMediaFc(PingbackMediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return "";
        } else if (mediaInfo.qiyiInfo != null && !TextUtils.isEmpty(mediaInfo.qiyiInfo.fc)) {
            return mediaInfo.qiyiInfo.fc;
        } else if (mediaInfo.videoInfo != null && !TextUtils.isEmpty(mediaInfo.videoInfo.fc)) {
            return mediaInfo.videoInfo.fc;
        }
        return "";
    }

    /**
     * Only items with qiyiInfo get "1" or "0". All others, including a null info, get "" rather
     * than "0".
     */
    private static String getShortVideo(PingbackMediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return "";
        } else if (mediaInfo.qiyiInfo != null) {
            return mediaInfo.qiyiInfo.shortVideo ? "1" : "0";
        }
        return "";
    }

    /**
     * Builds three comma-separated codes from qiyiInfo's v_type, tennis_v_type and sport_v_type.
     * Each listed value maps to a fixed code: v_type "1" becomes "3" and "3" becomes "2", while
     * the other listed values keep their text. An empty value gives "-1", and any unlisted
     * non-empty value gives "1". Example: "3", "7" and "5" give "2,7,1". qiyiInfo must be
     * non-null.
     */
    private static String convertVipInfo(PingbackMediaInfo mediaInfo) {
        String hu = "";

        if (!TextUtils.isEmpty(mediaInfo.qiyiInfo.v_type)) {
            if (mediaInfo.qiyiInfo.v_type.equals("0")) {
                hu += "0";
            } else if (mediaInfo.qiyiInfo.v_type.equals("1")) {
                hu += "3";
            } else if (mediaInfo.qiyiInfo.v_type.equals("3")) {
                hu += "2";
            } else if (mediaInfo.qiyiInfo.v_type.equals("4")) {
                hu += "4";
            } else if (mediaInfo.qiyiInfo.v_type.equals("-1")) {
                hu += "-1";
            } else {
                hu += "1";
            }
        } else {
            hu += "-1";
        }

        hu += ",";

        if (!TextUtils.isEmpty(mediaInfo.qiyiInfo.tennis_v_type)) {
            if (mediaInfo.qiyiInfo.tennis_v_type.equals("0")) {
                hu += "0";
            } else if (mediaInfo.qiyiInfo.tennis_v_type.equals("7")) {
                hu += "7";
            } else if (mediaInfo.qiyiInfo.tennis_v_type.equals("-1")) {
                hu += "-1";
            } else {
                hu += "1";
            }
        } else {
            hu += "-1";
        }

        hu += ",";

        if (!TextUtils.isEmpty(mediaInfo.qiyiInfo.sport_v_type)) {
            if (mediaInfo.qiyiInfo.sport_v_type.equals("0")) {
                hu += "0";
            } else if (mediaInfo.qiyiInfo.sport_v_type.equals("10")) {
                hu += "10";
            } else if (mediaInfo.qiyiInfo.sport_v_type.equals("-1")) {
                hu += "-1";
            } else {
                hu += "1";
            }
        } else {
            hu += "-1";
        }

        return hu;
    }

    /** Get Field NU indicate whether DongleActvited in Pingback*/
    private static String getNu() {
        // Reads the property on every call. Only the exact value "verified" gives "1". An absent
        // property defaults to "activated", which gives "0", as does any other value.
        String activeStatus = PingbackUtil.getSystemProperties("ubootenv.var.bdstatus",
                "activated");
        return "verified".equals(activeStatus) ? "1" : "0";
    }

    /** Get Video Title */
    private static String getTitle(PingbackMediaInfo mediaInfo) {
        // Prefers qiyiInfo.name, then videoInfo.name. A null qiyiInfo name falls through to
        // videoInfo, but an empty one is returned as it is.
        if (mediaInfo != null && mediaInfo.qiyiInfo != null && mediaInfo.qiyiInfo.name != null) {
            return mediaInfo.qiyiInfo.name;
        } else if (mediaInfo != null && mediaInfo.videoInfo != null && mediaInfo.videoInfo.name != null) {
            return mediaInfo.videoInfo.name;
        } else {
            return "";
        }
    }

    /**  Curreently, we use this url for identify liveVideo*/
    private static String getLiveUrl(PingbackMediaInfo mediaInfo) {
        // Returns the uri only when videoInfo.source equals "zhibo" and the uri is non-empty, cut
        // to its first 256 characters: a 300-character uri sends characters 0 to 255. Any other
        // item gives "".
        if (mediaInfo != null && mediaInfo.videoInfo != null && !TextUtils.isEmpty(mediaInfo.videoInfo.uri)
                && "zhibo".equals(mediaInfo.videoInfo.source)) {
            int length = mediaInfo.videoInfo.uri.length();
            return mediaInfo.videoInfo.uri.substring(0, Math.min(length,  256));
        } else {
            return "";
        }
    }

    /**
     * Video items only: qiyiInfo.qimoType for resource type 7 and videoInfo.qimoType otherwise,
     * stringified. Other media types and a null info give "".
     */
    private static String getQimoType(PingbackMediaInfo mediaInfo) {
        String qimoType = "";
        if (mediaInfo == null) {
            qimoType = "";
        } else {
            switch (mediaInfo.mediaType) {
                case 0:
                    switch (mediaInfo.resourceType) {
                        case 7:
                            qimoType = String.valueOf(mediaInfo.qiyiInfo.qimoType);
                            break;
                        default:
                            qimoType = String.valueOf(mediaInfo.videoInfo.qimoType);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return qimoType;
    }

    /**
     * Holds the two raw platform strings that getMediaPlatform compares with qiyiInfo.platform. It
     * is used only through its static constants and is never instantiated here.
     */
    public final class PLATFORM {
        public static final String ANDROID = "Gphone";
        public static final String iOS = "iPhone";
    }
}
