/*
 * Holds a cache listing: cached video entries plus total and used counters as primitive longs; the
 * reply Value reuses CacheVideo for its own cache_video_list.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

import java.util.List;

public class CacheListInfo {

    public static class CacheVideo {
        public String collection_id;
        public String album_id;
        public String video_id;
        public String title;
        public String thumbnailurl;
        public String weburl;
        public String error;
        public String state;
        public long cache;
        public long time;
        public long speed;
        public String source;
        public String id;
        public long length;
        // 清晰度
        public String res;
    }

    public List<CacheVideo> cache_video_list;
    public long total_cache, used_cache;

}
