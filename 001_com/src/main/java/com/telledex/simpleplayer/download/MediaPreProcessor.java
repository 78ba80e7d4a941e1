/*
 * Builds a DownloadTask from a MediaData, choosing a branch by its MIME type string. For
 * "video/puma" it checks the URI's type parameter and asks QiyiClient for the tvid's resolution
 * map. It then builds a QiyiDownloadTask for the requested definition. For the six listed
 * net-video types it fetches tracks through the fetcher installed by setNetVideoTrackFetcher,
 * orders them by clarity, and keeps either one matching track or all of them. Any other type
 * becomes a one-track LandeRelDownloadTask pointing at the media URI. Checks that fail return null
 * instead of a task.
 */
package com.telledex.simpleplayer.download;

import android.text.TextUtils;

import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.download.LandeRelDownloadTask.TrackInfo;
import com.telledex.simpleplayer.player.NetVideoPlayer;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher.FetchException;
import com.telledex.simpleplayer.player.NetVideoPlayer.NetVideoTrackFetcher.NetVideoTrack;
import com.telledex.simpleplayer.util.QiyiClient;
import com.telledex.simpleplayer.util.SRCWhiteList;
import com.telledex.utils.ContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns a MediaData into a DownloadTask by its MIME type. "video/puma" becomes a QiyiDownloadTask.
 * The listed net-video types and every other type become a LandeRelDownloadTask.
 */
public class MediaPreProcessor {

  private static final String TAG = "MediaPreProcessor";

  /**
   * Shared by every call in the net-video branch, so it has to be installed before such a
   * MediaData is converted.
   */
  static private NetVideoPlayer.NetVideoTrackFetcher sNetVideoTrackFetcher;

  static {
    // Runs once when the class loads, so QiyiClient is initialized before mediaDataToTask can
    // reach getResList.
    QiyiClient.getInstance().initialize(ContextUtil.getContext());
  }

  static public void setNetVideoTrackFetcher(
      NetVideoPlayer.NetVideoTrackFetcher netVideoTrackFetcher) {
    sNetVideoTrackFetcher = netVideoTrackFetcher;
  }

  /**
   * user is read only in the "video/puma" branch, for its passport cookie and id; the other
   * branches ignore it.
   */
  public static DownloadTask mediaDataToTask(MediaData mediaData, UserInfo user) {
    PLog.d(TAG, "mediaDataToTask");
    String type = mediaData.getType();
    DownloadTask task = null;
    if ("video/puma".equals(type)) {
      int pumaType;
      try {
        // A missing or non-numeric type parameter makes parseInt throw NumberFormatException,
        // which ends the conversion with null; only type 1 goes on.
        pumaType = Integer.parseInt(mediaData.getUri().getQueryParameter("type"));
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return null;
      }
      if (pumaType != 1) {
        PLog.e(TAG, "puma type is not 1, type: " + pumaType);
        return null;
      }

      mediaData.getUri().getBooleanQueryParameter("is_charge", true);

      String tvid = mediaData.getUri().getQueryParameter("tvid");
      String aid = mediaData.getUri().getQueryParameter("aid");
      String cacheid = (String) mediaData.getExtra("cache_id");
      // cache_id becomes the task id; an empty or absent one falls back to tvid.
      if (TextUtils.isEmpty(cacheid)) {
        cacheid = tvid;
      }

      // The definition serves both as the key into the resolution map and as the task's bid; 4 is
      // used when the extra is absent.
      Integer definition = (Integer) mediaData.getExtra("start_definition");
      if (definition == null) {
        definition = Integer.valueOf(4);
      }

      String src = SRCWhiteList.getSRCFullString((String) mediaData.getExtra("push_src"));
      String cookie = user.getPassportCookie();

      Map<String, String> resList = QiyiClient.getInstance().getResList(tvid, src, cookie);
      // The Integer is turned into its decimal string for the lookup, e.g. definition 4 reads key
      // "4"; a missing or empty vid ends with null.
      String vid = resList.get("" + definition);
      if (TextUtils.isEmpty(vid)) {
        PLog.e(TAG, "definition " + definition + " cant be found");
        return null;
      }

      QiyiDownloadTask qiyitask = new QiyiDownloadTask(cacheid, System.currentTimeMillis());
      task = qiyitask;
      task.setTitle(mediaData.getTitle());
      qiyitask.setVideoInfo(aid, tvid, vid, definition, true);
      qiyitask.setUserInfo(user.getPassportId(), user.getPassportCookie());
      qiyitask.setExtra("collection_id",
          (String) mediaData.getExtra("collection_id"));
      qiyitask.setExtra("weburl",
          (String) mediaData.getExtra("weburl"));
      qiyitask.setExtra("source", (String) mediaData
          .getExtra("provider"));
      qiyitask.setExtra("thumbnailurl",
          (String) mediaData.getExtra("thumbnailurl"));
      qiyitask.setExtra("res", definition + "");

      // Joins every key of the resolution map with commas and then drops the trailing comma, e.g.
      // keys 2 and 4 give "2,4"; the order follows the map's key iteration.
      StringBuilder rlstr = new StringBuilder();
      Iterator<String> iter = resList.keySet().iterator();
      while (iter.hasNext()) {
        String res = iter.next();
        rlstr.append(res).append(",");
      }
      if (rlstr.length() > 0) {
        rlstr.deleteCharAt(rlstr.length() - 1);
      }
      qiyitask.setExtra("reslist", rlstr.toString());
      qiyitask.setExtra("infojson", (String) mediaData
          .getExtra("infojson"));
    } else if ("video/landerel.net.acfun".equals(type)
        || "video/landerel.net.baiduyun".equals(type)
        || "video/landerel.net.bilibili".equals(type)
        || "video/landerel.net.mgtv".equals(type)
        || "video/landerel.net.pandatv".equals(type)
        || "video/landerel.net.hanjutv".equals(type)) {
      // Unlike the puma branch, cache_id has no tvid fallback here, and the default definition
      // differs.
      String cacheid = (String) mediaData.getExtra("cache_id");
      Integer definition = (Integer) mediaData.getExtra("start_definition");
      if (definition == null) {
        definition = Integer.valueOf(10001);
      }
      List<NetVideoTrackFetcher.NetVideoTrack> tracks = null;
      try {
        tracks = sNetVideoTrackFetcher.fetchAllTracks(mediaData.getType(), mediaData.getUri(),
            mediaData.getExtras(), "1.0");
      } catch (FetchException e) {
        e.printStackTrace();
        return null;
      }
      if (tracks == null) {
        PLog.e(TAG, "cant fetch tracks");
        return null;
      }

      ArrayList<TrackInfo> tlist = new ArrayList<TrackInfo>();
      // Each track keeps only its first qls entry when it has one, otherwise its first URL plus
      // the HLS proxy flag. A track with neither keeps only its res.
      for (NetVideoTrack track : tracks) {
        TrackInfo ti = new TrackInfo();
        ti.res = track.id;
        if (null != track.qlss && track.qlss.size() > 0) {
          ti.qls = track.qlss.get(0).qls;
          ti.headers = track.qlss.get(0).headers;
        } else if (null != track.urls && track.urls.size() > 0) {
          ti.url = track.urls.get(0).url;
          ti.headers = track.urls.get(0).headers;

          ti.hls = track.hlsProxy;
        }
        tlist.add(ti);
      }
      // The arguments are swapped, so the sort reverses compareCustomClarity's order and the
      // tracks it ranks higher come first.
      Collections.sort(tlist, new Comparator<TrackInfo>() {
        @Override
        public int compare(TrackInfo lhs, TrackInfo rhs) {
          return VideoDefinition.compareCustomClarity(rhs.res, lhs.res);
        }
      });

      // move tracks clearer than the requested definition to the end of the list
      ArrayList<TrackInfo> tmp = new ArrayList<TrackInfo>();
      for (int i = 0; i < tlist.size(); i++) {
        if (VideoDefinition.compareCustomClarity(tlist.get(i).res, definition) > 0) {
          tmp.add(tlist.get(i));
        }
      }
      // Removing and re-appending in tmp order keeps the clearer tracks in sorted order after the
      // rest, e.g. sorted [A,B,C] with B requested becomes [B,C,A].
      for (int i = 0; i < tmp.size(); i++) {
        tlist.remove(tmp.get(i));
        tlist.add(tmp.get(i));
      }

      // This also catches an empty list returned by the fetcher, since only the size is checked.
      if (tlist.size() <= 0) {
        PLog.e(TAG, "tracks list is empty");
        return null;
      }
      Boolean retry = (Boolean) mediaData.getExtra("retry");
      ArrayList<TrackInfo> finalList = tlist;
      // Without a true retry extra, only the first track whose res equals the definition is kept,
      // and no match yields null. With retry, all tracks stay as fallbacks in the order built
      // above.
      if (retry == null || retry == false) {
        finalList = new ArrayList<TrackInfo>();
        for (TrackInfo trackInfo : tlist) {
          if (trackInfo.res == definition.intValue()) {
            finalList.add(trackInfo);
            break;
          }
        }
        if (finalList.isEmpty()) {
          return null;
        }
      }
      StringBuilder sb = new StringBuilder();
      for (TrackInfo trackInfo : finalList) {
        sb.append("track, res=" + trackInfo.res + ", url=" + trackInfo.url + ", hls="
            + trackInfo.hls + ", qls=\n" + trackInfo.qls + "\n");
      }
      PLog.d(TAG, "final tracks:");
      PLog.d(TAG, sb.toString());
      LandeRelDownloadTask tvguotask = new LandeRelDownloadTask(cacheid, System.currentTimeMillis());
      task = tvguotask;
      task.setTitle(mediaData.getTitle());
      tvguotask.setTracks(finalList);
      tvguotask.setExtra("collection_id",
          (String) mediaData.getExtra("collection_id"));
      tvguotask.setExtra("weburl",
          (String) mediaData.getExtra("weburl"));
      tvguotask.setExtra("source", (String) mediaData
          .getExtra("provider"));
      tvguotask.setExtra("thumbnailurl",
          (String) mediaData.getExtra("thumbnailurl"));

      // reslist is built from tlist, not finalList, so it names every fetched resolution even when
      // only one track will be downloaded.
      StringBuilder rlsb = new StringBuilder();
      Iterator<TrackInfo> iterator = tlist.iterator();

      while (iterator.hasNext()) {
        TrackInfo ti = iterator.next();
        rlsb.append(ti.res).append(",");
      }
      if (rlsb.length() > 0) {
        rlsb.deleteCharAt(rlsb.length() - 1);
      }
      String rlstr = rlsb.toString();
      PLog.d(TAG, "res list:" + rlstr);
      tvguotask.setExtra("reslist", rlstr);
      tvguotask.setExtra("tvId", (String) mediaData.getExtra("tvId"));
      tvguotask.setExtra("infojson", (String) mediaData
          .getExtra("infojson"));
    } else {
      // Any other type is downloaded straight from its URI as one track with a fixed res and hls
      // off. The headers extra, if present, must be a HashMap, or the cast throws
      // ClassCastException.
      String cacheid = (String) mediaData.getExtra("cache_id");
      ArrayList<TrackInfo> tlist = new ArrayList<TrackInfo>();
      TrackInfo ti = new TrackInfo();
      ti.res = 10000;
      ti.url = mediaData.getUri().toString();
      ti.headers = (HashMap<String, String>) mediaData.getExtra("headers");
      ti.hls = false;
      tlist.add(ti);

      LandeRelDownloadTask tvguotask = new LandeRelDownloadTask(cacheid, System.currentTimeMillis());
      task = tvguotask;
      task.setTitle(mediaData.getTitle());
      tvguotask.setTracks(tlist);
      tvguotask.setExtra("collection_id",
          (String) mediaData.getExtra("collection_id"));
      tvguotask.setExtra("weburl",
          (String) mediaData.getExtra("weburl"));
      tvguotask.setExtra("source", (String) mediaData
          .getExtra("provider"));
      tvguotask.setExtra("thumbnailurl",
          (String) mediaData.getExtra("thumbnailurl"));
      tvguotask.setExtra("infojson", (String) mediaData
          .getExtra("infojson"));
    }
    return task;
  }
}
