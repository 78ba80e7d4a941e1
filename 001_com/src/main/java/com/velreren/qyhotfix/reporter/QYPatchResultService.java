package com.velreren.qyhotfix.reporter;

import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;

/**
 * Result service used when the app names none: logs the result, ends the patch process and, after
 * a successful upgrade, deletes the raw patch file. The patch takes effect at the next start.
 */
public class QYPatchResultService extends AbstractResultService {
    private static final String TAG = "Tinker.QYPatchResultService";

    @Override
    public void onPatchResult(PatchResult result) {
        if (result == null) {
            TinkerLog.e(TAG, "QYPatchResultService received null result");
            return;
        }
        TinkerLog.i(TAG, "QYPatchResultService receive result: %s", result.toString());
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        if (result.isSuccess && result.isUpgradePatch) {
            SharePatchFileUtil.safeDeleteFile(new File(result.rawPatchFilePath));
        }
    }
}
