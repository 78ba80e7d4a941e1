/*
 * Handles Tinker patch-loading events: each LoadReporter callback logs the event, then retries,
 * repairs, cleans or disables patching. File, check and compatibility failures mostly end in
 * cleanPatch(), and load exceptions also disable Tinker. Interpret events go through retryPatch(),
 * where UpgradePatchRetry decides between sending the patch again and checkAndCleanPatch(). When
 * the patch version changes in the main process, killAllOtherProcess() ends this app's other
 * processes and older patch directories are deleted. Delayed work runs on a main-looper Handler or
 * on a short-lived thread.
 */
package com.telledex.mediacenter;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velreren.qyhotfix.patchmanager.QYPatchManager;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.tinker.TinkerLoadResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;

import java.io.File;
import java.util.List;

public class MyTinkerLogerReporter implements LoadReporter {

    private static final String     TAG     = "Tinker.MyTinkerLogerReporter";

    /**
     * Bound to the main looper, so the delayed upgrade retry runs on the main thread whichever
     * thread reported the failure.
     */
    private Handler                 handler = new Handler(Looper.getMainLooper());

    protected final Context         context;

    public MyTinkerLogerReporter(Context context) {
        this.context = context;
    }

    @Override
    public void onLoadPatchListenerReceiveFail(final File patchFile, int returnCode, boolean upgrade) {
        TinkerLog.i(TAG, "patch load Reporter: patch receive fail:%s, code:%d, isUpgrade:%b",
                    patchFile.getAbsolutePath(), returnCode, upgrade);
        switch (returnCode) {
        // Only code -3 on an upgrade is sent again, 1000*60*1 = 60,000 ms later; every other code
        // is only logged.
        case -3:
            // retry the upgrade a minute later
            if (upgrade) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        TinkerInstaller.onReceiveUpgradePatch(context, patchFile.getAbsolutePath());
                    }
                }, 1000 * 60 * 1);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onLoadPatchVersionChanged(String oldVersion, String newVersion, File directory, String currentPatchName) {
        TinkerLog.i(TAG, "patch loadReporter onLoadPatchVersionChanged: patch version change from " + oldVersion + " to "
                         + newVersion);
        // Acts only for two non-null, different versions, and only in the main process; other
        // processes just log.
        if (null != oldVersion && null != newVersion && !oldVersion.equals(newVersion)) {
            if (Tinker.with(context).isMainProcess()) {
                //main process
                TinkerLog.i(TAG, "onLoadPatchVersionChanged, try kill all other process");
                killAllOtherProcess(context);
                UpgradePatchRetry.getInstance(context).onPatchResetMaxCheck(newVersion);
                // delete all patch directories except the current one
                File[] files = directory.listFiles();
                // listFiles() returns null when directory can't be listed, and then nothing is
                // deleted; plain files are also kept, and only sibling directories other than
                // currentPatchName are removed.
                if (null != files) {
                    for (File file : files) {
                        String name = file.getName();
                        if (file.isDirectory() && !name.equals(currentPatchName)) {
                            SharePatchFileUtil.deleteDir(file);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoadInterpret(int type, Throwable e) {
        TinkerLog.i(TAG, "patch loadReporter onLoadInterpret: type: %d, throwable: %s", type, e);
        switch (type) {
        case 0://ok
            TinkerLog.i(TAG, "patch loadReporter onLoadInterpret ok");
            break;
        case 1:
            TinkerLog.e(TAG, "patch loadReporter onLoadInterpret fail, can get instruction set from existed oat file");
            break;
        case 2:
            TinkerLog.e(TAG, "patch loadReporter onLoadInterpret fail, command line to interpret return error");
            break;
        default:
            break;
        }
        // Runs for every type, including 0, so each interpret event goes through retryPatch().
        retryPatch();
    }

    @Override
    public void onLoadFileNotFound(File file, int fileType, boolean isDirectory) {
        TinkerLog.i(TAG, "patch file not found: %s, fileType:%d, isDirectory:%b", file.getAbsolutePath(), fileType,
                    isDirectory);
        // Types 3, 5, 6 and 7 send the recorded patch file again as a repair patch, but not from
        // the patch process itself; 1 and 2 clean the patch; any other type is only logged.
        switch (fileType) {
        case 3:
        case 5:
        case 6:
        case 7:
            Tinker tinker = Tinker.with(context);
            if (!tinker.isPatchProcess()) {
                final File patchVersionFile = tinker.getTinkerLoadResultIfPresent().patchVersionFile;
                // No repair is sent when the load result has no patch version file.
                if (patchVersionFile != null) {
                    File patchFile = patchVersionFile;
                    TinkerInstaller.onReceiveRepairPatch(context, patchFile.getAbsolutePath());
                }
            }
            break;
        case 1:
        case 2:
            Tinker.with(context).cleanPatch();
            break;
        default:
        }
    }

    @Override
    public void onLoadFileMd5Mismatch(File file, int fileType) {
        TinkerLog.i(TAG, "patch file md5 mismatch file: %s, fileType:%d", file.getAbsolutePath(), fileType);
        final Tinker tinker = Tinker.with(context);
        // An MD5 mismatch cleans the whole patch and does not retry.
        tinker.cleanPatch();
    }

    @Override
    public void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File infoFile) {
        TinkerLog.i(TAG, "patch info file damage: %s", infoFile.getAbsolutePath());
        TinkerLog.i(TAG, "patch info file damage from version: %s to version: %s", oldVersion, newVersion);
        final Tinker tinker = Tinker.with(context);
        tinker.cleanPatch();
    }

    @Override
    public void onLoadResult(File directory, int loadReturnCode, long cost) {
        TinkerLog.i(TAG, "patch load result, path:%s, code:%d, cost:%d", directory.getAbsolutePath(), loadReturnCode,
                    cost);
        switch (loadReturnCode) {
        case 0:
            // Only a successful load (code 0) records the loaded version through QYPatchManager;
            // that log line uses error level and its own tag.
            String loadedVersion = QYPatchManager.updateLoadedPatchVersion();
            TinkerLog.e("Tinker.QYLoadReporter", "Loaded patch version:" + loadedVersion);
            break;
        default:
            break;
        }
        // onPatchRetryLoad runs on a new thread, off the calling thread, for every return code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpgradePatchRetry.getInstance(context).onPatchRetryLoad();
            }
        }).start();
    }

    @Override
    public void onLoadException(Throwable e, int errorCode) {
        // Going by the log text, -2 is a dex failure, -3 a resource failure and -4 an uncaught
        // exception; these three also disable Tinker through shared preferences, while -1 is only
        // logged.
        switch (errorCode) {
        case -2:
            if (e.getMessage() != null && e.getMessage().contains("checkDexInstall failed")) {
                TinkerLog.e(TAG, "tinker dex check fail:" + e.getMessage());
            } else {
                TinkerLog.i(TAG, "patch load dex exception: %s", e);
            }
            ShareTinkerInternals.setTinkerDisableWithSharedPreferences(context);
            TinkerLog.i(TAG, "dex exception disable tinker forever with sp");
            break;
        case -3:
            if (e.getMessage() != null && e.getMessage().contains("checkResInstall failed")) {
                TinkerLog.e(TAG, "tinker res check fail:" + e.getMessage());
            } else {
                TinkerLog.i(TAG, "patch load resource exception: %s", e);
            }
            ShareTinkerInternals.setTinkerDisableWithSharedPreferences(context);
            TinkerLog.i(TAG, "res exception disable tinker forever with sp");
            break;

        case -4:
            TinkerLog.i(TAG, "patch load unCatch exception: %s", e);
            ShareTinkerInternals.setTinkerDisableWithSharedPreferences(context);
            TinkerLog.i(TAG, "unCaught exception disable tinker forever with sp");
            break;
        case -1:
            TinkerLog.i(TAG, "patch load unknown exception: %s", e);
            break;
        default:
            break;

        }
        TinkerLog.e(TAG, "tinker load exception, welcome to submit issue to us: https://github.com/Tencent/tinker/issues");
        TinkerLog.printErrStackTrace(TAG, e, "tinker load exception");
        // Whatever the code, the current Tinker instance is disabled and the patch cleaned.
        final Tinker tinker = Tinker.with(context);
        tinker.setTinkerDisable();
        tinker.cleanPatch();
    }

    @Override
    public void onLoadPackageCheckFail(File file, int errorCode) {
        TinkerLog.i(TAG, "load patch package check fail file path:%s, errorCode:%d", file.getAbsolutePath(), errorCode);
        final Tinker tinker = Tinker.with(context);
        tinker.cleanPatch();
    }

    @Override
    public void onLoadPatchNotCompatible(File file, int errorCode) {
        TinkerLog.i(TAG, "patch not compatible :%s, errorCode:%d", file.getAbsolutePath(), errorCode);
        final Tinker tinker = Tinker.with(context);
        tinker.cleanPatch();
    }

    /**
     * Returns true only in the main process, with a patch file present, when onPatchListenerCheck
     * allows another try and the file is sent again as an upgrade patch. When it refuses, the
     * patch is cleaned and false is returned; outside the main process or without a file, nothing
     * happens.
     */
    public boolean retryPatch() {
        final Tinker tinker = Tinker.with(context);
        if (tinker.isMainProcess()) {
            final File patchVersionFile = tinker.getTinkerLoadResultIfPresent().patchVersionFile;
            if (null != patchVersionFile) {
                String patchMd5 = SharePatchFileUtil.getMD5(patchVersionFile);
                //check whether retry repair
                boolean retry = UpgradePatchRetry.getInstance(context).onPatchListenerCheck(patchMd5);
                if (retry) {
                    TinkerLog.i(TAG, "try to repair oat file on patch process");
                    TinkerInstaller.onReceiveUpgradePatch(context, patchVersionFile.getAbsolutePath());
                } else {
                    TinkerLog.i(TAG, "repair retry exceed must max time, just clean");
                    checkAndCleanPatch();
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Kills the app's other processes only in the main process, when the load result shows a
     * version change and a non-empty old version; the patch is cleaned in every case and in any
     * process.
     */
    public void checkAndCleanPatch() {
        final Tinker tinker = Tinker.with(context);
        if (tinker.isMainProcess()) {
            TinkerLoadResult tinkerLoadResult = tinker.getTinkerLoadResultIfPresent();
            boolean versionChanged = tinkerLoadResult.versionChanged;
            if (versionChanged) {
                SharePatchInfo patchInfo = tinkerLoadResult.patchInfo;
                if (null != patchInfo) {
                    if (!ShareTinkerInternals.isNullOrNil(patchInfo.oldVersion)) {
                        TinkerLog.w(TAG, "checkAndCleanPatch, oldVersion %s is not null, try kill all other process",
                                    patchInfo.oldVersion);
                        killAllOtherProcess(context);
                    }
                }
            }
        }
        Tinker.with(context).cleanPatch();
    }

    /**
     * Kills processes that share this app's uid, are not the current process and whose names start
     * with one of two package prefixes; returns quietly if the ActivityManager or its process list
     * is null.
     */
    public static void killAllOtherProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        // Get a list of running applications
        List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
        if (infoList == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo ai : infoList) {

            // Check the process uid
            if (ai.uid != Process.myUid()) {
                continue;
            }
            // Skip the current process
            if (ai.pid == Process.myPid()) {
                continue;
            }

            if (ai.processName == null) {
                continue;
            }

            if (ai.processName.startsWith("com.telledex.mediacenter") || ai.processName.startsWith("com.landerel.app")) {
                TinkerLog.i("Tinker.MyTinkerLogerReporter", "kill process: " + ai.processName);
                Process.killProcess(ai.pid);
            }
        }
    }

}
