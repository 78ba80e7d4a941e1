/*
 * Handles the outcome of a hot-fix patch attempt. Each result is logged and the patch service
 * process is killed. A successful upgrade patch then has its raw file deleted and starts an
 * ActivtiyMonitor, which checks on a background thread whether the main activity is in the
 * foreground. It re-checks every 15 minutes until the activity is not in front, then kills the
 * current process. A failed non-upgrade patch is removed through QYTinkerManager.
 */
package com.telledex.mediacenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velreren.qyhotfix.QYTinkerManager;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.telledex.utils.CommonUtil;

import java.io.File;

public class MyTinkerResultService extends AbstractResultService {

    private static final String TAG = "Tinker.QYPatchResult";

    @Override
    public void onPatchResult(final PatchResult result) {
        // A null result is only logged: the patch service process is not killed and nothing is
        // cleaned up.
        if (result == null) {
            TinkerLog.e(TAG, "QYPatchResultService received null result!!!!");
            return;
        }
        if (result.isSuccess) {
            Log.i(TAG, "loading patch:success");
        } else {
            Log.i(TAG, "loading patch:fail");
        }
        TinkerLog.i(TAG, "QYPatchResultService receive result: %s", result.toString());
        // first, we want to kill the recover process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        // on a successful upgrade patch, delete the raw file and restart once no activity is on top
        if (result.isSuccess) {
            // Only upgrade patches lead to file cleanup and the process kill. A successful
            // non-upgrade patch gets nothing beyond the service-process kill above.
            if (result.isUpgradePatch) {
                File rawFile = new File(result.rawPatchFilePath);
                if (rawFile.exists()) {
                    TinkerLog.i(TAG, "save delete raw patch file");
                    SharePatchFileUtil.safeDeleteFile(rawFile);
                }
                TinkerLog.i(TAG, "tinker wait no to activity to restart process");
                // The monitor is not stored anywhere, and its first check starts from inside the
                // constructor.
                new ActivtiyMonitor(getApplicationContext(), new ActivtiyMonitor.Callback() {

                    @Override
                    public void onNoTopActivity() {
                        restartProcess();
                    }
                });
            }
        } else if (!result.isUpgradePatch) {
            // A failed upgrade patch gets no cleanup here; only failed non-upgrade patches are
            // deleted.
            QYTinkerManager.deletePatch(getApplication());
        }
    }

    private void restartProcess() {
        TinkerLog.i(TAG, "app is background now, i can kill quietly");
        // Ends the current process outright; nothing in this class starts it again.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Repeats a foreground check until it passes, then calls the callback exactly once; a check
     * that fails only schedules the next one.
     */
    static class ActivtiyMonitor {

        Callback callback;
        Handler  handler;
        Runnable checkTask;

        interface Callback {
            void onNoTopActivity();
        }

        ActivtiyMonitor(final Context context, Callback callback) {
            this.callback = callback;
            // Bound to the main looper, so each retry is posted to the main thread, while the
            // check itself always runs on its own thread.
            handler = new Handler(Looper.getMainLooper());
            checkTask = new Runnable() {

                @Override
                public void run() {
                    // Every run, including each 15-minute retry, starts a new background-priority
                    // thread for the check.
                    Thread check = new Thread() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            final String topActivity = CommonUtil
                                    .getTopActivityPackageName();
                            TinkerLog.i(TAG, "check top activity: " + topActivity);
                            // If the main activity is still in front, the task is re-posted after
                            // 15 * 60 * 1000 = 900000 ms, with no limit on how many times.
                            if (CommonUtil.isMainActivityForground(context)) {
                                TinkerLog.i(TAG, "check fail, run again after 15m");
                                // check every 15m
                                handler.postDelayed(checkTask, 15 * 60 * 1000);
                            } else {
                                TinkerLog.i(TAG, "check ok");
                                ActivtiyMonitor.this.callback.onNoTopActivity();
                            }
                        }
                    };
                    check.start();
                }
            };
            // Runs the first check at once, with no initial delay.
            checkTask.run();
        }

    }
}
