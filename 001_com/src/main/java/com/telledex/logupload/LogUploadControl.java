package com.telledex.logupload;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Posts a LogUploadInfo as JSON to the log service, each upload on its own thread. postGzipLog
 * sends the body gzipped, postImportLog sends it plain. The service answers {"code": ...}, and
 * "A00000" is success.
 */
public class LogUploadControl {
    private static final String TAG = "LogUpload";
    private static final String CODE_OK = "A00000";
    private static final String LOG_UPLOAD_PATH = "/log/upload";

    public interface LogUploadCallback {
        void onSuccess();

        void onError(String code);
    }

    public static void postGzipLog(LogUploadInfo info) {
        postGzipLog(info, null);
    }

    public static void postGzipLog(LogUploadInfo info, LogUploadCallback callback) {
        post(info, true, callback);
    }

    public static void postImportLog(LogUploadInfo info) {
        post(info, false, null);
    }

    private static String getUploadUrl() {
        return DomainConfig.getInstance().getDomain(HostUtils.getLandeRelApiHostAfterReplaced())
                + LOG_UPLOAD_PATH;
    }

    private static void post(final LogUploadInfo info, final boolean gzip,
            final LogUploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = upload(info, gzip);
                Log.d(TAG, "upload " + info.getLogType() + " result " + code);
                if (callback == null) {
                    return;
                }
                if (CODE_OK.equals(code)) {
                    callback.onSuccess();
                } else {
                    callback.onError(code);
                }
            }
        }, "LogUpload").start();
    }

    /**
     * Returns the service's code, the HTTP status when it is not 200, or "-1" when the post fails.
     */
    private static String upload(LogUploadInfo info, boolean gzip) {
        HttpURLConnection conn = null;
        try {
            byte[] body = new Gson().toJson(info).getBytes("UTF-8");
            if (gzip) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzipos = new GZIPOutputStream(baos);
                gzipos.write(body);
                gzipos.close();
                body = baos.toByteArray();
            }
            conn = (HttpURLConnection) new URL(getUploadUrl()).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (gzip) {
                conn.setRequestProperty("Content-Encoding", "gzip");
            }
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int status = conn.getResponseCode();
            if (status != 200) {
                return String.valueOf(status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                rsp.write(buf, 0, n);
            }
            in.close();
            LogUploadInfo.LogResponse response = new Gson().fromJson(rsp.toString("UTF-8"),
                    LogUploadInfo.LogResponse.class);
            return response != null ? response.code : null;
        } catch (Exception e) {
            Log.w(TAG, "log upload exception", e);
            return "-1";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
