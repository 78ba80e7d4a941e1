/*
 * Adapts the generic Landerel device interface to hardware version 3. It points the base class's
 * proc and sysfs paths at this board and derives the hardware code and board flag from the eMMC
 * entry in /proc/partitions. Display settings are read and written through system properties. HDMI
 * resolution, second-output and zoom calls reach vendor display classes only through reflection:
 * each nested helper looks up its class and methods once in a static block, and turns a missing
 * class or a failed call into a null, false or -1 result or a logged no-op. The resolution getters
 * and the setter share the RES_3_FORMAT codes, matched by index to the inherited NORMAL_RES_FORMAT
 * names, and they take this object's lock around vendor calls.
 */
package com.telledex.tvguopal;

import android.content.Context;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Landerel3 extends Landerel {
    private static final String TAG = "Landerel3";

    /**
     * Holds the chosen output code as text. A value of 100 or more, or the fallback of 0x64 (100)
     * when it is read unset, makes handleGetVideoRes report AUTO.
     */
    private static final String PROP_AUTORES = "persist.sys.hdmi.settingres";

    private static final String HDMI_SERVICE_NAME = "mtkhdmi";

    private static final String CVBS_SERVICE_NAME = "mtkcvbsdrv";

    private static final int RESOLUTION_1280X720P_60HZ = 2;
    private static final int RESOLUTION_1280X720P_50HZ = 3;
    private static final int RESOLUTION_1920X1080P_60HZ = 11;
    private static final int RESOLUTION_1920X1080P_50HZ = 12;
    /**
     * Same value as the 0x64 threshold and the "100" string that the resolution methods below use
     * for automatic mode.
     */
    public static final int HDMI_RESOLUTION_AUTO = 100;

    /**
     * Codes are in the same order as the names in handleGetHdmiResList. Index i here pairs with
     * NORMAL_RES_FORMAT[i], so getters map a code to a name and the setter maps a name back to a
     * code. Reordering only one of the two arrays would swap the reported and applied modes.
     */
    private static final int[] RES_3_FORMAT = {
            RESOLUTION_1280X720P_50HZ, RESOLUTION_1280X720P_60HZ,
            RESOLUTION_1920X1080P_50HZ, RESOLUTION_1920X1080P_60HZ};

    /**
     * Constructor.
     */
    Landerel3() {
        super();
        // Base-class paths are replaced before setTVGVerEncode runs, so inherited readers such as
        // catFileContent callers use this board's files.
        MASS_STORAGE_PATH = "/cache";
        VEDIO_RES_PATH = "/proc/edid_status";
        FLASH_WRITTEN_PATH = "/sys/fs/ext4/mmcblk0p9/lifetime_write_kbytes";
        CPU_TEMP = "/sys/devices/virtual/thermal/thermal_zone0/temp";
        LED_PATH = "/proc/sysled";
        IMEI_PROP = "ubootenv.var.imei";
        setTVGVerEncode();
    }

    @Override
    public String getHardwareType() {
        // setTVGVerEncode stores fixed parts, so this always returns "03" + "00" + "0000" =
        // "03000000". The board flag is kept apart in TVG_BOARD and is not included.
        return TVG_PLATFORM + TVG_FUNCTION + TVG_CHANNEL;
    }

    @Override
    public String getStoragePath() {
        return MASS_STORAGE_PATH;
    }

    @Override
    public int getHardwareVer() {
        return 3;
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
    public double getCPUTemp() {
        String strTemp = catFileContent(CPU_TEMP);
        double cpuTemp = 0;
        // The trailing newline is stripped so the whole reading can be matched as one number.
        strTemp = strTemp.replace("\n", "");
        Pattern p = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
        Matcher m = p.matcher(strTemp);
        // A plain integer reading such as 45000 is returned as 45000.0, with no unit scaling. An
        // empty or non-numeric reading leaves 0.
        if (m.matches()) {
            Log.d("TAG", "CPU Temp is: " + Integer.parseInt(strTemp));
            cpuTemp = Integer.parseInt(strTemp);
        }
        return cpuTemp;
    }

    @Override
    public String getModuleId() {
        // This board reports no module id; callers get an empty string rather than null.
        return "";
    }

    @Override
    public void setSysLed(String op) {
        // op must be non-null. Each known operation writes one character to LED_PATH. stop_blink
        // writes the same "1" as on, so ending a blink leaves the LED lit. Unknown operations are
        // only logged.
        if (op.equals("on")) {
            writeContent2File("1", LED_PATH);
        } else if (op.equals("off")) {
            writeContent2File("0", LED_PATH);
        } else if (op.equals("blink")) {
            writeContent2File("a", LED_PATH);
        } else if (op.equals("stop_blink")) {
            writeContent2File("1", LED_PATH);
        } else {
            Log.d(TAG, "not support sysled operation: " + op);
        }

    }

    @Override
    protected void setTVGVerEncode() {
        // Platform, function and channel are constants; only TVG_BOARD depends on the device.
        TVG_PLATFORM = "03";
        TVG_FUNCTION = "00";
        TVG_CHANNEL = "0000";
        FileReader fileReader = null;
        BufferedReader buffReader = null;
        String sdSize = "";
        try {
            fileReader = new FileReader("/proc/partitions");
            buffReader = new BufferedReader(fileReader);
            String line = null;
            // Skips lines until one ends in the whole-disk name mmcblk0; partition lines such as
            // mmcblk0p9 end differently and are passed over. If no entry matches, line is null
            // afterwards and sdSize stays empty.
            while (((line = buffReader.readLine()) != null)
                    && (!line.endsWith("mmcblk0"))) {
                // do nothing
            }
            if (line != null) {
                // Splitting on single spaces yields empty pieces for the padded columns. There is
                // only one space before the name, though, so the last two pieces are still the
                // block count and the device name.
                String[] strPeice = line.split(" ");
                if (strPeice.length > 2) {
                    sdSize = strPeice[strPeice.length - 2]; // second column from the end
                    // holds the size
                    Log.d(TAG, "Landerel3 emmc size: " + sdSize);
                }
            }
        } catch (Exception e) {
            // Any read failure leaves sdSize empty, which selects board "01" below.
            e.printStackTrace();
        } finally {
            try {
                if (buffReader != null) {
                    buffReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the first digit of the block count is tested. For example, 7634944 gives "00",
        // while 15267840 and an empty size both give "01".
        if (sdSize.startsWith("5") || sdSize.startsWith("6")
                || sdSize.startsWith("7") || sdSize.startsWith("8")) {
            TVG_BOARD = "00";
        } else {
            TVG_BOARD = "01";
        }
    }

    @Override
    public String handleGetVideoRes() {
        String res = "";
        int videoResolution = -1;
        Object objHdmiptv = HDMINative.newInstance();
        int autoRes = 0x64;
        // A stored code of 100 or more, or no stored code, reports AUTO without querying the
        // hardware.
        videoResolution = SystemProperties.getInt(PROP_AUTORES, 0x64);
        if (videoResolution >= autoRes) {
            res = "AUTO";
            return res;
        } else {
            Log.i(TAG, "landerel3 handlegetvideores");
            if (objHdmiptv != null) {
                synchronized (this) {
                    // Returns bits 16 to 23 of the vendor status word, or -1 on failure. -1
                    // matches no listed code and ends as AUTO below.
                    videoResolution = HDMINative.getHdcpStatusNative(objHdmiptv);
                }
                Log.d(TAG, "videoResolution " + videoResolution);
                if (videoResolution >= autoRes) {
                    res = "AUTO";
                    return res;
                }
                // Code 12 sits at index 2 of RES_3_FORMAT, so NORMAL_RES_FORMAT[2] is returned.
                for (int index = 0; index < RES_3_FORMAT.length; index++) {
                    if (videoResolution == RES_3_FORMAT[index]) {
                        return NORMAL_RES_FORMAT[index];
                    }
                }
                // not found in list
                res = "AUTO";
            } else {
                // An empty string, unlike AUTO, tells the caller that the vendor HDMI object could
                // not be created.
                Log.i(TAG, "Construct HDMINative object fail");
                res = "";
            }
        }
        return res;
    }

    @Override
    public int handleSetVideoRes(String res) {
        // Starts at the automatic code 0x64 (100). This is what reaches the drivers when res
        // matches no listed name, including "AUTO".
        int iRes = 0x64;
        IBinder binderHdmi = null;
        IBinder binderCvbs = null;
        Object objHdmi = null;
        Object objCfg = null;
        int ret = 0;
        // AUTO stores 100, so handleGetVideoRes later short-circuits. An unrecognised name stores
        // nothing, yet still sends 100 to the drivers and returns 0.
        if (res.equals("AUTO")) {
            SystemProperties.set(PROP_AUTORES, "100");
        }
        // A listed name stores its numeric code and returns 1. For example, the name at index 2
        // gives iRes 12.
        for (int index = 0; index < RES_3_FORMAT.length; index++) {
            if (res.equals(NORMAL_RES_FORMAT[index])) {
                iRes = RES_3_FORMAT[index];
                ret = 1;
                SystemProperties.set(PROP_AUTORES, "" + iRes);
                break;
            }
        }
        synchronized (this) {
            Log.i(TAG, "Trying to set output resolution" + iRes);
            binderHdmi = ServiceManager.getService(HDMI_SERVICE_NAME);
            objHdmi = IMtkHdmiManager.asInterface(binderHdmi);
            // The HDMI output gets the exact code. The results of both vendor calls are ignored,
            // so ret shows only whether the name was known.
            IMtkHdmiManager.setVedioResolution(objHdmi, iRes);
            binderCvbs = ServiceManager.getService(CVBS_SERVICE_NAME);
            objCfg = IMtkCfgManager.asInterface(binderCvbs);
            // The second output only ever gets 720p codes. The 50 Hz modes (3 and 12) send 3;
            // everything else, including 100, sends 2.
            if (iRes == RESOLUTION_1920X1080P_50HZ
                    || iRes == RESOLUTION_1280X720P_50HZ) {
                IMtkCfgManager.setVedioResolution(objCfg, RESOLUTION_1280X720P_50HZ);
            } else {
                IMtkCfgManager.setVedioResolution(objCfg, RESOLUTION_1280X720P_60HZ);
            }
        }
        return ret;
    }

    @Override
    public synchronized int handleGetZoomRate() {
        int percent = 0;
        // Only the first comma-separated field is read. It is treated as the top margin on the
        // 0..1000 scale that handleSetZoomRate writes.
        String resolution = SystemProperties
                .get("persist.service.screensize");
        String[] sizes = resolution.split(",");
        String preParam = sizes[0];
        Pattern p = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
        Matcher m = p.matcher(preParam);
        // Inverts handleSetZoomRate with integer division: a top of 50 gives 100 - 50/5 = 90, and
        // a top of 52 also gives 90. A non-numeric or empty first field reports 100.
        if (m.matches()) {
            int top = Integer.parseInt(preParam);
            percent = 100 - (top / 5);
        } else {
            percent = 100;
        }
        return percent;
    }

    @Override
    public void handleSetZoomRate(int value) {
        // Clamping to 80..100 keeps each margin between 0 and 100 units of the 0..1000 frame.
        if (value > 100) {
            value = 100;
        } else if (value < 80) {
            value = 80;
        }

        // Each lost percent moves every edge inward by 5 units. For example, value 90 gives offset
        // 10, so left = top = 50 and right = bottom = 950, a symmetric inset.
        int offset = 100 - value;
        int top = offset * 5;
        int bottom = 1000 - (offset * 5);
        int left = top;
        int right = bottom;

        synchronized (this) {
            // Always targets display 0. If the platform method was not found, the call does
            // nothing.
            SurfaceControl.setScreenSize(0, left, top, right, bottom);
        }

    }

    @Override
    public boolean handleGetCecState(Context cxt) {
        // A missing property counts as enabled; any text other than exactly "true" reads as
        // disabled.
        String cecString = SystemProperties.get("persist.sys.hdmi.cec", "true");
        if (cecString.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void handleSetCecState(Context cxt, boolean value) {
        if (value == true) {
            // The settings entry and the property are written together. handleGetCecState reads
            // only the property, so the settings entry alone would not change what it reports.
            Settings.System.putInt(cxt.getContentResolver(),
                    "hdmi_cec_enable_status", 1);
            SystemProperties.set("persist.sys.hdmi.cec", "true");
        } else {
            Settings.System.putInt(cxt.getContentResolver(),
                    "hdmi_cec_enable_status", 0);
            SystemProperties.set("persist.sys.hdmi.cec", "false");
        }

    }

    @Override
    public ArrayList<String> handleGetHdmiResList() {
        String[] landerel3Res = {
                "1280x720p-50",
                "1280x720p-60",
                "1920x1080p-50",
                "1920x1080p-60"
        };
        // Clears and refills the inherited list and returns that same object. A list kept by an
        // earlier caller is therefore changed by the next call.
        landerelResList.clear();
        for (String str : landerel3Res) {
            landerelResList.add(str);
        }
        Log.d(TAG, landerelResList.toString());
        return landerelResList;
    }

    @Override
    public String[] handleGetCrashLogPath() {
        // A new array is built on each call. The last entry is a text tag, not a file path.
        String[] landerel3CrashLogPath = {
                "/cache/android_crash_main.log",
                "/cache/android_crash_sys.log",
                "/cache/android_crash_kmsg.log",
                "PANIC_KEY:Panic dump"
        };
        return landerel3CrashLogPath;
    }

    /**
     * Queries the hardware directly and ignores the stored property. A listed code returns its
     * name; 100 or more, -1 or an unlisted code returns an empty string rather than AUTO.
     */
    @Override
    public String handleGetHdmiFps() {
        String res = "";
        int videoResolution = -1;
        Object objHdmiptv = HDMINative.newInstance();
        int autoRes = 100;
        Log.i(TAG, "landerel3 handlegetvideores");
        if (objHdmiptv != null) {
            synchronized (this) {
                videoResolution = HDMINative.getHdcpStatusNative(objHdmiptv);
            }
            Log.d(TAG, "videoResolution " + videoResolution);
            if (videoResolution < autoRes) {
                for (int index = 0; index < RES_3_FORMAT.length; index++) {
                    if (videoResolution == RES_3_FORMAT[index]) {
                        return NORMAL_RES_FORMAT[index];
                    }
                }
                // not found in list
            }
        } else {
            Log.i(TAG, "Construct HDMINative object fail");
        }
        return res;
    }


    /**
     * Reflective wrapper for the vendor configuration interface. asInterface turns the service
     * binder into a proxy and setVedioResolution calls it; they return null or false when a class,
     * method or call is unavailable.
     */
    private static class IMtkCfgManager {

        private static final String TAG = "IMtkCfgManager";

        private static final String CLASS_NAME_STUB =
                "com.mediatek.common.cfgmanager.IMtkCfgManager$Stub";

        private static final String CLASS_NAME =
                "com.mediatek.common.cfgmanager.IMtkCfgManager";

        private static final String METHOD_AS_INTERFACE = "asInterface";

        private static final String METHOD_SET_VEDIO_RES = "setVideoResolution";


        private static Class<?> sClassIMtkCfgMangerStub = null;

        private static Class<?> sClassIMtkCfgManger = null;

        private static Method sMethodAsInterface = null;

        private static Method sMethodSetVedioRes = null;

        static {
            try {
                // Each lookup has its own try, so one missing class or method still lets the
                // others load.
                sClassIMtkCfgManger = Class
                        .forName("com.mediatek.common.cfgmanager.IMtkCfgManager");
            } catch (Exception ex) {
                Log.i(TAG, CLASS_NAME + ex);
            }

            try {
                sClassIMtkCfgMangerStub = Class
                        .forName("com.mediatek.common.cfgmanager.IMtkCfgManager$Stub");
            } catch (Exception ex) {
                Log.i(TAG, CLASS_NAME_STUB + ex);
            }

            try {
                if (sClassIMtkCfgMangerStub != null) {
                    sMethodAsInterface = sClassIMtkCfgMangerStub.getMethod(
                            METHOD_AS_INTERFACE, IBinder.class);
                }
            } catch (Exception ex) {
                Log.i(TAG, METHOD_AS_INTERFACE + ex);
            }

            try {
                if (sClassIMtkCfgManger != null) {
                    // Looked up with one int parameter, matching the codes that handleSetVideoRes
                    // passes.
                    sMethodSetVedioRes = sClassIMtkCfgManger.getMethod(
                            METHOD_SET_VEDIO_RES, Integer.TYPE);
                }
            } catch (Exception ex) {
                Log.i(TAG, METHOD_AS_INTERFACE + ex);
            }
        }

        public static Object asInterface(IBinder owner) {
            Object obj = null;
            try {
                if (sMethodAsInterface != null) {
                    // asInterface is static, hence the null receiver.
                    obj = sMethodAsInterface.invoke(null, owner);
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
            return obj;
        }

        public static boolean setVedioResolution(Object obj, int resolution) {
            boolean result = false;
            try {
                if (sMethodSetVedioRes != null) {
                    // A null obj makes the reflective call throw; the exception is logged and
                    // false is returned.
                    result = (Boolean) sMethodSetVedioRes.invoke(obj, resolution);
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
            return result;
        }

    }
    
    /**
     * Looks up a static five-int setScreenSize on the platform SurfaceControl class by name. A
     * missing method or a failed call becomes a logged no-op.
     */
    private static class SurfaceControl {
        private static final String TAG = "SurfaceControl";

        private static final String CLASS_NAME = "android.view.SurfaceControl";

        private static final String METHOD_SET_SCREEN_SZIE = "setScreenSize";

        private static Class<?> sClassSurfaceControl = null;

        private static Method sMethodSetScreenSize = null;

        static {

            try {
                sClassSurfaceControl = Class.forName(CLASS_NAME);
            } catch (Exception ex) {
                Log.i(TAG, CLASS_NAME + ex);
            }

            try {
                if (sClassSurfaceControl != null) {
                    sMethodSetScreenSize = sClassSurfaceControl.getMethod(
                            METHOD_SET_SCREEN_SZIE, Integer.TYPE, Integer.TYPE,
                            Integer.TYPE, Integer.TYPE, Integer.TYPE);
                }
            } catch (Exception ex) {
                Log.i(TAG, METHOD_SET_SCREEN_SZIE + ex);
            }
        }

        public static void setScreenSize(int displayId, int left, int top, int right, int bottom) {
            try {
                if (sMethodSetScreenSize != null) {
                    sMethodSetScreenSize.invoke(null, displayId, left, top, right, bottom);
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Same lookup pattern as IMtkCfgManager, bound to the HDMI service interface.
     * handleSetVideoRes passes it the exact requested code rather than a 720p one.
     */
    private static class IMtkHdmiManager {

        private static final String TAG = "IMtkHdmiManager";

        private static final String CLASS_NAME_STUB =
                "com.mediatek.common.hdmi.IMtkHdmiManager$Stub";

        private static final String CLASS_NAME =
                "com.mediatek.common.hdmi.IMtkHdmiManager";

        private static final String METHOD_AS_INTERFACE = "asInterface";

        private static final String METHOD_SET_VEDIO_RES = "setVideoResolution";

        private static Class<?> sClassIMtkHdmiMangerStub = null;

        private static Class<?> sClassIMtkHdmiManger = null;

        private static Method sMethodAsInterface = null;

        private static Method sMethodSetVedioRes = null;

        static {
            try {
                sClassIMtkHdmiManger = Class
                        .forName("com.mediatek.common.hdmi.IMtkHdmiManager");
            } catch (Exception ex) {
                Log.i(TAG, CLASS_NAME + ex);
            }

            try {
                sClassIMtkHdmiMangerStub = Class
                        .forName("com.mediatek.common.hdmi.IMtkHdmiManager$Stub");
            } catch (Exception ex) {
                Log.i(TAG, CLASS_NAME_STUB + ex);
            }

            try {
                if (sClassIMtkHdmiMangerStub != null) {
                    sMethodAsInterface = sClassIMtkHdmiMangerStub.getMethod(
                            METHOD_AS_INTERFACE, IBinder.class);
                }
            } catch (Exception ex) {
                Log.i(TAG, METHOD_AS_INTERFACE + ex);
            }

            try {
                if (sClassIMtkHdmiManger != null) {
                    sMethodSetVedioRes = sClassIMtkHdmiManger.getMethod(
                            METHOD_SET_VEDIO_RES, Integer.TYPE);
                }
            } catch (Exception ex) {
                Log.i(TAG, METHOD_AS_INTERFACE + ex);
            }
        }

        public static Object asInterface(IBinder owner) {
            Object obj = null;
            try {
                if (sMethodAsInterface != null) {
                    obj = sMethodAsInterface.invoke(null, owner);
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
            return obj;
        }

        public static boolean setVedioResolution(Object obj, int resolution) {
            boolean result = false;
            try {
                if (sMethodSetVedioRes != null) {
                    result = (Boolean) sMethodSetVedioRes.invoke(obj, resolution);
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
            return result;
        }
    }

    /**
     * Wraps a vendor HDMI class created through its public no-argument constructor.
     * getHdcpStatusNative reads a packed status word from that instance.
     */
    private static class HDMINative {

        private static final String TAG = "HDMINative";

        private static final String CLASS_NAME =
                "com.mediatek.hdmi.HDMINative";

        private static final String METHOD_GET_HDCP_STATUS = "getHdcpStatus";

        private static Class<?> sClassHDMINative = null;

        private static Constructor<?> sConstructor = null;

        private static Method sMethodGetHdcpStatus = null;

        static {
            try {
                sClassHDMINative = Class
                        .forName(CLASS_NAME);
            } catch (Exception ex) {
                Log.i(TAG, CLASS_NAME + ex);
            }
            // The constructor and method are looked up only if the class loaded. Otherwise both
            // stay null, newInstance returns null, and callers take their failure branch.
            if (sClassHDMINative != null) {
                try {
                    sConstructor = sClassHDMINative.getConstructor();
                } catch (Exception ex) {
                    Log.i(TAG, CLASS_NAME + "Constructor " + ex);
                }

                try {
                    if (sClassHDMINative != null) {
                        sMethodGetHdcpStatus = sClassHDMINative.getMethod(
                                METHOD_GET_HDCP_STATUS);
                    }
                } catch (Exception ex) {
                    Log.i(TAG, METHOD_GET_HDCP_STATUS + ex);
                }
            }
        }

        public static int getHdcpStatusNative(Object obj) {
            int result = -1;
            try {
                if (sMethodGetHdcpStatus != null) {
                    Log.i(TAG, "Start invoke getHdcpSatuse");
                    // Keeps bits 16 to 23 of the returned int; for example, 0x000C0000 yields 12.
                    // Any failure leaves -1.
                    result = ((int) sMethodGetHdcpStatus.invoke(obj) >> 16) & 0xFF;
                } else {
                    Log.i(TAG, "getHdcpSatuse method is null");
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
            return result;
        }



        public static Object newInstance() {
            Object obj = null;
            try {
                if (sConstructor != null) {
                    // A fresh instance is made on each call; both resolution getters create one
                    // every time they run.
                    obj = sConstructor.newInstance();
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
            return obj;
        }

    }

}
