/*
 * Maps this board's HDMI, LED, GPIO, temperature, zoom and CEC requests onto system properties,
 * sysfs and proc files and global settings, using the file helpers and path fields inherited from
 * Landerel. The constructor overwrites those paths before the version codes are set. Setting a
 * resolution turns a name into a numeric mode through parallel tables, checks the matching mode
 * string against /proc/hdmi_modes, and passes the number to a reflectively found HdmiNative. Zoom
 * goes through a reflective SurfaceControl.setScreenSize and is read back from
 * persist.service.screensize. Display calls serialize on this instance's monitor.
 */
package com.telledex.tvguopal;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-board settings for Landerel5: HDMI mode tables, sysled and GPIO sysfs nodes, and reflective
 * calls into the display classes.
 */
class Landerel5 extends Landerel {
    private static final String TAG = "Landerel5";
    private static final String HDMI_IN_CONFIG = "sys.box.hdmi_input_cfg";
    private static final String HDMI_VEDIO_AUTO = "persist.sys.hdmi.auto";
    // Video resolution
    private static final String HDMI_MODES = "/proc/hdmi_modes";
    /**
     * Numeric modes handed to HdmiNative.setVideoResolution; they do not rise with resolution or
     * refresh rate (2160p-60 is 27, 2160p-50 is 28), so only the named constants should be used.
     */
    private static final int RESOLUTION_1280X720P_60HZ = 4;
    private static final int RESOLUTION_1280X720P_50HZ = 5;
    private static final int RESOLUTION_1920X1080P_60HZ = 13;
    private static final int RESOLUTION_1920X1080P_50HZ = 14;
    private static final int RESOLUTION_3840X2160P_24HZ = 22;
    private static final int RESOLUTION_3840X2160P_25HZ = 23;
    private static final int RESOLUTION_3840X2160P_30HZ = 25;
    private static final int RESOLUTION_3840X2160P_50HZ = 28;
    private static final int RESOLUTION_3840X2160P_60HZ = 27;
    private static final int RESOLUTION_4096X2161P_24HZ = 26;
    private static final int RESOLUTION_4096X2161P_50HZ = 30;
    private static final int RESOLUTION_4096X2161P_60HZ = 29;
    // Guo5 resoultion support; 0 marks an unsupported mode
    private static final int[] RES_5_FORMAT = {
        RESOLUTION_1280X720P_50HZ, RESOLUTION_1280X720P_60HZ,
        RESOLUTION_1920X1080P_50HZ, RESOLUTION_1920X1080P_60HZ,
        RESOLUTION_3840X2160P_24HZ, RESOLUTION_3840X2160P_25HZ,
        RESOLUTION_3840X2160P_30HZ, RESOLUTION_3840X2160P_50HZ,
        RESOLUTION_3840X2160P_60HZ, RESOLUTION_4096X2161P_24HZ,
        0, 0,
        RESOLUTION_4096X2161P_50HZ, RESOLUTION_4096X2161P_60HZ
    };
    /**
     * Parallel to RES_5_FORMAT index by index, and compared with tokens read from
     * /proc/hdmi_modes; indices 10 and 11 pair with code 0, so handleSetVideoRes rejects them
     * before these strings are used.
     */
    private static final String[] RES_Guo5_FORMAT = {
        "1280x720p-50", "1280x720p-60",
        "1920x1080p-50", "1920x1080p-60",
        "3840x2160p-24", "3840x2160p-25",
        "3840x2160p-30", "3840x2160p-50",
        "3840x2160p-60", "4096x2160p-24",
        "4096x2160p-25", "4096x2160p-30",
        "4096x2160p-50", "4096x2160p-60"
    };
    private static final String SYSLED_BRIGHTNESS = "/sys/devices/platform/sysled/leds/sysled/brightness";
    private static final String SYSLED_TRIGGER = "/sys/devices/platform/sysled/leds/sysled/trigger";

    /**
     * Written as "out <pin> <value>" by hdmiSwitch and read line by line by hdmitInDetect; pin 71
     * drives the switch and pin 70 is read back.
     */
    private static final String MTGPIO_NODE = "/sys/devices/platform/soc/1000b000.pinctrl/mt_gpio";

    private static final String HDMI_CONTROL_ENABLED = "hdmi_control_enabled";
    private static enum HDMI_DEVICE {LANDEREL, HDMI_IN};
    /**
     * super() runs first, so these assignments replace the Landerel values, and setTVGVerEncode
     * runs last so it sees this board's fields.
     */
    Landerel5(){
        super();
        MASS_STORAGE_PATH = "/sdcard";
        VEDIO_RES_PATH = HDMI_MODES;
        FLASH_WRITTEN_PATH = "/sys/fs/ext4/mmcblk0p27/lifetime_write_kbytes";
        CPU_TEMP = "/sys/devices/virtual/thermal/thermal_zone0/temp";
        OTA_PATH = "/dev/supdater_pack_path";
        IMEI_PROP = "ubootenv.var.imei";
        setTVGVerEncode();
    }

    @Override
    public String getHardwareType() {
        // With board_ver "12" this gives "05" + "02" + "0000" = "05020000"; for other board
        // versions only the platform code is set, and the other two keep whatever Landerel
        // assigned.
        return TVG_PLATFORM + TVG_FUNCTION + TVG_CHANNEL;
    }

    @Override
    protected void setTVGVerEncode() {
        TVG_PLATFORM = "05";
        String ver = SystemProperties.get("ro.device.board_ver");
        if (ver.equals("12")) {
            TVG_FUNCTION = "02";
            TVG_BOARD = "12";
            TVG_CHANNEL = "0000";
        } else if (ver.equals("0")) {
            TVG_FUNCTION = "00";
            TVG_BOARD = "00";
            TVG_CHANNEL = "0000";
        }
    } 

    /**
     * A null action throws NullPointerException at the first equals, before anything is stored or
     * written.
     */
    public boolean hdmiSwitch(String action) {
        HDMI_DEVICE inputCfg = HDMI_DEVICE.LANDEREL;

        if(action.equals("landerel")) {
            inputCfg = HDMI_DEVICE.LANDEREL;
        }
        else if(action.equals("hdmiin")) {
            inputCfg = HDMI_DEVICE.HDMI_IN;
        }

        // The raw action is stored even when it is neither "landerel" nor "hdmiin". In that case the
        // pin still gets LANDEREL's value.
        SystemProperties.set(HDMI_IN_CONFIG, action);
        // The enum ordinal is the pin value (LANDEREL=0, HDMI_IN=1), so reordering HDMI_DEVICE
        // changes what is written.
        return writeContent2File("out 71 " + inputCfg.ordinal(), MTGPIO_NODE);
    }

    public String getHdmiSwitch() {
        // The default "landerel" matches the pin value hdmiSwitch writes when no valid action was
        // ever stored.
        return SystemProperties.get(HDMI_IN_CONFIG, "landerel");
    }

    /**
     * Returns the seventh token of the first mt_gpio line that contains "70:" anywhere in it, or
     * "" when no line does; the split is on single whitespace characters, so repeated spaces add
     * empty tokens that shift the index, and a line with fewer than seven tokens throws.
     */
    public String hdmitInDetect() {
        String guo5Content = catFileContent(MTGPIO_NODE);
        String[] tmpArrary = guo5Content.split("\\n");
        String gpioContent;
        for (String str : tmpArrary) {
            if (str.indexOf("70:") != -1) {
                gpioContent = str.split("\\s")[6];
                return gpioContent;
            }
        }
        return "";
    }

    @Override
    public void setSysLed(String sta) {
        Log.d(TAG, "set led to " + sta);
        if (sta.equals("on")) {
            writeContent2File("none", SYSLED_TRIGGER);
            writeContent2File("1", SYSLED_BRIGHTNESS);
        } else if (sta.equals("off")) {
            writeContent2File("0", SYSLED_BRIGHTNESS);
        } else if (sta.equals("blink")) {
            writeContent2File("timer", SYSLED_TRIGGER);
        } else if (sta.equals("stop_blink")) {
            writeContent2File("none", SYSLED_TRIGGER);
        } else {
            Log.d(TAG, "not support sysled operation: " + sta);
        }
    }
    @Override
    public int getHardwareVer() {
        // An unset property counts as "12". Plain integers such as "12" or "-3" match the pattern
        // and are parsed; only 0 maps to 8, and any other or non-numeric value maps to 6; digit
        // strings beyond int range make parseInt throw.
        String version = SystemProperties.get("ro.device.board_ver", "12");
        int ver = 6;
        Pattern pattern = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
        Matcher isNum = pattern.matcher(version);
        if(isNum.matches()) {
            ver = Integer.parseInt(version);
        }
        if(ver == 0) {
            return 8;
        } else {
            return 6;
        }
    }

    @Override
    public String getHdmiRes() {
        return handleGetVideoRes();
    }

    @Override
    public String getFlashWritten() {
        return catFileContent(FLASH_WRITTEN_PATH);
    }

    @Override
    public String getStoragePath() {
        return MASS_STORAGE_PATH;
    }

    /**
     * The file value is divided by 1000, so "45000\n" gives 45.0; content that does not match the
     * pattern gives 0.0.
     */
    @Override
    public double getCPUTemp() {
        int cpuTemp = 0;
        String tempCPU = catFileContent(CPU_TEMP);
        tempCPU  = tempCPU.replace("\n", "");
        Pattern pattern = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
        Matcher isNum = pattern.matcher(tempCPU);
        if(isNum.matches()) {
            cpuTemp = Integer.parseInt(tempCPU);
        }
        return cpuTemp/1000.0;
    }

    @Override
    public String getModuleId() {
        return "";
    }

    @Override
    public synchronized int handleGetZoomRate() {
        int zoomRate = 100;
        String movePixel = SystemProperties.get("persist.service.screensize");
        String movePixels[] = movePixel.split(",");
        Pattern pattern = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
        Matcher isNum = pattern.matcher(movePixels[0]);
        if(isNum.matches()) {
            zoomRate = 100-Integer.parseInt(movePixels[0])/5;
        }
        return zoomRate;
    }

    @Override
    public String handleGetVideoRes() {
        String resolution = "";
        boolean bHdmiAuto = SystemProperties.get(HDMI_VEDIO_AUTO, "1").equals("1");
        if(!bHdmiAuto) {
            resolution = catFileContent(HDMI_MODES);
            if(resolution.equals("internal error\n")) {
                resolution = "AUTO";
            } else {
                String[] arrMode = resolution.replace("[", "").replace("]", "").split(" ");
                Log.d(TAG, "Support resolutions: \n" + Arrays.toString(arrMode));
                if(arrMode.length > 0) {
                    resolution = arrMode[0];
                } else {
                    resolution = "AUTO";
                }
            }
        }
        else {
            resolution = "AUTO";
        }
        return resolution;
    }

    @Override
    public int handleSetVideoRes(String res) {
        int iRes = 100;
        int iRet = 0;
        String hdmiRes = "";
        String hdmiSupportedList = catFileContent(VEDIO_RES_PATH);
        String[] resList = hdmiSupportedList.replace("\n", "").replace("[", "").replace("]", "").split(" ");
        Log.d(TAG,"hdmiSupportedList:\n" + hdmiSupportedList + "  resList:\n" + Arrays.toString(resList));
        if(!res.equals("AUTO")) {
            // Auto is switched off before the name is checked, so the property stays "0" even when
            // this method returns -1.
            SystemProperties.set(HDMI_VEDIO_AUTO, "0");
            int i;
            // NORMAL_RES_FORMAT is read by the same index as RES_5_FORMAT. A name it lacks leaves
            // hdmiRes empty, which is then rejected unless the supported list has an empty token.
            for (i = 0; i < RES_5_FORMAT.length ; i++) {
                if(res.equals(NORMAL_RES_FORMAT[i])) {
                    iRes = RES_5_FORMAT[i];
                    if (iRes == 0) {
                        Log.d(TAG, "Guo5 not support 4K2160P25HZ and 4K2160P30HZ");
                        return -1;
                    }
                    hdmiRes = RES_Guo5_FORMAT[i];
                    break;
                }
            }
            for(i=0; i< resList.length; i++){
                if (hdmiRes.equals(resList[i])) {
                    iRet = 1;
                    break;
                }
            }
            // i only reaches resList.length when the loop above ran to the end without a match.
            if(resList.length == i) {
                return -1;
            }
        }
        else {
            SystemProperties.set(HDMI_VEDIO_AUTO, "1");
            iRet = 0;
        }
        // Same monitor as the synchronized handleGetZoomRate and the block in handleSetZoomRate,
        // so resolution and zoom changes do not interleave.
        synchronized (this) {
            Log.i(TAG, "Trying to set output resolution " + iRes);
            // getInstance returns null when reflection failed, and every failure inside these
            // calls is only logged, so iRet is returned whether or not the mode was applied.
            Object objHdmi = HdmiNative.getInstance();
            HdmiNative.setVideoResolution(objHdmi, iRes);
        }
        return iRet;
    }

    @Override
    public void handleSetZoomRate(int rate) {
        int movePixel = 0;
        if(rate>100) rate=100;
        else if(rate<80) rate=80;
        movePixel = 100-rate;
        synchronized (this) {
            SurfaceControl.setScreenSize(0, movePixel*5, movePixel*5, 1000 - movePixel*5, 1000 - movePixel*5);
        }
    }

    @Override
    public boolean handleGetCecState(Context a){
        boolean bRet = true;
        if(a == null){
            Log.d(TAG, "Argument a could't be null");
            return bRet;
        }
        int cecState = Settings.Global.getInt(a.getContentResolver(), HDMI_CONTROL_ENABLED, 1);
        if(cecState == 1) {
            bRet = true;
        }
        else {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public void handleSetCecState(Context a, boolean b) {
        if(a == null){
            Log.d(TAG, "Illegal Argument");
            return;
        }
        Settings.Global.putInt(a.getContentResolver(), HDMI_CONTROL_ENABLED, b?1:0);
        return;
    }

    @Override
    public ArrayList<String> handleGetHdmiResList() {

        String hdmiRes = catFileContent(VEDIO_RES_PATH).replace("\n", "");
        String[] resList = hdmiRes.split(" ");
        Log.d(TAG, "ResList:\n" + Arrays.toString(resList));
        landerelResList.clear();
        for (int i = 1; i < resList.length; i++) {
            landerelResList.add(resList[i]);
        }
        return landerelResList;
    }

    @Override
    public String[] handleGetCrashLogPath() {
        String[] landerel5CrashLogPath = {"/sdcard/android_crash_main.log", "/sdcard/android_crash_sys.log", "/sdcard/android_crash_kmsg.log",
            "/cache/slabinfo", "/cache/meminfo", "PANIC_KEY:"};
        return landerel5CrashLogPath;
    }

    @Override
    public String handleGetHdmiFps() {
        String resolution = catFileContent(HDMI_MODES);
        String[] arrMode = resolution.replace("[", "").replace("]", "").split(" ");
        Log.d(TAG, "Support resolutions: \n" + Arrays.toString(arrMode));
        if(arrMode.length > 0) {
            resolution = arrMode[0];
        } else {
            resolution = "";
        }

        return resolution;
    }

    /**
     * Resolves setScreenSize(int, int, int, int, int) once when the class loads; if the class or
     * method is missing, the field stays null and setScreenSize does nothing.
     */
    private static class SurfaceControl {
        private static final String TAG = "SurfaceControl";
        private static final String CLASS_NAME = "android.view.SurfaceControl";
        private static final String METHOD_SET_SCREEN_SZIE = "setScreenSize";
        private static Class<?> sClassSurfaceControl;
        private static Method sMethodSetScreenSize;
        static {
            try {
                sClassSurfaceControl = Class.forName(CLASS_NAME);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME + e);
            }
            try {
                if(null != sClassSurfaceControl){
                    sMethodSetScreenSize = sClassSurfaceControl
                        .getMethod(METHOD_SET_SCREEN_SZIE, int.class, int.class, int.class, int.class, int.class);
                }
            } catch (Exception e) {
                Log.i(TAG, METHOD_SET_SCREEN_SZIE + e);
            }
        }
        public static void setScreenSize(int displayId, int left, int top, int right, int bottom){
            try{
                if(null != sMethodSetScreenSize){
                    // The null receiver means the target is called as a static method; any
                    // exception, including one thrown inside it, is only logged.
                    sMethodSetScreenSize.invoke(null, displayId, left, top, right, bottom);
                }
            }catch(Exception e){
                Log.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on that class itself. A failed lookup leaves
     * the method fields null, which turns both wrappers into logged no-ops.
     */
    private static class HdmiNative {
        private static final String TAG = "Tvguor5-HdmiNative";
        private static final String CLASS_NAME = "com.mediatek.hdmi.HdmiNative";
        private static final String METHOD_GETINSTANCE = "getInstance";
        private static final String METHOD_SET_VEDIO_RES = "setVideoResolution";

        private static Class<?> sClassHDMINative;
        private static Method sMethodGetInstance;
        private static Method sMethodSetVideoResolution;
        static{
            try {
                sClassHDMINative = Class.forName(CLASS_NAME);
                Log.i(TAG, "sClassHDMINative success");
            } catch (Exception e) {
                Log.i(TAG, "sClassHDMINative exception " + e.getMessage());
            }
            if(null != sClassHDMINative){
                try {
                    sMethodGetInstance = sClassHDMINative
                        .getDeclaredMethod(METHOD_GETINSTANCE);
                    Class[] cArgs = new Class[1];
                    cArgs[0] = int.class;
                    sMethodSetVideoResolution = sClassHDMINative.getDeclaredMethod(
                            METHOD_SET_VEDIO_RES, cArgs);
                    Log.i(TAG, "sMethodGetInstance and sMethodSetVideoResolution");
                } catch (Exception e) {
                    Log.i(TAG, "sMethodGetInstance and sMethodSetVideoResolution exception  " + e.getMessage());
                }
            }
        }
        public static Object getInstance(){
            Object o = null;
            try{
                if(null != sMethodGetInstance){
                    Log.i(TAG, "Get HdmiNative Instance");
                    // Invoked with a null receiver, so getInstance must be static for this to
                    // return an object; otherwise the exception is logged and null is returned.
                    o = sMethodGetInstance.invoke(null);
                }else{
                    Log.i(TAG, "sMethodGetInstance is null");
                }
            }catch(Exception e){
                Log.i(TAG, "sMethodGetInstance.invoke exception  " + e.getMessage());
            }
            return o;
        }
        public static void setVideoResolution(Object obj, int iRes) {
            try{
                if(null != sMethodSetVideoResolution){
                    Log.i(TAG, "Set resolution " + iRes);
                    // obj is the object returned by getInstance; if it is null and the method is
                    // an instance method, the resulting exception is caught and logged.
                    sMethodSetVideoResolution.invoke(obj, iRes);
                } else {
                    Log.i(TAG, "sMethodSetVideoResolution is null");
                }
            } catch(Exception e){
                Log.i(TAG, "" + e.getMessage());
            }
        }
    }
}
