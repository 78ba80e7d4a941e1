// Stand-in for the patch library's com.tencent.tinker.lib.tinker.TinkerInstaller (not served as a
// usable jar): only the members this project calls.
package com.tencent.tinker.lib.tinker;

import android.content.Context;

import com.tencent.tinker.lib.listener.PatchListener;
import com.tencent.tinker.lib.patch.AbstractPatch;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.reporter.PatchReporter;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.app.ApplicationLike;

public class TinkerInstaller {

    public static Tinker install(ApplicationLike applicationLike, LoadReporter loadReporter,
                                 PatchReporter patchReporter, PatchListener listener,
                                 Class<? extends AbstractResultService> resultServiceClass,
                                 AbstractPatch upgradePatchProcessor, AbstractPatch repairPatchProcessor) {
        Tinker tinker = new Tinker(applicationLike.getApplication(), applicationLike.getTinkerFlags(),
                loadReporter, patchReporter, listener, resultServiceClass, upgradePatchProcessor,
                repairPatchProcessor);
        Tinker.create(tinker);
        tinker.install(applicationLike.getTinkerResultIntent());
        return tinker;
    }

    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        Tinker.with(context).getPatchListener().onPatchReceived(patchLocation, true);
    }

    public static void onReceiveRepairPatch(Context context, String patchLocation) {
        Tinker.with(context).getPatchListener().onPatchReceived(patchLocation, false);
    }

    public static void cleanPatch(Context context) {
        Tinker.with(context).cleanPatch();
    }

    public static void setLogIml(TinkerLog.TinkerLogImp imp) {
        TinkerLog.setTinkerLogImp(imp);
    }
}
