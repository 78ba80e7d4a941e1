package com.telledex.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Device, app and playback helpers shared by the media center, the TV app and the misc service:
 * ids and versions, channel, process and foreground checks, sysfs nodes, asset copies, the music
 * stream volume, the video-source rules (white list, forbidden sources) and state flags.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";

    private static final String MC_PACKAGE_NAME = "com.telledex.mediacenter";
    private static final String TV_APP_PACKAGE_NAME = "com.landerel.app";
    private static final String MAIN_ACTIVITY = "com.landerel.app.guide.MainActivity";
    private static final String PLAYER_UI_ACTIVITY = "com.telledex.superplayerui.PlayerUIActivity";
    /** Broadcast that the assistant application receives to install an update. */
    private static final String ACTION_ASSISTANT_OTA = "com.landerel.app.ACTION_OTA";
    private static final String META_CHANNEL = "CHANNEL";

    private static final String PROP_HCDN_MAX_DISK = "persist.sys.hcdn.maxdisk";
    private static final String PROP_OFFLINE_FILE_NUM = "persist.sys.offline.filenum";
    private static final String SCREEN_NODE = "/sys/class/graphics/fb0/screen_info";

    private static final String FACTORY_MODE = "factory";
    private static final String FEEDBACK_RECORDING = "recording";
    private static final String FEEDBACK_UPLOADING = "uploading";
    private static final String FEEDBACK_FINISH = "finish";

    private static final String KEY_DEVICE_REGISTERED = "device_registered";
    private static final String KEY_FACTORY_DEVICE = "factory_device";
    private static final String KEY_VIDEO_SOURCE = "video_source_json";

    private static final Pattern UUID_PATTERN = Pattern
            .compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Sources whose titles may be shown when the cloud has sent no platform white list.
     */
    private static final Set<String> DEFAULT_WHITE_LIST = new HashSet<String>(Arrays.asList("tencent",
            "iqiyi", "zhibo", "acfun", "bilibili", "baiduyun", "mgtvapp", "mgtv", "local", "wolive",
            "wovideo", "hanjutv", "pandatv", "douyutv", "huyatv"));

    /**
     * Keyword to source, used when the cloud has sent no source list: the first entry whose
     * keyword is in the (lower-cased) URL names the source.
     */
    private static final VideoSourceInfo[] DEFAULT_SOURCES = {
            new VideoSourceInfo("iqiyi", "iqiyi.com,qiyi.com,71.am"),
            new VideoSourceInfo("tencent", "qq.com,gtimg"),
            new VideoSourceInfo("youku", "youku,ykimg,tudou"),
            new VideoSourceInfo("bilibili", "bilibili,acgvideo,hdslb"),
            new VideoSourceInfo("acfun", "acfun"),
            new VideoSourceInfo("mgtv", "mgtv.com,hunantv"),
            new VideoSourceInfo("baiduyun", "baidupcs,pan.baidu"),
            new VideoSourceInfo("sohu", "sohu"),
            new VideoSourceInfo("letv", "letv,le.com,lecloud"),
    };

    /** Music volume index saved by setVolumeMax, -1 when not maxed. */
    private static int sVolumeBeforeMax = -1;
    private static VideoSourceInfo[] sSources;

    /**
     * One entry of the cloud's source list ("keyword" array): the URL keywords (comma-separated)
     * that identify a source, and whether its playback is forbidden ("1").
     */
    public static class VideoSourceInfo {
        public String source;
        public String keyword;
        public String forbid;

        public VideoSourceInfo() {
        }

        VideoSourceInfo(String source, String keyword) {
            this.source = source;
            this.keyword = keyword;
        }
    }

    // ------------------------------------------------------------------ ids and versions

    /**
     * The dongle's serial number; elsewhere an id made once and kept in preferences.
     */
    public static String getDeviceId() {
        if (isDongle()) {
            String sn = LanderelPal.getInstance().getSN();
            if (!TextUtils.isEmpty(sn)) {
                return sn;
            }
        }
        SharePrefereceUtil sp = SharePrefereceUtil.getInstance();
        String id = sp.getDeviceID();
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            sp.setDeviceID(id);
        }
        return id;
    }

    /**
     * The serial number when the hardware has one, else the app's device id.
     */
    public static String getSNNumberOrAppId() {
        String sn = LanderelPal.getInstance().getSN();
        return TextUtils.isEmpty(sn) ? getDeviceId() : sn;
    }

    private static PackageInfo packageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This app's version code as text, "" when unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getSoftwareVersion() {
        Context context = ContextUtil.getContext();
        PackageInfo info = context == null ? null : packageInfo(context, context.getPackageName());
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * This app's version name, "" when unknown.
     */
    public static String getSoftwareVersionName() {
        Context context = ContextUtil.getContext();
        PackageInfo info = context == null ? null : packageInfo(context, context.getPackageName());
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    /**
     * The media center's version name (this app's when the media center isn't installed); with
     * withSuffix false the part from the first '_' is dropped ("1.2.3.4_qimo" gives "1.2.3.4").
     */
    public static String getMCSoftwareVersionName(boolean withSuffix) {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return "";
        }
        PackageInfo info = packageInfo(context, MC_PACKAGE_NAME);
        if (info == null) {
            info = packageInfo(context, TV_APP_PACKAGE_NAME);
        }
        if (info == null) {
            info = packageInfo(context, context.getPackageName());
        }
        String name = (info == null || info.versionName == null) ? "" : info.versionName;
        int cut = name.indexOf('_');
        return (withSuffix || cut < 0) ? name : name.substring(0, cut);
    }

    public static String getFirmwareVersion() {
        return VersionUtils.getFirmwareVersion();
    }

    /**
     * The hardware version code as text, "0" for the TV app.
     */
    public static String getHardwareVersion() {
        return String.valueOf(LanderelPal.getInstance().getHardwareVer());
    }

    /**
     * The hardware id (hex) read as a number, 0 when unset.
     */
    public static long getHardwareOption() {
        String hwid = SystemProperties.get(SystemProperties.PropertiesName.HARDWARE_VERSION, "");
        try {
            return TextUtils.isEmpty(hwid) ? 0 : Long.parseLong(hwid.trim(), 16);
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad hwid " + hwid);
            return 0;
        }
    }

    public static boolean isDongle() {
        return LandeRelFeatureUtils.getInstance().isDongle();
    }

    public static boolean isX1() {
        return DeviceUtils.isX1();
    }

    public static boolean isSharp() {
        return DeviceUtils.isSharpV500() || DeviceUtils.isSharpV600();
    }

    /**
     * The sales channel: kept in preferences, first taken from the manifest's CHANNEL meta-data.
     */
    public static String getChannel(Context context) {
        SharePrefereceUtil sp = SharePrefereceUtil.getInstance();
        String channel = sp.getChannel();
        if (TextUtils.isEmpty(channel) && context != null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = ai.metaData;
                Object value = meta == null ? null : meta.get(META_CHANNEL);
                if (value != null) {
                    channel = String.valueOf(value);
                    sp.setChannel(channel);
                }
            } catch (Exception e) {
                Log.w(TAG, "read channel failed", e);
            }
        }
        return channel == null ? "" : channel;
    }

    /**
     * The channel reported in pingbacks: the hardware's channel on a dongle, the app's elsewhere.
     */
    public static String getPingbackChannel(Context context) {
        return isDongle() ? LandeRelFeatureUtils.getInstance().getHWIDChannel() : getChannel(context);
    }

    public static String createUUID_landerel() {
        return UUID.randomUUID().toString();
    }

    public static boolean checkUUID(String uuid) {
        return uuid != null && UUID_PATTERN.matcher(uuid).matches();
    }

    // ------------------------------------------------------------------ app and process state

    public static boolean isSystemApp() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return false;
        }
        ApplicationInfo ai = context.getApplicationInfo();
        return ai != null && (ai.flags & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * False while CTS runs, and when the signature check is on (it is off on dongles) and fails.
     */
    public static boolean isEnable(Context context) {
        if ("true".equals(SystemProperties.get(SystemProperties.PropertiesName.SHARP_CTS, "false"))) {
            Log.d(TAG, "cts running");
            return false;
        }
        if (SharePrefereceUtil.getInstance().getSignatureCheckEnable() && !isDongle()
                && !SignatureUtil.checkSignature(context)) {
            Log.d(TAG, "signature wrong");
            return false;
        }
        return true;
    }

    /**
     * True in the process named after the package.
     */
    public static boolean isMainProcess(Context context) {
        String process = currentProcessName(context);
        return process == null || process.equals(context.getPackageName());
    }

    private static String currentProcessName(Context context) {
        try {
            return Application.getProcessName();
        } catch (Throwable e) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
            if (list != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static ComponentName topActivity(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
            return (tasks == null || tasks.isEmpty()) ? null : tasks.get(0).topActivity;
        } catch (Exception e) {
            Log.w(TAG, "getRunningTasks failed", e);
            return null;
        }
    }

    /**
     * The package of the activity in front, "" when unknown.
     */
    public static String getTopActivityPackageName() {
        ComponentName top = topActivity(ContextUtil.getContext());
        return top == null ? "" : top.getPackageName();
    }

    /**
     * True while the TV app's home screen is in front.
     */
    public static boolean isMainActivityForground(Context context) {
        ComponentName top = topActivity(context);
        return top != null && MAIN_ACTIVITY.equals(top.getClassName());
    }

    /**
     * True while any activity of this app is in front.
     */
    public static boolean isLandeRelForground(Context context) {
        ComponentName top = topActivity(context);
        return top != null && context.getPackageName().equals(top.getPackageName());
    }

    /**
     * True while the player screen is in front.
     */
    public static boolean isPictureplayerOnTop() {
        ComponentName top = topActivity(ContextUtil.getContext());
        return top != null && PLAYER_UI_ACTIVITY.equals(top.getClassName());
    }

    /**
     * True when this process runs as the user in front.
     */
    public static boolean isForegroundUser() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return true;
        }
        com.telledex.android.hideapi.ActivityManager am = new com.telledex.android.hideapi.ActivityManager(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        return am.getCurrentUser() == com.telledex.android.hideapi.UserHandle.myUserId();
    }

    /**
     * True when an app that installs updates for this one (receives ACTION_OTA) is installed.
     */
    public static boolean hasAssistantApplication(Context context) {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_ASSISTANT_OTA);
        List<?> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return receivers != null && !receivers.isEmpty();
    }

    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Turns the screen on.
     */
    @SuppressWarnings("deprecation")
    public static void wakeUp() {
        Context context = ContextUtil.getContext();
        PowerManager pm = context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "landerel:wakeup");
        wl.acquire(1000);
    }

    // ------------------------------------------------------------------ flags

    public static boolean isFactoryMode() {
        return FACTORY_MODE.equals(SystemProperties.get(
                SystemProperties.PropertiesName.LANDEREL_FACTORY_MODE, ""));
    }

    public static void setFactoryMode(boolean factory) {
        SystemProperties.set(SystemProperties.PropertiesName.LANDEREL_FACTORY_MODE,
                factory ? FACTORY_MODE : "normal");
    }

    /**
     * Whether the server found this device unregistered (a factory device).
     */
    public static void setFactoryDevice(boolean factory) {
        SharePrefereceUtil.getInstance().setParam(KEY_FACTORY_DEVICE, factory);
    }

    public static boolean isDeviceRegistered() {
        return (Boolean) SharePrefereceUtil.getInstance().getParam(KEY_DEVICE_REGISTERED, false);
    }

    public static void setDeviceRegistered(boolean registered) {
        SharePrefereceUtil.getInstance().setParam(KEY_DEVICE_REGISTERED, registered);
    }

    public static void setEvaluationMode(boolean enable) {
        SharePrefereceUtil.getInstance().setEvaluationMode(enable);
    }

    /**
     * The OTA debug flag, "" when unset.
     */
    public static String getOTADebug() {
        String value = SystemProperties.get(SystemProperties.PropertiesName.OTA_DEBUG, "");
        return TextUtils.isEmpty(value) ? SharePrefereceUtil.getInstance().getOTADebug() : value;
    }

    public static void setOTADebug(String value) {
        String v = value == null ? "" : value;
        SharePrefereceUtil.getInstance().setOTADebug(v);
        SystemProperties.set(SystemProperties.PropertiesName.OTA_DEBUG, v);
    }

    /**
     * Whether a stop from the AirPlay sender is obeyed (the user's setting, default false).
     */
    public static boolean getAirplayAcceptStop() {
        return (Boolean) SharePrefereceUtil.getInstance().getParam(
                SharePrefereceUtil.AIRPLAY_ACCESS_STOP, false);
    }

    public static void setAirplayAcceptStop(boolean accept) {
        SharePrefereceUtil.getInstance().setParam(SharePrefereceUtil.AIRPLAY_ACCESS_STOP, accept);
        SystemProperties.set(SystemProperties.PropertiesName.AIRPLAY_ACCEPT_STOP, String.valueOf(accept));
    }

    /**
     * The same for earphone mode, which the AirPlay service reads from a system property.
     */
    public static void setAirplayAcceptStopEarphone(boolean accept) {
        SystemProperties.set(SystemProperties.PropertiesName.AIRPLAY_ACCEPT_STOP_EARPHONE,
                String.valueOf(accept));
    }

    public static boolean isDisablePluginReload() {
        return SystemProperties.getBoolean(SystemProperties.PropertiesName.DISABLE_RELOAD_PLUGIN, false);
    }

    /**
     * True while an OTA install that the phone asked for runs.
     */
    public static boolean isExcecutingUpdate() {
        return "update".equals(SystemProperties.get(SystemProperties.PropertiesName.OTA_STATUS, ""));
    }

    private static String feedbackStatus() {
        return SystemProperties.get(SystemProperties.PropertiesName.FEEDBACK_STATUS, "");
    }

    public static boolean isRecordingFeedback() {
        return FEEDBACK_RECORDING.equals(feedbackStatus());
    }

    public static boolean isUploadingFeedback() {
        return FEEDBACK_UPLOADING.equals(feedbackStatus());
    }

    public static boolean isFinishFeedback() {
        return FEEDBACK_FINISH.equals(feedbackStatus());
    }

    // ------------------------------------------------------------------ storage

    /**
     * Where offline video (qsv) caches live; the proxy and cleaner add "/qsv".
     */
    public static String getOfflineQsvPath() {
        return LandeRelFeatureUtils.getInstance().getStoragePath();
    }

    /**
     * MB the HCDN download cache may use.
     */
    public static String getHCDNMaxDiskUseSpace() {
        return SystemProperties.get(PROP_HCDN_MAX_DISK, "3072");
    }

    /**
     * How many videos may be kept for offline play; 0 turns offline download off.
     */
    public static int getLandeRelOfflineDownloadFileNum() {
        return SystemProperties.getInt(PROP_OFFLINE_FILE_NUM, 10);
    }

    // ------------------------------------------------------------------ files and nodes

    /**
     * Writes the value to a sysfs (or any) file; false when it can't.
     */
    public static boolean writeSysfs(String path, String value) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(path);
            writer.write(value);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "writeSysfs " + path + " failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * The whole file, lines joined by "\n"; "" when it can't be read.
     */
    public static String getFileNodeContent(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            return "";
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * The display node that changes with the picture; "" where there is none.
     */
    public static String getScreenNodeContent() {
        return getFileNodeContent(SCREEN_NODE);
    }

    /**
     * True when the TV reports the HDMI mode (e.g. "1080P60"); true when the list can't be read.
     */
    public static boolean isHDMIResolutionSupported(String mode) {
        List<String> list = LanderelPal.getInstance().requestGetHdmiResList();
        if (list == null || list.isEmpty() || mode == null) {
            return true;
        }
        for (String res : list) {
            if (mode.equalsIgnoreCase(res == null ? null : res.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the HDMI output runs below 50 frames a second.
     */
    public static boolean isLowRefreshRate() {
        String fps = LanderelPal.getInstance().requestGetHdmiFps();
        if (TextUtils.isEmpty(fps)) {
            return false;
        }
        java.util.regex.Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(fps.trim());
        return m.find() && Integer.parseInt(m.group(1)) < 50;
    }

    /**
     * True when the TV takes a 2160-line mode.
     */
    public static boolean isConnected4KTV() {
        List<String> list = LanderelPal.getInstance().requestGetHdmiResList();
        if (list != null) {
            for (String res : list) {
                if (res != null && (res.contains("2160") || res.toUpperCase(Locale.US).contains("4K"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes everything inside the directory, keeping the directory.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                clearDirectory(f);
            }
            if (!f.delete()) {
                Log.w(TAG, "delete failed: " + f);
            }
        }
    }

    /**
     * Deletes a file or a directory with its content.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        if (f.isDirectory()) {
            clearDirectory(f);
        }
        return f.delete();
    }

    /**
     * Copies the asset folder (recursively) into the directory.
     */
    public static void copyAssetsToDir(String assetsDirPath, File dir, Context context) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list(assetsDirPath);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            String child = TextUtils.isEmpty(assetsDirPath) ? name : assetsDirPath + "/" + name;
            String[] sub = assets.list(child);
            if (sub != null && sub.length > 0) {
                copyAssetsToDir(child, new File(dir, name), context);
            } else {
                InputStream in = assets.open(child);
                try {
                    copy(in, new FileOutputStream(new File(dir, name)));
                } finally {
                    closeQuietly(in);
                }
            }
        }
    }

    /**
     * Downloads the picture at url into dir/name; false when the download fails (no partial file
     * is left).
     */
    public static boolean saveImageCache(String url, String dir, String name) {
        File target = new File(dir, name);
        HttpURLConnection conn = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            try {
                copy(in, new FileOutputStream(target));
            } finally {
                closeQuietly(in);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "saveImageCache " + url + " failed", e);
            target.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    // ------------------------------------------------------------------ text

    /**
     * Hex text to bytes: "0a1B" gives {0x0a, 0x1b}. An odd length drops the last digit.
     */
    public static byte[] stringToHex(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /**
     * The bare address of a linked phone: "/192.168.1.5:5000" gives "192.168.1.5".
     */
    public static String formatLinkedIp(String ip) {
        if (ip == null) {
            return null;
        }
        String s = ip.trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        int colon = s.indexOf(':');
        if (colon > 0 && s.indexOf(':', colon + 1) < 0) {
            s = s.substring(0, colon);
        }
        return s;
    }

    /**
     * An SSID of 1 to 32 bytes and an empty (open) or 8 to 63 character password.
     */
    public static boolean isWiFiSsidPwdValid(String ssid, String password) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        int ssidBytes = ssid.getBytes(java.nio.charset.Charset.forName("UTF-8")).length;
        if (ssidBytes > 32) {
            return false;
        }
        return TextUtils.isEmpty(password) || (password.length() >= 8 && password.length() <= 63);
    }

    // ------------------------------------------------------------------ video sources

    /**
     * Stores the cloud's source list (null clears it, going back to the built-in one).
     */
    public static synchronized void saveSourceJson(VideoSourceInfo[] list) {
        sSources = list;
        SharePrefereceUtil.getInstance().setParam(KEY_VIDEO_SOURCE,
                list == null ? null : new Gson().toJson(list));
    }

    private static synchronized VideoSourceInfo[] sources() {
        if (sSources == null) {
            String json = (String) SharePrefereceUtil.getInstance().getParam(KEY_VIDEO_SOURCE, "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    sSources = new Gson().fromJson(json, VideoSourceInfo[].class);
                } catch (Exception e) {
                    Log.w(TAG, "bad source list", e);
                }
            }
        }
        return (sSources == null || sSources.length == 0) ? DEFAULT_SOURCES : sSources;
    }

    /**
     * The source of a media URL ("iqiyi", "tencent", "youku"...): "local" for files, "other" when
     * no keyword matches.
     */
    public static String getS2(String url) {
        if (TextUtils.isEmpty(url)) {
            return "other";
        }
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("/") || lower.startsWith("file:")) {
            return "local";
        }
        for (VideoSourceInfo info : sources()) {
            if (info == null || TextUtils.isEmpty(info.source) || TextUtils.isEmpty(info.keyword)) {
                continue;
            }
            for (String key : info.keyword.split(",")) {
                String k = key.trim().toLowerCase(Locale.US);
                if (k.length() > 0 && lower.contains(k)) {
                    return info.source;
                }
            }
        }
        return "other";
    }

    /**
     * True when the source is in the cloud's platform white list (comma-separated), or in the
     * built-in one while the cloud has sent none.
     */
    public static boolean isVideoFromWhiteList(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        String list = SharePrefereceUtil.getInstance().getPlatformWhiteList();
        if (TextUtils.isEmpty(list)) {
            return DEFAULT_WHITE_LIST.contains(source);
        }
        for (String s : list.split(",")) {
            if (source.equals(s.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the cloud's source list marks the source forbidden ("1").
     */
    public static boolean isVideoForbidden(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        for (VideoSourceInfo info : sources()) {
            if (info != null && source.equals(info.source) && "1".equals(info.forbid)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ volume (music stream)

    private static AudioManager audio() {
        Context context = ContextUtil.getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static int flags(boolean showUi) {
        return showUi ? AudioManager.FLAG_SHOW_UI : 0;
    }

    /**
     * The music stream's index (0..max).
     */
    public static int getVolumeIndex() {
        AudioManager am = audio();
        return am == null ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The music volume as 0..100.
     */
    public static int getVolumePercent() {
        AudioManager am = audio();
        if (am == null) {
            return 0;
        }
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max <= 0 ? 0 : Math.round(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max);
    }

    public static boolean getMuteState() {
        AudioManager am = audio();
        return am != null && am.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sets the music volume from a 0..100 value (clamped) to the nearest index; a mute is lifted.
     * True when the index changed.
     */
    public static boolean setCurrentVolume(int percent, boolean showUi) {
        AudioManager am = audio();
        if (am == null) {
            return false;
        }
        int p = Math.max(0, Math.min(100, percent));
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int index = Math.round(p * max / 100f);
        if (p > 0 && getMuteState()) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        }
        return setIndex(am, index, showUi);
    }

    /**
     * One step up (direction > 0) or down (direction < 0). True when the index changed.
     */
    public static boolean adjustCurrentVolume(int direction, boolean showUi) {
        AudioManager am = audio();
        if (am == null || direction == 0) {
            return false;
        }
        int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        return setIndex(am, current + (direction > 0 ? 1 : -1), showUi);
    }

    private static boolean setIndex(AudioManager am, int index, boolean showUi) {
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int target = Math.max(0, Math.min(max, index));
        int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (target == current) {
            return false;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, target, flags(showUi));
        return true;
    }

    /**
     * True when the stream was not muted before.
     */
    public static boolean setVolumeMute() {
        AudioManager am = audio();
        if (am == null || getMuteState()) {
            return false;
        }
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        return true;
    }

    /**
     * True when the stream was muted before.
     */
    public static boolean setVolumeUnmute(boolean showUi) {
        AudioManager am = audio();
        if (am == null || !getMuteState()) {
            return false;
        }
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, flags(showUi));
        return true;
    }

    /**
     * Turns the volume up to full (for earphone mode and screen mirroring), remembering the
     * previous index for setVolumeUnMax. False when already maxed this way.
     */
    public static synchronized boolean setVolumeMax() {
        AudioManager am = audio();
        if (am == null || sVolumeBeforeMax >= 0) {
            return false;
        }
        sVolumeBeforeMax = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        setIndex(am, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), false);
        return true;
    }

    /**
     * Puts back the index that setVolumeMax saved. False when nothing was saved.
     */
    public static synchronized boolean setVolumeUnMax() {
        AudioManager am = audio();
        if (am == null || sVolumeBeforeMax < 0) {
            return false;
        }
        int saved = sVolumeBeforeMax;
        sVolumeBeforeMax = -1;
        setIndex(am, saved, false);
        return true;
    }

    /**
     * Turns the volume down to 0. True when the index changed.
     */
    public static boolean setVolumeMin() {
        AudioManager am = audio();
        return am != null && setIndex(am, 0, false);
    }
}
