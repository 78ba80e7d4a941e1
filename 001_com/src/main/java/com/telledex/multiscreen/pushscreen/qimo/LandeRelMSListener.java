package com.telledex.multiscreen.pushscreen.qimo;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.R;
import com.telledex.mediacenter.util.DLCacheControlHelper;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.pushscreen.CommandExecutor;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.pushscreen.qimo.util.CacheListInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileNetworkInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileTrafficInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoExecutionResult;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage.KeyKind;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage.KeyType;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoResult;
import com.telledex.multiscreen.pushscreen.qimo.util.SimPinResult;
import com.telledex.multiscreen.qimo.EarphoneController;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.multiscreen.qimo.LandeRelKeyEvent;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.util.SambaBrowser;
import com.telledex.multiscreen.util.WebPluginManager;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.proxy.ProxyServer;
import com.telledex.simpleplayer.subtitle.SubtitleInfo;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.MLog;
import com.telledex.utils.ShellUtil;
import com.telledex.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The host side of every qimo transport: QimoMessageListener (JSON commands),
 * QimoQuickMessageListener (key bytes) and QimoConnectionListener hand their calls to this one
 * object, which carries them out on the LandeRel controllers and LandeRelKeyEvent. Named commands
 * that have no method of their own come through controlCommand, which runs the @Command method of
 * that name.
 */
public class LandeRelMSListener implements QimoCallbackListener {
    private static final String TAG = "LandeRelMSListener";

    /* the misc service's feedback recorder starts on this broadcast, with the phone's id */
    private static final String ACTION_FB_ENTER = "com.fb.cmd.enter";
    /* the misc service's OTA manager restarts the device on this broadcast */
    private static final String ACTION_REBOOT = "com.telledex.reboot";

    private final CommandExecutor mCommandExecutor = new CommandExecutor(this);

    private LandeRelMediaController media() {
        return LandeRelMediaController.getInstance();
    }

    private LandeRelHardwareController hardware() {
        return LandeRelHardwareController.getInstance();
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    @Override
    public Object controlCommand(String command, Object... params) {
        try {
            return mCommandExecutor.invoke(command, params);
        } catch (CommandExecutor.InvocationException e) {
            Log.e(TAG, "InvocationException:", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException:", e);
        }
        return null;
    }

    @Override
    public QimoExecutionResult qimoControlCommand(String command, Object... params) {
        Object ret = controlCommand(command, params);
        if (ret instanceof QimoExecutionResult) {
            return (QimoExecutionResult) ret;
        }
        QimoExecutionResult result = new QimoExecutionResult();
        result.result = Boolean.TRUE.equals(ret);
        return result;
    }

    /* ---- named commands (controlCommand) ---- */

    @CommandExecutor.Command
    public void MLogD(String tag, String msg) {
        MLog.d(tag, msg);
    }

    @CommandExecutor.Command
    public void MLogW(String tag, String msg, Throwable tr) {
        MLog.w(tag, msg, tr);
    }

    /**
     * While the screen shows the HDMI input or a Wi-Fi display, the phone's commands have nothing
     * to act on: only those QimoMessageListener does not flag (sync, position, the HDMI-in and
     * Wi-Fi display switches, smart config) go through.
     */
    @CommandExecutor.Command
    public boolean checkChannelActive(Boolean isCmdError) {
        return !isCmdError || !isScreenTakenOver();
    }

    @CommandExecutor.Command
    public boolean checkQuicklyChannelActive(Byte key) {
        return !isScreenTakenOver();
    }

    private boolean isScreenTakenOver() {
        return WifiDisplayHelper.isInWiFiDisplayMode() || hardware().getHDMIOutput() == 1;
    }

    @CommandExecutor.Command
    public String getOTADebug() {
        return CommonUtil.getOTADebug();
    }

    @CommandExecutor.Command
    public void setOTADebug(String value) {
        CommonUtil.setOTADebug(value);
    }

    /**
     * The key names a constant of SystemProperties.PropertiesName, e.g. "QIMO_DEBUG".
     */
    @CommandExecutor.Command
    public boolean setSystemProperty(String key, String value) {
        try {
            String name = (String) SystemProperties.PropertiesName.class.getField(key).get(null);
            SystemProperties.set(name, value);
            return true;
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "unknown system property " + key);
            return false;
        }
    }

    @CommandExecutor.Command
    public String getQimoErrorMessage() {
        return StringUtils.getString(R.string.phone_msg_wrong_qimo);
    }

    /* ---- connection ---- */

    @Override
    public void onConnectionUpdate(boolean isConnected) {
        hardware().updateConnection(isConnected);
    }

    /* ---- keys ---- */

    @Override
    public void onKey(KeyKind kind) {
        LandeRelKeyEvent.dispatchLandeRelKeyEvent(kind, KeyType.KEY);
    }

    @Override
    public void onFling(KeyKind kind) {
        LandeRelKeyEvent.dispatchLandeRelKeyEvent(kind, KeyType.FLING);
    }

    @Override
    public void onLongPress(KeyKind kind) {
        LandeRelKeyEvent.dispatchLandeRelKeyEvent(kind, KeyType.LONGPRESS);
    }

    @Override
    public void onSeek(KeyKind kind, int step) {
        for (int i = 0; i < step; i++) {
            LandeRelKeyEvent.dispatchLandeRelKeyEvent(kind, KeyType.SEEK);
        }
    }

    @Override
    public void onVolume(KeyKind kind) {
        if (kind == KeyKind.UP) {
            LandeRelPlayerController.adjustVolume(1);
        } else if (kind == KeyKind.DOWN) {
            LandeRelPlayerController.adjustVolume(-1);
        }
    }

    @Override
    public void onBack() {
        onKey(KeyKind.BACK);
    }

    @Override
    public void onClick() {
        onKey(KeyKind.CLICK);
    }

    @Override
    public void onMenu() {
        onKey(KeyKind.MENU);
    }

    @Override
    public void onScreenAdjustMinus() {
        hardware().resizeDisplayMetric(-1);
    }

    @Override
    public void onScreenAdjustPlus() {
        hardware().resizeDisplayMetric(1);
    }

    /* ---- pushes ---- */

    /**
     * A push marked for the cache is downloaded, one marked for preload is prepared, any other one
     * starts playing.
     */
    @Override
    public QimoExecutionResult onPushVideo(QimoInfo.Value value) {
        if (isTrue(value.download_cache)) {
            return media().downloadCache(value, 7);
        }
        if (isTrue(value.preloadvideo)) {
            return media().preloadVideo(value);
        }
        return media().startAuthAndPlay(value, false);
    }

    @Override
    public boolean onPushNetVideo(QimoInfo.Value value) {
        if (isTrue(value.download_cache)) {
            return media().downloadCache(value, 8).result;
        }
        return media().StartPlayNetVideo(value);
    }

    @Override
    public boolean onPushPicture(QimoInfo.Value value) {
        return media().launchPicturePlayer(value);
    }

    @Override
    public boolean onPushAudio(QimoInfo.Value value) {
        return media().launchAudioPlayer(value);
    }

    @Override
    public void onResizePicture(double scale, double x, double y) {
        media().execResizePicture(scale, x, y);
    }

    @Override
    public boolean onSetPlayList(List<QimoInfo.QimoListItem> list, boolean flag, String key) {
        return media().setPlayList(list, key);
    }

    @Override
    public boolean onSetNetPlayList(QimoInfo.Value value) {
        return media().setNetWorkPlayList(value);
    }

    @Override
    public String onPhoneSync() {
        return media().onPhoneSync();
    }

    @Override
    public String onLandeRelSync() {
        return media().onLandeRelSync();
    }

    @Override
    public String onGetSession() {
        return media().getSession();
    }

    @Override
    public String onGetPushKey() {
        return media().getPushKey();
    }

    @Override
    public void onGetPlayStatus() {
        media().getQimoVideoCallbackInfo();
    }

    /* ---- player ---- */

    @Override
    public int onGetPosition() {
        return LandeRelPlayerController.getCurrentPosition();
    }

    /**
     * Absolute position in milliseconds; the reply is the position sought to.
     */
    @Override
    public int onSeek(int position) {
        if (position < 0) {
            return -1;
        }
        LandeRelPlayerController.seekTo(position);
        return position;
    }

    /**
     * The seek bar of the player UI takes seconds.
     */
    @Override
    public int onUISeek(int position) {
        if (position < 0) {
            return -1;
        }
        LandeRelPlayerController.seekUI(position / 1000);
        return position;
    }

    @Override
    public boolean onSetVolume(int volume) {
        return LandeRelPlayerController.setVolume(volume);
    }

    @Override
    public boolean onPlayNext() {
        return LandeRelPlayerController.playNext();
    }

    @Override
    public boolean onPlayPrev() {
        return LandeRelPlayerController.playLast();
    }

    @Override
    public void onExitPlayer() {
        LandeRelPlayerController.exitCurrentPlayer();
    }

    @Override
    public boolean onSetSkipHead(boolean skip) {
        return LandeRelPlayerController.setSkipHeadAndTail(skip);
    }

    @Override
    public boolean onGetSkipInfo() {
        return LandeRelPlayerController.getSkilHeadAndTail();
    }

    @Override
    public QimoExecutionResult onSetRes(String res) {
        return LandeRelPlayerController.setRes(res);
    }

    @Override
    public QimoExecutionResult onSetDolby(boolean enable) {
        return LandeRelPlayerController.setDolby(enable);
    }

    @Override
    public QimoExecutionResult onSetVideoSpeed(String speed) {
        return LandeRelPlayerController.setVideoSpeed(speed);
    }

    @Override
    public QimoExecutionResult onSetAudioTrack(String track) {
        return LandeRelPlayerController.setAudioTrack(track);
    }

    @Override
    public QimoExecutionResult onSetStretchMode(int mode) {
        return LandeRelPlayerController.setStretchMode(mode);
    }

    @Override
    public QimoExecutionResult onSetPlayMode(int mode) {
        return LandeRelPlayerController.setPlayMode(mode);
    }

    @Override
    public QimoExecutionResult onChangeWatchTa(String key, String value) {
        return LandeRelPlayerController.changeWatchTa(key, value);
    }

    @Override
    public void onSetDelayStop(long delay, String type) {
        LandeRelPlayerController.setDelayExit(delay, type);
    }

    @Override
    public void onSetEpisodeCountDown(String key, String value) {
        LandeRelPlayerController.setEpisodeExit(key, value);
    }

    @Override
    public int onGetStopDelay() {
        return LandeRelPlayerController.getStopDelayCountDown();
    }

    @Override
    public boolean onSetRemoteControl(boolean enable) {
        return LandeRelPlayerController.setAppRemoteMode(enable);
    }

    @Override
    public boolean onGetRemoteControl() {
        return LandeRelPlayerController.getAppRemoteMode();
    }

    @Override
    public boolean onSetVolControl(boolean enable) {
        return LandeRelPlayerController.setVolControlMode(enable);
    }

    @Override
    public boolean onGetVolControl() {
        return LandeRelPlayerController.getVolControlMode();
    }

    @Override
    public boolean onSetSeekControl(boolean enable) {
        return LandeRelPlayerController.setSeekControlMode(enable);
    }

    @Override
    public boolean onGetSeekControl() {
        return LandeRelPlayerController.getSeekControlMode();
    }

    @Override
    public void onSetMirrorQuality(String quality, String extra) {
        LandeRelPlayerController.setMirrorQuality(quality, extra);
    }

    @Override
    public String onGetMirrorQuality() {
        return LandeRelPlayerController.getMirrorQuality();
    }

    @Override
    public int onGetMirrorPort() {
        return AirplayHandler.getInstance().getMirrorPort();
    }

    /* ---- subtitles ---- */

    /**
     * Each URL is downloaded under the last part of its path.
     */
    @Override
    public void onPushSubtitle(List<String> subtitles) {
        List<SubtitleInfo> list = new ArrayList<SubtitleInfo>();
        if (subtitles != null) {
            for (String url : subtitles) {
                String name = Uri.parse(url).getLastPathSegment();
                list.add(new SubtitleInfo(name == null ? url : name, url));
            }
        }
        LandeRelPlayerController.downloadSubtitle(list);
    }

    @Override
    public void onZoomSubtitle(String type, String value) {
        LandeRelPlayerController.zoomSubtitle(type, value);
    }

    @Override
    public void onAdjustSubtitle(String type, String value) {
        LandeRelPlayerController.adjustSubtitleDelay(type, value);
    }

    @Override
    public void onShowSubtitle(boolean show) {
        LandeRelPlayerController.showSubtitle(show);
    }

    @Override
    public void onResetSubtitle() {
        LandeRelPlayerController.resetSubtitle();
    }

    @Override
    public void onChooseSubtitle(String subtitle) {
        LandeRelPlayerController.chooseSubtitle(subtitle);
    }

    @Override
    public String onGetCurSubtitle() {
        return LandeRelPlayerController.getCurrentSubtitle();
    }

    @Override
    public List<String> onGetSubtitleList() {
        return LandeRelPlayerController.getSubtitlesList();
    }

    /* ---- bullet comments ---- */

    @Override
    public void onSetDanmaku(boolean enable) {
        LandeRelPlayerController.setDanmakuEnable(enable);
    }

    @Override
    public void onChangeDanmakuConfig(HashMap<String, String> config) {
        LandeRelPlayerController.execChangeDanmakuInfo(config);
    }

    @Override
    public float getAlpha() {
        return LandeRelPlayerController.getDanmuAlpha();
    }

    @Override
    public float getFont() {
        return LandeRelPlayerController.getDanmuFont();
    }

    @Override
    public float getDuration() {
        return LandeRelPlayerController.getDanmuDuration();
    }

    @Override
    public int getDensity() {
        return LandeRelPlayerController.getDanmuDensity();
    }

    @Override
    public boolean getIsFilterEmoji() {
        return LandeRelPlayerController.danmuIsFilterEmoji();
    }

    @Override
    public boolean getIsFilterColortext() {
        return LandeRelPlayerController.danmuIsFilterColortext();
    }

    @Override
    public boolean getIsBlockArea() {
        return LandeRelPlayerController.danmuIsBlockArea();
    }

    /* ---- offline cache ---- */

    @Override
    public int onGetCacheRemain() {
        return LandeRelPlayerController.getCacheRemain();
    }

    @Override
    public long onGetCacheLength() {
        return ProxyServer.getCacheLength();
    }

    @Override
    public long onGetCacheTotalLength() {
        return ProxyServer.getFileLength();
    }

    /**
     * "1" once the local proxy holds the whole file of the video playing, else "0".
     */
    @Override
    public String onGetCacheState() {
        long total = ProxyServer.getFileLength();
        return total > 0 && ProxyServer.getCacheLength() >= total ? "1" : "0";
    }

    @Override
    public CacheListInfo onGetCache() {
        return DLCacheControlHelper.getInstance().getCacheInfo();
    }

    @Override
    public QimoExecutionResult onPlayCache(QimoInfo.Value value) {
        return DLCacheControlHelper.getInstance().playCache(value);
    }

    @Override
    public QimoExecutionResult onDeleteCache(String cacheId) {
        return DLCacheControlHelper.getInstance().deleteCache(cacheId);
    }

    @Override
    public QimoExecutionResult onPauseCache(String cacheId) {
        return DLCacheControlHelper.getInstance().pauseCache(cacheId);
    }

    @Override
    public QimoExecutionResult onResumeCache(String cacheId) {
        return DLCacheControlHelper.getInstance().resumeCache(cacheId);
    }

    /* ---- device ---- */

    @Override
    public boolean onDeviceRename(String name) {
        return hardware().setDeviceName(name);
    }

    @Override
    public boolean onActiveLandeRel() {
        return hardware().activeLandeRel();
    }

    @Override
    public void onSwitchToSniff() {
        hardware().switchToSniffMode();
    }

    @Override
    public void onReboot() {
        ContextUtil.getContext().sendBroadcast(new Intent(ACTION_REBOOT));
    }

    @Override
    public void onFactoryReset() {
        hardware().factoryReset();
    }

    @Override
    public boolean onExecCommand(String command) {
        return ShellUtil.execCommand(command, false).result == 0;
    }

    @Override
    public void onCheckOta() {
        MiscServiceHelper.getInstance().checkOta();
    }

    @Override
    public String[] onGetOta() {
        return MiscServiceHelper.getInstance().getOta();
    }

    @Override
    public void onExcecuteOta() {
        hardware().excecuteUpdate();
    }

    @Override
    public void onIgnoreUpdate() {
        hardware().ignoreUpdate();
    }

    /**
     * The misc service records and uploads the logs; a second request while one is going on is
     * refused.
     */
    @Override
    public QimoExecutionResult onStartFeedback(String info) {
        QimoExecutionResult result = new QimoExecutionResult();
        if (CommonUtil.isRecordingFeedback() || CommonUtil.isUploadingFeedback()) {
            result.msg = StringUtils.getString(R.string.dongle_feedback_reporting);
            return result;
        }
        Intent intent = new Intent(ACTION_FB_ENTER);
        intent.putExtra("id", info);
        ContextUtil.getContext().sendBroadcast(intent);
        result.result = true;
        return result;
    }

    @Override
    public void onSetDebugMode(boolean enable) {
        hardware().setDebugWindow(enable);
    }

    @Override
    public void onSetDebugFeature(String feature, String value) {
        hardware().setDebugMode(feature, value);
    }

    @Override
    public void onShowMirrorInfo(boolean show) {
        hardware().setMirrorInfo(show);
    }

    @Override
    public void onShowVipQRCode(boolean show) {
        SystemProperties.set(SystemProperties.PropertiesName.VIP_QRCODE_SHOW, String.valueOf(show));
    }

    @Override
    public void onShowBindQRCode(boolean show) {
        hardware().showBindQRCode(show);
    }

    @Override
    public void onVipConsumed() {
        hardware().setVipConsumed();
    }

    @Override
    public void onSetp2pUpload(String value) {
        hardware().setManualP2p(value);
    }

    @Override
    public void onTakeScreenshot(String path) {
        hardware().captureScreen(path);
    }

    @Override
    public String onGetScreenshot() {
        return hardware().getScreenshot();
    }

    @Override
    public String onGetMACAddress() {
        return hardware().getMACAddress();
    }

    @Override
    public String onGetPCBA() {
        return hardware().getPCBA();
    }

    @Override
    public String onGetSN() {
        return hardware().getSN();
    }

    @Override
    public String onGet69Code() {
        return hardware().get69Code();
    }

    @Override
    public String onGetDeviceVersion() {
        return hardware().getDeviceVersion();
    }

    @Override
    public String onGetProductName() {
        return hardware().getProductName();
    }

    @Override
    public void onSetShow4K(boolean show) {
        hardware().setShow4K(show);
    }

    @Override
    public boolean onGetShow4K() {
        return hardware().getShow4K();
    }

    @Override
    public QimoExecutionResult onSetHDMIResolution(String resolution) {
        return hardware().setHDMIResolution(resolution);
    }

    @Override
    public String onGetHDMIResolution() {
        return hardware().getHDMIResolution();
    }

    @Override
    public QimoExecutionResult onSetHdmiIn(int hdmiIn) {
        return hardware().setHDMIOutput(hdmiIn);
    }

    @Override
    public int onGetHdmiIn() {
        return hardware().getHDMIOutput();
    }

    @Override
    public void onSetCEC(boolean enable) {
        hardware().setCEC(enable);
    }

    @Override
    public boolean onGetCEC() {
        return hardware().getCEC();
    }

    @Override
    public void onSetAirplayStopInfo(String info) {
        hardware().setAirplayStopInfo(info);
    }

    @Override
    public String onGetAirplayStopInfo() {
        return hardware().getAirplayStopInfo();
    }

    @Override
    public QimoExecutionResult onSetWifiDisplay(boolean enable) {
        return hardware().setWifiDisplay(enable);
    }

    @Override
    public boolean onGetWifiDisplay() {
        return hardware().getWifiDisplay();
    }

    @Override
    public QimoExecutionResult onSetSoundEffect(int effect) {
        return hardware().setSoundEffect(effect);
    }

    @Override
    public QimoExecutionResult onChangeOperationMode(String mode, String firstArg, String secondArg) {
        return hardware().changeOperationMode(mode, firstArg, secondArg);
    }

    @Override
    public String[] onGetLandeRelSsid() {
        return hardware().getLandeRelSsid();
    }

    @Override
    public QimoExecutionResult onSetLandeRelSsid(String ssid, String password, String extra) {
        return hardware().setLandeRelSsid(ssid, password, extra);
    }

    @Override
    public void onStartSmartConfig(String ssid, String password, int type, boolean firstFlag, boolean secondFlag,
            String extra) {
        hardware().onStartSmartConfig(ssid, password, type, firstFlag, secondFlag, extra);
    }

    @Override
    public JsonElement onGetSamba(String path, Integer offset, Integer count, String user, String password,
            String filter) {
        return SambaBrowser.instance().getSamba(path, offset, count, user, password, filter);
    }

    @Override
    public String onGetWebPluginUrl(String plugin) {
        return WebPluginManager.instance().getServerUrl(plugin);
    }

    /**
     * Nothing in the media center keeps activities to join.
     */
    @Override
    public boolean onJoinActivity(String activity) {
        return false;
    }

    @Override
    public JsonElement onGetActivity() {
        return JsonNull.INSTANCE;
    }

    /* ---- mobile network (4G models) ---- */

    @Override
    public boolean onSendMessages(String number, String content, String extra) {
        return hardware().sendSMS(number, content, extra);
    }

    @Override
    public List<QimoResult.Sms> onGetMessages(String type, String start, String count) {
        return hardware().getSMS(type, start, count);
    }

    @Override
    public MobileTrafficInfo onGetMobileTraffic() {
        return hardware().getMobileTrafficInfo();
    }

    @Override
    public boolean onSetMobileTraffic(MobileTrafficInfo info) {
        return hardware().setMobileTrafficInfo(info);
    }

    @Override
    public void onResetMobileTraffic() {
        hardware().resetMobileTraffic();
    }

    @Override
    public MobileNetworkInfo onGetMobileNetworkInfo() {
        return hardware().getMobileNetworkInfo();
    }

    @Override
    public boolean onSetMobileDataSwitch(boolean enable) {
        return hardware().switch4GState(enable);
    }

    @Override
    public boolean onSetPhoneNumber(String number) {
        return hardware().setPhoneNumber(number);
    }

    @Override
    public SimPinResult onGetSimPinStatus() {
        return hardware().getSimPinStatus();
    }

    @Override
    public SimPinResult onVerifySimPin(String pin) {
        return hardware().verifySimPin(pin);
    }

    @Override
    public SimPinResult onSwitchSimPinLock(String pin, boolean enable) {
        return hardware().switchSimPinLock(pin, enable);
    }

    @Override
    public SimPinResult onSetSimPin(String oldPin, String newPin) {
        return hardware().setSimPin(oldPin, newPin);
    }

    /* ---- earphone audio ---- */

    /**
     * The phone's address and its TCP data, UDP data, timing and control ports, and its app
     * version; the reply is "true" or the reason the earphone could not start.
     */
    @Override
    public String onStartAudioServer(String address, int port, int sampleRate, int channelCount, int bitWidth,
            String format) {
        return EarphoneController.startAudioServer(address, port, sampleRate, channelCount, bitWidth, format);
    }

    @Override
    public boolean onStopAudioServer() {
        return EarphoneController.stopAudioServer();
    }
}
