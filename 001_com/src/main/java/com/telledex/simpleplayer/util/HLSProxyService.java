/*
 * Fetches an HLS playlist from a remote URL with OkHttp, then republishes its text through the
 * local SimpleHttpServerProxy and returns the local URL that serves it. initialize must run first:
 * every synchronized entry point returns null or does nothing until it has. getM3U8WithRetry
 * refetches a playlist until it looks complete, and getM3U8 does the single fetch, the
 * content-type check and the body read. ProxySession records the local URLs it created so that a
 * caller can release only its own. stopAllProxyHLS instead releases everything the service
 * registered.
 */
package com.telledex.simpleplayer.util;

import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telledex.server.SimpleHttpServerProxy;
import com.telledex.simpleplayer.core.util.PLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * HLS协议处理类。负责管理原始URL与HLS地址的映射关系
 */
public class HLSProxyService {

    private static final String TAG = "HttpProxyService";
    /**
     * Applied separately to the connect timeout and the read timeout, so one request can take
     * about 10 s before it fails.
     */
    private static final long TIMEOUT = 5000; // 默认超时为5s
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Public sentinel that proxyHLS and getM3U8WithRetry return when the source is not a playlist;
     * compare it with equals, not null.
     */
    public static final String NOT_M3U8 = "not_m3u8";
    private static final String M3U8_SURFFIX = "m3u8";
    private static final String M3U8_TYPE_A = "application/x-mpegurl";
    private static final String M3U8_TYPE_B = "application/vnd.apple.mpegurl";
    /**
     * Attempts made by getM3U8WithRetry. Each getM3U8 call may send two requests, so one proxyHLS
     * can issue up to 20 HTTP requests.
     */
    private static final int RETRY_TIMES = 10;

    private OkHttpClient mHttpClient;
    /**
     * Set before the client is built; every synchronized entry point checks it.
     */
    private boolean mIsInited;

    private static HLSProxyService sInstance;

    /**
     * Lazily created singleton; the method is synchronized so that concurrent first calls share
     * one instance.
     */
    public synchronized static HLSProxyService getInstance() {
        if (sInstance == null) {
            sInstance = new HLSProxyService();
        }
        return sInstance;
    }

    private HLSProxyService() {

    }

    /**
     * 初始化本地代理创建HTTP服务端口
     */
    public synchronized void initialize() {
        if (mIsInited) {
            return;
        }
        // Repeated calls return early above, so the client is created and configured only once.
        mIsInited = true;

        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(TIMEOUT, TIMEOUT_UNIT);
        mHttpClient.setReadTimeout(TIMEOUT, TIMEOUT_UNIT);

        // The returned instance is discarded; the call is made only for what getInstance sets up
        // during initialization.
        SimpleHttpServerProxy.getInstance();
    }

    public synchronized ProxySession startSession() {
        // Returns null rather than a session before initialize has run.
        if (!mIsInited)
            return null;

        return new ProxySession();
    }

    public class ProxySession {
        /**
         * Local URLs created through this session; a HashSet, so a URL returned twice is stored
         * once.
         */
        private Set<String> mProxyHLSs;

        public ProxySession() {
            mProxyHLSs = new HashSet<String>();
        }

        public synchronized String proxyHLS(String url, Map<String, String> headers) {
            String localUrl = HLSProxyService.this.proxyHLS(url, headers);
            // null and NOT_M3U8 are handed back to the caller but not tracked, because no local
            // content exists for them.
            if (localUrl != null && !NOT_M3U8.equals(localUrl))
                mProxyHLSs.add(localUrl);
            return localUrl;
        }

        public synchronized void stopProxyHLS(String localUrl) {
            // URLs created by other sessions or by direct service calls are ignored here.
            if (mProxyHLSs.contains(localUrl)) {
                HLSProxyService.this.stopProxyHLS(localUrl);
                mProxyHLSs.remove(localUrl);
            }
        }

        public synchronized void stopAllProxyHLS() {
            for (String localUrl : mProxyHLSs) {
                HLSProxyService.this.stopProxyHLS(localUrl);
            }
            // Cleared after the loop, because removing from a HashSet while iterating over it
            // would throw ConcurrentModificationException.
            mProxyHLSs.clear();
        }
    }

    /**
     * 原始地址与HLS地址映射。根据原始URL获取所有片段地址
     *
     * @param url 原始地址
     * @return HLS地址
     */
    public synchronized String proxyHLS(String url, final Map<String, String> headers) {
        if (!mIsInited) {
            return null;
        }

        PLog.d(TAG, "proxyHLS. url: " + url);

        // This may block through many network rounds while holding the service lock, so other
        // synchronized calls on the service wait.
        String m3u8 = getM3U8WithRetry(url, headers);
        String localUrl = m3u8;
        if (m3u8 == null || NOT_M3U8.equals(m3u8)) {
            PLog.e(TAG, "m3u8 get failed");
        } else {
            // Keeps the last 20 characters for logging: a 150-character playlist gives start 130;
            // a 12-character one gives start 0, which is the whole text.
            int start = m3u8.length() > 20 ? m3u8.length() - 20 : 0;
            String m3u8Tail = m3u8.substring(start);

            PLog.d(TAG, "m3u8 head:\n" + m3u8.substring(0, m3u8.length() > 200 ? 200 : m3u8.length()));
            PLog.d(TAG, "m3u8 tail:\n" + m3u8Tail);

            SimpleHttpServerProxy proxy = SimpleHttpServerProxy.getInstance();
            // The service itself is registered as owner; stopAllProxyHLS removes content by that
            // owner.
            localUrl = proxy.addStringContent(m3u8, M3U8_SURFFIX, this);

            PLog.d(TAG, "proxyHLS done, url: " + localUrl);
        }

        return localUrl;
    }

    private String getM3U8(String url, final Map<String, String> headers) {
        PLog.d(TAG, "getM3U8 url: " + url);

        String m3u8 = null;
        // A null or empty URL yields null without sending any request.
        if (TextUtils.isEmpty(url)) {
            return m3u8;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Headers may be null, in which case the request is sent without extra headers.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        Response rsps = null;
        try {
            rsps = mHttpClient.newCall(builder.build()).execute();
        } catch (IOException e) {
            PLog.e(TAG, "request origin url failed. msg: " + e.getMessage());
            e.printStackTrace();
        }

        // One immediate second attempt is made after an IOException or a non-2xx status.
        if (rsps == null || !rsps.isSuccessful()) {
            PLog.e(TAG, "try request again");

            try {
                rsps = mHttpClient.newCall(builder.build()).execute();
            } catch (IOException e) {
                PLog.e(TAG, "request origin url failed. msg: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (rsps != null && rsps.isSuccessful()) {
            String contentType = rsps.header("Content-Type");
            String dataType = contentType != null ? contentType.toLowerCase() : "";
            // Content-Type must equal one of the two types exactly after lowercasing, or else the
            // URL must contain "m3u8". For example, text/plain on a URL ending in .mp4 gives
            // NOT_M3U8, while the same type on a URL ending in .m3u8 is still read.
            if (!M3U8_TYPE_A.equals(dataType) && !M3U8_TYPE_B.equals(dataType)
                    && !url.toLowerCase().contains(M3U8_SURFFIX)) {
                PLog.e(TAG, "origin url is not m3u8. content-type: " + dataType);
                m3u8 = NOT_M3U8;
            } else {
                BufferedReader bfReader = null;
                try {
                    bfReader = new BufferedReader(rsps.body().charStream());
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line terminators, and the appended '\n' makes the result use
                    // \n endings with one trailing newline.
                    while ((line = bfReader.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                    }
                    m3u8 = sb.toString();
                } catch (IOException e) {
                    PLog.e(TAG, "read origin body failed. msg: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (bfReader != null) {
                        try {
                            bfReader.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
        } else {
            PLog.e(TAG, "origin url response not successful. code: " + (rsps != null ? rsps.code() : "null"));
        }

        // null means an empty URL, a failed or unsuccessful request, or a read error; NOT_M3U8
        // means a non-playlist; anything else is the playlist text.
        return m3u8;
    }

    public String getM3U8WithRetry(String url, final Map<String, String> headers) {
        PLog.d(TAG, "getM3U8WithRetry url: " + url + ", retry: " + RETRY_TIMES);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String m3u8 = null;
        // null retries, NOT_M3U8 stops, and a playlist whose last 20 characters contain
        // #EXT-X-ENDLIST stops. A live playlist without that tag is fetched all 10 times, and the
        // last copy is returned.
        for (int i = 0; i < RETRY_TIMES; i++) {
            m3u8 = getM3U8(url, headers);
            if (m3u8 == null) {
                continue;
            }
            if (NOT_M3U8.equals(m3u8)) {
                break;
            }
            int start = m3u8.length() > 20 ? m3u8.length() - 20 : 0;
            String m3u8Tail = m3u8.substring(start);
            if (m3u8Tail.contains("#EXT-X-ENDLIST")) {
                break;
            }
        }

        return m3u8;
    }

    public synchronized void stopProxyHLS(String localUrl) {
        if (!mIsInited) {
            return;
        }

        SimpleHttpServerProxy.getInstance().removeContent(localUrl);

        PLog.d(TAG, "stopProxyHLS. url: " + localUrl);
    }

    public synchronized void stopAllProxyHLS() {
        if (!mIsInited) {
            return;
        }

        PLog.d(TAG, "stopAllProxyHLS");

        // Removes every entry owned by the service, including those created through any
        // ProxySession, since proxyHLS registers the service as owner; the sessions' own sets are
        // left as they were.
        SimpleHttpServerProxy.getInstance().removeContentByOwner(this);
    }
}
