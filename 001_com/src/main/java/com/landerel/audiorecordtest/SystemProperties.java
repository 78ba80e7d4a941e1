/*
 * Calls the hidden android.os.SystemProperties through reflection, so its get, getInt, getLong,
 * getBoolean and set can be used without linking against it. The static block looks up the class
 * and each Method once. Every wrapper then invokes its cached Method statically, and falls back
 * when the lookup failed or the call throws. Failures are only logged at info level and never
 * rethrown, so a caller cannot tell a missing property from a reflection failure.
 */
package com.landerel.audiorecordtest;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProperties {
	private static final String TAG = "SystemProperties"; // Log标识符
	private static final String CLASS_NAME_SYSTEM_PROPERTIES = "android.os.SystemProperties";
	private static final String METHOD_NAME_GET = "get";
	private static final String METHOD_NAME_GET_INT = "getInt";
	private static final String METHOD_NAME_GET_LONG = "getLong";
	private static final String METHOD_NAME_GET_BOOLEAN = "getBoolean";
	private static final String METHOD_NAME_SET = "set";

	private static Class<?> sClassSystemProperties = null;
	private static Method sMethodGet1 = null;
	private static Method sMethodGet2 = null;
	private static Method sMethodGetInt = null;
	private static Method sMethodGetLong = null;
	private static Method sMethodGetBoolean = null;
	private static Method sMethodSet = null;

	static {
		// 使用类的class加载器来加载类
		try {
			// Catching Throwable covers linkage errors as well, so a load failure leaves the class
			// null instead of breaking this class's initialisation.
			sClassSystemProperties = Class.forName(CLASS_NAME_SYSTEM_PROPERTIES);
		} catch (Throwable th) {
			Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + th);
		}
		// Each lookup has its own try block, so a missing overload leaves only its own Method null
		// and the others stay usable.
		if (null != sClassSystemProperties) {
			try {
				// 获取指定名称和参数类型的公共方法
				sMethodGet1 = sClassSystemProperties.getMethod(METHOD_NAME_GET, new Class[] { String.class });
			} catch (Exception e) {
				Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET + e);
			}

			try {
				sMethodGet2 = sClassSystemProperties.getMethod(METHOD_NAME_GET, new Class[] { String.class, String.class });
			} catch (Exception e) {
				Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET + e);
			}

			try {
				sMethodGetInt = sClassSystemProperties.getMethod(METHOD_NAME_GET_INT, new Class[] { String.class, int.class });
			} catch (Exception e) {
				Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET_INT + e);
			}

			try {
				sMethodGetLong = sClassSystemProperties.getMethod(METHOD_NAME_GET_LONG, new Class[] { String.class, long.class });
			} catch (Exception e) {
				Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET_LONG + e);
			}

			try {
				sMethodGetBoolean = sClassSystemProperties.getMethod(METHOD_NAME_GET_BOOLEAN, new Class[] { String.class,
						boolean.class });
			} catch (Exception e) {
				Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_GET_BOOLEAN + e);
			}

			try {
				sMethodSet = sClassSystemProperties.getMethod(METHOD_NAME_SET, new Class[] { String.class, String.class });
			} catch (Exception e) {
				Log.i(TAG, CLASS_NAME_SYSTEM_PROPERTIES + METHOD_NAME_SET + e);
			}
		}
	}

	public static String get(String key) {
		// The empty string is returned both when the lookup failed and when the invocation throws.
		String ret = "";
		try {
			if (null != sMethodGet1) {
				// 使用指定的参数调用此 Method 对象表示的底层方法
				ret = (String) sMethodGet1.invoke(null, new Object[] { key });
			}
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
		return ret;
	}

	public static String get(String key, String def) {
		// Starting from def means def comes back unchanged whenever reflection is unavailable or
		// fails.
		String ret = def;
		try {
			if (null != sMethodGet2) {
				ret = (String) sMethodGet2.invoke(null, new Object[] { key, def });
			}
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
		return ret;
	}

	public static int getInt(String key, int def) {
		int ret = def;
		try {
			if (null != sMethodGetInt) {
				// The cast unboxes the reflective result. For example, if getInt could not be
				// found, getInt("x", 5) skips the call and returns 5.
				ret = (Integer) sMethodGetInt.invoke(null, new Object[] { key, def });
			}
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
		return ret;
	}

	public static long getLong(String key, long def) {
		long ret = def;
		try {
			if (null != sMethodGetLong) {
				ret = (Long) sMethodGetLong.invoke(null, new Object[] { key, def });
			}
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
		return ret;
	}

	public static boolean getBoolean(String key, boolean def) {
		boolean ret = def;
		try {
			if (null != sMethodGetBoolean) {
				// def is both passed to the platform call and kept as the fallback.
				ret = (Boolean) sMethodGetBoolean.invoke(null, new Object[] { key, def });
			}
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
		return ret;
	}

	public static void set(String key, String val) {
		try {
			if (null != sMethodSet) {
				// With no Method, or a call that throws, the value is not written and the caller
				// is not told.
				sMethodSet.invoke(null, new Object[] { key, val });
			}
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
	}
}
