package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: 登陆相关 </p>
 */
public class LoginInfo {
    /**
     * <p>Description: 根据二维码扫描后返回的信息, 获取access token需要的信息 </p>
     */
    public class QRLoginTokenInfo {

        public String code;
        public Data data;

        /**
         * Data is non-static inside a non-static class, so creating one needs a QRLoginTokenInfo
         * instance.
         */
        public class Data {
            public int expire;
            public String token;
        }
    }

    /**
     * <p>Description: access token的登录信息 </p>
     */
    public class IsTokenLoginInfo {

        public String code;
        /**
         * Reuses UserInfo.Data as its payload instead of declaring a separate type.
         */
        public UserInfo.Data data;
    }
}
