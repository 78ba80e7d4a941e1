/*
 * Reaches a platform ethernet service through reflection to read its connection state. A static
 * initializer resolves the class, the system service and its getEthernetConnectState method once,
 * and any failure is logged and leaves the fields null. Both static methods only read what that
 * initializer found.
 */
package com.telledex.miscservice.dongle;

import android.util.Log;

import com.telledex.miscservice.App;
import com.telledex.miscservice.utils.CommonUtils;

import java.lang.reflect.Method;

public class EthernetManager {
    private static final String ETHERNET_MANAGER_NAME = "android.net.ethernet.EthernetManager";
    public static final String ETHERNET_SERVICE = "ethernet";
    public static final int ETHER_STATE_CONNECTED = 2;
    public static final int ETHER_STATE_CONNECTING = 1;
    public static final int ETHER_STATE_DISCONNECTED = 0;
    private static final String METHOD_GET_NET_STATE = "getEthernetConnectState";
    private static final String TAG = CommonUtils.getTag("EthernetManager");
    private static Class<?> sClassEthernetManager;
    private static Method sMethodGetState;
    private static Object mManager;

    static {
        try {
            sClassEthernetManager = Class.forName(ETHERNET_MANAGER_NAME);
            Object ethernetService = App.getContext().getSystemService(ETHERNET_SERVICE);
            if (!(ethernetService == null || sClassEthernetManager == null)) {
                mManager = sClassEthernetManager.cast(ethernetService);
                // getDeclaredMethod searches only the service's runtime class, so an inherited
                // method is not found; in that case mManager is set but sMethodGetState stays
                // null, and checkService returns true while state reads return -1.
                sMethodGetState = mManager.getClass().getDeclaredMethod(METHOD_GET_NET_STATE, new Class[0]);
                sMethodGetState.setAccessible(true);
            }
        } catch (Exception e) {
            Log.d(TAG, "findMethodError ", e);
        }
    }

    public static boolean checkService() {
        return mManager != null;
    }

    public static int getEthernetConnectState() {
        if (sMethodGetState != null) {
            try {
                // Returns whatever int the service reports; -1 below means the method was
                // unavailable or the call threw.
                return ((Integer) sMethodGetState.invoke(mManager, new Object[0])).intValue();
            } catch (Exception e) {
                Log.d(TAG, "invokeMethodError ", e);
            }
        }
        return -1;
    }
}
