/*
 * Sets up the application process on top of a Tinker ApplicationLike. Once the base context is
 * attached, it stores the global context, installs the hotfix manager and starts patch checks
 * driven by connectivity. onCreate then sets up pingback, crash capture, bundled assets, player
 * plugins and the player and promotion services. Patch checks share one main-thread Handler and
 * one Runnable, and every scheduling path removes the pending post first, so at most one check is
 * queued. Main-process work runs only when CommonUtil.isMainProcess passes, and the plugins and
 * services start only when CommonUtil.isEnable also passes.
 */
package com.telledex.mediacenter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.velreren.qyhotfix.QYHotfix;
import com.velreren.qyhotfix.QYTinkerManager;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import com.landerel.loghooker.LogRow;
import com.landerel.loghooker.SystemLog;
import com.telledex.mediacenter.sysinput.SystemInput;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.multiscreen.util.WebPluginManager;
import com.telledex.multiscreen.util.XCrashUtils;
import com.telledex.multiscreen.util.imagedownloader.ImageLoaderUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.plugin.PluginPingbackUtil;
import com.telledex.promotionui.PromotionUiService;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.superplayerui.PlayerUIService;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.WakeLockUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class MediaCenterAppLike extends ApplicationLike {

    private static final String TAG = "MediaCenterApp";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is both the minimum gap
     * between real patch requests and the longest delay before the next check.
     */
    private static final long UPDATE_PATCH_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Bound to the main looper, so the patch runnable and, by Android's default receiver delivery,
     * the connectivity receiver both run on the main thread and touch mLastUpdatePatchTime from
     * one thread only.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Acts only when the active network reports CONNECTED. A disconnect or a null active network
     * does nothing and leaves any pending check in place.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                Log.d(TAG, ConnectivityManager.CONNECTIVITY_ACTION);
                ConnectivityManager cm = (ConnectivityManager) ContextUtil.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    onConnectivityAvailable();
                }
            }
        }
    };

    private Runnable mUpdatePatchRunnable = new Runnable() {
        @Override
        public void run() {
            updatePatch();
        }
    };

    /**
     * Starts one full interval in the past, so the first check sees delta = now + 86,400,000,
     * which is at least the interval, and requests a patch at once.
     */
    private long mLastUpdatePatchTime = -UPDATE_PATCH_INTERVAL;

    public MediaCenterAppLike(Application application, int tinkerFlags,
                              boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                              long applicationStartMillisTime, Intent tinkerResultIntent,
                              Resources[] resources, ClassLoader[] classLoader, AssetManager[]
                                      assetManager) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillisTime, tinkerResultIntent, resources, classLoader, assetManager);
    }

    /**
     * Runs before onCreate, so the hotfix install and the connectivity-driven check are set up in
     * every process, including those that skip the main-process work.
     */
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Must come before scheduleHotfixUpdate, which gets the connectivity service through
        // ContextUtil.getContext().
        ContextUtil.setContext(getApplication());
        onInitQyHotFix(base);
        scheduleHotfixUpdate();
    }

    public void onCreate() {
        super.onCreate();
        System.setProperty("jcifs.util.loglevel", "3");

        //dongle上设置一个-1000的oom值
        if(LandeRelFeatureUtils.getInstance().isDongle()){
            CommonUtil.writeSysfs("/proc/self/oom_lock","-1000");
            // Pingback can attach recent log text through dumpSysLog only on dongles; elsewhere no
            // dumper is set here.
            PingbackManager.LogDumper logDumper = new PingbackManager.LogDumper() {
                @Override
                public String dumpSysLog(int logLines) {
                    return MediaCenterAppLike.dumpSysLog(logLines);
                }
            };
            PingbackManager.setLogDumper(logDumper);
        }
        // Shows the applied patch's id when the Tinker load code is 0, and the manifest's id
        // otherwise (see getTinkerId).
        QimoDebug.getInstance().showTinkerInfo(getTinkerId(getTinkerResultIntent()));
        String version = CommonUtil.getSoftwareVersion();
        PingbackManager.getInstance().initEssentialFields(version,
                CommonUtil.getDeviceId(),
                CommonUtil.getPingbackChannel(ContextUtil.getContext()),
                android.os.Build.MODEL,
                NetProfile.getMacAddressEthFirstWithColon());
        // The wake lock is created and released right away, so none is held past this point of
        // startup.
        WakeLockUtils.initWakeLock(ContextUtil.getContext());
        WakeLockUtils.releaseWakeLock();

        // Other processes get only the steps above: context, hotfix, pingback fields and the
        // wake-lock step.
        if (CommonUtil.isMainProcess(getApplication())) {

            Log.d(TAG, "init for main process");
            // initSystemLibs and copyVideoSourceToCache both do nothing on dongles.
            initSystemLibs();
            //dump崩溃堆栈
            XCrashUtils.initXCrash(getApplication());
            copyVideoSourceToCache();

            // 触发系统输入法初始化
            SystemInput.triggerClassInit();
            //初始化ImageLoader
            ImageLoaderUtils.initImageLoader(getApplication());

            //检测签名和cts是否ok
            if (!CommonUtil.isEnable(getApplication())) {
                Log.d(TAG, "run cts or signature wrong, service not start");
            } else {
                //初始化SimplePlayer
                SimplePlayer.initialize();
                SimplePlayer.PluginUpdateMsgListener pluginUpdateMsgListener = new SimplePlayer.PluginUpdateMsgListener() {
                    @Override
                    public void onNotifyMsg(String msg) {
                        Log.d("PluginEvent", msg);
                        try {
                            // Messages are split on '|' and each field is trimmed. For example,
                            // "PushScreen | update | ok | x" gives tag "PushScreen", task "update"
                            // and info "ok", and the whole array is passed on as well. A message
                            // with fewer than three fields throws on the index and is caught, so
                            // neither the debug display nor the pingback happens.
                            String[] msgArr = msg.split("\\|");
                            for (int i = 0; i < msgArr.length; i++) {
                                msgArr[i] = msgArr[i].trim();
                            }
                            //tag | what | info1 | info2 | info3
                            String tag = msgArr[0];
                            String task = msgArr[1];
                            String info = msgArr[2];
                            showPluginDebugInfo(tag, msg);
                            PluginPingbackUtil.sendPluginPingback(tag, task, info, msgArr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                //设置接收插件更新的回调消息
                SimplePlayer.setPluginUpdateMsgListener(pluginUpdateMsgListener);
                // One listener instance serves the player, push-screen and (when enabled) web
                // plugin managers, so all of them report through one message format and one
                // pingback path.
                PSPPluginManager.getInstance().setUpdateMsgListener(pluginUpdateMsgListener);
                //初始化协议插件
                PSPPluginManager.getInstance().initProtocolPlugin();
                // The web plugin manager is set up only when the feature bitmap is positive; zero
                // or a negative value skips it.
                if (LandeRelFeatureUtils.getInstance().getPluginBitmap() > 0) {
                    WebPluginManager.instance().init();
                    WebPluginManager.instance().setUpdateMsgListener(pluginUpdateMsgListener);
                }

                // The three services are started with explicit intents in this order; none of them
                // is bound.
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(getApplication(), PromotionUiService.class);
                getApplication().startService(serviceIntent);

                //播放器类
                Intent superPlayerService = new Intent();
                superPlayerService.setClass(getApplication(), SuperPlayerService.class);
                getApplication().startService(superPlayerService);

                Intent playerUiService = new Intent();
                playerUiService.setClass(getApplication(), PlayerUIService.class);
                getApplication().startService(playerUiService);

                // Runs last, on its own thread, after the services have been asked to start.
                pingbackUpgradeInfo();
            }
        }
    }

    /**
     * Builds the hotfix configuration and installs it. The patch endpoint is "/hotfix/common"
     * appended to the configured domain, and the app key is the manifest channel from getChannel.
     * The given result service and load reporter classes receive the patch outcomes.
     */
    protected void onInitQyHotFix(Context context) {
        String apiUrl = DomainConfig.getInstance().getDomain(HostUtils.getHotFixHostAfterReplaced())
                + "/hotfix/common";
        QYHotfix.Builder builder = new QYHotfix.Builder(this)
                .platformId("2012")
                .qyid(CommonUtil.getDeviceId())
                .appK(getChannel())
                .patchUrl(apiUrl)
                .p1("3_39_390")
                .type("TV")
                .isDebug(true)
                .resultService(MyTinkerResultService.class)
                .loadReporter(new MyTinkerLogerReporter(context));

        QYHotfix hotfix = builder.build();
        QYTinkerManager.install(this, hotfix);
    }

    /**
     * Reads the "channel" entry of the manifest meta-data through String.valueOf, so a numeric
     * value comes back as its decimal text. A missing key gives null. Any exception, including one
     * from an absent meta-data bundle, is swallowed and also gives null.
     */
    protected String getChannel(){
        String channelName = null;
        try {
            PackageManager pm = getApplication().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
            Object object= appInfo.metaData.get("channel");
            if(object!=null){
                channelName=String.valueOf(object);
            }
        } catch (Exception e) {
        }
        Log.i(TAG,"channel: "+channelName);
        return channelName;
    }

    /**
     * Requests a patch only when at least a day of elapsed realtime has passed since the last
     * request, then always reposts itself. After a request, delta is at least the interval, so the
     * next check is 24 h away. Otherwise the delay equals delta: a check 3 h after the last
     * request schedules the next one 3 h later, at the 6 h mark. Elapsed realtime keeps counting
     * through sleep and ignores wall-clock changes.
     */
    private void updatePatch() {
        long now = SystemClock.elapsedRealtime();
        long delta = now - mLastUpdatePatchTime;
        Log.d(TAG, "updatePatch, delta: " + delta + ", last: " + mLastUpdatePatchTime + ", now: " + now);
        if (delta >= UPDATE_PATCH_INTERVAL) {
            Log.d(TAG, "updatePatch really");
            mLastUpdatePatchTime = now;
            QYTinkerManager.updatePatch(true, null);
        }

        // Removing first keeps a single pending post even if a connectivity event has queued one.
        mHandler.removeCallbacks(mUpdatePatchRunnable);
        mHandler.postDelayed(mUpdatePatchRunnable, Math.min(UPDATE_PATCH_INTERVAL, delta));
    }

    /**
     * Replaces any pending check with one 15,000 ms away, so a burst of connect broadcasts
     * collapses into one check after the last of them. updatePatch still skips the request itself
     * if a day has not passed.
     */
    private void onConnectivityAvailable() {
        Log.d(TAG, "onConnectivityAvailable");
        mHandler.removeCallbacks(mUpdatePatchRunnable);
        mHandler.postDelayed(mUpdatePatchRunnable, 15 * 1000);
    }

    /**
     * Covers both a network that is up now and one that comes up later. If both the receiver and
     * the direct check fire, the second call only replaces the first one's post.
     */
    private void scheduleHotfixUpdate() {
        Log.d(TAG, "scheduleHotfixUpdate");
        getApplication().registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        ConnectivityManager cm = (ConnectivityManager) ContextUtil.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        if (isConnected) {
            onConnectivityAvailable();
        }
    }

    /**
     * Tags must match exactly, case included; any other tag is ignored.
     */
    private void showPluginDebugInfo(String tag, String msg) {
        if ("QiyiPlyPlgMgr".equals(tag)) {
            QimoDebug.getInstance().showQiyiPluginMsg(msg);
        } else if ("LandeRelPlyPlgMgr".equals(tag)) {
            QimoDebug.getInstance().showLandeRelPluginMsg(msg);
        } else if ("PushScreen".equals(tag)) {
            QimoDebug.getInstance().showPushScreenPlgMsg(msg);
        }

    }

    /**
     * On non-dongle devices, keeps the "systemlib" directory next to the cache dir in step with
     * assets/libs. It copies when the directory is missing, when its info.json is missing, or when
     * the MD5 of the asset info.json differs from the local one. Both digests are lowercased, so
     * hex case does not matter.
     */
    private void initSystemLibs() {
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            String assetsDirPath = "libs";
            String systemLibInfo = "info.json";
            File systemLibDir = new File(ContextUtil.getContext().getCacheDir().getParent(), "systemlib");
            if(systemLibDir.exists() && systemLibDir.isDirectory()) {
                File info = new File(systemLibDir, systemLibInfo);
                if(info.exists() && info.isFile()) {
                    String assetsMd5 = null;
                    String localMd5 = null;
                    try {
                        InputStream inputStream = ContextUtil.getContext().getAssets().open(assetsDirPath+File.separator+systemLibInfo);
                        assetsMd5 = toLowerCase(MD5Utils.getInputStreamMD5String(inputStream));
                        localMd5 = toLowerCase(MD5Utils.getFileMD5String(info));
                    } catch (Exception e1) {
                    }
                    // A failed read leaves a digest null. The two different placeholders make any
                    // such failure count as a mismatch and force a copy.
                    if (assetsMd5==null) {
                        assetsMd5= "assetsInfoMd5";
                    }
                    if (localMd5==null) {
                        localMd5 = "localInfoMd5";
                    }
                    Log.d(TAG,"assetsInfoMd5 "+assetsMd5);
                    Log.d(TAG,"localInfoMd5 "+ localMd5);
                    if(!assetsMd5.equals(localMd5)) {
                        Log.d(TAG, "assets lib copy in file system need update, cover it");
                        copyAssetToDirAndCreateInfo(assetsDirPath, systemLibDir, systemLibInfo);
                    } else {
                        Log.d(TAG, "assets lib is already copied to file system");
                    }
                } else {
                    Log.d(TAG, "no libs info in " +systemLibDir.getAbsolutePath() + ", copy so libs from assets");
                    copyAssetToDirAndCreateInfo(assetsDirPath, systemLibDir, systemLibInfo);
                }
            } else {
                Log.d(TAG, "no libs in " +systemLibDir.getAbsolutePath() + ", copy so libs from assets " + systemLibDir.exists());
                copyAssetToDirAndCreateInfo(assetsDirPath, systemLibDir, systemLibInfo);
            }
        }
    }

    /**
     * Copies the asset video_source.xml to cache/TVOS_MultiScreen/cloud/source/source.xml in
     * 10,240-byte chunks, only when that file does not exist yet. An existing copy is therefore
     * never replaced by the asset. The finally block closes the streams on the exception path too.
     */
    private void copyVideoSourceToCache() {
        if (LandeRelFeatureUtils.getInstance().isDongle()) { // dongle 不执行这段逻辑
            return;
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            //默认将资产目录下的视频源文件copy至缓存目录
            String strPath = ContextUtil.getContext().getCacheDir()
                    .getAbsolutePath()
                    + File.separator
                    + "TVOS_MultiScreen"
                    + File.separator
                    + "cloud"
                    + File.separator
                    + "source"
                    + File.separator + "source.xml";
            File file = new File(strPath);
            if(file != null && file.exists()){
                return;
            }
            File sourceDir = file.getParentFile();
            if (!sourceDir.exists()) {
                sourceDir.mkdirs();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            is = ContextUtil.getContext().getAssets().open("video_source.xml");
            byte[] buf = new byte[10240];
            int read = -1;
            while ((read = is.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
            fos.close();
            is.close();
        } catch (Exception ex) {
            Log.e(TAG, "Copy video source to cache failed", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the assets under the given directory into systemLibDir. If the copy throws, the
     * failure is logged as a warning and CommonUtil.clearDirectory is run on systemLibDir.
     */
    private void copyAssetToDirAndCreateInfo(String assetsDirPath, File systemLibDir, String systemLibInfo) {
        try {
            CommonUtil.copyAssetsToDir(assetsDirPath,
                    systemLibDir,
                    ContextUtil.getContext());
        } catch (Exception e) {
            Log.w(TAG, "copyAssetsToDir fail", e);
            CommonUtil.clearDirectory(systemLibDir);
        }
    }

    /**
     * Null passes through, so a failed digest stays null and gets its placeholder in
     * initSystemLibs.
     */
    private String toLowerCase(String orgStr) {
        if(orgStr == null)
            return null;
        return orgStr.toLowerCase();
    }

    /**
     * Returns Integer.MAX_VALUE when the intent carries no return code; getTinkerId treats that
     * like any other non-zero code.
     */
    private int getTinkerLoadResult(Intent intent) {
        return intent.getIntExtra("intent_return_code", Integer.MAX_VALUE);
    }

    /**
     * Returns null for a null intent. For return code 0 it reads NEW_TINKER_ID from the serialized
     * patch config map, giving null if the map is absent. For any other code, including a missing
     * one, it uses the manifest's id.
     */
    private String getTinkerId(Intent intent) {
        String newTinkerId = null;
        if (intent != null) {
            int loadResult = getTinkerLoadResult(intent);
            switch (loadResult) {
                case 0:
                    Object infoObject = intent.getSerializableExtra("intent_patch_package_config");
                    if (infoObject != null) {
                        HashMap<String, String> info = (HashMap<String, String>) infoObject;
                        newTinkerId = info.get("NEW_TINKER_ID");
                    }
                    break;
                default:
                    newTinkerId = ShareTinkerInternals.getManifestTinkerID(getApplication());
                    break;
            }
        }
        return newTinkerId;
    }

    /**
     * Merges the newest rows of the two SystemLog fetches into one time-ordered list of at most
     * logLines rows; zero or a negative count means no limit. It walks both lists from their
     * tails, always takes the later row and prepends it, so ties go to the list fetched with 0.
     * For example, times [1,4] and [2,3] with logLines 3 take 4, then 3, then 2, giving 2,3,4.
     * Each row ends with a newline, and an empty merge returns "".
     */
    private static String dumpSysLog(int logLines) {
        if (logLines <= 0) {
            logLines = Integer.MAX_VALUE;
        }
        LinkedList<LogRow> slogs = SystemLog.instance().fetchLogs(
                3, logLines);
        LinkedList<LogRow> mlogs = SystemLog.instance().fetchLogs(
                0, logLines);
        LinkedList<LogRow> lastLogs = new LinkedList<LogRow>();
        while (lastLogs.size() < logLines) {
            int ssize = slogs.size();
            int msize = mlogs.size();
            if (ssize == 0 && msize == 0) {
                break;
            } else if (ssize == 0) {
                lastLogs.add(0, mlogs.removeLast());
            } else if (msize == 0) {
                lastLogs.add(0, slogs.removeLast());
            } else {
                if (slogs.getLast().time > mlogs.getLast().time) {
                    lastLogs.add(0, slogs.removeLast());
                } else {
                    lastLogs.add(0, mlogs.removeLast());
                }
            }
        }
        if (lastLogs.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (LogRow row : lastLogs) {
            sb.append(row.toString()).append("\n");
        }
        return sb.toString();
    }


    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * On non-dongle devices, a background thread compares the current version name with the one
     * stored in preferences; an unchanged version does nothing. A change stores the new version
     * first, then sends an upgrade pingback only if an earlier version was recorded, so a first
     * install records quietly. The OTA trigger picks the true or false variant and is reset to
     * false after a true one.
     */
    private void pingbackUpgradeInfo() {
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String serviceVersion = CommonUtil.getSoftwareVersionName();
                    String lastVersion = SharePrefereceUtil.getInstance().getAppVersion(getApplication());
                    if (serviceVersion.equals(lastVersion))
                        return;

                    SharePrefereceUtil.getInstance().setAppVersion(getApplication(), serviceVersion);
                    if (!TextUtils.isEmpty(lastVersion)) {
                        boolean forceUpdate = SharePrefereceUtil.getInstance().getOtaTrigger(getApplication());
                        if (forceUpdate) {
                            PingbackManager.NetWorkStatus networkStatus = PingbackUtils.getNetworkStatus();
                            PingbackManager.getInstance().sendUpgradePingbackInfo(true, networkStatus);
                            SharePrefereceUtil.getInstance().setOtaTrigger(getApplication(), false);
                        } else {
                            PingbackManager.NetWorkStatus networkStatus = PingbackUtils.getNetworkStatus();
                            PingbackManager.getInstance().sendUpgradePingbackInfo(false, networkStatus);
                        }
                    }

                }
            }).start();
        }
    }
}
