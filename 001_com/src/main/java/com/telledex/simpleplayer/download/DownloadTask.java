/*
 * Abstract base for one download: it holds the id, type, title, a string map of extras and the
 * time spent downloading. Subclasses do the transfer and report through the protected on* methods,
 * which forward to the one callback set by the owning list. onDownload opens a timing period. Each
 * terminal event (finish, error, stop, delete) closes that period, adds its length to the download
 * time and raises onDataChanged so the owner can save the task. An error injected through
 * externalError overrides the subclass error until the next start.
 */
package com.telledex.simpleplayer.download;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public abstract class DownloadTask {
    /**
     * The codes are offsets from this base, so START_ERROR is 828001, QLS_ERROR is 828002 and
     * NO_SPACE_ERROR is 828003.
     */
    protected static final int MY_ERROR_BASE = 828000;

    public static final int START_ERROR = MY_ERROR_BASE + 1;
    public static final int QLS_ERROR = MY_ERROR_BASE + 2;
    public static final int NO_SPACE_ERROR = MY_ERROR_BASE + 3;

    protected Gson mGson = new Gson();

    /**
     * An error injected from outside the subclass, for example by the owner's free-space check. It
     * wins over getErrorInternal in getLastError and is cleared by start.
     */
    private DownloadError mExternalError;

    private String mId;
    private String mType;
    private String mTitle;
    private long mTime;
    private long mDownloadTime;
    /**
     * These extras are persisted as a JSON object through getExtras and setExtras.
     */
    private Map<String, String> mExtras;

    private DownloadCallback mCallback;

    /**
     * Uptime in milliseconds at which the current download period began, or -1 while no period is
     * open. It is read and written only under mTmpDownloadLock.
     */
    private long mTmpDownloadTime;
    private Object mTmpDownloadLock;

    public DownloadTask(String id, String type, long time) {
        mId = id;
        mType = type;
        mTime = time;
        mExtras = new HashMap<>();

        mTmpDownloadTime = -1;
        mTmpDownloadLock = new Object();
        // The accumulated time starts at 1 rather than 0, and recordDownloadTime adds to it.
        mDownloadTime = 1;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getTime() {
        return mTime;
    }

    public long getDownloadTime() {
        return mDownloadTime;
    }

    public abstract String getPath();

    public abstract long[] getProgress();
    public abstract DownloadState getState();
    public abstract long getSpeed();

    /**
     * Returns the injected error while one is set; otherwise it asks the subclass.
     */
    public DownloadError getLastError() {
        if (mExternalError != null)
            return mExternalError;
        else
            return getErrorInternal();
    }
    abstract void syncState();
    abstract DownloadError getErrorInternal();
    abstract String getLocal();
    abstract String getRemote();
    abstract void setLocal(String local);
    abstract void setRemote(String remote);
    abstract boolean startInternal();
    abstract boolean stop();
    abstract boolean delete();

    public void setTitle(String title) {
        mTitle = title;
    }
    public void setExtra(String key, String value) {
        mExtras.put(key, value);
    }
    public String getExtra(String key) {
        return mExtras.get(key);
    }
    void setDownloadTime(long time) {
        mDownloadTime = time;
    }
    /**
     * Replaces the whole map with the parsed JSON. If parsing throws or yields null, the previous
     * extras are kept unchanged.
     */
    void setExtras(String string) {
        Map<String, String> extras = null;
        try {
            extras = (Map<String, String>) mGson.fromJson(string,
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (extras != null)
            mExtras = extras;
    }
    String getExtras() {
        return mGson.toJson(mExtras);
    }
    /**
     * Clears any injected error before delegating, so a restarted task no longer reports the old
     * error.
     */
    boolean start() {
        mExternalError = null;
        return startInternal();
    }
    /**
     * Stores the error first, then stops the task, then reports it. A listener that calls
     * getLastError during onError therefore sees this error.
     */
    void externalError(DownloadError error) {
        mExternalError = error;
        //模拟出错，暂停下载
        this.stop();
        onError(error);
    }
    void setCallback(DownloadCallback callback) {
        mCallback = callback;
    }

    /**
     * Closes an open download period. For example, a stamp of 10000 and a current uptime of 15000
     * add 5000 ms, reset the stamp to -1 and notify onDataChanged so the new total can be saved.
     * With no open period (stamp -1), or with zero elapsed time, nothing is added.
     */
    private void recordDownloadTime() {
        synchronized (mTmpDownloadLock) {
            if (mTmpDownloadTime > 0) {
                long time = SystemClock.uptimeMillis() - mTmpDownloadTime;
                mTmpDownloadTime = -1;
                if (time > 0) {
                    mDownloadTime += time;
                    this.onDataChanged();
                }
            }
        }
    }
    protected void onWait() {
        if (mCallback != null)
            mCallback.onWait(this);
    }
    /**
     * Stamps the start only when no period is open, so repeated onDownload calls do not restart
     * the timer.
     */
    protected void onDownload() {
        synchronized (mTmpDownloadLock) {
            if (mTmpDownloadTime < 0)
                mTmpDownloadTime = SystemClock.uptimeMillis();
        }
        if (mCallback != null)
            mCallback.onDownload(this);
    }
    /**
     * Terminal events close the timing period before notifying, so the callback already sees the
     * updated download time.
     */
    protected void onFinish() {
        this.recordDownloadTime();
        if (mCallback != null)
            mCallback.onFinish(this);
    }
    protected void onError(DownloadError error) {
        this.recordDownloadTime();
        if (mCallback != null)
            mCallback.onError(this, error);
    }
    protected void onStop() {
        this.recordDownloadTime();
        if (mCallback != null)
            mCallback.onStop(this);
    }
    protected void onDelete() {
        this.recordDownloadTime();
        if (mCallback != null)
            mCallback.onDelete(this);
    }
    protected void onProgress(long nowDown, long totalDown) {
        if (mCallback != null)
            mCallback.onProgress(this, nowDown, totalDown);
    }
    protected void onDataChanged() {
        if (mCallback != null)
            mCallback.onDataChanged(this);
    }
    protected void onSizeComfirm(long needSize, long totalSize) {
        if (mCallback != null)
            mCallback.onSizeComfirm(this, needSize, totalSize);
    }
}
