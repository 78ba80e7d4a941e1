// Stand-in for the patch library's com.tencent.tinker.lib.tinker.Tinker (not served as a usable
// jar): only the members this project calls. Holds what TinkerInstaller.install was given, reports
// the loader's result to the load reporter, and runs patch attempts: the patch processor, the patch
// reporter and then the result service each hear of it.
package com.tencent.tinker.lib.tinker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.listener.PatchListener;
import com.tencent.tinker.lib.patch.AbstractPatch;
import com.tencent.tinker.lib.patch.RepairPatch;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.reporter.PatchReporter;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class Tinker {
    private static final String TAG = "Tinker.Tinker";
    /** Extras of the intent handed to PatchReporter.onPatchServiceStart. */
    public static final String PATCH_PATH_EXTRA = "patch_path_extra";
    public static final String PATCH_UPGRADE_EXTRA = "patch_upgrade_extra";

    private static Tinker sInstance;

    private final Context context;
    private final LoadReporter loadReporter;
    private final PatchReporter patchReporter;
    private final PatchListener listener;
    private final Class<? extends AbstractResultService> resultServiceClass;
    private final AbstractPatch upgradePatch;
    private final AbstractPatch repairPatch;
    private final File patchDirectory;
    private final AtomicBoolean patchRunning = new AtomicBoolean();
    private boolean tinkerEnabled;
    private TinkerLoadResult loadResult = new TinkerLoadResult();

    Tinker(Context context, int tinkerFlags, LoadReporter loadReporter, PatchReporter patchReporter,
           PatchListener listener, Class<? extends AbstractResultService> resultServiceClass,
           AbstractPatch upgradePatch, AbstractPatch repairPatch) {
        this.context = context;
        this.loadReporter = loadReporter;
        this.patchReporter = patchReporter;
        this.listener = listener;
        this.resultServiceClass = resultServiceClass;
        this.upgradePatch = upgradePatch;
        this.repairPatch = repairPatch;
        this.patchDirectory = SharePatchFileUtil.getPatchDirectory(context);
        this.tinkerEnabled = tinkerFlags != 0 && ShareTinkerInternals.isTinkerEnableWithSharedPreferences(context);
    }

    /** The installed instance; before install, one with the default reporters and no result service. */
    public static synchronized Tinker with(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sInstance = new Tinker(app, 0, new DefaultLoadReporter(app), new DefaultPatchReporter(app),
                    new DefaultPatchListener(app), null, new UpgradePatch(), new RepairPatch());
        }
        return sInstance;
    }

    static synchronized void create(Tinker tinker) {
        sInstance = tinker;
    }

    /** Takes the loader's result from the intent TinkerApplication handed on and reports it. */
    void install(Intent tinkerResultIntent) {
        long begin = SystemClock.elapsedRealtime();
        loadResult = new TinkerLoadResult();
        loadResult.loadCode = tinkerResultIntent == null ? TinkerApplication.LOAD_NO_PATCH
                : tinkerResultIntent.getIntExtra(TinkerApplication.INTENT_RETURN_CODE, TinkerApplication.LOAD_NO_PATCH);
        TinkerLog.i(TAG, "tinker installed, enabled: %b, load code: %d", tinkerEnabled, loadResult.loadCode);
        loadReporter.onLoadResult(patchDirectory, loadResult.loadCode, SystemClock.elapsedRealtime() - begin);
    }

    /**
     * Runs one patch attempt on the calling thread, as the patch service would: false when another
     * attempt is still running.
     */
    public boolean runPatchService(String path, boolean isUpgrade) {
        if (!patchRunning.compareAndSet(false, true)) {
            return false;
        }
        try {
            File patchFile = new File(path);
            Intent intent = new Intent();
            intent.putExtra(PATCH_PATH_EXTRA, path);
            intent.putExtra(PATCH_UPGRADE_EXTRA, isUpgrade);
            patchReporter.onPatchServiceStart(intent);
            long begin = SystemClock.elapsedRealtime();
            PatchResult result = new PatchResult();
            result.isUpgradePatch = isUpgrade;
            result.rawPatchFilePath = path;
            boolean success;
            try {
                success = (isUpgrade ? upgradePatch : repairPatch).tryPatch(context, path, result);
            } catch (Throwable e) {
                success = false;
                patchReporter.onPatchException(patchFile, e, isUpgrade);
            }
            result.isSuccess = success;
            result.costTime = SystemClock.elapsedRealtime() - begin;
            patchReporter.onPatchResult(patchFile, success, result.costTime, isUpgrade);
            if (resultServiceClass != null) {
                AbstractResultService.runResultService(context, result, resultServiceClass);
            }
            return true;
        } finally {
            patchRunning.set(false);
        }
    }

    public boolean isMainProcess() {
        return context.getPackageName().equals(processName());
    }

    public boolean isPatchProcess() {
        return (context.getPackageName() + TinkerServiceInternals.PATCH_PROCESS_SUFFIX).equals(processName());
    }

    private static String processName() {
        return Application.getProcessName();
    }

    public boolean isTinkerEnabled() {
        return tinkerEnabled;
    }

    public void setTinkerDisable() {
        tinkerEnabled = false;
    }

    public TinkerLoadResult getTinkerLoadResultIfPresent() {
        return loadResult;
    }

    public LoadReporter getLoadReporter() {
        return loadReporter;
    }

    PatchListener getPatchListener() {
        return listener;
    }

    /** Deletes the patch directory. */
    public void cleanPatch() {
        SharePatchFileUtil.deleteDir(patchDirectory);
    }
}
