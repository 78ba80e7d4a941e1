/*
 * Turns playback stream descriptions into NetVideoTrack lists for the player, picking one of two
 * back ends by media type. The "wolive" and "wovideo" types query mUnicom.fetchWoItem with wo_*
 * parameters read from the media URI, and every other type queries mApi.getVideoQLSRes with a web
 * URL, a cookie and qlsVer. fetchAllTracks converts every returned entry, while fetchTrackById
 * converts only the first entry whose id equals the requested one. Both return null unless mApi
 * and mUnicom are both non-null. For the "baiduyun" source, convertTrack may strip the QLS data
 * from a track.
 */
package com.telledex.simpleplayer.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.landerel.htmlvideoapi.HtmlVideoApiEntity;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo.StreamResource;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher.FetchException;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher.NetVideoTrack;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher.NetVideoTrack.TrackQls;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher.NetVideoTrack.TrackUrl;
import com.telledex.simpleplayer.unicom.UnicomContentProvider;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.SharePrefereceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state: both dependencies are set once in the constructor and only read
 * afterwards.
 */
public class LandeRelApiTrackFetcher implements NetVideoTrackFetcher {

	public static final String TAG = "LandeRelApiTrackFetcher";

	private HtmlVideoApiEntity mApi;
	private UnicomContentProvider mUnicom;

	public LandeRelApiTrackFetcher(HtmlVideoApiEntity api,
			UnicomContentProvider unicom) {
		mApi = api;
		mUnicom = unicom;
	}

	/**
	 * HtmlVideoApi section
	 */
	private List<NetVideoTrack> convertTracks(
			List<StreamResource> tracks, String source, boolean userQlsEnable) {
		// A null input gives an empty list, never null, and output order follows input order with
		// one track per resource.
		List<NetVideoTrack> nvtArr = new ArrayList<NetVideoTrack>();
		if (tracks != null) {
			for (StreamResource res : tracks) {
				nvtArr.add(convertTrack(res, source, userQlsEnable));
			}
		}
		return nvtArr;
	}
	
	/**
	 * Each string in res.urls becomes its own TrackUrl, and every TrackUrl shares the same
	 * res.header and res.properties references. Non-null qlsContent becomes a one-element qlss
	 * list; otherwise qlss is not touched here.
	 */
	private NetVideoTrack convertTrack(StreamResource res, String source, boolean userQlsEnable) {
			NetVideoTrack nvt = new NetVideoTrack();
			nvt.id = res.res;
			nvt.hlsProxy = res.enableHLS;
			nvt.urls = new ArrayList<NetVideoTrack.TrackUrl>();
			if (res.urls != null) {
				for (String url : res.urls) {
					TrackUrl track = new TrackUrl();
					track.headers = res.header;
					track.url = url;
					track.extras = res.properties;
					nvt.urls.add(track);
				}
			}
			if (res.qlsContent != null) {
				nvt.qlss = new ArrayList<NetVideoTrack.TrackQls>();
				TrackQls track = new TrackQls();
				track.qls = res.qlsContent;
				track.headers = res.qlsHeader;
				track.extras = res.properties;
				nvt.qlss.add(track);
			}
			
			// For "baiduyun", track 10001 always loses its QLS entry. Track 10002 loses it only
			// when the user setting is off and the BAIDUACCE gray flag is off. Example: id 10002
			// with user setting "false" and the flag false gives qlss = null; the same track with
			// the flag true keeps its entry.
			if("baiduyun".equals(source)) {
				if(nvt.id == 10001) {
					nvt.qlss = null;
					Log.d(TAG, "baiduyun high use common qls");
				}				
				
				if(!userQlsEnable && nvt.id == 10002 && !GrayConfigUtils.getGrayConfig(GrayConfigUtils.GrayType.BAIDUACCE)) {
					nvt.qlss = null;
					Log.d(TAG, "disable baiduyun origin qls");
				}				
			}
			return nvt;
	}

	/**
	 * Unicom section: map of track id (as string) to url
	 */
	private List<NetVideoTrack> convertTracks(
			Map<String, String> tracks, String source) {
		// Output order is whatever order the map's entrySet iterates in, so it depends on the Map
		// implementation that fetchWoItem returns.
		List<NetVideoTrack> nvtArr = new ArrayList<NetVideoTrack>();
		if (tracks != null) {
			for (Map.Entry<String, String> res : tracks.entrySet()) {
				nvtArr.add(convertTrack(res.getValue(), res.getKey(), source));
			}
		}
		return nvtArr;
	}

	private NetVideoTrack convertTrack(String url, String res, String source) {
			NetVideoTrack nvt = new NetVideoTrack();
			// The map key is parsed as a decimal track id. A non-numeric or null key makes
			// Integer.valueOf throw NumberFormatException, which nothing in this class catches.
			nvt.id = Integer.valueOf(res);
			// These tracks carry no headers, extras or QLS data. An empty or null url still yields
			// a track, but with an empty urls list.
			nvt.hlsProxy = false;
			nvt.urls = new ArrayList<NetVideoTrack.TrackUrl>();
			if (!TextUtils.isEmpty(url)) {
				TrackUrl track = new TrackUrl();
				track.headers = null;
				track.url = url;
				track.extras = null;
				nvt.urls.add(track);
			}
			return nvt;
	}

	// fetchAllTracks section
	@Override
	public List<NetVideoTrack> fetchAllTracks(String mediaType, Uri mediaUri,
			Map<String, Object> extras ,String qlsVer) throws FetchException {
		// Stays null, not an empty list, when a dependency is missing or when the back end returns
		// null or no entries.
		List<NetVideoTrack> list = null;
		if (mApi != null && mUnicom != null) {
			if ("video/landerel.net.wolive".equals(mediaType)
					|| "video/landerel.net.wovideo".equals(mediaType)) {
				// Strips the prefix, e.g. "video/landerel.net.wolive" becomes "wolive".
				String source = mediaType.replace("video/landerel.net.", "");
				String cid = mediaUri.getQueryParameter("wo_cid");
				String programId = mediaUri.getQueryParameter("wo_programid");
				String startTime = mediaUri.getQueryParameter("wo_starttime");
				String endTime = mediaUri.getQueryParameter("wo_endtime");
				Log.d(TAG, "fetchAllTracks, cid: " + cid + ", source: " + source + ", programId: " + programId + ", startTime: " + startTime + ", endTime: " + endTime);
				// Programme arguments are sent only when wo_programid is non-empty, and the start
				// and end times go in even if they are absent. Example: "?wo_cid=5&wo_programid=9"
				// gives args {"9", null, null}.
				String[] args = null;
				if (!TextUtils.isEmpty(programId)) {
					args = new String[] { programId, startTime, endTime };
				}
				Map<String, String> resList = mUnicom.fetchWoItem(cid, args
						);
				if (resList != null && resList.size() > 0) {
					list = convertTracks(resList,source);
				}
			} else {
				// The replace leaves mediaType unchanged when it lacks the prefix, so the full
				// type string is then passed as the source.
				String source = mediaType.replace("video/landerel.net.", "");
				// This branch requires extras to be non-null, and the "cookie" and "baiduyun_path"
				// values, if present, must be Strings or the casts throw.
				String cookie = (String) extras.get("cookie");
				String baiduyunPath = (String) extras.get("baiduyun_path");
				// A non-empty baiduyun_path takes the place of the media URI as the address sent
				// to the API.
				String webUrl = TextUtils.isEmpty(baiduyunPath) ? 
						mediaUri.toString() : baiduyunPath;
				Log.e(TAG, "fetchAllTracks, webUrl: " + webUrl + ", source: " + source
						+ ", baiduyun_path: " + baiduyunPath + ", qlsVer: " + qlsVer);
				List<StreamResource> resList = mApi.getVideoQLSRes(
						webUrl, source, cookie, qlsVer);
				if (resList != null && resList.size() > 0) {
					// Only the first entry's errorMsg is checked. When it is set, the whole fetch
					// fails with FetchException code 0 and no tracks are returned.
					String errorMsg = resList.get(0).errorMsg;
					if (!TextUtils.isEmpty(errorMsg)) {
						Log.d(TAG, "fetch error, msg: " + errorMsg);
						throw new FetchException(0, errorMsg, null);
					} else {
						// The stored setting must equal "true" exactly; null or any other text
						// counts as disabled.
						boolean userQlsEnable = "true".equals(SharePrefereceUtil.getInstance().getUserQLSAcce());
						list = convertTracks(resList, source, userQlsEnable);
					}
				}
			}
		}
		return list;
	}

	// fetchTrackById section
	
	@Override
	public NetVideoTrack fetchTrackById(int trackId, String mediaType,
			Uri mediaUri, Map<String, Object> extras, String qlsVer) throws FetchException {
		// Mirrors fetchAllTracks but returns a single track, or null when no entry has the
		// requested id.
		NetVideoTrack track = null;
		if (mApi != null && mUnicom != null) {
			if ("video/landerel.net.wolive".equals(mediaType)
					|| "video/landerel.net.wovideo".equals(mediaType)) {
				String source = mediaType.replace("video/landerel.net.", "");
				String cid = mediaUri.getQueryParameter("wo_cid");
				String programId = mediaUri.getQueryParameter("wo_programid");
				String startTime = mediaUri.getQueryParameter("wo_starttime");
				String endTime = mediaUri.getQueryParameter("wo_endtime");
				Log.d(TAG, "fetchTrackById, cid: " + cid + ", source: " + source + ", programId: " + programId + ", startTime: " + startTime + ", endTime: " + endTime);
				String[] args = null;
				if (!TextUtils.isEmpty(programId)) {
					args = new String[] { programId, startTime, endTime };
				}
				Map<String, String> resList = mUnicom.fetchWoItem(cid, args
						);
				if (resList != null && resList.size() > 0) {
					for (java.util.Map.Entry<String, String> res : resList.entrySet()) {
						// Keys are parsed one by one until a match, so a non-numeric key met
						// before the match throws NumberFormatException.
						if (trackId == Integer.valueOf(res.getKey())) {
							track = convertTrack(res.getValue(), res.getKey(),		source);
							break;
						}
					}
				}
			} else {
				String source = mediaType.replace("video/landerel.net.", "");
				String cookie = (String) extras.get("cookie");
				String baiduyunPath = (String) extras.get("baiduyun_path");
				String webUrl = TextUtils.isEmpty(baiduyunPath) ? 
						mediaUri.toString() : baiduyunPath;
				Log.e(TAG, "fetchTrackById, webUrl: " + webUrl + ", source: " + source
						+ ", baiduyun_path: " + baiduyunPath + ", qlsVer: " + qlsVer);
				List<StreamResource> resList = mApi.getVideoQLSRes(
						webUrl, source, cookie, qlsVer);
				if (resList != null && resList.size() > 0) {
					// The error check runs before the search, so an error in the first entry fails
					// the call even if a matching track exists.
					String errorMsg = resList.get(0).errorMsg;
					if (!TextUtils.isEmpty(errorMsg)) {
						Log.d(TAG, "fetch error, msg: " + errorMsg);
						throw new FetchException(0, errorMsg, null);
					} else {
						boolean userQlsEnable = "true".equals(SharePrefereceUtil.getInstance().getUserQLSAcce());
						for (StreamResource res : resList) {
							if(res.res == trackId) {
								track = convertTrack(res, source, userQlsEnable);
								break;
							}
						}
					}
				}
			}		
		}
		return track;
	}

}
