/*
 * Downloads one media item through a plugin driven by string commands sent with
 * sPlugin.controlCommand, trying the tracks of a MediaInfo in order until one succeeds. config
 * must run once before any task is built, because the constructor reads sLooper and sRootDir and
 * every command goes through sPlugin. startInternal starts the current track in one of three ways:
 * through a QLS proxy, through an HLS proxy, or from its plain URL. It passes a MyHandler with the
 * start command, and messages on that handler drive the base-class callbacks. An error while the
 * plugin reports WAIT moves to the next track and starts again. Tracks and index (remote) and
 * path, size and finish flag (local) round-trip as Gson JSON, which TaskDB stores per task.
 */
package com.telledex.simpleplayer.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telledex.simpleplayer.core.exception.InvokeException;
import com.telledex.simpleplayer.core.plugin.PluginEntry;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.util.HLSProxyService;
import com.telledex.simpleplayer.util.QLSProxyService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LandeRelDownloadTask extends DownloadTask {
    /**
     * Values of Message.what that MyHandler.handleMessage dispatches on; the handler goes to the
     * plugin with every start command.
     */
    public static final int MSG_STARTED = 0;
    public static final int MSG_COMPLETED = 1;
    public static final int MSG_ERROR = 2;
    public static final int MSG_PROCESS = 3;

    /**
     * Type string TaskDB stores for these tasks and matches in newDownloadTask to rebuild this
     * class.
     */
    public static final String TYPE = "landerel";

    /**
     * Text of every DownloadError this class creates; only the integer code tells the errors
     * apart.
     */
    public static final String ERROR_TEXT = "tvguoerror";

    private static final String TAG = "LandeRelDownloadTask";

    /**
     * Shared by all tasks and set only by the first config call.
     */
    private static PluginEntry sPlugin;
    /**
     * Makes later config calls no-ops, even when they pass a different plugin, looper or path.
     */
    private static boolean sConfiged = false;

    private MyHandler mHandler;

    private DownloadInfo mDLInfo;

    private MediaInfo mInfo;
    private String mQlsUrl;
    private String mHlsUrl;

    private static File sRootDir;
    private static Looper sLooper;

    /**
     * Set on each start so only the first progress message after it reports the size through
     * onSizeComfirm.
     */
    private boolean mNeedNotifySize = false;

    /**
     * Synchronized so two threads cannot both see sConfiged false and configure twice; it also
     * initializes both proxy services before any task starts.
     */
    public static synchronized void config(PluginEntry plugin, Looper looper, String path) {
        PLog.d(TAG, "config, root: " + path);
        if (sConfiged) {
            PLog.d(TAG, "already configed");
            return;
        }
        sPlugin = plugin;
        sLooper = looper;
        sRootDir = new File(path);
        QLSProxyService.getInstance().initialize();
        HLSProxyService.getInstance().initialize();

        sConfiged = true;
    }

    /**
     * Removes plugin tasks and root-directory entries whose name is not the id of a
     * LandeRelDownloadTask in needs. A null or empty list keeps nothing, so everything is deleted.
     */
    static void deleteAbsentTasks(List<DownloadTask> needs) {
        // Only InvokeException is caught, so a failing plugin command ends the cleanup there and
        // the root-directory pass is skipped.
        try {
            // delete all unused tasks
            HashSet<String> taskIdSet = new HashSet<String>();
            if (needs != null) {
                for (DownloadTask task : needs) {
                    if (task instanceof LandeRelDownloadTask) {
                        taskIdSet.add(task.getId());
                    }
                }
            }
            PLog.e(TAG, "delete absent task");
            Gson gson = new Gson();
            String[] tasks = (String[]) sPlugin.controlCommand("getDownloadTaskList");
            if (tasks != null) {
                for (String id : tasks) {
                    PLog.e(TAG, "check task, " + id);
                    if (taskIdSet == null || !taskIdSet.contains(id)) {
                        PLog.e(TAG, "delete absent task, " + id);
                        sPlugin.controlCommand("deleteDownloadTask", id);
                    }
                }
            }
            // delete all unused files
            File[] files = sRootDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    PLog.e(TAG, "check file, " + file.getAbsolutePath());
                    // Every root-directory entry whose name is not a kept id is removed
                    // recursively, files and directories alike.
                    if (taskIdSet == null || !taskIdSet.contains(file.getName())) {
                        PLog.e(TAG, "delete absent file, " + file.getName());
                        deletePath(file);
                    }
                }
            }
            PLog.e(TAG, "delete absent task done");
        } catch (InvokeException e) {
            PLog.e(TAG, "delete absent tasks failed, " + e.getMessage());
        }
    }

    /**
     * One candidate source for the media: startInternal prefers qls, then hls with url, then plain
     * url, and res is published as the "res" extra whenever the track becomes current.
     */
    public static class TrackInfo {
        public String url;
        public String qls;
        public Map<String, String> headers;
        public int res;
        public boolean hls = false;
    }

    /**
     * Tracks are tried in list order and index selects the current one; the whole object is what
     * getRemote serializes.
     */
    static class MediaInfo {
        public List<TrackInfo> tracks;
        public int index;

        private MediaInfo() {
        }
    }

    /**
     * Local state: path is the download target, size is the last positive total seen in progress,
     * and finish is set only by MSG_COMPLETED and cleared by delete.
     */
    private static class DownloadInfo {
        public String path;
        public long size;
        public boolean finish = false;
    }

    /**
     * Relies on config having set sLooper and sRootDir first, since the handler and the download
     * path are built from them here.
     */
    public LandeRelDownloadTask(String id, long time) {
        super(id, TYPE, time);
        mGson = new Gson();
        mHandler = new MyHandler(sLooper);

        // create element to avoid NPE
        mInfo = new MediaInfo();
        mInfo.tracks = new ArrayList<TrackInfo>();
        mInfo.tracks.add(new TrackInfo());
        mInfo.index = 0;

        // create element to avoid NPE
        mDLInfo = new DownloadInfo();
        // URL-encoding keeps the id a single path element under the root, e.g. "a/b" becomes
        // "a%2Fb"; if encoding throws, the raw id is used.
        String encodeId = id;
        try {
            encodeId = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        mDLInfo.path = new File(sRootDir, encodeId).getAbsolutePath();
    }

    /**
     * Returns true once a start path was taken, including the QLS branch when the proxy failed and
     * an error was already raised; returns false for a finished task or when a plugin command
     * throws.
     */
    @Override
    boolean startInternal() {
        if (mDLInfo.finish) {
            // finish task could not be started more times
            return false;
        }
        boolean supported = false;
        try {
            // Enters waiting and arms the one-time size report, then releases proxies left by an
            // earlier start so mQlsUrl and mHlsUrl refer only to this attempt.
            onWait();
            mNeedNotifySize = true;
            stopProxy();
            // Built only for the log lines below; the plugin receives the header map itself.
            StringBuilder headersSb = new StringBuilder();
            if (mInfo.tracks.get(mInfo.index).headers != null) {
                for (Map.Entry<String, String> entry : mInfo.tracks.get(mInfo.index).headers.entrySet()) {
                    headersSb.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
                }
            }
            // QLS wins over the other fields; the plugin downloads from the local proxy URL, and a
            // null proxy URL becomes error 828002 without any plugin command.
            if (mInfo.tracks.get(mInfo.index).qls != null) {
                mQlsUrl = QLSProxyService.getInstance().proxyQLS(mInfo.tracks.get(mInfo.index).qls);
                if (mQlsUrl != null) {
                    PLog.e(TAG, "start qls" + mQlsUrl + ", " + getId() + ", " + mDLInfo.path + ", " + headersSb.toString());
                    sPlugin.controlCommand("startDownloadTask",
                            Uri.parse(mQlsUrl),
                            getId(),
                            mDLInfo.path,
                            mHandler,
                            new NamedParam[]{new NamedParam("headers", mInfo.tracks.get(mInfo.index).headers)}
                            );
                } else {
                    onError(new DownloadError(ERROR_TEXT, 828002));
                }
                PLog.d(TAG, "start done");
                supported = true;
            } else if (mInfo.tracks.get(mInfo.index).hls) {
                mHlsUrl= HLSProxyService.getInstance().proxyHLS(mInfo.tracks.get(mInfo.index).url, mInfo.tracks.get(mInfo.index).headers);
                if (mHlsUrl != null && !"not_m3u8".equals(mHlsUrl)) {
                    // The plugin gets only User-Agent and Referer here, while the proxy received
                    // the full map; this branch requires the track's headers map to be non-null.
                    Map<String,String> headers = new HashMap<String,String>();
                    String ua = mInfo.tracks.get(mInfo.index).headers.get("User-Agent");
                    if (!TextUtils.isEmpty(ua)) {
                        headers.put("User-Agent", ua);
                    }
                    String referer = mInfo.tracks.get(mInfo.index).headers.get("Referer");
                    if (!TextUtils.isEmpty(referer)) {
                        headers.put("Referer", referer);
                    }
                    PLog.e(TAG, "start hls" + mHlsUrl + ", " + getId() + ", " + mDLInfo.path + ", " + headersSb.toString());
                    sPlugin.controlCommand("startDownloadTask",
                            Uri.parse(mHlsUrl),
                            getId(),
                            mDLInfo.path,
                            mHandler,
                            new NamedParam[]{new NamedParam("headers", headers)}
                            );
                    PLog.d(TAG, "start done");
                    supported = true;
                } else {
                    PLog.d(TAG, "start " + mInfo.tracks.get(mInfo.index).url + ", " + getId() + ", " + mDLInfo.path + ", " + headersSb.toString());
                    sPlugin.controlCommand("startDownloadTask",
                            Uri.parse(mInfo.tracks.get(mInfo.index).url),
                            getId(),
                            mDLInfo.path,
                            mHandler,
                            new NamedParam[]{new NamedParam("headers", mInfo.tracks.get(mInfo.index).headers)}
                            );
                    PLog.d(TAG, "start done");
                    supported = true;
                }
            } else {
                PLog.d(TAG, "start " + mInfo.tracks.get(mInfo.index).url + ", " + getId() + ", " + mDLInfo.path + ", " + headersSb.toString());
                sPlugin.controlCommand("startDownloadTask",
                        Uri.parse(mInfo.tracks.get(mInfo.index).url),
                        getId(),
                        mDLInfo.path,
                        mHandler,
                        new NamedParam[]{new NamedParam("headers", mInfo.tracks.get(mInfo.index).headers)}
                        );
                PLog.d(TAG, "start done");
                supported = true;
            }
        } catch (InvokeException e) {
            e.printStackTrace();
            PLog.e(TAG, "start failed, " + e.getMessage());
            // generate immediate error
            externalError(new DownloadError(ERROR_TEXT, 828001));
        }
        return supported;
    }

    @Override
    boolean stop() {
        if (mDLInfo.finish) {
            // never stop finished task
            return false;
        }
        boolean supported = false;
        try {
            sPlugin.controlCommand("stopDownloadTask", getId());
            stopProxy();
            onStop();
            PLog.d(TAG, "stop done");
            supported = true;
        } catch (InvokeException e) {
            PLog.e(TAG, "stop failed, " + e.getMessage());
        }
        return supported;
    }

    @Override
    boolean delete() {
        boolean supported = false;
        try {
            sPlugin.controlCommand("deleteDownloadTask", getId());
            stopProxy();
            mDLInfo.finish = false;
            deletePath(new File(mDLInfo.path));
            onDelete();
            PLog.d(TAG, "delete done");
            supported = true;
        } catch (InvokeException e) {
            PLog.e(TAG, "delete failed, " + e.getMessage());
        }
        return supported;
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory.
     */
    private static void deletePath(File path) {
        if (path.exists()) {
            if (path.isDirectory()) {
                for (File file : path.listFiles()) {
                    deletePath(file);
                }
            }
            path.delete();
        }
    }

    @Override
    public DownloadState getState() {
        if (mDLInfo.finish) {
            return DownloadState.FINISH;
        }
        DownloadState ret = DownloadState.NONE;
        try {
            Integer state = (Integer) sPlugin.controlCommand("getDownloadState", getId());
            switch (state) {
                case 0:
                    ret = DownloadState.WAIT;
                    break;
                case 1:
                    ret = DownloadState.DOWNLOAD;
                    break;
                case 2:
                    ret = DownloadState.STOP;
                    break;
                case 3:
                    ret = DownloadState.FINISH;
                    break;
            }
        } catch (InvokeException e) {
            PLog.e(TAG, "get state failed, " + e.getMessage());
        }
        return ret;
    }

    @Override
    public long[] getProgress() {
        if (mDLInfo.finish) {
            return new long[] {mDLInfo.size, mDLInfo.size};
        }
        long[] progress = {-1, -1};
        try {
            long[] tmp = (long[]) sPlugin.controlCommand("getDownloadSize", getId());
            if (tmp != null) {
                progress = tmp;
            }
        } catch (InvokeException e) {
            PLog.e(TAG, "get progress failed, " + e.getMessage());
        }
        return progress;
    }

    @Override
    public long getSpeed() {
        long ret = 0;
        try {
            ret = (Integer) sPlugin.controlCommand("getDownloadSpeed", getId());
        } catch (InvokeException e) {
            PLog.e(TAG, "get speed failed, " + e.getMessage());
        }
        return ret;
    }

    @Override
    public DownloadError getErrorInternal() {
        DownloadError ret = null;
        try {
            Integer code = (Integer) sPlugin.controlCommand("getDownloadErrCode", getId());
            if (code != null && code != 0) {
                ret = new DownloadError(ERROR_TEXT, code);
            }
        } catch (InvokeException e) {
            PLog.e(TAG, "get error failed, " + e.getMessage());
        }
        return ret;
    }

    @Override
    public String getPath() {
        return mDLInfo.path;
    }

    @Override
    void setRemote(String remote) {
        try {
            mInfo = mGson.fromJson(remote, MediaInfo.class);
        } catch (JsonSyntaxException e) {
            PLog.e(TAG, "set remote failed, " + e.getMessage());
        }
    }

    @Override
    String getRemote() {
        return mGson.toJson(mInfo);
    }

    @Override
    void setLocal(String local) {
        try {
            mDLInfo = mGson.fromJson(local, DownloadInfo.class);
        } catch (JsonSyntaxException e) {
            PLog.e(TAG, "set local failed, " + e.getMessage());
        }
    }

    @Override
    String getLocal() {
        return mGson.toJson(mDLInfo);
    }

    @Override
    void syncState() {
        if (!mDLInfo.finish && getState() == DownloadState.WAIT) {
            // downloading tasks turn to be waited, delete all temp files
            deletePath(new File(mDLInfo.path));
        }
    }

    public void setMediaInfo(MediaInfo info) {
        mInfo = info;
    }

    public void setTracks(List<TrackInfo> tracks) {
        // An empty list is ignored; otherwise the task restarts from the first track and publishes
        // its res.
        if (tracks.size() > 0) {
            mInfo.tracks = tracks;
            mInfo.index = 0;
            setExtra("res", "" + mInfo.tracks.get(mInfo.index).res);
        }
    }

    public String getUrl() {
        return mInfo.tracks.get(mInfo.index).url;
    }

    public String getQls() {
        return mInfo.tracks.get(mInfo.index).qls;
    }

    public Map<String, String> getHeaders() {
        return mInfo.tracks.get(mInfo.index).headers;
    }

    public boolean getHls() {
        return mInfo.tracks.get(mInfo.index).hls;
    }

    public MediaInfo getMediaInfo() {
        return mInfo;
    }

    public String toDownloadInfoString() {
        // Each field is fetched live, so one call sends several plugin commands.
        long[] progress = getProgress();
        return "[" +
                "c:" + progress[0] +
                ",t: " + progress[1] +
                ",s: " + getSpeed() +
                ",e:" + getLastError() +
                ",st:" + getState() +
                ",p:" + getPath() +
                "]";
    }

    @Override
    public String toString() {
        return "TDTask: " + mGson.toJson(mInfo) + ", " + toDownloadInfoString();
    }

    /**
     * Nulls each URL after stopping it, so repeated calls stop each proxy only once.
     */
    private void stopProxy() {
        if (mQlsUrl != null) {
            QLSProxyService.getInstance().stopProxyQLS(mQlsUrl);
            mQlsUrl = null;
        }
        if (mHlsUrl != null) {
            HLSProxyService.getInstance().stopProxyHLS(mHlsUrl);
            mHlsUrl = null;
        }
    }

    /**
     * Bound to sLooper, so every callback below runs on that looper's thread.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STARTED:
                    onDownload();
                    break;
                case MSG_PROCESS:
                    // Only a positive total is recorded, so a finished task can still report its
                    // size after the plugin drops it.
                    long[] progress = getProgress();
                    if (progress[1] > 0 && mDLInfo.size != progress[1]) {
                        mDLInfo.size = progress[1];
                    }
                    if (mNeedNotifySize) {
                        mNeedNotifySize = false;
                        // Remaining bytes, e.g. 300 of 1000 done gives 700.
                        long tsize = progress[1] - progress[0];
                        onSizeComfirm(tsize, progress[1]);
                    }
                    onProgress(progress[0], progress[1]);
                    break;
                case MSG_COMPLETED:
                    stopProxy();
                    mDLInfo.finish = true;
                    onFinish();
                    break;
                case MSG_ERROR:
                    stopProxy();
                    // Falls back only while the plugin reports WAIT and another track remains,
                    // e.g. with three tracks a failure at index 0 retries at 1, and a failure at
                    // index 2 is reported through onError.
                    if (getState() == DownloadState.WAIT &&
                            mInfo.index < mInfo.tracks.size() - 1) {
                        deletePath(new File(mDLInfo.path));
                        mInfo.index++;
                        setExtra("res", "" + mInfo.tracks.get(mInfo.index).res);
                        onDataChanged();
                        start();
                    } else {
                        onError(getLastError());
                    }
                    break;
            }
        }
    }
}
