/*
 * Builds operation pingbacks for device events and sends them as JSON. Each public pingback method
 * creates an OperationPingbackInfo, sets the event code with setCt plus any event-specific fields,
 * and passes the object to sendPingbackInfo. That method stamps fixed header codes and device
 * identity, flattens the object with getMembersMap, serializes the map with Gson and hands the
 * string to PingbackControl. The identity values are static finals, read once when the class loads
 * and shared by every event.
 */
package com.telledex.miscservice.pingback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.App;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class LocalPingbackWrapper {

    /**
     * These values are computed once at class initialization, so a firmware or hardware change is
     * only seen after the process restarts.
     */
    private static final String VERSION = SystemProperties.get("ro.product.firmware");
    private static final String SN = CommonUtil.getDeviceId();
    private static final String HDV = String.valueOf(LandeRelFeatureUtils.getInstance().getHardwareVersion());
    private static final String HWID_PRODUCT = LandeRelFeatureUtils.getInstance().getTVAPPProduct();
    private static final String HWID_PLATFORM = LandeRelFeatureUtils.getInstance().getTVAPPPlatform();
    private static final String HWID_FUNCTION = LandeRelFeatureUtils.getInstance().getTVAPPFunction();
    private static final String HWID_BOARD = LandeRelFeatureUtils.getInstance().getTVAPPBoard();
    private static final String HWID_CHANNEL = LandeRelFeatureUtils.getInstance().getTVAPPChannel();

    private Gson mGson = new Gson();

    /**
     * The header setters run after the caller has filled the object, so any t, pf, p, p1 or p2
     * value the caller set is overwritten with these fixed codes. The map is then built from every
     * field of the object's class chain and sent as one JSON string.
     */
    public static void sendPingbackInfo(OperationPingbackInfo info){
        info.setT("11");
        info.setPf("3");
        info.setP("39");
        info.setP1("390");
        info.setP2("3900");

        info.setYbid(SN);
        info.setV(VERSION);
        info.setHdv(HDV);
        info.setHWID(HWID_PRODUCT, HWID_PLATFORM, HWID_FUNCTION, HWID_BOARD, HWID_CHANNEL);

        Map<String, Object> map = info.getMembersMap();
        String pingback = new Gson().toJson(map);
        PingbackControl.getInstance().sendPingbackInfo(pingback);
    }

    /**
     * Pingback Network Speed
     *
     * @param code
     * @param start_t
     * @param speed
     */
    public static void pingbackSpeed(int code, long start_t, int speed) {
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("16031001_speed");

        // A code of 0 means success, and the elapsed time is now minus start_t in milliseconds: a
        // start of 1000 read at 3500 gives tm "2500". Any other code is reported as a "TimeOut"
        // failure, and tm and nwspeed stay unset.
        if (code == 0) {
            Date date = new Date();
            long t = date.getTime() - start_t;

            pingback.setIssuc("1");
            pingback.setTm("" + t);
            pingback.setNwspeed("" + speed);
        } else {
            pingback.setIssuc("0");
            pingback.setEc("TimeOut");
        }

        sendPingbackInfo(pingback);
    }

    /**
     * Pingback firstboot end for hand
     */
    public static void pingbackFbEndByHand(){
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("15112502_reset");

        sendPingbackInfo(pingback);
    }

    /**
     * Pingback firstboot end for time
     */
    public static void pingbackFbEndByTime(){
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("15112503_timeout");

        sendPingbackInfo(pingback);
    }

    /**
     * Pingback Setup. The cache-life info is only included when postCache is set.
     *
     * @param setup_time: Setup time in milliseconds
     * @param postCache: should post the cache life
     */
    public static void pingbackSetup(long setup_time, boolean postCache) {
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("15021731_setup");
        // Integer division truncates to whole seconds, so 2999 ms is sent as "1".
        pingback.setTm(String.valueOf(setup_time/1000));

        ConnectivityManager connManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The rate is "-1" when Wi-Fi is not connected or there is no connection info. The RSSI is
        // only sent when connection info exists; otherwise netsgl keeps its default.
        if (mWifi.isConnected()) {
            WifiManager manager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (info == null) {
                pingback.setRate("-1");
            } else {
                pingback.setNetsgl(String.valueOf(info.getRssi()));
                pingback.setRate(String.valueOf(info.getLinkSpeed()));
            }
        } else {
            pingback.setRate("-1");
        }

        pingback.setHdmi(LanderelPal.getInstance().getHdmiStatus());
        pingback.setEDID(LanderelPal.getInstance().getEdidStr());
        pingback.setDolby(CommonUtils.getDolbyStatus());
        pingback.setvideores(LanderelPal.getInstance().requestGetHdmiFps());
        // The property lookup falls back to "0" when the property is not set.
        pingback.setP2PSwift(SystemProperties.get("sys.landerel.p2pswift", "0"));

        pingback.setFlashwritten(LanderelPal.getInstance().getFlashWritten());
        // The cache-life property is added only on request; otherwise that field keeps whatever
        // default OperationPingbackInfo gives it.
        if (postCache) {
            pingback.setCache(SystemProperties.get("sys.flash.life", "0"));
        }

        sendPingbackInfo(pingback);
    }

    /**
     * Pingback CSize.
     */
    public static void pingbackCsize(){
        OperationPingbackInfo csizePingback = new OperationPingbackInfo();
        csizePingback.setCt("15021737_csize");
        csizePingback.setCsize(String.valueOf(LanderelPal.getInstance().requestGetZoomRate()));

        sendPingbackInfo(csizePingback);
    }

    /**
     * Pingback if tvos crash
     * @param crashType: crash type
     * @param crashLog: execption information
     */
    public static void pingbackTvosCrash(String crashType, String crashLog){
        OperationPingbackInfo pingback = new OperationPingbackInfo();

        // Scans every installed package for the media center and sends its version code as a
        // string. The loop stops at the first match, and the value stays "" when the package is
        // not installed.
        List<PackageInfo> list = App.getContext().getPackageManager().getInstalledPackages(0);
        String mcpv = "";
        for (PackageInfo p : list) {
            if (p.packageName.equals("com.telledex.mediacenter")){
                mcpv =  ""+p.versionCode;
                break;
            }
        }

        pingback.setCt("15021750_crash");
        pingback.setCrashtp(crashType);
        pingback.setEclog(crashLog);
        pingback.setMCV(mcpv);

        sendPingbackInfo(pingback);
    }

    /**
     * Pingback reset for TVOS Reset.
     */
    public static void pingbackReset(){
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("15021740_reset");

        sendPingbackInfo(pingback);
    }

    /**
     * The three task events share one date-style code prefix; only pingbackTaskFinish carries the
     * task name.
     */
    public static void pingbackTaskShow(){
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("180614_taskshow");

        sendPingbackInfo(pingback);
    }

    public static void pingbackTaskStart(){
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("180614_taskstart");

        sendPingbackInfo(pingback);
    }

    public static void pingbackTaskFinish(String taskName){
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("180614_taskfinish");
        pingback.setTaskName(taskName);

        sendPingbackInfo(pingback);
    }

    /**
     * Pingback update result
     * @param isSuccess: if update is sucess
     * @param time: the time we cost for update
     * @param cnt: count, sent on success
     * @param ec: error code
     */
    public static void pingbackUpdrslt(boolean isSuccess, String time,String cnt, String ec){
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("15021714_updrslt");

        // On success, ec stays unset; on failure, tm and cnt stay unset, so the receiver can tell
        // the cases apart by issuc.
        if (isSuccess){
            pingback.setIssuc("1");
            pingback.setTm(time);
            pingback.setCnt(cnt);
        }else{
            pingback.setIssuc("0");
            pingback.setEc(ec);
        }

        sendPingbackInfo(pingback);
    }

    public static void pingbackChkdw(boolean isSuccess) {
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        pingback.setCt("15021711_chkdw");
        // Success maps to "1" and failure to "0", the same encoding the other result events use.
        pingback.setIssuc(isSuccess ? "1" : "0");
        sendPingbackInfo(pingback);
    }

    public static void pingbackOTaRollback(String version, String step) {
        OperationPingbackInfo pingback = new OperationPingbackInfo();
        // The setters return the object, so the event code, version and rollback step can be set
        // in one chain.
        pingback.setCt("181224_otarb").setMCV(version).setOtaRbStep(step);
        pingback.setOtaRbStep(step);
        sendPingbackInfo(pingback);
    }
}
