/*
 * Holds the fields of one ANR report as public strings. The MessageAnnotation on the class marks
 * it for encoding and gives its message name and request address.
 */
package com.qualafen.crashreporter.bean;

import com.qualafen.crashreporter.anno.MessageAnnotation;

/**
 * Description: This class contains the collection of ANR information.
 *
 */
@MessageAnnotation(isEncode = true, name = "mirror_qos", requestUrl = "http://qos.example/mobile_qos_anr")
public class AnrStatistics {
    public final String tt;

    public String crpo;
    public String plg;
    public String plgv;
    public String pchv;

    /**
     * The constructor of AnrStatistics.
     */
    public AnrStatistics(String crpo, String pluginName, String pluginVersion, String patchVersion) {
        // tt is final and set to "0" for every instance, so callers cannot change it.
        tt = "0";
        this.crpo = crpo;
        this.plg = pluginName;
        this.plgv = pluginVersion;
        this.pchv = patchVersion;
    }
}
