/*
 * Holds a paged coupon list response with a success flag, message and code. Data carries the
 * paging counts, the tip list and the coupon list.
 */
package com.telledex.multiscreen.qimo.info;

import java.util.List;

/**
 * 电视端获取用户VOD 优惠券列表接口
 */

public class VodCouponInfo {

    public boolean success;
    public String message;
    public String code;

    public Data data;

    /**
     * pageNo and pageSize describe this page, and total gives the overall count.
     */
    public static class Data {
        public int pageSize;
        public int pageNo;
        public int total;

        public List<VodCouponTip> vodCouponTips;

        public List<VodCoupon> vodCouponList;

        public static class VodCouponTip {
            public String type;
            public String tip;
        }

        /**
         * Deadlines are kept as raw strings, while status and type are ints and locked is a flag.
         */
        public static class VodCoupon{
            public String id;
            public String vodQpid;
            public String deadline;
            public int status;
            public String vodDeadline;
            public int type;
            public String vodName;
            public boolean locked;

        }

    }

}
