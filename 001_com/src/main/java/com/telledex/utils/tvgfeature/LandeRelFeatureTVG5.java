/*
 * Fixed capability profile for the hardware reported as version 5, answering the base-class
 * feature queries with constants, including BLE support and a list of sound effect ids.
 */
package com.telledex.utils.tvgfeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LandeRelFeatureTVG5 extends BaseLandeRelFeature {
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
		// Zero here, while the 4K and ViewSonic profiles return 5.
		return 0;
	}
	
	@Override
	public boolean isWiFiDisplaySupported() {
		return true;
	}
	
	@Override
	public boolean isBLESupported() {
		return true;
	}
	
	@Override
	public int getLandeRelHWFeatureBitmap() {
		// Same hardware bitmap as LandeRelFeatureTVG5S.
		return 29360123;
    }
	
	@Override
	public String getHardwareSpecificName() {
		return "5";
	}

	@Override
	public List<String> getSupportedSoundEffect() {
		// Builds a new ArrayList on every call, so a caller that adds or removes entries does not
		// change what later callers receive.
		return new ArrayList<String> (Arrays.asList(
				"-1",
                "0",
                "1",
                "2",
                "3",
                "4"));
	}

	@Override
	public int getPluginBitmap() {
		return 2;
	}
}
