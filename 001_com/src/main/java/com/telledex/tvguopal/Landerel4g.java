/*
 * Gives the 4G variant of the 4K board its own version codes, hardware version and modem details.
 * The constructor reads the modem chip name from sysfs and maps it to a two-digit platform code,
 * and get4GModuleOtaType joins that code with the channel code.
 */
package com.telledex.tvguopal;

import java.io.File;

/**
 * Constructing this class runs Landerel4K's constructor, which already calls this class's
 * setTVGVerEncode.
 */
class Landerel4g extends Landerel4K {
	private static final String MODULEID_PATH = "/sys/class/modem/chip";

	/**
	 * Stays "99" when the chip file is missing or names an unlisted chip.
	 */
	private String MODEM_PLATFORM = "99";

	Landerel4g() {
		setTVGVerEncode();

		String model = catFileContent(MODULEID_PATH).replace("\n", "");
		if (model.equals("nl668"))
			MODEM_PLATFORM = "40";
		else if (model.equals("l716"))
			MODEM_PLATFORM = "41";
		else if (model.equals("nl668-eau"))
			MODEM_PLATFORM = "42";
	}
	
    @Override
    protected void setTVGVerEncode() {
		String dtag = SystemProperties.get("sys.landerel.dtag", "");
		String boardVer = SystemProperties.get("ro.device.board_ver");
		
    	TVG_PLATFORM = "04";
    	TVG_FUNCTION = "01";
    	TVG_BOARD = "0" + boardVer;
    	// Board is "0" plus the raw board version, and the channel is set only for the listed
    	// dtags.
    	if (dtag.equals("tw"))
    		TVG_CHANNEL = "0004";
    	else if (dtag.equals("cmcc_costdown") || dtag.equals(""))
    		TVG_CHANNEL = "0000";
    	else if (dtag.equals("cmcc"))
    		TVG_CHANNEL = "0001";

    }
	
	@Override
	public int getHardwareVer() {
		return 4;
	}

	public String getBasebandVersion() {
		return SystemProperties.get("sys.version.baseband", "");
	}
	
	@Override
	public String getModuleId() {
		File modemType = new File(MODULEID_PATH);
		// "fw4g" plus the chip name with newlines removed, or "fw4gnl668" when the file is absent.
		return modemType.exists() ? ("fw4g" + catFileContent(MODULEID_PATH)).replace("\n", "") : "fw4gnl668";
	}

	public String get4GModuleOtaType() {
		// For example, an nl668 chip with dtag "cmcc" gives "40" + "00" + "0001" = "40000001".
		return MODEM_PLATFORM + "00" + TVG_CHANNEL;
	}
	
	public String get4GPlatformType(){
		return MODEM_PLATFORM;
	}
}
