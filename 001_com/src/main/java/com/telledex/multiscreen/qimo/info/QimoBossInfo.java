/*
 * Holds the result of an episode-order lookup for a tvid and albumId pair. It keeps the ids as
 * strings along with an int order and an int status.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: 通过提供的tvid和albumId获取剧集排序的结果</p>
 */
public class QimoBossInfo {

    public String code;
    public String timestamp;

    public BossInfo data;


    public static class BossInfo {
        public String tvid;
        public String vid;
        public String albumId;
        public int bossStatus;
        public int order;
        public String qipuAlbumId;
        public String qipuTvid;
    }
}
