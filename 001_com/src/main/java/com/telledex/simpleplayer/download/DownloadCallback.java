/*
 * Declares the events a download task reports: state changes, byte progress, a size check and
 * changes to its persisted data. DownloadTaskList implements it internally and forwards each event
 * to its registered listeners.
 */
package com.telledex.simpleplayer.download;

public interface DownloadCallback {
    public void onWait(DownloadTask task);
    public void onDownload(DownloadTask task);
    public void onFinish(DownloadTask task);
    public void onError(DownloadTask task, DownloadError error);
    public void onStop(DownloadTask task);
    public void onDelete(DownloadTask task);
    public void onProgress(DownloadTask task, long nowDown, long totalDown);
    public void onDataChanged(DownloadTask task);
    public void onSizeComfirm(DownloadTask task, long needSize, long totalSize);
}
