package com.telledex.simpleplayer.landerel.api;

import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;

import java.util.List;

/**
 * The acfun namespace of the web plugin. Nothing in the tree tells how its pages are read, so it
 * resolves nothing: no videos, ids, streams or images.
 */
public class AcfunVideoUtils {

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

    public static List<HtmlVideoMediaInfo.StreamResource> getVideoRes(String webUrl, String cookie) {
        return null;
    }

    public static String getImageUrl(String vid) {
        return "";
    }
}
