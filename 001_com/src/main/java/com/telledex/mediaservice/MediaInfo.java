/*
 * Describes one media item to be played; its media type and resource type decide which single
 * detail object is filled in. The constructor creates one detail object for audio, video or
 * picture, picking the Qiyi variant when the resource type is RESOURCE_TYPE_QIYI, and none for
 * other media types. clone and toString branch on the same two codes. clone replaces each non-null
 * detail object with that object's own clone, so a copy's details can be edited apart from the
 * original's.
 */
package com.telledex.mediaservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaInfo implements Cloneable {
	
	public final static int RESOURCE_TYPE_DLNA = 0;
	public final static int RESOURCE_TYPE_AIRPLAY = 6;
	public final static int RESOURCE_TYPE_QIYI = 7;
	public final static int RESOURCE_TYPE_NONE = 9;
	public final static int RESOURCE_TYPE_NET = 8;
	/**
	 * The constructor always overwrites this default with its argument.
	 */
	public int resourceType = RESOURCE_TYPE_NONE;
	
	public final static int MEDIA_TYPE_VIDEO = 0;
	public final static int MEDIA_TYPE_AUDIO = 1;
	public final static int MEDIA_TYPE_PICTURE = 2;
	public final static int MEDIA_TYPE_MIRROR = 3;
	public final static int MEDIA_TYPE_WIFIDISPLAY = 4;
	public int mediaType = MEDIA_TYPE_VIDEO;
	public int session = 0;
	public boolean isProcessed = false;

	public VideoInfo videoInfo;
	public MusicInfo musicInfo;
	public PictureInfo pictureInfo;
	public QiyiInfo qiyiInfo;
	public QimoPictureInfo qimoPictureInfo;
	
	/**
	 * Example: (MEDIA_TYPE_PICTURE, RESOURCE_TYPE_QIYI) creates only qimoPictureInfo and leaves
	 * pictureInfo null, while (MEDIA_TYPE_MIRROR, any) creates no detail object. Code that reads a
	 * detail field has to use the same type pairing.
	 */
	public MediaInfo(int mediatype,int resourceType) {
		this.mediaType = mediatype;
		this.resourceType = resourceType;
		switch (mediaType) {
		case MediaInfo.MEDIA_TYPE_AUDIO:
			musicInfo = new MusicInfo();
			break;
		case MediaInfo.MEDIA_TYPE_VIDEO:
			// Only the Qiyi resource type gets QiyiInfo; DLNA, AirPlay, net and any other value
			// get VideoInfo.
			switch (this.resourceType) {
			case RESOURCE_TYPE_QIYI:
				qiyiInfo = new QiyiInfo();
				break;

			default:
				videoInfo = new VideoInfo();
				break;
			}
			break;
		case MediaInfo.MEDIA_TYPE_PICTURE:
			switch (this.resourceType) {
			case RESOURCE_TYPE_QIYI:
				qimoPictureInfo = new QimoPictureInfo();
				break;

			default:
				pictureInfo = new PictureInfo();
				break;
			}

			break;
		default:
			break;
		}

	}

	@Override
	public MediaInfo clone() {
		MediaInfo mMediaInfo = null;
		try {
			// super.clone copies fields shallowly, so the copy would share detail objects with
			// this one; the lines below put in clones of each non-null one.
			mMediaInfo = (MediaInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
		if(videoInfo != null) mMediaInfo.videoInfo = videoInfo.clone();
		if(musicInfo != null) mMediaInfo.musicInfo = musicInfo.clone();
		if(pictureInfo != null) mMediaInfo.pictureInfo = pictureInfo.clone();
		if(qiyiInfo != null) mMediaInfo.qiyiInfo = qiyiInfo.clone();
		if(qimoPictureInfo != null) mMediaInfo.qimoPictureInfo = qimoPictureInfo.clone();
		return mMediaInfo;
	}

	public String toString() {
		// Reads the detail object the constructor created for this type pair. For non-Qiyi video,
		// uri "a" with resList [b, c] gives "..., uri: a, reslist: b, c, ]", since every list
		// entry is followed by ", ".
		StringBuffer info = new StringBuffer("[MediaInfo, resourceType:"+resourceType+", mediaType:" + mediaType);
		switch (mediaType) {
		case MEDIA_TYPE_VIDEO:
			switch (resourceType) {
			case RESOURCE_TYPE_QIYI:
				info.append(", tvid: " + qiyiInfo.tvId + " name=" + qiyiInfo.name);
				info.append("]");
				break;
			default:
				info.append(", uri: " + videoInfo.uri);
				if(videoInfo.resList != null && videoInfo.resList.size() > 0){
					info.append(", reslist: ");
					for(VideoInfo vi : videoInfo.resList){
						info.append(vi.uri).append(", ");
					}
				}
				info.append("]");
				break;
			}
			break;
		case MEDIA_TYPE_AUDIO:
			info.append(", uri: " + musicInfo.uri);
			info.append("]");
			break;
		case MEDIA_TYPE_PICTURE:
			switch(resourceType){
			case RESOURCE_TYPE_QIYI:
				info.append(", uri: " +qimoPictureInfo.picture.url);
				info.append("]");
				break;
			default:
				info.append(", uri: " +pictureInfo.url);
				info.append("]");
				break;
			}
			break;
		default:
			info.append("]");
			break;
		}
		return info.toString();
	}

	/**
	 * Static nested, unlike the other detail classes, so it can be created without an enclosing
	 * MediaInfo; QimoPictureInfo holds instances in picture, before and after. originurl and
	 * thumburl start null.
	 */
	public static class PictureInfo implements Cloneable {
		public String url;
		public String originurl;
		public String thumburl;

		public PictureInfo() {
			this.url = "";
		}

		/**
		 * A shallow copy is enough because every field is an immutable String.
		 */
		public PictureInfo clone() {
			PictureInfo mPictureInfo = null;
			try {
				mPictureInfo = (PictureInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return mPictureInfo;
		}
	}
	
	public class SubTitleInfo implements Cloneable {
		public String uri;
		public String language;

		public SubTitleInfo() {
			this.uri = "";
			this.language = "";
		}

		public SubTitleInfo clone() {
			SubTitleInfo mSubTitleINfo = null;
			try {
				mSubTitleINfo = (SubTitleInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return mSubTitleINfo;
		}
	}

	public class MusicInfo implements Cloneable {
		public String uri;
		public String name;
		public String artist;
		public String album;
		public String albumUri;
		public String songId;
		public String source;

		/**
		 * songId is the one field left out here, so it starts null while the other strings start
		 * empty.
		 */
		public MusicInfo() {
			this.uri = "";
			this.name = "";
			this.artist = "";
			this.album = "";
			this.albumUri = "";
			this.source = "";
		}

		public MusicInfo clone() {
			MusicInfo mMusicInfo = null;
			try {
				mMusicInfo = (MusicInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return mMusicInfo;
		}
	}

	public class VideoInfo implements Cloneable {
		public String uri;
		public String name;
		public long playedLength;
		public double playedPercent;
		public String source;
		public String res;
		public int[] resFakeList;
		public Map<String, String> requestHeaders = null;
		public String platform;
		public String fc;
		public String tvId;
		public boolean danmaku;
		public String uuid;
		public String webUrl;
		public String bdyDocId;
		public String id1;
		public String id2;
		public String cookie;
		public String bdyPath;
		public String danmakuContent;
		public String thumbnailUrl;
		public String realRes;
		public String tvgAppVer;
		public String isVip;
		public String cacheId;
		public boolean isCache;
		public int qimoType;
		/**
		 * toString lists each entry's uri, and clone puts a clone of each entry into a new list.
		 */
		public List<VideoInfo> resList;
		public String programId;

		/**
		 * Strings start empty so reads meet "" rather than null. requestHeaders, resList and
		 * resFakeList start null, and qimoType starts at -1, whereas QiyiInfo starts its own
		 * qimoType at 0.
		 */
		public VideoInfo() {
			this.uri = "";
			this.name = "";
			this.playedLength = 0;
			this.source = "";
			this.res = "";
			this.requestHeaders = null;
			this.platform = "";
			this.fc="";
			this.tvId = "";
			this.danmaku = false;
			this.uuid = "";
			this.webUrl = "";
			this.bdyDocId = "";
			this.id1 = "";
			this.id2 = "";
			this.cookie = "";
			this.bdyPath = "";
			this.danmakuContent = "";
			this.thumbnailUrl = "";
			this.realRes = "";
			this.tvgAppVer = "";
			this.isVip = "";
			this.qimoType = -1;
			this.programId = "";
			this.cacheId = "";
			this.isCache = false;
		}

		/**
		 * requestHeaders is copied into a new HashMap, and each resList entry is cloned, recursing
		 * into nested lists. The copy's map and list can then change without touching the
		 * original's. resFakeList is copied only by super.clone, so the copy points to the same
		 * int array.
		 */
		public VideoInfo clone() {
			VideoInfo mVideoInfo = null;
			try {
				mVideoInfo = (VideoInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
			if(requestHeaders != null){
				mVideoInfo.requestHeaders = new HashMap<String, String>();
				mVideoInfo.requestHeaders.putAll(requestHeaders);
			}
			if(resList != null){
				mVideoInfo.resList = new ArrayList<VideoInfo>();
				for(VideoInfo vInfo:resList){
					mVideoInfo.resList.add(vInfo.clone());
				}
			}
			return mVideoInfo;
		}
	}
	
	/**
	 * cookie and source start empty; picture, before and after start null.
	 */
	public class QimoPictureInfo implements Cloneable{
		public String cookie;
		public String direction;
		public PictureInfo picture;
		public List<PictureInfo> before;
		public List<PictureInfo> after;
		public String source;
		public QimoPictureInfo() {
			this.cookie = "";
			this.source = "";
		}

		/**
		 * picture is cloned on every call. before and after, when set, are rebuilt as new lists of
		 * cloned entries.
		 */
		public QimoPictureInfo clone() {
			QimoPictureInfo mPictureInfo = null;
			try {
				mPictureInfo = (QimoPictureInfo) super.clone();
				mPictureInfo.picture = this.picture.clone();
				if(before != null){
					mPictureInfo.before = new ArrayList<PictureInfo>();
					for(PictureInfo pInfo : before){
						mPictureInfo.before.add(pInfo.clone());
					}
				}
				if(after != null){
					mPictureInfo.after = new ArrayList<PictureInfo>();
					for(PictureInfo pInfo : after){
						mPictureInfo.after.add(pInfo.clone());
					}
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return mPictureInfo;
		}
	}

	
	/**
	 * Defaults other than empty or zero: res 4, videoSpeed 1, previewType 1, previewTime 6,
	 * previewTipType -1 and skipHeadAndTail true; resList starts null.
	 */
	public class QiyiInfo implements Cloneable {
		public String author;
		public String uuid;
		public String uid;
		public String platform;
		public int isVip;
		public String albumId;
		public String sourceId;
		public long history;
		public String tvId;
		public String vId;
		public String name;
		public int isLogin;
		public int startRes;
		public int res;
		public String audioTrack;
		public float videoSpeed;
		public String cid;
		public int previewMode;
		public int previewType;
		public int previewTime;
		public int previewTipType;
		public int openForOversea;
		public String boss;
		public String ctype;
		public String source;
		public String fc;
		public boolean danmaku;
		public String offline_url;
		public String thumbnailUrl;
		public int[] resList;
		public String webUrl;
		public String landerelAuth;
		public String telecomParam;
		public boolean skipHeadAndTail;
		public int isLive;
		public String local_path;
		public String v_type;
		public int isMember;
		public String v_surplus;
		public String tennis_v_type;
		public int isTennisMember;
		public String tennis_v_surplus;
		public String sport_v_type;
		public int isSportMember;
		public String sport_v_surplus;
		public String errorCode;
		public String cacheId;
		public boolean isCache;
		public int qimoType;
		public boolean shortVideo;

		public QiyiInfo() {
			this.author = "";
			this.uuid = "";
			this.uid = "";
			this.platform = "";
			this.isVip = 0;
			this.albumId = "";
			this.sourceId = "";
			this.history = 0;
			this.tvId = "";
			this.vId = "";
			this.name = "";
			this.isLogin = 0;
			this.startRes = 0;
			this.res = 4;
			this.audioTrack = "";
			this.videoSpeed = 1;
			this.cid = "";
			this.previewMode = 0;
			this.previewType = 1;
			this.previewTime = 6;
			this.previewTipType = -1;
			this.openForOversea = 0;
			this.boss = "";
			this.ctype = "";
			this.source = "";
			this.fc = "";
			this.danmaku = false;
			this.offline_url = "";
			this.resList = null;
			this.webUrl = "";
			this.thumbnailUrl = "";
			this.landerelAuth = "";
			this.telecomParam = "";
			this.skipHeadAndTail = true;
			this.local_path = "";
			this.v_type = "";
			this.isMember = 0;
			this.v_surplus = "";
			this.tennis_v_type = "";
			this.isTennisMember = 0;
			this.tennis_v_surplus = "";
			this.sport_v_type = "";
			this.isSportMember = 0;
			this.sport_v_surplus = "";
			this.errorCode = "";
			this.cacheId = "";
			this.isCache = false;
			this.qimoType = 0;
			this.shortVideo = false;
		}

		public QiyiInfo clone() {
			QiyiInfo mQiyiInfo = null;
			try {
				mQiyiInfo = (QiyiInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
			// resList is the only field given its own copy. Arrays.copyOf with the full length
			// builds a separate array with the same elements, so {1, 2, 4} is copied as {1, 2, 4},
			// and writing to the copy leaves the original unchanged.
			if(resList != null)
				mQiyiInfo.resList = Arrays.copyOf(resList, resList.length);
			return mQiyiInfo;
		}
	}
}
