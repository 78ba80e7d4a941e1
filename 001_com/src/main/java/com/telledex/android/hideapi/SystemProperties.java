/*
 * Reads and writes platform system properties through reflection. The static initializer loads the
 * class by name and looks up six methods, each in its own try, so one missing signature leaves the
 * others usable. Each accessor falls back to the caller's default, or to an empty string for the
 * one-argument get, when its method reference is null or the call throws, and it logs the failure
 * through ErrorLog. set does nothing when its method is missing.
 */
package com.telledex.android.hideapi;

import java.lang.reflect.Method;

public class SystemProperties {
    private static final String CLASS_NAME_SYSTEM_PROPERTIES = "android.os.SystemProperties";

    private static final String METHOD_NAME_GET = "get";

    private static final String METHOD_NAME_GET_INT = "getInt";

    private static final String METHOD_NAME_GET_LONG = "getLong";

    private static final String METHOD_NAME_GET_BOOLEAN = "getBoolean";

    private static final String METHOD_NAME_SET = "set";

    /**
     * sMethodGet1 is get(String) and sMethodGet2 is get(String, String). They share a name and
     * differ only in parameter lists, so getMethod needs the exact parameter types to pick one.
     * Each stays null if its lookup fails.
     */
    private static Method sMethodGet1, sMethodGet2, sMethodGetInt, sMethodGetLong, sMethodGetBoolean, sMethodSet;

    /**
     * Its null initializer runs before the static block assigns the loaded class, so this
     * declaration must stay above the block.
     */
    private static Class<?> sClassSystemProperties = null;

    static {
        try {
        	sClassSystemProperties = Class.forName(CLASS_NAME_SYSTEM_PROPERTIES);
        } catch (Throwable e) {
            ErrorLog.loadClassError(CLASS_NAME_SYSTEM_PROPERTIES, e);
        }
        // When the class failed to load, all six lookups are skipped, which avoids calling
        // getMethod on null. The method references then stay null and every accessor takes its
        // fallback path.
        if (sClassSystemProperties != null) {
            try {
                sMethodGet1 = sClassSystemProperties.getMethod(METHOD_NAME_GET, String.class);;
            } catch (Exception e) {
                ErrorLog.loadMethodError(CLASS_NAME_SYSTEM_PROPERTIES, METHOD_NAME_GET, e);
            }
            try {
                // This failure is logged under the same method name as the one-argument lookup, so
                // the log line alone does not tell which overload failed.
                sMethodGet2 = sClassSystemProperties.getMethod(METHOD_NAME_GET, String.class, String.class);;
            } catch (Exception e) {
                ErrorLog.loadMethodError(CLASS_NAME_SYSTEM_PROPERTIES, METHOD_NAME_GET, e);
            }
            try {
                // Integer.TYPE asks for a primitive int parameter. getMethod matches parameter
                // types exactly, so Integer.class would find a different signature or none.
                // Long.TYPE and Boolean.TYPE below follow the same rule.
                sMethodGetInt = sClassSystemProperties.getMethod(METHOD_NAME_GET_INT, String.class, Integer.TYPE);;
            } catch (Exception e) {
                ErrorLog.loadMethodError(CLASS_NAME_SYSTEM_PROPERTIES, METHOD_NAME_GET_INT, e);
            }
            try {
                sMethodGetLong = sClassSystemProperties.getMethod(METHOD_NAME_GET_LONG, String.class, Long.TYPE);;
            } catch (Exception e) {
                ErrorLog.loadMethodError(CLASS_NAME_SYSTEM_PROPERTIES, METHOD_NAME_GET_LONG, e);
            }
            try {
                sMethodGetBoolean = sClassSystemProperties.getMethod(METHOD_NAME_GET_BOOLEAN, String.class, Boolean.TYPE);;
            } catch (Exception e) {
                ErrorLog.loadMethodError(CLASS_NAME_SYSTEM_PROPERTIES, METHOD_NAME_GET_BOOLEAN, e);
            }
            try {
                sMethodSet = sClassSystemProperties.getMethod(METHOD_NAME_SET, String.class, String.class);;
            } catch (Exception e) {
                ErrorLog.loadMethodError(CLASS_NAME_SYSTEM_PROPERTIES, METHOD_NAME_SET, e);
            }
        }
    }

    public static String get(String name) {
        try {
            // Returns an empty string when the method is missing; otherwise whatever the invoked
            // method returns, including null, passes through the cast.
            return sMethodGet1 != null ? (String) sMethodGet1.invoke(null, name) : "";
        } catch (Exception e) {
            ErrorLog.invokeMethodError(sClassSystemProperties, sMethodGet1, e);
        }
        return "";
    }

    /**
     * Example: get("a.b", "x") returns "x" when sMethodGet2 is null or the call throws. Otherwise
     * the invoked method's result is returned as is.
     */
    public static String get(String name, String defaultStr) {
        try {
            return sMethodGet2 != null ? (String) sMethodGet2.invoke(null, name, defaultStr) : defaultStr;
        } catch (Exception e) {
            ErrorLog.invokeMethodError(sClassSystemProperties, sMethodGet2, e);
        }
        return defaultStr;
    }

    /**
     * The def parameter doubles as the result. It is overwritten only after invoke and unboxing
     * both succeed, so any exception leaves the caller's default in place.
     */
    public static int getInt(String name, int def) {
        try {
            // The int argument is autoboxed for invoke, and the result is cast to Integer and
            // unboxed. A null result would throw NullPointerException here, which the catch turns
            // into returning def.
            def = sMethodGetInt != null ? ((Integer) sMethodGetInt.invoke(null, name, def)).intValue() : def;
        } catch (Exception e) {
            ErrorLog.invokeMethodError(sClassSystemProperties, sMethodGetInt, e);
        }
        return def;
    }

    /**
     * Follows the same pattern as getInt for long values. For example, getLong(key, 5L) returns 5
     * when the lookup failed at load time.
     */
    public static long getLong(String name, long defaultValue) {
        try {
            defaultValue = sMethodGetLong != null ? ((Long) sMethodGetLong.invoke(null, name, defaultValue)).longValue()
                    : defaultValue;
        } catch (Exception e) {
            ErrorLog.invokeMethodError(sClassSystemProperties, sMethodGetLong, e);
        }
        return defaultValue;
    }

    /**
     * Follows the same pattern for booleans: defaultValue is replaced only by a successful call's
     * unboxed result.
     */
    public static boolean getBoolean(String name, boolean defaultValue) {
        try {
            defaultValue = sMethodGetBoolean != null ? ((Boolean) sMethodGetBoolean.invoke(null, name, defaultValue))
                    .booleanValue() : defaultValue;
        } catch (Exception e) {
            ErrorLog.invokeMethodError(sClassSystemProperties, sMethodGetBoolean, e);
        }
        return defaultValue;
    }

    /**
     * There is no return value, so callers cannot tell whether the write happened. A missing
     * method or a failing call shows up only in the log.
     */
    public static void set(String key, String val) {
        try {
            if (sMethodSet != null) {
                sMethodSet.invoke(null, key, val);
            }
        } catch (Exception e) {
            ErrorLog.invokeMethodError(sClassSystemProperties, sMethodSet, e);
        }
    }

    /**
     * This is an inner, non-static class, but its members are compile-time string constants. They
     * are read as SystemProperties.PropertiesName.NAME with no instance and serve as keys for get
     * and set.
     */
    public class PropertiesName {
        public static final String DONGLE_NAME = "persist.sys.dongle.name";

        public static final String WIFI_DISPLAY = "persist.sys.wifi.display";

        public static final String CONNECTION_STATUS = "sys.dongle.connected";

        public static final String WIFI_DISPLAY_PLAYING = "sys.wifi.display.playing";

        public static final String DEVICE_NAME = "ro.product.device";

        public static final String PRODUCT_NAME = "ro.product.name";

        public static final String PRODUCT_FIRMWARE = "ro.product.firmware";

        public static final String LANDEREL_LIB = "ro.product.libtvguo";

        public static final String TVGUOPLAYER_LIB = "ro.product.libtvguoplayer";

        public static final String QIYI_COMPAT_MODE = "qiyi.player.systemplayer";

        public static final String TVGUOPLAYER_IGNORE_DOWNLOAD = "persist.tvguoplayer.local";

        public static final String LAST_TOTAL_VOLUME = "persist.sys.total.volume";

        public static final String LAST_HOTSPOT_VOLUME = "persist.sys.hotspot.volume";

        public static final String PROP_SHOW_ACTIVATE = "persist.sys.activate.show";

        public static final String HDMI_CEC_STATUS = "persist.sys.cec.status";

        public static final String VIP_QRCODE_SHOW = "sys.vip.qrcode.show";

        public static final String QIMO_DEBUG = "sys.qimo.debug";

        public static final String OTA_DEBUG = "ubootenv.var.otadebug";

        public static final String DISABLE_RELOAD_PLUGIN = "sys.disable.reload";

        public static final String GOME_STATUS = "persist.sys.gome.status";

        public static final String AIRPLAY_ACCEPT_STOP = "sys.landerel.airplay.stop";

        public static final String AIRPLAY_ACCEPT_STOP_EARPHONE = "sys.landerel.airplay.stop.ep";

        public static final String LANDEREL_OPERATION_MODE = "persist.sys.landerel.opermode";

        public static final String HARDWARE_VERSION = "ubootenv.var.hwid";

        public static final String SMART_CONFIG_START = "sys.wifi.smartconfig.started";

        public static final String DEVICE_REGISTERED = "ubootenv.var.device.registered";

        public static final String DONGLE_SERVICE_STATE = "sys.dongle.service.state";

        public static final String SOUND_EFFECT_ID = "persist.sys.soundeffect.id";

        public static final String SHARP_CTS = "ro.cts.enable";

        public static final String VIDEO_ENABLE_CACHE = "media.cache.enable";

        public static final String VIDEO_VPKT_COUNT = "media.cache.vpkt_count";

        public static final String VIDEO_SOFT_DEMU = "media.ts.softdemux";

        public static final String VIDEO_DELAY = "sys.player.video_delay_ms";

        public static final String OTA_STATUS = "ota.status";

        public static final String WIFI_PING_HOST = "persist.sys.ping.remote";

        public static final String WIFI_PING_RETRY_COUNT = "persist.sys.ping.resetcount";

        public static final String FLASH_LIFE = "sys.flash.life";

        public static final String OVERHEAT_TEMP = "persist.sys.overheat.temp";

        public static final String RK4G_ACTIVE_STATUS = "ubootenv.var.rk324g.status";

        public static final String EXEC_COMMAND = "sys.generic.command";

        public static final String FACTORY_RESET_LOCK = "sys.landerel.factoryreset";

        public static final String MAX_P2P_FLASH_CACHE = "persist.sys.p2p.flashcache";

        public static final String P2P_MANUAL_MODE = "persist.sys.p2p.manual";

        public static final String LANDEREL_FACTORY_MODE = "persist.sys.mode";

        public static final String QIMO_UUID = "persist.sys.qimo.uuid";

        public static final String FEEDBACK_STATUS = "sys.landerel.feedback.status";

        public static final String HDMI_OUTPUT = "sys.landerel.hdmi.output";
    }
}
