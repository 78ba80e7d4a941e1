/*
 * Holds the play-lookup result: a code plus a PlayData that carries an album and a current
 * episode. The album holds its own episode list and a page number that starts at -1. getPageNo
 * reads that page number through data.
 */
package com.telledex.multiscreen.qimo.info;

import java.util.List;

/**
 * <p>Description: 可通过此接口获取视频播放所需要的信息</p>
 */
public class LandeRelPlayInfo {

    public String code;

    public PlayData data;

    public static class PlayData {
        public PlayAlbumInfo album;
        public PlayTvInfo tv;
    }

    public static class PlayAlbumInfo {
        public String latest;
        public String cid;
        public long id;
        public String title;
        public List<PlayTvInfo> tvs;
        /**
         * Stays -1 until a page number is assigned, and getPageNo passes this value through
         * unchanged.
         */
        public int pageNo = -1;
    }

    public static class PlayTvInfo {
        public String order;
        public String vpic;
        public String cid;
        public String vurl;
        public long id;
        public String docid;
        public String albumId;
        public String title;
    }


    /**
     * Needs data to be non-null. With no album it returns -1, the same value an album with no page
     * assigned gives, so the two cases look alike to callers.
     */
    public int getPageNo(){
        if (data.album != null)
            return data.album.pageNo;
        return -1;
    }

}
