/*
 * Plays network videos of the media types listed below by asking a NetVideoTrackFetcher for each
 * definition's playable address, then handing the resulting tracks to the enhanced base player.
 * When media is set, prepareMediaPlayInfo fetches every track and updateMediaPlayInfo stores them;
 * for a single track, prepareVideoTrackInfo refetches it by id and updateVideoTrackInfo swaps it
 * into the list. Each fetched track may be rewritten through a QLS proxy session, when the extras
 * enable it, and then through an HLS proxy session, when the track asks for it. Both proxy
 * sessions are opened in initialize, have their proxies stopped on stop and reset, and are dropped
 * in release.
 */
package com.telledex.simpleplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.TrackInfo;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.InternalException;
import com.telledex.simpleplayer.core.exception.InvokeException;
import com.telledex.simpleplayer.core.exception.StateException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.util.CommandExecutor;
import com.telledex.simpleplayer.util.HLSProxyService;
import com.telledex.simpleplayer.util.QLSProxyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NetVideoPlayer extends AbsEnhancedPlayer {

    public static final String TAG = "NetVideoPlayer";

    /* MediaType. */
    public static final String TYPE_VIDEO_BILIBILI = "video/landerel.net.bilibili";
    /**
     * Each of these media type strings, together with the one above, makes canPlayMedia return 0.
     */
    public static final String TYPE_VIDEO_ACFUN = "video/landerel.net.acfun";
    public static final String TYPE_VIDEO_BAIDUYUN = "video/landerel.net.baiduyun";
    public static final String TYPE_VIDEO_MGTV = "video/landerel.net.mgtv";
    public static final String TYPE_VIDEO_PANDA = "video/landerel.net.pandatv";
    public static final String TYPE_VIDEO_HANJU = "video/landerel.net.hanjutv";
    public static final String TYPE_VIDEO_WOLIVE = "video/landerel.net.wolive";
    public static final String TYPE_VIDEO_WOVIDEO = "video/landerel.net.wovideo";

    /* Available extra param keys. */
    public static final String EXTRA_ENABLE_QLS_ACCE = "enable_qls_acce";
    /**
     * Of these keys only EXTRA_ENABLE_QLS_ACCE (a Boolean) and EXTRA_START_TRACK_ID (an Integer)
     * are read in this class; info.extras is passed whole to the fetcher, so the rest are not read
     * here.
     */
    public static final String EXTRA_START_TRACK_ID = "start_track_id";
    public static final String EXTRA_BAIDUYUN_PATH= "baiduyun_path";
    public static final String EXTRA_COOKIE= "cookie";
    public static final String EXTRA_UNICOM_STARTTIME = "wo_starttime";
    public static final String EXTRA_UNICOM_ENDTIME = "wo_endtime";
    public static final String EXTRA_UNICOM_PROGRAMD = "wo_programid";
    public static final String EXTRA_UNICOM_CID = "wo_cid";


    /**
     * Set to true in a track's extras when its address came from the QLS entry in proxyQLS.
     */
    private static final String QLS_PROXY = "qls_proxy";
    /**
     * Value stored under "track_invalid_mark" when the HLS proxy returns null; handleTrackInvalid
     * turns it into ERROR_MSG_PROXY_HLS_FAILED.
     */
    private static final String PROXY_HLS_FAILED = "proxyHLSFailed";

    /**
     * Supplies per-definition addresses for a network video; the player calls fetchAllTracks in
     * prepareMediaPlayInfo and fetchTrackById in prepareVideoTrackInfo, and turns any
     * FetchException into a CustomErrorException.
     */
    public interface NetVideoTrackFetcher {

        /**
         * One definition of the video: id identifies it across both fetch calls, urls and qlss
         * hold candidates of which this player uses only the first entry of each, and hlsProxy
         * asks for the chosen address to go through the HLS proxy.
         */
        class NetVideoTrack {

            public int id;

            /**
             * A plain address with its request headers and extras; when a track is built from it,
             * extras are merged into the track's extras and headers are passed to setUri.
             */
            public static class TrackUrl {
                public String url;
                public Map<String, String> headers;
                public Map<String, Object> extras;

                /**
                 * Shared by toString here and in the subclass, so both print the url and only the
                 * sizes of the two maps, or "null" for a missing map.
                 */
                protected String contentStr() {
                    return "url:" + url
                            + ", hdsize:" + (headers == null ? "null" : headers
                            .size())
                            + ", extsize:" + (extras == null ? "null" : extras
                            .size());
                }

                @Override
                public String toString() {
                    return "[TU " + contentStr() + "]";
                }
            }

            /**
             * An address that may carry QLS text in qls; proxyQLS hands non-empty text to the QLS
             * proxy and falls back to url when the text is empty.
             */
            public static class TrackQls extends TrackUrl {

                public String qls;

                @Override
                protected String contentStr() {
                    return super.contentStr() + ", qls:\n" + qls + "\n";
                }

                @Override
                public String toString() {
                    return "[TQ " + contentStr() + "]";
                }
            }

            public List<TrackUrl> urls;

            public List<TrackQls> qlss;

            public boolean hlsProxy;

            /**
             * Builds a log block: a null list gives title:null, otherwise the count followed by
             * each element's toString on its own line; a null element would throw here.
             */
            private String allUrlsStr(String title, List<?> urls) {
                String allUrlsStr = null;
                if (null == urls) {
                    allUrlsStr = title + ":" + urls;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(":").append(urls.size()).append("\n");
                    for (Object tu : urls) {
                        sb.append(tu.toString()).append("\n");
                    }
                    allUrlsStr = sb.toString();
                }
                return allUrlsStr;
            }

            @Override
            public String toString() {
                return "[NVT id:" + id + ", hlsProxy:" + hlsProxy
                        + "\n" + allUrlsStr("urls", urls)
                        + "\n" + allUrlsStr("qlss", qlss)
                        + "]";
            }
        }

        /**
         * Carries a numeric code and message from the fetcher; the message is not passed to the
         * Exception constructor, so getMessage() returns null and callers read message() instead.
         */
        class FetchException extends Exception {
            private int mCode;
            private String mMessage;

            /**
             * Transient, so the arbitrary extra object is left out if the exception is serialized.
             */
            private transient Object mExtra;

            public FetchException(int code, String message, Object extra) {
                mCode = code;
                mMessage = message;
                mExtra = extra;
            }

            public int code() {
                return mCode;
            }

            public String message() {
                return mMessage;
            }

            public Object extra() {
                return mExtra;
            }
        }

        /**
         * 获取所有可用清晰度信息的列表。
         *
         * @param mediaType 媒体类型
         * @param mediaUri  媒体播放地址
         * @param extras    其它扩展参数
         * @param qlsVer    要获取的QLS版本，null表示不使用QLS
         * @return 清晰度信息列表
         * @throws FetchException
         */
        public List<NetVideoTrack> fetchAllTracks(String mediaType, Uri mediaUri, Map<String, Object> extras, String qlsVer) throws FetchException;

        /**
         * 获取特定id的清晰度信息详情。
         *
         * @param id        视频清晰度id
         * @param mediaType 媒体类型
         * @param mediaUri  媒体播放地址
         * @param extras    其它扩展参数
         * @param qlsVer    要获取的QLS版本，null表示不使用QLS
         * @return 清晰度信息
         * @throws FetchException
         */
        public NetVideoTrack fetchTrackById(int id, String mediaType, Uri mediaUri, Map<String, Object> extras, String qlsVer) throws FetchException;
    }

    /**
     * Set only in the constructor and used by both prepare methods without a null check, so it
     * must not be null.
     */
    private NetVideoTrackFetcher mTrackFetcher;

    /**
     * Both sessions are opened by initialize and set to null by release; while null, proxyHLS
     * returns the track as given and proxyQLS returns the main track.
     */
    private HLSProxyService.ProxySession mHLSProxy;
    private QLSProxyService.ProxySession mQLSProxy;

    /**
     * Both proxy service singletons are initialized here; the per-player sessions are only opened
     * later, in initialize.
     */
    public NetVideoPlayer(Context context, Looper looper, Object lock,
                          PlayerBuilder builder, NetVideoTrackFetcher trackFetcher) {
        super(TAG, context, looper, lock, builder);
        HLSProxyService proxyServer = HLSProxyService.getInstance();
        proxyServer.initialize();

        QLSProxyService qLSProxyServer = QLSProxyService.getInstance();
        qLSProxyServer.initialize();
        mTrackFetcher = trackFetcher;
    }

    @Override
    public int canPlayMedia(String mediaType, Uri mediaUri,
                            NamedParam... params) {
        // Integer.MAX_VALUE stays for any other media type, including null, since equals is called
        // on the constants.
        int res = Integer.MAX_VALUE;
        synchronized (mLock) {
            if (TYPE_VIDEO_ACFUN.equals(mediaType)
                    || TYPE_VIDEO_BAIDUYUN.equals(mediaType)
                    || TYPE_VIDEO_BILIBILI.equals(mediaType)
                    || TYPE_VIDEO_MGTV.equals(mediaType)
                    || TYPE_VIDEO_PANDA.equals(mediaType)
                    || TYPE_VIDEO_HANJU.equals(mediaType)
                    || TYPE_VIDEO_WOLIVE.equals(mediaType)
                    || TYPE_VIDEO_WOVIDEO.equals(mediaType)
                    ) {
                res = 0;
            }
        }

        return res;
    }

    @Override
    public void initialize(NamedParam... params) throws ArgumentException, StateException, InternalException {
        synchronized (mLock) {
            super.initialize(params);
            // Sessions are opened only after the base initialization returns; if super.initialize
            // throws, no session is started.
            mHLSProxy = HLSProxyService.getInstance().startSession();
            mQLSProxy = QLSProxyService.getInstance().startSession();
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            // Unlike stop and reset, release also drops the sessions, so no proxying happens
            // afterwards until initialize opens new ones.
            super.release();
            if (null != mHLSProxy) {
                mHLSProxy.stopAllProxyHLS();
                mHLSProxy = null;
            }
            if (null != mQLSProxy) {
                mQLSProxy.stopAllProxyQLS();
                mQLSProxy = null;
            }
        }
    }

    @Override
    public void stop() throws StateException, InternalException {
        synchronized (mLock) {
            // Proxies are stopped but the sessions are kept, so the next prepare can proxy again
            // without a new initialize.
            super.stop();
            if (mHLSProxy != null) {
                mHLSProxy.stopAllProxyHLS();
            }
            if (mQLSProxy != null) {
                mQLSProxy.stopAllProxyQLS();
            }
        }
    }

    @Override
    public void reset() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            // Same order as stop: base reset first, then every proxy in both sessions is stopped
            // while the sessions stay open.
            super.reset();
            if (mHLSProxy != null) {
                mHLSProxy.stopAllProxyHLS();
            }
            if (mQLSProxy != null) {
                mQLSProxy.stopAllProxyQLS();
            }
        }
    }

    /**
     * These hooks fix the base class behavior for network video: no op/ed skipping, an initial
     * track id of Integer.MIN_VALUE, no preview info, live flag and duration read from the base
     * player, no channel change or added tracks, the base player's tag, and the current time
     * passed through unchanged.
     */
    @Override
    protected boolean initSkipOpEd(Map<String, Object> extras) {
        return false;
    }

    @Override
    protected int initVideoTrackId(Map<String, Object> extras) {
        return Integer.MIN_VALUE;
    }

    @Override
    protected String buildPreviewInfo(MediaPlayInfo info) {
        return null;
    }

    @Override
    protected boolean readIsLiveFormBasePlayer() {
        return true;
    }

    @Override
    protected boolean readDurationFormBasePlayer() {
        return true;
    }

    @Override
    protected boolean allowChangeVideoChannel() {
        return false;
    }

    @Override
    protected boolean allowAddVideoTrack() {
        return false;
    }

    @Override
    protected boolean useBasePlayerTag() {
        return true;
    }

    @Override
    protected long processCurrentTime(long currTime) {
        // do nothing
        return currTime;
    }

    /**
     * Builds a track from the first entry of urls only, with type video/unknown and start time 0;
     * returns null when the track is null or its urls list is null or empty, which makes callers
     * drop or skip it.
     */
    private ProVideoTrackInfo getMainTrack(NetVideoTrackFetcher.NetVideoTrack nvt) {
        ProVideoTrackInfo pti = null;

        if (null != nvt && null != nvt.urls && nvt.urls.size() > 0) {
            NetVideoTrackFetcher.NetVideoTrack.TrackUrl mt = nvt.urls.get(0);
            pti = new ProVideoTrackInfo(nvt.id, null);
            pti.setUri("video/unknown", Uri.parse(mt.url), mt.headers, 0);
            if (mt.extras != null) {
                pti.extras.putAll(mt.extras);
            }
        }

        return pti;
    }

    /**
     * Starts from the main track and replaces it only when a QLS session exists and the first qlss
     * entry yields a non-empty address; the new track carries that entry's headers and extras plus
     * QLS_PROXY=true. Example: qls text present and the proxy returns an address, the track plays
     * that address; qls empty and url empty, the main track from urls is kept.
     */
    private ProVideoTrackInfo proxyQLS(NetVideoTrackFetcher.NetVideoTrack nvt) {
        ProVideoTrackInfo pti = null;

        if (null == nvt) {
            // if no available track
        } else {
            pti = getMainTrack(nvt);

            if (null != mQLSProxy) {
                if (null != nvt.qlss && nvt.qlss.size() > 0) {
                    NetVideoTrackFetcher.NetVideoTrack.TrackQls mt = nvt.qlss.get(0);
                    String url;
                    if (!TextUtils.isEmpty(mt.qls)) {
                        url = mQLSProxy.proxyQLS(mt.qls);
                    } else {
                        url = mt.url;
                    }
                    // An empty result, from the proxy or from url, keeps the main track built
                    // above.
                    if (!TextUtils.isEmpty(url)) {
                        pti = new ProVideoTrackInfo(nvt.id, null);
                        pti.setUri("video/unknown", Uri.parse(url), mt.headers, 0);
                        if (mt.extras != null) {
                            pti.extras.putAll(mt.extras);
                        }
                        pti.extras.put(QLS_PROXY, true);
                    }
                }
            }
        }
        return pti;
    }

    /**
     * Routes a URI track that has request headers through the HLS proxy. A returned address other
     * than not_m3u8 replaces the track, keeping id, key, type and start time and only the
     * User-Agent and Referer headers, while the old extras are not copied over; not_m3u8 leaves
     * the track unchanged; null leaves it unchanged but marked invalid. A null track, a non-URI
     * source or empty headers return the track as given.
     */
    private ProVideoTrackInfo proxyHLS(ProVideoTrackInfo pti) {
        if (null != pti && null != mHLSProxy) {
            Map<String, String> hd = (Map<String, String>) pti.extras.get("headers");
            if (pti.source == ProVideoTrackInfo.Source.URI && hd != null && hd.size() > 0) {
                String nu = mHLSProxy.proxyHLS(pti.uri.toString(), hd);
                if (nu != null && !"not_m3u8".equals(nu)) {
                    Map<String, String> newHeaders = new HashMap<String, String>();
                    String ua = hd.get("User-Agent");
                    if (!TextUtils.isEmpty(ua)) {
                        newHeaders.put("User-Agent", ua);
                    }
                    String refer = hd.get("Referer");
                    if (!TextUtils.isEmpty(refer)) {
                        newHeaders.put("Referer", refer);
                    }
                    ProVideoTrackInfo ti = new ProVideoTrackInfo(pti.getId(), pti.key);
                    ti.setUri(pti.type, Uri.parse(nu), newHeaders, pti.startTime);
                    pti = ti;
                }
                // Only a null result marks the track; not_m3u8 leaves no mark.
                if (nu == null) {
                    pti.extras.put("track_invalid_mark", PROXY_HLS_FAILED);
                }

            }
        }
        return pti;
    }

    @Override
    protected void preprocessMediaPlayInfo(MediaPlayInfo info) throws ArgumentException {

    }

    @Override
    protected int updateVideoTrackIdAtSetMedia(int currVidId, MediaPlayInfo info) {
        // A start track id in extras overrides the current id; it must be an Integer, otherwise
        // the cast throws ClassCastException.
        Integer startTrackId = null;
        if (null != info.extras) {
            startTrackId = (Integer) info.extras.get(EXTRA_START_TRACK_ID);
        }
        return startTrackId != null ? startTrackId : currVidId;
    }

    @Override
    protected void handleCurrentTrackAtSetMedia(
            ProVideoTrackInfo currVidTrackInfo)
            throws CustomErrorException {
        // do nothing
    }

    @Override
    protected void handleCurrentTrackAtSwitchTrack(ProVideoTrackInfo currVidTrackInfo) throws CustomErrorException {
        // do nothing
    }

    /**
     * Fetches and builds every track only when the play info came without tracks; otherwise
     * returns null and updateMediaPlayInfo keeps the given tracks. The result is a one-element
     * array holding the new track list.
     */
    @Override
    protected Object[] prepareMediaPlayInfo(MediaPlayInfo info) throws CustomErrorException {
        Object[] tmpData = null;
        if (null == info.videoTracks || info.videoTracks.size() <= 0) {

            Boolean enableQLSAcc = null;
            if (null != info.extras) {
                enableQLSAcc = (Boolean) info.extras.get(EXTRA_ENABLE_QLS_ACCE);
            }
            if (enableQLSAcc == null) {
                enableQLSAcc = false;
            }

            String qlsVer = null;
            if (enableQLSAcc) {
                // The QLS version defaults to 1.0 and is replaced by the base player's answer to
                // getQLSVersion; an InvokeException keeps the default.
                qlsVer = "1.0";
                try {
                    qlsVer = (String) getBasePlayer().controlCommand("getQLSVersion");
                } catch (InvokeException e) {
                    // do nothing
                }
            }

            List<NetVideoTrackFetcher.NetVideoTrack> vts = null;
            try {
                vts = mTrackFetcher.fetchAllTracks(info.mediaType, info.mediaUri, info.extras, qlsVer);
                // A null result is fetched once more; a second null reaches the empty check below,
                // and a FetchException from either call ends the prepare.
                if (null == vts) {
                    vts = mTrackFetcher.fetchAllTracks(info.mediaType, info.mediaUri, info.extras, qlsVer);
                }
            } catch (NetVideoTrackFetcher.FetchException e) {
                // The error message is the fetcher's message prefixed with 1805, the same digits
                // as PlayerErrorMessage.ERROR_MSG_NET_VIDEO_BASE.
                throw new CustomErrorException(
                        14001,
                        "1805" + e.message(), null);
            }

            // This checks only the fetched list; listVT below can still end up empty if no fetched
            // track has a usable address.
            if (vts == null || vts.size() <= 0) {
                throw new CustomErrorException(
                        14001, "16120802", null);
            }
            PLog.d(TAG, "all tracks fetched, count: " + vts.size());
            for (NetVideoTrackFetcher.NetVideoTrack nvt : vts) {
                PLog.d(TAG, nvt.toString());
            }
            List<ProVideoTrackInfo> listVT = new ArrayList<ProVideoTrackInfo>();

            // Both branches keep the fetch order and drop tracks that produced no address; HLS
            // proxying runs after QLS, so it can also replace a QLS address.
            if (enableQLSAcc) {
                for (NetVideoTrackFetcher.NetVideoTrack nvt : vts) {
                    ProVideoTrackInfo pvti = proxyQLS(nvt);
                    if (pvti != null) {
                        if (nvt.hlsProxy) {
                            pvti = proxyHLS(pvti);
                        }
                        listVT.add(pvti);
                    }
                }
            } else {
                for (NetVideoTrackFetcher.NetVideoTrack nvt : vts) {
                    ProVideoTrackInfo pvti = getMainTrack(nvt);
                    if (pvti != null) {
                        if (nvt.hlsProxy) {
                            pvti = proxyHLS(pvti);
                        }
                        listVT.add(pvti);
                    }
                }
            }

            tmpData = new Object[]{listVT};
        }
        return tmpData;
    }

    @Override
    protected void updateMediaPlayInfo(MediaPlayInfo currPlayInfo,
                                       Object[] tmpData) {
        if (null != currPlayInfo && tmpData != null) {
            // tmpData[0] is the list built by prepareMediaPlayInfo; it replaces the current track
            // list outright.
            List<ProVideoTrackInfo> newTracks = (List<ProVideoTrackInfo>) tmpData[0];
            currPlayInfo.videoTracks = newTracks;
        }
    }

    @Override
    protected void preprocessVideoTrackInfo(MediaPlayInfo info,
                                            TrackInfo baseInfo,
                                            String key) throws ArgumentException {
        // do nothing
    }

    @Override
    protected Object[] prepareVideoTrackInfo(MediaPlayInfo info, String key) throws CustomErrorException {
        Object[] tmpData = null;

        if (null != info.currVideoTrack) {
            Boolean enableQLSAcc = null;
            if (null != info.extras) {
                enableQLSAcc = (Boolean) info.extras.get(EXTRA_ENABLE_QLS_ACCE);
            }
            if (enableQLSAcc == null) {
                enableQLSAcc = false;
            }

            String qlsVer = null;
            if (enableQLSAcc) {
                qlsVer = "1.0";
                try {
                    qlsVer = (String) getBasePlayer().controlCommand("getQLSVersion");
                } catch (InvokeException e) {
                    // do nothing
                }
            }

            int vidTrkId = info.currVideoTrack.getId();
            NetVideoTrackFetcher.NetVideoTrack nvt = null;
            try {
                nvt = mTrackFetcher.fetchTrackById(vidTrkId, info.mediaType, info.mediaUri, info.extras, qlsVer);
                if (null == nvt) {
                    nvt = mTrackFetcher.fetchTrackById(vidTrkId, info.mediaType, info.mediaUri, info.extras, qlsVer);
                }
            } catch (NetVideoTrackFetcher.FetchException e) {
                throw new CustomErrorException(14001, "1805" + e.message(), null);
            }

            if (null == nvt) {
                PLog.d(TAG, "track " + vidTrkId + " failed to fetch");
            } else {
                PLog.d(TAG, "track " + vidTrkId + " fetched");
                PLog.d(TAG, nvt.toString());

                ProVideoTrackInfo pti = null;

                if (enableQLSAcc) {
                    pti = proxyQLS(nvt);
                } else {
                    pti = getMainTrack(nvt);
                }

                // proxyHLS accepts a null track and returns it unchanged.
                if (nvt.hlsProxy) {
                    pti = proxyHLS(pti);
                }

                tmpData = new Object[]{pti};
            }
        }
        return tmpData;
    }

    @Override
    protected void updateVideoTrackInfo(MediaPlayInfo currPlayInfo,
                                        Object[] tmpData, String key) {
        // A null track in tmpData is ignored. Otherwise a track with the same id is removed and
        // the new one appended, so the replaced track moves to the end of the list; a new id is
        // simply appended.
        if (null != currPlayInfo && tmpData != null) {
            ProVideoTrackInfo newTrack = (ProVideoTrackInfo) tmpData[0];
            if (newTrack != null) {
                if (currPlayInfo.videoTracks == null) {
                    currPlayInfo.videoTracks = new ArrayList<ProVideoTrackInfo>();
                }
                ProVideoTrackInfo oldTrack = null;
                for (ProVideoTrackInfo pvti : currPlayInfo.videoTracks) {
                    if (pvti.getId() == newTrack.getId()) {
                        oldTrack = pvti;
                        break;
                    }
                }
                if (null != oldTrack) {
                    currPlayInfo.videoTracks.remove(oldTrack);
                }
                currPlayInfo.videoTracks.add(newTrack);
            }
        }
    }

    /**
     * Picks the track whose id equals currTrackId; if none matches, the last track with id 10001,
     * else the first track; returns null only when there is no play info or no tracks.
     */
    private ProVideoTrackInfo chooseFittestTrackToPlay(MediaPlayInfo currMediaPlayInfo, int currTrackId) {
        ProVideoTrackInfo fittestTrack = null;
        if (currMediaPlayInfo == null || currMediaPlayInfo.videoTracks == null || currMediaPlayInfo.videoTracks.size() <= 0) {
            // do nothing
        } else {
            ProVideoTrackInfo highTrack = null;
            for (ProVideoTrackInfo vti : currMediaPlayInfo.videoTracks) {
                if (vti.getId() == currTrackId) {
                    fittestTrack = vti;
                    break;
                } else if (vti.getId() == 10001) {
                    highTrack = vti;
                }
            }
            // find target track failed. So use the highest track instead.
            if (fittestTrack == null) {
                if (highTrack != null) {
                    fittestTrack = highTrack;
                } else {
                    fittestTrack = currMediaPlayInfo.videoTracks.get(0);
                }
            }
        }

        return fittestTrack;

    }

    /**
     * Returns null when no track can be chosen, and an empty list when the chosen id is not custom
     * per VideoDefinition.isCustom. Otherwise all ids are sorted in reverse of
     * compareCustomClarity order and the ids ahead of the chosen one are moved to the back.
     * Example: sorted [A, B, C, D] with C chosen: j=0 moves A to index 3 giving [B, C, D, A]; j=1
     * moves B to index 2 giving [C, D, B, A]; j=2 finds C and stops.
     */
    @Override
    protected List<Integer> buildRetryTrackIdList(MediaPlayInfo currMediaPlayInfo, int trackId) {
        List<Integer> trackIds = null;
        ProVideoTrackInfo fittestTrack = chooseFittestTrackToPlay(currMediaPlayInfo, trackId);
        if (fittestTrack == null) {
            // do nothing
        } else {
            trackIds = new LinkedList<>();
            if (VideoDefinition.isCustom(fittestTrack.getId())) {
                // sort by clarity, then rotate so the fittest track comes first
                int firstIndex = 0;
                for (ProVideoTrackInfo track : currMediaPlayInfo.videoTracks) {
                    trackIds.add(track.getId());
                }
                Collections.sort(trackIds, new Comparator<Integer>() {

                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return 0 - VideoDefinition.compareCustomClarity(lhs, rhs);
                    }
                });
                int size = trackIds.size();
                for (int j = 0; j < size; j++) {
                    // The Integer from the list is unboxed against the int id, so values are
                    // compared, not references.
                    if (trackIds.get(firstIndex) != fittestTrack.getId()) {
                        int tmpId = trackIds.remove(firstIndex);
                        // Each moved id goes to index size-1-j, just before the ids moved earlier,
                        // so they end up after the rest in the reverse of their sorted order.
                        trackIds.add(size - 1 - j, tmpId);
                    } else {
                        break;
                    }
                }
            }
        }

        return trackIds;
    }

    @Override
    protected Object[] handleTrackInvalid(String extraInfo) {
        String errStr;
        if (PROXY_HLS_FAILED.equals(extraInfo)) {
            errStr = PlayerErrorMessage.ERROR_MSG_PROXY_HLS_FAILED+ "";
        } else {
            errStr = PlayerErrorMessage.ERROR_MSG_UNKNOWN+ "";
        }
        return new Object[]{
                errStr,
                null
        };
    }

    /**
     * Exposed as a command; reports whether the current track's URI path contains "qls". Any
     * exception on the way, such as no play info, no current track or a null path, counts as
     * false.
     */
    @CommandExecutor.Command
    public boolean isQLSEnable() {
        synchronized (mLock) {
            boolean isQLS;
            try {
                isQLS = mCurrPlayInfo.currVideoTrack.uri.getPath().contains(
                        "qls");
            } catch (Exception e) {
                isQLS = false;
            }
            return isQLS;
        }
    }
}
