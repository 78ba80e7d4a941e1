/*
 * Describes an incoming command message: type, control, version and appversion strings plus a
 * Value holding the parameters. Value is one flat union of fields for many commands, so a given
 * message fills only a few and the rest keep Java defaults. Nested types model playlist entries,
 * pictures, audio and picture preloads. Two field annotations are kept at run time so reflection
 * can read them, and only QimoRequire is applied here.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

public class QimoInfo {
    public String type;
    public String control;
    public String version;
    /**
     * Built eagerly, so a new object's value is never null until reassigned; its own fields start
     * as null, 0, 0.0 or false.
     */
    public Value value = new Value();
    public String appversion;

    /**
     * A marker with no members; RUNTIME retention lets Field.isAnnotationPresent see it, and the
     * FIELD target rejects it anywhere else.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface QimoRequire {}

    /**
     * Same shape as QimoRequire; no field in this file carries it.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NetRequire {}

    public static class PictureItem {
        public String url;
        public String originurl;
        public String thumburl;
    }

    public static class AudioItem {
        public String url;
    }

    public static class QimoListItem {
        public String url;
        public String title;
        public String request_header;
        public String res;
        public String history;
        public String ctype;
        @QimoRequire
        public String aid;
        public String id1;
        public String id2;
        public String boss;
        public String source;
        @QimoRequire
        public String tvid;
        public String bdypath;
        public String bdyDocId;
        public String short_video;
        public String program_id;
        public String channel_id;
        public String collection_id;
        public String weburl;
    }

    /**
     * Two picture lists named before and after; each is null unless set.
     */
    public static class PicturePreload {
        public List<PictureItem> before;
        public List<PictureItem> after;
    }

    /**
     * Most fields are Strings even for numbers and flags, so absence shows as null. Primitive int,
     * double and boolean fields instead read 0, 0.0 or false when unset, which cannot be told
     * apart from a sent zero.
     */
    public static class Value {
        public String offline_url;
        public String result;
        public String reset;

        public String seek_control;

        public String session;
        public String play_mode;
        public String offline;

        public String title;

        public String request_header;

        public String preloadvideo;
        public List<QimoListItem> playlist;

        public String vol_control;
        public String airplay_stop;

        public String app_ver;

        public String fc;
        public String enable;
        public String adjust_delay;

        public String app_remote;
        public String hidden;

        public String area;
        public String open_for_oversea;
        public String cec;
        public String pin_lock;

        public String senderip;

        public String volume;
        public int instanceId;
        public int securetype;
        public int stretch;
        public String pd;
        public String p2p_upload;


        /**
         * picture is an object while picture_url is a plain string, and both may be present.
         */
        public AudioItem audio;

        public PictureItem picture;
        public String picture_url;
        public String duration;

        public double scale;
        /**
         * A boxed Integer, so unlike the int fields above it stays null when unset; index below
         * behaves the same.
         */
        public Integer size;
        public String alpha;
        public int AudioDataPort;
        public int AudioDataPortUdp;
        public int TimingPort;
        public int ControlPort;

        public String delay;
        public String audiotrack;
        public String filter_emoji;
        public String filter_colortext;
        public String font;
        public String feature;

        public String intent;

        public double velocityX;
        public double velocityY;
        public double offsetX;

        public double offsetY;

        public String src;
        public String f3;
        public String number;
        public String num;

        public String changestream;

        public String quality, changeres;

        public String key;

        public String command;

        public String danmaku_config_type;

        /**
         * A primitive boolean, false when unset; hotspot and captive below behave the same.
         */
        public boolean danmaku;

        public Integer index;

        public String keep_on_flash;

        public String operation_mode;

        public String otaflag;
        public String skip_info;

        public boolean hotspot;

        public String subtitle;
        public String show_subtitle;
        public String history;
        public String aid;
        public String ctype;

        public String boss;
        public String channel_id;
        public String program_id;
        public String playlist_type;
        public String playlist_complete;

        public String short_video;
        public String res;

        public String cache_video_id;
        public String download_cache;

        public String domain;
        public String cookie;
        public boolean captive;
        public String id1;
        public String id2;

        public String show_vipqr;
        public String show4k;

        public String telecom_param;

        public String ui_seek;
        public String zoom_percent;

        public String collection_id;
        public String url;
        public String source;
        public String tvid;
        public String weburl;
        public String thumbnailurl;

        public String activity_id;
        /**
         * password and passwd are separate fields, and filling one leaves the other null.
         */
        public String password;
        public String passwd;
        public String dest;
        public String direction;
        public String block_area;

        public String bdypath;
        public String bdyDocId;
        /**
         * A list of URL strings, separate from the single url field.
         */
        public List<String> url_list;

        public String speed;
        public String videospeed;
        public PicturePreload preload;

        public String zoom;

        public String e1;

        public String time_stamp;
        public String path;

        public String limit_day;
        public String limit_month;
        public String max_day;
        public String max_month;
        /**
         * Per-device entries of the same type that MobileTrafficInfo and the reply class use.
         */
        public List<MobileTrafficInfo.MobileTraffic> mobile_list;
        public String mobile_switch;

        public String auth;
        public String content;
        public String debug;
        public String density;
        public String desValue;
        public String episode;
        public String hdmi_in;
        public String hdmi_res;
        public String ip;
        public String new_name;
        public String new_pin;
        public String platform;
        public String sim_pin;
        public String ssid;
        public String ta;
        public String user;
        /**
         * A String named value inside Value, not the outer value field.
         */
        public String value;
    }
}
