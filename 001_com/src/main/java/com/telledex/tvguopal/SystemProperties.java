/*
 * Wraps the hidden android.os.SystemProperties class through reflection. Each overload of get,
 * getInt, getLong, getBoolean and set is resolved once, in its own try, so a missing one disables
 * only that accessor. Every getter starts from a fallback, the empty string or the caller's
 * default, and keeps it unless the method was resolved and the call succeeded. Failures are logged
 * and never thrown, so callers can't tell a real value from the fallback.
 */
package com.telledex.tvguopal;

import android.util.Log;

import java.lang.reflect.Method;

class SystemProperties {

    private static final String TAG = "SystemProperties";
    private static final String CLASS_NAME_SYSTEM_PROPERTIES = "android.os.SystemProperties";
    private static final String METHOD_NAME_GET = "get";
    private static final String METHOD_NAME_GET_INT = "getInt";
    private static final String METHOD_NAME_GET_LONG = "getLong";
    private static final String METHOD_NAME_GET_BOOLEAN = "getBoolean";
    private static final String METHOD_NAME_SET = "set";

    private static Class<?> sClassSystemProperties = null;
    /**
     * sMethodGet1 holds get(String) and sMethodGet2 holds get(String, String); they differ only in
     * arity.
     */
    private static Method sMethodGet1 = null;
    private static Method sMethodGet2 = null;
    private static Method sMethodGetInt = null;
    private static Method sMethodGetLong = null;
    private static Method sMethodGetBoolean = null;
    private static Method sMethodSet = null;

    static {
        try {
            sClassSystemProperties = Class.forName(CLASS_NAME_SYSTEM_PROPERTIES);
        } catch (Exception e) {
            Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + e);
        }
        // Each getMethod lookup has its own try, so one missing overload doesn't stop the rest
        // from being resolved.
        if (sClassSystemProperties != null) {
            try {
                sMethodGet1 = sClassSystemProperties.getMethod(METHOD_NAME_GET, String.class);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET + e);
            }
            try {
                sMethodGet2 = sClassSystemProperties.getMethod(METHOD_NAME_GET, String.class,
                        String.class);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET + e);
            }
            try {
                sMethodGetInt = sClassSystemProperties.getMethod(METHOD_NAME_GET_INT, String.class,
                        int.class);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET_INT + e);
            }
            try {
                sMethodGetLong = sClassSystemProperties.getMethod(METHOD_NAME_GET_LONG, String.class,
                        long.class);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET_LONG + e);
            }
            try {
                sMethodGetBoolean = sClassSystemProperties.getMethod(METHOD_NAME_GET_BOOLEAN, String.class,
                        boolean.class);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET_BOOLEAN + e);
            }
            try {
                sMethodSet = sClassSystemProperties.getMethod(METHOD_NAME_SET, String.class,
                        String.class);
            } catch (Exception e) {
                Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_SET + e);
            }
        }
    }

    private SystemProperties() {
    }

    public static String get(String key) {
        // An empty string is returned when get(String) was not resolved or the call failed.
        String value = "";
        try {
            if (sMethodGet1 != null) {
                value = (String) sMethodGet1.invoke(null, key);
            }
        } catch (Exception e) {
            // Concatenating with "" turns a null exception message into the text "null" before
            // logging.
            Log.i(TAG, "" + e.getMessage());
        }
        return value;
    }

    public static String get(String key, String def) {
        // The default is returned as is when the two-argument get was not resolved or the call
        // throws.
        String value = def;
        try {
            if (sMethodGet2 != null) {
                value = (String) sMethodGet2.invoke(null, key, def);
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getMessage());
        }
        return value;
    }

    public static int getInt(String key, int def) {
        int value = def;
        try {
            if (sMethodGetInt != null) {
                // def is autoboxed for invoke and the result is unboxed. A null or wrong-typed
                // result throws inside the try, so def is returned instead.
                value = ((Integer) sMethodGetInt.invoke(null, key, def)).intValue();
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getMessage());
        }
        return value;
    }

    public static long getLong(String key, long def) {
        long value = def;
        try {
            if (sMethodGetLong != null) {
                // As with getInt, any failure to unbox the Long result falls back to def.
                value = ((Long) sMethodGetLong.invoke(null, key, def)).longValue();
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getMessage());
        }
        return value;
    }

    public static boolean getBoolean(String key, boolean def) {
        boolean value = def;
        try {
            if (sMethodGetBoolean != null) {
                // A non-Boolean or null result throws inside the try and leaves def as the answer.
                value = ((Boolean) sMethodGetBoolean.invoke(null, key, def)).booleanValue();
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getMessage());
        }
        return value;
    }

    /**
     * set() returns nothing, and failures are only logged, so the caller can't learn whether the
     * property was written.
     */
    public static void set(String key, String val) {
        try {
            if (sMethodSet != null) {
                sMethodSet.invoke(null, key, val);
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getMessage());
        }
    }
}
