package com.telledex.utils;

import java.util.Locale;

/**
 * Byte counts as short text for speed displays.
 */
public class SpeedUtil {

    /**
     * 512 gives "512B", 2048 gives "2.0K", 3 * 1024 * 1024 gives "3.0M"; one decimal from K up.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.1fK", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", size / (1024f * 1024));
        }
        return String.format(Locale.US, "%.1fG", size / (1024f * 1024 * 1024));
    }
}
