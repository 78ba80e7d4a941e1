// Stand-in for the patch library's com.tencent.tinker.lib.patch.UpgradePatch (not served as a usable
// jar). The stand-in holds no dex, library or resource patch engine, so no patch is applied.
package com.tencent.tinker.lib.patch;

import android.content.Context;

import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;

public class UpgradePatch extends AbstractPatch {
    private static final String TAG = "Tinker.UpgradePatch";

    @Override
    public boolean tryPatch(Context context, String patchPath, PatchResult patchResult) {
        TinkerLog.w(TAG, "no patch engine in this build, upgrade patch not applied: %s", patchPath);
        return false;
    }
}
