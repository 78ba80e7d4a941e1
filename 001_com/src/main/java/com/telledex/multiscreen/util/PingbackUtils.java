/*
 * Builds a PingbackManager.NetWorkStatus from NetProfile's RSSI, type name and link speed plus the
 * LTE mode. The carrier ID is added only in LTE mode, and is "" otherwise.
 */
package com.telledex.multiscreen.util;

import com.telledex.pingback.PingbackManager;
import com.telledex.utils.NetProfile;
import com.telledex.utils.RK4GUtils;

public class PingbackUtils {
	
	public static PingbackManager.NetWorkStatus getNetworkStatus() {
		return new PingbackManager.NetWorkStatus(
				NetProfile.getRssi(),
				NetProfile.getNetworkTypeName(),
				NetProfile.getLinkSpeed(),
				Integer.toString(RK4GUtils.getLTEMode()),
				RK4GUtils.isInLTEMode() ? String.valueOf(NetProfile.getLteCarrierID()) : "");
	}
	
}
