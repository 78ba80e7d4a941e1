package com.telledex.tvguotools.download;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads over HTTP into "&lt;name&gt;.tmp" in the temporary directory and renames it to the
 * target when done. With partial downloads enabled, a later start resumes the temporary file with
 * a Range request. A speed limit (bytes per second, -1 for none) slows the reading down.
 */
public class SimpleDownloadManager implements DownloadManager {
    private static final String TAG = "SimpleDownloadManager";
    private static final int TIMEOUT = 30 * 1000;
    private static final long PROGRESS_INTERVAL = 500;

    private static SimpleDownloadManager sInstance;
    private ExecutorService mExecutor;

    /** A listener with every callback empty: override the ones needed. */
    public static class SimpleDownloadListener implements DownloadListener {
        @Override
        public void onPreExecute(DownloadHandler handler) {
        }

        @Override
        public void onExecute(DownloadHandler handler) {
        }

        @Override
        public void onProgressUpdated(DownloadHandler handler, long total, long downloaded) {
        }

        @Override
        public void onPause(DownloadHandler handler) {
        }

        @Override
        public void onSuccess(DownloadHandler handler) {
        }

        @Override
        public void onError(DownloadHandler handler, Throwable error) {
        }

        @Override
        public void onCancel(DownloadHandler handler) {
        }

        @Override
        public void onEnd(DownloadHandler handler) {
        }
    }

    public static synchronized SimpleDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new SimpleDownloadManager();
        }
        return sInstance;
    }

    public synchronized void initialize() {
        if (mExecutor == null) {
            mExecutor = Executors.newCachedThreadPool();
        }
    }

    @Override
    public DownloadHandler getHandler(File file, String url) {
        return getHandler(file, url, null, null);
    }

    @Override
    public DownloadHandler getHandler(File file, String url, Map<String, String> headers, File tmpDir) {
        return new Task(file, url, headers, tmpDir != null ? tmpDir : file.getParentFile());
    }

    private class Task implements DownloadHandler, Runnable {
        private final File mFile;
        private final String mUrl;
        private final Map<String, String> mHeaders;
        private final File mTmpDir;
        private volatile DownloadState mState = DownloadState.IDLE;
        private volatile long mSpeedLimit = -1;
        private volatile boolean mPartial;
        private volatile long mDownloaded;
        private volatile long mTotal = -1;
        private DownloadListener mListener;
        private boolean mPauseRequested;
        private boolean mCancelRequested;

        Task(File file, String url, Map<String, String> headers, File tmpDir) {
            mFile = file;
            mUrl = url;
            mHeaders = headers;
            mTmpDir = tmpDir;
        }

        private File tmpFile() {
            return new File(mTmpDir, mFile.getName() + ".tmp");
        }

        @Override
        public synchronized boolean start(DownloadListener listener) {
            if (mState == DownloadState.DOWNLOADING) {
                return false;
            }
            mListener = listener != null ? listener : new SimpleDownloadListener();
            mPauseRequested = false;
            mCancelRequested = false;
            mState = DownloadState.DOWNLOADING;
            initialize();
            mExecutor.execute(this);
            return true;
        }

        @Override
        public synchronized boolean pause() {
            if (mState != DownloadState.DOWNLOADING) {
                return false;
            }
            mPauseRequested = true;
            return true;
        }

        @Override
        public boolean cancel() {
            DownloadListener listener;
            synchronized (this) {
                if (mState == DownloadState.DOWNLOADING) {
                    mCancelRequested = true;
                    return true;
                }
                if (mState != DownloadState.DOWNLOAD_PAUSE) {
                    return false;
                }
                mState = DownloadState.IDLE;
                listener = mListener;
            }
            tmpFile().delete();
            listener.onCancel(this);
            listener.onEnd(this);
            return true;
        }

        @Override
        public void run() {
            DownloadListener listener = mListener;
            listener.onPreExecute(this);
            File tmp = tmpFile();
            HttpURLConnection conn = null;
            try {
                mTmpDir.mkdirs();
                mFile.getParentFile().mkdirs();
                if (!mPartial) {
                    tmp.delete();
                }
                long offset = tmp.length();
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                if (mHeaders != null) {
                    for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + mUrl);
                }
                long length = conn.getContentLength();
                mTotal = length < 0 ? -1 : offset + length;
                mDownloaded = offset;
                listener.onExecute(this);
                if (copy(conn.getInputStream(), tmp, offset != 0, listener)) {
                    mFile.delete();
                    if (!tmp.renameTo(mFile)) {
                        throw new IOException("cannot rename " + tmp + " to " + mFile);
                    }
                    listener.onProgressUpdated(this, mTotal, mDownloaded);
                    mState = DownloadState.FINISH;
                    listener.onSuccess(this);
                }
            } catch (Exception e) {
                Log.w(TAG, "download " + mUrl + " failed", e);
                if (!mPartial) {
                    tmp.delete();
                }
                mState = DownloadState.IDLE;
                listener.onError(this, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            listener.onEnd(this);
        }

        /** Returns false when paused or cancelled on the way. */
        private boolean copy(InputStream in, File tmp, boolean append, DownloadListener listener)
                throws IOException {
            OutputStream out = new FileOutputStream(tmp, append);
            try {
                byte[] buffer = new byte[8192];
                long startTime = SystemClock.elapsedRealtime();
                long startBytes = mDownloaded;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    mDownloaded += n;
                    if (stopRequested(tmp, listener)) {
                        return false;
                    }
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        listener.onProgressUpdated(this, mTotal, mDownloaded);
                    }
                    long limit = mSpeedLimit;
                    if (limit > 0) {
                        long due = (mDownloaded - startBytes) * 1000 / limit - (now - startTime);
                        if (due > 0) {
                            SystemClock.sleep(due);
                        }
                    }
                }
                return true;
            } finally {
                out.close();
                in.close();
            }
        }

        private boolean stopRequested(File tmp, DownloadListener listener) {
            synchronized (this) {
                if (!mPauseRequested && !mCancelRequested) {
                    return false;
                }
                mState = mCancelRequested ? DownloadState.IDLE : DownloadState.DOWNLOAD_PAUSE;
            }
            if (mState == DownloadState.IDLE) {
                tmp.delete();
                listener.onCancel(this);
            } else {
                listener.onPause(this);
            }
            return true;
        }

        @Override
        public void setSpeedLimit(long speedLimit) {
            mSpeedLimit = speedLimit;
        }

        @Override
        public File getFile() {
            return mFile;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        public File getTmpDir() {
            return mTmpDir;
        }

        @Override
        public DownloadState getState() {
            return mState;
        }

        @Override
        public long[] getDownloadProgress() {
            return new long[] {mDownloaded, mTotal};
        }

        @Override
        public void setEnablePartial(boolean enable) {
            mPartial = enable;
        }

        @Override
        public String toString() {
            return mUrl + " -> " + mFile;
        }
    }
}
