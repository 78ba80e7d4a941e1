/*
 * Process-wide singleton that keeps shared AirPlay playback state and forwards named commands, as
 * strings with arguments, to an IAirplayReceiver through controlCommand. setAirplayReceiver must
 * be called before any forwarding method, because each one dereferences the receiver field.
 * AirplayController writes the stop flag, playing flag, rate and mirror size. onExitVideoPlayer
 * reads the two flags to decide whether to send a "stopped" event back to the sender.
 */
package com.telledex.multiscreen.pushscreen.airplay;

import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.landerel.airplay.IAirplayReceiver;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;

public class AirplayHandler {
	private static final String TAG = AirplayHandler.class.getSimpleName();
	private static AirplayHandler instance;
	/**
	 * Event strings passed to onSendVideoEvent; only the playing value changes local state, and
	 * the stopped value is also sent by the exit callbacks.
	 */
	public static final String AIRPLAY_PLAYING = "playing";
	public static final String AIRPLAY_PAUSED = "paused";
	public static final String AIRPLAY_LOADING = "loading";
	public static final String AIRPLAY_STOPPED = "stopped";
	private IAirplayReceiver mAirplayReceiver;
	/**
	 * True when the sender itself asked for the stop, so the resulting player exit is not echoed
	 * back.
	 */
	private boolean mStopVideoFromAirplay = false;
	/**
	 * Volatile so a size written by one thread is seen by readers of the getters on another.
	 */
	private volatile int mMirrorWidth = 0;
	private volatile int mMirrorHeight = 0;

	private float curRate;
	private boolean isVideoPlaying = false;
	/**
	 * Read from preferences when the singleton is first built, so the preference and feature
	 * helpers must be usable by the first getInstance call.
	 */
	private int mCurQuality = getDefaultMirrorQuality();

	private AirplayHandler() {
	}

	public void setAirplayReceiver(IAirplayReceiver airplayReceiver) {
		this.mAirplayReceiver = airplayReceiver;
	}

	public void exitMirrorMode() {
		mAirplayReceiver.controlCommand("exitMirrorMode");
	}

	public void setMirrorSurface(Surface surface) {
		if (surface != null) {
			mAirplayReceiver.controlCommand("setMirrorSurface", surface);
		}
	}

	public int getMirrorWidth() {
		return mMirrorWidth;
	}

	public int getMirrorHeight() {
		return mMirrorHeight;
	}

	public int getCurMirrorQuality() {
		return mCurQuality;
	}

	public void setCurMirrorQuality(int quality) {
		mCurQuality = quality;
	}

	public int getDefaultMirrorQuality() {
		// The feature-based value is only the fallback used when no quality is stored.
		int defValue = LandeRelFeatureUtils.getInstance().isDongle() ? 3 : 0;
		return SharePrefereceUtil.getInstance().getMirrorQuality(defValue);
	}

	public void onExitVideoPlayer() {
		Log.v(TAG, "onExitVideoPlayer:mStopVideoFromAirplay="
				+ mStopVideoFromAirplay + ",isVideoPlaying=" + isVideoPlaying);
		// "stopped" is sent only if the sender did not request the stop and a "playing" event went
		// out since the last launch; both the stop flag and the rate are reset afterwards.
		if (!mStopVideoFromAirplay && isVideoPlaying) {
			onSendVideoEvent(AIRPLAY_STOPPED);
		}

		mStopVideoFromAirplay = false;
		curRate = 0f;
	}

	
	/**
	 * Lazy creation is synchronized so concurrent first calls share one instance; the other
	 * methods are not synchronized.
	 */
	public static synchronized AirplayHandler getInstance() {
		if (instance == null) {
			instance = new AirplayHandler();
		}
		return instance;
	}
	
	/**
	 * connection close callback
	 */
	public void onCloseVideoChannel() {
		Log.d(TAG, "onCloseVideoChannel");
		mAirplayReceiver.controlCommand("onCloseVideoChannel");
	}

	public void onExitAudioPlayer() {
		Log.d(TAG, "onExitAudioPlayer");
		mAirplayReceiver.controlCommand("onExitAudioPlayer");
	}

	public void onCloseAudioChannel() {
		Log.d(TAG, "onCloseAudioChannel");
		mAirplayReceiver.controlCommand("onCloseAudioChannel");
	}

	public void onExitPicturePlayer() {
		Log.d(TAG, "onExitPicturePlayer");
		mAirplayReceiver.controlCommand("onExitPicturePlayer", AIRPLAY_STOPPED);
	}


	public void setStopVideoFromAirplay(boolean stop) {
		mStopVideoFromAirplay = stop;
	}

	public void setVideoPlaying(boolean isPlaying) {
		isVideoPlaying = isPlaying;
	}

	public void setMirrorSize(int width, int height) {
		mMirrorWidth = width;
		mMirrorHeight = height;
	}

	public void setRate(float rate){
		curRate = rate;
	}

	public float getRate(){
		return curRate;
	}
	public void setMirrorDebugEnable(boolean enable) {
		mAirplayReceiver.controlCommand("setMirrorDebugEnable", enable);

	}
	/**
	 * Change the airplay host name
	 */
	public void changeHostName(String newName) {
		mAirplayReceiver.controlCommand("changeHostName", newName);
	}

	
	/**
	 * init callback listener and start airplay server
	 */
	public boolean startAirplayService(String inerfaceName) {
		boolean ret = false;
		Log.i(TAG, "Register callbcak...");
		// On non-dongle builds the caller's interface name is replaced by the active one, and with
		// no active network the service is not started.
		if (!LandeRelFeatureUtils.getInstance().isDongle()) {
			inerfaceName = NetProfile.getActivedNetworkInerfaceName();
			if (TextUtils.isEmpty(inerfaceName)) {
				Log.e(TAG, "network unavailable");
				return ret;
			}
		}
		boolean useMediaCodec = LandeRelFeatureUtils.getInstance()
				.isAirplayUseMediaCodec();
		boolean useAUMerger = true;
		String airplayDirPath = ContextUtil.getContext().getCacheDir()
				.getAbsolutePath()
				+ File.separator
				+ "airplay";
		File airplayDir = new File(airplayDirPath);
		// mkdir creates only the last folder under the cache directory; if that fails the service
		// is not started.
		if (!airplayDir.exists()) {
			if (!airplayDir.mkdir()) {
				Log.e(TAG, "airplayDir create fail!");
				return ret;
			}
		}
		// The receiver must return a Boolean for "startService", or the cast throws. Arguments go
		// in a fixed order: interface, two names, device name, codec flag, AU merger flag, default
		// quality, cache folder.
		ret = (boolean) mAirplayReceiver.controlCommand("startService",
				/* network inerface name */
				inerfaceName,
				"Reflections", "Reflections", DeviceUtils.getDeviceName(),
				useMediaCodec, useAUMerger, getDefaultMirrorQuality(),
				airplayDirPath);

		Log.i(TAG,
				"Start Airplay Service...[" + (ret ? "Success" : "Fail") + "]");
		return ret;
	}

	/**
	 * stop airplay server
	 */
	public void stopAirplayService() {
		boolean ret = (boolean) mAirplayReceiver.controlCommand("stopService");
		Log.i(TAG, "Stop Airplay Service...[" + (ret ? "Success" : "Fail") + "]");
	}

	/**
	 * send pcm block flag to the receiver
	 */
	public void onSetPcmBlock(boolean isSet) {
		mAirplayReceiver.controlCommand("onSetPcmBlock", isSet);
	}

	/**
	 * when the current video player play is finished
	 */
	public void onVideoPlayFinished(boolean isFinished) {
		mAirplayReceiver.controlCommand("onVideoPlayFinished", isFinished);
	}

	/**
	 * send video event status to airplay server
	 */
	public void onSendVideoEvent(String event) {
		if (TextUtils.equals(event, AIRPLAY_PLAYING)) {
			// Only a "playing" event sets the playing flag; other events leave it as it is until
			// setVideoPlaying clears it.
			isVideoPlaying = true;
		}
		mAirplayReceiver.controlCommand("onSendVideoEvent", event);
	}

	/**
	 * set mirror playing quality
	 */
	public void onSetMirrorQuality(int type) {
		mAirplayReceiver.controlCommand("onSetMirrorQuality", type);
	}

	/**
	 * notify airplay server video player is stopped.
	 */
	public void onNotifyVideoPlayStopped() {
		mAirplayReceiver.controlCommand("onNotifyVideoPlayStopped");
	}

	/**
	 * Retrieve mirror playing quality from the receiver
	 */
	public int onGetMirrorQuality() {
		// The receiver must return an Integer here, or the cast throws.
		return (int) mAirplayReceiver.controlCommand("onGetMirrorQuality");
	}

	/**
	 * send mute flag to the receiver
	 */
	public void onMuteAudio(boolean mute) {
		mAirplayReceiver.controlCommand("onMuteAudio", mute);
	}

	/**
	 * force stop mirror playing
	 */
	public void onStopMirror() {
		mAirplayReceiver.controlCommand("onStopMirror");
	}

	/**
	 * force stop video player
	 */
	public void onStopVideoPlayer() {
		mAirplayReceiver.controlCommand("onStopVideoPlayer");
	}

	/**
	 * port of the mirror service
	 */
	public int getMirrorPort() {
		return (int) mAirplayReceiver.controlCommand("getMirrorPort");
	}

	/**
	 * clear all listeners.
	 */
	public void clearListener() {
		mAirplayReceiver.controlCommand("clearListener");
	}
}
