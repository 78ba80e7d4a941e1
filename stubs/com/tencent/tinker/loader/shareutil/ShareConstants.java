// Stand-in for the patch library's com.tencent.tinker.loader.shareutil.ShareConstants (not served as
// a usable jar): only the members this project calls.
package com.tencent.tinker.loader.shareutil;

public class ShareConstants {
    /** Dex, native library and resource patching all enabled (MCApplication passes the same 7). */
    public static final int TINKER_ENABLE_ALL = 7;
}
