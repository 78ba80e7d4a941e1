/*
 * Numeric Android log buffer ids; RADIO and EVENTS are package-private.
 */
package com.landerel.loghooker;

public class LogID {

    public static final int MAIN = 0;
    static final int RADIO = 1;
    static final int EVENTS = 2;
    public static final int SYSTEM = 3;
}
