/*
 * An AbstractTimer that ticks once every 1000 milliseconds.
 */
package com.telledex.pingback.util;

public class SingleSecondTimer extends AbstractTimer
{
    public SingleSecondTimer()
    {
        super();
        this.setTimeInterval(1000);
    }
}
