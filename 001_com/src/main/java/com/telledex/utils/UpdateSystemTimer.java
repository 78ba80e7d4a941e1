/*
 * Timer set to a 60,000 ms interval through AbstractTimer's setTimeInterval.
 */
package com.telledex.utils;

public class UpdateSystemTimer extends AbstractTimer {
    public UpdateSystemTimer() {
        setTimeInterval(60 * 1000);
    }
}
