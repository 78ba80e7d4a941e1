package com.telledex.qimo;

import com.telledex.qimo.util.QimoInfo;
import com.telledex.qimo.util.QimoMessage;

import java.util.HashMap;
import java.util.List;

/**
 * Callbacks the Qimo layer invokes on the mirror client. Boolean returns report success or failure
 * back to the caller.
 */
public interface QimoCallbackListener {
    /**
     * Get connection state from mirror  
     * @param status true for connected state,false for disconnected.
     */
    void onConnectionUpdate(boolean status);
    /**
     * Send push video request to client when new video is played.
     * @param videoInfo  video info of Value type.
     * @return boolean  true for success, false for failure.
     */
    boolean onPushVideo(QimoInfo.Value videoInfo);
    
    /**
     * Takes the same Value type as onPushVideo and reports success in the same way.
     */
    boolean onPushNetVideo(QimoInfo.Value videoInfo);
    /**
     * Ask mirror client to handle key event.
     * @param key  keycode of QimoMessage.KeyKind type.
     */
    void onKey(QimoMessage.KeyKind key);
    /**
     * Ask mirror client to handle key long press event.
     * @param key  keycode of QimoMessage.KeyKind type.
     */
    void onLongPress(QimoMessage.KeyKind key);
    /**
     * Ask mirror client to handle volume event.
     * @param key keycode of QimoMessage.KeyKind type.
     */
    void onVolume(QimoMessage.KeyKind key);
    /**
     * set volume aptly to destination device
     * */
    boolean onSetVolume(int volPercent);
    
    /**
     * Ask mirror client to handle fling event.
     * @param key  keycode of QimoMessage.KeyKind type.
     */
    void onFling(QimoMessage.KeyKind key);
    /**
     * Ask mirror client to handle seek event.
     * @param progress percent value,represent current seek progress. 
     */
    int onSeek(int progress);
    /**
     * These take no arguments, so each call is one adjustment step.
     */
    void onScreenAdjustMinus();
    void onScreenAdjustPlus();
    /**
     * Ask mirror client to handle seek event.
     * @param key   keycode of QimoMessage.KeyKind type.
     * @param pos   current play position.
     */
    void onSeek(QimoMessage.KeyKind key, int pos);
    /**
     * Ask mirror client to handle back key event.
     */
    void onBack();
    /**
     * Ask mirror client to handle menu key event.
     */
    void onMenu();
    /**
     * Ask mirror client to handle click key event.
     */
    void onClick();
    /**
     * Ask mirror client to stop play.
     */
    void onExitPlayer();
    /**
     * Ask mirror client to handle play next video request.
     */
    boolean onPlayNext();
    /**
     * Ask mirror client to handle cec command.
     * @param onoff  true for on, false for off.
     */
    void onSetCEC(boolean onoff);
    /**
     * Ask mirror client to handle setDolby command.
     * @param onoff  true for on, false for off.
     */
    boolean onSetDolby(boolean onoff);
    /**
     * These getters are queried by the caller and return the implementation's current settings,
     * with no side effects implied.
     */
    boolean getIsFilterColortext();
    boolean getIsFilterEmoji();
    boolean getIsBlockArea();
    float getFont();
    float getAlpha();
    float getDuration();
    int getDensity();
    void onGetPlayStatus();
    int onGetPosition();
    boolean onStopAudioServer();
    /**
     * Audio parameters are passed as separate ints. The result is a String, whose contents are
     * decided by the implementation.
     */
    String onStartAudioServer(String filePath, int sampleRate, int sampleBits,
            int channelCount, String sessionName);
    void onStopFeedback(String deviceNo);
    void onStartFeedback();
    String onGetFeedbackQRInfo();
    String onGetScreenshot();
    int onGetMirrorPort();
    void onTakeScreenshot(String pcId);
    void onVersionUpdate();
    void onIgnoreUpdate();
    void onReboot();
    void onSetDanmaku(boolean open);
    void onChangeDanmakuConfig(HashMap<String, String> config);
    void onShowMirrorInfo(boolean open);
    String onLandeRelSync();
    String onPhoneSync();
    boolean onSetRes(String res);
    boolean onSetSkipHead(boolean skip);
    
    boolean onSetNetPlayList(QimoInfo.Value value);
    void onPushSubtitle(List<String> list);
    void onSetDebugMode(boolean status);
    boolean onExecCommand(String cmd);
    List<String> onGetSubtitleList();
    String onGetCurSubtitle();
    void onChooseSubtitle(String sub);
    void onAdjustSubtitle(String position, String action);
    void onZoomSubtitle(String scale, String offset);
    void onResetSubtitle();
    void onShowSubtitle(boolean onoff);
    void onVipConsumed();
    void onShowVipQRCode(boolean onoff);
    String onGetMACAddress();
    String onGetPushKey();
    String onGetSN();
    String onGetSession();
    String onGetHDMIResolution();
    void onSetHDMIResolution(String resExt);
    int onGetCacheRemain();
    long onGetCacheLength();
    long onGetCacheTotalLength();
    String onGetCacheState();
    String onGetPCBA();
    /**
     * delayTime is a long, while onGetStopDelay returns an int, so large delays may not read back
     * unchanged.
     */
    void onSetDelayStop(long delayTime,String stopInfo);
    int onGetStopDelay();
    String onGetAirplayStopInfo();
    void onSetAirplayStopInfo(String sentence);
    String onGet69Code();
    void onSwitchToSniff();
    /**
     * Both the feature and its enable flag arrive as strings, not as a boolean.
     */
    void onSetDebugFeature(String feature, String enable);
    String onGetMirrorQuality();
    /**
     * Quality and type are both plain strings; no values are fixed by this interface.
     */
    void onSetMirrorQuality(String mirrorQuality, String type);
    boolean onDeviceRename(String name);
    boolean onGetRemoteControl();
    boolean onGetCEC();
    void onSetp2pUpload(String url);
    boolean onSetRemoteControl(boolean enable);
    boolean onSetSeekControl(boolean enable);
    boolean onSetVolControl(boolean enable);
    boolean onGetVolControl();
    boolean onGetSeekControl();
    boolean onGetSkipInfo();
    boolean onSetVideoSpeed(String speed);

    /**
     * The append flag and the sentence accompany the item list. Returns whether the list was
     * accepted.
     */
    boolean onSetPlayList(List<QimoInfo.QimoListItem> itemList, boolean append, String sentence);

    boolean onPushPicture(QimoInfo.Value value);

    /**
     * Width, height and duration are doubles, so fractional values are allowed.
     */
    void onResizePicture(double width, double height, double duration);

}
