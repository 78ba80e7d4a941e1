/*
 * Gives static access to the service's StateProperties store: SuperPlayerService sets it in
 * onCreate and clears it in onDestroy, and getWorkMode returns IDLE while no store is set.
 */
package com.telledex.superplayer;

import com.telledex.superplayer.PlayerPropObserver.WorkMode;
import com.telledex.tvguotools.util.StateProperties;

public class PlayerPropStaticAccesser {
	private static StateProperties sProp; 

	static void setProp(StateProperties prop) {
		sProp = prop;
	}
	
	public static StateProperties getProp() {
		return sProp;
	}
	
	public static WorkMode getWorkMode() {
		return sProp == null ? WorkMode.IDLE : sProp.get(
				PlayerPropObserver.WORK_MODE, WorkMode.IDLE);
	}
}
