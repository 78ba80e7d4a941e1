package com.telledex.miscservice.daemon;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.miscservice.MiscService;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.miscservice.utils.MiscServiceLog;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class ConfigManager {


    /**
     * This instance backs the Retrofit converter and serialises the list written to the cache;
     * several reads of the cache use a fresh Gson instead.
     */
    private Gson mGson = new Gson();
    /**
     * The service is held weakly, so every notification checks both that a listener was set and
     * that it has not been collected.
     */
    private WeakReference<MiscService> mServiceRef;
    private final static String TAG = CommonUtils.getTag(ConfigManager.class.getSimpleName());

    /**
     * The file holds a JSON array of TypeInfo, and every reader here uses only element 0.
     */
    private final static String CONFIG_FILE = CommonUtils.getMiscDir() + File.separator + "config.json";
    private static ConfigManager mInsatnce = null;
    /**
     * This is a threshold in epoch milliseconds; getDate(0, ...) returns START_TIME_ERROR instead
     * of the current time while the wall clock is not past it.
     */
    static private final Long CHECK_TIME = 1546272000000L;
    /**
     * This lock is static, so the file rewrite in updateConfigStartTime and the conversion in
     * legoData2qiyiData never interleave, even across ObtainConfig instances.
     */
    private static Object galleryUpdateLock = new Object();
    private GalleryRequest mGalleryRequest;

    /**
     * The codes below are the keys of the map that ObtainConfig builds from the banner list via
     * BannerInfo.getCode.
     */
    private static final String BGC_BANNER = "bgc";
    private static final String SCREENSAVER_BANNER = "screenSaver";
    private static final String DONGLE_BANNER = "dongleBanner";
    private static final String HY_DONGLE_BANNER = "HY_dongleBanner";
    /**
     * This value has three roles: the default for the bgc value, the server marker that
     * ObtainConfig turns into null, and the first element of the bgc event payload.
     */
    private static final String EMPTY_BGC_CONF = "bgcDongle";

    private GsonConverter mConverter = new GsonConverter(mGson);
    private int te = 0;

    /**
     * The marker is stored as a startShowDate when the clock was not yet valid;
     * updateConfigStartTime later replaces it.
     */
    private static final String START_TIME_ERROR = "start_time_error";


    /**
     * The method is synchronized and initRequests runs before the instance is returned, so
     * mGalleryRequest is ready for any task started afterwards.
     */
    synchronized public static ConfigManager getConfigManager() {
        if (mInsatnce == null) {
            mInsatnce = new ConfigManager();
            mInsatnce.initRequests();
        }
        return mInsatnce;
    }

    /**
     * Each call replaces the previous listener. The return value is the static instance, which is
     * null if getConfigManager was never called.
     */
    public ConfigManager setListener(MiscService miscService) {
        mServiceRef = new WeakReference<>(miscService);
        return mInsatnce;
    }

    /**
     * A new ObtainConfig is handed to executeFrequently with two 86400-second (one day) values, so
     * the fetch repeats daily.
     */
    public void sheduleGalleryTask() {
        ExecutorServicePool.getServicePool().executeFrequently(
                new ObtainConfig(), 86400L, 86400L, TimeUnit.SECONDS);
    }

    /**
     * Runs a single fetch; getConfig uses it when the cache file is empty.
     */
    public void executeGalleryTask() {
        ExecutorServicePool.getServicePool().executeTask(new ObtainConfig());
    }

    /**
     * Both timeouts are 8 seconds and OkHttp's own reconnect retry is off, so a failed call
     * surfaces at once to the three-attempt loops in ObtainConfig and ScreenSaverRunnable.
     */
    private void initRequests() {
        OkHttpClient okClient = new OkHttpClient();
        okClient.setConnectTimeout(8L, TimeUnit.SECONDS);
        okClient.setReadTimeout(8L, TimeUnit.SECONDS);
        okClient.setRetryOnConnectionFailure(false);

        // Full request and response logging goes through MiscServiceLog under TAG. ObtainConfig
        // also checks the same host string for "-test" to choose its group code.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(CommonUtils.LANDEREL_COMMON_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(okClient))
                .setConverter(mConverter)
                .setLog(new MiscServiceLog(TAG));

        mGalleryRequest = builder.build().create(GalleryRequest.class);
    }

    /**
     * Returns the toString of the first cached TypeInfo. When the cache is empty, it starts a
     * background fetch and returns "" at once, so the caller only sees the data on a later call.
     */
    public String getConfig() {

        String conf = FileUtils.File2Str(CONFIG_FILE);

        if (TextUtils.isEmpty(conf)) {
            executeGalleryTask();

            return "";
        } else {
            // The whole array is parsed but only element 0 is used; processConf never writes "[]",
            // so files it wrote have that element.
            String s = ((List<GalleryInfo.TypeInfo>) new Gson().fromJson(conf, new TypeToken<List<GalleryInfo.TypeInfo>>() {
            }.getType())).get(0).toString();

            return s;
        }
    }


    /**
     * With days == 0, startTime is ignored and the result is the current time in yyyy-MM-dd
     * HH:mm:ss form, or START_TIME_ERROR while the clock is not past CHECK_TIME. Otherwise
     * startTime is parsed, shifted by days and formatted in the same pattern.
     */
    public String getDate(int days, String startTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String endTime;

        if (days == 0) {
            if (System.currentTimeMillis() > CHECK_TIME) endTime = df.format(new Date(System.currentTimeMillis()));
            else endTime = START_TIME_ERROR;
        } else {
            String endTime2;
            Date date = null;

            try {
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(df.parse(startTime));
                // The lenient Calendar rolls overflow into the next month. For example,
                // day-of-month 30 plus 5 days in a 31-day month becomes day 4 of the following
                // month, at the same time of day.
                calendar2.set(Calendar.DATE, calendar2.get(Calendar.DATE) + days);
                endTime2 = df.format(calendar2.getTime());
                // The shifted time is formatted and parsed back, so the result always matches the
                // pattern exactly.
                date = df.parse(endTime2);
            } catch (ParseException e) {
                Log.d(TAG, "calculate endTime exception:" + e);
            }

            endTime = df.format(date);
        }

        return endTime;
    }

    /**
     * Repairs cached entries whose start date is START_TIME_ERROR, meaning they were built before
     * the clock passed CHECK_TIME. It stamps them with the current time, recomputes their end
     * dates, rewrites the file and notifies the listener with the first config's id. All of this
     * happens under galleryUpdateLock so that a concurrent conversion cannot read the file halfway
     * through.
     */
    public void updateConfigStartTime() {
        synchronized (galleryUpdateLock) {
            String conf = FileUtils.File2Str(CONFIG_FILE);
            if (!TextUtils.isEmpty(conf)) {
                List<GalleryInfo.TypeInfo> typeList = new Gson().fromJson(conf, new TypeToken<List<GalleryInfo.TypeInfo>>() {
                }.getType());
                GalleryInfo.TypeInfo typeInfo = typeList.get(0);
                if (typeInfo != null && typeInfo.getDetail() != null) {
                    // If the clock is still not valid, this value is START_TIME_ERROR itself, so
                    // marked entries stay marked.
                    String startTimeNow = getDate(0, null);

                    for (GalleryInfo.TypeInfo.DetailInfo detailInfo : typeInfo.getDetail()) {
                        if (START_TIME_ERROR.equals(detailInfo.getStartShowDate())) {
                            detailInfo.setStartShowDate(startTimeNow);

                            if (!TextUtils.isEmpty(detailInfo.getMarketContentDura())) {
                                // Only durations from 1 to 99 days get a real end date. For
                                // example, "7" gives start plus 7 days, while "0" or "150" gives
                                // the Long.MAX_VALUE string, which means the entry never ends. An
                                // entry with an empty duration keeps the end date it already had.
                                int days = Integer.valueOf(detailInfo.getMarketContentDura());

                                if (days > 0 && days < 100) {
                                    String endTime = getDate(days, startTimeNow);
                                    detailInfo.setEndShowDate(endTime);
                                } else {
                                    detailInfo.setEndShowDate(String.valueOf(Long.MAX_VALUE));
                                }
                            }
                        }
                    }
                }

                // The file is rewritten and the listener notified even when no entry carried the
                // marker.
                String json = new Gson().toJson(typeList);
                FileUtils.str2File(CONFIG_FILE, json);

                // This locks the same instance monitor as ObtainConfig.updateConfig, so listener
                // callbacks are serialised.
                synchronized (mInsatnce) {
                    // 只上报第一个配置的id
                    if (mServiceRef != null && mServiceRef.get() != null)
                        mServiceRef.get().onEvents(1, new String[]{String.valueOf(typeList.get(0).getId())});
                }
            }
        }

    }

    /**
     * Each run fetches the banner list, builds and caches the gallery config, and then reports the
     * background setting and starts the screen-saver download.
     */
    public class ObtainConfig implements Runnable {

        /**
         * The counter is not read anywhere in this class.
         */
        private int test = 0;

        @Override
        public void run() {
            File fileDirectory = new File(CommonUtils.getMiscDir());
            // The misc directory is created before any read or write of CONFIG_FILE.
            if (!fileDirectory.exists()) fileDirectory.mkdirs();

            // bgc keeps this default only if no attempt received a non-empty banner list; in that
            // case no bgc event is sent at the end.
            String bgc = EMPTY_BGC_CONF;
            QipuID screenSaverQipuId = null;

            // The group code sent to getQipuId depends on whether the host contains "-test".
            boolean isTestEnv = CommonUtils.LANDEREL_COMMON_HOST.contains("-test");

            // The loop makes up to three attempts. A missing network or an empty banner list moves
            // on at once. Missing gallery data from both dongle banners also moves on. A non-zero
            // response code ends the loop, as does a successful processConf. An exception is
            // logged and the loop continues.
            for (int i = 0; i < 3; i++) {
                try {
                    if (NetProfile.isAvaliable()) {
                        GalleryRequestParams getQipuIdResponse = mGalleryRequest.getQipuId(
                                isTestEnv ? "00226" : "00056",
                                CommonUtil.getDeviceId(), CommonUtil.getMCSoftwareVersionName(false));
                        if (getQipuIdResponse.getCode() == 0) {
                            List<GalleryRequestParams.BannerInfo> infoList = getQipuIdResponse.getData();
                            NormalGalleryData dongleResource = null;
                            NormalGalleryData hyDongleResource = null;
                            String bgcConf = EMPTY_BGC_CONF;
                            if (infoList != null && infoList.size() > 0) {
                                // The banner list is keyed by the value each entry's getCode
                                // returns, found by reflection; that lookup is one reason the body
                                // catches Exception.
                                Map<String, GalleryRequestParams.BannerInfo> infoMap = CommonUtils.list2Map(
                                        infoList, GalleryRequestParams.BannerInfo.class.getDeclaredMethod("getCode"));

                                GalleryRequestParams.BannerInfo bannerInfo = infoMap.get(BGC_BANNER);
                                if (bannerInfo != null && bannerInfo.getExtra() != null) {
                                    // Gson builds an untyped extra object as a LinkedTreeMap, and
                                    // the background value sits under the same "bgc" key as the
                                    // banner code.
                                    LinkedTreeMap<String, Object> bgcMap = (LinkedTreeMap<String, Object>) bannerInfo.getExtra();
                                    if (bgcMap != null) bgcConf = (String) bgcMap.get(BGC_BANNER);
                                }
                                // A missing bgc banner and an explicit "bgcDongle" value both
                                // leave bgcConf equal to the marker, and both become null here.
                                // Any other string is passed through.
                                if (EMPTY_BGC_CONF.equals(bgcConf)) {
                                    bgc = null;
                                } else {
                                    bgc = bgcConf;
                                }

                                bannerInfo = infoMap.get(SCREENSAVER_BANNER);
                                if (bannerInfo != null) {
                                    // Only the id is recorded here. One ScreenSaverRunnable starts
                                    // after the loop, using the id from the last attempt that saw
                                    // this banner.
                                    screenSaverQipuId = new QipuID(bannerInfo.getValue());
                                }

                                bannerInfo = infoMap.get(DONGLE_BANNER);
                                if (bannerInfo != null) {
                                    QipuID galleryInfo = new QipuID(bannerInfo.getValue());

                                    Log.i(TAG, "qipuID:" + galleryInfo.qipuId);

                                    // Each banner gets at most two getGalleryInfo calls; the
                                    // second is made only when the first has no elements summary.
                                    NormalGalleryResponse getRsp = mGalleryRequest.getGalleryInfo(galleryInfo);
                                    if (getRsp == null || getRsp.data == null || getRsp.data.getElements_summary() == null) {
                                        getRsp = mGalleryRequest.getGalleryInfo(galleryInfo);
                                    }
                                    if (getRsp != null && getRsp.data != null && getRsp.data.getElements_summary() != null) {
                                        dongleResource = getRsp.data;
                                    }
                                }

                                // The HY banner is read only where DeviceUtils.isCMCCThemeDevice()
                                // returns true.
                                if (DeviceUtils.isCMCCThemeDevice()) {
                                    bannerInfo = infoMap.get(HY_DONGLE_BANNER);
                                    if (bannerInfo != null) {
                                        QipuID hyGalleryInfo = new QipuID(bannerInfo.getValue());

                                        NormalGalleryResponse getRsp = mGalleryRequest.getGalleryInfo(hyGalleryInfo);
                                        if (getRsp == null || getRsp.data == null || getRsp.data.getElements_summary() == null) {
                                            getRsp = mGalleryRequest.getGalleryInfo(hyGalleryInfo);
                                        }
                                        if (getRsp != null && getRsp.data != null && getRsp.data.getElements_summary() != null) {
                                            hyDongleResource = getRsp.data;
                                        }
                                    }
                                }

                                // With neither resource, the attempt is spent but the bgc and
                                // screen-saver values already captured are kept.
                                if (dongleResource == null && hyDongleResource == null) continue;
                            } else {
                                Log.d(TAG, "empty banner, retry");
                                continue;
                            }

                            // The conversion returns null unless its code ends as C000, and a null
                            // result counts as a failed attempt.
                            GalleryInfo galleryInfo = legoData2qiyiData(dongleResource, hyDongleResource);
                            boolean processRes = galleryInfo == null ? false : processConf(galleryInfo);
                            if (processRes) {
                                break;
                            }
                        } else {
                            Log.d(TAG, "get no qipuid, retry");
                            // A non-zero code stops all attempts, despite the retry wording in the
                            // log.
                            break;
                        }
                    } else {
                        // Without a network, an attempt is used up with no pause.
                        // ScreenSaverRunnable, by contrast, sleeps ten seconds in that case.
                        continue;
                    }


                } catch (Exception e) {
                    // The exception goes through CommonUtils.sleepOnDemand before logging, then
                    // the next attempt starts.
                    Log.d(TAG, "ObtainConfig excp\n" + CommonUtils.sleepOnDemand(e));
                }
            }

            // When no config was ever cached, the listener still receives an id of 0.
            String config = FileUtils.File2Str(CONFIG_FILE);
            if (TextUtils.isEmpty(config)) {
                Log.d(TAG, "we do not have config and  get config fail");

                updateConfig(0);
            }

            // This runs for every value except the untouched default, so a server-sent empty
            // marker is forwarded as a null bgc.
            if (!EMPTY_BGC_CONF.equals(bgc)) updateConfig(bgc);

            // The screen-saver download runs as its own pool task and does not wait for the config
            // result.
            if (screenSaverQipuId != null) {
                ExecutorServicePool.getServicePool().executeTask(
                        new ScreenSaverRunnable(screenSaverQipuId));
            }
        }

        /**
         * Keeps only type-1 entries and, on older hardware, only picture details. It writes the
         * JSON to the cache and notifies the listener when the new ids do not overlap the cached
         * ones. It returns true once a non-empty list has been produced, whether or not the write
         * succeeded or a notification fired.
         */
        private boolean processConf(GalleryInfo res) {
            boolean isSuc = false;
            // legoData2qiyiData only returns results whose code is C000, so for calls from run
            // this check passes.
            if (res.getCode().equals("C000")) {
                List<GalleryInfo.TypeInfo> typeListRecRaw = res.getTypeList();
                List<GalleryInfo.TypeInfo> typeListRec = new ArrayList<GalleryInfo.TypeInfo>();

                for (int i = 0; i < typeListRecRaw.size(); i++) {
                    if (typeListRecRaw.get(i).getType() == 1) {
                        typeListRec.add(typeListRecRaw.get(i));
                    }
                }



                // 硬件版本小于3时去掉不是图片的项
                if (LandeRelFeatureUtils.getInstance().getHardwareVersion() < 3) {
                    // processJson edits typeListRec in place before it is serialised.
                    processJson(typeListRec);
                }

                String json = mGson.toJson(typeListRec);

                // An empty array means filtering removed everything; false is returned so that run
                // tries again.
                if (!TextUtils.isEmpty(json) && !json.equals("[]")) {

                    // The old content is read before the overwrite, because the comparison below
                    // needs it.
                    String configOld = FileUtils.File2Str(CONFIG_FILE);


                    boolean updateRes = FileUtils.str2File(CONFIG_FILE, json);

                    // 如果是第一次下载，那么直接更新数据，写回
                    if (TextUtils.isEmpty(configOld) && updateRes) {
                        Log.d(TAG, "first ObtainConfig");
                        // On the first download, the listener gets the first new id directly.
                        updateConfig(typeListRec.get(0).getId());
                    } else {
                        // 之前已经有一个数据了，比较id决定是否通知更新
                        List<GalleryInfo.TypeInfo> typeList = new Gson().fromJson(configOld, new TypeToken<List<GalleryInfo.TypeInfo>>() {
                        }.getType());
                        // legoData2qiyiData builds exactly one TypeInfo, so lists coming from run
                        // have size 1. Lists of any size other than 1 or 2 never trigger a
                        // notification.
                        int sizeRec = typeListRec.size();

                        // 只处理一个或两个配置的情况
                        if (typeList.size() == 1) {
                            if (sizeRec == 1) {
                                if (typeListRec.get(0).getId() != typeList.get(0).getId()) {
                                    updateConfig(typeListRec.get(0).getId());
                                }
                            } else if (sizeRec == 2) {
                                long idOld = typeList.get(0).getId();
                                long idRec0 = typeListRec.get(0).getId();
                                long idRec1 = typeListRec.get(1).getId();

                                // For example, with old [5], new [5, 9] sends nothing and new [7,
                                // 9] sends 7.
                                if (idRec0 != idOld && idRec1 != idOld) { // 都与缓存不同才通知更新
                                    updateConfig(idRec0);
                                }
                            }
                        } else if (typeList.size() == 2) {
                            if (sizeRec == 1) {
                                long idRec = typeListRec.get(0).getId();
                                long idOld0 = typeList.get(0).getId();
                                long idOld1 = typeList.get(1).getId();

                                if (idRec != idOld0 && idRec != idOld1) { // 都与缓存不同才通知更新
                                    updateConfig(idRec);
                                }
                            } else if (sizeRec == 2) {
                                long idOld0 = typeList.get(0).getId();
                                long idOld1 = typeList.get(1).getId();

                                long idRec0 = typeListRec.get(0).getId();
                                long idRec1 = typeListRec.get(1).getId();

                                // Any shared id suppresses the notification. For example, old [3,
                                // 4] and new [4, 8] send nothing.
                                if (idRec0 != idOld0 && idRec0 != idOld1 && idRec1 != idOld0 && idRec1 != idOld1) { // 都与缓存不同才通知更新
                                    updateConfig(idRec0);
                                }
                            }
                        }
                    }
                    isSuc = true;
                }
            }

            return isSuc;
        }

        /**
         * Details whose picture FileUtils.isPicture rejects are removed in place. The index j only
         * advances when an item is kept, so nothing is skipped. For example, with [a, b, c] where
         * b is rejected, c moves to index 1 and is checked next.
         */
        private void processJson(List<GalleryInfo.TypeInfo> typeListRec) {

            for (int i = 0, size = typeListRec.size(); i < size; i++) {

                GalleryInfo.TypeInfo typeInfo = typeListRec.get(i);

                for (int j = 0; j < typeInfo.getDetail().size(); ) {
                    if (!FileUtils.isPicture(typeInfo.getDetail().get(j).getPicture())) {
                        typeInfo.getDetail().remove(j);
                        continue;
                    }
                    j++;
                }
            }
        }

        /**
         * Merges dongle picture details and HY text and icons into one type-1 TypeInfo. On theme
         * devices, a missing half is filled from the cached config. The id is set from the update
         * times, and null is returned for any result code other than C000. The work is done under
         * galleryUpdateLock so that the cache reads here do not overlap updateConfigStartTime.
         */
        private GalleryInfo legoData2qiyiData(NormalGalleryData galleryData, NormalGalleryData hyGalleryData) {
            GalleryInfo res;
            synchronized (galleryUpdateLock) {
                res = new GalleryInfo();
                List<GalleryInfo.TypeInfo> typeInfoList = new ArrayList<>();
                res.setTypeList(typeInfoList);
                res.setCode("D000");
                GalleryInfo.TypeInfo typeInfo = new GalleryInfo.TypeInfo();
                typeInfoList.add(typeInfo);
                typeInfo.setType(1);

                try {
                    long dongleVersion = 0;
                    long hyVersion = 0;
                    if (galleryData != null) {
                        List<NormalGalleryData.Elements_summary> elementsSummary = galleryData.getElements_summary();

                        if (elementsSummary != null && elementsSummary.size() > 0) {
                            GalleryInfo.TypeInfo.DetailInfo[] tempInfo = new GalleryInfo.TypeInfo.DetailInfo[elementsSummary.size()];
                            // One start time is shared by every entry in the batch.
                            String startRightNow = getDate(0, null);
                            for (NormalGalleryData.Elements_summary elements_summary : elementsSummary) {
                                GalleryInfo.TypeInfo.DetailInfo detailInfo = new GalleryInfo.TypeInfo.DetailInfo();
                                List<NormalGalleryData.Key_value_pair> keyValuePairList = elements_summary.getKey_value_pair();
                                HashMap<String, String> keyValueMap = new HashMap<>();

                                for (NormalGalleryData.Key_value_pair keyValuePair : keyValuePairList) {
                                    keyValueMap.put(keyValuePair.getName(), keyValuePair.getValue());
                                }

                                detailInfo.setPicture(keyValueMap.get("picture"));
                                detailInfo.setSubtitle(keyValueMap.get("subtitle"));
                                detailInfo.setTitle(keyValueMap.get("title"));
                                detailInfo.setIsAd(keyValueMap.get("isAd"));
                                detailInfo.setMarketContentDura(keyValueMap.get("MarketContent_dura"));
                                detailInfo.setTag(new ArrayList<String>());
                                detailInfo.setStartShowDate(startRightNow);

                                // An end date is computed only when a duration is present and the
                                // clock is valid. Otherwise the entry is marked as never ending;
                                // updateConfigStartTime later recomputes entries whose start is
                                // the marker.
                                if (!TextUtils.isEmpty(detailInfo.getMarketContentDura()) && !START_TIME_ERROR.equals(startRightNow)) {
                                    int days = Integer.valueOf(detailInfo.getMarketContentDura());

                                    if (days > 0 && days < 100) {
                                        String endTime = getDate(days, startRightNow);
                                        detailInfo.setEndShowDate(endTime);
                                    } else {
                                        detailInfo.setEndShowDate(String.valueOf(Long.MAX_VALUE));
                                    }
                                } else {
                                    detailInfo.setEndShowDate(String.valueOf(Long.MAX_VALUE));
                                }

                                // Each detail goes in its 1-based order slot, so order 1 fills
                                // index 0. An order outside 1..size throws, and the exception is
                                // caught below as C003.
                                tempInfo[(int) elements_summary.getOrder() - 1] = detailInfo;
                            }
                            List<GalleryInfo.TypeInfo.DetailInfo> details = new ArrayList<>(Arrays.asList(tempInfo));
                            typeInfo.setDetail(details);

                            // The dongle's last update time becomes one part of the config id.
                            dongleVersion = galleryData.getLast_update_time();
                        }
                    }

                    if (hyGalleryData != null) {
                        List<NormalGalleryData.Elements_summary> elementsSummary = hyGalleryData.getElements_summary();

                        if (elementsSummary != null && elementsSummary.size() > 0) {
                            GalleryInfo.TypeInfo.HyDetailInfo hyDetailInfo = new GalleryInfo.TypeInfo.HyDetailInfo();
                            // Only the first HY element is used.
                            NormalGalleryData.Elements_summary elements_summary = elementsSummary.get(0);
                            List<NormalGalleryData.Key_value_pair> keyValuePairList = elements_summary.getKey_value_pair();
                            HashMap<String, String> keyValueMap = new HashMap<>();

                            for (NormalGalleryData.Key_value_pair keyValuePair : keyValuePairList) {
                                keyValueMap.put(keyValuePair.getName(), keyValuePair.getValue());
                            }

                            hyDetailInfo.setHyRecommendIcon(keyValueMap.get("hyRecommendIcon"));
                            hyDetailInfo.setHyRecentHotContext1(keyValueMap.get("hyRecentHotContext1"));
                            hyDetailInfo.setHyRecentHotContext2(keyValueMap.get("hyRecentHotContext2"));
                            hyDetailInfo.setHyRecentHotIcon(keyValueMap.get("hyRecentHotIcon"));
                            hyDetailInfo.setHyRecentHotText(keyValueMap.get("hyRecentHotText"));
                            hyDetailInfo.setHyRecommendText(keyValueMap.get("hyRecommendText"));

                            typeInfo.setHyDetailInfo(hyDetailInfo);
                            hyVersion = hyGalleryData.getLast_update_time();
                        }
                    }

                    // 两种数据都没有时视为错误
                    if (typeInfo.getDetail() == null && typeInfo.getHyDetailInfo() == null) {
                        res.setCode("C002");
                    } else {

                        if (typeInfo.getDetail() != null && typeInfo.getHyDetailInfo() != null) {
                            res.setCode("C000");
                            // checkNewConfig keeps cached start dates for pictures that were
                            // already shown.
                            checkNewConfig(typeInfo);
                        } else {
                            if (typeInfo.getDetail() != null) {

                                res.setCode("C000");

                                // This is the case where the server sent no usable HY data; the
                                // cached HY block is reused, but hyVersion stays 0.
                                if (DeviceUtils.isCMCCThemeDevice() && typeInfo.getHyDetailInfo() == null) {
                                    // 没有Hy数据时从旧配置文件取回
                                    GalleryInfo.TypeInfo oriTypeInfo = null;
                                    try {
                                        String conf = FileUtils.File2Str(CONFIG_FILE);
                                        if (!TextUtils.isEmpty(conf)) {
                                            List<GalleryInfo.TypeInfo> typeList = mGson.fromJson(conf, new TypeToken<List<GalleryInfo.TypeInfo>>() {
                                            }.getType());
                                            oriTypeInfo = typeList.get(0);
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, "ori excp ");
                                    }
                                    if (oriTypeInfo != null && oriTypeInfo.getHyDetailInfo() != null) {
                                        typeInfo.setHyDetailInfo(oriTypeInfo.getHyDetailInfo());
                                    }
                                }

                                checkNewConfig(typeInfo);
                            } else if (typeInfo.getHyDetailInfo() != null) {
                                // Cached details are reused as they are, so checkNewConfig is not
                                // called and their stored dates are kept.
                                if (DeviceUtils.isCMCCThemeDevice()) {
                                    // 从旧配置文件取回图片数据
                                    GalleryInfo.TypeInfo oriTypeInfo = null;
                                    try {
                                        String conf = FileUtils.File2Str(CONFIG_FILE);
                                        if (!TextUtils.isEmpty(conf)) {
                                            List<GalleryInfo.TypeInfo> typeList = mGson.fromJson(conf, new TypeToken<List<GalleryInfo.TypeInfo>>() {
                                            }.getType());
                                            oriTypeInfo = typeList.get(0);
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, "ori excp ");
                                    }
                                    if (oriTypeInfo != null && oriTypeInfo.getDetail() != null) {
                                        typeInfo.setDetail(oriTypeInfo.getDetail());
                                        res.setCode("C000");
                                    }
                                    // 旧配置里也没有图片数据
                                    else {
                                        res.setCode("C005");
                                    }

                                } else {
                                    res.setCode("C004");
                                }
                            }
                        }
                    }

                    // id为两部分更新时间之和
                    if ("C000".equals(res.getCode())) {
                        // For example, a dongle time of 1000 plus an HY time of 250 gives an id of
                        // 1250. When either part came from the cache, only the fresh part counts
                        // toward the sum.
                        long version = dongleVersion + hyVersion;
                        Log.d(TAG,"update time "+version+", "+dongleVersion+", "+hyVersion);
                        typeInfo.setId(version);
                    }

                } catch (Exception e) {
                    Log.d(TAG, "legoData2qiyiData excp", e);
                    // Any failure during conversion, such as a bad order value or a non-numeric
                    // duration, gives C003 and therefore null.
                    res.setCode("C003");
                }

                Log.d(TAG, "legoData2qiyiData res " + mGson.toJson(res));

                if (!"C000".equals(res.getCode())) {
                    res = null;
                }
            }
            return res;
        }

        /**
         * Sends event 1 with the config id as its only string.
         */
        private void updateConfig(long versionId) {
            synchronized (mInsatnce) {
                if (mServiceRef != null && mServiceRef.get() != null) {
                    mServiceRef.get().onEvents(1, new String[]{String.valueOf(versionId)});
                }
            }
        }

        /**
         * Sends event 1 with the marker first and the background value second; the long overload
         * sends a single element instead.
         */
        private void updateConfig(String bgc) {
            synchronized (mInsatnce) {
                if (mServiceRef != null && mServiceRef.get() != null) {
                    mServiceRef.get().onEvents(1, new String[]{EMPTY_BGC_CONF, bgc});
                }
            }
        }

        /**
         * For each new detail whose picture URL matches a cached one, the cached start date is
         * kept and the end is recomputed from it, so a re-fetch does not restart the display
         * window. For example, a cached start S with duration 7 gives an end of S plus 7 days, not
         * now plus 7.
         */
        public void checkNewConfig(GalleryInfo.TypeInfo typeInfo) {

            GalleryInfo.TypeInfo oriTypeInfo = null;
            try {
                String conf = FileUtils.File2Str(CONFIG_FILE);
                if (!TextUtils.isEmpty(conf)) {
                    List<GalleryInfo.TypeInfo> typeList = mGson.fromJson(conf, new TypeToken<List<GalleryInfo.TypeInfo>>() {
                    }.getType());
                    oriTypeInfo = typeList.get(0);
                }
            } catch (Exception e) {
                Log.d(TAG, "ori excp ");
            }

            if (oriTypeInfo != null && oriTypeInfo.getDetail() != null) {
                for (GalleryInfo.TypeInfo.DetailInfo newDetail : typeInfo.getDetail()) {
                    String newPictureUrl = newDetail.getPicture();

                    for (GalleryInfo.TypeInfo.DetailInfo oriDetail : oriTypeInfo.getDetail()) {
                        String oriPictureUrl = oriDetail.getPicture();

                        if (newPictureUrl.equals(oriPictureUrl)) {
                            newDetail.setStartShowDate(oriDetail.getStartShowDate());

                            // Details marked as never ending keep that marker. Any other end date
                            // here came from a duration of 1 to 99, so parsing it again succeeds.
                            if (!String.valueOf(Long.MAX_VALUE).equals(newDetail.getEndShowDate())) {
                                // 按旧的开始时间重新计算结束时间
                                String newEndDate = getDate(Integer.valueOf(newDetail.getMarketContentDura()), oriDetail.getStartShowDate());
                                newDetail.setEndShowDate(newEndDate);
                            }
                            // Only the first cached detail with the same picture is used.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 下载屏保图片
     */
    public class ScreenSaverRunnable implements Runnable {
        /**
         * The id is posted as the body of getGalleryInfo to fetch the screen-saver element list.
         */
        private QipuID mQipuID;

        ScreenSaverRunnable(QipuID qipuId) {
            mQipuID = qipuId;
        }

        /**
         * Makes up to three attempts. Without a network, each attempt sleeps ten seconds and is
         * used up. Each attempt makes at most two getGalleryInfo calls and stops once processConf
         * reports success.
         */
        @Override
        public void run() {
            for (int i = 0; i < 3; i++) {
                if (NetProfile.isAvaliable()) {

                    NormalGalleryData dreamResource = null;

                    try {
                        NormalGalleryResponse getRsp = mGalleryRequest.getGalleryInfo(mQipuID);
                        if (getRsp == null || getRsp.data == null || getRsp.data.getElements_summary() == null) {
                            getRsp = mGalleryRequest.getGalleryInfo(mQipuID);
                        }
                        if (getRsp != null && getRsp.data != null && getRsp.data.getElements_summary() != null) {
                            dreamResource = getRsp.data;
                        }
                        if (dreamResource != null) {
                            boolean processRes = processConf(dreamResource);
                            if (processRes) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "ScreenSaverRunnable\n" + CommonUtils.sleepOnDemand(e));
                    }

                } else {
                    SystemClock.sleep(10000L);
                    Log.d(TAG, "ScreenSaverRunnable no net");
                }
            }
        }

        /**
         * Collects each element's "picture" value, trimmed, in its 1-based order slot, and hands
         * the list to BgcHelper.DownloadScreenSaver. A non-null but empty summary still returns
         * true without starting a download. An element with no picture pair throws, and run
         * catches it.
         */
        private boolean processConf(NormalGalleryData galleryData) throws NoSuchMethodException {
            boolean isSuc = false;
            if (galleryData != null && galleryData.getElements_summary() != null) {
                List<NormalGalleryData.Elements_summary> dreamList = galleryData.getElements_summary();
                if (dreamList.size() > 0) {
                    String[] dreamArray = new String[dreamList.size()];
                    for (NormalGalleryData.Elements_summary screenSaver : dreamList) {
                        List<NormalGalleryData.Key_value_pair> listScreenSaver = screenSaver.getKey_value_pair();

                        Map<String, NormalGalleryData.Key_value_pair> mapScreenSaverMap = CommonUtils.list2Map(
                                listScreenSaver, NormalGalleryData.Key_value_pair.class.getDeclaredMethod("getName"));

                        NormalGalleryData.Key_value_pair picturePair = mapScreenSaverMap.get("picture");

                        dreamArray[(int) (screenSaver.getOrder() - 1)] = picturePair.getValue().trim();
                    }

                    ExecutorServicePool.getServicePool().executeTask(
                            new BgcHelper.DownloadScreenSaver(Arrays.asList(dreamArray)));
                }
                isSuc = true;
            }
            return isSuc;
        }
    }

    /**
     * Gson serialises the request body from this field name, giving {"qipuId": value}.
     */
    public static class QipuID {
        String qipuId;

        QipuID(String qipuId) {
            this.qipuId = qipuId;
        }
    }

    /**
     * These are synchronous Retrofit calls, so they block the pool thread that runs ObtainConfig
     * or ScreenSaverRunnable, and failures reach those loops as exceptions.
     */
    public interface GalleryRequest {
        @GET("/ccs/o/c/device/configs")
        GalleryRequestParams getQipuId(@Query("groupCode") String groupCode, @Query("sn") String deviceID, @Query("version") String version);

        @POST("/cms/o/ad/detail")
        NormalGalleryResponse getGalleryInfo(@Body QipuID qipuId);
    }

    /**
     * Gson fills these fields from the detail response; the code here reads only data.
     */
    public static class NormalGalleryResponse {
        public String code;
        public NormalGalleryData data;
        public String msg;
    }

}
