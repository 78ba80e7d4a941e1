// Stand-in for the patch library's com.tencent.tinker.loader.shareutil.SharePatchInfo (not served as
// a usable jar): only the members this project calls.
package com.tencent.tinker.loader.shareutil;

public class SharePatchInfo {
    public String oldVersion;
    public String newVersion;

    public SharePatchInfo(String oldVersion, String newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }
}
