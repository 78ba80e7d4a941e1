/*
 * Scrapes a video site's player pages to produce playable stream entries and a list of the
 * episodes that follow the current one. getVideoRes resolves the stream inside the page's iframe
 * first, then each backup source listed in the same page. Each resolution either reads a url:'...'
 * literal from the frame HTML or rebuilds the frame's $.get request and reads data.url from its
 * JSON answer. A result that contains getEmbedTv is resolved once more through a Retrofit form
 * POST. getHtml is the shared fetch step, and most failures are logged and turned into an empty
 * string or list.
 */
package com.telledex.simpleplayer.landerel.api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class HanjuVideoUtils {

    private static final String TAG = "HanjuVideoUtils";
    /**
     * Number of attempts getHtml makes for one URL before it gives up and returns an empty string.
     */
    private static int MAX_RETRY_COUNT = 5;
    /**
     * Shared Gson instance, used both to parse the $.get parameter object and to parse the JSON
     * responses.
     */
    private static Gson mGson = new GsonBuilder().create();

    /**
     * Used only by getEmbedTvUrl, as both the connect and the read timeout of the shared OkHttp
     * client; getHtml and getVideoJson set their own timeouts.
     */
    private static final long mConnectTimeOut = 5000;
    private static final TimeUnit mConnectTimeOutUnit = TimeUnit.MILLISECONDS;
    private static BangumiConvert convert = new BangumiConvert();
    /**
     * Created on the first getEmbedTvUrl call and reused after that, so the timeouts passed on
     * that first call are the ones that stick.
     */
    private static OkHttpClient mOkHttpSingletonClient = null;

    /**
     * Handles only "gettvid" with at least two parameters: parameters[0] is the namespace the
     * plugin matched on and parameters[1] is the page URL. The result is the digits between
     * /player/ and .html, e.g. ".../player/123.html" gives "123". Any other command or URL gives
     * null.
     */
    public static Object controlCommand(String command, Object... parameters){
        if("gettvid".equals(command) && parameters.length >= 2){
            String webUrl = (String) parameters[1];
            Pattern p = Pattern.compile("/player/(\\d*?).html");
            Matcher m = p.matcher(webUrl);
            if(m.find()){
                String s = m.group(1);
                Log.d(TAG, "tvid is " + s);
                return s;
            }
        }
        return null;
    }

    /**
     * The page is fetched here for its backup list and fetched again inside getVideoUrlFromH5.
     * Each entry carries one URL, as both url and urls, plus the header map. res is 30000 +
     * priority * 100, and priority counts only entries that resolved. If the primary resolves, it
     * is 30100 and the first resolved backup is 30200; if the primary fails, the first backup
     * takes 30100.
     */
    public static List<HtmlVideoMediaInfo.StreamResource> getVideoRes(String webUrl){
        List<HtmlVideoMediaInfo.StreamResource> definitionList = new ArrayList<HtmlVideoMediaInfo.StreamResource>();
        String htmlContent = getHtml(webUrl);

        // 当前播放地址
        int priority = 1;
        String url = getVideoUrlFromH5(webUrl);
        if(!TextUtils.isEmpty(url)){
            HtmlVideoMediaInfo.StreamResource resource = new HtmlVideoMediaInfo.StreamResource();
            List<String> urls = new ArrayList<String>();
            urls.add(url);
            resource.set("res", 30000 + priority * 100);
            resource.set("url", url);
            resource.set("header", getRequestHeader());
            resource.set("urls", urls);
            definitionList.add(resource);
            // Incremented only after a success, so the res values of the kept entries stay
            // consecutive.
            priority++;
        }

        // 备用播放地址
        List<String> backupSrc = getBackupFromHtml(htmlContent);
        for(String src : backupSrc){
            String backupUrl = getBackupVideoUrl(src);
            if(!TextUtils.isEmpty(backupUrl)){
                HtmlVideoMediaInfo.StreamResource resource = new HtmlVideoMediaInfo.StreamResource();
                List<String> urls = new ArrayList<String>();
                urls.add(backupUrl);
                resource.set("res", 30000 + priority * 100);
                resource.set("url", backupUrl);
                resource.set("header", getRequestHeader());
                resource.set("urls", urls);
                definitionList.add(resource);
                priority++;
            }
        }

        return definitionList;
    }

    /**
     * The current episode id is taken from webUrl, and only links that come after that id in the
     * page are returned. Each returned episode page is fetched for its title, which costs one
     * request per episode with up to MAX_RETRY_COUNT attempts each. If webUrl has no
     * /player/<digits>.html, the list is empty.
     */
    public static List<HtmlVideoMediaInfo> getVideoList(String webUrl){
        List<HtmlVideoMediaInfo> mediaList = new ArrayList<HtmlVideoMediaInfo>();
        String htmlContent = getHtml(webUrl);

        Pattern p = Pattern.compile("/player/(\\d*?).html");
        Matcher m = p.matcher(webUrl);
        if(m.find()){
            String currentPage = m.group(1);
            Log.d(TAG, "currentPage is " + currentPage);

            // Matches only anchors whose text is all digits; e.g. `/player/456.html">2<` gives
            // page "456" and name "2".
            p = Pattern.compile("/player/(\\d*?).html\">(\\d*)<");
            m = p.matcher(htmlContent);
            boolean findCurIndex = false;
            while(m.find()) {
                if (m.groupCount() == 2) {
                    String page = m.group(1);
                    String name = m.group(2);
                    Log.d(TAG, "get page: " + page + "No. " + name);
                    // Once the current id has been seen, findCurIndex stays true and every later
                    // link is collected. If the current id never appears, nothing is added.
                    if(page.equals(currentPage)){
                        findCurIndex = true;
                        continue;

                    }

                    if(findCurIndex){
                        // Swaps only the player path inside webUrl, so the host and any other
                        // parts of the URL are kept.
                        String web = webUrl.replaceAll("/player/(\\d*?).html", "/player/" + page + ".html");
                        String title = getTitleFromH5(web);
                        if(TextUtils.isEmpty(title)){
                            // Falls back to the link's digit text when the episode page yields no
                            // title.
                            title = name;
                        }
                        HtmlVideoMediaInfo tmp = new HtmlVideoMediaInfo();
                        tmp.set("name", title);
                        tmp.set("id1", "");
                        tmp.set("id2", "");
                        tmp.set("webUrl", web);
                        mediaList.add(tmp);
                    }

                }
            }
        }

        return mediaList;
    }

    /**
     * Returns the text up to the first '<' after the first element with class="title". It returns
     * "" when there is no such element or the fetch fails.
     */
    private static String getTitleFromH5(String webUrl){
        String htmlContent = getHtml(webUrl);
        String title = "";
        Pattern p = Pattern.compile("class=\"title\".*?>(.*?)<.*?>");
        Matcher m = p.matcher(htmlContent);
        if(m.find()){
            title = m.group(1);
        }

        return title;
    }

    /**
     * Works in two stages: the iframe src is assumed to be protocol-relative (e.g.
     * "//host/v.html"), so "https:" is prepended, and that frame is fetched. If the frame holds no
     * url:'...' literal, its $.get call is rebuilt as a GET URL and the JSON answer supplies the
     * URL.
     */
    private static String getVideoUrlFromH5(String webUrl){
        String htmlContent = getHtml(webUrl);
        String src = "https:" + getFrameSrcFromHtml(htmlContent);
        String frameContent = getHtml(src);
        String url = getUrlFromFrameContent(frameContent);
        if(TextUtils.isEmpty(url)){
            String request = getRequestFromHtml(frameContent);
            String json = getVideoJson(request);
            url = getVideoUrl(json);
            if(url.contains("getEmbedTv")){
                url = getEmbedTvUrl(url);
            }
        }

        return url;
    }

    /**
     * Same resolution as the second stage of getVideoUrlFromH5, but the frame is fetched from a
     * fixed index.php address with the backup source appended as the path parameter.
     */
    private static String getBackupVideoUrl(String src){
        String frameContent = getHtml("https://ww4.hanjutv.com/index.php?path=" + src);
        String url = getUrlFromFrameContent(frameContent);
        if(TextUtils.isEmpty(url)){
            String request = getRequestFromHtml(frameContent);
            String json = getVideoJson(request);
            url = getVideoUrl(json);
            if(url.contains("getEmbedTv")){
                url = getEmbedTvUrl(url);
            }
        }

        return url;
    }

    /**
     * Uses a new OkHttpClient with default timeouts on each attempt, and only status 200 counts as
     * success. Lines are joined without separators, so the regexes that run later see the whole
     * body as one line.
     */
    private static String getHtml(String webUrl){
        Log.d(TAG, "getHtml, " + webUrl);
        for(int i = 0; i < MAX_RETRY_COUNT; i++){
            try {

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(webUrl).build();
                Response response = client.newCall(request).execute();

                // Any other status is logged and the loop tries again, until MAX_RETRY_COUNT
                // attempts have been used.
                if(response.code() == 200){
                    InputStream in = response.body().byteStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response to string
                        result.append(line);
                    }
                    response.body().close();

                    return result.toString();
                }else{
                    Log.d(TAG, "response code " + response.code() + ", " + response.message());
                }
            } catch (Exception e) {
                Log.w(TAG, "getHtml exception", e);
            }
        }
        return "";
    }

    /**
     * The DOTALL pattern is greedy, so it spans from the first "<iframe" to the last "</iframe>".
     * The src value is read from the first src=" inside that span; e.g. ` src="//host/v.html" ...`
     * gives "//host/v.html". Substring failures are logged and leave "".
     */
    private static String getFrameSrcFromHtml(String htmlContent){
        String src = "";
        Log.d(TAG, "htmlContent: " + htmlContent);
        Pattern p = Pattern.compile("<iframe(.*)</iframe>", Pattern.DOTALL);
        Matcher matcher = p.matcher(htmlContent);
        String iFrame = "";
        if(matcher.find()){
            iFrame = matcher.group(1);
        }
        Log.d(TAG, "get iframe: " + iFrame);

        try {
            int srcStartIndex = iFrame.indexOf("src=\"");
            int srcEndIndex = iFrame.indexOf("\"", srcStartIndex + 5);
            src = iFrame.substring(srcStartIndex + 5, srcEndIndex);
            Log.d(TAG, "get iframe src: " + src);
        }catch(Exception e){
            Log.w(TAG, "get iframe exception", e);
        }
        return src;
    }

    /**
     * Takes the first swiper-wrapper list and splits it on "/li". Piece 0 holds everything up to
     * the first item's closing tag, so the first item's source is not collected. Each later piece
     * contributes the first _switchSource('...') argument it contains; the trailing "></ul>" piece
     * matches nothing.
     */
    private static List<String> getBackupFromHtml(String htmlContent){
        Log.d(TAG, "getBackupPathFromHtml: " + htmlContent);

        Pattern p = Pattern.compile("<ul class=\"swiper-wrapper clearfix\".*?</ul>", Pattern.DOTALL);
        Matcher matcher = p.matcher(htmlContent);
        String playList = "";
        if(matcher.find()){
            playList = matcher.group(0);
        }
        List<String> backup = new ArrayList<String>();
        String[] streams = playList.split("/li");
        p = Pattern.compile("_switchSource\\('(.*?)'", Pattern.DOTALL);
        for(int i = 1; i < streams.length; i++){
            String str = "";
            matcher = p.matcher(streams[i]);
            if(matcher.find()) {
                str = matcher.group(1);
                backup.add(str);
            }
        }

        return backup;
    }

    private static String getRequestFromHtml(String htmlContent){
        Pattern p = Pattern.compile("\\$.get(.*)," , Pattern.DOTALL);
        Matcher matcher = p.matcher(htmlContent);
        String request = "";
        if(matcher.find()){
            request = matcher.group(1);
        }
        Log.d(TAG, "get request: " + request);
        String requestUrl = "";
        try{
            int srcEndIndex = request.indexOf(",");
            String host = "https:" + request.substring(2, srcEndIndex - 1);
            String params = request.substring(request.indexOf("{"), request.indexOf("}") + 1);
            HashMap<String, String> paramMap = (HashMap<String, String>)mGson.fromJson(params, HashMap.class);
            StringBuilder sb = new StringBuilder(host);
            sb.append("?");
            for(String key : paramMap.keySet()){
                sb.append(key + "=" + Uri.encode(paramMap.get(key)));
                sb.append("&");
            }
            requestUrl = sb.toString();
            Log.d(TAG, "get request address: " + requestUrl);

        }catch(Exception e){
            Log.w(TAG, "process request exception: " + request, e);
        }
        return requestUrl;
    }

    /**
     * Makes one plain GET with no caching, 3 s connect and read timeouts, and no retries, joining
     * the body lines without separators. It returns "" on a status other than 200 or on any
     * exception, including the empty URL that a failed getRequestFromHtml produces.
     */
    private static String getVideoJson(String url){
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == 200) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // 存储返回值
                StringBuffer responseString = new StringBuffer();
                String tmpStringReader;
                // 循环读取返回值
                while ((tmpStringReader = bufferedReader.readLine()) != null) {
                    responseString.append(tmpStringReader);
                }
                inputStream.close();
                bufferedReader.close();
                return responseString.toString();
            }
        }catch(Exception e){
            Log.w(TAG, "getVideoJson exception", e);
        }

        return "";
    }

    /**
     * Reads data.url through HanjuVideoInfo. Empty or unparsable JSON ends in a caught exception,
     * and "" is returned.
     */
    private static String getVideoUrl(String json){
        String url = "";
        try{
            HanjuVideoInfo videoInfo = mGson.fromJson(json, HanjuVideoInfo.class);
            url = videoInfo.data.url;
        }catch (Exception e){
            Log.w(TAG, "getVideoUrl exception", e);
        }

        return url;
    }

    private static String getUrlFromFrameContent(String content){
        Pattern p = Pattern.compile("url:'(.*?)'," , Pattern.DOTALL);
        Matcher matcher = p.matcher(content);
        String url = "";
        if(matcher.find()){
            url = matcher.group(1);
        }
        Log.d(TAG, "get url: " + url);
        if(!TextUtils.isEmpty(url) && !url.startsWith("http")){
            if(url.contains("http")){
                url = url.substring(url.indexOf("http"));
            }else{
                url = "";
            }
        }

        return url;
    }

    /**
     * Splits the URL on "/" and reads the segment before getEmbedTv as the domain and the next
     * three as id, channelId and code. For ".../host/getEmbedTv/1/2/3" that gives "host", "1", "2"
     * and "3". With fewer than three segments after getEmbedTv it returns "". The POST answer is
     * parsed as TaijuVideoInfo, and data.tv.videoPath is returned.
     */
    private static String getEmbedTvUrl(String webUrl){
        String[] params = webUrl.split("/");
        String id = "";
        String channelId = "";
        String code = "";
        String domain = "";

        for(int i = 0; i < params.length; i++) {
            if ("getEmbedTv".equals(params[i])) {
                if (i + 3 >= params.length) {
                    return "";
                }
                domain = params[i - 1].trim();
                id = params[i + 1].trim();
                channelId = params[i + 2].trim();
                code = params[i + 3].trim();
                break;
            }
        }

        // A new RestAdapter is built on every call, while the OkHttp client under it is the shared
        // singleton; logging is set to FULL.
        EmbedTvRequest embedTvRequest = new RestAdapter.Builder().setEndpoint("https://" + domain).
                setLogLevel(RestAdapter.LogLevel.FULL).
                setClient(getClient(mConnectTimeOut, mConnectTimeOutUnit)).
                setConverter(convert).build().
                create(EmbedTvRequest.class);

        String url = "";

        try{
            String json = embedTvRequest.getEmbedTvUrl(id, channelId, code);
            TaijuVideoInfo videoInfo = mGson.fromJson(json, TaijuVideoInfo.class);
            url = videoInfo.data.tv.videoPath;
        }catch(Exception e){
            Log.w(TAG, "getEmbedTvUrl exception", e);
        }

        return url;
    }

    private static OkClient getClient(long connectionTimeout, TimeUnit unit) {
        return new OkClient(getOkHttpClient(connectionTimeout, unit));
    }

    /**
     * Only the first call applies its arguments; later calls return the existing client and ignore
     * the timeouts passed in.
     */
    private static OkHttpClient getOkHttpClient(long connectionTimeout, TimeUnit unit) {
        if (mOkHttpSingletonClient == null) {
            mOkHttpSingletonClient = new OkHttpClient();
            mOkHttpSingletonClient.setConnectTimeout(connectionTimeout, unit);
            mOkHttpSingletonClient.setReadTimeout(connectionTimeout, unit);
        }

        return mOkHttpSingletonClient;
    }

    /**
     * Synchronous form-encoded POST to /embed/getEmbedTv on the adapter's endpoint, sending id,
     * channelId and code as form fields.
     */
    public interface EmbedTvRequest {
        @POST("/embed/getEmbedTv")
        @FormUrlEncoded
        String getEmbedTvUrl(
                @Field("id") String id,
                @Field("channelId") String channelId,
                @Field("code") String code);
    }

    /**
     * A new map is built for each stream entry, holding a fixed Referer value.
     */
    private static Map<String, String> getRequestHeader(){
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Referer", "https://www.fantasy.tv/videoAd/pcVideo.html");

        return headers;
    }
}
