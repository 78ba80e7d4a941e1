/*
 * Wraps the backend HTTP APIs a TV-side player needs as blocking static calls that return parsed
 * info objects or null. These cover album and episode lists, VIP and live authorization, QR login,
 * user info, coupons, titles and lyrics. Each API has a Retrofit 1 interface, and a matching init
 * method builds its adapter on first use and keeps it in a static field; every adapter except the
 * SDV-list one shares the one OkHttpClient handed out by getClient. Responses are parsed with Gson
 * or a JSON tree, and a code other than "A00000" or any exception usually ends as null, an empty
 * map or a default. Several requests carry an MD5 signature over a fixed field order, or a
 * signature from the native NativeTmcPlayer, so the signed text and the sent parameters must be
 * changed together; all calls block the calling thread, so Android callers must stay off the main
 * thread.
 */
package com.telledex.multiscreen.qimo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qidun.tvapi.NativeTmcPlayer;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.multiscreen.qimo.info.LiveProgramInfo;
import com.telledex.multiscreen.qimo.info.LoginInfo;
import com.telledex.multiscreen.qimo.info.QimoAlbumInfo;
import com.telledex.multiscreen.qimo.info.QimoAuthInfo;
import com.telledex.multiscreen.qimo.info.QimoBossInfo;
import com.telledex.multiscreen.qimo.info.QimoInfo;
import com.telledex.multiscreen.qimo.info.QimoLiveAuthInfo;
import com.telledex.multiscreen.qimo.info.QimoVidRelationInfo;
import com.telledex.multiscreen.qimo.info.ResolvePassportInfo;
import com.telledex.multiscreen.qimo.info.SDVListInfo;
import com.telledex.multiscreen.qimo.info.LandeRelPlayInfo;
import com.telledex.multiscreen.qimo.info.UGCInfo;
import com.telledex.multiscreen.qimo.info.UseVodCouponInfo;
import com.telledex.multiscreen.qimo.info.UserInfo;
import com.telledex.multiscreen.qimo.info.VodCouponInfo;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.superplayer.video.VideoRecorderClient;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.IdUtils;
import com.telledex.utils.SysUtils;
import com.telledex.utils.VersionUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class LandeRelClient {
    private static final String TAG         = "LandeRelClient";
    /**
     * Appended as the src query value to every avlist-style path below; being a compile-time
     * constant lets it appear inside the annotation strings.
     */
    private static final String SRC_KEY     = "YOUR_SRC_KEY";
    /**
     * Converter for every adapter whose interface methods return String; streamConvert is used
     * only by the QR adapter, whose methods return InputStream so the image bytes can be decoded
     * directly.
     */
    private static LandeRelConvert convert = new LandeRelConvert();
    private static StreamConvert streamConvert = new StreamConvert();
    /**
     * Each of these request fields starts null and is filled by its init method the first time a
     * public call needs it; finalization clears some of them so they are rebuilt on next use.
     */
    private static AvlistRequest            mAvlistRequest                                    = null;
    private static VipAuthRequest           mVipAuthRequest                                   = null;
    private static VipLiveAuthRequest       mVipLiveAuthRequest                                 = null;
    private static QRRequest			    mQRRequest									     = null;
    private static VipVideoCheckRequest     mVipVideoCheckRequest                             = null;
    private static GetUserInfoRequest       mGetUserInfoRequest                               = null;
    private static GetQRLoginTokenRequest   mGetQRLoginTokenRequest                           = null;
    private static GetIsTokenLoginRequest   mGetIsTokenLoginRequest                           = null;
    private static GetUGCRequest            mGetUGCRequest                                    = null;
    private static GetLiveProgramInfoRequest      mGetLiveProgramInfoRequest                      = null;
    private static GetSDVListRequest        mGetSDVListRequest                                = null;
    private static GetTencentTitleRequest   mGetTencentTitleRequest                           = null;
    private static GetVideoNameRequest      mGetVideoNameRequest                              = null;
    private static GetVideoResListRequest   mGetVideoResListRequest                           = null;
    private static GetVidRelationRequest    mGetVidRelationRequest                            = null;
    /**
     * The three StoreService fields share one interface but point at different servers, so each
     * must only be called with the methods meant for its own endpoint, as getAlbumCover,
     * getSongLyric and getNativeSongId do.
     */
    private static StoreService             storeService = null;
    private static StoreService             qplayService = null;
    private static StoreService             cloudMusicService = null;
    private static VodCouponRequest         mVodCouponRequest;
    private static GetResolvePassportIp     mGetResolvePassportIp      = null;
    private static LandeRelApiRequest          mLanderelApiRequest;

    /**
     * Single OkHttpClient behind almost every adapter; created on demand by getClient or
     * getHttpClient and dropped by finalization.
     */
    private static OkHttpClient mOkHttpSingletonClient = null;

    /**
     * Native helper that produces the qd_sc signature for the user-info calls and the vf/qd_v
     * values in getResList. It is built when the class is first loaded: on a dongle it gets an
     * empty path and the context is not touched, otherwise ContextUtil.getContext() must already
     * return a context so the library path under the app data directory can be formed.
     */
    private static NativeTmcPlayer mNativeTmcPlayer  = new NativeTmcPlayer(LandeRelFeatureUtils.getInstance().isDongle()
            ? "" :  ContextUtil.getContext().getFilesDir().getParent() + "/systemlib/libqidunkey.so");//"" / path
    /**
     * Shared Gson instance for every parse here; fields the JSON lacks stay at their Java
     * defaults.
     */
    private static Gson gson = new GsonBuilder().create();

    /**
     * Language code cached by getLang after its first successful lookup.
     */
    private static String lang = null;

    // 缓存视频的VIP校验结果，一天后过期
    private static class QimoVIPCache {
        /**
         * One tvid's VIP verdict together with the System.currentTimeMillis() value at which it
         * was stored.
         */
        public boolean isVIPVideo;
        public long timeStamp;
        public QimoVIPCache(boolean isVIP, long time) {
            isVIPVideo = isVIP;
            timeStamp = time;
        }
        /**
         * Entries live one day: 3600*24*1000L is 86,400,000 ms, so an entry stored at time T
         * counts as expired once the clock passes T + 86,400,000, compared in long milliseconds.
         */
        public boolean isExpired(){
            long curTime = System.currentTimeMillis();
            if (curTime - timeStamp > 3600*24*1000L) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Keyed by tvid alone, so the same tvid under two albums shares one entry; only isVipVideo
     * reads and writes it, and entries are overwritten but never removed.
     */
    private static Map<String, QimoVIPCache> mVideoBossCacheMap = new HashMap<String, QimoVIPCache>();

    /**
     * Retrofit client on HttpURLConnection, used only by the SDV-list adapter in place of the
     * shared OkHttp client; each opened connection gets Config.getConnectTimeOut() as both connect
     * and read timeout.
     */
    static class MyUrlConnectionClient extends UrlConnectionClient {
        @Override
        protected HttpURLConnection openConnection(Request request) throws IOException {
            // 在此设置属性...
            HttpURLConnection connection = super.openConnection(request);
            // The long from Config is narrowed to int because HttpURLConnection takes int timeouts
            // in milliseconds.
            connection.setConnectTimeout((int)Config.getConnectTimeOut());
            connection.setReadTimeout((int)Config.getConnectTimeOut());
            return connection;
        }
    }

    /**
     * Builds the album/avlist adapter; FULL logging writes request lines, headers and bodies to
     * the log. The same pattern repeats in every init method below: endpoint from Config, shared
     * client, String converter. The methods differ only in endpoint, timeout choice and log level.
     */
    private static void initAvlistRequest(){
        mAvlistRequest = new RestAdapter.Builder().setEndpoint(Config.getAvlistServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(AvlistRequest.class);
    }

    /**
     * VIP playback authorization adapter on the VIP-auth server with the normal timeout.
     */
    private static void initVipAuthRequest() {
        mVipAuthRequest = new RestAdapter.Builder().setEndpoint(Config.getVipAuthServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(VipAuthRequest.class);
    }

    /**
     * Live authorization uses the same VIP-auth server as initVipAuthRequest but its own
     * interface.
     */
    private static void initVipLiveAuthRequest() {
        mVipLiveAuthRequest = new RestAdapter.Builder().setEndpoint(Config.getVipAuthServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(VipLiveAuthRequest.class);
    }

    /**
     * The only adapter using streamConvert, so QRRequest methods hand back the raw response
     * stream.
     */
    private static void initQRRequest() {
        mQRRequest = new RestAdapter.Builder().setEndpoint(Config.getVipServServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(streamConvert).build()
                .create(QRRequest.class);
    }

    private static void initVipVideoCheckRequest() {
        mVipVideoCheckRequest = new RestAdapter.Builder().setEndpoint(Config.getVipVidepCheckServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(VipVideoCheckRequest.class);
    }

    /**
     * Passport user-info adapter on the short timeout; logging is NONE here, so Retrofit writes
     * neither the auth cookie in the query nor the body to the log.
     */
    private static void initGetUserInfoRequest() {
        mGetUserInfoRequest = new RestAdapter.Builder().setEndpoint(Config.getPassportServer())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetUserInfoRequest.class);
    }

    /**
     * Adapter for the passport fallback-address lookup, on the short timeout.
     */
    private static void initGetResolvePassportRequest() {
        mGetResolvePassportIp = new RestAdapter.Builder().setEndpoint(Config.getPassportHAServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetResolvePassportIp.class);
    }

    /**
     * QR login token generation and the token polling adapter below share the passport server and
     * the short timeout.
     */
    private static void initGetQRLoginTokenRequest() {
        mGetQRLoginTokenRequest = new RestAdapter.Builder().setEndpoint(Config.getPassportServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetQRLoginTokenRequest.class);
    }

    private static void initGetIsTokenLoginRequest() {
        mGetIsTokenLoginRequest = new RestAdapter.Builder().setEndpoint(Config.getPassportServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetIsTokenLoginRequest.class);
    }

    private static void initGetUGCRequest() {
        mGetUGCRequest = new RestAdapter.Builder().setEndpoint(Config.getVideoReferenceServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetUGCRequest.class);
    }

    private static void initGetLiveInfoRequest() {
        mGetLiveProgramInfoRequest = new RestAdapter.Builder().setEndpoint(Config.getLiveInfoServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetLiveProgramInfoRequest.class);
    }

    /**
     * The only adapter not built through getClient; it uses MyUrlConnectionClient and its
     * per-connection timeouts instead.
     */
    private static void initGetSDVListRequest() {

        mGetSDVListRequest = new RestAdapter.Builder().setEndpoint(Config.getAvlistServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new MyUrlConnectionClient())
                .setConverter(convert).build()
                .create(GetSDVListRequest.class);
    }

    /**
     * Title lookup adapter on its own server with the short timeout.
     */
    private static void initGetTencentTitleRequest() {
        mGetTencentTitleRequest = new RestAdapter.Builder().setEndpoint(Config.getTencentServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetTencentTitleRequest.class);
    }

    /**
     * Name lookup reuses the avlist server but with the short timeout rather than the normal one.
     */
    private static void initGetVideoNameRequest() {
        mGetVideoNameRequest = new RestAdapter.Builder().setEndpoint(Config.getAvlistServer())
                .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetVideoNameRequest.class);
    }

    private static void initGetVideoResListRequest() {
        mGetVideoResListRequest = new RestAdapter.Builder().setEndpoint(Config.getReslistServer())
                .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetVideoResListRequest.class);
    }

    private static void initGetVidRelationRequest() {
        mGetVidRelationRequest = new RestAdapter.Builder().setEndpoint(Config.getLanderelHostServer())
                .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetVidRelationRequest.class);
    }

    /**
     * The coupon adapter shares the VIP-serv server with the QR adapter but parses through the
     * String converter.
     */
    private static void initVodCouponRequest() {
        mVodCouponRequest = new RestAdapter.Builder().setEndpoint(Config.getVipServServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(VodCouponRequest.class);
    }

    private static void initLandeRelApiRequest() {
        mLanderelApiRequest = new RestAdapter.Builder().setEndpoint(Config.getLandeRelApiServer())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(LandeRelApiRequest.class);
    }

    /**
     * Returns the XOR of the two ints as decimal text; for example makeXor(5, 3) gives "6" because
     * 101 ^ 011 = 110.
     */
    public static String makeXor(int keyNum, int key) {
        return String.valueOf(keyNum ^ key);
    }

    /*
     * 获取url的EntryList
     */
    public  interface AvlistRequest {
        /**
         * Album detail by id; getAlbumInfo below passes an album id into the sync method even
         * though its parameter is called tvid.
         */
        @GET("/a/{albumId}?src="+SRC_KEY)
        void getAlbumInfoAsync(@Path("albumId") String albumId,  Callback<String> callback);
        @GET("/a/{albumId}?src="+SRC_KEY)
        String getAlbumInfo(@Path("albumId") String tvid);


        @GET("/avlist/{albumId}/{pageNo}/?src="+SRC_KEY)
        void getQimoInfoAsync(@Path("albumId") String albumId, @Path("pageNo") String pageNo, Callback<String> callback);
        /**
         * Episode page request; getQimoInfo always sends "1" for pageNum and a one-based pageNo.
         */
        @GET("/avlist/{albumId}/{pageNo}/{pageNum}/?src="+SRC_KEY)
        String getQimoInfo(@Path("albumId") String albumId, @Path("pageNo") String pageNo, @Path("pageNum") String pageNum);
    }

    /*
	 * check vip authority
	 */
    public  interface VipAuthRequest {
        @GET("/services/ck.action")
        String getVipAuthorityAsync(@Query("uut") String utt, @Query("cid") String cid,
                                         @Query("playType") String playType, @Query("version") String version,
                                         @Query("vid") String vid, @Query("uuid") String uuid,
                                         @Query("aid") String aid, @Query("ut") String ut,
                                         @Query("v") String v, @Query("uid") String uid,
                                         @Query("platform") String platform, @retrofit.http.Header("P00001") String auth,
                                         Callback<String> callback);

        /**
         * getAuthorityInfo uses this method: the computed uut goes out under the query name utt
         * and the auth value as query P00001, whereas the async variant sends query uut and a
         * P00001 header.
         */
        @GET("/services/ck.action")
        String getVipAuthority(@Query("utt") String utt, @Query("cid") String cid,
                                      @Query("playType") String playType, @Query("version") String version,
                                      @Query("vid") String vid, @Query("uuid") String uuid,
                                      @Query("aid") String aid, @Query("ut") String ut,
                                      @Query("v") String v, @Query("uid") String uid,
                                      @Query("platform") String platform, @Query("P00001") String auth);
    }
    
  /*
   * check 直播播放 authority
   */
    public  interface VipLiveAuthRequest {
        /**
         * Live check whose v signature covers qpid, cid, ut and the key; see getLiveAuthorityInfo
         * for how they are built.
         */
        @GET("/services/ckLive.action")
        String getVipLiveAuthorityAsync(@Query("P00001") String auth, @Query("qpid") String qpid,
                                              @Query("cid") String cid, @Query("ut") String ut,
                                              @Query("uid") String uid, @Query("platform") String platform,
                                              @Query("v") String v, @Query("version") String version,
                                              Callback<String> callback);

        @GET("/services/ckLive.action")
        String getVipLiveAuthority(@Query("P00001") String auth, @Query("qpid") String qpid,
                                           @Query("cid") String cid, @Query("ut") String ut,
                                           @Query("uid") String uid, @Query("platform") String platform,
                                           @Query("v") String v, @Query("version") String version);
    }
    
    /*
     * get QR code
     */
    public  interface QRRequest {
    	@GET("/agent/tvQRCode.action")
    	@Headers("Accept:text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
    	InputStream getQRAsync(@Query("aid") String aid, @Query("version") String version,
    					@Query("platform") String platform, @Query("TV_UUID") String tvUuid,
    					@Query("width") int width, @Query("ut") String ut, @Query("sign") String sign,
    					@Query("P00001") String auth, @Query("fc") String ctQimo,
    					Callback<String> callback);

    	/**
    	 * Returns the QR image body as a stream through streamConvert; the caller receives the
    	 * open stream.
    	 */
    	@GET("/agent/tvQRCode.action")
        @Headers("Accept:text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
    	InputStream getQR(@Query("aid") String aid, @Query("version") String version,
    					@Query("platform") String platform, @Query("TV_UUID") String tvUuid,
    					@Query("width") int width, @Query("ut") String ut, @Query("sign") String sign,
    					@Query("P00001") String auth, @Query("fc") String ctQimo);
    }




    public interface VipVideoCheckRequest {

        @GET("/avlist/{albumId}/0/?src="+SRC_KEY)
        void getVipVideoInfoAsync(@Path("tvid") String tvId, @Path("albumId") String albumId, Callback<String> callback);

        /**
         * Video detail whose data carries bossStatus and order, read by isVipVideo and
         * getVideoOrder.
         */
        @GET("/dv/{tvid}/{albumId}/?src="+SRC_KEY)
        String getVipVideoInfo(@Path("tvid") String tvId, @Path("albumId") String albumId);
    }

    /*
     * 获取用户信息
     */
    public  interface GetUserInfoRequest {
    	@GET("/apis/user/info.action")
        @Headers("Host: passport.iqiyi.com")
        String getUserInfoAsync(@Query("authcookie") String authCookie, @Query("fields") String field,
        		@Query("agenttype") String agenttype, @Query("sign") String sign, @Query("timestamp") String timestamp,
        			Callback<String> callback);

        /**
         * The fixed Host header is sent whatever the adapter endpoint is, so the same interface
         * also serves getUserInfoFromBackup, whose endpoint is a bare IP. The signature goes out
         * as qd_sc.
         */
        @GET("/apis/user/info.action")
        @Headers("Host: passport.iqiyi.com")
        String getUserInfo(@Query("authcookie") String authCookie, @Query("fields") String field,
                             @Query("agenttype") String agenttype, @Query("qd_sc") String sign, @Query("timestamp") String timestamp);
    }
    
    /*
     * 二维码登录轮询接口
     */
    public  interface GetQRLoginTokenRequest {
    	/**
    	 * Generates a login token tied to a device name; getQRLoginToken sends "landerel".
    	 */
    	@GET("/apis/qrcode/gen_login_token.action")
        String getQRLoginTokenAsync(@Query("agenttype") String agenttype, @Query("device_name") String deviceName,
                Callback<String> callback);

        @GET("/apis/qrcode/gen_login_token.action")
        String getQRLoginToken(@Query("agenttype") String agenttype, @Query("device_name") String deviceName);
    }

    /*
     * 获取token状态
     */
    public  interface GetIsTokenLoginRequest {
        @GET("/apis/qrcode/is_token_login.action")
        String getQRLoginTokenAsync(@Query("agenttype") String agenttype, @Query("token") String token,
                              @Query("device_id") String deviceName, Callback<String> callback);

        /**
         * Single check of a token's login state; getIsTokenLogin passes the device id under query
         * device_id.
         */
        @GET("/apis/qrcode/is_token_login.action")
        String getQRLoginToken(@Query("agenttype") String agenttype, @Query("token") String token,
                               @Query("device_id") String deviceId);
    }


    /**
     * Shared by storeService, qplayService and cloudMusicService; getLoadedSongid posts a form
     * body, the other methods are GETs.
     */
    public  interface StoreService {
        @FormUrlEncoded
        @POST("/api/search/get")
        String getLoadedSongid(@Field("s") String songName, @Field("type") String type, @Field
                ("offset") String offset, @Field("total") String total, @Field("limit") String limit);
        @GET("/subtitle/songinfo")
        String getAlbumConver(@Query("req") String req,@Query("song") String songName, @Query("artist") String artist);

        @GET("/subtitle/songinfo")
        String getSongLyric(@Query("req") String req, @Query("song") String songName, @Query("artist") String artist);

        /**
         * The trailing "/?" is part of the path string sent to the server.
         */
        @GET("/music/lyric/{songId}/?")
        String getQPlaySongLyric(@Path("songId") String songId);

        @GET("/api/song/lyric")
        String getCloudMusicLyric(@Query("os") String os, @Query("id") String songId, @Query("lv") String lv, @Query("kv") String kv, @Query("tv") String tv);
    }

    public  interface GetUGCRequest {
        @GET("/mixin/videos/{albumID}")
        String getUGCAsync(@Path("albumID") String albumID, Callback<String> callback);

        @GET("/mixin/videos/{albumID}")
        String getUGC(@Path("albumID") String albumID);
    }


    /*
     * 直播轮询接口
     */
    public  interface GetLiveProgramInfoRequest {

        /**
         * POST with every parameter in the query string and no body; sn is the MD5 signature built
         * in getLiveProgramInfo.
         */
        @POST("/v1/live/channelInfo")
        String getLiveProgram(@Query("qipuId") String qipuId, @Query("deviceId") String deviceId, @Query("sn") String sn,
        		@Query("tl") String tl, @Query("platform") String platform, @Query("ua") String ua, @Query("version") String version);
    }

    public  interface GetSDVListRequest {

        /**
         * getSDVListInfo builds this same path by hand, with the same src key.
         */
        @GET("/sdvlst/{categoryId}/{sourceId}/?src="+SRC_KEY)
        String getSDVList(@Path("categoryId") String categoryId, @Path("sourceId") String sourceId);
    }

    public  interface GetTencentTitleRequest {

        /**
         * otype, charge and defaultfmt are fixed in the path; getTencentTitle drops the body's
         * last character before parsing it.
         */
        @GET("/getinfo?otype=json&charge=0&defaultfmt=shd")
        String getTitle(@Query("vids") String vids);
    }

    public  interface GetVideoNameRequest {
        /**
         * First of the two calls getVideoName makes; its data.vid feeds getVideoName.
         */
        @GET("/dv/{tvid}/0/?src="+SRC_KEY)
        String getVid(@Path ("tvid") String tvid);
        @GET("/vi/{tvid}/{vid}/?src="+SRC_KEY)
        String getVideoName(@Path("tvid") String tvid, @Path
                ("vid") String vid);
    }

    public interface GetVideoResListRequest {
        /**
         * Parameter order must stay aligned with the signed URL text built in getResList; pck
         * carries the auth cookie as a header.
         */
        @GET("/dash")
        String getVideoInfo(@retrofit.http.Header("pck") String pck, @Query("tvid") String tvid, @Query("vid") String vid, @Query("src")
        String src, @Query("vt") String vt, @Query("tm") String tm, @Query("v") String v, @Query("k_tag") String k_tag,
                            @Query("k_uid") String k_uid, @Query("bid") String bid, @Query("pt") String pt,
                            @Query("lid") String lid,@Query("cf") String cf,@Query("ct") String ct,@Query("qd_v") String qd_v, @Query("vf") String
                                    vf);
    }

    public  interface GetVidRelationRequest {

        /**
         * siteId is the source passed to getVidRelation and v the app version name.
         */
        @GET("/tvg/getVidRelation")
        String getVidRelation(@Query("siteId") String siteId, @Query("vid") String vid, @Query
                ("v") String v);
    }

    public interface  VodCouponRequest {
        @GET("/services/vodcouponInfo.action")
        String getVodCouponInfo(@Query("messageId") String messageId, @Query("P00001") String auth ,
                                @Query("version") String version, @Query("device_id") String deviceId, @Query
                                        ("app_version") String appVersion, @Query("platform") String platform,
                                @Query("status") String status );

        @GET("/services/use_vodcoupon.action")
        String useVodCoupon(@Query("version") String version, @Query("aid") String aid, @Query
                ("platform") String platform, @Query("P00001") String auth);
    }


    public interface GetResolvePassportIp {
        /**
         * Lookup by key; getPassportFallbackIp always asks for one fixed key.
         */
        @GET("/kestrel/fetch")
        String getPassportIp(@Query("key") String key);
    }

    /**
     * Both methods share one path and differ only in sending pageNo or tvid alongside id.
     */
    public interface LandeRelApiRequest {
        //byPage
        @GET("/vrs/o/p")
        String getPlayInfoByPage(@Query("id") String id, @Query
                ("pageNo") String pageNo, @Query("lang") String lang);
        //byTvid
        @GET("/vrs/o/p")
        String getPlayInfoByTvid(@Query("id") String id, @Query
                ("tvid") String tvid, @Query("lang") String lang);
    }

    /**
     * Returns a fresh OkClient wrapper on each call around one shared OkHttpClient. The timeout
     * arguments only take effect when that client is created, so the first caller fixes the
     * timeouts for every adapter built afterwards. For example, if the first call passes the short
     * timeout, later adapters asking for the normal one still get the short one. synchronized
     * keeps two threads from creating two clients.
     */
    private static synchronized OkClient getClient(long timeout, TimeUnit timeunit) {
        if (mOkHttpSingletonClient == null){
            mOkHttpSingletonClient = new OkHttpClient();
            mOkHttpSingletonClient.setConnectTimeout(timeout, timeunit);
            mOkHttpSingletonClient.setReadTimeout(timeout, timeunit);
        }
        return new OkClient(mOkHttpSingletonClient);
    }

    /**
     * Hands the same shared client to code outside this class; if this call is the one that
     * creates it, the normal timeout is used.
     */
    public static synchronized OkHttpClient getHttpClient()
    {
        if (mOkHttpSingletonClient == null){
            mOkHttpSingletonClient = new OkHttpClient();
            mOkHttpSingletonClient.setConnectTimeout(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit());
            mOkHttpSingletonClient.setReadTimeout(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit());
        }
        return mOkHttpSingletonClient;
    }

    /**
     * Fetches one episode page, with pageNo counted from zero: pageNo 0 requests page "1" and
     * pageNo 2 requests "3", each with pageNum "1". On success the album id and every listed video
     * id are converted in place by IdUtils.vrsId2QipuId, with flag 1 for the album and 0 for
     * videos. Any other code, an empty body or any exception yields null.
     */
    public static QimoInfo getQimoInfo(String albumId, int pageNo) {
        if (mAvlistRequest==null)
            initAvlistRequest();

        AvlistRequest request = mAvlistRequest;
        try {
            QimoInfo info = null;
            // request is the field just read, so this check only fails if initAvlistRequest did
            // not assign it.
            if (request != null) {
                String entity = mAvlistRequest.getQimoInfo(albumId, String.valueOf((pageNo+1)), "1");
                info =gson.fromJson(entity, QimoInfo.class);

                // info is null for an empty body; reading code then throws and the catch returns
                // null.
                if ("A00000".equals(info.code)) {
                    // vrsId2QipuId returns text that is parsed back to long; a non-numeric result
                    // throws and the whole page becomes null.
                    info.data.aQipuId = Long.parseLong(IdUtils.vrsId2QipuId(info.data.aQipuId, 1));
                    for (int i = 0; i < info.data.vlist.size(); i++) {
						info.data.vlist.get(i).id = Long.parseLong(IdUtils.vrsId2QipuId(info.data.vlist.get(i).id, 0));
                    }
                } else {
                    info = null;
                }
            }
            return info;


        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns the album detail only when its code is "A00000"; a different code, an empty body or
     * any exception gives null.
     */
    public static QimoAlbumInfo  getAlbumInfo(String albumId){
        if (mAvlistRequest==null)
            initAvlistRequest();

        AvlistRequest request = mAvlistRequest;

        if (request != null) {
            try {
                String entity = mAvlistRequest.getAlbumInfo(albumId);
                QimoAlbumInfo info = gson.fromJson(entity, QimoAlbumInfo.class);
                if ("A00000".equals(info.code)) {
                    return info;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Answers from the one-day cache when it can, otherwise asks the detail endpoint. Returns
     * Boolean so that an exception can yield null, distinct from a plain false. bossStatus 2
     * caches and returns true and 0 caches and returns false; any other status or code returns
     * false without caching, so the next call asks the server again.
     */
    public static Boolean isVipVideo(String albumId, String tvid) {
        Log.d(TAG, "isVipVideo map size="+mVideoBossCacheMap.size());
        QimoVIPCache cache = mVideoBossCacheMap.get(tvid);
        // An expired entry is ignored rather than removed; the put below overwrites it.
        if(cache != null && !cache.isExpired()) {
            Log.d(TAG, "isVipVideo hit cache");
            return cache.isVIPVideo;
        }
        if (mVipVideoCheckRequest == null) initVipVideoCheckRequest();

        boolean isVip = false;

        if (mVipVideoCheckRequest!=null) {
            try {
                String json = mVipVideoCheckRequest.getVipVideoInfo(tvid,albumId);
                Log.v(TAG, "getVipVideoInfo json="+json);
                QimoBossInfo info = gson.fromJson(json, QimoBossInfo.class);
                if ("A00000".equals(info.code) && info.data!=null) {
                    if (info.data.bossStatus == 2) {
                        isVip = true;
                        mVideoBossCacheMap.put(tvid, new QimoVIPCache(true, System.currentTimeMillis()));
                    } else if(info.data.bossStatus == 0) {
                        mVideoBossCacheMap.put(tvid, new QimoVIPCache(false, System.currentTimeMillis()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return isVip;
    }

    /*
     * 取当前视频的 order
     */
    public static int getVideoOrder(String albumId, String tvid) {
        // Returns info.data.order from the endpoint isVipVideo uses, without reading or filling
        // the cache; 1 is returned on any failure.
        if (mVipVideoCheckRequest == null)
            initVipVideoCheckRequest();

        int order = 1;
        if (mVipVideoCheckRequest!=null) {
            try {
                String json = mVipVideoCheckRequest.getVipVideoInfo(tvid,albumId);
                Log.v(TAG, "get json="+json);
                QimoBossInfo info = gson.fromJson(json, QimoBossInfo.class);
                if ("A00000".equals(info.code) && info.data!=null) {
                    order = info.data.order;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return order;
    }

    /**
	 * 获取直播节目单的信息
	 */
    public static LiveProgramInfo getLiveProgramInfo(String albumId) {
    	// Builds the sn signature, then queries the live channel info. Returns null unless the
    	// code is "A00000" with data present; isVipVideo is then set from data.boss, where any
    	// non-zero value means VIP.
    	if (mGetLiveProgramInfoRequest == null)
            initGetLiveInfoRequest();
    	
    	LiveProgramInfo info = null;
    	String deviceId = CommonUtil.getDeviceId();
    	String platform = Config.getPlatformLongYuan();
    	String tl = Config.getTerminal();
    	String ua = Config.getUA();
    	String version = CommonUtil.getSoftwareVersion();

    	// The signed text lists the six request values as key=value joined by '|', with keys in
    	// alphabetical order, and ends in "|tvgo-" plus a fixed key; for example
    	// deviceId=D|platform=P|qipuId=Q|tl=T|ua=U|version=V|tvgo-K. The same values must go to
    	// getLiveProgram so that sn covers exactly what is sent.
    	StringBuilder sb = new StringBuilder();
    	sb.append("deviceId=");
    	sb.append(deviceId);
    	sb.append("|platform=");
    	sb.append(platform);
    	sb.append("|qipuId=");
    	sb.append(albumId);
    	sb.append("|tl=");
    	sb.append(tl);
    	sb.append("|ua=");
    	sb.append(ua);
    	sb.append("|version=");
    	sb.append(version);
    	sb.append("|tvgo-");
    	sb.append("YOUR_LIVE_SIGN_KEY");

    	String sn = MD5Utils.getMD5String(sb.toString());

    	if (mGetLiveProgramInfoRequest != null) {
    		try {
        		String json = mGetLiveProgramInfoRequest.getLiveProgram(albumId, deviceId, sn, tl, platform, ua, version);
        		info = gson.fromJson(json, LiveProgramInfo.class);
        		// info is null for an empty body, which is why it is checked before code.
        		if (info != null && "A00000".equals(info.code) && info.data != null) {
        			if (info.data.boss != 0) {
        				info.isVipVideo = true;
        			} else {
        				info.isVipVideo = false;
        			}
        		} else {
        			info = null;
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        		info = null;
        	}
    	}
    	return info;
    }


    /*
     * 取机顶盒 接口版 列表
     * @return SDVListInfo
     */
    public static SDVListInfo getSDVListInfo(String categoryid, String subcategoryid) {
        // Fetches the SDV list with Apache HttpClient instead of a Retrofit adapter, building the
        // URL from the same path and src key. Only a 200 status with a body whose code is "A00000"
        // yields a result; everything else, including any exception, returns null.
        SDVListInfo sdvinfo = null;
        String sdvurl = Config.getAvlistServer()+"/sdvlst/"+categoryid+"/"+subcategoryid+"/?src="+SRC_KEY;
        try {
            org.apache.http.client.HttpClient httpclient = null;
            org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(sdvurl);
            org.apache.http.HttpResponse httpResponse=null;
            org.apache.http.params.HttpParams httpParams = new org.apache.http.params.BasicHttpParams();
            // Timeouts are narrowed to int because HttpConnectionParams takes int milliseconds.
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams,(int)Config.getConnectTimeOut());
            org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams,(int)Config.getConnectTimeOut());
            httpclient = new org.apache.http.impl.client.DefaultHttpClient(httpParams);

            httpResponse = httpclient.execute(httpget);
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                java.io.InputStream is = httpResponse.getEntity().getContent();
                org.apache.http.Header header = httpResponse.getFirstHeader("Content-Encoding");
                if (header != null) {
                    // Only a Content-Encoding of gzip, in any letter case, wraps the stream in a
                    // decompressor; other encodings are read as-is.
                    if (header.getValue().equalsIgnoreCase("gzip")) { // 返回的数据是gzip压缩的，需要解压
                        java.util.zip.GZIPInputStream gzin = new java.util.zip.GZIPInputStream(is);
                        is = gzin;
                    }
                }
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
				// Reads the whole body into memory in 10240-byte chunks, then decodes it as UTF-8.
				byte[] buf = new byte[10240];
                int len;
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                is.close();
                String json = new String(baos.toByteArray(), "UTF-8");
                // 去掉json前面'='及之前的前缀
				if (!json.startsWith("{")) {
					// A body not starting with '{' loses everything up to and including the first
					// '=', e.g. "x={...}" becomes "{...}"; with no '=' indexOf gives -1, so
					// substring(0) keeps the whole text.
					json = json.substring(json.indexOf('=')+1);
					Log.d(TAG, "sdv json:"+json);
				}
                baos.close();
                sdvinfo = gson.fromJson(json, SDVListInfo.class);
                // sdvinfo is null for an empty body, so reading code throws here and the catch
                // treats it as failure.
                if (!"A00000".equals(sdvinfo.code) ) {
                    sdvinfo = null;
                }
            }
        } catch (Exception e ) {
            Log.e(TAG, "getSDVListInfo err", e);
            sdvinfo = null;
        }
        return sdvinfo;
    }

    /*
     * check vip authority
     */
    public static QimoAuthInfo getAuthorityInfo(QimoAlbumInfo albumInfo, com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo.Value vinfo, UserInfo userInfo) {
        // Signs and sends the VIP playback check for one video. uut comes from the time string ut:
        // its first two and last three digits are multiplied and 100 is added, so ut
        // "1234567890456" gives 100 + 12 * 456 = 5572. v is the lowercase MD5 of
        // aid_cid_vid_ut_uut_key. albumInfo, its data and vinfo are read before the try, so a null
        // there, or a time string under three digits, throws to the caller. A failed request or
        // parse returns null.
        if (mVipAuthRequest == null) 
        	initVipAuthRequest();

        QimoAuthInfo info = null;
        if (mVipAuthRequest != null) {
            String cid = Config.getCid();
            String playType = Config.getPlayType();
            String version = Config.getVipAuthVersion();
            String vid= albumInfo.data.vid;
            
            String uuid = vinfo.key;
            // uid stays null when no logged-in user is known and is passed on as null.
            String uid = null;
            if (userInfo != null && userInfo.data != null &&userInfo.data.userinfo !=null )
            	uid = userInfo.data.userinfo.uid;

            String aid = String.valueOf(albumInfo.data.albumId);
            String ut = String.valueOf(SysUtils.getSysTime());

            int n1 = Integer.parseInt(ut.substring(0, 2));
            int n3 = Integer.parseInt(ut.substring(ut.length() - 3));
            int uut = 100 + n1 * n3;
            String platform = Config.getPlatform();
            String key = Config.getBossAuthKey();

            StringBuilder sb = new StringBuilder();
            sb.append(aid);
            sb.append("_");
            sb.append(cid);
            sb.append("_");
            sb.append(vid);
            sb.append("_");
            sb.append(ut);
            sb.append("_");
            sb.append(uut);
            sb.append("_");
            sb.append(key);
            String v = MD5Utils.getMD5String(sb.toString()).toLowerCase();

            String auth = vinfo.auth;

            Log.v(TAG, "cid="+cid+"\nuut="+uut+"\nplayType="+playType+"\nversion"+version+"\nvid="+vid+"\nuuid="+uuid
                    +"\naid="+aid+"\nut="+ut+"\nplatform="+platform+"\nv="+v);

            try {
                String json = mVipAuthRequest.getVipAuthority(String.valueOf(uut), cid, playType, version, vid,
                                uuid, aid, ut, v, uid, platform, auth);
                info = gson.fromJson(json, QimoAuthInfo.class);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    /*
     * 获取直播的鉴权信息
     */
    public static QimoLiveAuthInfo getLiveAuthorityInfo(String albumId, String auth) {
        // Sends the live playback check with albumId as qpid. ut is SysUtils.getSysTime() divided
        // by 1000, v is the lowercase MD5 of qpid_cid_ut_key, and uid is always null. Every parse
        // that succeeds is marked isVipVideo = true.
        if (mVipLiveAuthRequest == null)
            initVipLiveAuthRequest();

        QimoLiveAuthInfo info = null;
        if (mVipLiveAuthRequest != null) {
        	String key = Config.getBossAuthKey();
        	String qpid = albumId;
            String cid = Config.getCid();
            String ut = String.valueOf((SysUtils.getSysTime()/1000));
            String uid = null;
        
            String platform = Config.getPlatform();
            String v = MD5Utils.getMD5String(qpid+"_"+cid+"_"+ut+"_"+key).toLowerCase();
            String version = Config.getVipAuthVersion();
            String P00001 = auth;

            Log.v(TAG, "cid="+cid+"\nversion"+version+"\nqpid="+qpid+"\nut="+ut+"\nplatform="+platform
            +"\nv="+v);
            try {
                String json = mVipLiveAuthRequest.getVipLiveAuthority(P00001, qpid, cid, ut, uid, platform, v, version);
                info = gson.fromJson(json, QimoLiveAuthInfo.class);
                // An empty body leaves info null, so this line throws and the catch returns null.
                info.isVipVideo = true;
            } catch (Exception e) {
                e.printStackTrace();
                info = null;
            }
        }

        return info;
    }
    
    /**
     * Fetches the QR image with the fixed TV_UUID "LANDEREL" and decodes it. Returns null when
     * there is no stream or the bytes are not a decodable bitmap, since BitmapFactory.decodeStream
     * returns null in both cases.
     */
    public static Drawable  getQRDrawalbe(String aid, String auth, int width){
    	String TV_UUID = "LANDEREL";
    	InputStream is = getQRInfo(aid, TV_UUID, auth, width);
		Bitmap b = BitmapFactory.decodeStream(is);
		if (b == null)
			return null;
		// Resources.getSystem() supplies display metrics for the drawable without needing an app
		// context.
		Drawable dw = new BitmapDrawable(Resources.getSystem(), b);
		return dw;
    }
    
    /* get QR code
     */
    public static InputStream getQRInfo(String aid, String TV_UUID, String auth, int width) {
        // Returns the raw QR image stream, or null on failure. ut is SysUtils.getSysTime() divided
        // by 1000, and v is the lowercase MD5 of aid_platform_ut_key_, whose trailing underscore
        // is part of the signed text. fc is passed as null, which Retrofit leaves out of the
        // query.
        if (mQRRequest == null)
        	initQRRequest();

        InputStream info = null;
        if (mQRRequest != null) {
        	String version = "1.0";
        	String platform = Config.getPlatform();
        	String ut = String.valueOf((SysUtils.getSysTime()/1000));

            String key = Config.getBossQRKey();
            String P00001 = auth;

            String v = MD5Utils.getMD5String(aid+"_"+platform+"_"+ut+"_"+key+"_").toLowerCase();

            try {
                info = mQRRequest.getQR(aid, version, platform, TV_UUID, width, ut,
                				v, P00001, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    /**
     * Returns null at once for a null cookie. The native qdsc signs
     * "agenttype=..&authcookie=..&fields=..&timestamp=..", with keys in alphabetical order. The
     * same four values go to getUserInfo so the signature covers what is sent, and a failed
     * request or parse returns null.
     */
    public static UserInfo getUserInfo(String authcookie) {
    	if (authcookie == null)
    		return null;
    	if (mGetUserInfoRequest == null)
            initGetUserInfoRequest();

        UserInfo info = null;
        if (mGetUserInfoRequest != null) {
            // Requested field groups, read later from UserInfo: VIP info, tennis VIP info and the
            // basic user record.
            String fields = "qiyi_vip_info,qiyi_tennis_vip,userinfo";
                    
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String plainText = "agenttype="+VideoRecorderClient.sAgentType
            		+"&authcookie="+authcookie
            		+"&fields="+fields
            		+"&timestamp="+timeStamp;

            String qd_sc = mNativeTmcPlayer.qdsc(ContextUtil.getContext(), plainText);
            try {
                String json = mGetUserInfoRequest.getUserInfo(authcookie, fields,
                					VideoRecorderClient.sAgentType, qd_sc, timeStamp);
                info = gson.fromJson(json, UserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    public static UserInfo getUserInfoFromBackup(String authcookie, String ip) {
        if (authcookie == null)
            return null;
        UserInfo info = null;

        GetUserInfoRequest getUserInfoRequest = new RestAdapter.Builder().setEndpoint("http://"+ip)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(getClient(Config.getShortConnectTimeOut(), Config.getConnectTimeOutUnit()))
                .setConverter(convert).build()
                .create(GetUserInfoRequest.class);
        String fields = "qiyi_vip_info,qiyi_tennis_vip,userinfo";
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String plainText = "agenttype="+VideoRecorderClient.sAgentType
                +"&authcookie="+authcookie
                +"&fields="+fields
                +"&timestamp="+timeStamp;

        String qd_sc = mNativeTmcPlayer.qdsc(ContextUtil.getContext(), plainText);
        try {
            String json = getUserInfoRequest.getUserInfo(authcookie, fields,
                    VideoRecorderClient.sAgentType, qd_sc, timeStamp);
            info = gson.fromJson(json, UserInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Looks up fallback passport addresses by one fixed key and returns the parsed
     * ResolvePassportInfo, or null on any failure.
     */
    public static ResolvePassportInfo getPassportFallbackIp() {
       if (mGetResolvePassportIp == null) {
           initGetResolvePassportRequest();
       }

        if (mGetResolvePassportIp != null) {
            try {
                String json = mGetResolvePassportIp.getPassportIp("passport-{resolve-[all]}");
                return gson.fromJson(json, ResolvePassportInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

       return null;
    }

    /**
     * Requests a fresh QR login token for device name "landerel"; null on failure.
     */
    public static LoginInfo.QRLoginTokenInfo getQRLoginToken() {
		if (mGetQRLoginTokenRequest == null)
			initGetQRLoginTokenRequest();

		LoginInfo.QRLoginTokenInfo info = null;
		if (mGetQRLoginTokenRequest != null) {
			String device_name = "landerel";
			try {
				String json = mGetQRLoginTokenRequest.getQRLoginToken(VideoRecorderClient.sAgentType, device_name);
				info = gson.fromJson(json, LoginInfo.QRLoginTokenInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
    }

  	/**
  	 * One status check for token and device_id; each call is a single request, so any repeated
  	 * checking is up to the caller. Null on failure.
  	 */
  	public static LoginInfo.IsTokenLoginInfo getIsTokenLogin(String token, String device_id) {
		if (mGetIsTokenLoginRequest == null)
			initGetIsTokenLoginRequest();

		LoginInfo.IsTokenLoginInfo info = null;
		if (mGetIsTokenLoginRequest != null) {
			try {

				String json = mGetIsTokenLoginRequest.getQRLoginToken(VideoRecorderClient.sAgentType, token, device_id);
				info = gson.fromJson(json, LoginInfo.IsTokenLoginInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
    }

    /**
     * Returns null for a null id, otherwise the parsed mixin list or null on failure.
     */
    public static UGCInfo getUGCInfo(String albumID) {
    	if (albumID == null)
    		return null;
    	if (mGetUGCRequest == null)
    		initGetUGCRequest();
    	UGCInfo info = null;
    	if (mGetUGCRequest != null) {
    		try {
    			String json = mGetUGCRequest.getUGC(albumID);
                info = gson.fromJson(json, UGCInfo.class);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
        return info;
    }

    /**
     * Returns the ti field of vl.vi[0]; null for a null id, an empty vi array or any other
     * failure.
     */
    public static String getTencentTitle(String tencentID) {
    	if(tencentID == null)
    		return null;

    	if(mGetTencentTitleRequest == null)
    		initGetTencentTitleRequest();
    	String title = null;
    	if(mGetTencentTitleRequest != null) {
    		try {
    			String json = mGetTencentTitleRequest.getTitle(tencentID);
    			// The body carries one trailing character after the JSON, removed here before
    			// parsing; an empty body throws and is caught.
    			json = json.substring(0, json.length()-1);
    			JsonParser parser = new JsonParser();
    			JsonObject o = parser.parse(json).getAsJsonObject();
    			o = o.getAsJsonObject("vl");
    			JsonArray ja = o.getAsJsonArray("vi");
    			o = ja.get(0).getAsJsonObject();
    			title = o.get("ti").getAsString();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
		return title;
    }

    /**
     * Needs two requests: the first maps tvId to data.vid, the second uses both ids to fetch the
     * vn name. A failure at either step returns null.
     */
    public static String getVideoName(String tvId) {
    	String vid = null;
    	String name = null;
    	if(tvId == null)
    		return null;

    	if(mGetVideoNameRequest == null)
    		initGetVideoNameRequest();
    	if(mGetVideoNameRequest != null) {
    		try {
    			String json = mGetVideoNameRequest.getVid(tvId);
    			JsonParser parser = new JsonParser();
    			JsonObject o = parser.parse(json).getAsJsonObject();
    			o = o.getAsJsonObject("data");
    			vid = o.get("vid").getAsString();

    			json = mGetVideoNameRequest.getVideoName(tvId, vid);
    			o = parser.parse(json).getAsJsonObject();
    			name = o.get("vn").getAsString();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return name;
    }

    /**
     * Returns a map from definition value to vid for every DASH video stream of id. An empty id or
     * any failure gives an empty map; entries added before a mid-loop failure stay in it.
     */
    public static Map<String, String> getResList(String authCookie, String id, String uid) {
    	Log.d(TAG, "getResList");
    	Map<String, String> ret = new HashMap<String, String>();
    	if(TextUtils.isEmpty(id))
    		return ret;
    	// Two fixed src values; the second is used only when Config.getPlatformCode() equals the
    	// listed code, and either is sent unchanged.
    	String src = "02032001010010000000-06022001030010000000-04";
    	if("06022001010000000000".equals(Config.getPlatformCode()))
    		src = "02032001010000000000-06022001030000000000-04";
    	if(mGetVideoResListRequest == null)
    		initGetVideoResListRequest();
    	if(mGetVideoResListRequest != null) {
    		try {
                String tm = String.valueOf(System.currentTimeMillis());
                // This text must reproduce the query the getVideoInfo call below sends, in the
                // same order and with the same values (empty vid, vt=3, v=1, k_tag=1, bid=600,
                // pt=0, lid=1, cf=0, ct=1). The native vfc derives vf and qd_v from it, so a value
                // changed in one place only is signed differently from what is sent.
                String url = "/dash?tvid="+id+"&vid=&src="+src+"&vt=3&tm="+
                        tm+"&v=1&k_tag=1&k_uid="+uid+"&bid=600&pt=0&lid=1&cf=0"+
                        "&ct=1";
                Log.d(TAG,"url="+url);
                String vf_str = mNativeTmcPlayer.vfc(ContextUtil.getContext(), url);
                // The vfc result must be at least 35 characters: the first 32 are vf and the next
                // three are qd_v. A shorter result throws, and the method returns the empty map.
                String vf = vf_str.substring(0, 32);
                String qd_v = vf_str.substring(32, 35);
                Log.d(TAG, "vf="+vf+" qd_v="+qd_v);
    			String json = mGetVideoResListRequest.getVideoInfo(authCookie, id, "", src, "3", tm, "1", "1",
    					uid, "600", "0", "1", "0", "1", qd_v, vf);
    			Log.d(TAG, "json="+json);
    			JsonParser parser = new JsonParser();
    			JsonObject o = parser.parse(json).getAsJsonObject();
    			// Streams are read from data.program.video; a missing level throws before any
    			// entry is added.
    			o = o.getAsJsonObject("data").getAsJsonObject("program");
    			JsonArray ja = o.getAsJsonArray("video");
    			Iterator<JsonElement> it = ja.iterator();
    			while(it.hasNext()) {
    				JsonObject video = it.next().getAsJsonObject();
    				// The DASH bid is mapped through VideoDefinition.DashToNormal and used as a
    				// text key; two videos mapping to the same value leave only the later vid.
    				String explain = String.valueOf(VideoDefinition.DashToNormal(video.get("bid").getAsInt(), false));
    				String vid = video.get("vid").getAsString();
    				ret.put(explain, vid);
    			}
    		} catch (Exception e) {
                Log.w(TAG,"getResList exception",e);
            }
    	}
    	return ret;
    }

    /**
     * Sends source as siteId together with the app version name; returns the parsed relation or
     * null on any failure.
     */
    public static QimoVidRelationInfo getVidRelation(String source, String vid) {
        if (mGetVidRelationRequest == null)
        	initGetVidRelationRequest();
        if (mGetVidRelationRequest != null) {
            try {
                String version = CommonUtil.getSoftwareVersionName();
                String json = mGetVidRelationRequest.getVidRelation(source, vid, version);
                return gson.fromJson(json, QimoVidRelationInfo.class);
            } catch (Exception e) {
                Log.w(TAG,"getVidRelation exception",e);
            }
        }
        return null;
    }

    /**
     * Builds storeService on first use; returns the server's reply, or "" if the call throws.
     */
    public static String getAlbumCover(String songName, String artist) {
       if (storeService == null) {
           storeService= new RestAdapter.Builder().setEndpoint(Config.getStoreServer())
                   .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                   .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                   .setConverter(convert).build()
                   .create(StoreService.class);
       }

       String cover = "";
       try {
           cover = storeService.getAlbumConver("cover", songName, artist);
       } catch (Exception e) {
           Log.w(TAG,"retrofit exception",e);
       }
       return cover;
    }

    /**
     * songSource 1 asks the QPlay server by songId, and 2 asks the cloud-music server by songId
     * with fixed os, lv, kv and tv values. Any other value asks the store server by name and
     * artist. Each service is built on first use, and "" is returned when a call throws.
     */
    public static String getSongLyric(int songSource, String songId, String songName, String artist) {
       String lyric = "";

       try {
           if (songSource == 1) {
               if (qplayService == null) {
                   qplayService = new RestAdapter.Builder().setEndpoint(Config.getQPlayStoreServer())
                           .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                           .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                           .setConverter(convert).build().create(StoreService.class);
               }
               lyric = qplayService.getQPlaySongLyric(songId);
           } else if (songSource == 2) {
               if (cloudMusicService == null) {
                   cloudMusicService = new RestAdapter.Builder().setEndpoint(Config.getCloudMusicStoreServer())
                           .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                           .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                           .setConverter(convert).build().create(StoreService.class);
               }

               lyric = cloudMusicService.getCloudMusicLyric("pc", songId, "1", "-1", "-1");
           } else {
               if (storeService == null) {
                   storeService = new RestAdapter.Builder().setEndpoint(Config.getStoreServer())
                           .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                           .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                           .setConverter(convert).build()
                           .create(StoreService.class);
               }
               lyric = storeService.getSongLyric("lyric", songName, artist);
           }
       } catch (Exception e) {
           Log.w(TAG,"retrofit exception",e);
       }
       return lyric;
    }

    /**
     * Searches the cloud-music server for name, album and artist joined by single spaces, asking
     * for one song at offset "0", and returns result.songs[0].id. On any failure the text "null"
     * is returned rather than a null reference, so callers must compare against that string; a
     * null argument also appears as "null" inside the query.
     */
    public static String getNativeSongId(String songName, String songAlbum, String songArtist) {
        if (cloudMusicService == null) {
            cloudMusicService = new RestAdapter.Builder().setEndpoint(Config.getCloudMusicStoreServer())
                    .setLogLevel(RestAdapter.LogLevel.FULL) /*设置网络框架开启log */
                    .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                    .setConverter(convert).build()
                    .create(StoreService.class);
        }

        String name = songName+" "+songAlbum +" "+songArtist;

        String response = "";
        String songIdStr = "null";

        try {
            response = cloudMusicService.getLoadedSongid(name, "1", "0", "true", "1");
            // Parsed with org.json, whose getJSONObject and getJSONArray throw on missing keys, so
            // a missing result or an empty songs array ends in the catch.
            JSONObject JsonRoot = new JSONObject(response);
            JSONObject resultJson = JsonRoot.getJSONObject("result");
            JSONArray songArray = resultJson.getJSONArray("songs");
            JSONObject jsonObject = songArray.getJSONObject(0);
            songIdStr = jsonObject.getString("id");

            Log.i(TAG, "response from server for loaded song:"+response);
            Log.i(TAG, "loaded song's id:"+songIdStr);
        } catch (Exception e) {
            Log.w(TAG,"get loaded song id exception:" + e);
        }
        return songIdStr;
    }


    /*
	 * 获取点播券信息
     */
    public static VodCouponInfo getVodCouponInfo(String auth, String status ) {
      // Sends status with a new message id and device and version data; returns the parsed coupon
      // info or null on failure.
      if (mVodCouponRequest == null)
          initVodCouponRequest();

      if (mVodCouponRequest != null) {
          try {
              // The message id is "landerel_" followed by a random UUID with its four dashes
              // removed, 41 characters in all.
              String messageId = "landerel_" + UUID.randomUUID().toString().replaceAll("-", "");
              String json = mVodCouponRequest.getVodCouponInfo(messageId, auth, "1.0", CommonUtil.getDeviceId(),
                  VersionUtils.getUseableVersionWithDot(), Config.getPlatform(), status);
              return gson.fromJson(json, VodCouponInfo.class);
          } catch (Exception e) {
              Log.w(TAG, "getVidRelation exception", e);
          }
      }
      return null;
    }
    /**
     * Redeems a coupon for aid with version "1.0"; null on any failure.
     */
    public static UseVodCouponInfo useVodCoupon(String auth, String aid) {
       if (mVodCouponRequest == null)
           initVodCouponRequest();

       if (mVodCouponRequest != null) {
           try {
               String json = mVodCouponRequest.useVodCoupon("1.0", aid, Config.getPlatform(), auth);
               return gson.fromJson(json, UseVodCouponInfo.class);
           } catch (Exception e) {
               Log.w(TAG, "getVidRelation exception", e);
           }
       }
       return null;
    }

    /**
     * pageNo is sent unchanged, unlike getQimoInfo, which adds one; the language comes from
     * getLang.
     */
    public static LandeRelPlayInfo getLandeRelPlayInfo(String aid, int pageNo) {
       if (mLanderelApiRequest == null)
           initLandeRelApiRequest();

       if (mLanderelApiRequest != null) {
           try {
               String json = mLanderelApiRequest.getPlayInfoByPage(aid, String.valueOf(pageNo), getLang());
               return gson.fromJson(json, LandeRelPlayInfo.class);
           } catch (Exception e) {
               Log.w(TAG, "getLandeRelPlayInfo exception", e);
           }
       }
       return null;
    }
    /**
     * Same endpoint, selecting the entry by tvid instead of by page.
     */
    public static LandeRelPlayInfo getLandeRelPlayInfo(String aid, String tvid) {
       if (mLanderelApiRequest == null)
           initLandeRelApiRequest();

       if (mLanderelApiRequest != null) {
           try {
               String json = mLanderelApiRequest.getPlayInfoByTvid(aid,tvid, getLang());
               return gson.fromJson(json, LandeRelPlayInfo.class);
           } catch (Exception e) {
               Log.w(TAG, "getLandeRelPlayInfo exception", e);
           }
       }
       return null;
    }
    
    /**
     * Clears five adapters and the shared OkHttp client so they are rebuilt on next use. Adapters
     * not cleared here keep wrapping the old client, and the next getClient call creates a new
     * client for newly built adapters only.
     */
    public static void finalization(){
    	mVipAuthRequest = null;
    	mVipVideoCheckRequest = null;
    	mAvlistRequest = null;
    	mGetUserInfoRequest = null;
    	mGetUGCRequest = null;
    	mOkHttpSingletonClient = null;
    }

    /**
     * Caches "zh_TW" when the country is TW and "zh" otherwise, so later locale changes are not
     * seen. A null locale returns "zh" without caching, so the next call looks again.
     */
    public static synchronized String getLang() {
       if (lang == null) {
           Locale locate = ContextUtil.getContext().getResources().getConfiguration().locale;
           if (locate == null)
               return "zh";
           else if ("TW".equalsIgnoreCase(locate.getCountry()))
               lang = "zh_TW";
           else
               lang = "zh";
       }
       return lang;
    }

}
