/*
 * Declares a contract for downloading a URL into a local file. A manager hands out a handler per
 * file and URL, optionally with request headers and a temporary directory. The listener passed to
 * the handler's start receives that download's lifecycle callbacks.
 */
package com.telledex.tvguotools.download;

import java.io.File;
import java.util.Map;

public interface DownloadManager {

    /**
     * Values a handler reports through getState.
     */
    enum DownloadState {
        IDLE,
        DOWNLOADING,
        DOWNLOAD_PAUSE,
        FINISH
    }

    /**
     * Every callback receives the handler it concerns, so one listener can tell several downloads
     * apart.
     */
    interface DownloadListener {
        void onPreExecute(DownloadHandler handler);

        void onExecute(DownloadHandler handler);

        /**
         * Both counts are longs, so progress on files past 2 GB does not overflow. The total
         * comes first, as every listener reads it.
         */
        void onProgressUpdated(DownloadHandler handler, long total, long downloaded);

        void onPause(DownloadHandler handler);

        void onSuccess(DownloadHandler handler);

        void onError(DownloadHandler handler, Throwable error);

        void onCancel(DownloadHandler handler);

        void onEnd(DownloadHandler handler);
    }

    interface DownloadHandler {
        boolean start(DownloadListener listener);

        boolean pause();

        boolean cancel();

        void setSpeedLimit(long speedLimit);

        File getFile();

        String getUrl();

        Map<String, String> getHeaders();

        File getTmpDir();

        DownloadState getState();

        long[] getDownloadProgress();

        void setEnablePartial(boolean enable);
    }

    DownloadHandler getHandler(File file, String url);

    /**
     * Overload that also takes request headers and a directory for temporary data.
     */
    DownloadHandler getHandler(File file, String url, Map<String, String> headers, File tmpDir);
}
