/*
 * Picks one platform-specific Landerel implementation from system properties and forwards device
 * queries, LED, display and CEC requests to it. The first getInstance call builds the single
 * instance, and the choice is then fixed, since landerel is assigned only in the constructor. Each
 * method first checks whether an implementation was chosen and otherwise returns a fixed fallback:
 * "error", the empty string, 0, -1, "99", "9999", true or null, depending on the call. Calls that
 * exist only on some implementations (HDMI switching on Landerel5, modem data on Landerel4g) are
 * gated by instanceof checks and casts, so other types get the fallback.
 */
package com.telledex.tvguopal;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class LanderelPal {
    private static final String TAG = "LanderelPal";
    /**
     * Used only by getHardwareType, so that call alone can show a missing implementation as
     * "error" instead of an empty string.
     */
    private static final String STR_ERROR = "error";
    private static final String STR_EMPTY = "";

    /**
     * Its runtime type decides which of the subclass-only calls below do anything.
     */
    private Landerel landerel;

    /**
     * Picks the implementation once from system properties. If no branch matches, landerel stays null
     * and every accessor below returns its fallback value.
     */
    private LanderelPal() {
        // Choose the platform implementation from the product and board properties
        String proName = SystemProperties.get("ro.product.name", "rk322x");
        // A device without ro.product.name defaults to rk322x and takes this branch.
        if (proName.equals("rk322x")) {
            // With these defaults, a board lacking the properties gets LanderelVs. An rk322x hw value
            // other than 4G or 4K leaves landerel null.
            String hw = SystemProperties.get("ro.rkboard.hw", "4K");
            String devBoardVer = SystemProperties.get("ro.device.board_ver", "0");
            String dtag = SystemProperties.get("sys.landerel.dtag", "");
            if (hw.equals("4G")) {
                landerel = new Landerel4g();
            } else if (hw.equals("4K") && devBoardVer.equals("0")) {
                landerel = new LanderelVs();
            } else if (hw.equals("4K") && devBoardVer.equals("6") && dtag.equals("aoc")){
                landerel = new LanderelAOC();
            } else if (hw.equals("4K")) {
                landerel = new Landerel4K();
            }
        } else if (proName.equals("rk324g")) {
            // The rk324g product gets Landerel4g whatever ro.rkboard.hw says.
            landerel = new Landerel4g();
        } else if (proName.equals("mt8685_512m")) {
            landerel = new Landerel3();
        } else if (proName.equals("full_bx8695p1_1_5g") ||
                   proName.equals("full_bx8691p1_512m_2156") ||
                   proName.equals("full_bx8691p1_512m")) {
            landerel = new Landerel5();
        }
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so the constructor runs once
     * and INSTANCE is published to all threads without explicit locking.
     */
    private static class LanderelPalHolder {
        private static final LanderelPal INSTANCE = new LanderelPal();
    }

    public static final LanderelPal getInstance() {
        return LanderelPalHolder.INSTANCE;
    }

    public void hdmiSwitch(String device) {
        Log.d(TAG, "hdmiSwitch to " + device);
        // Ignored on every implementation except Landerel5.
        if (landerel instanceof Landerel5) {
            ((Landerel5)landerel).hdmiSwitch(device);
        }
    }

    /**
     * Empty for every type other than Landerel5, including when no implementation was chosen.
     */
    public String hdmiInDetect() {
        return landerel instanceof Landerel5 ? ((Landerel5)landerel).hdmitInDetect() : STR_EMPTY;
    }

    public String getHardwareType() {
        return landerel != null ? landerel.getHardwareType() : STR_ERROR;
    }

    /**
     * Falls back to 0 when no implementation was chosen.
     */
    public int getHardwareVer() {
        return landerel != null ? landerel.getHardwareVer() : 0;
    }

    /**
     * The plain getters from here on call the shared base type and return the empty string when no
     * implementation was chosen.
     */
    public String getStoragePath() {
        return landerel != null ? landerel.getStoragePath() : STR_EMPTY;
    }

    public String getHdmiRes() {
        return landerel != null ? landerel.getHdmiRes() : STR_EMPTY;
    }

    public String getFlashWritten() {
        return landerel != null ? landerel.getFlashWritten() : STR_EMPTY;
    }

    public String getSN() {
        return landerel != null ? landerel.getSN() : STR_EMPTY;
    }

    public String getPCBA() {
        return landerel != null ? landerel.getPCBA() : STR_EMPTY;
    }

    public String getCountry() {
        return landerel != null ? landerel.getCountry() : STR_EMPTY;
    }

    public String getLanguage() {
        return landerel != null ? landerel.getLanguage() : STR_EMPTY;
    }

    public String getOtaUpdateUrl() {
        return landerel != null ? landerel.getOtaUpdateUrl() : STR_EMPTY;
    }

    public String getP2pUrl() {
        return landerel != null ? landerel.getP2pUrl() : STR_EMPTY;
    }

    public String getSwitchUrl() {
        return landerel != null ? landerel.getSwitchUrl() : STR_EMPTY;
    }

    public String getBgcUrl() {
        return landerel != null ? landerel.getBgcUrl() : STR_EMPTY;
    }

    public String getScreenFolder() {
        return landerel != null ? landerel.getScreenFolder() : STR_EMPTY;
    }

    public String getFlashLife() {
        return landerel != null ? landerel.getFlashLife() : STR_EMPTY;
    }

    public String getProBoard() {
        return landerel != null ? landerel.getProBoard() : STR_EMPTY;
    }

    public String getBdStatus() {
        return landerel != null ? landerel.getBdStatus() : STR_EMPTY;
    }

    public String getLanderelLib() {
        return landerel != null ? landerel.getLanderelLib() : STR_EMPTY;
    }

    public String getEdidStr() {
        return landerel != null ? landerel.getEdidStr() : STR_EMPTY;
    }

    public String getAudCap() {
        return landerel != null ? landerel.getAudCap() : STR_EMPTY;
    }

    public String getWifiMac() {
        return landerel != null ? landerel.getWifiMac() : STR_EMPTY;
    }

    public String getDongleName() {
        return landerel != null ? landerel.getDongleName() : STR_EMPTY;
    }

    public String getCode69() {
        return landerel != null ? landerel.getCode69() : STR_EMPTY;
    }

    public String getHdmiStatus() {
        return landerel != null ? landerel.getHdmiStatus() : STR_EMPTY;
    }

    public String getRomVersion() {
        return landerel != null ? landerel.getRomVersion() : STR_EMPTY;
    }

    public String getBasebandVersion() {
        // The baseband version exists only on Landerel4g, reached through a cast; every other type
        // gets the empty string.
        return landerel != null && landerel instanceof Landerel4g ? ((Landerel4g)landerel).getBasebandVersion() : STR_EMPTY;
    }

    /**
     * Returns 0 when no implementation was chosen.
     */
    public double getCPUTemp() {
        return landerel != null ? landerel.getCPUTemp() : 0;
    }

    public String getOtaPath() {
        return landerel != null ? landerel.getOtaPath() : STR_EMPTY;
    }

    public String getHdmiSwitch() {
        String hdmiSwitch = STR_EMPTY;
        // The log line below fires for any non-Landerel5 type, not only when landerel is null.
        if (landerel != null && landerel instanceof Landerel5) {
            hdmiSwitch = ((Landerel5)landerel).getHdmiSwitch();
        } else {
            Log.d(TAG, "landerel obj error");
        }
        return hdmiSwitch;
    }

    public String getModuleId() {
        // Only Landerel4g boards report a module id, although the call itself goes through the base
        // type.
        return landerel != null && landerel instanceof Landerel4g ? landerel.getModuleId() : STR_EMPTY;
    }

    public String get4GModuleOtaType() {
        // Unlike the empty fallback of its 4G siblings, this falls back to "99".
        return landerel != null && landerel instanceof Landerel4g ? ((Landerel4g)landerel).get4GModuleOtaType() : "99";
    }

    public String get4GPlatformType() {
        return landerel != null && landerel instanceof Landerel4g ? ((Landerel4g)landerel).get4GPlatformType() : STR_EMPTY;
    }

    public String getCmei() {
        return landerel != null ? landerel.getCmei() : STR_EMPTY;
    }

    public String getImei() {
        return landerel != null ? landerel.getImei() : STR_EMPTY;
    }

    public String getOTAPackageName() {
        return landerel != null ? landerel.getOTAPackageName() : STR_EMPTY;
    }

    /**
     * The TVG platform, board and function getters fall back to "99", and the channel getter to
     * "9999".
     */
    public String getTVGPlatform() {
        return landerel != null ? landerel.getTVGPlatform() : "99";
    }

    public String getTVGBoard() {
        return landerel != null ? landerel.getTVGBoard() : "99";
    }

    public String getTVGFunction() {
        return landerel != null ? landerel.getTVGFunction() : "99";
    }

    public String getTVGChannel() {
        return landerel != null ? landerel.getTVGChannel() : "9999";
    }

    public void setSysLed(String op) {
        // The request is logged before the null check, so it appears even when nothing is changed.
        Log.d(TAG, "setSysLed to " + op);
        if (landerel != null) {
            landerel.setSysLed(op);
        }
    }

    /**
     * Writes to standard output, not Log, and prints nothing when no implementation was chosen.
     * Each line goes through this class's own getters, so their fallbacks and subclass gates
     * apply; the modem lines are added only for Landerel4g.
     */
    public void dump() {
        if (landerel != null) {
            System.out.println("SN: "               + getSN());
            System.out.println("PCBA: "             + getPCBA());
            System.out.println("EDID: "             + getEdidStr());
            System.out.println("Code69: "           + getCode69());
            System.out.println("AUD_CAP: "          + getAudCap());
            System.out.println("CMEI: "             + getCmei());
            System.out.println("IMEI: "             + getImei());
            System.out.println("Hardware Ver: "     + getHardwareVer());
            System.out.println("Hardware Type: "    + getHardwareType());
            System.out.println("Hdmi Resolution: "  + getHdmiRes());
            System.out.println("Hdmi Res List: "    + requestGetHdmiResList());
            System.out.println("Vedio Res: "        + requestGetVedioRes());
            System.out.println("Zoom Rate: "        + requestGetZoomRate());
            System.out.println("CPU Temp: "         + getCPUTemp());
            System.out.println("Country: "          + getCountry());
            System.out.println("OTA Path: "         + getOtaPath());
            System.out.println("Platform: "         + getTVGPlatform());
            System.out.println("Board: "            + getTVGBoard());
            System.out.println("Function: "         + getTVGFunction());
            System.out.println("Channel: "          + getTVGChannel());
            // The 4G modem fields are printed through direct casts, so they appear only on
            // Landerel4g boards.
            if (landerel instanceof Landerel4g) {
                System.out.println("Modem Type: "       + ((Landerel4g)landerel).get4GPlatformType());
                System.out.println("Modem OTA Type: "       + ((Landerel4g)landerel).get4GModuleOtaType());
            }
        }
    }

    /**
     * Silently does nothing when no implementation was chosen.
     */
    public void requestSetZoomRate(int rate) {
        if (landerel != null) {
            landerel.handleSetZoomRate(rate);
        }
    }

    public int requestGetZoomRate() {
        // -1 marks a missing implementation.
        return landerel != null ? landerel.handleGetZoomRate() : -1;
    }

    public int requestSetVedioRes(String res) {
        // Stays -1 when no implementation was chosen; otherwise it holds whatever
        // handleSetVideoRes returns.
        int ret = -1;
        if (landerel != null) {
            Log.d(TAG, "Request set vedio res");
            ret = landerel.handleSetVideoRes(res);
        }
        return ret;
    }

    public void requestSetCecState(Context context, boolean state) {
        // Only a missing implementation is logged as a failure; the result of the call itself is
        // not checked.
        if (landerel != null) {
            landerel.handleSetCecState(context, state);
        } else {
            Log.d(TAG, "Set cec state fail");
        }
    }

    public boolean requestGetCecState(Context context) {
        // Returns true when no implementation was chosen.
        return landerel != null ? landerel.handleGetCecState(context) : true;
    }

    public String requestGetVedioRes() {
        return landerel != null ? landerel.handleGetVideoRes() : STR_EMPTY;
    }

    public ArrayList<String> requestGetHdmiResList() {
        // Returns null rather than an empty list when no implementation was chosen, so callers
        // must check before iterating.
        return landerel != null ? landerel.handleGetHdmiResList() : null;
    }

    public String[] requestGetCrashLogPath() {
        // Returns null when no implementation was chosen.
        return landerel != null ? landerel.handleGetCrashLogPath() : null;
    }

    public String requestGetHdmiFps() {
        // Returns the empty string when no implementation was chosen.
        return landerel != null ? landerel.handleGetHdmiFps() : STR_EMPTY;
    }
}
