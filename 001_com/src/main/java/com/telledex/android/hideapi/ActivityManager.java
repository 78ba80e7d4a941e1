/*
 * Wraps an android.app.ActivityManager and calls its getCurrentUser method through reflection; the
 * method is looked up once when the class loads. If that lookup failed or the call throws,
 * getCurrentUser logs through ErrorLog and returns 0 instead of propagating the error.
 */
package com.telledex.android.hideapi;

import java.lang.reflect.Method;

public class ActivityManager {
    private Object mManager ;
    
    private final static String METHOD_NAME_GET_CURRENT_USER ="getCurrentUser";
	
	private static Method sMethodGetCurrentUser = null;
    static {
        try {
        	sMethodGetCurrentUser = android.app.ActivityManager.class.getMethod(METHOD_NAME_GET_CURRENT_USER);
        } catch (Exception e) {
            ErrorLog.loadMethodError("android.app.ActivityManager", "getCurrentUser", e);
        }
    }
    
    public ActivityManager(android.app.ActivityManager manager){
    	mManager = manager;
    }
    
    public int getCurrentUser() {
    	try{
    		// The result is cast to Integer and unboxed. A null method reference short-circuits to
    		// 0 without invoking anything.
    		return sMethodGetCurrentUser != null ? ((Integer)sMethodGetCurrentUser.invoke(mManager, (Object[]) null)).intValue() : 0;
        } catch (Exception e) {
            ErrorLog.invokeMethodError(android.app.ActivityManager.class, sMethodGetCurrentUser, e);
        }
    	return 0;
    }
}
