package com.telledex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One fixed time format for log lines: "MM-dd HH:mm:ss.SSS".
 */
public class FixedDateFormat {
    private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        }
    };

    public static String format(long utcMillis) {
        return FORMAT.get().format(new Date(utcMillis));
    }
}
