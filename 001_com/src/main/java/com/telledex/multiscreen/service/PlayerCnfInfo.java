/*
 * Holds player configuration values as plain public String fields with no methods or logic. Every
 * value, including ones that look like flags, periods or temperatures, is kept as text and stays
 * null until other code assigns it.
 */
package com.telledex.multiscreen.service;

/**
 * Package-private, so only classes in this package can create or read it; fields are accessed
 * directly, not through accessors.
 */
class PlayerCnfInfo {

	public String pic;
	public String bit;
	public String remoteMode;
	public String otaBegin;
	public String otaStop;
	public String wifiReset;
	public String hcdnPreload;
	public String hcdnPreloadPeriod;
	public String hcdnPreloadType;
	public String water;
	public String vipBit;
	public String normalBit;
	public String bilibiliBit;
	public String acfunBit;
	public String woliveBit;
	public String baiduyunBit;
	public String mgtvBit;
	public String dolbyTip;
	public String earphoneTip;
	public String appRemote;
	public String letvPauseTip;
	public String landerelAppHistory;
	public String maxP2PFlashCache;
	public String mobileStartDef;
	public String protocolForbid;
	public String platformWhiteList;
	public String protocolWhiteList;
	public String playSpeedTip;
	public String tencentSeekTip;
	public String overHeatTemp;
	public String picSwitch;
	public String danmakuSwitch;
	public String bilibiliDmk;
	public String acfunDmk;

	public String picAirPlay;
	public String picDelay;
	public String picDlna;
	public String errorInfo;

	public String youkuStopTip;
	//net live config
	public String netLive;
}
