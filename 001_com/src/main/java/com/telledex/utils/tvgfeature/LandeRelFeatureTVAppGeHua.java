/*
 * Feature profile that turns off several optional features and the CEC setting. It returns
 * constant hardware values and picks a storage root.
 */
package com.telledex.utils.tvgfeature;

import android.content.Context;
import android.os.Environment;

import com.telledex.utils.ContextUtil;

import java.io.File;

public class LandeRelFeatureTVAppGeHua extends BaseLandeRelFeature {

	@Override
	public String getStoragePath() {
		File storagePath = Environment.getExternalStorageDirectory();
		// If the external storage directory is null, the app's cache directory is used instead.
		return storagePath != null ? storagePath.getAbsolutePath() : ContextUtil.getContext().getCacheDir().getAbsolutePath();
	}

	@Override
	public boolean isQimoOfflineSupported() {
		return false;
	}

	@Override
	public boolean isDanmakuSupported() {
		return false;
	}

	@Override
	public boolean isImageServerSupported() {
		return false;
	}

	@Override
	public int getHCDNVersionIncrease() {
		return 0x00000002;
	}

	@Override
	public boolean isWiFiDisplaySupported() {
		return false;
	}

	@Override
	public int getLandeRelHWFeatureBitmap() {
		return 1855771;

	}

	@Override
	public String getHardwareSpecificName() {
		return "";
	}

	@Override
	public void setCEC(Context context, boolean enable) {
		// no cec.
	}

	@Override
	public boolean getCEC(Context context) {
		return false;
	}

	@Override
	public double getCPUTemp() {
		// No temperature is read: -1 is always returned.
		return -1;
	}

}
