// Stand-in for the patch library's com.tencent.tinker.lib.tinker.TinkerLoadResult (not served as a
// usable jar): only the members this project calls. The stand-in loads no patch, so it holds no
// version file, no patch info and no version change.
package com.tencent.tinker.lib.tinker;

import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;

public class TinkerLoadResult {
    public int loadCode;
    public File patchVersionFile;
    public boolean versionChanged;
    public SharePatchInfo patchInfo;
}
