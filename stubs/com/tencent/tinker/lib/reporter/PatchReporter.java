// Stand-in for the patch library's com.tencent.tinker.lib.reporter.PatchReporter (not served as a
// usable jar): the events this project's patch reporter handles.
package com.tencent.tinker.lib.reporter;

import android.content.Intent;

import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;

public interface PatchReporter {
    void onPatchServiceStart(Intent intent);

    void onPatchResult(File patchFile, boolean success, long cost, boolean isUpgradePatch);

    void onPatchDexOptFail(File patchFile, File dexFile, String dexDiff, String message, Throwable throwable,
                           boolean isUpgradePatch);

    void onPatchException(File patchFile, Throwable throwable, boolean isUpgradePatch);

    void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion, boolean isUpgradePatch);

    void onPatchPackageCheckFail(File patchFile, boolean isUpgradePatch, int errorCode);

    void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType,
                                boolean isUpgradePatch);

    void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion,
                                 boolean isUpgradePatch);
}
