/*
 * Carries the device, board, firmware, identifiers and download type sent with an update check.
 * The constructor sets id to "1000", deviceId to "0" and type to stable, and firmware stays null
 * until a caller sets it.
 */
package com.landerel.app.content.ota;

public class OTAParams {
	
	public String device;
    public String board;
    public String firmware;
    public String id;
    public String deviceId;
    public String type;
    
	public OTAParams(String d, String b) {
		id = "1000";
		deviceId = "0";
		device = d;
		board = b;
		type = OTAConstant.TYPE_STABLE;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("device: ").append(device);
		builder.append(", board: ").append(board);
		builder.append(", firmware: ").append(firmware);
		builder.append(", id: ").append(id);
		builder.append(", deviceId: ").append(deviceId);
		builder.append(", type: ").append(type);
		builder.append("]");
		return builder.toString();
	}
}
