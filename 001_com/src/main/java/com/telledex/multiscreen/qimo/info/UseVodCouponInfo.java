/*
 * Holds the result of using a coupon as a code and a message.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * 优惠券使用结果类
 */

public class UseVodCouponInfo {

    public String code;
    public String msg;
}
