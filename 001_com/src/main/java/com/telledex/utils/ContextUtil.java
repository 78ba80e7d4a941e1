package com.telledex.utils;

import android.content.Context;

/**
 * Holds the application context that the Application start sets, for code that has no context of
 * its own.
 */
public class ContextUtil {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        // The application context is kept, so an activity passed here is not leaked. An
        // Application whose base context isn't attached yet is kept as it is.
        Context app = null;
        try {
            app = context != null ? context.getApplicationContext() : null;
        } catch (RuntimeException e) {
            app = null;
        }
        sContext = app != null ? app : context;
    }
}
