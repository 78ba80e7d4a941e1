/*
 * Resolves a live-room page URL into a list of playable FLV stream entries for the player.
 * getVideoRes picks one of two paths by whether the URL contains "xingxiu". That path fetches one
 * base-info JSON and derives streams from its stream URLs. The other path fetches room info,
 * parses its embedded param JSON into RoomParam, sends both to a second endpoint for a flag list,
 * and builds signed URLs for each listed host. Retrofit proxies and one OkHttpClient are created
 * lazily on first use and kept in static fields shared by all callers, and failures are logged and
 * become null, empty strings or shorter lists rather than thrown exceptions.
 */
package com.telledex.simpleplayer.landerel.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

public class PandaVideoUtils {

    /**
     * Used as both the connect and the read timeout of the shared client, so each attempt can wait
     * about 5 s to connect and about 5 s per read.
     */
    private final static long mConnectTimeOut = 5000;
    private final static TimeUnit mConnectTimeOutUnit = TimeUnit.MILLISECONDS;
    private final static String PANDATV_SERVER = "https://www.panda.tv";
    private final static String PANDATV_xingxiu_SERVER = "https://m.api.xingyan.panda.tv";
    /**
     * Counts attempts, not extra retries: a request that keeps failing is sent three times before
     * its helper returns null.
     */
    private final static int MAX_RETRY_COUNT = 3;
    private final static String TAG = "PandaTV";
    /**
     * Retrofit proxies built on first use by the init methods; they stay null until a request
     * helper needs them.
     */
    private static PandaRoomInfoRequest mRoomInfoRequest;
    private static PandaxingxiuRequest mxingxiuRequest;

    private static Gson mGson = new GsonBuilder().create();
    /**
     * Created once by getOkHttpClient and shared by both proxies, so the timeouts passed on the
     * first call are the ones kept.
     */
    private static OkHttpClient mOkHttpSingletonClient = null;
    private static BangumiConvert convert = new BangumiConvert();

    /**
     * Only "gettvid" is handled, and it reads the URL from args[1], not args[0]; args[1] must be a
     * String or the cast throws. Any other command, or fewer than two arguments, yields null.
     */
    public static Object controlCommand(String command, Object... args) {
        if ("gettvid".equals(command) && args.length >= 2) {
            String url = (String) args[1];
            return getRoomIdFromUrl(url);
        }

        return null;
    }

    /**
     * url must be non-null. A failed fetch or parse gives an empty list rather than null, because
     * each helper swallows its error and the stream builders catch or skip the resulting nulls.
     * The non-xingxiu steps must run in this order, since the room info supplies the param JSON,
     * time and sign that getLiveAuth sends back.
     */
    public static List<HtmlVideoMediaInfo.StreamResource> getVideoRes(String url) {
        List<HtmlVideoMediaInfo.StreamResource> sl;
        if (url.contains("xingxiu")) {
            String roomid = getRoomIdFromUrl(url);
            XingxiuInfo baseinfo = getxingxiuInfo(roomid);
            sl = generateStreams(baseinfo);
        } else {
            String roomid = getRoomIdFromUrl(url);
            PandaRoomInfo rif = getRoomInfo(roomid);
            RoomParam rp = getRoomParam(rif);
            PlFlag plf = getLiveAuth(rif, rp);
            sl = generateStreams(plf, rp);
        }
        return sl;
    }

    /**
     * Emits up to three entries per source URL: the URL itself, then variants with "_mid" and
     * "_small" inserted before ".flv". The main streamurl comes first, then each zl entry, and
     * index rises only for non-empty URLs, so res codes stay gapless. For example, main at index 1
     * gives 30106, 30103 and 30101, and the first zl entry gives 30206, 30203 and 30201. An
     * exception, such as a null zl, keeps the entries already added.
     */
    private static List<HtmlVideoMediaInfo.StreamResource> generateStreams(XingxiuInfo baseinfo) {
        List<HtmlVideoMediaInfo.StreamResource> sl = new ArrayList<>();
        try {
            int index = 1; //随着CDN 线路增加
            String url = baseinfo.data.videoinfo.streamurl;
            if (!TextUtils.isEmpty(url)) {
                HtmlVideoMediaInfo.StreamResource s = new HtmlVideoMediaInfo.StreamResource();
                List<String> urls = new ArrayList<String>();
                urls.add(url);
                s.set("res", index * 100 + 30006); //720P
                s.set("url", url);
                s.set("header", null);
                s.set("urls", urls);
                sl.add(s);
                String sdurl = getHDUrlFromxingxiuStream(url);

                if (!TextUtils.isEmpty(sdurl)) {
                    HtmlVideoMediaInfo.StreamResource s1 = new HtmlVideoMediaInfo.StreamResource();
                    List<String> sdurls = new ArrayList<String>();
                    sdurls.add(sdurl);
                    s1.set("res", index * 100 + 30003); //高清
                    s1.set("url", sdurl);
                    s1.set("header", null);
                    s1.set("urls", sdurls);
                    sl.add(s1);
                }
                String ldurl = getSDUrlFromxingxiuStream(url);

                if (!TextUtils.isEmpty(ldurl)) {
                    HtmlVideoMediaInfo.StreamResource s2 = new HtmlVideoMediaInfo.StreamResource();
                    List<String> ldurls = new ArrayList<String>();
                    ldurls.add(ldurl);
                    s2.set("res", index * 100 + 30001); //普清
                    s2.set("url", ldurl);
                    s2.set("header", null);
                    s2.set("urls", ldurls);
                    sl.add(s2);
                }

                index++;
            }
            List<StreamInfo> zls = baseinfo.data.videoinfo.zl;
            for (StreamInfo si : zls) {
                url = si.streamurl;
                if (!TextUtils.isEmpty(url)) {
                    HtmlVideoMediaInfo.StreamResource s = new HtmlVideoMediaInfo.StreamResource();
                    List<String> urls = new ArrayList<String>();
                    urls.add(url);
                    s.set("res", index * 100 + 30006); //蓝光
                    s.set("url", url);
                    s.set("header", null);
                    s.set("urls", urls);
                    sl.add(s);
                    String sdurl = getHDUrlFromxingxiuStream(url);
                    if (!TextUtils.isEmpty(sdurl)) {
                        HtmlVideoMediaInfo.StreamResource s1 = new HtmlVideoMediaInfo.StreamResource();
                        List<String> sdurls = new ArrayList<String>();
                        sdurls.add(sdurl);
                        s1.set("res", index * 100 + 30003); //高清
                        s1.set("url", sdurl);
                        s1.set("header", null);
                        s1.set("urls", sdurls);
                        sl.add(s1);
                    }
                    String ldurl = getSDUrlFromxingxiuStream(url);
                    if (!TextUtils.isEmpty(ldurl)) {
                        HtmlVideoMediaInfo.StreamResource s2 = new HtmlVideoMediaInfo.StreamResource();
                        List<String> ldurls = new ArrayList<String>();
                        ldurls.add(ldurl);
                        s2.set("res", index * 100 + 30001); //普清
                        s2.set("url", ldurl);
                        s2.set("header", null);
                        s2.set("urls", ldurls);
                        sl.add(s2);
                    }
                    index++;
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "generateStreams exception", e);
        }

        return sl;
    }

    /**
     * Inserts "_mid" before the first ".flv", so "a/b.flv?k=1" becomes "a/b_mid.flv?k=1". It
     * returns "" when ".flv" is absent, which makes the caller skip that entry.
     */
    private static String getHDUrlFromxingxiuStream(String stream) {
        String sdurl = "";
        int index = stream.indexOf(".flv");
        if (index != -1) {
            sdurl = stream.substring(0, index) + "_mid" + stream.substring(index);
        }
        return sdurl;
    }

    /**
     * Works like the "_mid" helper but inserts "_small", so "a/b.flv" becomes "a/b_small.flv"; it
     * also returns "" when ".flv" is absent.
     */
    private static String getSDUrlFromxingxiuStream(String stream) {
        String ldurl = "";
        int index = stream.indexOf(".flv");
        if (index != -1) {
            ldurl = stream.substring(0, index) + "_small" + stream.substring(index);
        }
        return ldurl;
    }

    /**
     * Loops over the hosts from getAllCDN in main-then-backup order, adding up to three entries
     * per host. Index steps once per host even when all three URLs are empty, so host n gets codes
     * n*100+30006, n*100+30003 and n*100+30001. An empty host list, which is what a null plFlag
     * produces, yields an empty result.
     */
    private static List<HtmlVideoMediaInfo.StreamResource> generateStreams(PlFlag plFlag, RoomParam rp) {
        List<HtmlVideoMediaInfo.StreamResource> sl = new ArrayList<>();
        List<String> cdns = getAllCDN(plFlag);
        int index = 1; //随着CDN 线路增加
        for (String cdn : cdns) {

            String bdurl = getBDUrlFromLiveAuth(cdn, plFlag, rp);
            if (!TextUtils.isEmpty(bdurl)) {
                HtmlVideoMediaInfo.StreamResource s = new HtmlVideoMediaInfo.StreamResource();
                List<String> urls = new ArrayList<String>();
                urls.add(bdurl);

                s.set("res", index * 100 + 30006); //蓝光
                s.set("url", bdurl);
                s.set("header", null);
                s.set("urls", urls);
                sl.add(s);
            }

            String hdurl = getHDUrlFromLiveAuth(cdn, plFlag, rp);
            if (!TextUtils.isEmpty(hdurl)) {
                HtmlVideoMediaInfo.StreamResource s1 = new HtmlVideoMediaInfo.StreamResource();
                List<String> hdurls = new ArrayList<String>();
                hdurls.add(hdurl);
                s1.set("res", index * 100 + 30003); //高清
                s1.set("url", hdurl);
                s1.set("header", null);
                s1.set("urls", hdurls);
                sl.add(s1);
            }

            String ldurl = getSDUrlFromLiveAuth(cdn, plFlag, rp);
            if (!TextUtils.isEmpty(ldurl)) {
                HtmlVideoMediaInfo.StreamResource s1 = new HtmlVideoMediaInfo.StreamResource();
                List<String> ldurls = new ArrayList<String>();
                ldurls.add(ldurl);
                s1.set("res", index * 100 + 30001); //普清
                s1.set("url", ldurl);
                s1.set("header", null);
                s1.set("urls", ldurls);
                sl.add(s1);
            }
            index++;
        }

        return sl;
    }

    private static String getBDUrlFromLiveAuth(String cdn, PlFlag plFlag, RoomParam rp) {
        return getUrlFromLiveAuth(cdn, plFlag, rp, "");
    }

    private static String getHDUrlFromLiveAuth(String cdn, PlFlag plFlag, RoomParam rp) {
        return getUrlFromLiveAuth(cdn, plFlag, rp, "_mid");
    }

    private static String getSDUrlFromLiveAuth(String cdn, PlFlag plFlag, RoomParam rp) {
        return getUrlFromLiveAuth(cdn, plFlag, rp, "_small");
    }

    /**
     * Builds the signed URL from the flag's auth values and the room key, splicing the host number
     * into the host name. For example, cdn "3", room_key "k" and suffix "_mid" give host "pl3" and
     * path "/live_panda/k_mid.flv", followed by sign, ts and rid query parameters. A null plFlag,
     * auth or rp throws inside the try and yields "", which the caller skips.
     */
    private static String getUrlFromLiveAuth(String cdn, PlFlag plFlag, RoomParam rp, String suffix) {
        String url = "";
        try {
            String rid = plFlag.auth.rid;
            String sign = plFlag.auth.sign;
            String ts = plFlag.auth.time;
            String liveid = rp.room_key;
            url = "https://pl" + cdn + ".live.panda.tv/live_panda/" + liveid + suffix + ".flv" +
                    "?sign=" + sign +
                    "&ts=" + ts +
                    "&rid=" + rid;
            Log.d(TAG, "get live url: " + url);
        } catch (Exception e) {
            Log.w(TAG, "getUrlFromLiveAuth exception", e);
            url = "";
        }
        return url;
    }

    /**
     * Takes the main entry first, then the backups in list order, and drops empty results. A null
     * plFlag or a null backup list throws inside the try but keeps whatever was already added, so
     * a missing backup list still leaves the main host.
     */
    private static List<String> getAllCDN(PlFlag plFlag) {
        List<String> cl = new ArrayList<>();
        try {
            String maincdn = getCDNFromAuth(plFlag.main);
            if (!TextUtils.isEmpty(maincdn)) {
                cl.add(maincdn);
            }
            List<String> baseflag = plFlag.backup;
            for (String flag : baseflag) {
                String cdn = getCDNFromAuth(flag);
                if (!TextUtils.isEmpty(cdn)) {
                    cl.add(cdn);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getAllCDN exception", e);
        }

        return cl;
    }

    /**
     * Returns everything after the first underscore, so "a_2" gives "2". With no underscore,
     * indexOf is -1 and substring(0) returns the whole string; null or empty input gives "".
     */
    private static String getCDNFromAuth(String auth) {
        String cdn = "";
        if (!TextUtils.isEmpty(auth)) {
            int index = auth.indexOf("_");
            cdn = auth.substring(index + 1);
        }
        return cdn;
    }

    /**
     * The room info carries the room parameters as a JSON string inside callbackParam.param, so
     * that string is parsed a second time here. A null rif or malformed JSON gives null.
     */
    private static RoomParam getRoomParam(PandaRoomInfo rif) {
        RoomParam rp = null;
        try {
            String paraJson = rif.data.callbackParam.param;
            rp = mGson.fromJson(paraJson, RoomParam.class);
        } catch (Exception e) {
            Log.w(TAG, "getRoomParam exception", e);
        }

        return rp;
    }

    /**
     * Each attempt sends an empty token and a fresh millisecond timestamp in the "_" query
     * parameter. The method returns after the first attempt that throws nothing, and returns null
     * after MAX_RETRY_COUNT failures or when no proxy exists.
     */
    private static PandaRoomInfo getRoomInfo(String roomid) {
        String rspJson = "";
        if (mRoomInfoRequest == null) {
            initRoomInfoRequest();
        }

        if (mRoomInfoRequest != null) {
            int retryCount = 0;
            while (retryCount < MAX_RETRY_COUNT) {
                try {
                    String ts = Long.toString(System.currentTimeMillis());
                    rspJson = mRoomInfoRequest.getRoomInfoV21("", roomid, ts);
                    return mGson.fromJson(rspJson, PandaRoomInfo.class);
                } catch (Exception e) {
                    Log.w(TAG, "getRoomInfo exception", e);
                }
                retryCount++;
            }
        }

        return null;
    }

    /**
     * Sends the room parameters, together with the time, sign and raw param from the first
     * response, to the second endpoint. Its videoinfo.plflag_list is itself a JSON string that is
     * parsed into PlFlag, and any null along this chain ends in a null result.
     */
    private static PlFlag getLiveAuth(PandaRoomInfo rif, RoomParam rp) {
        PlFlag plf = null;
        try {
            String roomid = rp.roomid;
            String hostid = rp.hostid;
            String room_key = rp.room_key;
            String auth_time = rif.data.callbackParam.time;
            String sign = rif.data.callbackParam.sign;
            String param = rif.data.callbackParam.param;
            PandaRoomInfo lrp = getLiveAuth(roomid, hostid, room_key, param, auth_time, sign);
            String plflag = lrp.data.videoinfo.plflag_list;
            Log.d(TAG, "get plflag: " + plflag);
            plf = mGson.fromJson(plflag, PlFlag.class);
        } catch (Exception e) {
            Log.w(TAG, "getLiveAuth exception", e);
        }
        return plf;
    }

    /**
     * Uses the same retry loop and timestamp scheme as getRoomInfo, on the same proxy but against
     * the v3 endpoint, forwarding the auth values unchanged.
     */
    private static PandaRoomInfo getLiveAuth(String roomid, String hostid, String room_key, String param, String auth_time, String sign) {
        String rspJson = "";
        if (mRoomInfoRequest == null) {
            initRoomInfoRequest();
        }

        if (mRoomInfoRequest != null) {
            int retryCount = 0;
            while (retryCount < MAX_RETRY_COUNT) {
                try {
                    String ts = Long.toString(System.currentTimeMillis());
                    rspJson = mRoomInfoRequest.getPlFlag("", hostid, roomid, room_key, ts, param, auth_time, sign);
                    return mGson.fromJson(rspJson, PandaRoomInfo.class);
                } catch (Exception e) {
                    Log.w(TAG, "getRoomInfo exception", e);
                }
                retryCount++;
            }
        }

        return null;
    }

    /**
     * The argument is the room id taken from the URL and is sent as xid with xtype fixed to "1".
     * Unlike the other requests, no timestamp is added.
     */
    private static XingxiuInfo getxingxiuInfo(String baseinfo) {
        String rspJson = "";
        if (mxingxiuRequest == null) {
            initxingxiuRequest();
        }

        if (mxingxiuRequest != null) {
            int retryCount = 0;
            while (retryCount < MAX_RETRY_COUNT) {
                try {
                    rspJson = mxingxiuRequest.getBaseInfo("1", baseinfo);
                    return mGson.fromJson(rspJson, XingxiuInfo.class);
                } catch (Exception e) {
                    Log.w(TAG, "getxingxiuInfo exception", e);
                }
                retryCount++;
            }
        }

        return null;
    }

    /**
     * Each method blocks and returns the response body as a String, which the callers then parse
     * with mGson.
     */
    public interface PandaRoomInfoRequest {
        @GET("/api_room_v21")
        String getRoomInfoV21(@Query("token") String token, @Query("roomid") String id, @Query("_") String timestamp);

        @GET("/api_room_v3")
        String getPlFlag(@Query("token") String token, @Query("hostid") String hostid, @Query("roomid") String roomid, @Query("roomkey") String roomkey, @Query("_") String timestamp, @Query("param") String param, @Query("time") String time, @Query("sign") String sign);
    }

    public interface PandaxingxiuRequest {
        @GET("/room/baseinfo/")
        String getBaseInfo(@Query("xtype") String xtype, @Query("xid") String id);
    }

    /**
     * Builds the proxy for the main server with full request logging and the shared client. It is
     * called lazily from the request helpers the first time the proxy is still null.
     */
    private static void initRoomInfoRequest() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(PANDATV_SERVER)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(mConnectTimeOut, mConnectTimeOutUnit))
                .setConverter(convert)
                .build(); // 1Setting endpoint 2Choosing converter and 3Defining API

        mRoomInfoRequest = restAdapter.create(PandaRoomInfoRequest.class);
    }

    private static void initxingxiuRequest() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(PANDATV_xingxiu_SERVER)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(mConnectTimeOut, mConnectTimeOutUnit))
                .setConverter(convert)
                .build(); // 1Setting endpoint 2Choosing converter and 3Defining API

        mxingxiuRequest = restAdapter.create(PandaxingxiuRequest.class);
    }

    /**
     * Wraps the shared OkHttpClient for Retrofit. It is synchronized on the class, like
     * getOkHttpClient, so concurrent first calls create only one client.
     */
    private synchronized static OkClient getClient(long time, TimeUnit tu) {
        return new OkClient(getOkHttpClient(time, tu));
    }

    /**
     * The timeout arguments matter only on the first call; later calls return the existing client
     * unchanged.
     */
    private synchronized static OkHttpClient getOkHttpClient(long time, TimeUnit tu) {
        if (mOkHttpSingletonClient == null) {
            mOkHttpSingletonClient = new OkHttpClient();
            mOkHttpSingletonClient.setConnectTimeout(time, tu);
            mOkHttpSingletonClient.setReadTimeout(time, tu);
        }
        return mOkHttpSingletonClient;
    }

    /**
     * A URL containing "roomid=" takes precedence over "xid=", and only the first match is used.
     * Because \d* can match nothing, "roomid=abc" yields "", as does a URL with neither key.
     */
    private static String getRoomIdFromUrl(String url) {
        String ret = "";
        if (url.contains("roomid=")) {
            Pattern p = Pattern.compile("roomid=(\\d*)"); //提取互动直播房间id
            Matcher m = p.matcher(url);
            if (m.find()) {
                ret = m.group(1);
            }
        } else if (url.contains("xid=")) {
            Pattern p = Pattern.compile("xid=(\\d*)"); //提取回放互动直播房间id
            Matcher m = p.matcher(url);
            if (m.find()) {
                ret = m.group(1);
            }
        }

        return ret;
    }
}
