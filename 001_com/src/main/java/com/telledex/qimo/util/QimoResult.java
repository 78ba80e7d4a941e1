/*
 * Public-field reply message whose header mirrors `QimoInfo` and whose `Value` holds status fields
 * such as result, error text, cache figures and device identifiers. Construction presets the
 * header, and the value defaults to a failed result, so callers only overwrite what applies.
 */
package com.telledex.qimo.util;

import java.util.List;

public class QimoResult {
    public String type;
    public String version;
    public String control;
    /**
     * Built eagerly, so `value` is never null on a new instance.
     */
    public Value value = new Value();

    /**
     * Presets `type` to "result" and `control` to "unknown"; `version` stays null until a caller
     * sets it.
     */
    public QimoResult() {
        type = "result";
        control = "unknown";
    }

    public static class Value{
        /**
         * Starts as the string "false", so a reply sent without touching it reports failure; every
         * other field here starts null.
         */
        public String result = "false";
        public String key;
        public String mac; //mac地址
        public String uri; //播放唯一标示
        public String total_length;
        public String cache_length;
        public String airplaystop;
        public String session;
        public String alpha;
        public String skipinfo;
        public String seekcontrol;
        public String cec;
        public String block_area;  //区域码
        public String duration;    //爱奇艺视频播放长度
        public String cache_remain;    //爱奇艺缓存指示
        public String quality;
        public String cache_state;
        public String density;  //字体大小
        public String msg;  //错误描述
        public String volcontrol;//音量控制
        public String time_stamp; //爱奇艺时间戳
        public String speed;
        public String appremote; //手机性能检测
        public String code69;
        public String mirror_port;  //移动属性 RDS分享投射端口
        public String landerelIP; //IP地址
        public String reset;
        public String pcba;
        public String sn;
        public String hdmi_res;
        public String qrinfo;
        public String otaflag; //alpha版本升级状态标志
        public String filter_emoji;
        public List<String> subtitle_list;
        public String subtitle;
        public String filter_colortext;
        public String feedback_flag;
        public String font;
    }
}
