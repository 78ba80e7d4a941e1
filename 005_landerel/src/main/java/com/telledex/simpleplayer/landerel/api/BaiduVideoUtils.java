package com.telledex.simpleplayer.landerel.api;

import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;

import java.util.List;

/**
 * The baiduyun namespace of the web plugin. Nothing in the tree tells how its files are read, so
 * it resolves nothing: no streams or images.
 */
public class BaiduVideoUtils {

    public static Object controlCommand(String command, Object... parameters) {
        return null;
    }

    public static List<HtmlVideoMediaInfo.StreamResource> getVideoFullRes(String webUrl, String cookie) {
        return null;
    }

    public static List<HtmlVideoMediaInfo.StreamResource> getVideoQLSRes(String webUrl, String cookie, String qlsVersion) {
        return null;
    }

    public static String getImageUrl(String vid, String cookie) {
        return "";
    }
}
