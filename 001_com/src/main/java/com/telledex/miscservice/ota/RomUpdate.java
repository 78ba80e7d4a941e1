/*
 * Handles the ROM image through the AbstractUpdate flow. Version, level, soft id and hardware type
 * are looked up once and then cached. Download start and end are reported as pingbacks. preInstall
 * deletes a package that fails baseCheck. install verifies the zip signature on a worker thread,
 * hands its path to writeSysfs and sets the property that starts the updater. postInstall sends an
 * ack and stores the description that OTAManager.triggerByLanderel returns later.
 */
package com.telledex.miscservice.ota;

import android.os.RecoverySystem;
import android.text.TextUtils;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.pingback.OperationPingbackInfo;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class RomUpdate extends AbstractUpdate {

    /**
     * The single package location, used for the download, verification, deletion and the install
     * handoff.
     */
    private static final String ROM_ZIP_PATH = CommonUtils.getFileDir() + File.separator + "update.zip";
    /**
     * Read once when the class loads.
     */
    private static final String UPDATE_PACK_PATH = LanderelPal.getInstance().getOtaPath();

    public RomUpdate() {
        super(LanderelPal.getInstance().getOTAPackageName());
    }

    @Override
    public String getUpdatePath() {
        return ROM_ZIP_PATH;
    }

    @Override
    public String getVersion() {
        return SystemProperties.get("ro.product.firmware", "42200300");
    }

    @Override
    public String getUpdateLevel() {
        // An empty cached value triggers the lookup again.
        if (TextUtils.isEmpty(mLevel))
            mLevel = OTAHelper.getOtaType("ubootenv.var.otadebug");

        return mLevel;
    }

    @Override
    public String getSoftId() {
        if (TextUtils.isEmpty(mSoftId))
            mSoftId = LandeRelFeatureUtils.getInstance().getHWIDPlatform();

        return mSoftId;
    }

    @Override
    public String getHardwareType() {
        if (TextUtils.isEmpty(mHardwareType))
            mHardwareType = LanderelPal.getInstance().getHardwareType();

        return mHardwareType;
    }

    @Override
    public void onDownloadStart() {
        // pingEnable comes from the base class and gates every pingback here.
        if (pingEnable) {
            LocalPingbackWrapper.sendPingbackInfo(new OperationPingbackInfo().setCt("15021711_stardw"));
        }
    }

    @Override
    public void onDownloadEnd(boolean succ, long time, int code) {
        if (pingEnable) {
            OperationPingbackInfo pingback = new OperationPingbackInfo();
            pingback.setCt("15021711_enddw");
            if (succ) {
                pingback.setIssuc("1");
                // Time goes from milliseconds to whole seconds: 45,300 ms is sent as "45". A
                // failure code has 3000 added to it: code 4 is sent as "3004".
                pingback.setTm(String.valueOf(time / 1000));
            } else {
                pingback.setIssuc("0");
                pingback.setEc(String.valueOf(code + 3000));
            }
            LocalPingbackWrapper.sendPingbackInfo(pingback);
        }
    }

    @Override
    public boolean preInstall() {
        // A package that fails baseCheck is deleted so it is not offered for install again.
        boolean ret = baseCheck();
        if (!ret) {
            new File(getUpdatePath()).delete();
            if (pingEnable) {
                LocalPingbackWrapper.pingbackChkdw(false);
            }
        }

        return ret;
    }

    @Override
    public void postInstall() {
        sendAck();
        FileUtils.str2File(CommonUtils.getMiscDir() + File.separator
                + "updateinfo.txt", mDetail.getDescription());
    }

    @Override
    public void install() {
        // Computed on the calling thread before the worker starts.
        final boolean pingback = !"develop".equals(getUpdateLevel());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a failed verification is reported through notifyInstallResult; on success
                // the updater property starts the install.
                if (verifyPackage()) {
                    CommonUtil.writeSysfs(UPDATE_PACK_PATH, ROM_ZIP_PATH);
                    SystemProperties.set("sys.supdater.trigger", "start");

                    if (pingback)
                        LocalPingbackWrapper.pingbackChkdw(true);
                } else {
                    if (pingback)
                        LocalPingbackWrapper.pingbackChkdw(false);

                    notifyInstallResult(false);
                }
            }
        }).start();
    }

    @Override
    public boolean updated() {
        return OTAHelper.roomUpdated();
    }

    private boolean verifyPackage() {
        boolean ret = false;
        try {
            // A bad package throws; both exception types become false.
            RecoverySystem.verifyPackage(new File(ROM_ZIP_PATH),
                    new VerifyListener(), null);
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Forwards verification progress through notifyInstallProgress.
     */
    private class VerifyListener implements RecoverySystem.ProgressListener {
        @Override
        public void onProgress(int progress) {
            notifyInstallProgress(progress);
        }
    }
}
