/*
 * Describes one episode entry in QimoInfo's vlist, with a duration and picture, link and id
 * fields.
 */
package com.telledex.multiscreen.qimo.info;

public class QimoVideo {
    public int pd;
    public long timeLength;
    public String vt;
    public String vpic;
    public String vn;
    public String vurl;
    public String vid;
    public long id;
    public int qiyiProduced;
    public int exclusive;
    public String pds;
    public int purType;
    public String shortTitle;
}
