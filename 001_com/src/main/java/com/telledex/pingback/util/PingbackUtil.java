package com.telledex.pingback.util;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.tvguopal.LanderelPal;

/**
 * Device fields of a pingback. They are read where the misc service reads them: properties through
 * hideapi.SystemProperties, retailer and 69 code through CommonUtils, HDMI state through the PAL.
 */
public class PingbackUtil {

    public static String getSystemProperties(String key) {
        return SystemProperties.get(key);
    }

    public static String getSystemProperties(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static String getRetailer() {
        return CommonUtils.getRetailer();
    }

    public static String get69Code() {
        return CommonUtils.get69Code();
    }

    public static String getHDMIState() {
        return LanderelPal.getInstance().getHdmiStatus();
    }
}
