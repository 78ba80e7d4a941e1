/*
 * Holds URL templates and download-type names for over-the-air update checks. The %s placeholders
 * are filled by String.format, and the host in CHANNEL_BASE_URL is read from HostUtils once, when
 * the class is initialised.
 */
package com.landerel.app.content.ota;

import com.telledex.utils.HostUtils;

public abstract class OTAConstant {
	public static final String ACK_BASE_URL = "http://store.example/otaupdate/stat/addins.action?device=%s&board=%s&deviceId=%s&version=%s";

	 public static final String OTA_URL= "http://store.example/otaupdate/update";
	
	public static final String CHANNEL_BASE_URL = HostUtils.getLandeRelHostAfterReplaced() + "/tvg/otaChannel?mkt=%s&model=%s&cpuInfo=%s&ver=%s";

    //download type
    public static final String TYPE_STABLE = "stable";
    public static final String TYPE_BETA = "beta";
    public static final String TYPE_DEVELOP = "develop";
}
