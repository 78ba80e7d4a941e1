package com.telledex.simpleplayer.landerel.api;

import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;

import java.util.List;

/**
 * The mgtv/mgtvapp namespace of the web plugin. Nothing in the tree tells how its pages are read,
 * so it resolves nothing; it keeps the device's MAC address the host hands the plugin.
 */
public class MgtvVideoUtils {

    private static String sMacAddress;

    public static void setMacAddress(String macAddress) {
        sMacAddress = macAddress;
    }

    public static List<HtmlVideoMediaInfo> getVideoList(String webUrl) {
        return null;
    }

    public static String getId1(String webUrl) {
        return "";
    }

    public static String getId2(String webUrl) {
        return "";
    }

    public static Object controlCommand(String command, Object... parameters) {
        return null;
    }

    public static List<HtmlVideoMediaInfo.StreamResource> getVideoRes(String webUrl) {
        return null;
    }

    public static String getImageUrl(String vid) {
        return "";
    }
}
