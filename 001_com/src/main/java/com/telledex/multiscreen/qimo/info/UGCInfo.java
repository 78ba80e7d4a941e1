/*
 * Describes one user-made video: its name, link, vid, image link and numeric tvId.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: ugc视频信息</p>
 */
public class UGCInfo {
    public String name;
    public String url;
    public String vid;
    public String videoImageUrl;
    public long tvId;
}
