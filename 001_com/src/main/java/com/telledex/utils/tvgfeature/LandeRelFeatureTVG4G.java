/*
 * Same support flags and hardware bitmap as the projector profile, with name "4G", product "18R1"
 * and HCDN increase 4. It adds the LTE plugin bit and mobile data support. TVG cache needs at
 * least 4 GiB of storage and a nonzero offline download file count. The platform strings come from
 * LanderelPal through the base defaults.
 */
package com.telledex.utils.tvgfeature;

import com.telledex.utils.CommonUtil;

public class LandeRelFeatureTVG4G extends BaseLandeRelFeature {
    @Override
    public String getHardwareSpecificName() {
        return "4G";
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
        return 4;
    }

    public String getProductName() {
        return "18R1";
    }

    @Override
    public int getPluginBitmap() {
        // PLUGIN_LTE is 0x00000001 from the hardware flag set.
        return PLUGIN_LTE;
    }

    @Override
    public boolean isTVGCacheSupported() {
        // Same 4 GiB threshold as TVG3; the long promotion comes from the trailing 1024L.
        long min_cache_capacity = 4 * 1024 * 1024 * 1024L;
        return getStorageMaxSize() >= min_cache_capacity && CommonUtil.getLandeRelOfflineDownloadFileNum() != 0;
    }

    @Override
    public boolean isMobileDataSupported() {
        return true;
    }
}
