/*
 * Plain public-field data holders for a Qimo message: a top-level header (type, version, control,
 * appversion) wraps a `Value` that carries the many optional payload fields. Nested picture,
 * preload and playlist item types fill that payload. Two runtime field annotations tag members so
 * reflection can find them. No methods or checks exist, so every field stays as set, or as the
 * Java default (null, false, 0, 0.0), until code fills it.
 */
package com.telledex.qimo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

public class QimoInfo {
    public String type;
    public String version;
    public String control;
    public String appversion;
    /**
     * Created eagerly, so `value` is non-null on every freshly built instance and fields can be
     * assigned straight through it.
     */
    public Value value = new Value();
    
    /**
     * Declared as a non-static inner class, so each `Value` is bound to an enclosing `QimoInfo`
     * instance, unlike the static nested classes below, which stand alone.
     */
    public class Value{
        public String  url;
        /**
         * Holds a list of addresses alongside the single `url` string; both may be set
         * independently and nothing here keeps them consistent.
         */
        public List<String> url_list;
        public String key;
        public String alpha;
        public String session;
        public String app_remote;
        public String reset;
        public String airplay_stop;
        public String quality;
        public String speed;
        public String skip_info;
        public String density;
        public String hdmi_res;
        public String source;
        /**
         * `tvid` and `aid` are the only `Value` fields tagged with `QimoRequire`, readable at
         * runtime through reflection on the field.
         */
        @QimoRequire
        public String tvid;
        @QimoRequire
        public String aid;
        public String program_id;
        public String channel_id;
        public String id1;
        public String id2;
        public String play_mode;
        public String ctype;
        public String offline;
        /**
         * A primitive, so it reads false when absent, whereas the surrounding String flags read
         * null.
         */
        public boolean danmaku;//是否开启爱奇艺弹幕支持
        public String danmaku_config_type;
        public String show_subtitle;//是否支持szm字幕
        public String filter_emoji;
        public String filter_colortext;
        public String cec;
        public String changestream;
        public String offline_url;
        public String duration;
        public String time_stamp;
        public String value;
        public String result;
        public String desValue;
        public String fc;
        public String feature;
        public String adjust_delay;
        public String delay;
        public String title;
        public String bdyDocId;//百度云观影使用
        public String bdypath;//百度云观影使用
        public String changeres;
        public String seek_control;
        public String vol_control;
        public String debug;
        public String block_area;
        public String dolby;
        public String collection_id;
        public String font;
        public String volume;
        public String picture_url;
        public PictureItem picture;//图片分享组件
        public String open_for_oversea;
        public String otaflag;
        public String platform;
        public String p2p_upload;
        public String boss;
        public String weburl;
        public String subtitle;
        public String zoom;//放大参数
        public String keep_on_flash;
        public String history;
        public String cookie;//爱奇艺登录授权
        public String app_ver;//版本
        public String command;
        /**
         * Items are `QimoListItem`, which carries its own `QimoRequire`-tagged `tvid` and `aid`.
         */
        public List<QimoInfo.QimoListItem> playlist; // 播放列表
        public String playlist_complete;
        public String playlist_type;
        /**
         * These five doubles default to 0.0 when unset, so 0.0 cannot be told apart from "not
         * supplied".
         */
        public double scale; //  标识播放窗口大小
        public double offsetX; // 标识图像裁剪时X的偏移位置
        public double offsetY; // 标识图像裁剪时Y的偏移位置
        public double velocityX; // 标识视频图像在屏幕移动时的x轴速度值
        public double velocityY; // 标识视频图像在屏幕移动时的y轴速度值
        public String show_vipqr;
        public String direction;
        /**
         * Port numbers are primitive ints and read 0 when unset.
         */
        public int ControlPort;
        public int AudioDataPort;
        public int TimingPort;
        public String ip;
        /**
         * Preview pictures grouped into those before and after the current one, each side a list
         * of `PictureItem`.
         */
        public PicturePreload preload;//图片预览
        public String zoom_percent;
        public String area;
        public String new_name;
        public String auth;
        public String request_header;
        public String res;//百度云观影图片用，百度云的云代理服务地址
    }
    

    /**
     * Static nested type, so it can be built without an enclosing `QimoInfo`; either list may be
     * null.
     */
    public static class PicturePreload{
    	public List<PictureItem> before;
    	public List<PictureItem> after;
    }
    /**
     * Three alternative addresses for the same picture; nothing enforces which ones are set.
     */
    public static class PictureItem{
    	public String url; //供pc使用
    	public String thumburl;
    	public String originurl;
    }

    /**
     * One playlist entry, reusing a subset of the `Value` field names for a single item.
     */
    public static class QimoListItem {
        @QimoRequire
        public String tvid;
        @QimoRequire
        public String aid;
        public String id1;
        public String id2;
        public String ctype;
        public String url;
        public String weburl;
        public String source;
        public String title;
        public String bdyDocId;//百度云观影使用
        public String bdypath;//百度云观影使用
        public String request_header;//optional非必选
        public String res;//百度云观影用，百度云的云代理服务地址
        public String program_id;
        public String channel_id;
        public String collection_id;
        public String boss;
        public String history;
    }
    
    /**
     * RUNTIME retention with FIELD target lets code inspect `Field.isAnnotationPresent` on these
     * members while the program runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface QimoRequire{
        
    }
    
    /**
     * Same retention and target as `QimoRequire`; it is applied to no field in this class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface NetRequire{
        
    }
}
