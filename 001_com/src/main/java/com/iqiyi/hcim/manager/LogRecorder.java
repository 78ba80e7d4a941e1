/*
 * Both save overloads have empty bodies, so every call discards its arguments.
 */
package com.iqiyi.hcim.manager;

@Deprecated
public class LogRecorder {

    @Deprecated
    public static void save(String tag, String msg) {
    }

    @Deprecated
    public static void save(String msg) {
    }

}
