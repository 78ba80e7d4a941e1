package com.velreren.qyhotfix.utils;

import com.tencent.tinker.lib.util.TinkerLog;
import com.velreren.qyhotfix.QYHotfix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP calls of the hotfix: the patch query, the patch download and the result report. The
 * security info, when set, goes along as request headers.
 */
public class HttpDownload {
    private static final String TAG = "Tinker.HttpDownload";
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Asks the hotfix host which patches there are; the response body, or null on any failure.
     */
    public static String getPatchInfo(String url, QYHotfix qyHotfix) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, qyHotfix.getSecurityInfo());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                TinkerLog.e(TAG, "patch info failed, http %d", connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            TinkerLog.e(TAG, "patch info failed: %s", e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads url to dir/filename, trying up to retry times; 0 when the file is complete, -1 when
     * every try failed (no partial file is left).
     */
    public static int downloadPatch(String url, String dir, String filename, int retry) {
        File target = new File(dir, filename);
        File temp = new File(dir, filename + ".tmp");
        new File(dir).mkdirs();
        for (int i = 0; i < Math.max(1, retry); i++) {
            HttpURLConnection connection = null;
            try {
                connection = open(url, null);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    TinkerLog.e(TAG, "download failed, http %d", connection.getResponseCode());
                    continue;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                if (target.exists()) {
                    target.delete();
                }
                if (temp.renameTo(target)) {
                    return 0;
                }
            } catch (IOException e) {
                TinkerLog.e(TAG, "download try %d failed: %s", i + 1, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                temp.delete();
            }
        }
        return -1;
    }

    /**
     * Posts the patch result (a JSON array) to the report address, on its own thread.
     */
    public static void reportPatchResult(final String url, final String msg, final Map<String, String> securityInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = open(url, securityInfo);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(msg.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    TinkerLog.i(TAG, "patch result reported, http %d", connection.getResponseCode());
                } catch (Exception e) {
                    TinkerLog.e(TAG, "patch result report failed: %s", e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
