package com.iqiyi.impushservice.manager;

import android.content.Context;

import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.manager.GlobalManager;

/**
 * Static facade over ImPushServiceManager, reached through a private eager singleton.
 */
public class QiyiPushManager {

    private static final String TAG = "QiyiPushManager";
    private static QiyiPushManager mInstance = new QiyiPushManager();

    private QiyiPushManager() {
    }

    public void globalInit() {
        ImPushServiceManager.init();
    }

    public void globalResetStart() {
        ImPushServiceManager.resetStart();
    }

    /**
     * Does nothing without a context. Otherwise it starts work on a new thread with isSelfStart
     * false, so the connect throttle does not apply, and this call returns before the connect
     * begins.
     */
    public synchronized void globalStartWork() {
        final Context context = GlobalManager.getContext();
        if (context != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logd(TAG, " globalStartWork");
                    ImPushServiceManager.startWork(false);
                }
            });
            t.start();
        }
    }


    public static void init() {
        mInstance.globalInit();
    }

    public static synchronized void startWork() {
        LogUtils.logd(TAG, "startWork");
        mInstance.globalStartWork();
    }

    public static void resetStart() {
        LogUtils.logd(TAG, "resetStart");
        mInstance.globalResetStart();
    }

}
