/*
 * Builds and caches two plugin managers, one per player plugin, each a FolderPluginManager whose
 * info fetcher asks LandeRelClient for plugin configuration. A static block initializes the client
 * when the class loads, before either getter can run. Each getter is synchronized on the class and
 * creates its manager only on the first call, so later calls return the same instance. The two
 * fetchers map server replies the same way but differ in the id they send, the system folder
 * property and the file-url lookup.
 */
package com.telledex.simpleplayer;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.simpleplayer.core.plugin.PluginEntry;
import com.telledex.simpleplayer.util.LandeRelClient;
import com.telledex.simpleplayer.util.LandeRelPlayerPluginDebugHelper;
import com.telledex.tvguotools.plugin.FolderPluginManager;

import java.util.ArrayList;

public class PluginManagers {

    static {
        // Runs on class load, before either getter, because the fetchers below call
        // LandeRelClient.getInstance().
        LandeRelClient.getInstance().initialize();
    }


    /**
     * Each field stays null until its getter first runs, and both are read and written only inside
     * the synchronized getters.
     */
    private static FolderPluginManager<PluginEntry> sQiyiPlayerPluginMgr;
    private static FolderPluginManager<PluginEntry> sLandeRelPlayerPluginMgr;

    public synchronized static FolderPluginManager<PluginEntry> getQiyiPlayerPluginManager() {
        if (sQiyiPlayerPluginMgr == null) {
            String tag = "QiyiPlyPlgMgr";
            String pluginName = "QiyiPlayerPlugin";
            String pluginFolderName = "qiyi_plugins";
            // The system plugin folder comes from a read-only system property, and an asset folder
            // name and a local folder name are passed beside it.
            String systemPluginFolder = SystemProperties.get("ro.product.libtvguo");
            String assetPluginFolder = "qiyi_plugin";
            // The constructor receives the tag, plugin name, a version string shared with the
            // LandeRel manager, and then the three folder names, in that order.
            sQiyiPlayerPluginMgr = new FolderPluginManager<PluginEntry>(tag, pluginName,
                    "1.0.0.2",
                    pluginFolderName, systemPluginFolder, assetPluginFolder);
            sQiyiPlayerPluginMgr.setPluginInfoFetcher(new FolderPluginManager.PluginInfoFetcher() {
                @Override
                public String getRequestParam() {
                    // "1" must match the id passed to pluginCnf below; the LandeRel manager uses "3"
                    // for both.
                    return LandeRelClient.getInstance().genParamStr("1");
                }

                @Override
                public FolderPluginManager.ServerPluginConfigInfo fetchServerPluginConfigInfo(
                        FolderPluginManager<?> manager) throws FolderPluginManager.FetchError {
                    // The reply code decides the result. A null reply throws FetchError, and C002
                    // gives a config with activeVersion "none" and no plugins. C000 with data
                    // gives one plugin when pluginVer, url and md5 are all present, and "none"
                    // otherwise. C000 with null data, or any other code, throws FetchError
                    // carrying the code, for example "request error, code: C000".
                    LandeRelClient.PluginCnfInfo res = LandeRelClient.getInstance().pluginCnf("1");
                    if (res == null) {
                        throw new FolderPluginManager.FetchError("request failed");
                    }

                    FolderPluginManager.ServerPluginConfigInfo pluginConfig = null;
                    if ("C002".equals(res.code)) {
                        pluginConfig = new FolderPluginManager.ServerPluginConfigInfo();
                        pluginConfig.activeVersion = "none";
                        pluginConfig.plugins = null;
                    } else if ("C000".equals(res.code) && res.data != null) {
                        pluginConfig = new FolderPluginManager.ServerPluginConfigInfo();
                        // All three fields are required. If one is missing, say md5, the result is
                        // the same "none" config as C002 rather than an error.
                        if (res.data.pluginVer != null && res.data.url != null && res.data.md5 != null) {
                            FolderPluginManager.ServerPluginInfo pinfo = new FolderPluginManager.ServerPluginInfo();
                            pinfo.url = res.data.url;
                            pinfo.md5 = res.data.md5;
                            pinfo.version = res.data.pluginVer;
                            pluginConfig.activeVersion = res.data.pluginVer;
                            pluginConfig.plugins = new ArrayList<>();
                            pluginConfig.plugins.add(pinfo);
                        } else {
                            pluginConfig.activeVersion = "none";
                            pluginConfig.plugins = null;
                        }
                    } else {
                        throw new FolderPluginManager.FetchError("request error, code: " + res.code);
                    }

                    return pluginConfig;
                }

                @Override
                public String fetchServerFileUrl(FolderPluginManager<?> manager, String fileId)
                        throws FolderPluginManager.FetchError {
                    String url = null;
                    // Only a null reply throws. A reply with any code other than C000, or with no
                    // data, returns null, so callers see null rather than an exception in those
                    // cases.
                    LandeRelClient.DownloadFileInfo res = LandeRelClient.getInstance().downloadFile(fileId);
                    if (res != null) {
                        if ("C000".equals(res.code)) {
                            if (res.data != null) {
                                url = res.data.url;
                            }
                        }
                    } else {
                        throw new FolderPluginManager.FetchError("request file url failed");
                    }
                    return url;
                }
            });


        }

        return sQiyiPlayerPluginMgr;
    }

    public synchronized static FolderPluginManager<PluginEntry> getLandeRelPlayerPluginManager() {
        if (sLandeRelPlayerPluginMgr == null) {
            String tag = "LandeRelPlyPlgMgr";
            String pluginName = "LandeRelPlayerPlugin";
            String pluginFolderName = "landerel_plugins";
            String systemPluginFolder = SystemProperties.get("ro.product.libtvguoplayer");
            // The debug helper can replace the system folder with its own path. This check runs
            // only once, when the manager is first built.
            if (LandeRelPlayerPluginDebugHelper.useDebugPlugin()) {
                systemPluginFolder = LandeRelPlayerPluginDebugHelper.getDebugPluginPath();
            }
            String assetPluginFolder = "landerel_plugin";
            sLandeRelPlayerPluginMgr = new FolderPluginManager<PluginEntry>(tag, pluginName,
                    "1.0.0.2",
                    pluginFolderName, systemPluginFolder, assetPluginFolder);
            sLandeRelPlayerPluginMgr.setPluginInfoFetcher(new FolderPluginManager.PluginInfoFetcher() {
                @Override
                public String getRequestParam() {
                    return LandeRelClient.getInstance().genParamStr("3");
                }

                @Override
                public FolderPluginManager.ServerPluginConfigInfo fetchServerPluginConfigInfo(
                        FolderPluginManager<?> manager) throws FolderPluginManager.FetchError {
                    LandeRelClient.PluginCnfInfo res = LandeRelClient.getInstance().pluginCnf("3");
                    if (res == null) {
                        throw new FolderPluginManager.FetchError("request failed");
                    }

                    FolderPluginManager.ServerPluginConfigInfo pluginConfig = null;
                    if ("C002".equals(res.code)) {
                        pluginConfig = new FolderPluginManager.ServerPluginConfigInfo();
                        pluginConfig.activeVersion = "none";
                        pluginConfig.plugins = null;
                    } else if ("C000".equals(res.code) && res.data != null) {
                        pluginConfig = new FolderPluginManager.ServerPluginConfigInfo();
                        if (res.data.pluginVer != null && res.data.url != null && res.data.md5 != null) {
                            FolderPluginManager.ServerPluginInfo pinfo = new FolderPluginManager.ServerPluginInfo();
                            pinfo.url = res.data.url;
                            pinfo.md5 = res.data.md5;
                            pinfo.version = res.data.pluginVer;
                            pluginConfig.activeVersion = res.data.pluginVer;
                            pluginConfig.plugins = new ArrayList<>();
                            pluginConfig.plugins.add(pinfo);
                        } else {
                            pluginConfig.activeVersion = "none";
                            pluginConfig.plugins = null;
                        }
                    } else {
                        throw new FolderPluginManager.FetchError("request error, code: " + res.code);
                    }

                    return pluginConfig;
                }

                @Override
                public String fetchServerFileUrl(FolderPluginManager<?> manager, String fileId)
                        throws FolderPluginManager.FetchError {
                    // Always returns null and makes no request, whereas the Qiyi fetcher calls
                    // LandeRelClient.downloadFile.
                    return null;
                }
            });
        }
        return sLandeRelPlayerPluginMgr;
    }
}
