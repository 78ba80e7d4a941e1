/*
 * Integer codes for where a loaded image is written. The helpers test whether a code includes
 * memory or disk: MEMORY_DISK_CACHE matches both and NO_CACHE matches neither.
 */
package com.telledex.multiscreen.util.imagedownloader;

public class CachePolicy {

    public static final int NO_CACHE = 0;
    public static final int MEMORY_DISK_CACHE = 1;
    public static final int MEMORY_CACHE = 2;
    public static final int DISK_CACHE = 3;

    private CachePolicy() {
    }

    public static boolean shouldWriteToMemory(int cachePolicy) {
        return cachePolicy == MEMORY_CACHE || cachePolicy == MEMORY_DISK_CACHE;
    }

    public static boolean shouldWriteToDisk(int cachePolicy) {
        return cachePolicy == DISK_CACHE || cachePolicy == MEMORY_DISK_CACHE;
    }
}
