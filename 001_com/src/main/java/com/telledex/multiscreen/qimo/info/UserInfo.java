/*
 * Holds a user-info response: a code and a Data record with an auth cookie, user id and several
 * VIP status blocks. isValid checks only the code, so data may still be null when it returns true.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: 从获取用户信息接口传过来的参数集合信息</p>
 */
public class UserInfo {

    public String code;

    public Data data;
    /**
     * True only when code is exactly "A00000". Because equals is called on the literal, a null
     * code returns false and does not throw.
     */
    public boolean isValid(){
        return "A00000".equals(code);
    }

    /**
     * The field names keep their underscore form, while the nested types use camel case.
     */
    public static class Data {
        public String authcookie;
        public Userinfo userinfo;
        public PpsVipInfo pps_vip_info;
        public QiyiVipInfo qiyi_vip_info;
        public SportVipInfo qiyi_sport_vip;
        public TennisVipInfo qiyi_tennis_vip;
    }

    /**
     * Has the same fields as SportVipInfo but is a separate type, so the two can't be used in
     * place of each other.
     */
    public static class TennisVipInfo {
        public int status;
        public int vipType;
        public int type;
        public String surplus;
    }

    public static class SportVipInfo {
        public int status;
        public int vipType;
        public int type;
        public String surplus;
    }


    public static class Userinfo {
        public String uid;
    }

    public static class PpsVipInfo {
        public int vip_type;
    }

    public static class QiyiVipInfo {
        public int status;
        public int level;
        public int type;
        public int vipType;
        public String name;
        public String surplus;
    }
}
