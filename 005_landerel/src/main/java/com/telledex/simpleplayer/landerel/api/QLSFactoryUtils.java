/*
 * Groups stream resources by resolution and, when a QLS version is given, builds one text playlist
 * per resolution. genQLSContent merges each group's error message, HLS flag, headers and unordered
 * URLs into one resource, and gathers its segments into a QLSContent. genQLS then sorts those
 * segments by order and writes them as a header followed by data blocks. For segments that carry
 * headers, getM3U8WithRetry can fetch the segment URL through the shared OkHttpClient, so the body
 * is embedded instead of the URL. These requests are synchronous and block the calling thread.
 */
package com.telledex.simpleplayer.landerel.api;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * QLS协议工具类
 */

public class QLSFactoryUtils {
    private static final String TAG = "QLSFactoryUtils";

    /**
     * Number of attempts in getM3U8WithRetry; each attempt can send two HTTP requests, so one
     * segment may cost up to 20 requests.
     */
    private static final int RETRY_TIMES = 10;
    private static final String M3U8_TYPE_A = "application/x-mpegurl";
    private static final String M3U8_TYPE_B = "application/vnd.apple.mpegurl";
    private static final String M3U8_SURFFIX = "m3u8";
    /**
     * Sentinel that getM3U8 returns when a response succeeds but neither its content type nor its
     * URL marks it as m3u8; genQLSContent turns it into null so the segment falls back to its URL.
     */
    private static final String NOT_M3U8 = "not_m3u8"; // 非 m3u8 标识
    private static final long TIMEOUT = 5 * 1000; // 请求超时
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

    /**
     * One client for every request; the connect and read timeouts set in the static block below
     * apply to all calls.
     */
    private static OkHttpClient mHttpClient = new OkHttpClient();
    static {
        mHttpClient.setConnectTimeout(TIMEOUT, TIMEOUT_UNIT);
        mHttpClient.setReadTimeout(TIMEOUT, TIMEOUT_UNIT);
    }

    /**
     * 获取QLS格式的解析地址（带有m3u8内容信息）
     * @param vipInfo vip标识
     * @param resList 原始分段地址
     * @param source 视频源
     * @param QLSVersion qls版本号
     * @param needM3U8Check 是否需要拼接 m3u8
     * @return StreamResource
     */
    public static List<HtmlVideoMediaInfo.StreamResource> genQLSContent(String vipInfo,
                                                                        List<HtmlVideoMediaInfo.StreamResource> resList,
                                                                        String source, String QLSVersion,
                                                                        boolean needM3U8Check) {
        // 清晰度集合
        SparseArray<List<HtmlVideoMediaInfo.StreamResource>> tracks = new SparseArray<List<HtmlVideoMediaInfo.StreamResource>>();
        // 按清晰度归组
        for (HtmlVideoMediaInfo.StreamResource res : resList) {
            // SparseArray keeps its keys sorted, so the loop over keyAt/valueAt below emits groups
            // in ascending res order, whatever order resList had.
            List<HtmlVideoMediaInfo.StreamResource> trackList = tracks.get(res.res);
            if (trackList == null) {
                trackList = new ArrayList<HtmlVideoMediaInfo.StreamResource>();
                tracks.put(res.res, trackList);
            }
            trackList.add(res);
        }

        List<HtmlVideoMediaInfo.StreamResource> uniqueStreamResource = new ArrayList<HtmlVideoMediaInfo.StreamResource>();
        // With a null or empty version, no segments are built or fetched, and each output resource
        // carries only the merged fields and URLs.
        boolean needQLS = !TextUtils.isEmpty(QLSVersion); // 是否需要 QLS
        // 遍历不同清晰度的地址
        for (int i = 0; i < tracks.size(); i++) {
            List<HtmlVideoMediaInfo.StreamResource> streamResourcesList = tracks.valueAt(i);

            HtmlVideoMediaInfo.StreamResource tmpStreamResource = new HtmlVideoMediaInfo.StreamResource();
            tmpStreamResource.res = tracks.keyAt(i);
            tmpStreamResource.urls = new ArrayList<String>();

            HtmlVideoPlugin.QLSContent qlsc = new HtmlVideoPlugin.QLSContent();
            qlsc.isVip = "1".equals(vipInfo);
            qlsc.hostname = source;
            qlsc.segments = new ArrayList<HtmlVideoPlugin.QLSContent.QLSSegment>();

            // 遍历当前清晰的的分段地址
            for (HtmlVideoMediaInfo.StreamResource sr : streamResourcesList) {
                // 取出错误信息
                if (!TextUtils.isEmpty(sr.errorMsg)) {
                    // Each segment overwrites the value, so the last non-empty error message in
                    // the group wins.
                    tmpStreamResource.errorMsg = sr.errorMsg;
                }

                // 是否使用hls标志，直接透传
                tmpStreamResource.enableHLS = sr.enableHLS;

                // 取出header信息
                if (sr.header != null && sr.header.size() > 0) {
                    // The last segment with a non-empty header map wins; the map reference is
                    // shared, not copied.
                    tmpStreamResource.header = sr.header;
                }

                // 取出原始播放地址
                if (sr.order < 0) {
                    // Only segments with a negative order add plain URLs; ordered segments reach
                    // the output only through qlsContent.
                    tmpStreamResource.urls.add(sr.url);
                }

                if (needQLS) { // QLS
                    // 将 StreamResource 拼接到 QLS协议中
                    HtmlVideoPlugin.QLSContent.QLSSegment qlss = new HtmlVideoPlugin.QLSContent.QLSSegment();
                    // A negative order is kept too; genQLS sorts by it and uses it to decide
                    // whether to write the order marker.
                    qlss.order = sr.order;
                    if (sr.order >= 0) { // 大于等于0，则为分段顺序
                        // A single non-negative order anywhere in the group makes the whole group
                        // report ISORDER:1.
                        qlsc.isOrder = true;
                    }

                    if (sr.header != null && sr.header.size() > 0) { // 拼接 header 信息
                        // Referer and cookie are stored once per group, so the last non-empty
                        // value among the segments is the one written.
                        String referer = sr.header.get("Referer");
                        String cookie = sr.header.get("Cookie");
                        if (!TextUtils.isEmpty(referer)) {
                            qlsc.referer = referer;
                        }
                        if (!TextUtils.isEmpty(cookie)) {
                            qlsc.cookie = cookie;
                        }
                        // 主动查找该url的m3u8内容
                        if (needM3U8Check) { // 需要m3u8时，请求m3u8
                            // Only segments with a non-empty header map are ever fetched; segments
                            // without headers always keep their plain URL.
                            qlss.m3u8 = getM3U8WithRetry(sr.url, sr.header);
                        } else { // 不需要m3u8时，标记为非 m3u8
                            qlss.m3u8 = NOT_M3U8;
                        }
                        if (NOT_M3U8.equals(qlss.m3u8)) {
                            // After this, a null m3u8 covers both a failed fetch and a non-m3u8
                            // response, and both lead to the URL fallback below.
                            qlss.m3u8 = null; // NOT_M3U8 置空
                        }
                    }
                    // 没有得到m3u8，直接拼接分段地址
                    if (qlss.m3u8 == null) {
                        // Setting the URL only when there is no m3u8 means genQLS writes exactly
                        // one kind of block for the segment. An empty m3u8 string is the
                        // exception: it sets neither field, so genQLS drops that segment.
                        qlss.url = sr.url;
                    }

                    qlsc.segments.add(qlss);
                }// qls
            }// for sr

            if (needQLS) {
                // genQLS sorts qlsc.segments in place before writing them.
                String QLSContent = genQLS(qlsc, QLSVersion);
                tmpStreamResource.qlsContent = QLSContent;
            }

            uniqueStreamResource.add(tmpStreamResource);
        }// for tracks

        return uniqueStreamResource;
    }

    /**
     * Returns the first body whose tail contains the end-list tag, or NOT_M3U8 at once. Otherwise
     * it returns the last attempt's result after 10 tries, which may be null or a playlist with no
     * end tag.
     */
    private static String getM3U8WithRetry(String url, Map<String, String> headers) {
        Log.d(TAG, "getM3U8WithRetry url: " + url + ", retry: " + RETRY_TIMES);

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String m3u8 = null;
        for (int i = 0; i < RETRY_TIMES; i++) {
            m3u8 = getM3U8(url, headers);
            if (m3u8 == null) continue;
            if (NOT_M3U8.equals(m3u8)) return m3u8; // 不是 m3u8，直接返回

            // 检查末尾是否有结束标识
            int exPoint = m3u8.length() > 20 ? m3u8.length() - 20 : 0;
            // Only the last 20 characters are checked. For a 100-character body, exPoint is 80.
            // Bodies of 20 characters or fewer are checked whole. The tag plus the newline
            // appended by getM3U8 fits within that window.
            if (m3u8.substring(exPoint).contains("#EXT-X-ENDLIST")) return m3u8;
        }

        return m3u8;
    }

    /**
     * Returns the body text, NOT_M3U8, or null on a thrown exception or a non-2xx response. It
     * retries the request once when the first call throws or fails.
     */
    private static String getM3U8(String url, Map<String, String> headers) {
        Log.d(TAG, "getM3U8 url: " + url);

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                builder.addHeader(h.getKey(), h.getValue());
            }
        }

        Response response = null;
        try {
            response = mHttpClient.newCall(builder.build()).execute();
        } catch (IOException e) {
            Log.e(TAG, "request origin url failed. msg: " + e.getMessage());
            e.printStackTrace();
        }
        if (response == null || !response.isSuccessful()) {
            Log.e(TAG, "try request again");
            try {
                response = mHttpClient.newCall(builder.build()).execute();
            } catch (IOException e) {
                Log.e(TAG, "request origin url failed. msg: " + e.getMessage());
                e.printStackTrace();
            }
        }

        String result = null;
        if (response != null && response.isSuccessful()) {
            // 验证 content-type 是不是 m3u8，或地址是否含 m3u8
            String contentType = response.header("Content-Type");
            // The lowercased value must equal a type exactly, so a value such as
            // "application/x-mpegurl; charset=utf-8" fails here and only the URL test can accept
            // it.
            contentType = contentType == null ? "" : contentType.toLowerCase();
            if (M3U8_TYPE_A.equals(contentType) ||
                    M3U8_TYPE_B.equals(contentType) ||
                    url.toLowerCase().contains(M3U8_SURFFIX)) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(response.body().charStream());
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every line gets '\n', so line endings become '\n' and a non-empty body
                        // always ends with one.
                        sb.append(line).append('\n');
                    }
                    result = sb.toString();
                } catch (IOException e) {
                    Log.e(TAG, "read origin body failed. msg: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                Log.e(TAG, "origin url is not m3u8. content-type: " + contentType);
                // The body is not read on this path, so it is closed here.
                result = NOT_M3U8; // 该地址不是 m3u8
                try {
                    response.body().close();
                } catch (IOException e) {
                }
            }
        } else {
            Log.e(TAG, "origin url response not successful. code: " + (response==null?"null":response.code()));
        }

        return result;
    }

    /*
QLS 格式：
#EXTQIYI
#VERSION:{version}
#ISVIP:1/0
#ISORDER:1/0
#REFERER:{referer}
#HOSTNAME:{hostname}
#COOKIE:{cookie}

#QLSDATA:url
(order@)url
#QLSENDDATA
#QLSDATA:m3u8
(#ORDER:order)

m3u8 内容
#QLSENDDATA
...
    */
    /**
     * 根据 QLSContent 生成 QLS 内容（QLS协议）
     * @param QLSVersion QLS版本号
     * @return QLS协议
     */
    private static String genQLS(HtmlVideoPlugin.QLSContent qls, String QLSVersion) {
        // Returns null for a null content or when there are no segments.
        int size = qls == null || qls.segments == null ? 0 : qls.segments.size();
        Log.d(TAG, "genQLS start, urls size: " + size);
        if (size <= 0) return null;

        // 对各分段排序
        Collections.sort(qls.segments,
                new Comparator<HtmlVideoPlugin.QLSContent.QLSSegment>() {
                    @Override
                    public int compare(HtmlVideoPlugin.QLSContent.QLSSegment lhs,
                                       HtmlVideoPlugin.QLSContent.QLSSegment rhs) {
                        // Sorts ascending, so negative orders come first. For example, orders 2,
                        // -1, 0 become -1, 0, 2.
                        return lhs.order - rhs.order;
                    }
                });

        StringBuilder sb = new StringBuilder();
        sb.append("#EXTQIYI").append('\n');
        sb.append("#VERSION:").append(QLSVersion).append('\n');
        sb.append("#ISVIP:").append(qls.isVip?"1":"0").append('\n');
        sb.append("#ISORDER:").append(qls.isOrder?"1":"0").append('\n');
        sb.append("#REFERER:").append(qls.referer==null?"":qls.referer).append('\n');
        sb.append("#HOSTNAME:").append(qls.hostname==null?"":qls.hostname).append('\n');
        // The extra newline leaves a blank line between the header and the first data block.
        sb.append("#COOKIE:").append(qls.cookie==null?"":qls.cookie).append("\n\n");

        for (HtmlVideoPlugin.QLSContent.QLSSegment segment : qls.segments) {
            // A URL block takes precedence. A segment with order 3 is written as "3@" followed by
            // its URL, while an unordered segment is written as the bare URL.
            if (!TextUtils.isEmpty(segment.url)) {
                sb.append("#QLSDATA:url").append('\n');
                if (segment.order >=0) { // 大于等于0，则为分段顺序
                    sb.append(segment.order).append("@");
                }
                sb.append(segment.url).append('\n');
                sb.append("#QLSENDDATA").append('\n');
            } else if (!TextUtils.isEmpty(segment.m3u8)) {
                sb.append("#QLSDATA:m3u8").append('\n');
                if (segment.order >= 0) { // 大于等于0，则为分段顺序
                    sb.append("#ORDER:").append(segment.order).append('\n');
                }
                // A blank line precedes the playlist. Since fetched bodies already end in '\n',
                // the extra newline adds another blank line before the end marker.
                sb.append('\n').append(segment.m3u8).append('\n');
                sb.append("#QLSENDDATA").append('\n');
            }
        }

        return sb.toString();
    }

}
