/*
 * Collects raw device details as strings: system version, brand, model, CPU name, device ID, IMSI,
 * storage size, RAM and the Wi-Fi MAC address. Six getters first check MTSdk.isKeepSecret(), and
 * when it returns true they return a fixed placeholder instead of reading the device. The getters
 * read Build fields, TelephonyManager, StatFs, files under /proc, or the output of a shell
 * command. Several of them catch failures and fall back to a placeholder, a Build value or null.
 */
package cn.evledex.mt.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import cn.evledex.mt.MTSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

/**
 * 手机设备信息原始数据收集工具类
 */
public class MobileUtil {
    /**
     * 获取当前手机系统版本号
     *
     * @return 系统版本号
     */
    public static String getSysVersion() {
        if (MTSdk.isKeepSecret()){
            return "secretVer";
        }
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取手机品牌
     */
    public static String getBrand() {
        if (MTSdk.isKeepSecret()){
            return "secretBrand";
        }
        return android.os.Build.BRAND;
    }

    /**
     * 手机型号
     */
    public static String getModel() {
        if (MTSdk.isKeepSecret()){
            return "secretModel";
        }
        return Build.MODEL;
    }

    public static String getCpuName() {
        if (MTSdk.isKeepSecret()){
            return "secretCpu";
        }
        try {
            // Prefers the Hardware entry of /proc/cpuinfo and falls back to Build.HARDWARE when
            // that entry is empty or null or the read throws.
            String cpuName = getCpuHardwareByFile();
            if (TextUtils.isEmpty(cpuName)) {
                return android.os.Build.HARDWARE;
            } else {
                return cpuName;
            }
        } catch (Exception e) {
            return android.os.Build.HARDWARE;
        }
    }

    private static String getCpuHardwareByFile() {
        Scanner s = null;
        Map<String, String> infoMap = new HashMap<String, String>();
        try {
            s = new Scanner(new File("/proc/cpuinfo"));
            while (s.hasNextLine()) {
                // Splitting on ": " and trimming turns a line like "Hardware : X" into a key and a
                // value. Lines without that separator are skipped, and when a key repeats, the
                // last value wins.
                String[] vals = s.nextLine().split(": ");
                if (vals.length > 1)
                    infoMap.put(vals[0].trim(), vals[1].trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (s != null)
                s.close();
        }

        return infoMap.get("Hardware");
    }

    public static String getDeviceID(Context context) {
        // "****" is kept only when the lookup throws; if getDeviceId returns null, that null is
        // returned unchanged.
        String deviceId = "****";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception exception) {
        }
        return deviceId;
    }

    /**
     * 手机内部存储空间大小
     */
    public static String getRomSpace(Context context) {
        if (MTSdk.isKeepSecret()){
            return "0";
        }
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        // The total size in bytes is the block count times the block size, and Formatter turns it
        // into a readable size string for the context.
        String sdTotalSpace = Formatter.formatFileSize(context, totalBlocks * blockSize);
        return sdTotalSpace;
    }

    /**
     * 获取手机IMSI号
     */
    public static String getIMSI(Context context) {
        String imsi = null;
        try {
            TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telManager.getSubscriberId();
        } catch (Exception e) {
        }
        // A failed lookup and an empty or null subscriber ID both end up as "****".
        if (TextUtils.isEmpty(imsi)) {
            imsi = "****";
        }
        return imsi;
    }

    /**
     * 获取总内存
     */
    public static String getTotalRam() {
        if (MTSdk.isKeepSecret()){
            return "0";
        }
        String totalSize = null;
        String str = null;
        int ramSize = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            // The first line of /proc/meminfo has the form "MemTotal: <n> kB", so after splitting
            // on whitespace, field 1 is the size in kB.
            str = br.readLine();// meminfo文件中仅第0条数据含有MemTotal
            String[] arrayOfString = str.split("\\s+");
            totalSize = arrayOfString[1];
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (totalSize != null) {
            // Dividing kB by 1024 twice gives GB, which is then rounded up: 3899392 kB is about
            // 3.72, which gives "4GB".
            ramSize = (int) Math.ceil(new Float(Float.valueOf(totalSize) / 1024 / 1024).doubleValue());
        }
        String ramsize = "0";
        if (ramSize > 0) {
            ramsize = ramSize + "GB";
        } else {
            // Fallback for when the first parse failed or gave 0. Properties reads "MemTotal" as a
            // key because ':' separates the key from the value, and the "kB" suffix is stripped
            // before the same rounding. If this also fails, the result stays "0 GB".
            ramsize = "0 GB";
            try {
                Properties meminfo = new Properties();
                meminfo.load(new FileInputStream("/proc/meminfo"));
                String memTotalKb = meminfo.getProperty("MemTotal").toLowerCase().replace("kb", "").trim();
                ramSize = (int) Math.ceil(new Float(Float.valueOf(memTotalKb) / 1024 / 1024).doubleValue());
                ramsize = ramSize + "GB";
            } catch (Exception e) {
            }
        }
        return ramsize;
    }

    /**
     * 获取存储空间总大小，按2的幂次GB取整后格式化
     */
    public static String getTotalRom(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long sdTotalSpace = totalBlocks * blockSize;
        // The settings value is used when present; when the key is absent (0), the computed size is used.
        long storageSize = Settings.System.getLong(context.getContentResolver(), "/porp/storage_mmc_size", 0);
        if (storageSize <= 0) {
            storageSize = sdTotalSpace;
        }

        // romSize starts as a power-of-two exponent of 2, so the candidates are 4, 8, 16, 32 GiB
        // and so on. The loop stops at the first candidate not below the storage size and converts
        // it to a GiB count. For example, 50 GiB passes 4 through 32 and yields "64G", and any
        // size up to 4 GiB yields "4G".
        int romSize = 2;
        while (true) {
            long t = (long) (1024 * 1024 * 1024 * Math.pow(2, romSize));
            if (storageSize <= t) {
                romSize = (int) (t / 1024 / 1024 / 1024);
                break;
            }
            romSize += 1;
        }
        String sdsize = romSize + "G";
        return sdsize;
    }

    public static String getMacAddress(Context context) {
        String mac = null;
        String str = "";
        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // str starts as an empty string, so the loop body runs at least once. The first line
            // the command prints is trimmed and returned; with no output or an IOException, the
            // result is null.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    mac = str.trim();
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return mac;
    }
}
