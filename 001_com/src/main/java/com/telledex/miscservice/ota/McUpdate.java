/*
 * Update component for the installed com.telledex.mediacenter package. Its version is the
 * package's versionCode, and install hands the downloaded APK to OTAHelper.installApk on a
 * background thread. parseUpdate accepts a package only when its version starts with the same
 * three characters as the firmware version.
 */
package com.telledex.miscservice.ota;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.pingback.OperationPingbackInfo;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.ota.OTAUpdateDetail;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.util.List;

public class McUpdate extends AbstractUpdate {
    private static final String MC_ZIP_PATH = CommonUtils.getFileDir() + File.separator + "mediacenter.apk";
    /**
     * Non-null while an install is running. It guards against starting a second install.
     */
    private Thread mApkInstallThread;

    public McUpdate() {
        super("QiyiMediaCenter");
    }

    @Override
    public String getUpdatePath() {
        return MC_ZIP_PATH;
    }

    @Override
    public String getVersion() {
        // Scans every installed package. When the media center is absent it returns "", so any
        // offered version counts as different.
        PackageManager pm = ContextUtil.getContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            if (pi.packageName.equals("com.telledex.mediacenter")) {
                return "" + pi.versionCode;
            }
        }
        return "";
    }

    @Override
    public String getUpdateLevel() {
        // Cached in mLevel. AbstractUpdate's constructor already fills it when pingEnable is
        // evaluated.
        if (TextUtils.isEmpty(mLevel)) {
            mLevel = OTAHelper.getOtaType("ubootenv.var.hotupdatemc");
        }
        return mLevel;
    }

    @Override
    public String getSoftId() {
        if (TextUtils.isEmpty(mSoftId)) {
            mSoftId = "50";
        }
        return mSoftId;
    }

    @Override
    public String getHardwareType() {
        // Soft id, then "00", then the hardware channel. For example, "50" with channel "7" gives
        // "50007".
        if (TextUtils.isEmpty(mHardwareType)) {
            StringBuilder builder = new StringBuilder(getSoftId());
            builder.append("00").append(LandeRelFeatureUtils.getInstance().getHWIDChannel());
            mHardwareType = builder.toString();
        }
        return mHardwareType;
    }

    @Override
    public void onDownloadStart() {
        if (pingEnable) {
            OperationPingbackInfo pingbackInfo = new OperationPingbackInfo();
            pingbackInfo.setCt("160530_startm");
            // Reads mDetail, so a detail must be set before the download starts.
            pingbackInfo.setMCV(mDetail.orgfmt_version);
            LocalPingbackWrapper.sendPingbackInfo(pingbackInfo);
        }
    }

    @Override
    public void onDownloadEnd(boolean success, long tm, int ec) {
        if (pingEnable) {
            OperationPingbackInfo pingbackInfo = new OperationPingbackInfo();
            pingbackInfo.setCt("160530_endm");
            if (success) {
                pingbackInfo.setIssuc("1");
                // tm is divided by 1000 with integer division. For example, 2500 becomes "2".
                pingbackInfo.setTm(String.valueOf(tm / 1000));
            } else {
                pingbackInfo.setIssuc("0");
                // Failure codes are shifted by 3000 before sending. For example, ec 5 is sent as
                // "3005".
                pingbackInfo.setEc(String.valueOf(ec + 3000));
            }
            LocalPingbackWrapper.sendPingbackInfo(pingbackInfo);
        }
    }

    @Override
    public void install() {
        // A call made while an install thread is still running is ignored.
        if (mApkInstallThread == null) {
            mApkInstallThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    OTAHelper.installApk("com.telledex.mediacenter", MC_ZIP_PATH);
                    mApkInstallThread = null;
                    // Success is always reported once installApk returns.
                    notifyInstallResult(true);
                }
            });
            mApkInstallThread.start();
            // The acknowledgement is sent as soon as the thread starts, before the install
            // finishes.
            sendAck();
        }
    }

    @Override
    public boolean updated() {
        return false;
    }

    @Override
    protected int parseUpdate(OTAUpdateDetail detail) {
        // Overrides the base acceptance without calling it, so zipurl gets no qyid suffix. For
        // example, "42212345" against firmware "42200300" compares "422" with "422" and returns 1.
        // A version shorter than three characters returns 0, which callers still accept because it
        // is not negative.
        String currentVersion = SystemProperties.get("ro.product.firmware", "42200300");
        if (!TextUtils.isEmpty(detail.orgfmt_version) && detail.orgfmt_version.length() >= 3) {
            if (TextUtils.equals(detail.orgfmt_version.substring(0, 3), currentVersion.substring(0, 3)))
                return 1;
            else
                return -1;
        } else {
            return 0;
        }
    }
}
