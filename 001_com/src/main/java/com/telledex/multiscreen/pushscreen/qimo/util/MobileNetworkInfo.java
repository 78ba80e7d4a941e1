/*
 * Plain holder of mobile network status, every field a String; QimoResult.Value has snake_case
 * counterparts such as tx_rate and singal_strength.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

public class MobileNetworkInfo {
    public String networkType;
    public String singalStrength;
    public String carrierName;
    public String phoneNumber;
    public String txRate;// 上行速率
    public String rxRate;// 下行速率
    public String volume;
    public String lastVolume;
    public String lastElapsedTime;
    public String elapsedTime;
    public String mobileDataSwitch;
}
