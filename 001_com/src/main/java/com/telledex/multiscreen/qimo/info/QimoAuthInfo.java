/*
 * Holds an authorization result: code, message, preview settings and an AuthData of string fields.
 */
package com.telledex.multiscreen.qimo.info;

public class QimoAuthInfo {

    public String code;
    public String msg;
    /**
     * previewTime is an int, while the preview episode and type values are strings.
     */
    public int previewTime;
    public String previewEpisodes;
    public String previewType;

    public AuthData data;

    /**
     * Every field here is a String, with no parsing or checks.
     */
    public static class AuthData {
        public String prv;
        public String u;
        public String cu;
        public String cid;
        public String u_type;
        public String pt;
        public String t;
        public String tip_type;
        public String v;
        public String chl_u;
        public String v_show;
        public String v_type;
        public String v_level;
    }
}
