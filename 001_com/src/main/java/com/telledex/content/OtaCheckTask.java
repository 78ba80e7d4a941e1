/*
 * Drives an over-the-air app update from download to install. execute starts a download through
 * OTADownloadHelper, whose listener callbacks are posted back to the Handler created on execute's
 * thread. Once the file is ready, upgrade installs it silently when running as a system app, hands
 * it to an assistant app by broadcast when one is present, or else shows an update dialog. Video
 * playback, buffer level, network and foreground changes pause, resume, defer or retrigger these
 * steps. An install attempted while the main activity is in front is deferred through OTAUtils'
 * wait flag and retried in onBackground.
 */
package com.telledex.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telledex.content.ota.OTADownloadHelper;
import com.telledex.content.ota.OTAUtils;
import com.telledex.ota.OTAUpdateDetail;
import com.telledex.superplayer.video.OTABufferLevelMonitor;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;

import java.io.File;
import java.lang.reflect.Method;

public class OtaCheckTask extends UpdateTask implements OTABufferLevelMonitor.BufferLevelCallback,
        OTADownloadHelper.OTADownloadListener {

    private static final String TAG = "OtaCheckTask";
    /**
     * no newer version
     */
    public static final int NO_NEW_VERSION = 1;
    /**
     * discovery newer version
     */
    public static final int DISCOVERY_NEW_VERSION = 2;
    /**
     * newer version is downloading
     */
    public static final int NEW_VERSION_DOWNLOADING = 3;
    /**
     * newer version downloaded
     */
    public static final int NEW_VERSION_DOWNLOADED = 4;

    public static final int SHOW_TYPE_NONE = 0;

    public static final int SHOW_TYPE_AUTO = 1;

    public static final int SHOW_TYPE_USER = 2;

    public static final String ACTION_UPDATE_PROGRESS = "com.landerel.app.ACTION_UPDATE_PROGRESS";

    public static final String ACTION_UPDATE_MESSAGE = "com.landerel.app.ACTION_UPDATE_MESSAGE";

    private OTADownloadHelper mOTADownloadHelper;

    /**
     * Created in execute on the calling thread's Looper, so execute must run on a thread that has
     * one.
     */
    private Handler mHandler = null;

    /**
     * Set when the update needs the dialog path; onVideoEnd and onForground show the dialog only
     * while it is true.
     */
    private boolean mNeedUpdate = false;

    private boolean mVideoPlaying = false;

    /**
     * Activity launched for update dialogs; while null, every dialog request is silently dropped.
     */
    private Class<?> mDialogClass = null;

    /**
     * Reset to zero on each execute and counts delayed download restarts.
     */
    private int retryCount = 0;

    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_REPLACE_EXISTING = 2;

    public OtaCheckTask(Context context) {
        super(context);
        // Registers for buffer callbacks so downloading pauses while playback buffering is low.
        OTABufferLevelMonitor.getInstance(mContext).registBufferLevelCB(this);
        mOTADownloadHelper = new OTADownloadHelper(mContext, this);
    }

    @Override
    public void execute() {
        mHandler = new Handler(Looper.myLooper());
        retryCount = 0;
        if (!NetProfile.isAvaliable()) {
            // The failure code is remembered so onNetworkAvailable can rerun execute later.
            mResult = RESULT_FAILED_NETWORK_DISABLE;
        } else {
            mOTADownloadHelper.startDownload();
        }
    }

    @Override
    public void onDownloadSuccess(final int downloadedReason) {
        Log.d(TAG, "onDownloadSuccess " + downloadedReason);
        // Posted so the install path runs on the Handler's thread rather than the download
        // callback's thread.
        mHandler.post(new Runnable() {
            public void run() {
                upgrade(downloadedReason);
            }
        });
    }

    @Override
    public void onUpdateProgress(final int progress) {
        Log.d(TAG, "onUpdateProgress " + progress);
        mHandler.post(new Runnable() {
            public void run() {
                updateProgress(progress);
            }
        });
    }

    @Override
    public void onDownloadFail(int errorCode) {
        Log.d(TAG, "onDownloadFail " + errorCode);
        // Only error code 2 is retried, every 5 seconds, up to five times: retryCount goes 0 to 5,
        // so the sixth such failure stops the download. Any other code stops it at once.
        if (retryCount < 5 && errorCode == 2) {
            if (!NetProfile.isAvaliable()) {
                mResult = RESULT_FAILED_NETWORK_DISABLE;
            } else {
                retryCount++;
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mOTADownloadHelper.startDownload();
                    }

                }, 5000);
            }
        } else {
            Log.d(TAG, "errorCode: " + errorCode + " download retry 5 times, don't retry again");
            mOTADownloadHelper.stopDownload();
        }
    }

    @Override
    public void onUpdateOTAMessage(String ota_message) {
        Log.d(TAG, "onUpdateOTAMessage " + ota_message);
        // Not posted to the Handler; the local broadcast goes out on the callback's own thread.
        updateMessgae(ota_message);
    }

    @Override
    public synchronized void onVideoStart() {
        super.onVideoStart();
        Log.d(TAG, "onVideoStart");
        mVideoPlaying = true;
        // Drops any pending dialog post so no dialog appears during playback.
        mHandler.removeCallbacks(mShowOtaUpdateDialogRunnable);
        mOTADownloadHelper.pauseDownload();
    }

    @Override
    public synchronized void onVideoEnd() {
        super.onVideoEnd();
        Log.d(TAG, "onVideoEnd");
        mVideoPlaying = false;
        // An unfinished download resumes. Otherwise a fully downloaded update that needs the
        // dialog path is shown 3 seconds after playback ends.
        if (mOTADownloadHelper.hasDownloadTask()) {
            mOTADownloadHelper.resumeDownload();
        } else if (mOTADownloadHelper.getOTAUpdateInfo() != null
                && getOtaDownloadProgress() >= 100
                && !CommonUtil.isSystemApp()
                && !CommonUtil.hasAssistantApplication(mContext)
                && mNeedUpdate) {
            mHandler.postDelayed(mShowOtaUpdateDialogRunnable, 3000);
        }
    }

    @Override
    public synchronized void onNetworkAvailable() {
        super.onNetworkAvailable();
        // Only a run that failed for lack of network is restarted; execute then makes a new
        // Handler on this callback's thread.
        if (mResult == RESULT_FAILED_NETWORK_DISABLE) {
            mResult = RESULT_SUCCESS;
            execute();
        }
    }

    @Override
    public synchronized void onBackground() {
        super.onBackground();
        Log.d(TAG, "onBackground");
        // Picks up an install that was deferred because the main activity was in front, by the
        // same route upgrade would take.
        if (OTAUtils.isWaitUpgrade()) {
            if (CommonUtil.isSystemApp()) {
                silentInstallUpdate(mContext, mOTADownloadHelper.getUpdateFilePath(), mContext.getPackageName());
            } else {
                if (CommonUtil.hasAssistantApplication(mContext)) {
                    Log.d(TAG, "assistant has installed, support upgrade silent by assistant");
                    installByAssistant();
                }
            }
        }
    }

    @Override
    public synchronized void onForground() {
        Log.d(TAG, "onForground");
        // Same conditions as onVideoEnd but without delay: update info present, progress at least
        // 100, neither system app nor assistant, and mNeedUpdate set.
        if (mOTADownloadHelper.getOTAUpdateInfo() != null
                && getOtaDownloadProgress() >= 100
                && !CommonUtil.isSystemApp()
                && !CommonUtil.hasAssistantApplication(mContext)
                && mNeedUpdate) {
            mHandler.post(mShowOtaUpdateDialogRunnable);
        }
    }

    @Override
    public void onBufferLevelHigh() {
        // Resumes only when a download task exists, mirroring onBufferLevelLow's pause.
        if (mOTADownloadHelper.hasDownloadTask()) {
            mOTADownloadHelper.resumeDownload();
        }
    }

    @Override
    public void onBufferLevelLow() {
        mOTADownloadHelper.pauseDownload();
    }

    private void upgrade(int manual) {
        // The OTA trigger flag is recorded before any install path is chosen.
        SharePrefereceUtil.getInstance().setOtaTrigger(mContext, true);
        if (CommonUtil.isSystemApp()) {
            silentInstallUpdate(mContext, mOTADownloadHelper.getUpdateFilePath(), mContext.getPackageName());
        } else {
            if (CommonUtil.hasAssistantApplication(mContext)) {
                Log.d(TAG, "assistant has installed, support upgrade silent by assistant");
                installByAssistant();
            } else {
                Log.d(TAG, "it's not system app, assistant is not installed, delay 4000ms show ota update dialog");
                // Set before the wait, so onForground and onVideoEnd can show the dialog later
                // even if it is not shown here.
                mNeedUpdate = true;
                try {
                    // The four-second wait runs on the Handler's thread before the foreground
                    // check; an interrupt ends it early and the interrupt flag is restored.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // The dialog is shown only if the main activity is in front; otherwise onForground
                // shows it later.
                if (CommonUtil.isMainActivityForground(mContext)) {
                    Log.d(TAG, "is launcher forground, show ota dialog");
                    showOtaUpdateDialog(manual);
                } else {
                    Log.d(TAG, "is launcher not forground");
                }
            }
        }
    }

    private void showOtaUpdateDialog(int manual) {
        Log.d(TAG, "showOtaUpdateDialog: " + manual);
        // During playback the dialog is only marked as pending, and onVideoEnd shows it
        // afterwards.
        if (mVideoPlaying) {
            mNeedUpdate = true;
        } else {
            if (mDialogClass != null) {
                Intent intent = new Intent(mContext, mDialogClass);
                intent.putExtra("showType", SHOW_TYPE_AUTO);
                intent.putExtra("state", NEW_VERSION_DOWNLOADED);
                intent.putExtra("version", getNewVersionName());
                intent.putExtra("message", getUpdateMessage());
                intent.putExtra("progress", mOTADownloadHelper.getDownloadProgress());
                intent.putExtra("filePath", mOTADownloadHelper.getUpdateFilePath());
                intent.putExtra("manual", manual);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    private Runnable mShowOtaUpdateDialogRunnable = new Runnable() {

        @Override
        public void run() {
            // Posted by onVideoEnd and onForground, passing manual value 2.
            showOtaUpdateDialog(2);
        }
    };

    /**
     * upgrade by assistant
     */
    private void installByAssistant() {
        // Sending is deferred while the main activity is in front; the wait flag makes
        // onBackground call this again.
        if (CommonUtil.isMainActivityForground(mContext)) {
            Log.e(TAG, "is forground, can not upgrade by assistant");
            OTAUtils.setWaitUpgrade(true);
        } else {
            OTAUtils.setWaitUpgrade(false);
            Intent intent = new Intent("com.landerel.app.ACTION_OTA");
            // Lets the broadcast reach receivers in packages that are in the stopped state.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("com.landerel.app.EXTRA_OTA_FILE", mOTADownloadHelper.getUpdateFilePath());
            mContext.sendBroadcast(intent);
            Log.d(TAG, "ota broadcast has sended");
        }
    }

    /**
     * silent install through the hidden PackageManager.installPackage method
     *
     * @param context      context
     * @param filePath     path of the apk to install
     * @param targetPkName package name of the app to upgrade
     * @return true if the install was started
     */
    private boolean silentInstallUpdate(Context context, String filePath, String targetPkName) {
        boolean ret = false;
        // Same deferral as installByAssistant: the wait flag hands the install to onBackground.
        if (CommonUtil.isMainActivityForground(mContext)) {
            Log.e(TAG, "is forground, can not upgrade silent");
            OTAUtils.setWaitUpgrade(true);
        } else {
            OTAUtils.setWaitUpgrade(false);
            Log.d(TAG, "start silent install");
            try {
                PackageManager pm = context.getPackageManager();
                Class<?>[] types = new Class<?>[4];
                types[0] = Uri.class;
                types[1] = IPackageInstallObserver.class;
                types[2] = Integer.TYPE;
                types[3] = String.class;
                // Looked up by reflection by its (Uri, IPackageInstallObserver, int, String)
                // signature; if it is missing, the exception is logged and false is returned.
                Method method = pm.getClass().getMethod("installPackage", types);

                IPackageInstallObserver installObserver = new IPackageInstallObserver.Stub() {
                    // Called asynchronously after installation finishes; it only logs whether
                    // returnCode equals INSTALL_SUCCEEDED.
                    public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                        if (returnCode == INSTALL_SUCCEEDED) {
                            Log.d(TAG, "upgrade landerel success");
                        } else {
                            Log.d(TAG, "upgrade landerel failed");
                        }
                    }
                };
                method.invoke(pm, Uri.fromFile(new File(filePath)), installObserver, INSTALL_REPLACE_EXISTING, null);
                // True means the install request was issued, not that it succeeded; the observer
                // reports the outcome later.
                ret = true;
            } catch (Exception e) {
                Log.e(TAG, "silent install failed", e);
            }
        }
        return ret;
    }

    public boolean hasNewVersion() {
        return mOTADownloadHelper.getOTAUpdateInfo() != null;
    }

    public int getOtaDownloadProgress() {
        return mOTADownloadHelper.getDownloadProgress();
    }

    public String getNewVersionName() {
        OTAUpdateDetail otaInfo = mOTADownloadHelper.getOTAUpdateInfo();
        // Without update info this falls back to the installed version name.
        return otaInfo == null ? CommonUtil.getSoftwareVersionName() : otaInfo.version;
    }

    public String getOtaFilePath() {
        return mOTADownloadHelper.getUpdateFilePath();
    }

    private String getUpdateMessage() {
        OTAUpdateDetail otaInfo = mOTADownloadHelper.getOTAUpdateInfo();
        // Empty string when there is no update info.
        return otaInfo == null ? "" : otaInfo.getDescription();
    }

    public void showOtaDialog(int showType, int state, String version) {
        Log.i(TAG, "showOtaDialog");
        if (mDialogClass != null) {
            Intent intent = new Intent(mContext, mDialogClass);
            intent.putExtra("showType", showType);
            intent.putExtra("state", state);
            intent.putExtra("version", version);
            // With NO_NEW_VERSION the dialog shows the saved update log; in every other state it
            // shows the pending update's description.
            intent.putExtra("message", state == NO_NEW_VERSION
                    ? SharePrefereceUtil.getInstance().getUpdateLog() : getUpdateMessage());
            intent.putExtra("progress", mOTADownloadHelper.getDownloadProgress());
            intent.putExtra("filePath", mOTADownloadHelper.getUpdateFilePath());
            intent.putExtra("manual", 4);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    public void updateProgress(int progress) {
        Intent intent = new Intent(ACTION_UPDATE_PROGRESS);
        intent.putExtra("progress", progress);
        // Sent through LocalBroadcastManager, so only receivers in this process get progress and
        // message updates.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void updateMessgae(String message) {
        Intent intent = new Intent(ACTION_UPDATE_MESSAGE);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void setOtaDialogClass(Class<?> cls) {
        mDialogClass = cls;
    }
}
