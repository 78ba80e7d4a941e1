/*
 * Holds a live authorization result: code, message, a VIP flag and five string fields in AuthData.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: 直播鉴权返回结果 </p>
 */
public class QimoLiveAuthInfo {

    public String code;
    public String msg;

    public AuthData data;
    public boolean isVipVideo;

    public static class AuthData {
        public String cu;
        public String v;
        public String u;
        public String cid;
        public String t;
    }
}
