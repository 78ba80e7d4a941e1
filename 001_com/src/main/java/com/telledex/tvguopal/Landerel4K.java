/*
 * Reports hardware details for one board family by reading sysfs and proc files and system
 * properties, and drives its LED, HDMI resolution, overscan zoom and CEC setting. Resolution names
 * map between NORMAL_RES_FORMAT and the driver mode strings in RES_4K_FORMAT by shared index.
 * Changes reach the display through a nested reflection wrapper around
 * android.os.DisplayOutputManager, which looks up its class, constructor, methods and constant
 * fields once and returns -1 or null when a piece is missing. The constructor sets the file paths
 * and then calls setTVGVerEncode, which fills the TVG_* codes that getHardwareType joins.
 */
package com.telledex.tvguopal;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Landerel4K extends Landerel {
	private static final String TAG = "Landerel4K";
	/**
	 * Lists the modes the HDMI driver supports, one per line; both handleSetVideoRes and
	 * handleGetHdmiResList split it on newlines.
	 */
	private static final String HDMI_RES_MODES = "/sys/class/display/HDMI/modes";
	/**
	 * While this reads "true", handleGetVideoRes reports AUTO; handleSetVideoRes clears it and
	 * sets it again only for a name it cannot map.
	 */
	private static final String AUTO_HDMI_PROP = "persist.sys.autohdmi";
    /**
     * Entry i is the driver mode for entry i of NORMAL_RES_FORMAT, so the get, set and fps lookups
     * rely on both arrays keeping the same order.
     */
    private static final String[] RES_4K_FORMAT = {"1280x720p-50", "1280x720p-60", "1920x1080p-50", "1920x1080p-60", 
    												"3840x2160p-24", "3840x2160p-25", "3840x2160p-30", "3840x2160p-50", "3840x2160p-60",
    												 "4096x2160p-24", "4096x2160p-25", "4096x2160p-30", "4096x2160p-50", "4096x2160p-60"}; //4K 多裁剪出1080资源
    /**
     * Holds the clamped rate from handleSetZoomRate and is overwritten with the top overscan value
     * read back by handleGetZoomRate.
     */
    private int mCurrentRate;

	/**
	 * setTVGVerEncode can be overridden, so a subclass override runs here, before that subclass's
	 * own constructor body.
	 */
	Landerel4K() {
		MASS_STORAGE_PATH = "/sdcard";
		VEDIO_RES_PATH = "/sys/class/display/HDMI/mode";
		FLASH_WRITTEN_PATH = "/sys/fs/ext4/mmcblk0p11/lifetime_write_kbytes";
		CPU_TEMP = "/sys/class/hwmon/hwmon0/device/temp0_input";		
		LED_PATH = "/proc/sysled";
		IMEI_PROP = "sys.device.imei";
		
		setTVGVerEncode();
	}

	@Override
	public String getHardwareType() {
		// Joins the codes chosen by setTVGVerEncode; board "1" with an empty dtag gives "04" +
		// "00" + "0000" = "04000000".
		return TVG_PLATFORM + TVG_FUNCTION + TVG_CHANNEL;
	}
	
	@Override
	public String getStoragePath() {
		return this.MASS_STORAGE_PATH;
	}
	
	@Override
	public int getHardwareVer() {
		return 5;
	}

	@Override
	public String getHdmiRes() {
		// The raw file text keeps its trailing newline, which is why handleSetVideoRes compares it
		// with the requested mode plus "\n".
		return catFileContent(VEDIO_RES_PATH);
	}
	
	@Override
	public String getFlashWritten() {
		return catFileContent(FLASH_WRITTEN_PATH);
	}

	@Override
	public double getCPUTemp() {
        double temp = 00.0;
		// The newline is removed so the whole-string match can succeed; a reading of "45000"
		// matches and is returned as 45000.0 unscaled, while text that does not match leaves 0.0.
		String strTemp = catFileContent(CPU_TEMP).replace("\n", "");
        Pattern p = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
        Matcher m = p.matcher(strTemp);
        if (m.matches())
            temp = Integer.parseInt(strTemp);
		return temp;
	}
	
	/**
	 * Encodes platform, function, board and channel from the board version and device tag.
	 */
	@Override
	protected void setTVGVerEncode() {
		// The board and function codes depend on ro.device.board_ver and the channel on
		// sys.landerel.dtag; a board version other than 0, 1, 2 or 6, or a dtag not listed for
		// that board, leaves the matching fields as they were.
		TVG_PLATFORM = "04";
		
		String dtag = SystemProperties.get("sys.landerel.dtag", "");
		String boardVer = SystemProperties.get("ro.device.board_ver");
		if (boardVer.equals("0")) {//viewsonic
			TVG_BOARD = "00";
			TVG_FUNCTION = "03";
			if (dtag.equals("viewsonic"))
				TVG_CHANNEL = "0002";
		} else if (boardVer.equals("1") || boardVer.equals("2")) {
			// Board "1" becomes "01" and board "2" becomes "02".
			TVG_BOARD = "0" + boardVer;
			TVG_FUNCTION = "00";
			if (dtag.equals("cmcc"))
				TVG_CHANNEL = "0001";
			else if (dtag.equals("") || dtag.equals("costdown"))
				TVG_CHANNEL = "0000";
		} else if (boardVer.equals("6")) { // aoc
			TVG_BOARD = "06";
			TVG_FUNCTION = "03";	
			if (dtag.equals("aoc"))
				TVG_CHANNEL = "0003";
		}
	}

	@Override
	public String getModuleId() {
		return "";
	}
	
	@Override
	public void setSysLed(String str) {
		// "stop_blink" writes the same "1" as "on"; any other command is only logged.
		if (str.equals("on"))
			writeContent2File("1", LED_PATH);
		else if (str.equals("off"))
			writeContent2File("0", LED_PATH);
		else if (str.equals("blink"))
			writeContent2File("a", LED_PATH);
		else if (str.equals("stop_blink"))
			writeContent2File("1", LED_PATH);
		else
			Log.d(TAG, "not support sysled operation: " + str);
	}
	    
    @Override
    public String handleGetVideoRes() {
    	// With auto mode off, the current mode is searched for each driver string in turn and the
    	// name at the same index is returned. For example, "1920x1080p-60\n" first matches index 3
    	// and yields NORMAL_RES_FORMAT[3]; a mode matching none falls through to "AUTO".
    	String prop = SystemProperties.get(AUTO_HDMI_PROP, "false");
        if (prop.equals("true"))
            return "AUTO";
        else {
            synchronized (this) {
                String curRes = getHdmiRes();
                for (int i = 0; i < RES_4K_FORMAT.length; i++) {
                    if (curRes.indexOf(RES_4K_FORMAT[i]) != -1)
                        return NORMAL_RES_FORMAT[i];
                }
            }
        }
        return "AUTO";
    }
	
    @Override
    public int handleSetVideoRes(String vedioRes) {
        // Ends as 1 for a mapped name, 0 for an unmapped name that switches to auto, or -1 when
        // the manager cannot be built or the mode does not read back.
        int ret = 1;
        String hdmiRes = "auto";
        String curRes;
        String hdmilistmode = HDMI_RES_MODES;
        String res = catFileContent(hdmilistmode);
        String[] resList = res.split("\\n");
        Log.d(TAG, "hdmiSupportedList:\n" + res + "  resList:\n" + Arrays.toString(resList));
        SystemProperties.set(AUTO_HDMI_PROP, "false");
        int i;
        for (i = 0; i < NORMAL_RES_FORMAT.length; i++) {
            if (vedioRes.equals(NORMAL_RES_FORMAT[i])) {
                hdmiRes = RES_4K_FORMAT[i];
                break;
            }
        }

        // The loop ran to the end without a match, so automatic mode is chosen.
        if (i == NORMAL_RES_FORMAT.length) {
            SystemProperties.set(AUTO_HDMI_PROP, "true");
            hdmiRes = "auto";
            ret = 0;
        }
        // use the full mode name as listed by the display driver
        for (String resItem : resList) {
            // The first supported line containing the short mode replaces it, so setMode gets the
            // line as the driver lists it; with no matching line the short string is kept.
            if (resItem.indexOf(hdmiRes) != -1) {
                hdmiRes = resItem;
                break;
            }
        }

        Object obj = null;
        obj = DisplayOutputManager.newInstance();
        if (obj == null) {
            Log.i(TAG, "Construct DisplayOutputManager Failed");
            ret = -1;
        }
        synchronized (this) {
            // A failed lookup is only logged, and setMode is still called with the -1 values.
            int mainDisplay = DisplayOutputManager.getMainDisplay(obj);
            int displayIfaceHdmi = DisplayOutputManager.getDispalyTypeHdmi(obj);
            if (mainDisplay == -1 || displayIfaceHdmi == -1) {
                Log.i(TAG, "Get dispalyIfaceHdmi or mainDisplay failed");
            }
            DisplayOutputManager.setMode(obj, mainDisplay, displayIfaceHdmi, hdmiRes);
            curRes = getHdmiRes();
            Log.d(TAG, "curRes:" + curRes + " hdmiRes:" + hdmiRes);
            // The configuration is saved only in auto mode or when the mode file reads back as
            // exactly the requested mode plus a newline; otherwise the result is -1 and nothing is
            // saved.
            if (SystemProperties.get(AUTO_HDMI_PROP,"false").equals("true") || curRes.equals(hdmiRes+"\n") == true) {
                DisplayOutputManager.saveConfig(obj);
                Log.d(TAG, "Setting resolution saved:" + hdmiRes );
            } else {
                ret = -1;
            }
        }
        Log.d(TAG, "res=" + vedioRes + "  hdmiRes=" + hdmiRes + " ret=" + ret);
        return ret;
    }
	
    @Override
    public int handleGetZoomRate() {
        Object obj = null;
        obj = DisplayOutputManager.newInstance();
        if (obj == null) {
            Log.i(TAG, "Construct DisplayOutputManager Failed");
            mCurrentRate = -1;
        }
        synchronized (this) {
            // The zoom rate is the top inset of the main display's overscan rectangle, or -1 from
            // getOverScan when the call cannot be made.
            int mainDisplay = DisplayOutputManager.getMainDisplay(obj);
            if (mainDisplay == -1) {
                Log.i(TAG, "Get MainDisplay Failed");
            }
            int overScan = DisplayOutputManager.getOverScan(obj, mainDisplay);
            mCurrentRate = overScan;
        }
        return mCurrentRate;
    }
	
    @Override
    public void handleSetZoomRate(int rate) {
        // Clamps the rate to 80..100, so 120 becomes 100 and 50 becomes 80.
        if (rate > 100)
            mCurrentRate = 100;
        else if (rate < 80)
            mCurrentRate = 80;
        else
            mCurrentRate = rate;
        Object obj = null;

        obj = DisplayOutputManager.newInstance();
        if (obj == null)
            Log.i(TAG, "Construct DisplayOutputManager Failed");
        else {
            synchronized (this) {
                int mainDisplay = DisplayOutputManager.getMainDisplay(obj);
                int dispalyOverscanAll = DisplayOutputManager.getDispalyOverscanAll(obj);
                if (mainDisplay == -1 || dispalyOverscanAll == -1) {
                    Log.i(TAG, "Get dispalyIfaceHdmi or dispalyOverscanAll failed");
                }
                // DISPLAY_OVERSCAN_ALL is passed as the direction argument, so one value goes to
                // that direction.
                DisplayOutputManager.setOverScan(obj, mainDisplay, dispalyOverscanAll, mCurrentRate);
            }
        }
    }
	
    @Override
    public boolean handleGetCecState(Context context) {
    	// A missing property counts as on; any value other than "true" reads as off.
    	String prop = SystemProperties.get("persist.sys.hdmi.cec", "true");        
        if (prop.equals("true"))
            return true;
        else
            return false;
    }
	
    @Override
    public void handleSetCecState(Context context, boolean bCecOn) {
    	// This writes a command to sys.generic.command, not the persist.sys.hdmi.cec property that
    	// handleGetCecState reads.
    	String prop = "sys.generic.command";
    	if (bCecOn)
    		SystemProperties.set(prop, "CECOn");
    	else
    		SystemProperties.set(prop, "CECOff");
    }
	
    @Override
    public ArrayList<String> handleGetHdmiResList() {
        String vedioRes = catFileContent(HDMI_RES_MODES);
        String resList[] = vedioRes.split("\\n");
        Log.d(TAG, "ResList:\n" + Arrays.toString(resList));

        // The base class's list is cleared and refilled on each call and then returned itself, so
        // a list returned earlier changes too.
        landerelResList.clear();
        for (int i = 0; i < resList.length; i++)
            landerelResList.add(resList[i]);
        return landerelResList;
    }
    
    @Override
    public String[] handleGetCrashLogPath () {
        // A new array is built on each call; the last entry is a marker key with its text, not a
        // file path.
        String[] landerel4CrashLogPath = {"/sdcard/android_crash_main.log",
                                                  "/sdcard/android_crash_sys.log",
                                                  "/sdcard/android_crash_kmsg.log",
                                                  "/cache/slabinfo",
                                                  "/cache/meminfo",
                                                  "PANIC_KEY:PC is at"};
        return landerel4CrashLogPath;
    }
	
    @Override
    public String handleGetHdmiFps() {
        synchronized (this) {
            // Uses the same index mapping as handleGetVideoRes but ignores the auto property and
            // returns "" when nothing matches.
            String curRes = getHdmiRes();
            for (int i = 0; i < RES_4K_FORMAT.length; i++) {
                if (curRes.indexOf(RES_4K_FORMAT[i]) != -1)
                    return NORMAL_RES_FORMAT[i];
            }
        }
        return "";
    }
	
	// Reflection wrapper around android.os.DisplayOutputManager
    private static class DisplayOutputManager {
        private static final String TAG = "DisplayOutPutManger";
        private static final String CLASS_NAME = "android.os.DisplayOutputManager";
        private static final String METHOD_NAME_SET_MODE = "setMode";
        private static final String METHOD_NAME_SAVE_CONFIG = "saveConfig";
        private static final String METHOD_NAME_GET_OVER_SCAN = "getOverScan";
        private static final String METHOD_NAME_SET_OVER_SCAN = "setOverScan";

        /**
         * Filled by the static block; each wrapper method checks its Method or Field for null and
         * catches exceptions, so callers get -1 or null instead of an exception.
         */
        private static Class<?> sClassDisplayOutputMng = null;
        private static Constructor<?> sConstructor = null;
        private static Method sMethodSetMode = null;
        private static Method sMethodSaveConfig = null;
        private static Method sMethodSetOverScan = null;
        private static Method sMethodGetOverScan = null;
        private static Field MAIN_DISPLAY = null;
        private static Field DISPLAY_IFACE_HDMI = null;
        private static Field DISPLAY_OVERSCAN_ALL = null;

        static {
            try {
                sClassDisplayOutputMng = Class.forName(CLASS_NAME);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME + e);
            }
            // Each method and the constructor are looked up in their own try, so one missing
            // member leaves the rest usable. The three fields share one try, so a failure stops
            // the fields after it.
            if (sClassDisplayOutputMng != null) {
                try {
                    sMethodSetMode = sClassDisplayOutputMng.getMethod(METHOD_NAME_SET_MODE,
                        new Class<?>[] {
                            int.class, int.class, String.class
                        });
                } catch (Exception e) {
                    Log.i(TAG, CLASS_NAME + METHOD_NAME_SET_MODE + e);
                }

                try {
                    sMethodSaveConfig = sClassDisplayOutputMng.getMethod(METHOD_NAME_SAVE_CONFIG);
                } catch (Exception e) {
                    Log.i(TAG, CLASS_NAME + METHOD_NAME_SAVE_CONFIG + e);
                }

                try {
                    sMethodSetOverScan = sClassDisplayOutputMng.getMethod(METHOD_NAME_SET_OVER_SCAN,
                        new Class<?>[] {int.class, int.class, int.class});
                } catch (Exception e) {
                    Log.i(TAG, CLASS_NAME + METHOD_NAME_SET_OVER_SCAN + e);
                }
                try {
                    sMethodGetOverScan = sClassDisplayOutputMng.getMethod(METHOD_NAME_GET_OVER_SCAN,
                        new Class<?>[] {int.class});
                } catch (Exception e) {
                    Log.i(TAG, CLASS_NAME + METHOD_NAME_SET_OVER_SCAN + e);
                }
                try {
                    sConstructor = sClassDisplayOutputMng.getConstructor();
                } catch (Exception e) {
                    Log.i(TAG, CLASS_NAME + "Constructor " + e);
                }
                try {
                    MAIN_DISPLAY = sClassDisplayOutputMng.getDeclaredField("MAIN_DISPLAY");
                    DISPLAY_IFACE_HDMI = sClassDisplayOutputMng.getDeclaredField("DISPLAY_IFACE_HDMI");
                    DISPLAY_OVERSCAN_ALL = sClassDisplayOutputMng.getDeclaredField("DISPLAY_OVERSCAN_ALL");

                } catch (Exception e) {
                    Log.i(TAG, CLASS_NAME + "Get Field " + e);
                }
            }
        }

        public static void setMode(Object obj, int display, int type, String mode) {
            try {
                if (sMethodSetMode != null)
                    sMethodSetMode.invoke(obj, display, type, mode);

            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
        }

        public static int saveConfig(Object obj) {
            try {
                if (sMethodSaveConfig != null && obj != null) {
                	// The boxed result is unboxed to int; handleSetVideoRes ignores it.
                	return (Integer) sMethodSaveConfig.invoke(obj);
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            return -1;
        }

        public static void setOverScan(Object obj, int display, int direction, int value) {
            try {
                if (sMethodSetOverScan != null && obj != null) {
                    sMethodSetOverScan.invoke(obj, display, direction, value);
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }

        }

        public static int getOverScan(Object obj, int display) {
            try {
                if (sMethodGetOverScan != null && obj != null) {
                    Rect r = (Rect) sMethodGetOverScan.invoke(obj, display);
                    // Only the top inset of the returned rectangle is reported.
                    return r.top;
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            return -1;
        }

        public static Object newInstance() {
            try {
                if (sConstructor != null) {
                    return sConstructor.newInstance();
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            return null;
        }

        public static int getMainDisplay(Object obj) {
            try {
                if (MAIN_DISPLAY != null) {
                    // Reads the platform's MAIN_DISPLAY constant, or returns -1 if the field was
                    // not found or cannot be read.
                    return MAIN_DISPLAY.getInt(obj);
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            return -1;
        }

        public static int getDispalyTypeHdmi(Object obj) {
            try {
                if (DISPLAY_IFACE_HDMI != null) {
                    return DISPLAY_IFACE_HDMI.getInt(obj);
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            return -1;
        }

        public static int getDispalyOverscanAll(Object obj) {
            try {
                if (DISPLAY_OVERSCAN_ALL != null) {
                    return DISPLAY_OVERSCAN_ALL.getInt(obj);
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            return -1;
        }
    }



}
