/*
 * Supports the device's OTA update flow: it holds the system-property keys, broadcast actions and
 * version-type names used by updates, and turns installer state into progress broadcasts. It polls
 * installer progress from system properties and rescales it onto the overall progress bar. It
 * silently installs APKs through shell commands. It rebuilds a pending update from the newest JSON
 * detail file in the update-detail folder, deleting older files and choosing ModemUpdate, McUpdate
 * or RomUpdate by file-name prefix. That update is skipped when modemUpdated, roomUpdated or a
 * matching MC version shows it is already applied. The modem version and the detail folder path
 * are cached in static fields on first successful use.
 */
package com.telledex.miscservice.ota;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.ota.OTAUpdateDetail;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OTAHelper {

    private static final String TAG = CommonUtils.getTag("OTAHelper");

    public static final String KEY_SUPDATE_START = "sys.supdater.trigger";
    /**
     * Installer state read here: roomUpdated reads the step key, while checkInstallStatus reads
     * the fail, progress and MD5 keys.
     */
    public static final String KEY_SUPDATE_RESULT = "sys.supdater.otastep";
    public static final String KEY_SUPDATE_MD5 = "sys.supdater.md5sum";
    private static final String KEY_SUPDATE_FAIL = "sys.supdater.fail";
    private static final String KEY_SUPDATE_PROGRESS = "sys.supdater.progress";

    //固件升级路径
    public static final String PROP_MODEM_PATH = "persist.sys.modem.path";
    /**
     * modemUpdated treats a modem update as applied only when this property and PROP_MODEM_PATH
     * are both set and the file at that path exists.
     */
    public static final String PROP_MODEM_UPDATE = "persist.sys.modem.update";

    //核心版本
    public static final String PROP_SECSYS_VERSION = "sys.secsys.ver";
    //modem版本
    public static final String PROP_MODEM_VERSION = "persist.sys.version.baseband";

    public static final String PROP_MC_TYPE = "ubootenv.var.hotupdatemc";

    public static final String PROP_MODEM_TYPE = "ubootenv.var.otamodem";//modem update type

    public static final String PROP_ROM_TYPE = "ubootenv.var.otadebug"; //ROM update type

    private static final String ACTION_CMCC_STATUS = "com.telledex.cmcc.ota";

    public static final String ACTION_BULLET_CHECK_RES = "com.bullet.check.res";

    public static final String ACTION_OTASUPDATER = "com.telledex.ota.supdater";

    public static final String KEY_OTA_FAIL_COUNT = "ubootenv.var.otafailcount";

    public static final String KEY_FIRST_BOOT = "ubootenv.var.firstboot";

    public static final String KEY_OTA_IGNORE = "ubootenv.var.otaignore";

    public static final String KEY_OTA_CHECK_TIME = "sys.dongle.otachecktime";

    public static final String KEY_OTA_TIME = "ubootenv.var.otatime";

    public static final String KEY_OTA_BULLET = "sys.ota.bullet";

    public static final String KEY_OTA_TARGET = "ubootenv.var.otatarget";

    public static final String PROP_PRODUCT_NAME = "ro.product.name";

    public static final String PROP_PRODUCT_FIRMWARE = "ro.product.firmware";

    public static final String PROP_PRODUCT_BRAND = "ro.product.brand";

    public static final String PROP_VERSION_INCRE = "ro.build.version.incremental";

    public static final String PROP_ANDROID_VERSION = "ro.build.version.release";

    public static final String PROP_ROM_AVAIL_VER = "sys.rom.avail.version";

    public static final String KEY_OTA_RECOVERY_STATUS = "ubootenv.var.recoverystatus";

    public static final String PAUSE_OTA = "pause";

    public static final String RESUM_OTA = "resume";

    public static final String OTA_FAIL = "fail";

    public static final String OTA_SUCCESS = "success";

    public static final String KEY_NO_SPACE_ERROR = "persist.sys.error.nospace";

    public static final String OTA_MODEM = "modem";

    public static final String OTA_ROOM = "room";

    public static final String COMPLETE_OTA = "complete";

    public static final String MC_PACKAGE_NAME = "com.telledex.mediacenter";

    public static final String PLATFORM_MC = "50";

    //业务功能：普遍
    public static final String FUCTION_UNIFORM = "00";

    public static final String ACTION_OTA_NOTIFY = "com.telledex.ota.notify";

    public static final String DEVICE_MC = "QiyiMediaCenter";
	
	public static final String DEVICE_MODDEM = "fw4gfb";

    public static final int ROM_UNKNOW_UPDATE = -1;

    public static final int ROM_NO_UPDATE = 0;

    public static final int ROM_ABLE_UPDATE = 1;

    //测试版
    public static final String TYPE_BETA = "beta";

    //开发版
    public static final String TYPE_DEVELOP = "develop";

    //稳定版
    public static final String TYPE_STABLE = "stable";

    public static final String UPDATE_INFO_FILE = "updateinfo.txt";

    /**
     * Set by getDetailFolder on its first call and reused afterwards.
     */
    private static String UPDATE_DEATIL_DIR;

    /**
     * Cache for getModemVersion; it stays empty while the baseband property yields fewer than six
     * digits, so the property is read again on each call until then.
     */
    private static String mModemVerion = "";

    //升级包下载占用进度权重
    public static float DOWNLOAD_FACTOR = 0.75f;

    //升级包验证占用进度权重
    public static float VERIFY_FACTOR = 0.05f;

    //升级包安装占用进度权重
    public static float INSTALL_FACTOR = 0.2f;

    /**
     *  对应后台的版本类型字段
     *
     * **/
    public static String getVersionType(String type) {

        String actualVersion;
        // Anything other than develop or beta, including null, maps to "2", the same as stable.
        if (TYPE_DEVELOP.equals(type)) {
            actualVersion = "0";
        } else if (TYPE_BETA.equals(type)) {
            actualVersion = "1";
        } else {
            actualVersion = "2";
        }

        return actualVersion;

    }

    public static String getOtaType(String prop) {

        String type = SystemProperties.get(prop, "");

        // An unset property or any unrecognised value falls through to stable.
        if (type.equals(TYPE_DEVELOP))
            return TYPE_DEVELOP;
        if (type.equals(TYPE_BETA))
            return TYPE_BETA;

        return TYPE_STABLE;

    }

    /**
     *
     *   参数形如 版本号末6位截取 000000
     *
     *
     **/
    public static String getModemVersion() {

        if (TextUtils.isEmpty(mModemVerion)) {

            String modemVer = SystemProperties.get(PROP_MODEM_VERSION, "");

            modemVer = modemVer.replaceAll("\\.", "");

            int len = modemVer.length();

            if (len >= 6)
                mModemVerion = modemVer.substring(len - 6);

        }
        return mModemVerion;

    }

    /**
     *  000000转换为 0.0.0.0
     *
     *
     */
    public static String makeVersion(String org) {

        int len = org.length();

        String x,y,z,i;
        String version = null;

        // Input shorter than six characters returns null; only the last six characters are used.
        if (len >= 6) {

            i = org.substring(len - 1, len);
            if (!org.substring(len - 2, len - 1).equals("0"))
                i = org.substring(len - 2, len - 1) + i;
            z = org.substring(len - 3, len - 2);
            y = org.substring(len - 4, len - 3);
            if (!org.substring(len - 5, len - 4).equals("0"))
                y = org.substring(len - 5, len - 4) + y;
            x = org.substring(len - 6, len - 5);

            version = x + "." + y + "." + z + "." + i;
        }

        return version;

    }

    /**
     *    检查是否安装进度已经完成，避免中断问题
     *
     * **/
    public static int checkInstallStatus(boolean userManaul, String isBulletbox, String bulletboxInfo) {

        int install;

        // The fail flag is checked first, so a failed install reports -1 and sends a timeout
        // broadcast even if a progress value is present.
        String result = SystemProperties.get(KEY_SUPDATE_FAIL, "");
        if ("true".equals(result)) {

            Intent intent = new Intent("com.telledex.progress");
            intent.putExtra("timeout", true);
            ContextUtil.getContext().sendBroadcast(intent);

            Log.d(TAG,"pollInstallStatus fail");
            install = -1;
        } else {
            String value = SystemProperties.get(KEY_SUPDATE_PROGRESS, "");
            if (!TextUtils.isEmpty(value)) {
                // The raw value is a 0 to 100 install percentage; a non-numeric value makes
                // Integer.parseInt throw, and this method does not catch it.
                int temp = Integer.parseInt(value);
                int factor = (int) (temp * INSTALL_FACTOR);
                // Example: progress "50" gives (int)(50*0.2)=10 plus (int)(0.8*100)=80, so 90 is
                // broadcast.
                int finalNum = factor + ((int)((DOWNLOAD_FACTOR + VERIFY_FACTOR) * 100));
                String md5sum = SystemProperties.get(KEY_SUPDATE_MD5);
                Intent intent = new Intent("com.telledex.progress");//发送到下载中广播
                intent.putExtra("progress", finalNum);
                intent.putExtra("usermannual", userManaul);
                intent.putExtra("md5sum", md5sum);
                intent.putExtra("isBulletbox", isBulletbox);
                intent.putExtra("bulletboxInfo", bulletboxInfo);
                ContextUtil.getContext().sendBroadcast(intent);
                // The MD5 property also serves as the completion flag: the result is 1 only when
                // it reads "success", otherwise 0 while installing.
                if (!md5sum.equals(OTAHelper.OTA_SUCCESS)) {
                    install = 0;
                } else {
                    install = 1;
                }
            } else {
                // No progress value yet counts as still installing, so 0 is returned and nothing
                // is broadcast.
                install = 0;
            }
        }

        return install;

    }

    /**
     *    使用静默安装安装小APK
     *
     * **/
    public static void installApk(String pkgName, String path) {

        Runtime rt = Runtime.getRuntime();
        int exit = -1;
        Process proc;
        try {
            // The file is made world-readable so the package manager can read it; the exit status
            // of chmod is not checked.
            proc = rt.exec("chmod 644 " + path);
            proc.waitFor();
            // The command is one string that Runtime.exec splits on whitespace, so pkgName and
            // path must not contain spaces.
            proc = rt.exec("pm installtv -r -i " + pkgName + " " + path);
            exit = proc.waitFor();
            Log.d(TAG,"installApk exit with " + exit);

            // The APK is removed only after a zero exit status; a failed install leaves the file
            // in place.
            if (exit == 0) new File(path).delete();

        } catch (Exception e) {
            // Any exception, including an interrupted wait, is only logged, so callers get no
            // failure signal.
            Log.d(TAG,pkgName + "install exception!",e);
        }

    }

    public static String getDetailFolder() {

        // The folder is the "updatedetail" subdirectory of CommonUtils.getFileDir().
        if (TextUtils.isEmpty(UPDATE_DEATIL_DIR))
            UPDATE_DEATIL_DIR = CommonUtils.getFileDir() + File.separator + "updatedetail";

        return UPDATE_DEATIL_DIR;

    }

    public static AbstractUpdate formUpdateDetail() {

        File file;
        File updateDirPath;
        File[] list;
        AbstractUpdate update = null;

        updateDirPath = new File(getDetailFolder());

        // A missing folder or an empty listing returns null.
        if (updateDirPath.exists()) {

            list = updateDirPath.listFiles();

            if (list != null && list.length > 0) {

                if (list.length == 1) {
                    file = list[0];
                }
                else {
                    ArrayList<File> files = new ArrayList<File>(Arrays.asList(list));
                    // Sorts by modification time in ascending order, so the newest file ends up
                    // last.
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File file, File newfile) {
                            // 按1970的毫秒数。修改日期是最新的，毫秒数应该更大
                            if (file.lastModified() < newfile.lastModified()) {
                                return -1;
                            } else if (file.lastModified() == newfile.lastModified()) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    });
                    // Every file except the newest is deleted, so at most one detail file remains
                    // after this call.
                    for (int i = 0; i < list.length - 1; i++) {
                        files.get(i).delete();
                    }
                    file = files.get(files.size() - 1);
                }

                update = formUpdateDetail(file);

            }

        }

        return update;

    }
    public static AbstractUpdate formUpdateDetail(File file) {

        // Empty or unreadable content returns null without deleting the file.
        String str = FileUtils.File2Str(file.getAbsolutePath());

        AbstractUpdate update = null;

        if (!TextUtils.isEmpty(str)) {

            try {

                OTAUpdateDetail detail = new Gson().fromJson(str, OTAUpdateDetail.class);

                String name = file.getName();

                // The file-name prefix chooses the update kind; a name matching neither the modem
                // nor the MC prefix is treated as a ROM update.
                if (name.startsWith(DEVICE_MODDEM)) {

                    if (!OTAHelper.modemUpdated())
                        update = new ModemUpdate();

                } else if (name.startsWith(DEVICE_MC)) {

                    update = new McUpdate();

                    // An MC update is dropped when the installed version already equals
                    // orgfmt_version in the detail.
                    if (update.getVersion().equals(detail.orgfmt_version))
                        update = null;

                } else {
                    if (!OTAHelper.roomUpdated()) {
                        update = new RomUpdate();
                    }
                }

                // A rejected detail file is deleted, so the same stale entry is not read again.
                if (update != null)
                    update.setDetail(detail);
                else
                    file.delete();

            } catch (Exception e) {
                Log.d(TAG,"formUpdateDetail exp",e);
                // JSON that cannot be parsed also removes the file and yields null.
                file.delete();
                update = null;
            }
        }

        return update;
    }


    public static boolean modemUpdated() {

        String path = SystemProperties.get(PROP_MODEM_PATH, "");
        String oldVersion = SystemProperties.get(PROP_MODEM_UPDATE, "");

        // Either property being empty means no modem update was recorded, so the result is false.
        if (!TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }

        return false;

    }

    public static boolean roomUpdated() {

        boolean updated = false;

        String result = SystemProperties.get(KEY_SUPDATE_RESULT);

        // Only the installer step value "complete" counts as a finished ROM update.
        if (COMPLETE_OTA.equals(result))
            updated = true;

        return updated;

    }

    public static void notifyOTAResult(String result) {

        // The broadcast is sent only on CMCC-themed devices; on other devices this call does
        // nothing.
        if (DeviceUtils.isCMCCThemeDevice()) {
            Intent intent = new Intent(ACTION_CMCC_STATUS);
            intent.putExtra("result", result);
            ContextUtil.getContext().sendBroadcast(intent);
        }

    }

    public static void bringupMediaService() {

        Intent i = new Intent();
        //这里只需要mc的特定服务是存在的, 确保不会启动别的服务
        ComponentName componentName = new ComponentName(MC_PACKAGE_NAME, "com.telledex.multiscreen.service.MultiScreenService");
        i.setComponent(componentName);

        // The service is started only if this exact component resolves, so a missing or older
        // media-center package does not cause a start attempt.
        List<ResolveInfo> mResolveInfo = ContextUtil.getContext().getPackageManager().queryIntentServices(i,0);

        if (mResolveInfo != null && mResolveInfo.size() > 0) {
            ContextUtil.getContext().startService(i);
            Log.d(TAG,"bringupMediaService exist");
        } else {
            Log.d(TAG,"bringupMediaService null match");
        }

    }

}
