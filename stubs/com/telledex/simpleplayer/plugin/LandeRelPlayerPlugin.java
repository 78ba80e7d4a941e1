package com.telledex.simpleplayer.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.landerel.htmlvideoapi.HtmlVideoApiEntity;
import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.plugin.PluginEntry;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.landerel.api.HtmlVideoPlugin;
import com.telledex.simpleplayer.player.SystemPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the LandeRel player plugin, whose player and downloader are a native engine that
 * is not served. Its player is SystemPlayer; its web-video entity is the project's HtmlVideoPlugin;
 * its downloads fetch one url over HTTP into the task's path, going on from the bytes already
 * there (Range), and report to the task's handler: 0 started, 3 progress, 1 completed, 2 error.
 */
public class LandeRelPlayerPlugin extends PluginEntry {

    private static final int MSG_STARTED = 0;
    private static final int MSG_COMPLETED = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_PROCESS = 3;

    private static final int STATE_WAIT = 0;
    private static final int STATE_DOWNLOAD = 1;
    private static final int STATE_STOP = 2;
    private static final int STATE_FINISH = 3;

    private HtmlVideoApiEntity mApiEntity;
    private final Map<String, Download> mDownloads = new LinkedHashMap<String, Download>();

    @Override
    protected void onLoad() {
    }

    /**
     * params: context, looper, stopAfterCompleted, lock (SystemPlayer's constructor arguments).
     */
    @Override
    public IMediaPlayer newMediaPlayer(Object... params) {
        return new SystemPlayer((Context) params[0], (Looper) params[1], (Boolean) params[2], params[3]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object controlCommand(String command, Object... params) throws ArgumentException, UnsupportedException {
        if ("getHtmlVideoApiEntity".equals(command)) {
            if (mApiEntity == null) {
                mApiEntity = new HtmlVideoPlugin();
            }
            return mApiEntity;
        } else if ("startDownloadTask".equals(command)) {
            Map<String, String> headers = null;
            for (NamedParam p : (NamedParam[]) params[4]) {
                if ("headers".equals(p.name)) {
                    headers = (Map<String, String>) p.value;
                }
            }
            Download old = mDownloads.get((String) params[1]);
            if (old != null) {
                old.cancel(STATE_STOP);
            }
            Download d = new Download((Uri) params[0], new File((String) params[2]), (Handler) params[3], headers);
            mDownloads.put((String) params[1], d);
            d.start();
            return null;
        } else if ("getDownloadTaskList".equals(command)) {
            return mDownloads.keySet().toArray(new String[0]);
        }
        Download d = mDownloads.get((String) params[0]);
        if (d == null) {
            throw new ArgumentException("no download task " + params[0]);
        }
        if ("stopDownloadTask".equals(command)) {
            d.cancel(STATE_STOP);
            return null;
        } else if ("deleteDownloadTask".equals(command)) {
            d.cancel(STATE_STOP);
            mDownloads.remove((String) params[0]);
            return null;
        } else if ("getDownloadState".equals(command)) {
            return d.mState;
        } else if ("getDownloadSize".equals(command)) {
            return new long[]{d.mDone, d.mTotal};
        } else if ("getDownloadSpeed".equals(command)) {
            return d.mSpeed;
        } else if ("getDownloadErrCode".equals(command)) {
            return d.mErrCode;
        }
        throw new UnsupportedException(command);
    }

    private static class Download extends Thread {
        private final Uri mUri;
        private final File mFile;
        private final Handler mHandler;
        private final Map<String, String> mHeaders;
        volatile int mState = STATE_WAIT;
        volatile long mDone;
        volatile long mTotal = -1;
        volatile int mSpeed;
        volatile int mErrCode;
        private volatile boolean mCancelled;

        Download(Uri uri, File file, Handler handler, Map<String, String> headers) {
            super("PluginDownload");
            mUri = uri;
            mFile = file;
            mHandler = handler;
            mHeaders = headers;
        }

        void cancel(int state) {
            mCancelled = true;
            mState = state;
            interrupt();
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                mDone = mFile.isFile() ? mFile.length() : 0;
                conn = (HttpURLConnection) new URL(mUri.toString()).openConnection();
                if (mHeaders != null) {
                    for (Map.Entry<String, String> h : mHeaders.entrySet()) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                if (mDone > 0) {
                    conn.setRequestProperty("Range", "bytes=" + mDone + "-");
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    fail(code);
                    return;
                }
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    mDone = 0;
                }
                long length = conn.getContentLengthLong();
                mTotal = length < 0 ? -1 : mDone + length;
                mState = STATE_DOWNLOAD;
                mHandler.sendEmptyMessage(MSG_STARTED);
                mFile.getParentFile().mkdirs();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(mFile, append);
                try {
                    byte[] buf = new byte[16 * 1024];
                    long since = System.currentTimeMillis();
                    long bytes = 0;
                    int n;
                    while (!mCancelled && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        mDone += n;
                        bytes += n;
                        long now = System.currentTimeMillis();
                        if (now - since >= 1000) {
                            mSpeed = (int) (bytes * 1000 / (now - since));
                            since = now;
                            bytes = 0;
                        }
                        mHandler.sendEmptyMessage(MSG_PROCESS);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!mCancelled) {
                    mTotal = mDone;
                    mState = STATE_FINISH;
                    mHandler.sendEmptyMessage(MSG_PROCESS);
                    mHandler.sendEmptyMessage(MSG_COMPLETED);
                }
            } catch (Exception e) {
                if (!mCancelled) {
                    fail(-1);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void fail(int code) {
            mErrCode = code;
            mState = STATE_STOP;
            mHandler.sendEmptyMessage(MSG_ERROR);
        }
    }
}
