/*
 * Extends Tinker's default load reporter. After a successful load (code 0) it records the loaded
 * patch version through QYPatchManager and logs it. After every load result, successful or not, it
 * runs the upgrade-retry load check on a new thread. When receiving an upgrade patch fails with
 * error code -3, it resubmits the same patch file to Tinker one minute later.
 */
package com.velreren.qyhotfix.reporter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velreren.qyhotfix.patchmanager.QYPatchManager;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;

import java.io.File;

public class QYPatchLoadReporter extends DefaultLoadReporter {

    /**
     * Bound to the main looper, so the delayed resubmission runs on the main thread whatever
     * thread reported the failure.
     */
    private Handler handler;

    public QYPatchLoadReporter(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onLoadResult(File patchDirectory, int loadCode, long cost) {
        super.onLoadResult(patchDirectory, loadCode, cost);
        if (loadCode == 0) {
            String path = QYPatchManager.updateLoadedPatchVersion();
            TinkerLog.e("Tinker.QYLoadReporter", "Loaded patch version:" + path);
        }
        // Runs the retry check on a fresh thread, so onLoadResult returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpgradePatchRetry.getInstance(context).onPatchRetryLoad();
            }
        }).start();

    }

    @Override
    public void onLoadPatchListenerReceiveFail(final File patchFile, int errorCode, boolean isUpgrade) {
        super.onLoadPatchListenerReceiveFail(patchFile, errorCode, isUpgrade);
        switch (errorCode) {
            case -3:
                // retry the upgrade patch one minute later
                if (isUpgrade) {
                    // 60000 ms is 60 s; patchFile is final so this runnable can capture it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TinkerInstaller.onReceiveUpgradePatch(context, patchFile.getAbsolutePath());
                        }
                    }, 60000);
                }
                break;

        }
    }
}
