/*
 * Turns video page addresses into playable stream URLs, and downloads the danmaku comment XML. An
 * "av" page address is parsed by regex for its number and optional "page=" part, and the cid
 * endpoint is asked for a cid. A bangumi address is split on "/" into season and episode ids, and
 * get_source is asked for the cid instead. With the cid, one playurl request at definition 1 reads
 * the accept_quality list. Then one signed playurl request per accepted definition returns durl
 * XML, whose URLs are probed and kept unless the server answers 403. All state is static: three
 * Retrofit proxies are created on first use and share one lazily built OkHttp client.
 */
package com.landerel.htmlvideoapi;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Helper class for fetching real Bilibili URL.
 * Also downloads bilibili danmaku xml.
 */
public class BiliVideoUtils {
    private static final String TAG = "BiliVideoUtils";

    private static final int BILI = 1;

    private static final String BILI_CID_SERVER = "http://api.bilibili.com";   // для получения переменной cid
    private static final String BILI_SERVER = "http://interface.bilibili.com"; // для получения реальных адресов
    private static final String BILI_BANGUMI_SERVER = "http://bangumi.bilibili.com";
    /**
     * getDanmaku swaps the literal %vid for the cid with a plain string replace, so the cid is
     * inserted exactly as given.
     */
    private static final String BILI_DMK_SERVER = "http://comment.bilibili.com/%vid.xml"; // для загрузки данмаку

    /**
     * Used as both connect and read timeout, but only by the first call that builds the shared
     * OkHttp client; later callers' values are ignored.
     */
    private static final long mConnectTimeOut = 15000;
    private static final TimeUnit mConnectTimeOutUnit = TimeUnit.MILLISECONDS;


    /**
     * This converter serves the cid and bangumi adapters, while xmlConvert serves the playurl
     * adapter; both instances are shared by every request.
     */
    private static BangumiConvert convert = new BangumiConvert();
    private static LandeRelXMLConvert xmlConvert = new LandeRelXMLConvert();
    /**
     * Maps the cid reply into BiliVideoCidInfo and the re-serialized season result into
     * BiliSeasonInfo.
     */
    private static Gson mGson = new GsonBuilder().create();
    /**
     * Replies come as raw XML strings through LandeRelXMLConvert.
     */
    public interface BiliVideoRequest {
        /**
         * The sign must be computed over the same cid, qn, quality and ts sent here, with player
         * fixed at "1"; getDefinitionSign builds exactly that parameter set.
         */
        @GET("/playurl")
        public String getVideoXML(@Query("player") String player, @Query("ts") String ts, @Query("cid") String cid,
                                  @Query("sign") String sign, @Query("quality") String quality, @Query("qn") String qn);
    }

    /**
     * Both replies are read as JSON whose top-level "result" object holds the data:
     * getBiliBangumiSeason maps the whole object, and getBiliBangumiCid reads only its cid.
     */
    public interface BiliBangumiRequest {
        @GET("/jsonp/seasoninfo/{bangumiId}.ver")
        String getSeasonInfo(@Path("bangumiId") String bangumiId);
        @POST("/web_api/get_source")
        @FormUrlEncoded
        String getSource(@Field("episode_id") String episode_id);
    }

    /**
     * The Referer and cookie vary per call, while the fixed headers present a mobile browser; the
     * reply's cid field may be a path ending in name.xml, which getVideoCidFromInfo reduces to the
     * bare cid.
     */
    public interface BiliCidRequest {
        @GET("/playurl")
        @Headers({"Upgrade-Insecure-Requests:1",
                  "User-Agent:Mozilla/5.0 (iPhone; CPU iPhone OS 10_0 like Mac OS X) AppleWebKit/602.1.38 (KHTML, like Gecko) Version/10.0 Mobile/14A300 Safari/602.1",
                  "Cache-Control:max-age=0"})
        public String getVideoCid(@Query("aid") String aid, @Query("page") String page, @Header("Referer") String refer, @Header("cookie") String cookie);
    }

    /**
     * Null until initBiliVideoRequest runs on the first getBiliVideoXML call; the other two
     * proxies are filled the same way by their own init methods.
     */
    private static BiliVideoRequest mBiliVideoRequest;
    private static BiliBangumiRequest mBiliBangumiRequest;

    private static BiliCidRequest mBiliCidRequest;
    /**
     * Returns "av" plus the digits after the first "av" found, or "" when there is none; because
     * \d* may match nothing, an address containing "avatar" yields just "av".
     */
    static public String getId1(String weburl) {
        String id1 = "";
        Pattern p = Pattern.compile("av(\\d*)");
        Matcher m = p.matcher(weburl);
        if (m != null && m.find()) {
            String id = m.group(1);
            id1 = "av" + id;
        }
        return  id1;
    }
    /**
     * Returns the digits after the first "page=", which can be empty, or "" when "page=" is
     * absent.
     */
    static public String getId2(String weburl) {
        String id2 = "";
        Pattern p = Pattern.compile("page=(\\d*)");
        Matcher m = p.matcher(weburl);
        if (m != null && m.find()) {
            String part = m.group(1);
            id2 = part;
        }
        return  id2;
    }
    /**
     * The "av" prefix is added only when id1 lacks it, so id1 "170001" with id2 "2" and id1
     * "av170001" with id2 "2" both end in "/video/av170001.html#page=2".
     */
    static public String getWebUrl(String id1, String id2) {
        String page = "";
        if (!TextUtils.isEmpty(id2)) {
            page = "#page=" + id2;
        }
        return  "http://m.bilibili.com/video/" + (id1 != null && id1.startsWith("av") ? "" : "av") + id1 + ".html" + page;
    }

    /**
     * args[0] is never read, so command arguments start at index 1; a command that gets too few
     * arguments, and any unknown command, returns null.
     */
    static public Object controlCommand(String cmd, Object... args) {
        String res = null;
        if ("getcid".equals(cmd)) {
            if (args.length < 3) {
                return res;
            }
            String weburl = (String)args[1];
            String cookie = (String)args[2];
            if (args[1]==null || args[2]==null) {
                return res;
            }
            String id2="";
            Matcher m;
            // The page number is optional: without "page=" it stays "" and the cid request is sent
            // with an empty page.
            if (weburl.contains("page")) {
                m = Pattern.compile("page=(\\d*)").matcher(weburl);
                if (m.find()) {
                    id2 = m.group(1);
                }
            }

            // The "av" test runs before the "bangumi" test, so any address that contains the
            // letters "av" anywhere takes this path.
            if (weburl.contains("av")) {
                Pattern p = Pattern.compile("av(\\d*)");
                m = p.matcher(weburl);
                if (m.find()) {
                    String id = m.group(1);
                    BiliVideoCidInfo info = getBiliVideoCid(id, id2, cookie);
                    if (info != null && info.cid!=null) {
                        res = getVideoCidFromInfo(info.cid);
                    }
                }
            } else if (weburl.contains("bangumi")) {
                // For bangumi addresses the last "/" segment is taken as the episode id that
                // get_source expects.
                String[] ids = weburl.split("/");
                if (ids.length > 0) {
                    String aid = ids[ids.length-1];
                    res = getBiliBangumiCid(aid);
                }
            }
        } else if ("getDanmaku".equals(cmd)) {
            if (args.length < 2) {
                return res;
            }
            // args[1] must already be a cid; the result is the decompressed XML, or "" on any
            // failure.
            res = getDanmaku((String)args[1]);
        } else if ("getImageUrl".equals(cmd)) {
            if (args.length < 3) {
                return res;
            }
            res = getImageUrl((String)args[1], (String)args[2]);
        } else if ("getVipInfo".equals(cmd)) {
            if (args.length < 1) {
                return res;
            }
            res = getVipInfo();
        }
        return res;
    }

    /**
     * Reads the whole response body into memory, then inflates it into a second buffer. Both
     * buffers reuse one 512-byte array. Any exception, and an OutOfMemoryError that a catch of
     * Exception would miss, is logged and yields "".
     */
    private static String getDanmaku(String cid) {
        String xml = "";
        InputStream is = null;
        try {
            String url = BILI_DMK_SERVER.replace("%vid", cid);
            Request request = new Request.Builder().url(url).build();
            Response response = getOkHttpClient(mConnectTimeOut, mConnectTimeOutUnit).newCall(request).execute();
            if (response !=null && response.isSuccessful()) {
                is = response.body().byteStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int res = -1;
                while ((res=is.read(buf))>=0) {
                    baos.write(buf, 0, res);
                }
                is.close();
                baos.close();
                // Holds the still-compressed body; its length is logged for comparison with the
                // decompressed size below.
                byte[] json = baos.toByteArray();
                Log.d(TAG, "read " + json.length + " bytes from " + url);
                // данмаку приходит сжатым deflate без заголовка
                Inflater i = new Inflater(true);
                i.setInput(baos.toByteArray());
                baos = new ByteArrayOutputStream();
                while (!i.finished()) {
                    res = i.inflate(buf);
                    // Stops when inflate makes no progress because the input is used up or a
                    // dictionary is needed; without this, truncated data would spin forever, since
                    // finished() would never turn true.
                    if (res == 0 && (i.needsInput() || i.needsDictionary())) {
                        break;
                    }
                    baos.write(buf, 0, res);
                }
                i.end();
                baos.close();
                byte[] xmlData = baos.toByteArray();
                Log.d(TAG, "decompress " + xmlData.length + " bytes");
                // Decoded with the platform default charset.
                xml = new String(xmlData);
            }
        } catch (Exception e) {
            Log.w(TAG, "download bilibili danmaku failed", e);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "danmaku is too large, ignore", e);
        } finally {
            if (is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return xml;
    }

    /**
     * The av path takes img from the cid reply, the bangumi path looks up the episode cover in the
     * season list, and anything else, or a null argument, gives "".
     */
    static public String getImageUrl(String weburl, String cookie) {
        String img = "";
        if (weburl != null && cookie != null) {
            String id2 = "";
            Matcher m;
            if (weburl.contains("page")) {
                m = Pattern.compile("page=(\\d*)").matcher(weburl);
                if (m.find()) {
                    id2 = m.group(1);
                }
            }

            if (weburl.contains("av")) {
                Pattern p = Pattern.compile("av(\\d*)");
                m = p.matcher(weburl);
                if (m.find()) {
                    String id = m.group(1);
                    BiliVideoCidInfo info = getBiliVideoCid(id, id2, cookie);
                    if (info != null && info.img!=null) {
                        img = info.img;
                    }
                }
            } else if (weburl.contains("bangumi")) {
                img = getBangumiImage(weburl);
            }
        }
        return img;
    }
    static private String getVipInfo() {
        return "1";
    }

    /**
     * Expects an address ending in season/segment/episode: for ".../anime/5978/play/102342", bid
     * is "5978" and aid is "102342", the form convertPCBangumiWebUrlToMobile produces. Failures
     * give "".
     */
    private  static String getBangumiImage(String weburl) {
        String img="";
        String[] ids = weburl.split("/");
        if (ids.length >= 3) {
            String bid = ids[ids.length-3];
            String aid = ids[ids.length-1];
            try {
                BiliSeasonInfo season = getBiliBangumiSeason(bid);
                if (season!=null && season.episodes !=null) {
                   for (BiliEpisodeInfo ei : season.episodes) {
                       if (aid.equals(ei.episode_id)) {
                           img = ei.cover;
                           break;
                       }
                   }
                }
            } catch (Exception e) {
                Log.w(TAG, "getBangumiImage exception", e);
            }
        }
        return  img;
    }

    /**
     * Passes full=true, so every segment of a multi-part stream is returned; returns null when the
     * address matches neither pattern.
     */
    static public List<HtmlVideoMediaInfo.StreamResource> getVideoFullRes(String weburl, String cookie) {
        String id2="";
        Matcher m;
        if (weburl.contains("page")) {
            m = Pattern.compile("page=(\\d*)").matcher(weburl);
            if (m.find()) {
                id2 = m.group(1);
            }
        }
        if (weburl.contains("av")) {
            Pattern p = Pattern.compile("av(\\d*)");
            m =p.matcher(weburl);
            if (m.find()) {
                String id = m.group(1);
                return getVideoResList(id, id2, cookie, true);
            }
        } else if (weburl.contains("bangumi")) {
            String[] ids = weburl.split("/");
            if (ids.length > 0) {
                String aid = ids[ids.length-1];
                String bid = ids[ids.length-3];
                return getBangumiVideoResList(aid, bid, true);
            }
        }
        return null;
    }

    /**
     * Same parsing as getVideoFullRes but passes full=false, so only definitions served as a
     * single segment yield a resource.
     */
    static public List<HtmlVideoMediaInfo.StreamResource> getVideoRes(String weburl, String cookie) {
        String id2="";
        Matcher m;
        if (weburl.contains("page")) {
            m = Pattern.compile("page=(\\d*)").matcher(weburl);
            if (m.find()) {
                id2 = m.group(1);
            }
        }
        if (weburl.contains("av")) {
            Pattern p = Pattern.compile("av(\\d*)");
            m = p.matcher(weburl);
            if (m != null && m.find()) {
                String id = m.group(1);
                return getVideoResList(id, id2, cookie, false);
            }
        } else if (weburl.contains("bangumi")) {
            String[] ids = weburl.split("/");
            if (ids.length > 0) {
                String aid = ids[ids.length-1];
                String bid = ids[ids.length-3];
                return getBangumiVideoResList(aid, bid, false);
            }
        }
        return null;
    }

    /**
     * Resolves the episodes following the given one in a bangumi season, and returns an empty list
     * for non-bangumi addresses or on failure.
     */
    static public List<HtmlVideoMediaInfo> getVideoList(String weburl) {
        List<HtmlVideoMediaInfo> urls = new ArrayList<>();
        if (weburl.contains("bangumi")) {
            String[] ids = weburl.split("/");
            if (ids.length >= 3) {
                String bid = ids[ids.length-3];
                String aid = ids[ids.length-1];
                try {
                    BiliSeasonInfo season = getBiliBangumiSeason(bid);
                    if (season!=null && season.episodes !=null) {
                        // Reverses the freshly fetched episode list in place, so "following" means
                        // later in reversed order. If no episode_id equals aid, start never turns
                        // true and the result stays empty.
                        Collections.reverse(season.episodes);
                        boolean start = false;
                        for (BiliEpisodeInfo ei : season.episodes) {
                            if (start) {
                                HtmlVideoMediaInfo info = new HtmlVideoMediaInfo();
                                info.set("name", ei.index_title);
                                info.set("id1", "");
                                info.set("id2", "");
                                info.set("webUrl", convertPCBangumiWebUrlToMobile(ei.webplay_url));
                                // Each following episode costs a get_source call, playurl calls
                                // and a probe per URL, so long seasons make this slow.
                                List<HtmlVideoMediaInfo.StreamResource> resList = getBangumiVideoResList(ei.episode_id, bid, true);
                                // Episodes with no playable resource are dropped rather than added
                                // with an empty list.
                                if (resList!=null && resList.size()>0) {
                                    info.set("resList", resList);
                                    urls.add(info);
                                }
                            } else {
                                if (aid.equals(ei.episode_id)) {
                                    start = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "getVideoList exception", e);
                }
            }
        }
        return urls;
    }

    /**
     * Returns null only when the cid request fails. Otherwise the list comes from the shared
     * overload, which may be empty when no quality is detected.
     */
    static private List<HtmlVideoMediaInfo.StreamResource> getVideoResList(String aid, String part, String cookie, boolean full) {
        BiliVideoCidInfo cidInfo = getBiliVideoCid(aid, part, cookie);
        if (cidInfo == null) {
            return null;
        }
        // Overwrites whatever the JSON held, so the accepted qualities always come from the
        // playurl probe below.
        cidInfo.accept_quality = new ArrayList<>();

        String cid = getVideoCidFromInfo(cidInfo.cid);
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            List<String> accept_quality = new ArrayList<>();
            // The probe always asks for definition 1 (qn 16) only to read which qualities the
            // server accepts.
            String sign=getDefinitionSign("1", cid, String.valueOf(ts), String.valueOf(getQnFromDefinition(1)));
            String xml = getBiliVideoXML(cid, ts, sign, "1", String.valueOf(getQnFromDefinition(1)));

            // The while loop keeps only the last match. A reply containing
            // "<accept_quality><![CDATA[80,64,32,16]]>" gives qn values 80, 64, 32, 16, which map
            // to definitions 3, 2, 5, 1.
            Pattern p = Pattern.compile("<accept_quality><!\\[CDATA\\[([^\\]]*)\\]");
            Matcher m = p.matcher(xml);
            while (m.find()) {
                accept_quality = Arrays.asList(m.group(1).split(","));
            }
            for (String quality : accept_quality) {
                // An unknown qn maps to definition 0; a non-numeric entry throws, is logged, and
                // leaves only the definitions added before it.
                cidInfo.accept_quality.add(getDefinitionFromQn(Integer.valueOf(quality)));
            }
        } catch (Exception e) {
            Log.w(TAG, "getVideo accept quality exception", e);
        }
        // The same Referer is sent to every probe and stored in every stream's header map, so
        // playback uses the one the probe was accepted with.
        String referer="http://www.bilibili.com/video/av" + aid + "/";
        if (!TextUtils.isEmpty(part)) {
            referer += ("#page=" + part);
        }
        return getVideoResList(cidInfo, full, referer);
    }

    /**
     * If get_source fails, cid is "" and the playurl requests are still made; the regex then finds
     * no accepted qualities, and an empty list results.
     */
    static private List<HtmlVideoMediaInfo.StreamResource> getBangumiVideoResList(String aid, String bid, boolean full) {
        String cid = getBiliBangumiCid(aid);
        BiliVideoCidInfo cidInfo = new BiliVideoCidInfo();
        cidInfo.accept_quality = new ArrayList<>();
        cidInfo.cid = cid;

        try {
            String ts = String.valueOf(System.currentTimeMillis());
            List<String> accept_quality = new ArrayList<>();
            String sign=getDefinitionSign("1", cid, String.valueOf(ts), String.valueOf(getQnFromDefinition(1)));
            String xml = getBiliVideoXML(cid, ts, sign, "1", String.valueOf(getQnFromDefinition(1)));

            Pattern p = Pattern.compile("<accept_quality><!\\[CDATA\\[([^\\]]*)\\]");
            Matcher m = p.matcher(xml);
            while (m.find()) {
                accept_quality = Arrays.asList(m.group(1).split(","));
            }
            for (String quality : accept_quality) {
                cidInfo.accept_quality.add(getDefinitionFromQn(Integer.valueOf(quality)));
            }
        } catch (Exception e) {
            Log.w(TAG, "getVideo accept quality exception", e);
        }
        // Bangumi Referer combines the season id and the episode id, for example
        // ".../anime/5978/play#102342".
        String referer="http://bangumi.bilibili.com/anime/" + bid + "/play#" + aid;
        return getVideoResList(cidInfo, full, referer);
    }

    static private List<HtmlVideoMediaInfo.StreamResource> getVideoResList(BiliVideoCidInfo cidInfo, boolean full, String referer) {
        List<HtmlVideoMediaInfo.StreamResource> resList = null;
        try {
            resList = new ArrayList<>();
            // One timestamp is shared by every definition's signed request in this call.
            String ts = String.valueOf(System.currentTimeMillis());
            for (Integer definition : cidInfo.accept_quality) {
                // Definition 5 comes from qn 32.
                if (definition == 5) { // qn 32 is skipped
                    continue;
                }
                // Plain cids contain no "/", so extraction returns them unchanged; av cids still
                // hold the raw reply value, so extraction repeats per definition.
                String cid = getVideoCidFromInfo(cidInfo.cid);
                String sign=getDefinitionSign(String.valueOf(definition), cid, String.valueOf(ts), String.valueOf(getQnFromDefinition(definition)));
                String xml = getBiliVideoXML(cid, ts, sign, String.valueOf(definition), String.valueOf(getQnFromDefinition(definition)));

                // Unmapped definitions give -1 here, and that value is stored as res.
                int res = biliResSwitchQimoRes(definition);
                if (full) {
                    List<DUrlNode> urls = getUrlFromXML(xml);
                    String exten = "";
                    for (DUrlNode url : urls) {
                        // The first URL containing "mp4" or "flv" fixes the extension, and later
                        // segments lacking it are skipped; while the extension is unset, each URL
                        // is checked again.
                        if (TextUtils.isEmpty(exten)) {
                            if (url.url.contains("mp4")) {
                                exten="mp4";
                            } else if (url.url.contains("flv")) {
                                exten="flv";
                            }
                        } else if (!url.url.contains(exten)){
                            continue;
                        }
                        if (definition==2 && url.url.contains("-32.")) { // skip -32. streams for definition 2
                            continue;
                        } else if (definition==3 && (url.url.contains("-32.") || url.url.contains("-64."))) { // skip -32. and -64. streams for definition 3
                            continue;
                        }
                        // Each segment is probed separately, so one rejected segment drops from
                        // the list while the others stay.
                        if (isUrlAvailable(url.url, referer)) {
                            HtmlVideoMediaInfo.StreamResource sres = new HtmlVideoMediaInfo.StreamResource();
                            sres.set("res", res);
                            sres.set("url", url.url);
                            sres.set("order", url.order);
                            sres.set("header", getBiliRequestHeader(referer));
                            resList.add(sres);
                        }
                    }
                } else {
                    // If the XML yields no URL, get(0) throws and the catch below returns null for
                    // the whole call, not just for this definition.
                    DUrlNode url = getUrlFromXML(xml).get(0);
                    if (definition==2 && url.url.contains("-32.")) { // skip -32. streams for definition 2
                        continue;
                    } else if (definition==3 && (url.url.contains("-32.") || url.url.contains("-64."))) { // skip -32. and -64. streams for definition 3
                        continue;
                    }
                    // only single-segment videos
                    if (url.order != Integer.MIN_VALUE) {
                        continue;
                    }
                    if (isUrlAvailable(url.url, referer)) {
                        HtmlVideoMediaInfo.StreamResource sres = new HtmlVideoMediaInfo.StreamResource();
                        sres.set("res", res);
                        sres.set("url", url.url);
                        sres.set("order", url.order);
                        sres.set("header", getBiliRequestHeader(referer));
                        resList.add(sres);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure discards resources already collected for earlier definitions.
            Log.w(TAG, "getVideoResList exception", e);
            resList = null;
        }
        return resList;
    }

    /**
     * Uses the same User-Agent as isUrlAvailable; the Referer is left out when empty.
     */
    static private Map<String, String> getBiliRequestHeader(String referer) {
        Map<String, String> header = new HashMap();
        header.put("User-Agent", "Wget/1.17.1 (linux-gnu)");
        if (!TextUtils.isEmpty(referer)) {
            header.put("Referer", referer);
        }
        return header;
    }

    /**
     * Takes the text between the last "/" and the first ".xml": "a/b/12345.xml" gives "12345".
     * Input without either marker, such as "12345", comes back unchanged.
     */
    static private String getVideoCidFromInfo(String url) {
        String cid = url;
        int start = cid.lastIndexOf("/");
        int end = cid.indexOf(".xml");
        if (start!=-1 && end!=-1) {
            cid = cid.substring(start + 1, end);
        }
        return cid;
    }

    static private String getDefinitionSign(String definition, String cid, String ts, String qn) {
        // Keys appear in alphabetical order with player fixed at 1; the same five values must go
        // into the query, or the sign will not match what is sent.
        String param = "cid=" + cid + "&player=1&qn=" + qn + "&quality=" + definition +"&ts=" + ts;
        return GetNetKey.getKey(1, param);
    }
    /**
     * Parses the playurl XML with DOCTYPE declarations refused where the parser supports it. Parse
     * errors are logged, and the URLs collected so far, possibly none, are returned.
     */
    static private List<DUrlNode> getUrlFromXML(String xml) {
        List<DUrlNode> urlList = new ArrayList<>();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.w(TAG, "disallow-doctype-decl is not supported", e);
        }
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new InputSource(new StringReader(xml)));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName("durl");
            // A single durl is marked with order Integer.MIN_VALUE, which getVideoResList reads as
            // a single-segment stream. Zero durl elements fall to the loop below and give an empty
            // list.
            if (nodeList.getLength() == 1) {
                String real = replacePlatformInUrl(((Element)nodeList.item(0)).getElementsByTagName("url").item(0).getTextContent());
                DUrlNode urlNode = new DUrlNode();
                urlNode.order = Integer.MIN_VALUE;
                if (!TextUtils.isEmpty(real)) {
                    urlNode.url = real;
                    urlList.add(urlNode);
                }
            } else {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    DUrlNode urlNode = new DUrlNode();
                    Element element = (Element)nodeList.item(i);
                    // Converts the 1-based order element to a 0-based index: orders 1, 2, 3 become
                    // 0, 1, 2.
                    urlNode.order = Integer.valueOf(element.getElementsByTagName("order").item(0).getTextContent()) - 1; // begin as 0
                    String real = replacePlatformInUrl(element.getElementsByTagName("url").item(0).getTextContent());
                    if (!TextUtils.isEmpty(real)) {
                        urlNode.url = real;
                        urlList.add(urlNode);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getUrlFromXML exception", e);
        }
        return  urlList;
    }

    static private List<String> getUrlFromNode(String nodes) {
        List<String> urlList = new ArrayList<>();
        Pattern p = Pattern.compile("<url><!\\[CDATA\\[([^\\]]*)\\]");
        Matcher m = p.matcher(nodes);
        while (m.find()) {
            String url = m.group(1);
            url = replacePlatformInUrl(url);
            urlList.add(url);
        }
        return  urlList;
    }
    static private String replacePlatformInUrl(String url) {
        // Адрес возвращается без изменений.
        return  url;
    }
    /**
     * The page goes in the query and the mobile page address goes in as Referer; any failure, or a
     * missing proxy, gives null.
     */
    static private BiliVideoCidInfo getBiliVideoCid(String aid, String part, String cookie) {
        String newCookie = cookie;

        if (mBiliCidRequest == null) {
            initBiliCidRequest();
        }

        if (mBiliCidRequest != null) {
            try {
                String result = mBiliCidRequest.getVideoCid(aid, part, "http://m.bilibili.com/video/av" + aid + ".html", newCookie);
                return mGson.fromJson(result, BiliVideoCidInfo.class);
            } catch (Exception e) {
                Log.w(TAG, "getBiliVideoCid exception", e);
            }
        }

        return  null;
    }

    /**
     * Returns "" on failure; callers then find no accepted qualities, and getUrlFromXML gets no
     * URL out of it.
     */
    static private String getBiliVideoXML(String cid, String ts, String sign, String definition, String qn){
        String xml = "";

        if (mBiliVideoRequest == null) {
            initBiliVideoRequest();
        }

        if (mBiliVideoRequest != null) {
            try {
                xml = mBiliVideoRequest.getVideoXML("1", ts, cid, sign, definition, qn);

            } catch (Exception e) {
                Log.w(TAG, "getBiliVideoCid exception", e);
            }
        }
        return xml;
    }

    /**
     * Reads result.cid as a string; any network or JSON error gives "".
     */
    static private String getBiliBangumiCid(String aid) {
        String cid = "";
        if (mBiliBangumiRequest==null) {
            initBiliBangumiRequest();
        }
        if (mBiliBangumiRequest!=null) {
            try {
                String result = mBiliBangumiRequest.getSource(aid);
                JsonParser parser = new JsonParser();
                cid = parser.parse(result).getAsJsonObject().getAsJsonObject("result").get("cid").getAsString();
            } catch (Exception e) {
                Log.w(TAG, "getBiliBangumiCid exception", e);
            }
        }
        return cid;
    }

    static private BiliSeasonInfo getBiliBangumiSeason(String bid) {
        if (mBiliBangumiRequest==null) {
            initBiliBangumiRequest();
        }
        if (mBiliBangumiRequest!=null) {
            try {
                String result = mBiliBangumiRequest.getSeasonInfo(bid);
                JsonParser parser = new JsonParser();
                // The "result" object is serialized back to a string so Gson can map it onto
                // BiliSeasonInfo.
                String seasoninfo = parser.parse(result).getAsJsonObject().getAsJsonObject("result").toString();
                return mGson.fromJson(seasoninfo, BiliSeasonInfo.class);
            } catch (Exception e) {
                Log.w(TAG, "getBiliBangumiSeason exception", e);
            }
        }
        return  null;
    }
    static private void initBiliCidRequest() {
        // LogLevel.BASIC logs only the request line and response status, not headers or bodies.
        RestAdapter retrofit = new RestAdapter.Builder().setEndpoint(BILI_CID_SERVER)
                .setLogLevel(RestAdapter.LogLevel.BASIC).setClient(getClient(mConnectTimeOut, mConnectTimeOutUnit)).setConverter(convert).build();
        mBiliCidRequest = retrofit.create(BiliCidRequest.class);
    }

    static private void initBiliVideoRequest() {
        // FULL logs the complete request and reply, including the signed playurl query and the XML
        // body.
        RestAdapter retrofit = new RestAdapter.Builder().setEndpoint(BILI_SERVER)
                .setLogLevel(RestAdapter.LogLevel.FULL).setClient(getClient(mConnectTimeOut, mConnectTimeOutUnit)).setConverter(xmlConvert).build();
        mBiliVideoRequest = retrofit.create(BiliVideoRequest.class);
    }

    static private void initBiliBangumiRequest() {
        RestAdapter retrofit = new RestAdapter.Builder().setEndpoint(BILI_BANGUMI_SERVER)
                .setLogLevel(RestAdapter.LogLevel.FULL).setClient(getClient(mConnectTimeOut, mConnectTimeOutUnit)).setConverter(convert).build();
        mBiliBangumiRequest = retrofit.create(BiliBangumiRequest.class);
    }

    /**
     * Any response other than 403 counts as available, including 404 or 5xx; only an IOException,
     * such as a 5-second timeout, returns false.
     */
    static private boolean isUrlAvailable(String videoUrl, String referer) {
        boolean bRet = false;
        try {
            URL url = new URL(videoUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Referer", referer);
            conn.setRequestProperty("User-Agent", "Wget/1.17.1 (linux-gnu)");

            conn.connect();
            int responseCode = conn.getResponseCode();
            Log.d(TAG, videoUrl + " responseCode: " + responseCode);
            bRet = responseCode!=403; // 403(Forbidden URL)
        } catch (IOException e) {
            Log.w(TAG, "isUrlAvailable exception", e);
        }
        return bRet;
    }

    /**
     * ".../anime/5978/play#102342" splits on "#" to aid "102342" and on "/" to bid "5978", giving
     * ".../mobile/anime/5978/play/102342". Without "#", aid is the whole input.
     */
    static private String convertPCBangumiWebUrlToMobile(String pc) {
        String web = "";
        String[] aids = pc.split("#");
        if (aids.length>0) {
            String aid = aids[aids.length-1];
            String[] ids = pc.split("/");
            if (ids.length>=3) {
                String bid = ids[ids.length-2];
                web = "http://bangumi.bilibili.com/mobile/anime/" + bid + "/play/" + aid;
            }
        }
        return web;
    }

    /**
     * Each call wraps the one shared OkHttp client in a new OkClient, so all three adapters and
     * getDanmaku share connections and timeouts.
     */
    synchronized private static OkClient getClient(long timeOut, TimeUnit unit){

        return new OkClient(getOkHttpClient(timeOut, unit));

    }
    private static OkHttpClient mOkHttpSingletonClient = null;
    /**
     * Synchronized so only one client is ever built; the timeout arguments matter only on the
     * first call.
     */
    synchronized private static OkHttpClient getOkHttpClient(long timeOut, TimeUnit unit){

        if (mOkHttpSingletonClient == null ){

            mOkHttpSingletonClient = new OkHttpClient();
            mOkHttpSingletonClient.setConnectTimeout(timeOut, unit);
            mOkHttpSingletonClient.setReadTimeout(timeOut, unit);
        }

        return  mOkHttpSingletonClient;
    }

    // definition -> resolution type code
    static public int biliResSwitchQimoRes(int num){
        // Definitions outside 1 to 4, including 5 and the 0 that unknown qn values map to, return
        // -1.
        switch(num){
            case 1:
                return 10004;
            case 2:
                return 10001;
            case 3:
                return 10003;
            case 4:
                return 10002;
            default:
                return -1;
        }
    }

    static private int getQnFromDefinition(int num) {
        // Any definition outside 1 to 5 gives qn 0, so definition 0 from an unknown qn is
        // requested with qn=0.
        switch (num) { // definition -> qn of the playurl API
            case 1:
                return 16;
            case 2:
                return 64;
            case 3:
                return 80;
            case 4:
                return 112;
            case 5:
                return 32;
        }
        return 0;
    }

    static private int getDefinitionFromQn(int num) {
        // qn 48 also maps to 2, so 48 comes back as 64 on the return trip through
        // getQnFromDefinition.
        switch (num) { // qn of the playurl API -> definition
            case 16:
                return 1;
            case 64:
            case 48:
                return 2;
            case 80:
                return 3;
            case 112:
                return 4;
            case 32:
                return 5;
        }
        return 0;
    }

}
