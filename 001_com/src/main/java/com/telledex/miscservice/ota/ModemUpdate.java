/*
 * Update component for the 4G modem, whose device name is the module id from LanderelPal.
 * parseUpdate reads the package's file name to tell a full package from a diff, and a diff is
 * accepted only when it starts from the current modem version. install does not flash anything
 * itself. It writes the package path and diff flag to persistent system properties, acknowledges
 * and reports success.
 */
package com.telledex.miscservice.ota;

import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.pingback.OperationPingbackInfo;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.ota.OTAUpdateDetail;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModemUpdate extends AbstractUpdate {
    private static final String MODEM_ZIP_PATH = CommonUtils.getFileDir() + File.separator + "modem.zip";

    public ModemUpdate() {
        super(LanderelPal.getInstance().getModuleId());
    }

    @Override
    public String getUpdatePath() {
        return MODEM_ZIP_PATH;
    }

    @Override
    public String getVersion() {
        return OTAHelper.getModemVersion();
    }

    @Override
    public String getUpdateLevel() {
        if (TextUtils.isEmpty(mLevel)) {
            mLevel = OTAHelper.getOtaType("ubootenv.var.otamodem");
        }
        return mLevel;
    }

    @Override
    public String getSoftId() {
        if (TextUtils.isEmpty(mSoftId)) {
            mSoftId = LanderelPal.getInstance().get4GPlatformType();
        }
        return mSoftId;
    }

    @Override
    public String getHardwareType() {
        if (TextUtils.isEmpty(mHardwareType)) {
            mHardwareType = LanderelPal.getInstance().get4GModuleOtaType();
        }
        return mHardwareType;
    }

    @Override
    public Map formAskParams(boolean old) {
        Map param;
        if (old) {
            param = new HashMap();
            param.put("device", getDevice());
            param.put("board", getDevice());
            param.put("firmware", getVersion());
            param.put("deviceId", "0");
            param.put("SNCode", CommonUtil.getDeviceId());
        } else {
            param = super.formAskParams(false);
        }
        return param;
    }

    @Override
    public void onDownloadStart() {
        // Unlike onDownloadEnd, the start pingback carries no version, so it does not need
        // mDetail.
        if (pingEnable) {
            OperationPingbackInfo pingbackInfo = new OperationPingbackInfo();
            pingbackInfo.setCt("180705_modemstart");
            LocalPingbackWrapper.sendPingbackInfo(pingbackInfo);
        }
    }

    @Override
    public void onDownloadEnd(boolean success, long tm, int ec) {
        if (pingEnable) {
            OperationPingbackInfo pingbackInfo = new OperationPingbackInfo();
            pingbackInfo.setCt("180705_modemend");
            if (success) {
                pingbackInfo.setIssuc("1");
                pingbackInfo.setTm(String.valueOf(tm / 1000));
                // The target version is attached only on success, which is when mDetail is read.
                pingbackInfo.setMCV(mDetail.orgfmt_version);
            } else {
                pingbackInfo.setIssuc("0");
                pingbackInfo.setEc(String.valueOf(ec + 3000));
            }
            LocalPingbackWrapper.sendPingbackInfo(pingbackInfo);
        }
    }

    @Override
    public void install() {
        String PROPERTY_MODEM_PATH = "persist.sys.modem.path";
        String PROPERTY_MODEM_UPDATE = "persist.sys.modem.update";
        SystemProperties.set(PROPERTY_MODEM_PATH, MODEM_ZIP_PATH);
        // mDetail.diff is "1" for a full package or "2" for a diff, as set by parseUpdate.
        SystemProperties.set(PROPERTY_MODEM_UPDATE, mDetail.diff);
        sendAck();
        // Success is reported as soon as the properties are written.
        notifyInstallResult(true);
    }

    @Override
    public boolean updated() {
        return OTAHelper.modemUpdated();
    }

    @Override
    protected int parseUpdate(OTAUpdateDetail detail) {
        int ret = 0;
        if (detail != null && detail.zipurl != null) {
            String str = detail.zipurl;
            // Keeps the text between the last "/" and the last ".". For example, a zipurl ending
            // in "/modem_123456_234567.zip" gives "modem_123456_234567".
            str = str.substring(str.lastIndexOf("/") + 1, str.lastIndexOf("."));
            Log.d(TAG, "modem file name " + str);
            // a file name ending in <oldVersion>_<newVersion> is a diff package
            Pattern pattern = Pattern.compile(".*([0-9]{6})_([0-9]{6}$)");


            Matcher matcher;
            matcher = pattern.matcher(str);
            if (matcher.matches()) {
                // In that example group 1 is "123456", the version the diff starts from.
                String processModem = matcher.group(1);
                Log.d(TAG, "processModem oldVersion " + processModem);

                // A diff is accepted, with diff set to "2", only when its starting version equals
                // the installed modem version. Otherwise ret stays 0 and diff is left unchanged.
                if (processModem.equals(OTAHelper.getModemVersion())) {
                    detail.diff = "2";
                    ret = super.parseUpdate(detail);
                }
            } else {
                // A name without two trailing six-digit versions is treated as a full package and
                // marked "1".
                detail.diff = "1";
                ret = super.parseUpdate(detail);
            }
        }

        return ret;
    }
}
