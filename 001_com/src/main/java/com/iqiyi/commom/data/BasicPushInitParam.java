package com.iqiyi.commom.data;

import android.content.Context;

import com.iqiyi.commom.consts.DataConst;

/**
 * The values GlobalManager.init takes and saves: who the app and the device are.
 */
public class BasicPushInitParam {

    private Context context;
    private short appId;
    private short keplerAppId;
    private String deviceId;
    private String passPortId;
    private String appVer;
    private String packageName;
    private int platform;
    private String p2;
    private String clientId;
    private String connectExtraData;
    private DataConst.LocalArea localArea = DataConst.LocalArea.LA_MAINLAND;

    public BasicPushInitParam(Context context, short appId, short keplerAppId, String deviceId,
                              String passPortId, String appVer, String packageName, int platform,
                              String p2, String clientId, String connectExtraData) {
        this.context = context;
        this.appId = appId;
        this.keplerAppId = keplerAppId;
        this.deviceId = deviceId;
        this.passPortId = passPortId;
        this.appVer = appVer;
        this.packageName = packageName;
        this.platform = platform;
        this.p2 = p2;
        this.clientId = clientId;
        this.connectExtraData = connectExtraData;
    }

    public Context getContext() {
        return context;
    }

    public short getAppId() {
        return appId;
    }

    public short getKeplerAppId() {
        return keplerAppId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPassPortId() {
        return passPortId;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPlatform() {
        return platform;
    }

    public String getP2() {
        return p2;
    }

    public String getClientId() {
        return clientId;
    }

    public String getConnectExtraData() {
        return connectExtraData;
    }

    public DataConst.LocalArea getLocalArea() {
        return localArea;
    }
}
