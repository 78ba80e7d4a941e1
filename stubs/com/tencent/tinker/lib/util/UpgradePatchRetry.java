// Stand-in for the patch library's com.tencent.tinker.lib.util.UpgradePatchRetry (not served as a
// usable jar): only the members this project calls. It remembers the patch a patch attempt started
// with until its result comes, sends such an unfinished patch again at the next start, and counts
// the attempts made for one patch (by MD5) so that a patch that keeps failing is given up.
package com.tencent.tinker.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;

public class UpgradePatchRetry {
    private static final String TAG = "Tinker.UpgradePatchRetry";
    private static final String SP_RETRY = "tinker_retry";
    private static final String KEY_PENDING_PATH = "pending_path";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_TIMES = "times";
    private static final int MAX_TIMES = 4;

    private static UpgradePatchRetry sInstance;

    private final Context context;
    private boolean retryEnable;

    private UpgradePatchRetry(Context context) {
        this.context = context;
    }

    public static synchronized UpgradePatchRetry getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sInstance = new UpgradePatchRetry(app);
        }
        return sInstance;
    }

    private SharedPreferences sp() {
        return context.getSharedPreferences(SP_RETRY, Context.MODE_MULTI_PROCESS);
    }

    public void setRetryEnable(boolean enable) {
        retryEnable = enable;
    }

    /** An upgrade patch attempt starts: remember its file until onPatchServiceResult. */
    public void onPatchServiceStart(Intent intent) {
        if (!retryEnable || intent == null || !intent.getBooleanExtra(Tinker.PATCH_UPGRADE_EXTRA, false)) {
            return;
        }
        sp().edit().putString(KEY_PENDING_PATH, intent.getStringExtra(Tinker.PATCH_PATH_EXTRA)).commit();
    }

    public void onPatchServiceResult() {
        if (!retryEnable) {
            return;
        }
        sp().edit().remove(KEY_PENDING_PATH).commit();
    }

    /** At start in the main process: sends a patch whose attempt never finished once more. */
    public void onPatchRetryLoad() {
        if (!retryEnable || !Tinker.with(context).isMainProcess()) {
            return;
        }
        String path = sp().getString(KEY_PENDING_PATH, null);
        if (path == null) {
            return;
        }
        File patchFile = new File(path);
        if (!patchFile.isFile() || !onPatchListenerCheck(SharePatchFileUtil.getMD5(patchFile))) {
            TinkerLog.w(TAG, "retry patch dropped: %s", path);
            sp().edit().remove(KEY_PENDING_PATH).commit();
            return;
        }
        TinkerLog.i(TAG, "retry unfinished patch: %s", path);
        TinkerInstaller.onReceiveUpgradePatch(context, path);
    }

    /** Counts one more attempt for the patch with this MD5; false once it had its MAX_TIMES. */
    public boolean onPatchListenerCheck(String md5) {
        if (!retryEnable || md5 == null) {
            return true;
        }
        SharedPreferences sp = sp();
        int times = md5.equals(sp.getString(KEY_MD5, null)) ? sp.getInt(KEY_TIMES, 0) + 1 : 1;
        sp.edit().putString(KEY_MD5, md5).putInt(KEY_TIMES, times).commit();
        return times <= MAX_TIMES;
    }

    public void onPatchResetMaxCheck(String md5) {
        SharedPreferences sp = sp();
        if (md5 != null && md5.equals(sp.getString(KEY_MD5, null))) {
            sp.edit().putInt(KEY_TIMES, 0).commit();
        }
    }
}
