/*
 * Turns a device header into a full src string. A header found in the active whitelist gets one of
 * two fixed tails appended; any other header gets a default chosen by the locale's country. The
 * active whitelist is the server list filled by setWhiteList when that list is non-empty,
 * otherwise the built-in mAllowedDevice list. Both lists are public mutable statics shared by
 * every caller.
 */
package com.telledex.simpleplayer.util;

import com.google.gson.Gson;
import com.telledex.simpleplayer.core.util.PLog;

import java.util.ArrayList;
import java.util.Locale;

public class SRCWhiteList {

    private static final String TAG = "SRCWhiteList";

    public static final String SRC_MAINLAND_TAIL = "-06022001030000000000-04";
    public static final String SRC_TAIWAN_TAIL = "-06022001030010000000-04";
    public static final String DEFAULT_SRC = "02022001010000000000" + SRC_MAINLAND_TAIL;
    public static final String DEFAULT_TW_SRC = "02022001010010000000" + SRC_TAIWAN_TAIL;

    /**
     * Filled only by setWhiteList. Nothing clears it, so entries accumulate across calls and
     * duplicates are kept.
     */
    public static ArrayList<String> mWhiteListDeviceServer = new ArrayList<>();
    public static ArrayList<String> mAllowedDevice = new ArrayList<String>() {
        {
            add("02022001010000000000");
            add("03022001010000000000");
            add("02032001010000000000");
            add("03032001010000000000");
            add("02022001020000000000");
            add("03022001020000000000");
            add("02032001020000000000");
            add("03032001020000000000");
            add("03033031010000000000");
            add("02033031010000000000");
            add("02023031010000000000");
            add("02042001010000000000");
            add("03042001010000000000");
            add("01012001010000000000");
            add("01012001020000000000");
            add("02023581030000000000");
            add("02033581030000000000");
            add("03033581030000000000");
            add("02023241030000000000");
            add("02033241030000000000");
            add("03033241030000000000");

            add("02022001010010000000");
            add("02032001010010000000");
            add("03032001010010000000");
            add("03022001010010000000");
            add("02022001020010000000");
            add("03022001020010000000");
            add("02032001020010000000");
            add("03032001020010000000");
            add("02042001010010000000");
            add("03042001010010000000");
            add("01012001010010000000");
            add("01012001020010000000");
        }
    };

    private static ArrayList<String> getWhiteList() {
        ArrayList<String> whiteList;
        if (mWhiteListDeviceServer.size() > 0) {
            PLog.d(TAG, "get cloud white list");
            whiteList = mWhiteListDeviceServer;
        } else {
            PLog.d(TAG, "get device white list");
            whiteList = mAllowedDevice;
        }
        return whiteList;
    }

    /**
     * Expects a JSON array of strings. Gson throws on malformed JSON, and a parse that yields null
     * leaves the list unchanged.
     */
    public static void setWhiteList(String whiteList) {
        if (whiteList == null || whiteList.isEmpty())
            return;
        String[] arrLst = new Gson().fromJson(whiteList, String[].class);

        if (arrLst != null) {
            PLog.d(TAG, "getWhiteList length=" + arrLst.length);
            for (int i = 0; i < arrLst.length; i++) {
                PLog.d(TAG, "i=" + arrLst[i]);
                mWhiteListDeviceServer.add(arrLst[i]);
            }
        }
    }

    private static boolean isAllowed(String srcHeader) {
        ArrayList<String> whiteList = getWhiteList();
        if (whiteList != null && whiteList.size() > 0) {
            return whiteList.contains(srcHeader);
        }else {
            PLog.d(TAG, "whiteList is empty");
        }
        return false;
    }

    public static String getSRCFullString(String srcHeader) {
        PLog.d(TAG, "header: " + srcHeader);
        // The country is only logged here; getDefaultSrc reads it again to choose the default.
        String country = java.util.Locale.getDefault().getCountry();
        PLog.d(TAG, "getDefaultSrc getCountry=" + country);
        boolean allowed = isAllowed(srcHeader);

        String srcString = getDefaultSrc();

        if (allowed) {
            try {
                // The characters at index 11 and 12 pick the tail. For 02022001010000000000 they
                // are "00", which gives SRC_MAINLAND_TAIL, while 02022001010010000000 has "01" and
                // gets SRC_TAIWAN_TAIL. A header shorter than 13 characters makes substring throw,
                // and the result falls back to the default.
                srcString = srcHeader.substring(11, 13).matches("00") ? srcHeader + SRC_MAINLAND_TAIL : srcHeader + SRC_TAIWAN_TAIL;
            } catch (Exception ex) {
                ex.printStackTrace();
                srcString = getDefaultSrc();
            }
        }

        return srcString;
    }

    public static String getDefaultSrc() {
        String country = java.util.Locale.getDefault().getCountry();
        PLog.d(TAG, "getDefaultSrc getCountry=" + country);
        // Only the default locale decides: country "TW" gives DEFAULT_TW_SRC, and any other
        // country gives DEFAULT_SRC.
        return "TW".equals(country) ? DEFAULT_TW_SRC : DEFAULT_SRC;
    }
}
