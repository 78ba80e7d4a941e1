/*
 * Manages a peer-to-peer upload and cache feature. It creates the cache folder on external storage
 * and works out how much space the cache may use. It also turns incoming setting strings into
 * stored preference values, and decides whether upload, flash caching, preload and player cache
 * are allowed at this moment. Each decision combines stored switches and daily time windows
 * ("hh:mm:ss-hh:mm:ss,...") with static device-state flags. Those flags change only through the
 * setters and through enterOverHeating, checkFlashLife and isOverUploadLimit, so callers must run
 * those checks for the gates to reflect current conditions. The next-change counters return the
 * seconds until the nearest window boundary, so callers can schedule the next evaluation.
 */
package com.telledex.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class P2PUtils {
    private static final String TAG = "P2PUtils";

    /**
     * Upper bound, in bytes, on what getP2PCacheSize reports; 2147483648 is 2 × 1024 × 1024 ×
     * 1024.
     */
    private static final long P2PCACHESIZE = 2147483648l;    //max 2G

    /**
     * Device-state flags shared by all the gating getters; each starts false, so every gate stays
     * open on these conditions until a setter or check method reports otherwise.
     */
    private static boolean mIsInEarphone = false;
    private static boolean mIsOverHeating = false;
    private static boolean mIsOverUpload = false;
    private static boolean mIsHotspot = false;
    private static boolean mIsLTEMode = false;
    /**
     * Read once at class load from a system property, with a default of 80; the lower limit sits
     * 10 below it, giving enterOverHeating a hysteresis band (70 to 80 by default).
     */
    private static int mOverHeatMaxLimit = SystemProperties.getInt("persist.sys.overheat.temp", 80);
    private static int mOverHeatMinLimit = mOverHeatMaxLimit - 10;
    /**
     * Set by checkFlashLife and read by the flash-cache, preload and player-cache gates.
     */
    private static boolean mIsFlashOverUsed = false;

    /**
     * Builds the tree one level per call, since File.mkdir creates only the last path component;
     * mkdir results are ignored, so folders that already exist are fine. Returns the top folder
     * path without a trailing slash, or null when external storage is not mounted.
     */
    public static String getP2PDirectory() {
        String path = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/").mkdir();
            new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/puma/").mkdir();
            new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/puma/adcache/").mkdir();
            new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/puma/config/").mkdir();
            path = Environment.getExternalStorageDirectory() + "/iqiyi_p2p";
        }
        return path;
    }

    /**
     * Free space plus what the folder already holds, capped at P2PCACHESIZE. Example: 1.5 GiB free
     * plus 1 GiB in the folder is 2.5 GiB, so 2147483648 is returned; with zero free space the
     * folder size alone is returned. An unmounted card propagates the exception from
     * getSDCardReminSize.
     */
    public static long getP2PCacheSize(String path) throws Exception {
        long availSize = getSDCardReminSize(); // 查询存储卡总容量，可用容量
        long folderSize = getFolderSize(new File(path));  //查询P2P缓存已使用容量
        long totalAvailSize = 0l;
        if(availSize > 0) {
            if(availSize+folderSize > P2PCACHESIZE) {
                totalAvailSize = P2PCACHESIZE;
            }else {
                totalAvailSize = availSize + folderSize;
            }
        }else {
            totalAvailSize = folderSize;
        }
        return totalAvailSize;
    }

    /**
     * Free bytes on external storage, computed as available blocks times block size in long
     * arithmetic; the totals are only logged.
     */
    public static long getSDCardReminSize() throws Exception {
        long blockSize, totalBlocks, availableBlocks;
        // An unmounted card is signalled by an exception rather than a zero size, so callers must
        // catch it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
            StatFs stat = new StatFs(path.getPath());
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            availableBlocks = stat.getAvailableBlocks();
            Log.d(TAG, "block大小:" + blockSize + ",block数目:" + totalBlocks
                    + ",总大小:" + (totalBlocks * blockSize / 1024) + "KB");
            Log.d(TAG, "可用的block数目：:" + availableBlocks + ",剩余空间:"
                    + availableBlocks * blockSize / 1024 + "KB");
        } else {
            throw new Exception("storage not mounted");
        }
        return availableBlocks * blockSize;
    }

    /**
     * Same block arithmetic as getSDCardReminSize, applied to the fixed /cache partition with no
     * mount check.
     */
    public static long getCacheRemainSize() throws Exception {
        long blockSize, totalBlocks, availableBlocks;
        StatFs stat = new StatFs("/cache");
        blockSize = stat.getBlockSize();
        totalBlocks = stat.getBlockCount();
        availableBlocks = stat.getAvailableBlocks();
        Log.d(TAG, "block大小:" + blockSize + ",block数目:" + totalBlocks
                + ",总大小:" + (totalBlocks * blockSize / 1024) + "KB");
        Log.d(TAG, "可用的block数目：:" + availableBlocks + ",剩余空间:" + availableBlocks
                * blockSize / 1024 + "KB");
        return availableBlocks * blockSize;
    }

    /**
     * An empty path returns 0 with a warning before StatFs is reached; otherwise returns the free
     * bytes of the filesystem that holds path.
     */
    public static long getStorageRemainSize(String path) throws Exception {
        long blockSize, totalBlocks, availableBlocks;

        if(StringUtils.isEmpty(path)) {
            Log.w(TAG, path + " remain size is not available!");
            return 0l;
        }

        StatFs stat = new StatFs(path);
        blockSize = stat.getBlockSize();
        totalBlocks = stat.getBlockCount();
        availableBlocks = stat.getAvailableBlocks();
        Log.d(TAG, "block大小:" + blockSize + ",block数目:" + totalBlocks
                + ",总大小:" + (totalBlocks * blockSize / 1024) + "KB");
        Log.d(TAG, "可用的block数目：:" + availableBlocks + ",剩余空间:" + availableBlocks
                * blockSize / 1024 + "KB");
        return availableBlocks * blockSize;
    }

    /**
     * Recursively sums the lengths of regular files, descending into subdirectories; a path that
     * does not exist counts as 0.
     */
    private static long getFolderSize(File file) throws Exception {
        long size = 0;
        if (!file.exists()) {
            return 0;
        } else {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
            return size;
        }
    }

    /**
     * Stored as given; the string must follow the comma-separated start-end form that isInPeriod
     * and calPeriodPoint parse later.
     */
    public static void setP2PUpPeriod(String uploadPeriod) {
        SharePrefereceUtil.getInstance().setP2PUploadPeriod(uploadPeriod);
    }

    /**
     * Type is 0 for "0", null or empty, and 1 for any other text; a nonzero type makes the
     * matching getter enforce the stored period.
     */
    public static void setP2PUpType(String uploadType) {
        int type = 0;
        if(!StringUtils.isEmpty(uploadType)) {
            type = "0".equals(uploadType)?0:1;
        }
        SharePrefereceUtil.getInstance().setP2PUploadType(type);
    }

    /**
     * Non-numeric or null input stores 0, because Integer.parseInt throws NumberFormatException in
     * both cases and the default value survives.
     */
    public static void setP2PUpMax(String uploadMax) {
        int uploadLimit = 0;
        try {
            uploadLimit = Integer.parseInt(uploadMax);
        } catch (NumberFormatException e) {
            Log.w(TAG, "upload max format exception", e);
        }
        SharePrefereceUtil.getInstance().setP2PUploadLimit(uploadLimit);
    }

    /**
     * False for "0", null or empty, and true for any other text, so "yes" and "2" both enable the
     * switch.
     */
    public static void setP2PSwift(String swift) {
        boolean P2PSwift = false;
        if(!StringUtils.isEmpty(swift)) {
            P2PSwift = "0".equals(swift)?false:true;
        }
        SharePrefereceUtil.getInstance().setP2PUploadSwift(P2PSwift);
    }

    public static void setCachePeriod(String cachePeriod) {
        SharePrefereceUtil.getInstance().setP2PCachePeriod(cachePeriod);
    }

    /**
     * Same "0"-versus-other mapping as setP2PUpType; getP2PCacheFlash reads the result to decide
     * whether the cache window applies.
     */
    public static void setCacheType(String cacheType) {
        int type = 0;
        if(!StringUtils.isEmpty(cacheType)) {
            type = "0".equals(cacheType)?0:1;
        }
        SharePrefereceUtil.getInstance().setP2PCacheType(type);
    }

    public static void setCacheSwift(String swift) {
        boolean cacheSwift = false;
        if(!StringUtils.isEmpty(swift)) {
            cacheSwift = "0".equals(swift)?false:true;
        }
        SharePrefereceUtil.getInstance().setP2PCacheSwift(cacheSwift);
    }

    /**
     * The Sys and Leisure setters mirror the P2P ones field for field but write separate
     * preferences, which getSysP2PUpload and getLeisureP2PUpload read.
     */
    public static void setSysP2PUpPeriod(String uploadPeriod) {
        SharePrefereceUtil.getInstance().setSysP2PUploadPeriod(uploadPeriod);
    }

    public static void setSysP2PUpType(String uploadType) {
        int type = 0;
        if(!StringUtils.isEmpty(uploadType)) {
            type = "0".equals(uploadType)?0:1;
        }
        SharePrefereceUtil.getInstance().setSysP2PUploadType(type);
    }

    public static void setSysP2PUpMax(String uploadMax) {
        int uploadLimit = 0;
        try {
            uploadLimit = Integer.parseInt(uploadMax);
        } catch (NumberFormatException e) {
            Log.w(TAG, "upload max format exception", e);
        }
        SharePrefereceUtil.getInstance().setSysP2PUploadLimit(uploadLimit);
    }

    public static void setSysP2PSwift(String swift) {
        boolean P2PSwift = false;
        if(!StringUtils.isEmpty(swift)) {
            P2PSwift = "0".equals(swift)?false:true;
        }
        SharePrefereceUtil.getInstance().setSysP2PUploadSwift(P2PSwift);
    }

    public static void setLeisureP2PUpPeriod(String uploadPeriod) {
        SharePrefereceUtil.getInstance().setLeisureP2PUploadPeriod(uploadPeriod);
    }

    public static void setLeisureP2PUpType(String uploadType) {
        int type = 0;
        if(!StringUtils.isEmpty(uploadType)) {
            type = "0".equals(uploadType)?0:1;
        }
        SharePrefereceUtil.getInstance().setLeisureP2PUploadType(type);
    }

    public static void setLeisureP2PUpMax(String uploadMax) {
        int uploadLimit = 0;
        try {
            uploadLimit = Integer.parseInt(uploadMax);
        } catch (NumberFormatException e) {
            Log.w(TAG, "upload max format exception", e);
        }
        SharePrefereceUtil.getInstance().setLeisureP2PUploadLimit(uploadLimit);
    }

    public static void setLeisureP2PSwift(String swift) {
        boolean P2PSwift = false;
        if(!StringUtils.isEmpty(swift)) {
            P2PSwift = "0".equals(swift)?false:true;
        }
        SharePrefereceUtil.getInstance().setLeisureP2PUploadSwift(P2PSwift);
    }

    /**
     * Plain flag setters; the new value takes effect at the next gate call and nothing is
     * recomputed here.
     */
    public static void setEarphoneState(boolean isInEarphone) {
        mIsInEarphone = isInEarphone;
    }

    public static void setHotspot(boolean isHotspot) {
        mIsHotspot = isHotspot;
    }

    public static void setLTEMode(boolean isLTEMode) {
        mIsLTEMode = isLTEMode;
    }

    /**
     * Preload settings use the same string conventions as the upload setters.
     */
    public static void setHCDNPreloadPeriod(String period) {
        SharePrefereceUtil.getInstance().setHCDNPreloadPeriod(period);
    }

    public static void setHCDNPreloadType(String preloadType) {
        int type = 0;
        if(!StringUtils.isEmpty(preloadType)) {
            type = "0".equals(preloadType)?0:1;
        }
        SharePrefereceUtil.getInstance().setHCDNPreloadType(type);
    }

    public static void setHCDNPreloadSwift(String swift) {
        boolean cacheSwift = false;
        if(!StringUtils.isEmpty(swift)) {
            cacheSwift = "0".equals(swift)?false:true;
        }
        SharePrefereceUtil.getInstance().setHCDNPreload(cacheSwift);
    }

    /**
     * Returns "limit|seconds" when upload is allowed, otherwise null. With a window type, seconds
     * is the time left in the current window; without one it is a full day, 86400. Example: limit
     * 500 and window 08:00:00-12:00:00 at 10:30:00 gives "500|5400".
     */
    public static String getP2PUploadLimit() {  //格式:限速值|周期
        int limit = SharePrefereceUtil.getInstance().getP2PUploadLimit();

        String result = null;

        if(getP2PUpload()) {
            if(SharePrefereceUtil.getInstance().getP2PUploadType() != 0) {
                // In evaluation mode getP2PUpload skips the window check, so outside the window
                // this value is -1, giving for example "500|-1".
                int time = isInPeriod(SharePrefereceUtil.getInstance().getP2PUploadPeriod());
                result = limit + "|" + time;
            }else {
                result = limit + "|86400";
            }
        }
        return result;
    }

    /**
     * Upload requires the stored switch to be on and the earphone, overheating, over-upload,
     * hotspot and LTE flags all to be off. Outside evaluation mode, a nonzero type also requires
     * the current time to fall inside the stored window.
     */
    public static boolean getP2PUpload() {
        boolean P2PSwift = SharePrefereceUtil.getInstance().getP2PUploadSwift();
        Log.d(TAG, "swift=" + P2PSwift + " mIsInEarphone=" + mIsInEarphone + " mIsOverHeating=" + mIsOverHeating
                + " mIsOverUpload=" + mIsOverUpload + " mIsHotspot=" + mIsHotspot + " mIsLTEMode=" + mIsLTEMode);

        boolean uploadSwitch = true;

        if(!P2PSwift || mIsInEarphone || mIsOverHeating || mIsOverUpload || mIsHotspot || mIsLTEMode) {
            uploadSwitch = false;
        }else {
            if(!SharePrefereceUtil.getInstance().isEvaluationMode()) {
                if(SharePrefereceUtil.getInstance().getP2PUploadType() != 0) {
                    int timeRemain = isInPeriod(SharePrefereceUtil.getInstance().getP2PUploadPeriod());
                    if(timeRemain == -1) {
                        uploadSwitch = false;
                    }
                }
            }
        }

        return uploadSwitch;
    }

    /**
     * Needs both the cache switch and the upload switch, a hardware version other than 1, no
     * earphone state and flash that is not overused. Unlike upload, it ignores heat, hotspot and
     * LTE, and it has no evaluation-mode bypass. A nonzero cache type then requires the current
     * time to lie inside the cache window.
     */
    public static boolean getP2PCacheFlash() {
        boolean P2PSwift = SharePrefereceUtil.getInstance().getP2PUploadSwift();
        boolean swift = SharePrefereceUtil.getInstance().getP2PCacheSwift();
        boolean cacheSwift = true;

        if(!swift || !P2PSwift || LandeRelFeatureUtils.getInstance().getHardwareVersion() == 1 || mIsInEarphone || mIsFlashOverUsed) {
            cacheSwift = false;
        }else {
            if(SharePrefereceUtil.getInstance().getP2PCacheType()!=0) {
                int timeRemain = isInPeriod(SharePrefereceUtil.getInstance().getP2PCachePeriod());
                if(timeRemain == -1) {
                    cacheSwift = false;
                }
            }
        }

        return cacheSwift;
    }

    /**
     * Same "limit|seconds" format as getP2PUploadLimit, built from the Sys preferences.
     */
    public static String getSysP2PUploadLimit() {
        int limit = SharePrefereceUtil.getInstance().getSysP2PUploadLimit();

        String result = null;

        if(getSysP2PUpload()) {
            if(SharePrefereceUtil.getInstance().getSysP2PUploadType() != 0) {
                int time = isInPeriod(SharePrefereceUtil.getInstance().getSysP2PUploadPeriod());
                result = limit + "|" + time;
            }else {
                result = limit + "|86400";
            }
        }
        return result;
    }

    /**
     * Same flags as getP2PUpload, applied to the Sys settings, but the window is checked whenever
     * the type is nonzero, with no evaluation-mode exception.
     */
    public static boolean getSysP2PUpload() {
        boolean swift = SharePrefereceUtil.getInstance().getSysP2PUploadSwift();
        boolean uploadSwitch = true;

        if(!swift || mIsInEarphone || mIsOverHeating || mIsOverUpload || mIsHotspot || mIsLTEMode) {
            uploadSwitch = false;
        }else {
            if(SharePrefereceUtil.getInstance().getSysP2PUploadType() != 0) {
                int timeRemain = isInPeriod(SharePrefereceUtil.getInstance().getSysP2PUploadPeriod());
                if(timeRemain == -1) {
                    uploadSwitch = false;
                }
            }
        }
        return uploadSwitch;
    }

    /**
     * Leisure counterpart of getSysP2PUploadLimit; it returns null whenever getLeisureP2PUpload
     * refuses.
     */
    public static String getLeisureP2PUploadLimit() {
        int limit = SharePrefereceUtil.getInstance().getLeisureP2PUploadLimit();

        String result = null;

        if(getLeisureP2PUpload()) {
            if(SharePrefereceUtil.getInstance().getLeisureP2PUploadType() != 0) {
                int time = isInPeriod(SharePrefereceUtil.getInstance().getLeisureP2PUploadPeriod());
                result = limit + "|" + time;
            }else {
                result = limit + "|86400";
            }
        }
        return result;
    }

    public static boolean getLeisureP2PUpload() {
        boolean swift = SharePrefereceUtil.getInstance().getLeisureP2PUploadSwift();
        boolean uploadSwitch = true;

        if(!swift || mIsInEarphone || mIsOverHeating || mIsOverUpload || mIsHotspot || mIsLTEMode) {
            uploadSwitch = false;
        }else {
            if(SharePrefereceUtil.getInstance().getLeisureP2PUploadType() != 0) {
                int timeRemain = isInPeriod(SharePrefereceUtil.getInstance().getLeisureP2PUploadPeriod());
                if(timeRemain == -1) {
                    uploadSwitch = false;
                }
            }
        }
        return uploadSwitch;
    }

    /**
     * Preload calls getP2PCacheFlash, so every flash-cache condition applies as well, plus its own
     * switch, flash wear, hotspot and LTE. A nonzero preload type also requires the current time
     * to lie inside the preload window.
     */
    public static boolean getHCDNPreload() {
        boolean swift = SharePrefereceUtil.getInstance().getHCDNPreload();
        boolean cacheSwift = getP2PCacheFlash();
        boolean preloadSwift = true;

        if(!swift || mIsFlashOverUsed || !cacheSwift || mIsHotspot || mIsLTEMode) {
            preloadSwift = false;
        }else {
            if(SharePrefereceUtil.getInstance().getHCDNPreloadType()!=0) {
                int timeRemain = isInPeriod(SharePrefereceUtil.getInstance().getHCDNPreloadPeriod());
                if(timeRemain == -1) {
                    preloadSwift = false;
                }
            }
        }

        return preloadSwift;
    }

    /**
     * Seconds until the next start or end of any preload window; the +1 lands just past the
     * boundary, so the next evaluation sees the new state. Example: points 28800 and 43200 at
     * 37800 give 5401. At 50000 no point is later, so the count wraps to tomorrow: 28800 + 36400 +
     * 1 = 65201.
     */
    public static int nextHCDNConfigChangeCount() { 
        String HCDNConfigPeriod = SharePrefereceUtil.getInstance().getHCDNPreloadPeriod();

        List<Integer> timeStamps = new ArrayList<Integer>();
        timeStamps = calPeriodPoint(HCDNConfigPeriod, timeStamps);
        Collections.sort(timeStamps);

        Calendar cal = Calendar.getInstance();
        // A clock year below this threshold is taken as time not yet synced, as the log says, and
        // a fixed 300 seconds is returned instead of a boundary.
        if (cal.get(Calendar.YEAR) < 2018) {
            Log.d(TAG, "ntp failed, check config in 5 mins");
            return 5 * 60; // 5 min
        }
        int secondOfDay =
            cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);

        // The points are sorted, so the first one later than now is today's nearest boundary; a
        // point equal to now is passed over.
        for (int time : timeStamps) {
            if (time > secondOfDay) {
                return time - secondOfDay + 1;
            }
        }

        int waitingSec = timeStamps.get(0) + (60*60*24 - secondOfDay) + 1; //oneday
        Log.d(TAG, "check HCDN config again in " + waitingSec + "s");
        return waitingSec;
    }

    /**
     * Same computation as nextHCDNConfigChangeCount, but over the boundaries of the upload, cache,
     * Sys and Leisure windows together, so the wait ends at whichever boundary comes first.
     */
    public static int nextP2PConfigChangeCount() { 
        String p2pUploadPeriod = SharePrefereceUtil.getInstance().getP2PUploadPeriod();
        String p2pCachePeriod = SharePrefereceUtil.getInstance().getP2PCachePeriod();
        String sysP2pUploadPeriod = SharePrefereceUtil.getInstance().getSysP2PUploadPeriod();
        String leisureP2pUploadPeriod = SharePrefereceUtil.getInstance().getLeisureP2PUploadPeriod();

        List<Integer> timeStamps = new ArrayList<Integer>();
        timeStamps = calPeriodPoint(p2pUploadPeriod, timeStamps);
        timeStamps = calPeriodPoint(p2pCachePeriod, timeStamps);
        timeStamps = calPeriodPoint(sysP2pUploadPeriod, timeStamps);
        timeStamps = calPeriodPoint(leisureP2pUploadPeriod, timeStamps);
        Collections.sort(timeStamps);

        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.YEAR) < 2018) {
            Log.d(TAG, "ntp failed, check config in 5 mins");
            return 5 * 60; // 5 min
        }
        int secondOfDay =
            cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);

        for (int time : timeStamps) {
            if (time > secondOfDay) {
                return time - secondOfDay + 1;
            }
        }

        int waitingSec = timeStamps.get(0) + (60*60*24 - secondOfDay) + 1; //oneday
        Log.d(TAG, "check P2P config again in " + waitingSec + "s");
        return waitingSec;
    }

    /**
     * Appends the start and end second of each window to timeStamps and returns that same list.
     * Each comma-separated entry must have the form start-end, or indexing times[1] throws.
     */
    private static List<Integer> calPeriodPoint(String period, List<Integer> timeStamps) {
        String[] periods = period.split(",");
        for (String p : periods) {
            String[] times = p.split("-");
            int start = calSecOfDay(times[0]);
            int end = calSecOfDay(times[1]);
            timeStamps.add(start);
            timeStamps.add(end);
        }
        return timeStamps;
    }

    /*
     * period format: hh:mm:ss-hh:mm:ss,hh:mm:ss-hh:mm:ss,...
     * -1:not in period otherwise remain seconds in this period
     */
    private static int isInPeriod(String period) {
        // Compares against seconds since local midnight. Bounds are inclusive, so at exactly the
        // end second the result is 0, not -1. Windows are tested in order and the first match
        // wins; a window whose end precedes its start, such as 22:00:00-02:00:00, never matches.
        Calendar cal = Calendar.getInstance();
        int secondOfDay = cal.get(Calendar.HOUR_OF_DAY)*60*60+cal.get(Calendar.MINUTE)*60+cal.get(Calendar.SECOND);

        String[] periods = period.split(",");

        for(String p : periods) {
            String[] times = p.split("-");
            int start = calSecOfDay(times[0]);
            int end = calSecOfDay(times[1]);
            if(start<=secondOfDay && secondOfDay<=end) {
                return (end-secondOfDay);
            }
        }
        return -1;
    }

    /**
     * Parses hh:mm:ss into seconds, so 01:30:15 gives 5415; any parse or format failure is logged
     * and yields -1.
     */
    private static int calSecOfDay(String date) {
        int secondOfDay = -1;
        try {
            String[] times = date.split(":");
            secondOfDay = 60*60*Integer.parseInt(times[0])+60*Integer.parseInt(times[1])+Integer.parseInt(times[2]);
        }catch(Exception e) {
            Log.w(TAG, "calculate second of day exception", e);
        }
        return secondOfDay;
    }

    /**
     * Clears only the overheat flag; the next enterOverHeating call recomputes it from the
     * temperature.
     */
    public static void resetOverHeatState() {
        mIsOverHeating = false;
    }

    /**
     * Updates the overheat flag from CPU temperature, on dongle devices only, and returns true
     * only when the flag flipped. Between the two limits the previous state is kept: with the
     * defaults, reaching 80 sets the flag, 75 keeps it set, and 70 or below clears it. A
     * temperature that fails to parse falls back to the max limit, which counts as overheating.
     */
    public static boolean enterOverHeating() {
        boolean change = false;
        Log.d(TAG, "enterOverHeating mOverHeatMaxLimit=" + mOverHeatMaxLimit + " mOverHeatMinLimit=" + mOverHeatMinLimit);
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            int temp = mOverHeatMaxLimit;
            try {
                temp = (int) LandeRelFeatureUtils.getInstance().getCPUTemp();
            } catch (NumberFormatException e) {
                Log.w(TAG, "temperature format exception", e);
            }
            Log.d(TAG, "cpu now=" + temp);
            boolean overHeat = mIsOverHeating;
            if(temp >= mOverHeatMaxLimit) {
                overHeat = true;
            }else if(temp <= mOverHeatMinLimit){
                overHeat = false;
            }
            if(mIsOverHeating != overHeat) {
                mIsOverHeating = overHeat;
                change = true;
            }
        }
        return change;
    }

    /**
     * Reads the flash-life property, default 0. Above 80 it marks flash as overused, which closes
     * the flash-cache, preload and player-cache gates, and returns false; otherwise it clears the
     * flag and returns true.
     */
    public static boolean checkFlashLife() {
        boolean P2POpen = false;
        int life = SystemProperties.getInt("sys.flash.life", 0);
        Log.d(TAG, "checkFlashLife " + life);

        if(life > 80) {
            mIsFlashOverUsed = true;
        }else {
            mIsFlashOverUsed = false;
            P2POpen = true;
        }
        return P2POpen;
    }

    /**
     * On dongle devices, reads the traffic recorded since the last "p2p_monitor" tag and restarts
     * the tag at once, so each call measures the interval since the previous call. A null history
     * leaves the flag unchanged.
     */
    public static boolean isOverUploadLimit() {
        boolean overUpload = false;
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            long[] history = TraficStatusUtil.getInstance().getTraffic("p2p_monitor");
            TraficStatusUtil.getInstance().setStartTag("p2p_monitor");
            if (null != history) {
                // history[2] is treated as bytes sent and history[0] as elapsed milliseconds;
                // avgSend is then bytes per second, and 8*avgSend/1000 is kilobits per second.
                // Example: 1,000,000 bytes over 10,000 ms is 100,000 B/s, or 800 kbit/s, which
                // trips any stored limit of 400 or less, since 800 >= 2*400.
                long send = history[2];
                long duration = history[0]; // duration in ms
                long avgSend = send * 1000 / duration;
                int uploadLimit = SharePrefereceUtil.getInstance().getP2PUploadLimit();
                if ((8 * avgSend) / 1000 >= 2 * uploadLimit) {
                    // This sets the over-upload flag. A later check below the threshold clears it.
                    mIsOverUpload = true;
                    overUpload = true;
                    Log.d(TAG, "p2p over upload");
                } else {
                    mIsOverUpload = false;
                }
            }
        }
        return overUpload;
    }

    /**
     * Requires the gray-config flag and none of overheating, over-upload, hotspot, LTE or flash
     * wear; earphone state plays no part here.
     */
    public static boolean isLanderelPlayerCacheEnabled() {
        boolean enable = GrayConfigUtils.getGrayConfig(GrayConfigUtils.GrayType.TVGUOPLAYERCACHE);
        Log.d(TAG, "landerel player cache gray=" + enable);
        return enable && !mIsOverHeating && !mIsOverUpload && !mIsHotspot && !mIsLTEMode && !mIsFlashOverUsed;
    }
}
