package com.telledex.utils;

import android.app.Notification;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Calls whose form changed between Android versions.
 */
public class CompatUtils {

    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        view.setBackground(drawable);
    }

    public static Notification getNotification(Notification.Builder builder) {
        return builder.build();
    }
}
