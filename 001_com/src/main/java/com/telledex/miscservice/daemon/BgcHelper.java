/*
 * Runs the daemon's periodic and one-shot server checks. A singleton builds Retrofit clients for
 * two hosts, and its inner runnables, handed to the shared executor pool, fetch the screen and
 * idle timing config, the device registration lookup, a one-time active status report and carrier
 * naming data. Results go into shared preferences, device flags and the MiscService held through a
 * weak reference. Carrier names live in mCarriers, built from the JSON file under /data/system or
 * a bundled asset, refreshed by ModemInfoRunnable and guarded by the class lock. A static runnable
 * swaps screensaver images between two folders. getInstance must run before any task, and
 * setService before the tasks that call back into the service.
 */
package com.telledex.miscservice.daemon;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.App;
import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.miscservice.MiscService;
import com.telledex.miscservice.ota.OTAManager;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.miscservice.utils.MiscServiceLog;
import com.telledex.miscservice.utils.SharedPrefUtils;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public class BgcHelper {

    /**
     * Both broadcast actions carry the affected image path under KEY_FILE; DownloadScreenSaver
     * sends one per added or removed file.
     */
    public static final String ACTION_ADD_FILE = "action.com.tvos.dream.add";
    public static final String ACTION_DEL_FILE = "action.com.tvos.dream.del";
    public final static String KEY_FILE="key.com.tvos.dream.file";
    private static final String BGC_FOLDRER="screensaver";

    /**
     * Cached carrier table: ModemInfoRunnable writes it from the server answer, and
     * verifyCarrirFile deletes it when its hash no longer matches the stored one.
     */
    private static final String CARRIER_JSON = "/data/system/modem_info.json";

    private static final String TAG = CommonUtils.getTag("BgcHelper");

    /**
     * Maps a carrier type key to three names: index 0 is name, 1 is name_cn and 2 is name_tw. It
     * stays null when mobile data is unsupported or nothing parsed, and ModemInfoRunnable replaces
     * it under the BgcHelper.class lock.
     */
    private HashMap<String, String[]> mCarriers;

    /**
     * Index into each mCarriers entry; it is -1 until getCarrierName first reads the country
     * property.
     */
    private int countryCode;

    private static BgcHelper mBgcHelper;
    private BgcRequest mBgcRequest;
    private StatusUpdateRequest mStatusUpdateRequest;
    private ModemInfoRequest mModemInfoRequest;
    private WeakReference<MiscService> mServiceRef;
    /**
     * Loads the carrier table only on devices with mobile data. On others the table stays null
     * unless a ModemInfoRunnable fills it, and both schedulers here start that task only with
     * mobile data.
     */
    public BgcHelper() {
        this.countryCode = -1;
        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
            mCarriers = formCarrierNames();
        } else {
            mCarriers = null;
        }
    }

    /**
     * Lazily creates the single instance under the class lock. initRequests runs here rather than
     * in the constructor, so only an instance obtained through this method has its Retrofit
     * clients.
     */
    public synchronized static BgcHelper getInstance() {
        if (null == mBgcHelper) {
            mBgcHelper = new BgcHelper();
            mBgcHelper.initRequests();
        }
        return mBgcHelper;
    }

    /**
     * Holds the service weakly so the helper does not keep it alive, and callbacks are skipped
     * once it is collected. Returns the singleton field, not necessarily this instance.
     */
    public BgcHelper setService(MiscService service) {
        mServiceRef = new WeakReference<MiscService>(service);
        return mBgcHelper;
    }

    /**
     * One OkHttp client backs all three adapters, so they share its settings: 8-second connect and
     * read timeouts and retry on connection failure.
     */
    private void initRequests() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setConnectTimeout(8, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(8, TimeUnit.SECONDS);
        mOkHttpClient.setRetryOnConnectionFailure(true);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CommonUtils.LANDEREL_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(mOkHttpClient))
                .setLog(new MiscServiceLog(TAG))
                .build();
        // BgcRequest talks to LANDEREL_HOST; the status and modem requests below use
        // LANDEREL_COMMON_HOST.
        mBgcRequest = restAdapter.create(BgcRequest.class);

        RestAdapter s = new RestAdapter.Builder()
                .setEndpoint(CommonUtils.LANDEREL_COMMON_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(mOkHttpClient))
                .setLog(new MiscServiceLog(TAG))
                .build();
        mStatusUpdateRequest = s.create(StatusUpdateRequest.class);

        RestAdapter mi = new RestAdapter.Builder()
                .setEndpoint(CommonUtils.LANDEREL_COMMON_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(mOkHttpClient))
                .setLog(new MiscServiceLog(TAG))
                .build();

        mModemInfoRequest = mi.create(ModemInfoRequest.class);
    }

    /**
     * Registers the three repeating checks, passing 86400 seconds (24 × 60 × 60) as both timing
     * arguments to executeFrequently. RegisterDeviceRunnable is not repeated; here it runs only
     * from executeBackgroundControl.
     */
    public void sheduleBackgroundControlTask() {
        ExecutorServicePool.getServicePool().executeFrequently(new BgcCnfRunnable(), 24 * 60 * 60, 24 * 60 * 60, TimeUnit.SECONDS);
        ExecutorServicePool.getServicePool().executeFrequently(new FindDeviceRunnable(), 24 * 60 * 60, 24 * 60 * 60, TimeUnit.SECONDS);
        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
            ExecutorServicePool.getServicePool().executeFrequently(new ModemInfoRunnable(), 24 * 60 * 60, 24 * 60 * 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Queues one immediate run of each check, including the one-time status report. Each runnable
     * retries on its own, so calling this twice runs two independent retry loops.
     */
    public void executeBackgroundControl() {
        Log.d(TAG, "executeBackgroundControl");
        ExecutorServicePool.getServicePool().executeTask(new BgcCnfRunnable());
        ExecutorServicePool.getServicePool().executeTask(new FindDeviceRunnable());
        ExecutorServicePool.getServicePool().executeTask(new RegisterDeviceRunnable());
        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
            ExecutorServicePool.getServicePool().executeTask(new ModemInfoRunnable());
        }
    }

    /**
     * Resolves the name for a carrier key in the device's language. The index is cached on the
     * first call: "TW" gives 2 (name_tw), "CN" or an empty property gives 1 (name_cn), and any
     * other value, such as "US", gives 0 (name). Returns null for an unknown key or when no table
     * is loaded.
     */
    public String getCarrierName(String prefix) {
        if (-1 == countryCode) {
            String countrycode = SystemProperties.get("persist.sys.country");
            if ("TW".equals(countrycode)) {
                countryCode = 2;
            } else if ("CN".equals(countrycode) || TextUtils.isEmpty(countrycode)) {
                // Default to simplified Chinese names
                countryCode = 1;
            } else {
                countryCode = 0;
            }
        }
        synchronized (BgcHelper.class) {
            if (null != mCarriers && mCarriers.containsKey(prefix)) {
                return mCarriers.get(prefix)[countryCode];
            }
        }
        return null;
    }

    /**
     * Deletes the cached carrier file when its MD5 differs from the one ModemInfoRunnable saved,
     * so the next ModemInfoRunnable pass rewrites it. The map already in memory is not touched.
     * Any exception is logged and the file is left in place.
     */
    public void verifyCarrirFile() {
        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
            File modemJson = new File(CARRIER_JSON);
            try {
                if (modemJson.exists()) {
                    String md5Net = MD5Utils.getFileMD5String(modemJson);
                    String md5 = SharedPrefUtils.getInstance().getCarrierMD5();
                    if (!md5.equals(md5Net)) {
                        Log.d(TAG, "carrier file abnormal del it");
                        modemJson.delete();
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "verifyCarrirFile ecp", e);
            }
        }
    }

    /**
     * Persists that the active status report succeeded. RegisterDeviceRunnable reads this flag and
     * stops reporting once it is true.
     */
    public void deviceStatusUpdated() {
        if (!SharedPrefUtils.getInstance().getDeviceStatusUpdated()) {
            SharedPrefUtils.getInstance().setDeviceStatusUpdated(true);
        }
    }

    public boolean getDeviceStatusUpdated() {
        return SharedPrefUtils.getInstance().getDeviceStatusUpdated();
    }

    /**
     * Queues a single registration lookup without the other checks.
     */
    public void exectureFindDeviceRegister(){
        Log.d(TAG,"exectureFindDeviceRegister");
        ExecutorServicePool.getServicePool().executeTask(new FindDeviceRunnable());

    }

    /**
     * Flattens every chip entry's details into one map keyed by type. When two details share a
     * type, the first one met keeps its names and later ones are ignored. An empty input gives an
     * empty map, which callers treat as no data.
     */
    private HashMap<String, String[]> formCarrierNames(List<ModemInfo> modemInfos) {
        HashMap<String, String[]> carrierMap = new HashMap<String, String[]>();
        for (ModemInfo modemInfo : modemInfos) {
            for (ModemInfo.ModemDetail detail : modemInfo.desc) {
                if (!carrierMap.containsKey(detail.type)) {
                    String[] names = new String[]{detail.name, detail.name_cn, detail.name_tw};
                    carrierMap.put(detail.type, names);
                }
            }
        }
        return carrierMap;
    }

    /**
     * Prefers the file under /data/system and falls back to the bundled carrier_info.json asset
     * when the file is missing, parses to nothing or yields an empty map. Any exception is logged
     * and null is returned, so a malformed file does not fall back to the asset.
     */
    private HashMap<String, String[]> formCarrierNames() {
        Gson gson = new Gson();
        HashMap<String, String[]> carrierMap = null;
        try {
            File file = new File(CARRIER_JSON);
            if (file.exists()) {
                String str = FileUtils.File2Str(CARRIER_JSON);
                List<ModemInfo> modemInfos = gson.fromJson(str, new TypeToken<List<ModemInfo>>() {
                }.getType());
                if (modemInfos != null && modemInfos.size() > 0) {
                    carrierMap = formCarrierNames(modemInfos);
                }
            }
            if (carrierMap == null || carrierMap.size() == 0) {
                String assetsCarrier = FileUtils.getAssetsStr("carrier_info.json");
                List<ModemInfo> modemInfos = gson.fromJson(assetsCarrier, new TypeToken<List<ModemInfo>>() {
                }.getType());
                if (modemInfos != null && modemInfos.size() > 0) {
                    carrierMap = formCarrierNames(modemInfos);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "formCarrierNames excp!!!", e);
        }
        return carrierMap;
    }

    /**
     * Syncs screensaver images into whichever of the folders screensaver0 and screensaver1 is not
     * active, then makes that folder active. Each file that lands sends ACTION_ADD_FILE with its
     * path, and each removed old file sends ACTION_DEL_FILE.
     */
    static class DownloadScreenSaver implements Runnable {
        private List<String> mUrls;

        DownloadScreenSaver(List<String> urls) {
            mUrls = urls;
        }

        @Override
        public void run() {
            File miscDir = new File(CommonUtils.getMiscDir());
            if (!miscDir.exists()) {
                miscDir.mkdirs();
            }
            // Two folders are used in turn: fill the inactive one, then switch to it
            int src = SystemProperties.getInt("persist.sys.screen.folder", 1);
            // The property defaults to 1, so the first run fills folder 0.
            int dest = src == 1 ? 0 : 1;
            String destPath = CommonUtils.getMiscDir() + File.separator + BGC_FOLDRER + dest;
            FileUtils.initFolder(destPath);
            File destFolder = new File(destPath);
            String srcPath = CommonUtils.getMiscDir() + File.separator + BGC_FOLDRER + src;
            File srcFolder = new File(srcPath);
            List<String> oldNames = null;
            String[] files = srcFolder.list();
            if (files != null) {
                oldNames = Arrays.asList(files);
            }
            List<String> imageNames = new ArrayList<String>();
            int size = mUrls.size();
            for (int i = 0; i < size; i++) {
                String url = mUrls.get(i);
                // The file name is the text after the last slash: a URL ending in /img/a.jpg gives
                // a.jpg, and a URL without a slash keeps its whole text.
                imageNames.add(url.substring(url.lastIndexOf("/") + 1));
            }
            // Skips all work when the active folder holds exactly as many files as there are URLs
            // and every wanted name is among them. With the same count but one new name, the loop
            // below runs.
            if (oldNames != null && oldNames.size() == size) {
                boolean same = true;
                for (int i = 0; i < size; i++) {
                    if (!oldNames.contains(imageNames.get(i))) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    Log.i(TAG, "downloadPic file as before");
                    return;
                }
            }
            for (int i = 0; i < size; i++) {
                String name = imageNames.get(i);
                boolean downloaded;
                // Names already in the active folder are copied locally instead of downloaded
                // again. A failed copy or download is left out, and no broadcast is sent for it.
                if (oldNames != null && oldNames.contains(name)) {
                    Log.i(TAG, "DownloadScreenSave copy " + name);
                    downloaded = FileUtils.copyFiles(srcPath, destPath, name);
                } else {
                    downloaded = FileUtils.downloadFile(mUrls.get(i), destPath, name);
                }
                if (downloaded) {
                    Intent intent = new Intent(ACTION_ADD_FILE);
                    intent.putExtra(KEY_FILE, destPath + File.separator + name);
                    App.getContext().sendBroadcast(intent);
                }
            }
            // The switch happens only if at least one file landed. If every download failed, the
            // old folder stays active and its files are kept.
            if (destFolder.list() != null && destFolder.list().length != 0) {
                Log.d(TAG, "screensaver folder " + dest);
                SystemProperties.set("persist.sys.screen.folder", String.valueOf(dest));
                // Removes every file of the old folder, including those just copied, since the
                // copies now serve from the new folder.
                if (oldNames != null) {
                    for (String oldName : oldNames) {
                        File delFile = new File(srcPath + File.separator + oldName);
                        delFile.delete();
                        Intent intent = new Intent(ACTION_DEL_FILE);
                        intent.putExtra(KEY_FILE, srcPath + File.separator + oldName);
                        Log.d(TAG, "delete " + srcPath + oldName);
                        App.getContext().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Retrofit 1 runs these methods synchronously on the calling thread and throws on network or
     * HTTP failure, which the runnables' catch blocks absorb.
     */
    public interface BgcRequest {
        @GET("/tvg/cnf")
        ScreenConf getBgcResponse(@Query("platId") String platId, @Query("ver") String ver);

        @GET("/tvg/findDevice")
        @Headers("Connection: close")
        DevicePropInfo getDeviceProperty(@Query("sn") String sn);
    }

    /**
     * Form-encoded POST; RegisterDeviceRunnable sends the serial with the operation "active".
     */
    public interface StatusUpdateRequest{
        @FormUrlEncoded
        @POST("/common/o/device/statusUpdate")
        DeviceStatus getDeviceStatus(@Field("sn") String sn,@Field("operation") String operation);
    }

    /**
     * ModemInfoRunnable passes "4gNetworkInfo" as both query values.
     */
    public interface ModemInfoRequest {
        @GET("/ccs/o/config")
        ConfigModel getModemInfo(@Query("bizCode") String bizCode,@Query("code") String code);
    }

    // The answer types below are public: the Retrofit interface proxies must reach them.
    public class ScreenConf {
        /**
         * Gson fills these fields by name; BgcCnfRunnable treats a code ending in "C000" as a
         * usable answer.
         */
        String code;
        Data data;

        class Data {
            /**
             * Both values arrive in seconds; disposeConf multiplies them by 1000.
             */
            int screen;
            int idle;
        }
    }

    public class DevicePropInfo {
        public String code;
        public DeviceProp data;

        class DeviceProp {
            /**
             * FindDeviceRunnable maps chnNo to the dongle type flags.
             */
            public String chnNo;
            public String reasons;
        }
    }

    public class DeviceStatus{
        String code;
        String msg;
    }

    public class ConfigModel{
        /**
         * ModemInfoRunnable accepts only 0 here, together with data.code equal to "4gNetworkInfo".
         */
        int code ;
        ModemWrapper data;

        class ModemWrapper{
            String code;
            /**
             * This list is both the source of mCarriers and, serialized back to JSON, the content
             * written to the carrier file.
             */
            List<ModemInfo> extra;
        }
    }

    /**
     * The same shape is parsed from the carrier file and the asset, so their JSON keys must match
     * these field names.
     */
    class ModemInfo {
        String chiptype;
        List<ModemDetail> desc;

        class ModemDetail {
            String type;
            String mccmnc;
            String name;
            String name_cn;
            String name_tw;
            String apn;
        }
    }

    /**
     * Fetches the screen and idle times for this hardware and firmware version. Each of the 3
     * passes either sends the request or, without network, waits 10 seconds, and both count toward
     * the limit, so with no network it gives up after about 30 seconds.
     */
    class BgcCnfRunnable implements Runnable {
        private int tryCount = 3;

        @Override
        public void run() {
            int i = 0;
            while (i < tryCount) {
                if (NetProfile.isAvaliable()) {
                    try {
                        ScreenConf conf = mBgcRequest.getBgcResponse(String.valueOf(LandeRelFeatureUtils.getInstance().getHardwareVersion()), CommonUtil.getFirmwareVersion());
                        // A null answer, an exception or a code not ending in "C000" uses up a
                        // pass and leads to a retry.
                        if (conf != null && disposeConf(conf)) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "BgcCnfRunnable exception: \n" + CommonUtils.sleepOnDemand(e));
                    }
                } else {
                    Log.i(TAG, "network is not available");
                    SystemClock.sleep(10000);
                }
                i++;
            }
        }

        /**
         * Converts seconds to milliseconds, so idle 600 becomes 600000. Only when either value
         * differs from the stored one does it save both, reset the OTA timer and send event 0 with
         * the two values as strings. A matching answer still counts as handled and ends the
         * retries. A missing data object throws, and run counts it as a failed pass.
         */
        private boolean disposeConf(ScreenConf conf) {

            boolean handled = false;
            if (conf.code.endsWith("C000")) {
                Log.i(TAG, "screen[" + conf.data.screen + "] , idle [" + conf.data.idle + "]");
                int idleMills = conf.data.idle * 1000;
                int screenMills = conf.data.screen * 1000;
                if (idleMills != SharedPrefUtils.getInstance().getOTAIdle() || screenMills != SharedPrefUtils.getInstance().getDreamTime()) {
                    SharedPrefUtils.getInstance().setOTAIdle(idleMills);
                    SharedPrefUtils.getInstance().setDreamTime(screenMills);
                    OTAManager.getInstance().setOTAtime(idleMills);
                    if (mServiceRef.get() != null) {
                        mServiceRef.get().onEvents(0, new String[]{String.valueOf(idleMills), String.valueOf(screenMills)});
                    }
                }
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Looks up this device's registration by serial, using the same 3-pass retry rule. Only a
     * handled answer returns early. Otherwise the device is marked unregistered and event 7 is
     * sent, even when an answer arrived but was not handled.
     */
    class FindDeviceRunnable implements Runnable {
        private int tryCount = 3;

        @Override
        public void run() {
            for (int i = 0; i < tryCount; i++) {
                if (NetProfile.isAvaliable()) {
                    try {
                        DevicePropInfo info = mBgcRequest.getDeviceProperty(CommonUtil.getDeviceId());
                        if (info != null && disposeConf(info)) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "FindDeviceRunnable exception \n" + CommonUtils.sleepOnDemand(e));
                    }
                } else {
                    Log.i(TAG, "network is not available");
                    SystemClock.sleep(10000);
                }
            }
            //查询失败
            CommonUtil.setDeviceRegistered(false);
            if(mServiceRef.get() != null){
                mServiceRef.get().onEvents(7,null);
            }
        }

        /**
         * Returns true only while the service reference is alive. An answer handled after the
         * service is gone therefore still makes run retry and, after the last pass, mark the
         * device unregistered.
         */
        private boolean disposeConf(DevicePropInfo conf) {
            try {
                if (conf.code.endsWith("C000")) {
                    Log.d(TAG, "find deivce in background control");

                    //置设备已注册状态
                    CommonUtil.setDeviceRegistered(true);


                    //发送广播给升级模块，查询升级策略
                    Intent intent = new Intent();
                    intent.setAction("com.telledex.ota.check");
                    intent.putExtra("maunal", false);
                    ContextUtil.getContext().sendBroadcast(intent);

                    // Channel "C014" (exact) or "C029" (any case) sets the CMCC flag, "C034" sets
                    // the CTCC flag, and any other or missing channel clears both.
                    if(conf.data != null && ("C014".equals(conf.data.chnNo) || "C029".equalsIgnoreCase(conf.data.chnNo))){
                        DeviceUtils.setCMCCDongleDevice(true);
                    }else if (conf.data != null && "C034".equals(conf.data.chnNo)){
                        DeviceUtils.setCTCCDongleDevice(true);
                    }else{
                        DeviceUtils.setCMCCDongleDevice(false);
                        DeviceUtils.setCTCCDongleDevice(false);
                    }

                    // The SDK setup runs only on a registered answer, before event 6 is sent.
                    if(mServiceRef.get() != null) {
                        mServiceRef.get().initMTSdk();
                        mServiceRef.get().initMofangSDK();
                        //回调6
                        mServiceRef.get().onEvents(6, null);
                        return true;
                    }

                }else if(conf.code.endsWith("C002")){
                    // A code ending in "C002" clears both dongle flags and the registered mark,
                    // then sends event 11. Any other code is only logged and retried.
                    Log.d(TAG,"find deivce unregistered in background control");

                    DeviceUtils.setCMCCDongleDevice(false);
                    DeviceUtils.setCTCCDongleDevice(false);
                    //置设备为未注册状态
                    CommonUtil.setDeviceRegistered(false);
                    if(mServiceRef.get() != null) {
                        //回调11
                        mServiceRef.get().onEvents(11,null);
                        return true;
                    }

                }else {
                    Log.d(TAG,"find device api code: "+ conf.code);
                }
            } catch (Exception e) {
                Log.w(TAG,"disposeConf exception ", e);
            }
            return false;
        }
    }

    /**
     * Reports the device as active once. It does nothing on non-dongle devices or when the saved
     * flag says an earlier report succeeded, and otherwise tries up to 3 passes. If all passes
     * fail nothing is saved, so the next executeBackgroundControl tries again.
     */
    class RegisterDeviceRunnable implements Runnable {
        private int tryCount = 3;

        @Override
        public void run() {
            boolean isAlreadyRegistered = getDeviceStatusUpdated();
            if (isAlreadyRegistered || !LandeRelFeatureUtils.getInstance().isDongle())
                return;
            for (int i = 0; i < tryCount; i++) {
                if (NetProfile.isAvaliable()) {
                    try {
                        DeviceStatus status = mStatusUpdateRequest.getDeviceStatus(CommonUtil.getDeviceId(),"active");
                        // Success requires the code to contain "CD0000". The flag is saved before
                        // trySetDeviceInfo, so later runs skip the report, and this path checks
                        // mServiceRef itself for null.
                        if (status != null && disposeConf(status)) {
                            deviceStatusUpdated();
                            if(mServiceRef != null && mServiceRef.get() != null){
                                mServiceRef.get().trySetDeviceInfo();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "RegisterDeviceRunnable exception\n" + CommonUtils.sleepOnDemand(e));
                    }
                } else {
                    Log.i(TAG, "network is not available");
                    SystemClock.sleep(10000);
                }
            }
        }

        private boolean disposeConf(DeviceStatus status) {
            return status.code.contains("CD0000");

        }
    }

    /**
     * Fetches the carrier table config with up to 5 passes, each either a request or a 10-second
     * wait without network. It stops early once the table is in memory and the file agrees with
     * the answer.
     */
    class ModemInfoRunnable implements Runnable {
        private int tryCount = 5;

        @Override
        public void run() {
            for (int i = 0; i < tryCount; i++) {
                if (NetProfile.isAvaliable()) {
                    try {
                        ConfigModel configModel = mModemInfoRequest.getModemInfo("4gNetworkInfo","4gNetworkInfo");
                        if (configModel != null && disposeConf(configModel)) {
                                Log.d(TAG,"4gNetworkInfo success");
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "ModemInfoRunnable exception\n" + CommonUtils.sleepOnDemand(e));
                    }
                } else {
                    Log.i(TAG, "network is not available");
                    SystemClock.sleep(10000);
                }
            }
        }

        /**
         * Hashes the answer's extra list as JSON and saves that hash as the reference that
         * verifyCarrirFile checks. If the file exists with the same hash, it is kept, and
         * mCarriers is built from the answer only if still null. Otherwise the file is deleted,
         * mCarriers is replaced with the new map and the JSON is written, and the write result is
         * returned. An empty extra list yields an empty map, so nothing is written and the pass
         * fails.
         */
        private boolean disposeConf(ConfigModel cm) throws IOException {
            boolean success = false;
            if(cm.code == 0 && "4gNetworkInfo".equals(cm.data.code)){
                //构建json字符串
                Gson gson = new Gson();
                String jsonString=gson.toJson(cm.data.extra);
                //获取MD5
                String md5Net = MD5Utils.getMD5String(jsonString);

                //保存md5值到sp的md5字段
                if(!TextUtils.isEmpty(md5Net))
                    if(!md5Net.equals(SharedPrefUtils.getInstance().getCarrierMD5()))
                        SharedPrefUtils.getInstance().setCarrierMD5(md5Net);

                //获取本地配置文件的MD5，和远程的对比，决定是否要更新文件
                String md5Remote;
                //本地文件存在标记，如存在就对比MD5，不存在则直接生成文件
                boolean localFileExists = false;

                File localfile = new File(CARRIER_JSON);
                if(localfile.exists()){
                    md5Remote = MD5Utils.getFileMD5String(localfile);
                    Log.d(TAG,"ModemInfoRunnable md5Net-md5Remote: "+md5Net+"-"+md5Remote);
                    // Both hashes must be non-null and equal; a null file hash counts as a
                    // mismatch, and the file is rebuilt.
                    if(md5Net != null && md5Remote != null && md5Net.equals(md5Remote))
                        localFileExists = true;
                    else
                        localFileExists = false;

                    if(!localFileExists){
                        localfile.delete();
                    }

                }

                if(localFileExists){
                    synchronized (BgcHelper.class) {
                        if(mCarriers == null){
                            HashMap<String, String[]> carrierMap = formCarrierNames(cm.data.extra);
                            if(carrierMap != null && carrierMap.size() != 0)
                                mCarriers = carrierMap;

                        }
                    }
                    success = true;
                }else{
                    HashMap<String, String[]> carrierMap = formCarrierNames(cm.data.extra);
                    //保存新配置
                    if(carrierMap != null && carrierMap.size() != 0){
                        synchronized (BgcHelper.class) {
                            //刷新数据
                            mCarriers = carrierMap;
                        }
                        // mCarriers is swapped before the file write, so a failed write leaves the
                        // memory updated but returns false, and the next pass repeats the request.
                        success = FileUtils.str2File(CARRIER_JSON, jsonString);
                    }else{
                        Log.d(TAG,"4gNetworkInfo null");
                    }
                }

            }
            return success;
        }
    }

}
