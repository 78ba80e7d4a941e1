package com.telledex.tvguotools.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.tvguotools.download.DownloadManager;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.tvguotools.util.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps one plugin up to date and loads it. A plugin folder (see {@link FolderPluginLoader}) can
 * come from the system path, from the app's assets (copied to the files dir first) or from the
 * server; the one with the highest version for this host API is loaded, the earlier in that order
 * on a tie. startDownload() asks the server, through the caller's {@link PluginInfoFetcher}, which
 * version is active, downloads its zip (the folder's files at the zip's root), checks its MD5,
 * unpacks it and reports through the {@link UpdateListener}.
 */
public class FolderPluginManager<T> {

    public static class FetchError extends Exception {
        public FetchError(String message) {
            super(message);
        }
    }

    public static class ServerPluginInfo {
        public String url;
        public String md5;
        public String version;
    }

    public static class ServerPluginConfigInfo {
        /** The version the server wants in use, "none" for no downloaded plugin. */
        public String activeVersion;
        public List<ServerPluginInfo> plugins;
    }

    public interface PluginInfoFetcher {
        /** The parameters of the server request: unless forced, the server is asked again only when they change. */
        String getRequestParam();

        ServerPluginConfigInfo fetchServerPluginConfigInfo(FolderPluginManager<?> manager) throws FetchError;

        /** A fresh address for the file with this id (its MD5), or null; asked when a download fails. */
        String fetchServerFileUrl(FolderPluginManager<?> manager, String fileId) throws FetchError;
    }

    public interface UpdateListener {
        /** The plugin that loadPlugin() picks is now this version. */
        void onPluginUpdated(FolderPluginManager<?> manager, String version);

        void onPluginDownloaded(FolderPluginManager<?> manager, String version);

        /** The loaded plugin is no longer the one to use. */
        void onNeedReloadPlugin(FolderPluginManager<?> manager);

        void onEventMessage(FolderPluginManager<?> manager, String msg);
    }

    private static final String NO_VERSION = "none";

    private final String mTag;
    private final String mPluginName;
    private final String mApiVersion;
    private final String mDirName;
    private final String mSystemPluginPath;
    private final String mAssetPluginPath;
    private final FolderPluginLoader<T> mLoader = new FolderPluginLoader<T>();

    private PluginInfoFetcher mFetcher;
    private UpdateListener mListener;
    private Context mContext;
    private DownloadManager mDownloadManager;
    private Handler mHandler;
    private File mBaseDir;
    private FolderPlugin<T> mPlugin;
    private File mLoadedDir;
    private String mCheckedParam;
    private volatile long mSpeedLimit = -1;
    private volatile DownloadManager.DownloadHandler mDownloading;
    private ServerPluginInfo mDownloadingInfo;

    /**
     * @param dirName the plugin's folder under the app's files dir
     * @param systemPluginPath the plugin folder on the system, from the root
     * @param assetPluginPath the plugin folder in the app's assets
     */
    public FolderPluginManager(String tag, String pluginName, String apiVersion, String dirName,
            String systemPluginPath, String assetPluginPath) {
        mTag = tag;
        mPluginName = pluginName;
        mApiVersion = apiVersion;
        mDirName = dirName;
        mSystemPluginPath = systemPluginPath;
        mAssetPluginPath = assetPluginPath;
    }

    public String getTag() {
        return mTag;
    }

    public void setPluginInfoFetcher(PluginInfoFetcher fetcher) {
        mFetcher = fetcher;
    }

    public void setUpdateListener(UpdateListener listener) {
        mListener = listener;
    }

    /** Updates run on looper. */
    public synchronized void initialize(Context context, DownloadManager downloadManager, Looper looper) {
        mContext = context;
        mDownloadManager = downloadManager;
        mHandler = new Handler(looper);
        mBaseDir = new File(context.getFilesDir(), mDirName);
        downloadDir().mkdirs();
    }

    /**
     * @param builtinOnly leave the downloaded plugin out
     * @param reload load again even if a plugin is loaded already
     */
    public synchronized FolderPlugin<T> loadPlugin(boolean builtinOnly, boolean reload) throws Exception {
        if (mPlugin != null && !reload) {
            return mPlugin;
        }
        File dir = pickPluginDir(builtinOnly);
        if (dir == null) {
            throw new FileNotFoundException("no " + mPluginName + " plugin for API " + mApiVersion);
        }
        File workDir = new File(mBaseDir, "work");
        workDir.mkdirs();
        mPlugin = mLoader.loadPlugin(mContext, mApiVersion, dir.getAbsolutePath(),
                workDir.getAbsolutePath(), true);
        mLoadedDir = dir;
        Log.d(mTag, "loaded " + mPluginName + " " + mPlugin.getVersion() + " from " + dir);
        return mPlugin;
    }

    public void setSpeedLimit(long bytesPerSecond) {
        mSpeedLimit = bytesPerSecond;
        DownloadManager.DownloadHandler downloading = mDownloading;
        if (downloading != null) {
            downloading.setSpeedLimit(bytesPerSecond);
        }
    }

    /** Asks the server for the active version and downloads it; force asks even if nothing changed. */
    public void startDownload(final boolean force) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkUpdate(force);
            }
        });
    }

    /** Pauses the download; the next startDownload() resumes it. */
    public void stopDownload() {
        DownloadManager.DownloadHandler downloading = mDownloading;
        if (downloading != null) {
            downloading.pause();
        }
    }

    private File downloadDir() {
        return new File(mBaseDir, "download");
    }

    private File activeFile() {
        return new File(mBaseDir, "active");
    }

    private String getActiveVersion() {
        try {
            InputStream in = new FileInputStream(activeFile());
            try {
                byte[] buffer = new byte[256];
                int n = in.read(buffer);
                return n > 0 ? new String(buffer, 0, n, StandardCharsets.UTF_8).trim() : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private void setActiveVersion(String version) throws IOException {
        if (version == null) {
            activeFile().delete();
            return;
        }
        OutputStream out = new FileOutputStream(activeFile());
        try {
            out.write(version.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** The folder's plugin version, or null if it holds no plugin for this host API. */
    private String usableVersion(File dir) {
        try {
            Properties descriptor = FolderPluginLoader.readDescriptor(dir);
            if (mApiVersion.equals(descriptor.getProperty(FolderPluginLoader.KEY_API))) {
                return descriptor.getProperty(FolderPluginLoader.KEY_VERSION, "0");
            }
            Log.w(mTag, dir + " is built for another API");
        } catch (IOException e) {
            // no plugin there
        }
        return null;
    }

    private synchronized File pickPluginDir(boolean builtinOnly) {
        File[] candidates = new File[3];
        if (!TextUtils.isEmpty(mSystemPluginPath)) {
            candidates[0] = new File("/", mSystemPluginPath);
        }
        candidates[1] = copyAssetPlugin();
        String active = builtinOnly ? null : getActiveVersion();
        if (active != null) {
            candidates[2] = new File(downloadDir(), active);
        }
        File best = null;
        String bestVersion = null;
        for (File dir : candidates) {
            String version = dir == null ? null : usableVersion(dir);
            if (version != null && (best == null || compareVersion(version, bestVersion) > 0)) {
                best = dir;
                bestVersion = version;
            }
        }
        return best;
    }

    /** Copies the assets' plugin folder to the files dir when its version changed; null if none. */
    private File copyAssetPlugin() {
        if (TextUtils.isEmpty(mAssetPluginPath)) {
            return null;
        }
        AssetManager assets = mContext.getAssets();
        Properties descriptor = new Properties();
        try {
            InputStream in = assets.open(mAssetPluginPath + "/" + FolderPluginLoader.DESCRIPTOR);
            try {
                descriptor.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        File copy = new File(mBaseDir, "assets");
        String version = descriptor.getProperty(FolderPluginLoader.KEY_VERSION);
        String copied = null;
        try {
            copied = FolderPluginLoader.readDescriptor(copy).getProperty(FolderPluginLoader.KEY_VERSION);
        } catch (IOException e) {
            // not copied yet
        }
        if (copied == null || !copied.equals(version)) {
            File tmp = new File(mBaseDir, "assets.tmp");
            try {
                deleteRecursively(tmp);
                copyAssets(assets, mAssetPluginPath, tmp);
                deleteRecursively(copy);
                if (!tmp.renameTo(copy)) {
                    throw new IOException("cannot rename " + tmp);
                }
            } catch (IOException e) {
                Log.e(mTag, "cannot copy the plugin in assets", e);
                return null;
            }
        }
        return copy;
    }

    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] names = assets.list(path);
        if (names != null && names.length > 0) {
            dest.mkdirs();
            for (String name : names) {
                copyAssets(assets, path + "/" + name, new File(dest, name));
            }
            return;
        }
        InputStream in = assets.open(path);
        try {
            copy(in, dest);
        } finally {
            in.close();
        }
    }

    private void checkUpdate(boolean force) {
        DownloadManager.DownloadHandler downloading = mDownloading;
        if (downloading != null) {
            if (downloading.getState() == DownloadManager.DownloadState.DOWNLOADING) {
                return;
            }
            if (downloading.getState() == DownloadManager.DownloadState.DOWNLOAD_PAUSE && !force) {
                download(mDownloadingInfo, downloading.getUrl(), true);
                return;
            }
        }
        String param = mFetcher.getRequestParam();
        if (!force && mCheckedParam != null && mCheckedParam.equals(param)) {
            return;
        }
        ServerPluginConfigInfo config;
        try {
            config = mFetcher.fetchServerPluginConfigInfo(this);
        } catch (FetchError e) {
            event("check failed: " + e.getMessage());
            return;
        }
        mCheckedParam = param;
        String active = config.activeVersion;
        try {
            if (active == null || NO_VERSION.equals(active)) {
                event("no plugin to download");
                setActiveVersion(null);
                reloadIfChanged();
                return;
            }
        } catch (IOException e) {
            event("cannot drop the active plugin: " + e);
            return;
        }
        if (active.equals(getActiveVersion()) && new File(downloadDir(), active).isDirectory()) {
            event("plugin " + active + " is downloaded already");
            return;
        }
        if (config.plugins != null) {
            for (ServerPluginInfo info : config.plugins) {
                if (active.equals(info.version)) {
                    download(info, info.url, true);
                    return;
                }
            }
        }
        event("no download for version " + active);
    }

    private void download(final ServerPluginInfo info, final String url, final boolean mayAskUrl) {
        event("downloading " + info.version);
        mDownloadingInfo = info;
        mDownloading = mDownloadManager.getHandler(new File(downloadDir(), info.version + ".zip"),
                url, null, downloadDir());
        mDownloading.setEnablePartial(true);
        mDownloading.setSpeedLimit(mSpeedLimit);
        mDownloading.start(new SimpleDownloadManager.SimpleDownloadListener() {
            @Override
            public void onSuccess(final DownloadManager.DownloadHandler handler) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDownloading = null;
                        install(info, handler.getFile());
                    }
                });
            }

            @Override
            public void onError(DownloadManager.DownloadHandler handler, final Throwable error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDownloading = null;
                        retry(info, url, mayAskUrl, error);
                    }
                });
            }

            @Override
            public void onPause(DownloadManager.DownloadHandler handler) {
                event("download of " + info.version + " paused");
            }
        });
    }

    private void retry(ServerPluginInfo info, String url, boolean mayAskUrl, Throwable error) {
        if (mayAskUrl) {
            String fresh = null;
            try {
                fresh = mFetcher.fetchServerFileUrl(this, info.md5);
            } catch (FetchError e) {
                Log.w(mTag, "cannot get a new address", e);
            }
            if (fresh != null && !fresh.equals(url)) {
                download(info, fresh, false);
                return;
            }
        }
        event("download of " + info.version + " failed: " + error);
    }

    private void install(ServerPluginInfo info, File zip) {
        File unzipped = new File(downloadDir(), info.version + ".unzip");
        try {
            String md5 = MD5Utils.getFileMD5String(zip);
            if (!md5.equalsIgnoreCase(info.md5)) {
                zip.delete();
                event("MD5 of " + info.version + " is " + md5 + ", not " + info.md5);
                return;
            }
            deleteRecursively(unzipped);
            unzip(zip, unzipped);
            zip.delete();
            if (usableVersion(unzipped) == null) {
                throw new IOException("no plugin for API " + mApiVersion + " in " + info.version);
            }
            File dir = new File(downloadDir(), info.version);
            deleteRecursively(dir);
            if (!unzipped.renameTo(dir)) {
                throw new IOException("cannot rename " + unzipped);
            }
            setActiveVersion(info.version);
        } catch (IOException e) {
            deleteRecursively(unzipped);
            event("cannot install " + info.version + ": " + e);
            return;
        }
        if (mListener != null) {
            mListener.onPluginDownloaded(this, info.version);
        }
        File[] old = downloadDir().listFiles();
        if (old != null) {
            for (File f : old) {
                if (!f.getName().equals(info.version) && !f.equals(mLoadedDir)) {
                    deleteRecursively(f);
                }
            }
        }
        reloadIfChanged();
    }

    private void reloadIfChanged() {
        File dir = pickPluginDir(false);
        File loaded;
        synchronized (this) {
            loaded = mLoadedDir;
        }
        if (dir != null && !dir.equals(loaded) && mListener != null) {
            mListener.onPluginUpdated(this, usableVersion(dir));
            mListener.onNeedReloadPlugin(this);
        }
    }

    private void event(String msg) {
        Log.d(mTag, msg);
        if (mListener != null) {
            mListener.onEventMessage(this, msg);
        }
    }

    static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parseLong(x[i]) : 0;
            long q = i < y.length ? parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File f = new File(dir, entry.getName());
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    copy(in, f);
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }
}
