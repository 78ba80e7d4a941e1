/*
 * Static getters and setters over the app's default SharedPreferences, one key per stored value: a
 * first-launch flag, an app-millis string, a settings version number, the last OTA notice and
 * logcat save timestamps, and a restart-after-crash flag. Each setter writes with commit, which
 * blocks until the write finishes and returns whether it succeeded. Getters fall back to fixed
 * defaults when a key has never been written. The first-launch check also consults a device-used
 * flag kept outside these preferences.
 */
package com.landerel.app.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.telledex.utils.SharePrefereceUtil;

public abstract class SharePreferenceUtils {

    public static final String FIRST_LAUNCH = "first_launch";
    private static final String APP_MILLIS = "app_millis";
    private static final String APP_VERSION = "app_version";
    private static final String OTA_TRIGGER = "oat_trigger";
    private static final String SETTING_NEW_VERSION = "setting_new_version";
    private static final String LAST_OTA_NOTICE_TIME = "last_ota_notice_time";
    private static final String DMR_SERVER_NAME = "dmr_server_name";
    private static final String LAST_LOGCAT_SAVE_TIME = "LAST_LOGCAT_SAVE_TIME";
    private static final String RESTART_BY_CRASH = "restart_by_crash";

    public static boolean isFirstLaunch(Context context) {
        boolean used = SharePrefereceUtil.getInstance().getDeviceUsed();
        // The non-short-circuit & always reads both flags. The result is true only when the device
        // has not been marked used and FIRST_LAUNCH is true or absent. For example, used false
        // with the key never written gives true, while used true gives false whatever the key
        // holds.
        return !used & PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_LAUNCH, true);
    }

    public static boolean setFirstLaunch(Context context, boolean firstLaunch) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIRST_LAUNCH, firstLaunch)
                .commit();
    }

    public static String getAppMillis(Context context) {
        // Returns the string "0" rather than null when nothing has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(APP_MILLIS, "0");
    }

    public static boolean setAppMillis(Context context, String appMillis) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(APP_MILLIS, appMillis)
                .commit();
    }

    /**
     * Returns 0 until a settings version has been saved.
     */
    public static int getSettingNewVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SETTING_NEW_VERSION, 0);
    }

    public static boolean setSettingNewVersion(Context context, int settingNewVersion) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SETTING_NEW_VERSION,
                settingNewVersion).commit();
    }

    /**
     * A stored time of 0 means no notice has been recorded yet.
     */
    public static long getLastOtaNoticeTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_OTA_NOTICE_TIME, 0);
    }

    public static boolean setLastOtaNoticeTime(Context context, long lastOtaNoticeTime) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_OTA_NOTICE_TIME,
                lastOtaNoticeTime).commit();
    }

    /**
     * Returns 0 until a logcat save time has been stored.
     */
    public static long getLastLogcatSaveTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_LOGCAT_SAVE_TIME, 0);
    }

    public static boolean setLastLogcatSaveTime(Context context, long lastLogcatSaveTime) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_LOGCAT_SAVE_TIME,
            lastLogcatSaveTime).commit();
    }

    /**
     * Defaults to false, so only an explicit setRestartByCrash(true) makes this report a crash
     * restart.
     */
    public static boolean getRestartByCrash(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RESTART_BY_CRASH, false);
    }

    public static boolean setRestartByCrash(Context context, boolean restartByCrash) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(RESTART_BY_CRASH,
            restartByCrash).commit();
    }

}
