/*
 * Pairs a boolean outcome with a message string.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

public class QimoExecutionResult {
    public boolean result;
    public String msg;
}
