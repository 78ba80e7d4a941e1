/*
 * Declares the callbacks a host implements to serve remote requests: getters that return device,
 * player or cache values, void notifications for keys and settings, and actions that report their
 * outcome as a boolean, a QimoExecutionResult or a SimPinResult. QimoConnectionListener uses it to
 * pass on connection changes through onConnectionUpdate.
 */
package com.telledex.multiscreen.pushscreen.qimo;

import com.google.gson.JsonElement;
import com.telledex.multiscreen.pushscreen.qimo.util.CacheListInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileNetworkInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileTrafficInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoExecutionResult;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoResult;
import com.telledex.multiscreen.pushscreen.qimo.util.SimPinResult;

import java.util.HashMap;
import java.util.List;

public interface QimoCallbackListener {

    /**
     * Generic entry point taking a command name and any arguments; it returns a plain Object, so
     * callers cast, while qimoControlCommand takes the same arguments but returns a
     * QimoExecutionResult.
     */
    Object controlCommand(String command, Object... params);

    float getAlpha();

    int getDensity();

    float getDuration();

    float getFont();

    boolean getIsBlockArea();

    boolean getIsFilterColortext();

    boolean getIsFilterEmoji();

    boolean onActiveLandeRel();

    void onAdjustSubtitle(String type, String value);

    void onBack();

    void onChangeDanmakuConfig(HashMap<String, String> config);

    /**
     * Like onChangeWatchTa and the other setters returning QimoExecutionResult, this reports its
     * outcome through that object rather than a boolean.
     */
    QimoExecutionResult onChangeOperationMode(String mode, String firstArg, String secondArg);

    QimoExecutionResult onChangeWatchTa(String key, String value);

    void onCheckOta();

    void onChooseSubtitle(String subtitle);

    void onClick();

    /**
     * Receives the boolean connection status that QimoConnectionListener forwards from
     * onReceiveDeviceConnect.
     */
    void onConnectionUpdate(boolean isConnected);

    QimoExecutionResult onDeleteCache(String cacheId);

    boolean onDeviceRename(String name);

    void onExcecuteOta();

    boolean onExecCommand(String command);

    void onExitPlayer();

    void onFactoryReset();

    /**
     * onFling, onKey, onLongPress and onVolume each take only a KeyKind, so which gesture it was
     * is told by the method called.
     */
    void onFling(QimoMessage.KeyKind kind);

    String onGet69Code();

    JsonElement onGetActivity();

    String onGetAirplayStopInfo();

    boolean onGetCEC();

    CacheListInfo onGetCache();

    long onGetCacheLength();

    int onGetCacheRemain();

    String onGetCacheState();

    long onGetCacheTotalLength();

    String onGetCurSubtitle();

    String onGetDeviceVersion();

    String onGetHDMIResolution();

    int onGetHdmiIn();

    String onGetMACAddress();

    /**
     * Start and count arrive as strings, so any numeric use needs parsing by the implementer.
     */
    List<QimoResult.Sms> onGetMessages(String type, String start, String count);

    int onGetMirrorPort();

    String onGetMirrorQuality();

    MobileNetworkInfo onGetMobileNetworkInfo();

    MobileTrafficInfo onGetMobileTraffic();

    String[] onGetOta();

    String onGetPCBA();

    /**
     * The only onGet method declared void; the rest return their value.
     */
    void onGetPlayStatus();

    int onGetPosition();

    String onGetProductName();

    String onGetPushKey();

    boolean onGetRemoteControl();

    String onGetSN();

    /**
     * Offset and count are boxed Integer, so unlike the int parameters elsewhere they can be null.
     */
    JsonElement onGetSamba(String path, Integer offset, Integer count, String user, String password, String filter);

    String onGetScreenshot();

    boolean onGetSeekControl();

    String onGetSession();

    boolean onGetShow4K();

    /**
     * One of four methods returning SimPinResult, with onSetSimPin, onSwitchSimPinLock and
     * onVerifySimPin.
     */
    SimPinResult onGetSimPinStatus();

    boolean onGetSkipInfo();

    int onGetStopDelay();

    List<String> onGetSubtitleList();

    String[] onGetLandeRelSsid();

    boolean onGetVolControl();

    String onGetWebPluginUrl(String plugin);

    boolean onGetWifiDisplay();

    void onIgnoreUpdate();

    boolean onJoinActivity(String activity);

    void onKey(QimoMessage.KeyKind kind);

    void onLongPress(QimoMessage.KeyKind kind);

    void onMenu();

    QimoExecutionResult onPauseCache(String cacheId);

    String onPhoneSync();

    QimoExecutionResult onPlayCache(QimoInfo.Value value);

    boolean onPlayNext();

    boolean onPlayPrev();

    boolean onPushAudio(QimoInfo.Value value);

    boolean onPushNetVideo(QimoInfo.Value value);

    boolean onPushPicture(QimoInfo.Value value);

    void onPushSubtitle(List<String> subtitles);

    QimoExecutionResult onPushVideo(QimoInfo.Value value);

    void onReboot();

    void onResetMobileTraffic();

    void onResetSubtitle();

    /**
     * Scale and the x, y coordinates are doubles, the only floating-point parameters in the
     * interface.
     */
    void onResizePicture(double scale, double x, double y);

    QimoExecutionResult onResumeCache(String cacheId);

    void onScreenAdjustMinus();

    void onScreenAdjustPlus();

    /**
     * Overloaded: this form takes an absolute position and returns an int, while the next takes a
     * KeyKind and a step and returns nothing; onUISeek has the same int-in, int-out shape under a
     * separate name.
     */
    int onSeek(int position);

    void onSeek(QimoMessage.KeyKind kind, int step);

    boolean onSendMessages(String number, String content, String extra);

    void onSetAirplayStopInfo(String info);

    QimoExecutionResult onSetAudioTrack(String track);

    void onSetCEC(boolean enable);

    void onSetDanmaku(boolean enable);

    void onSetDebugFeature(String feature, String value);

    void onSetDebugMode(boolean enable);

    /**
     * The delay is a long, paired with a type string.
     */
    void onSetDelayStop(long delay, String type);

    QimoExecutionResult onSetDolby(boolean enable);

    void onSetEpisodeCountDown(String key, String value);

    QimoExecutionResult onSetHDMIResolution(String resolution);

    QimoExecutionResult onSetHdmiIn(int hdmiIn);

    void onSetMirrorQuality(String quality, String extra);

    boolean onSetMobileDataSwitch(boolean enable);

    boolean onSetMobileTraffic(MobileTrafficInfo info);

    boolean onSetNetPlayList(QimoInfo.Value value);

    boolean onSetPhoneNumber(String number);

    /**
     * Takes the items plus a flag and a key, whereas onSetNetPlayList takes a single
     * QimoInfo.Value.
     */
    boolean onSetPlayList(List<QimoInfo.QimoListItem> list, boolean flag, String key);

    QimoExecutionResult onSetPlayMode(int mode);

    boolean onSetRemoteControl(boolean enable);

    QimoExecutionResult onSetRes(String res);

    boolean onSetSeekControl(boolean enable);

    void onSetShow4K(boolean show);

    SimPinResult onSetSimPin(String oldPin, String newPin);

    boolean onSetSkipHead(boolean skip);

    QimoExecutionResult onSetSoundEffect(int effect);

    QimoExecutionResult onSetStretchMode(int mode);

    QimoExecutionResult onSetLandeRelSsid(String ssid, String password, String extra);

    QimoExecutionResult onSetVideoSpeed(String speed);

    boolean onSetVolControl(boolean enable);

    boolean onSetVolume(int volume);

    QimoExecutionResult onSetWifiDisplay(boolean enable);

    void onSetp2pUpload(String value);

    void onShowBindQRCode(boolean show);

    void onShowMirrorInfo(boolean show);

    void onShowSubtitle(boolean show);

    void onShowVipQRCode(boolean show);

    /**
     * Takes the address, port and audio format details and returns a String; onStopAudioServer
     * takes no arguments and returns a boolean.
     */
    String onStartAudioServer(String address, int port, int sampleRate, int channelCount, int bitWidth, String format);

    QimoExecutionResult onStartFeedback(String info);

    void onStartSmartConfig(String ssid, String password, int type, boolean firstFlag, boolean secondFlag, String extra);

    boolean onStopAudioServer();

    SimPinResult onSwitchSimPinLock(String pin, boolean enable);

    void onSwitchToSniff();

    String onLandeRelSync();

    void onTakeScreenshot(String path);

    int onUISeek(int position);

    SimPinResult onVerifySimPin(String pin);

    void onVipConsumed();

    void onVolume(QimoMessage.KeyKind kind);

    void onZoomSubtitle(String type, String value);

    QimoExecutionResult qimoControlCommand(String command, Object... params);
}
