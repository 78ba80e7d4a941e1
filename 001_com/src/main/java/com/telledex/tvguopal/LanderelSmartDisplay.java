/*
 * Landerel4K subclass whose only change is a fixed hardware version of 7.
 */
package com.telledex.tvguopal;

public class LanderelSmartDisplay extends Landerel4K {
    private static final String TAG_VS = "TAG_SMARTDISPLAY";

    @Override
    public int getHardwareVer() {
        return 7;
    }
}
