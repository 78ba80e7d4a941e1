/*
 * Starts and stops streaming of the TV's audio to a phone acting as an earphone. startAudioServer
 * checks the device type and several special modes of MediaCenterStateMachine in a fixed order and
 * refuses with a localized message, otherwise it starts the Earphone singleton and returns the
 * string "true". The first successful start also registers one sender callback. That callback
 * turns earphone lifecycle events into state-machine messages, sticky broadcasts and P2P settings.
 * stopAudioServer does something only after a start has set mEarphone, and both paths reset the
 * video delay through setVideoDelay.
 */
package com.telledex.multiscreen.qimo;

import android.content.Intent;
import android.util.Log;

import com.landerel.audiorecordtest.AudioDataSender;
import com.landerel.audiorecordtest.Earphone;
import com.landerel.audiorecordtest.EarphoneSenderCallback;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.MediaCenterStateMachine.SpecialMode;
import com.telledex.mediacenter.R;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class EarphoneController {
    private static final String TAG = "Earphone";
    /**
     * Stays null until the first start that passes every check, and is never cleared afterwards;
     * it also serves as the marker that the callback is registered.
     */
    private static Earphone mEarphone = null;
    /**
     * Last video delay reported by the sender callback, in ms; it is set to 0 when the earphone
     * stops.
     */
    public static long sLastVideoDelay = 0;

    /**
     * Every return path overwrites the initial "false", so callers receive either "true" or a
     * localized refusal message. The checks run in this order: dongle, audio play mode, mirror
     * mode, audio bypass mode, sound effect mode.
     */
    public static String startAudioServer(String phoneserverIP, int phoneAudioDataPort, int phoneAudioDataPortUdp, int phoneTimingPort, int phoneControlPort, String appVer) {

        String ret = "false";

        // On any device other than a dongle the earphone is refused before any mode is checked.
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            Log.d(TAG, "earphone is not supported");
            ret = StringUtils.getString(R.string.phone_msg_not_supported);
            LandeRelToast.makeText(ContextUtil.getContext(), ret, 3500).show();
            return ret;
        }

        boolean bMode = MediaCenterStateMachine.getInstance().isSpecialModeOn(SpecialMode.AUDIOPLAYMODE);
        if (bMode) {
            Log.d(TAG, "earphone is forbidden by audio now");
            ret = StringUtils.getString(R.string.audio_earphone_app);
            LandeRelToast.makeText(ContextUtil.getContext(), ret, 3500).show();
            return ret;
        } else {
            // The mirror-mode refusal returns its message without showing a toast, unlike the
            // other refusals.
            bMode = MediaCenterStateMachine.getInstance().isSpecialModeOn(SpecialMode.MIRRORMODE);
            if (bMode){
                Log.d(TAG,"earphone is forbidden by mirror now"); 
                ret = StringUtils.getString(R.string.mirror_earphone_app);     
                return ret;
            }
        }
        if (MediaCenterStateMachine.getInstance().isSpecialModeOn(SpecialMode.AUDIOBYPASSMODE)) {
            Log.d(TAG, "AUDIOBYPASSMODE now, forbid earphone");
            ret = StringUtils.getString(R.string.dolby_disable_earphone);
            LandeRelToast.makeText(ContextUtil.getContext(), ret, 3500).show();
            return ret;
        }

        if (MediaCenterStateMachine.getInstance().isSpecialModeOn(SpecialMode.SOUNDEFFECTMODE)) {
            Log.d(TAG, "SOUNDEFFECTMODE now, forbid earphone");
            ret = StringUtils.getString(R.string.soundeffect_disable_earphone);
            LandeRelToast.makeText(ContextUtil.getContext(), ret, 3500).show();
            return ret;
        }

        // The callback is registered only when mEarphone is still null, so later starts reuse the
        // same Earphone instance and callback.
        if (null == mEarphone) {
            mEarphone = Earphone.getInstance();
            AudioDataSender.SetCallback(new EarphoneSenderCallback() {
                // The delay is narrowed to int for the SET_VIDEO_DELAY message, while
                // sLastVideoDelay keeps the long value as received.
                public void SetVideoDelay(long video_delay_ms) {
                    Log.d(TAG, "AudioDataSender SetVideoDelay=" + video_delay_ms);
                    setVideoDelay((int)video_delay_ms);
                    sLastVideoDelay = video_delay_ms;
                }

                // Sends MIN_VOLUMN, a delayed RESUME_PLAYER and then MAX_VOLUMN in that order,
                // after marking earphone mode on. It then publishes the new state to callback
                // info, the state machine, a sticky broadcast and the P2P settings.
                public void Started() {
                    Log.i(TAG, "Earphone started");
                    MediaCenterStateMachine.getInstance().updateEarphoneMode(true);
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.MIN_VOLUMN);
                    MediaCenterStateMachine.getInstance().sendMessageDelayed(MediaCenterStateMachine.Msg.RESUME_PLAYER, 9, 50);
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.MAX_VOLUMN);
                    QimoVideoCallbakInfo.setEarphoneState(true);
                    LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"state", true});
                    Intent intent = new Intent("com.landerel.earphone.state");
                    intent.putExtra("state", "start");
                    // The broadcast is sticky, so a receiver registered later still gets the last
                    // start or stop state.
                    ContextUtil.getContext().sendStickyBroadcast(intent);
                    P2PUtils.setEarphoneState(true);
                    // The reset happens before UPDATE_P2P_CONFIG is queued, the same order used in
                    // Stopped, so the update runs on the state just written by
                    // P2PUtils.setEarphoneState.
                    MediaCenterStateMachine.getInstance().resetUpdateP2PConfig();
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_P2P_CONFIG);
                }

                // Runs the same teardown for every stop. Only when isNormal is false does it also
                // pause the player, send errorOccur and report the reason in an exception
                // pingback.
                public void Stopped(boolean isNormal,String reason) {
                    Log.i(TAG, "Earphone stopped, isNormal: " + isNormal);
					MediaCenterStateMachine.getInstance().updateEarphoneMode(false);
					// Set back to true on stop; startAudioServer sets it to false just before each
					// start.
					CommonUtil.setAirplayAcceptStopEarphone(true);     
                    if (!isNormal) {
						MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.PAUSE_PLAYER, 9);
                    }

                    // Any underrun flagged by BeginUnderRun is cleared here, because
                    // FinishUnderRun may never arrive once the stream has stopped.
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"underrun", false});
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UNMAX_VOLUMN);
                    QimoVideoCallbakInfo.setEarphoneState(false);
                    LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                    if (!isNormal) {
                        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"errorOccur"});
                        PingbackManager.getInstance().sendEarphoneExceptionPingbackInfo(reason,PingbackUtils.getNetworkStatus());
                    }
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"state", false});
                    Intent intent = new Intent("com.landerel.earphone.state");
                    intent.putExtra("state", "stop");
                    ContextUtil.getContext().sendStickyBroadcast(intent);
                    
                    // The delay goes back to 0 both through the state machine and in
                    // sLastVideoDelay.
                    setVideoDelay(0);
                    sLastVideoDelay = 0; 
                    P2PUtils.setEarphoneState(false);
                    MediaCenterStateMachine.getInstance().resetUpdateP2PConfig();
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_P2P_CONFIG);
                }

                // BeginUnderRun and FinishUnderRun send the same underrun event with true and then
                // false.
                public void BeginUnderRun() {
                    Log.i(TAG, "Earphone underrun begin");
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"underrun", true});
                }

                public void FinishUnderRun() {
                    Log.i(TAG, "Earphone underrun finish");
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"underrun", false});
                }

                // A forced resync sends a resync event and also uploads the earphone log pingback.
                public void ForceSync() {
                    Log.i(TAG, "Earphone force resync");
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"resync"});
                    PingbackManager.getInstance().sendEarphoneLogPingback();
                }

                public void StartAudioPlay() {
					Log.i(TAG, "Earphone audio start");
                    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.EARPHONE_EVENT, new Object[]{"startAudio"});
                }
            });
        }
        // Any AirPlay video player is stopped before the earphone starts.
        AirplayHandler.getInstance().onStopVideoPlayer();
        CommonUtil.setAirplayAcceptStopEarphone(false);
        // The phone address is stored for callback info before Start is called.
        QimoVideoCallbakInfo.setEarphoneIP(phoneserverIP);
        // appVer "12" gives 12; null, empty or non-numeric text such as "1.2" gives 0.
        int version = parseInt(appVer, 0);
        AudioDataSender.SetReceiverVersion(version);
        // The ports are passed through as received, with no range check here.
        mEarphone.Start(phoneserverIP, phoneAudioDataPort, phoneAudioDataPortUdp, phoneTimingPort, phoneControlPort);
        PingbackManager.getInstance().sendEarphoneStartPingbackInfo(PingbackUtils.getNetworkStatus());
        ret = "true";
        return ret;
    }

    /**
     * Returns false only when no start has ever succeeded. Otherwise it returns true, even in
     * audio play mode, where Stop is skipped and only the video delay is reset.
     */
    public static boolean stopAudioServer() {
        boolean ret = false;
        if (null != mEarphone) {
            // In audio play mode the earphone is left running and the volume is not unmaxed.
            if (!MediaCenterStateMachine.getInstance().isSpecialModeOn(SpecialMode.AUDIOPLAYMODE)) {
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UNMAX_VOLUMN);
                mEarphone.Stop();
            }
            setVideoDelay(0);
            ret = true;
        }
        return ret;
    }

    /**
     * Only queues SET_VIDEO_DELAY on the state machine and returns true, whatever the state
     * machine later does with the message.
     */
    public static boolean setVideoDelay(int delayInMs) {
        Log.i(TAG, "set videoDelay in ms: " + delayInMs);
        MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SET_VIDEO_DELAY, delayInMs);
        return true;
    }

    /**
     * Returns defaultInt for empty input and for any text Integer.parseInt rejects, because the
     * exception is swallowed.
     */
    private static int parseInt(String integer, int defaultInt) {
        int ret = defaultInt;
        if (!StringUtils.isEmpty(integer)) {
            try {
                ret = Integer.parseInt(integer);
            } catch (Exception e) {}
        }
        return ret;
    }
}
