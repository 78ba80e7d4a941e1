/*
 * Profile where danmaku is off as well, the hardware bitmap is 18108699 and the HCDN increase is
 * 2. Its platform string and function code are chosen at call time. Since the image server is off,
 * the inherited isAirplayUseMediaCodec returns true.
 */
package com.telledex.utils.tvgfeature;

import android.content.Context;
import android.os.Environment;

import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;

import java.io.File;

/**
 * App build: CEC, WiFi display, image server and offline are all off. Storage and channel come
 * from the app side instead of LanderelPal.
 */
public class LandeRelFeatureTVApp extends BaseLandeRelFeature {

    public boolean isQimoOfflineSupported() {
        return false;
    }

    public boolean isDanmakuSupported() {
        return false;
    }

    @Override
    public boolean isImageServerSupported() {
        return false;
    }

    @Override
    public boolean isWiFiDisplaySupported() {
        return false;
    }

    @Override
    public int getLandeRelHWFeatureBitmap() {
        return 18108699;
    }

    @Override
    public String getHardwareSpecificName() {
        return "";
    }

    @Override
    public int getHCDNVersionIncrease() {
        return 2;
    }
    
    /**
     * Does nothing, so CEC requests never reach LanderelPal; getCEC below always reports off.
     */
    @Override
    public void setCEC(Context context, boolean on) {
        return;
    }

    @Override
    public boolean getCEC(Context context) {
        return false;
    };
    
    /**
     * Uses the external storage directory and falls back to the app cache directory when that is
     * null; this relies on ContextUtil.getContext() returning a context. getStorageMaxSize
     * measures this path.
     */
    @Override
    public String getStoragePath() {
        File sdcard = Environment.getExternalStorageDirectory();
        return sdcard != null ? sdcard.getAbsolutePath() : ContextUtil.getContext().getCacheDir().getAbsolutePath();
    }
    
    @Override
    public double getCPUTemp() {
        // Returns -1 instead of asking LanderelPal for the CPU temperature.
        return -1;
    }
    
    @Override
    public String getTVAPPPlatform() {
        // "G4" when DeviceUtils reports a CATV external device, otherwise "G0"; checked on every
        // call.
        return DeviceUtils.isCATVExternal() ? "G4" : "G0";
    }
    
    @Override
    public String getTVAPPFunction() {
        // "21" when CommonUtil finds the assistant application, otherwise "20".
        return CommonUtil.hasAssistantApplication(ContextUtil.getContext()) ? "21" : "20";
    }

    @Override
    public String getTVAPPBoard() {
        return "00";
    }
    
    @Override
    public String getTVAPPChannel() {
        return CommonUtil.getChannel(ContextUtil.getContext());
    }
}
