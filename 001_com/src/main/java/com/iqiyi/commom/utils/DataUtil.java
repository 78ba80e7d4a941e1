package com.iqiyi.commom.utils;

public class DataUtil {

    public static String getNotNullString(String value) {
        return value == null ? "" : value;
    }

    /**
     * The 8 bits of value, lowest first: element i is 1 when bit i is set. For example, 0x21
     * gives {1, 0, 0, 0, 0, 1, 0, 0}.
     */
    public static byte[] getBitArrayLittleEndian(byte value) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; ++i) {
            bits[i] = (byte) ((value >> i) & 1);
        }
        return bits;
    }
}
