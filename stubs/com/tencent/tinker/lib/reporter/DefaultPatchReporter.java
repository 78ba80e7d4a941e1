// Stand-in for the patch library's com.tencent.tinker.lib.reporter.DefaultPatchReporter (not served
// as a usable jar): logs each patch event.
package com.tencent.tinker.lib.reporter;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;

public class DefaultPatchReporter implements PatchReporter {
    private static final String TAG = "Tinker.DefaultPatchReporter";

    protected final Context context;

    public DefaultPatchReporter(Context context) {
        this.context = context;
    }

    @Override
    public void onPatchServiceStart(Intent intent) {
        TinkerLog.i(TAG, "patch service start");
    }

    @Override
    public void onPatchResult(File patchFile, boolean success, long cost, boolean isUpgradePatch) {
        TinkerLog.i(TAG, "patch result: %s, success: %b, cost: %d ms", patchFile, success, cost);
    }

    @Override
    public void onPatchDexOptFail(File patchFile, File dexFile, String dexDiff, String message, Throwable throwable,
                                  boolean isUpgradePatch) {
        TinkerLog.i(TAG, "patch dexopt fail: %s, %s", dexFile, message);
    }

    @Override
    public void onPatchException(File patchFile, Throwable throwable, boolean isUpgradePatch) {
        TinkerLog.i(TAG, "patch exception: %s, %s", patchFile, throwable);
    }

    @Override
    public void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion, boolean isUpgradePatch) {
        TinkerLog.i(TAG, "patch info corrupted: %s, %s", oldVersion, newVersion);
    }

    @Override
    public void onPatchPackageCheckFail(File patchFile, boolean isUpgradePatch, int errorCode) {
        TinkerLog.i(TAG, "patch package check fail: %s, code: %d", patchFile, errorCode);
    }

    @Override
    public void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType,
                                       boolean isUpgradePatch) {
        TinkerLog.i(TAG, "patch extract fail: %s, type: %d", filename, fileType);
    }

    @Override
    public void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion,
                                        boolean isUpgradePatch) {
        TinkerLog.i(TAG, "patch version check fail: %s", patchFileVersion);
    }
}
