/*
 * Wraps one IQimoReceiver in a single shared object that starts and stops the Qimo service, the
 * push service and the BLE module, and forwards playback events. Almost every method passes a
 * command name and its arguments to the receiver's controlCommand and casts the returned Object,
 * so setQimoReceiver must be called first. Two values carry over between calls: the IP from
 * setLinkedIP is used by the next startQimoService, and the IP from setBleLinkedIp is used by
 * checkBLELinkedIp. The remembered BLE mode and a static Wi-Fi display flag decide which mode
 * startBLEModule really starts.
 */
package com.telledex.multiscreen.pushscreen.qimo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.commom.data.BasicPushInitParam;
import com.iqiyi.commom.manager.GlobalManager;
import com.iqiyi.impushservice.constants.ImPushDataConst;
import com.landerel.IPluginEntry;
import com.landerel.qimo.IQimoReceiver;
import com.landerel.qplay.QPlayTrack;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.pushservice.PushServiceConsts;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.MLog;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;

public class QimoHandler {
    
    private static final String TAG =QimoHandler.class.getSimpleName();
    
    private static QimoHandler instance =null;
    
    /**
     * Mode codes passed to the receiver's startBleModule command; checkBLELinkedIp reports its
     * ping result with BLE_PING_SUC or BLE_PING_FAIL, and BLE_WIFI_DISPLAY is never stored in
     * mBleMode.
     */
    public static final int BLE_WIFI_CONNECTED=1;
    public static final int BLE_SMART_CONFIG = 2;
    public static final int BLE_WIFI_DISPLAY = 3;
    public static final int BLE_SCAN_FAILURE = 4;
    public static final int BLE_AUTH_FAIL = 5;
    public static final int BLE_ASSOCIATION_FAIL = 6;
    public static final int BLE_PING_SUC = 7;
    public static final int BLE_PING_FAIL = 8;
    
    public static final int QIMO_EVENT_PAUSE=1;
    
    public static final int QIMO_EVENT_PLAYING=2;
    
    /**
     * Marker compared with the BLE linked IP: on a match, checkBLELinkedIp reports success without
     * pinging.
     */
    public static String HOTSPOT_IP="hotspot";
    
    private IQimoReceiver mQimoReceiver;
    
    /**
     * startQimoService formats this value, passes it on and then resets it to null, so each
     * setLinkedIP applies to one start only.
     */
    private String mLinkedIp=null;
    
    private String mBleLinkedIp="";
    
    /**
     * Last BLE mode other than Wi-Fi display; it is restored when Wi-Fi display mode ends or the
     * BLE name is refreshed.
     */
    private int mBleMode = BLE_SMART_CONFIG;
    
    /**
     * Static, so it keeps its value for the life of the class; while it is true, startBLEModule
     * only records other modes and returns true.
     */
    private static boolean mIsWFDMode=false;
    
    public static synchronized QimoHandler getInstance(){
        if(instance==null){
            instance = new QimoHandler();
        }
        return instance;
    }
    
    
    public void setQimoReceiver(IQimoReceiver mReceiver){
        this.mQimoReceiver = mReceiver;
    }
    
    /**
     * Builds the play queue from the receiver's tracks, starting at curPos. NORMAL holds tracks
     * curPos to the end with index -1, while SHUFFLE and LIST_LOOP wrap around to the tracks
     * before curPos and point index at the last entry. Example: with 5 tracks and curPos 3,
     * LIST_LOOP gives 3,4,0,1,2 with index 4, and NORMAL gives 3,4 with index -1. A count of zero
     * returns null.
     */
    public MediaManager.MediaListClip setNextMedia(int MediaCount,int curPos,IPluginEntry.PlayMode playMode){
        List<MediaInfo> nextList = new ArrayList<MediaInfo>();
        int index = 0;
        if(MediaCount == 0)
            return null;
        switch (playMode) {
        case NORMAL:
            for (index = curPos; index < MediaCount; index++) {
                nextList.add(getMediaInfo(index));
            }
            index = -1;
            break;
        case SHUFFLE:
        case LIST_LOOP:
            // Wraps a position past the end so each track still appears once; for example, curPos
            // 7 with 5 tracks becomes 2. NORMAL does no wrapping, so the same position there gives
            // an empty list.
            if (curPos > MediaCount - 1)
                curPos %= MediaCount;
            for (index = curPos; index < MediaCount; index++) {
                nextList.add(getMediaInfo(index));
            }
            for (index = 0; index < curPos; index++) {
                nextList.add(getMediaInfo(index));
            }
            index = nextList.size() - 1;
            break;
        }
        return new MediaManager.MediaListClip(nextList, index);
    }
    
    private MediaInfo getMediaInfo(int index){
        QPlayTrack track =(QPlayTrack) mQimoReceiver.controlCommand("getQPlayTrack", index);
        return converQPlayTrack(track);
    }
    
    /**
     * Copies the track's metadata into a music MediaInfo; only the first entry of trackURIs
     * becomes the URI, so that list must not be empty.
     */
    public MediaInfo converQPlayTrack(QPlayTrack track) {
        MediaInfo info = new MediaInfo(1, 0);
        info.musicInfo.album = track.album;
        info.musicInfo.albumUri = track.albumArtURI;
        info.musicInfo.artist = track.creator;
        info.musicInfo.name = track.title;
        info.musicInfo.songId = track.songID;
        info.musicInfo.source = "tencent";
        info.musicInfo.uri = track.trackURIs.get(0);
        return info;
    }
    
    
    public void onInit(String ucenterUrl,String pcba){
        mQimoReceiver.controlCommand("init", ucenterUrl,pcba);
    }
    
    public boolean startQimoService(String ifName) {
        boolean isSuccess = false;
        String ipAddr = NetProfile.getIp(ifName);
        if (null == ipAddr || ipAddr.equals("Guest") || ipAddr.equals("0.0.0.0")) {
            Log.e(TAG, "Failed to createMediaRenderer: [" + ipAddr + "]");
        } else {
            MLog.i(TAG,"start QiyiMultiScreen Service");
            String deviceName =DeviceUtils.getDeviceName();
            String deviceId= CommonUtil.getDeviceId();
            String pcba = SystemProperties.get("sys.device.pcba","");
            String typeType=String.valueOf(LandeRelFeatureUtils.getInstance().getHardwareVersion());
            long market = CommonUtil.getHardwareOption();
            String iconPath= ContextUtil.getContext().getFilesDir().getAbsolutePath()+"/dongle.png";
            String authCode=SharePrefereceUtil.getInstance().getQimoUUID();
            
            if(mLinkedIp !=null){
               mLinkedIp =  CommonUtil.formatLinkedIp(mLinkedIp);
            }
            int featureBitmap =LandeRelFeatureUtils.getInstance().getFeatueBitmap();
            isSuccess = (Boolean)mQimoReceiver.controlCommand("startQimoService",ipAddr,typeType,iconPath,authCode,market,deviceName,deviceId,pcba,mLinkedIp,featureBitmap);
            // Reset whether or not the start worked, so a retry without a new setLinkedIP passes
            // null.
            mLinkedIp=null;
            MLog.i(TAG,"Start Qimo Service...["+ (isSuccess ? "Success" : "Fail") +"]");
            // The service-state property is written only on success; a failure leaves it as it
            // was.
            if(isSuccess){
                SystemProperties.set("sys.dongle.service.state", "start");
            }
        }
        return isSuccess;
    }

    
    public boolean stopQimoService() {
        Log.d(TAG, "stopQimoService");
        boolean isSuccess = (Boolean)mQimoReceiver.controlCommand("stopQimoService");
        return isSuccess;
    }
    
    
    /**
     * The push host is sent to the receiver before the start command. GlobalManager is initialised
     * with the device id as uid and started even if the receiver reports failure, and the return
     * value reflects only the receiver.
     */
    public boolean startPushService() {
        MLog.i(TAG,"start Push Service");
        boolean isSuccess =false;
        Context mContext = ContextUtil.getContext();
        String platform = LandeRelFeatureUtils.getInstance().isDongle()?"0":"1";
        String uid = CommonUtil.getDeviceId();
        String uidType ="IM";
        String version= String.valueOf(LandeRelFeatureUtils.getInstance().getHardwareVersion());
        String deviceName = DeviceUtils.getDeviceName();
        String pcba= SystemProperties.get("sys.device.pcba","");
        // The hardware option is sent here as a hex string, while startQimoService passes the raw
        // long.
        String market = Long.toHexString(CommonUtil.getHardwareOption());
        String apiVersion = String.valueOf(LandeRelFeatureUtils.getInstance().getFeatueBitmap());
        String pushIpPort = DomainConfig.getInstance().getDomain("http://push-api.example");
        mQimoReceiver.controlCommand("setImHost",pushIpPort);
        isSuccess =(Boolean)mQimoReceiver.controlCommand("startPushService",mContext,platform,uid,uidType,version,deviceName,apiVersion,pcba,market);
        MLog.i(TAG,"Start Push Service...["+(isSuccess?"Success":"Fail")+"]");
        GlobalManager.init(new BasicPushInitParam(mContext, PushServiceConsts.APPID, PushServiceConsts.KEPLERAPPID, uid, null,
                CommonUtil.getSoftwareVersion(), mContext.getPackageName(), ImPushDataConst.PLATFORM_ID, null, null, null));
        GlobalManager.startWork(mContext);
        return isSuccess;
    }
    
    public boolean stopPushService(){
        return (Boolean)mQimoReceiver.controlCommand("stopPushService");
    }
    
    
    /**
     * A mode other than BLE_WIFI_DISPLAY is stored first so it can be restored later; while Wi-Fi
     * display mode is on, the call stops there and returns true. Otherwise the module starts only
     * when BLE is supported and the property check passes, and false is returned when it does not
     * start.
     */
    public boolean startBLEModule(int mode ){
        boolean isSuccess = false;
        if(mode!= BLE_WIFI_DISPLAY){
            mBleMode = mode;
            if(mIsWFDMode){
                return true;
            }
        }
        Context mContext = ContextUtil.getContext();
        if(LandeRelFeatureUtils.getInstance().isBLESupported()//设备是否支持蓝牙
                && !"false".equals(SystemProperties.get("persist.sys.smartconfig.ble","true"))){//adb shell setprop persist.sys.smartconfig.ble false 则不打开蓝牙
            int apiVersion=LandeRelFeatureUtils.getInstance().getFeatueBitmap();
            String deviceName= DeviceUtils.getDeviceName();
            isSuccess=(Boolean)mQimoReceiver.controlCommand("startBleModule",mContext,mode,LandeRelFeatureUtils.getInstance().getHardwareVersion(),apiVersion,deviceName);
        }
        return isSuccess;
    }
    
    /**
     * Sets the flag before delegating so the int overload sees it: true starts BLE_WIFI_DISPLAY,
     * and false restarts the stored mode. Example: if startBLEModule(BLE_PING_SUC) arrives during
     * Wi-Fi display, a later startBLEModule(false) starts mode 7.
     */
    public boolean startBLEModule(boolean isWifiDisplay){
        mIsWFDMode =isWifiDisplay;
        return isWifiDisplay?startBLEModule(BLE_WIFI_DISPLAY):startBLEModule(mBleMode);
    }
    
    /**
     * Checks the IP received over BLE and reports the result to the BLE module. It polls the
     * connectivity speed every 100 ms until the speed is not -1, with at most 11 tries; the
     * hotspot marker skips the polling.
     */
    public void checkBLELinkedIp(){
        if(!TextUtils.isEmpty(mBleLinkedIp)){
            if(HOTSPOT_IP.equals(mBleLinkedIp)){
                startBLEModule(BLE_PING_SUC);
                mBleLinkedIp="";
                return;
            }
            long pingSpeed=-1;
            int count=0;
            do{
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
                pingSpeed=NetProfile.getConnectivitySpeed(mBleLinkedIp);
                count++;
            }while(pingSpeed == -1 && count<=10);
            
            // Cleared before reporting so the same IP is not checked twice; when no network is
            // available, nothing is reported, but the IP is still dropped.
            mBleLinkedIp="";
            if(NetProfile.isAvaliable()){
                if(pingSpeed == -1){
                    startBLEModule(BLE_PING_FAIL);
                    // A failure both switches the module to BLE_PING_FAIL and sends a broadcast to
                    // other components.
                    ContextUtil.getContext().sendBroadcast(new Intent("com.ble.linkedip.fail"));
                }else {
                    startBLEModule(BLE_PING_SUC);
                }
            }
        }
    }
    
    
    public boolean stopBLEModule(){
        boolean isSuccess =(Boolean)mQimoReceiver.controlCommand("stopBleModule");
        return isSuccess;
    }
    
    /**
     * Restarts the module in its current mode, and startBLEModule reads the device name again, so
     * the receiver gets the current one.
     */
    public boolean renameBLE(){
        return startBLEModule(mIsWFDMode? BLE_WIFI_DISPLAY: mBleMode);
    }
    
    public void clear(){
        mQimoReceiver.controlCommand("clear");
    }
    
    public void setDeviceName(String deviceName){
        mQimoReceiver.controlCommand("setDeviceName", deviceName);
    }
    
    public Vector<String> getClientList() {
        Vector<String> list = (Vector<String>)mQimoReceiver.controlCommand("getClientList");
        return list;
    }
    
    public void onStopDLNA() {
        mQimoReceiver.controlCommand("onStopDLNA");
    }
    
    public void onStoped() {
        mQimoReceiver.controlCommand("onStoped");
    }
    
    public void onPaused() {
        mQimoReceiver.controlCommand("onPaused");
    }
    
    public void onPlaying() {
        mQimoReceiver.controlCommand("onPlaying");
    }
    
    public void onContinued(){
        mQimoReceiver.controlCommand("onContinued");
    }
    
    public void onStopQplay() {
        mQimoReceiver.controlCommand("onStopQplay");
    }
    
    public void setLinkedIP(String linkedip) {
        mLinkedIp = linkedip;
        mQimoReceiver.controlCommand("setLinkedIP",linkedip);
    }
    
    public void setBleLinkedIp(String bleLinkedIp){
        this.mBleLinkedIp=bleLinkedIp;
    }
    
    public void notifyDLNAVolumeState(int percent, boolean isRealMode) {
        mQimoReceiver.controlCommand("notifyDLNAVolumeState",percent,isRealMode);
    }
    
    public void NotifyMessage(String message, boolean isError) {
        mQimoReceiver.controlCommand("NotifyMessage", message, isError);
    }
    
    /**
     * QIMO_EVENT_PAUSE and QIMO_EVENT_PLAYING go to onPaused and onPlaying on the shared instance;
     * any other value does nothing.
     */
    public void onSendVideoEvent(int videoEvent) {
        switch (videoEvent) {
        case QimoHandler.QIMO_EVENT_PAUSE:
            QimoHandler.getInstance().onPaused();
            break;
        case QimoHandler.QIMO_EVENT_PLAYING:
            QimoHandler.getInstance().onPlaying();
            break;
        }
    }
    
    public String getLanderelIP(){
        String landerelIP = (String)mQimoReceiver.controlCommand("getLanderelIP");
        return landerelIP;
    }
    
    /**
     * The size of the receiver's push client set, or 0 when the receiver returns null.
     */
    public int getBindClientNumber(){
        ConcurrentSkipListSet clients = (ConcurrentSkipListSet)mQimoReceiver.controlCommand("getPushServiceClients");
        return clients!=null?clients.size():0;
    }
    
}
