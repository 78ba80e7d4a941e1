/*
 * Formats byte arrays as lowercase two-digit hex for logging, either as one unbroken string or as
 * a capped, line-wrapped dump; a null array gives "null".
 */
package org.a.a.routing;

public final class HexUtil {
    public HexUtil() {
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if(b == null) {
            sb.append("null");
        } else {
            for(int i = 0; i < b.length; ++i) {
                byte value = b[i];
                // Masking with 255 turns signed bytes into 0 to 255, so -1 prints as ff rather
                // than a sign-extended value.
                sb.append(String.format("%02x", new Object[]{Integer.valueOf(value & 255)}));
            }
        }

        return sb.toString();
    }

    public static String toHexString(byte[] b, int length) {
        String s;
        if(b == null) {
            s = "null";
        } else {
            if(length > b.length) {
                length = b.length;
            }

            StringBuilder sb = new StringBuilder();
            // Dumps longer than 16 bytes start on a new line. Each 32nd byte ends a line and every
            // other byte is followed by a space. E.g. length 40 of a 100-byte array gives bytes
            // 0-31 on one line, 32-39 on the next, then " .. 100 bytes".
            if(16 < length) {
                sb.append(System.getProperty("line.separator"));
            }

            for(int i = 0; i < length; ++i) {
                sb.append(String.format("%02x", new Object[]{Integer.valueOf(b[i] & 255)}));
                if(31 == (i & 31)) {
                    sb.append(System.getProperty("line.separator"));
                } else {
                    sb.append(' ');
                }
            }

            if(length < b.length) {
                sb.append(" .. ").append(b.length).append(" bytes");
            }

            s = sb.toString();
        }

        return s;
    }
}
