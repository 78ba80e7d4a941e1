// Stand-in for the patch library's com.tencent.tinker.lib.patch.RepairPatch (not served as a usable
// jar). The stand-in holds no dex, library or resource patch engine, so no patch is repaired.
package com.tencent.tinker.lib.patch;

import android.content.Context;

import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;

public class RepairPatch extends AbstractPatch {
    private static final String TAG = "Tinker.RepairPatch";

    @Override
    public boolean tryPatch(Context context, String patchPath, PatchResult patchResult) {
        TinkerLog.w(TAG, "no patch engine in this build, repair patch not applied: %s", patchPath);
        return false;
    }
}
