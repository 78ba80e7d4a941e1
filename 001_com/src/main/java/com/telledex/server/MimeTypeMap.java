/*
 * Resolves a MIME type for a file extension by checking a fixed in-class table first and falling
 * back to Android's platform MimeTypeMap singleton; one instance is created eagerly and the
 * constructor is private.
 */
package com.telledex.server;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeMap {

    private static MimeTypeMap sMimeTypeMap = new MimeTypeMap();
    /**
     * Filled once by the static block below and only read afterwards; keys match exactly, so case
     * matters.
     */
    private static Map<String, String> extensionToMimeTypeMap = new HashMap<String, String>();

    static {
        extensionToMimeTypeMap.put("txt",   "text/plain");
        extensionToMimeTypeMap.put("png",   "image/png");
        extensionToMimeTypeMap.put("jpg",   "image/jpeg");
        extensionToMimeTypeMap.put("json",  "application/json");
        extensionToMimeTypeMap.put("m3u8",  "application/vnd.apple.mpegurl");
        extensionToMimeTypeMap.put("qls",   "application/vnd.landerel.qls");
        extensionToMimeTypeMap.put("mp4",   "video/mp4");
        extensionToMimeTypeMap.put("ts",    "video/MP2T");
        extensionToMimeTypeMap.put("zip",   "application/zip");
        extensionToMimeTypeMap.put("video", "video/unknown");
    }

    public static MimeTypeMap getInstance() {
        return sMimeTypeMap;
    }

    private MimeTypeMap() {}

    public String getMimeTypeFromExtension(String extension) {
        String ret = extensionToMimeTypeMap.get(extension);
        // A missing key gives null, which isEmpty counts as empty, so only then is the platform
        // table asked, and it may also return null.
        if (TextUtils.isEmpty(ret)) {
            ret = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return ret;
    }
}
