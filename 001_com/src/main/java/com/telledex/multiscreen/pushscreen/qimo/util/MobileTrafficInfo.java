/*
 * Plain holder for data usage: overall day and month limits, maxima and usage split into transmit
 * and receive, plus a per-device list; every value is a String.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

import java.util.List;

/**
 * 上网流量信息
 * */
public class MobileTrafficInfo {

    /**
     * A per-device entry carrying mac and name, with snake_case fields; the request and reply
     * Value classes both list it as mobile_list.
     */
    public static class MobileTraffic {
        public String mac;
        public String name;
        public String limit_day;
        public String limit_month;
        public String max_day;
        public String max_month;
        public String used_day;
        public String used_day_tx;
        public String used_day_rx;
        public String used_month;
        public String used_month_rx;
        public String used_month_tx;
    }

    public String limitDay;
    public String limitMonth;
    public String maxDay;
    public String maxMonth;
    public String usedDay;
    public String usedDayTx;
    public String usedDayRx;
    public String usedMonth;
    public String usedMonthRx;
    public String usedMonthTx;
    public String lastResetTime;
    public List<MobileTraffic> mobileList;
}
