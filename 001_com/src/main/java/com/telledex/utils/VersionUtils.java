package com.telledex.utils;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;

import java.util.regex.Pattern;

public class VersionUtils {

    private static final String TAG = "VersionUtils";
    /**
     * matches() demands the whole string be exactly six digits.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d{6}"); // 6 digitals
    /**
     * Four dot-separated number groups with an optional underscore suffix; the whole string must
     * match.
     */
    private static final Pattern VERSION_DOT_PATTERN = Pattern.compile("\\d+(\\.\\d+){3}(_\\w+)?"); // 1.2.3.4_qimo

    public static String getFirmwareVersion(){
        String firmwareVersion = SystemProperties.get("ro.product.firmware");
        if(firmwareVersion == null){
            firmwareVersion = "";
        }
        Log.d(TAG, "firmwareVersion: " + firmwareVersion);
        return firmwareVersion;
    }

    public static String getFirmwareVersionWithDot(){
        String firmwareVersion = toDotVersion(SystemProperties.get("ro.product.firmware"));
        Log.d(TAG, "firmwareVersionWithDot: " + firmwareVersion);
        return firmwareVersion;
    }

    public static String getSoftwareVersion(){
        String softwareVersion = CommonUtil.getSoftwareVersion();
        if(softwareVersion == null){
            softwareVersion = "";
        }
        Log.d(TAG, "softwareVersion: " + softwareVersion);
        return softwareVersion;
    }

    public static String getSoftwareVersionWithDot(){
        String softwareVersion = CommonUtil.getSoftwareVersionName();
        if(softwareVersion == null){
            softwareVersion = "";
        }
        Log.d(TAG, "softwareVersionWithDot: " + softwareVersion);
        return softwareVersion;
    }

    public static String getUseableVersion(){
        // fall back to the firmware version when the software version is malformed
        String firmwareVersion = getFirmwareVersion();
        String softwareVersion = getSoftwareVersion();
        String useableVersion = softwareVersion;
        // When both versions are malformed, the software version is still returned, even if it is
        // "".
        if(!VERSION_PATTERN.matcher(softwareVersion).matches() && VERSION_PATTERN.matcher(firmwareVersion).matches()){
            useableVersion = firmwareVersion;
        }
        return useableVersion;
    }

    public static String getUseableVersionWithDot(){
        // fall back to the firmware version when the software version is malformed
        String firmwareVersion = getFirmwareVersionWithDot();
        String softwareVersion = getSoftwareVersionWithDot();
        String useableVersion = softwareVersion;
        // Same rule as the compact form, but checked against the dotted pattern.
        if(!VERSION_DOT_PATTERN.matcher(softwareVersion).matches() && VERSION_DOT_PATTERN.matcher(firmwareVersion).matches()){
            useableVersion = firmwareVersion;
        }
        return useableVersion;
    }

    public static String toDotVersion(String version) {
        if(TextUtils.isEmpty(version)) {
            return "";
        }
        if(!VERSION_PATTERN.matcher(version).matches()){
            return "";
        }
        int major = Integer.parseInt(version.substring(0, 1));
        int minor = Integer.parseInt(version.substring(1, 3));
        int revision1 = Integer.parseInt(version.substring(3, 4));
        int revision2 = Integer.parseInt(version.substring(4, 6));
        return major + "." + minor + "." + revision1 + "." + revision2;
    }
}
