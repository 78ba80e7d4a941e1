/*
 * Turns playback, casting, settings and maintenance events into reports by decoding media-info
 * JSON strings with one shared Gson into PingbackMediaInfo and passing each event to a static
 * PingbackHelper method. A single lazily created instance keeps state across calls: the last
 * decoded media info, a coarse player state, and uptime stamps for seeks, stalls, volume changes
 * and Wi-Fi drops that turn pairs of calls into durations. Push success, continue success and seek
 * calls arm a lag record. The next stall start fills that record and the stall end sends it.
 * Error-log uploads are throttled through JVM system properties holding the last upload time.
 * Nested holder classes carry network, P2P and player status from callers to the helper.
 */
package com.telledex.pingback;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.logupload.LogUploadControl;
import com.telledex.pingback.info.OperationPingbackInfo;
import com.telledex.pingback.util.PingbackUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Obtained only through getInstance, since the constructor is private. Most media methods follow
 * one sequence: checkMediaInfoJson, then decode, then forward to PingbackHelper, and for video
 * events store the decoded info in mMediaInfo. Calls that carry no JSON then reuse that stored
 * info.
 */
public class PingbackManager {
    private static final String TAG = "PingbackManager";
    /**
     * Values stored in playState. Their numeric order matters: sendAPdiscntPingbackInfo treats
     * every value from PLAYER_PLAYING to PLAYER_BUFFER inclusive as active playback. PLAYING,
     * PAUSE and BUFFER must therefore stay contiguous and in that order.
     */
    private static final int PLAYER_IDLE = 1;
    private static final int PLAYER_INIT = 2;
    private static final int PLAYER_ADPLAYING = 3;
    private static final int PLAYER_PLAYING = 4;
    private static final int PLAYER_PAUSE = 5;
    private static final int PLAYER_BUFFER = 6;

    /**
     * Uptime in ms at which a Wi-Fi disconnect was seen during active playback. 0 means none is
     * pending, so a reconnect sends nothing.
     */
    private long wifiDisCntTime = 0;

    /**
     * Uptime of a seek still awaiting its completion call, or -1 when none is pending. Pause, stop
     * and seek completion reset it.
     */
    private long lastSeekTime = -1;
    /**
     * Uptime of the last volume-change report, used for a 30 s throttle. Starting at 0 lets the
     * first change through once uptime exceeds 30 s.
     */
    private long lastVolChangePingback = 0;
    /**
     * Uptime at which the open stall began, or -1 when no stall is open. It is set and cleared
     * together with lagPingbackInfo.
     */
    private long bufferStartTimeStamp = -1;
    /**
     * Label for the next lag report. It is 'start' after push or continue success and 'seek' after
     * a seek. It returns to 'other' as soon as a stall start has used it.
     */
    private String lagType="other";

    /**
     * No method in this class calls this interface. setClient only passes an implementation on to
     * PingbackControl.
     */
    public interface PingbackServeClient {
        void sendPingback(String pingbackContent);
        void sendImportantPingback(String pingbackContent);
    }

    /**
     * InstanceHolder is initialized on the first call. JVM class initialization creates the
     * instance exactly once, even when several threads call this at the same time.
     */
    public static PingbackManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Forwards the device-wide fields unchanged. Nothing is checked or kept in this class.
     */
    public void initEssentialFields(String mediacenterVersion, String deviceID, String mkt,String model, String mac){
        PingbackHelper.initEssentialFields(mediacenterVersion, deviceID, mkt, model, mac);
    }

    public void setBootWay(String bootway){
        PingbackHelper.setBootWay(bootway);
    }

    /**
     * A pushDuration of -1 drops the report with no state change, and rejected JSON also returns
     * before anything changes. On success the decoded info replaces mMediaInfo and the lag record
     * is armed, so the first stall after playback begins reports its delay from this moment. When
     * post is true, content and url are also uploaded as a video error log with an empty error
     * code.
     */
    public void sendPushSucPingbackInfo(String mediaInfoJson, long pushDuration, PlayerStatus ps, NetWorkStatus ns, int fn , long bootDuration , long controllerInitTime, long parseTime, long optimize, long download,boolean post ,String url,String content) {
        Log.d(TAG, "sendPushSucPingbackInfo");
        if (pushDuration == -1) {
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        // Decoding happens only after validation, because an empty string would otherwise reach
        // Gson.
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendPushSucPingbackInfo(mediaInfo, pushDuration,ps, ns, fn, bootDuration, controllerInitTime, parseTime, optimize, download);
        mMediaInfo = mediaInfo;
        lagType="start";
        // Uptime rather than wall-clock time, so a clock change cannot distort the stall delay
        // computed in sendBufferPingbackInfo.
        lastOperationTimeStamp=SystemClock.uptimeMillis();
        if(post)PingbackHelper.uploadVideoErrorLog(content,url,"",mediaInfo);
    }

    /**
     * Unlike most methods, empty JSON is not rejected here. mediaInfo stays null, is forwarded as
     * null, and also replaces mMediaInfo, so later quit or volume reports carry no media info.
     * After sending, playState goes to idle, which stops stall and Wi-Fi drop tracking until a
     * start call.
     */
    public void sendPushFailPingbackInfo(String mediaInfoJson, String errcode,  PlayerStatus ps, NetWorkStatus ns, int fn, String causeEvent,String from) {
        Log.d(TAG, "sendPushFailPingbackInfo");
        PingbackMediaInfo mediaInfo = null;
        if (!TextUtils.isEmpty(mediaInfoJson)) {
            mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        }
        PingbackHelper.sendPushFailPingbackInfo(mediaInfo, errcode, ps, ns, fn ,causeEvent ,from);
        mMediaInfo = mediaInfo;
        playState = PLAYER_IDLE;
    }

    /**
     * Also skips when pushDuration is -1, and treats empty JSON as null media info. Unlike push
     * success, it changes no stored state.
     */
    public void sendPushInterruptPingbackInfo(String mediaInfoJson, long pushDuration,  PlayerStatus ps, NetWorkStatus ns, int fn, long bootDuration , long controllerInitTime, long parseTime, long optimize, long download) {
        Log.d(TAG, "sendPushInterruptPingbackInfo");

        if (pushDuration == -1)
            return;

        PingbackMediaInfo mediaInfo = null;
        if (!TextUtils.isEmpty(mediaInfoJson)) {
            mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        }
        PingbackHelper.sendPushInteruptPingbackInfo(mediaInfo, pushDuration, ps, ns, fn,bootDuration, controllerInitTime, parseTime, optimize, download);
    }


    /**
     * playState goes idle before validation, so the state resets even when the JSON is rejected
     * and nothing is sent.
     */
    public void sendPlayerErrorPingbackInfo(String mediaInfoJson, String errcode, PlayerStatus ps, P2PStatus p2, NetWorkStatus ns, String what) {
        Log.d(TAG, "sendPlayerErrorPingbackInfo");
        playState = PLAYER_IDLE;
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendPlayerErrorPingbackInfo(mediaInfo, errcode, ps, p2, ns, what);
        mMediaInfo = mediaInfo;
    }

    /**
     * Sends the report but leaves mMediaInfo unchanged.
     */
    public void sendPushResultPingbackInfo(String mediaInfoJson, boolean result, NetWorkStatus ns,String sendor,int fun,String again) {
        Log.d(TAG, "sendPushResultPingbackInfo");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendPushResultPingbackInfo(mediaInfo, result, ns,sendor,fun,again);
    }

    /**
     * Arms the lag record the same way sendPushSucPingbackInfo does: the next stall is labelled
     * 'start' and timed from now.
     */
    public void sendContinueSucPingbackInfo(String mediaInfoJson, PlayerStatus ps, NetWorkStatus ns,String fn) {
        Log.d(TAG, "sendContinueSucPingbackInfo");
        if (!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendVideoContinueSucPingbackInfo(mediaInfo, ps, ns, fn);
        mMediaInfo = mediaInfo;
        lagType = "start";
        lastOperationTimeStamp=SystemClock.uptimeMillis();
    }

    /**
     * Like sendPlayerErrorPingbackInfo, the idle reset runs first, so rejected JSON still ends
     * playback tracking.
     */
    public void sendContinueFailPingbackInfo(String mediaInfoJson, String errcode, PlayerStatus ps, NetWorkStatus ns, String cause,String fn) {
        Log.d(TAG, "sendContinueFailPingbackInfo");
        playState = PLAYER_IDLE;
        if (!checkMediaInfoJson(mediaInfoJson)) {
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendVideoContinueFailPingbackInfo(mediaInfo, errcode, ps, ns, cause,fn);
        mMediaInfo = mediaInfo;
    }

    /**
     * Takes no media info and leaves all state unchanged.
     */
    public void sendPushPingbackInfo(boolean result, String sendor, String cloud,NetWorkStatus ns) {
        Log.d(TAG, "sendPushPingbackInfo");
        PingbackHelper.sendPushPingbackInfo(result, sendor, cloud, ns);
    }

    /**
     * The report is sent only when the decoded info has qiyiInfo, but mMediaInfo is replaced
     * either way.
     */
    public void sendResolutionPingbackInfo(String mediaInfoJson, PlayerStatus ps, NetWorkStatus ns) {
        Log.d(TAG, "sendResolutionPingbackInfo");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        if (mediaInfo.qiyiInfo != null){
            PingbackHelper.sendResolutionPingbackInfo(mediaInfo, ps, ns);
        }
        mMediaInfo = mediaInfo;
    }

    /**
     * Only a playing state becomes paused; buffering, ad and idle states stay as they are.
     * Clearing lastSeekTime drops any seek still awaiting completion, so a later seek-complete
     * call sends nothing. Both changes happen before validation, even for rejected JSON.
     */
    public void sendPausePingbackInfo(String mediaInfoJson, NetWorkStatus ns) {
        Log.d(TAG, "sendPausePingbackInfo");
        if(playState ==PLAYER_PLAYING){
            playState =PLAYER_PAUSE;
        }
        lastSeekTime = -1;
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendPausePingbackInfo(mediaInfo, ns);
        mMediaInfo = mediaInfo;
    }

    /**
     * seekOperationTimeStamp is stamped on every call, so stalls reported within 1500 ms of any
     * seek are ignored. A first seek only starts timing and sends nothing. A seek that arrives
     * while an earlier one is still pending reports the earlier one with delay -1, then restarts
     * timing. If the JSON is rejected in that branch, the earlier seek time is kept and the lag
     * record is not re-armed.
     */
    public void sendSeekPingbackInfo(String mediaInfoJson, NetWorkStatus ns,PlayerStatus ps) {
        Log.d(TAG, "sendSeekPingbackInfo");
        seekOperationTimeStamp=SystemClock.uptimeMillis();
        if (lastSeekTime == -1) {
            lastSeekTime = SystemClock.uptimeMillis();
            lagType="seek";
            lastOperationTimeStamp=SystemClock.uptimeMillis();
        } else {
            if(!checkMediaInfoJson(mediaInfoJson)){
                return;
            }

            PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

            PingbackHelper.sendSeekPingbackInfo(mediaInfo, -1, ns,ps);
            mMediaInfo = mediaInfo;
            lastSeekTime = SystemClock.uptimeMillis();
            lagType="seek";
            lastOperationTimeStamp=SystemClock.uptimeMillis();
        }
    }

    /**
     * The delay is the uptime since the pending seek began: a seek at 5000 ms that completes at
     * 5800 ms reports 800. With no pending seek nothing is sent. Rejected JSON returns before the
     * reset below, so the pending seek stays armed.
     */
    public void sendSeekCompletePingbackInfo(String mediaInfoJson, NetWorkStatus ns,PlayerStatus ps) {
        Log.d(TAG, "sendSeekCompletePingbackInfo");
        if (lastSeekTime != -1) {

            if(!checkMediaInfoJson(mediaInfoJson)){
                return;
            }

            long delay = SystemClock.uptimeMillis() - lastSeekTime;
            PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

            PingbackHelper.sendSeekPingbackInfo(mediaInfo, delay, ns,ps);
            mMediaInfo = mediaInfo;
        }
        // Reached both after a report and when no seek was pending, so the next seek starts a
        // fresh pair.
        lastSeekTime = -1;
    }

    /**
     * Forwards fromResolution unchanged together with the decoded info, then stores that info.
     */
    public void sendChangeResPingbackInfo(String mediaInfoJson, int fromResolution, PlayerStatus ps, NetWorkStatus ns) {

        Log.d(TAG, "sendChangeResPingbackInfo");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendChangeResPingbackInfo(mediaInfo, fromResolution, ps, ns);
        mMediaInfo = mediaInfo;
    }

    /**
     * Only a paused state returns to playing, so a resume during an ad, a stall or after a stop
     * leaves the state alone. This runs before validation.
     */
    public void sendResumePingbackInfo(String mediaInfoJson, NetWorkStatus ns) {
        Log.d(TAG, "sendResumePingbackInfo");
        if(playState ==PLAYER_PAUSE){
            playState =PLAYER_PLAYING;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendResumePingbackInfo(mediaInfo, ns);
        mMediaInfo = mediaInfo;
    }

    /**
     * Uses the stored media info. It is null before any media call, after a valid stop, and after
     * a push failure with empty JSON.
     */
    public void sendQuitPingBackInfo(NetWorkStatus ns) {
        Log.d(TAG, "sendQuitPingBackInfo");
        PingbackHelper.sendQuitPingBackInfo(mMediaInfo, ns);
    }

    public void sendChangeVolPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG, "sendChangeVolPingbackInfo");
        // Throttled to one report per 30 s of uptime. After a report at 100000 ms, a change at
        // 120000 ms is dropped because 20000 is not over 30000, and a change at 130001 ms is sent.
        // Dropped changes are not queued or retried.
        if (SystemClock.uptimeMillis() - lastVolChangePingback > 30 * 1000) {
            PingbackHelper.sendChangeVolPingbackInfo(mMediaInfo, ns);
            lastVolChangePingback  = SystemClock.uptimeMillis();
        }
    }

    public void sendAPdiscntPingbackInfo(boolean discnt, String reason,NetWorkStatus ns) {
        Log.d(TAG, "sendAPdiscntPingBackInfo");
        if (discnt == true) {
            // Only playing, paused or buffering states (4 to 6) start the timer; a drop while
            // idle, initializing or showing an ad records nothing. A second drop before
            // reconnecting overwrites the start time.
            if ( (playState >= PLAYER_PLAYING)&&( playState <= PLAYER_BUFFER) )    {
                wifiDisCntTime = SystemClock.uptimeMillis();
            }
        }else {
            // A reconnect with a recorded drop sends the gap as a decimal string: a drop at 40000
            // ms and a reconnect at 43200 ms give '3200'.
            if ( wifiDisCntTime != 0) {
                Long duration = SystemClock.uptimeMillis() - wifiDisCntTime;
                PingbackHelper.sendAPdiscntPingbackInfo(mMediaInfo, Long.toString(duration),reason, ns);
                // Cleared so that a repeated reconnect call does not report the same drop twice.
                wifiDisCntTime = 0;
            }
        }
    }

    /**
     * This method and the next use the stored media info instead of JSON.
     */
    public void sendRenamePingbackInfo(NetWorkStatus ns) {
        Log.d(TAG, "sendRenamePingbackInfo");
        PingbackHelper.sendRenamePingbackInfo(mMediaInfo, ns);
    }

    public void sendSetSkipPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG, "sendSetSkipPingbackInfo");
        PingbackHelper.sendSetSkipPingbackInfo(mMediaInfo, ns);
    }

    /**
     * This method and sendXBJuJiPingbackInfo follow the usual sequence: validate, decode, send,
     * then store the info for later events.
     */
    public void sendXBJinDuPingbackInfo(String mediaInfoJson, boolean isInRange,NetWorkStatus ns) {
        Log.d(TAG, "sendXBJinDuPingbackInfo");
        if (!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendXBJinDuPingbackInfo(mediaInfo, isInRange, ns);
        mMediaInfo = mediaInfo;
    }
    public void sendXBJuJiPingbackInfo(String mediaInfoJson, boolean isContinueVideo,boolean isContinuePush,NetWorkStatus ns) {
        Log.d(TAG, "sendXBJuJiPingbackInfo");
        if (!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendXBJuJiPingbackInfo(mediaInfo, isContinueVideo,isContinuePush, ns);
        mMediaInfo = mediaInfo;
    }

    /**
     * Sends two reports from the same buffer. The first is the earphone exception itself. The
     * second is an exception log that attaches the stored media info and is tagged
     * 'earphone_exit'.
     */
    public void sendEarphoneExceptionPingbackInfo(String buffer,NetWorkStatus ns){
        Log.d(TAG, "sendEarphoneExceptionPingbackInfo");
        PingbackHelper.sendEarphoneExceptionPingback(buffer,ns);

        PingbackHelper.sendExceptionLogPingback(mMediaInfo, buffer,0, "earphone_exit");
    }

    /**
     * From here to sendAirplaySwitchPingbackInfo, each method only logs and forwards the network
     * status. None of them reads or changes playback state.
     */
    public void sendEarphoneStartPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendEarphoneStartPingbackInfo");
        PingbackHelper.sendEarhponeStartPingback(ns);
    }

    public void sendTutorialStartPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendTutorialStartPingbackInfo");
        PingbackHelper.sendTutorialStartPingback(ns);
    }

    public void sendTutorialStopPingbackInfo(NetWorkStatus ns){
        Log.d(TAG,"sendTutorialStopPingbackInfo");
        PingbackHelper.sendTutorialStopPingback(ns);
    }

    public void sendCardFlowClickedPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendCardFlowClickedPingbackInfo");
        PingbackHelper.sendCardFlowClickedPingback(ns);
    }

    public void sendGuideClickedPingbackInfo(NetWorkStatus ns){
        Log.d(TAG,"sendGuideClickedPingbackInfo");
        PingbackHelper.sendGuideClickedPingback(ns);
    }

    public void sendGuideShowedPingbackInfo(NetWorkStatus ns){
        Log.d(TAG,"sendGuideShowedPingbackInfo");
        PingbackHelper.sendGuideShowedPingback(ns);
    }

    public void sendSettingPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendSettingPingbackInfo");
        PingbackHelper.sendSettingPingback(ns);
    }

    public void sendChooseNamePingbackInfo(NetWorkStatus ns){
        Log.d(TAG,"sendChooseNamePingbackInfo");
        PingbackHelper.sendChooseNamePingback(ns);
    }

    public void sendAirplaySwitchPingbackInfo(NetWorkStatus ns){
        Log.d(TAG,"sendAirplaySwitchPingbackInfo");
        PingbackHelper.sendAirplaySwitchPingback(ns);
    }

    /**
     * The helper takes the network status first and the flag second, the reverse of this method.
     * The same applies to the upgrade and download-start calls below.
     */
    public void sendConvenienceModeSwitchPingbackInfo(boolean isOn, NetWorkStatus ns){
        Log.d(TAG,"sendConvenienceModeSwitchPingbackInfo");
        PingbackHelper.sendConvenienceModeSwitchPingbackInfo(ns, isOn);
    }

    public void sendUpgradePingbackInfo(boolean isAutoUpgrade, NetWorkStatus ns){
        Log.d(TAG,"sendUpgradePingbackInfo");
        PingbackHelper.sendUpgradePingbackInfo(ns, isAutoUpgrade);
    }

    public void sendMoreBtnClickedPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendMoreBtnClickedPingbackInfo");
        PingbackHelper.sendMoreBtnClickedPingback(ns);
    }

    public void sendLauncherShowedPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendLauncherShowedPingbackInfo");
        PingbackHelper.sendLauncherShowedPingback(ns);
    }

    public void sendStartDownloadPackagePingbackInfo(boolean isResuming, NetWorkStatus ns) {
        Log.d(TAG,"sendStartDownloadPackagePingbackInfo");
        PingbackHelper.sendStartDownloadPackagePingback(ns, isResuming);
    }

    /**
     * Forwards the outcome, error code and duration unchanged; no duration is computed here.
     */
    public void sendFinishDownloadPackagePingbackInfo(boolean isSuccess, String errorCode, long duration, NetWorkStatus ns) {
        Log.d(TAG,"sendFinishDownloadPackagePingbackInfo");
        PingbackHelper.sendFinishDownloadPackagePingback(isSuccess, errorCode, duration, ns);
    }

    public void sendSetupPingbackInfo(long duration, int netsgl, String networkType, int memorySize, String osVersion,  NetWorkStatus ns) {
        Log.d(TAG,"sendSetupPingbackInfo");
        PingbackHelper.sendSetupPingback(duration, memorySize, osVersion, ns);
    }

    public void sendOtaShowPingbackInfo(int otaStatus, NetWorkStatus ns) {
        Log.d(TAG,"sendShowCheckUpdateButtonPingbackInfo");
        PingbackHelper.sendOtaShowPingbackInfo(otaStatus, ns);
    }

    public void sendOtaNewestPingbackInfo( NetWorkStatus ns) {
        Log.d(TAG,"sendOtaNewestPingbackInfo");
        PingbackHelper.sendOtaNewestPingbackInfo(ns);
    }

    public void sendOtaDwlPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendOtaDwlPingbackInfo");
        PingbackHelper.sendOtaDwlPingbackInfo(ns);
    }

    public void sendOtaInstallPingbackInfo(int otaInsState, NetWorkStatus ns) {
        Log.d(TAG,"sendOtaInstallPingbackInfo");
        PingbackHelper.sendOtaInstallPingbackInfo(otaInsState, ns);
    }

    /**
     * The task and wifi-display methods down to sendWifiDisplayOnPingbackInfo forward their
     * strings unchanged and need no media info.
     */
    public void sendTaskShowPingbackInfo(NetWorkStatus ns){
        Log.d(TAG,"sendTaskShowPingbackInfo");
        PingbackHelper.sendTaskShowPingback(ns);
    }

    public void sendTaskStartPingbackInfo(NetWorkStatus ns){
        Log.d(TAG,"sendTaskStartPingbackInfo");
        PingbackHelper.sendTaskStartPingback(ns);
    }

    public void sendTaskFinishPingbackInfo(String taskName,NetWorkStatus ns){
        Log.d(TAG,"sendTaskFinishPingbackInfo");
        PingbackHelper.sendTaskFinishPingback(taskName, ns);
    }

    public void sendWifiDisplayStartPingbackInfo(String info,NetWorkStatus ns){
        Log.d(TAG,"sendWifiDisplayStartPingbackInfo");
        PingbackHelper.sendWifiDisplayStartPingback(info, ns);
    }

    public void sendWifiDisplayStopPingbackInfo(String info ,NetWorkStatus ns){
        Log.d(TAG,"sendWifiDisplayStopPingbackInfo");
        PingbackHelper.sendWifiDisplayStopPingback(info, ns);
    }

    public void sendWifiDisplayOnPingbackInfo(String operation,NetWorkStatus ns){
        Log.d(TAG,"sendWifiDisplayOnPingbackInfo");
        PingbackHelper.sendWifiDisplayOnPingback(operation, ns);
    }

    /**
     * Cache reports take their file and context strings directly and need no media JSON.
     */
    public void sendDlCacheSucPingback(String fn, String ctx, String format, long playTm, NetWorkStatus ns) {
        Log.d(TAG, "sendDlCacheSucPingback");
        PingbackHelper.sendDlCacheSucPingback(fn, ctx, format, playTm, ns);
    }

    public void sendDlCacheFailPingback(String fn, String ctx, String desc, NetWorkStatus ns) {
        Log.d(TAG, "sendDlCacheFailPingback");
        PingbackHelper.sendDlCacheFailPingback(fn, ctx, desc, ns);
    }

    public void sendRemoveDlCachePingback(NetWorkStatus ns) {
        Log.d(TAG, "sendRemoveDlCachePingback");
        PingbackHelper.sendRemoveDlCachePingback(ns);
    }

    /**
     * Play times under 1000 are dropped before anything is logged or validated. Otherwise the
     * usual sequence applies, and the helper receives false as its third argument.
     */
    public void sendTmPingbackInfo(String mediaInfoJson, int playTime, PlayerStatus ps, P2PStatus ps2, NetWorkStatus ns) {
        if(playTime<1000) return;
        Log.d(TAG, "sendTmPingback,playTime:"+playTime);
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendTmPingbackInfo(mediaInfo, playTime, false, ps, ps2, ns);
        mMediaInfo = mediaInfo;
    }

    /**
     * Pairs a stall start with its end to make one lag report. buffering=true builds the report
     * without sending it; buffering=false sends it with the stall length. Because of the state
     * checks, only a stall that starts while playing is recorded, and only an end that arrives in
     * the buffer state sends it.
     */
    public void sendBufferPingbackInfo(boolean buffering,PlayerStatus ps, P2PStatus ps2, NetWorkStatus ns) {
        Log.d(TAG, "sendBufferPingbackInfo:"+buffering);
        long delay = 0;
        if(buffering){
            if(playState!=PLAYER_PLAYING)return;
            // A stall within 1500 ms of the latest seek call is treated as part of the seek and
            // ignored. playState stays playing, so the matching end call is ignored too.
            if(SystemClock.uptimeMillis() - seekOperationTimeStamp<=1500) return;
            playState=PLAYER_BUFFER;
            // A stall that is already open keeps its original start time and lag record; only the
            // state changes.
            if(bufferStartTimeStamp != -1) {//in buffer
                return;
            }
            bufferStartTimeStamp = SystemClock.uptimeMillis();
            // The delay since the last push success, continue success or seek is reported once.
            // Clearing the stamp makes later stalls report a delay of 0. Example: a push success
            // at 10000 ms and a stall at 12500 ms give a delay of 2500 with lagType 'start'.
            if(lastOperationTimeStamp!=-1){
                delay=SystemClock.uptimeMillis() - lastOperationTimeStamp;
                lastOperationTimeStamp=-1;
            }
            // The record is built now, so it holds the player, P2P and network status at the start
            // of the stall; the end call only adds the duration.
            lagPingbackInfo=PingbackHelper.buildLagPingbackInfo(mMediaInfo,ps,  ps2,  ns,  lagType, delay);
            lagType="other";
        }else{
            // An end call outside the buffer state is ignored. This also covers stalls that were
            // skipped by the seek window or were never recorded.
            if(playState!=PLAYER_BUFFER)return;
            playState=PLAYER_PLAYING;
            if(bufferStartTimeStamp == -1) {//not in buffer
                return;
            }
            // Example: a stall opened at 12500 ms and closed at 14000 ms sends a duration of 1500.
            long duration = SystemClock.uptimeMillis() - bufferStartTimeStamp;
            PingbackHelper.sendLagPingbackInfo(lagPingbackInfo, duration);

            // Clearing both fields lets the next stall start a new record instead of returning
            // early.
            lagPingbackInfo=null;
            bufferStartTimeStamp = -1;
        }
    }

    /**
     * An unfinished stall is discarded without being sent. The idle reset and the lag discard run
     * before validation, so they happen even for rejected JSON. mMediaInfo and the seek timer are
     * cleared only after a valid report.
     */
    public void sendPlayerStopPingbackInfo(String mediaInfoJson, boolean finish, PlayerStatus ps, P2PStatus p2p, NetWorkStatus ns) {
        Log.d(TAG, "sendPlayerStopPingbackInfo, isFinish:" + finish);
        if(lagPingbackInfo!=null){
            lagPingbackInfo=null;
            bufferStartTimeStamp=-1;
        }
        playState = PLAYER_IDLE;
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.sendPlayerPingbackInfo(mediaInfo, finish,"13", ps, p2p ,ns);

        // From now on, events that carry no JSON, such as quit or volume, receive null media info.
        mMediaInfo = null;
        lastSeekTime = -1;
    }
    /**
     * The JSON is not read; only the state changes. The ad state is outside the 4-to-6 range and
     * is not playing, so Wi-Fi drops and stalls go untracked until a start call.
     */
    public void sendPlayerADPlayingPingbackInfo(String mediaInfoJson) {
        Log.d(TAG, "sendPlayerADPlayingPingbackInfo");
        playState = PLAYER_ADPLAYING;
    }
    /**
     * playState becomes playing only after the JSON passes, so a rejected start leaves the
     * previous state. Two player reports are sent for the same info, with codes '15' and then '1',
     * in that order.
     */
    public void sendPlayerStartPingbackInfo(String mediaInfoJson, PlayerStatus ps, P2PStatus p2p, NetWorkStatus ns) {
        Log.d(TAG, "sendPlayerStartPingbackInfo");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        playState = PLAYER_PLAYING;
        PingbackHelper.sendPlayerPingbackInfo(mediaInfo, false,"15", ps, p2p ,ns);
        PingbackHelper.sendPlayerPingbackInfo(mediaInfo, false,"1", ps, p2p ,ns);

        mMediaInfo = mediaInfo;
    }

    /**
     * The music reports here and below validate and decode their JSON but, unlike video events,
     * never store it in mMediaInfo.
     */
    public void sendMusicTmPingback(String type, long time, String mediaInfoJson, String source, NetWorkStatus ns) {
        Log.d(TAG, "sendMusicTmPingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendMusicTmPingbackInfo(type, time, mediaInfo, source, ns);
    }

    /**
     * The mirror and wifi-display duration reports need no media info and forward type and time
     * unchanged.
     */
    public void sendMirrorTmPingback(String type, long time, String mirrorType, String definition, NetWorkStatus ns) {
        Log.d(TAG, "sendMirrorTmPingback");
        PingbackHelper.sendMirrorTmPingbackInfo(type, time, mirrorType, definition, ns);
    }

    public void sendWifiDisplayTmPingback(String type, long time, NetWorkStatus ns) {
        Log.d(TAG, "sendWifiDisplayTmPingback");
        PingbackHelper.sendWifiDisplayTmPingbackInfo(type, time, ns);
    }

    public void sendMusicErrorPingback(String mediaInfoJson, int errorcode, NetWorkStatus ns) {
        Log.d(TAG, "sendMusicErrorPingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendMusicErrorPingbackInfo(mediaInfo, errorcode, ns);
    }

    public void sendMusicPlayedPingbackInfo(String mediaInfoJson, NetWorkStatus ns) {
        Log.d(TAG, "sendMusicPlayedPingbackInfo");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendMusicPlayedPingbackInfo(mediaInfo, ns);
    }

    public void sendLrcShowPingback(String mediaInfoJson, long delay, NetWorkStatus ns) {
        Log.d(TAG, "sendLrcShowPingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendLrcShowPingback(mediaInfo, delay, ns);
    }

    /**
     * The stop, pause and resume command methods forward the resource type and remote flag
     * unchanged and do not touch playState.
     */
    public void sendStopCommandPingback(int resourceType, boolean appRemote, NetWorkStatus ns) {
        Log.d(TAG, "sendStopCommandPingback");
        PingbackHelper.sendStopCommandPingbackInfo(resourceType, appRemote, ns);
    }

    public void sendPauseCommandPingback(int resourceType, boolean appRemote, NetWorkStatus ns) {
        Log.d(TAG, "sendPauseCommandPingback");
        PingbackHelper.sendPauseComamndPingbackInfo(resourceType, appRemote, ns);
    }

    public void sendResumeCommandPingback(int resourceType, boolean appRemote, NetWorkStatus ns) {
        Log.d(TAG, "sendResumeCommandPingback");
        PingbackHelper.sendResumeCommandPingbackInfo(resourceType, appRemote, ns);
    }

    /**
     * Forwards the four storage figures in the same order the helper expects.
     */
    public void sendMediaCenterStartPingback(long internalTotal, long internalLast, long externalTotal, long externalLast, NetWorkStatus ns) {
        Log.d(TAG, "sendMediaCenterStartPingback");
        PingbackHelper.sendMediaCenterStartPingbackInfo(internalTotal, internalLast, externalTotal, externalLast, ns);
    }

    /**
     * The plugin download methods down to sendPluginFailoutPingback only log and forward.
     */
    public void sendPluginStartDownloadPingback(String pluginName, NetWorkStatus ns) {
        Log.d(TAG, "sendPluginStartDownloadPingback");
        PingbackHelper.sendPluginStartDownloadPingback(pluginName, ns);
    }

    public void sendPluginDownloadFailPingback(String pluginName, String errorCode, NetWorkStatus ns) {
        Log.d(TAG, "sendPluginDownloadFailPingback");
        PingbackHelper.sendPluginDownloadFailPingback(pluginName, errorCode, ns);
    }

    public void sendPluginDownloadSucPingback(String pluginName, long totalTime, NetWorkStatus ns) {
        Log.d(TAG, "sendPluginDownloadSucPingback");
        PingbackHelper.sendPluginDownloadSucPingback(pluginName, totalTime, ns);
    }

    public void sendPluginFailoutPingback(String pluginName, NetWorkStatus ns) {
        Log.d(TAG, "sendPluginFailoutPingback");
        PingbackHelper.sendPluginFailoutPingback(pluginName, ns);
    }
    /**
     * Forwards all eighteen values in the same order. Many adjacent parameters are Strings or
     * ints, so a swapped argument still compiles; keep the order matched to the helper.
     */
    public void sendHCDNVersionPingback(String hcdnVersion, NetWorkStatus ns,boolean uploading,String volume, String hcdnVolume, String totalVolume, String hotspotVolume,String hotspotConnections,String hotspotConnectDevice,long time,long remainFlash,int dlcacheNum,int bindClientsNum,int landerel_hu,int landerel_husy,int hdmi_in,boolean registered,String playerType){
        Log.d(TAG, "sendHCDNVersionPingback");
        PingbackHelper.sendHCDNVersionPingbackInfo(hcdnVersion, ns, uploading, volume, hcdnVolume, totalVolume,hotspotVolume,hotspotConnections,hotspotConnectDevice,time,remainFlash,dlcacheNum,bindClientsNum,landerel_hu,landerel_husy,hdmi_in,registered,playerType);
    }

    /**
     * The Dolby, earphone-scene and save-worry methods that follow forward an on/off flag, or
     * nothing but the network status.
     */
    public void sendDolbyShowPingback(NetWorkStatus ns) {
        Log.d(TAG,"sendDolbyShowPingback");
        PingbackHelper.sendDolbyShowPingbackInfo(ns);
    }

    public void sendDolbyScenePingback(boolean on, NetWorkStatus ns) {
        Log.d(TAG,"sendDolbyScenePingback");
        PingbackHelper.sendDolbyScenePingbackInfo(on, ns);
    }

    public void sendEarphoneScenePingback(boolean on, NetWorkStatus ns) {
        Log.d(TAG,"sendEarphoneScenePingback");
        PingbackHelper.sendEarphoneScenePingbackInfo(on, ns);
    }

    public void sendSaveWorryPlayPingback(boolean on, NetWorkStatus ns) {
        Log.d(TAG,"sendSaveWorryPlayPingback");
        PingbackHelper.sendSaveWorryPlayPingbackInfo(on, ns);
    }

    public void sendSaveWorryPausePingback(boolean on, NetWorkStatus ns) {
        Log.d(TAG,"sendSaveWorryPausePingback");
        PingbackHelper.sendSaveWorryPausePingbackInfo(on, ns);
    }

    public void sendSaveWorryFinishPingback(boolean on, NetWorkStatus ns) {
        Log.d(TAG,"sendSaveWorryFinishPingback");
        PingbackHelper.sendSaveWorryFinishPingbackInfo(on, ns);
    }

    public void sendSaveWorryHistoryPingback(NetWorkStatus ns) {
        Log.d(TAG,"sendSaveWorryHistoryPingback");
        PingbackHelper.sendSaveWorryHistoryPingbackInfo(ns);
    }

    public void sendSaveWorrySpeedUpPingback(boolean on, NetWorkStatus ns) {
        Log.d(TAG,"sendSaveWorrySpeedUpPingback");
        PingbackHelper.sendSaveWorrySpeedUpPingbackInfo(on, ns);
    }
    /**
     * The decoded info is sent but not stored. The same holds for the provider-URL, danmaku,
     * auth-error and track-switch reports further down.
     */
    public void sendStillVideoPingback(String mediaInfoJson, String exitmode, long totaltime, String resolution, PlayerStatus ps, NetWorkStatus ns) {
        Log.d(TAG,"sendStillVideoPingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendStillVideoPingbackInfo(mediaInfo, exitmode, totaltime, resolution, ps, ns);
    }
    public void sendOtherProviderUrlPingback(String mediaInfoJson , NetWorkStatus ns) {
        Log.d(TAG,"sendOtherProviderUrlPingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendOtherProviderUrlPingback(mediaInfo,ns);
    }

    /**
     * This method and sendApiPluginListPingback forward the broker name, result and cost time
     * unchanged.
     */
    public void sendApiPluginUrlPingback(String brokerName, String result, long costTime , NetWorkStatus ns){
        Log.d(TAG,"sendApiPluginUrlPingback");
        PingbackHelper.sendApiPluginUrlPingback(brokerName, result, costTime ,ns);
    }
    public void sendApiPluginListPingback(String brokerName, String result, long costTime , NetWorkStatus ns){
        Log.d(TAG,"sendApiPluginListPingback");
        PingbackHelper.sendApiPluginListPingback(brokerName, result, costTime ,ns);
    }

    public void sendWifiWresePingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendWifiWresePingbackInfo");
        PingbackHelper.sendWifiWresePingbackInfo(ns);
    }

    public void sendSetDanmakuPingback(String mediaInfoJson, boolean danmakuState, NetWorkStatus ns) {
        Log.d(TAG, "sendSetDanmakuPingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendSetDanmuPingback(mediaInfo, danmakuState, ns);
    }

    public void sendAuthErrorPingback(String mediaInfoJson, NetWorkStatus ns) {
        Log.d(TAG, "sendAuthErrorPingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendAuthErrorPingback(mediaInfo, ns);
    }

    public void sendSwitchModePingback(String source, NetWorkStatus ns) {
        Log.d(TAG, "sendSwitchModePingback");
        PingbackHelper.sendSwitchOperationModePingback(source, ns);
    }

    public void sendChangeCSizePingback(String param, NetWorkStatus ns) {
        Log.d(TAG, "sendChangeCSizePingback");
        PingbackHelper.sendChangeCSizePingback(param, ns);
    }

    public void sendMemOverflowPingback(String dalvichead, String dalvik, String nativeheap, String natives, String total, NetWorkStatus ns) {
        Log.d(TAG, "sendMemOverflowPingback");
        PingbackHelper.sendMemOverflowPingback(dalvichead, dalvik, nativeheap, natives, total, ns);
    }

    public void sendSwitchTracksPingback(String mediaInfoJson, NetWorkStatus ns) {
        Log.d(TAG, "sendSwitchTracksPingback");
        if (!checkMediaInfoJson(mediaInfoJson)) {
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendSwitchTracksPingback(mediaInfo, ns);
    }

    /**
     * Throttled under its own property key, separate from the video-error key, using
     * LOG_UPLOAD_INTERVAL (one hour unless overridden). The timestamp is written only after valid
     * JSON has led to a send, so rejected JSON does not start the cooldown.
     */
    public void sendLogPingbackInfo(String mediaInfoJson, String logMsg) {
        if(!isLogUploadCoolDown("LogUploadTimeStamp", LOG_UPLOAD_INTERVAL)){
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }

        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendLogPingbackInfo(mediaInfo, LOG_LINENR, "buffer",logMsg);
        // Stored with second precision in local time, the same pattern isLogUploadCoolDown parses.
        // A value it cannot parse counts as no earlier upload.
        System.setProperty("LogUploadTimeStamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    }

    /**
     * Passes the caller's callback through, and applies no cooldown.
     */
    public void sendLogcatPingback(String logContent, String type, LogUploadControl.LogUploadCallback mlogupload) {
        Log.d(TAG, "sendLogcatPingback");
        PingbackHelper.sendLogPingbackInfo(logContent, type, mlogupload);
    }

    /**
     * This method and the next send without media info and without any cooldown.
     */
    public void sendEarphoneLogPingback() {
        PingbackHelper.sendLogPingbackInfo(null, 1000, "earphone");
    }

    public void sendProtocolForbidLogPingback() {
        PingbackHelper.sendLogPingbackInfo(null, 1000, "forbid_protocol");
    }

    /**
     * Shares the 'VideoErrorTimeStamp' key with the other five video-error and XB-fail uploads, so
     * an upload from any one of them blocks all six for five minutes.
     */
    public void sendVideoErrorLogPingback(String mediaInfoJson, String errorcode) {
        if(!isLogUploadCoolDown("VideoErrorTimeStamp", LOG_UPLOAD_COOL_DOWN_INTERVAL)){
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        // The logcat content is dumped at call time, after both checks, so throttled or rejected
        // calls do no dump.
        PingbackHelper.uploadVideoErrorLog(PingbackHelper.dumpLogcatContent(0),"video_error", errorcode, mediaInfo);
        System.setProperty("VideoErrorTimeStamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    }

    public void sendQiyiVideoErrorLogPingback(String mediaInfoJson, String errorcode, String deviceid,String logcat) {
        if(!isLogUploadCoolDown("VideoErrorTimeStamp", LOG_UPLOAD_COOL_DOWN_INTERVAL)){
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        // The local dump comes first; for the error code below, the caller's text is appended
        // after it.
        String logContent = PingbackHelper.dumpLogcatContent(0);
        // for this error code, append the tail of the buffering log
        if("-1017004".equals(errorcode)){
            int length = logcat.length();
            // Keeps only the last 400000 characters: a 450000-character logcat keeps characters
            // 50000 onward.
            if(length> 400000){
                logcat=logcat.substring(length- 400000);
            }
            logContent+=logcat;
        }
        PingbackHelper.uploadQiyiVideoErrorLog(logContent,"video_error", errorcode, mediaInfo,deviceid);
        System.setProperty("VideoErrorTimeStamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    }

    /**
     * Same cooldown and check as the video-error uploads, but it also forwards the device ID and
     * the three extra codes and URLs.
     */
    public void sendQiyiCompatVideoErrorLogPingback(String mediaInfoJson, String errorcode, String deviceid, String tmtsCode, String tmtsUrl, String musUrl) {
        if(!isLogUploadCoolDown("VideoErrorTimeStamp", LOG_UPLOAD_COOL_DOWN_INTERVAL)){
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.uploadQiyiCompatVideoErrorLog(PingbackHelper.dumpLogcatContent(0),"video_error", errorcode, mediaInfo,deviceid,tmtsCode, tmtsUrl, musUrl );
        System.setProperty("VideoErrorTimeStamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    }

    /**
     * Same cooldown key as the video-error uploads, but tagged 'video_xbfail'.
     */
    public void sendVideoXBFailPingback(String mediaInfoJson,String errorCode){
        if(!isLogUploadCoolDown("VideoErrorTimeStamp", LOG_UPLOAD_COOL_DOWN_INTERVAL)){
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.uploadVideoErrorLog(PingbackHelper.dumpLogcatContent(0), "video_xbfail", errorCode, mediaInfo);
        System.setProperty("VideoErrorTimeStamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    }

    /**
     * Qiyi variant of the XB-fail upload; it additionally forwards the device ID.
     */
    public void sendQiyiVideoXBFailPingback(String mediaInfoJson,String errorCode, String deviceid){
        if(!isLogUploadCoolDown("VideoErrorTimeStamp", LOG_UPLOAD_COOL_DOWN_INTERVAL)){
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.uploadQiyiVideoErrorLog(PingbackHelper.dumpLogcatContent(0), "video_xbfail", errorCode, mediaInfo, deviceid);
        System.setProperty("VideoErrorTimeStamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    }

    /**
     * Compat variant of the XB-fail upload; it additionally forwards the device ID and the three
     * extra codes and URLs.
     */
    public void sendQiyiCompatVideoXBFailPingback(String mediaInfoJson,String errorCode, String deviceid, String tmtsCode, String tmtsUrl, String musUrl){
        if(!isLogUploadCoolDown("VideoErrorTimeStamp", LOG_UPLOAD_COOL_DOWN_INTERVAL)){
            return;
        }

        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);

        PingbackHelper.uploadQiyiCompatVideoErrorLog(PingbackHelper.dumpLogcatContent(0), "video_xbfail", errorCode, mediaInfo, deviceid, tmtsCode, tmtsUrl, musUrl);
        System.setProperty("VideoErrorTimeStamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    }

    public void sendMirrorSettingPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendMirrorSettingPingbackInfo");
        PingbackHelper.sendMirrorSettingPingbackInfo(ns);
    }

    public void sendMirrorHighPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendMirrorHighPingbackInfo");
        PingbackHelper.sendMirrorHighPingbackInfo(ns);
    }

    public void sendMirrorMediumPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendMirrorMediumPingbackInfo");
        PingbackHelper.sendMirrorMediumPingbackInfo(ns);
    }

    public void sendMirrorLowPingbackInfo(NetWorkStatus ns) {
        Log.d(TAG,"sendMirrorLowPingbackInfo");
        PingbackHelper.sendMirrorLowPingbackInfo(ns);
    }

    /**
     * The three push-failure uploads skip both the cooldown and the JSON check. Empty JSON yields
     * null media info, and the caller supplies the log content.
     */
    public void uploadVideoPshFailLog(String content,String errcode,String mediaInfoJson){
        PingbackMediaInfo mediaInfo = null;
        if (!TextUtils.isEmpty(mediaInfoJson)) {
            mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        }

        PingbackHelper.uploadVideoErrorLog(content,"video_pshfail", errcode, mediaInfo);
    }

    public void uploadQiyiVideoPshFailLog(String content,String errcode,String mediaInfoJson,String deviceid ){
        PingbackMediaInfo mediaInfo = null;
        if (!TextUtils.isEmpty(mediaInfoJson)) {
            mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        }
        PingbackHelper.uploadQiyiVideoErrorLog(content, "video_pshfail", errcode, mediaInfo,deviceid);
    }

    public void uploadQiyiCompatVideoPshFailLog(String content,String errcode,String mediaInfoJson,String deviceid, String tmtsCode, String tmtsUrl, String musUrl){
        PingbackMediaInfo mediaInfo = null;
        if (!TextUtils.isEmpty(mediaInfoJson)) {
            mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        }
        PingbackHelper.uploadQiyiCompatVideoErrorLog(content, "video_pshfail", errcode, mediaInfo,deviceid, tmtsCode, tmtsUrl, musUrl);
    }

    /**
     * These four media-server logs need valid JSON but have no cooldown and store nothing. Only
     * sendReleaseTimeOutLog passes caller text instead of 0.
     */
    public void sendStartTimeOutLog(String mediaInfoJson) {
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackHelper.sendLogPingbackInfo(gson.fromJson(mediaInfoJson, PingbackMediaInfo.class), 0,"killMediaServerFail1");
    }

    public void sendkillMediaServerFailLog(String mediaInfoJson) {
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackHelper.sendLogPingbackInfo(gson.fromJson(mediaInfoJson, PingbackMediaInfo.class), 0,"killMediaServerFail2");
    }

    public void sendReleaseTimeOutLog(String mediaInfoJson, String logContent) {
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackHelper.sendLogPingbackInfo(gson.fromJson(mediaInfoJson, PingbackMediaInfo.class), logContent,"killMediaServerFail3");
    }

    public void sendkillMediaServerSuccLog(String mediaInfoJson) {
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackHelper.sendLogPingbackInfo(gson.fromJson(mediaInfoJson, PingbackMediaInfo.class), 0 ,"killMediaServer");
    }

    /**
     * Important-log calls send no media info. The error variant attaches a fresh logcat dump along
     * with its type and code.
     */
    public void sendWifiDisplayFailLog(String errorMsg){
        PingbackHelper.sendImportantLog(null,errorMsg,"wifidisplay","","");
    }

    public void sendWifiDisplayErrorLog(String errorType,String errorCode){
        PingbackHelper.sendImportantLog(null,PingbackHelper.dumpLogcatContent(0),"wifidisplayError",errorType,errorCode);
    }

    /**
     * Returns true when more than coolDownTimeInterval ms of wall-clock time have passed since the
     * time stored under the given property key. Callers write the key only after an upload.
     */
    private boolean isLogUploadCoolDown(String logUploadTimeStamp, int coolDownTimeInterval) {
        // The epoch default means that a missing or unparsable property always counts as cooled
        // down.
        Date lastUploadDate = new Date(0);    // 上次上传日志的时间


        // System properties exist only in this process, so every cooldown restarts whenever the
        // process restarts.
        String lastUploadDateString = System.getProperty(logUploadTimeStamp);
        if (lastUploadDateString != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                lastUploadDate = df.parse(lastUploadDateString);
            } catch (ParseException e) {
                Log.w(TAG, "parse date exception", e);
            }
        }

        Date now = new Date();
        // The comparison is strictly greater. With 300000 ms, an upload stored as 10:00:00 allows
        // the next one only after 10:05:00. The stored time drops milliseconds, so the real gap
        // can be up to a second shorter than the interval.
        if ((now.getTime() - lastUploadDate.getTime()) > coolDownTimeInterval)  {
            return true;
        }else {
            Log.v(TAG, "upload log within 5mins, don't upload");
            return false;
        }
    }


    public void sendMirrorFailPingback(NetWorkStatus ns){
        Log.d(TAG,"sendMirrorFailPingback");
        PingbackHelper.sendMirrorFailPingbackInfo(ns);
    }

    /**
     * This method and sendWifiDisplayFailPingback need valid JSON but do not store the decoded
     * info.
     */
    public void sendWifiDisplaySucPingback(String mediaInfoJson,NetWorkStatus ns,String tm1,String tm2,String tm){
        Log.d(TAG,"sendWifiDisplaySucPingback");
        if (!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendWifiDisplaySucPingback(mediaInfo,ns,tm1,tm2,tm);
    }

    public void sendWifiDisplayFailPingback(String mediaInfoJson,NetWorkStatus ns,String causeFailEvent){
        Log.d(TAG,"sendWifiDisplaySucPingback");
        if (!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendWifiDisplayFailPingback(mediaInfo,ns,causeFailEvent);
    }

    /**
     * Forwards the network status only.
     */
    public void sendHDMIInSwitchPingback(NetWorkStatus ns) {
        Log.d(TAG,"sendHDMIinSwitchPingback");
        PingbackHelper.sendHDMIInSwitchPingback(ns);
    }

    /**
     * The subtitle and sound switch reports send the decoded info without storing it.
     */
    public void sendSwitchSubtitlePingback(String mediaInfoJson,NetWorkStatus ns) {
        Log.d(TAG,"sendSwitchSubtitlePingback");
        if(!checkMediaInfoJson(mediaInfoJson)){
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendSwitchSubtitlesPingback(mediaInfo,ns);
    }

    public void sendSwitchSoundPingback( String mediaInfoJson,NetWorkStatus ns) {
        if (!checkMediaInfoJson(mediaInfoJson)) {
            return;
        }
        PingbackMediaInfo mediaInfo = gson.fromJson(mediaInfoJson, PingbackMediaInfo.class);
        PingbackHelper.sendSwitchSoundPingback(mediaInfo, ns);
    }

    /**
     * Holds the network details the caller passes to each report. The fields are package-private
     * and non-final with no accessors, so only code in this package reads them.
     */
    public static class NetWorkStatus {

        int netsgl;
        String networkType;
        int linkSpeed;
        String networkClass;
        String carrierId;

        public NetWorkStatus(int netSgl, String networkType, int linkSpeed, String networkClass, String carrierId) {
            super();
            this.netsgl = netSgl;
            this.networkType = networkType;
            this.linkSpeed = linkSpeed;
            this.networkClass = networkClass;
            this.carrierId = carrierId;
        }
    };

    /**
     * Holds the P2P state for player, stall and time reports. It is read the same package-private
     * way as NetWorkStatus.
     */
    public static class P2PStatus {
        boolean p2pOpen;
        boolean useFlash;

        public P2PStatus(boolean p2pOpen, boolean useFlash) {
            super();
            this.p2pOpen = p2pOpen;
            this.useFlash = useFlash;
        }
    };
    

    
    /**
     * Holds a snapshot of player details for playback reports. The constructor takes 23 positional
     * values. Five adjacent ones (bindClients, landerel_hu, landerel_husy, subtitles_num,
     * playmode) are all int, so a swapped argument compiles silently.
     */
    public static class PlayerStatus {

        boolean isInEarphone; 
        boolean isInAppRemote;
        int danmuStatus;   
        String playerType;

        String HCDNVersion;
        int autoSwitchTime;

        long duration;
        String plugIn;
        String videoFormat;
        String audioFormat;
        boolean isSpeedUp;
        String speed;
        boolean isFullDownload;
        boolean cache;
        String audioTracks;
        String stretchMode;
        boolean starSelected ;
        int bindClients;
        int landerel_hu;
        int landerel_husy;
        int subtitles_num;
        int playmode;
        String soundEffect;

        public PlayerStatus(boolean isInEarphone, boolean isInAppRemote, int danmuStatus, String playerType, String HCDNVersion, int autoSwitchTime, long duration,
        		String plugIn, String videoFormat, String audioFormat, boolean isSpeedUp, String speed, boolean isFullDownload, boolean cache, String audioTracks, String stretchMode, boolean starSelected, int bindClients, int landerel_hu, int landerel_husy ,int subtitles_num, int playmode, String soundEffect)  {
            super();       
            this.isInAppRemote = isInAppRemote;
            this.isInEarphone = isInEarphone;     
            this.danmuStatus  = danmuStatus;

            this.playerType=playerType;
            this.HCDNVersion=HCDNVersion;
            this.autoSwitchTime=autoSwitchTime;
       
            this.duration=duration;
            this.plugIn=plugIn;
            this.videoFormat=videoFormat;
            this.audioFormat=audioFormat;
            this.isSpeedUp=isSpeedUp;
            this.speed=speed;
            this.isFullDownload=isFullDownload;
            this.cache=cache;
            this.audioTracks=audioTracks;
            this.stretchMode=stretchMode;
            this.starSelected=starSelected;
            this.bindClients = bindClients;
            this.landerel_hu=landerel_hu;
            this.landerel_husy=landerel_husy;
            this.subtitles_num = subtitles_num;
            this.playmode = playmode;
            this.soundEffect = soundEffect;
        }
        
    };
    
    /**
     * Only InstanceHolder calls this. The single Gson created here is reused by every decode.
     */
    private PingbackManager() {
        mMediaInfo = null;
        gson = new Gson();
    }
    

    /**
     * Uptime of the latest seek call. It starts at 0, so before any seek the 1500 ms stall filter
     * only matters in the first 1.5 s of uptime.
     */
    private long seekOperationTimeStamp;
    /**
     * Lag report built at stall start and sent at stall end; null when no stall is open.
     */
    private OperationPingbackInfo lagPingbackInfo;
    /**
     * Uptime of the last push success, continue success or seek. The next stall start uses it to
     * compute its delay; -1 when none is pending.
     */
    private long lastOperationTimeStamp=-1;

    static private class InstanceHolder {
        private static final PingbackManager instance = new PingbackManager();
    }

    /**
     * Last decoded video media info, reused by events that carry no JSON. It is null until first
     * set and again after a valid stop.
     */
    private PingbackMediaInfo mMediaInfo;
    /**
     * Player state shared by the stall, pause/resume and Wi-Fi drop logic. Start sets playing.
     * Pause and resume switch only between playing and paused, and stalls only between playing and
     * buffer. Stop, errors, and push or continue failures reset it to idle.
     */
    private static int playState = PLAYER_IDLE;
    private Gson gson;
    
    /**
     * Read once at class load from the tvos.logupload.interval system property.
     */
    private static final int LOG_UPLOAD_INTERVAL = getLOGUPLOADINTERVAL();// in milliseconds
    private static final int ERROR_LOG_UPLOAD_INTERVAL = 300000;
    /**
     * Read once at class load; sendLogPingbackInfo passes it to the helper.
     */
    private static final int LOG_LINENR = getLOGLINENR();
    /**
     * Five minutes, used by every video-error and XB-fail upload.
     */
    private static final int LOG_UPLOAD_COOL_DOWN_INTERVAL = 5*60*1000;// in milliseconds, upload log cool down interval

    /**
     * Registered through setLogDumper. Within this class, sDumper is only stored.
     */
    public static interface LogDumper {
        public String dumpSysLog(int maxNrLines);
    };

    static LogDumper sDumper = null;


    /**
     * A missing or empty property gives 3600000 ms, one hour. Any other value goes to
     * Integer.valueOf, which throws NumberFormatException for non-numeric text. Because this runs
     * during static initialization, that exception makes the class fail to load.
     */
    private static int getLOGUPLOADINTERVAL() {
        String logUploadInterval = PingbackUtil.getSystemProperties("tvos.logupload.interval");
        if (logUploadInterval == null || logUploadInterval.equals(""))
            return (60 * 60 * 1000);
        else {
            Log.d(TAG, "logUploadInterval " + logUploadInterval);
            return Integer.valueOf(logUploadInterval);
        }
    }

    /**
     * Same parsing rule as getLOGUPLOADINTERVAL, with a default of 1000 when the
     * tvos.logupload.linenr property is missing or empty.
     */
    private static int getLOGLINENR() {
        String logLineNr = PingbackUtil.getSystemProperties("tvos.logupload.linenr");
        if (logLineNr == null || logLineNr.equals(""))
            return 1000;
        else {
            Log.d(TAG, "logUploadInterval " + logLineNr);
            return Integer.valueOf(logLineNr);
        }
    }

    public static PingbackControl getPingbackControl() {
        return PingbackControl.getInstance();
    }

    /**
     * Builds a base operation record from the network status alone, with null media info.
     */
    public static OperationPingbackInfo getOperationPingbackInfo(NetWorkStatus ns) {
        return PingbackHelper.getOperationPingbackInfo(null, ns);
    }

    /**
     * Rejects null, empty and the literal text 'null', and sends a log report tagged 'pingback'
     * for each rejection, so every rejected call produces that side report. Only emptiness is
     * checked. Text that is not valid JSON reaches gson.fromJson in the caller, which throws
     * JsonSyntaxException.
     */
    private boolean checkMediaInfoJson(String mediaInfoJson){

        if(TextUtils.isEmpty(mediaInfoJson) || mediaInfoJson.equals("null")){

            PingbackHelper.sendLogPingbackInfo(null, 1000, "pingback");

            return false;
        }
        return true;
    }

    /**
     * The client is kept by PingbackControl, not by this class.
     */
    public void setClient(PingbackServeClient client) {
        PingbackControl.getInstance().setClient(client);
    }

    /**
     * Static, so it can be set before getInstance is ever called.
     */
    public static void setLogDumper(LogDumper dumper) {
        sDumper = dumper;
    }
 
}
