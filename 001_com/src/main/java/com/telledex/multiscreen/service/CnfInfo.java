/*
 * Holds twelve public string settings and has no behaviour of its own; each field stays null until
 * a caller assigns it.
 */
package com.telledex.multiscreen.service;

class CnfInfo {
    public String bit;
    public String normalBit;
    public String vipBit;
    public String screen;
    public String idle;
    public String pic;
    public String picAirPlay;
    public String picSwitch;
    public String picDlna;
    public String water;
    public String otaBegin;
    public String otaStop;
}
