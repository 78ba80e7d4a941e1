/*
 * Builds a numeric id string from a vrsid and a stream code number, and passes through values that
 * already look converted.
 */
package com.telledex.utils;

public class IdUtils {

    /**
     * 新 method转id:(900000 + vrsid)*100 + streamCodeNo
     */
    public static String vrsId2QipuId(long vrsid, int streamCodeNo) {
        // Values at or above 90000000 come back unchanged, with no stream code added.
        if (vrsid >= 90000000L) { //如果交换商做了转换，说明转换过，直接返回这个id
            return String.valueOf(vrsid);
        }
        switch (streamCodeNo) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                // For example, vrsid 12 with code 3 gives (900000 + 12) * 100 + 3 = 90001203. Code
                // 4, and any code not listed, falls through to -1.
                return String.valueOf((900000L + vrsid) * 100 + streamCodeNo);
        }
        return "-1";
    }


    /**
     * 新 method转id:(900000 + vrsid)*100 + streamCodeNo
     */
    public static String vrsId2QipuId(String vrsidStr, int streamCodeNo) {
        long vrsid = -1L;
        try {
            vrsid = Long.parseLong(vrsidStr);
        } catch (Exception e) {
            // Any input that cannot be parsed, including null, yields -1.
            return "-1";
        }
        if (vrsid >= 90000000L) { //如果交换商做了转换，说明转换过，直接返回这个id
            // Returns the caller's own string, not the parsed value.
            return vrsidStr;
        } else {
            switch (streamCodeNo) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                    return String.valueOf((900000L + vrsid) * 100 + streamCodeNo);
            }
        }

        return "-1";
    }
}
