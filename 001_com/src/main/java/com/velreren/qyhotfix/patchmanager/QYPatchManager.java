/*
 * Drives the hot-patch life cycle on top of Tinker: it installs Tinker once, asks the server for
 * patch info, picks the highest version, downloads and verifies it, and hands it to Tinker, then
 * reports results back. State is static: the QYHotfix config, the ApplicationLike, and the last
 * parsed patch. A multi-process SharedPreferences file "qyhotfix" records the last update
 * timestamp and the id and version of the last recorded patch. installTinker must run before
 * anything else, since most methods use applicationLike or qyHotfix without null checks. Network
 * work runs on new threads, and those threads write the static patch field.
 */
package com.velreren.qyhotfix.patchmanager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.velreren.qyhotfix.QYHotfix;
import com.velreren.qyhotfix.QYTinkerManager;
import com.velreren.qyhotfix.general.Patch;
import com.velreren.qyhotfix.reporter.QYPatchReporter;
import com.velreren.qyhotfix.reporter.QYPatchResultService;
import com.velreren.qyhotfix.utils.HttpDownload;
import com.velreren.qyhotfix.utils.QYTinkerLog;
import com.velreren.qyhotfix.utils.RSATools;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.listener.PatchListener;
import com.tencent.tinker.lib.patch.AbstractPatch;
import com.tencent.tinker.lib.patch.RepairPatch;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.reporter.PatchReporter;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QYPatchManager {
    private static final String TAG = "Tinker.QYPatchManager";
    /**
     * Attempt count handed to HttpDownload.downloadPatch for each patch download.
     */
    private static final int MAX_RETRY = 5;
    /**
     * Set only after TinkerInstaller.install returns, so a throwing install leaves it false and a
     * later call tries again.
     */
    private static boolean isInstalled = false;
    private static QYHotfix qyHotfix;
    /**
     * Most recent patch parsed from a server reply, or null when the reply had none; worker
     * threads write it, and markPatchSuccess and onPatchReport read it.
     */
    private static Patch patch;
    private static ApplicationLike applicationLike;
    private static final String SP_HOTFIX = "qyhotfix";
    private static final String SP_PATCH_VESION = "pchv";
    private static final String SP_PATCH_ID = "pchid";
    private static final String SP_LAST_UPDATE = "lastupdate";
    /**
     * Stays "" until updateLoadedPatchVersion copies the stored version into it.
     */
    private static String loadedPatchVersion = "";

    public static void installTinker(ApplicationLike applicationLike, QYHotfix qyHotfix) {
        // Replaced even on repeat calls, so a newer config drives URLs and reporting while Tinker
        // keeps its first setup.
        QYPatchManager.qyHotfix = qyHotfix;
        if (isInstalled) {
            TinkerLog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        QYPatchManager.applicationLike = applicationLike;
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(true);

        LoadReporter loadReporter = qyHotfix.getLoadReporter();

        // 补丁安装汇报
        PatchReporter patchReporter = new QYPatchReporter(applicationLike.getApplication());

        // 补丁变化回掉
        PatchListener patchListener = new DefaultPatchListener(applicationLike.getApplication());

        // 补丁合并服务
        AbstractPatch upgradePatchProcessor = new UpgradePatch();
        AbstractPatch repairPatchProcessor = new RepairPatch();

        // 补丁合成后的回调
        Class<? extends AbstractResultService> resultService = qyHotfix.getResultService();
        // A config without a result service falls back to QYPatchResultService.
        if (resultService == null) {
            resultService = QYPatchResultService.class;
        }

        // tinker的log
        QYTinkerLog logger = new QYTinkerLog();

        if (qyHotfix.isDebug()) {
            QYTinkerLog.setLevel(0);
        } else {
            QYTinkerLog.setLevel(4);
        }
        TinkerInstaller.setLogIml(logger);

        // Registers the reporters, listener, result service and both patch processors with Tinker
        // in one call.
        TinkerInstaller.install(applicationLike, loadReporter, patchReporter,
                patchListener, resultService, upgradePatchProcessor,
                repairPatchProcessor);

        isInstalled = true;
    }

    public static void updatePatch(boolean isConnected, final String timeStamp) {
        if (needUpdatePatch(isConnected, timeStamp)) {
            getPatchInfo(timeStamp);
        }
    }

    public static void installPatch(String timeStamp, String path) {
        try {
            // Does not check isInstalled; applicationLike must already be set, or this throws
            // before the timestamp is recorded.
            TinkerInstaller.onReceiveUpgradePatch(applicationLike.getApplication(), path);
            markPatchSuccess(timeStamp);
        } catch (Exception e) {
            TinkerLog.e(TAG, "unable to generate patch");
        }
    }


    public static String getLoadedPatchVersion() {
        return loadedPatchVersion;
    }

    public static void updatePatch(boolean isConnected, final String timeStamp, final QYTinkerManager.PatchCallback callback) {
        if (needUpdatePatch(isConnected, timeStamp)) {
            getPatchInfo(timeStamp, callback);
        }
    }

    public static String updateLoadedPatchVersion() {
        // Returns "" when no version has been recorded, and caches the value for
        // getLoadedPatchVersion.
        String version = applicationLike.getApplication().getSharedPreferences(SP_HOTFIX,
                Context.MODE_MULTI_PROCESS).getString(SP_PATCH_VESION, "");
        loadedPatchVersion = version;
        return loadedPatchVersion;
    }

    public static void deletePatch() {
        // Before install, Tinker is not touched and nothing is deleted; use the Application
        // overload for that case.
        if (isInstalled) {
            TinkerInstaller.cleanPatch(applicationLike.getApplication());
        }
    }

    public static void deletePatch(Application application) {
        if (application != null) {
            SharePatchFileUtil.deleteDir(SharePatchFileUtil.getPatchDirectory(application));
        }
    }

    // 补丁回传
    public static void onPatchReport(int result, long processTime, String errMsg) {
        TinkerLog.i(TAG, "qy patch report");
        // Sends a one-element JSON array with result, process time, the URL-encoded error message,
        // and the patch id and version.
        JSONObject object = new JSONObject();

        try {
            // The fallback inside getPatchInfo() means a patch object is always returned here,
            // using stored or default values when none is held in memory.
            Patch patch = getPatchInfo();
            object.put("processre", result);
            object.put("processtm", processTime);
            try {
                object.put("errmsg", URLEncoder.encode(errMsg, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                object.put("errmsg", "");
            }
            if (patch != null) {
                object.put("patchid", patch.getId());
                object.put("patchver", patch.getVersion());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray array = new JSONArray();
        array.put(object);
        Log.i(TAG, "msg:" + array.toString());
        // Posts to the report URL built from the current config together with its security info;
        // qyHotfix must be set.
        HttpDownload.reportPatchResult(qyHotfix.getPatchReportUrl(), array.toString(), qyHotfix.getSecurityInfo());
    }


    private static boolean needUpdatePatch(boolean isConnected, final String timeStamp) {

        TinkerLog.d(TAG, "updatePatch: " + timeStamp);

        // Returns true only when connected, installed, and timeStamp is null or differs from the
        // stored one. Example: with stored "100", timeStamp "100" gives false and "101" gives
        // true. Before any record the stored default is "0", so "0" gives false.
        if (!isConnected) {
            TinkerLog.i(TAG, "!on, do nothing");
            return false;
        }

        if (applicationLike == null) {
            TinkerLog.e(TAG, "context is null");
            return false;
        }

        SharedPreferences sharedPreferences = applicationLike.getApplication().getSharedPreferences(SP_HOTFIX, Context.MODE_MULTI_PROCESS);
        String lastUpdateTime = sharedPreferences.getString(SP_LAST_UPDATE, "0");
        if ((timeStamp == null || !lastUpdateTime.equals(timeStamp))) {
            return true;
        } else {
            TinkerLog.d(TAG, "no new patches");
            return false;
        }
    }

    private static Patch getPatchInfo() {

        // With no complete patch in memory, for example in a fresh process, a Patch is rebuilt
        // from stored id and version, defaulting to "unknown" and "-1", with empty signature and
        // URL.
        if (QYPatchManager.patch == null || TextUtils.isEmpty(QYPatchManager.patch.getId()) || TextUtils.isEmpty(QYPatchManager.patch.getVersion())) {
            SharedPreferences sharedPreferences = applicationLike.getApplication().getSharedPreferences(SP_HOTFIX, Context.MODE_MULTI_PROCESS);
            String oldPatchVersion = sharedPreferences.getString(SP_PATCH_VESION, "-1");
            String oldPatchId = sharedPreferences.getString(SP_PATCH_ID, "unknown");
            return new Patch(oldPatchId, oldPatchVersion, "", "");
        }

        return QYPatchManager.patch;
    }

    private static void getPatchInfo(final String timeStamp) {
        // The URL is built on the calling thread; only the request and processing run on the new
        // thread.
        final String url = qyHotfix.getPatchInfoUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = HttpDownload.getPatchInfo(url, qyHotfix);
                if (data != null) {
                    boolean success = dealWithPatch(data);
                    if (success) {
                        // The timestamp is recorded only on success, so after a failed download or
                        // bad JSON the same timestamp triggers another attempt.
                        markPatchSuccess(timeStamp);
                    }
                }
            }
        }).start();
    }

    private static void getPatchInfo(final String timeStamp, final QYTinkerManager.PatchCallback callback) {
        final String url = qyHotfix.getPatchInfoUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = HttpDownload.getPatchInfo(url, qyHotfix);
                if (data != null) {
                    // When a new patch goes to the callback, nothing is recorded here, so the same
                    // timestamp keeps fetching until installPatch records it.
                    dealWithPatch(timeStamp, data, callback);
                }
            }
        }).start();
    }

    private static void markPatchSuccess(String timeStamp) {
        SharedPreferences sharedPreferences = applicationLike.getApplication().getSharedPreferences(SP_HOTFIX, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor sp = sharedPreferences.edit();
        // String.valueOf stores a null timeStamp as the text "null"; needUpdatePatch still treats
        // a null argument as new.
        sp.putString(SP_LAST_UPDATE, String.valueOf(timeStamp));
        // Only a patch with both id and version is recorded; otherwise both are cleared to "", so
        // the next server patch always counts as new.
        if (patch != null && !TextUtils.isEmpty(patch.getVersion()) && !TextUtils.isEmpty(patch.getId())) {
            sp.putString(SP_PATCH_VESION, patch.getVersion());
            sp.putString(SP_PATCH_ID, patch.getId());
        } else {
            sp.putString(SP_PATCH_VESION, "");
            sp.putString(SP_PATCH_ID, "");
        }
        // commit() writes synchronously, so the values are on disk before the worker thread moves
        // on.
        sp.commit();
    }


    private static void dealWithPatch(String timeStamp, String data, QYTinkerManager.PatchCallback callback) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparsable data returns without recording the timestamp, so the next call fetches
            // again.
            return;
        }

        patch = parsePatch(json);
        // A reply with no usable patch removes the installed Tinker patch and records the
        // timestamp with empty id and version.
        if (patch == null) {
            TinkerLog.d(TAG, "no patch needed");
            TinkerApplicationHelper.cleanPatch(applicationLike);
            markPatchSuccess(timeStamp);
            return;
        }

        SharedPreferences sharedPreferences = applicationLike.getApplication().getSharedPreferences(SP_HOTFIX, Context.MODE_MULTI_PROCESS);
        String oldPatchVersion = sharedPreferences.getString(SP_PATCH_VESION, "");
        String oldPatchId = sharedPreferences.getString(SP_PATCH_ID, "");

        // A patch counts as applied only if both id and version match the record. Example:
        // recorded "a"/"3" and server "a"/"4" means the callback runs.
        if (patch != null && !(patch.getId().equals(oldPatchId) && patch.getVersion().equals(oldPatchVersion))) {
            callback.onPatch(patch);
        } else {
            TinkerLog.d(TAG, "no new patches");
            markPatchSuccess(timeStamp);
        }
    }


    /**
     * Returns false for unparsable JSON, a failed download or a failed signature check. It returns
     * true otherwise, including no patch, an already applied patch, or Tinker throwing on receipt.
     */
    private static boolean dealWithPatch(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        boolean success = true;
        patch = parsePatch(json);

        if (patch == null) {
            TinkerLog.d(TAG, "no patch needed");
            TinkerApplicationHelper.cleanPatch(applicationLike);
            return true;
        }

        SharedPreferences sharedPreferences = applicationLike.getApplication().getSharedPreferences(SP_HOTFIX, Context.MODE_MULTI_PROCESS);
        String oldPatchVersion = sharedPreferences.getString(SP_PATCH_VESION, "");
        String oldPatchId = sharedPreferences.getString(SP_PATCH_ID, "");

        if (patch != null && !(patch.getId().equals(oldPatchId) && patch.getVersion().equals(oldPatchVersion))) {
            final String downloadUrl = patch.getUrl();
            String patchMd5 = patch.getSignature();
            // Every download goes to the same files/patch.zip path, replacing any earlier file.
            String filename = "patch.zip";
            String dir = applicationLike.getApplication().getFilesDir().getAbsolutePath();
            // Stays -1 when the URL or signature is empty, so a patch missing either is treated as
            // a failed download.
            int result = -1;

            if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(patchMd5)) {
                result = HttpDownload.downloadPatch(downloadUrl, dir, filename, MAX_RETRY);
            }

            if (result < 0) {
                TinkerLog.e(TAG, "download failed");
                success = false;
            } else {
                final String patchPath = dir + File.separator + filename;
                File patchFile = new File(patchPath);
                // verify its signature
                boolean isPatchUnModified = RSATools.isPatchUnmodified(patchPath, patchMd5);

                if (!isPatchUnModified) {
                    TinkerLog.e(TAG, "patch not complete");
                    if (patchFile.exists()) {
                        patchFile.delete();
                    }
                    success = false;
                } else {
                    if (patch.getId() != null) {
                        Log.i(TAG, "upgrade patch: " + patch.getId());
                    }
                    try {
                        // Tinker merges the patch in its own flow; an exception here is only
                        // logged and leaves success true.
                        TinkerInstaller.onReceiveUpgradePatch(applicationLike.getApplication(), patchPath);
                    } catch (Exception e) {
                        TinkerLog.e(TAG, "unable to generate patch");
                    }
                }
            }
        } else {
            TinkerLog.d(TAG, "no new patches");
        }
        return success;
    }

    /**
     * Picks the entry with the highest integer version, so versions "2", "5", "x", "3" yield "5".
     * Non-integer versions are skipped. A missing "patches" array, a non-object entry or a missing
     * "version" throws JSONException and makes the result null, and an empty array also gives
     * null.
     */
    private static Patch parsePatch(JSONObject object) {
        Patch patch = null;
        if (object != null) {
            try {
                JSONArray array = object.getJSONArray("patches");
                if (array != null) {
                    TinkerLog.d(TAG, "patches:" + array.toString());
                    int version = -1;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object1 = array.getJSONObject(i);
                        String patchVersion = object1.getString("version");
                        try {
                            int curVersion = Integer.parseInt(patchVersion);
                            if (curVersion > version) {
                                // The version is raised before sig, download and id are read, so
                                // an entry missing one of them still blocks every lower version
                                // that follows.
                                version = curVersion;
                                String sig = object1.getString("sig");
                                String download = object1.getString("download");
                                String id = object1.getString("id");
                                patch = new Patch(id, patchVersion, sig, download);
                            }
                        } catch (Exception e) {
                            TinkerLog.e(TAG, "patch version invalid");
                        }
                    }
                    TinkerLog.d(TAG, "Valid patch version: " + version);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                patch = null;
            }
        }
        return patch;
    }
}
