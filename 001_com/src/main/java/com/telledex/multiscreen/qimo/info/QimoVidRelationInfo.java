/*
 * Holds a vid lookup result that maps to an album id, album title and video id.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: 用vid查对应的专辑和剧集名称的信息 </p>
 */
public class QimoVidRelationInfo {

    public String code;

    public RelationData data;

    public static class RelationData {
        public String albumTitle;
        public String albumId;
        public String videoId;
    }
}
