/*
 * Reads the firmware version from a system property and the software version from `CommonUtil`,
 * each as raw and dotted strings. It then picks one of them as the usable version. Every getter
 * returns "" rather than null, so the pattern checks in the selectors never see null.
 */
package com.telledex.simpleplayer.util;

import android.text.TextUtils;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.utils.CommonUtil;

import java.util.regex.Pattern;

public class VersionUtils {
    
    private static final String TAG = "VersionUtils";
    
    /**
     * Used with `matches()`, so the whole string must be exactly six digits.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d{6}");
    private static final Pattern VERSION_DOT_PATTERN = Pattern.compile("\\d+(\\.\\d+){3}(_\\w+)?");

    /**
     * 获取固件版本号
     * @return String
     */
    public static String getFirmwareVersion() {
        String firmwareVersion = SystemProperties.get("ro.product.firmware");
        if (firmwareVersion == null) {
            firmwareVersion = "";
        }
        PLog.d(TAG, "firmwareVersion: " + firmwareVersion);
        return firmwareVersion;
    }

    /**
     * 获取固件版本号, 6位加点
     * @return String
     */
    public static String getFirmwareVersionWithDot() {
        String firmwareVersion = toDotVersion(SystemProperties.get("ro.product.firmware"));
        if (firmwareVersion == null) {
            firmwareVersion = "";
        }
        PLog.d(TAG, "firmwareVersionWithDot: " + firmwareVersion);
        return firmwareVersion;
    }

    /**
     * 获取软件版本号
     * @return String
     */
    public static String getSoftwareVersion() {
        String softwareVersion = CommonUtil.getSoftwareVersion();
        if (softwareVersion == null) {
            softwareVersion = "";
        }
        PLog.d(TAG, "softwareVersion: " + softwareVersion);
        return softwareVersion;
    }
    
    /**
     * 获取软件版本号, 6位加点
     * @return String
     */
    public static String getSoftwareVersionWithDot() {
        // The software version name is returned as-is, not converted, and is only judged dotted
        // later by `VERSION_DOT_PATTERN`.
        String softwareVersion = CommonUtil.getSoftwareVersionName();
        if (softwareVersion == null) {
            softwareVersion = "";
        }
        PLog.d(TAG, "softwareVersionWithDot: " + softwareVersion);
        return softwareVersion;
    }
    

    /**
     * 获取可用的版本号
     * @return String
     */
    public static String getUseableVersion() {
        String fulltestVersion = getFirmwareVersion();
        String softwareVersion = getSoftwareVersion();
        
        // Software wins unless it is not six digits while firmware is. If both fail, the software
        // value is still returned, possibly "".
        if (!VERSION_PATTERN.matcher(softwareVersion).matches() && VERSION_PATTERN.matcher(fulltestVersion).matches()) {
            return fulltestVersion;
        }
        return softwareVersion;
    }
    
    /**
     * 获取可用的版本号, 6位加点
     * @return String
     */
    public static String getUseableVersionWithDot() {
        String fulltestVersion = getFirmwareVersionWithDot();
        String softwareVersion = getSoftwareVersionWithDot();
        
        // Same preference on dotted forms: firmware is used only when software does not match the
        // dotted pattern and firmware does.
        if (!VERSION_DOT_PATTERN.matcher(softwareVersion).matches() && VERSION_DOT_PATTERN.matcher(fulltestVersion).matches()) {
            return fulltestVersion;
        }
        return softwareVersion;
    }
    
    /**
     * 获取加点的版本号
     * @return String
     */
    private static String toDotVersion(String version) {
    	if (TextUtils.isEmpty(version)) {
    		return "";
    	}
    	if (!VERSION_PATTERN.matcher(version).matches()) {
    		return "";
    	}
        StringBuilder versionBuilder = new StringBuilder();
        versionBuilder.append(Integer.parseInt(version.substring(0, 1)))
                .append(".").append(Integer.parseInt(version.substring(1, 3)))
                .append(".").append(Integer.parseInt(version.substring(3, 4)))
                .append(".").append(Integer.parseInt(version.substring(4, 6)));
        return versionBuilder.toString();
    }

}
