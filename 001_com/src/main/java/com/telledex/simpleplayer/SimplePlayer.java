package com.telledex.simpleplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.landerel.htmlvideoapi.HtmlVideoApiEntity;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;
import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.PlayerEventListener;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.core.TrackInfo;
import com.telledex.simpleplayer.core.exception.InvokeException;
import com.telledex.simpleplayer.core.plugin.PluginCallback;
import com.telledex.simpleplayer.core.plugin.PluginEntry;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.download.DownloadTaskList;
import com.telledex.simpleplayer.player.AbsEnhancedPlayer;
import com.telledex.simpleplayer.player.BackupedPlayer;
import com.telledex.simpleplayer.player.DualUsersPlayer;
import com.telledex.simpleplayer.player.EnhancedPlayer;
import com.telledex.simpleplayer.player.NetVideoPlayer;
import com.telledex.simpleplayer.player.QiyiCompatPlayer;
import com.telledex.simpleplayer.player.SystemPlayer;
import com.telledex.simpleplayer.player.UniversalPlayer;
import com.telledex.simpleplayer.subtitle.SubtitleInfo;
import com.telledex.simpleplayer.subtitle.SubtitleUtils;
import com.telledex.simpleplayer.unicom.UnicomContentProvider;
import com.telledex.simpleplayer.util.BufferStuckMonitor;
import com.telledex.simpleplayer.util.DelayedSeekExecutor;
import com.telledex.simpleplayer.util.InvokeMonitor;
import com.telledex.simpleplayer.util.InvokeMonitor.InvokeObserver.EventType;
import com.telledex.simpleplayer.util.LandeRelApiTrackFetcher;
import com.telledex.simpleplayer.util.PlayerTimeoutMonitor;
import com.telledex.simpleplayer.util.SRCWhiteList;
import com.telledex.simpleplayer.util.TimeoutHelper;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.tvguotools.plugin.FolderPlugin;
import com.telledex.tvguotools.plugin.FolderPluginManager;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.PlayerConfigUtils;
import com.telledex.utils.SharePrefereceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The player that the player service, the push protocols and the screens drive. One
 * UniversalPlayer picks, per media, among the Qiyi player (the Qiyi plugin's player backed up by
 * QiyiCompatPlayer, behind DualUsersPlayer for the main/backup user), NetVideoPlayer (web videos
 * resolved by the web plugin) and EnhancedPlayer (plain uris, with the local proxies); their base
 * player is the LandeRel plugin's player backed up by SystemPlayer. Calls are reported to the
 * listeners through an InvokeMonitor (start/success/fail/end of each method) and player events are
 * handed to the PlayerListeners on the looper given to the constructor.
 */
public class SimplePlayer {
    private static final String TAG = "SimplePlayer";

    public static final String QIYI_PLAYER_TAG = PlayerConstants.Qiyi.PLAYER_TAG;
    public static final String LANDEREL_PLAYER_TAG = PlayerConstants.LandeRel.PLAYER_TAG;

    private static final Object TIMEOUT_START = "start";
    private static final Object TIMEOUT_BUFFER = "buffer";

    public interface PluginReloadListener {
        void onNeedReloadPlugin();
    }

    public interface PluginUpdateMsgListener {
        void onNotifyMsg(String msg);
    }

    /**
     * Told around each call into the web plugin; methodId is the method's place in
     * HtmlVideoApiEntity (0 getVideoList, 1 getVideoListWithParams, 2 getId1, 3 getId2,
     * 4 setMacAddress, 5 controlCommand, 6 getVideoFullRes, 7 getVideoQLSRes, 8 getImageUrl).
     */
    public interface LandeRelAPIInvokeListener {
        void beforeInvoke(int methodId, Object[] args);

        void afterInvoke(int methodId, Object[] args, Object result);
    }

    /**
     * The star ("ta") chosen to watch in the current media, and the stars it offers.
     */
    public static class TaInfo {
        public String taID;
        public List<String> taList;
    }

    // ------------------------------------------------------------------ static part

    private static Context sContext;
    private static boolean sInitialized;
    private static HandlerThread sPluginThread;
    private static FolderPlugin<PluginEntry> sQiyiPlugin;
    private static FolderPlugin<PluginEntry> sLandeRelPlugin;
    private static final DownloadTaskList sDownloadTaskList = new DownloadTaskList();
    private static PluginReloadListener sPluginReloadListener;
    private static PluginUpdateMsgListener sPluginUpdateMsgListener;
    private static LandeRelAPIInvokeListener sApiInvokeListener;
    private static HtmlVideoApiEntity sApiEntity;
    private static PlayerTimeoutMonitor.TimeoutListener sTimeoutListener;
    private static boolean sTimeoutMonitorStarted;
    private static boolean sQYCompatMode;
    private static String sLandeRelPluginConfig;
    private static boolean sOpenForOversea;
    private static String sTelecomParam;
    private static boolean sP2pUploadState;
    private static boolean sP2pUploadUseFlash;
    private static String sP2pUploadLimit;
    private static boolean sPreDeployEnable;
    private static PlayerConfigUtils.PlayerConfig sWhiteListPlayerConfig;

    /**
     * Loads the player plugins (a failed load leaves the player on QiyiCompatPlayer and
     * SystemPlayer), sets up their updates and the download task list. Runs once.
     */
    public static synchronized void initialize() {
        if (sInitialized) {
            return;
        }
        sInitialized = true;
        sContext = ContextUtil.getContext();
        sPluginThread = new HandlerThread("PlayerPluginThread");
        sPluginThread.start();
        SimpleDownloadManager.getInstance().initialize();
        sQiyiPlugin = setUpPlugin(PluginManagers.getQiyiPlayerPluginManager());
        sLandeRelPlugin = setUpPlugin(PluginManagers.getLandeRelPlayerPluginManager());
        updateSRCWhiteList();
        String root = new File(sContext.getFilesDir(), "cache_video").getAbsolutePath();
        sDownloadTaskList.initialize(sContext, root, sPluginThread.getLooper(),
                sQiyiPlugin == null ? null : sQiyiPlugin.getEntry(),
                sLandeRelPlugin == null ? null : sLandeRelPlugin.getEntry(),
                new LandeRelApiTrackFetcher(getLandeRelApiEntity(), UnicomContentProvider.getInstance()));
    }

    private static FolderPlugin<PluginEntry> setUpPlugin(FolderPluginManager<PluginEntry> manager) {
        manager.setUpdateListener(new FolderPluginManager.UpdateListener() {
            @Override
            public void onPluginUpdated(FolderPluginManager<?> m, String version) {
                PLog.d(TAG, m.getTag() + " updated to " + version);
            }

            @Override
            public void onPluginDownloaded(FolderPluginManager<?> m, String version) {
                PLog.d(TAG, m.getTag() + " downloaded " + version);
            }

            @Override
            public void onNeedReloadPlugin(FolderPluginManager<?> m) {
                PluginReloadListener l = sPluginReloadListener;
                if (l != null) {
                    l.onNeedReloadPlugin();
                }
            }

            @Override
            public void onEventMessage(FolderPluginManager<?> m, String msg) {
                PluginUpdateMsgListener l = sPluginUpdateMsgListener;
                if (l != null) {
                    l.onNotifyMsg(m.getTag() + " | " + msg);
                }
            }
        });
        manager.initialize(sContext, SimpleDownloadManager.getInstance(), sPluginThread.getLooper());
        try {
            FolderPlugin<PluginEntry> plugin = manager.loadPlugin(false, false);
            plugin.getEntry().doLoad(plugin.getDirsPath(), sContext, new PluginCallback() {
                @Override
                public Object onEvent(String command, Object... params) {
                    PLog.d(TAG, "plugin event: " + command);
                    return null;
                }
            });
            applyPluginConfig(plugin.getEntry());
            return plugin;
        } catch (Exception e) {
            PLog.e(TAG, "load plugin " + manager.getTag() + " failed: " + e);
            return null;
        }
    }

    private static Object pluginCommand(FolderPlugin<PluginEntry> plugin, String command, Object... params) {
        if (plugin != null) {
            try {
                return plugin.getEntry().controlCommand(command, params);
            } catch (InvokeException e) {
                PLog.d(TAG, "plugin command " + command + " failed: " + e.getMessage());
            } catch (RuntimeException e) {
                PLog.e(TAG, "plugin command " + command + " failed: " + e);
            }
        }
        return null;
    }

    private static void applyPluginConfig(PluginEntry entry) {
        try {
            entry.controlCommand("setOpenForOversea", sOpenForOversea);
        } catch (Exception ignore) {
        }
    }

    private static void qiyiCommand(String command, Object... params) {
        pluginCommand(sQiyiPlugin, command, params);
    }

    public static DownloadTaskList downloadTaskList() {
        return sDownloadTaskList;
    }

    /**
     * The version of the plugin behind the player with this tag, "" without a loaded plugin.
     */
    public static String getPluginVersion(String playerTag) {
        FolderPlugin<PluginEntry> plugin = null;
        if (QIYI_PLAYER_TAG.equals(playerTag)) {
            plugin = sQiyiPlugin;
        } else if (LANDEREL_PLAYER_TAG.equals(playerTag)) {
            plugin = sLandeRelPlugin;
        }
        return plugin == null || plugin.getVersion() == null ? "" : plugin.getVersion();
    }

    /**
     * The LandeRel plugin's player, with SystemPlayer's constructor arguments; null without the
     * plugin.
     */
    public static IMediaPlayer newLanderelPlayer(Context context, Looper looper, boolean stopAfterCompleted, Object lock) {
        FolderPlugin<PluginEntry> plugin = sLandeRelPlugin;
        if (plugin == null) {
            return null;
        }
        return plugin.getEntry().newMediaPlayer(context, looper, stopAfterCompleted, lock);
    }

    private static IMediaPlayer newQiyiPlayer(Context context, Looper looper, Object lock) {
        FolderPlugin<PluginEntry> plugin = sQiyiPlugin;
        if (plugin == null || sQYCompatMode) {
            return null;
        }
        return plugin.getEntry().newMediaPlayer(context, looper, false, lock);
    }

    /**
     * The web-video entity of the LandeRel plugin; each call is reported to the
     * LandeRelAPIInvokeListener.
     */
    public static synchronized HtmlVideoApiEntity getLandeRelApiEntity() {
        if (sApiEntity == null) {
            Object entity = pluginCommand(sLandeRelPlugin, "getHtmlVideoApiEntity");
            if (entity instanceof HtmlVideoApiEntity) {
                sApiEntity = new ApiEntityWrapper((HtmlVideoApiEntity) entity);
            }
        }
        return sApiEntity;
    }

    public static void setLandeRelApiInvokeListener(LandeRelAPIInvokeListener listener) {
        sApiInvokeListener = listener;
    }

    public static void setPluginReloadListener(PluginReloadListener listener) {
        sPluginReloadListener = listener;
    }

    public static void setPluginUpdateMsgListener(PluginUpdateMsgListener listener) {
        sPluginUpdateMsgListener = listener;
    }

    public static void setQiyiPluginSpeedLimit(long bytesPerSecond) {
        PluginManagers.getQiyiPlayerPluginManager().setSpeedLimit(bytesPerSecond);
    }

    public static void setLandeRelPluginSpeedLimit(long bytesPerSecond) {
        PluginManagers.getLandeRelPlayerPluginManager().setSpeedLimit(bytesPerSecond);
    }

    public static void startDownloadQiyiPlugin(boolean force) {
        PluginManagers.getQiyiPlayerPluginManager().startDownload(force);
    }

    public static void stopDownloadQiyiPlugin() {
        PluginManagers.getQiyiPlayerPluginManager().stopDownload();
    }

    public static void startDownloadLandeRelPlugin(boolean force) {
        PluginManagers.getLandeRelPlayerPluginManager().startDownload(force);
    }

    public static void stopDownloadLandeRelPlugin() {
        PluginManagers.getLandeRelPlayerPluginManager().stopDownload();
    }

    public static void configLandeRelPlugin(String config) {
        sLandeRelPluginConfig = config;
        pluginCommand(sLandeRelPlugin, "config", config);
    }

    /**
     * In compat mode Qiyi media play on QiyiCompatPlayer alone, from the next player built.
     */
    public static void configQYCompatMode(boolean compat) {
        sQYCompatMode = compat;
    }

    public static void setOpenForOversea(boolean open) {
        sOpenForOversea = open;
        qiyiCommand("setOpenForOversea", open);
    }

    public static void setTelecomParam(String param) {
        sTelecomParam = param;
        qiyiCommand("setTelecomParam", param == null ? "" : param);
    }

    public static void setP2pUploadState(boolean allow) {
        sP2pUploadState = allow;
        qiyiCommand("setP2pUploadState", allow);
    }

    public static boolean getP2pUploadState() {
        return sP2pUploadState;
    }

    public static void setP2pUploadUseFlash(boolean useFlash) {
        sP2pUploadUseFlash = useFlash;
        qiyiCommand("setP2pUploadUseFlash", useFlash);
    }

    public static boolean getP2pUploadUseFlash() {
        return sP2pUploadUseFlash;
    }

    public static void setP2pUploadLimit(String limit) {
        sP2pUploadLimit = limit;
        qiyiCommand("setP2pUploadLimit", limit == null ? "" : limit);
    }

    public static void setPreDeployEnable(boolean enable) {
        sPreDeployEnable = enable;
        qiyiCommand("setPreDeployEnable", enable);
    }

    public static void setWhiteListPlayerConfig(PlayerConfigUtils.PlayerConfig config) {
        sWhiteListPlayerConfig = config;
    }

    public static String getHCDNVersion() {
        Object v = pluginCommand(sQiyiPlugin, "getHCDNVersion");
        return v instanceof String ? (String) v : "";
    }

    public static String getQiyiPlayerLog() {
        Object v = pluginCommand(sQiyiPlugin, "getPlayerLog");
        return v instanceof String ? (String) v : "";
    }

    public static String getCodecType() {
        Object v = pluginCommand(sQiyiPlugin, "getCodecType");
        return v == null ? "" : String.valueOf(v);
    }

    public static void updateSRCWhiteList() {
        SRCWhiteList.setWhiteList(SharePrefereceUtil.getInstance().getPlatformWhiteList());
    }

    /**
     * Tells the plugins the network now in use.
     */
    public static void updateNetworkType() {
        String type = NetProfile.isHotspot() ? "hotspot" : "normal";
        qiyiCommand("updateNetworkType", type);
        pluginCommand(sLandeRelPlugin, "updateNetworkType", type);
    }

    /**
     * Hung player calls are reported to this listener (null: none).
     */
    public static synchronized void setPlayerTimeoutListener(PlayerTimeoutMonitor.TimeoutListener listener) {
        sTimeoutListener = listener;
        if (listener != null && !sTimeoutMonitorStarted) {
            sTimeoutMonitorStarted = true;
            PlayerTimeoutMonitor.initialize(new PlayerTimeoutMonitor.TimeoutListener() {
                @Override
                public void onTimeout(PlayerTimeoutMonitor.TimeoutException timeout) {
                    PlayerTimeoutMonitor.TimeoutListener l = sTimeoutListener;
                    if (l != null) {
                        l.onTimeout(timeout);
                    }
                }
            });
        }
    }

    private static class ApiEntityWrapper extends HtmlVideoApiEntity {
        private final HtmlVideoApiEntity mApi;

        ApiEntityWrapper(HtmlVideoApiEntity api) {
            mApi = api;
        }

        private static void before(int id, Object[] args) {
            LandeRelAPIInvokeListener l = sApiInvokeListener;
            if (l != null) {
                l.beforeInvoke(id, args);
            }
        }

        private static <R> R after(int id, Object[] args, R result) {
            LandeRelAPIInvokeListener l = sApiInvokeListener;
            if (l != null) {
                l.afterInvoke(id, args, result);
            }
            return result;
        }

        @Override
        public List<HtmlVideoMediaInfo> getVideoList(String webUrl, String namespace) {
            Object[] args = {webUrl, namespace};
            before(0, args);
            return after(0, args, mApi.getVideoList(webUrl, namespace));
        }

        @Override
        public List<HtmlVideoMediaInfo> getVideoListWithParams(String webUrl, Object... parameters) {
            Object[] args = {webUrl, parameters};
            before(1, args);
            return after(1, args, mApi.getVideoListWithParams(webUrl, parameters));
        }

        @Override
        public String getId1(String webUrl, String namespace) {
            Object[] args = {webUrl, namespace};
            before(2, args);
            return after(2, args, mApi.getId1(webUrl, namespace));
        }

        @Override
        public String getId2(String webUrl, String namespace) {
            Object[] args = {webUrl, namespace};
            before(3, args);
            return after(3, args, mApi.getId2(webUrl, namespace));
        }

        @Override
        public void setMacAddress(String macAddress) {
            Object[] args = {macAddress};
            before(4, args);
            mApi.setMacAddress(macAddress);
            after(4, args, null);
        }

        @Override
        public Object controlCommand(String command, Object... parameters) {
            Object[] args = {command, parameters};
            before(5, args);
            return after(5, args, mApi.controlCommand(command, parameters));
        }

        @Override
        public List<HtmlVideoMediaInfo.StreamResource> getVideoFullRes(String webUrl, String namespace, String cookie) {
            Object[] args = {webUrl, namespace, cookie};
            before(6, args);
            return after(6, args, mApi.getVideoFullRes(webUrl, namespace, cookie));
        }

        @Override
        public List<HtmlVideoMediaInfo.StreamResource> getVideoQLSRes(String webUrl, String namespace, String cookie, String qlsVersion) {
            Object[] args = {webUrl, namespace, cookie, qlsVersion};
            before(7, args);
            return after(7, args, mApi.getVideoQLSRes(webUrl, namespace, cookie, qlsVersion));
        }

        @Override
        public String getImageUrl(String vid, String namespace, String cookie) {
            Object[] args = {vid, namespace, cookie};
            before(8, args);
            return after(8, args, mApi.getImageUrl(vid, namespace, cookie));
        }
    }

    // ------------------------------------------------------------------ instance part

    private final Object mLock = new Object();
    private final Looper mLooper;
    private final Handler mHandler;
    private final Object mCallbackToken = new Object();
    private final UniversalPlayer mPlayer;
    private final List<PlayerListener> mListeners = new LinkedList<PlayerListener>();
    private final InvokeMonitor mMonitor = new InvokeMonitor(TAG);
    private final MyEventListener mEventListener = new MyEventListener();
    private final TimeoutHelper mTimeoutHelper;
    private final DelayedSeekExecutor mSeekExecutor;
    private final BufferStuckMonitor mStuckMonitor;

    private IMediaPlayer mQiyiPlayer;
    private DualUsersPlayer mDualUsersPlayer;
    private IMediaPlayer mNetVideoPlayer;
    private IMediaPlayer mEnhancedPlayer;

    private MediaData mCurrMedia;
    private MediaData mNextMedia;
    private UserInfo mMainUser;
    private UserInfo mBackupUser;
    private UserInfo mActiveUser;
    private boolean mStartPending;
    private boolean mMediaPlayed;
    private boolean mSkipHeadAndTail;
    private int mStartTimeout;
    private int mBufferTimeout;
    private long mLastNonZeroPosition;
    private int[] mVideoArea;
    private float mVideoSpeed = 1.0f;
    private boolean mDolby;
    private boolean mMirrorFlip;
    private long mVideoDelay;
    private String mTaId;
    private TrackData mSubtitleTrack;
    private Context mContext;

    public SimplePlayer(Looper looper) {
        mLooper = looper == null ? Looper.getMainLooper() : looper;
        mHandler = new Handler(mLooper);
        mPlayer = new UniversalPlayer(mLock);
        mPlayer.registerPlayerAdapter(new QiyiHolder());
        mPlayer.registerPlayerAdapter(new NetVideoHolder());
        mPlayer.registerPlayerAdapter(new EnhancedHolder());
        mPlayer.addEventListener(mEventListener);
        mTimeoutHelper = new TimeoutHelper(TAG, new TimeoutHelper.Callback() {
            @Override
            public void onTimeout(Object obj, int timeout) {
                if (obj == TIMEOUT_START) {
                    for (PlayerListener l : listeners()) {
                        l.onStartTimeout();
                    }
                } else if (obj == TIMEOUT_BUFFER) {
                    for (PlayerListener l : listeners()) {
                        l.onBufferTimeout();
                    }
                }
            }
        }, mLooper);
        mSeekExecutor = new DelayedSeekExecutor(mLooper) {
            @Override
            public boolean doSeekTo(long position) {
                return seekInternal(position);
            }
        };
        mStuckMonitor = new BufferStuckMonitor(mLooper) {
            @Override
            public void onBufferStucked(StuckType type) {
                for (PlayerListener l : listeners()) {
                    l.onBufferStucked(type.name());
                }
            }
        };
    }

    // ---- player chain

    /**
     * The base player of the enhanced players: the LandeRel plugin's player backed up by
     * SystemPlayer, or SystemPlayer alone.
     */
    private IMediaPlayer buildBasePlayer(Context context, Looper looper, Object lock) {
        IMediaPlayer system = new SystemPlayer(context, looper, false, lock);
        if (sTimeoutMonitorStarted) {
            system = PlayerTimeoutMonitor.proxyPlayerForTimeoutMonitor(system, null);
        }
        IMediaPlayer landerel = newLanderelPlayer(context, looper, false, lock);
        if (landerel == null) {
            return system;
        }
        return new BackupedPlayer(landerel, system, looper, lock, new BackupedPlayer.SwitchCallback() {
            @Override
            public boolean needSwitchPlayer(BackupedPlayer player, PlayerState state, int errorCode, String errorMsg, Object extra) {
                return true;
            }
        });
    }

    private final AbsEnhancedPlayer.PlayerBuilder mBaseBuilder = new AbsEnhancedPlayer.PlayerBuilder() {
        @Override
        public IMediaPlayer build(Context context, Looper looper, Object lock) {
            return buildBasePlayer(context, looper, lock);
        }
    };

    private Context context() {
        return mContext != null ? mContext : ContextUtil.getContext();
    }

    private class QiyiHolder implements UniversalPlayer.PlayerHolder {
        @Override
        public IMediaPlayer getPlayer() {
            if (mQiyiPlayer == null) {
                IMediaPlayer compat = new QiyiCompatPlayer(context(), mLooper, mLock, mBaseBuilder);
                IMediaPlayer main = newQiyiPlayer(context(), mLooper, mLock);
                IMediaPlayer qiyi = main == null ? compat : new BackupedPlayer(main, compat, mLooper, mLock,
                        new BackupedPlayer.SwitchCallback() {
                            @Override
                            public boolean needSwitchPlayer(BackupedPlayer player, PlayerState state, int errorCode, String errorMsg, Object extra) {
                                return true;
                            }
                        });
                mDualUsersPlayer = new DualUsersPlayer(qiyi, mLock);
                mDualUsersPlayer.setMainUser(mMainUser);
                mDualUsersPlayer.setBackupUser(mBackupUser);
                mQiyiPlayer = mDualUsersPlayer;
            }
            return mQiyiPlayer;
        }

        @Override
        public int canPlayMedia(String type, Uri uri, NamedParam... params) {
            return PlayerConstants.Qiyi.Media.TYPE_VIDEO_PUMA.equals(type) && uri != null
                    && PlayerConstants.Qiyi.Media.SCHEME_PUMA.equals(uri.getScheme())
                    ? IMediaPlayer.PRIORITY_FITTEST : IMediaPlayer.PRIORITY_UNABLE;
        }
    }

    private class NetVideoHolder implements UniversalPlayer.PlayerHolder {
        @Override
        public IMediaPlayer getPlayer() {
            if (mNetVideoPlayer == null) {
                mNetVideoPlayer = new NetVideoPlayer(context(), mLooper, mLock, mBaseBuilder,
                        new LandeRelApiTrackFetcher(getLandeRelApiEntity(), UnicomContentProvider.getInstance()));
            }
            return mNetVideoPlayer;
        }

        @Override
        public int canPlayMedia(String type, Uri uri, NamedParam... params) {
            return getPlayer().canPlayMedia(type, uri, params);
        }
    }

    private class EnhancedHolder implements UniversalPlayer.PlayerHolder {
        @Override
        public IMediaPlayer getPlayer() {
            if (mEnhancedPlayer == null) {
                mEnhancedPlayer = new EnhancedPlayer(context(), mLooper, mLock, mBaseBuilder);
            }
            return mEnhancedPlayer;
        }

        @Override
        public int canPlayMedia(String type, Uri uri, NamedParam... params) {
            return IMediaPlayer.PRIORITY_CANTRY;
        }
    }

    // ---- listeners and call reports

    private List<PlayerListener> listeners() {
        synchronized (mListeners) {
            return new ArrayList<PlayerListener>(mListeners);
        }
    }

    public void addListener(PlayerListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        mMonitor.addAudience(listener);
    }

    public void removeListener(PlayerListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
        mMonitor.removeAudience(listener);
    }

    public void clearListener() {
        synchronized (mListeners) {
            mListeners.clear();
        }
        mMonitor.clearAudiences();
    }

    /**
     * Drops the events not yet handed to the listeners.
     */
    public void flushCallback() {
        mHandler.removeCallbacksAndMessages(mCallbackToken);
    }

    private void post(Runnable r) {
        mHandler.postAtTime(r, mCallbackToken, android.os.SystemClock.uptimeMillis());
    }

    private void report(String method, EventType type, Object... args) {
        try {
            mMonitor.notifyEvent(method, type, args);
        } catch (RuntimeException e) {
            PLog.e(TAG, "listener of " + method + " failed: " + e);
        }
    }

    // ---- lifecycle

    /**
     * Makes the player ready for setMedia; does nothing when it is ready already.
     */
    public boolean initialize(Context context) {
        boolean ok = true;
        synchronized (mLock) {
            mContext = context.getApplicationContext();
            if (mPlayer.getState() == PlayerState.IDLE) {
                try {
                    mPlayer.initialize();
                    SubtitleUtils.Init(mPlayer, mHandler, mListeners);
                } catch (InvokeException e) {
                    PLog.e(TAG, "initialize failed: " + e);
                    ok = false;
                }
            }
        }
        if (ok) {
            report("initialize", EventType.SUCCESS, context);
        }
        return ok;
    }

    public void release() {
        report("release", EventType.START);
        synchronized (mLock) {
            resetPlayback();
            mPlayer.release();
            mQiyiPlayer = null;
            mDualUsersPlayer = null;
            mNetVideoPlayer = null;
            mEnhancedPlayer = null;
            mCurrMedia = null;
            mNextMedia = null;
            SubtitleUtils.ClearAll();
        }
        report("release", EventType.SUCCESS);
    }

    private void resetPlayback() {
        mStartPending = false;
        mMediaPlayed = false;
        mSeekExecutor.cancel();
        mTimeoutHelper.endAllTimeout();
        mStuckMonitor.stop();
        mVideoArea = null;
        mLastNonZeroPosition = 0;
    }

    public void setWindow(EnhancedSurfaceView window) {
        try {
            mPlayer.setDisplay(window);
        } catch (InvokeException e) {
            PLog.e(TAG, "setWindow failed: " + e);
        }
    }

    // ---- media

    public boolean setMedia(MediaData media) {
        report("setMedia", EventType.START, media);
        boolean ok = false;
        try {
            synchronized (mLock) {
                resetPlayback();
                PlayerState state = mPlayer.getState();
                if (state == PlayerState.IDLE && mContext != null) {
                    mPlayer.initialize();
                } else if (!state.isOneOf(PlayerState.INITIALIZED, PlayerState.END, PlayerState.PREPARED)) {
                    mPlayer.reset();
                }
                mCurrMedia = media;
                mNextMedia = null;
                SubtitleUtils.ClearDataAndList();
                long start = media.getStartPosition() < 0 ? 0 : media.getStartPosition();
                mPlayer.setMedia(media.getType(), media.getUri(), start,
                        NamedParam.mapToParams(media.getExtras()));
                if (mStartTimeout > 0) {
                    mTimeoutHelper.startTimeout(TIMEOUT_START, mStartTimeout);
                }
                ok = true;
            }
            report("setMedia", EventType.SUCCESS, media);
        } catch (InvokeException e) {
            PLog.e(TAG, "setMedia failed: " + e);
            report("setMedia", EventType.FAIL, e, media);
        } catch (RuntimeException e) {
            PLog.e(TAG, "setMedia failed: " + e);
        }
        report("setMedia", EventType.END, media);
        return ok;
    }

    public MediaData getCurrMedia() {
        return mCurrMedia;
    }

    public boolean setNextMedia(MediaData media) {
        report("setNextMedia", EventType.START, media);
        boolean ok = false;
        synchronized (mLock) {
            mNextMedia = media;
            try {
                long start = media.getStartPosition() < 0 ? 0 : media.getStartPosition();
                mPlayer.setNextMedia(media.getType(), media.getUri(), start, NamedParam.mapToParams(media.getExtras()));
                ok = true;
            } catch (InvokeException e) {
                PLog.d(TAG, "setNextMedia not taken by the player: " + e.getMessage());
            }
        }
        if (ok) {
            report("setNextMedia", EventType.SUCCESS, media);
        }
        return ok;
    }

    public MediaData getNextMedia() {
        return mNextMedia;
    }

    public void clearNextMedia() {
        report("clearNextMedia", EventType.START);
        mNextMedia = null;
        report("clearNextMedia", EventType.SUCCESS);
    }

    /**
     * Plays the next media now.
     */
    public boolean startNextVideo() {
        MediaData next = mNextMedia;
        if (next == null) {
            return false;
        }
        if (setMedia(next)) {
            start();
            for (PlayerListener l : listeners()) {
                l.onPlayNextMedia(next);
            }
            return true;
        }
        return false;
    }

    // ---- playback

    /**
     * Starts now if the media is prepared, else as soon as it is.
     */
    public boolean start() {
        report("start", EventType.START);
        boolean ok = true;
        synchronized (mLock) {
            if (mPlayer.getState() == PlayerState.PREPARED) {
                try {
                    mPlayer.start();
                } catch (InvokeException e) {
                    PLog.e(TAG, "start failed: " + e);
                    ok = false;
                }
            } else {
                mStartPending = true;
            }
        }
        if (ok) {
            report("start", EventType.SUCCESS);
        }
        return ok;
    }

    private void startIfPending() {
        synchronized (mLock) {
            if (mStartPending && mPlayer.getState() == PlayerState.PREPARED) {
                mStartPending = false;
                try {
                    mPlayer.start();
                    applySpeed();
                } catch (InvokeException e) {
                    PLog.e(TAG, "start failed: " + e);
                }
            }
        }
    }

    public boolean stop() {
        report("stop", EventType.START);
        boolean ok = true;
        synchronized (mLock) {
            resetPlayback();
            SubtitleUtils.Pause();
            if (mPlayer.getState().isOneOf(PlayerState.PREPARING, PlayerState.PREPARED, PlayerState.PLAYING,
                    PlayerState.BUFFERING, PlayerState.PAUSED, PlayerState.COMPLETED, PlayerState.ERROR)) {
                try {
                    mPlayer.stop();
                } catch (InvokeException e) {
                    PLog.e(TAG, "stop failed: " + e);
                    ok = false;
                }
            }
        }
        if (ok) {
            report("stop", EventType.SUCCESS);
        }
        return ok;
    }

    public boolean pause(boolean showPauseLoading) {
        report("pause", EventType.START, showPauseLoading);
        boolean ok = false;
        synchronized (mLock) {
            if (mPlayer.getState().isOneOf(PlayerState.PLAYING, PlayerState.BUFFERING)) {
                try {
                    mPlayer.pause();
                    mStuckMonitor.notifyPause();
                    SubtitleUtils.Pause();
                    ok = true;
                } catch (InvokeException e) {
                    PLog.e(TAG, "pause failed: " + e);
                }
            }
        }
        if (ok) {
            report("pause", EventType.SUCCESS, showPauseLoading);
        }
        return ok;
    }

    public boolean resume() {
        report("resume", EventType.START);
        boolean ok = false;
        synchronized (mLock) {
            if (mPlayer.getState() == PlayerState.PAUSED) {
                try {
                    mPlayer.resume();
                    mStuckMonitor.notifyResume();
                    SubtitleUtils.Resume();
                    ok = true;
                } catch (InvokeException e) {
                    PLog.e(TAG, "resume failed: " + e);
                }
            }
        }
        if (ok) {
            report("resume", EventType.SUCCESS);
        }
        return ok;
    }

    public PlayerState getState() {
        return mPlayer.getState();
    }

    public boolean isMediaPlayed() {
        return mMediaPlayed;
    }

    public boolean isLive() {
        return mPlayer.isLive();
    }

    public String getPlayerTag() {
        return mPlayer.getTag();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurPosition() {
        long pos = mPlayer.getCurrentTime();
        if (pos > 0) {
            mLastNonZeroPosition = pos;
        }
        return pos;
    }

    public long getLastNonZeroPosition() {
        getCurPosition();
        return mLastNonZeroPosition;
    }

    // ---- seek

    private boolean seekInternal(long position) {
        report("seekTo", EventType.START, position);
        try {
            synchronized (mLock) {
                long duration = mPlayer.getDuration();
                if (position < 0) {
                    position = 0;
                } else if (duration > 0 && position > duration) {
                    position = duration;
                }
                mPlayer.seekTo(position);
            }
            report("seekTo", EventType.SUCCESS, position);
            return true;
        } catch (InvokeException e) {
            PLog.e(TAG, "seekTo failed: " + e);
            report("seekTo", EventType.FAIL, e, position);
            return false;
        }
    }

    public boolean seekTo(long position) {
        mSeekExecutor.cancel();
        return seekInternal(position);
    }

    /**
     * Seeks to position after delay ms; a later call in between replaces it.
     */
    public boolean seekToDelay(long position, int delay) {
        if (!mPlayer.canSeek()) {
            return false;
        }
        mSeekExecutor.start(position, delay);
        report("seekToDelay", EventType.SUCCESS, position, delay);
        return true;
    }

    /**
     * Moves the pending seek position by step ms; it is sought after delay ms (at once for a
     * negative delay), or earlier at seekActive().
     */
    public boolean seek(long step, int delay) {
        if (!mPlayer.canSeek()) {
            return false;
        }
        long target = getSeekedCurPosition() + step;
        long duration = mPlayer.getDuration();
        if (target < 0) {
            target = 0;
        } else if (duration > 0 && target > duration) {
            target = duration;
        }
        mSeekExecutor.start(target, delay);
        report("seek", EventType.SUCCESS, step, delay);
        return true;
    }

    public boolean seekActive() {
        return mSeekExecutor.active();
    }

    /**
     * The position a pending seek goes to, else the current position.
     */
    public long getSeekedCurPosition() {
        long target = mSeekExecutor.getTargetPosition();
        return target != -1 ? target : getCurPosition();
    }

    // ---- definitions and tracks

    public int[] getSupportDefinitions() {
        TrackInfo[] tracks = mPlayer.getTrackInfo(TrackInfo.TrackType.VIDEO);
        if (tracks == null) {
            return new int[0];
        }
        int[] defs = new int[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            defs[i] = tracks[i].getId();
        }
        return defs;
    }

    public int getDefinition() {
        TrackInfo t = mPlayer.getSelectedTrack(TrackInfo.TrackType.VIDEO);
        return t == null ? VideoDefinition.DEF_NONE : t.getId();
    }

    public boolean setDefinition(int definition) {
        report("setDefinition", EventType.START, definition);
        TrackInfo track = new TrackInfo();
        track.setType(TrackInfo.TrackType.VIDEO);
        track.setId(definition);
        try {
            mPlayer.selectTrack(track);
            report("setDefinition", EventType.SUCCESS, definition);
            return true;
        } catch (InvokeException e) {
            PLog.e(TAG, "setDefinition failed: " + e);
            int from = getDefinition();
            for (PlayerListener l : listeners()) {
                l.onDefinitionChangeFailed(from, definition, e.getMessage());
            }
            return false;
        }
    }

    /**
     * Switches to a definition that plays another uri.
     */
    public boolean setDefinitionWithUri(int definition, Uri uri, Map<String, String> headers) {
        report("setDefinitionWithUri", EventType.START, definition, uri, headers);
        AbsEnhancedPlayer.ProVideoTrackInfo track = new AbsEnhancedPlayer.ProVideoTrackInfo(definition, null);
        track.setUri(MediaData.TYPE_UNKNOWN, uri, headers, 0L);
        try {
            mPlayer.selectTrack(track);
            report("setDefinitionWithUri", EventType.SUCCESS, definition, uri, headers);
            return true;
        } catch (InvokeException e) {
            PLog.e(TAG, "setDefinitionWithUri failed: " + e);
            return false;
        }
    }

    /**
     * Moves a live media to another channel (key) playing uri.
     */
    public boolean changeVideoChannel(String key, Uri uri, Map<String, String> headers) {
        report("changeVideoChannel", EventType.START, key, uri, headers);
        Object can = command("canChangeVideoChannel");
        if (!Boolean.TRUE.equals(can)) {
            return false;
        }
        String oldKey = getChannelId();
        Uri oldUri = mPlayer.getMediaUri();
        AbsEnhancedPlayer.ProVideoTrackInfo track = new AbsEnhancedPlayer.ProVideoTrackInfo(getDefinition(), key);
        track.setUri(MediaData.TYPE_UNKNOWN, uri, headers, 0L);
        try {
            mPlayer.selectTrack(track);
            report("changeVideoChannel", EventType.SUCCESS, key, uri, headers);
            for (PlayerListener l : listeners()) {
                l.onVideoChannelChanged(oldKey, key, oldUri, uri);
            }
            return true;
        } catch (InvokeException e) {
            for (PlayerListener l : listeners()) {
                l.onVideoChannelChangeFailed(oldKey, key, oldUri, uri, e.getMessage());
            }
            return false;
        }
    }

    private static TrackData toTrackData(TrackInfo t) {
        if (t == null) {
            return null;
        }
        switch (t.getType()) {
            case AUDIO:
                return TrackData.newAudioTrack(t.getId(), t.getDescription());
            case SUBTITLE:
                return TrackData.newSubtitleTrack(t.getId(), t.getDescription());
            default:
                return TrackData.newVideoTrack(t.getId(), t.getDescription());
        }
    }

    private TrackData[] tracks(TrackInfo.TrackType type) {
        TrackInfo[] infos = mPlayer.getTrackInfo(type);
        if (infos == null) {
            return null;
        }
        TrackData[] res = new TrackData[infos.length];
        for (int i = 0; i < infos.length; i++) {
            res[i] = toTrackData(infos[i]);
        }
        return res;
    }

    private boolean selectTrack(TrackInfo.TrackType type, TrackData data) {
        TrackInfo t = new TrackInfo();
        t.setType(type);
        t.setId(data.id);
        t.setDescription(data.desc);
        try {
            mPlayer.selectTrack(t);
            return true;
        } catch (InvokeException e) {
            PLog.e(TAG, "select " + type + " track failed: " + e);
            return false;
        }
    }

    public TrackData[] getSupportAudioTracks() {
        return tracks(TrackInfo.TrackType.AUDIO);
    }

    public TrackData getAudioTrack() {
        return toTrackData(mPlayer.getSelectedTrack(TrackInfo.TrackType.AUDIO));
    }

    public boolean setAudioTrack(TrackData track) {
        report("setAudioTrack", EventType.START, track);
        TrackData from = getAudioTrack();
        boolean ok = selectTrack(TrackInfo.TrackType.AUDIO, track);
        if (ok) {
            report("setAudioTrack", EventType.SUCCESS, track);
        } else {
            for (PlayerListener l : listeners()) {
                l.onAudioTrackChangeFailed(from, track, "select failed");
            }
        }
        return ok;
    }

    /**
     * A Dolby audio track is offered.
     */
    public boolean hasDolby() {
        TrackData[] audios = getSupportAudioTracks();
        if (audios != null) {
            for (TrackData t : audios) {
                if (TrackData.qiyiAudioType(t.id) == PlayerConstants.Qiyi.AudioType.DOLBY) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDolby() {
        TrackData t = getAudioTrack();
        return t != null ? TrackData.qiyiAudioType(t.id) == PlayerConstants.Qiyi.AudioType.DOLBY : mDolby;
    }

    /**
     * Switches to the Dolby audio track of the current language, or back to a plain one.
     */
    public boolean setDolby(boolean enable) {
        mDolby = enable;
        TrackData curr = getAudioTrack();
        TrackData[] audios = getSupportAudioTracks();
        if (curr == null || audios == null) {
            return false;
        }
        for (TrackData t : audios) {
            boolean dolby = TrackData.qiyiAudioType(t.id) == PlayerConstants.Qiyi.AudioType.DOLBY;
            if (dolby == enable && TrackData.qiyiAudioLang(t.id) == TrackData.qiyiAudioLang(curr.id)) {
                return t.id == curr.id || setAudioTrack(t);
            }
        }
        return false;
    }

    // ---- subtitles

    public boolean loadSubtitle(List<SubtitleInfo> subtitles) {
        boolean ok = SubtitleUtils.LoadSubtitle(subtitles);
        if (ok) {
            report("loadSubtitle", EventType.SUCCESS, subtitles);
        }
        return ok;
    }

    public void showSubtitle(boolean visible) {
        SubtitleUtils.SetSubtitleState(visible ? 2 : 1);
        report("showSubtitle", EventType.SUCCESS, visible);
    }

    /**
     * 0: no subtitle loaded, 1: loaded and hidden, 2: shown.
     */
    public int GetSubtitleState() {
        return SubtitleUtils.GetSubtitleState();
    }

    public void addSubtitleDelay(long delay) {
        SubtitleUtils.AddSubtitleDelay(delay);
        report("addSubtitleDelay", EventType.SUCCESS, delay);
    }

    public long getSubtitleDelay() {
        return SubtitleUtils.GetSubtitleDelay();
    }

    public void resetSubtitle() {
        SubtitleUtils.Reset();
        report("resetSubtitle", EventType.SUCCESS);
    }

    public String getCurrentSubtitle() {
        return SubtitleUtils.getCurrentSubtitle();
    }

    public List<String> getAllSubtitleList() {
        return SubtitleUtils.getAllSubtitleList();
    }

    public TrackData[] getSupportSubtitleTracks() {
        return tracks(TrackInfo.TrackType.SUBTITLE);
    }

    public TrackData getSubtitleTrack() {
        TrackData t = toTrackData(mPlayer.getSelectedTrack(TrackInfo.TrackType.SUBTITLE));
        return t != null ? t : mSubtitleTrack;
    }

    /**
     * Ids from 100 on are the loaded subtitle files (getAllSubtitleList), others tracks of the
     * media.
     */
    public boolean setSubtitleTrack(TrackData track) {
        report("setSubtitleTrack", EventType.START, track);
        TrackData from = getSubtitleTrack();
        boolean ok;
        if (track.id >= 100 && SubtitleUtils.getAllSubtitleList() != null) {
            SubtitleUtils.ChooseSubtitle(track.id);
            ok = true;
        } else {
            ok = selectTrack(TrackInfo.TrackType.SUBTITLE, track);
        }
        if (ok) {
            mSubtitleTrack = track;
            report("setSubtitleTrack", EventType.SUCCESS, track);
            for (PlayerListener l : listeners()) {
                l.onSubtitleTrackChanged(from, track);
            }
        } else {
            for (PlayerListener l : listeners()) {
                l.onSubtitleTrackChangeFailed(from, track, "select failed");
            }
        }
        return ok;
    }

    // ---- settings the players take as commands

    private Object command(String name, Object... params) {
        try {
            return mPlayer.controlCommand(name, params);
        } catch (InvokeException e) {
            PLog.d(TAG, "command " + name + " not taken: " + e.getMessage());
            return null;
        }
    }

    private boolean commandOk(String name, Object... params) {
        try {
            mPlayer.controlCommand(name, params);
            return true;
        } catch (InvokeException e) {
            PLog.d(TAG, "command " + name + " not taken: " + e.getMessage());
            return false;
        }
    }

    public void setMainUser(UserInfo user) {
        mMainUser = user;
        if (mDualUsersPlayer != null) {
            mDualUsersPlayer.setMainUser(user);
        }
    }

    public void setBackupUser(UserInfo user) {
        mBackupUser = user;
        if (mDualUsersPlayer != null) {
            mDualUsersPlayer.setBackupUser(user);
        }
    }

    public UserInfo getMainUser() {
        return mMainUser;
    }

    public UserInfo getBackupUser() {
        return mBackupUser;
    }

    public UserInfo getActiveUser() {
        return mActiveUser != null ? mActiveUser : (mMainUser != null ? mMainUser : mBackupUser);
    }

    public void setSkipVideoHeadAndTail(boolean skip) {
        mSkipHeadAndTail = skip;
        commandOk("setSkipOpEd", skip);
        report("setSkipVideoHeadAndTail", EventType.SUCCESS, skip);
    }

    public boolean isSkipVideoHeadAndTail() {
        return mSkipHeadAndTail;
    }

    public long getTitleTime() {
        Object v = command("getOpTime");
        return v instanceof Long ? (Long) v : 0L;
    }

    public long getTrailerTime() {
        Object v = command("getEdTime");
        return v instanceof Long ? (Long) v : 0L;
    }

    public void setStartTimeout(int timeoutMs) {
        mStartTimeout = timeoutMs;
    }

    public void setBufferTimeout(int timeoutMs) {
        mBufferTimeout = timeoutMs;
    }

    public boolean canSetVideoSpeed() {
        return Boolean.TRUE.equals(command("canSetVideoSpeed"));
    }

    public boolean setVideoSpeed(float speed) {
        report("setVideoSpeed", EventType.START, speed);
        mVideoSpeed = speed;
        boolean ok = applySpeed();
        if (ok) {
            SubtitleUtils.SetVideoSpeed(speed);
            report("setVideoSpeed", EventType.SUCCESS, speed);
        }
        return ok;
    }

    private boolean applySpeed() {
        return mVideoSpeed == 1.0f || commandOk("setVideoSpeed", mVideoSpeed);
    }

    public float getVideoSpeed() {
        return mVideoSpeed;
    }

    public boolean setVideoDelay(long delayMs) {
        report("setVideoDelay", EventType.START, delayMs);
        mVideoDelay = delayMs;
        return commandOk("setVideoDelay", delayMs);
    }

    public boolean setVideoDelay(int delayMs) {
        return setVideoDelay((long) delayMs);
    }

    public boolean setEarphoneResync() {
        report("setEarphoneResync", EventType.START);
        try {
            mPlayer.controlCommand("setEarphoneResync");
            report("setEarphoneResync", EventType.SUCCESS);
            return true;
        } catch (InvokeException e) {
            report("setEarphoneResync", EventType.FAIL, e);
            return false;
        }
    }

    public boolean setMirrorFlip(boolean flip) {
        mMirrorFlip = flip;
        return commandOk("setMirrorFlip", flip);
    }

    public boolean getMirrorFlip() {
        return mMirrorFlip;
    }

    public boolean setWatchTaEnable(String taId) {
        mTaId = taId;
        return commandOk("setWatchTaEnable", taId == null ? "" : taId);
    }

    @SuppressWarnings("unchecked")
    public TaInfo getTaInfo() {
        TaInfo info = new TaInfo();
        info.taID = mTaId;
        Object list = command("getTaList");
        info.taList = list instanceof List ? (List<String>) list : null;
        return info;
    }

    public void notifyWindowLayoutChanged(int left, int top, int right, int bottom) {
        commandOk("notifyWindowLayoutChanged", left, top, right, bottom);
    }

    /**
     * The last video area the player reported: left, top, right, bottom; null before any.
     */
    public int[] getVideoArea() {
        return mVideoArea;
    }

    /**
     * {video size, audio size} of the media, as text.
     */
    public String[] getVideoSize() {
        Object v = command("getVideoSize");
        if (v instanceof String[] && ((String[]) v).length >= 2) {
            return (String[]) v;
        }
        return new String[]{"", ""};
    }

    public int getVideo3DType() {
        Object v = command("getVideo3DType");
        return v instanceof Integer ? (Integer) v : 0;
    }

    public int getVipType() {
        Object v = command("getVipType");
        return v instanceof Integer ? (Integer) v : 0;
    }

    public String getChannelId() {
        Object v = command("getChannelId");
        return v instanceof String ? (String) v : null;
    }

    public String getRealPlayingUrl() {
        Uri uri = mPlayer.getMediaUri();
        Object v = command("getRealPlayingUrl");
        return v instanceof String ? (String) v : (uri == null ? null : uri.toString());
    }

    public String getVideoCodecInfo() {
        Object v = command("getVideoCodecInfo");
        return v instanceof String ? (String) v : "";
    }

    public String getAudioCodecInfo() {
        Object v = command("getAudioCodecInfo");
        return v instanceof String ? (String) v : "";
    }

    public boolean isQLSAcce() {
        return Boolean.TRUE.equals(command("isQLSEnable"));
    }

    public boolean getFullDownloadState() {
        return Boolean.TRUE.equals(command("getFullDownloadState"));
    }

    public boolean isLanderelPlayerCacheEnabled() {
        return Boolean.TRUE.equals(command("isCacheEnabled"));
    }

    public QiyiCompatPlayer.QiyiRequestInfo getQiyiRequestInfo() {
        Object v = command("getQiyiRequestInfo");
        return v instanceof QiyiCompatPlayer.QiyiRequestInfo ? (QiyiCompatPlayer.QiyiRequestInfo) v : null;
    }

    public Integer isQiyiExclusive() {
        Object v = command("isQiyiExclusive");
        return v instanceof Integer ? (Integer) v : null;
    }

    public Integer isQiyiProduced() {
        Object v = command("isQiyiProduced");
        return v instanceof Integer ? (Integer) v : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getQiyiLgh() {
        Object v = command("getLghList");
        return v instanceof ArrayList ? (ArrayList<Integer>) v : null;
    }

    public Boolean getWaterMarkFlag() {
        Object v = command("getWaterMarkFlag");
        return v instanceof Boolean ? (Boolean) v : null;
    }

    // ---- player events to PlayerListeners

    private class MyEventListener implements PlayerEventListener {
        @Override
        public void onError(final int what, final String detail, final Object extra) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener l : listeners()) {
                        l.onError(what, detail, extra);
                    }
                }
            });
        }

        @Override
        public void onStateChanged(final PlayerState from, final PlayerState to) {
            final boolean firstPlay = to == PlayerState.PLAYING && !mMediaPlayed;
            if (firstPlay) {
                mMediaPlayed = true;
                mTimeoutHelper.endTimeout(TIMEOUT_START);
                mStuckMonitor.start();
            }
            if (to.isOneOf(PlayerState.ERROR, PlayerState.COMPLETED, PlayerState.END)) {
                mTimeoutHelper.endAllTimeout();
                mStuckMonitor.stop();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (to == PlayerState.PREPARED) {
                        startIfPending();
                    }
                    for (PlayerListener l : listeners()) {
                        l.onStateChanged(from, to);
                    }
                    if (firstPlay) {
                        for (PlayerListener l : listeners()) {
                            l.onMediaPlayed();
                        }
                    }
                }
            });
        }

        @Override
        public void onBufferStateChanged(final boolean buffering) {
            if (buffering) {
                mStuckMonitor.notifyBufferStart();
                if (mBufferTimeout > 0 && mMediaPlayed) {
                    mTimeoutHelper.startTimeout(TIMEOUT_BUFFER, mBufferTimeout);
                }
            } else {
                mStuckMonitor.notifyBufferEnd();
                mTimeoutHelper.endTimeout(TIMEOUT_BUFFER);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener l : listeners()) {
                        l.onBufferStateChanged(buffering);
                    }
                }
            });
        }

        @Override
        public void onBufferUpdate(final long time) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener l : listeners()) {
                        l.onBufferUpdate(time);
                    }
                }
            });
        }

        @Override
        public void onSeekCompleted(final long time) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (SubtitleUtils.GetSubtitleState() == 2) {
                        SubtitleUtils.onSeekCompleted();
                    }
                    for (PlayerListener l : listeners()) {
                        l.onSeekCompleted(time);
                    }
                }
            });
        }

        @Override
        public void onTrackChanged(final TrackInfo from, final TrackInfo to) {
            if (to == null) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener l : listeners()) {
                        switch (to.getType()) {
                            case VIDEO:
                                l.onDefinitionChanged(from == null ? VideoDefinition.DEF_NONE : from.getId(), to.getId());
                                break;
                            case AUDIO:
                                l.onAudioTrackChanged(toTrackData(from), toTrackData(to));
                                break;
                            case SUBTITLE:
                                l.onSubtitleTrackChanged(toTrackData(from), toTrackData(to));
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }

        @Override
        public void onEventOccured(final String name, final Object... params) {
            post(new Runnable() {
                @Override
                public void run() {
                    handleEvent(name, params);
                }
            });
        }

        @Override
        public void onVideoAreaChanged(final int left, final int top, final int right, final int bottom) {
            mVideoArea = new int[]{left, top, right, bottom};
            post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener l : listeners()) {
                        l.onVideoAreaChanged(left, top, right, bottom);
                    }
                }
            });
        }

        @Override
        public void onPlayNextMedia() {
            post(new Runnable() {
                @Override
                public void run() {
                    MediaData next = mNextMedia;
                    if (next != null) {
                        mCurrMedia = next;
                        mNextMedia = null;
                    }
                    for (PlayerListener l : listeners()) {
                        l.onPlayNextMedia(next);
                    }
                }
            });
        }
    }

    private static Object param(Object[] params, int i) {
        return params != null && params.length > i ? params[i] : null;
    }

    private void handleEvent(String name, Object[] params) {
        List<PlayerListener> ls = listeners();
        if ("onBackupSwitch".equals(name)) {
            for (PlayerListener l : ls) {
                l.onBackupSwitch((String) param(params, 1), (String) param(params, 2), (String) param(params, 0));
            }
        } else if ("onUserChoosed".equals(name)) {
            UserInfo from = (UserInfo) param(params, 1);
            mActiveUser = (UserInfo) param(params, 2);
            for (PlayerListener l : ls) {
                l.onUserChoosed((String) param(params, 0), from, mActiveUser, param(params, 3));
            }
        } else if ("onPreviewEnd".equals(name)) {
            for (PlayerListener l : ls) {
                l.onPreviewEnd();
            }
        } else if ("onADPlaying".equals(name)) {
            for (PlayerListener l : ls) {
                l.onADPlaying();
            }
        } else if ("onAudioByPass".equals(name)) {
            Object v = param(params, 0);
            boolean bypassed = !(v instanceof Boolean) || (Boolean) v;
            for (PlayerListener l : ls) {
                l.onAudioByPass(bypassed);
            }
        } else if ("onMediaServerKilled".equals(name)) {
            for (PlayerListener l : ls) {
                l.onMediaServerKilled();
            }
        } else if ("onLiveEpisodeMessage".equals(name) && param(params, 0) instanceof LiveEvent) {
            for (PlayerListener l : ls) {
                l.onLiveEpisodeMessage((LiveEvent) param(params, 0));
            }
        } else if ("onLiveStoped".equals(name)) {
            for (PlayerListener l : ls) {
                l.onLiveStoped();
            }
        } else if ("onDefinitionsPrepared".equals(name)) {
            for (PlayerListener l : ls) {
                l.onDefinitionsPrepared();
            }
        } else if ("onTryAndSee".equals(name) && params != null && params.length >= 4
                && params[0] instanceof Integer) {
            for (PlayerListener l : ls) {
                l.onTryAndSee((Integer) params[0], (Integer) params[1], (Integer) params[2], (Integer) params[3]);
            }
        } else {
            PLog.d(TAG, "event: " + name);
        }
    }
}
