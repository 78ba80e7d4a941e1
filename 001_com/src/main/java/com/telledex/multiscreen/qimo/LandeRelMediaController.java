/*
 * Singleton controller that turns pushed media requests into playback. It checks a push, builds
 * MediaInfo items from it, boots and starts the player through LandeRelPlayerController, and sends
 * follow-up lists, stream candidates and player commands as messages to MediaCenterStateMachine.
 * The last accepted push is kept in mValue together with a MediaListHead tag, and later list,
 * stream-change and resolution pushes read fields from that saved push, so a start call of the
 * matching kind has to come first. Slow list fetches run on new threads carrying a cancel flag
 * that the next start raises, while state notifications are snapshotted under the class lock and
 * sent in order from one notify thread.
 */
package com.telledex.multiscreen.qimo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediacenter.util.DLCacheControlHelper;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService.BootPlayerBundle;
import com.telledex.multiscreen.pushscreen.mofang.MoFangHandler;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoExecutionResult;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo.NetRequire;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo.PictureItem;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo.QimoListItem;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo.QimoRequire;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo.Value;
import com.telledex.multiscreen.qimo.info.QimoAlbumInfo;
import com.telledex.multiscreen.qimo.info.QimoAuthInfo;
import com.telledex.multiscreen.qimo.info.QimoLiveAuthInfo;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.service.MediaManager.MediaListClip;
import com.telledex.multiscreen.util.PushMediaPreprocessor;
import com.telledex.simpleplayer.PictureResizeInfo;
import com.telledex.simpleplayer.PlayerConstants;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.download.DownloadTask;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NumberUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringEscapeUtils;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds two locks: instance methods marked synchronized lock the object, while the callback-state
 * methods lock LandeRelMediaController.class, so the two groups do not exclude each other.
 */
public class LandeRelMediaController {

    private static final String TAG = "LandeRelMediaController";
    /**
     * arg1 values for SET_STREAM_CANDIDATE; StartPlayNetVideo passes the literal -1 with the
     * candidates built at start, and setStreamCandidates passes -2 for a later playlist push; how
     * each is treated is decided by the state machine.
     */
    private static final int NEW_CANDIDATE_LIST = -1;
    private static final int APPEND_CANDIDATE_LIST = -2;
    /**
     * Kind of the last accepted push, stored in mMediaListHeadType; list pushes and stream changes
     * are only taken when this tag matches their kind and mValue is set.
     */
    public static enum MediaListHead {
        NONE,
        QIMO_VIDEO,
        NET_VIDEO,
        PICTURE,
        AUDIO
    }
    /**
     * Id stamped on MediaInfo.session and passed to startPlayer; each new start sets it to the
     * current millisecond time cast to int, which keeps only the low 32 bits and may be negative,
     * and items built afterwards for the same list reuse it.
     */
    private int mediaListId;
    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread sees the
     * reference before the constructor has finished.
     */
    private static volatile LandeRelMediaController mInstance;
    public UserInfoHolder mUserInfoHolder;
    /**
     * Last accepted push; setPlayList, buildMediaInfoList, changeLiveStream,
     * changeNetVideoResolution and tryBuyingResult read or change its fields, so those calls need
     * an earlier successful start.
     */
    private QimoInfo.Value mValue;
    /**
     * Attached to every callback sent by sendQimoVideoCallbackInfo; set from the push on each save
     * and also settable on its own through saveCollectionId.
     */
    private String mCollectionId;
    private MediaListHead mMediaListHeadType = MediaListHead.NONE;
    /**
     * Latest player state as sent to listeners; read and replaced only inside the class lock,
     * except through getCurrentQimoVideoCallbackInfo.
     */
    private QimoVideoCallbakInfo mVideoInfo;
    /**
     * volatile so that the cancel flag set by a newer call on another thread reaches the reference
     * the older worker was started with.
     */
    private volatile ThreadRunable mStartPlayerTask, mNetVideoListTask;
    
    private OldQimoController mOldQimo;
    private Context mContext;
    
    private Gson gson; 
    /**
     * Runs the auth preload tasks of preLoadAuth; see the pool settings in the constructor.
     */
    private ExecutorService mExecutor;
    /**
     * Single thread, so notifications go out in the order they were submitted even when callers
     * run on different threads.
     */
    private ExecutorService mNotifyExecutor;
    
    public LandeRelMediaController() {
        mUserInfoHolder = UserInfoHolder.getInstance();
        mVideoInfo = new QimoVideoCallbakInfo();
        mOldQimo = new OldQimoController();
        
        this.mContext = ContextUtil.getContext();
        this.gson = new Gson();
        // No core threads and at most 10, idle threads end after 60 seconds, and the
        // SynchronousQueue holds nothing, so when all 10 threads are busy a new execute call
        // throws RejectedExecutionException instead of waiting.
        this.mExecutor = new ThreadPoolExecutor(0, 10, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        this.mNotifyExecutor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Double-checked locking: the unlocked check avoids locking once the instance exists, and the
     * check inside the lock stops two threads that both saw null from creating two instances.
     */
    public static LandeRelMediaController getInstance() {
        if (mInstance == null) {
            synchronized(LandeRelMediaController.class) {
                if (mInstance == null) {
                    mInstance = new LandeRelMediaController();
                }
            }
        }
        return mInstance;
    }
    
    public OldQimoController getOldQimoController() {
        return mOldQimo;
    }
    
    public String getSession() {
        return MediaCenterStateMachine.getInstance().getSession();
    }
    
    /**
     * Returns null until some push has been saved.
     */
    public String getPushKey() {
        return (mValue == null) ? null : mValue.key;
    }
    
    /**
     * Refreshes the position and turns the current state into two JSON messages under the class
     * lock, then sends them from the notify thread, so this method returns before either message
     * goes out.
     */
    public void getQimoVideoCallbackInfo() {
        final String iqiyiMsg;
        final String landerelMsg;
        synchronized(LandeRelMediaController.class) {
            mVideoInfo.setPosition(LandeRelPlayerController.getCurrentPosition());
            iqiyiMsg = gson.toJson(mVideoInfo.getMobileCallbakInfo());
            landerelMsg = gson.toJson(mVideoInfo.getLandeRelCallbackInfo());
        }
        // The strings are fixed before submitting, so the task sends this snapshot even if
        // mVideoInfo is replaced before it runs.
        this.mNotifyExecutor.submit(new Runnable() {
            
            @Override
            public void run() {
                Log.d(TAG, "notify video info on demond:" + iqiyiMsg);
                // The boolean picks the message format: false goes with the mobile view built from
                // getMobileCallbakInfo, true with the view from getLandeRelCallbackInfo.
                QimoHandler.getInstance().NotifyMessage(iqiyiMsg, false);
                Log.d(TAG, "notify TVGuovideo info on demond:" + landerelMsg);
                QimoHandler.getInstance().NotifyMessage(landerelMsg, true);
            }
        });
    }
    
    /**
     * Returns the live object without the class lock, so a concurrent sendQimoVideoCallbackInfo
     * can replace the field right after this returns.
     */
    public QimoVideoCallbakInfo getCurrentQimoVideoCallbackInfo() {
        return mVideoInfo;
    }
    
    /**
     * Builds the same mobile-format message as getQimoVideoCallbackInfo but returns it to the
     * caller instead of sending it.
     */
    public String onPhoneSync() {
        synchronized(LandeRelMediaController.class) {
            mVideoInfo.setPosition(LandeRelPlayerController.getCurrentPosition());
            String msg = gson.toJson(mVideoInfo.getMobileCallbakInfo());
            Log.d(TAG, "notify video info on phone sync:" + msg);
            return msg;
        }
    }
    
    /**
     * Counterpart of onPhoneSync for the other message format, under the same lock so position and
     * state are read together.
     */
    public String onLandeRelSync() {
        synchronized(LandeRelMediaController.class) {
            mVideoInfo.setPosition(LandeRelPlayerController.getCurrentPosition());
            String msg = gson.toJson(mVideoInfo.getLandeRelCallbackInfo());
            Log.d(TAG, "notify video info on LandeRelApp sync:" + msg);
            return msg;
        }
    }
    
    /**
     * Replaces the stored state and broadcasts it to three receivers. A switch of player type is
     * only accepted on state 5, the state startAuthAndPlay sends first; for example, with current
     * type A an update of type B and state 3 is dropped and mVideoInfo stays as it was, while type
     * B with state 5 is taken, after which further type-B updates pass because the types now
     * match.
     */
    public void sendQimoVideoCallbackInfo(QimoVideoCallbakInfo videoInfo) {
        final String iqiyiMsg;
        final String landerelMsg;
        final QimoVideoCallbakInfo notifyInfo;
        synchronized(LandeRelMediaController.class) {
            if (videoInfo.getPlayerType() != mVideoInfo.getPlayerType()) {
                if (videoInfo.getPlayerState() != 5) {
                    Log.d(TAG, "new type player started, but notify message isn't begin with transtion state, don't send");
                    return;
                }
            }
            // The caller's object is adopted as is and then changed in place: the collection id
            // and current position are written into it.
            mVideoInfo = videoInfo;
            mVideoInfo.setCollectionId(mCollectionId).setPosition(LandeRelPlayerController.getCurrentPosition());
            // Keeps a reference to this update's object so the task reports its state and rate
            // even if mVideoInfo is replaced before the task runs.
            notifyInfo = mVideoInfo;
            iqiyiMsg = gson.toJson(mVideoInfo.getMobileCallbakInfo());
            landerelMsg = gson.toJson(mVideoInfo.getLandeRelCallbackInfo());
        }
        this.mNotifyExecutor.submit(new Runnable() {
            
            @Override
            public void run() {
                Log.d(TAG, "notify video info by change video:" + iqiyiMsg);
                QimoHandler.getInstance().NotifyMessage(iqiyiMsg, false);
                Log.d(TAG, "notify LandeRelApp info by change video:" + landerelMsg);
                QimoHandler.getInstance().NotifyMessage(landerelMsg, true);
                Log.d(TAG, "notify MoFang info by change video");
                // The third receiver gets only the state and rate, not the JSON messages.
                MoFangHandler.getInstance().notifyMessage(notifyInfo.getPlayerState(), notifyInfo.getPlayerRate());
            }
        });
    }
    
    /**
     * Prepares the player for a push without starting playback. The UI-less preprocess runs first,
     * then the required-field check; only when both pass are auth loaded in the background, the
     * platform code set from the area, and the built item handed to preloadPlayer with the push
     * session and key.
     */
    public synchronized QimoExecutionResult preloadVideo(Value value) {
        QimoExecutionResult execResult = new QimoExecutionResult();
        
        if (!PushMediaPreprocessor.preprocessWithoutUI(this.mContext, value)) {
            execResult.result = false;
        } else if (!this.checkQimoRequiredField(value)) {
            Log.i(TAG, "push without correct aid and tvid, cannot preload video");
            execResult.result = false;
        } else {
            this.preLoadAuth(value);
            this.setPlatformCodeByArea(value.area);
            MediaInfo mediaItem = this.buildMediaInfo(value);
            LandeRelPlayerController.preloadPlayer(mediaItem, value.session, value.key);
            
            execResult.result = true;
        }
        
        return execResult;
    }
    
    /**
     * Best effort: an empty or null auth is skipped inside the task, and when the pool is full the
     * rejection is only logged, so nothing is preloaded and callers are not told.
     */
    public synchronized void preLoadAuth(final Value value) {
        try {
            this.mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (value.auth != null && !value.auth.isEmpty()) {
                        UserInfoHolder.getInstance().preLoadAuth(value.auth);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "mExecutor is full :" + e);
        }
    }
    
    /**
     * Starts playback of a video push. After the checks it saves the push as QIMO_VIDEO, raises
     * the cancel flag of the previous worker, preloads auth, checks the episode case, sends state
     * 5 to listeners and then starts a worker thread that resets the list, boots the player and
     * starts playing. It returns true as soon as that thread is started, so later failures in the
     * worker only show in the log.
     */
    public synchronized QimoExecutionResult startAuthAndPlay(final QimoInfo.Value value, final boolean isBuyStart) {
        final QimoExecutionResult execResult = new QimoExecutionResult();
        
        if(!PushMediaPreprocessor.preprocess(this.mContext, value)) {
            execResult.result = false;
        } else if (!this.checkQimoRequiredField(value)) {
            Log.i(TAG, "push without correct aid and tvid, cannot start to play");
            execResult.result = false;
        } else {
            // The push is saved before the episode check below, so mValue already holds it even
            // when that check returns false.
            this.saveValueAndMediaListHead(value, MediaListHead.QIMO_VIDEO);
            // Cancelling only sets a flag; the old worker still runs its reset, boot and first
            // startPlayer, and only skips handing on the list that it fetches after the flag is
            // checked.
            if (this.mStartPlayerTask != null) {
                Log.w(TAG, "cancel last task");
                this.mStartPlayerTask.isCancel = true;
            }
            this.preLoadAuth(value);
            
            // Read here, before the worker resets MediaManager, so the episode lookup sees the
            // item that was playing before this push.
            final MediaInfo playingMediaInfo = MediaManager.getInstance().getHEAD();
            if (!checkEpisodeCollectionId(value, playingMediaInfo)) {
                execResult.result = false;
                return execResult;
            }
            
            // 开始播放爱奇艺，告诉手机play开始(state=5)
            sendQimoVideoCallbackInfo(new QimoVideoCallbakInfo().setVideoValueAndState(value, 5)
                    .setDuration(0).setPosition(0).setResList(null).setSession(value.session)
                    .setKey(value.key)
                    .setOfflineState(isOfflineVideo(value) && LandeRelFeatureUtils.getInstance().isQimoOfflineSupported() ? "1" : "0"));
            this.mStartPlayerTask  = new ThreadRunable() {

                @Override
                public void run() {
                    // The worker raises its own thread priority to THREAD_PRIORITY_MORE_FAVORABLE.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    
                    try {
                        // Clears the previous list before the new player is booted, so no item
                        // from an older push is carried into this one.
                        MediaManager.getInstance().reset();
                        
                        // voiceType stays 0 unless fc is exactly "ai_voice", in which case it is
                        // 2; any other non-empty fc also gives 0.
                        int voiceType = 0;
                        if (! TextUtils.isEmpty(value.fc)) {
                            if ("ai_voice".equals(value.fc)) {
                                voiceType = 2;
                            }
                        }
                        BootPlayerBundle videoInfo = new BootPlayerBundle(value.title, isOfflineVideo(value),"iqiyi", voiceType);
                        videoInfo.auth = value.auth;
                        videoInfo.aid = value.aid;
                        videoInfo.tvid = value.tvid;
                        videoInfo.isCacheVideo = isCachedVideo(value);
                        videoInfo.audiotrack = value.audiotrack;
                        LandeRelPlayerController.bootPlayer(videoInfo);
                        // Sets the area platform code again on the worker thread, after the player
                        // has been booted.
                        setPlatformCodeByArea(value.area);
                        mUserInfoHolder.resetUserInfo();
                        // Pushes from this source get a fresh list id and a full list fetched on
                        // this thread; other sources play one item built from the push without any
                        // fetch.
                        if ("tvguoapp".equals(value.source)) {
                            mediaListId = (int)System.currentTimeMillis();
                            // With a tvid the pushed item starts at once and the full list is
                            // fetched afterwards; without one, the episode list is fetched first
                            // and playback starts from that list.
                            if (!TextUtils.isEmpty(value.tvid)) {
                                MediaInfo mediaItem = buildMediaInfo(value);
                                List<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();
                                mediaInfoList.add(mediaItem);
                                // 对于单视频，也先播放，然后去取列表
                                LandeRelPlayerController.startPlayer(new MediaListClip(mediaInfoList, 0), value.session, value.key, isBuyStart, mediaListId);
                                MediaListClip clip = mOldQimo.getAvlist(value);
                                // Checked after the slow fetch, so a newer start that raised this
                                // flag keeps the old list from being queued behind the new video.
                                if (!this.isCancel) {
                                    Log.d(TAG, "get qimo video list succeeded");
                                    // Each fetched item gets the push fc, the fixed source label
                                    // and the current list id, so it counts as part of the list
                                    // just started.
                                    for (MediaInfo info: clip.list) {
                                        info.qiyiInfo.fc = value.fc;
                                        info.qiyiInfo.source = "iqiyi";
                                        info.session = mediaListId;
                                    }
                                    // Queued as the next media with the current play mode as arg1
                                    // and 0 as arg2, behind the single item already playing.
                                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SET_NEXT_MEDIA, MediaManager.getInstance().getPlayMode(), 0, clip);
                                }
                            } else {
                                MediaListClip clip = mOldQimo.getEpisodeList(value, playingMediaInfo);
                                if (!this.isCancel) {
                                    Log.d(TAG, "get qimo video list succeeded");
                                    if ("tvguoapp".equals(value.source)) {
                                        for(MediaInfo info: clip.list) {
                                            info.qiyiInfo.fc = value.fc;
                                            info.qiyiInfo.source = "iqiyi";
                                        }
                                    }
                                    LandeRelPlayerController.startPlayer(clip, value.session, value.key, isBuyStart, mediaListId);
                                }
                            }
                        } else {
                            // Other sources: a one-element list built from the push, started at
                            // position 0 with a new list id.
                            List<MediaInfo> mediaInfoList = setPlayList(value);
                            Log.d(TAG, "get new qimo video list succeeded");
                            mediaListId = (int)System.currentTimeMillis();
                            LandeRelPlayerController.startPlayer(new MediaListClip(mediaInfoList, 0), 
                                    value.session, 
                                    value.key, 
                                    isBuyStart,
                                    mediaListId);
                        }
                    } catch(Exception e) {
                        Log.w(TAG, "exception", e);
                    }
                }
              
            };
            new Thread(this.mStartPlayerTask).start();
            execResult.result = true;
        }
        
        return execResult;
    }
    
    /**
     * Registers the push with preAddCache at once, then picks the item to cache on a new thread.
     * Type 7 fetches the album list and caches the item at its startPos, type 8 builds a network
     * item when its required fields are present, and any other type aborts. The result is true
     * whenever preprocess passes, even if the thread later aborts.
     */
    public synchronized QimoExecutionResult downloadCache(final Value value, final int resourceType) {
        QimoExecutionResult execResult = new QimoExecutionResult();
        
        if(!PushMediaPreprocessor.preprocess(mContext, value)) {
            execResult.result = false;
        } else {
            DLCacheControlHelper.getInstance().preAddCache(value, resourceType);
            Thread t = new Thread() {
                
                public void run() {
                    MediaInfo mediaItem;
                    
                    switch(resourceType) {
                    case 7:
                        if (TextUtils.isEmpty(value.tvid)) {
                            Log.i(TAG, "download without correct tvid, abort");
                            return;
                        }
                        
                        MediaListClip clip = mOldQimo.getAvlist(value);
                        for(MediaInfo info: clip.list) {
                            info.qiyiInfo.fc = value.fc;
                            info.qiyiInfo.source = "iqiyi";
                        }
                        mediaItem = clip.list.get(clip.startPos);
                        break;
                    case 8:
                        if(!checkNetRequiredField(value)) {
                            Log.i(TAG, "download without correct net field, abort");
                            return;
                        } else {
                            mediaItem = buildNetMediaInfo(value);
                            break;
                        }
                    default:
                        Log.i(TAG, "download without correct resource type, abort");
                        return;
                    }
                    
                    DLCacheControlHelper.getInstance().startCache(mediaItem, value);
                }
                
            };
            t.start();
            execResult.result = true;
        }
        return execResult;
    }
    
    /**
     * Wraps the single item built from the push in a new list.
     */
    public List<MediaInfo> setPlayList(Value value) {
        List<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();
        mediaInfoList.add(this.buildMediaInfo(value));
        return mediaInfoList;
    }

    /**
     * Maps a video push onto a new MediaInfo with defaults for bad input. Numbers that do not
     * parse fall back to isVip 0, res -1 and history 0; a history of "120" is kept, but "-5" or
     * "abc" becomes 0. openForOversea is 1 only for exactly 1, so "2" gives 0. skip_info "1" or
     * "0" wins, any other value uses the stored preference.
     */
    private MediaInfo buildMediaInfo(Value value) {
        MediaInfo mediaItem = new MediaInfo(0, 7);
        mediaItem.qiyiInfo.albumId = value.aid;
        mediaItem.qiyiInfo.isVip = parseInt(value.boss, 0);
        mediaItem.qiyiInfo.name = value.title;
        mediaItem.qiyiInfo.tvId = value.tvid;
        mediaItem.qiyiInfo.author = value.auth;
        mediaItem.qiyiInfo.uuid = value.key;
        mediaItem.qiyiInfo.platform = value.platform;
        mediaItem.qiyiInfo.boss = value.boss;
        mediaItem.qiyiInfo.ctype = value.ctype;
        mediaItem.qiyiInfo.fc = value.fc;
        mediaItem.qiyiInfo.danmaku = value.danmaku;
        mediaItem.qiyiInfo.res = parseInt(value.res, -1);
        mediaItem.qiyiInfo.previewMode = -1;
        mediaItem.qiyiInfo.previewType = 1;
        mediaItem.qiyiInfo.previewTime = 6;
        mediaItem.qiyiInfo.webUrl = value.weburl;
        
        long history = parseLong(value.history, 0l);
        mediaItem.qiyiInfo.history = history > 0 ? history : 0;
        
        int openForOversea = parseInt(value.open_for_oversea, 0);
        mediaItem.qiyiInfo.openForOversea = openForOversea == 1? 1 : 0;
        
        if ("1".equals(value.skip_info)) {
            mediaItem.qiyiInfo.skipHeadAndTail = true;
        } else if ("0".equals(value.skip_info)) {
            mediaItem.qiyiInfo.skipHeadAndTail = false;
        } else {
            mediaItem.qiyiInfo.skipHeadAndTail = SharePrefereceUtil.getInstance().getSkipHeadAndTail();
        }
        mediaItem.qiyiInfo.telecomParam = value.telecom_param;
        mediaItem.qiyiInfo.cid = value.channel_id;
        
        // aid以22或23结尾时按直播处理
        if (value.aid.endsWith("22") || value.aid.endsWith("23")) {
            mediaItem.qiyiInfo.isLive = 1;
            mediaItem.qiyiInfo.cid = "19";
        }
        
        // An empty source and this app source are both stored as the fixed source label; any other
        // source is kept as pushed.
        if (StringUtils.isEmpty(value.source) || "tvguoapp".equals(value.source)) {
            mediaItem.qiyiInfo.source = "iqiyi";
        } else {
            mediaItem.qiyiInfo.source = value.source;
        }
        // The offline url is copied only when the push is marked offline with a url and the
        // offline feature is on.
        if (isOfflineVideo(value) && LandeRelFeatureUtils.getInstance().isQimoOfflineSupported()) {
            mediaItem.qiyiInfo.offline_url = value.offline_url;
        }
        
        mediaItem.qiyiInfo.cacheId = value.cache_video_id;
        mediaItem.qiyiInfo.qimoType = value.instanceId;
        mediaItem.qiyiInfo.audioTrack = value.audiotrack;
        
        // True only for "1"; empty or any other text gives false.
        mediaItem.qiyiInfo.shortVideo = TextUtils.isEmpty(value.short_video) ? false : "1".equals(value.short_video);
        // An empty speed leaves videoSpeed at the MediaInfo default; text that does not parse sets
        // it to 1.
        try {
            if (!StringUtils.isEmpty(value.videospeed)) {
                mediaItem.qiyiInfo.videoSpeed = Float.parseFloat(value.videospeed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaItem.qiyiInfo.videoSpeed = 1;
        }
        return mediaItem;
    }
    
    /**
     * Queues a pushed list of video items as next media behind the current video. Each item takes
     * aid, tvid, title, boss, ctype and weburl from the list entry, but auth, key, platform, fc,
     * oversea flag and source from the saved push, and all get the current list id. It only acts
     * when the saved head is QIMO_VIDEO; a non-numeric playMode makes Integer.parseInt throw.
     */
    public boolean setPlayList(List<QimoListItem> list, String playMode) {
        boolean status = false;
        
        if (PushMediaPreprocessor.preprocess(mContext, null) 
                && this.checkQimoListItemRequiredField(list)) {
            int mode;
            
            if (StringUtils.isEmpty(playMode)) {
                mode = MediaManager.getInstance().getPlayMode();
            } else {
                mode = Integer.parseInt(playMode);
            }
            List<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();

            if (list != null && this.checkValueAndMediaListHead(MediaListHead.QIMO_VIDEO)) {
                for(int i = 0; i < list.size(); i++) {
                    QimoListItem tempItem = list.get(i);
                    
                    MediaInfo mediaItem = new MediaInfo(0, 7);
                    mediaItem.session = this.mediaListId;
                    mediaItem.qiyiInfo.albumId = tempItem.aid;
                    // Unlike the other numeric fields here, isVip is parsed with
                    // NumberUtils.parseInt, with 0 as fallback.
                    mediaItem.qiyiInfo.isVip = NumberUtils.parseInt(list.get(i).boss, 0);
                    mediaItem.qiyiInfo.name = tempItem.title;
                    mediaItem.qiyiInfo.tvId = tempItem.tvid;
                    mediaItem.qiyiInfo.author = mValue.auth;
                    mediaItem.qiyiInfo.uuid = mValue.key;
                    mediaItem.qiyiInfo.platform = mValue.platform;
                    mediaItem.qiyiInfo.boss = tempItem.boss;
                    mediaItem.qiyiInfo.ctype = tempItem.ctype;
                    mediaItem.qiyiInfo.fc = mValue.fc;
                    mediaItem.qiyiInfo.webUrl = tempItem.weburl;
                    mediaItem.qiyiInfo.shortVideo = TextUtils.isEmpty(tempItem.short_video) ? false : "1".equals(tempItem.short_video);
                    mediaItem.qiyiInfo.previewMode = -1;
                    mediaItem.qiyiInfo.previewType = 1;
                    mediaItem.qiyiInfo.previewTime = 6;
                    
                    // aid以22或23结尾时按直播处理
                    if (tempItem.aid.endsWith("22") || tempItem.aid.endsWith("23")) {
                        mediaItem.qiyiInfo.isLive = 1;
                        mediaItem.qiyiInfo.cid = "19";
                    }
                    int openForOversea = parseInt(mValue.open_for_oversea, 0);
                    mediaItem.qiyiInfo.openForOversea = openForOversea == 1 ? 1 : 0;
                    
                    // Only an empty source becomes the fixed label here; unlike buildMediaInfo,
                    // any non-empty saved source is copied as it is.
                    if (StringUtils.isEmpty(mValue.source)) {
                        mediaItem.qiyiInfo.source = "iqiyi";
                    } else {
                        mediaItem.qiyiInfo.source = mValue.source;
                    }
                    mediaInfoList.add(mediaItem);
                }
                // Start position -1, the value every list sent with SET_NEXT_MEDIA in this class
                // uses, while lists given to startPlayer use 0.
                MediaListClip mediaList = new MediaListClip(mediaInfoList, -1);
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SET_NEXT_MEDIA, mode, 0, mediaList);
                status = true;
            }
        }
        return status;
    }
    
    /**
     * Both are needed: a non-empty offline_url and offline set to exactly "1".
     */
    private boolean isOfflineVideo(Value value) {
        return !StringUtils.isEmpty(value.offline_url) && "1".equals(value.offline);
    }
    
    /**
     * Linear search of all download tasks for one whose id equals cache_video_id; a null push or
     * empty id gives false without looking.
     */
    private boolean isCachedVideo(Value value) {
        boolean result = false;
        
        if (value != null && ! TextUtils.isEmpty(value.cache_video_id)) {
            DownloadTask dt;
            List<DownloadTask> all = SimplePlayer.downloadTaskList().getAllTasks();
            for (Iterator<DownloadTask> iterator = all.iterator(); iterator.hasNext();) {
                dt = iterator.next();
                if (value.cache_video_id.equals(dt.getId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps a network video push onto a new MediaInfo. When weburl is set, the uri is left empty
     * for the first two sources tested, for the next source when a cookie is set unless weburl
     * contains its live host text, and for the last source when both cookie and path are set; in
     * every other case the uri is the HTML-unescaped url.
     */
    private MediaInfo buildNetMediaInfo(final Value value) {
        MediaInfo mediaItem;
        mediaItem = new MediaInfo(0, 8);
        
        mediaItem.videoInfo.name = (value.title == null ? "" :value.title);
        
        if(!TextUtils.isEmpty(value.weburl)) {
            if ("mgtv".equals(value.source) || "acfun".equals(value.source)) {
                    mediaItem.videoInfo.uri = "";
            } else if ("bilibili".equals(value.source) && !TextUtils.isEmpty(value.cookie)) {
                if (!value.weburl.contains("live.bilibili")) {
                    mediaItem.videoInfo.uri="";
                } else {
                    mediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(value.url);
                }
            } else if ("baiduyun".equals(value.source)&&
                !TextUtils.isEmpty(value.cookie) && !TextUtils.isEmpty(value.bdypath)){
                mediaItem.videoInfo.uri="";
            } else {
                mediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(value.url);
            }
        } else {
            mediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(value.url);
        }
        
        mediaItem.videoInfo.source = value.source;
        // Null when the header text is empty or not valid JSON; see convertHeadersMap.
        mediaItem.videoInfo.requestHeaders = convertHeadersMap(value.request_header);
        
        mediaItem.videoInfo.fc = value.fc;
        mediaItem.videoInfo.tvId = value.tvid;
        mediaItem.videoInfo.danmaku = value.danmaku;
        mediaItem.videoInfo.webUrl = value.weburl;
        mediaItem.videoInfo.uuid = value.key;
        mediaItem.videoInfo.bdyDocId = decodeBdyDocId(value.bdyDocId);
        mediaItem.videoInfo.id1 = value.id1;
        mediaItem.videoInfo.id2 = value.id2;
        
        mediaItem.videoInfo.cookie = value.cookie;
        mediaItem.videoInfo.bdyPath = decodeBdyDocId(value.bdypath);
        mediaItem.videoInfo.tvgAppVer = value.app_ver;
        // res is only overwritten when the push carries one, so a null keeps the MediaInfo
        // default.
        if (value.res != null) {
            mediaItem.videoInfo.res = value.res;
        }
        // Same clamp as in buildMediaInfo: a negative or unparsable history becomes 0.
        long history = parseLong(value.history, 0l);
        mediaItem.videoInfo.playedLength = history > 0 ? history : 0;
        if (!StringUtils.isEmpty(value.platform)) {
            mediaItem.videoInfo.platform = value.platform;
        } else {
            // "-1" is stored when the push has no platform.
            mediaItem.videoInfo.platform = "-1";
        }
        
        mediaItem.videoInfo.cacheId = value.cache_video_id; 
        mediaItem.videoInfo.qimoType = value.instanceId; 
        mediaItem.videoInfo.programId = value.program_id;
        return mediaItem;
    }
    
    /**
     * Handles a network video push in one of three ways. changeres "true" switches resolution on
     * the running session; changestream "true" swaps the live stream but only after a network
     * video start; anything else starts a new network video. The new start resets the list, boots
     * the player, plays the pushed item or a shuffled backup, then fetches a follow-up list on a
     * cancellable thread.
     */
    public boolean StartPlayNetVideo(final Value value) {
        boolean status = false;
        
        if ((PushMediaPreprocessor.preprocess(mContext, value)) && checkNetRequiredField(value)){
            if ("true".equals(value.changeres)){
                status = changeNetVideoResolution(value);
            } else if ("true".equals(value.changestream) && checkValueAndMediaListHead(MediaListHead.NET_VIDEO)) { 
                changeLiveStream(value);
                status = true;
            } else {
                saveValueAndMediaListHead(value, MediaListHead.NET_VIDEO);
                // 清除旧上下文
                MediaManager.getInstance().reset();
                
                String source;
                if (!StringUtils.isEmpty(value.source)) {
                    source = value.source;
                } else {
                    // With no source in the push, it is derived from the url by CommonUtil.getS2.
                    source = CommonUtil.getS2(value.url);
                }
                String title = null;
                // The title is passed to bootPlayer only for sources in the fixed set; for others
                // the bundle gets null.
                if (isSourceInWhiteList(source)) {
                    title = (value.title == null ? "" :value.title);
                }
                BootPlayerBundle videoInfo = new BootPlayerBundle(title, false, source, 0);
                videoInfo.isCacheVideo = isCachedVideo(value);
                LandeRelPlayerController.bootPlayer(videoInfo);
                List<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();
                MediaInfo mediaItem = buildNetMediaInfo(value);
                mediaInfoList.add(mediaItem);
                List<MediaInfo> backUpStreamList;
                if (value.playlist != null) {
                    backUpStreamList = buildMediaInfoList(value.playlist);
                    
                    // For these two sources the backup list goes out unchanged and the pushed item
                    // plays. For the rest the pushed item joins the pool, which is shuffled: with
                    // A pushed and playlist B, C the pool B, C, A might become C, A, B, so C plays
                    // and A, B go out as candidates, each given the push weburl.
                    if ("wovideo".equals(source) || "wolive".equals(source)) {
                        MediaCenterStateMachine.getInstance().sendMessage(
                                MediaCenterStateMachine.Msg.SET_STREAM_CANDIDATE,
                                -1, 0, backUpStreamList);
                    } else { 
                        backUpStreamList.add(mediaItem);
                        Collections.shuffle(backUpStreamList, new Random(System.currentTimeMillis()));
                        mediaInfoList.clear();
                        mediaInfoList.add(backUpStreamList.get(0));
                        backUpStreamList.remove(0);
                        for (MediaInfo backupStream : backUpStreamList) {
                            backupStream.videoInfo.webUrl = value.weburl;
                        }
                        MediaCenterStateMachine.getInstance().sendMessage(
                                MediaCenterStateMachine.Msg.SET_STREAM_CANDIDATE,
                                -1, 0, backUpStreamList);
                    }
                }
                // A new list id for this start, given to startPlayer with position 0 and
                // isBuyStart false.
                this.mediaListId = (int)System.currentTimeMillis();
                LandeRelPlayerController.startPlayer(new MediaListClip(mediaInfoList, 0), value.session, value.key, false, this.mediaListId);
                
                // Only raises the flag; an older fetch still runs to the end but does not queue
                // its result.
                if (this.mNetVideoListTask != null) {
                    Log.w(TAG, "cancel last netvideo list task");
                    this.mNetVideoListTask.isCancel = true;
                }
                this.mNetVideoListTask = new ThreadRunable() {

                    @Override
                    public void run() {
                        // Uses the item built from the push, even when the shuffle above chose
                        // another stream to play.
                        List<MediaInfo> list = MediaCenterStateMachine.getInstance().prepareVideoList(mediaItem);
                        // Nothing is queued when the fetch returns null or an empty list, or when
                        // a newer start cancelled this task.
                        if (!this.isCancel && list != null && list.size() != 0) {
                            Log.d(TAG, "set " + list.size() + " mediaInfos as next");
                            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SET_NEXT_MEDIA, 
                                    MediaManager.getInstance().getPlayMode(), 
                                    0, 
                                    new MediaListClip(list, -1));       
                        }
                    }
                    
                };
                new Thread(this.mNetVideoListTask).start();
                status = true;
            }
        }
        
        return status;
    }
    
    /**
     * Only acts when the push session equals the running session, otherwise returns false. The new
     * url, headers and source travel as a three-element array with the resolution as arg1, and the
     * saved push gets the new headers. A res that is not numeric makes Integer.parseInt throw.
     */
    private boolean changeNetVideoResolution(final Value value) {
        if (MediaCenterStateMachine.getInstance().getSession().equals(value.session)) {
            Log.i(TAG, "want to change netvideo resolution");
            Object[] newUrlInfos = new Object[3];
            newUrlInfos[0] = StringEscapeUtils.unescapeHtml4(value.url);
            newUrlInfos[1] = convertHeadersMap(value.request_header);
            newUrlInfos[2] = value.source;
            mValue.request_header = value.request_header;
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.CHANGE_RESOLUTION, Integer.parseInt(value.res), 0, newUrlInfos);
            MediaCenterStateMachine.getInstance().setSession(value.session);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Builds the replacement stream from the new url, headers and tvid, while name, source, fc and
     * platform come from the saved push; the session is then set from the saved push, not from
     * this one.
     */
    private void changeLiveStream(Value value) {
        Log.i(TAG, "want to change live stream");
        
        MediaInfo mediaItem = new MediaInfo(0, 8);
        mediaItem.videoInfo.name = (mValue.title == null ? "" :mValue.title);
        mediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(value.url);
        mediaItem.videoInfo.source = mValue.source;
        mediaItem.videoInfo.requestHeaders = convertHeadersMap(value.request_header);
        mediaItem.videoInfo.fc = mValue.fc;
        mediaItem.videoInfo.tvId = value.tvid;
        if (!StringUtils.isEmpty(mValue.platform)) {
            mediaItem.videoInfo.platform = mValue.platform;
        } else {
            mediaItem.videoInfo.platform = "-1";
        }
        
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.CHANGE_STREAM, 0, 0, mediaItem);
        MediaCenterStateMachine.getInstance().setSession(mValue.session);
    }
    
    /**
     * Push网络媒体列表
     *
     * @param  value 推送信息，其中playlist为网络视频列表。
     * @return boolean类型，处理结果，true表示处理成功；false处理失败。
     */
    public boolean setNetWorkPlayList(QimoInfo.Value value) {
        // Needs a non-empty list, a saved push whose head is NET_VIDEO, and all required fields on
        // every item, otherwise returns false.
        boolean status = false;
        
        if (PushMediaPreprocessor.preprocess(mContext, null)) {
            final List<QimoListItem> list = value.playlist;
            if (list != null && list.size() != 0 && checkValueAndMediaListHead(MediaListHead.NET_VIDEO)
                    && checkNetListItemRequiredField(list)) {
                
                // A playlist_type of "stream_candidate" makes the items backup streams instead of
                // next media.
                if ("stream_candidate".equals(value.playlist_type)){
                    setStreamCandidates(list);
                    status = true;
                } else{
                    List<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();

                    // Only the text "false" keeps the existing list; for example with A, B queued
                    // and a partial push of C, the next list becomes A, B, C, while any other
                    // value replaces it with C alone.
                    if (!StringUtils.isEmpty(value.playlist_complete) && "false".equals(value.playlist_complete)) {
                        // 把原来网络视频push的列表添加到列表头
                        mediaInfoList.addAll(MediaManager.getInstance().cloneList());
                    }

                    mediaInfoList.addAll(buildMediaInfoList(list));

                    MediaListClip mediaList = new MediaListClip(mediaInfoList, -1);
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SET_NEXT_MEDIA,
                            MediaManager.getInstance().getPlayMode(), 0, mediaList);
                    status = true;
                }
            }
        }

        return status;
    }


    /*设置备选Stream列表*/
    private void setStreamCandidates(List<QimoListItem> qimoList) {
        List<MediaInfo> backUpStreamList = buildMediaInfoList(qimoList);
        // to shuffle candidateList
        Collections.shuffle(backUpStreamList, new Random(System.currentTimeMillis()));
        MediaCenterStateMachine.getInstance().sendMessage(
                MediaCenterStateMachine.Msg.SET_STREAM_CANDIDATE,
                APPEND_CANDIDATE_LIST, 0, backUpStreamList);
    }

    /**
     * Builds one network MediaInfo per list entry, taking url, title, source, ids, headers and res
     * from the entry and fc, key, cookie, app version and platform from the saved push, so mValue
     * must be set. Each item carries the current list id. res is only copied when non-empty,
     * unlike buildNetMediaInfo, which copies any non-null value.
     */
    private List<MediaInfo> buildMediaInfoList(List<QimoListItem> list){
        List<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();
        for(int i = 0; i < list.size(); i++) {
            QimoListItem tempItem = list.get(i);

            MediaInfo mediaItem = new MediaInfo(0, 8);
            mediaItem.session = this.mediaListId;
            mediaItem.videoInfo.name = tempItem.title;
            mediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(list.get(i).url);
            mediaItem.videoInfo.source = tempItem.source;
            mediaItem.videoInfo.fc = mValue.fc;
            mediaItem.videoInfo.webUrl = tempItem.weburl;
            mediaItem.videoInfo.uuid = mValue.key;
            mediaItem.videoInfo.bdyDocId = decodeBdyDocId(tempItem.bdyDocId);
            mediaItem.videoInfo.id1 = tempItem.id1;
            mediaItem.videoInfo.id2 = tempItem.id2;
            mediaItem.videoInfo.tvId = tempItem.tvid;
            mediaItem.videoInfo.cookie = mValue.cookie;
            mediaItem.videoInfo.bdyPath = decodeBdyDocId(tempItem.bdypath);
            mediaItem.videoInfo.requestHeaders = convertHeadersMap(tempItem.request_header);
            mediaItem.videoInfo.tvgAppVer = mValue.app_ver;
            if (!StringUtils.isEmpty(tempItem.res)) {
                mediaItem.videoInfo.res = tempItem.res;
            }
            if (!StringUtils.isEmpty(mValue.platform)) {
                 mediaItem.videoInfo.platform = mValue.platform;
            } else {
                mediaItem.videoInfo.platform = "-1";
            }
            mediaInfoList.add(mediaItem);
        }
        return mediaInfoList;
    }
    
    /**
     * Parses a JSON object into a header map; for example {"Referer":"x"} gives one entry. Empty
     * text returns null, and malformed JSON is swallowed and also returns null, so callers cannot
     * tell the two apart.
     */
    private Map<String, String> convertHeadersMap(String headers) {
        if (TextUtils.isEmpty(headers)) {
            return null;
        }
        Map<String, String> result = null;
        try {
            Type mapType = new HashMap<String, String>().getClass();
            result = gson.fromJson(headers, mapType);
        } catch(JsonSyntaxException e) {
            
        }
        return result;
    }
    
    /**
     * True only when a push has been saved and its head matches; used as the gate for list pushes
     * and stream changes.
     */
    private boolean checkValueAndMediaListHead(MediaListHead listHead) {
        return (mValue != null) && (listHead == mMediaListHeadType);
    }
    
    /**
     * An empty area or "CHN" is stored as "CHN" with its code, and "TWN" sets another code; any
     * other area is stored as given while the platform code set by an earlier call stays in force.
     */
    private void setPlatformCodeByArea(String area) {
        if (StringUtils.isEmpty(area) || "CHN".equals(area)) {
            area = "CHN";
            // 大陆地区
            Config.setPlatformCode("06022001010000000000");
        } else if ("TWN".equals(area)) {
            // 台湾地区
            Config.setPlatformCode("06022001010010000000");
        }
        SharePrefereceUtil.getInstance().setCurrentArea(area);
    }
    
    /**
     * Replaces the saved push, its collection id and the head tag together; it takes no lock, so
     * these writes are not ordered against the readers under the class lock.
     */
    public void saveValueAndMediaListHead(QimoInfo.Value value, MediaListHead listHead) {
        this.mValue = value;
        this.mCollectionId = value.collection_id;
        this.mMediaListHeadType = listHead;
    }
    
    public void saveCollectionId(String collectionId) {
        this.mCollectionId = collectionId;
    }
    
    
    /**
     * The set is rebuilt on each call; a null source gives false.
     */
    public boolean isSourceInWhiteList(String source) {
        Set<String> whiteList = new HashSet<String>(Arrays.asList(new String[]{"tencent", "iqiyi", "zhibo",
                "acfun", "bilibili", "baiduyun", "mgtvapp", "mgtv",
                "local", "wolive", "wovideo", "hanjutv", "pandatv", "douyutv", "huyatv"}));
        return whiteList.contains(source);
    }
    
    /**
     * Cooperative cancel flag for worker threads; volatile so a flag set by the calling thread is
     * seen by the worker without a lock.
     */
    public static abstract class ThreadRunable implements Runnable {
        public volatile boolean isCancel;
    }
    
    /**
     * Rechecks a purchase and replays the saved push when it is confirmed. The saved push gets the
     * bought aid and tvid and a history of "0". A null, "0" or empty auth returns false with no
     * check. Live albums, whose id ends in 22 or 23, need code "A00000" from the live check;
     * others also need prv "0". True only when startAuthAndPlay was called with isBuyStart true.
     */
    public boolean tryBuyingResult(QimoBuyVideoInfo info) {
        boolean isBuyed = true;
        this.mValue.aid = info.aid;
        this.mValue.tvid = info.tvid;
        this.mValue.history = "0";
        
        if (mValue.auth == null || "0".equals(mValue.auth) || "".equals(mValue.auth)) {
            isBuyed = false;
            Log.d(TAG, "not signed account, no need to verify buying status");
        } else {
            
            this.mUserInfoHolder.preLoadAuth("");
            QimoAlbumInfo albumInfo = new QimoAlbumInfo();
            albumInfo.data = new QimoAlbumInfo.AlbumInfo();
            albumInfo.data.vid = info.vid;
            // Throws NumberFormatException when aid is not a plain number; the suffix test below
            // uses this parsed value turned back into text.
            albumInfo.data.albumId = Long.parseLong(info.aid);
            // 是否是直播
            if (String.valueOf(albumInfo.data.albumId).endsWith("22") || String.valueOf(albumInfo.data.albumId).endsWith("23")) {
                QimoLiveAuthInfo authInfo = LandeRelClient.getLiveAuthorityInfo(mValue.aid, mValue.auth);
                if (authInfo != null && "A00000".equals(authInfo.code)) {
                    Log.d(TAG, "buying single live video success");
                    this.startAuthAndPlay(mValue, true);
                } else {
                    isBuyed = false;
                    Log.d(TAG, "buying single live video failed, retry later");
                }
            } else {
                QimoAuthInfo authInfo = LandeRelClient.getAuthorityInfo(albumInfo, mValue, mUserInfoHolder.getUserInfo());
                if (authInfo != null && "A00000".equals(authInfo.code) && "0".equals(authInfo.data.prv)) {
                    Log.d(TAG, "buying single video success");
                    this.startAuthAndPlay(mValue, true);
                } else {
                    isBuyed = false;
                    Log.d(TAG, "buying single video failed, retry later");
                }
            }
        }
        return isBuyed;
    }
    
    /**
     * Passes the saved push and the current user info along with the item to the controller object
     * kept in mOldQimo.
     */
    public MediaInfo authVideoVipInfo(MediaInfo mediaInfo) {
        return this.mOldQimo.authVideoVipInfo(mediaInfo, this.mValue, this.mUserInfoHolder.getUserInfo());
    }
    
    /**
     * 启动图片播放器
     * 
     * @param value 图片信息
     */
    public boolean launchPicturePlayer(QimoInfo.Value value) {
        boolean status = false;
        if (PushMediaPreprocessor.preprocess(mContext, value)) {
            this.saveValueAndMediaListHead(value, MediaListHead.PICTURE);
            List<MediaInfo> mediaInfoList = new LinkedList<MediaInfo>();
            mediaInfoList.add(transformValueToMediaInfo(value));
            // 准备图片资源
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.LAUNCH_PICTURE_PLAYER, 7);
            // 发给图片播放器
            Message msg = MediaCenterStateMachine.getInstance().obtainMessage(MediaCenterStateMachine.Msg.START_PICTURE_PLAYER, new MediaListClip(mediaInfoList, 0));
            if (value.key != null) {
                Bundle bundle = new Bundle();
                bundle.putString("key", value.key);
                msg.setData(bundle);
            }
            MediaCenterStateMachine.getInstance().sendMessage(msg);
            status = true;
        }
        return status;
    }
    
    /**
     * 构建图片媒体数据
     * 
     * @param value 图片信息
     * @return MediaInfo
     */
    private MediaInfo transformValueToMediaInfo(QimoInfo.Value value) {
        MediaInfo mediaInfo = new MediaInfo(2, 7);
        mediaInfo.qimoPictureInfo.picture = new MediaInfo.PictureInfo();
        mediaInfo.qimoPictureInfo.picture.url = value.picture.url;
        mediaInfo.qimoPictureInfo.picture.originurl = value.picture.originurl;
        mediaInfo.qimoPictureInfo.picture.thumburl = value.picture.thumburl;
        mediaInfo.qimoPictureInfo.direction = value.direction;
        mediaInfo.qimoPictureInfo.cookie = value.cookie;
        mediaInfo.qimoPictureInfo.source = value.source;
        if (value.preload != null && value.preload.before != null) {
            mediaInfo.qimoPictureInfo.before = new ArrayList<MediaInfo.PictureInfo>();
            for (PictureItem item : value.preload.before) {
                mediaInfo.qimoPictureInfo.before.add(transformPictureItemToPictureInfo(item));
            }
        }
        if (value.preload != null && value.preload.after != null) {
            mediaInfo.qimoPictureInfo.after = new ArrayList<MediaInfo.PictureInfo>();
            for (PictureItem item : value.preload.after) {
                mediaInfo.qimoPictureInfo.after.add(transformPictureItemToPictureInfo(item));
            }
        }
        return mediaInfo;
    }
    
    /**
     * 将预加载对象转换成用于播放器的对象
     * 
     * @param item 预加载对象
     * @return PictureInfo对象
     */
    private MediaInfo.PictureInfo transformPictureItemToPictureInfo(PictureItem item) {
        MediaInfo.PictureInfo info = new MediaInfo.PictureInfo();
        info.url = item.url;
        info.originurl = item.originurl;
        info.thumburl = item.thumburl;
        return info;
    }
    
    /**
     * 启动音频播放器
     * 
     * @param value 音频信息
     * @return 启动结果
     */
    public boolean launchAudioPlayer(QimoInfo.Value value) {
        boolean status = false;
        if (PushMediaPreprocessor.preprocess(mContext, value)) {
            this.saveValueAndMediaListHead(value, MediaListHead.AUDIO);
            List<MediaInfo> mediaInfoList = new LinkedList<MediaInfo>();
            MediaInfo mMediaItem = new MediaInfo(1, 7);
            mMediaItem.musicInfo.uri = value.audio.url;
            mediaInfoList.add(mMediaItem);
            // 准备音频资源
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.LAUNCH_MUSIC_PLAYER, 7);
            if (MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.EARPHONEMODE)) {
                // 停止耳机播放
                EarphoneController.stopAudioServer();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        LandeRelToast.makeText(ContextUtil.getContext(), StringUtils.getString(R.string.audio_replace_earphone), 3500L).show();
                    }
                });
            }
            // 发给音频播放器
            Message msg = MediaCenterStateMachine.getInstance().obtainMessage(MediaCenterStateMachine.Msg.START_MUSIC_PLAYER, new MediaListClip(mediaInfoList, 0));
            if (value.key != null) {
                Bundle bundle = new Bundle();
                bundle.putString("key", value.key);
                msg.setData(bundle);
            }
            MediaCenterStateMachine.getInstance().sendMessage(msg);
            status = true;
        }
        return status;
    }
    
    /**
     * Returns the default for empty or unparsable text; "12" gives 12, "abc" or "1.5" gives the
     * default.
     */
    private static int parseInt(String integer, int defaultInt) {
        int result = defaultInt;
        if (!StringUtils.isEmpty(integer)) {
            try {
                result = Integer.parseInt(integer);
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * Same as parseInt for long values; "9999999999" parses here though it would overflow an int.
     */
    private long parseLong(String longNumber, long defaultLong) {
        long result = defaultLong;
        if (!StringUtils.isEmpty(longNumber)) {
            try {
                result = Long.parseLong(longNumber);
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * Only acts when a push has no tvid but names an episode. It passes if the playing item has a
     * sourceId or a multi-id album, and otherwise needs an aid. For example tvid empty, episode
     * "3", nothing playing and aid empty gives false; the same push with aid set gives true.
     */
    private boolean checkEpisodeCollectionId(QimoInfo.Value value, MediaInfo playingInfo) {
        boolean result = true;
        
        if (TextUtils.isEmpty(value.tvid) && !TextUtils.isEmpty(value.episode)) {
            if (playingInfo != null && playingInfo.qiyiInfo != null) {
                Log.d(TAG, "playing video sourceId: " + playingInfo.qiyiInfo.sourceId + ", aid: " + playingInfo.qiyiInfo.albumId);
                if (!TextUtils.isEmpty(playingInfo.qiyiInfo.sourceId) || PlayerConstants.Qiyi.QipuId.isMultiId(playingInfo.qiyiInfo.albumId)) {
                    return result;
                }
            }
            if (TextUtils.isEmpty(value.aid)) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * First, each field declared on the push class itself, not inherited ones, that carries
     * QimoRequire must be a non-empty String. Then tvid "0" fails. Otherwise, when aid is empty,
     * or a legal id, or the source is not the app source, both tvid and aid are needed, or fc
     * "ai_voice" with an episode. An app push with an aid that is not a legal id fails.
     */
    private boolean checkQimoRequiredField(Value value) {
        boolean result = false;
        Field[] fields = value.getClass().getDeclaredFields();
        boolean hasAnnotation;
        for (Field field : fields) {
            hasAnnotation = field.isAnnotationPresent(QimoRequire.class);
            if (hasAnnotation && isFieldEmpty(field, value)) {
                Log.d(TAG, field.getName() + " field is empty, cant start player");
                return result;
            }
        }
        if ("0".equals(value.tvid)) {
            // tvid为0时不能播放
        } else if (TextUtils.isEmpty(value.aid) || PlayerConstants.Qiyi.QipuId.isLegal(value.aid) || !"tvguoapp".equals(value.source)) {
            result = (!TextUtils.isEmpty(value.tvid) && !TextUtils.isEmpty(value.aid))
                    || ("ai_voice".equals(value.fc) && !TextUtils.isEmpty(value.episode));
        }
        return result;
    }
    
    /**
     * Passes when every field declared on the push class with NetRequire is non-empty; there is no
     * further rule.
     */
    private boolean checkNetRequiredField(Value value) {
        boolean result = false;
        Field[] fields = value.getClass().getDeclaredFields();
        boolean hasAnnotation;
        for (Field field : fields) {
            hasAnnotation = field.isAnnotationPresent(NetRequire.class);
            if (hasAnnotation && isFieldEmpty(field, value)) {
                Log.d(TAG, field.getName() + " field is empty, cant start player");
                return result;
            }
        }
        result = true;
        return result;
    }
    
    /**
     * An empty list passes; the first item with an empty required field fails the whole list.
     */
    private boolean checkQimoListItemRequiredField(List<QimoListItem> qimoList) {
        boolean result = false;
        Field[] fields;
        boolean hasAnnotation;
        for (QimoListItem item : qimoList) {
            fields = item.getClass().getDeclaredFields();
            for (Field field : fields) {
                hasAnnotation = field.isAnnotationPresent(QimoRequire.class);
                if (hasAnnotation && isFieldEmpty(field, item)) {
                    Log.d(TAG, field.getName() + " field is empty, cant start player");
                    return result;
                }
            }
        }
        result = true;
        return result;
    }
    
    /**
     * Same walk as checkQimoListItemRequiredField, keyed on NetRequire instead.
     */
    private boolean checkNetListItemRequiredField(List<QimoListItem> qimoList) {
        boolean result = false;
        Field[] fields;
        boolean hasAnnotation;
        for (QimoListItem item : qimoList) {
            fields = item.getClass().getDeclaredFields();
            for (Field field : fields) {
                hasAnnotation = field.isAnnotationPresent(NetRequire.class);
                if (hasAnnotation && isFieldEmpty(field, item)) {
                    Log.d(TAG, field.getName() + " field is empty, cant start player");
                    return result;
                }
            }
        }
        result = true;
        return result;
    }

    /**
     * Only String fields can count as empty; null, empty and the text "null" in any case all
     * count. Fields of other types never count as empty, and when the read throws, the starting
     * value is kept.
     */
    private boolean isFieldEmpty(Field field, Object obj) {
        boolean result = false;
        if (field.getType().equals(String.class)) {
            String fieldContent = "";
            try {
                fieldContent = (String)field.get(obj);
            } catch (Exception e) {
                Log.w(TAG,"exception, ", e);
            }
            result = StringUtils.isEmpty(fieldContent) || "null".equalsIgnoreCase(fieldContent); 
        }
        
        return result;
    }
    
    /**
     * URL-decodes the text as UTF-8, so "a%2Fb" becomes "a/b" and a "+" becomes a space; null or
     * empty input gives an empty string.
     */
    private String decodeBdyDocId(String bdyDocId) {
        String id = "";
        if (!TextUtils.isEmpty(bdyDocId)) {
            try {
                id = URLDecoder.decode(bdyDocId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "doc id decode failed!");
            }
        }
        return id;
    }
    
    /**
     * Wraps scale and offsets into a PictureResizeInfo and sends it as RESIZE_PICTURE; no check is
     * made that a picture is showing.
     */
    public void execResizePicture(double scale, double offsetX, double offsetY) {
        PictureResizeInfo mPictureResizeInfo = new PictureResizeInfo(scale, offsetX, offsetY);
        Message message = MediaCenterStateMachine.getInstance().obtainMessage(MediaCenterStateMachine.Msg.RESIZE_PICTURE, mPictureResizeInfo);
        MediaCenterStateMachine.getInstance().sendMessage(message);
    }
    
    /**
     * Input to tryBuyingResult, which reads aid, tvid and vid; history is not read there, since
     * the saved push history is set to "0" instead.
     */
    public static class QimoBuyVideoInfo {
        public String aid;
        public String history;
        public String vid;
        public String tvid;
    }
    
}
