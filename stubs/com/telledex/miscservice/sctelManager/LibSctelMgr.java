/*
 * Stand-in for libtvguosctelmgr_jni.so, the native client of the carrier's cloud management
 * service (a device piece, not served). SctelSdkUtils calls it in place of its native methods.
 * There is no carrier cloud to connect to: the service starts and stops, sends no commands
 * (getEvent gives 0) and logs the replies uploaded to it.
 */
package com.telledex.miscservice.sctelManager;

import android.util.Log;

final class LibSctelMgr {
    private static final String TAG = "LibSctelMgr";

    private static volatile boolean sStarted;

    static void load(String path) {
        Log.i(TAG, "load " + path);
    }

    static int setCmd(int cmd) {
        return 0;
    }

    static int getEvent() {
        return 0;
    }

    static void uploadStr(byte[] data, int len) {
        if (sStarted) {
            Log.i(TAG, "reply to cloud: " + new String(data, 0, len));
        }
    }

    static void startService() {
        sStarted = true;
    }

    static void stopService() {
        sStarted = false;
    }
}
