// Stand-in for the patch library's com.tencent.tinker.loader.shareutil.ShareTinkerInternals (not
// served as a usable jar): only the members this project calls, plus the read side of the
// disable flag that the stand-in Tinker honours.
package com.tencent.tinker.loader.shareutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ShareTinkerInternals {
    private static final String SHARE_CONFIG = "tinker_share_config";
    private static final String KEY_ENABLE = "tinker_enable";
    private static final String MANIFEST_TINKER_ID = "TINKER_ID";

    public static boolean isNullOrNil(String value) {
        return value == null || value.length() == 0;
    }

    /** The TINKER_ID meta-data of the application, or null. */
    public static String getManifestTinkerID(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(MANIFEST_TINKER_ID);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setTinkerDisableWithSharedPreferences(Context context) {
        context.getSharedPreferences(SHARE_CONFIG, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean(KEY_ENABLE, false).commit();
    }

    public static boolean isTinkerEnableWithSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARE_CONFIG, Context.MODE_MULTI_PROCESS)
                .getBoolean(KEY_ENABLE, true);
    }
}
