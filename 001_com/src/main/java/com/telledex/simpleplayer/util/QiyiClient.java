/*
 * Fetches playback information and VIP authorization from three HTTP endpoints and returns each
 * parsed result together with the request path it built. initialize() must run first: it creates
 * the shared OkHttp client, the three Retrofit services and the native signer. Every play-info
 * request builds a query path, passes it to NativeTmcPlayer.vfc to get a signature string, sends
 * the same parameters plus the two signature pieces through Retrofit, and parses the JSON with
 * Gson. mDeviceId and mServerTime are shared by all calls; the server time corrects the timestamp
 * of later DASH requests.
 */
package com.telledex.simpleplayer.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intertrust.wasabi.ErrorCodeException;
import com.qidun.tvapi.NativeTmcPlayer;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.player.QiyiCompatPlayer;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.StringUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class QiyiClient {

	private static final String TAG = "QiyiClient";
	/**
	 * Created lazily by getInstance(); a single instance is shared, so mServerTime and mDeviceId
	 * are shared by every caller.
	 */
	private static QiyiClient sInstance = null;

    private Context mContext;

    /**
     * Used for both the connect and read timeouts of the shared OkHttp client, in milliseconds
     * because of TIMEOUT_UNIT.
     */
    private static final long   TIMEOUT = 15000;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

    private Gson mGson;
    private Converter         mConvert;
    private OkClient          mOkClient;
    private VipAuthService    mVipAuthService;
    private DashPlayService   mDashPlayService;
    private VrsLivePlayService mVrsLivePlayService;
    /**
     * Used only to rebuild the checkVipAuth request URL as a string, so that checkVipAuth can
     * return it in slot 0 alongside the parsed reply.
     */
    private ApiUrlBuildHelper.ApiUrlBuilder mCheckVipAuthUrlBuilder;
    /**
     * Computes the signature string for DASH, resource-list and live requests; its first 32
     * characters become vf and the next three become qd_v.
     */
    private NativeTmcPlayer mNativeTmcPlayer;
    /**
     * Sent as k_uid or deviceId on every request; defaults to the prefix plus this object's
     * hashCode and can be replaced through setDeviceId.
     */
    private String mDeviceId;
    /**
     * Server timestamp taken from an A00020 DASH reply; while it is positive it replaces the local
     * clock as the tm of later DASH requests.
     */
    private long mServerTime = 0;

    /**
     * Resolved once, when the class loads, through DomainConfig, which may map the default host to
     * another domain.
     */
    private static final String VIP_AUTH_SERVER_BASE_URL = DomainConfig.getInstance().getDomain("http://api.vip.iqiyi.com/services");
    private static final String DASH_PLAY_SERVER_BASE_URL = DomainConfig.getInstance().getDomain("http://cache.video.iqiyi.com");
    private static final String VRS_LIVE_PLAY_SERVER_BASE_URL = DomainConfig.getInstance().getDomain("http://live.video.iqiyi.com");

    private static final String BOSS_AUTH_KEY      = "YOUR_BOSS_AUTH_KEY";
    private static final String CID                = "YOUR_CID";
    private static final String VIP_AUTH_VERSION   = "1.0";
    /**
     * k_ft1 is sent with every DASH and live request except getResList, which uses its own value;
     * k_ft2 is sent only when the requested track is HVC.
     */
    public static final String TMTS_K_FT_1_KEY    = "618877943809";
    public static final String TMTS_K_FT_2_KEY    = "191";
    private static final String PLAY_TYPE              = "main";
    private static final String FAKE_DEVICE_ID_PREFIX = "qiyiclient";
    private static final String FAKE_VID = "12345678123456781234567812345678";

	/**
	 * Gson model of the live play reply; checkLiveVipAuth picks a stream from data.streams and
	 * reads the query parameters of its url.
	 */
	public static class VrsLiveVideoInfo {
        public String code;
        public Data data;

		public static class Data {
			public boolean enable;
			public String id;
			public long maxPlayTime;
			public int boss;
			public int liveType;
			public Video defaultStream;
			public Video[] streams;
			public Program program;
			public long timestamp;

			public static class Video {
				public int bid;
				public String url;
			}

			public static class Program {
				public long startTime;
				public long endTime;
				public boolean isProduced;
				public boolean exclusive;
				public boolean waterMarkFlag;
				public Collection<Integer> logoHidden;
			}

		}
	}

    /**
     * Gson model of both VIP authorization replies; fields are filled by JSON key name, so they
     * must keep the server's spelling.
     */
    public static class VipAuthInfo {
        public String code;
        public int previewTime;
        public String previewType;
        public Data data;
        public String previewEpisodes;
        public String msg;

        public static class Data {
            public String u;
            public String prv;
            public String t;
            public String pt;
            public String cid;
            public String u_type;
            public String cu;
            public String tip_type;
            public String v;
            public String v_show;
            public String v_type;
            public String v_level;
            public String chl_u;
        }
    }

	/**
	 * Gson model of the /dash reply. Field names must match the JSON keys exactly, because Gson
	 * fills them by name and leaves missing ones at their defaults.
	 */
	public static class DashVideoInfo {
		public int bossStatus;
		public String code;
        /**
         * Server time; when code is A00020, getDashVideoInfo stores it in mServerTime and repeats
         * the request with it.
         */
        public long tm;
		public Control ctl;
		public Data data;

        public static class Control {
            public String area;
            public Vip vip;
            public JsonObject configs;

            public static class Bid {
                public int s;
                public String msg;
                public String vid;
            }

            public static class Vip {
                public int[] bids;
            }
        }

	    public static class Data {
            public String m3u;
            public String m3utx;
	    	public long head;
	    	public long tail;
	    	public long duration;
            public int cid;
	    	public long adDuration;
	    	public Collection<Integer> lgh;
	    	public int isProduced;
	    	public int wmarkPos;
	    	public int vd;
	    	public int exclusive;
	    	public String vid;
            public int ad;
            public Boss boss_ts;
            public Pano pano;
            public String previewType;
            public Program program;
            public Video[] vidl;
            public VipInfo vipInfo;
            public Drmt[]  drmt;
            public String tipType;
            public int ugc;
            public P p;
            public String prv;
            public String ds;
            public String clientIp;
            public String playInfo;
            public Content content;

            /**
             * Per-bitrate entries; getResList reads the same data.program.video array directly
             * from the JSON tree to map each bid to a vid.
             */
            public static class Program {
                public Video[] video;

                public static class Video {
                    public int bid;
                    public long duration;
                    public String m3u8;
                    public boolean _selected;
                    public String ff;
                    public Drm drm;
                    public Play play;

                    public static class Play {
                        public F4v f4v;
                        public Ts ts;

                        public static class F4v {
                            public String l;
                        }

                        public static class Ts {
                            public String l;
                        }
                    }

                    public static class Drm {
                        public boolean preview;
                        public T t;

                        public static class T {
                            public String token;
                        }
                    }
                }
            }

            public static class Video {
                public int vd;
                public String m3u;
                public String m3utx;
                public String vid;
            }

            public static class VipInfo {
                public String status;
            }

            public static class Drmt{
                public int vd;
                public String drm;
            }

            public static class Pano {
                public int type;
            }

            public static class Content {
                public int exclusive;
                public int isProduced;
            }

            public static class P {
                public long bt;
                public long et;
                public Collection<Integer> lgh;
                public int wmarkPos;
            }

	        public static class Boss {
                public String previewType;
	    	    public int previewTime;
                public String code;
                public BossData data;

                public static class BossData {
                    public String tip_type;
                    public String prv;
                }
	        }

            public static class PlayInfo {
                public long aid;
                public String au;
                public String an;
                public int c;
                public String vn;
                public int sid;
                public String s;
                public int es;
                public int pd;
                public String nvid;
                public int bossStatus;
                public long tvid;
                public long endTime;
                public long startTime;
                public int ty;
                public int ipLimit;
                public int coa;
                public long qtId;
                public String subt;
                public String shortTitle;
                public String info;
                public String keyword;
                public long plg;
                public long uid;
                public String vpic;
                public String vu;
                public int commentAllowed;
                public String apic;
                public String vid;
            }
	    }
    }

    private QiyiClient() {
    }

    /**
     * Synchronized so that two threads calling it first cannot create two instances; initialize
     * still has to be called on the result before any request.
     */
    public static synchronized QiyiClient getInstance() {
        if (sInstance == null) {
            sInstance = new QiyiClient();
        }
        return sInstance;
    }

	/**
	 * Keeps the application context, builds one OkHttp client with 15-second timeouts shared by
	 * the three Retrofit services, and sets up the native signer; calling a request method before
	 * this throws a NullPointerException, which the request methods catch and report as a null
	 * result.
	 */
	public void initialize(Context context) {
		mContext = context.getApplicationContext();
        mGson = new Gson();
        String libFilePath = "";
        // Dongle devices pass an empty library path to NativeTmcPlayer; other devices load the key
        // library from a systemlib folder beside the app's files directory.
        if (!LandeRelFeatureUtils.getInstance().isDongle()){
            libFilePath = mContext.getFilesDir().getParent()+"/systemlib/libqidunkey.so";
        }
        mNativeTmcPlayer = new NativeTmcPlayer(libFilePath);
        mConvert = new MyStringConverter();
        OkHttpClient okClient = new OkHttpClient();
        okClient.setConnectTimeout(TIMEOUT, TIMEOUT_UNIT);
        okClient.setReadTimeout(TIMEOUT, TIMEOUT_UNIT);
        mOkClient = new OkClient(okClient);
        mVipAuthService = new RestAdapter.Builder()
                .setEndpoint(VIP_AUTH_SERVER_BASE_URL)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(mOkClient)
                .setConverter(mConvert)
                .build()
                .create(VipAuthService.class);
        mDashPlayService = new RestAdapter.Builder().setEndpoint(DASH_PLAY_SERVER_BASE_URL).setLogLevel(RestAdapter.LogLevel.NONE).setClient(mOkClient).setConverter(mConvert).build().create(DashPlayService.class);
        mVrsLivePlayService = new RestAdapter.Builder().setEndpoint(VRS_LIVE_PLAY_SERVER_BASE_URL).setLogLevel(RestAdapter.LogLevel.NONE).setClient(mOkClient).setConverter(mConvert).build().create(VrsLivePlayService.class);
        // The builder is made from the same base URL and the checkVipAuth method, so the URL it
        // builds matches what Retrofit sends for that call.
        mCheckVipAuthUrlBuilder = ApiUrlBuildHelper.createBuilder(VIP_AUTH_SERVER_BASE_URL, VipAuthService.class, "checkVipAuth", null);
        // Only the default; setDeviceId may replace it, and later requests use whatever value is
        // current.
        mDeviceId = FAKE_DEVICE_ID_PREFIX + this.hashCode();
        if (!LandeRelFeatureUtils.getInstance().isDongle()){
            // DRM setup runs on its own thread so that initialize does not block; an
            // ErrorCodeException from it is dropped, so initialize never reports a DRM failure.
            Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DRMUtils.DRMInitialize(mContext);
                    } catch (ErrorCodeException e) {
                    }
                }
            });
            t1.start();
        }
	}

	public void destory() {
		mOkClient = null;
		mVipAuthService = null;
        mVrsLivePlayService = null;
	}

	/**
	 * Affects only requests started after the call, because every request reads mDeviceId when it
	 * builds its parameters.
	 */
	public void setDeviceId(final String deviceId) {
		mDeviceId = deviceId;
	}
	
	/**
	 * Returns {url, VipAuthInfo}; on any exception the parsed reply stays null, and the URL is
	 * null too if the failure came before it was built.
	 */
	public Object[] checkVipAuth(final String tvid, final String vid, final String uid, final String auth, final String kbsrc) {
		String url = null;
		VipAuthInfo result = null;
		try {
            String platform = getPlatformFromKbSrc(kbsrc);
			String ut = String.valueOf(System.currentTimeMillis());
            // utt is the first two digits of the millisecond clock times its last three digits,
            // plus 100; for ut "1234567890987" this gives 12 * 987 + 100 = 11944.
            String utt = String.valueOf((Integer.parseInt(ut.substring(0, 2))) * (Integer.parseInt(ut.substring(ut.length() - 3))) + 100);
            // The signature v is the lower-case MD5 of tvid, CID, vid, ut, utt and the key joined
            // by underscores, so the server can recompute it from the same query values.
            String v = MD5Utils.getMD5String(tvid + "_" + CID + "_" + vid + "_" + ut + "_" + utt + "_" + BOSS_AUTH_KEY).toLowerCase();
            url = mCheckVipAuthUrlBuilder.buildUrl(auth, utt, CID, PLAY_TYPE, VIP_AUTH_VERSION, vid, tvid, ut, v, uid, platform, mDeviceId);

            // The call blocks until the reply arrives or the 15-second timeout expires; the
            // converter hands back the raw JSON text, which Gson then parses.
            String strData = mVipAuthService.checkVipAuth(auth, utt, CID, PLAY_TYPE, VIP_AUTH_VERSION, vid, tvid, ut, v, uid, platform, mDeviceId);
            result = mGson.fromJson(strData, VipAuthInfo.class);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Slot 0 holds the request URL and slot 1 the parsed reply; callers cast each slot to its
		// type.
		Object[] res = new Object[2];
        res[0] = url;
        res[1] = result;
        return res;
	}

    /**
     * Makes at most one more attempt when isRetry is set and the first attempt parsed to nothing.
     */
    public Object[] checkLiveVipAuth(final String auth, final String vid, final String uid, final String kbsrc, final QiyiCompatPlayer.QiyiRequestInfo rqstInfo, final int trackId, boolean isRetry) {
        Object[] res = checkLiveVipAuth(auth, vid, uid, kbsrc, rqstInfo, trackId);
        VipAuthInfo result = (VipAuthInfo)res[1];
        if (isRetry && result == null) {
            PLog.d(TAG, "result is null");
            res = checkLiveVipAuth(auth, vid, uid, kbsrc, rqstInfo, trackId);
        }
        return res;
    }

    /**
     * Returns {null, VipAuthInfo}, because url is never assigned here; on any exception it returns
     * null instead of an array.
     */
    public Object[] checkLiveVipAuth(final String auth, final String vid, final String uid, final String kbsrc, final QiyiCompatPlayer.QiyiRequestInfo rqstInfo, final int trackId) {
        String url = null;
        VipAuthInfo result = null;
        try {
            String ut = String.valueOf(System.currentTimeMillis());
            String platform = getPlatformFromKbSrc(kbsrc);
            // The live signature is the lower-case MD5 of vid, CID, ut and the key joined by
            // underscores; unlike checkVipAuth it has no tvid or utt.
            String v = MD5Utils.getMD5String(vid + '_' + CID + '_' + ut + '_' + BOSS_AUTH_KEY).toLowerCase();
            // Starts from the first stream; an exact bid match ends the loop, while a match after
            // HVCToNormal is kept but the search goes on, so a later exact match still wins. An
            // empty streams array throws here and the method returns null.
            VrsLiveVideoInfo.Data.Video video = rqstInfo.vrsLiveData.data.streams[0];
            for (VrsLiveVideoInfo.Data.Video temp:rqstInfo.vrsLiveData.data.streams){
                if (temp.bid == trackId){
                    video = temp;
                    PLog.d(TAG, "bid=" + temp.bid + " trackId=" + trackId);
                    break;
                } else if (VideoDefinition.HVCToNormal(temp.bid) == VideoDefinition.HVCToNormal(trackId)){
                    video = temp;
                    PLog.d(TAG, "bid=" + temp.bid + " trackId=" + trackId);
                }
            }

            Uri uri = Uri.parse(video.url);
            String urlTemp = video.url;
            // Takes the path part between "tslive/" and the next "/"; for
            // "…/tslive/abc/def.m3u8?…" the filename is "abc". A URL without "tslive/" throws and
            // the method returns null.
            String filename = urlTemp.split("\\.m3u8")[0].split("tslive/")[1].split("/")[0];
            PLog.d(TAG, "checkLiveVipAuth filename=" + filename);
            // These values are copied from the chosen stream URL's query string and forwarded
            // unchanged; a missing parameter is passed as null.
            String qd_uid = uri.getQueryParameter("qd_uid");
            String qd_vip = uri.getQueryParameter("qd_vip");
            String qd_vipres = uri.getQueryParameter("qd_vipres");
            String qd_src = uri.getQueryParameter("qd_src");
            String qd_tm = uri.getQueryParameter("qd_tm");
            String qd_ip = uri.getQueryParameter("qd_ip");
            String qd_sc = uri.getQueryParameter("qd_sc");
            String qd_tvid = uri.getQueryParameter("qd_tvid");
            String qd_scc = uri.getQueryParameter("qd_scc");

            // appName, messageId and version are fixed here; messageId comes from
            // CommonUtil.getDeviceId, not from mDeviceId.
            String strData = mVipAuthService.getVipLiveAuthority(auth, vid, CID, ut, uid, platform, v, "landerel", CommonUtil.getDeviceId(), "8.0", filename, qd_uid, qd_vip, qd_vipres, qd_src, qd_tm, qd_ip, qd_sc, qd_tvid, qd_scc);
            result = mGson.fromJson(strData, VipAuthInfo.class);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Object[] res = new Object[2];
        res[0] = url;
        res[1] = result;
        return res;
    }

	/**
	 * Before requesting, drops a stored server time once the clock is more than 3600 ahead of it.
	 * Retries once when isRetry is set and nothing parsed, and once more when the reply code is
	 * A00020, reusing the tm that reply carried.
	 */
	public Object[] getDashVideoInfo(final String tvid, final String vid, final String uid, final String auth, final String kbsrc, int trackId, boolean isRetry) {
        long t = System.currentTimeMillis();
        PLog.d(TAG, "getTmtsVideoInfo mServerTime=" + mServerTime + " t=" + t);
        // With mServerTime at 0 the difference is always larger than 3600, so the reset leaves it
        // at 0.
        if ((t - mServerTime) > 3600) {
            mServerTime = 0;
        }

        Object[] res = getDashVideoInfo(tvid, vid, uid, auth, trackId, kbsrc);
        DashVideoInfo result = (DashVideoInfo)res[1];
        if (isRetry && result == null) {
            PLog.d(TAG, "result is null");
            res = getDashVideoInfo(tvid, vid, uid, auth, trackId, kbsrc);
        }
        // This checks the first attempt's reply, since result is not reassigned after the retry
        // above.
        if (result != null && "A00020".equals(result.code)) {
            PLog.d(TAG, "time is wrong");
            mServerTime = result.tm;
            res = getDashVideoInfo(tvid, vid, uid, auth, trackId, kbsrc);
        }
		return res;
	}

	/**
	 * Returns {path, DashVideoInfo}. The path holds the same parameters the request sends, minus
	 * qd_v and vf, which are computed from it. On failure the reply is null and the path is
	 * whatever was built before the exception.
	 */
	public Object[] getDashVideoInfo(final String tvid, String vid, final String uid, final String auth, int trackId, final String src) {
        String url = "";
		DashVideoInfo result = null;
		try {
			// An empty or null vid is replaced by FAKE_VID, so the vid parameter is never empty.
			if (TextUtils.isEmpty(vid)) {
				vid = FAKE_VID;
			}
            String kSrc = getKSrcFromSrc(src);
            String t = "";
            // A positive mServerTime is sent instead of the local clock, so a request repeated
            // after an A00020 reply carries the server's own time.
            if (mServerTime > 0) {
                t = String.valueOf(mServerTime);
            } else {
                t = String.valueOf(System.currentTimeMillis());
            }
            // HVC is tested on the caller's trackId before NormalOrHVCToDash replaces it with the
            // bid sent to the server; swapping these two steps would test the converted value.
            boolean isHVC = VideoDefinition.isQiyiHVC(trackId);
            PLog.d(TAG, "isHVC=" + isHVC);
            trackId = VideoDefinition.NormalOrHVCToDash(trackId);
            String k_ft2 = "";
            if (isHVC){
                k_ft2 = TMTS_K_FT_2_KEY;
            } else {
                k_ft2 = "";
            }

            // The signed string must list the parameters in the same order and with the same
            // values as the request below, or vf will not match what was sent.
            url = "/dash?tvid=" + tvid + "&vid=" + vid + "&uid=" + uid + "&src=" + src + "&vt=2&k_src=" + kSrc
                    + "&k_ft1=" + TMTS_K_FT_1_KEY + "&k_ft2=" + k_ft2 + "&tm=" + t + "&k_uid=" + mDeviceId
                    + "&bid=" + String.valueOf(trackId) + "&pt=0&d=1&lid=1&cf=0&ct=1";
            PLog.d(TAG, "url=" + url);
            // If vfc returns fewer than 35 characters the substring calls throw, the exception is
            // caught, and the method returns a null reply.
            String sc = mNativeTmcPlayer.vfc(mContext, url);
            String vf = sc.substring(0, 32);
            String qd_v = sc.substring(32, 35);
            PLog.d(TAG, "vf=" + vf + " qd_v=" + qd_v);
            // auth goes in the pck header rather than the query; the fixed values "2", "0", "1",
            // "1", "0", "1" match vt, pt, d, lid, cf and ct in the signed path.
            String strData = mDashPlayService.getVideoInfo(auth, tvid, vid, uid, src, "2", kSrc, TMTS_K_FT_1_KEY, k_ft2, t, mDeviceId, String.valueOf(trackId), "0", "1", "1", "0", "1", qd_v, vf);
			result = mGson.fromJson(strData, DashVideoInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
        Object[] res = new Object[2];
        res[0] = url;
        res[1] = result;
		return  res;
	}

    /**
     * Maps each available definition, as the string of DashToNormal(bid, false), to that
     * definition's vid. An empty tvid gives an empty map. On an error the map keeps whatever
     * entries were added before it.
     */
    public Map<String, String> getResList(String tvid,String kbSrc,String auth){
        Log.d(TAG, "getResList");
        Map<String, String> ress = new HashMap<String, String>();
        if (!TextUtils.isEmpty(tvid)){
            try {
                String srct = String.valueOf(System.currentTimeMillis());
                String tvid_s = tvid;
                String src = kbSrc;
                String vt = "3";
                String k_src  = "";
                // This request uses fixed vt 3, bid 600, its own k_ft1 and empty vid, uid and
                // k_src values; only tvid, src, tm and k_uid vary.
                String k_ft_1 = "69122129921";
                String k_ft_2 = "";
                String t = srct;
                String uid = mDeviceId;
                String bid = "600";
                String pt = "0";
                String d = "";
                String tag = "1";
                String cf = "0";
                String ct = "1";
                String vid = "";
                String uid_s = "";

                // The path is built in the same parameter order as the Retrofit call below, so the
                // native signature covers exactly the values that are sent.
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("/dash");
                urlBuilder.append("?");
                urlBuilder.append("tvid=").append(tvid_s);
                urlBuilder.append("&");
                urlBuilder.append("vid=").append(vid);
                urlBuilder.append("&");
                urlBuilder.append("uid=").append(uid_s);
                urlBuilder.append("&");
                urlBuilder.append("src=").append(src);
                urlBuilder.append("&");
                urlBuilder.append("vt=").append(vt);
                urlBuilder.append("&");
                urlBuilder.append("k_src=").append(k_src);
                urlBuilder.append("&");
                urlBuilder.append("k_ft1=").append(k_ft_1);
                urlBuilder.append("&");
                urlBuilder.append("k_ft2=").append(k_ft_2);
                urlBuilder.append("&");
                urlBuilder.append("tm=").append(t);
                urlBuilder.append("&");
                urlBuilder.append("k_uid=").append(uid);
                urlBuilder.append("&");
                urlBuilder.append("bid=").append(bid);
                urlBuilder.append("&");
                urlBuilder.append("pt=").append(pt);
                urlBuilder.append("&");
                urlBuilder.append("d=").append(d);
                urlBuilder.append("&");
                urlBuilder.append("lid=").append(tag);
                urlBuilder.append("&");
                urlBuilder.append("cf=").append(cf);
                urlBuilder.append("&");
                urlBuilder.append("ct=").append(ct);
                String url = urlBuilder.toString();
                Log.d(TAG, "url=" + url);
                // Signs with ContextUtil.getContext() rather than mContext; the split into vf and
                // qd_v is the same as in the other requests.
                String sc = mNativeTmcPlayer.vfc(ContextUtil.getContext(), url);
                String vf = sc.substring(0, 32);
                String qd_v = sc.substring(32, 35);
                Log.d(TAG, "vf=" + vf + " qd_v=" + qd_v);
                String strData = mDashPlayService.getVideoInfo(auth, tvid, vid, uid_s, src, vt, k_src, k_ft_1, k_ft_2, t, uid, bid, pt, d, tag, cf, ct, qd_v, vf);
                Log.d(TAG, "json=" + strData);
                // Reads the JSON tree directly instead of the DashVideoInfo model; a reply without
                // data.program.video throws and is logged below.
                JsonObject jobj = new JsonParser().parse(strData).getAsJsonObject();
                JsonArray varray = jobj.getAsJsonObject("data").getAsJsonObject("program").getAsJsonArray("video");
                Iterator<JsonElement> iter = varray.iterator();
                while (iter.hasNext()){
                    JsonObject vinfo = iter.next().getAsJsonObject();
                    // Two videos that map to the same definition share a key, so the later one's
                    // vid overwrites the earlier one.
                    String res = String.valueOf(VideoDefinition.DashToNormal(vinfo.get("bid").getAsInt(), false));
                    String vidTemp = vinfo.get("vid").getAsString();
                    ress.put(res, vidTemp);
                }
            } catch (Exception e){
                Log.w(TAG, "getResList exception", e);
            }
        }
        return ress;
    }

    /**
     * As with the other wrappers, a second attempt is made only when isRetry is set and the first
     * reply parsed to null.
     */
    public Object[] getLiveVideoInfo(final String tvid, final String vid, final String uid, final String auth, boolean isRetry) {
        Object[] res = getLiveVideoInfo(tvid, vid, uid, auth);
        VrsLiveVideoInfo result = (VrsLiveVideoInfo)res[1];
        if (isRetry && result == null) {
            PLog.d(TAG, "result is null");
            res = getLiveVideoInfo(tvid, vid, uid, auth);
        }
        return res;
    }

	/**
	 * Returns {path, VrsLiveVideoInfo}; auth is sent as the src parameter. A null or empty tvid is
	 * sent as an empty lc, and a null or empty vid as FAKE_VID.
	 */
	public Object[] getLiveVideoInfo(final String tvid, String vid, final String uid, final String auth) {
        String url = "";
		VrsLiveVideoInfo result = null;
        PLog.d(TAG, "tvid=" + tvid);
        PLog.d(TAG, "kbsrc=" + auth);
        String tempTvid = tvid;
        if (StringUtils.isEmpty(tvid)){
            tempTvid = "";
        }
		try {
            if (TextUtils.isEmpty(vid)) {
				vid = FAKE_VID;
			}
            String t = String.valueOf(System.currentTimeMillis());
            // The signed path lists the same values, in the same order, as the Retrofit call
            // below, except qd_v and vf, which come from signing it.
            url = "/live?lc=" + tempTvid + "&lp=" + vid + "&src=" + auth + "&v=1&uid=" + uid
                    + "&prioVers=TS&rateVers=TVOS_SCREEN_IQIYI&k_ft1=" + TMTS_K_FT_1_KEY + "&t=" + t
                    + "&k_uid=" + mDeviceId + "&vt=2";
            PLog.d(TAG, "url=" + url);
            String sc = mNativeTmcPlayer.vfc(mContext, url);
            String vf = sc.substring(0, 32);
            String qd_v = sc.substring(32, 35);
            PLog.d(TAG, "vf=" + vf + " qd_v=" + qd_v);
            String strData = mVrsLivePlayService.getLiveVideoInfo(tempTvid, vid, auth, "1", uid, "TS", "TVOS_SCREEN_IQIYI", TMTS_K_FT_1_KEY, t, mDeviceId, "2", qd_v, vf);
			result = mGson.fromJson(strData, VrsLiveVideoInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
        Object[] res = new Object[2];
        res[0] = url;
        res[1] = result;
		return res;
	}

    /**
     * Only a 44-character kbSrc carries a platform code, read from characters 21 to 40; any other
     * length, or null, gives the default GSTICK_CHN code.
     */
    private String getPlatformCodeFromKSrc(final String kbSrc) {
        String res = PlatformCode.GSTICK_CHN;
        if (kbSrc == null || kbSrc.length() != 44) {
            return res;
        }
        String temp = kbSrc;
        return temp.substring(21, 41);
    }

    /**
     * For a 44-character kbSrc returns its first 20 characters; otherwise, including null, it
     * falls back to the GSTICK_CHN code.
     */
    private String getKSrcFromSrc(final String kbSrc) {
        String res = PlatformCode.GSTICK_CHN;
        if (kbSrc == null || kbSrc.length() != 44) {
            return res;
        }
        String temp = kbSrc;
        return temp.substring(0, 20);
    }

    /**
     * Only the GSTICK_TWN code selects the TWN platform value; every other code, including the
     * fallback, gives GSTICK_CHN.
     */
    private String getPlatformFromKbSrc(final String kbSrc) {
        String ptSrc = getPlatformCodeFromKSrc(kbSrc);
        if (PlatformCode.GSTICK_TWN.equals(ptSrc)) {
            return Platform.GSTICK_TWN;
        }
        return Platform.GSTICK_CHN;
    }

    /**
     * Twenty-character codes compared against the slice that getPlatformCodeFromKSrc takes from a
     * 44-character kbSrc.
     */
    public static class PlatformCode {
        public static final String GSTICK_CHN = "06022001030000000000";
        public static final String GSTICK_TWN = "06022001030010000000";
    }

    /**
     * The platform values sent to the VIP authorization endpoints, chosen by getPlatformFromKbSrc.
     */
    public static class Platform {
        public static final String GSTICK_CHN = "9bc8e439f90031ad";
        public static final String GSTICK_TWN = "9b6b5f19d7e23938";
    }

    // Response body may come as "name=<json>"; only the part after '=' is kept.
    private static class MyStringConverter implements Converter{

        /**
         * Returns the body as a String whatever type Retrofit asks for, which is why every service
         * method declares String and parsing is left to Gson.
         */
        @Override
        public Object fromBody(TypedInput body, Type type)
                throws ConversionException {
            PLog.d(TAG, "convert body...");
            String json = null;
            try {
                BufferedReader br = new BufferedReader( new InputStreamReader(body.in()));
                // Only the first line of the body is read, so a reply that spans several lines is
                // cut off after its first line.
                json = br.readLine();
                if(!json.startsWith("{")) {
                    // Character code 61 is '='; if it is absent, indexOf gives -1 and substring(0)
                    // keeps the whole line.
                    int start = json.indexOf(61);
                    json = json.substring(start+1, json.length());
                }
                PLog.d(TAG, "json:" + json);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public TypedOutput toBody(Object object) {
            return null;
        }
    }

	/**
	 * Plain Gson holder with a token part under t and an m3u8 part under m.
	 */
	public static class TmtsDRMVideoInfo {

		public T t;

		public static class T {
			public String contengId;
			public String token;
		}

		public M m;

		public static class M {
			public String m3u8;
		}
	}

    /**
     * Retrofit interfaces whose methods run synchronously on the calling thread; on Android the
     * calls must be made off the main thread.
     */
    public interface VipAuthService {
        @GET("/ck.action")
        String checkVipAuth(@Query("P00001") String authKey,
                            @Query("utt") String utt,
                            @Query("cid") String cid,
                            @Query("playType") String playType,
                            @Query("version") String version,
                            @Query("vid") String vid,
                            @Query("aid") String aid,
                            @Query("ut") String ut,
                            @Query("v") String v,
                            @Query("uid") String uid,
                            @Query("platform") String platform,
                            @Query("deviceId") String deviceId);

        /**
         * qpid carries the vid; the qd_ fields are copied from the chosen live stream URL by
         * checkLiveVipAuth.
         */
        @GET("/ckLiveN.action")
        String getVipLiveAuthority(@Query("P00001") String authKey,
                                              @Query("qpid") String qpid,// vid
                                              @Query("cid") String cid,
                                              @Query("ut") String ut,
                                              @Query("uid") String uid,
                                              @Query("platform") String platform,
                                              @Query("v") String v,
                                              @Query("appName") String appName,
                                              @Query("messageId") String messageId,
                                              @Query("version") String version,
                                              @Query("filename") String filename,
                                              @Query("qd_uid") String qd_uid,
                                              @Query("qd_vip") String qd_vip,
                                              @Query("qd_vipres") String qd_vipres,
                                              @Query("qd_src") String qd_src,
                                              @Query("qd_tm") String qd_tm,
                                              @Query("qd_ip") String qd_ip,
                                              @Query("qd_sc") String qd_sc,
                                              @Query("qd_tvid") String qd_tvid,
                                              @Query("qd_scc") String qd_scc);
    }

    /**
     * The parameter order here decides which argument feeds which query name; getDashVideoInfo and
     * getResList pass values positionally, so a reordering must be mirrored in both.
     */
    public interface DashPlayService {

        @GET("/dash")
        String getVideoInfo(@Header("pck")  String auth,
                            @Query("tvid") String tvid,
                            @Query("vid") String vid,
                            @Query("uid") String uid,
                            @Query("src") String kbsrc,
                            @Query("vt") String vt,
                            @Query("k_src") String kSrc,
                            @Query("k_ft1") String k_ft1,
                            @Query("k_ft2") String k_ft2,
                            @Query("tm") String tm,
                            @Query("k_uid") String deviceId,
                            @Query("bid") String bid,
                            @Query("pt") String pt,
                            @Query("d") String d,
                            @Query("lid") String lid,
                            @Query("cf") String cf,
                            @Query("ct") String ct,
                            @Query("qd_v") String v,
                            @Query("vf") String vf);


    }

    /**
     * lc carries the tvid and lp the vid; getLiveVideoInfo sends its auth argument as src.
     */
    public interface VrsLivePlayService {

        @GET("/live")
        String getLiveVideoInfo(@Query("lc") String tvid,
                                @Query("lp") String vid,
                                @Query("src") String auth,
                                @Query("v") String type,
                                @Query("uid") String uid,
                                @Query("prioVers") String prio,
                                @Query("rateVers") String rates,
                                @Query("k_ft1") String k_ft1,
                                @Query("t") String t,
                                @Query("k_uid") String deviceId,
                                @Query("vt") String vt,
                                @Query("qd_v") String v,
                                @Query("vf") String vf);

    }

}
