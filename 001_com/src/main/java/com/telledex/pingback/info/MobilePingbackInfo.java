/*
 * Mobile-side pingback record that presets message type 20, p2 3900 and a random rn at
 * construction. Its overrides only narrow the setter return types, so chained calls keep the
 * subclass type and can reach setRseat and setRn.
 */
package com.telledex.pingback.info;

import java.util.Random;

public class MobilePingbackInfo extends BasePingbackInfo {
	private String rseat = "";
	private String rn = "";//random int
	
	public MobilePingbackInfo() {
		super();
		setT("20");
		setP2("3900");
		// Seeding with the current millisecond means two records created in the same millisecond
		// get the same rn.
		Random random = new Random(System.currentTimeMillis());
		setRn(Integer.toString(random.nextInt()));
	}
	
	@Override
	public MobilePingbackInfo setT(String t) {
		super.setT(t);
		return this;
	}

	@Override
	public MobilePingbackInfo setPf(String pf) {
		super.setPf(pf);
		return this;
	}
	
	@Override
	public MobilePingbackInfo setP(String p) {
		super.setP(p);
		return this;
	} 
	
	@Override
	public MobilePingbackInfo setP1(String p1) {
		super.setP1(p1);
		return this;
	}
	
	@Override
	public MobilePingbackInfo setP2(String p2) {
		super.setP2(p2);
		return this;
	}
	
	@Override
	public MobilePingbackInfo setPu(String pu) {
		super.setPu(pu);
		return this;
	}
	
	@Override
	public MobilePingbackInfo setDeviceid(String deviceid) {
		super.setDeviceid(deviceid);
		return this;
	}
	
	public String getRseat() {
		return rseat;
	}
	
	public MobilePingbackInfo setRseat(String rseat) {
		this.rseat = rseat;
		return this;
	}
	
	public String getRn() {
		return rn;
	}
	
	public MobilePingbackInfo setRn(String rn) {
		this.rn = rn;
		return this;
	}
}
