/*
 * Writes warning-level log lines under one shared tag for the reflection wrappers in this package.
 * It covers a class, method or field lookup that fails at load time and a reflective call that
 * fails later. Each message appends the throwable's string form rather than its stack trace.
 */
package com.telledex.android.hideapi;

import android.util.Log;

import java.lang.reflect.Method;

class ErrorLog {
    public static final String TAG = "AndroidHideApiError";

    public static void loadClassError(String clsName, Throwable e) {
        Log.w(TAG, "load class " + clsName + " failed, error msg: " + e);
    }

    public static void loadMethodError(String clsName, String methodName, Throwable e) {
        Log.w(TAG, "load method " + clsName + "." + methodName + " failed, error msg: " + e);
    }

    public static void loadFieldError(String clsName, String fieldName, Throwable e) {
        Log.w(TAG, "load field " + clsName + "." + fieldName + " failed, error msg: " + e);
    }

    public static void invokeMethodError(Class<?> clazz, Method method, Throwable e) {
        // A null class or method becomes an empty string, so building the message cannot itself
        // throw.
        String clsName = clazz != null ? clazz.getCanonicalName() : "";
        String methodName = method != null ? method.toString() : "";
        Log.w(TAG, "invoke method " + clsName + " " + methodName + " failed, error msg: " + e);
    }
}
