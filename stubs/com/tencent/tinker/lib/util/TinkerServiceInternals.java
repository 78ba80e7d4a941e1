// Stand-in for the patch library's com.tencent.tinker.lib.util.TinkerServiceInternals (not served as
// a usable jar): only the members this project calls.
package com.tencent.tinker.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class TinkerServiceInternals {
    /** Name suffix of the process that patches run in. */
    public static final String PATCH_PROCESS_SUFFIX = ":patch";

    /** Kills this app's patch process, if one runs. */
    public static void killTinkerPatchServiceProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        String patchProcess = context.getPackageName() + PATCH_PROCESS_SUFFIX;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == Process.myUid() && info.pid != Process.myPid()
                    && patchProcess.equals(info.processName)) {
                Process.killProcess(info.pid);
            }
        }
    }
}
