/*
 * Bridges AirPlay receiver callbacks to the media center. Play, seek, rate and volume requests
 * from the sender become RemoteController calls or MediaCenterStateMachine messages, and position,
 * duration and rate are read back for the sender's status polling. The instance from getInstance
 * holds the session state: a pending video URL and start position that can wait for a play rate,
 * the last reported rate, the current session id and the mirror resolution. Audio metadata and
 * cover art build up in one MediaInfo, which is replaced when the audio player exits.
 */
package com.telledex.multiscreen.airplay.proxy;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Surface;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.image.ImageCacheBuffer;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.controller.RemoteController;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.util.PushMediaPreprocessor;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

public class AirplayController {

	private final Context mContext;
	private static final String TAG = "AirplayController";

	// airplay state
	public static final String AIRPLAY_LOADING = "loading";
	public static final String AIRPLAY_PLAYING = "playing";
	public static final String AIRPLAY_PAUSED = "paused";
	public static final String AIRPLAY_STOPPED = "stopped";

	private static AirplayController instance = null;
	/**
	 * Set when the stop came from the AirPlay sender, so onExitVideoPlayer does not send a stopped
	 * event back; cleared on exit and after each launch.
	 */
	private boolean mStopVideoFromAirplay = false;
	/**
	 * Pending video request stored by launchVideoPlayer; videoPlayerSetRate replays it at rate
	 * 1.0, and it is cleared once the player is started.
	 */
	private String mVideoUrl = null;
	private String mStartPosition = null;
	/**
	 * Session id of the last accepted video; exitVideoPlayer stops playback only when this id
	 * matches, or when either id is null.
	 */
	private String curSession = "";
	/**
	 * Last rate received from the sender, returned by getRate; reset to 0 whenever video stops.
	 */
	private float curRate = 0.0f;

	/**
	 * The sender's volume scale runs from AIRPLAY_VOLUME_MIN to AIRPLAY_VOLUME_MAX, a span of
	 * AIRPLAY_VOLUME_INTERVAL, which setVolume maps onto 0 to 100.
	 */
	private static final int AIRPLAY_VOLUME_MAX = 0;
	private static final int AIRPLAY_VOLUME_MIN = -30;
	private static final int AIRPLAY_VOLUME_INTERVAL = 30;

	/**
	 * Read once at construction from preferences; setCurMirrorQuality changes only this field.
	 */
	private int mCurQuality = getDefaultMirrorQuality();
	private MediaInfo mAudioMediaInfo = new MediaInfo(1, 6); // to temporary store audio info since airplay provides them all at once.
	/**
	 * Zero means no resolution is known; notifyMirrorResolution sets these and stopMirrorMode
	 * resets them.
	 */
	private volatile int mMirrorWidth = 0;
	private volatile int mMirrorHeight = 0;
	private RemoteController mRemoteController; // to dispatch airplay control to media center

	public AirplayController(Context context) {
		mContext = context;
		mRemoteController = RemoteController.getInstance(mContext);
	}

	/**
	 * Creates the instance on the first call; later calls return it and ignore their context, so
	 * the first caller's context is the one kept.
	 */
	public static AirplayController getInstance(Context context) {
		if (instance == null)
			instance = new AirplayController(context);
		return instance;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		mRemoteController = null;
	}

	// internal use
	public void launchAudioPlayer() {
    	Log.i(TAG, "==>launchAudioPlayer");
    	mRemoteController.bootPlayer(mAudioMediaInfo);
    	mRemoteController.startPlayer(mAudioMediaInfo);
	}

	// internal use
	public void launchImagePlayer(String key, boolean isSlide) {
    	Log.i(TAG, "==>launchImagePlayer index:" + key);
    	// A null or empty key is ignored; otherwise the key itself is sent as the picture URL.
    	if (key == null || key.isEmpty())
    		return;

		MediaInfo mediaInfo = new MediaInfo(2, 6);
		mediaInfo.pictureInfo.url = key;
		mRemoteController.showPicture(mediaInfo);
	}

	// internal use
	public void launchVideoPlayer(String url, String startPosition, String sessionID, boolean forceStart) {
		// Empty URLs, URLs ending in .wav and URLs starting with wcvideo in any case are ignored;
		// any other URL records the session id.
		if (!StringUtils.isEmpty(url) && !url.endsWith(".wav") && !url.toLowerCase().startsWith("wcvideo")) {
			Log.d(TAG, "resource: " + MediaCenterStateMachine.getInstance().getResourceType());
			curSession = sessionID;
			if (url != null) {
				// play right away unless the airplay picture player is on top
				if (!CommonUtil.isPictureplayerOnTop()
						|| MediaCenterStateMachine.getInstance().getResourceType() != 6) {
					// forceStart is cleared here, so it stays true only when the caller passed
					// true, the picture player is on top and the resource type is 6.
					forceStart = false;
					mVideoUrl = url;
					mStartPosition = startPosition;
				}
			}
			// Deferred case: the request is only stored and waits for videoPlayerSetRate(1.0).
			if (forceStart) {
				mVideoUrl = url;
				mStartPosition = startPosition;
			} else {
				Log.i(TAG, "==>launchVideoPlayer url: " + mVideoUrl  + "  startPostion: " + startPosition);
				QimoDebug.getInstance().showInfo("PUSH VIDEO --> AirPlay, " + CommonUtil.getS2(url));
				MediaInfo mediaItem = new MediaInfo(0, 6);
				mediaItem.videoInfo.uri = url;
				// Values of at least 1 are seconds, converted to milliseconds, and values between
				// 0 and 1 are a fraction of the length: "12.5" gives playedLength 12500, "0.25"
				// gives playedPercent 0.25, and "0" sets neither.
				if (startPosition != null) {
					double startTime = Double.parseDouble(startPosition);
					if (startTime >= 1.0) {
						mediaItem.videoInfo.playedLength = (long) Math.round(startTime * 1000);
					} else if (startTime > 0.0) {
						mediaItem.videoInfo.playedPercent = startTime;
					}
				}
				// Starts only when a request is pending, then clears it so a later rate of 1.0
				// resumes instead of relaunching.
				if (mVideoUrl != null) {
					mRemoteController.bootPlayer(mediaItem);
					mRemoteController.startPlayer(mediaItem);
					mVideoUrl = null;
					mStartPosition = null;
					mStopVideoFromAirplay = false;
				}
			}
		}
	}

	public void startMirrorMode(int port) {
		Log.i(TAG, "==>startMirrorMode " + port);
		QimoDebug.getInstance().showInfo("PUSH VIDEO --> Mirror");
		// Mirroring starts only when preprocess returns true; in debug mode the receiver's mirror
		// debug mode is also opened.
		if (PushMediaPreprocessor.preprocess(mContext, null)) {
			mRemoteController.startMirror(port);
			if (QimoDebug.getInstance().isDebug()) {
				AirReceiver.openMirrorDebugMode();
			}
		}
	}

	public void stopMirrorMode() {
		// The resolution is reset before stopping so the getters stop reporting the old stream;
		// the com.telledex.ota.resume broadcast goes out on every stop.
		mMirrorWidth = 0;
		mMirrorHeight = 0;
		mContext.sendBroadcast(new Intent("com.telledex.ota.resume"));
		QimoDebug.getInstance().showInfo("AirPlay --> stop mirror");
		mRemoteController.stopMirror();
		QimoDebug.getInstance().showMirrorInfo(false);
	}

	//Used when receive quit command
	public void exitMirrorMode() {
		AirReceiver.stopMirror();
	}

	public void notifyMirrorResolution(int width, int height) {
		// Ignored when the hardware version is "1" or "2"; otherwise the size is stored and sent
		// to the state machine as message 806 with a {width, height} array.
		if (!CommonUtil.getHardwareVersion().equals("1") && !CommonUtil.getHardwareVersion().equals("2")){
			mMirrorWidth = width;
			mMirrorHeight = height;
			MediaCenterStateMachine.getInstance().sendMessage(806, new int [] {width, height});
		}
	}

	public void setMirrorSurface(Surface surface) {
		// A null surface is ignored; otherwise the receiver gets the surface first and is then
		// told the video player stopped.
		if (surface != null) {

			AirReceiver.setMirrorSurface(surface);
			AirReceiver.notifyVideoPlayerStopped();
		}
	}

	// internal use
	public void startSlideShow(int duration, String theme) {
    	Log.i(TAG, "==>launchImagePlayer for slideshow");
		MediaInfo mediaInfo = new MediaInfo(2, 6);
		mRemoteController.bootPlayer(mediaInfo);
		mRemoteController.startPlayer(mediaInfo);
	}

	// internal use
	public void exitImagePlayer() {
		mRemoteController.exit(2);
	}

	// internal use
	public void exitAudioPlayer() {
		// A fresh MediaInfo makes the next track start with no metadata and no album URI.
		mAudioMediaInfo = new MediaInfo(1, 6);
		mRemoteController.exit(1);
	}

	public void onExitVideoPlayer() {
		Log.v(TAG, "onExitVideoPlayer");
		// A stopped event goes back to the sender only when the sender did not request the stop;
		// the flag and rate are reset either way.
		if (!mStopVideoFromAirplay) {
			AirReceiver.sendVideoEvent(AIRPLAY_STOPPED);
		}
		mStopVideoFromAirplay = false;
		curRate = 0.0f;
	}

	//qimo发channel close时尝试断开airplay服务器链接
	public void onCloseVideoChannel() {
		Log.d(TAG, "onCloseVideoChannel");
		AirReceiver.stopVideo();
	}

	//airplay客户端主动退出音频播放
	public void onExitAudioPlayer() {
		Log.d(TAG, "onExitAudioPlayer");
		AirReceiver.stopAudio();
	}

	public void onCloseAudioChannel() {
		Log.d(TAG, "onCloseAudioChannel");
		AirReceiver.stopAudioInsist();
	}

	public void onExitPicturePlayer() {
		Log.d(TAG, "onExitPicturePlayer");
		AirReceiver.sendPhotoEvent(AIRPLAY_STOPPED);
	}

	/*
    * Stops the airplay video player when the stop
    * belongs to the current session (or no session is known)
    */
	public void exitVideoPlayer(String sessionID) {
		Log.v(TAG, "start sessionid=" + curSession + "\nstop  sessionid=" + sessionID + "\n");
		QimoDebug.getInstance().showInfo("AirPlay --> stop");
		// A dropped stop returns before the rate reset, so curRate keeps its value.
		if (!CommonUtil.getAirplayAcceptStop()) {
			Log.d(TAG, "ignore airplay stop");
			return;
		}
		// Stops when no session is known, the ids match or the stop carries no id; for example,
		// curSession "A" with stop "B" leaves playback running but still resets the rate to 0.
		if (curSession == null || curSession.equals(sessionID) || sessionID == null) {
			// Set before exit(0) so that onExitVideoPlayer, if it follows, does not echo a stopped
			// event to the sender.
			mStopVideoFromAirplay = true;
			PromotionUIMessager.notify("airplay_stop", Boolean.valueOf(true));
			mRemoteController.exit(0);
		}
		curRate = 0.0f;
	}

	// set info displayed on audio player UI
	public void updateAudioInfo(String audioArtist, String audioTitle, String audioAlbum) {
		Log.v(TAG, "updateAudioInfoUINow");

		// Written into the shared audio info that launchAudioPlayer hands to the player; the UI is
		// then asked to refresh.
		mAudioMediaInfo.musicInfo.album = audioAlbum;
		mAudioMediaInfo.musicInfo.artist = audioArtist;
		mAudioMediaInfo.musicInfo.name = audioTitle;

		mRemoteController.updateUI();
	}

	// set album picture displayed on audio player UI
	public void updateAlbumPicture() {
		Log.v(TAG, "updateAlbumPicture");

		// The cover file is named after the title currently stored, so a track with no title gets
		// a name starting with "null".
		String savePath = saveMusicAlbum(mAudioMediaInfo.musicInfo.name);
		mAudioMediaInfo.musicInfo.albumUri = savePath;

		mRemoteController.updateUI();
	}

	public void updateAudioProgress(float duration, float progress){

	}

	// internal use
	public void imageLoading() {
		// set player state to be loading
		MediaInfo mediaInfo = new MediaInfo(2, 6);
		mRemoteController.bootPlayer(mediaInfo);
		mRemoteController.startPlayer(mediaInfo);
	}

	// internal use
	public void storeImage(ImageCacheBuffer imagecache) {
		mRemoteController.storeAirplayImage(imagecache);
	}

	// resume or pause the airplay video in the media center
	private void videoPlayerPlayPause(boolean playing) {
		// Pausing also sets the is_qimo_pause promotion state to false; resuming leaves promotion
		// state alone.
		if (playing) {
			QimoDebug.getInstance().showEvent("AirPlay --> resume");
			mRemoteController.resumePlayer(6);
		} else {
			QimoDebug.getInstance().showEvent("AirPlay --> pause");
			PromotionUIMessager.setState("is_qimo_pause", false);
			mRemoteController.pausePlayer(6);
		}
	}

	// internal use
	public void videoPlayerSeek(String position) {
		try {
			// The cast applies to the parsed float before the multiply, so the position is cut to
			// whole seconds: "12.7" seeks to 12000 ms. A parse failure is printed and no seek
			// happens.
			int currentMillis = (int) Float.parseFloat(position) * 1000;
			Log.i(TAG, "seek to:" + currentMillis);
			QimoDebug.getInstance().showEvent("AirPlay --> seek to " + position);
			mRemoteController.seekPlayer(currentMillis, 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// internal use
	public void videoPlayerSetRate(String rateValue) {
		// Rate 1.0 launches a pending request, or resumes video already in VIDEO mode; rate 0.0
		// pauses only in VIDEO mode with nothing pending; any other value is only recorded.
		float rate = Float.valueOf(rateValue);
		boolean isVideoPlaying = PlayerPropStaticAccesser.getWorkMode() == PlayerPropObserver.WorkMode.VIDEO;

		if (rate == 1.0f) {
			if (isVideoPlaying) {
				if(mVideoUrl != null) {
					launchVideoPlayer(mVideoUrl, mStartPosition, curSession, false);
				} else {
					videoPlayerPlayPause(true);
				}
			} else {
				// Outside VIDEO mode the pending request is launched with forceStart false, so it
				// cannot be deferred again.
				launchVideoPlayer(mVideoUrl, mStartPosition, curSession, false);
			}
		} else if (rate == 0.0f) {
			if(isVideoPlaying && mVideoUrl == null) {
				videoPlayerPlayPause(false);
			}
		}

		curRate = rate;
	}

	public void setVolume(String volume) {
		try {
			// For example, -15 gives (15 / 30) * 100 = 50; an input of 0 gives 100 and is dropped,
			// input below -30 goes negative and is dropped, and -30 gives 0, which is sent.
			int volumeInt = (int) Math.round((Double.parseDouble(volume) + AIRPLAY_VOLUME_INTERVAL) / AIRPLAY_VOLUME_INTERVAL * 100);
			if (volumeInt < 0 || volumeInt > 99) {
				// workaround for iOS10: ignore mute/max volume requests
				Log.d(TAG, "workaround for iOS10, forbid airplay audio mute/max action");
				return;
			}
			MediaCenterStateMachine.getInstance().sendMessage(1005, volumeInt, 6);
		} catch (NumberFormatException e) {
			Log.w(TAG, "airplay volume format exception", e);
		}
	}

	public void setVideoVolumn(String volumn) {
		try {
			// Scales by 100, so "0.35" becomes 35, and sends it with the same message setVolume
			// uses.
			int volumeInt = (int) Math.round(Double.parseDouble(volumn)*100);
			MediaCenterStateMachine.getInstance().sendMessage(1005, volumeInt, 6);
		} catch (NumberFormatException e) {
			Log.w(TAG, "airplay volume format exception", e);
		}
	}


	public String getDuration() {
		// Integer division turns the millisecond duration into whole seconds, so 95800 gives "95".
		return String.valueOf(MediaCenterStateMachine.getInstance().getDuration() / 1000);
	}

	public String getCurrPos() {
		int currPos = MediaCenterStateMachine.getInstance().getCurrPos();
		int duration = MediaCenterStateMachine.getInstance().getDuration();
		/**
		 * some platform cannot get the last two seconds' position of video, ifyou
		 * call {@link MediaCenterStateMachine#getCurrPos} at the last two seconds, it will be less than {@link MediaCenterStateMachine#getDuration}
		 * So when we send back the current play position of the channel, it
		 * will be less than duration of the channel. The disign for airplay
		 * protocol, is that, when iOS keep quering player for the progress,
		 * and player sends back position equals to duration, iOS will automically
		 * exits player. So we will simulate the 'equals to' state for Airplay to
		 * work properly.
		 */
		if (duration - currPos < 2000) {
			// the position of video is in last 2 seconds, simulate equals when close to end of video
			return String.valueOf(duration / 1000);
		}
		// Integer division truncates: 58999 ms is reported as "58", while with a duration of 60000
		// and a position of 58500 the branch above reports "60".
		return String.valueOf(currPos / 1000); // here we do not need currPos/1000.0
	}

	public float getRate() {
		return curRate;
	}

	// indicate whether or not player is ready for playback
	public boolean getReadyToPlay() {
		// Reports ready on every call without looking at the player.
		return true;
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
		// The fallback passed to the preference read is 0 normally and 3 on a dongle.
		int mirrorQuality = SharePrefereceUtil.getInstance().getMirrorQuality(0);
		if (CommonUtil.isDongle()) {
			mirrorQuality = SharePrefereceUtil.getInstance().getMirrorQuality(3);
		}
		return mirrorQuality;
	}

	private String saveMusicAlbum(String musicName){
		// The album directory is emptied on every call, so only the newest cover file stays;
		// subdirectories are emptied but not removed.
		String path = ContextUtil.getContext().getCacheDir().getAbsolutePath() + File.separator + "airplay" + File.separator + "album";
		// The title with separators replaced, followed by the current milliseconds, gives each
		// cover a new name, for example "A/B" becomes "A_B" plus the time and ".tmp".
		String result = path + File.separator + albumFileName(musicName) + System.currentTimeMillis() +".tmp";

		File albumDir = new File(path);
		clearDirectory(albumDir);
		if(!albumDir.exists()){
			albumDir.mkdirs();
		}
		ImageCacheBuffer localCacheBuffer = null;
		try{
			localCacheBuffer = AirReceiver.getCoverContent();
			// With no cover from the receiver, nothing is written but the path is still returned;
			// any exception returns an empty string.
			if (localCacheBuffer != null) {
				File file = new File(result);
				if (file.exists())
					file.delete();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(localCacheBuffer.toByteArray());
				fos.flush();
				fos.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			result = "";
		}
		return result;
	}


	private static String albumFileName(String musicName) {
		if (musicName == null) {
			return null;
		}
		// Both slash kinds and the platform separator become underscores, so the title cannot add
		// path segments.
		return musicName.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}

	/*
	 * 清空directory
	 */
	public void clearDirectory(File dirFile){
		// Does nothing for a missing path or a plain file; the recursion empties nested
		// directories but leaves them in place.
		if(!dirFile.exists() || !dirFile.isDirectory()){
			return;
		}

		File[] fileList = dirFile.listFiles();
		for(File file : fileList){
			if(file.isDirectory()){
				clearDirectory(file);
			}else{
				file.delete();
			}
		}
	}
}
