/*
 * Extends the MediaCenterApp start-up for the main process. After the base init it starts loading
 * operation data, and only if CommonUtil.isEnable passes does it install the crash handler, start
 * the guard, content-update and multiscreen services, and report version upgrades on a background
 * thread. A static singleton, set in onCreate, exposes the operation data and the loaded and
 * wait-upgrade flags to other components. BootWay records whether this multiscreen start follows a
 * crash restart (4) or a normal start (2).
 */
package com.landerel.app;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.FileDownloader;
import com.landerel.app.content.ContentUpdateService;
import com.landerel.app.content.OperationDataLoader;
import com.landerel.app.guard.GuardService;
import com.landerel.app.model.OperationData;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.app.utils.Utils;
import com.telledex.mediacenter.MediaCenterApp;
import com.telledex.multiscreen.service.BootWay;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class TvApplication extends MediaCenterApp {
    private static final String TAG = "TvApplication";
    /**
     * Assigned in onCreate; getInstance returns null before then.
     */
    private static TvApplication instance;
    private OperationData operationData;
    /**
     * Set false just before the loader starts; the true value comes from callers of
     * setOperationDataLoaded.
     */
    private AtomicBoolean operationDataHasLoad = new AtomicBoolean();

    private boolean waitUpgrade = false;

    public static TvApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate, so code run inside MediaCenterApp.onCreate still sees a
        // null getInstance.
        instance = this;
        FileDownloader.init(getApplicationContext());

        if (CommonUtil.isMainProcess(this)) {
            operationDataHasLoad.set(false);
            OperationDataLoader loader = new OperationDataLoader(this);
            // Started before the isEnable check, so operation data loads even when the services
            // are not started.
            loader.start();

            if (!CommonUtil.isEnable(this)) {
                Log.i(TAG, "run cts or signature wrong, service not start");
                return;
            }

            TvAppCrashHandler.getInstance().init();
            Intent intent = new Intent(this, GuardService.class);
            startService(intent);
            Intent service = new Intent(this, ContentUpdateService.class);
            startService(service);
            pingbackUpgradeInfo();

            // 启动多屏服务, 记录启动方式
            Log.i(TAG, "start multiscreenservice");
            // The crash flag is cleared once read, so the next ordinary start records 2.
            if (SharePreferenceUtils.getRestartByCrash(this)) {
                Log.i(TAG, "restart multiscreen service because of crash");
                SharePreferenceUtils.setRestartByCrash(this, false);
                BootWay.set(4);
            } else {
                BootWay.set(2);
            }
            Intent multiScreenIntent = new Intent(this, MultiScreenService.class);
            startService(multiScreenIntent);
        }

    }

    public OperationData getOperationData() {
        return operationData;
    }

    public void setOperationData(OperationData operationData) {
        this.operationData = operationData;
    }

    public synchronized boolean isOperationDataLoaded() {
        return operationDataHasLoad.get();
    }

    public synchronized void setOperationDataLoaded(boolean loaded) {
        operationDataHasLoad.set(loaded);
    }

    public boolean isWaitUpgrade() {
        return waitUpgrade;
    }

    public synchronized void setWaitUpgrade(boolean waitUpgrade) {
        this.waitUpgrade = waitUpgrade;
    }

    /**
     * Runs on its own thread so preference reads and the pingback do not block onCreate.
     */
    private void pingbackUpgradeInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String currentVersion = Utils.getVersion(TvApplication.this);
                String pastVersion = SharePreferenceUtils.getAppVersion(TvApplication.this);
                // An unchanged version means no upgrade, so nothing is stored or sent.
                if (currentVersion.equals(pastVersion)) {
                    return;
                }
                // The new version is stored before reporting, so each change is reported once.
                SharePreferenceUtils.setAppVersion(TvApplication.this, currentVersion);
                // With no stored previous version, the current one is only recorded, not reported.
                if (!TextUtils.isEmpty(pastVersion)){
                    // The OTA trigger flag picks the true or false pingback and is cleared once
                    // used.
                    if (SharePreferenceUtils.getOtaTrigger(TvApplication.this)) {
                        PingbackManager.getInstance().sendUpgradePingbackInfo(true);
                        SharePreferenceUtils.setOtaTrigger(TvApplication.this, false);
                    } else {
                        PingbackManager.getInstance().sendUpgradePingbackInfo(false);
                    }
                }
            }
        }).start();
    }
}
