/*
 * Decides whether a media URL may be opened by matching its scheme against a built-in regex of
 * allowed protocols and, failing that, against an optional regex read from shared preferences.
 * updateConfig compiles the stored list into static state that isForbidden reads, so the stored
 * list only counts once updateConfig has run.
 */
package com.telledex.mediacenter.util;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.utils.SharePrefereceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProtocolUtil {

    private static final String TAG = "ProtocolForbidUtil";
    /**
     * A stored list starting with this marker is matched case-sensitively, and the marker itself
     * is cut off before compiling.
     */
    private static final String CASE_PREFIX = "CaseSensitive,";
    private static final String DEFAULT_WHITE_LIST = "^(http|https|tls|rtp|tcp|udp|file|ftp|crypto|httpproxy|hls|"
            + "rtmp|rtmpe|rtmps|rtmpt|rtmpte|rtmpts|cache|data|concat|async|ffrtmpcrypt|ffrtmphttp|"
            + "gopher|icecast|mmsh|mmst|sctp|srtp|subfile|tee|pipe|md5|qls|qlsring|youtube|smb):";
    private static Pattern sProtocolWhiteListDefault = Pattern
            .compile(DEFAULT_WHITE_LIST);
    private static Pattern sProtocolWhiteList;
    private static boolean sCaseSensitive;
	
    public static void updateConfig() {
        Log.d(TAG, "updateConfig");
        String whiteList = SharePrefereceUtil.getInstance().getProtocolWhiteList();
        // An empty or missing stored list leaves the earlier compiled pattern and case flag as
        // they were.
        if (!TextUtils.isEmpty(whiteList)) {
            sCaseSensitive = whiteList.startsWith(CASE_PREFIX);
            if (sCaseSensitive) {
                sProtocolWhiteList = Pattern.compile(whiteList.substring(CASE_PREFIX.length(), whiteList.length()));
            } else {
                sProtocolWhiteList = Pattern.compile(whiteList.toLowerCase());
            }
        }
    }

    public static boolean isForbidden(String url) {
        boolean forbidden = false;
        // A null or empty URL is never reported as forbidden.
        if (!TextUtils.isEmpty(url)) {
            String target;
            Matcher matcher = sProtocolWhiteListDefault.matcher(url.toLowerCase());
            if (matcher.find()) {
                Log.d(TAG, "hit default protocol regex, url enabled");
            } else if (sProtocolWhiteList == null) {
                Log.d(TAG, "miss default protocol regex, no regex from server, url disabled");
                forbidden = true;
            } else {
                target = sCaseSensitive ? url : url.toLowerCase();
                matcher = sProtocolWhiteList.matcher(target);
                if (matcher.find()) {
                    Log.d(TAG, "miss default protocol regex, hit regex from server, url enabled");
                } else {
                    Log.d(TAG, "miss default protocol regex, regex from server, url disabled");
                    forbidden = true;
                }
            }
        }
        return forbidden;
    }
}
