// Stand-in for the patch library's com.tencent.tinker.lib.reporter.LoadReporter (not served as a
// usable jar): the events this project's load reporters handle.
package com.tencent.tinker.lib.reporter;

import java.io.File;

public interface LoadReporter {
    void onLoadPatchListenerReceiveFail(File patchFile, int errorCode, boolean isUpgrade);

    void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile,
                                   String currentPatchName);

    void onLoadInterpret(int type, Throwable e);

    void onLoadResult(File patchDirectory, int loadCode, long cost);

    void onLoadException(Throwable e, int errorCode);

    void onLoadFileNotFound(File file, int fileType, boolean isDirectory);

    void onLoadFileMd5Mismatch(File file, int fileType);

    void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile);

    void onLoadPackageCheckFail(File patchFile, int errorCode);

    void onLoadPatchNotCompatible(File patchFile, int errorCode);
}
