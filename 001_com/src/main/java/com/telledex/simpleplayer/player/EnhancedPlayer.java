/*
 * Prepares media for playback by rewriting each video track's URI through local proxies: QLS, HLS,
 * YouTube and an HTTP server that serves Samba files. The constructor initializes the three proxy
 * service singletons, and initialize opens one session with each of them. stop and reset shut down
 * all proxied streams and drop the HTTP content owned by this player; release does the same and
 * also discards the sessions. preprocessMediaPlayInfo builds the track list from the extras,
 * prepareMediaPlayInfo returns the rewritten list in a one-element array, and updateMediaPlayInfo
 * stores it. Track switches follow the same pattern, and buildRetryTrackIdList orders track ids
 * for retries.
 */
package com.telledex.simpleplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.telledex.server.SimpleHttpServerProxy;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.TrackInfo;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.InternalException;
import com.telledex.simpleplayer.core.exception.StateException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.util.HLSProxyService;
import com.telledex.simpleplayer.util.QLSProxyService;
import com.telledex.simpleplayer.util.YouTubeProxyService;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbFile;

public class EnhancedPlayer extends AbsEnhancedPlayer {
    public static final String TAG = "EnhancedPlayer";

    /**
     * Per-player proxy sessions. They are null before initialize and after release, and each proxy
     * helper checks for null and passes tracks through unchanged when its session is missing.
     */
    private HLSProxyService.ProxySession mHLSProxy;
    private QLSProxyService.ProxySession mQLSProxy;
    private YouTubeProxyService.ProxySession mYouTubeProxy;

    /**
     * Keys read from MediaPlayInfo.extras; a value of the wrong type makes the casts in the
     * readers throw ClassCastException.
     */
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_HEADERS = "headers";
    public static final String EXTRA_ENABLE_QLS_ACCE = "enable_qls_acce";
    public static final String EXTRA_ENABLE_HLS_PROXY = "enable_hls_proxy";
    public static final String EXTRA_TRACK_ID = "track_id";
    public static final String EXTRA_START_TRACK_ID = "start_track_id";
    public static final String EXTRA_VIDEO_TRACKS = "videoTracks";
    /**
     * Extras flag put on a track that proxyQLS has already rewritten, so a later QLS pass over the
     * same track leaves it alone.
     */
    public static final String QLS_PROXY = "qls_proxy";

    /**
     * Stored under the "track_invalid_mark" extra when the HLS proxy returns null, and matched
     * again in handleTrackInvalid.
     */
    public static final String PROXY_HLS_FAILED = "proxyHLSFailed";

    public EnhancedPlayer(
            Context context,
            Looper looper,
            Object lock,
            PlayerBuilder builder) {
        super(TAG, context, looper, lock, builder);
        // The services are initialized once per player construction, while sessions are opened per
        // initialize call.
        HLSProxyService.getInstance().initialize();
        QLSProxyService.getInstance().initialize();
        YouTubeProxyService.getInstance().initialize();
    }

    @Override
    public void initialize(NamedParam... params) throws ArgumentException, StateException, InternalException {
        synchronized (mLock) {
            super.initialize(params);
            // Sessions are opened only after the base initialization succeeds; if super.initialize
            // throws, the fields stay null and all proxying is skipped.
            mHLSProxy = HLSProxyService.getInstance().startSession();
            mQLSProxy = QLSProxyService.getInstance().startSession();
            mYouTubeProxy = YouTubeProxyService.getInstance().startSession();
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            // Unlike stop and reset, this also nulls the sessions, so any later prepare call
            // leaves URIs untouched.
            super.release();
            if (mHLSProxy != null) {
                mHLSProxy.stopAllProxyHLS();
                mHLSProxy = null;
            }
            if (mQLSProxy != null) {
                mQLSProxy.stopAllProxyQLS();
                mQLSProxy = null;
            }
            if (mYouTubeProxy != null) {
                mYouTubeProxy.stopAllProxyYouTube();
                mYouTubeProxy = null;
            }
            // Drops the Samba content that proxySamba registered with this player as its owner.
            SimpleHttpServerProxy.getInstance().removeContentByOwner(this);
        }
    }

    /**
     * stop the player
     *
     * @throws com.telledex.simpleplayer.core.exception.StateException
     * @throws com.telledex.simpleplayer.core.exception.InternalException
     */
    @Override
    public void stop() throws StateException, InternalException {
        synchronized (mLock) {
            super.stop();
            // The sessions are stopped but kept, so media prepared after stop can be proxied
            // again.
            if (mHLSProxy != null) {
                mHLSProxy.stopAllProxyHLS();
            }
            if (mQLSProxy != null) {
                mQLSProxy.stopAllProxyQLS();
            }
            if (mYouTubeProxy != null) {
                mYouTubeProxy.stopAllProxyYouTube();
            }
            SimpleHttpServerProxy.getInstance().removeContentByOwner(this);
        }
    }

    /**
     * reset the player
     *
     * @throws com.telledex.simpleplayer.core.exception.StateException
     * @throws com.telledex.simpleplayer.core.exception.UnsupportedException
     * @throws com.telledex.simpleplayer.core.exception.InternalException
     */
    @Override
    public void reset() throws StateException, UnsupportedException, InternalException {
        synchronized (mLock) {
            // Same cleanup as stop; the sessions remain usable for the next media.
            super.reset();
            if (mHLSProxy != null) {
                mHLSProxy.stopAllProxyHLS();
            }
            if (mQLSProxy != null) {
                mQLSProxy.stopAllProxyQLS();
            }
            if (mYouTubeProxy != null) {
                mYouTubeProxy.stopAllProxyYouTube();
            }
            SimpleHttpServerProxy.getInstance().removeContentByOwner(this);
        }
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
    protected boolean initSkipOpEd(Map<String, Object> paramsMap) {
        return false;
    }

    /**
     * Integer.MIN_VALUE is the same id that preprocessMediaPlayInfo gives the main track when the
     * extras carry no track id.
     */
    @Override
    protected int initVideoTrackId(Map<String, Object> paramsMap) {
        return Integer.MIN_VALUE;
    }

    @Override
    protected boolean allowChangeVideoChannel() {
        return true;
    }

    @Override
    protected boolean allowAddVideoTrack() {
        return true;
    }

    @Override
    protected boolean useBasePlayerTag() {
        return true;
    }

    @Override
    protected String buildPreviewInfo(MediaPlayInfo info) {
        return null;
    }

    @Override
    protected void preprocessMediaPlayInfo(MediaPlayInfo info) throws ArgumentException {
        // The list is rebuilt from scratch, so any tracks already in info are discarded.
        info.videoTracks = new ArrayList<ProVideoTrackInfo>();
        // tracks keyed by id; the main media track replaces a listed track with the same id
        SparseArray<ProVideoTrackInfo> tmpTracks = new SparseArray<ProVideoTrackInfo>();
        Map<String, String> headers = null;
        Integer definition = null;
        String key = null;
        if (info.extras != null) {
            headers = (Map<String, String>) info.extras.get(EXTRA_HEADERS);
            definition = ((Integer) info.extras.get(EXTRA_TRACK_ID));
            key = (String) info.extras.get(EXTRA_KEY);
            ProVideoTrackInfo[] videoTracks = (ProVideoTrackInfo[]) info.extras.get(EXTRA_VIDEO_TRACKS);
            if (videoTracks != null) {
                for (ProVideoTrackInfo t : videoTracks) {
                    // SparseArray.append falls back to put when a key is not above the last key. A
                    // duplicate id therefore keeps only the track appended last.
                    tmpTracks.append(t.getId(), t);
                }
            }
        }
        if (definition == null) {
            // Without a track id the main track gets the smallest possible key, so it sorts first
            // among the tracks.
            definition = Integer.MIN_VALUE;
        }
        ProVideoTrackInfo track = new ProVideoTrackInfo(definition, key);
        // Headers travel with the track into its extras, where the proxy helpers read them back;
        // the start time is 0.
        track.setUri(info.mediaType, info.mediaUri, headers, 0L);
        tmpTracks.append(track.getId(), track);
        // SparseArray iterates in ascending key order, so listed ids 3 and 1 plus a main id of 2
        // yield videoTracks [1, 2, 3].
        for (int i = 0; i < tmpTracks.size(); i++) {
            info.videoTracks.add(tmpTracks.valueAt(i));
        }
    }

    /**
     * Routes a track through the QLS session unless it is already marked with QLS_PROXY. On a
     * non-null result, a new track with the same id and key replaces it, with type
     * "video/unknown", start time 0 and the QLS_PROXY mark.
     */
    private ProVideoTrackInfo proxyQLS(ProVideoTrackInfo track) {
        if (mQLSProxy != null) {
            Boolean qlsProxy = (Boolean) track.extras.get(QLS_PROXY);
            if (qlsProxy == null || !qlsProxy) {
                String url = track.uri.toString();
                Map<String, String> headers = (Map<String, String>) track.extras.get(EXTRA_HEADERS);
                // When headers are present, the URL is first passed through the HLS session. Its
                // result is used unless it is null or "not_m3u8", in which case the original URL
                // goes to QLS.
                if (headers != null && headers.size() > 0) {
                    String proxiedUrl = mHLSProxy.proxyHLS(url, headers);
                    if (proxiedUrl != null && !"not_m3u8".equals(proxiedUrl)) {
                        url = proxiedUrl;
                    }
                }
                ArrayList<String> urls = new ArrayList<String>();
                urls.add(url);
                // The QLS session takes a list of URLs; here it always holds exactly one.
                String newUrl = mQLSProxy.proxyQLS(urls);
                if (newUrl != null) {
                    ProVideoTrackInfo newTrack = new ProVideoTrackInfo(track.getId(), track.key);
                    newTrack.setUri("video/unknown", Uri.parse(newUrl), 0L);
                    newTrack.extras.put(QLS_PROXY, true);
                    track = newTrack;
                }
            }
        }
        return track;
    }

    private List<ProVideoTrackInfo> proxyQLSList(List<ProVideoTrackInfo> oldTracks) throws CustomErrorException {
        if (mQLSProxy != null) {
            List<ProVideoTrackInfo> newTracks = new ArrayList<ProVideoTrackInfo>();
            for (ProVideoTrackInfo t : oldTracks) {
                newTracks.add(proxyQLS(t));
            }
            oldTracks = newTracks;
        }
        return oldTracks;
    }

    /**
     * Only URI-sourced tracks with non-empty headers are proxied. On success a new track keeps the
     * id, key, type and start time but points at the proxied URL.
     */
    private ProVideoTrackInfo proxyHLS(ProVideoTrackInfo track) {
        if (mHLSProxy != null) {
            Map<String, String> headers = (Map<String, String>) track.extras.get(EXTRA_HEADERS);
            if (track.source == ProVideoTrackInfo.Source.URI && (headers != null && headers.size() > 0)) {
                String proxiedUrl = mHLSProxy.proxyHLS(track.uri.toString(), headers);
                if (proxiedUrl != null && !"not_m3u8".equals(proxiedUrl)) {
                    ProVideoTrackInfo newTrack = new ProVideoTrackInfo(track.getId(), track.key);
                    newTrack.setUri(track.type, Uri.parse(proxiedUrl), track.startTime);
                    track = newTrack;
                }
                // A null result marks the original track invalid with PROXY_HLS_FAILED. A
                // "not_m3u8" result leaves the track unchanged and unmarked.
                if (proxiedUrl == null) {
                    track.extras.put("track_invalid_mark", PROXY_HLS_FAILED);
                }
            }
        }
        return track;
    }

    private List<ProVideoTrackInfo> proxyHLSList(List<ProVideoTrackInfo> oldTracks) throws CustomErrorException {
        if (mHLSProxy != null) {
            List<ProVideoTrackInfo> newTracks = new ArrayList<ProVideoTrackInfo>();
            for (ProVideoTrackInfo t : oldTracks) {
                newTracks.add(proxyHLS(t));
            }
            oldTracks = newTracks;
        }
        return oldTracks;
    }

    private ProVideoTrackInfo proxySamba(ProVideoTrackInfo track) {
        if (track.source == ProVideoTrackInfo.Source.URI && track.uri.getScheme() != null
                && "smb".equals(track.uri.getScheme().toLowerCase())) {
            try {
                SmbFile smbFile = new SmbFile(track.uri.toString());
                // The suffix is the text after the last dot of the final path segment:
                // "movie.part1.mkv" gives "mkv", while "README" or an empty segment gives "video".
                String suffix = "video";
                String fileName = track.uri.getLastPathSegment();
                if (!TextUtils.isEmpty(fileName)) {
                    String[] parts = fileName.split("\\.");
                    if (parts.length > 1) {
                        suffix = parts[parts.length - 1];
                    }
                }
                // The file is registered with this player as its owner, so stop, reset and release
                // remove it through removeContentByOwner.
                String proxiedUrl = SimpleHttpServerProxy.getInstance().addSmbFileContent(smbFile, suffix, this);
                ProVideoTrackInfo newTrack = new ProVideoTrackInfo(track.getId(), track.key);
                newTrack.setUri(track.type, Uri.parse(proxiedUrl), track.startTime);
                track = newTrack;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return track;
    }

    /**
     * Unlike the other list helpers, this one needs no session and always returns a new list.
     */
    private List<ProVideoTrackInfo> proxySambaList(List<ProVideoTrackInfo> oldTracks) {
        List<ProVideoTrackInfo> newTracks = new ArrayList<ProVideoTrackInfo>();
        for (ProVideoTrackInfo t : oldTracks) {
            newTracks.add(proxySamba(t));
        }
        return newTracks;
    }

    /**
     * The rewrites run in a fixed order: QLS, then HLS, then YouTube, then Samba. Each step
     * receives the list produced by the previous one, and the QLS and HLS steps run only when
     * their extras flag is Boolean true.
     */
    @Override
    protected Object[] prepareMediaPlayInfo(MediaPlayInfo info) throws CustomErrorException {
        Boolean enableQLSAcc = null;
        Boolean enableHLSProxy = null;
        if (info.extras != null) {
            enableQLSAcc = (Boolean) info.extras.get(EXTRA_ENABLE_QLS_ACCE);
            enableHLSProxy = (Boolean) info.extras.get(EXTRA_ENABLE_HLS_PROXY);
        }
        if (enableQLSAcc != null && enableQLSAcc) {
            info.videoTracks = proxyQLSList(info.videoTracks);
        }
        if (enableHLSProxy != null && enableHLSProxy) {
            info.videoTracks = proxyHLSList(info.videoTracks);
        }
        // Whether YouTube proxying applies is decided from the first track's scheme alone, but
        // once enabled every track is sent to the YouTube session.
        if (enableYouTubeProxy(info.videoTracks)) {
            info.videoTracks = proxyYouTubeList(info.videoTracks);
        }
        info.videoTracks = proxySambaList(info.videoTracks);
        return new Object[]{info.videoTracks};
    }

    private List<ProVideoTrackInfo> proxyYouTubeList(List<ProVideoTrackInfo> oldTracks) {
        if (mYouTubeProxy != null) {
            List<ProVideoTrackInfo> newTracks = new ArrayList<ProVideoTrackInfo>();
            for (ProVideoTrackInfo t : oldTracks) {
                newTracks.add(proxyYouTube(t));
            }
            oldTracks = newTracks;
        }
        return oldTracks;
    }

    /**
     * Any track for which the session returns a non-null URL is replaced by a copy with the same
     * id, key, type and start time.
     */
    private ProVideoTrackInfo proxyYouTube(ProVideoTrackInfo track) {
        if (mYouTubeProxy != null) {
            String proxiedUrl = mYouTubeProxy.proxyYouTube(track.uri.toString());
            if (proxiedUrl != null) {
                ProVideoTrackInfo newTrack = new ProVideoTrackInfo(track.getId(), track.key);
                newTrack.setUri(track.type, Uri.parse(proxiedUrl), track.startTime);
                track = newTrack;
            }
        }
        return track;
    }

    private boolean enableYouTubeProxy(List<ProVideoTrackInfo> videoTracks) {
        return videoTracks.size() > 0 && videoTracks.get(0) != null && videoTracks.get(0).uri != null
                && TextUtils.equals(videoTracks.get(0).uri.getScheme(), "youtube");
    }

    /**
     * tmpData must be the one-element array returned by prepareMediaPlayInfo, with the track list
     * at index 0.
     */
    @Override
    protected void updateMediaPlayInfo(MediaPlayInfo info, Object[] tmpData) {
        List<ProVideoTrackInfo> newTracks = (List<ProVideoTrackInfo>) tmpData[0];
        info.videoTracks = newTracks;
    }

    @Override
    protected void preprocessVideoTrackInfo(MediaPlayInfo info, TrackInfo track, String switchReason) throws ArgumentException {
        // Tracks that are not ProVideoTrackInfo are ignored. Otherwise the first track with the
        // same id is removed and the new track is appended at the end, so the list is no longer
        // sorted by id.
        if (info != null && track instanceof ProVideoTrackInfo) {
            if (info.videoTracks == null) {
                info.videoTracks = new ArrayList<ProVideoTrackInfo>();
            }
            ProVideoTrackInfo newTrack = (ProVideoTrackInfo) track;
            ProVideoTrackInfo oldTrack = null;
            for (ProVideoTrackInfo t : info.videoTracks) {
                if (t.getId() == track.getId()) {
                    oldTrack = t;
                    break;
                }
            }
            if (oldTrack != null) {
                info.videoTracks.remove(oldTrack);
            }
            info.videoTracks.add(newTrack);
        }
    }

    /**
     * Same steps as prepareMediaPlayInfo except that the YouTube rewrite is not applied when
     * switching tracks.
     */
    @Override
    protected Object[] prepareVideoTrackInfo(MediaPlayInfo info, String switchReason) throws CustomErrorException {
        Boolean enableQLSAcc = null;
        Boolean enableHLSProxy = null;
        if (info.extras != null) {
            enableQLSAcc = (Boolean) info.extras.get(EXTRA_ENABLE_QLS_ACCE);
            enableHLSProxy = (Boolean) info.extras.get(EXTRA_ENABLE_HLS_PROXY);
        }
        if (enableQLSAcc != null && enableQLSAcc) {
            info.videoTracks = proxyQLSList(info.videoTracks);
        }
        if (enableHLSProxy != null && enableHLSProxy) {
            info.videoTracks = proxyHLSList(info.videoTracks);
        }
        info.videoTracks = proxySambaList(info.videoTracks);
        return new Object[]{info.videoTracks};
    }

    @Override
    protected void updateVideoTrackInfo(MediaPlayInfo info, Object[] tmpData, String switchReason) {
        List<ProVideoTrackInfo> newTracks = (List<ProVideoTrackInfo>) tmpData[0];
        info.videoTracks = newTracks;
    }

    /**
     * An exact id match wins wherever it appears. Failing that, the last track with id 10001 is
     * used, and otherwise the first track. For example, ids [1, 10001, 5] with target 7 pick
     * 10001. It returns null for a null or empty list.
     */
    private ProVideoTrackInfo chooseFittestTrackToPlay(MediaPlayInfo info, int targetTrackId) {
        if (info != null && info.videoTracks != null && info.videoTracks.size() > 0) {
            ProVideoTrackInfo highTrack = null;
            for (ProVideoTrackInfo t : info.videoTracks) {
                if (t.getId() == targetTrackId) {
                    return t;
                }
                if (t.getId() == 10001) {
                    highTrack = t;
                }
            }
            if (highTrack != null) {
                return highTrack;
            }
            return info.videoTracks.get(0);
        }
        return null;
    }

    @Override
    protected List<Integer> buildRetryTrackIdList(MediaPlayInfo info, int targetTrackId) {
        ProVideoTrackInfo fittestTrack = chooseFittestTrackToPlay(info, targetTrackId);
        if (fittestTrack == null) {
            return null;
        }
        final List<Integer> list = new LinkedList<Integer>();
        for (ProVideoTrackInfo t : info.videoTracks) {
            list.add(Integer.valueOf(t.getId()));
        }
        if (!VideoDefinition.isCustom(fittestTrack.getId())) {
            // Non-custom ids are sorted ascending and the fittest id is moved to the front: [3, 1,
            // 2] with fittest 2 becomes [1, 2, 3] and then [2, 1, 3].
            Collections.sort(list);
            for (int i = 0; i < list.size(); i++) {
                if (fittestTrack.getId() == list.get(i)) {
                    Integer id = list.remove(i);
                    list.add(0, id);
                    break;
                }
            }
        } else {
            // Custom ids are sorted in the reverse of VideoDefinition.compareCustomClarity's
            // order.
            Collections.sort(list, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return 0 - VideoDefinition.compareCustomClarity(lhs, rhs);
                }
            });
            // rotate until the fittest track is first, moving skipped ids to the tail in order
            int size = list.size();
            // The loop runs at most size times and the fittest id is in the list. Each skipped
            // head id is inserted at index size-1-i. For example, [40, 30, 20, 10] with fittest 20
            // becomes [30, 20, 10, 40] and then [20, 10, 30, 40].
            for (int i = 0; i < size; i++) {
                if (list.get(0) == fittestTrack.getId()) {
                    break;
                }
                int id = list.remove(0);
                list.add(size - 1 - i, id);
            }
        }
        return list;
    }

    @Override
    protected Object[] handleTrackInvalid(String msg) {
        String errorMsg;
        if (PROXY_HLS_FAILED.equals(msg)) {
            errorMsg = "16120804";
        } else {
            errorMsg = "16120801";
        }
        return new Object[]{errorMsg, null};
    }

    @Override
    protected long processCurrentTime(long originCurrentTime) {
        return originCurrentTime;
    }

    @Override
    protected int updateVideoTrackIdAtSetMedia(int originDef, MediaPlayInfo info) {
        Integer definition = null;
        if (info.extras != null) {
            definition = ((Integer) info.extras.get(EXTRA_START_TRACK_ID));
            if (definition == null) {
                definition = ((Integer) info.extras.get(EXTRA_TRACK_ID));
            }
        }
        if (definition == null) {
            definition = originDef;
        }
        return definition;
    }

    /**
     * Both track hooks are empty, so this player does no per-track work at set-media or switch
     * time.
     */
    @Override
    protected void handleCurrentTrackAtSetMedia(ProVideoTrackInfo currentTrack) throws CustomErrorException {

    }

    @Override
    protected void handleCurrentTrackAtSwitchTrack(ProVideoTrackInfo currentTrack) throws CustomErrorException {

    }
}
