package com.qualafen.crashreporter.generic;

import org.json.JSONObject;

/**
 * Description:
 *
 * When a crash occurs, the crash collector will use these interfaces to get
 * related information.
 *
 */
public interface ICrashCallback {
    /**
     * Monitored crash types.
     */
    public static final int CRASH_NATIVE = 0x01;
    public static final int CRASH_ANR = 0x02;
    /**
     * Crash types are plain values, not bit flags: CRASH_JAVA (0x03) equals CRASH_NATIVE |
     * CRASH_ANR, so compare with ==, not masks.
     */
    public static final int CRASH_JAVA = 0x03;
    public static final int CRASH_ERROR = 0x04;

    /**
     * This function is called when a crash happens, the parameter jObject
     * will contain the relative information of the crash.
     *
     * @param jObject contains the basic information when crash occurs.
     */
    public void onCrash(JSONObject jObject, int crashType, String detailMsg);

    /**
     * Returns whether uploading of crash data is disabled.
     */
    public boolean disableUploadCrash();

    /**
     * Get app data information.
     *
     * @param packageName  the package name of the application
     * @param isForeground if the application runs in the foreground true
     * @param pid process id
     * @return the basic information of app
     */
    public JSONObject getAppData(String packageName, boolean isForeground, int pid);
}
