/*
 * Collects device and network details for a bug report and flattens them into one
 * newline-separated text block for a QR code. Callers assign the public fields directly, and
 * getQrContentString reads them when called, so they must be set beforehand.
 */
package com.telledex.miscservice.dongle;

import com.telledex.android.hideapi.SystemProperties;

public class BugReportInfo {
    public String NSNetSpeed;
    public int NSPublicNet;
    public int NSSmartCfg = -1;
    public int NSWifi = -1;
    public String mApBssid;
    public String mApSsid;
    public String mBugId;
    public String mIP;
    public String mMac;
    public String mSn;
    public int mSpeed;
    /**
     * Read once when the object is built; if the property is missing, the text "null" is used.
     */
    public String mVersoin = SystemProperties.get("ro.product.firmware", "null");

    public String getQrContentString() {
        String content = "\n";
        if (this.mBugId != null) {
            content = (content + "BugID=") + this.mBugId;
        } else {
            content = content + "BugID=null";
        }
        if (this.mMac != null) {
            content = (content + "\n&Mac=") + this.mMac;
        }
        if (this.mApBssid != null) {
            content = (content + "\n&Bssid=") + this.mApBssid;
        }
        if (this.mApSsid != null) {
            content = (content + "\n&Ssid=") + this.mApSsid;
        }
        if (this.mIP != null) {
            content = (content + "\n&IP=") + this.mIP;
        }
        // A null or empty serial prints as sn=null, whereas the Mac, Bssid, Ssid and IP lines are
        // dropped entirely when null.
        if (this.mSn == null || this.mSn.length() == 0) {
            content = content + "\n&sn=null";
        } else {
            content = content + "\n&sn=" + this.mSn;
        }
        // For a fresh object the tail reads &NSSmartCfg=-1, &Wifi=-1, the version and
        // &Speed=0Kb/s, with no separator before Kb/s; NSNetSpeed and NSPublicNet never appear.
        return ((((content + "\n&NSSmartCfg=" + this.NSSmartCfg) + "\n&Wifi=" + this.NSWifi) + "\n&Version=" + this.mVersoin) + "\n&Speed=" + this.mSpeed) + "Kb/s";
    }
}
