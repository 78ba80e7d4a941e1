// Stand-in for the patch library's com.tencent.tinker.lib.patch.AbstractPatch (not served as a usable
// jar).
package com.tencent.tinker.lib.patch;

import android.content.Context;

import com.tencent.tinker.lib.service.PatchResult;

public abstract class AbstractPatch {
    /** Applies the patch file; true when it was applied. */
    public abstract boolean tryPatch(Context context, String patchPath, PatchResult patchResult);
}
