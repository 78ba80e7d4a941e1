// Stand-in for the patch library's com.tencent.tinker.lib.tinker.TinkerApplicationHelper (not served
// as a usable jar): only the members this project calls.
package com.tencent.tinker.lib.tinker;

import com.tencent.tinker.loader.app.ApplicationLike;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

public class TinkerApplicationHelper {

    /** Deletes the patch directory; usable before Tinker is installed. */
    public static void cleanPatch(ApplicationLike applicationLike) {
        SharePatchFileUtil.deleteDir(SharePatchFileUtil.getPatchDirectory(applicationLike.getApplication()));
    }
}
