package com.telledex.pingback;

import android.util.Log;

import com.telledex.pingback.info.BasePingbackInfo;
import com.telledex.pingback.info.MobilePingbackInfo;
import com.telledex.pingback.info.OperationPingbackInfo;
import com.telledex.pingback.info.PlayerPingbackInfo;
import com.telledex.utils.DomainConfig;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class PingbackClient {
    private static final String TAG = "Pingback";
    private static final String SERVICE_ADDRESS = DomainConfig.getInstance().getDomain("http://msg.pingback.example");
    private static PingbackRequest mPingbackRequest;

    public static boolean sendToService(BasePingbackInfo mPingbackInfo) {
        if (mPingbackRequest == null) {
            initPingbackRequest();
        }
        Response response = null;
        try {
            switch (Integer.parseInt(mPingbackInfo.getT())) {
            case 1:
            case 2:
            case 13:
            case 15:
                Log.v(TAG, "send player info");
                PlayerPingbackInfo mPlayerPingbackInfo = (PlayerPingbackInfo)mPingbackInfo;
                response = mPingbackRequest.getPlayerResponse(mPlayerPingbackInfo.getT(),
                        mPlayerPingbackInfo.getC1(), mPlayerPingbackInfo.getPf(),
                        mPlayerPingbackInfo.getP(), mPlayerPingbackInfo.getP1(),
                        mPlayerPingbackInfo.getP2(), mPlayerPingbackInfo.getPu(),
                        mPlayerPingbackInfo.getYbid(), mPlayerPingbackInfo.getDeviceid(),
                        mPlayerPingbackInfo.getV(), mPlayerPingbackInfo.getTm(),
                        mPlayerPingbackInfo.getS2(), mPlayerPingbackInfo.getPshtp(),
                        mPlayerPingbackInfo.getVe(), mPlayerPingbackInfo.getRn(),
                        mPlayerPingbackInfo.getIsFinish(), mPlayerPingbackInfo.getIsPurch(),
                        mPlayerPingbackInfo.getR(), mPlayerPingbackInfo.getHdv(),
                        mPlayerPingbackInfo.getHWIDProduct(), mPlayerPingbackInfo.getHWIDPlatform(),
                        mPlayerPingbackInfo.getHWIDFunction(), mPlayerPingbackInfo.getHWIDBoard(),
                        mPlayerPingbackInfo.getHWIDChannel(), mPlayerPingbackInfo.getMv(),
                        mPlayerPingbackInfo.getHu(), mPlayerPingbackInfo.getConttp(),
                        mPlayerPingbackInfo.getMCV(), mPlayerPingbackInfo.getRa(),
                        mPlayerPingbackInfo.getMode(), mPlayerPingbackInfo.getp2p(),
                        mPlayerPingbackInfo.getCn(), mPlayerPingbackInfo.getTemp(),
                        mPlayerPingbackInfo.getNetsgl(), mPlayerPingbackInfo.getNwspeed(),
                        mPlayerPingbackInfo.getNetworkType(), mPlayerPingbackInfo.getFc(),
                        mPlayerPingbackInfo.getAppremote(), mPlayerPingbackInfo.getNu(),
                        mPlayerPingbackInfo.getDanmu(), mPlayerPingbackInfo.getTitle(),
                        mPlayerPingbackInfo.getPlayerType(), mPlayerPingbackInfo.getHDMI(),
                        mPlayerPingbackInfo.getHCDN(), mPlayerPingbackInfo.getS3(),
                        mPlayerPingbackInfo.getLength(), mPlayerPingbackInfo.getMkt(),
                        mPlayerPingbackInfo.getDT(), mPlayerPingbackInfo.getPlugIn(),
                        mPlayerPingbackInfo.getVideoFormat(), mPlayerPingbackInfo.getAudioFormat(),
                        mPlayerPingbackInfo.getSpeedUp(), mPlayerPingbackInfo.getRetailer(),
                        mPlayerPingbackInfo.get69Code(), mPlayerPingbackInfo.getSpeed(),
                        mPlayerPingbackInfo.getFullDownload(), mPlayerPingbackInfo.getLive(),
                        mPlayerPingbackInfo.getResolution(), mPlayerPingbackInfo.getNetworkClass(),
                        mPlayerPingbackInfo.getPlayerCache(), mPlayerPingbackInfo.getAudioTracks(),
                        mPlayerPingbackInfo.getVideoStretch(), mPlayerPingbackInfo.getStarSelected(),
                        mPlayerPingbackInfo.getCarrierId(), mPlayerPingbackInfo.getBindClient(),
                        mPlayerPingbackInfo.getLanderelHu(), mPlayerPingbackInfo.getLanderelHusy(),
                        mPlayerPingbackInfo.getSubtitleNum(), mPlayerPingbackInfo.getPlayMode(),
                        mPlayerPingbackInfo.getDeviceRegistered(), mPlayerPingbackInfo.getSoundEffect());
                break;
            case 11:
                Log.v(TAG, "send operation info");
                OperationPingbackInfo mOperationPingbackInfo = (OperationPingbackInfo)mPingbackInfo;
                response = mPingbackRequest.getOperationResponse(mOperationPingbackInfo.getT(),
                        mOperationPingbackInfo.getCt(), mOperationPingbackInfo.getPf(),
                        mOperationPingbackInfo.getP(), mOperationPingbackInfo.getP1(),
                        mOperationPingbackInfo.getP2(), mOperationPingbackInfo.getPu(),
                        mOperationPingbackInfo.getYbid(), mOperationPingbackInfo.getDeviceid(),
                        mOperationPingbackInfo.getV(), mOperationPingbackInfo.getHdv(),
                        mOperationPingbackInfo.getHWIDProduct(), mOperationPingbackInfo.getHWIDPlatform(),
                        mOperationPingbackInfo.getHWIDFunction(), mOperationPingbackInfo.getHWIDBoard(),
                        mOperationPingbackInfo.getHWIDChannel(), mOperationPingbackInfo.getIssuc(),
                        mOperationPingbackInfo.getEc(), mOperationPingbackInfo.getTm(),
                        mOperationPingbackInfo.getCnt(), mOperationPingbackInfo.getS2(),
                        mOperationPingbackInfo.getPshtp(), mOperationPingbackInfo.getConttp(),
                        mOperationPingbackInfo.getCsize(), mOperationPingbackInfo.getCrashtp(),
                        mOperationPingbackInfo.getEclog(), mOperationPingbackInfo.getNetsgl(),
                        mOperationPingbackInfo.getDt(), mOperationPingbackInfo.getHdmi(),
                        mOperationPingbackInfo.getEDID(), mOperationPingbackInfo.getDolby(),
                        mOperationPingbackInfo.getvideores(), mOperationPingbackInfo.getFlashwritten(),
                        mOperationPingbackInfo.getSe(), mOperationPingbackInfo.getRa(),
                        mOperationPingbackInfo.getR(), mOperationPingbackInfo.getFrom(),
                        mOperationPingbackInfo.getTo(), mOperationPingbackInfo.getSsid(),
                        mOperationPingbackInfo.getWifipw(), mOperationPingbackInfo.getNwspeed(),
                        mOperationPingbackInfo.getHu(), mOperationPingbackInfo.getHusy(),
                        mOperationPingbackInfo.getIssuc2(), mOperationPingbackInfo.getMCV(),
                        mOperationPingbackInfo.getCn(), mOperationPingbackInfo.getP2PSwift(),
                        mOperationPingbackInfo.getCache(), mOperationPingbackInfo.getP2pReduce(),
                        mOperationPingbackInfo.getTimestamp(), mOperationPingbackInfo.getEventflag(),
                        mOperationPingbackInfo.getTm1(), mOperationPingbackInfo.getLagFlag(),
                        mOperationPingbackInfo.getTm2(), mOperationPingbackInfo.getOsVer(),
                        mOperationPingbackInfo.getNetworkType(), mOperationPingbackInfo.getMemory(),
                        mOperationPingbackInfo.getWifiMode(), mOperationPingbackInfo.getWifiType(),
                        mOperationPingbackInfo.getAppremote(), mOperationPingbackInfo.getWifiLocation(),
                        mOperationPingbackInfo.getNu(), mOperationPingbackInfo.getInstall(),
                        mOperationPingbackInfo.getMv(), mOperationPingbackInfo.getPlayerType(),
                        mOperationPingbackInfo.getPluginType(), mOperationPingbackInfo.getHCDN(),
                        mOperationPingbackInfo.getOtaStatus(), mOperationPingbackInfo.getManual(),
                        mOperationPingbackInfo.getAutoSwitch(), mOperationPingbackInfo.getRate(),
                        mOperationPingbackInfo.getUpload(), mOperationPingbackInfo.getSceneType(),
                        mOperationPingbackInfo.getUploadVolume(), mOperationPingbackInfo.getChannel(),
                        mOperationPingbackInfo.getS3(), mOperationPingbackInfo.getBootWay(),
                        mOperationPingbackInfo.getInternalAll(), mOperationPingbackInfo.getInternalRemain(),
                        mOperationPingbackInfo.getExternalAll(), mOperationPingbackInfo.getExternalRemain(),
                        mOperationPingbackInfo.getMkt(), mOperationPingbackInfo.getHcdnVolume(),
                        mOperationPingbackInfo.getQuitStill(), mOperationPingbackInfo.getQrcodeShow(),
                        mOperationPingbackInfo.getPlugIn(), mOperationPingbackInfo.getColor(),
                        mOperationPingbackInfo.getMac(), mOperationPingbackInfo.getStatus(),
                        mOperationPingbackInfo.getUrl(), mOperationPingbackInfo.getSpeedUp(),
                        mOperationPingbackInfo.getResumeBp(), mOperationPingbackInfo.getTm3(),
                        mOperationPingbackInfo.getTm4(), mOperationPingbackInfo.getRetailer(),
                        mOperationPingbackInfo.getOpen(), mOperationPingbackInfo.get69Code(),
                        mOperationPingbackInfo.getErrorMsg(), mOperationPingbackInfo.getTitle(),
                        mOperationPingbackInfo.getLive(), mOperationPingbackInfo.getResolution(),
                        mOperationPingbackInfo.getOthMessage(), mOperationPingbackInfo.getSwitchMode(),
                        mOperationPingbackInfo.getNetworkClass(), mOperationPingbackInfo.getDalvikHeap(),
                        mOperationPingbackInfo.getDalvikMemory(), mOperationPingbackInfo.getNativeHeap(),
                        mOperationPingbackInfo.getNativeMemory(), mOperationPingbackInfo.getPlayerCache(),
                        mOperationPingbackInfo.getTm5(), mOperationPingbackInfo.getTm6(),
                        mOperationPingbackInfo.getTm7(), mOperationPingbackInfo.getTm8(),
                        mOperationPingbackInfo.getTm9(), mOperationPingbackInfo.getTotalVolume(),
                        mOperationPingbackInfo.getHotspotVolume(), mOperationPingbackInfo.getHotspotConnections(),
                        mOperationPingbackInfo.getHotspotDevices(), mOperationPingbackInfo.getCarrierId(),
                        mOperationPingbackInfo.getBaseBandVersion(), mOperationPingbackInfo.getTaskName(),
                        mOperationPingbackInfo.getRemainFlash(), mOperationPingbackInfo.getDlcacheNum(),
                        mOperationPingbackInfo.getCacheSpeed(), mOperationPingbackInfo.getQimoType(),
                        mOperationPingbackInfo.getBindClient(), mOperationPingbackInfo.getStartType(),
                        mOperationPingbackInfo.getStopType(), mOperationPingbackInfo.getLanderelHu(),
                        mOperationPingbackInfo.getLanderelHusy(), mOperationPingbackInfo.getVrsApi(),
                        mOperationPingbackInfo.getHDMIIn(), mOperationPingbackInfo.getAiVoice(),
                        mOperationPingbackInfo.getDeviceRegistered(), mOperationPingbackInfo.getShortVideo());
                break;
            case 20:
                Log.v(TAG, "send mobile info");
                MobilePingbackInfo mMobilePingbackInfo = (MobilePingbackInfo)mPingbackInfo;
                response = mPingbackRequest.getMobileResponse(mMobilePingbackInfo.getT(),
                        mMobilePingbackInfo.getPf(), mMobilePingbackInfo.getP(),
                        mMobilePingbackInfo.getP1(), mMobilePingbackInfo.getP2(),
                        mMobilePingbackInfo.getRseat(), mMobilePingbackInfo.getDeviceid(),
                        mMobilePingbackInfo.getPu(), mMobilePingbackInfo.getRn());
                break;
            default: break;
            }
            if (response != null && response.getStatus() == 200
                    && response.getUrl().contains(SERVICE_ADDRESS)) {
                Log.v(TAG, "pingback's url:" + response.getUrl());
                return true;
            }
            return false;
        } catch (Exception e) {
          Log.w(TAG, "pingback exception, ", e);
        }
        return false;
    }

    private static void initPingbackRequest() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(SERVICE_ADDRESS)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        mPingbackRequest = restAdapter.create(PingbackRequest.class);
    }

    public interface PingbackRequest {
        @GET("/yb")
        Response getPlayerResponse(@Query("t") String t, @Query("c1") String c1,
                @Query("pf") String pf, @Query("p") String p, @Query("p1") String p1,
                @Query("p2") String p2, @Query("pu") String pu, @Query("ybid") String ybid,
                @Query("deviceid") String deviceid, @Query("v") String v, @Query("tm") String tm,
                @Query("s2") String s2, @Query("pshtp") String pshtp, @Query("ve") String ve,
                @Query("rn") String rn, @Query("isfinish") String isfinish, @Query("ispurch") String ispurch,
                @Query("r") String r, @Query("hdv") String hdv, @Query("hwid_product") String hwidProduct,
                @Query("hwid_platform") String hwidPlatform, @Query("hwid_function") String hwidFunction,
                @Query("hwid_board") String hwidBoard, @Query("hwid_channel") String hwidChannel,
                @Query("mv") String mv, @Query("hu") String hu, @Query("conttp") String conttp,
                @Query("mcv") String mcv, @Query("ra") String ra, @Query("mode") String mode,
                @Query("p2pswift") String p2pswift, @Query("cn") String cn, @Query("cputem") String cputem,
                @Query("netsgl") String netsgl, @Query("nwspeed") String nwspeed, @Query("networktype") String networktype,
                @Query("fc") String fc, @Query("appremote") String appremote, @Query("nu") String nu,
                @Query("danmu") String danmu, @Query("title") String title, @Query("playertype") String playertype,
                @Query("hdmi") String hdmi, @Query("hcdn") String hcdn, @Query("s3") String s3,
                @Query("length") String length, @Query("mkt") String mkt, @Query("dt") String dt,
                @Query("plugin") String plugin, @Query("videoformat") String videoformat,
                @Query("audioformat") String audioformat, @Query("speedup") String speedup,
                @Query("retailer") String retailer, @Query("69code") String code69, @Query("speed") String speed,
                @Query("alldownload") String alldownload, @Query("live") String live, @Query("resolu") String resolu,
                @Query("networkclass") String networkclass, @Query("player_cache") String playerCache,
                @Query("audiotracks") String audiotracks, @Query("videostretch") String videostretch,
                @Query("starselected") String starselected, @Query("mnc") String mnc,
                @Query("bind_client") String bindClient, @Query("landerel_hu") String landerelHu,
                @Query("landerel_husy") String landerelHusy, @Query("subtitles_num") String subtitlesNum,
                @Query("playmode") String playmode, @Query("registered") String registered,
                @Query("soundeffect") String soundeffect);

        @GET("/yb")
        Response getOperationResponse(@Query("t") String t, @Query("ct") String ct,
                @Query("pf") String pf, @Query("p") String p, @Query("p1") String p1, @Query("p2") String p2,
                @Query("pu") String pu, @Query("ybid") String ybid, @Query("deviceid") String deviceid,
                @Query("v") String v, @Query("hdv") String hdv, @Query("hwid_product") String hwidProduct,
                @Query("hwid_platform") String hwidPlatform, @Query("hwid_function") String hwidFunction,
                @Query("hwid_board") String hwidBoard, @Query("hwid_channel") String hwidChannel,
                @Query("issuc") String issuc, @Query("ec") String ec, @Query("tm") String tm,
                @Query("cnt") String cnt, @Query("s2") String s2, @Query("pshtp") String pshtp,
                @Query("conttp") String conttp, @Query("csize") String csize, @Query("crashtp") String crashtp,
                @Query("eclog") String eclog, @Query("netsgl") String netsgl, @Query("dt") String dt,
                @Query("hdmi") String hdmi, @Query("edid") String edid, @Query("dolby") String dolby,
                @Query("hdmi_fps") String hdmiFps, @Query("flashwritten") String flashwritten,
                @Query("se") String se, @Query("ra") String ra, @Query("r") String r,
                @Query("from") String from, @Query("to") String to, @Query("ssid") String ssid,
                @Query("wifipw") String wifipw, @Query("nwspeed") String nwspeed, @Query("hu") String hu,
                @Query("husy") String husy, @Query("issuc2") String issuc2, @Query("mcv") String mcv,
                @Query("cn") String cn, @Query("p2pswift") String p2pswift, @Query("cache") String cache,
                @Query("p2preduce") String p2preduce, @Query("timestamp") String timestamp,
                @Query("event_flag") String eventFlag, @Query("tm1") String tm1, @Query("lagflag") String lagflag,
                @Query("tm2") String tm2, @Query("osver") String osver, @Query("networktype") String networktype,
                @Query("memory") String memory, @Query("setwifi_mode") String setwifiMode, @Query("wifi_type") String wifiType,
                @Query("appremote") String appremote, @Query("wifi_location") String wifiLocation, @Query("nu") String nu,
                @Query("install") String install, @Query("mv") String mv, @Query("playertype") String playertype,
                @Query("plugintype") String plugintype, @Query("hcdn") String hcdn, @Query("otastatus") String otastatus,
                @Query("manual") String manual, @Query("autoswitch") String autoswitch, @Query("rate") String rate,
                @Query("upload") String upload, @Query("scenetype") String scenetype, @Query("uploadvolume") String uploadvolume,
                @Query("channel") String channel, @Query("s3") String s3, @Query("bootway") String bootway,
                @Query("flash_internal") String flashInternal, @Query("flash_intremain") String flashIntremain,
                @Query("flash_external") String flashExternal, @Query("flash_extremain") String flashExtremain,
                @Query("mkt") String mkt, @Query("hcdnvolume") String hcdnvolume, @Query("quitstill") String quitstill,
                @Query("qrcodeShow") String qrcodeShow, @Query("plugin") String plugin, @Query("color") String color,
                @Query("mac") String mac, @Query("status") String status, @Query("url") String url,
                @Query("speedup") String speedup, @Query("resume_bp") String resumeBp, @Query("tm3") String tm3,
                @Query("tm4") String tm4, @Query("retailer") String retailer, @Query("open") String open,
                @Query("69code") String code69, @Query("errormsg") String errormsg, @Query("title") String title,
                @Query("live") String live, @Query("resolu") String resolu, @Query("othmsg") String othmsg,
                @Query("switchmode") String switchmode, @Query("networkclass") String networkclass,
                @Query("dalvik_heap") String dalvikHeap, @Query("dalvik_memory") String dalvikMemory,
                @Query("native_heap") String nativeHeap, @Query("native_memory") String nativeMemory,
                @Query("player_cache") String playerCache, @Query("tm5") String tm5, @Query("tm6") String tm6,
                @Query("tm7") String tm7, @Query("tm8") String tm8, @Query("tm9") String tm9,
                @Query("vol_total") String volTotal, @Query("vol_hotspot") String volHotspot,
                @Query("hotspot_connections") String hotspotConnections, @Query("hotspot_devices") String hotspotDevices,
                @Query("mnc") String mnc, @Query("modem") String modem, @Query("taskname") String taskname,
                @Query("remain_flash") String remainFlash, @Query("dlcache_num") String dlcacheNum,
                @Query("cache_speed") String cacheSpeed, @Query("qimotype") String qimotype,
                @Query("bind_client") String bindClient, @Query("starttype") String starttype,
                @Query("endtype") String endtype, @Query("landerel_hu") String landerelHu, @Query("landerel_husy") String landerelHusy,
                @Query("vrsapi") String vrsapi, @Query("hdmi_in") String hdmiIn, @Query("ai_voice") String aiVoice,
                @Query("registered") String registered, @Query("short_video") String shortVideo);

        @GET("/yb")
        Response getMobileResponse(@Query("t") String t, @Query("pf") String pf,
                @Query("p") String p, @Query("p1") String p1, @Query("p2") String p2, @Query("rseat") String rseat,
                @Query("deviceid") String deviceid, @Query("pu") String pu, @Query("rn") String rn);
    }
}
