/*
 * Applies background-control configuration strings to the media service. Each BgcItem constant
 * pairs a config name with a handler. onMediaCenterBgc takes a [name, body] pair, finds the
 * constant whose name matches and passes it the body, which the handler parses with Gson. The
 * result is written into SharePrefereceUtil, P2PUtils, GrayConfigUtils, the player config or
 * system properties. The P2P and gray constants also report their current state through getParms,
 * which formParams joins in enum order when the PARAMS entry requests service 7 from
 * MiscServiceHelper. Picture tasks queued by processPlayerConfigInfo run on one shared executor
 * under the app cache directory.
 */
package com.telledex.multiscreen.service;

import static com.telledex.utils.GrayConfigUtils.getGrayStatus;
import static com.telledex.utils.GrayConfigUtils.setGrayConfig;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.util.CloudErrorInfo;
import com.telledex.mediacenter.util.CloudRemoteMode;
import com.telledex.mediacenter.util.ProtocolUtil;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.CommonUtil.VideoSourceInfo;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.GrayConfigUtils.GrayConfig;
import com.telledex.utils.GrayConfigUtils.GrayType;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.PlayerConfigUtils;
import com.telledex.utils.PlayerConfigUtils.PlayerConfig;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BackgroundControlHelper {

    private static final String TAG = "BackgroundControlHelper";
    /**
     * Picture cache root, built once at class load as <cache>/TVOS_MultiScreen/cloud/images, so
     * ContextUtil must already hold a context when this class is first touched.
     */
    private static String imagePath = ContextUtil.getContext().getCacheDir()
            .getAbsolutePath() + File.separator + "TVOS_MultiScreen"
            + File.separator + "cloud" + File.separator + "images";
    /**
     * Airplay and DLNA pictures go to subdirectories of imagePath, so all three picture sets share
     * one cache tree.
     */
    private static String airplayImagePath = imagePath + File.separator + "airplay";
    private static String dlnaImagePath = imagePath + File.separator + "dlna";
    /**
     * A single worker thread serves every picture task queued by processPlayerConfigInfo, so
     * downloads leave the caller's thread and run one at a time.
     */
    private static ScheduledExecutorService exector = Executors
            .newScheduledThreadPool(1);

    /**
     * Each constant's name is the key matched against value[0] in onMediaCenterBgc, so renaming a
     * constant changes which config it accepts; paramCount only decides, when above zero, whether
     * formParams includes getParms, and is not checked against the array length.
     */
    public enum BgcItem {

        PARAMS(0) {

            @Override
            public void precessConf(String conf) {
                // Ignores conf: this entry answers by sending the state of every reporting
                // constant, as gathered by formParams, to the misc service.
                MiscServiceHelper.getInstance().requestService(
                        7, formParams());
            }
        },
        P2P(3) {

            @Override
            public String[] getParms() {
                // Three flags, each "1" or "0", read from the stored main, player and leisure
                // upload switches, in that order.
                return new String[] {
                        SharePrefereceUtil.getInstance().getP2PUploadSwift() ? "1" : "0",
                        SharePrefereceUtil.getInstance().getSysP2PUploadSwift() ? "1" : "0",
                        SharePrefereceUtil.getInstance().getLeisureP2PUploadSwift() ? "1" : "0"
                        };
            }

            @Override
            public void precessConf(String conf) {
                // A null result from Gson reaches processP2PControlInfo, which dereferences it
                // unless manual mode is on; nothing on this path catches, so a parse error
                // propagates out of onMediaCenterBgc.
                P2PConfigInfo configInfo = new Gson().fromJson(conf, P2PConfigInfo.class);
                processP2PControlInfo(configInfo);
                // The reset and UPDATE_P2P_CONFIG follow the stores, so the state machine is
                // signalled only after the new values are written; in manual mode the stores are
                // skipped but the signal is still sent.
                MediaCenterStateMachine.getInstance().resetUpdateP2PConfig();
                MediaCenterStateMachine.getInstance()
                        .sendMessage(MediaCenterStateMachine.Msg.UPDATE_P2P_CONFIG);
            }
        },
        UNIFORM(0) {

            @Override
            public void precessConf(String conf) {
                processUniDataInfo(conf);
            }
        },
        PLAYER(0) {

            @Override
            public void precessConf(String conf) {
                // processPlayerConfigInfo catches its own errors, so this catch sees exceptions
                // from the Gson parse and the state-machine calls; on a parse failure none of the
                // messages below are sent.
                try {
                    PlayerCnfInfo configInfo = new Gson().fromJson(conf,
                            PlayerCnfInfo.class);
                    processPlayerConfigInfo(configInfo);
                    // HCDN and whitelist updates are signalled after processPlayerConfigInfo
                    // returns, so stored values are in place first; they are sent even when that
                    // method logged an internal error and stopped part way.
                    MediaCenterStateMachine.getInstance().resetUpdateHCDNConfig();
                    MediaCenterStateMachine.getInstance().sendMessage(
                            MediaCenterStateMachine.Msg.UPDATE_HCDN_CONFIG);
                    MediaCenterStateMachine
                            .getInstance()
                            .sendMessage(
                                    MediaCenterStateMachine.Msg.UPDATE_WHITELIST);
                } catch(Exception e) {
                    Log.w(TAG, name() + " precessConf fail: ", e);
                    // set null to indicate get cloud config fail
                    SharePrefereceUtil.getInstance().setCloudDefinitionListNoneVip(null);
                    SharePrefereceUtil.getInstance().setCloudDefinitionListVip(null);
                }
        
            }
        },
        IJKGRAY(2) {

            // Gray entries report two strings, the current gray status and the GrayType ordinal,
            // so reordering GrayType changes what is sent.
            @Override
            public String[] getParms() {
                return new String[] {
                        String.valueOf(getGrayStatus(GrayType.IJKPLAYER)), 
                        String.valueOf(GrayType.IJKPLAYER.ordinal())};
            }

            @Override
            public void precessConf(String conf) {
                // The same parse-and-store pattern repeats for each gray constant below, each
                // bound to its own GrayType; a Gson failure propagates out of onMediaCenterBgc.
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.IJKPLAYER, info);
            }
        }, BILIGRAY(2) {

            @Override
            public String[] getParms() {
                return new String[] {
                        String.valueOf(getGrayStatus(GrayType.BILIACCE)),
                        String.valueOf(GrayType.BILIACCE.ordinal())};
            }

            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.BILIACCE, info);
            }
        },PLAYERWHITE(0) {
            @Override
            public void precessConf(String conf) {
                // The parsed config goes to both the PlayerConfigUtils store and SimplePlayer's
                // whitelist, so both receive the same object.
                PlayerConfig config = new Gson().fromJson(conf, PlayerConfig.class);
                PlayerConfigUtils.setPlayerConfig(config);
                SimplePlayer.setWhiteListPlayerConfig(config);
            }
        },BAIDUYUN(2) {
            @Override
            public String[] getParms() {
                return new String[]{
                        String.valueOf(getGrayStatus(GrayType.BAIDUACCE)),
                        String.valueOf(GrayType.BAIDUACCE.ordinal())};
            }
            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.BAIDUACCE, info);
            }
        },BAIDUYUNHIGH(2) {
            @Override
            public String[] getParms() {
                return new String[]{
                        String.valueOf(getGrayStatus(GrayType.BAIDUHIGHACCE)),
                        String.valueOf(GrayType.BAIDUHIGHACCE.ordinal())};
            }
            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.BAIDUHIGHACCE, info);
            }
        },ZHIBO(2) {
            @Override
            public String[] getParms() {
                return new String[]{
                        String.valueOf(getGrayStatus(GrayType.ZHIBOACCE)),
                        String.valueOf(GrayType.ZHIBOACCE.ordinal())};
            }
            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.ZHIBOACCE, info);
            }
        },FULLDOWNLOAD(2) {
            @Override
            public String[] getParms() {
                return new String[]{
                        String.valueOf(getGrayStatus(GrayType.FULLDOWNLOAD)),
                        String.valueOf(GrayType.FULLDOWNLOAD.ordinal())};
            }
            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.FULLDOWNLOAD, info);
            }
        },WOLIVE(2) {
            @Override
            public String[] getParms() {
                return new String[]{
                        String.valueOf(getGrayStatus(GrayType.WOLIVEACCE)),
                        String.valueOf(GrayType.WOLIVEACCE.ordinal())};
            }
            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.WOLIVEACCE, info);
            }
        },PLAYERCACHE(2) {
            @Override
            public String[] getParms() {
                return new String[]{
                        String.valueOf(getGrayStatus(GrayType.TVGUOPLAYERCACHE)),
                        String.valueOf(GrayType.TVGUOPLAYERCACHE.ordinal())};
            }
            
            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.TVGUOPLAYERCACHE, info);
            }
        },TVGUOVRS(2) {
            @Override
            public String[] getParms() {
                return new String[]{
                        String.valueOf(getGrayStatus(GrayType.TVGUOVRS)),
                        String.valueOf(GrayType.TVGUOVRS.ordinal())};
            }
            
            @Override
            public void precessConf(String conf) {
                GrayConfig info = new Gson().fromJson(conf, GrayConfig.class);
                setGrayConfig(GrayType.TVGUOVRS, info);
            }
        };

        private int paramCount;

        BgcItem(int paramCount) {
            this.paramCount = paramCount;
        }

        public int getParamCount() {
            return paramCount;
        }

        /**
         * Handler for the body delivered under this constant's name; every constant except PARAMS
         * parses it as JSON.
         */
        public abstract void precessConf(String conf);

        /**
         * Default for constants that report nothing; formParams never calls it for them because
         * their paramCount is 0.
         */
        public String[] getParms() {
            return null;
        }
    }

    /**
     * Walks constants in declaration order from index 1, so PARAMS itself is never asked, and
     * appends the getParms output of each constant whose paramCount is above zero. With the
     * current order that is P2P's three flags followed by two strings for each of the nine gray
     * constants, 21 strings in all, so adding, removing or reordering reporting constants shifts
     * every later position.
     */
    private static String[] formParams() {
        BgcItem[] items = BgcItem.values();
        ArrayList<String> lists = new ArrayList<String>();
        for (int i = 1; i < items.length; i++) {
            if (items[i].getParamCount() > 0) {
                Collections.addAll(lists, items[i].getParms());
            }
        }

        return lists.toArray(new String[] {});
    }

    /**
     * Entry point for one configuration: value[0] names a BgcItem, value[1] is its body, and any
     * extra elements are ignored.
     */
    public static void onMediaCenterBgc(String[] value) {

        // Null or one-element input is logged and dropped.
        if (value == null || value.length < 2) {
            Log.d(TAG, "MediaCenterBgc value incorrect");
            return;
        }
        Log.d(TAG, "onMediaCenterBgc " + value[0] + value[1]);
        // The match is exact and case-sensitive on the constant name; an unknown name runs no
        // handler and logs nothing beyond the line above, and since names are unique at most one
        // handler runs.
        for (BgcItem item : BgcItem.values()) {
            if (item.name().equals(value[0])) {
                item.precessConf(value[1]);
                break;
            }
        }
    }

    /**
     * Expects a JSON object with a "keyword" array of VideoSourceInfo and a "keywordObj" object
     * holding an "appSwitch" string; empty input returns without changes, and any parse exception
     * escapes because the UNIFORM entry has no catch.
     */
    public static void processUniDataInfo(String videoSource) {

        Log.d(TAG, "videoSource: " + videoSource);
        if (StringUtils.isEmpty(videoSource)) {
            return;
        }
        // Text that is not a JSON object throws here, before anything is stored.
        JsonObject jo = new JsonParser().parse(videoSource).getAsJsonObject();
        JsonElement el = jo.get("keyword");
        VideoSourceInfo[] vList = new Gson().fromJson(el, VideoSourceInfo[].class);
        // The source list is saved before keywordObj is read, so input missing keywordObj or
        // appSwitch still replaces the list but throws before the switch is written.
        CommonUtil.saveSourceJson(vList);

        String isSwitch = jo.get("keywordObj").getAsJsonObject().get("appSwitch").getAsString();
        SharePrefereceUtil.getInstance().setAPPSwitch(isSwitch);
    }

    /**
     * P2P后台控制信息解析
     * 
     * @param info
     */
    public static void processP2PControlInfo(P2PConfigInfo info) {

        // While manual P2P mode is on, incoming values are ignored entirely and all stored P2P
        // settings stay as they are.
        if (SharePrefereceUtil.getInstance().isP2pManualMode()) {
            return;
        }

        // get p2p enable or not
        String useP2P = info.p2p;
        // Each field below is applied only when non-empty, so a missing field keeps the value set
        // earlier rather than clearing it.
        if (!StringUtils.isEmpty(useP2P)) {
            P2PUtils.setP2PSwift(useP2P);
        }

        // get upload type
        String upType = info.upType;
        if (!StringUtils.isEmpty(upType)) {
            P2PUtils.setP2PUpType(upType);
        }

        // get upload period
        String upPeriod = info.upPeriod;
        if (!StringUtils.isEmpty(upPeriod)) {
            P2PUtils.setP2PUpPeriod(upPeriod);
        }

        // get upload max
        String upCount = info.upMax;
        if (!StringUtils.isEmpty(upCount)) {
            P2PUtils.setP2PUpMax(upCount);
        }

        String toFlash = info.toFlash;
        if (!StringUtils.isEmpty(toFlash)) {
            P2PUtils.setCacheSwift(toFlash);
        }

        String cacheType = info.cacheType;
        if (!StringUtils.isEmpty(cacheType)) {
            P2PUtils.setCacheType(cacheType);
        }

        String cachePeriod = info.cachePeriod;
        if (!StringUtils.isEmpty(cachePeriod)) {
            P2PUtils.setCachePeriod(cachePeriod);
        }

        // The player field drives the system P2P switch, and playerType, playerPeriod and
        // playerMax set its upload type, period and count.
        String useSysP2P = info.player;
        if (!StringUtils.isEmpty(useSysP2P)) {
            P2PUtils.setSysP2PSwift(useSysP2P);
        }

        String playerType = info.playerType;
        if (!StringUtils.isEmpty(playerType)) {
            P2PUtils.setSysP2PUpType(playerType);
        }

        String playerPeriod = info.playerPeriod;
        if (!StringUtils.isEmpty(playerPeriod)) {
            P2PUtils.setSysP2PUpPeriod(playerPeriod);
        }

        String playerCount = info.playerMax;
        if (!StringUtils.isEmpty(playerCount)) {
            P2PUtils.setSysP2PUpMax(playerCount);
        }
        
        // Leisure fields form a third, independent set with the same switch, type, period and max
        // layout.
        String useLeisureP2P = info.leisure;
        if (!StringUtils.isEmpty(useLeisureP2P)) {
            P2PUtils.setLeisureP2PSwift(useLeisureP2P);
        }
        
        String leisureType = info.leisureType;
        if (!StringUtils.isEmpty(leisureType)) {
            P2PUtils.setLeisureP2PUpType(leisureType);
        }
        
        String leisurePeriod = info.leisurePeriod;
        if (!StringUtils.isEmpty(leisurePeriod)) {
            P2PUtils.setLeisureP2PUpPeriod(leisurePeriod);
        }
        
        String leisureCount = info.leisureMax;
        if (!StringUtils.isEmpty(leisureCount)) {
            P2PUtils.setLeisureP2PUpMax(leisureCount);
        }
        
    }

    /**
     * 处理后台主要控制信息(画质等)
     * 
     * @param info
     */
    public static void processPlayerConfigInfo(PlayerCnfInfo info) {

        // Everything runs in one try, so the first exception skips every later field while keeping
        // those already stored.
        try {
            String water = info.water;
            if (!StringUtils.isEmpty(water)) {
                SharePrefereceUtil.getInstance().setCloudWater(water);
            }
            
            String picStr = info.pic;
            Log.d(TAG, "picStr: " + picStr);
            // An empty pic field queues ContinueDownloadPic on imagePath with tag "iqiyi"; a
            // non-empty one is stored first and then handed to DownloadPausePic. The airplay and
            // DLNA fields below follow the same split with their own paths and tags.
            if (StringUtils.isEmpty(picStr)) {
                exector.execute(new ContinueDownloadPic(imagePath, "iqiyi"));
            } else {
                SharePrefereceUtil.getInstance().setCloudPicture(picStr);
                // download pause picture and background picture
                exector.execute(new DownloadPausePic(picStr, imagePath, "iqiyi"));
            }
            
            String airplayPicStr = info.picAirPlay;
            Log.d(TAG, "airplayPicStr: " + airplayPicStr);
            if (StringUtils.isEmpty(airplayPicStr)) {
            	exector.execute(new ContinueDownloadPic(airplayImagePath, "airplay"));
            } else {
            	SharePrefereceUtil.getInstance().setCloudAirplayPicture(airplayPicStr);
            	// download pause picture and background picture
            	exector.execute(new DownloadPausePic(airplayPicStr, airplayImagePath, "airplay"));
            }
            
            String dlnaPicStr = info.picDlna;
            Log.d(TAG, "dlnaPicStr: " + dlnaPicStr);
            if (StringUtils.isEmpty(dlnaPicStr)) {
            	exector.execute(new ContinueDownloadPic(dlnaImagePath, "dlna"));
            } else {
            	SharePrefereceUtil.getInstance().setCloudDLNAPicture(dlnaPicStr);
            	// download pause picture and background picture
            	exector.execute(new DownloadPausePic(dlnaPicStr, dlnaImagePath, "dlna"));
            }

            String picSwitch = info.picSwitch;
            if (!StringUtils.isEmpty(picSwitch)) {
                SharePrefereceUtil.getInstance().setPicSwitch(picSwitch);
            }

            // Integer.valueOf throws on text such as "720p", so a bit of that form ends the method
            // here and the OTA window, definition lists and every later field keep their old
            // values.
            String bit = info.bit;
            if (!StringUtils.isEmpty(bit)) {
                SharePrefereceUtil.getInstance().setCloudDefination(Integer.valueOf(bit));
            }
            String otaBegin = info.otaBegin;
            String otaStop = info.otaStop;
            if (!StringUtils.isEmpty(otaBegin)) {
            	SharePrefereceUtil.getInstance().setOTABegin(Integer.valueOf(otaBegin));
            }
            if (!StringUtils.isEmpty(otaStop)) {
            	SharePrefereceUtil.getInstance().setOTAStop(Integer.valueOf(otaStop));
            }
            
            // always update definition lists when cloud info update
            SharePrefereceUtil.getInstance().setCloudDefinitionListNoneVip(info.normalBit);
            SharePrefereceUtil.getInstance().setCloudDefinitionListVip(info.vipBit);

            // Picture display time
            String timeDelay = info.picDelay;
            if (!StringUtils.isEmpty(timeDelay)) {
                SharePrefereceUtil.getInstance().setCloudPicDelay(Integer.valueOf(timeDelay));
            }

            // hcdn preload param
            String preloadSwift = info.hcdnPreload;
            if (!StringUtils.isEmpty(preloadSwift)) {
                P2PUtils.setHCDNPreloadSwift(preloadSwift);
            }

            String preloadPeriod = info.hcdnPreloadPeriod;
            if (!StringUtils.isEmpty(preloadPeriod)) {
                P2PUtils.setHCDNPreloadPeriod(preloadPeriod);
            }

            String preloadType = info.hcdnPreloadType;
            if (!StringUtils.isEmpty(preloadType)) {
                P2PUtils.setHCDNPreloadType(preloadType);
            }
            
            String platformWhiteList = info.platformWhiteList;
            if (!StringUtils.isEmpty(platformWhiteList)) {
                SharePrefereceUtil.getInstance().setPlatformWhiteList(platformWhiteList);
            }
            
            String appRemoteFlag = info.appRemote;
            if (!StringUtils.isEmpty(appRemoteFlag)) {
                // Only the exact string "1" enables app remote; any other non-empty value,
                // including "true", disables it.
                boolean isAppRemote = "1".equals(appRemoteFlag);
                SharePrefereceUtil.getInstance().setAppRemote(isAppRemote);
            }
            // Called on every run, whether or not appRemote was present, so the mode is refreshed
            // from whatever value is stored.
            MediaCenterStateMachine.getInstance().updateAppMoteMode();

            String bilibiliDmk = info.bilibiliDmk;
            Log.d(TAG, "bilibili dmk: " + bilibiliDmk);
            if (!StringUtils.isEmpty(bilibiliDmk)) {
                SharePrefereceUtil.getInstance().setBilibiliDmk(bilibiliDmk);
            }
            
            String acfunDmk = info.acfunDmk;
            Log.d(TAG, "acfun dmk: " + acfunDmk);
            if (!StringUtils.isEmpty(acfunDmk)) {
                SharePrefereceUtil.getInstance().setAcfunDmk(acfunDmk);
            }
            
            String dolbyTip = info.dolbyTip;
            if (!StringUtils.isEmpty(dolbyTip)) {
                SharePrefereceUtil.getInstance().setDolbyTip(dolbyTip);
            }
            
            String earphoneTip = info.earphoneTip;
            if (!StringUtils.isEmpty(earphoneTip)) {
                SharePrefereceUtil.getInstance().setEarphoneTip(earphoneTip);
            }
            
            String tencentSeekTip = info.tencentSeekTip;
            if (!StringUtils.isEmpty(tencentSeekTip)) {
                SharePrefereceUtil.getInstance().setTencentSeekTip(tencentSeekTip);
            }
            
            String youkuStopTip = info.youkuStopTip;
            if (!StringUtils.isEmpty(youkuStopTip)) {
                SharePrefereceUtil.getInstance().setYoukuStopTip(youkuStopTip);
            }
            
            String letvPauseTip = info.letvPauseTip;
            if (!StringUtils.isEmpty(letvPauseTip)) {
                SharePrefereceUtil.getInstance().setLetvPauseTip(letvPauseTip);
            }
            
            String appHistoryTip = info.landerelAppHistory;
            if (!StringUtils.isEmpty(appHistoryTip)) {
                SharePrefereceUtil.getInstance().setAppHistoryTip(appHistoryTip);
            }
            
            String playSpeedTip = info.playSpeedTip;
            if (!StringUtils.isEmpty(playSpeedTip)) {
                SharePrefereceUtil.getInstance().setPlaySpeedTip(playSpeedTip);
            }
            
            String acfunBit = info.acfunBit;
            // TextUtils.isEmpty treats both null and zero-length text as empty, so either one
            // skips the write of these default definitions.
            if (!TextUtils.isEmpty(acfunBit)) {
                SharePrefereceUtil.getInstance().setDefaultAcFunDefination(Integer.valueOf(acfunBit));
            }
            
            String bilibiliBit = info.bilibiliBit;
            if (!TextUtils.isEmpty(bilibiliBit)) {
                SharePrefereceUtil.getInstance().setDefaultBilibiliDefination(Integer.valueOf(bilibiliBit));
            }
            
            String mgtvBit = info.mgtvBit;
            if (!TextUtils.isEmpty(mgtvBit)) {
                SharePrefereceUtil.getInstance().setDefaultMGTVDefination(Integer.valueOf(mgtvBit));
            }
            
            String baiduyunBit = info.baiduyunBit;
            if (!TextUtils.isEmpty(baiduyunBit)) {
                SharePrefereceUtil.getInstance().setDefaultBaiduDefination(Integer.valueOf(baiduyunBit));
            }
            
            String woliveBit = info.woliveBit;
            if (!TextUtils.isEmpty(woliveBit)) {
                SharePrefereceUtil.getInstance().setDefaultWoliveDefinition(Integer.valueOf(woliveBit));
            }
            
            String remoteMode = info.remoteMode;
            // Only a null check: an empty remoteMode is still stored and triggers
            // CloudRemoteMode.updateConfig, unlike the isEmpty-guarded fields; protocolWhiteList
            // and errorInfo below behave the same way.
            if (remoteMode != null) {
                SharePrefereceUtil.getInstance().setCloudRemoteMode(remoteMode);
                CloudRemoteMode.updateConfig();
            }
            
            String danmakuSwitch = info.danmakuSwitch;
            if (!TextUtils.isEmpty(danmakuSwitch)) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or
                // "on" store false.
                SharePrefereceUtil.getInstance().setDanmakuSwitch(Boolean.parseBoolean(danmakuSwitch));
            }
            
            String protocolWhiteList = info.protocolWhiteList;
            if (protocolWhiteList != null) {
                SharePrefereceUtil.getInstance().setProtocolWhiteList(protocolWhiteList);
                ProtocolUtil.updateConfig();
            }
            
            String netLive = info.netLive;
            if (!TextUtils.isEmpty(netLive)) {
                SharePrefereceUtil.getInstance().setNetLive(netLive);
            }
            
            String errorInfo = info.errorInfo;
            if (errorInfo != null) {
                SharePrefereceUtil.getInstance().setCloudErrorInfo(errorInfo);
                CloudErrorInfo.updateConfig();
            }

            String wifiReset = info.wifiReset;
            if (!StringUtils.isEmpty(wifiReset)) {
                // Expects "remote|count" split on a literal bar, e.g. "x|3" sets remote "x" and
                // reset count "3". Text without a bar gives one element, so the first property is
                // set and then ss[1] throws, ending the method.
                String[] ss = wifiReset.split("\\|");
                SystemProperties.set("persist.sys.ping.remote", ss[0]);
                SystemProperties.set("persist.sys.ping.resetcount", ss[1]);
            }
            
            String mobileStartDef = info.mobileStartDef;
            if (!StringUtils.isEmpty(mobileStartDef)) {
                // Unlike the other numeric fields, a bad value here is caught locally, so
                // processing continues to the temperature and cache properties.
                try {
                    SharePrefereceUtil.getInstance().setMobileStartDef(Integer.parseInt(mobileStartDef));
                } catch (Exception e) {
                    Log.w(TAG, "parse mobile start def fail, reason: " + mobileStartDef);
                }
            }
            
            String overHeatTemp = info.overHeatTemp;
            if(!StringUtils.isEmpty(overHeatTemp)) {
                // Written straight to persistent system properties as given, with no numeric
                // check.
                SystemProperties.set("persist.sys.overheat.temp", overHeatTemp);
            }
            /**
             * Max P2P FlashCache size
             */
            String maxP2PFlashCache = info.maxP2PFlashCache;
            if(!StringUtils.isEmpty(maxP2PFlashCache)) {
                SystemProperties.set("persist.sys.p2p.flashcache", maxP2PFlashCache);
            }
        } catch (Exception e) {
            // Failures are only logged and nothing is returned, so callers such as the PLAYER
            // entry cannot tell whether every field was applied.
            Log.w(TAG, "background message error: ", e);
        }
    }
}
