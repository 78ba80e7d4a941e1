/*
 * Describes the capabilities of one hardware variant by overriding the BaseLandeRelFeature feature
 * queries with fixed answers; only the cache check is computed at run time, from storage size and
 * the offline download setting.
 */
package com.telledex.utils.tvgfeature;

import com.telledex.utils.CommonUtil;

public class LandeRelFeatureTVG4K extends BaseLandeRelFeature {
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
	public int getHCDNVersionIncrease() {
		return 5;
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
	public String getHardwareSpecificName() {
        return "4K";
    }
	
	@Override
	public String getProductName() {
		return "17R1";
	}

	@Override
	public int getPluginBitmap() {
		return 0;
	}
	
	/**
	 * Both conditions must hold: 4294967296 bytes is 2^32, and a zero offline download file count
	 * turns caching off even when storage is large.
	 */
	@Override
	public boolean isTVGCacheSupported() {
		return getStorageMaxSize() >= 4294967296L && // storage size >= 4G as baseline
                CommonUtil.getLandeRelOfflineDownloadFileNum() != 0;
	}
}
