/*
 * Turns a pushed play request into a MediaListClip, which pairs a list of MediaInfo items with the
 * index to start at. Each item is built from LandeRelClient responses along one of two paths, and
 * applyLanderelVrs is read again on every call to choose between them. getAvlist and
 * getEpisodeList build a template item from the request, stash its history, and retry the fetch.
 * If every attempt fails they return a one-item fallback clip, so their result is never null. The
 * static page methods fetch the pages on either side of the current tvId to extend a list forward
 * or backward. authVideoVipInfo fills in VIP and preview fields on a worker thread that the caller
 * joins.
 */
package com.telledex.multiscreen.qimo;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo.Value;
import com.telledex.multiscreen.qimo.info.LiveProgramInfo;
import com.telledex.multiscreen.qimo.info.QimoAlbumInfo;
import com.telledex.multiscreen.qimo.info.QimoAuthInfo;
import com.telledex.multiscreen.qimo.info.QimoInfo;
import com.telledex.multiscreen.qimo.info.QimoLiveAuthInfo;
import com.telledex.multiscreen.qimo.info.SDVListInfo;
import com.telledex.multiscreen.qimo.info.LandeRelPlayInfo;
import com.telledex.multiscreen.qimo.info.UGCInfo;
import com.telledex.multiscreen.qimo.info.UserInfo;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.service.MediaManager.MediaListClip;
import com.telledex.simpleplayer.PlayerConstants;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.IdUtils;
import com.telledex.utils.NumberUtils;
import com.telledex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Builds play lists for the Qimo push flow from either the Qiyi-style or the LandeRel-style services,
 * chosen per call by the gray config.
 */
public class OldQimoController {

    private static final String TAG = "OldQimoController";

    /**
     * Attempt count for the retry loops in getAvlist and both episode-list methods. Each failed
     * attempt, the last one included, is followed by a one second sleep, so a request that never
     * succeeds blocks for at least five seconds before the fallback clip is returned.
     */
    private static final int MAX_RETRY = 5;

    /**
     * Episodes per page in both paths. videoOrder / PAGE_SIZE selects the page and videoOrder %
     * PAGE_SIZE the offset inside it. Most callers also fetch one adjacent page and merge it, so a
     * built list spans two pages.
     */
    public static final int PAGE_SIZE = 50;

    /**
     * Base error code placed on items. The code appends "01" when the requested episode is out of
     * range or no album or source id can be used, and "02" when every retry of an episode-list
     * fetch returned null.
     */
    public static final String VRS_ERROR_CODE = "221819";

    /**
     * The gray flag is read on each call and never cached, so a change in the config takes effect
     * on the next request.
     */
    private static boolean applyLanderelVrs() {
        return GrayConfigUtils.getGrayConfig(GrayConfigUtils.GrayType.TVGUOVRS);
    }

    // ================ start Qimo control =================
    private MediaManager.MediaListClip getVideoList(MediaInfo mediaItem) {
        // Returns null on failure; getAvlist owns the retry and the fallback.
        return applyLanderelVrs() ? getVideoListLanderel(mediaItem) : getVideoListQiyi(mediaItem);
    }

    /**
     * Both targets end with a fallback clip, so the result is never null and its start item always
     * exists.
     */
    public MediaManager.MediaListClip getEpisodeList(Value value, MediaInfo playingMediaInfo) {
        return applyLanderelVrs() ? getEpisodeListLanderel(value, playingMediaInfo) : getEpisodeListQiyi(value, playingMediaInfo);
    }

    /**
     * Returns only the items that follow the current tvId, or null when the item type or album
     * does not qualify or a fetch fails; callers must handle null.
     */
    public static List<MediaInfo> getNextPageMedia(MediaInfo mediaInfo) {
        return applyLanderelVrs() ? getNextPageMediaLanderel(mediaInfo) : getNextPageMediaQiyi(mediaInfo);
    }

    /**
     * Returns only the items that come before the current tvId, or null in the same cases as
     * getNextPageMedia.
     */
    public static List<MediaInfo> getLastPageMedia(MediaInfo mediaInfo) {
        return applyLanderelVrs() ? getLastPageMediaLanderel(mediaInfo) : getLastPageMediaQiyi(mediaInfo);
    }

    /**
     * Builds a clip around the request's album and tvId rather than a chosen episode. Blocks the
     * calling thread for the whole retry loop.
     */
    public MediaListClip getAvlist(Value value) {
        MediaInfo ms = buildMediaInfo(value);
        MediaListClip mediaClip = null;
        int retry = 0;
        // The request's history is saved here and replaced with "-1" on the caller's Value, so the
        // next step sees no resume point. The saved value is put back only on the start item at
        // the end. For example, "120" gives 120, while "-5", "abc" or an empty string all end up
        // as 0.
        long oldHis = parseLong(value.history, 0);
        value.history = "-1";

        Log.v(TAG, "mValue.aid = " + value.aid);
        while (mediaClip == null && retry < MAX_RETRY) {
            retry++;
            mediaClip = getVideoList(ms);
            if (mediaClip == null) {
                try {
                    Log.d(TAG, "get old qimo video list failed, try again");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The interrupt flag is restored, but the loop does not check it. Every later
                    // Thread.sleep then throws at once, so the remaining attempts run with no
                    // delay.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The fallback reuses ms, the item built from the request. Any fields that getVideoList
        // already wrote on it, such as isLive, stay on the fallback item.
        if (mediaClip == null) {
            List<MediaInfo> dummyClip = new ArrayList<MediaInfo>();
            dummyClip.add(ms);
            mediaClip = new MediaListClip(dummyClip, 0);
        }
        // Only the start item carries the resume position; every other item keeps the history of 0
        // set when it was built.
        mediaClip.list.get(mediaClip.startPos).qiyiInfo.history = oldHis > 0 ? oldHis : 0;
        return mediaClip;
    }

    /**
     * Resolves which episode list to load from the request, or from the item now playing when the
     * request has no album id.
     */
    private MediaListClip getEpisodeListQiyi(Value value, MediaInfo playingMediaInfo) {

        MediaInfo ms = buildMediaInfo(value);
        MediaListClip mediaClip = null;
        int retry = 0;
        // backup value.history
        long oldHis = parseLong(value.history, 0);
        value.history = "-1";

        // guess albumid and sourceId
        String aid = "";
        String sourceId = "";
        // A channel_id of "6" routes the request id to the sourceId path in getVideoListByAlbum,
        // and any other channel treats it as an album id. When both ids end up empty,
        // getVideoListByAlbum returns a one-item list marked "01". The loop then stops after its
        // first attempt.
        if (!TextUtils.isEmpty(value.aid)) {
            if ("6".equals(value.channel_id)) {
                sourceId = value.aid;
            } else {
                aid = value.aid;
            }
        } else if (playingMediaInfo != null && playingMediaInfo.qiyiInfo != null) {
            aid = playingMediaInfo.qiyiInfo.albumId;
            sourceId = playingMediaInfo.qiyiInfo.sourceId;
        }

        Log.v(TAG, "aid = " + aid + ", sourceId = " + sourceId);
        while (mediaClip == null && retry < MAX_RETRY) {
            retry++;
            mediaClip = getVideoListByAlbum(ms, aid, sourceId, value.episode);
            if (mediaClip == null) {
                try {
                    Log.d(TAG, "get old qimo video list failed, try again");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        if (mediaClip == null) {
            // This code is reached only after all MAX_RETRY attempts returned null. A list that
            // loaded but has no such episode is marked "01" inside getVideoListByAlbum instead.
            ms.qiyiInfo.errorCode = VRS_ERROR_CODE + "02";
            List<MediaInfo> dummyClip = new ArrayList<MediaInfo>();
            dummyClip.add(ms);
            mediaClip = new MediaListClip(dummyClip, 0);
        }
        mediaClip.list.get(mediaClip.startPos).qiyiInfo.history = oldHis > 0 ? oldHis : 0;
        return mediaClip;
    }

    /**
     * Same backup, retry and fallback sequence as getEpisodeListQiyi, but this path has no
     * sourceId, so channel_id is not consulted.
     */
    private MediaListClip getEpisodeListLanderel(Value value, MediaInfo playingMediaInfo) {
        MediaInfo ms = buildMediaInfo(value);
        MediaListClip mediaClip = null;
        int retry = 0;
        // backup value.history
        long oldHis = parseLong(value.history, 0);
        value.history = "-1";

        // guess albumid
        String aid = "";
        if (!TextUtils.isEmpty(value.aid)) {
            aid = value.aid;
        } else if (playingMediaInfo != null && playingMediaInfo.qiyiInfo != null) {
            aid = playingMediaInfo.qiyiInfo.albumId;
        }

        Log.v(TAG, "getEpisodeListLanderel aid = " + aid);
        while (mediaClip == null && retry < MAX_RETRY) {
            retry++;
            // getVideoListByAlbumLanderel returns null only when the play info fetch fails or
            // yields an empty list, and each of those causes another attempt.
            mediaClip = getVideoListByAlbumLanderel(ms, aid, value.episode);
            if (mediaClip == null) {
                try {
                    Log.d(TAG, "get old qimo video list failed, try again");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.w(TAG, "getEpisodeListLanderel interrupted: ", e);
                    Thread.currentThread().interrupt();
                }
            }
        }

        if (mediaClip == null) {
            ms.qiyiInfo.errorCode = VRS_ERROR_CODE + "02";
            List<MediaInfo> dummyClip = new ArrayList<>();
            dummyClip.add(ms);
            mediaClip = new MediaListClip(dummyClip, 0);
        }
        mediaClip.list.get(mediaClip.startPos).qiyiInfo.history = oldHis > 0 ? oldHis : 0;
        return mediaClip;
    }

    /**
     * Selects a fetch strategy from the last two characters of the album id. The videoOrder from
     * LandeRelClient is 1-based, so order 120 gives page 119 / 50 = 2. An order of 0 gives (0 - 1)
     * / 50, which Java truncates to page 0.
     */
    private MediaListClip getVideoListQiyi(MediaInfo mediaItem) {
        String aid = mediaItem.qiyiInfo.albumId;
        String tvid = mediaItem.qiyiInfo.tvId;
        int videoOrder = LandeRelClient.getVideoOrder(aid, tvid);
        //videoOrder从1开始
        int pageNo = (videoOrder - 1) / PAGE_SIZE; //从0开始
        List<MediaInfo> mediaList = null;
        int ret = 0;
        // With a sourceId of 0 the list is the template item alone, rewritten from the album info.
        // When albumType is 6 the list holds the SDV entries, starting at the current album. Any
        // other combination leaves mediaList null, so the method returns null and the caller
        // retries.
        if (aid.endsWith("00") || aid.endsWith("07")) {
            {
                QimoAlbumInfo qiyiAinfo = LandeRelClient.getAlbumInfo(aid);
                if (qiyiAinfo == null) {
                    Log.v(TAG, "GET qiyiAinfo failed");
                } else {
                    Log.v(TAG, "albumType=" + qiyiAinfo.data.albumType);
                    if (qiyiAinfo.data.sourceId == 0) {
                        // 普通点播／直播／卡通
                        Log.v(TAG, "GET Qimo Video vip info>>>" + "aid=" + aid + " isVip=" + mediaItem.qiyiInfo.isVip);
                        mediaList = getQiyiVideoFromQimoAlbumInfo(mediaItem, qiyiAinfo);

                    } else if (qiyiAinfo.data.albumType == 6) {
                        Log.v(TAG, "GET SDV Video info>>>" + "sourceId=" + qiyiAinfo.data.sourceId);
                        String type = String.valueOf(qiyiAinfo.data.albumType);
                        String sourceId = String.valueOf(qiyiAinfo.data.sourceId);
                        SDVListInfo sdvListInfo = LandeRelClient.getSDVListInfo(type, sourceId);
                        if (sdvListInfo != null) {
                            mediaList = getQiyiVideoFromSDVListInfo(mediaItem, sdvListInfo, qiyiAinfo.data.albumType);
                            ret = getVideoIndexFromSDVListInfo(mediaList, mediaItem);
                        }
                    }
                }
            }
        } else if (aid.endsWith("01") || aid.endsWith("08")) {
            QimoAlbumInfo qiyiAinfo = LandeRelClient.getAlbumInfo(aid);
            if (qiyiAinfo == null) {
                Log.v(TAG, "GET Album info failed");
            } else {

                // The current page and the one after it are merged so that playback can run past
                // the page boundary. If either fetch fails, the merge is skipped. If the current
                // page itself is null, getQiyiVideoFromQimoInfo catches the error and returns an
                // empty list, which makes this call return null.
                QimoInfo qimoInfo = LandeRelClient.getQimoInfo(aid, pageNo);
                QimoInfo nextQimoInfo = LandeRelClient.getQimoInfo(aid, pageNo+1);
                if (qimoInfo != null && nextQimoInfo != null) {
                    qimoInfo.data.vlist.addAll(nextQimoInfo.data.vlist);
                }
                // The name suggests otherwise, but nothing is reordered here. The method returns
                // the index of the first vlist entry whose id, as a string, equals tvid, or 0 when
                // none matches.
                ret = moveQimoListHeadToCurrent(qimoInfo, tvid);
                mediaList = getQiyiVideoFromQimoInfo(mediaItem, qimoInfo, qiyiAinfo.data.albumType);
            }
        } else if (aid.endsWith("09")) {
            UGCInfo ugcInfo = LandeRelClient.getUGCInfo(aid);
            if (ugcInfo == null) {
                Log.v(TAG, "GET Ugc info failed");
            } else {
                mediaList = getQiyiVideoFromQimoUGCInfo(mediaItem, ugcInfo);
            }
        } else if (aid.endsWith("16")) {

        } else if (aid.endsWith("22")) {
            // 直播 > 获取直播节目信息 > 获取直播Auth鉴权 > 更新isVip
            mediaItem.qiyiInfo.isLive = 1;
            LiveProgramInfo liveInfo = LandeRelClient.getLiveProgramInfo(tvid);
            if (liveInfo == null) {
                Log.v(TAG, "GET Live info failed");
            } else {
                if (liveInfo.isVipVideo) {
                    QimoLiveAuthInfo qimoLiveAuthInfo = LandeRelClient.getLiveAuthorityInfo(aid, mediaItem.qiyiInfo.author);
                    // previewMode changes from the -1 set in buildMediaInfo to 0 only when the
                    // live auth response code equals "A00000"; any other response leaves it
                    // unchanged.
                    if (qimoLiveAuthInfo != null && "A00000".equals(qimoLiveAuthInfo.code)) {
                        mediaItem.qiyiInfo.previewMode = 0;
                    }
                }
                // isVip follows the live program info whether or not the auth call succeeded.
                mediaItem.qiyiInfo.isVip = liveInfo.isVipVideo == true ? 1 : 0;
                mediaList = getQiyiVideoFromQimoLiveInfo(mediaItem, liveInfo);
            }
        } else if (aid.endsWith("23")) {
            // No list is built in this branch, so the method returns null here.
            mediaItem.qiyiInfo.isLive = 1;
        }

        // An empty list counts as a failure, just like null, so the caller's retry loop runs
        // again.
        return (mediaList == null || mediaList.size() == 0) ? null : new MediaListClip(mediaList, ret);
    }

    /**
     * First fetches by album and tvId. When getPageNo is not -1, the following page's tvs are
     * appended so the list extends past the current page. The start index is worked out in
     * getMediaClipFromLandeRelPlayInfo.
     */
    private MediaListClip getVideoListLanderel(MediaInfo mediaItem) {
        String aid = mediaItem.qiyiInfo.albumId;
        String tvid = mediaItem.qiyiInfo.tvId;
        LandeRelPlayInfo landerelPlayInfo = LandeRelClient.getLandeRelPlayInfo(aid, tvid);

        if (landerelPlayInfo != null) {
            int pageNo = landerelPlayInfo.getPageNo();
            if (pageNo != -1) {
                Log.d(TAG, "getVideoListLanderel get next 50 video, page " + (pageNo+1));
                LandeRelPlayInfo tmp = LandeRelClient.getLandeRelPlayInfo(aid, pageNo+1);
                if (tmp != null) {
                    landerelPlayInfo.data.album.tvs.addAll(tmp.data.album.tvs);
                }
            }
            MediaListClip mediaClip = getMediaClipFromLandeRelPlayInfo(mediaItem, landerelPlayInfo);
            if (mediaClip.list.size() > 0) {
                return mediaClip;
            }
        }

        return null;
    }

    private MediaListClip getVideoListByAlbum(MediaInfo mediaItem, String aid, String sourceId, String episodeIndex) {
        // episodeIndex is 1-based text. An unparsable or missing value parses as 0, giving
        // videoOrder -1, and the text "-1" gives -2, which this method treats as a request for the
        // last episode.
        int videoOrder = NumberUtils.parseInt(episodeIndex, 0) - 1;
        //videoOrder从0开始
        List<MediaInfo> mediaList = null;
        QimoInfo qimoInfo = null;
        int ret = 0;

        // SDV lists come back reversed from getQiyiVideoFromSDVListInfo, and index 0 is used as
        // the fallback. A videoOrder of -1 falls into the out-of-range branch, so a missing
        // episode yields just the first item, marked "01".
        if (!TextUtils.isEmpty(sourceId)) {
            Log.v(TAG, "albumType=6");
            Log.v(TAG, "GET SDV Video info>>>" + "sourceId=" + sourceId);
            String type = "6";
            SDVListInfo sdvListInfo = LandeRelClient.getSDVListInfo(type, sourceId);
            if (sdvListInfo != null) {
                mediaList = getQiyiVideoFromSDVListInfo(mediaItem, sdvListInfo, 6);
                if (videoOrder == -2) {
                    ret = mediaList.size() - 1;
                } else if (videoOrder >= 0 && videoOrder < mediaList.size()) {
                    ret = videoOrder;
                } else {
                    Log.d(TAG, "episodeIndex: " + videoOrder + " out of index");
                    MediaInfo normalMedia = mediaList.get(0);
                    mediaList.clear();
                    normalMedia.qiyiInfo.errorCode = VRS_ERROR_CODE + "01";
                    mediaList.add(normalMedia);
                }
            }
        } else if (!TextUtils.isEmpty(aid) && PlayerConstants.Qiyi.QipuId.isMultiId(aid)) {
            QimoAlbumInfo qiyiAinfo = LandeRelClient.getAlbumInfo(aid);
            if (qiyiAinfo == null) {
                Log.v(TAG, "GET Album info failed");
            } else {
                // With -2, the last episode comes from currentMaxEpisode. For example, episode
                // "120" gives videoOrder 119, page 2 and offset 19. The merged list starts at page
                // 2, so index 19 is still that episode.
                if (videoOrder == -2) {
                    videoOrder = qiyiAinfo.data.currentMaxEpisode - 1;
                }
                int pageNo = videoOrder / PAGE_SIZE; //从0开始
                // For -1, page is -1 / 50 = 0 and offset is -1 % 50 = -1. The offset then fails
                // the range check below, and the list shrinks to its first item, marked "01".
                videoOrder = videoOrder % PAGE_SIZE;

                qimoInfo = LandeRelClient.getQimoInfo(aid, pageNo);
                QimoInfo nextQimoInfo = LandeRelClient.getQimoInfo(aid, pageNo+1);
                if (qimoInfo != null && nextQimoInfo != null) {
                    qimoInfo.data.vlist.addAll(nextQimoInfo.data.vlist); // 扩展到100个视频
                }

                mediaList = getQiyiVideoFromQimoInfo(mediaItem, qimoInfo, qiyiAinfo.data.albumType);
                if (videoOrder >= 0 && videoOrder < mediaList.size()) {
                    ret = videoOrder;
                } else if (!mediaList.isEmpty()) {
                    Log.d(TAG, "episodeIndex: " + videoOrder + " out of index");
                    MediaInfo normalMedia = mediaList.get(0);
                    mediaList.clear();
                    normalMedia.qiyiInfo.errorCode = VRS_ERROR_CODE + "01";
                    mediaList.add(normalMedia);
                }
            }
        } else {
            // The list is non-empty, so the caller accepts it at once and does not retry. The item
            // shows the "01" code rather than a list.
            mediaItem.qiyiInfo.errorCode = VRS_ERROR_CODE + "01";
            mediaList = new ArrayList<>();
            mediaList.add(mediaItem);
        }

        return (mediaList == null || mediaList.size() == 0) ? null : new MediaListClip(mediaList, ret);
    }

    private MediaListClip getVideoListByAlbumLanderel(MediaInfo mediaItem, String aid, String episodeIndex) {
        int videoOrder = NumberUtils.parseInt(episodeIndex, 0) - 1;
        //videoOrder从0开始
        List<MediaInfo> mediaList = null;
        int ret = 0;
        LandeRelPlayInfo landerelPlayInfo;
        int pageNo;
        // videoOrder -2, the last-episode request, also lands here, so that case only ever looks
        // at page 1 merged with page 2.
        if (videoOrder < 0) {
            pageNo = 1;
        } else {
            // LandeRel pages are 1-based, unlike the 0-based Qimo pages. Episode 120 gives videoOrder
            // 119 and page 119/50+1 = 3. A missing episode (videoOrder < 0) loads page 1.
            pageNo = videoOrder / PAGE_SIZE + 1;
        }

        landerelPlayInfo = LandeRelClient.getLandeRelPlayInfo(aid, pageNo);
        if (landerelPlayInfo != null) {
            // The page number from the response replaces the requested one before the next page is
            // chosen.
            pageNo = landerelPlayInfo.getPageNo();
            if (pageNo != -1) {
                Log.d(TAG, "get another 50 video, page " + (pageNo+1));
                LandeRelPlayInfo next = LandeRelClient.getLandeRelPlayInfo(aid, pageNo+1);
                if (next != null) {
                    landerelPlayInfo.data.album.tvs.addAll(next.data.album.tvs); // 扩展到100个视频
                }
            }

            mediaList = getMediaListFromLandeRelPlayInfo(mediaItem, landerelPlayInfo);
            // The offset is reduced to within-page only when the response reports a page. When it
            // reports -1, videoOrder is used as an index into the full list as returned. For
            // example, videoOrder 119 on page 3 becomes 119 % 50 = 19.
            if (landerelPlayInfo.getPageNo() != -1 && videoOrder >= 0) {
                videoOrder = videoOrder % PAGE_SIZE;
            }

            if (videoOrder == -2) {//last episode
                // ret points at the last entry of the merged pages, not at the album's true final
                // episode.
                ret = mediaList.size() - 1;

                // cid 6 starts from the first entry
                if (landerelPlayInfo.data.album != null && "6".equals(landerelPlayInfo.data.album.cid)) {
                    ret = 0;
                }
            } else if (videoOrder >= 0 && videoOrder < mediaList.size()) {//指定第几集
                ret = videoOrder;
            } else if (!mediaList.isEmpty()) {
                Log.d(TAG, "episodeIndex: " + videoOrder + " out of index");
                MediaInfo normalMedia = mediaList.get(0);
                mediaList.clear();
                normalMedia.qiyiInfo.errorCode = VRS_ERROR_CODE + "01";
                mediaList.add(normalMedia);
            }
        }

        return (mediaList == null || mediaList.size() == 0) ? null : new MediaListClip(mediaList, ret);
    }

    // ================ end Qimo control =================

    // ================ start Qiyi context =================
    private MediaInfo buildMediaInfo(Value value) {
        // Builds the template item that every list item copies its user fields from. Its
        // resourceType 7 is the only type the page methods accept. The preview defaults of -1, 1
        // and 6 match those used by the list builders and by the auth failure case.
        MediaInfo ms = new MediaInfo(0, 7);
        // String.valueOf turns a null aid into the text "null", not an empty string.
        ms.qiyiInfo.albumId = String.valueOf(value.aid);
        ms.qiyiInfo.isVip = "1".equals(value.boss) ? 1 : 0;
        ms.qiyiInfo.isLive = 0;
        ms.qiyiInfo.name = TextUtils.isEmpty(value.title) ? "" : value.title;
        ms.qiyiInfo.tvId = TextUtils.isEmpty(value.tvid) ? "" : value.tvid;
        ms.qiyiInfo.author = value.auth;
        ms.qiyiInfo.uuid = value.key;
        ms.qiyiInfo.platform = value.platform;
        ms.qiyiInfo.previewMode = -1;
        ms.qiyiInfo.previewType = 1;
        ms.qiyiInfo.previewTime = 6;
        // An empty or non-numeric res gives -1.
        ms.qiyiInfo.res = parseInt(value.res, -1);
        ms.qiyiInfo.history = 0;
        ms.qiyiInfo.webUrl = TextUtils.isEmpty(value.weburl) ? "" : value.weburl;
        ms.qiyiInfo.cacheId = value.cache_video_id;

        return ms;
    }

    /**
     * Rewrites the template item itself and returns it as the list's only entry, with cid "19".
     */
    private List<MediaInfo> getQiyiVideoFromQimoLiveInfo(MediaInfo mediainfo, LiveProgramInfo liveinfo) {
        List<MediaInfo> qiyiVideoInfoList = new LinkedList<MediaInfo>();

        mediainfo.qiyiInfo.tvId = String.valueOf(liveinfo.data.id);
        mediainfo.qiyiInfo.name = liveinfo.data.name;
        mediainfo.qiyiInfo.isLive = 1;
        mediainfo.qiyiInfo.cid = "19";
        qiyiVideoInfoList.add(mediainfo);

        return qiyiVideoInfoList;
    }

    private int moveQimoListHeadToCurrent(QimoInfo qimoInfo, String tvid) {
        int first = 0;
        if (qimoInfo != null && qimoInfo.data != null && qimoInfo.data.vlist != null) {
            if (qimoInfo.data.vlist != null && qimoInfo.data.vlist.size() > 0) {
                for (int i = 0; i < qimoInfo.data.vlist.size(); i++) {
                    if (String.valueOf(qimoInfo.data.vlist.get(i).id).equals(tvid)) {
                        first = i;
                        break;

                    }
                }
            }
        }
        return first;
    }

    /**
     * Makes one new item per vlist entry, copying the template's user, membership and error
     * fields. Any exception, including one from a null qimoinfo or data, clears the list. Callers
     * see that as an empty result, and it is what the page methods rely on when a page fetch
     * fails.
     */
    private static List<MediaInfo> getQiyiVideoFromQimoInfo(MediaInfo mediainfo, QimoInfo qimoinfo, long albumType) {

        List<MediaInfo> qiyiVideoInfoList = new LinkedList<MediaInfo>();
        try {
            for (int i = 0; i < qimoinfo.data.vlist.size(); i++) {
                MediaInfo ms = new MediaInfo(mediainfo.mediaType, mediainfo.resourceType);

                ms.qiyiInfo.albumId = String.valueOf(qimoinfo.data.aQipuId);
                ms.qiyiInfo.isVip = mediainfo.qiyiInfo.isVip;
                ms.qiyiInfo.author = mediainfo.qiyiInfo.author;
                ms.qiyiInfo.res = mediainfo.qiyiInfo.res;
                ms.qiyiInfo.history = 0;
                ms.qiyiInfo.isMember = mediainfo.qiyiInfo.isMember;
                ms.qiyiInfo.isTennisMember = mediainfo.qiyiInfo.isTennisMember;
                ms.qiyiInfo.v_type = mediainfo.qiyiInfo.v_type;
                ms.qiyiInfo.tennis_v_type = mediainfo.qiyiInfo.tennis_v_type;
                ms.qiyiInfo.v_surplus = mediainfo.qiyiInfo.v_surplus;
                ms.qiyiInfo.tennis_v_surplus = mediainfo.qiyiInfo.tennis_v_surplus;
                ms.qiyiInfo.uuid = mediainfo.qiyiInfo.uuid;
                ms.qiyiInfo.uid = mediainfo.qiyiInfo.uid;
                ms.qiyiInfo.platform = mediainfo.qiyiInfo.platform;
                ms.qiyiInfo.name = qimoinfo.data.vlist.get(i).vn;
                ms.qiyiInfo.tvId = IdUtils.vrsId2QipuId(qimoinfo.data.vlist.get(i).id, 0);
                ms.qiyiInfo.vId = qimoinfo.data.vlist.get(i).vid;
                ms.qiyiInfo.isLogin = mediainfo.qiyiInfo.isLogin;
                ms.qiyiInfo.webUrl = convertToMobileWebUrl(qimoinfo.data.vlist.get(i).vurl);
                ms.qiyiInfo.thumbnailUrl = qimoinfo.data.vlist.get(i).vpic;
                ms.qiyiInfo.previewMode = -1;
                ms.qiyiInfo.previewType = 1;
                ms.qiyiInfo.previewTime = 6;
                // cid is set from the albumType argument. The page methods pass the current item's
                // cid, parsed with 0 as the default, so the value carries over unchanged into
                // neighbouring items.
                ms.qiyiInfo.cid = String.valueOf(albumType);
                ms.qiyiInfo.errorCode = mediainfo.qiyiInfo.errorCode;
                ms.qiyiInfo.cacheId = mediainfo.qiyiInfo.cacheId;
                qiyiVideoInfoList.add(ms);
            }
        } catch (Exception e) {
            e.printStackTrace();
            qiyiVideoInfoList.clear();
        }
        return qiyiVideoInfoList;
    }

    /**
     * Rewrites and returns the template item itself rather than a copy, so changes here also show
     * on the getAvlist fallback.
     */
    private List<MediaInfo> getQiyiVideoFromQimoAlbumInfo(MediaInfo mediainfo, QimoAlbumInfo albuminfo) {

        List<MediaInfo> qiyiVideoInfoList = new LinkedList<MediaInfo>();

        mediainfo.qiyiInfo.name = albuminfo.data.tvName;
        // tvId为0时保留原值
        mediainfo.qiyiInfo.tvId = (0 == albuminfo.data.tvId) ? mediainfo.qiyiInfo.tvId : IdUtils.vrsId2QipuId(
                        albuminfo.data.tvId, 0);
        mediainfo.qiyiInfo.vId = albuminfo.data.vid;
        mediainfo.qiyiInfo.cid = String.valueOf(albuminfo.data.albumType);
        mediainfo.qiyiInfo.webUrl = convertToMobileWebUrl(albuminfo.data.purl);
        mediainfo.qiyiInfo.thumbnailUrl = albuminfo.data.tvPictureUrl;
        qiyiVideoInfoList.add(mediainfo);

        return qiyiVideoInfoList;
    }

    /**
     * Also rewrites the template item in place; cid is fixed at "23".
     */
    private List<MediaInfo> getQiyiVideoFromQimoUGCInfo(MediaInfo mediainfo, UGCInfo ugcinfo) {

        List<MediaInfo> qiyiVideoInfoList = new LinkedList<MediaInfo>();

        mediainfo.qiyiInfo.name = ugcinfo.name;
        // tvId为0时保留原值
        if (0 != ugcinfo.tvId)
            mediainfo.qiyiInfo.tvId = IdUtils.vrsId2QipuId(ugcinfo.tvId, 0);
        mediainfo.qiyiInfo.vId = ugcinfo.vid;
        mediainfo.qiyiInfo.cid = "23";
        mediainfo.qiyiInfo.webUrl = convertToMobileWebUrl(ugcinfo.url);
        mediainfo.qiyiInfo.thumbnailUrl = ugcinfo.videoImageUrl;
        qiyiVideoInfoList.add(mediainfo);

        return qiyiVideoInfoList;
    }

    /**
     * Builds items in data order and then reverses them, so index 0 holds the last data entry.
     * This loop has no try/catch, so an exception here reaches the caller.
     */
    private List<MediaInfo> getQiyiVideoFromSDVListInfo(MediaInfo mediainfo, SDVListInfo sdvinfo, long albumType) {
        List<MediaInfo> qiyiVideoInfoList = new LinkedList<MediaInfo>();

        int i;
        for (i = 0; i < sdvinfo.data.size(); i++) {
            MediaInfo ms = new MediaInfo(mediainfo.mediaType, mediainfo.resourceType);
            ms.qiyiInfo.albumId = String.valueOf(sdvinfo.data.get(i).aId);
            ms.qiyiInfo.sourceId = sdvinfo.data.get(i).faqipuid;
            ms.qiyiInfo.isVip = mediainfo.qiyiInfo.isVip;
            ms.qiyiInfo.author = mediainfo.qiyiInfo.author;
            ms.qiyiInfo.res = mediainfo.qiyiInfo.res;
            ms.qiyiInfo.history = 0;
            ms.qiyiInfo.isMember = mediainfo.qiyiInfo.isMember;
            ms.qiyiInfo.isTennisMember = mediainfo.qiyiInfo.isTennisMember;
            ms.qiyiInfo.v_type = mediainfo.qiyiInfo.v_type;
            ms.qiyiInfo.tennis_v_type = mediainfo.qiyiInfo.tennis_v_type;
            ms.qiyiInfo.v_surplus = mediainfo.qiyiInfo.v_surplus;
            ms.qiyiInfo.tennis_v_surplus = mediainfo.qiyiInfo.tennis_v_surplus;
            ms.qiyiInfo.uuid = mediainfo.qiyiInfo.uuid;
            ms.qiyiInfo.uid = mediainfo.qiyiInfo.uid;
            ms.qiyiInfo.platform = mediainfo.qiyiInfo.platform;
            ms.qiyiInfo.name = sdvinfo.data.get(i).aName;
            ms.qiyiInfo.tvId = IdUtils.vrsId2QipuId(sdvinfo.data.get(i).tvId, 0);
            ms.qiyiInfo.isLogin = mediainfo.qiyiInfo.isLogin;
            ms.qiyiInfo.cid = String.valueOf(albumType);
            ms.qiyiInfo.webUrl = convertToMobileWebUrl(sdvinfo.data.get(i).vUrl);
            ms.qiyiInfo.thumbnailUrl = sdvinfo.data.get(i).tvPicUrl;
            ms.qiyiInfo.previewMode = -1;
            ms.qiyiInfo.previewType = 1;
            ms.qiyiInfo.previewTime = 6;
            ms.qiyiInfo.cacheId = mediainfo.qiyiInfo.cacheId;
            qiyiVideoInfoList.add(ms);
        }
        Log.d(TAG, "qiyiVideoInfoListSize = " + qiyiVideoInfoList.size());

        Collections.reverse(qiyiVideoInfoList);
        return qiyiVideoInfoList;
    }

    /**
     * Returns the last index whose albumId matches, because the loop never breaks. When nothing
     * matches, the list is replaced by the template item alone and the index is 0.
     */
    private int getVideoIndexFromSDVListInfo(List<MediaInfo> list, MediaInfo media) {
        int listSize = list.size();
        int currentAidIndex = -1;
        for (int i = 0; i < listSize; i++) {
            MediaInfo mediaInList = list.get(i);
            if (mediaInList.qiyiInfo.albumId.equals(media.qiyiInfo.albumId)) {
                currentAidIndex = i;
            }
        }
        Log.d(TAG, "currentAidIndex = " + currentAidIndex + "  listSize = " + listSize);
        if (currentAidIndex == -1) {
            list.clear();
            list.add(media);
            currentAidIndex = 0;
        }

        return currentAidIndex;
    }

    /**
     * The start index is the last entry whose tvId matches, 0 if none. With neither album nor tv
     * data the list is empty, and getVideoListLanderel then returns null.
     */
    private MediaListClip getMediaClipFromLandeRelPlayInfo(MediaInfo mediaItem, LandeRelPlayInfo landerelPlayInfo) {
        List<MediaInfo> qiyiVideoInfoList = new ArrayList<>();
        int current = 0;
        if (landerelPlayInfo.data.album != null) {
            qiyiVideoInfoList = getMediaListFromLandeRelPlayInfo(mediaItem, landerelPlayInfo);
            for(int i = 0; i < qiyiVideoInfoList.size(); i++) {
                if (qiyiVideoInfoList.get(i).qiyiInfo.tvId.equals(mediaItem.qiyiInfo.tvId)) {
                    current = i;
                }
            }
        } else if (landerelPlayInfo.data.tv != null) {
            // A response with only a tv record rewrites the template item in place, and that item
            // becomes the single entry.
            mediaItem.qiyiInfo.name = landerelPlayInfo.data.tv.title;
            mediaItem.qiyiInfo.tvId = String.valueOf(landerelPlayInfo.data.tv.id);
            mediaItem.qiyiInfo.albumId = landerelPlayInfo.data.tv.albumId;
            mediaItem.qiyiInfo.cid = landerelPlayInfo.data.tv.cid;
            mediaItem.qiyiInfo.webUrl = convertToMobileWebUrl(landerelPlayInfo.data.tv.vurl);
            mediaItem.qiyiInfo.thumbnailUrl = landerelPlayInfo.data.tv.vpic;
            qiyiVideoInfoList.add(mediaItem);
        }

        return new MediaListClip(qiyiVideoInfoList, current);
    }

    /**
     * Returns an empty list when there is no album or when any exception occurs during the copy.
     * Callers test for that rather than for null.
     */
    private static List<MediaInfo> getMediaListFromLandeRelPlayInfo(MediaInfo mediaItem, LandeRelPlayInfo landerelPlayInfo) {
        List<MediaInfo> qiyiVideoInfoList = new ArrayList<>();
        if (landerelPlayInfo.data.album != null) {
            try {
                for (LandeRelPlayInfo.PlayTvInfo tvinfo : landerelPlayInfo.data.album.tvs) {
                    MediaInfo ms = new MediaInfo(mediaItem.mediaType, mediaItem.resourceType);
                    ms.qiyiInfo.albumId = tvinfo.albumId;
                    ms.qiyiInfo.tvId = String.valueOf(tvinfo.id);
                    ms.qiyiInfo.cid = tvinfo.cid;
                    ms.qiyiInfo.isVip = mediaItem.qiyiInfo.isVip;
                    ms.qiyiInfo.author = mediaItem.qiyiInfo.author;
                    ms.qiyiInfo.res = mediaItem.qiyiInfo.res;
                    ms.qiyiInfo.history = 0;
                    ms.qiyiInfo.isMember = mediaItem.qiyiInfo.isMember;
                    ms.qiyiInfo.isTennisMember = mediaItem.qiyiInfo.isTennisMember;
                    ms.qiyiInfo.v_type = mediaItem.qiyiInfo.v_type;
                    ms.qiyiInfo.tennis_v_type = mediaItem.qiyiInfo.tennis_v_type;
                    ms.qiyiInfo.v_surplus = mediaItem.qiyiInfo.v_surplus;
                    ms.qiyiInfo.tennis_v_surplus = mediaItem.qiyiInfo.tennis_v_surplus;
                    ms.qiyiInfo.uuid = mediaItem.qiyiInfo.uuid;
                    ms.qiyiInfo.uid = mediaItem.qiyiInfo.uid;
                    ms.qiyiInfo.platform = mediaItem.qiyiInfo.platform;
                    ms.qiyiInfo.name = tvinfo.title;
                    ms.qiyiInfo.isLogin = mediaItem.qiyiInfo.isLogin;
                    ms.qiyiInfo.webUrl = convertToMobileWebUrl(tvinfo.vurl);
                    ms.qiyiInfo.thumbnailUrl = tvinfo.vpic;
                    ms.qiyiInfo.previewMode = -1;
                    ms.qiyiInfo.previewType = 1;
                    ms.qiyiInfo.previewTime = 6;
                    ms.qiyiInfo.errorCode = mediaItem.qiyiInfo.errorCode;
                    ms.qiyiInfo.cacheId = mediaItem.qiyiInfo.cacheId;
                    qiyiVideoInfoList.add(ms);
                }
            } catch (Exception e) {
                qiyiVideoInfoList.clear();
            }
        }
        return qiyiVideoInfoList;
    }

    // ================ end Qiyi context =================

    // 获取已经分批加载中的下一批的视频
    private QimoInfo appendNextPageMedia(QimoInfo qimoInfo, String aid, int currentIndex) {
        QimoInfo moreQimoInfo;
        // Appends the page after currentIndex to qimoInfo. Any failure, such as a null response,
        // makes the method return null even though qimoInfo may be usable.
        int nextIndex = currentIndex + 1;
        try {
            moreQimoInfo = LandeRelClient.getQimoInfo(aid, nextIndex);
            qimoInfo.data.vlist.addAll(moreQimoInfo.data.vlist);
        } catch (Exception e) {
            qimoInfo = null;
            e.printStackTrace();
        }

        return qimoInfo;
    }

    // 获取已经分批加载中的上一批的视频
    private QimoInfo appendLastPageMedia(QimoInfo qimoInfo, String aid, int currentIndex) {
        QimoInfo moreQimoInfo;
        // Same as appendNextPageMedia, but it inserts the page before currentIndex at the front so
        // that order is kept.
        int lastIndex = currentIndex - 1;
        try {
            moreQimoInfo = LandeRelClient.getQimoInfo(aid, lastIndex);
            qimoInfo.data.vlist.addAll(0, moreQimoInfo.data.vlist);
        } catch (Exception e) {
            qimoInfo = null;
            e.printStackTrace();
        }
        return qimoInfo;
    }

    public static List<MediaInfo> getNextPageMediaQiyi(MediaInfo mediaInfo) {
        // Only items of resourceType 7 are handled, and only album ids ending in 01 or 08,
        // matching the paged branch of getVideoListQiyi.
        if (mediaInfo.resourceType != 7) {
            return null;
        }

        if (!( mediaInfo.qiyiInfo.albumId.endsWith("01") || mediaInfo.qiyiInfo.albumId.endsWith("08")) ) {
            return null;
        }

        int videoOrder = LandeRelClient.getVideoOrder(mediaInfo.qiyiInfo.albumId, mediaInfo.qiyiInfo.tvId);
        // For example, videoOrder 49 gives page 0. The current item sits at merged index 48, so
        // the result is indices 49 to 99, the episodes after it across two pages.
        int pageNo = (videoOrder - 1) / PAGE_SIZE; //从0开始
        Log.d(TAG, "getNextPageMedia, page " + (pageNo+1));
        try {
            QimoInfo current = LandeRelClient.getQimoInfo(mediaInfo.qiyiInfo.albumId, pageNo);
            QimoInfo next = LandeRelClient.getQimoInfo(mediaInfo.qiyiInfo.albumId, pageNo+1);
            List<MediaInfo> mediaList = getQiyiVideoFromQimoInfo(mediaInfo, current, NumberUtils.parseLong(mediaInfo.qiyiInfo.cid, 0L));
            mediaList.addAll(getQiyiVideoFromQimoInfo(mediaInfo, next, NumberUtils.parseLong(mediaInfo.qiyiInfo.cid, 0L)));
            int start = 0;
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i).qiyiInfo.tvId.equals(mediaInfo.qiyiInfo.tvId)) {
                    // If the tvId is not found, start stays 0 and the result omits only the first
                    // merged item.
                    start = i;
                    break;
                }
            }
            // subList returns a view backed by the merged list, not an independent copy.
            return mediaList.subList(start+1, mediaList.size());
        } catch (Exception e) {
            Log.w(TAG, "getNextPageMedia exception", e);
        }
        return null;
    }

    public static List<MediaInfo> getNextPageMediaLanderel(MediaInfo mediaInfo) {
        if (mediaInfo.resourceType != 7) {
            return null;
        }

        String albumid = mediaInfo.qiyiInfo.albumId;
        String tvid = mediaInfo.qiyiInfo.tvId;
        // The first fetch only finds the page the current tvId is on. That page is then fetched
        // again by number, together with the page after it. A null first response throws inside
        // the try block, so the method returns null.
        LandeRelPlayInfo landerelPlayInfo = LandeRelClient.getLandeRelPlayInfo(albumid, tvid);

        try {
            int pageNo = landerelPlayInfo.getPageNo();
            if (pageNo != -1) {
                Log.d(TAG, "getNextPageMediaLanderel, page " + (pageNo+1));
                landerelPlayInfo = LandeRelClient.getLandeRelPlayInfo(albumid, pageNo);
                LandeRelPlayInfo next = LandeRelClient.getLandeRelPlayInfo(albumid, pageNo+1);
                List<MediaInfo> mediaList = getMediaListFromLandeRelPlayInfo(mediaInfo, landerelPlayInfo);
                mediaList.addAll(getMediaListFromLandeRelPlayInfo(mediaInfo, next));
                int start = 0;
                for (int i = 0; i < mediaList.size(); i++) {
                    if (mediaList.get(i).qiyiInfo.tvId.equals(tvid)) {
                        start = i;
                        break;
                    }
                }
                return mediaList.subList(start+1, mediaList.size());
            }
        } catch (Exception e) {
            Log.w(TAG, "getNextPageMediaLanderel exception", e);
        }
        return null;
    }

    public static List<MediaInfo> getLastPageMediaQiyi(MediaInfo mediaInfo) {
        if (mediaInfo.resourceType != 7) {
            return null;
        }
        if (!(mediaInfo.qiyiInfo.albumId.endsWith("01") || mediaInfo.qiyiInfo.albumId.endsWith("08"))) {
            return null;
        }
        int videoOrder = LandeRelClient.getVideoOrder(mediaInfo.qiyiInfo.albumId, mediaInfo.qiyiInfo.tvId);
        // For example, videoOrder 75 gives page 1. Page 0 is prepended, which puts the current
        // item at 50 + 24 = 74, and subList(0, 74) returns episodes 1 to 74.
        int pageNo = (videoOrder - 1) / PAGE_SIZE; //从0开始
        Log.d(TAG, "getLastPageMedia, page " + (pageNo-1));
        if (pageNo <= 0) {
            return null;
        }

        try {
            QimoInfo current = LandeRelClient.getQimoInfo(mediaInfo.qiyiInfo.albumId, pageNo);
            QimoInfo last = LandeRelClient.getQimoInfo(mediaInfo.qiyiInfo.albumId, pageNo-1);
            List<MediaInfo> mediaList = getQiyiVideoFromQimoInfo(mediaInfo, current, NumberUtils.parseLong(mediaInfo.qiyiInfo.cid, 0L));
            mediaList.addAll(0, getQiyiVideoFromQimoInfo(mediaInfo, last, NumberUtils.parseLong(mediaInfo.qiyiInfo.cid, 0L)));
            // Starting at size means that if the tvId is not found, the whole merged list is
            // returned.
            int start = mediaList.size();
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i).qiyiInfo.tvId.equals(mediaInfo.qiyiInfo.tvId)) {
                    start = i;
                    break;
                }
            }
            return mediaList.subList(0, start);
        } catch (Exception e) {
            Log.w(TAG, "getNextPageMedia exception", e);
        }

        return null;
    }

    public static List<MediaInfo> getLastPageMediaLanderel(MediaInfo mediaInfo) {
        if (mediaInfo.resourceType != 7) {
            return null;
        }

        String albumid = mediaInfo.qiyiInfo.albumId;
        String tvid = mediaInfo.qiyiInfo.tvId;
        // As in getNextPageMediaLanderel, this first fetch only finds the current page number. A
        // null response, or a page of 1 or less, returns null.
        LandeRelPlayInfo landerelPlayInfo = LandeRelClient.getLandeRelPlayInfo(albumid, tvid);

        try {
            int pageNo = landerelPlayInfo.getPageNo();
            // LandeRel pages are 1-based, so only page 2 and above have an earlier page.
            if (pageNo > 1) {
                Log.d(TAG, "getLastPageMediaLanderel, page " + (pageNo-1));
                landerelPlayInfo = LandeRelClient.getLandeRelPlayInfo(albumid, pageNo);
                LandeRelPlayInfo last = LandeRelClient.getLandeRelPlayInfo(albumid, pageNo-1);
                List<MediaInfo> mediaList = getMediaListFromLandeRelPlayInfo(mediaInfo, landerelPlayInfo);
                mediaList.addAll(0, getMediaListFromLandeRelPlayInfo(mediaInfo, last));
                // If the tvId is not found, start stays at size and the whole merged list is
                // returned.
                int start = mediaList.size();
                for (int i = 0; i < mediaList.size(); i++) {
                    if (mediaList.get(i).qiyiInfo.tvId.equals(tvid)) {
                        start = i;
                        break;
                    }
                }
                return mediaList.subList(0, start);
            }
        } catch (Exception e) {
            Log.w(TAG, "getLastPageMediaLanderel exception", e);
        }
        return null;
    }

    /**
     * Updates VIP and preview fields on the same mediaInfo object the caller passed in. For album
     * ids ending in 22 or 23 the thread never starts and the input comes back unchanged. Otherwise
     * the caller blocks on join. A failed VIP check clears the queue, so poll returns null.
     */
    public MediaInfo authVideoVipInfo(MediaInfo mediaInfo, Value mValue, UserInfo mUserInfo) {
        final Queue<MediaInfo> mediaQueue = new LinkedList<MediaInfo>();
        mediaQueue.add(mediaInfo);
        Thread t = new Thread() {
            @Override
            public void run() {
                MediaInfo info = mediaQueue.peek();
                String aid = info.qiyiInfo.albumId;
                String tvid = info.qiyiInfo.tvId;
                String vid = info.qiyiInfo.vId;
                Boolean isVipVideo = null;
                int retryTime = 0;
                // Up to three attempts with no delay between them; an exception counts as a failed
                // attempt.
                while (isVipVideo == null && retryTime < 3) {
                    try {
                        isVipVideo = LandeRelClient.isVipVideo(aid, tvid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    retryTime++;
                }

                if (isVipVideo == null) {
                    Log.e(TAG, "GET video vip info failed, exit");
                    // The shared MediaManager is reset before returning, so a null result comes
                    // with that side effect.
                    MediaManager.getInstance().reset();
                    mediaQueue.clear();
                } else {
                    info.qiyiInfo.isVip = isVipVideo ? 1 : 0;
                    if (isVipVideo) {
                        QimoAlbumInfo qiyiAinfo = new QimoAlbumInfo();
                        qiyiAinfo.data = new QimoAlbumInfo.AlbumInfo();
                        qiyiAinfo.data.albumId = Long.parseLong(aid); //被用于获取auth
                        qiyiAinfo.data.vid = vid; //被用于获取authority

                        QimoAuthInfo qimoAuthInfo = LandeRelClient.getAuthorityInfo(qiyiAinfo, mValue, mUserInfo);
                        if (qimoAuthInfo == null) {
                            Log.v(TAG, "GET video vip auth info failed");
                            // When the auth fetch fails, the same preview defaults as
                            // buildMediaInfo are written back.
                            info.qiyiInfo.previewMode = -1;
                            info.qiyiInfo.previewType = 1;
                            info.qiyiInfo.previewTime = 6;
                        } else {
                            if ("A00000".equals(qimoAuthInfo.code)) {
                                // Preview fields change only when the response code equals
                                // "A00000". An unparsable prv gives -1 and an unparsable
                                // previewType gives 1.
                                info.qiyiInfo.previewMode = parseInt(qimoAuthInfo.data.prv, -1);
                                info.qiyiInfo.previewType = parseInt(qimoAuthInfo.previewType, 1);
                                info.qiyiInfo.previewTime = qimoAuthInfo.previewTime;
                            }
                        }
                        Log.v(TAG, "GET Qimo Video vip info>>>" + "aid=" + qiyiAinfo.data.albumId + " isVip=" + isVipVideo);
                    }
                }
            }
        };
        if (!(mediaInfo.qiyiInfo.albumId.endsWith("22") || mediaInfo.qiyiInfo.albumId.endsWith("23"))) {
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        return mediaQueue.poll();
    }

    private static String convertToMobileWebUrl(String webUrl) {
        return webUrl.replace("www.", "m.").replace("vip.", "m.");
    }

    private static int parseInt(String integer, int defaultInt) {
        // An empty or non-numeric input returns defaultInt. For example, "abc" with default -1
        // gives -1.
        if (!StringUtils.isEmpty(integer)) {
            try {
                defaultInt = Integer.parseInt(integer);
            } catch (Exception e) {
                // ignore, use default value
            }
        }

        return defaultInt;
    }

    private long parseLong(String longNumber, long defaultLong) {
        // Like parseInt, an empty or unparsable input returns defaultLong. getAvlist relies on
        // this to turn a bad history into 0.
        if (!StringUtils.isEmpty(longNumber)) {
            try {
                defaultLong = Long.parseLong(longNumber);
            } catch (Exception e) {
                // ignore, use default value
            }
        }
        return defaultLong;
    }
}
