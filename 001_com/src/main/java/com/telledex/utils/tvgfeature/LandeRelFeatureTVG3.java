/*
 * Profile with offline and WiFi display on and danmaku and image server off. It has name "3",
 * product "M1" and HCDN increase 1. TVG cache support needs both enough storage and a nonzero
 * offline download file count.
 */
package com.telledex.utils.tvgfeature;

import com.telledex.utils.CommonUtil;

public class LandeRelFeatureTVG3 extends BaseLandeRelFeature {

    public boolean isQimoOfflineSupported() {
        return true;
    }

    public boolean isDanmakuSupported() {
        return false;
    };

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
        return 1;
    }

    @Override
    public String getHardwareSpecificName() {
        return "3";
    }

    public String getProductName() {
        return "M1";
    }

    @Override
    public int getPluginBitmap() {
        return 0;
    }

    @Override
    public boolean isTVGCacheSupported() {
        // Only the last factor carries L: 4*1024*1024 is the int 4,194,304, and multiplying by
        // 1024L promotes it to the long 4,294,967,296. Without the L the whole product would
        // overflow int.
        long min_cache_capacity = 4 * 1024 * 1024 * 1024L;
        return getStorageMaxSize() >= min_cache_capacity && CommonUtil.getLandeRelOfflineDownloadFileNum() != 0;
    }
}
