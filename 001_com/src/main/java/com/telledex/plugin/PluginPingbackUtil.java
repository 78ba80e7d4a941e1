/*
 * Turns plugin download progress events into pingback reports. A tag and action pair selects a
 * numeric plugin code; any pair not listed is ignored. The param then selects a start, success or
 * failure report. Start times are kept per code, so a later success can report its download
 * duration.
 */
package com.telledex.plugin;

import android.os.SystemClock;

import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;

import java.util.HashMap;

/**
 * <br>
 * 描述: 插件相关的pingback上报<br>
 */
public abstract class PluginPingbackUtil {

    /**
     * Start uptime per plugin code; a new start for the same code overwrites the earlier entry.
     */
    private static HashMap<String, Long> mDownloadTimeMap = new HashMap<String, Long>();
    
    public static void sendPluginPingback(String tag, String action, String param, String[] args){
        // Codes: "1" file download and "3" plugin download for QiyiPlyPlgMgr, "2" for
        // LandeRelPlyPlgMgr, "4" for HtmlVideoApiPlgMgr.
        String what ="";
        if("QiyiPlyPlgMgr".equals(tag)){
            if ("file_download".equals(action)) {
                what="1";
            } else if ("plugin_download".equals(action)) {
                what="3";
            } else {
                return;
            }
        }else if("LandeRelPlyPlgMgr".equals(tag)){
            if ("plugin_download".equals(action)) {
                what="2";
            } else {
                return;
            }
        }else if("HtmlVideoApiPlgMgr".equals(tag)){
            if ("plugin_download".equals(action)) {
                what="4";
            } else {
                return;
            }
        }else{
            return;
        }
        
        if ("start".equals(param)) {
            mDownloadTimeMap.put(what, SystemClock.uptimeMillis());
            PingbackManager.getInstance().sendPluginStartDownloadPingback(what,
                    PingbackUtils.getNetworkStatus());
        } else if ("success".equals(param)) {
            long currentTime = SystemClock.uptimeMillis();
            Long starttime = mDownloadTimeMap.get(what);
            // With no recorded start the duration comes out as -1; for example now 5000 gives 5000
            // - 5001.
            if (null == starttime) {
                starttime = currentTime + 1;
            }
            PingbackManager.getInstance().sendPluginDownloadSucPingback(what,
                    currentTime - starttime, PingbackUtils.getNetworkStatus());
        } else if (param.startsWith("fail")) {
            // fail,失败次数,错误信息,...
            String[] params = param.split(",");
            // The expected form is "fail,count,reason"; for example "fail, 5, md5_error" is
            // trimmed and gives reason "2", and because the count is 5 a failout report is also
            // sent.
            if(params.length < 3)
            {
                return;
            }
            for(int i=0; i<params.length; i++){
                //去除两端空格
                params[i] = params[i].trim();
            }
            // Any reason not listed, and also contents_md5_error and api_ver_error, is reported as
            // "0".
            String reason = "0";
            if ("net_error".equals(params[2])) {
                reason = "1";
            } else if ("md5_error".equals(params[2])) {
                reason = "2";
            } else if ("unzip_error".equals(params[2])) {
                reason = "3";
            } else if ("contents_md5_error".equals(params[2])) {
                reason = "0";
            } else if ("api_ver_error".equals(params[2])) {
                reason = "0";
            }
            PingbackManager.getInstance().sendPluginDownloadFailPingback(what, reason,
                    PingbackUtils.getNetworkStatus());
            // The failure report has already been sent by this point; a count that is not numeric
            // makes Integer.valueOf throw a NumberFormatException.
            if(Integer.valueOf(params[1]).intValue() >= 5){
                //五次失败 
                PingbackManager.getInstance().sendPluginFailoutPingback(what, PingbackUtils.getNetworkStatus());
            }
        }
    }
}
