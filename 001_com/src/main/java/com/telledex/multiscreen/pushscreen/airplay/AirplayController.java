/*
 * Turns incoming AirPlay sender requests for audio, pictures, video, mirroring, volume, seek and
 * rate into calls on RemoteController and messages to MediaCenterStateMachine, and answers the
 * sender's queries for position, duration and rate. It shares playback flags, rate and mirror size
 * with the AirplayHandler singleton, which reads them when a player exits. A video request that
 * arrives paused is only stored in mVideoUrl and mStartPosition. A later videoPlayerSetRate with
 * rate 1 replays it through launchVideoPlayer. mAudioMediaInfo is filled in place by the metadata
 * and album callbacks before each UI refresh.
 */
package com.telledex.multiscreen.pushscreen.airplay;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.landerel.airplay.IAirplayController;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.controller.RemoteController;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.multiscreen.util.PushMediaPreprocessor;
import com.telledex.pingback.PingbackManager;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jboss.netty.handler.timeout.ReadTimeoutException;

public class AirplayController implements IAirplayController {
	private static final String TAG = AirplayController.class.getSimpleName();
	/**
	 * Width of the sender's decibel-style volume range; setVolume uses it to map that range onto 0
	 * to 100.
	 */
	private static final int AIRPLAY_VOLUME_INTERVAL = 30;
	private Context mContext;
	private RemoteController mRemoteController;
	/**
	 * One audio media object reused across launchAudioPlayer, updateAudioInfo and
	 * updateAlbumPicture; exitAudioPlayer replaces it so the next session starts with empty track
	 * fields.
	 */
	private MediaInfo mAudioMediaInfo;
	private AirplayHandler mAirplayHandler;
	/**
	 * Session id of the last accepted launchVideoPlayer call; exitVideoPlayer compares against it
	 * to decide whether a stop concerns the current video.
	 */
	private String curSession = "";
	/**
	 * A non-null mVideoUrl means a request was stored paused and not yet started; it is set back
	 * to null once the player is started, and videoPlayerSetRate uses that null test to choose
	 * between resuming and relaunching.
	 */
	private String mVideoUrl;
	private String mStartPosition;

	public AirplayController(Context context) {
		mContext = context;
		mRemoteController = RemoteController.getInstance(mContext);
		mAudioMediaInfo = new MediaInfo(1, 6);
		mAirplayHandler = AirplayHandler.getInstance();
	}

	@Override
	public void launchAudioPlayer() {
		Log.i(TAG, "==>launchAudioPlayer");
		mRemoteController.bootPlayer(mAudioMediaInfo);
		mRemoteController.startPlayer(mAudioMediaInfo);
	}

	@Override
	public void launchImagePlayer(String index, boolean isSlide) {
		Log.i(TAG, "==>launchImagePlayer index:" + index);
		// A null or empty index is dropped without touching the player.
		if (null == index || index.isEmpty())
			return;
		MediaInfo imageData = new MediaInfo(2, 6);
		imageData.pictureInfo.url = index;
		mRemoteController.showPicture(imageData);
	}

	@Override
	public void launchVideoPlayer(String url, String startPosition,
			String sessionId, boolean paused) {
		// Empty URLs, ".wav" URLs and URLs starting with "wcvideo" in any case are dropped before
		// curSession changes, so a later stop is still matched against the previous session.
		if (StringUtils.isEmpty(url) || url.endsWith(".wav")
				|| url.toLowerCase().startsWith("wcvideo"))
			return;

		Log.d(TAG, "resource: "
				+ MediaCenterStateMachine.getInstance().getResourceType());

		curSession = sessionId;
		// the paused flag is only honoured while the airplay picture player is on top
		if (!CommonUtil.isPictureplayerOnTop()
				|| MediaCenterStateMachine.getInstance().getResourceType() != 6) {
			paused = false;
			mVideoUrl = url;
			mStartPosition = startPosition;
		}

		// Paused requests start nothing here; the stored URL and start position wait for a later
		// rate-1 command.
		if (paused) {
			mVideoUrl = url;
			mStartPosition = startPosition;
		} else {
			mVideoUrl = url;
			Log.i(TAG, "==>launchVideoPlayer url: " + mVideoUrl
					+ "  startPostion: " + startPosition);
			QimoDebug.getInstance().showInfo(
					"PUSH VIDEO --> AirPlay, " + CommonUtil.getS2(url));
			MediaInfo videoInfo = new MediaInfo(0, 6);
			videoInfo.videoInfo.uri = url;

			// 设置起始播放时间
			if (startPosition != null) {
				// Values of 1 or more are seconds and become milliseconds ("12.5" gives 12500);
				// values between 0 and 1 are kept as a fraction ("0.25" gives playedPercent 0.25);
				// 0 or less leaves both unset. A non-numeric value makes parseDouble throw out of
				// this method before any player call.
				double fSec = Double.parseDouble(startPosition);
				if (fSec >= 1.0) {
					videoInfo.videoInfo.playedLength = Math
							.round(fSec * 1000);
				} else if (fSec > 0.0) {
					videoInfo.videoInfo.playedPercent = fSec;
				}
			}
			// Any running mirror session is told to stop before the video player is booted.
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_MIRROR);
			if (mVideoUrl != null) {
				mRemoteController.bootPlayer(videoInfo);
				mRemoteController.startPlayer(videoInfo);
				// Clearing the pending request makes later rate commands resume or pause this
				// player instead of relaunching it. Resetting the stop flag lets
				// AirplayHandler.onExitVideoPlayer report a later exit back to the sender.
				mVideoUrl = null;
				mStartPosition = null;
				mAirplayHandler.setStopVideoFromAirplay(false);
			}
		}
		// The playing flag is cleared on every launch; AirplayHandler sets it again only when a
		// "playing" event is sent, so an exit is reported only after that event.
		mAirplayHandler.setVideoPlaying(false);
	}

	@Override
	public void startMirrorMode(int displayId) {
		Log.i(TAG, "==>startMirrorMode " + displayId);
		QimoDebug.getInstance().showInfo("PUSH VIDEO --> " + "Mirror");
		// Mirroring starts only when the preprocessor returns true; the receiver's debug flag is
		// set first so it matches the current debug state.
		if (PushMediaPreprocessor.preprocess(mContext, null)) {
			mAirplayHandler.setMirrorDebugEnable(QimoDebug.getInstance()
					.isDebug());
			mRemoteController.startMirror(displayId);
		}
	}

	@Override
	public void stopMirrorMode() {
		// Zeroing the size makes AirplayHandler's mirror width and height read 0 once mirroring
		// has stopped.
		mAirplayHandler.setMirrorSize(0, 0);
		mContext.sendBroadcast(new Intent("com.telledex.ota.resume"));
		QimoDebug.getInstance().showInfo("AirPlay --> stop mirror");
		mRemoteController.stopMirror();
		QimoDebug.getInstance().showMirrorInfo(false);
	}

	@Override
	public void notifyMirrorResolution(int width, int height) {
		// The new size is stored and forwarded to the state machine only when the media codec
		// feature is on; the debug display is updated either way.
		if (LandeRelFeatureUtils.getInstance().isAirplayUseMediaCodec()) {
			mAirplayHandler.setMirrorSize(width, height);
			MediaCenterStateMachine.getInstance().sendMessage(
					MediaCenterStateMachine.Msg.CHANGE_MIRROR_RESOLUTION, new int[] { width,
							height });
		}
		QimoDebug.getInstance().updateMirrorResolution(width, height);
	}

	@Override
	public void notifyMirrorInfo(int fps, int bitRate) {
		Log.i(TAG, "Callback ==> notifyMirrorInfo(" + fps + ", " + bitRate
				+ ")");
		QimoDebug.getInstance().updateMirrorInfo(fps, bitRate);
	}

	@Override
	public void notifyMirrorStreamInfo(int info) {

	}

	@Override
	public void mirrorException(Throwable e) {
		Log.i(TAG, "mirrorException: "
				+ (e == null ? "" : e.getClass().getName()));
		// Only a read timeout sends the mirror failure pingback; other exceptions are just logged.
		if (e != null && e instanceof ReadTimeoutException) {
			PingbackManager.getInstance().sendMirrorFailPingback(
					PingbackUtils.getNetworkStatus());
		}
	}

	@Override
	public void notifyMirrorMediaCodecUnsupported() {
		LandeRelToast.makeText(ContextUtil.getContext(),
				R.string.mirror_not_supported, 3500L).show();
	}

	@Override
	public int getCurVolume() {
		return CommonUtil.getVolumeIndex();
	}

	@Override
	public void volumeUp() {
		LandeRelPlayerController.adjustVolume(AudioManager.ADJUST_RAISE);
	}

	@Override
	public void volumeDown() {
		LandeRelPlayerController.adjustVolume(AudioManager.ADJUST_LOWER);
	}

	@Override
	public void startSlideShow(int elapsed, String transtion) {

		Log.i(TAG, "==>launchImagePlayer for slideshow");
		MediaInfo imageData = new MediaInfo(2, 6);
		mRemoteController.bootPlayer(imageData);
		mRemoteController.startPlayer(imageData);
	}

	@Override
	public void exitImagePlayer() {
		mRemoteController.exit(2);
	}

	@Override
	public void exitAudioPlayer() {
		mAudioMediaInfo = new MediaInfo(1, 6);
		mRemoteController.exit(1);
	}

	@Override
	public void exitVideoPlayer(String sessionid) {
		Log.v(TAG, "start sessionid=" + curSession + "\nstop  sessionid="
				+ sessionid + "\n");
		QimoDebug.getInstance().showInfo("AirPlay --> stop");
		// When stops are not accepted the whole call is skipped, including the rate reset at the
		// end.
		if (!CommonUtil.getAirplayAcceptStop()) {
			Log.d(TAG, "ignore airplay stop");
			return;
		}
		// The stop applies when no session was recorded, the ids match, or the sender gave none.
		// Setting the stop flag first keeps AirplayHandler.onExitVideoPlayer from echoing a
		// "stopped" event back. Example: started as "A", stop for "B" leaves the player running
		// and only resets the rate.
		if (curSession == null || curSession.equals(sessionid)
				|| sessionid == null) {
			// 会话对，则停止视频播放
			mAirplayHandler.setStopVideoFromAirplay(true);
			PromotionUIMessager.notify("airplay_stop", true);
			mRemoteController.exit(0);
		}
		mAirplayHandler.setRate(0f);
	}

	@Override
	public void updateAudioInfo(String artist, String musictitle, String album) {
		Log.v(TAG, "updateAudioInfoUINow");
		mAudioMediaInfo.musicInfo.album = album;
		mAudioMediaInfo.musicInfo.artist = artist;
		mAudioMediaInfo.musicInfo.name = musictitle;

		mRemoteController.updateUI();
	}

	@Override
	public void updateAudioProgress(float duration, float position) {

	}

	@Override
	public void updateAlbumPicture(ByteArrayOutputStream imageCacheBuffer) {
		Log.v(TAG, "updateAlbumPicture");
		// The file is named after the current track name, so updateAudioInfo arriving first gives
		// it a title prefix; the stored uri can be null or "" when saving fails.
		mAudioMediaInfo.musicInfo.albumUri = saveMusicAlbum(
				mAudioMediaInfo.musicInfo.name, imageCacheBuffer);
		mRemoteController.updateUI();
	}

	@Override
	public void imageLoading() {
		MediaInfo imageData = new MediaInfo(2, 6);
		mRemoteController.bootPlayer(imageData);
		mRemoteController.startPlayer(imageData);
	}

	@Override
	public void storeImage(String index, ByteArrayOutputStream imageCacheBuffer) {
		mRemoteController.storeAirplayImage(index, imageCacheBuffer);
	}

	@Override
	public void videoPlayerSeek(String destination) {
		try {
			// The sender gives seconds as a float string, converted to milliseconds ("12.5" gives
			// 12500); a parse failure is logged and no seek happens.
			int position = (int) (Float.parseFloat(destination) * 1000);
			Log.i(TAG, "seek to:" + position);
			QimoDebug.getInstance().showEvent(
					"AirPlay --> seek to " + destination);
			mRemoteController.seekPlayer(position, 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void videoPlayerSetRate(String rate) {
		// Float.valueOf throws on a non-numeric rate, which leaves this method before the stored
		// rate changes.
		float nRate = Float.valueOf(rate);
		PlayerPropObserver.WorkMode curMode = PlayerPropStaticAccesser.getWorkMode();
		boolean bVideoMode = (curMode == PlayerPropObserver.WorkMode.VIDEO);
		// With rate 1, a running video is resumed; otherwise the stored request is launched, and
		// with no stored URL launchVideoPlayer returns at its empty check. With rate 0, only a
		// running video is paused and a stored request stays pending. Any other rate is only
		// stored.
		if (nRate == 1.0f) {
			// 转变是否需要重新加载视频
			if (bVideoMode && mVideoUrl == null) {
				videoPlayerPlayPause(true);
			} else {
				launchVideoPlayer(mVideoUrl, mStartPosition, curSession, false);
			}
		} else if (nRate == 0.0f) {
			if (bVideoMode && mVideoUrl == null) {
				videoPlayerPlayPause(false);
			}
		}

		mAirplayHandler.setRate(nRate);
	}

	private void videoPlayerPlayPause(boolean isPlay) {
		if (isPlay == true) {
			QimoDebug.getInstance().showEvent("AirPlay --> resume");
			mRemoteController.resumePlayer(6);
		} else {
			QimoDebug.getInstance().showEvent("AirPlay --> pause");
			PromotionUIMessager.setState("is_qimo_pause", false);
			mRemoteController.pausePlayer(6);
		}
	}

	@Override
	public void setVolume(String volume) {
		// Volume commands are acted on only on dongle builds.
		if (!LandeRelFeatureUtils.getInstance().isDongle()) {
			Log.d(TAG, "ignore airplay audio set volume cmd on tvapp");
			return;
		}
		try {
			// air play vol is [-30 0], in percent, [0 1]
			int target = (int) Math
					.round((AIRPLAY_VOLUME_INTERVAL + Double
							.parseDouble(volume)) / AIRPLAY_VOLUME_INTERVAL * 100);
			// A result of 100 or above, or below 0, is not sent; 0 itself is still sent.
			if (target < 0 || target > 99) {
				Log.d(TAG,
						"workaround for iOS10, forbid airplay audio mute/max action");
			} else {
				MediaCenterStateMachine.getInstance().sendMessage(
						MediaCenterStateMachine.Msg.SET_VOLUMN, target,
						6);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "airplay volume format exception", e);
		}
	}

	@Override
	public void setVideoVolumn(String volume) {
		Log.i(TAG, "Callback ==> videoSetVolume(" + volume + ")");
		if (!LandeRelFeatureUtils.getInstance().isDongle()) {
			Log.d(TAG, "ignore airplay video set volume cmd on tvapp");
			return;
		}
		try {
			int target = 0;
			// values above 1 are taken as percent, otherwise [0 1] is scaled to percent
			double dValue = Double.parseDouble(volume);
			// Example: "0.35" gives 35 and "1" gives 100, while "40.7" is truncated to 40.
			if (dValue > 1) {
				target = (int) dValue;
			} else {
				target = (int) Math.round(Double.parseDouble(volume) * 100);
			}
			MediaCenterStateMachine.getInstance().sendMessage(
					MediaCenterStateMachine.Msg.SET_VOLUMN, target,
					6);
		} catch (NumberFormatException e) {
			Log.w(TAG, "airplay volume format exception", e);
		}
	}

	@Override
	public String getDuration() {
		// Integer division truncates, so 125999 ms is reported as "125".
		return String.valueOf(MediaCenterStateMachine.getInstance()
				.getDuration() / 1000); // ms to s
	}

	@Override
	public String getCurrPos() {
		int currPos = MediaCenterStateMachine.getInstance().getCurrPos();
		int duration = MediaCenterStateMachine.getInstance().getDuration();
		// Example: duration 60000 and position 58500 report "60"; with both 0 the result is "0".
		if (duration - currPos < 2000) {
			// within 2 s of the end, report the full duration
			return String.valueOf(duration / 1000); // ms to s
		}
		return String.valueOf(currPos / 1000); // ms to s
	}

	@Override
	public float getRate() {
		return mAirplayHandler.getRate();
	}

	@Override
	public boolean getReadyToPlay() {
		// Readiness is reported as true in every case.
		return true;
	}

	/*
	 * Save the music album picture.
	 */
	private String saveMusicAlbum(String name,
			ByteArrayOutputStream imageCacheBuffer) {
		// Pictures go under the app cache in airplay/album, named track name plus current
		// milliseconds plus ".tmp".
		String directory = ContextUtil.getContext().getCacheDir().getAbsolutePath()
				+ File.separator + "airplay" + File.separator + "album";
		String path = directory + File.separator + name + System.currentTimeMillis()
				+ ".tmp";
		File diretoryFile = new File(directory);
		// The folder is cleared on every call, so only the newest album picture is kept.
		clearDirectory(diretoryFile);
		if (!diretoryFile.exists()) {
			if (!diretoryFile.mkdirs()) {
				return null;
			}
		}
		FileOutputStream outputStream = null;
		// Returns null when a folder or file can't be made or the name resolves outside the album
		// folder, "" when writing throws, and the path otherwise, including when the buffer is
		// null and nothing is written.
		if (imageCacheBuffer != null) {
			try {
				File file = new File(path);
				// Comparing canonical paths rejects a track name that leads out of the album
				// folder, for example one containing "../".
				if (!file.getCanonicalPath().startsWith(
						diretoryFile.getCanonicalPath() + File.separator)) {
					return null;
				}
				if (file.exists()) {
					if (!file.delete()) {
						return null;
					}
				}
				if (!file.createNewFile()) {
					return null;
				}
				outputStream = new FileOutputStream(file);
				outputStream.write(imageCacheBuffer.toByteArray());
				outputStream.flush();
				outputStream.close();
				// Nulling the stream after closing keeps the finally block from closing it a
				// second time.
				outputStream = null;
				return path;
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return path;
	}

	private void clearDirectory(File file) {
		if (!file.exists())
			return;
		if (!file.isDirectory())
			return;
		// Files in subfolders are deleted recursively, but the subfolders themselves stay.
		File[] files = file.listFiles();
		for (int x = 0; x < files.length; x++) {
			if (files[x].isDirectory())
				clearDirectory(files[x]);
			else if (!files[x].delete()) {
				Log.e(TAG, "clearDirectory error!");
			}
		}
	}

	@Override
	public Object controlCommand(String commandName, Object... object) {
		// No command names are handled; every call returns null.
		return null;
	}

}
