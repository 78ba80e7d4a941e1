/*
 * Holds one URL-blocking regex, read from shared preferences, in static state used by both
 * methods. updateConfig must run first, and again after the stored setting changes, because
 * isForbidden only reads the compiled result. Until then, or while the setting is empty, no URL is
 * forbidden.
 */
package com.telledex.mediacenter.util;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.utils.SharePrefereceUtil;

import java.util.regex.Pattern;

public class ProtocolForbidUtil {
    private final static String TAG = "ProtocolForbidUtil";
    private final static String CASE_PREFIX = "CaseSensitive,";

    private static Pattern sForbidProtocol = null;
    private static boolean sCaseSensitive = false;

    public static void updateConfig() {
        Log.d(TAG, "updateConfig");

        String str = null;
        if (!TextUtils.isEmpty(str = SharePrefereceUtil.getInstance().getProtocolForbid())) {
            // If the setting starts with the prefix, the text after it is the regex and is matched
            // as written. For example, "CaseSensitive,^RTSP:" compiles "^RTSP:". Otherwise the
            // whole string is lowercased. A malformed regex makes Pattern.compile throw
            // PatternSyntaxException.
            sCaseSensitive = str.startsWith(CASE_PREFIX);
            if (sCaseSensitive) {
                sForbidProtocol = Pattern.compile(str.substring(CASE_PREFIX.length()));
            } else {
                sForbidProtocol = Pattern.compile(str.toLowerCase());
            }
        } else {
            sForbidProtocol = null;
        }
    }

    public static boolean isForbidden(String url) {
        if (!TextUtils.isEmpty(url)) {
            String urlStr;
            if (sForbidProtocol != null) {
                // The URL is lowercased to match the lowercased pattern, which makes matching
                // ignore case.
                if (!sCaseSensitive) urlStr = url.toLowerCase();
                else urlStr = url;

                // find() accepts a match anywhere in the URL.
                return sForbidProtocol.matcher(urlStr).find();
            }
        }
        return false;
    }
}
