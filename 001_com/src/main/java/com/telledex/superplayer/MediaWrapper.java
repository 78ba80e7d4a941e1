/*
 * Wraps a copy of a MediaInfo record and answers questions about it by reading whichever of its
 * qiyiInfo, videoInfo or musicInfo parts is set, with qiyiInfo checked first in most of them. Two
 * answers can be overridden by debug values from SharePrefereceUtil. mediaData() is the main
 * output: it picks one builder by the same precedence and turns the record into a MediaData with a
 * URI, a type string, a start position and string-keyed extras such as origin, provider and
 * cache_id. user() and mainUser() derive UserInfo login and membership details from qiyiInfo. The
 * static helpers move old definition codes into a separate range by adding 10000, and back.
 */
package com.telledex.superplayer;

import android.net.Uri;
import android.text.TextUtils;

import com.telledex.mediaservice.MediaInfo;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.util.QiyiUriBuilder;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.util.ArrayList;

public class MediaWrapper {
    /**
     * Set once to the object returned by clone in the constructor; rawInfo hands out this same
     * object, so changes made through it show up in every later answer.
     */
    private final MediaInfo mInfo;

    /**
     * Null in gives null out; otherwise this is the only way to build an instance, since the
     * constructor is private.
     */
    public static MediaWrapper wrap(MediaInfo info) {
        return info == null ? null : new MediaWrapper(info);
    }

    private MediaWrapper(MediaInfo info) {
        mInfo = info.clone();
    }

    public MediaInfo rawInfo() {
        return mInfo;
    }

    public boolean isOpenForOversea() {
        boolean oversea = true;
        // A true debug flag forces the result to true; otherwise only an openForOversea value of
        // exactly 1 counts, and a missing qiyiInfo gives false.
        if (!SharePrefereceUtil.getInstance().getOpenForOverSeaDebug()) {
            if (mInfo == null || mInfo.qiyiInfo == null || mInfo.qiyiInfo.openForOversea != 1) {
                oversea = false;
            }
        }
        return oversea;
    }

    public String getTelecomParam() {
        // A non-empty debug value wins outright; otherwise the qiyiInfo value is used, and "-1" is
        // returned when qiyiInfo or its value is missing or empty.
        String telecom = SharePrefereceUtil.getInstance().getTelecomParamDebug();
        if (StringUtils.isEmpty(telecom)) {
            if (mInfo == null || mInfo.qiyiInfo == null || StringUtils.isEmpty(mInfo.qiyiInfo.telecomParam)) {
                telecom = "-1";
            } else {
                telecom = mInfo.qiyiInfo.telecomParam;
            }
        }
        return telecom;
    }

    public boolean isSkipHeadAndTail() {
        // Defaults to true when there is no qiyiInfo, so video and music records always report
        // skipping as on.
        return (mInfo == null || mInfo.qiyiInfo == null) ? true : mInfo.qiyiInfo.skipHeadAndTail;
    }

    public boolean isForbidden() {
        // Parsed as one ternary: a null record, a record with neither qiyiInfo nor videoInfo, or a
        // NET resource type all give false. Otherwise the source passed on is the fixed qiyiInfo
        // string whenever qiyiInfo is set, even if videoInfo is set too, whereas getProvider
        // prefers videoInfo's source.
        return mInfo == null || (mInfo.qiyiInfo == null && mInfo.videoInfo == null)
                || mInfo.resourceType == MediaInfo.RESOURCE_TYPE_NET ? false
                : CommonUtil.isVideoForbidden(mInfo.qiyiInfo != null ? "iqiyi"
                        : mInfo.videoInfo.source);
    }

    public boolean isLowTvgAppVersion() {
        boolean isLowVersion = false;
        // Only NET resources that have videoInfo are checked; every other record is reported as
        // not low.
        if (mInfo == null || mInfo.videoInfo == null || mInfo.resourceType != MediaInfo.RESOURCE_TYPE_NET) {
            return isLowVersion;
        }
        Integer tvgAppVer = null;
        try {
            // Reads the first three characters as an int. A null, too short or non-numeric
            // tvgAppVer throws, the catch leaves tvgAppVer null and the result stays false.
            // Example: "30412" gives 304, which is below 305.
            tvgAppVer = Integer.parseInt(mInfo.videoInfo.tvgAppVer.substring(0, 3));
        } catch (Exception e) {}

        if (tvgAppVer != null && tvgAppVer < 305) {
            String provider = getProvider();
            // Only these four providers are affected; any other provider on an old version still
            // gives false.
            if ("bilibili".equals(provider) || "acfun".equals(provider)
                    || "baiduyun".equals(provider) || "zhibo".equals(provider)) {
                isLowVersion = true;
            }
        }
        return isLowVersion;
    }

    public String getProvider() {
        // When both parts are set, videoInfo's source wins; a qiyiInfo-only record yields the
        // fixed provider string, and a record with neither part, such as a music-only one, yields
        // null.
        return mInfo == null || (mInfo.qiyiInfo == null && mInfo.videoInfo == null) ? null
                : mInfo.videoInfo != null ? mInfo.videoInfo.source : "iqiyi";
    }

    public boolean isAd() {
        // Ad detection rests only on the tvId prefix; a null tvId counts as not an ad.
        return mInfo == null || mInfo.videoInfo == null || mInfo.videoInfo.tvId == null ? false
                : mInfo.videoInfo.tvId.startsWith("ad_");
    }

    public boolean enableDanmaku() {
        // The qiyiInfo flag wins when present, then the videoInfo flag; with neither part, the
        // result is false.
        return mInfo == null || mInfo.qiyiInfo == null ? (mInfo != null && mInfo.videoInfo != null)
                ? mInfo.videoInfo.danmaku : false : mInfo.qiyiInfo.danmaku;
    }

    public boolean isQiyiPanQsv() {
        // True when qiyiInfo has a non-empty offline_url, the same test buildQiyiUri uses to
        // choose type "9".
        return mInfo == null || mInfo.qiyiInfo == null ? false
                : !TextUtils.isEmpty(mInfo.qiyiInfo.offline_url);
    }

    public boolean isCacheVideo() {
        boolean isCache = false;
        if (mInfo != null) {
            // qiyiInfo's flag is read first and videoInfo's only when qiyiInfo is absent;
            // music-only or null records give false.
            if (mInfo.qiyiInfo != null) {
                isCache = mInfo.qiyiInfo.isCache;
            } else if (mInfo.videoInfo != null) {
                isCache = mInfo.videoInfo.isCache;
            }
        }
        return isCache;
    }

    public boolean canPlay() {
        // Follows the same precedence as mediaData: any qiyiInfo counts as playable, video needs a
        // uri or a webUrl, and music needs a uri.
        boolean flag = false;
        if (mInfo != null) {
            if (mInfo.qiyiInfo != null) {
                flag = true;
            } else if (mInfo.videoInfo != null) {
                if (!TextUtils.isEmpty(mInfo.videoInfo.uri)) {
                    flag = true;
                } else if (!TextUtils.isEmpty(mInfo.videoInfo.webUrl)) {
                    flag = true;
                }

            } else if (mInfo.musicInfo != null) {
                if (!TextUtils.isEmpty(mInfo.musicInfo.uri)) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    public String getCacheId() {
        String cache_id = null;
        if (mInfo != null) {
            if (mInfo.qiyiInfo != null) {
                // Music-only records have no cache id here, so null is returned for them as well
                // as for a null record.
                cache_id = mInfo.qiyiInfo.cacheId;
            } else if (mInfo.videoInfo != null) {
                cache_id = mInfo.videoInfo.cacheId;
            }
        }

        return cache_id;
    }

    public String containError() {
        // An empty error code is turned into null, so callers can test the result for null alone.
        return mInfo == null || mInfo.qiyiInfo == null || TextUtils.isEmpty(mInfo.qiyiInfo.errorCode) ? null
                : mInfo.qiyiInfo.errorCode;
    }

    /**
     * Returns null without qiyiInfo or without landerelAuth. Otherwise the user is a gold member with
     * an empty passport id.
     */
    public UserInfo mainUser() {
        UserInfo userInfo = null;
        // Unlike user(), this never reads isLogin, isMember or v_type; the cookie set is
        // landerelAuth itself.
        if (mInfo.qiyiInfo != null) {
            userInfo = new UserInfo();
            if (!TextUtils.isEmpty(mInfo.qiyiInfo.landerelAuth)) {
                userInfo.setPassportCookie(mInfo.qiyiInfo.landerelAuth);
                userInfo.setMemberType(UserInfo.MemberType.GOLD_MEMBER);
                userInfo.setPassportId("");
            } else
                userInfo = null;
        }
        return userInfo;
    }

    public UserInfo user() {
        UserInfo userInfo = null;
        // Returns null without qiyiInfo; otherwise it always returns a UserInfo whose details
        // depend on the login flag.
        if (mInfo.qiyiInfo != null) {
            userInfo = new UserInfo();
            // Any non-zero isLogin counts as logged in; only this branch sets a tennis member type
            // and uses uid as the passport id.
            if (mInfo.qiyiInfo.isLogin != 0) {
                if (mInfo.qiyiInfo.isMember != 0) {
                    // A v_type outside the five listed values, including null, falls through to
                    // IS_MEMBER; a zero isMember ignores v_type entirely.
                    if ("3".equals(mInfo.qiyiInfo.v_type)) {
                        userInfo.setMemberType(UserInfo.MemberType.SLIVER_MEMBER);
                    } else if ("1".equals(mInfo.qiyiInfo.v_type)) {
                        userInfo.setMemberType(UserInfo.MemberType.GOLD_MEMBER);
                    } else if ("4".equals(mInfo.qiyiInfo.v_type)) {
                        userInfo.setMemberType(UserInfo.MemberType.PT_MEMBER);
                    } else if ("0".equals(mInfo.qiyiInfo.v_type)) {
                        userInfo.setMemberType(UserInfo.MemberType.LIMIT_MEMBER);
                    } else if ("-1".equals(mInfo.qiyiInfo.v_type)) {
                        userInfo.setMemberType(UserInfo.MemberType.NOT_MEMBER);
                    } else {
                        userInfo.setMemberType(UserInfo.MemberType.IS_MEMBER);
                    }
                } else {
                    userInfo.setMemberType(UserInfo.MemberType.NOT_MEMBER);
                }

                if (mInfo.qiyiInfo.isTennisMember != 0) {
                    // Same pattern for tennis_v_type: unlisted values, including null, map to
                    // IS_MEMBER.
                    if ("7".equals(mInfo.qiyiInfo.tennis_v_type)) {
                        userInfo.setTennisMemberType(UserInfo.MemberType.TENNIS_MEMBER);
                    } else if ("0".equals(mInfo.qiyiInfo.tennis_v_type)) {
                        userInfo.setTennisMemberType(UserInfo.MemberType.LIMIT_MEMBER);
                    } else if ("-1".equals(mInfo.qiyiInfo.tennis_v_type)) {
                        userInfo.setTennisMemberType(UserInfo.MemberType.NOT_MEMBER);
                    } else {
                        userInfo.setTennisMemberType(UserInfo.MemberType.IS_MEMBER);
                    }
                } else {
                    userInfo.setTennisMemberType(UserInfo.MemberType.NOT_MEMBER);
                }

                userInfo.setPassportCookie(mInfo.qiyiInfo.author);
                userInfo.setPassportId(mInfo.qiyiInfo.uid);
            } else {
                // Logged-out users still carry the author cookie but get an empty passport id, and
                // no tennis member type is set.
                userInfo.setMemberType(UserInfo.MemberType.NOT_MEMBER);
                userInfo.setPassportCookie(mInfo.qiyiInfo.author);
                userInfo.setPassportId("");
            }
        }
        return userInfo;
    }

    private Uri buildQiyiUri(MediaInfo.QiyiInfo info) {
        QiyiUriBuilder builder = new QiyiUriBuilder();
        // The type code is chosen by precedence: offline_url beats local_path, which beats the
        // live flag. Example: a record with both offline_url and local_path gets type "9" and
        // offline_url as its path.
        boolean isPanQsv = !TextUtils.isEmpty(info.offline_url);
        boolean isLive = (info.isLive != 0);
        boolean isLocal = !TextUtils.isEmpty(info.local_path);

        builder.setType(isPanQsv ? "9" :
                isLocal ? "6" : isLive ? "5" : "1");
        // Any non-zero isVip marks the URI as charged, in all three branches.
        builder.setIsCharge(info.isVip != 0);
        if (isPanQsv) {
            builder.setTvId(info.tvId);
            builder.setVId(info.vId);
            builder.setAId(info.albumId);
            builder.setPath(info.offline_url);
        } else if (isLocal) {
            builder.setTvId(info.tvId);
            builder.setVId(info.vId);
            builder.setAId(info.albumId);
            builder.setPath(info.local_path);
        } else {
            // Records that are neither offline nor local land here; only live ones rework their
            // ids.
            String tvId = info.tvId;
            String vId = info.vId;
            if (isLive) {
                /* For live streams the album id serves as vId; an id ending in "22"
                 * is taken as tvId, and only an id ending in "23" is kept as vId */
                String newTvId = tvId;
                String newVId = info.albumId;

                // Example: tvId "100" with albumId "50022" swaps to tvId "50022" and vId "100";
                // the next check then clears vId because "100" does not end in "23".
                if ((newTvId == null || !newTvId.endsWith("22")) && newVId != null && newVId.endsWith("22"))
                {
                    String tmp = newTvId;
                    newTvId = newVId;
                    newVId = tmp;
                }

                if (newVId != null && !newVId.endsWith("23")) {
                    newVId = null;
                }

                // Keeps the same id from being sent twice: with tvId and albumId both "10023", vId
                // stays "10023" and tvId becomes null.
                if (newVId != null && newVId.endsWith("23") && newVId.equals(newTvId)) {
                    newTvId = null;
                }

                builder.setTvId(newTvId);
                builder.setVId(newVId);
            } else {
                builder.setTvId(tvId);
                builder.setVId(vId);
            }

            // Album id is sent for both live and on-demand streams; the offline and local branches
            // set it themselves.
            builder.setAId(info.albumId);
        }
        return builder.build();
    }

    private MediaData buildQiyiMediaData() {
        // Requires a non-null qiyiInfo, which mediaData checks before calling. The origin extra
        // carries the wrapper's own MediaInfo object.
        MediaData mediaData = new MediaData();
        mediaData.setExtra("origin", mInfo);
        mediaData.setType("video/puma");
        mediaData.setTitle(mInfo.qiyiInfo.name);
        mediaData.setUri(buildQiyiUri(mInfo.qiyiInfo));

        mediaData.setStartPosition(mInfo.qiyiInfo.history);
        mediaData.setExtra("push_src", mInfo.qiyiInfo.platform);

        // Fake definition values are passed only for offline or local playback, the same cases
        // that get types "9" and "6" in buildQiyiUri.
        if (!TextUtils.isEmpty(mInfo.qiyiInfo.offline_url)
                || !TextUtils.isEmpty(mInfo.qiyiInfo.local_path)) {
            mediaData.setExtra("fake_definition", mInfo.qiyiInfo.res);
            mediaData.setExtra("fake_definition_list", mInfo.qiyiInfo.resList);
        }

        // A zero startRes leaves the start_definition extra unset, while the video speed below is
        // set in every case.
        if (mInfo.qiyiInfo.startRes != 0) {
            mediaData.setExtra("start_definition", mInfo.qiyiInfo.startRes);
        }

        mediaData.setExtra("provider", getProvider());
        mediaData.setExtra("cache_id", mInfo.qiyiInfo.cacheId);

        if (!StringUtils.isEmpty(mInfo.qiyiInfo.audioTrack)) {
            mediaData.setExtra("start_audio_track", mInfo.qiyiInfo.audioTrack);
        }
        mediaData.setExtra("start_video_speed", mInfo.qiyiInfo.videoSpeed);
        return mediaData;
    }

    private Object[] videoInfoToTrackArr(MediaInfo.VideoInfo vInfo) {
        // Track layout, read by index in buildVideoMediaData: 0 definition, 1 key from tvId, 2
        // type, 3 parsed Uri, 4 request headers. Returns null without a uri, so such tracks are
        // dropped.
        Object[] trackArr = null;
        if (vInfo != null && !TextUtils.isEmpty(vInfo.uri)) {
            int def = Integer.MIN_VALUE;
            try {
                // A null or non-numeric res leaves Integer.MIN_VALUE, which isOldNetDef rejects,
                // so that value passes through unconverted.
                def = Integer.parseInt(vInfo.res);
            } catch (NumberFormatException ignore) {
            }
            trackArr = new Object[] {
                    def, vInfo.tvId,
                    "video/unknown", Uri
                            .parse(vInfo.uri), vInfo.requestHeaders
            };
        }
        return trackArr;
    }

    private MediaData buildVideoMediaData() {
        // Requires videoInfo with a non-empty uri, which mediaData checks, so on that path
        // mainTrack is built.
        MediaData mediaData = new MediaData();
        mediaData.setExtra("origin", mInfo);

        boolean isOldDef = false;

        Object[][] otherTracks = null;

        Object[] mainTrack = videoInfoToTrackArr(mInfo.videoInfo);
        if (mainTrack != null) {
            // Example: res "3" parses to 3, an old code, so the track's definition becomes 10003
            // and is_old_net_def ends up true.
            int def = (int)mainTrack[0];
            if (isOldNetDef(def)) {
                def = convertOldNetDefToCustomDef(def);
                isOldDef = true;
                mainTrack[0] = def;
            }
        }

        if (mInfo.videoInfo.resList != null && mInfo.videoInfo.resList.size() > 0) {
            ArrayList<Object[]> otherTrackList = new ArrayList<Object[]>();
            // Alternate entries without a uri are skipped; if none remain, otherTracks stays null
            // and its extra is not set.
            for (MediaInfo.VideoInfo vInfo : mInfo.videoInfo.resList) {
                Object[] tmpTrack = videoInfoToTrackArr(vInfo);
                if (tmpTrack != null) {
                    int tmpDef = (int)tmpTrack[0];
                    if (isOldNetDef(tmpDef)) {
                        tmpDef = convertOldNetDefToCustomDef(tmpDef);
                        isOldDef = true;
                        tmpTrack[0] = tmpDef;
                    }

                    otherTrackList.add(tmpTrack);
                }
            }

            if (otherTrackList.size() > 0) {
                // The otherTracks extra holds an Object[][] of the same track arrays, in resList
                // order.
                otherTracks = new Object[otherTrackList.size()][];
                for (int i = 0, size = otherTracks.length; i < size; ++i) {
                    otherTracks[i] = otherTrackList.get(i);
                }
            }
        }

        mediaData.setTitle(mInfo.videoInfo.name);
        mediaData.setStartPosition(mInfo.videoInfo.playedLength);
        mediaData.setStartPositionPercent(mInfo.videoInfo.playedPercent);

        if (mainTrack != null) {
            mediaData.setExtra("definition", mainTrack[0]);
            mediaData.setExtra("key", mainTrack[1]);
            mediaData.setType((String) mainTrack[2]);
            mediaData.setUri((Uri) mainTrack[3]);
            mediaData.setExtra("headers", mainTrack[4]);
        }

        if (otherTracks != null) {
            mediaData.setExtra("otherTracks", otherTracks);
        }

        // True if the main track or any alternate track had an old code converted, so one flag
        // covers the whole set.
        mediaData.setExtra("is_old_net_def", isOldDef);

        String provider = getProvider();
        if ("zhibo".equals(provider)) {
            mediaData.setExtra("fixed_area", new int[] {
                    0, 0, 1920, 1080
            });
        }

        if (mInfo.videoInfo.resFakeList != null) {
            mediaData.setExtra("fake_definition_list", mInfo.videoInfo.resFakeList);
        }

        mediaData.setExtra("provider", provider);
        return mediaData;
    }

    private MediaData buildNetVideoMediaData() {
        // Returns null when webUrl is empty, so a videoInfo with neither uri nor webUrl yields no
        // MediaData.
        MediaData mediaData = null;

        if (!TextUtils.isEmpty(mInfo.videoInfo.webUrl)) {
            mediaData = new MediaData();
            mediaData.setExtra("origin", mInfo);

            mediaData.setTitle(mInfo.videoInfo.name);
            mediaData.setStartPosition(mInfo.videoInfo.playedLength);
            mediaData.setStartPositionPercent(mInfo.videoInfo.playedPercent);
            // The type is the fixed prefix plus the provider string; buildNetUri compares against
            // this same form.
            mediaData.setType("video/landerel.net." + getProvider());
            mediaData.setUri(buildNetUri(mInfo.videoInfo));
            mediaData.setExtra("headers", mInfo.videoInfo.requestHeaders);
            mediaData.setExtra("cookie", mInfo.videoInfo.cookie);
            mediaData.setExtra("baiduyun_path", mInfo.videoInfo.bdyPath);
            mediaData.setExtra("provider", getProvider());
            mediaData.setExtra("cache_id", mInfo.videoInfo.cacheId);
        }

        return mediaData;
    }

    private Uri buildNetUri(MediaInfo.VideoInfo video_info) {
        // Both comparisons amount to checking whether the provider is wovideo or wolive. For
        // those, the URI carries only four query parameters taken from tvId, programId, id1 and
        // id2; any other provider has its webUrl parsed directly.
        if ("video/landerel.net.wovideo".equals("video/landerel.net." + getProvider())
                || "video/landerel.net.wolive".equals("video/landerel.net." + getProvider())) {
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("wo_cid", video_info.tvId);
            builder.appendQueryParameter("wo_programid", video_info.programId);
            builder.appendQueryParameter("wo_starttime", video_info.id1);
            builder.appendQueryParameter("wo_endtime", video_info.id2);
            return builder.build();
        } else {
            return Uri.parse(video_info.webUrl);
        }
    }

    private MediaData buildMusicMediaData() {
        // Requires a non-null musicInfo. The URI is left unset when empty, and playback always
        // starts at 0. getProvider returns null for music-only records, so the provider extra is
        // null for them.
        MediaData mediaData = new MediaData();
        mediaData.setExtra("origin", mInfo);

        mediaData.setType("audio/unknown");

        mediaData.setTitle(mInfo.musicInfo.name);
        if (!TextUtils.isEmpty(mInfo.musicInfo.uri)) {
            mediaData.setUri(Uri.parse(mInfo.musicInfo.uri));
        }
        mediaData.setStartPosition(0L);

        mediaData.setExtra("provider", getProvider());
        return mediaData;
    }

    public MediaData mediaData() {
        MediaData mediaData = null;

        // Dispatch follows canPlay's precedence, but a musicInfo without a uri still yields a
        // MediaData with no URI, while a videoInfo with neither uri nor webUrl yields null.
        if (mInfo != null) {
            if (mInfo.qiyiInfo != null) {
                mediaData = buildQiyiMediaData();
            } else if (mInfo.videoInfo != null) {
                if (!TextUtils.isEmpty(mInfo.videoInfo.uri)) {
                    mediaData = buildVideoMediaData();
                } else {
                    mediaData = buildNetVideoMediaData();
                }
            } else if (mInfo.musicInfo != null) {
                mediaData = buildMusicMediaData();
            }

        }

        return mediaData;
    }

    public static boolean isOldNetDef(int netDef) {
        boolean ret;
        // Codes 1 to 6 and 96 count as old; all others, including Integer.MIN_VALUE from an
        // unparsable res, do not.
        switch (netDef) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 96:
                ret = true;
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    public static int convertOldNetDefToCustomDef(int oldNetDef) {
        // Example: 96 becomes 10096, and convertCustomDefToOldNetDef maps 10096 back to 96.
        return oldNetDef + 10000;
    }

    public static int convertCustomDefToOldNetDef(int customDef) {
        return customDef - 10000;
    }
}
