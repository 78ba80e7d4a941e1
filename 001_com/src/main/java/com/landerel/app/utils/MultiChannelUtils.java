/*
 * Reads the "channel" meta-data value from the app's own manifest once, when the class loads, and
 * checks it against three fixed channel codes.
 */
package com.landerel.app.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telledex.utils.ContextUtil;

public class MultiChannelUtils {

    private static String channelName ;
    static {
        try {
            ApplicationInfo appInfo = ContextUtil.getContext().getPackageManager().getApplicationInfo(
                    ContextUtil.getContext().getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup throws, channelName stays null and isGehua returns false.
            channelName = appInfo.metaData.getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean isGehua() {
        return "0223".equals(channelName) || "0224".equals(channelName) || "0225".equals(channelName);
    }
}
