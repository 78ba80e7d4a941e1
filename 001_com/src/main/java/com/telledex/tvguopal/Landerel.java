/*
 * An abstract base class that answers device identity, URL and status queries. It reads system
 * properties through SystemProperties and small kernel files under /proc and /sys, and returns an
 * empty string when a value is absent. Subclasses fill in the path and property fields left unset
 * here and implement the hardware-specific abstract hooks for resolution, zoom, CEC, LED,
 * temperature and crash logs. The TVG code getters return their fields as they stand, so they give
 * the all-nines defaults unless a subclass changes them. The helpers catFileContent and
 * writeContent2File are shared file I/O for the getters and for subclasses.
 */
package com.telledex.tvguopal;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

abstract class Landerel {

	private static final String AUD_CAP_PATH = "/proc/aud_cap";
	protected static final String AUTO_RES = "AUTO";
	protected static final String BOARD_VER = "ro.device.board_ver";
	protected static final String CMEI_PROP = "ubootenv.var.cmei";
	protected static final String DEV_TYPE = "sys.landerel.devtype";
	protected static final String DTAG = "sys.landerel.dtag";
	private static final String EDID_STR_PATH = "/proc/edid_str";
	protected static final String FALSE = "false";
	protected static final String HDMI_CEC_SWITCH = "persist.sys.hdmi.cec";
	private static final String HDMI_STATE_PATH = "/sys/class/switch/hdmi/state";
	protected static final String Int_ERR = "internal error";
	protected static final int MAX_SCALE = 100;
	protected static final int MIN_SCALE = 80;
	protected static final String PRO_NAME = "ro.product.name";
	protected static final String STR_EMPTY = "";
	protected static final String STR_ERROR = "error";
	private static final String TAG = "Landerel";
	protected static final String TRUE = "true";
	private static final String WIFI_MAC_PATH = "/sys/class/net/wlan0/address";
	protected static final String[] NORMAL_RES_FORMAT = { "720P50HZ", "720P60HZ", "1080P50HZ", "1080P60HZ",
			"2160P24HZ", "2160P25HZ", "2160P30HZ", "2160P50HZ", "2160P60HZ", "4K2160P24HZ", "4K2160P25HZ",
			"4K2160P30HZ", "4K2160P50HZ", "4K2160P60HZ" };
	/**
	 * Static, so one list is shared by every instance of every subclass; nothing in this class
	 * fills it.
	 */
	protected static ArrayList<String> landerelResList = new ArrayList<>();

	/**
	 * Left null here, so a subclass sets it before getImei uses it as a property key.
	 */
	protected String IMEI_PROP;
	protected String LED_PATH;
	protected String VEDIO_RES_PATH;
	protected String MASS_STORAGE_PATH;
	protected String FLASH_WRITTEN_PATH;
	protected String CPU_TEMP;
	/**
	 * The four TVG code fields start at all-nines values and stay there unless a subclass assigns
	 * them.
	 */
	protected String TVG_PLATFORM = "99";
	protected String TVG_FUNCTION = "99";
	protected String TVG_BOARD = "99";
	protected String TVG_CHANNEL = "9999";
	protected String OTA_PATH = "/data/supdater_pack_path";

	public String getCmei() {
		String cmei = SystemProperties.get(CMEI_PROP, STR_EMPTY);
		if (cmei.equals(STR_EMPTY)) {
			Log.d(TAG, "getCmei " + CMEI_PROP + " is empty");
			// A fallback key is read only when the primary key yields an empty string. If both are
			// unset, the result is "".
			cmei = SystemProperties.get("ubootenv.var.cmcc.cmei", STR_EMPTY);
		}
		return cmei;
	}

	public String getImei() {
		return (SystemProperties.get(IMEI_PROP, STR_EMPTY));
	}

	public String getSN() {
		return (SystemProperties.get("sys.device.sn", STR_EMPTY));
	}

	public String getPCBA() {
		return (SystemProperties.get("sys.device.pcba", STR_EMPTY));
	}

	public String getDongleName() {
		return (SystemProperties.get("persist.sys.dongle.name", STR_EMPTY));
	}

	public String getCode69() {
		return (SystemProperties.get("ubootenv.var.code69", STR_EMPTY));
	}

	public String getCountry() {
		return (SystemProperties.get("persist.sys.country", STR_EMPTY));
	}

	public String getLanguage() {
		return (SystemProperties.get("persist.sys.language", STR_EMPTY));
	}

	public String getOtaUpdateUrl() {
		return (SystemProperties.get("ro.product.otaupdateurl", STR_EMPTY));
	}

	public String getP2pUrl() {
		return (SystemProperties.get("ro.product.p2purl", STR_EMPTY));
	}

	public String getSwitchUrl() {
		return (SystemProperties.get("ro.product.switchurl", STR_EMPTY));
	}

	public String getBgcUrl() {
		return (SystemProperties.get("ro.product.bgcurl", STR_EMPTY));
	}

	public String getFlashLife() {
		return (SystemProperties.get("sys.flash.life", STR_EMPTY));
	}

	public String getProBoard() {
		return (SystemProperties.get("ro.product.board", STR_EMPTY));
	}

	public String getScreenFolder() {
		return (SystemProperties.get("ubootenv.var.screen.folder", STR_EMPTY));
	}

	public String getBdStatus() {
		return (SystemProperties.get("ubootenv.var.bdstatus", STR_EMPTY));
	}

	public String getLanderelLib() {
		return (SystemProperties.get("ro.product.libtvguo", STR_EMPTY));
	}

	public String getEdidStr() {
		return (catFileContent(EDID_STR_PATH));
	}

	public String getAudCap() {
		return (catFileContent(AUD_CAP_PATH));
	}

	public String getWifiMac() {
		return (catFileContent(WIFI_MAC_PATH));
	}

	public String getHdmiStatus() {
		String status = catFileContent(HDMI_STATE_PATH);
		// catFileContent returns "" for a missing or empty file. That value is passed through
		// unchanged.
		if (status.equals(STR_EMPTY)) {
			return status;
		} else {
			// catFileContent ends every line with "\n", so the trailing newline is stripped.
			// replace removes every newline, not just the last: "1\n" becomes "1", but "a\nb\n"
			// collapses to "ab".
			if (status.endsWith("\n")) {
				status = status.replace("\n", "");
			}
			return status;
		}
	}

	public String getRomVersion() {
		return (SystemProperties.get("ro.product.firmware", STR_EMPTY));
	}

	public String getOTAPackageName() {
		String pkg_name = SystemProperties.get("ro.product.name", STR_EMPTY);
		String dev_type = SystemProperties.get("sys.landerel.devtype", STR_EMPTY);
		// The device type is appended only when it is set. For example, name "x" and type "y" give
		// "x_y"; an empty type gives just "x".
		if (!dev_type.isEmpty()) {
			pkg_name += "_" + dev_type;
		}
		return pkg_name;
	}

	protected String getOtaPath() {
		return OTA_PATH;
	}

	abstract protected ArrayList<String> handleGetHdmiResList();

	abstract protected String getHdmiRes();

	abstract protected String getStoragePath();

	abstract protected String handleGetVideoRes();

	abstract protected int handleSetVideoRes(String res);

	abstract protected double getCPUTemp();

	abstract protected void setSysLed(String led);

	abstract protected int getHardwareVer();

	abstract protected String getModuleId();

	abstract protected String getHardwareType();

	abstract protected int handleGetZoomRate();

	abstract protected void handleSetZoomRate(int zoom);

	abstract protected boolean handleGetCecState(Context context);

	abstract protected void handleSetCecState(Context context, boolean en);

	abstract protected String getFlashWritten();

	abstract protected String[] handleGetCrashLogPath();

	abstract protected String handleGetHdmiFps();

	abstract protected void setTVGVerEncode();

	public String getTVGPlatform() {
		return TVG_PLATFORM;
	}

	public String getTVGFunction() {
		return TVG_FUNCTION;
	}

	public String getTVGBoard() {
		return TVG_BOARD;
	}

	public String getTVGChannel() {
		return TVG_CHANNEL;
	}

	/**
	 * Reads a whole file, each line followed by a newline.
	 * 
	 * @param path
	 *            file path.
	 * @return The content of the file.
	 */
	protected final String catFileContent(String path) {

		String ret = STR_EMPTY;

		// A missing file returns "" without logging, so callers cannot tell an absent file from an
		// empty one.
		if (!(new File(path).exists())) {
			return ret;
		}
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(path);
			br = new BufferedReader(fr);
			StringBuilder retBuilder = new StringBuilder();
			String line = null;
			// readLine drops line terminators, so a "\n" is re-added after every line, including
			// the last. This also turns "\r\n" endings into "\n".
			while ((line = br.readLine()) != null) {
				retBuilder.append(line);
				retBuilder.append("\n");
			}
			// ret is assigned only after the whole loop completes. If an IOException occurs
			// partway through, the partial text is discarded and "" is returned.
			ret = retBuilder.toString();
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		} finally {
			try {
				if (br != null)
					br.close();
				if (fr != null)
					fr.close();
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Writes a string to an existing file.
	 * 
	 * @param ret
	 *            string for writing to file.
	 * @param path
	 *            file path.
	 * @return false: write file fail.
	 */
	protected final boolean writeContent2File(String ret, String path) {
		boolean ret_bool = false;

		// The existence check stops FileWriter from creating a new file, so only paths that
		// already exist are written.
		if (!(new File(path).exists())) {
			return ret_bool;
		}
		BufferedWriter w = null;
		try {
			// FileWriter opens the file in truncate mode, so the string replaces the old content
			// rather than being appended. With a 64-char buffer, part of the data can still be
			// pending until close.
			w = new BufferedWriter(new FileWriter(path), 64);
			w.write(ret);
			ret_bool = true;
		} catch (IOException e) {
			// write failed, report false
		} finally {
			try {
				if (w != null)
					w.close();
			} catch (IOException e) {
				// Buffered data is flushed on close. A failure there means the write may not have
				// reached the file, so the earlier true is reset to false.
				ret_bool = false;
			}
		}
		return ret_bool;
	}
}
