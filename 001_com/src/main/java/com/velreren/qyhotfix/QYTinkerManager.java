/*
 * Static entry point that forwards patch work to QYPatchManager and dynamic SDK work to
 * QYSdkManager. install must run first: it records the ApplicationLike, installs Tinker with the
 * given QYHotfix, then installs the SDK manager. The other methods delegate without checks of
 * their own. updateSdk runs the SDK download on a new thread, so its callback runs off the
 * caller's thread.
 */
package com.velreren.qyhotfix;

import android.app.Application;

import com.velreren.qyhotfix.general.Patch;
import com.velreren.qyhotfix.patchmanager.QYPatchManager;
import com.velreren.qyhotfix.sdkmanager.QYSdkManager;
import com.tencent.tinker.loader.app.ApplicationLike;

import java.io.File;

public class QYTinkerManager {

    private static final String TAG = "Tinker.QYTinkerManager";
    private static ApplicationLike applicationLike;


    public static void install(ApplicationLike applicationLike, QYHotfix qyHotfix) {
        QYTinkerManager.applicationLike = applicationLike;
        QYPatchManager.installTinker(applicationLike, qyHotfix);
        QYSdkManager.install(applicationLike);
    }

    /**
     * 获取补丁
     */
    public static void updatePatch(boolean isConnected, String timeStamp) {
        // Does nothing when isConnected is false or timeStamp equals the last recorded one;
        // otherwise the fetch, download and install run on a background thread.
        QYPatchManager.updatePatch(isConnected, timeStamp);
    }

    public static void updatePatch(boolean isConnected, String timeStamp, PatchCallback callback) {
        // Same check, but a new patch is handed to the callback on the worker thread instead of
        // being downloaded.
        QYPatchManager.updatePatch(isConnected, timeStamp, callback);
    }

    public static void installPatch(String timeStamp, String path) {
        // Hands a patch file already on disk to Tinker and then records timeStamp with the
        // currently held patch id and version.
        QYPatchManager.installPatch(timeStamp, path);
    }


    public static String getLoadedPatchVersion() {
        return QYPatchManager.getLoadedPatchVersion();
    }

    /**
     * 删除补丁
     */
    public static void deletePatch() {
        QYPatchManager.deletePatch();
    }

    public static void deletePatch(Application application) {
        // Deletes the patch directory straight from the file system, so it works even before
        // install has run.
        QYPatchManager.deletePatch(application);
    }
	
	public static void updateSdk(final String url, final String md5, final int retryTime, final UpdateCallback callback) {
        // Each call starts its own thread; two concurrent calls are not serialized here.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        QYSdkManager.updateSdk(url, md5, retryTime, callback);
                    }
                }
        ).start();
    }

    public static void deleteDynamicSdk() {
        QYSdkManager.deleteDynamicSdk();
    }

    public static void deleteDynamicSdk(Application application) {
        QYSdkManager.deleteDynamicSdk(application);
    }

    public static boolean isSdkLoaded() {
        return QYSdkManager.isSdkLoaded();
    }


    public static void setLoadSdk(String className, String apiName) {
        QYSdkManager.setLoadSdk(className, apiName);
    }

    public static void setLoadSdk() {
        // Empty class and API names are passed as they are, leaving any default handling to
        // QYSdkManager.
        QYSdkManager.setLoadSdk("", "");
    }

    public static void disableLoadSdk() {
        QYSdkManager.disableLoadSdk();
    }

    /**
     * 安装下载的sdk到classloader
     */
    public static boolean installSdk(File dex) {
        return QYSdkManager.installSdk(dex);
    }

    /**
     * 下载并安装sdk
     */
    public interface UpdateCallback {
        void onSucess();

        void onFail();
    }


    /**
     * 补丁下载回调
     */
    public interface PatchCallback {
        /**
         * Invoked from a QYPatchManager worker thread, only for a patch whose id or version
         * differs from the recorded one.
         */
        void onPatch(Patch patch);
    }
}
