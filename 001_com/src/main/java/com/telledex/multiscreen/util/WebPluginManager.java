/*
 * Loads and updates a folder-based web server plugin, and acts as the plugin's bridge back into
 * device features. init runs once under the singleton's lock. It gives a FolderPluginManager a
 * fetcher for server config and file URLs, an update listener and a lowest-priority HandlerThread,
 * then calls loadWebPlugin. loadWebPlugin picks server categories from the feature bitmap and
 * hands the entry a CommandDisposer, through which the plugin calls annotated methods by name. The
 * plugin reports its URLs through onStateChange into mUrlMaps, which getServerUrl reads under
 * mLock.
 */
package com.telledex.multiscreen.util;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.pushscreen.qimo.util.SimPinResult;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.util.CommandExecutor;
import com.telledex.simpleplayer.util.LandeRelClient;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.tvguotools.plugin.FolderPlugin;
import com.telledex.tvguotools.plugin.FolderPluginManager;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;
import com.telledex.webifce.ICommandDisposer;
import com.telledex.webifce.IPluginEntry;
import com.telledex.webifce.ServerCategories;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public class WebPluginManager {
    /**
     * Plugin type code sent both in the config request and in the request parameter string.
     */
    private static final String TYPE_WEB_PLUGIN = "7";

    private final String pluginTag = "WebServerPlugin";

    /**
     * Null until a load succeeds, and set back to null when loading throws. loadWebPlugin and
     * onNeedReloadPlugin treat a non-null value as already loaded.
     */
    private IPluginEntry pluginEntry;

    /**
     * Notified when an update is ready while an entry is already loaded, because loadWebPlugin
     * never replaces a loaded entry.
     */
    private SimplePlayer.PluginReloadListener pluginReloadListener;

    private FolderPluginManager<IPluginEntry> mWebPluginManager;

    private HandlerThread mPluginThread;

    private static WebPluginManager mInstance;

    private boolean sIsInitialized = false;

    private SimplePlayer.PluginUpdateMsgListener sPluginMsgListener;

    private String pluginPath;

    private String mPluginVersion = "";

    /**
     * Always replaced as a whole by onStateChange, never edited in place, and read or written only
     * while holding mLock.
     */
    private HashMap<String, String> mUrlMaps = new HashMap<>();

    private Object mLock = new Object();

    /**
     * Exposes host operations to the plugin. CommandExecutor is built over this object and invokes
     * the methods marked with Command by name; controlCommand is the single entry point the plugin
     * calls.
     */
    private class CommandDisposer implements ICommandDisposer {
        private CommandExecutor mCommandExecutor = new CommandExecutor(this);

        private Gson mGson = new Gson();

        CommandDisposer() {
        }

        /**
         * 此处定义所有远程调用方法，方法必须添加Command标签。
         * */

        @CommandExecutor.Command
        public boolean switch4GState(boolean state) {
            return LandeRelHardwareController.getInstance().switch4GState(state);
        }

        @CommandExecutor.Command
        public String setPhoneNumber(String num) {
            // Returns JSON whose result is "true" or "false" for the set call and whose status is
            // the phone number read back afterwards.
            boolean result = MobileNetworkInfoHelper.getInstance().setPhoneNumber(num);
            SimPinResult s = new SimPinResult();
            s.result = String.valueOf(result);
            s.status = MobileNetworkInfoHelper.getInstance().getPhoneNumber();

            return mGson.toJson(s);
        }

        @CommandExecutor.Command
        public String getSimPinStatus() {
            return mGson.toJson(LandeRelHardwareController.getInstance().getSimPinStatus());
        }

        @CommandExecutor.Command
        public String verifySimPin(String pin) {
            return mGson.toJson(LandeRelHardwareController.getInstance().verifySimPin(pin));
        }

        @CommandExecutor.Command
        public String switchSimPinLock(String pin, boolean state) {
            return mGson.toJson(LandeRelHardwareController.getInstance().switchSimPinLock(pin, state));
        }

        @CommandExecutor.Command
        public String setSimPin(String oldPin, String newPin) {
            return mGson.toJson(LandeRelHardwareController.getInstance().setSimPin(oldPin, newPin));
        }

        @CommandExecutor.Command
        public String getInfo() {
            return mGson.toJson(MobileNetworkInfoHelper.getInstance().getInfo());
        }

        @CommandExecutor.Command
        public void clearTraffic() {
            MiscServiceHelper.getInstance().clearMobileTraffic();
        }

        @CommandExecutor.Command
        public void onStateChange(Integer type, String urls) {
            Log.d(pluginTag, "onStateChange " + type + ", " + urls);
            HashMap<String, String> newMap = new HashMap<>();
            // urls holds alternating keys and values separated by ";", so "LTE;u1;SAMBA;u2" gives
            // {LTE=u1, SAMBA=u2}. An odd count, or a type of zero or less, leaves the map empty,
            // which clears all URLs.
            if (type > 0) {
                String[] array = urls.split(";");
                int len = array.length;
                if ((len % 2) == 0) {
                    // The loop advances two places per pass: array[i++] reads the key, and the
                    // index then points at its value.
                    for (int i = 0; i < len - 1; ++i) {
                        newMap.put(array[i++], array[i]);
                    }
                }
            }

            // Because a fully built map is swapped in under mLock, getServerUrl sees either the
            // old set or the new one, never a partial one.
            synchronized (mLock) {
                mUrlMaps = newMap;
            }
        }

        @CommandExecutor.Command
        public String getSamba(String path, Integer index, Integer size, String user, String pwd, String domain) {
            return SambaBrowser.instance().getSamba(path, index, size, user, pwd, domain).toString();
        }

        @CommandExecutor.Command
        public boolean castSambaUrl(String url) {
            // Sends the URL as the "path" extra of a broadcast. It returns true whenever the
            // broadcast is sent, since sendBroadcast gives no delivery result.
            Intent intent = new Intent("com.landerel.tvguoplayer");
            intent.putExtra("path", url);
            ContextUtil.getContext().sendBroadcast(intent);
            return true;
        }

        @Override
        public Object controlCommand(String method, Object... args) {
            try {
                // Invocation failures are logged and turned into a null result instead of reaching
                // the plugin as exceptions.
                return mCommandExecutor.invoke(method, args);
            } catch (CommandExecutor.InvocationException e) {
                Log.e(pluginTag, "InvocationException:", e);
            } catch (InvocationTargetException e) {
                Log.e(pluginTag, "InvocationTargetException:", e);
            }

            return null;
        }
    }

    public static synchronized WebPluginManager instance() {
        if (mInstance == null) {
            mInstance = new WebPluginManager();
        }

        return mInstance;
    }

    private WebPluginManager() {
    }

    /**
     * Later calls return at once. The flag is set even when loadWebPlugin fails, because that
     * method catches its own errors; the download controls therefore stay usable, and an update
     * can still load the plugin through onNeedReloadPlugin.
     */
    public synchronized void init() {
        if (sIsInitialized) {
            return;
        }
        Log.d(pluginTag, "start init");
        mWebPluginManager = new FolderPluginManager<>(pluginTag, "WebServerPlugin", "1.0.0.0", "web_server", "system/lib/webserver", "web_server");
        mWebPluginManager.setPluginInfoFetcher(new FolderPluginManager.PluginInfoFetcher() {
            @Override
            public FolderPluginManager.ServerPluginConfigInfo fetchServerPluginConfigInfo(FolderPluginManager<?> pluginManager) throws FolderPluginManager.FetchError {
                LandeRelClient.PluginCnfInfo pluginCnfInfo = LandeRelClient.getInstance().pluginCnf(TYPE_WEB_PLUGIN);

                if (pluginCnfInfo == null)
                    throw new FolderPluginManager.FetchError("request failed");

                FolderPluginManager.ServerPluginConfigInfo configInfo;
                // Maps the config reply: code "C002" gives activeVersion "none" with no plugins.
                // "C000" with data gives a single plugin whose version is also the active version.
                // Any other reply, or no reply, raises FetchError.
                if ("C002".equals(pluginCnfInfo.code)) {
                    configInfo = new FolderPluginManager.ServerPluginConfigInfo();
                    configInfo.activeVersion = "none";
                    configInfo.plugins = null;
                } else if ("C000".equals(pluginCnfInfo.code) && pluginCnfInfo.data != null) {
                    FolderPluginManager.ServerPluginInfo pinfo = new FolderPluginManager.ServerPluginInfo();
                    pinfo.url = pluginCnfInfo.data.url;
                    pinfo.md5 = pluginCnfInfo.data.md5;
                    pinfo.version = pluginCnfInfo.data.pluginVer;

                    configInfo = new FolderPluginManager.ServerPluginConfigInfo();
                    configInfo.activeVersion = pluginCnfInfo.data.pluginVer;
                    configInfo.plugins = new ArrayList<>();
                    configInfo.plugins.add(pinfo);
                } else {
                    throw new FolderPluginManager.FetchError("request error, code: " + pluginCnfInfo.code);
                }

                return configInfo;
            }

            @Override
            public String fetchServerFileUrl(FolderPluginManager<?> pluginManager, String fid) throws FolderPluginManager.FetchError {
                LandeRelClient.DownloadFileInfo downloadFileInfo = LandeRelClient.getInstance().downloadFile(fid);
                if (downloadFileInfo == null)
                    throw new FolderPluginManager.FetchError("request file url failed");

                // Unlike the config fetch, a reply with another code or without data gives null
                // rather than an error; only a missing reply throws.
                return "C000".equals(downloadFileInfo.code) && downloadFileInfo.data != null ? downloadFileInfo.data.url : null;
            }

            @Override
            public String getRequestParam() {
                return LandeRelClient.getInstance().genParamStr(TYPE_WEB_PLUGIN);
            }
        });
        // Started before loadWebPlugin because its looper is passed to the plugin manager, and
        // HandlerThread.getLooper returns null for a thread that has not started.
        mPluginThread = new HandlerThread("WebServerPlugin", Process.THREAD_PRIORITY_LOWEST);
        mPluginThread.start();

        FolderPluginManager.UpdateListener updateListener = new FolderPluginManager.UpdateListener() {
            @Override
            public void onPluginUpdated(FolderPluginManager<?> pm, String version) {
                Log.d(pluginTag, "plugin " + version + " is updated");
            }

            @Override
            public void onPluginDownloaded(FolderPluginManager<?> pm, String version) {
                Log.d(pluginTag, "plugin " + version + " is downloaded");
            }

            @Override
            public void onNeedReloadPlugin(FolderPluginManager<?> pm) {
                // Runs on a new thread, so loading never happens on the caller's thread. With no
                // entry loaded it loads directly; otherwise the reload listener decides what to
                // do.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        if (pluginEntry == null) {
                            loadWebPlugin();
                        } else {
                            if (pluginReloadListener != null)
                                pluginReloadListener.onNeedReloadPlugin();
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onEventMessage(FolderPluginManager<?> pm, String message) {
                if (sPluginMsgListener != null)
                    sPluginMsgListener.onNotifyMsg(pm.getTag() + " | " + message);
            }
        };
        mWebPluginManager.setUpdateListener(updateListener);

        SimpleDownloadManager.getInstance().initialize();

        loadWebPlugin();
        sIsInitialized = true;
    }

    private void loadWebPlugin() {
        if (pluginEntry != null) {
            Log.d(pluginTag, "loadWebPlugin already!");
            return;
        }

        try {
            mWebPluginManager.initialize(ContextUtil.getContext(), SimpleDownloadManager.getInstance(), mPluginThread.getLooper());
            FolderPlugin<IPluginEntry> mPlugin = mWebPluginManager.loadPlugin(false, false);
            mPluginVersion = mPlugin.getVersion();
            pluginEntry = mPlugin.getEntry();
            // Keeps only the first directory in the list, split on the platform path separator.
            pluginPath = mPlugin.getDirsPath().split(File.pathSeparator)[0];
            EnumSet set = EnumSet.noneOf(ServerCategories.class);
            // Bit 0 of the feature bitmap enables LTE and bit 1 enables SAMBA, so a bitmap of 3
            // enables both and 2 enables only SAMBA. If neither bit is set, the method returns
            // after assigning pluginEntry, without initialising or enabling it.
            if ((LandeRelFeatureUtils.getInstance().getPluginBitmap() & 0x1) == 1)
                set.add(ServerCategories.LTE);
            if ((LandeRelFeatureUtils.getInstance().getPluginBitmap() & 0x2) == 2)
                set.add(ServerCategories.SAMBA);
            if (set.isEmpty()) {
                Log.d(pluginTag, "enable none server, return!");
                return;
            }

            String pluginLibPath = pluginPath;
            String subPath = mPlugin.getSubDirsPath();
            // The library path lists the main directory, then the sub directory; "/p" and "/p/lib"
            // join as "/p:/p/lib" with the ":" separator.
            if (!TextUtils.isEmpty(subPath)) {
                pluginLibPath = TextUtils.join(File.pathSeparator, new String[]{pluginPath, subPath});
            }
            pluginEntry.initPlugin(ContextUtil.getContext(), pluginLibPath, set);
            pluginEntry.setCommandDisposer(new CommandDisposer());
            pluginEntry.enable();
            Log.d(pluginTag, "loadWebPlugin success!");
        } catch (Exception e) {
            Log.e(pluginTag, "loadWebPlugin fail!");
            e.printStackTrace();
            pluginEntry = null;
        }
    }

    public synchronized void setPluginReloadListener(SimplePlayer.PluginReloadListener pluginReloadListener) {
        this.pluginReloadListener = pluginReloadListener;
    }

    /**
     * These download controls need init to have run and throw a RuntimeException otherwise.
     */
    public synchronized void setPluginSpeedLimit(long speed) {
        if (!sIsInitialized) {
            throw new RuntimeException("WebPlugin is not initialized yet");
        }
        mWebPluginManager.setSpeedLimit(speed);
    }

    public synchronized void startDownloadPlugin(boolean force) {
        if (!sIsInitialized) {
            throw new RuntimeException("WebPlugin is not initialized yet");
        }
        mWebPluginManager.startDownload(force);
    }

    public synchronized void stopDownloadPlugin() {
        if (!sIsInitialized) {
            throw new RuntimeException("WebPlugin is not initialized yet");
        }
        mWebPluginManager.stopDownload();
    }

    public void setUpdateMsgListener(SimplePlayer.PluginUpdateMsgListener pluginUpdateMsgListener) {
        sPluginMsgListener = pluginUpdateMsgListener;
    }

    public String getPluginVersion() {
        return mPluginVersion;
    }

    /**
     * "0" selects the LTE URL and "1" the SAMBA URL, keyed by the names the plugin sent to
     * onStateChange. Any other value, or no URLs yet, gives null.
     */
    public String getServerUrl(String str) {
        String url = null;
        synchronized (mLock) {
            if (mUrlMaps != null && mUrlMaps.size() != 0) {
                if ("0".equals(str)) {
                    url = mUrlMaps.get("LTE");
                } else if ("1".equals(str)) {
                    url = mUrlMaps.get("SAMBA");
                }
            }
        }

        return url;
    }
}
