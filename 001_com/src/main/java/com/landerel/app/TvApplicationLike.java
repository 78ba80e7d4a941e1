/*
 * Application logic that runs inside the Tinker wrapper and exposes itself as a static singleton
 * once onCreate has run. In the main process it starts loading the operation data. The result and
 * the done flag are later set through the setters and polled by SplashActivity. If
 * CommonUtil.isEnable allows it, onCreate also installs the crash handler, starts the guard and
 * multi-screen services, and binds the content update service, which receives an operation check
 * task on connect. The multi-screen boot mode records whether the last exit was a crash.
 */
package com.landerel.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import com.velreren.qyhotfix.QYHotfix;
import com.velreren.qyhotfix.QYTinkerManager;
import com.landerel.app.content.OperationCheckTask;
import com.landerel.app.content.OperationDataLoader;
import com.landerel.app.content.ota.OtaUpdateDialog;
import com.landerel.app.guard.GuardService;
import com.landerel.app.model.OperationData;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.loghooker.LogCache;
import com.telledex.content.ContentUpdateService;
import com.telledex.mediacenter.MediaCenterAppLike;
import com.telledex.mediacenter.MyTinkerLogerReporter;
import com.telledex.mediacenter.MyTinkerResultService;
import com.telledex.multiscreen.service.BootWay;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class TvApplicationLike extends MediaCenterAppLike {
    private static final String TAG = "TvApplication";
    /**
     * Assigned in onCreate after super.onCreate, so getInstance returns null before that point.
     */
    private static TvApplicationLike instance;

    /**
     * Written through setOperationData and read by SplashActivity once the loaded flag is true;
     * SplashActivity handles a null value.
     */
    private OperationData operationData;
    /**
     * Starts false and is reset to false before the loader starts in the main process.
     */
    private AtomicBoolean operationDataHasLoad = new AtomicBoolean();

    @SuppressWarnings("unused")
    public TvApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
        long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent,
        Resources[] resources, ClassLoader[] classLoader, AssetManager[] assetManager) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime,
            tinkerResultIntent, resources, classLoader, assetManager);
    }

    public static TvApplicationLike getInstance() {
        return instance;
    }

    @Override
    protected void onInitQyHotFix(Context base) {
        // The patch URL is the hot-fix host plus a fixed path, passed through DomainConfig.
        String hostReal = DomainConfig.getInstance().getDomain(HostUtils.getHotFixHostAfterReplaced() + "/hotfix/common");
        QYHotfix qyHotfix = new QYHotfix.Builder(this)
                                    .platformId("2013")
                                    .qyid(CommonUtil.getDeviceId())
                                    .appK(getChannel())
                                    .patchUrl(hostReal)
                                    .p1("3_39_391")
                                    .type("TV")
                                    .isDebug(true)
                                    .resultService(MyTinkerResultService.class)
                                    .loadReporter(new MyTinkerLogerReporter(base))
                                    .build();
        QYTinkerManager.install(this, qyHotfix);
    }

    @Override
    public void onCreate() {
        // The app's logs are cached from the start and served by LogProvider (manifest authority).
        LogCache.instance().initProvider("com.landerel.app.logs").hookAppLogs();
        super.onCreate();
        instance = this;

        // Other processes of the app get only the base setup and the instance reference.
        if (CommonUtil.isMainProcess(getApplication())) {
            // Clearing the flag first keeps the splash waiting until setOperationDataLoaded(true)
            // is called.
            operationDataHasLoad.set(false);
            new OperationDataLoader(getApplication()).start();

            // When disabled, no crash handler or services start, but operation data still loads,
            // so the splash can move on.
            if (!CommonUtil.isEnable(getApplication())) {
                Log.i(TAG, "run cts or signature wrong, service not start");
            } else {
                // start crash handler
                TvAppCrashHandler.getInstance().init();

                // start guard service
                Intent guardIntent = new Intent(getApplication(), GuardService.class);
                getApplication().startService(guardIntent);

                //ota update check
                startContentUpdateService();

                // start multi-screen service
                Log.i(TAG, "start multiscreenservice");
                // TvAppCrashHandler sets this flag, and it is cleared here, so only the first
                // start after a crash uses boot way 4; other starts use 2.
                if (SharePreferenceUtils.getRestartByCrash(getApplication())) {
                    Log.i(TAG, "restart multiscreen service because of crash");
                    SharePreferenceUtils.setRestartByCrash(getApplication(), false);
                    BootWay.set(4);
                } else {
                    BootWay.set(2);
                }
                Intent multiScreenIntent = new Intent(getApplication(), MultiScreenService.class);
                getApplication().startService(multiScreenIntent);
            }
        }
    }

    public OperationData getOperationData() {
        return operationData;
    }

    public void setOperationData(OperationData data) {
        operationData = data;
    }

    /**
     * Synchronized on top of an atomic flag; reads and writes of the flag are atomic either way.
     */
    public synchronized boolean isOperationDataLoaded() {
        return operationDataHasLoad.get();
    }

    public synchronized void setOperationDataLoaded(boolean opLoaded) {
        operationDataHasLoad.set(opLoaded);
    }

    private void startContentUpdateService() {
        Intent intent = new Intent(getApplication(), ContentUpdateService.class);
        // BIND_AUTO_CREATE creates the service when needed; mConnection receives the binder.
        getApplication().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Binds again when the connection to the service drops.
            startContentUpdateService();
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "content service connected");
            // The cast to the service's own binder type works only when the service runs in this
            // process.
            ContentUpdateService.ContentUpdateBinder binder = (ContentUpdateService.ContentUpdateBinder) service;
            binder.setOtaDialogActivity(OtaUpdateDialog.class);
            // Each connection, including one after a rebind, adds another OperationCheckTask.
            binder.addUpdateTask(new OperationCheckTask(getApplication()));
        }
    };
}
