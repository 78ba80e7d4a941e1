/*
 * Collects string constants for request parameter names; each holds key text equal to its field
 * name, except apk_version.
 */
package com.telledex.ota;

public class OTAParamsKey {
    public static final String softVersion = "softVersion";
    public static final String softId = "softId";
    public static final String sn = "sn";
    public static final String SNCode = "SNCode";
    public static final String firmware = "firmware";
    public static final String version = "version";
    public static final String device = "device";
    public static final String id = "id";
    public static final String builder = "builder";
    public static final String deviceId = "deviceId";
    public static final String brand = "brand";
    public static final String time = "time";
    public static final String fingerprint = "fingerprint";
    public static final String mac = "mac";
    public static final String currentSoftVersion = "currentSoftVersion";
    public static final String board = "board";
    public static final String android = "android";
    public static final String versionType = "versionType";
    public static final String hardwareType = "hardwareType";
    /**
     * The field and the key differ: a map built with this constant carries the key
     * updating_apk_version, not apk_version.
     */
    public static final String apk_version = "updating_apk_version"; //OTA升级apk的版本名
}
