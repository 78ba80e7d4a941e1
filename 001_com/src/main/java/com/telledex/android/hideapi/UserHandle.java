/*
 * Gives access to four android.os.UserHandle constants and to its myUserId method through
 * reflection. The constants are read from same-named public static fields when the class
 * initializes, and each is null if its field is missing. myUserId looks up its method in a static
 * block and returns 0 when the lookup or the call fails, logging through ErrorLog.
 */
package com.telledex.android.hideapi;

import android.annotation.TargetApi;

import java.lang.reflect.Method;

@TargetApi(17)
public class UserHandle {
    private static final String METHOD_NAME_MY_USER_ID = "myUserId";

    /**
     * This null initializer precedes the static block, so the block's assignment is the value that
     * remains.
     */
    private static Method sMethodMyUserId = null;

    /**
     * Static initializers run in textual order, so these four field reads happen before the static
     * block below. getOriginValue does not use sMethodMyUserId, so that order does not affect
     * them.
     */
    public static final android.os.UserHandle ALL = getOriginValue("ALL");
    public static final android.os.UserHandle CURRENT = getOriginValue("CURRENT");
    public static final android.os.UserHandle CURRENT_OR_SELF = getOriginValue("CURRENT_OR_SELF");
    public static final android.os.UserHandle OWNER = getOriginValue("OWNER");
    
    private static android.os.UserHandle getOriginValue(String name) {
        android.os.UserHandle val = null;
        try {
            val = (android.os.UserHandle) android.os.UserHandle.class.getField(name).get(null);
        } catch (Exception e) {
            ErrorLog.loadFieldError("android.os.UserHandle", name, e);
        }
        return val;
    }

    static {
        try {
            sMethodMyUserId = android.os.UserHandle.class.getMethod(METHOD_NAME_MY_USER_ID);
        } catch (Exception e) {
            ErrorLog.loadMethodError("android.os.UserHandle", METHOD_NAME_MY_USER_ID, e);
        }
    }

    public static int myUserId() {
        try {
            return sMethodMyUserId != null ? ((Integer)sMethodMyUserId.invoke(null, (Object[]) null)).intValue() : 0;
        } catch (Exception e) {
            ErrorLog.invokeMethodError(android.os.UserHandle.class, sMethodMyUserId, e);
        }
        return 0;
    }
}
