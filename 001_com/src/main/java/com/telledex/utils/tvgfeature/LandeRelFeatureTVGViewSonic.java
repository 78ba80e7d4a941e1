/*
 * Fixed capability profile for the ViewSonic hardware variant; besides constant feature answers,
 * it drives the system LED through LanderelPal when playback starts or stops.
 */
package com.telledex.utils.tvgfeature;

import com.telledex.tvguopal.LanderelPal;

public class LandeRelFeatureTVGViewSonic extends BaseLandeRelFeature {
	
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
		// Same hardware bitmap as LandeRelFeatureTVG4K.
		return 25165819;
	}
	
	@Override
	public String getHardwareSpecificName() {
		// Returns an empty name, while the other profiles here return a model suffix.
		return "";
	}
	
	@Override
	public String getProductName() {
		return "17R1";
	}

	@Override
	public void setPlayingLed(boolean start) {
		LanderelPal.getInstance().setSysLed(start ? "on" : "off");
	}

	@Override
	public int getPluginBitmap() {
		return 2;
	}

}
