package com.telledex.utils;

/**
 * Strings from the app's resources and small text checks.
 */
public class StringUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The resource string, formatted with args when any are given.
     */
    public static String getString(int resId, Object... args) {
        if (args == null || args.length == 0) {
            return ContextUtil.getContext().getString(resId);
        }
        return ContextUtil.getContext().getString(resId, args);
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Upper-case hex of every byte, two digits each, without separators: {0x4d, 0x0a} gives
     * "4D0A".
     */
    public static String printHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            sb.append(HEX[(v >> 4) & 0x0f]).append(HEX[v & 0x0f]);
        }
        return sb.toString();
    }
}
