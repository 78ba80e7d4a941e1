/*
 * Looks up android.os.ServiceManager and its getService(String) method once, by reflection, in the
 * static initializer, and getService calls that method for callers. If the class or method can't
 * be found, getService returns null without trying. An invocation error is logged and also gives
 * null, so callers must check for null.
 */
package com.telledex.tvguopal;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class ServiceManager {
    private static final String TAG = "ServiceManager";
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";
    private static final String METHOD_NAME_GET_SERVICE = "getService";

    private static Class<?> sClassServiceManager = null;
    private static Method sMethodGetService = null;

    static {
        try {
            sClassServiceManager = Class.forName(CLASS_NAME_SERVICE_MANAGER);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        if (sClassServiceManager != null) {
            try {
                sMethodGetService = sClassServiceManager.getMethod(METHOD_NAME_GET_SERVICE, String.class);
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
        }
    }

    private ServiceManager() {
    }

    public static IBinder getService(String name) {
        try {
            if (sMethodGetService != null) {
                Object objBinder = sMethodGetService.invoke(null, name);
                // A result that is not an IBinder throws ClassCastException here, which the catch
                // below logs before null is returned.
                return ((IBinder) objBinder);
            }
        } catch (Exception e) {
            Log.i(TAG, String.valueOf(e.getMessage()), e);
        }
        return null;
    }
}
