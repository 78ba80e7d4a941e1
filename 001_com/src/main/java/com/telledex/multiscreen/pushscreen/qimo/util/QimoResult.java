/*
 * Describes a reply message built with failure defaults: type "result", control "unknown" and a
 * pre-built Value whose result is the string "false", so a reply sent unchanged reports failure.
 * Value is a flat union of reply fields for many commands, and a sender fills only the ones it
 * needs.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

import com.google.gson.JsonElement;

import java.util.List;

public class QimoResult {
    public String type = "result";
    public String control = "unknown";
    public String version;

    public Value value = new Value();

    /**
     * One SMS record of three Strings; sms below holds a list of them.
     */
    public static class Sms {
        public String content;
        public String src;
        public String timestamp;
    }

    public static class Value {
        public String result = "false";
        public String reset;
        /**
         * Boxed Long, so the totals stay null when unset, unlike the primitive longs in
         * CacheListInfo.
         */
        public Long total_cache;
        public Long used_cache;
        public String cache_state;
        public String cache_length;
        public String cache_remain;
        public String total_length;
        /**
         * Same element type as CacheListInfo.cache_video_list.
         */
        public List<CacheListInfo.CacheVideo> cache_video_list;

        /**
         * Spelled without an underscore, unlike vol_control in the request class; seekcontrol,
         * appremote, airplaystop and skipinfo differ from their request names in the same way.
         */
        public String volcontrol;
        public String current_volume;

        public String key;
        public String session;

        public String d5;
        public String quality;
        public String density;
        public String speed;

        public String alpha;

        public String hidden;
        public String cec;

        public String font;

        public List<String> subtitle_list;
        public String subtitle;
        public String skipinfo;

        public List<Sms> sms;

        public String duration;

        public String last_volume;
        public String enable;
        public String limit_day;
        public String limit_month;
        /**
         * Same per-device type as the request's mobile_list and MobileTrafficInfo.mobileList.
         */
        public List<MobileTrafficInfo.MobileTraffic> mobile_list;
        public String max_day;
        public String max_month;
        public String mac;
        public String last_reset_time;
        public String elapsed_time;
        public String last_elapsed_time;
        public String used_day;
        public String used_day_tx;
        public String used_day_rx;
        public String used_month;
        public String used_month_rx;
        public String used_month_tx;

        public String device_version;
        public String phone_number;
        public String carrier_name;
        /**
         * singal_strength matches the singalStrength spelling in MobileNetworkInfo.
         */
        public String singal_strength;
        public String network_type;
        public String mobile_data_switch;
        public String tx_rate;
        public String rx_rate;
        
        public String seekcontrol;

        public String show4k;

        public String episode;

        public String block_area;

        public String ssid;
        public String password;
        public String sn;
        public String pcba;
        public String product_name;
        public String qrinfo;

        public String uri;
        public String mirror_port;
        public String msg;
        public String time_stamp;

        /**
         * Gson JsonElement trees, so any JSON structure can be placed here as is.
         */
        public JsonElement activity;
        public JsonElement samba;

        public String appremote;
        public String otaflag;
        public String airplaystop;


        public String pin_lock;
        public String filter_colortext;
        public String filter_emoji;
        public String hdmi_in;
        public String v;

        public String w;
        public String hdmi_res;
        public String code69;

        public String feedback_flag;

        /** PIN 相关 */
        public String pin_status;
        /**
         * The retry count is a String, as in SimPinResult.
         */
        public String pin_retry;

        public String landerelIP;

    }
}
