// Stand-in for the patch library's com.tencent.tinker.loader.sdkloader.SdkLoadResult (not served as a
// usable jar): only the members this project calls. The stand-in loader loads no downloaded SDK, so
// both flags stay false.
package com.tencent.tinker.loader.sdkloader;

public class SdkLoadResult {
    public static boolean isSuccess = false;
    public static boolean isLibSuccess = false;
}
