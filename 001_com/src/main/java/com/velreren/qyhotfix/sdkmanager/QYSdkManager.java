/*
 * Downloads an SDK zip into the app's files directory and checks it with RSATools against the
 * given key. It then extracts its .dex and .so entries into the Tinker SDK directory under a file
 * lock and pre-optimises each dex. The result goes back through the callback. Other methods set or
 * clear the enable flag in the SDK info file, delete the SDK directory, and read the load result.
 * install must run first, because most methods read the shared static applicationLike.
 */
package com.velreren.qyhotfix.sdkmanager;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.velreren.qyhotfix.QYTinkerManager;
import com.velreren.qyhotfix.utils.HttpDownload;
import com.velreren.qyhotfix.utils.RSATools;
import com.velreren.qyhotfix.utils.Utility;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.tencent.tinker.loader.sdkloader.SdkLoadResult;
import com.tencent.tinker.loader.shareutil.ShareFileLockHelper;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.tencent.tinker.loader.shareutil.ShareSdkInfo;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class QYSdkManager {

    private final static String TAG = "Tinker.QYSdkManager";
    private final static String SDK_PUSH = "push.zip";

    /**
     * Shared by every method here except deleteDynamicSdk(Application) and isSdkLoaded.
     * installSdk, setLoadSdk and disableLoadSdk dereference it without a null check.
     */
    private static ApplicationLike applicationLike;

    public static void install(ApplicationLike application){
        applicationLike = application;
    }


    /**
     * Every path ends in exactly one callback: onSucess only when installSdk returns true,
     * otherwise onFail.
     */
    public static void updateSdk(String ulr,String key,int method,QYTinkerManager.UpdateCallback callback){
        if(applicationLike==null){
            TinkerLog.e(TAG,"application is null");
            callback.onFail();
            return;
        }
        Application app = applicationLike.getApplication();
        String dir = app.getFilesDir().getAbsolutePath();
        File sdk = new File(dir,SDK_PUSH);
        // Stays -1 when ulr or key is empty, so missing input takes the same failure path as a
        // failed download.
        int result= -1;
        if(!TextUtils.isEmpty(ulr)&&!TextUtils.isEmpty(key)) {
            result = HttpDownload.downloadPatch(ulr, dir, SDK_PUSH, method);
        }
        if(result<0){
            TinkerLog.e(TAG, "download failed");
            callback.onFail();
            return;
        }
        // Checks the signature before anything is extracted. On failure the downloaded zip is
        // deleted, so a rejected file is not left in the files directory.
        boolean success = RSATools.isPatchUnmodified(sdk.getAbsolutePath(),key);
        if(!success){
            TinkerLog.e(TAG, "sdk not complete");
            if (sdk.exists()) {
                SharePatchFileUtil.safeDeleteFile(sdk);
            }
            callback.onFail();
            return;
        }
        if(sdk.exists()){
            boolean install = installSdk(sdk);
            if(install){
                callback.onSucess();
            }else{
                TinkerLog.e(TAG,"install sdk fail");
                callback.onFail();
            }
            // The downloaded zip is removed after the install attempt, whether it succeeded or
            // failed.
            SharePatchFileUtil.safeDeleteFile(sdk);
        }else{
            TinkerLog.e(TAG, "sdk not exists");
            callback.onFail();
        }

    }

    /**
     * Returns true unless any Throwable is thrown while locking, extracting or optimising. It uses
     * the same lock-file path as setLoadSdk and disableLoadSdk.
     */
    public static boolean installSdk(File zipFile) {

        ShareFileLockHelper fileLock = null;
        ZipFile oldZipFile = null;
        File lockFile = SharePatchFileUtil.getPatchInfoLockFile(SharePatchFileUtil.getSdkDirectory(applicationLike.getApplication()).getAbsolutePath());
        File parent = lockFile.getParentFile();
        // The lock file lives inside the SDK directory, which may not exist yet on first install.
        if (!parent.exists()) {
            parent.mkdirs();
        }
        boolean result = true;
        try {
            fileLock = ShareFileLockHelper.getFileLock(lockFile);
            File dexFolder = new File(SharePatchFileUtil.getSdkDirectory(applicationLike.getApplication()),"dex");
            File libFolder = new File(SharePatchFileUtil.getSdkDirectory(applicationLike.getApplication()),"lib");
            // Clears the previous dex and lib folders first, so files from an older SDK that the
            // new zip lacks do not survive.
            SharePatchFileUtil.deleteDir(dexFolder);
            SharePatchFileUtil.deleteDir(libFolder);
            oldZipFile = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = oldZipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();
                // Entries are sorted by suffix only. Any entry ending in neither .dex nor .so is
                // skipped.
                if (entryName.endsWith(".dex")) {
                    Utility.unzipAndWriteOneFile(oldZipFile, zipEntry, dexFolder.getAbsolutePath());
                } else if (entryName.endsWith(".so")) {
                    Utility.unzipAndWriteOneFile(oldZipFile, zipEntry, libFolder.getAbsolutePath());
                }
            }

            // listFiles returns null when the folder is absent. In that case no dex optimisation
            // runs and the result stays true.
            File[] files = dexFolder.listFiles();
            if (files != null) {
                for (File dexFile : files) {
                    File outPutFolder = SharePatchFileUtil.getSdkDexoptPath(applicationLike.getApplication());
                    if (!outPutFolder.exists()) {
                        outPutFolder.mkdirs();
                    }
                    String optimizedPath = SharePatchFileUtil.optimizedPathFor(dexFile, outPutFolder);
                    TinkerLog.i(TAG, "dex opt:" + optimizedPath);
                    // Loading the dex with an explicit output path makes the runtime write the
                    // optimised file there now. It is not kept for class loading by this method.
                    DexFile.loadDex(dexFile.getAbsolutePath(),optimizedPath,0);
                }
            }
        } catch (Throwable e) {
            result = false;
           e.printStackTrace();
        } finally {
            if (fileLock != null) {
                try {
                    fileLock.close();
                } catch (IOException e) {
                    Log.i(TAG, "releaseInfoLock error", e);
                }
            }
            if (oldZipFile != null) {
                try {
                    oldZipFile.close();
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }

    /**
     * 删除动态库
     */
    public static void deleteDynamicSdk(){
        if(applicationLike!=null){
            File file = SharePatchFileUtil.getSdkDirectory(applicationLike.getApplication());
            SharePatchFileUtil.deleteDir(file);
        }
    }

    /**
     * Lets callers remove the SDK directory before or without install, by passing the Application
     * directly.
     */
    public static void deleteDynamicSdk(Application application){
        if(application!=null){
            File file = SharePatchFileUtil.getSdkDirectory(application);
            SharePatchFileUtil.deleteDir(file);
        }
    }

    /**
     * sdk是否加载
     */
    public static boolean isSdkLoaded(){
        // True only when both the dex and the native-library parts of the SDK load succeeded.
        return SdkLoadResult.isSuccess&&SdkLoadResult.isLibSuccess;
    }

    /**
     * Rewrites the info file with the given key and uuid and enable set to true. oldVersion holds
     * the SDK directory path.
     */
    public static void setLoadSdk(String key,String uuid){
        File sdkFile = SharePatchFileUtil.getSdkDirectory(applicationLike.getApplication());
        String oldVersion = sdkFile.getAbsolutePath();
        File oldInfo = SharePatchFileUtil.getSdkInfoFile(oldVersion);
        File lock = SharePatchFileUtil.getPatchInfoLockFile(oldVersion);
        ShareSdkInfo newInfo = new ShareSdkInfo(key,uuid,true);
        ShareSdkInfo.rewriteSdkInfoFileWithLock(oldInfo, newInfo,lock);
    }


    public static void disableLoadSdk(){

        File sdkFile = SharePatchFileUtil.getSdkDirectory(applicationLike.getApplication());
        String oldVersion = sdkFile.getAbsolutePath();
        File lock = SharePatchFileUtil.getPatchInfoLockFile(oldVersion);
        File oldInfo = SharePatchFileUtil.getSdkInfoFile(oldVersion);

        // If the info file reads back, key and uuid are kept and only enable is cleared. If it
        // returns null, the info file is deleted outright.
        ShareSdkInfo oldInfos = ShareSdkInfo.readAndCheckPropertyWithLock(oldInfo, lock);
        if (oldInfos != null) {
            oldInfos.enable = false;
            ShareSdkInfo.rewriteSdkInfoFileWithLock(oldInfo,oldInfos,lock);
        } else {
            SharePatchFileUtil.safeDeleteFile(oldInfo);
        }
    }
}
