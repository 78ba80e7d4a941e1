/*
 * Data holders for one video's playback information and for its stream resources, one per quality
 * level. Both classes offer a reflective set(key, value) so loosely typed key/value data can be
 * applied by field name. A key matching a field declared on the runtime class is written into that
 * field; anything else is put into the properties map.
 */
package com.landerel.htmlvideoapi;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Description: 通过getMediaInfo获取到的播放信息，各字段含义如下
 * name: 视频名称，传给前端展示
 * webUrl: 媒体原始网页地址
 * properties: 媒体的附加信息，set时找不到同名字段的键值存放于此
 * resList: 当前视频的清晰度列表，list中的StreamResource类结构见下
 * danmakuId: 用于请求该影片的弹幕信息
 * isVip: 当前影片是否属于VIP视频
 *
 */
public class HtmlVideoMediaInfo {
    public String name;
    public String webUrl;
    public Map<String, Object> properties = new HashMap<>();
    public List<StreamResource> resList;

    public String id1;
    public String id2;
    public String danmakuId;
    public boolean isVip;

    /**
     * Any failure, whether no such field or a value of the wrong type, sends the pair to
     * properties. For example, set("isVip", true) fills the field, while set("isVip", "yes")
     * cannot be assigned to a boolean and is stored in properties.
     */
    public void set(String key, Object value) {
        Class<? extends HtmlVideoMediaInfo> cls = getClass();

        try {
            Field f = cls.getDeclaredField(key);

            f.setAccessible(true);
            f.set(this, value);
        } catch (Exception e) {
            properties.put(key, value);
        }
    }

    /**
     *
     * Description: StreamResource为当前视频的一个清晰度的播放资源
     * url: 播放用链接
     * header: url播放时设置的header
     * res: 当前资源的码率
     * errorMsg: 播放地址获取发生error时的错误提示
     * properties: 该码率的附加信息，set时找不到同名字段的键值存放于此
     * order: 播放优先级
     */
    public static class StreamResource {
        public String url;
        public Map<String, String> header;

        public int res;
        public String errorMsg;
        public boolean enableHLS;

        public Map<String, Object> properties = new HashMap<>();
        public List<String> urls;

        public String qlsContent;
        public Map<String, String> qlsHeader;

        public int order = Integer.MIN_VALUE;

        /**
         * Applies the same reflective rule as the outer set, against StreamResource's own fields.
         */
        public void set(String key, Object value) {
            Class<? extends StreamResource> cls = getClass();

            try {
                Field f = cls.getDeclaredField(key);

                f.setAccessible(true);
                f.set(this, value);
            } catch (Exception e) {
                properties.put(key, value);
            }
        }
    }

}
