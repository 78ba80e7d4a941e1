/*
 * Buffers byte arrays in insertion order and drains them on one background thread. Callers use
 * enter to store a value under their own key or a random UUID, which also wakes the thread. The
 * thread, created by start, takes the oldest entry while holding the map's lock and passes it to
 * output after releasing the lock. stop sets the closed flag and interrupts the thread.
 */
package com.iqiyi.libble.common;

import android.os.Process;
import android.util.Log;

import com.iqiyi.libble.LibBle;

import java.util.LinkedHashMap;
import java.util.UUID;

public class BleDataMap {
    private static final String TAG = "LibBle BleDataMap";

    private Thread mapThread = null;
    private final LinkedHashMap<String, byte[]> dataMap = new LinkedHashMap<>();
    private volatile boolean isClosed = false;

    public BleDataMap() {
    }

    /**
     * Pending entries are cleared only when a new thread is created, so values entered before
     * start are discarded. A second call while mapThread is set only logs.
     */
    public boolean start() {
        if (mapThread == null) {
            synchronized (dataMap) {
                dataMap.clear();
            }
            Log.i(TAG, "Create map thread.");
            isClosed = false;

            mapThread = new Thread(new EnMaper());
            mapThread.setDaemon(true);
            mapThread.setName("Ble map thread");
            mapThread.setPriority(Thread.MAX_PRIORITY);
            mapThread.start();
        } else {
            Log.i(TAG, "Map thread already exists, isAlive = " + mapThread.isAlive());
        }
        return false;
    }

    /**
     * The interrupt is what ends a thread blocked in dataMap.wait(), since the closed flag is
     * checked only between entries. Entries still in the map remain until the next start clears
     * them.
     */
    public void stop() {
        isClosed = true;
        if (mapThread != null) {
            mapThread.interrupt();
            mapThread = null;
        }
    }

    public void enter(String guid, byte[] value) {
        synchronized (dataMap) {
            // An existing entry with the same key is replaced and moved to the end
            if (dataMap.containsKey(guid)) {
                Log.i(TAG, "data map already contains the key, drop it.");
                dataMap.remove(guid);
            }
            dataMap.put(guid, value);
            dataMap.notifyAll();
        }
    }

    public void enter(byte [] value) {
        synchronized (dataMap) {
            String guid = null;
            do {
                guid = UUID.randomUUID().toString();
            } while (dataMap.containsKey(guid));
            dataMap.put(guid, value);
            dataMap.notifyAll();
        }
    }

    public synchronized boolean output(byte[] output) {
        return false;
    }

    private class EnMaper implements Runnable {
        @Override
        public void run() {
            byte[] data = new byte[LibBle.getInstance().getBleConfig().getPacketMaxLength()];

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.i(TAG, "Map thread priority [" + Process.getThreadPriority(Process.myTid()) + "]");
            try {
                Log.i(TAG, "Map thread started.");
                while (!isClosed) {
                    synchronized (dataMap) {
                        while (dataMap.isEmpty()) {
                            dataMap.wait();
                        }
                        // The first key of a LinkedHashMap is the oldest insertion, so entries
                        // leave in FIFO order. A value re-entered under an existing key goes to
                        // the back.
                        String guid = dataMap.keySet().iterator().next();
                        data = dataMap.get(guid);
                        dataMap.remove(guid);
                    }
                    // This runs outside the lock so that enter is not blocked while output runs.
                    output(data);
                }
            } catch (Exception e) {
                Log.e(TAG, "Map thread exception:");
                e.printStackTrace();
            } finally {
                Log.i(TAG, "Map thread stopped.");
            }
        }
    }

}
