/*
 * Identifies the device, build and app flavour, and keeps a few device flags. Model checks
 * upper-case Build.MODEL with the default locale and look for fixed substrings, while flavour
 * checks search the app package name or channel. Most other state lives in system properties read
 * and written through SystemProperties. Setting one of the two dongle modes clears the other's
 * property. The device name is cached in shared preferences after it is first generated for a
 * dongle.
 */
package com.telledex.utils;

import android.os.Build;
import android.text.TextUtils;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenterutils.R;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.Locale;

public class DeviceUtils {

    /**
     * Property holding the firmware version; updatedUser compares it with PRIME_VERSION.
     */
    private static final String CURRENT_VERSION = "ro.product.firmware";
    /** 存在系统的系统版本号 */
    public static final String PRIME_VERSION = "sys.secsys.ver";
    /** 用户激活标志 */
    private static final String USER_FLAG = "ubootenv.var.bdstatus";
    /**
     * Values of USER_FLAG; only UNACTIVATED's value makes deviceActivated return false.
     */
    private static final String ACTIVATED = "activated";
    private static final String UNACTIVATED = "verified";
    /** 设备时间已设置 */
    public static final String DEVICE_TIME_SET = "sys.time.changed.already";

    /**
     * Each model check returns false for a null or empty Build.MODEL and otherwise does a
     * substring match, so longer model names that contain the token also match.
     */
    public static boolean isX1() {
        String model = Build.MODEL;
        return TextUtils.isEmpty(model) ? false : model.toUpperCase(Locale.getDefault()).contains("SHIELD");
    }

    public static boolean isSharpV500() {
        String model = Build.MODEL;
        return TextUtils.isEmpty(model) ? false : model.toUpperCase(Locale.getDefault()).contains(
                "LCD-XXCAE5A-C");
    }

    public static boolean isFoxconnMst638() {
        String model = Build.MODEL;
        return TextUtils.isEmpty(model) ? false
                : (model.toUpperCase(Locale.getDefault()).contains("LCD_40FOC46A")
                        || model.toUpperCase(Locale.getDefault()).contains("LCD_45FOC46A")
                        || model.toUpperCase(Locale.getDefault()).contains("LCD_40FOC465A")
                        || model.toUpperCase(Locale.getDefault()).contains("LCD_40FOC466A"));
    }

    public static boolean isSharpV600() {
        String model = Build.MODEL;
        return TextUtils.isEmpty(model)
                ? false
                : (model.toUpperCase(Locale.getDefault()).contains("LCD-XXBEL7A-C")
                        || model.toUpperCase(Locale.getDefault()).contains("LCD-XXBEL8A-D") || model
                        .toUpperCase(Locale.getDefault()).contains("LCD-XXBEL8A-B"));
    }

    /**
     * Substring match on the running package name, so any package whose name contains "gehua"
     * counts.
     */
    public static boolean isGeHua() {
        String pkgName = ContextUtil.getContext().getPackageName();
        return TextUtils.isEmpty(pkgName) ? false : pkgName.contains("gehua");
    }

    public static boolean isInternal() {
        String pkgName = ContextUtil.getContext().getPackageName();
        return TextUtils.isEmpty(pkgName) ? false : pkgName.contains("internal");
    }

    /**
     * True when either of the two substrings checked by isGeHua and isInternal is in the package
     * name.
     */
    public static boolean isCATVInternal() {
        String pkgName = ContextUtil.getContext().getPackageName();
        return TextUtils.isEmpty(pkgName) ? false : (pkgName.contains("gehua") || pkgName
                .contains("internal"));
    }
    
    /**
     * Depends only on the channel string from CommonUtil; only an exact match of "0222" counts.
     */
    public static boolean isCATVExternal() {
       String channel = CommonUtil.getChannel(ContextUtil.getContext());
       return (channel != null && "0222".equals(channel));
    }
    /**
     * 移动视外定制主题检测
     */
    public static boolean isCMCCThemeDevice() {
      // Missing property reads as "" and so yields false.
      return  "cmcc".equals(SystemProperties.get("sys.landerel.devtype",""));
    }
    /**
     * 移动视外设备
     */
    public static void setCMCCDongleDevice(boolean device) {
        // Enabling this mode also clears the ctcc flag, so at most one mode is stored as true
        // after a setter call.
        if (device) {
            SystemProperties.set("persist.sys.andlink.device", "true");
            SystemProperties.set("persist.sys.ctcc.device", "false");
        } else {
            // When disabling, the andlink flag stays untouched on a cmcc theme device, and
            // isCMCCDongleDevice reports false there anyway.
            if (!device && !DeviceUtils.isCMCCThemeDevice()) {
                SystemProperties.set("persist.sys.andlink.device", "false");
            }
        }
    }
    /**
     * 移动视外设备
     */
    public static boolean isCMCCDongleDevice() {
        boolean result = SystemProperties.getBoolean("persist.sys.andlink.device",
                false);
        // A cmcc theme device never counts as a dongle device, even if the persisted flag is true.
        return result && !DeviceUtils.isCMCCThemeDevice();
    }
    
    /**
     * 是电信视信设备
     */
    public static void setCTCCDongleDevice(boolean device) {
        // Mirror of setCMCCDongleDevice: enabling clears the andlink flag, disabling only clears
        // its own.
        if (device) {
            SystemProperties.set("persist.sys.ctcc.device", "true");
            SystemProperties.set("persist.sys.andlink.device", "false");
        } else {
            SystemProperties.set("persist.sys.ctcc.device", "false");
        }
    }
    public static boolean isCTCCongleDevice() {
        return SystemProperties.getBoolean("persist.sys.ctcc.device", false);
    }
    
    /**
     * VIP精简版检测
     */
    public static boolean isVIPThemeDevice() {
      // Matches either of two fixed values of the same boot-environment property; missing property
      // reads as "" and fails both.
      return  "6970286910086".equals(SystemProperties.get("ubootenv.var.code69",""))
      ||"6970286910277".equals(SystemProperties.get("ubootenv.var.code69",""));
    }

    /**
     * 获取CPU信息
     */
    public static String getCpuInfo() {
        String ret = "";
        // Splits on both "\n" and "\r\n" so lines carry no trailing carriage return.
        String cpuinfo[] = CommonUtil.getFileNodeContent("/proc/cpuinfo").split(
                "\\r?\\n");
        for (String line : cpuinfo) {
            // Takes the first line starting with "Hardware"; for "Hardware\t: abc" the split on ":
            // " gives "abc" after trim. Returns "" when no such line has a value.
            if (line.startsWith("Hardware")) {
                String[] arr = line.split(": ");
                if (arr.length > 1) {
                    return arr[1].trim();
                }
            }
        }
        return ret;
    }

    /**
     * 获取设备名称
     */
    public static synchronized String getDeviceName() {
        // Synchronized with setDeviceName on the class, so a generated name is stored once before
        // another caller reads the preference.
        String name = SharePrefereceUtil.getInstance().getDeviceName();
        if (TextUtils.isEmpty(name)) {
            if (LandeRelFeatureUtils.getInstance().isDongle()) {
                String id = CommonUtil.getDeviceId();
                int verison = LandeRelFeatureUtils.getInstance().getHardwareVersion();
                // Version below 3 suffixes the name with an identity from the current IP;
                // otherwise with the last three characters of the device id, for example "…A1B2C3"
                // gives "2C3".
                name = StringUtils.getString(R.string.default_dongle_name_format,
                        LandeRelFeatureUtils.getInstance().getHardwareSpecificName(),
                        verison < 3 ? NetProfile.getIpIndentity(NetProfile.getIp())
                                : id.substring(id.length() - 3));
                // Only the generated dongle name is persisted, so later calls return it unchanged
                // even if the IP changes.
                SharePrefereceUtil.getInstance().setDeviceName(name);
            } else {
                // Non-dongle default is read from resources on each call and never stored.
                name = StringUtils.getString(R.string.default_landerel_name);
            }
        }
        return name;
    }

    /**
     * 设置设备名称
     */
    public static synchronized boolean setDeviceName(String name) {
        return SharePrefereceUtil.getInstance().setDeviceName(name);
    }

    /**
     * 设备是否已激活
     */
    public static boolean deviceActivated() {
        String flag = SystemProperties.get(USER_FLAG, "");
        // Treats empty or any unknown flag value as activated; only the exact value of UNACTIVATED
        // gives false.
        return TextUtils.isEmpty(flag)
                || flag.equals(ACTIVATED)
                || (!flag.equals(ACTIVATED) && !flag.equals(UNACTIVATED));
    }

    /**
     * 用户状态是否需要重置
     */
    public static boolean needResetState() {
        boolean reset = false;
        int verison = LandeRelFeatureUtils.getInstance().getHardwareVersion();
        // Only hardware versions 3, 4 and 5 have listed system versions that call for a reset;
        // every other combination returns false.
        if (verison >= 3) {
            String ver = SystemProperties.get(PRIME_VERSION, "");
            if (verison == 3
                    && (ver.equals("302077") || ver.equals("203082") || ver.equals("506032"))) {
                reset = true;
            } else if (verison == 4 && (ver.equals("512070") || ver.equals("512078"))) {
                reset = true;
            } else if (verison == 5 && ver.equals("505071")) {
                reset = true;
            }
        }
        return reset;
    }

    /**
     * 是否升级用户
     */
    public static boolean updatedUser() {
        boolean currentUser = false;
        String v1 = SystemProperties.get(PRIME_VERSION, "");
        String v2 = SystemProperties.get(CURRENT_VERSION, "");
        // A user counts as updated when the stored system version exists and differs from the
        // current firmware version; an empty PRIME_VERSION always gives false.
        if (!TextUtils.isEmpty(v1) && !v1.equals(v2)) {
            currentUser = true;
        }
        return currentUser;
    }

    /**
     * 检查系统时间是否有设置
     */
    public static boolean isTimeSet() {
        // The property defaults to "false", so an unset property means the time has not been set.
        return "true".equals(SystemProperties.get(DEVICE_TIME_SET, "false"));
    }
}
