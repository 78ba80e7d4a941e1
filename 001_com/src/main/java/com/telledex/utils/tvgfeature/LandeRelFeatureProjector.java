/*
 * Profile with 4K (final, so it cannot be turned off further down), offline, danmaku and WiFi
 * display all on. The image server is off, so the inherited isAirplayUseMediaCodec returns true.
 * The name, product, HCDN increase and hardware bitmap are fixed, as are the platform, function
 * and board strings, which here do not come from LanderelPal; the channel and storage still use
 * the base defaults.
 */
package com.telledex.utils.tvgfeature;

public class LandeRelFeatureProjector extends BaseLandeRelFeature {

    @Override
    public String getHardwareSpecificName() {
        return "4K";
    }
    
    @Override
    public final boolean is4KSupported() {
        return true;
    }

    @Override
    public boolean isQimoOfflineSupported() {
        return true;
    }

    @Override
    public boolean isDanmakuSupported() {
        return true;
    }

    @Override
    public boolean isImageServerSupported() {
        return false;
    }

    @Override
    public boolean isWiFiDisplaySupported() {
        return true;
    }

    @Override
    public int getLandeRelHWFeatureBitmap() {
        return 25165819;
    }

    @Override
    public int getHCDNVersionIncrease() {
        return 5;
    }

    public String getProductName() {
        return "17R1";
    }

    @Override
    public int getPluginBitmap() {
        return 0;
    }
    
    @Override
    public String getTVAPPPlatform() {
        return "G3";
    }
    
    @Override
    public String getTVAPPFunction() {
        return "23";
    }

    @Override
    public String getTVAPPBoard() {
        return "00";
    }
}
