/*
 * Describes one media item for pingback reporting. The constructor reads the media type and
 * resource type pair and creates at most one nested holder that fits it, leaving the others null.
 * toString later branches on the same pair and dereferences that holder, so the pair and the
 * holders must stay in step. Nested holder classes carry the per-kind fields, and getFromJson
 * builds a separate instance from JSON text.
 */
package com.telledex.pingback;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public class PingbackMediaInfo {
    /**
     * Media type codes run from 0 to 4. The constructor creates a holder only for VIDEO, AUDIO and
     * PICTURE, so MIRROR, WIFIDISPLAY or any other value leaves every holder null, and toString
     * then prints just the two codes.
     */
    public static final int MEDIA_TYPE_VIDEO = 0; 
    public static final int MEDIA_TYPE_AUDIO = 1; 
    public static final int MEDIA_TYPE_PICTURE = 2; 
    public static final int MEDIA_TYPE_MIRROR = 3; 
    public static final int MEDIA_TYPE_WIFIDISPLAY = 4; 
    
    /**
     * Resource codes are not contiguous (0, then 6 to 9). Only QIYI changes which holder is
     * created; every other value, known or not, takes the default branch.
     */
    public static final int RESOURCE_TYPE_DLNA = 0;
    public static final int RESOURCE_TYPE_AIRPLAY = 6;
    public static final int RESOURCE_TYPE_QIYI = 7;
    public static final int RESOURCE_TYPE_NET = 8;
    public static final int RESOURCE_TYPE_NONE = 9;
    
    
    public int resourceType = RESOURCE_TYPE_NONE; // Default NONE
    public int mediaType = MEDIA_TYPE_VIDEO; //Default VIDEO
    public int session = 0;
    public boolean isProcessed = false;
    
    /**
     * At most one of these is non-null after construction. For example, (VIDEO, QIYI) gives
     * qiyiInfo, (VIDEO, NET) gives videoInfo, (AUDIO, anything) gives musicInfo and (PICTURE,
     * DLNA) gives pictureInfo.
     */
    public MusicInfo musicInfo;
    public VideoInfo videoInfo;
    public PictureInfo pictureInfo;
    public QimoPictureInfo qimoPictureInfo;

    public QiyiInfo qiyiInfo;
    
    public PingbackMediaInfo(int mt, int rt) {
        mediaType = mt;
        resourceType = rt;
        
        switch (mediaType) {
            case MEDIA_TYPE_VIDEO:
                // Any resource other than QIYI, including NONE, gets a generic VideoInfo.
                switch (resourceType) {
                    case RESOURCE_TYPE_QIYI:
                        qiyiInfo = new QiyiInfo();
                        break;
                    case RESOURCE_TYPE_DLNA:
                    case RESOURCE_TYPE_AIRPLAY:
                    case RESOURCE_TYPE_NET:
                    default:
                        videoInfo = new VideoInfo();
                }
                break;
            case MEDIA_TYPE_AUDIO:
                musicInfo = new MusicInfo();
                break;
            case MEDIA_TYPE_PICTURE:
                switch (resourceType) {
                    case RESOURCE_TYPE_QIYI:
                    	// The new QimoPictureInfo has a null picture, and toString reads
                    	// picture.url, so callers must set picture before printing a QIYI picture
                    	// item.
                    	qimoPictureInfo = new QimoPictureInfo();
                    	break;
                    case RESOURCE_TYPE_DLNA:
                    case RESOURCE_TYPE_AIRPLAY:
                    case RESOURCE_TYPE_NET:
                    default:
                        pictureInfo = new PictureInfo();
                        break;
                }
                break;
        }
    }
    
    /**
     * toString assumes that the holder chosen by the constructor for the current pair is present.
     * Changing mediaType or resourceType after construction can point it at a null holder.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("[MediaInfo, resourceType:");
        sb.append(resourceType);
        sb.append(", mediaType:");
        sb.append(mediaType);
        
        switch (mediaType) {
            case MEDIA_TYPE_VIDEO :
                switch (resourceType) {
                    case RESOURCE_TYPE_QIYI:
                        sb.append(", tvid: ");
                        sb.append(qiyiInfo.tvId);
                        sb.append(" name=" + qiyiInfo.name);
                        break;
                    case RESOURCE_TYPE_DLNA:
                    case RESOURCE_TYPE_AIRPLAY:
                    case RESOURCE_TYPE_NET:
                    default:
                        sb.append(", uri: ");
                        sb.append(videoInfo.uri);
                        // Alternatives are appended after the main uri, each followed by a comma.
                        // With uri a and resList entries b and c, the tail reads ', uri: a,
                        // reslist: b, c, ]'.
                        if (videoInfo.resList != null && videoInfo.resList.size() > 0) {
                            sb.append(", reslist: ");
                            for (VideoInfo vi: videoInfo.resList) {
                                sb.append(vi.uri).append(", ");
                            }
                        }
                        break;
                }
                break;
            case MEDIA_TYPE_AUDIO :
                sb.append(", uri: ");
                sb.append(musicInfo.uri);
            	break;
            case MEDIA_TYPE_PICTURE :
            	switch (resourceType) {
                    case RESOURCE_TYPE_QIYI:
            	    	sb.append(", uri: ");
                        sb.append(qimoPictureInfo.picture.url);
                    	break;
                    case RESOURCE_TYPE_DLNA:
                    case RESOURCE_TYPE_AIRPLAY:
                    case RESOURCE_TYPE_NET:
                    default:
                    	sb.append(", uri: ");
                        sb.append(pictureInfo.url);
                        break;
                }
                break;
        }
        
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * This is a non-static inner class, so each VideoInfo needs an enclosing PingbackMediaInfo, as
     * in the constructor. resList nests further VideoInfo entries whose uri values toString
     * prints.
     */
    public class VideoInfo {
        public String uri = "";
        public String name = "";
        
        public long playedLength = 0;
        public double playedPercent;
        public String source = "";
        
        public String res = "";
        
        public List<VideoInfo> resList;
        
        public int[] resFakeList;
        
        public Map<String, String> requestHeaders = null;
        
        public String platform = "";
        
        public String fc = "";
        
        public String tvId = "";
        public boolean danmaku = false;
        public String uuid = "";
        public String webUrl = "";
        public String bdyDocId = "";
        
        public String id1 = "";
        public String id2 = "";
        public String cookie = "";
        public String bdyPath = "";
        public String danmakuContent = "";
        public String thumbnailUrl = "";
        public String realRes = "";
        public String tvgAppVer = "";
        
        public String isVip = "";
        public String cacheId = "";
        public boolean isCache = false;
        
        public int qimoType = -1;

    }
    
    /**
     * Several fields start non-zero (res 4, previewType 1, previewTime 6, previewTipType -1,
     * skipHeadAndTail true), so an untouched holder does not report all zeros.
     */
    public class QiyiInfo {
    	public int isLive;
    	public String author = "";
        public String uuid = "";
        public String uid = "";
        public String platform = "";
        public int isVip = 0;
        public String albumId = "";
        public String sourceId = "";
        public long history = 0;
        public String tvId = "";
        public String vId = "";
        public String name = "";
        public int isLogin = 0;
        public int startRes = 0;
        public int res = 4;
        public String audioTrack = "";
        public String cid = "";
        public int previewMode = 0;
        public int previewType = 1;
        public int previewTime = 6;
        public int previewTipType = -1;
        public int openForOversea = 0;
        public String boss = "";
        public String ctype = "";
        public String source = "";
        public String fc = "";
        public boolean danmaku = false;
        public String offline_url = "";
        public int[] resList = null;
        public String webUrl = "";
        public String thumbnailUrl = "";
        public String landerelAuth = "";
        public String telecomParam = "";
        public boolean skipHeadAndTail = true;
        public String local_path = "";
        // VIP video pingback
        public String v_type = ""; 
        public int isMember = 0; //是否是奇军
        public String v_surplus = ""; //过期时间
        // Tennis VIP video pingback
        public String tennis_v_type = ""; 
        public int isTennisMember = 0; //是否是奇军
        public String tennis_v_surplus = ""; //过期时间
        // Sport VIP video pingback
        public String sport_v_type = ""; 
        public int isSportMember = 0; //是否是奇军
        public String sport_v_surplus = ""; //过期时间
        // video error code
        public String errorCode = "";
        // video cache info
        public String cacheId = "";
        public boolean isCache = false;
        public int qimoType = 0;
        public boolean shortVideo = false;
    }
    
    public class MusicInfo {
        public String uri = "";
        public String name = "";
        
        public String artist = "";
        public String album = "";
        public String albumUri = "";
        public String source = "";
        public String songId;
    }
    
    /**
     * Unlike the other holders, this class is static, so it can be created without an enclosing
     * instance. QimoPictureInfo reuses it for the current picture and for the before and after
     * lists.
     */
    public static class PictureInfo {
        public String url = "";
        public String thumburl;
        public String originurl;
    }
    
    public class QimoPictureInfo {
        public String cookie = "";
        public PictureInfo picture;
        public List<PictureInfo> before;
        public List<PictureInfo> after;
        public String source = "";
        public String direction;
    }
    
    public class SubTitleInfo {
        public String uri = "";
        public String language = "";
    }
    
    /**
     * Uses a fresh Gson and ignores the receiver's own fields. The returned object's holders come
     * from the JSON, not from the constructor's switch, because Gson does not call the
     * two-argument constructor.
     */
    public PingbackMediaInfo getFromJson(String json) {
        PingbackMediaInfo obj = null;
        Gson gson = new Gson();
        obj = gson.fromJson(json, PingbackMediaInfo.class);
        return obj;
    }
}
