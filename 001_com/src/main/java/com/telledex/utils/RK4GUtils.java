/*
 * Reads the device operation mode and network class from system properties, and drives four status
 * LEDs through sysfs writes. The operation mode comes from persist.sys.landerel.opermode, with a
 * default that depends on mobile data support. setLedColor filters incoming levels against two
 * static values: the last level applied and the last plain signal level. A NET event can then
 * restore the signal colour that was suppressed while the network was down.
 */
package com.telledex.utils;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class RK4GUtils {
    public static final String TAG = "RK4GUtils";

    /**
     * The last level that passed the filters in setLedColor. It starts at -1, so the first NET
     * event is dropped by the filter.
     */
    private static int sLastSignalLevelSet = -1;
    /**
     * The last level other than NET or NONET, kept even while the filter blocks it. It is replayed
     * when NET arrives.
     */
    private static int sLastSignalLevelKeep = -1;
    private static final int SIGNAL_STRENGTH_NOTSET = -1;
    /**
     * Levels 0 to 4 are signal strengths. Levels 5 to 8 are WIFI and network events that
     * setLedColor treats separately.
     */
    public static final int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 0;
    public static final int SIGNAL_STRENGTH_POOR = 1;
    public static final int SIGNAL_STRENGTH_MODERATE = 2;
    public static final int SIGNAL_STRENGTH_GOOD = 3;
    public static final int SIGNAL_STRENGTH_GREAT = 4;
    public static final int SIGNAL_STRENGTH_WIFI = 5;
    public static final int SIGNAL_STRENGTH_NOWIFI = 6;
    public static final int SIGNAL_STRENGTH_NET = 7;
    public static final int SIGNAL_STRENGTH_NONET = 8;
    /**
     * 4G lte network type
     */
    public static final int NETWORK_CLASS_4_G = 0;
    public static final int NETWORK_CLASS_3_G = 1;
    public static final int NETWORK_CLASS_2_G = 2;
    public static final int NETWORK_CLASS_NOLTE = -1;

    /**
     * Values stored in persist.sys.landerel.opermode. Any other stored value matches neither
     * isInWifiMode nor isInLTEMode.
     */
    public static final int WIFI_MODE = 1;
    public static final int LTE_MODE = 2;

    public static final String ledWifi = "sys/class/leds/wifi/brightness";
    public static final String ledGreen = "sys/class/leds/green/brightness";
    public static final String ledYellow = "sys/class/leds/yellow/brightness";
    public static final String ledRed = "sys/class/leds/red/brightness";

    public static int getOperationMode(){
        // The default is worked out on each call, so a device without the property follows its
        // current mobile data support.
        return SystemProperties.getInt("persist.sys.landerel.opermode", getDefaultOperationMode());
    }

    public static int getDefaultOperationMode() {
        return LandeRelFeatureUtils.getInstance().isMobileDataSupported() ? LTE_MODE : WIFI_MODE;
    }

    public static boolean isInWifiMode(){
        return getOperationMode() == WIFI_MODE;
    }

    public static boolean isInLTEMode(){
        return getOperationMode() == LTE_MODE;
    }

    // Devices without mobile data are always reported as active
    public static boolean isActive(){
        boolean	active = true;
        if(LandeRelFeatureUtils.getInstance().isMobileDataSupported()){
            // Only the exact value "1" counts as active. A missing property falls back to "0" and
            // so reads as inactive.
            String rk4g = SystemProperties.get("ubootenv.var.rk324g.status","0");
            active = (!TextUtils.isEmpty(rk4g) && "1".equals(rk4g));
        }
        return active;
    }

    /**
     * Outside WIFI mode only the wifi LED is switched off. The green, yellow and red LEDs keep
     * their state until a signal level arrives.
     */
    public static void initLTELedColor()
    {
        if(isInWifiMode()){
            setLedColor(SIGNAL_STRENGTH_WIFI);
        }else{
            setLedColor(SIGNAL_STRENGTH_NOWIFI);
        }
    }

    /**
     * In WIFI mode the answer is always NETWORK_CLASS_NOLTE, whatever NetProfile reports.
     */
    public static int getLTEMode(){
        //4G landerel fix wifi mode always if in wifi mode
        return isInWifiMode() ? NETWORK_CLASS_NOLTE : convertLTEMode(NetProfile.getLteMode());
    }

    /**
     * Maps 1 to 2G, 2 to 3G and 3 to 4G. Any other value, such as 0 or 4, gives
     * NETWORK_CLASS_NOLTE (-1).
     */
    private static int convertLTEMode(int originnal){
        switch(originnal){
            case 1:
                return NETWORK_CLASS_2_G;
            case 2:
                return NETWORK_CLASS_3_G;
            case 3:
                return NETWORK_CLASS_4_G;
        }
        return NETWORK_CLASS_NOLTE;
    }

    /**
     * Synchronized because the two static level fields are read and written together across the
     * filter steps and the recursive NET call.
     */
    public synchronized static void setLedColor(int signalLevel) {
        Log.d(TAG, "set led: " + signalLevel);
        if(!LandeRelFeatureUtils.getInstance().isMobileDataSupported()){
            //only support in 4g landerel
            Log.d(TAG, "not 4G landerel, do nothing for led");
            return;
        }

        if (CommonUtil.isFactoryMode()) { //when in factory mode ,don't set led
            Log.d(TAG, "in factory don't set led");
            return;
        }

        // NET and NONET are ignored unless the device is in LTE mode. Every other level is
        // remembered in sLastSignalLevelKeep, even if the filter below then drops it.
        switch (signalLevel) {
        case SIGNAL_STRENGTH_NET:
        case SIGNAL_STRENGTH_NONET:
            if(!isInLTEMode()){
                return;
            }
            break;
        default:
            sLastSignalLevelKeep = signalLevel;
        }

        // After NONET has been applied, only WIFI, NOWIFI or NET may change the LEDs, so signal
        // levels are held back until the network returns. In any other state NET is dropped,
        // because it only means something after NONET.
        switch (sLastSignalLevelSet) {
        case SIGNAL_STRENGTH_NONET:
            switch (signalLevel) {
            case SIGNAL_STRENGTH_WIFI:
            case SIGNAL_STRENGTH_NOWIFI:
            case SIGNAL_STRENGTH_NET:
                break;
            default:
                return;
            }
            break;
        default:
            if (signalLevel == SIGNAL_STRENGTH_NET) {
                return;
            }
            break;
        }

        // Recorded before the LED writes, so the recursive NET call below sees NET as the previous
        // level and passes the default branch.
        sLastSignalLevelSet = signalLevel;

        switch (signalLevel) {
        case SIGNAL_STRENGTH_WIFI:
            CommonUtil.writeSysfs(ledWifi, "1");
            CommonUtil.writeSysfs(ledGreen, "0");
            CommonUtil.writeSysfs(ledYellow, "0");
            CommonUtil.writeSysfs(ledRed, "0");
            break;
        case SIGNAL_STRENGTH_NOWIFI:
            // Only the wifi LED is switched off, and the signal LEDs are left as they were.
            CommonUtil.writeSysfs(ledWifi, "0");
            break;
        case SIGNAL_STRENGTH_GOOD:
        case SIGNAL_STRENGTH_GREAT:
            CommonUtil.writeSysfs(ledWifi, "0");
            CommonUtil.writeSysfs(ledGreen, "1");
            CommonUtil.writeSysfs(ledYellow, "0");
            CommonUtil.writeSysfs(ledRed, "0");
            break;
        case SIGNAL_STRENGTH_MODERATE:
        case SIGNAL_STRENGTH_POOR:
            CommonUtil.writeSysfs(ledWifi, "0");
            CommonUtil.writeSysfs(ledGreen, "0");
            CommonUtil.writeSysfs(ledYellow, "1");
            CommonUtil.writeSysfs(ledRed, "0");
            break;
        case SIGNAL_STRENGTH_NONE_OR_UNKNOWN:
        case SIGNAL_STRENGTH_NONET:
            CommonUtil.writeSysfs(ledWifi, "0");
            CommonUtil.writeSysfs(ledGreen, "0");
            CommonUtil.writeSysfs(ledYellow, "0");
            CommonUtil.writeSysfs(ledRed, "1");
            break;
        case SIGNAL_STRENGTH_NET:
            // Replays the remembered level. Example: NONET turns the red LED on, a level 3 arrives
            // and is only remembered, then NET calls this method with 3 and green lights. The
            // remembered level is never NET or NONET, so the recursion goes only one level deep.
            // If it is still -1, no LED is written.
            setLedColor(sLastSignalLevelKeep);
            break;
        default:
            break;
        }
    }
}
