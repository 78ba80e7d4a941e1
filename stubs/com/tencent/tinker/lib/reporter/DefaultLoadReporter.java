// Stand-in for the patch library's com.tencent.tinker.lib.reporter.DefaultLoadReporter (not served as
// a usable jar): logs each load event.
package com.tencent.tinker.lib.reporter;

import android.content.Context;

import com.tencent.tinker.lib.util.TinkerLog;

import java.io.File;

public class DefaultLoadReporter implements LoadReporter {
    private static final String TAG = "Tinker.DefaultLoadReporter";

    protected final Context context;

    public DefaultLoadReporter(Context context) {
        this.context = context;
    }

    @Override
    public void onLoadPatchListenerReceiveFail(File patchFile, int errorCode, boolean isUpgrade) {
        TinkerLog.i(TAG, "patch listener receive fail: %s, code: %d, upgrade: %b", patchFile, errorCode, isUpgrade);
    }

    @Override
    public void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile,
                                          String currentPatchName) {
        TinkerLog.i(TAG, "patch version changed from %s to %s", oldVersion, newVersion);
    }

    @Override
    public void onLoadInterpret(int type, Throwable e) {
        TinkerLog.i(TAG, "load interpret type: %d, %s", type, e);
    }

    @Override
    public void onLoadResult(File patchDirectory, int loadCode, long cost) {
        TinkerLog.i(TAG, "load result, code: %d, cost: %d ms", loadCode, cost);
    }

    @Override
    public void onLoadException(Throwable e, int errorCode) {
        TinkerLog.i(TAG, "load exception, code: %d, %s", errorCode, e);
    }

    @Override
    public void onLoadFileNotFound(File file, int fileType, boolean isDirectory) {
        TinkerLog.i(TAG, "load file not found: %s, type: %d", file, fileType);
    }

    @Override
    public void onLoadFileMd5Mismatch(File file, int fileType) {
        TinkerLog.i(TAG, "load file md5 mismatch: %s, type: %d", file, fileType);
    }

    @Override
    public void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile) {
        TinkerLog.i(TAG, "patch info corrupted: %s, %s", oldVersion, newVersion);
    }

    @Override
    public void onLoadPackageCheckFail(File patchFile, int errorCode) {
        TinkerLog.i(TAG, "load package check fail: %s, code: %d", patchFile, errorCode);
    }

    @Override
    public void onLoadPatchNotCompatible(File patchFile, int errorCode) {
        TinkerLog.i(TAG, "patch not compatible: %s, code: %d", patchFile, errorCode);
    }
}
