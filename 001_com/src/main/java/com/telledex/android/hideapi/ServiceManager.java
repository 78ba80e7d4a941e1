/*
 * Exposes the platform's service lookup as a static getService by loading the class by name and
 * its single-String getService method in a static initializer. A failure at either step is logged
 * and leaves the method reference null, so getService then returns null. A call that throws is
 * logged and also yields null.
 */
package com.telledex.android.hideapi;

import android.os.IBinder;

import java.lang.reflect.Method;

public class ServiceManager {
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";

    private static final String METHOD_NAME_GET_SERVICE = "getService";

    /**
     * This is declared above the static block, so its null initializer runs first. If it were
     * placed below the block, it would overwrite the loaded class.
     */
    private static Class<?> sClassServiceManager = null;

    private static Method sMethodGetService = null;

    static {
        try {
        	sClassServiceManager = Class.forName(CLASS_NAME_SERVICE_MANAGER);
        } catch (Throwable e) {
            ErrorLog.loadClassError(CLASS_NAME_SERVICE_MANAGER, e);
        }
        if (sClassServiceManager != null) {
            try {
                sMethodGetService = sClassServiceManager.getMethod(METHOD_NAME_GET_SERVICE, String.class);;
            } catch (Exception e) {
                ErrorLog.loadMethodError(CLASS_NAME_SERVICE_MANAGER, METHOD_NAME_GET_SERVICE, e);
            }
        }
    }

    public static IBinder getService(String name) {
        try {
            return sMethodGetService != null ? (IBinder) sMethodGetService.invoke(null, name) : null;
        } catch (Exception e) {
            ErrorLog.invokeMethodError(sClassServiceManager, sMethodGetService, e);
        }
        return null;
    }
}
