/*
 * Holds a log tag and two short app identifiers, both 1023.
 */
package com.telledex.pushservice;

public class PushServiceConsts {

    public static final String TAG = "PushServiceConsts";
    public final static short APPID = 1023;
    public final static short KEPLERAPPID = 1023;

}
