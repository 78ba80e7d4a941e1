package com.telledex.tvguopal;

/**
 * Adds no behaviour; everything comes from LanderelSmartDisplay.
 */
public class LanderelAOC extends LanderelSmartDisplay {
    private static final String TAG_VS = "TAG_SMART";

}
