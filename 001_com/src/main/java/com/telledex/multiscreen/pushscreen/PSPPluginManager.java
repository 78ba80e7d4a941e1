/*
 * Sets up and loads a push-screen protocol plugin through a FolderPluginManager, then wires the
 * plugin's entry object to the app's Airplay, DLNA, QPlay and Qimo controllers and registers the
 * entry's receivers with the matching handlers. initProtocolPlugin must run first: it builds the
 * manager, installs a fetcher that turns the plugin-config service's replies into server config,
 * starts the looper thread, registers update callbacks and makes the first load attempt. The
 * speed-limit and download methods throw until that call has finished. Later reload requests from
 * the manager either retry loading, when no entry is held, or go to the registered reload
 * listener.
 */
package com.telledex.multiscreen.pushscreen;

import android.os.HandlerThread;
import android.util.Log;

import com.landerel.IPluginEntry;
import com.telledex.multiscreen.pushscreen.airplay.AirplayController;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.pushscreen.qimo.QPlayController;
import com.telledex.multiscreen.pushscreen.qimo.QimoConnectionListener;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.pushscreen.qimo.QimoMessageListener;
import com.telledex.multiscreen.pushscreen.qimo.QimoQuickMessageListener;
import com.telledex.multiscreen.pushscreen.qimo.StandardDLNAController;
import com.telledex.multiscreen.pushscreen.qimo.LandeRelMSListener;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.util.LandeRelClient;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.tvguotools.plugin.FolderPlugin;
import com.telledex.tvguotools.plugin.FolderPluginManager;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;

public class PSPPluginManager {

    /* plugin type: push screen protocol plugin */
    private static final String TYPE_PSP_PLUGIN = "6";

    /* tag for this class */
    private final String pluginTag = "PushScreen";

    /* singleton instance of this class */
    private static PSPPluginManager instance;

    /* plugin message listener from simple player module */
    private SimplePlayer.PluginUpdateMsgListener sPluginMsgListener;

    /* plugin reload listener from simple player module */
    private SimplePlayer.PluginReloadListener pluginReloadListener;

    /* flag whether PushScreen plugin manager has been initialized */
    private boolean sIsInitialized = false;

    /* plugin entry from PushScreen plugin */
    private IPluginEntry pluginEntry = null;

    /* current PushScreen plugin manager */
    private FolderPluginManager<IPluginEntry> mPushScreenManager;

    /* current PushScreen plugin version */
    private String mPluginVersion = "";

    /* thread whose looper is handed to the plugin manager */
    private HandlerThread mPluginThread;
    
    /**
     * get the singleton instance of this manager
     */
    public static synchronized PSPPluginManager getInstance() {
        // Created lazily under the class lock, so concurrent first calls still share one instance.
        if (instance == null) {
            instance = new PSPPluginManager();
        }
        return instance;
    }

    /**
     * Initialize the PushScreen plugin manager
     */
    public synchronized void initProtocolPlugin() {
        Log.d(pluginTag, "start initPushScreenProtocolPlugin");

        /*
         * Construct the Plugin Manager 
         */
        /* Plugin id  */
        String pluginName = "PushScreenProtocol";
        /* directory name of current plugin on local native file system*/
        String dirName = "push_screen";
        /* system directory to find target plugin */
        String systemPluginPath = "system/lib/pushscreen"; 
        /* directory name in asset dir to find target plugin */
        String assetPluginPath = "pushscreen_plugin";
        // Each call to initProtocolPlugin builds a fresh manager and, below, a fresh looper
        // thread.
        mPushScreenManager = new FolderPluginManager<IPluginEntry>(pluginTag,
                pluginName, "1.0.0.7", dirName,
                systemPluginPath, assetPluginPath);

        /*
         * Set plugin configurations
         */
        /* Set plugin info fetcher to fetch config file */
        mPushScreenManager
                .setPluginInfoFetcher(new FolderPluginManager.PluginInfoFetcher() {
                    @Override
                    public FolderPluginManager.ServerPluginConfigInfo fetchServerPluginConfigInfo(
                            FolderPluginManager<?> folderPluginManager)
                            throws FolderPluginManager.FetchError {
                        // Asks the config service about plugin type "6". A null reply is treated
                        // as a failed request and surfaces as FetchError.
                        LandeRelClient.PluginCnfInfo res = LandeRelClient.getInstance().pluginCnf(
                                TYPE_PSP_PLUGIN);
                        if (res == null) {
                            throw new FolderPluginManager.FetchError("request failed");
                        }

                        FolderPluginManager.ServerPluginConfigInfo configInfo;
                        // C002 yields activeVersion "none" with no plugin list. C000 with data
                        // yields a one-entry list whose version is also the active version. For
                        // example, pluginVer "2.1" gives activeVersion "2.1" and one plugin
                        // holding that url, md5 and "2.1". Any other code, or C000 with null data,
                        // throws FetchError.
                        if ("C002".equals(res.code)) {
                            configInfo = new FolderPluginManager.ServerPluginConfigInfo();
                            configInfo.activeVersion = "none";
                            configInfo.plugins = null;
                        } else if ("C000".equals(res.code)
                                && res.data != null) {
                            FolderPluginManager.ServerPluginInfo pinfo = new FolderPluginManager.ServerPluginInfo();
                            pinfo.url = res.data.url;
                            pinfo.md5 = res.data.md5;
                            pinfo.version = res.data.pluginVer;

                            configInfo = new FolderPluginManager.ServerPluginConfigInfo();
                            configInfo.activeVersion = res.data.pluginVer;
                            configInfo.plugins = new ArrayList<FolderPluginManager.ServerPluginInfo>();
                            configInfo.plugins.add(pinfo);
                        } else {
                            throw new FolderPluginManager.FetchError("request error, code: "
                                    + res.code);
                        }

                        return configInfo;
                    }

                    @Override
                    public String fetchServerFileUrl(
                            FolderPluginManager<?> folderPluginManager,
                            String fileId) throws FolderPluginManager.FetchError {
                        LandeRelClient.DownloadFileInfo res = LandeRelClient
                                .getInstance().downloadFile(fileId);
                        if (res == null) {
                            throw new FolderPluginManager.FetchError("request file url failed");
                        }

                        // Only a null reply throws. A reply whose code is not C000, or that has no
                        // data, returns a null url instead.
                        return "C000".equals(res.code)
                                && res.data != null ? res.data.url : null;
                    }

                    @Override
                    public String getRequestParam() {
                        // Builds the request parameters for the same plugin type used in the
                        // config request.
                        return LandeRelClient.getInstance().genParamStr(
                                TYPE_PSP_PLUGIN);
                    }
                });

        /* start a thread whose looper the plugin manager uses */
        mPluginThread = new HandlerThread("PluginThread",
                19);
        // Must be started before loadPSPPlugin runs, because the load passes getLooper() to the
        // manager and an unstarted HandlerThread has no looper.
        mPluginThread.start();

        /* Set update listener */
        FolderPluginManager.UpdateListener updateListener = new FolderPluginManager.UpdateListener() {

            @Override
            public void onPluginUpdated(FolderPluginManager<?> manager,
                                        String dirPath) {
                Log.d(pluginTag, "plugin " + dirPath + " is updated");
            }

            @Override
            public void onPluginDownloaded(FolderPluginManager<?> manager,
                                           String dirPath) {
                Log.d(pluginTag, "plugin " + dirPath + " is downloaded");
            }

            @Override
            public void onNeedReloadPlugin(FolderPluginManager<?> manager) {
                // Loading runs on a new thread, so the manager's callback returns without waiting
                // for the plugin to load.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // No entry means no plugin has loaded yet (for example, an earlier load
                        // failed), so a full load is tried. Otherwise the request goes to the
                        // reload listener, and is dropped if none is set.
                        if (pluginEntry == null) {
                            loadPSPPlugin();
                        } else if (pluginReloadListener != null) {
                            pluginReloadListener.onNeedReloadPlugin();
                        }
                    }
                };
                t.start();
            }

            @Override
            public void onEventMessage(FolderPluginManager<?> manager,
                                       String msg) {
                // The message reaches the player module prefixed with the manager's tag and " | ".
                if (sPluginMsgListener != null) {
                    sPluginMsgListener
                            .onNotifyMsg(manager.getTag() + " | " + msg);
                }
            }
        };
        mPushScreenManager.setUpdateListener(updateListener);

        /* Initialize the download manager */
        SimpleDownloadManager.getInstance().initialize();
        
        /* Load the plugin */
        loadPSPPlugin();

        // Set even when the load failed, because loadPSPPlugin catches its own exceptions; the
        // download methods therefore still work after a failed first load.
        sIsInitialized = true;
    }

    /**
     * Load PushScreen plugin & get the plugin entry
     */
    private void loadPSPPlugin() {
        // Once an entry is held, repeated calls from init or reload requests do nothing.
        if (pluginEntry != null) {
            Log.d(pluginTag, "loadPSPPlugin already!");
            return;
        }

        try {
            /* initialize the target plugin manager*/
            mPushScreenManager.initialize(
                    ContextUtil.getContext(),
                    SimpleDownloadManager.getInstance(),
                    mPluginThread.getLooper()
            );
            /* load plugin into memory */
            FolderPlugin<IPluginEntry> mPlugin =
                    mPushScreenManager.loadPlugin(false, false);
            /* get plugin version */
            mPluginVersion = mPlugin.getVersion();
            /* get plugin entry */
            pluginEntry = mPlugin.getEntry();
            /* load native libs used in this plugin*/
            pluginEntry.loadNativeLibs(
                    LandeRelFeatureUtils.getInstance().getHardwareVersion());
            /* set AirplayController */
            AirplayController mAirplayController =
                new AirplayController(ContextUtil.getContext());
            // The controllers are given to the plugin first; its Airplay and Qimo receivers are
            // then handed to the singleton handlers.
            pluginEntry.setAirplayController(mAirplayController);
            /* set Airplay callback */
            AirplayHandler.getInstance().setAirplayReceiver(
                    pluginEntry.getAirplayReceiver());

            /* set DLNAController */
            StandardDLNAController mDLNAController =
                new StandardDLNAController(ContextUtil.getContext());
            pluginEntry.setDLNAController(mDLNAController);
            /* set QPlayController */
            QPlayController mQPlayController =
                new QPlayController(ContextUtil.getContext());
            pluginEntry.setQPlayController(mQPlayController);
            /* set Qimo callBack */
            LandeRelMSListener mQimoController = new LandeRelMSListener();
            /* create QimoMessageListener */
            QimoMessageListener mQimoMessageListener = new QimoMessageListener();
            /* set OnQimoListener to QimoMessageListener */
            mQimoMessageListener.setOnQimoListener(mQimoController);
            /* create QimoQuickMessageListener */
            QimoQuickMessageListener mQimoQuickMessageListener = new QimoQuickMessageListener();
            /* set OnQimoQuicklySendMessageListener to QimoQuickMessageListener */
            mQimoQuickMessageListener.setOnQimoQuicklySendMessageListener(mQimoController);
            /* create QimoConnectionListener */
            QimoConnectionListener mQimoConnectionListener = new QimoConnectionListener();
            /* set ConnectionListener to QimoConnectionListener */
            mQimoConnectionListener.setConnectionListener(mQimoController);
            // One LandeRelMSListener backs all three Qimo listeners, so message, quick-message and
            // connection events reach the same object.
            pluginEntry.setQimoCallback(mQimoMessageListener, mQimoQuickMessageListener, mQimoConnectionListener);
            /* set Qimo receiver */
            QimoHandler.getInstance().setQimoReceiver(pluginEntry.getQimoReceiver());

            Log.d(pluginTag, "loadPSPPlugin success!");
        } catch (Exception e) {
            Log.e(pluginTag, "loadPSPPlugin fail!");
            e.printStackTrace();
            // Whatever step fails, the entry is cleared so the next onNeedReloadPlugin attempts a
            // full load again instead of calling the reload listener.
            pluginEntry = null;
        }
    }

    /**
     * Set plugin reload listener
     */
    public synchronized void setPluginReloadListener(
            SimplePlayer.PluginReloadListener pluginReloadListener) {
        // Read from the reload thread started in onNeedReloadPlugin; null means reload requests
        // for an already loaded plugin are ignored.
        this.pluginReloadListener = pluginReloadListener;
    }

    /**
     * Set plugin download speed limit
     */
    public synchronized void setPluginSpeedLimit(long bytesPreSecond) {
        // Fails fast if initProtocolPlugin has not completed, since mPushScreenManager would not
        // exist yet.
        if (!sIsInitialized) {
            throw new RuntimeException("PushScreen is not initialized yet");
        }
        // The limit is in bytes per second and is passed to the manager unchanged.
        mPushScreenManager.setSpeedLimit(bytesPreSecond);
    }

    /**
     * Start plugin downloading process
     */
    public synchronized void startDownloadPlugin(boolean forceCheckUpdate) {
        if (!sIsInitialized) {
            throw new RuntimeException("PushScreen is not initialized yet");
        }
        // The flag is passed through unchanged; the manager decides what a forced update check
        // does.
        mPushScreenManager.startDownload(forceCheckUpdate);
    }

    /**
     * Stop plugin downloading process
     */
    public synchronized void stopDownloadPlugin() {
        if (!sIsInitialized) {
            throw new RuntimeException("PushScreen is not initialized yet");
        }
        // Same initialization guard as the other download controls.
        mPushScreenManager.stopDownload();
    }

    /**
     * Set plugin update message listener
     */
    public void setUpdateMsgListener(
            SimplePlayer.PluginUpdateMsgListener pluginUpdateMsgListener) {
        // Replaces any earlier listener; passing null stops event messages from being forwarded.
        this.sPluginMsgListener = pluginUpdateMsgListener;
    }

    /**
     * get plugin version
     */
    public String getPluginVersion() {
        // Stays the empty string until a load attempt has read a version from the plugin.
        return mPluginVersion;
    }

}
