/*
 * Passes the AirPlay library's video and mirroring callbacks on to the shared AirplayController
 * and logs each one. Status queries return the controller's position, duration, rate and
 * readiness, while play, seek, rate and stop requests are forwarded as they come. Volume commands
 * are applied only on dongle devices. A mirror resolution also updates the debug display, and only
 * a ReadTimeoutException during mirroring sends a failure pingback.
 */
package com.telledex.multiscreen.airplay.proxy;

import android.content.Context;
import android.util.Log;

import com.landerel.airplay.callbacks.VideoCallbackListener;
import com.telledex.mediacenter.R;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.LandeRelToast;

import org.jboss.netty.handler.timeout.ReadTimeoutException;

public class AirplayVideoCallbackListener implements VideoCallbackListener {
	public static String TAG = "AirplayVideoCallbackListener";

	private AirplayController mController = null;

	public AirplayVideoCallbackListener(Context context) {
		mController = AirplayController.getInstance(context);
	}

	@Override
	public String videoGetCurPosition() {
		Log.i(TAG, "Callback ==> videoGetCurPosition");
		return mController.getCurrPos();
	}

	@Override
	public String videoGetDuration() {
		Log.i(TAG, "Callback ==> videoGetDuration");
		return mController.getDuration();
	}

	@Override
	public float videoGetRate() {
		Log.i(TAG, "Callback ==> videoGetRate");
		return mController.getRate();
	}

	@Override
	public boolean videoGetReadyToPlay() {
		Log.i(TAG, "Callback ==> videoGetReadyToPlay");
		return mController.getReadyToPlay();
	}

	@Override
	public void videoPlay(String contentLocation, String startPosition, String sessionID) {
		Log.i(TAG, "Callback ==> videoPlay(" + contentLocation + ", " + startPosition + ")");
		// forceStart true lets launchVideoPlayer hold the URL while the AirPlay picture player is
		// on top, until the sender sets rate 1.0.
		mController.launchVideoPlayer(contentLocation, startPosition, sessionID, true);
	}

	@Override
	public void videoSeekTo(String destinaton) {
		Log.i(TAG, "Callback ==> videoSeekTo(" + destinaton + ")");
		mController.videoPlayerSeek(destinaton);
	}

	@Override
	public void videoSetRate(String rate) {
		Log.i(TAG, "Callback ==> videoSetRate(" + rate + ")");
		mController.videoPlayerSetRate(rate);
	}

	@Override
	public void videoSetVolume(String volume){
		Log.i(TAG, "Callback ==> videoSetVolume(" + volume + ")");
		if (!CommonUtil.isDongle()){
			Log.d(TAG, "ignore airplay video set volume cmd on tvapp");
			return;
		}
		mController.setVideoVolumn(volume);
	}

	@Override
	public void videoStop(String sessionID) {
		Log.i(TAG, "Callback ==> videoStop");
		mController.exitVideoPlayer(sessionID);
	}

	@Override
	public void startMirrorMode(int port) {
		Log.i(TAG, "Callback ==> startMirrorMode");
		mController.startMirrorMode(port);
	}

	@Override
	public void stopMirrorMode() {
		Log.i(TAG, "Callback ==> stopMirrorMode");
		mController.stopMirrorMode();
	}

	@Override
	public void notifyMirrorResolution(final int width, final int height){
		Log.i(TAG, "Callback ==> notifyMirrorResolution(" + width + ", " + height + ")");
		mController.notifyMirrorResolution(width, height);
		QimoDebug.getInstance().updateMirrorResolution(width, height);
	}

	@Override
	public void notifyMirrorStreamInfo(int from) {

	}

	@Override
	public void notifyMirrorInfo(int fps, int bitRate){
		Log.i(TAG, "Callback ==> notifyMirrorInfo(" + fps + ", " + bitRate + ")");
		QimoDebug.getInstance().updateMirrorInfo(fps, bitRate);
	}

	@Override
	public void mirrorException(Throwable e) {
		Log.i(TAG, "mirrorException: " + (e == null ? "" : e.getClass().getName()));
		// Other exception types are only logged.
		if (e != null && e instanceof ReadTimeoutException){
			PingbackManager.getInstance().sendMirrorFailPingback();
		}
	}

	@Override
	public void notifyMirrorMediaCodecUnsupported() {
		Log.i(TAG, "Opening Mirror Failed, Android Version not compatable");
		LandeRelToast.makeText(ContextUtil.getContext(), R.string.mirror_not_supported, 3500L).show();
	}
}
