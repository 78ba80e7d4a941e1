/*
 * Wraps a StatisticsProbe and forwards request handling and name lookup to it; the package-private
 * constructor rejects null with NullPointerException.
 */
package com.telledex.behaviorstat;

import com.landerel.behaviorstat.core.StatisticsProbe;

public class ProbeWrapper {
	private StatisticsProbe mProbe;
	
	ProbeWrapper(StatisticsProbe probe) {
		mProbe = probe;
		if(mProbe == null) {
			throw new NullPointerException("probe is null");
		}
	}
	
	public Object handleRequest(String event, Object... parameters) {
		return mProbe.handleRequest(event, parameters);
	}
	
	public String getName() {
		return mProbe.getName();
	}
}
