/*
 * Holds the album lookup result: a response code and timestamp, plus one AlbumInfo with album,
 * episode and picture details.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: 通过tvid获取专辑信息API返回的结果 </p>
 */
public class QimoAlbumInfo {

    public String code;
    public String timestamp;

    public AlbumInfo data;

    /**
     * Mixes id types: albumId, sourceId and tvId are long, while vid is a String.
     */
    public static class AlbumInfo {
        public long albumId;
        public long albumType;
        public String purl;
        public String postPic;
        public int currentMaxEpisode;
        public long sourceId;
        public int is1080P;
        public String tvPictureUrl;
        public int SD;
        public int boss;
        public String tvYear;
        public int isSeries;
        public String vid;
        public long tvId;
        public String tvName;
    }
}
