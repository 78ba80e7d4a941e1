package com.telledex.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * The cloud hosts the app talks to. Each host can be replaced at run time from the phone's debug
 * command (urlreplacer, hfurlreplacer, apiurlreplacer); a replacement is kept in preferences so it
 * survives a restart. The Java system property {@value #PROP_HOST_OVERRIDE}, when set (for example
 * to "http://127.0.0.1:8080"), points every host at that address and wins over any replacer.
 */
public class HostUtils {
    private static final String TAG = "HostUtils";

    public static final String PROP_HOST_OVERRIDE = "landerel.host";

    public static final String LANDEREL_HOST = "http://tvg.tvbox.example";
    public static final String LANDEREL_API_HOST = "http://tvg-api.tvbox.example";
    public static final String HOTFIX_HOST = "http://hotfix.tvbox.example";

    private static final String KEY_LANDEREL_HOST = "landerel_host_replacer";
    private static final String KEY_LANDEREL_API_HOST = "landerel_api_host_replacer";
    private static final String KEY_HOTFIX_HOST = "hotfix_host_replacer";

    private static String sLandeRelHostReplacer;
    private static String sLandeRelApiHostReplacer;
    private static String sHotFixHostReplacer;
    private static boolean sLoaded;

    public static String getLandeRelHostAfterReplaced() {
        load();
        return pick(sLandeRelHostReplacer, LANDEREL_HOST);
    }

    public static String getLandeRelApiHostAfterReplaced() {
        load();
        return pick(sLandeRelApiHostReplacer, LANDEREL_API_HOST);
    }

    public static String getHotFixHostAfterReplaced() {
        load();
        return pick(sHotFixHostReplacer, HOTFIX_HOST);
    }

    /**
     * An empty config (or "default") goes back to the built-in host.
     */
    public static void setLandeRelHostReplacer(String config) {
        load();
        sLandeRelHostReplacer = normalize(config);
        save(KEY_LANDEREL_HOST, sLandeRelHostReplacer);
    }

    public static void setLandeRelApiHostReplacer(String config) {
        load();
        sLandeRelApiHostReplacer = normalize(config);
        save(KEY_LANDEREL_API_HOST, sLandeRelApiHostReplacer);
    }

    public static void setHotFixHostReplacer(String config) {
        load();
        sHotFixHostReplacer = normalize(config);
        save(KEY_HOTFIX_HOST, sHotFixHostReplacer);
    }

    private static String pick(String replacer, String host) {
        String override = normalize(System.getProperty(PROP_HOST_OVERRIDE));
        if (override != null) {
            return override;
        }
        return replacer != null ? replacer : host;
    }

    /**
     * "host:port" becomes "http://host:port"; a trailing '/' is dropped so callers can append
     * paths.
     */
    private static String normalize(String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        String host = config.trim();
        if (host.length() == 0 || "default".equalsIgnoreCase(host)) {
            return null;
        }
        if (!host.contains("://")) {
            host = "http://" + host;
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    private static synchronized void load() {
        if (sLoaded || ContextUtil.getContext() == null) {
            return;
        }
        sLoaded = true;
        try {
            SharePrefereceUtil sp = SharePrefereceUtil.getInstance();
            sLandeRelHostReplacer = normalize((String) sp.getParam(KEY_LANDEREL_HOST, ""));
            sLandeRelApiHostReplacer = normalize((String) sp.getParam(KEY_LANDEREL_API_HOST, ""));
            sHotFixHostReplacer = normalize((String) sp.getParam(KEY_HOTFIX_HOST, ""));
        } catch (Exception e) {
            Log.w(TAG, "load host replacers failed", e);
        }
    }

    private static void save(String key, String value) {
        if (ContextUtil.getContext() == null) {
            return;
        }
        SharePrefereceUtil.getInstance().setParam(key, value);
    }
}
