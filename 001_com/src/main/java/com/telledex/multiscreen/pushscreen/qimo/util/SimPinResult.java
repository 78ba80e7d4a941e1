/*
 * Four String fields; even the retry count is text, not a number.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

public class SimPinResult {
    public String result;
    public String lock;
    public String retry; // 重试次数
    public String status;
}
