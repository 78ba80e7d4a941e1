/*
 * Application entry point that, on dongle devices only, sets up crash reporting and then, in the
 * process named after the package, starts OTA, time-state and carrier-file work. It stores itself
 * as a static Context, both here and in ContextUtil, before anything else runs, so later code can
 * reach a Context without one being passed in.
 */
package com.telledex.miscservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.telledex.miscservice.daemon.BgcHelper;
import com.telledex.miscservice.daemon.TimeManager;
import com.telledex.miscservice.ota.OTAHelper;
import com.telledex.miscservice.ota.OTAManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;
import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.generic.CrashReportParamsBuilder;

import java.util.List;

public class App extends Application {
    private static final String TAG = "Misc-App";
    private static final String PKG_NAME = "com.telledex.miscservice";
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        App.setContext(this);
        // This must come before MiscCrashHandler is first touched, because that class builds its
        // log directory from ContextUtil's context when it loads.
        ContextUtil.setContext(this);

        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            initXCrash(this);
            // init saves whatever default handler is in place at this moment and forwards to it,
            // so running it after initXCrash chains to anything set up there.
            MiscCrashHandler.getInstance().init();
            // onCreate runs in every process of the app, but the startup work runs only in the one
            // named after the package; a null name from getProcessName fails equals and skips it.
            if (PKG_NAME.equals(getProcessName(this,
                    android.os.Process.myPid()))) {
                OTAHelper.bringupMediaService();
                TimeManager.getInstance().resetDeviceState();
                OTAManager.getInstance().start();
                BgcHelper.getInstance().verifyCarrirFile();
            }
        }
    }

    public static synchronized Context getContext() {
        return mContext;
    }

    private static synchronized void setContext(Context context) {
        mContext = context;
    }

    private void initXCrash(Context context) {
        /** Init XCrash Java */
        CrashReportParams params = new CrashReportParamsBuilder()
                .setProcessName("dongle_crash")
                .setPf("3")
                .setP("39")
                .setCrpo("0")
                .setP1("390")
                .setV(CommonUtil.getMCSoftwareVersionName(false)).build();
        CrashReporter.getInstance().init(context, params);
    }

    /**
     * Returns null when the system lists no running processes or none of them has the given pid.
     */
    private static String getProcessName(Context cxt, int pid) {
        String processName = null;
        ActivityManager am = (ActivityManager) cxt
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            Log.d(TAG, " no runing");
            return processName;
        }
        for (RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                processName = procInfo.processName;
                break;
            }
        }
        return processName;
    }
}
