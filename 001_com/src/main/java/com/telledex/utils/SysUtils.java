package com.telledex.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * System time and storage sizes.
 */
public class SysUtils {

    /**
     * Wall-clock time in milliseconds.
     */
    public static long getSysTime() {
        return System.currentTimeMillis();
    }

    public static long getInternalStorageTotalSize() {
        return totalSize(Environment.getDataDirectory());
    }

    public static long getInternalStorageAvailableSize() {
        return availableSize(Environment.getDataDirectory());
    }

    /**
     * 0 when no external storage is mounted.
     */
    public static long getExternalStorageTotalSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return totalSize(Environment.getExternalStorageDirectory());
    }

    public static long getExternalStorageAvailableSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return availableSize(Environment.getExternalStorageDirectory());
    }

    private static long totalSize(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    private static long availableSize(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }
}
