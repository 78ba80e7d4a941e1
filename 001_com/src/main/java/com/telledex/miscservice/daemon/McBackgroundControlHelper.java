/*
 * Fetches remote configuration for a fixed set of items and reports each result to the service as
 * event 4, carrying the item's name and payload. A caller passes one flat array of parameters, and
 * getBackgroundControlInfo(String[]) slices it per BgcItem. For each item, that item's
 * ContentHolder decides whether to reuse a recent answer, join a pending fetch or queue a new
 * BgcRunnable on the shared pool. Items send requests through two Retrofit interfaces that share
 * one OkHttp client, and precessConf turns each response body into the change event. A static
 * block schedules the no-argument entry point once a day.
 */
package com.telledex.miscservice.daemon;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.miscservice.MiscService;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.MiscServiceLog;
import com.telledex.miscservice.utils.LandeRelConvert;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

public class McBackgroundControlHelper {
    public static final String TAG = CommonUtils.getTag("McBackgroundControlHelper");
    public static final String NET_TAG = CommonUtils.getTag("McBgc");
    /**
     * 86400000 ms; used as both the delay and the period of the daily refresh.
     */
    private static final long DAY_OF_MILLISECONDS = 24 * 60 * 60 * 1000L;
    /**
     * This value and the three below are computed once at class load and then sent unchanged with
     * every request.
     */
    public static final String BACKGROUND_CONTROL_URL = DomainConfig.getInstance().getDomain(HostUtils.getLandeRelHostAfterReplaced());
    public static final String HDV = String.valueOf(LandeRelFeatureUtils.getInstance().getHardwareVersion());
    public static final String VERSION = CommonUtil.getMCSoftwareVersionName(false);
    public static final String YBID = CommonUtil.getDeviceId();
    /**
     * 600000 ms (ten minutes); the age after which ContentHolder stops reusing a cached answer.
     */
    public static final int RETRY_SPACE = 10 * 60 * 1000;
    public static final int retryMax = 5;

    /**
     * Declared before the adapters because static initializers run in source order and both
     * builders read it.
     */
    private static LandeRelConvert convert = new LandeRelConvert(TAG);
    /**
     * Adapter for the background-control domain; each method returns the raw body as a String,
     * which precessConf then parses.
     */
    private static BackgroundControlRequest mBGCRequest = new RestAdapter.Builder()
            .setEndpoint(BACKGROUND_CONTROL_URL)
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .setClient(getClient(15000L, TimeUnit.MILLISECONDS))
            .setConverter(convert)
            .setLog(new MiscServiceLog(NET_TAG))
            .build()
            .create(BackgroundControlRequest.class);

    /**
     * Same setup against the common host, used only for player settings.
     */
    private static PlayerCnfRequest mPlayerCnfRequest = new RestAdapter.Builder()
            .setEndpoint(CommonUtils.LANDEREL_COMMON_HOST)
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .setClient(getClient(15000L, TimeUnit.MILLISECONDS))
            .setConverter(convert)
            .setLog(new MiscServiceLog(NET_TAG))
            .build()
            .create(PlayerCnfRequest.class);


    public interface PlayerCnfRequest {
        @GET("/ccs/o/c/device/configs")
        String getPlayerCnf(@Query("groupCode") String groupCode, @Query("sn") String sn, @Query("version") String version);
    }

    public interface BackgroundControlRequest {
        @GET("/tvg/p2pCnf")
        String getP2PConfig(@Query("platId") String platId, @Query("ver") String ver, @Query("status") String status, @Query("sysPlayerStatus") String sysPlayerStatus, @Query("leisureStatus") String leisureStatus);

        @GET("/tvg/grayCnf")
        String getGrayCnf(@Query("platId") String platId, @Query("ybid") String ybid, @Query("ver") String ver, @Query("status") String status, @Query("type") String type);

        @GET("/tvg/whiteList")
        String getPlayerWhiteList(@Query("model") String model, @Query("cpuInfo") String cpuInfo, @Query("v") String v);

        @GET("/tvg/uniform/cnf")
        String getUniData(@Query("v") String v);
    }

    private static WeakReference<MiscService> mServiceRef;
    /**
     * Has no initializer, so the client that getClient creates while the adapter fields above
     * initialize is not reset to null afterwards.
     */
    private static OkHttpClient mOkHttpSingletonClient;

    /**
     * Held weakly, so this static helper does not keep the service alive.
     */
    public static synchronized void setService(MiscService service) {
        mServiceRef = new WeakReference<>(service);
    }

    /**
     * Sends event 4 with {item name, payload}; does nothing before setService is called or after
     * the service has been collected.
     */
    public static void onBackgroundChange(String[] vals) {
        if (mServiceRef != null && mServiceRef.get() != null) {
            mServiceRef.get().onEvents(4, vals);
        }
    }

    /**
     * Asks the service with PARAMS' name and a null payload; nothing is fetched directly here.
     */
    public static void getBackgroundControlInfo() {
        onBackgroundChange(new String[]{BgcItem.values()[0].name(), null});
    }

    /**
     * Synchronized so that concurrent calls do not race on the items' mContentHolder fields.
     */
    public static synchronized void getBackgroundControlInfo(String[] vals) {
        if (vals == null) {
            return;
        }

        // Sums getParamCount over all items: 3 for P2P plus 2 for each of nine items, 0 for the
        // rest, so vals must hold exactly 21 strings or the call returns.
        int paramCount = 0;
        for (BgcItem item : BgcItem.values()) {
            paramCount += item.getParamCount();
        }
        if (paramCount != vals.length) {
            Log.d(TAG, "parms count not correct");
            return;
        }

        // Used only for the log line, which joins all the values with spaces.
        StringBuilder builder = new StringBuilder(vals[0]);
        for (int i = 1; i < paramCount; i++) {
            builder.append(" " + vals[i]);
        }
        Log.d(TAG, "getInfo " + builder.toString());

        // paramCount is reused from here on as the start offset of the current item's slice.
        paramCount = 0;
        List<String> paramList = Arrays.asList(vals);
        BgcItem[] items = BgcItem.values();
        // Starts at 1 to skip PARAMS, which takes no values and makes no request.
        for (int j = 1; j < items.length; j++) {
            // Example: P2P takes vals[0..2]; UNIFORM and PLAYER get empty arrays at offset 3;
            // IJKGRAY takes vals[3..4] and BILIGRAY vals[5..6]; PLAYERWHITE is empty at 7; and so
            // on through TVGUOVRS at vals[19..20].
            ContentHolder holder = new ContentHolder(paramList.subList(paramCount, paramCount + items[j].getParamCount()).toArray(new String[]{}));
            boolean needRun = true;
            if (items[j].mContentHolder != null) {
                int result = items[j].mContentHolder.getRetainedRes(holder);
                Log.d(TAG, items[j] + " getRetainedRes " + result);
                // A cached response is processed again and resent. If parsing it throws, needRun
                // stays true and a fresh fetch starts.
                if (result > 0) {
                    try {
                        items[j].precessConf(items[j].mContentHolder.getResonese());
                        needRun = false;
                    } catch (Exception e) {
                        Log.d(TAG, " getInfo excp!!!", e);
                    }
                } else if (result == 0) {
                    needRun = false;
                }
            }
            if (needRun) {
                // The new holder replaces the old one before its task is queued, so the next call
                // compares against this request.
                items[j].mContentHolder = holder;
                BgcRunnable runnable = new BgcRunnable(items[j], holder.getParams());
                holder.setRunnable(runnable);
                ExecutorServicePool.getServicePool().executeTask(runnable);
            }

            paramCount += items[j].getParamCount();
        }
    }

    /**
     * Each constant fixes its parameter count, builds its own request in getConf and may override
     * precessConf; mContentHolder keeps the item's latest request between calls.
     */
    public enum BgcItem {
        /**
         * First item: the no-argument entry point sends its name, and it never fetches anything.
         */
        PARAMS(0) {

            @Override
            String getConf(String[] parms) {
                return null;
            }
        }, P2P(3) {
            @Override
            String getConf(String[] parms) {
                // The three sliced values fill status, sysPlayerStatus and leisureStatus, in that
                // order.
                return mBGCRequest.getP2PConfig(HDV, VERSION, parms[0], parms[1], parms[2]);
            }
        }, UNIFORM(0) {
            @Override
            String getConf(String[] parms) {
                return mBGCRequest.getUniData(VERSION);
            }
        }, PLAYER(0) {
            @Override
            String getConf(String[] parms) {
                // Picks one of two group codes, depending on whether the common host contains
                // "-test".
                boolean isZhejiang = CommonUtils.LANDEREL_COMMON_HOST.contains("-test");
                return mPlayerCnfRequest.getPlayerCnf(isZhejiang ? "00232" : "00064", CommonUtil.getDeviceId(), CommonUtil.getMCSoftwareVersionName(false));
            }


            @Override
            public void precessConf(String response) throws JSONException {
                Gson gson = new Gson();
                GalleryRequestParams galleryInfo = gson.fromJson(response, GalleryRequestParams.class);
                if (galleryInfo.getCode() == 0) {
                    List<GalleryRequestParams.BannerInfo> playerConfs = galleryInfo.getData();
                    if (playerConfs != null && playerConfs.size() > 0) {
                        HashMap<String, String> playerConfMap = new HashMap<>();
                        for (GalleryRequestParams.BannerInfo info : playerConfs) {
                            playerConfMap.put(info.getCode(), info.getValue());
                        }
                        String playerConfsString = gson.toJson(playerConfMap);
                        Log.d(TAG, name() + ":" + playerConfsString);
                        onBackgroundChange(new String[]{name(), playerConfsString});
                    }
                }
            }
        }, IJKGRAY(2) {
            @Override
            String getConf(String[] parms) {
                // This item and the gray-config items below share one endpoint and differ only in
                // the two sliced values, passed as status and type.
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        }, BILIGRAY(2) {
            @Override
            String getConf(String[] parms) {
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        }, PLAYERWHITE(0) {
            @Override
            String getConf(String[] parms) {
                // Model and CPU info are both lowercased before sending.
                String model = android.os.Build.MODEL.toLowerCase();
                String cpuInfo = DeviceUtils.getCpuInfo().toLowerCase();
                return mBGCRequest.getPlayerWhiteList(model, cpuInfo, VERSION);
            }

            @Override
            public void precessConf(String response) throws JSONException {
                JSONObject configObject = new JSONObject(response);
                String code = configObject.get("code").toString();
                if (code.equals("C000")) {
                    if (configObject.getJSONArray("data").length() > 0) {
                        String data = configObject.getJSONArray("data").get(0).toString();
                        onBackgroundChange(new String[]{name(), data});
                    }
                } else {
                    Log.d(TAG, name() + " with code " + code);
                }
            }
        }, BAIDUYUN(2) {
            @Override
            String getConf(String[] parms) {
               return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }

        }, BAIDUYUNHIGH(2) {
            @Override
            String getConf(String[] parms) {
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        }, ZHIBO(2) {
            @Override
            String getConf(String[] parms) {
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        }, FULLDOWNLOAD(2) {
            @Override
            String getConf(String[] parms) {
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        }, WOLIVE(2) {
            @Override
            String getConf(String[] parms) {
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        }, PLAYERCACHE(2) {
            @Override
            String getConf(String[] parms) {
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        }, TVGUOVRS(2) {
            @Override
            public String getConf(String[] parms) {
                return mBGCRequest.getGrayCnf(HDV, YBID, VERSION, parms[0], parms[1]);
            }
        };

        /**
         * How many strings this item takes from the flat array.
         */
        private int paramCount = 0;

        BgcItem(int pc) {
            paramCount = pc;
        }

        public int getParamCount() {
            return paramCount;
        }

        /**
         * Default handling: on code "C000" sends the string form of the data field; any other code
         * is only logged. A missing key makes JSONObject throw JSONException to the caller.
         */
        public void precessConf(String response) throws JSONException {
            JSONObject configObject = new JSONObject(response);
            String code = configObject.get("code").toString();
            if (code.equals("C000")) {
                String data = configObject.get("data").toString();
                onBackgroundChange(new String[]{name(), data});
            } else {
                Log.d(TAG, name() + " with code " + code);
            }
        }

        abstract String getConf(String[] parms);
        /**
         * The item's last request, consulted by getRetainedRes on the next call; replaced only
         * inside the synchronized getBackgroundControlInfo.
         */
        ContentHolder mContentHolder = null;
    }


    static {
        // Registered once, when the class first loads; it calls getBackgroundControlInfo() with a
        // one-day delay and a one-day period.
        ExecutorServicePool.getServicePool().executeFrequently(
                new Runnable() {
                    @Override
                    public void run() {
                        getBackgroundControlInfo();
                    }
                },
                DAY_OF_MILLISECONDS, DAY_OF_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates the shared OkHttp client only on the first call, so that call's timeout applies to
     * both adapters; each call still wraps the client in a new OkClient. Retry on connection
     * failure is turned off.
     */
    private static synchronized OkClient getClient(long time, TimeUnit unit) {
        if (mOkHttpSingletonClient == null) {
            mOkHttpSingletonClient = new OkHttpClient();
            mOkHttpSingletonClient.setConnectTimeout(time, unit);
            mOkHttpSingletonClient.setReadTimeout(time, unit);
            mOkHttpSingletonClient.setRetryOnConnectionFailure(false);
        }
        return new OkClient(mOkHttpSingletonClient);
    }
}
