/*
 * Plain data holder for one poster: album kind, payment kind, list position, released episode
 * count, completion flag, cover URL and title. The integer constants give the allowed values for
 * the two kind fields.
 */
package com.telledex.ai.ui;

public class PosterInfo {
    public static final int ALBUM_TYPE_SINGLE = 0;
    public static final int ALBUM_TYPE_VARITY_SHOW = 1;
    public static final int ALBUM_TYPE_EPISODE = 2;

    public static final int VIPTYPE_VIP_FREE = 0;
    public static final int VIPTYPE_COUPON = 1;
    public static final int VIPTYPE_ALL_FREE = 2;
    public static final int VIPTYPE_CHARGE = 3;

    public int albumType;		//影片类型 影片分为“单片”，“综艺”，“电视剧” 
    public int vipType;		//vip 影片分为“vip正片”，“付费券正片”，“免费片，各种剧头预告花絮” 
    public int listNo;		//影片再视频列表中的位置
    public int releasedNumber;	//视频列表中影片已更新集数
    public boolean isAllReleased;	//影片剧集是否已全部更新

    public String posterUrl;  //封面图片
    public String title;	//封面标题

}
