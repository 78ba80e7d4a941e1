/*
 * Holds the query values for one update lookup: device and board from the channel, the firmware
 * version, and a release type that defaults to stable. id and deviceId start with fixed defaults,
 * and toString formats all six fields for logging.
 */
package com.telledex.content.ota;

public class OTAParams {
	public static final String TYPE_DEVELOP = "develop"; 
	public static final String TYPE_BETA = "beta";
	public static final String TYPE_STABLE = "stable";
	/**
	 * Set by OTAUtils.getParams; OTADownloadHelper may lower it by one to look up the previous
	 * version.
	 */
	public String firmware;
	public String id = "1000";
	public String board;
	public String deviceId = "0";
	public String type = TYPE_STABLE;
	public String device;

	public OTAParams(String device,String board) {
		this.device = device;
		this.board = board;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[device: ").append(device).append(", ");
		sb.append("board: ").append(board).append(", ");
		sb.append("firmware: ").append(firmware).append(", ");
		sb.append("id: ").append(id).append(", ");
		sb.append("deviceId: ").append(deviceId).append(", ");
		sb.append("type: ").append(type).append("]");
		return sb.toString();
	}
}
