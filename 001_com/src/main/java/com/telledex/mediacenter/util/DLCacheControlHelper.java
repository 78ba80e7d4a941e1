/*
 * Manages background video download caching for the media center and reports cache status and
 * events to a remote client. A singleton, whose initialize() hooks download-task events (sent on
 * as pingbacks), connectivity changes and buffer-level callbacks into it. Downloading is switched
 * on or off by the network state and by the media center's idle state. preAddCache records a
 * placeholder entry, startCache turns it into a real download task, and getCacheInfo merges real
 * tasks and placeholders into one time-sorted list. deleteCache, pauseCache, resumeCache and
 * playCache act on cache ids, and the synchronized methods share the placeholder map and the
 * ignore set through the instance lock.
 */
package com.telledex.mediacenter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.pushscreen.qimo.util.CacheListInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoExecutionResult;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.download.DownloadCallback;
import com.telledex.simpleplayer.download.DownloadError;
import com.telledex.simpleplayer.download.DownloadState;
import com.telledex.simpleplayer.download.DownloadTask;
import com.telledex.simpleplayer.download.QiyiDownloadTask;
import com.telledex.superplayer.MediaWrapper;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.superplayer.video.OTABufferLevelMonitor;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import master.flame.danmaku.danmaku.util.SystemClock;

/**
 * Registered as a buffer-level listener in initialize, but both buffer callbacks only log.
 */
public class DLCacheControlHelper implements OTABufferLevelMonitor.BufferLevelCallback {

    private static final String TAG = "DLCacheControlHelper";

    /**
     * Code that startCache reports when the download list refuses to start a task; errorMessage
     * maps it to the forbidden-or-unknown message.
     */
    private static final int INIT_ERROR = 830000;

    /**
     * Created lazily by getInstance.
     */
    private static DLCacheControlHelper sInstance;

    /**
     * Shared serializer: startCache stores the MediaInfo as JSON in the "infojson" extra, and
     * playCache rebuilds the MediaInfo from it.
     */
    private static Gson mGson = new Gson();

    /**
     * Starts false, so resumeCache rejects every request until onMediaCenterStateToIdle reports
     * idle.
     */
    private boolean mIsIdleState = false;

    /**
     * On each connectivity broadcast, reads the active network again and passes a single
     * connected/disconnected flag to handleNetworkState.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager)
                        ContextUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // A null NetworkInfo (no active network) and any state other than CONNECTED both
                // count as disconnected.
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    handleNetworkState(true);
                } else {
                    handleNetworkState(false);
                }
            }
        }

    };

    /**
     * Placeholder entries keyed by cache id, added by preAddCache and listed by getCacheInfo until
     * a real task exists. deleteCache removes entries here, and startCache uses their absence to
     * skip starting a download that was deleted in the meantime.
     */
    private HashMap<String, CacheListInfo.CacheVideo> mTmpCaches = new HashMap<String, CacheListInfo.CacheVideo>();

    /**
     * Ids whose deletion is delayed while the player stops; getCacheInfo hides tasks with these
     * ids so the client does not see them during that delay.
     */
    private HashSet<String> mIgnoreCaches = new HashSet<String>();

    private DLCacheControlHelper() {
    }

    /**
     * Synchronized on the class so concurrent first calls still create only one instance.
     */
    public static synchronized DLCacheControlHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DLCacheControlHelper();
        }
        return sInstance;
    }

    /**
     * Connects three event sources to this helper; nothing in this class unregisters them.
     */
    public void initialize() {

        Log.d(TAG, "initialize");

        SimplePlayer.downloadTaskList().addCallback(new DownloadCallback() {

            @Override
            public void onWait(DownloadTask task) {
            }

            @Override
            public void onProgress(DownloadTask task, long now, long total) {
            }

            @Override
            public void onFinish(DownloadTask task) {
                // Download time in milliseconds, used below to compute the average speed.
                long dt = task.getDownloadTime();
                Log.d(TAG, "task " + task.getId() + " finished, cost " + dt + "ms");
                String source = task.getExtra("source");
                String resol = task.getExtra("res");
                // Speed in KB/s as bytes * 1000 / ms / 1024; for example, 5,242,880 bytes in 2000
                // ms gives 2560. Downloads shorter than one second report 0, which also avoids
                // dividing by zero.
                long speed = dt >= 1000 ? task.getProgress()[1] * 1000L / dt / 1024L : 0;
                String tvId = null;
                // Qiyi tasks carry the id in their media info; other tasks use the "tvId" extra
                // that startCache sets for videoInfo media.
                if (task instanceof QiyiDownloadTask) {
                    tvId = ((QiyiDownloadTask) task).getMediaInfo().tvid;
                } else {
                    tvId = task.getExtra("tvId");
                }
                PingbackManager.getInstance()
                        .sendDlCacheSucPingback(tvId, source, resol, speed,
                                PingbackUtils.getNetworkStatus());
            }

            @Override
            public void onError(DownloadTask task, DownloadError error) {
                String source = task.getExtra("source");
                String resol = task.getExtra("res");
                String errCode = String.valueOf(error.getCode());
                PingbackManager.getInstance()
                        .sendDlCacheFailPingback(source, resol, errCode,
                                PingbackUtils.getNetworkStatus());
            }

            @Override
            public void onSizeComfirm(DownloadTask task, long need, long size) {
            }

            @Override
            public void onDownload(DownloadTask task) {
            }

            @Override
            public void onStop(DownloadTask task) {
            }

            // Sends a removal pingback for every deleted task, including each one deleted by
            // deleteCache.
            @Override
            public void onDelete(DownloadTask task) {
                PingbackManager.getInstance()
                        .sendRemoveDlCachePingback(PingbackUtils.getNetworkStatus());
            }

            @Override
            public void onDataChanged(DownloadTask task) {
            }
        });

        ContextUtil.getContext().registerReceiver(mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        OTABufferLevelMonitor.getInstance(ContextUtil.getContext()).registBufferLevelCB(this);
    }

    /**
     * Downloads are enabled only on a connected network that is neither a hotspot nor LTE. This
     * does not check mIsIdleState, so whichever of this method and onMediaCenterStateToIdle runs
     * last decides whether downloads are on.
     */
    private synchronized void handleNetworkState(boolean avaliable) {
        Log.d(TAG, "handleNetworkState, " + avaliable);

        if (avaliable) {
            if (!NetProfile.isHotspot() && !RK4GUtils.isInLTEMode()) {
                Log.d(TAG, "connect enable download");
                SimplePlayer.downloadTaskList().enableDownload();
            } else {
                Log.d(TAG, "hot spot or 4g disable download");
                SimplePlayer.downloadTaskList().disableDownload();
            }
        } else {
            Log.d(TAG, "disconnect disable download");
            SimplePlayer.downloadTaskList().disableDownload();
        }
    }

    @Override
    public void onBufferLevelHigh() {
        Log.d(TAG, "onBufferLevelHigh");
    }

    @Override
    public void onBufferLevelLow() {
        Log.d(TAG, "onBufferLevelLow");
    }

    /**
     * Records the idle flag that resumeCache checks. Downloads run only when idle and online;
     * unlike handleNetworkState, this does not check for a hotspot or LTE.
     */
    public synchronized void onMediaCenterStateToIdle(boolean isIdle) {
        mIsIdleState = isIdle;

        boolean isNetAvailable = NetProfile.isAvaliable();

        Log.d(TAG, "onMediaCenterStateToIdle, " + isIdle + ", isNetAvailable" + isNetAvailable);

        if (isIdle && isNetAvailable) {
            SimplePlayer.downloadTaskList().enableDownload();
        } else {
            SimplePlayer.downloadTaskList().disableDownload();
        }
    }

    /**
     * Accepts "all" or a comma-separated list of ids. If the currently playing media is one of the
     * caches being deleted, stops the player and deletes those caches on a background thread after
     * 2 seconds; otherwise deletes them at once. The result is always true.
     */
    public synchronized QimoExecutionResult deleteCache(String id) {

        Log.d(TAG, "deleteCache");

        QimoExecutionResult execResult = new QimoExecutionResult();

        final HashSet<String> ids = new HashSet<String>();

        // "all" collects every real task id plus every placeholder id.
        if ("all".equals(id)) { // delete all cache
            for (DownloadTask t : SimplePlayer.downloadTaskList().getAllTasks()) {
                ids.add(t.getId());
            }
            ids.addAll(mTmpCaches.keySet());
        } else {
            // Collected into a set, so duplicates collapse; for example, "a,b,a" deletes a and b
            // once each.
            String[] ss = id.split(",");
            for (String s : ss) {
                ids.add(s);
            }
        }

        // Dropping placeholders here makes a pending startCache for these ids return without
        // starting a task.
        for (String s : ids) {
            mTmpCaches.remove(s);
        }

        // INITIALIZED and IDLE skip the playing-media check and go straight to deletion; every
        // other player state first checks what is playing.
        switch (SuperPlayerService.instance().getPlayerState()) {
            default:
                // The "origin" extra holds the MediaInfo of the media currently loaded in the
                // player.
                MediaInfo info = (MediaInfo) SuperPlayerService
                        .instance().getPlayerMedia().getExtra("origin");
                if (info != null) {
                    MediaWrapper wrapper = MediaWrapper.wrap(info);
                    if (wrapper.isCacheVideo() && ids.contains(wrapper.getCacheId())) {
                        MediaCenterStateMachine.getInstance()
                                .sendMessage(MediaCenterStateMachine.Msg.STOP_VIDEO_PLAYER, 9, 0, null);

                        // Hides the tasks from getCacheInfo until the delayed thread deletes them.
                        mIgnoreCaches.addAll(ids);

                        // delete after the player has had time to stop
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                SystemClock.sleep(2000);
                                // Takes the instance lock because the synchronized methods read
                                // mIgnoreCaches; the deleteTask calls then run outside the lock.
                                synchronized (DLCacheControlHelper.this) {
                                    mIgnoreCaches.removeAll(ids);
                                }
                                for (String s : ids) {
                                    SimplePlayer.downloadTaskList().deleteTask(s);
                                }
                            }
                        };
                        t.start();

                        // This break leaves the switch, so the immediate deletion below is skipped
                        // for this path.
                        execResult.result = true;
                        break;
                    }
                }
                // falls through: the playing media is not one of the deleted caches

            case INITIALIZED:
            case IDLE:
                for (String s : ids) {
                    SimplePlayer.downloadTaskList().deleteTask(s);
                }
                execResult.result = true;
                break;
        }

        return execResult;
    }

    /**
     * "all" disables the whole download list instead of stopping each task; otherwise each listed
     * id is stopped. A null id does nothing, and the result is always true.
     */
    public synchronized QimoExecutionResult pauseCache(String id) {

        Log.d(TAG, "pauseCache");

        QimoExecutionResult execResult = new QimoExecutionResult();

        if ("all".equals(id)) { // pause all cache
            SimplePlayer.downloadTaskList().disableDownload();
        } else if (id != null) {
            for (String s : id.split(",")) {
                SimplePlayer.downloadTaskList().stopTask(s);
            }
        }

        execResult.result = true;

        return execResult;
    }

    /**
     * Refused with a message while the media center is not idle. If the download list is disabled,
     * re-enabling it is the only action, even for specific ids; for example, after
     * pauseCache("all"), resumeCache("x") just turns the list back on.
     */
    public synchronized QimoExecutionResult resumeCache(String id) {

        Log.d(TAG, "resumeCache");

        QimoExecutionResult execResult = new QimoExecutionResult();

        if (!mIsIdleState) {
            execResult.result = false;
            execResult.msg = StringUtils.getString(R.string.phone_msg_playing_noresume);
        } else if (!SimplePlayer.downloadTaskList().isEnable()) {
            SimplePlayer.downloadTaskList().enableDownload();
            execResult.result = true;
        } else {

            if ("all".equals(id)) { // resume all cache
                SimplePlayer.downloadTaskList().enableDownload();
            } else if (id != null) {
                for (String s : id.split(",")) {
                    SimplePlayer.downloadTaskList().startTask(s);
                }
            }

            execResult.result = true;
        }

        return execResult;
    }

    /**
     * Works out the state shown to the client rather than the raw task state. With the list
     * enabled and the task active, any state other than DOWNLOAD or FINISH shows as WAIT.
     * Otherwise any state other than FINISH shows as STOP; for example, a DOWNLOAD task in a
     * disabled list is reported as STOP.
     */
    private DownloadState finalState(DownloadTask task) {
        DownloadState state = task.getState();
        if (SimplePlayer.downloadTaskList().isEnable()
                && SimplePlayer.downloadTaskList().isActive(task.getId())) {
            switch (state) {
                case DOWNLOAD:
                case FINISH:
                    break;
                default:
                    state = DownloadState.WAIT;
                    break;
            }
        } else {
            switch (state) {
                case FINISH:
                    break;
                default:
                    state = DownloadState.STOP;
                    break;
            }
        }
        return state;
    }

    /**
     * Returns null for code 0, meaning no error. Otherwise returns a localized message with the
     * code text appended, and the no-network message takes priority over any per-code message.
     */
    private String errorMessage(int errorCode, boolean noNet) {
        if (errorCode == 0) {
            return null;
        }
        String errorCodeStr = StringUtils.getString(R.string.video_error_code, errorCode);
        if (noNet) {
            return StringUtils.getString(R.string.cache_error_nonet) + errorCodeStr;
        }
        // For example, -28 with the network up gives the nospace message followed by the code
        // text.
        switch (errorCode) {
            case -8901:
                return StringUtils.getString(R.string.cache_error_forbidden) + errorCodeStr;

            case -8260:
            case -8207:
            case -8156:
            case -28:
            case 828003:
            return StringUtils.getString(R.string.cache_error_nospace) + errorCodeStr;
            case 830000:
            case -8409:
                return StringUtils.getString(R.string.cache_error_forbiddenorunknown) + errorCodeStr;
            default:
                return StringUtils.getString(R.string.cache_error_unknown) + errorCodeStr;
        }
    }

    /**
     * Builds the client-facing list from real tasks (minus ignored ids) plus placeholders. The
     * list stays null when both sources are empty.
     */
    public synchronized CacheListInfo getCacheInfo() {

        Log.d(TAG, "getCacheInfo");

        List<DownloadTask> tasks = SimplePlayer.downloadTaskList().getAllTasks();
        CacheListInfo list = new CacheListInfo();
        // Index 1 of the usage array becomes used space and index 2 total space, each divided by
        // 1024 to turn bytes into KB.
        long stat[] = SimplePlayer.downloadTaskList().getUsage();

        list.used_cache = stat[1] / 1024L;
        list.total_cache = stat[2] / 1024L;

        boolean noNet = !MiscServiceHelper.getInstance().isNetConnected();

        if (tasks.size() > 0 || mTmpCaches.size() > 0) {
            list.cache_video_list = new ArrayList<CacheListInfo.CacheVideo>();
            if (tasks != null) {
                for (DownloadTask t : tasks) {
                    // A real task with the same id replaces its placeholder, and that placeholder
                    // is removed for good, even when the task is currently hidden.
                    mTmpCaches.remove(t.getId());
                    if (!mIgnoreCaches.contains(t.getId())) {
                        CacheListInfo.CacheVideo cv = new CacheListInfo.CacheVideo();

                        cv.id = t.getId();
                        cv.title = t.getTitle();
                        cv.time = t.getTime();

                        long p[] = t.getProgress();

                        cv.cache = p[0] / 1024L;
                        cv.length = p[1] / 1024L;
                        cv.speed = t.getSpeed();

                        DownloadState finalState = finalState(t);
                        cv.state = "" + finalState.intValue();
                        // An error message is built only for tasks shown as STOP that have a last
                        // error; every other case passes 0 and so gets null.
                        cv.error = errorMessage(t.getLastError() != null
                                && finalState == DownloadState.STOP ? t.getLastError().getCode() : 0,
                                noNet);

                        cv.collection_id = t.getExtra("collection_id");
                        cv.weburl = t.getExtra("weburl");
                        cv.source = t.getExtra("source");
                        cv.res = t.getExtra("res");
                        cv.thumbnailurl = t.getExtra("thumbnailurl");

                        if (t instanceof QiyiDownloadTask) {
                            cv.album_id = ((QiyiDownloadTask) t).getMediaInfo().aid;
                            cv.video_id = ((QiyiDownloadTask) t).getMediaInfo().tvid;
                        }

                        list.cache_video_list.add(cv);
                    }
                }
            }
            for (CacheListInfo.CacheVideo c : mTmpCaches.values()) {
                list.cache_video_list.add(c);
            }

            // Sorts oldest first by time; placeholders use the time they were created in
            // preAddCache. The comparison avoids subtracting the long values.
            Collections.sort(list.cache_video_list, new Comparator<CacheListInfo.CacheVideo>() {
                @Override
                public int compare(CacheListInfo.CacheVideo lhs, CacheListInfo.CacheVideo rhs) {
                    return lhs.time > rhs.time ? 1 : (lhs.time == rhs.time ? 0 : -1);
                }
            });
        }

        return list;
    }

    /**
     * Creates a WAIT placeholder with zero progress so the client sees the cache at once. An
     * existing entry with the same id is replaced. Album and video ids are copied only when
     * resourceType is 7.
     */
    public synchronized void preAddCache(QimoInfo.Value value, int resourceType) {
        // a virtual task to display until the real download task exists
        CacheListInfo.CacheVideo cv = new CacheListInfo.CacheVideo();
        cv.id = value.cache_video_id;
        cv.title = value.title;
        cv.time = System.currentTimeMillis();
        cv.cache = 0;
        cv.length = 0;
        cv.speed = 0;
        cv.state = "" + DownloadState.WAIT.intValue();
        cv.error = null;

        cv.collection_id = value.collection_id;
        cv.weburl = value.weburl;
        cv.source = value.source;
        cv.res = value.res;
        cv.thumbnailurl = value.thumbnailurl;

        if (resourceType == 7) {
            cv.album_id = value.aid;
            cv.video_id = value.tvid;
        }

        mTmpCaches.put(cv.id, cv);
    }

    /**
     * Needs an earlier preAddCache with the same cache_video_id, otherwise it returns without
     * starting. Only the placeholder check and the update afterwards hold the lock; the media data
     * is built and the task started outside it.
     */
    public void startCache(MediaInfo info, QimoInfo.Value value) {

        Log.d(TAG, "startCache");

        info = MediaCenterStateMachine.getInstance().preprocessMediaInfo(info);

        QimoExecutionResult execResult = new QimoExecutionResult();

        MediaWrapper wrapper = MediaWrapper.wrap(info);
        MediaData data = wrapper.mediaData();

        // A non-numeric res leaves start_definition unset instead of failing.
        try {
            data.setExtra("start_definition", Integer.parseInt(value.res));
        } catch (NumberFormatException e) {
            // ignore
        }
        data.setExtra("collection_id", value.collection_id);
        data.setExtra("weburl", value.weburl);
        data.setExtra("cache_id", value.cache_video_id);

        if (info.qiyiInfo != null) {
            data.setExtra("thumbnailurl", info.qiyiInfo.thumbnailUrl);
        } else if (info.videoInfo != null) {
            data.setExtra("thumbnailurl", value.thumbnailurl);
            data.setExtra("tvId", info.videoInfo.tvId);
            // Retry is turned off only when the provider is "baiduyun".
            data.setExtra("retry", !"baiduyun".equals(wrapper.getProvider()));
        }

        // Stored so that playCache can rebuild the full MediaInfo when the finished cache is
        // played.
        data.setExtra("infojson", mGson.toJson(info));

        // If deleteCache removed the placeholder since preAddCache, the download is not started.
        synchronized (this) {
            if (!mTmpCaches.containsKey(value.cache_video_id)) {
                Log.d(TAG, "startCache but already deleted, " + value.cache_video_id);
                return;
            }
        }

        boolean rev = SimplePlayer.downloadTaskList().startTask(data, wrapper.user());

        Log.d(TAG, "startCache, rev: " + rev);

        synchronized (this) {
            // On success the placeholder is dropped because the real task now shows in
            // getCacheInfo. On failure it stays, marked STOP with the INIT_ERROR message, so the
            // client sees why.
            if (rev) {
                mTmpCaches.remove(value.cache_video_id);
            } else { // error
                CacheListInfo.CacheVideo cv = mTmpCaches.get(value.cache_video_id);
                if (cv != null) {
                    cv.state = "" + DownloadState.STOP.intValue();
                    cv.error = errorMessage(INIT_ERROR, !MiscServiceHelper.getInstance()
                            .isNetConnected());
                }
            }
        }
    }

    /**
     * Returns the default for empty or unparseable input; for example, "abc" returns the default
     * and "42" returns 42.
     */
    private long parseLong(String longNumber, long defaultLong) {
        if (!StringUtils.isEmpty(longNumber)) {
            try {
                defaultLong = Long.parseLong(longNumber);
            } catch (Exception e) {
                // ignore
            }
        }

        return defaultLong;
    }

    /**
     * Only a task in FINISH state is played, and only for the types "qiyi" and "landerel". Any
     * other case returns false without touching the player.
     */
    public synchronized QimoExecutionResult playCache(QimoInfo.Value value) {

        Log.d(TAG, "playCache");

        QimoExecutionResult execResult = new QimoExecutionResult();

        DownloadTask task = SimplePlayer.downloadTaskList().getTask(value.cache_video_id);

        Log.d(TAG, "task:" + task);

        if (task != null && task.getState() == DownloadState.FINISH) {
            String source = null;
            // An explicit source wins; otherwise one is derived from the value's url.
            if (!StringUtils.isEmpty(value.source)) {
                source = value.source;
            } else {
                source = CommonUtil.getS2(value.url);
            }
            MediaService.BootPlayerBundle videoInfo = new MediaService.BootPlayerBundle(task.getTitle(), false, source, 0);
            videoInfo.isCacheVideo = true;
            MediaInfo mediaItem = null;
            try {
                // Malformed JSON leaves mediaItem null, and each branch below then builds a new
                // MediaInfo.
                mediaItem = mGson.fromJson(task.getExtra("infojson"), MediaInfo.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            List<MediaInfo> mediaInfoList;
            if ("qiyi".equals(task.getType())) {
                if (mediaItem == null) {
                    mediaItem = new MediaInfo(0, 7);
                }
                mediaItem.qiyiInfo.cacheId = task.getId();
                mediaItem.qiyiInfo.local_path = task.getPath();
                mediaItem.qiyiInfo.author = value.auth;
                mediaItem.qiyiInfo.uuid = value.key;
                mediaItem.qiyiInfo.name = task.getTitle();
                // A negative or unparseable history becomes 0; for example, "-5" gives 0 and "120"
                // gives 120.
                mediaItem.qiyiInfo.history = parseLong(value.history, 0L) > 0 ? parseLong(
                        value.history, 0L) : 0L;

                // "1" and "0" force skipping on or off; any other value falls back to the stored
                // preference.
                if ("1".equals(value.skip_info)) {
                    mediaItem.qiyiInfo.skipHeadAndTail = true;
                } else if ("0".equals(value.skip_info)) {
                    mediaItem.qiyiInfo.skipHeadAndTail = false;
                } else {
                    mediaItem.qiyiInfo.skipHeadAndTail = SharePrefereceUtil.getInstance()
                            .getSkipHeadAndTail();
                }

                mediaItem.qiyiInfo.isCache = true;
                mediaItem.qiyiInfo.albumId = ((QiyiDownloadTask) task).getMediaInfo().aid;
                mediaItem.qiyiInfo.tvId = ((QiyiDownloadTask) task).getMediaInfo().tvid;
                mediaItem.qiyiInfo.vId = ((QiyiDownloadTask) task).getMediaInfo().vid;
                mediaItem.qiyiInfo.res = Integer.parseInt(task.getExtra("res"));
                mediaItem.qiyiInfo.resList = new int[] {};
                mediaItem.qiyiInfo.source = task.getExtra("source");
                mediaItem.qiyiInfo.webUrl = task.getExtra("weburl");
                mediaItem.qiyiInfo.thumbnailUrl = task.getExtra("thumbnailurl");

                Log.d(TAG, "play qiyi cache " + mediaItem.qiyiInfo.local_path);
                LandeRelMediaController.getInstance().saveCollectionId(value.collection_id);

                // The player is booted before startPlayer receives the media list. In this branch
                // the user info is added to the item between the two calls.
                LandeRelPlayerController.bootPlayer(videoInfo);

                UserInfoHolder.getInstance().appendUserInfo(mediaItem, false);

                mediaInfoList = new ArrayList<MediaInfo>();
                mediaInfoList.add(mediaItem);
                LandeRelPlayerController.startPlayer(new MediaManager.MediaListClip(mediaInfoList, 0),
                        value.session, value.key, false, (int) System.currentTimeMillis());

                execResult.result = true;
            } else if ("landerel".equals(task.getType())) {
                if (mediaItem == null) {
                    mediaItem = new MediaInfo(0, 8);
                }
                mediaItem.videoInfo.cacheId = task.getId();
                mediaItem.videoInfo.uri = "file://" + task.getPath();
                mediaItem.videoInfo.name = task.getTitle();
                mediaItem.videoInfo.tvgAppVer = value.app_ver;
                mediaItem.videoInfo.uuid = value.key;
                mediaItem.videoInfo.playedLength = parseLong(value.history, 0L) > 0 ? parseLong(
                        value.history, 0L) : 0L;

                if (!StringUtils.isEmpty(value.platform)) {
                    mediaItem.videoInfo.platform = value.platform;
                } else {
                    // A missing platform is sent as "-1".
                    mediaItem.videoInfo.platform = "-1";
                }

                mediaItem.videoInfo.isCache = true;
                mediaItem.videoInfo.res = task.getExtra("res");
                mediaItem.videoInfo.source = task.getExtra("source");
                mediaItem.videoInfo.webUrl = task.getExtra("weburl");
                mediaItem.videoInfo.thumbnailUrl = task.getExtra("thumbnailurl");
                mediaItem.videoInfo.resFakeList = new int[] {};

                mediaInfoList = new ArrayList<MediaInfo>();
                mediaInfoList.add(mediaItem);

                Log.d(TAG, "play net cache " + mediaItem.videoInfo.uri);
                LandeRelMediaController.getInstance().saveCollectionId(value.collection_id);

                LandeRelPlayerController.bootPlayer(videoInfo);
                LandeRelPlayerController.startPlayer(new MediaManager.MediaListClip(mediaInfoList, 0),
                        value.session, value.key, false, (int) System.currentTimeMillis());

                execResult.result = true;
            } else {
                execResult.result = false;
            }
        } else {
            execResult.result = false;
        }

        return execResult;
    }

}
