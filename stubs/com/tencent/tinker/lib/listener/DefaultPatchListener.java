// Stand-in for the patch library's com.tencent.tinker.lib.listener.DefaultPatchListener (not served as
// a usable jar). A refused patch is told to the load reporter (onLoadPatchListenerReceiveFail).
package com.tencent.tinker.lib.listener;

import android.content.Context;

import com.tencent.tinker.lib.tinker.Tinker;

import java.io.File;

public class DefaultPatchListener implements PatchListener {
    /** Patching is disabled. */
    public static final int ERROR_PATCH_DISABLE = -1;
    /** The patch file does not exist. */
    public static final int ERROR_PATCH_NOTEXIST = -2;
    /** Another patch is being applied; the caller may try again later. */
    public static final int ERROR_PATCH_RUNNING = -3;

    protected final Context context;

    public DefaultPatchListener(Context context) {
        this.context = context;
    }

    @Override
    public int onPatchReceived(String path, boolean isUpgrade) {
        Tinker tinker = Tinker.with(context);
        File patchFile = new File(path);
        int code;
        if (!tinker.isTinkerEnabled()) {
            code = ERROR_PATCH_DISABLE;
        } else if (!patchFile.isFile()) {
            code = ERROR_PATCH_NOTEXIST;
        } else if (!tinker.runPatchService(path, isUpgrade)) {
            code = ERROR_PATCH_RUNNING;
        } else {
            code = 0;
        }
        if (code != 0) {
            tinker.getLoadReporter().onLoadPatchListenerReceiveFail(patchFile, code, isUpgrade);
        }
        return code;
    }
}
