/*
 * Base for updatable components, each named by a device string and describing its own version,
 * level, soft id and hardware type. checkUpdate and doubleCheckUpdate query the old
 * (OTADownloader) or new (BetaOTADownloader) protocol on one executor shared by all instances.
 * They store an accepted OTAUpdateDetail in mDetail and report through a weakly held
 * IUpdateResult. After downloading, preInstall checks the file against mDetail.md5, the subclass's
 * install applies it, and sendAck answers over the protocol chosen by mDetail.isOld. mDetail must
 * be set, by a check or setDetail, before preInstall, saveState's write, formAckParams or sendAck.
 */
package com.telledex.miscservice.ota;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.ota.BetaOTADownloader;
import com.telledex.ota.OTADownloader;
import com.telledex.ota.OTAUpdateDetail;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractUpdate {
    protected static final String TAG = CommonUtils.getTag("AbstractUpdate");

    public abstract String getVersion();

    public abstract String getUpdateLevel();

    public abstract boolean updated();

    public abstract void install();

    public abstract String getUpdatePath();

    public abstract String getSoftId();

    public abstract String getHardwareType();

    protected String mSoftId;
    protected String mHardwareType;
    protected String mLevel;

    public abstract void onDownloadStart();

    public abstract void onDownloadEnd(boolean success, long tm, int ec);

    /**
     * Evaluated once during construction by calling the subclass's getUpdateLevel, which in the
     * subclasses shown also caches mLevel. Pingbacks are therefore off for the "develop" level.
     */
    protected boolean pingEnable = !"develop".equals(getUpdateLevel());

    public String getDevice() {
        return mDevice;
    }

    private String mDevice;

    protected OTAUpdateDetail mDetail;

    /**
     * Held weakly, so once the listener is collected every notify call silently does nothing.
     */
    private WeakReference<IUpdateResult> mUpdateListener;

    private OTADownloader mOTAHelper = new OTADownloader();
    private BetaOTADownloader mBetaOTAHelper = new BetaOTADownloader();

    public AbstractUpdate(String device) {
        mDevice = device;
    }

    public void setDetail(OTAUpdateDetail detail) {
        mDetail = detail;
    }


    public OTAUpdateDetail getDetail() {
        return mDetail;
    }

    public void setCheckListener(IUpdateResult listener) {
        mUpdateListener = new WeakReference<IUpdateResult>(listener);
    }

    private void notifyCheckResult(boolean noUpdate) {
        if (mUpdateListener != null && mUpdateListener.get() != null) {
            mUpdateListener.get().onCheckResult(this, noUpdate);
        }
    }

    protected void notifyInstallResult(boolean success) {
        if (mUpdateListener != null && mUpdateListener.get() != null) {
            mUpdateListener.get().onInstallResult(this, success);
        }
    }

    protected void notifyInstallProgress(int percent) {
        if (mUpdateListener != null && mUpdateListener.get() != null) {
            mUpdateListener.get().onProgress(this, percent);
        }
    }

    @Override
    public String toString() {
        return "device[" + mDevice + "], UpdateDetail[" + mDetail + "]";
    }

    /**
     * The old protocol sends the device, board, firmware and build properties plus the device id
     * as SNCode. The new one sends soft id, version, version type, hardware type and serial.
     */
    protected Map formAskParams(boolean old) {
        Map<String, String> param = new HashMap<String, String>();
        if (old) {
            param.put("updating_apk_version", "1.0");
            param.put("brand", SystemProperties.get("ro.product.brand", "MBX"));
            param.put("device", mDevice);
            param.put("board", mDevice);
            param.put("mac", "172.17.72.254");
            param.put("firmware", getVersion());
            param.put("android", SystemProperties.get("ro.build.version.release", "4.2.2"));
            param.put("time", SystemProperties.get("ro.build.version.incremental", "20121212"));
            param.put("builder", "janedoe");
            param.put("fingerprint", "MID/g24ref/g24ref:4.1.1/JRO03C/eng.jane.doe:user/test-keys");
            param.put("id", "1000");
            param.put("deviceId", "0");
            param.put("SNCode", CommonUtil.getDeviceId());
        } else {
            param.put("softId", getSoftId());
            param.put("currentSoftVersion", getVersion());
            param.put("versionType", OTAHelper.getVersionType(getUpdateLevel()));
            param.put("hardwareType", getHardwareType());
            param.put("sn", CommonUtil.getDeviceId());
        }
        return param;
    }

    /**
     * Both branches read mDetail.orgfmt_version and need an accepted detail.
     */
    public Map formAckParams(boolean old) {
        Map<String, String> param = new HashMap<String, String>();
        if (old) {
            param.put("version", mDetail.orgfmt_version);
            param.put("device", mDevice);
            param.put("board", mDevice);
            param.put("deviceId", CommonUtil.getDeviceId());
        } else {
            param.put("softId", getSoftId());
            param.put("softVersion", mDetail.orgfmt_version);
            param.put("versionType", OTAHelper.getVersionType(getUpdateLevel()));
        }
        return param;
    }

    /**
     * Writes mDetail as JSON into the detail folder, named device_version.updatedetail. For
     * example, device "QiyiMediaCenter" with version "123" gives QiyiMediaCenter_123.updatedetail.
     * Nothing is written when mDetail is null.
     */
    public void saveState() {
        if (mDetail != null) {
            Gson gs = new Gson();
            String json = gs.toJson(mDetail);
            String detailDir = OTAHelper.getDetailFolder();
            FileUtils.initFolder(detailDir);
            String filename = mDevice + "_" + mDetail.orgfmt_version + ".updatedetail";
            FileUtils.str2File(detailDir + File.separator + filename, json);
        }
    }

    public void clearState() {
        FileUtils.initFolder(OTAHelper.getDetailFolder());
    }

    /**
     * A file that fails baseCheck is deleted, so it is never installed. The check result is pinged
     * back only outside the "develop" level.
     */
    public boolean preInstall() {
        boolean success = true;
        boolean diff = !"develop".equals(getUpdateLevel());
        if (baseCheck()) {
            if (diff) {
                LocalPingbackWrapper.pingbackChkdw(true);
            }
        } else {
            new File(getUpdatePath()).delete();
            if (diff) {
                LocalPingbackWrapper.pingbackChkdw(false);
            }
            success = false;
        }
        return success;
    }

    public void postInstall() {
    }

    /**
     * Default acceptance returns 1. It appends "?qyid=" and the device id to zipurl in place, so
     * each further call on the same detail appends again.
     */
    protected int parseUpdate(OTAUpdateDetail info) {
        info.zipurl += ("?qyid=" + CommonUtil.getDeviceId());
        return 1;
    }

    /**
     * Returns false when the file is missing, or when hashing or comparing throws. That includes a
     * null mDetail or md5, since the Exception catch covers them. The MD5 comparison ignores case.
     */
    public boolean baseCheck() {
        boolean result = false;
        File zipFile = new File(getUpdatePath());
        if (zipFile.exists()) {
            try {
                String fileMd5 = MD5Utils.getFileMD5String(zipFile);
                result = mDetail.md5.equalsIgnoreCase(fileMd5);
            } catch (Exception e) {
                Log.d(TAG, "baseCheck excp!!!", e);
            }
        }
        return result;
    }

    public void sendAck() {
        if (mDetail.isOld) {
            mOTAHelper.sendAck(formAckParams(true));
        } else {
            mBetaOTAHelper.sendAck(formAckParams(false));
        }
    }

    /**
     * One worker with a bounded queue of 16. Checks from all instances run one at a time, and with
     * the queue full, execute rejects further tasks by throwing.
     */
    private static final ThreadPoolExecutor mExector = new ThreadPoolExecutor(1, 1,
            5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(16));

    /**
     * mDetail is cleared before each result is reported. A failed query and a found update both
     * report false, so listeners must use getDetail(), null versus set, to tell them apart.
     */
    public void checkUpdate() {
        mExector.execute(new Runnable() {
            @Override
            public void run() {
                OTAUpdateDetail detail = mOTAHelper.getOtaUpdateInfo(formAskParams(true), mLevel);
                mDetail = null;
                if (detail == null) {
                    notifyCheckResult(false);
                } else if (detail == OTAUpdateDetail.NOUPDATE) {
                    notifyCheckResult(true); //no update info
                } else if (!getVersion().equals(detail.orgfmt_version)) {
                    // A negative parseUpdate result means the component declines this package, and
                    // it is reported as no update.
                    int ret = parseUpdate(detail);
                    if (ret >= 0) {
                        detail.type = mLevel;
                        mDetail = detail;
                        notifyCheckResult(false);
                    } else {
                        notifyCheckResult(true); //no update for this component
                    }
                } else {
                    notifyCheckResult(true); //current version is new
                }
            }
        });
    }

    /**
     * Same flow as checkUpdate over the new protocol. The level is not passed to the query, but it
     * is still copied into the accepted detail's type.
     */
    public void doubleCheckUpdate() {
        mExector.execute(new Runnable() {
            @Override
            public void run() {
                OTAUpdateDetail detail = mBetaOTAHelper.getOtaUpdateInfo(formAskParams(false));
                mDetail = null;
                if (detail == null) {
                    notifyCheckResult(false);
                } else if (detail == OTAUpdateDetail.NOUPDATE) {
                    notifyCheckResult(true); //no update info
                } else if (!getVersion().equals(detail.orgfmt_version)) {
                    int ret = parseUpdate(detail);
                    if (ret >= 0) {
                        detail.type = mLevel;
                        mDetail = detail;
                        notifyCheckResult(false);
                    } else {
                        notifyCheckResult(true); //no update for this component
                    }
                } else {
                    notifyCheckResult(true); //current version is new
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and retries the query once if it returns null. It does not touch
     * mDetail, so the caller must pass the returned detail to setDetail. The result is null,
     * NOUPDATE, or an accepted detail.
     */
    public OTAUpdateDetail syncCheckUpdate() {
        OTAUpdateDetail detail = mOTAHelper.getOtaUpdateInfo(formAskParams(true), mLevel);
        if (detail == null) {
            detail = mOTAHelper.getOtaUpdateInfo(formAskParams(true), mLevel);
        }

        if (detail != null && detail != OTAUpdateDetail.NOUPDATE) {
            if (!getVersion().equals(detail.orgfmt_version)) {
                int ret = parseUpdate(detail);
                if (ret >= 0) {
                    detail.type = mLevel;
                } else {
                    detail = OTAUpdateDetail.NOUPDATE;
                }
            } else
                detail = OTAUpdateDetail.NOUPDATE;
        }

        return detail;
    }

    public interface IUpdateResult {
        void onCheckResult(AbstractUpdate updater, boolean noUpdate);

        void onProgress(AbstractUpdate updater, int percent);

        void onInstallResult(AbstractUpdate updater, boolean success);
    }
}
