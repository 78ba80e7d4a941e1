/*
 * Integer codes for where an image is read from. The helpers test whether a code includes memory
 * or disk: MEMORY_DISK_STORE matches both and NO_STORE matches neither.
 */
package com.telledex.multiscreen.util.imagedownloader;

public class StorePolicy {

    public static final int NO_STORE = 0;
    public static final int MEMORY_DISK_STORE = 1;
    public static final int MEMORY_STORE = 2;
    public static final int DISK_STORE = 3;

    private StorePolicy() {}

    public static boolean shouldReadFromMemory(int storePolicy) {
        return storePolicy == MEMORY_STORE || storePolicy == MEMORY_DISK_STORE;
    }

    public static boolean shouldReadFromDisk(int storePolicy) {
        return storePolicy == DISK_STORE || storePolicy == MEMORY_DISK_STORE;
    }
}
