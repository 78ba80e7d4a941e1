/*
 * Wraps the platform android.net.wifi.WifiManager and reaches vendor methods on it through
 * reflection: operation-mode switching, LTE signal, carrier and mode, soft AP settings, SMS
 * sending, captive portal setup, and 4G disconnect and reconnect. The static block looks up each
 * Method once when the class loads; a failed lookup is logged and leaves that field null. The
 * instance methods invoke a cached Method on the wrapped manager, catch and log any exception, and
 * return a fixed fallback such as false, -1 or 0. getP2pGoParams combines two reflective reads
 * with system properties.
 */
package com.telledex.android.hideapi;

import android.app.ActivityManager;

import com.telledex.utils.StringUtils;

import java.lang.reflect.Method;

public class WifiManager {
	public final static int OPERATION_PARENT_MODE = 1;
	public final static int OPERATION_SUB_MODE = 2;
	public final static int LANDEREL_INIT_MODE = 0;
	public final static int LANDEREL_WIFI_MODE = 1;
	public final static int LANDEREL_LTE_MODE = 2;
	public final static int LANDEREL_WFD_MODE = 3;
	public final static int LANDEREL_EXIT_WFD_MODE = 6;

	public final static int WIFI_COMPATIBLE_MODE = 1;
	public final static int WIFI_STANDARD_MODE = 2;
	public final static int WIFI_CONNECTED_MODE = 3;
	public final static int NO_SUB_MODE = -1;

	public final static int WIFI_SMART_CONFIG_IDLE_PARA = 1;

	public final static int ANDLINK_UNBIND_IN_WIFI = 0x04;	// 路由在 WIFI 下解绑
	public final static int ANDLINK_UNBIND_IN_LTE = 0x05;	// 路由在 4G 下解绑

	/**
	 * Receiver for every reflective invoke below; set only by the constructor.
	 */
	private Object mManager;
	/**
	 * Shared by all instances and resolved once in the static block; a null field means the lookup
	 * failed.
	 */
	private static Method sMethodSwitchModeForWFD;
	private static Method sMethodOperationMode;
	private static Method sMethodSetSoftapParams;
	private static Method sMethodGetSoftapSsid;
	private static Method sMethodGetSoftapPasswd;
	private static Method sMethodGetSoftapHidden;

	private static Method sMethodSignalLevel;
	private static Method sMethodGetCarrier;
	private static Method sMethodGetMode;

	private static Method sMethodSendSMS;
	private static Method sMethodGetLanderelOperMode;

	/**
	 * This constant and the next hold the same method name, so the static block tells the two
	 * lookups apart only by parameter list: two ints for the operation-mode switch and three ints
	 * for the WFD switch.
	 */
	private final static String METHOD_NAME_SWITCH_OPERATE_MODE = "switchLanderelOperationMode";
	private final static String METHOD_NAME_SWITCH_MODE_FOR_WFD = "switchLanderelOperationMode";
	private final static String METHOD_NAME_GET_LANDEREL_OPER_MODE = "getLanderelOperationMode";
	private final static String METHOD_NAME_SET_SOFTAP_PARAMS = "setSoftapParams";
	private final static String METHOD_NAME_GET_SOFTAP_SSID = "getSoftapSsid";
	private final static String METHOD_NAME_GET_SOFTAP_PASSWD = "getSoftapPsk";
	private final static String METHOD_NAME_GET_SOFTAP_HIDDEN = " isSoftapHidden";
	private final static String METHOD_NAME_GET_SIGNAL_LEVEL = "getLteSignalLevel";
	private final static String METHOD_NAME_GET_LTE_CARRIER = "getLteCarrier";
	private final static String METHOD_NAME_GET_LTE_MODE = "getLteMode";
	private final static String METHOD_NAME_SEND_SMS = "sendSms";
	private final static String METHOD_NAME_SETUP_CAPTIVE_PORTAL = "setupCaptivePortal";
	private final static String METHOD_NAME_DISCONNECT_4G = "disconnect4G";
	private final static String METHOD_NAME_RECONNECT_4G = "reconnect4G";

	static {
		try {
			// getMethod finds only public methods, inherited ones included, and throws
			// NoSuchMethodException when no overload matches the name and parameter types exactly.
			sMethodSwitchModeForWFD = android.net.wifi.WifiManager.class.getMethod(
					METHOD_NAME_SWITCH_MODE_FOR_WFD, new Class[] { int.class,
							int.class, int.class });
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.wifiManager",
					METHOD_NAME_SWITCH_OPERATE_MODE, e);
		}

		try {
			sMethodOperationMode = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_SWITCH_OPERATE_MODE, new Class[] {
							int.class, int.class });
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_SWITCH_OPERATE_MODE, e);
		}

		// The parameter order (ssid, key, security type string, hidden flag) must match the invoke
		// in setP2pGoParams.
		try {
			sMethodSetSoftapParams = android.net.wifi.WifiManager.class.getMethod(
					METHOD_NAME_SET_SOFTAP_PARAMS, new Class[] {
							String.class, String.class, String.class,
							boolean.class });
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_SET_SOFTAP_PARAMS, e);
		}
		try {
			sMethodGetSoftapSsid = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_GET_SOFTAP_SSID);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_GET_SOFTAP_SSID, e);
		}

		try {
			sMethodGetSoftapPasswd = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_GET_SOFTAP_PASSWD);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_GET_SOFTAP_PASSWD, e);
		}

		try {
			sMethodGetSoftapHidden = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_GET_SOFTAP_HIDDEN);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_GET_SOFTAP_HIDDEN, e);
		}

		// The three LTE getters take no arguments.
		try {
			sMethodSignalLevel = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_GET_SIGNAL_LEVEL);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_GET_SIGNAL_LEVEL, e);
		}

		try {
			sMethodGetCarrier = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_GET_LTE_CARRIER);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_GET_LTE_CARRIER, e);
		}

		try {
			sMethodGetMode = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_GET_LTE_MODE);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_GET_LTE_MODE, e);
		}

		try {
			sMethodSendSMS = android.net.wifi.WifiManager.class.getMethod(
					METHOD_NAME_SEND_SMS, new Class[] { String.class,
							String.class });
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_SEND_SMS, e);
		}

		// Resolved with a single int parameter, which is the type passed by
		// getLanderelOperationMode.
		try {
			sMethodGetLanderelOperMode = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_GET_LANDEREL_OPER_MODE, new Class[] { int.class });
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_GET_LANDEREL_OPER_MODE, e);
		}

		// These three fields are declared near the end of the class, and Java allows a simple
		// assignment to a static field inside a static initializer before its declaration.
		try {
			sMethodSetupCapticePortal = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_SETUP_CAPTIVE_PORTAL);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_SETUP_CAPTIVE_PORTAL, e);
		}

		try {
			sMethodDisconnect4G = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_DISCONNECT_4G);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_DISCONNECT_4G, e);
		}

		try {
			sMethodReconnect4G = android.net.wifi.WifiManager.class
					.getMethod(METHOD_NAME_RECONNECT_4G);
		} catch (Exception e) {
			ErrorLog.loadMethodError("android.net.wifi.WifiManager",
					METHOD_NAME_RECONNECT_4G, e);
		}
	}

	/**
	 * The manager is stored as given; a null one makes each invoke throw, and the wrappers catch
	 * that and return their fallback.
	 */
	public WifiManager(android.net.wifi.WifiManager manager) {
		mManager = manager;
	}

	public boolean switchLanderelOperationMode(int parent, int sub) {
		try {
			if(sMethodOperationMode != null) {
				// The result is unboxed inside the try, so a null result also ends in false, just
				// like a missing method or a failing call.
				return (Boolean)sMethodOperationMode.invoke(mManager, parent, sub);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodOperationMode , e);
		}
		return false;
	}
	
	/**
	 * Returns -1 whenever the call cannot be made or throws, so callers should treat -1 as
	 * unknown.
	 */
	public int getLanderelOperationMode(int type) {
		try {
			if(sMethodOperationMode != null) {
				return (Integer)sMethodGetLanderelOperMode.invoke(mManager, type);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodOperationMode , e);
		}
		return -1;
	}

	public int getLteSignalLevel() {
		try {
			if(sMethodSignalLevel != null) {
				// Method.invoke accepts a null argument array for a no-argument method. Returning
				// 0 on failure makes a failure look the same as a real level of 0.
				return (Integer)sMethodSignalLevel.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodOperationMode , e);
		}
		return 0;
	}

	public int getLteCarrier() {
		try {
			if(sMethodGetCarrier != null) {
				return (Integer)sMethodGetCarrier.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodOperationMode , e);
		}
		return 0;
	}

	public int getLteMode() {
		try {
			if(sMethodGetMode != null) {
				return (Integer)sMethodGetMode.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodOperationMode , e);
		}
		return 0;
	}

	public void setP2pGoParams(String ssid, String networkKey, boolean hidden) {
		// The security type comes from the key: a key that is non-empty and at least 8 characters
		// gives wpa, and anything else gives open. For example, a 7-character key gives open, but
		// the key is still passed along unchanged.
		String type = (!StringUtils.isEmpty(networkKey) && networkKey.length() >= 8) ? "wpa" : "open";

		try {
			if(sMethodSetSoftapParams != null) {
				// The remote method's return value is ignored, so callers get no signal of success
				// or failure.
				sMethodSetSoftapParams.invoke(mManager, ssid, networkKey, type, hidden);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodOperationMode , e);
		}
	}

	public String[] getP2pGoParams() {
		// Each slot starts empty, so a missing getter leaves an empty string in the result.
		String ssid = "";
		try {
			if(sMethodGetSoftapSsid != null) {
				ssid = (String)sMethodGetSoftapSsid.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodGetSoftapSsid , e);
		}
		
		String passwd = "";
		try {
			if(sMethodGetSoftapPasswd != null) {
				passwd = (String)sMethodGetSoftapPasswd.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodGetSoftapPasswd , e);
		}
		
		// The password is reported only when the security property equals wpa, with wpa given as
		// the default; any other value blanks it, even if the getter returned one.
		String type = SystemProperties.get("persist.sys.softap.security", "wpa");
		if(!"wpa".equals(type)) {
			passwd = "";
		}
		
		// The hidden flag comes from a system property, not from a reflective call, and fills the
		// third slot as "1" or "0".
		boolean hidden = SystemProperties.getBoolean("persist.sys.softap.hidden", false);
		return new String[] {ssid, passwd, hidden ? "1" : "0"};
	}

	public int sendSMS(String number, String text) {
		try {
			if(sMethodSendSMS != null) {
				// Returns the integer result of the remote sendSms, or -1 when the method is
				// unavailable or throws.
				return (Integer)sMethodSendSMS.invoke(mManager, number, text);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodOperationMode , e);
		}
		return -1;
	}

	/**
	 * These fields have no initializers, so the values assigned by the static block stand. Adding
	 * = null here would wipe them, because static initializers run in textual order.
	 */
	private static Method sMethodSetupCapticePortal;
	private static Method sMethodDisconnect4G;
	private static Method sMethodReconnect4G;

	public void setupCaptivePortal() {
		try {
			if(sMethodSetupCapticePortal != null) {
				// Any return value is discarded, and failures are only logged.
				sMethodSetupCapticePortal.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodSetupCapticePortal , e);
		}
	}

	public boolean disconnect4G() {
		try {
			if(sMethodDisconnect4G != null) {
				// A false result covers a missing method, a thrown exception and a false reply
				// alike.
				return (Boolean)sMethodDisconnect4G.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodDisconnect4G , e);
		}
		return false;
	}

	public boolean reconnect4G() {
		try {
			if(sMethodReconnect4G != null) {
				return (Boolean)sMethodReconnect4G.invoke(mManager, (Object[])null);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodReconnect4G , e);
		}
		return false;
	}

	//切换wfd
	public boolean switchModeForWfd(int operationMode, int subMode, int failureToMode) {
		try {
			if(sMethodSwitchModeForWFD != null) {
				// Passes the three ints in order to the three-int overload of
				// switchLanderelOperationMode resolved in the static block.
				return (Boolean)sMethodSwitchModeForWFD.invoke(mManager, operationMode, subMode, failureToMode);
			}
		} catch(Exception e) {
			ErrorLog.invokeMethodError(ActivityManager.class, sMethodSwitchModeForWFD , e);
		}
		return false;
	}
}
