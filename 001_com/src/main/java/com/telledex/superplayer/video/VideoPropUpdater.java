/*
 * Translates player callbacks and monitored SimplePlayer calls into keys of the shared
 * StateProperties store, either written with set or announced with notify. VideoEventListener
 * callbacks report what the player did. Methods carrying InvokeMonitor annotations fire at the
 * START, SUCCESS or FAIL of a named player call. A Handler on the supplied Looper re-reads
 * position and duration about once a second while the state is PLAYING or BUFFERING. Fields carry
 * state between callbacks: an error latch, an initializing window, the retry status and type, and
 * the definition and audio track captured by a START hook for its matching SUCCESS hook to
 * publish.
 */
package com.telledex.superplayer.video;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.simpleplayer.LiveEvent;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.TrackData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.core.exception.InvokeException;
import com.telledex.simpleplayer.util.InvokeMonitor;
import com.telledex.simpleplayer.util.PlayerTimeoutMonitor;
import com.telledex.superplayer.MediaWrapper;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.tvguotools.util.StateProperties;

import java.util.ArrayList;
import java.util.Map;

/**
 * 播放器状态属性更新
 *
 */
public class VideoPropUpdater implements VideoEventListener, PlayerPropObserver {
	/**
	 * Used only by the debug logs in prepareWaterMarkFlag.
	 */
	private static String TAG = "VideoPropUpdater";
	
	/**
	 * Only mUpdatePositionRunnable is ever posted to it, so the constructor's looper decides which
	 * thread does the periodic position refresh.
	 */
	private Handler mHandler;
	private StateProperties mProp;
	private SimplePlayer mPlayer;
	/**
	 * Error latch: handleError sets it and then ignores every later error until it is cleared.
	 * While it is set, onStateChanged and onMediaPlayed publish PlayState.ERROR whatever the new
	 * state is. onBootPlayer, onPreloadPlayer and startSetMedia clear it.
	 */
	private boolean mErrorOccured = false;
	/**
	 * True from onBootPlayer until the player reaches PREPARING or PREPARED. In that window,
	 * stop-like states are reported as INITIALIZED rather than STOPED.
	 */
	private boolean mInitializing = false;
	/**
	 * Last type passed to onRetry. onBootPlayer, onStartPlayer and onPreloadPlayer reset it to 0,
	 * and startSetMedia copies it into v_retry_type.
	 */
	private int mRetryType = 0;
	/**
	 * While true, onError, onStartTimeout and onBufferTimeout skip handleError. The other error
	 * sources, such as onInitTimeout, onMediaForbidden and onPreviewEnd, are not gated by it.
	 */
	private boolean mRetryStatus = false;
	/**
	 * Definition read at the START of setDefinition or setDefinitionWithUri. The matching SUCCESS
	 * hook publishes it as v_old_definition.
	 */
	private int mOldDefinition = 0;
	/**
	 * {id, desc} of the audio track in use when setAudioTrack starts, or null if the player had
	 * none. successSetAudioTrack publishes it unchanged.
	 */
	private Object[] mOldAudioTrack = null;
	
	public VideoPropUpdater(StateProperties prop, SimplePlayer player, Looper looper) {
		mProp = prop;
		mPlayer = player;
		mHandler = new Handler(looper);
	}
	
	/**
	 * Runs three independent passes over the new state: it schedules or stops the position
	 * refresh, maps the state to a PlayState, and clears the preview flag for states that end or
	 * restart playback.
	 */
	@Override
	public void onStateChanged(PlayerState fromState, PlayerState toState) {
		PromotionUIMessager.setState("media_state", toState);
		// Removing the pending refresh first keeps at most one in the queue. It also makes every
		// state other than PLAYING and BUFFERING stop the periodic refresh.
		mHandler.removeCallbacks(mUpdatePositionRunnable);
		switch (toState) {
		case PLAYING:
		case BUFFERING:
			// run() updates the position and reposts itself, so entering PLAYING or BUFFERING
			// starts the one-second loop immediately rather than after a delay.
			mUpdatePositionRunnable.run();// 主动触发一次刷新
			break;
		case COMPLETED:
			// On completion the seek position is written as -1 before the final position and
			// duration are read.
			mProp.set("v_seek_position", -1L);
			updatePosition();
			break;
		default:
			updatePosition();
			break;
		}
		
		// An earlier error wins over the state mapping. For example, after handleError a later
		// IDLE still leaves v_play_state at ERROR.
		if (mErrorOccured) {
			/*以此状态检查为准*/
			mProp.set("v_play_state", PlayState.ERROR);
		} else switch (toState) {
		case BUFFERING:
			/*粗略判断为预加载*/
			mProp.set("v_play_state", mPlayer.isMediaPlayed() ? PlayState.BUFFERING : PlayState.PREPARING);
			break;
		case PLAYING:
			mProp.set("v_play_state", PlayState.PLAYING);
			break;
		case PAUSED:
			mProp.set("v_play_state", PlayState.PAUSED);
			break;
		case PREPARING:
		case PREPARED:
			// Closing the initializing window here is what lets a later IDLE, END or COMPLETED be
			// reported as STOPED.
			mInitializing = false;
			mProp.set("v_play_state", PlayState.PREPARING);
			break;
		case INITIALIZED:
		case COMPLETED:
		case IDLE:
		case END:
		case ERROR:
			/*初始化阶段保持INITIALIZED状态*/
			mProp.set("v_play_state", mInitializing ? PlayState.INITIALIZED : PlayState.STOPED);
			break;
		}
		
		// PLAYING, PAUSED, BUFFERING and PREPARED keep v_is_preview, so the flag set by
		// onTryAndSee survives normal playback and is cleared only when playback ends or restarts.
		switch (toState) {
		case INITIALIZED:
		case IDLE:
		case END:
		case COMPLETED:
		case ERROR:
		case PREPARING:
			mProp.set("v_is_preview", false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 定时更新播放进度
	 */
	private Runnable mUpdatePositionRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The position is read once and reused, so the value published and the value used for
			// the delay agree.
			long pos = updatePosition();
			// The runnable may be called directly from onStateChanged while a post is pending, so
			// it removes itself before reposting to avoid two loops.
			mHandler.removeCallbacks(this);
			// The delay targets the next whole second but never drops below 500 ms. For example,
			// pos 12300 gives 1000-300 = 700 ms, and pos 12900 gives max(100, 500) = 500 ms. A
			// negative position leaves a negative remainder and a delay above 1000 ms.
			mHandler.postDelayed(this, Math.max(1000 - pos % 1000, 500));
		}
	};
	
	/**
	 * 开始准备播放
	 */
	@Override
	public void onBootPlayer(WorkMode oldMode, WorkMode newMode, MediaService.BootPlayerBundle mediaInfo) {
		// A new boot starts a clean session: no error, inside the initializing window, and no
		// retry type.
		mErrorOccured = false;
		mInitializing = true;
		mRetryType = 0;
		// Clears the previous media's end picture, which onShowEndPicture set.
		mProp.set("v_end_picture", null);
		if (mediaInfo != null) {
			mProp.set("v_title", mediaInfo.title);
			mProp.set("v_offline", mediaInfo.isOfflineVideo);
            mProp.set("v_cache", mediaInfo.isCacheVideo);
			VoicePushState state = VoicePushState.NONE;
			// 1 maps to PUSH_SERVICE and 2 maps to LANDEREL_APP. Any other value keeps NONE.
			switch (mediaInfo.isVoicePush) {
			case 1:
				state = VoicePushState.PUSH_SERVICE;
				break;
			case 2:
				state = VoicePushState.LANDEREL_APP;
				break;
			}
			mProp.set("v_voice_start", state);
		} else {
			mProp.set("v_title", null);
			mProp.set("v_offline", false);
			mProp.set("v_voice_start", VoicePushState.NONE);
		}
		// Integer.MIN_VALUE is written as the countdown until onEpisodeCountdown supplies a number
		// of seconds.
		mProp.set("v_episode_countdown", Integer.MIN_VALUE);
		mProp.set("v_qr_login_image", null);
		mProp.set("v_qr_login_fail", false);
		mProp.set("v_coupon_used", false); // 进入播放页面时，清除是否使用道具片的标记
		mProp.set("v_play_state", PlayState.INITIALIZED);
		mProp.set("v_error_info", null);
	}
	
	/**
	 * 当播放器准备完成时
	 */
	@Override
	public void onMediaPlayed() {
		// Called once playback has started. It publishes size, position and definitions read from
		// the player, then the per-media extras: history, opening and ending times, channel, VIP
		// type, watermark and 3D tip.
		updateVideoSize();
		updatePosition();
		mProp.set("v_definition_list", mPlayer.getSupportDefinitions());
		mProp.set("v_definition", mPlayer.getDefinition());
		
		// Same rule as in onStateChanged: a latched error keeps ERROR rather than PLAYING.
		if (mErrorOccured) {
			/*以此状态检查为准*/
			mProp.set("v_play_state", PlayState.ERROR);
		} else {
			mProp.set("v_play_state", PlayState.PLAYING);
		}
		
		// The MediaInfo stored under the "origin" extra of the current MediaData supplies the
		// history value checked below.
		MediaInfo info = (MediaInfo) mPlayer.getCurrMedia().getExtra("origin");
		
        // The history tip is suppressed only when the player is live and its tag equals the string
        // compared below.
        boolean isComplexChannel = false;
		if (mPlayer.isLive() && "QiyiCompatPlayer".equals(mPlayer.getPlayerTag())) {
		    isComplexChannel = true;
		}
		// History must exceed 1000 to trigger the tip. For example, 1500 is announced as 1500 and
		// 800 is ignored.
		if (!isComplexChannel && info.qiyiInfo != null && info.qiyiInfo.history > 1000) {
			// 上次播放历史的处理
			mProp.notify("v_history_tip", info.qiyiInfo.history);
		}
		mProp.set("v_op_position", mPlayer.getTitleTime());
		mProp.set("v_ed_position", mPlayer.getTrailerTime());
		mProp.set("v_channel_id", mPlayer.getChannelId());
		mProp.set("v_vip_type", mPlayer.getVipType());
		
		prepareWaterMarkFlag();
		
		// Only 3D types 2, 3 and 4 announce the tip. Any other type, including 0, announces
		// nothing.
		if (3 == mPlayer.getVideo3DType() || 2 == mPlayer.getVideo3DType() || 4 == mPlayer.getVideo3DType()) {
			mProp.notify("v_3d_video_play_tip", true);
		}
	}
	
	@Override
    public void onPlayNextMedia(MediaData previousMedia) {
	    MediaData media = mPlayer.getCurrMedia();
        MediaInfo info = (MediaInfo) media.getExtra("origin");
        MediaWrapper wrapper = MediaWrapper.wrap(info);
        Boolean couponUsed = (Boolean) media.getExtra("coupon_used");
        // A missing "coupon_used" extra counts as false.
        couponUsed = couponUsed == null ? false : couponUsed;

        mProp.set("v_earphone_underrun", false);
        mProp.set("v_is_old_qimo", false);
        mProp.set("v_uri", media.getUri());
        mProp.set("v_title", media.getTitle());
        mProp.set("v_type", media.getType());
        mProp.set("v_source", info.resourceType);
        mProp.set("v_provider", wrapper.getProvider());
        mProp.set("v_is_ad", wrapper.isAd());
        mProp.set("v_offline", wrapper.isQiyiPanQsv());
        mProp.set("v_cache", wrapper.isCacheVideo());
        mProp.set("v_coupon_used", couponUsed);
        
        // The queued media has just become current, so every next-media slot is emptied.
        mProp.set("v_next_uri", null);
        mProp.set("v_next_title", null);
        mProp.set("v_next_type", null);
        mProp.set("v_next_source", null);
        mProp.set("v_next_provider", null);
        mProp.set("v_next_is_ad", false);
        mProp.set("v_next_offline", false);
        // Opening and ending times are zeroed here. onMediaPlayed later writes the values read
        // from the player.
        mProp.set("v_op_position", 0L);
        mProp.set("v_ed_position", 0L);
        mProp.set("v_definition_list", mPlayer.getSupportDefinitions());
        mProp.set("v_definition", mPlayer.getDefinition());
        mProp.set("v_bufferd_position", 0L);
        mProp.set("v_from_tvgapp", isFromTvgApp(info));
        mProp.set("v_from_external", isFromExternalApk(info));
        mProp.set("v_subtitle", null);
    }
	
	/**
	 * 关闭播放器时停止进度刷新
	 */
	@Override
	public void onClosePlayer() {
		// Only the refresh is stopped. A later transition to PLAYING or BUFFERING in
		// onStateChanged starts it again.
		mHandler.removeCallbacks(mUpdatePositionRunnable);
	}

	@Override
	public void onDefinitionChanged(int formDefinition, int toDefinition) {
		// Completes the change announced with ChangeEvent.START by the setDefinition SUCCESS
		// hooks. The position is refreshed first because switching definition can move it, and the
		// video size is re-read for the new stream.
		updatePosition();
		mProp.set("v_old_definition", formDefinition);
		mProp.set("v_definition", toDefinition);
		updateVideoSize();
		mProp.notify("v_definition_event", ChangeEvent.END);
	}

	@Override
	public void onError(int what, String msg, Object extra) {
		if (!mRetryStatus) {
			// Errors from the player are dropped while a retry is running, and also after the
			// first error through the latch in handleError.
			handleError(what, msg, extra);// 重试中不处理错误
		}
	}
	
	@Override
	public void onSeekCompleted(long position) {
		// Publishes the position the player reports after the seek and closes the SEEK_START
		// sequence begun in startSeekTo.
		mProp.set("v_position", position);
		mProp.notify("v_seek_event", SeekEvent.SEEK_SUCCESS);
	}

	@Override
	public void onBufferUpdate(long bufferedTimeInMs) {
		// Buffered position is the current position plus the buffered time ahead of it. For
		// example, 60000 + 15000 gives 75000.
		mProp.set("v_bufferd_position", mPlayer.getCurPosition() + bufferedTimeInMs);
	}

	@Override
	public void onBufferStateChanged(boolean isBuffering) {
		// not use
	}
	
	@Override
	public void onVideoAreaChanged(int offsetX, int offsetY, int videoWidth, int videoHeight) {
		// The array order is offsetX, offsetY, width, height.
		int[] bound = new int[] {offsetX, offsetY, videoWidth, videoHeight};
		mProp.set("v_video_area", bound);
	}
	
	@Override
	public void onPreviewEnd() {
		// Uses error kind 3 so handleError produces a "preview_end" entry with album id and author
		// when known. It is not gated by mRetryStatus.
		handleError(3, "504", null);
	}
	
	@Override
	public void onADPlaying() {
		// not use
	}
	
	@Override
	public void onLiveStoped() {
		mProp.set("v_is_live_stoped", true);
	}

	@Override
	public void onLiveEpisodeMessage(LiveEvent liveEvent) {
		// do nothing
	}
	
	@Override
	public void onTryAndSee(int key, int type, int duration, int tipType) {
		// Only key 1 with type 1 is handled. tipType 0 or 1 gives FULLPAY, 2 gives SINGLEPAY, 3
		// gives TICKET, and any other value changes no user state. The state goes to whichever of
		// main or backup user equals the active user, with main checked first.
		if (key == 1 && type == 1) {
			mProp.set("v_preview_time", duration);
			mProp.set("v_is_preview", true);
			
			UserInfo activeUser = mPlayer.getActiveUser();
			if (activeUser != null) {
				UserInfo mainUser = mPlayer.getMainUser();
				UserInfo backupUser = mPlayer.getBackupUser();
				switch (tipType) {
				case 0:
				case 1:
					if (activeUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.FULLPAY);
					else if (activeUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.FULLPAY);
					break;
				case 2:
					if (activeUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.SINGLEPAY);
					else if (activeUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.SINGLEPAY);
					break;
				case 3:
					if (activeUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.TICKET);
					else if (activeUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.TICKET);
					break;
				}
			}
		}
	}
	
	@Override
	public void onShowSubtitle(String lang) {
		mProp.set("v_subtitle", lang);
	}
	
	@Override
	public void onDefinitionChangeFailed(int fromDefinition,
			int toDefinition, String msg) {
		// Rolls back the values written by the SUCCESS hook. For example, a failed change from 2
		// to 4 leaves v_old_definition 4 and v_definition 2, then FAILED is announced.
		mProp.set("v_old_definition", toDefinition);
		mProp.set("v_definition", fromDefinition);
		mProp.notify("v_definition_event", ChangeEvent.FAILED);
	}
	
	@Override
	public void onBufferStucked(String extra) {
		// A failure to read the current media is swallowed, and origin stays null, so the provider
		// test below is false.
		MediaInfo origin = null;
		try {
			origin = (MediaInfo) mPlayer.getCurrMedia().getExtra("origin");
		} catch (Exception e) {
			// ignore
		}
		int type = 0;
		int currDefinition = mPlayer.getDefinition();
		// The provider test matches only one provider string. For that provider the tip type is 2
		// when the definition is 10002, otherwise 0.
		boolean isBaiDuYun = "baiduyun".equals(origin == null ? null : MediaWrapper.wrap(origin).getProvider());
		boolean isOrigin = 10002 == currDefinition;
		if (isBaiDuYun) {
            type = isOrigin ? 2 : 0;
        } else if (VideoDefinition.isQiyi(currDefinition)) {
			int[] supportQiyi = mPlayer.getSupportDefinitions();
			if (supportQiyi != null) {
				for (int qiyi : supportQiyi) {
					if (VideoDefinition.compareQiyiClarity(currDefinition, qiyi) > 0) {
						type = 1;
						break;
					}
				}
			}
		} else if (VideoDefinition.isCustom(currDefinition) && currDefinition != VideoDefinition.DEF_CUSTOM_SMOOTH) {
			type = 1;// 自定义则默认可以
		}
		/* 告知UI卡顿提示类型 */
		mProp.notify("v_stuck_tip", type);
	}
	
	@Override
	public void onStartTimeout() {
		if (!mRetryStatus) {
			// Start timeouts are kind 2 and fall into the "timeout" category, unless a retry is
			// running.
			handleError(2, "-1017003", null);
		}
	}
	
	@Override
	public void onBufferTimeout() {
		if (!mRetryStatus) {
			// Buffer timeouts are kind 5 and become "wlan_abnormal", unless a retry is running.
			handleError(5, "-1017004", null);
		}
	}

	@Override
	public void onInitTimeout() {
		// Unlike start and buffer timeouts, this is reported even while a retry is running.
		handleError(1, "-1017002", null);
	}

	@Override
	public void onMediaForbidden() {
		handleError(4, "-1017001", null);
	}
	
	/**
	 * Publishes only the first error of a session. It refreshes v_definition, maps the error kind
	 * to an array whose first element is a category and second the message, then writes
	 * v_error_info before switching v_play_state to ERROR.
	 */
	private void handleError(int what, String msg, Object extra) {
		if (!mErrorOccured) {
			mErrorOccured = true;
			mProp.set("v_definition", mPlayer.getDefinition());
			MediaInfo info = null;
			try {
				// A failure to read the current media is swallowed, and info stays null, which
				// selects the null-album branches below.
				info = (MediaInfo) mPlayer.getCurrMedia().getExtra("origin");
			} catch (Exception e) {
				// ignore
			}
			if (info != null) {
				MediaWrapper wrapper = MediaWrapper.wrap(info);
				// For media where isQiyiPanQsv() is true, any error becomes kind 9 with message
				// -1017008. The category is therefore "offline" whatever the original cause.
				if (wrapper.isQiyiPanQsv()) {
					what = 9;
					msg = "-1017008";
				}
			}
			String[] errInfo = null;
			// Kinds used in this class: 1 init timeout, 2 start timeout, 3 preview end, 4
			// forbidden, 5 buffer timeout, 6 cannot play, 7 low app version, 8 media info error, 9
			// offline. Kinds 6, 8 and any unlisted code fall to "internal". For example,
			// onCanNotPlayer yields {"internal", "-1017005"}.
			switch (what) {
			case 1:
			case 2:
			case 14003:
				errInfo = new String[] {"timeout", msg};
				break;
			case 5:
				errInfo = new String[] {"wlan_abnormal", msg};
				break;
			case 3:
				if (info == null || info.qiyiInfo == null) {
					// Preview and authorization entries have four elements. Album id and author
					// are null when there is no media info or no qiyiInfo.
					errInfo = new String[] {"preview_end", msg, null, null};
				} else {
					errInfo = new String[] {"preview_end", msg, info.qiyiInfo.albumId, info.qiyiInfo.author};
				}
				break;
			case 14005:
				if (info == null || info.qiyiInfo == null) {
					errInfo = new String[] {"authorize_failed", msg, null, null};
				} else {
					errInfo = new String[] {"authorize_failed", msg, info.qiyiInfo.albumId, info.qiyiInfo.author};
				}
				// An authorization failure also marks the active user, main or backup, as
				// AUTHERROR, as onTryAndSee does for pay states.
				UserInfo activeUser = mPlayer.getActiveUser();
				if (activeUser != null) {
					UserInfo mainUser = mPlayer.getMainUser();
					UserInfo backupUser = mPlayer.getBackupUser();
					if (activeUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.AUTHERROR);
					else if (activeUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.AUTHERROR);
				}
				break;
			case 4:
				errInfo = new String[] {"media_forbidden", msg};
				break;
			case 14004:
				errInfo = new String[] {"unsupported_format", msg};
				break;
			case 7:
				errInfo = new String[] {"low_tvg_app_ver", msg};
				break;
			case 9:
			    errInfo = new String[] {"offline", msg};
			    break;
			default:
				errInfo = new String[] {"internal", msg};
				break;
			}
			mProp.set("v_error_info", errInfo);
			mProp.set("v_play_state", PlayState.ERROR);
		}
	}

	@Override
	public void onRetry(int type) {
		/*记录重试类型*/
		mRetryType = type;
	}

	@Override
	public void onRetryStatusChanged(boolean enable) {
		mRetryStatus = enable;
	}

	@Override
	public void onShowEndPicture(Object picture) {
		mProp.set("v_end_picture", picture);
	}

	@Override
	public void onUpdateMedia(MediaData media) {
		/*更新标题*/
		mProp.set("v_title", media.getTitle());
	}

	@Override
	public void onEarPhoneEvent(Object[] event) {
		// Element 0 selects the action and element 1 carries its value. Unknown actions are
		// ignored.
		if (event == null || event.length == 0) {
			return;
		}
		if ("state".equals(event[0])) {
			// The position is refreshed before the earphone state is published. The state is both
			// stored and announced so that readers of either form see it.
			updatePosition();
			mProp.set("v_earphone_state", event[1]);
			mProp.notify("v_earphone_state", event[1]);
		} else if ("underrun".equals(event[0])) {
			mProp.set("v_earphone_underrun", event[1]);
		} else if ("errorOccur".equals(event[0])) {
			mProp.notify("v_earphone_error", true);
		} else if ("setVolume".equals(event[0])) {
			mProp.notify("v_earphone_set_volume", true);
		}
	}

	@Override
	public void onAppRemoteEvent(Object[] event) {
		if (event == null || event.length == 0) {
			return;
		}
		// The tip code is 10 for stop, 20 for pause or resume, 30 for setVolume and 40 for seek.
		// Other actions return without any notice.
		int forbidCode = 0;
		if ("stop".equals(event[0])) {
			forbidCode = 10;
		} else if ("pause".equals(event[0]) || "resume".equals(event[0])) {
			forbidCode = 20;
		} else if ("setVolume".equals(event[0])) {
			forbidCode = 30;
		} else if ("seek".equals(event[0])) {
			forbidCode = 40;
		} else {
			/* 其他事件不提示*/
			return;
		}
		// A second element "background" adds 1. For example, a seek during background playback
		// announces 41.
		if (event.length >= 2 && "background".equals(event[1])) {
			forbidCode += 1;/*后台播放时的禁止操作*/
		}
		mProp.notify("v_remote_forbid_tip", forbidCode);/*远程操作被禁止的通知*/
	}
	
	@Override
    public void onCloudRemoteEvent(Object[] event) {
        // Fewer than four elements are ignored. The fourth element is cast to String and announced
        // as the toast text.
        if (event == null || event.length < 4) {
            return;
        }
        String toast = (String) event[3];
        mProp.notify("v_cloud_remote_forbid_tip", toast);
    }
	
	@Override
	public void onCacheEvent(Object[] event) {
		if (event == null || event.length == 0) {
			return;
		}
		
		// "start" marks the offline cache unfinished and "finish" marks it finished. Other tags
		// leave the flag unchanged.
		if ("start".equals(event[0])) {
			mProp.set("v_offline_cache_finish", false);
		} else if ("finish".equals(event[0])) {
			mProp.set("v_offline_cache_finish", true);
		}
	}

	@Override
	public void onPlayerAllowP2P(boolean allow) {
		// not use
	}

	@Override
	public void onDanmakuStateChanged(int state) {
		// not use
	}

	@Override
	public void onChangeDanmakuSwitch(boolean on) {
		mProp.notify("v_danmaku_switch", true);
	}
	
	@Override
	public void onChangeRouteOrDefCmd() {
		// onStartPlayer resets this flag to false.
		mProp.set("v_manual_change_route_or_def", true);// 标记手动触发切换清晰度或线路命令为true
	}
	
	@Override
	public void onCanNotPlayer() {
		// Kind 6 has no case of its own in handleError, so it is reported as "internal".
		handleError(6, "-1017005", null);
	}

	@Override
	public void onStartPlayer(MediaInfo info) {
		// Each new start clears the manual-change flag set by onChangeRouteOrDefCmd and forgets
		// the retry type.
		mProp.set("v_manual_change_route_or_def", false);// 标记手动触发切换清晰度或线路命令回复成默认false
		mRetryType = 0;
	}

	@Override
	public void onFetchMedia() {
	}

	@Override
	public void onMediaServerKilled() {
		// not use
	}

	@Override
	public void onAudioByPass(boolean isBypass) {
		// not use
	}

	@Override
	public void onVideoChannelChanged(String from, String to,
			Uri fromUri, Uri toUri) {
		// Ends the route change that successChangeVideoChannel announced with START.
		mProp.notify("v_route_event", ChangeEvent.END);
	}

	@Override
	public void onVideoChannelChangeFailed(String from, String to,
			Uri fromUri, Uri toUri, String msg) {
		// Announces failure of the route change that successChangeVideoChannel started.
		mProp.notify("v_route_event", ChangeEvent.FAILED);
	}

	@Override
	public void onQRLoginImageLoaded(Bitmap image) {
		mProp.set("v_qr_login_image", image);
	}

	@Override
	public void onQRLoginFail() {
		mProp.set("v_qr_login_fail", true);
	}

	@Override
	public void onAudioTrackChanged(TrackData fromTrack, TrackData toTrack) {
		// 切换成功
		mProp.set("v_old_audio_track", new Object[] {fromTrack.id, fromTrack.desc});
		mProp.set("v_audio_track", new Object[] {toTrack.id, toTrack.desc});
		mProp.notify("v_audio_track_event", ChangeEvent.END);
	}

	@Override
	public void onAudioTrackChangeFailed(TrackData fromTrack,
			TrackData toTrack, String msg) {
		// 切换失败
		mProp.set("v_old_audio_track", new Object[] {toTrack.id, toTrack.desc});
		mProp.set("v_audio_track", new Object[] {fromTrack.id, fromTrack.desc});
		mProp.notify("v_audio_track_event", ChangeEvent.FAILED);
	}

	@Override
	public void onSubtitleTrackChanged(TrackData fromTrack, TrackData toTrack) {
		// not use
	}

	@Override
	public void onSubtitleTrackChangeFailed(TrackData fromTrack,
			TrackData toTrack, String msg) {
		// not use
	}

	@Override
	public void onRetryDefinition(PlayerState failedState, int definition) {
		// not use
	}

	@Override
	public void onDefinitionsPrepared() {
		// Refreshes the definition and the supported list once the player has them, which may be
		// before onMediaPlayed.
		mProp.set("v_definition", mPlayer.getDefinition());
		mProp.set("v_definition_list", mPlayer.getSupportDefinitions());
	}

	@Override
	public void onCouponUsed() {
		// 使用会员券通知主界面
		mProp.notify("v_coupon_used_tip", true);
	}

	@Override
	public void onVoiceRecognised(String text, boolean result) {
		// The payload is a two-element array of recognised text and result flag.
		mProp.notify("v_voice_cmd_tip", new Object[] { text, result });
	}

    @Override
    public void onLowTvgAppVer() {
        handleError(7, "-1017007", null);
    }

    @Override
    public void onEpisodeCountdown(int second) {
        // Replaces the Integer.MIN_VALUE written by onBootPlayer.
        mProp.set("v_episode_countdown", second);
    }

    @Override
    public void onPlayerTimeout(PlayerTimeoutMonitor.TimeoutException e) {
        // do nothing
    }

    @Override
    public void onPreloadPlayer(MediaInfo info) {
        // Preloading clears the error latch and retry type but does not open the initializing
        // window the way onBootPlayer does.
        mErrorOccured = false;
        mRetryType = 0;
    }

    @Override
    public void onUserSetSkipHeadAndTail(boolean skip) {
        mProp.notify("v_user_set_skip_head_and_tail", skip);
    }

    @Override
    public void onMediaInfoError(String errorMsg) {
        // Kind 8 has no case of its own in handleError, so the player's message is reported under
        // "internal".
        handleError(8, errorMsg, null);
    }

    @Override
    public void onStretchModeChanged(int stretchMode) {
        // not use
    }

    @Override
    public void onPlayModeChanged(int playMode) {
        mProp.notify("v_play_mode", playMode);
    }

    @Override
    public void onUserChoosed(String reason, UserInfo fromUser, UserInfo toUser, Object extra) {
        UserInfo mainUser = mPlayer.getMainUser();
        UserInfo backupUser = mPlayer.getBackupUser();
        if ("setMedia".equals(reason)) {
            /*初始化UI状态*/
            mProp.set("v_main_user_state", mainUser != null ? UserState.INIT : UserState.NULL);
            mProp.set("v_main_user_isvip", mainUser != null ? mainUser.isVip() : false);
            mProp.set("v_backup_user_state", backupUser != null ? UserState.INIT : UserState.NULL);
            mProp.set("v_backup_user_isvip", backupUser != null ? backupUser.isVip() : false);
        } else if ("error".equals(reason)) {
            if (fromUser != null) {
                if (fromUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.AUTHERROR);
                else if (fromUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.AUTHERROR);
            }
        } else if ("tryAndSee".equals(reason) && fromUser != null) {
            // The extra must be a JSON string such as {"data":{"tip_type":2}}, which gives
            // SINGLEPAY. A null or empty string skips the update. The tip mapping matches
            // onTryAndSee.
            String json = (String) extra;
            if (!TextUtils.isEmpty(json)) {
                JsonParser parser = new JsonParser();
                JsonObject data = parser.parse(json).getAsJsonObject();
                JsonObject realData = data.get("data").getAsJsonObject();
                int tipType = realData.get("tip_type").getAsInt();
                switch (tipType) {
                case 0:
                case 1:
                    if (fromUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.FULLPAY);
                    else if (fromUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.FULLPAY);
                    break;
                case 2:
                    if (fromUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.SINGLEPAY);
                    else if (fromUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.SINGLEPAY);
                    break;
                case 3:
                    if (fromUser.equals(mainUser)) mProp.set("v_main_user_state", UserState.TICKET);
                    else if (fromUser.equals(backupUser)) mProp.set("v_backup_user_state", UserState.TICKET);
                    break;
                }
            }
        }
    }

    @Override
    public void onBackupSwitch(String type, String fromPlayerTag, String toPlayerTag) {
        // 不用处理
    }

    /**
     * START hook of setDefinition. It records the definition in use so that successSetDefinition
     * can publish it as the old value.
     */
    @InvokeMonitor.InvokeObserver.TargetMethod("setDefinition")
    @InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	public void startSetDefinition(int toDefinition) {
		mOldDefinition = mPlayer.getDefinition();
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setDefinition")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetDefinition(int toDefinition) {
		// 切换清晰度后逻辑处理
		mProp.set("v_old_definition", mOldDefinition);
		// The target is published as current as soon as the call succeeds. onDefinitionChanged
		// later confirms it, or onDefinitionChangeFailed swaps it back.
		mProp.set("v_definition", toDefinition);
		mProp.notify("v_definition_event", ChangeEvent.START);
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("setDefinitionWithUri")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	public void startSetDefinitionWithUri(int toDefinition, Uri uri, Map<String, String> toHeaders) {
		// Same capture as startSetDefinition, for the variant that also supplies a URI and
		// headers.
		mOldDefinition = mPlayer.getDefinition();
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setDefinitionWithUri")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetDefinitionWithUri(int toDefinition, Uri uri, Map<String, String> toHeaders) {
		mProp.set("v_old_definition", mOldDefinition);
		mProp.set("v_definition", toDefinition);
		mProp.notify("v_definition_event", ChangeEvent.START);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("start")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	public void startStart() {
		// not use
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("setMedia")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	public void startSetMedia(MediaData media) {
		// Resets per-media flags before the player switches media. Clearing the latch lets the new
		// media report its own first error.
		mErrorOccured = false;
		mProp.set("v_end_picture", null);
		mProp.set("v_is_preview", false);
		mProp.set("v_is_live_stoped", false);
		// Publishes the retry type recorded by onRetry, so the new media knows which retry started
		// it.
		mProp.set("v_retry_type", mRetryType);
		mProp.set("v_earphone_state", false);
		mProp.set("v_earphone_underrun", false);
		
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setMedia")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetMedia(MediaData media) {
		MediaInfo info = (MediaInfo) media.getExtra("origin");
		MediaWrapper wrapper = MediaWrapper.wrap(info);
		Boolean couponUsed = (Boolean) media.getExtra("coupon_used");
		Boolean voiceQrUsed = (Boolean) media.getExtra("voice_qr_used");
		couponUsed = couponUsed == null ? false : couponUsed;
		// The previous v_uri must be read before it is overwritten below. For example, setting the
		// same URI three times after a different one gives counts 0, 1, 2.
		Uri last = (Uri) mProp.get("v_uri");
		if (media.getUri().equals(last)) {
			mProp.set("v_same_uri_count", mProp.getInt("v_same_uri_count", 0) + 1);
		} else {
			mProp.set("v_same_uri_count", 0);
		}
		
		mProp.set("v_is_old_qimo", false);
		mProp.set("v_uri", media.getUri());
		mProp.set("v_title", media.getTitle());
		mProp.set("v_type", media.getType());
		mProp.set("v_source", info.resourceType);
		mProp.set("v_provider", wrapper.getProvider());
		mProp.set("v_is_ad", wrapper.isAd());
		mProp.set("v_offline", wrapper.isQiyiPanQsv());
		mProp.set("v_cache", wrapper.isCacheVideo());
		mProp.set("v_coupon_used", couponUsed);
		mProp.set("v_voice_qr_used", voiceQrUsed);
		
		mProp.set("v_next_uri", null);
		mProp.set("v_next_title", null);
		mProp.set("v_next_type", null);
		mProp.set("v_next_source", null);
		mProp.set("v_next_provider", null);
		mProp.set("v_next_is_ad", false);
		mProp.set("v_next_offline", false);
		
        mProp.set("v_op_position", 0L);
		mProp.set("v_ed_position", 0L);
		mProp.set("v_skip_op_ed", mPlayer.isSkipVideoHeadAndTail());
		mProp.set("v_video_area", null);
		mProp.set("v_bufferd_position", 0L);
		mProp.set("v_from_tvgapp", isFromTvgApp(info));
		// The seek position starts at the media's start position. startSeekTo and the seek hooks
		// replace it later.
		mProp.set("v_seek_position", media.getStartPosition());
		mProp.set("v_from_external", isFromExternalApk(info));
		// The speed returns to "1", in the same string form successSetVideoSpeed writes, and is
		// written with setSilently rather than set.
		mProp.setSilently("v_play_speed", "1");
		mProp.set("v_subtitle", null);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setNextMedia")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetNextMedia(MediaData media) {
		// Fills the next-media slots that onPlayNextMedia and successSetMedia empty.
		MediaInfo info = (MediaInfo) media.getExtra("origin");
		MediaWrapper wrapper = MediaWrapper.wrap(info);
		
		mProp.set("v_next_uri", media.getUri());
		mProp.set("v_next_title", media.getTitle());
		mProp.set("v_next_type", media.getType());
		mProp.set("v_next_source", info.resourceType);
		mProp.set("v_next_provider", wrapper.getProvider());
		mProp.set("v_next_is_ad", wrapper.isAd());
		mProp.set("v_next_offline", wrapper.isQiyiPanQsv());
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("clearNextMedia")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successClearNextMedia() {
		mProp.set("v_next_uri", null);
		mProp.set("v_next_title", null);
		mProp.set("v_next_type", null);
		// Unlike the other clearing paths, which write null, the source slot is set to 9 here.
		mProp.set("v_next_source", 9);
		mProp.set("v_next_provider", null);
		mProp.set("v_next_is_ad", false);
		mProp.set("v_next_offline", false);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("seek")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSeek(long pos, int step) {
		// Only a positive step publishes the player's seeked position and UISEEK_START. A step of
		// zero or less changes nothing.
		if (step > 0) {
			mProp.set("v_seek_position", mPlayer.getSeekedCurPosition());
			mProp.notify("v_seek_event", SeekEvent.UISEEK_START);
		}
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("seekToDelay")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSeekUI(long absPosition, int delay) {
		// Same as successSeek, keyed on a positive delay.
		if (delay > 0) {
			mProp.set("v_seek_position", mPlayer.getSeekedCurPosition());
			mProp.notify("v_seek_event", SeekEvent.UISEEK_START);
		}
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("seekTo")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	public void startSeekTo(long positionInMs) {
		// Begins the SEEK_START, SEEK_SUCCESS or SEEK_FAIL sequence. onSeekCompleted and
		// failSeekTo finish it.
		mProp.set("v_seek_position", positionInMs);
		mProp.notify("v_seek_event", SeekEvent.SEEK_START);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("seekTo")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.FAIL)
	public void failSeekTo(InvokeException e, long positionInMs) {
		mProp.notify("v_seek_event", SeekEvent.SEEK_FAIL);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setSkipVideoHeadAndTail")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetSkipVideoHeadAndTail(boolean skip) {
		mProp.set("v_skip_op_ed", skip);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setVideoDelay")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	public void startSetVideoDelay(long delay) {
		// 手动设置同步时间为非0的情况 认为是设置了耳机延时 视为耳机启用
		mProp.set("v_earphone_state", delay != 0);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setEarphoneResync")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetEarphoneResync() {
		mProp.notify("v_earphone_resync", true);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("changeVideoChannel")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successChangeVideoChannel(String key, Uri uri, Map<String, String> toHeaders) {
		mProp.notify("v_route_event", ChangeEvent.START);
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("showSubtitle")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successShowSubtitle(boolean visible) {
		mProp.notify("v_subtitle_state_tip", visible);
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("addSubtitleDelay")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successAddSubtitleDelay(long delay) {
		// Milliseconds become seconds with the sign inverted. For example, a delay of 1500 gives
		// -1.5 and a delay of -500 gives 0.5.
		double offset = (double) mPlayer.getSubtitleDelay() / -1000;
		mProp.notify("v_subtitle_offset_tip", offset);
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("setSubtitleTrack")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successChooseSubtitle(TrackData subtitle) {
		mProp.notify("v_subtitle_switched_tip", true);
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("resetSubtitle")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successResetSubtitle() {
		mProp.notify("v_subtitle_reset_tip", true);
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("setVideoSpeed")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetVideoSpeed(float percent) {
		// Whole speeds drop the fraction and others keep it. For example, 2.0 gives "2" and 1.5
		// gives "1.5". The int cast truncates toward zero.
		int i = (int) percent;
		boolean isInt = percent - i == 0f;
		mProp.set("v_play_speed", isInt ? Integer.toString(i) : Float.toString(percent));
	}
	
	@InvokeMonitor.InvokeObserver.TargetMethod("setAudioTrack")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	public void startSetAudioTrack(TrackData to) {
		// Captured before the player switches, because the SUCCESS hook can no longer read the
		// previous track.
		TrackData from = mPlayer.getAudioTrack();
		if (from != null) {
			mOldAudioTrack = new Object[] {from.id, from.desc};
		} else {
			mOldAudioTrack = null;
		}
	}

	@InvokeMonitor.InvokeObserver.TargetMethod("setAudioTrack")
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	public void successSetAudioTrack(TrackData to) {
		// The old slot may be null when no track was playing before the change.
		mProp.set("v_old_audio_track", mOldAudioTrack);
		mProp.set("v_audio_track", new Object[] {to.id, to.desc});
		mProp.notify("v_audio_track_event", ChangeEvent.START);
	}

	/**
	 * 更新播放进度相关属性
	 * 
	 * @return 当前的播放进度
	 */
	private long updatePosition() {
		// Publishes duration, live flag and position together. The position is returned so the
		// refresh runnable can align its next tick.
		long position = mPlayer.getCurPosition();
		mProp.set("v_duration", mPlayer.getDuration());
		mProp.set("v_live", mPlayer.isLive());
		mProp.set("v_position", position);
		return position;
	}
	
	private void updateVideoSize() {
		// The player is expected to return at least two entries: index 0 for video and index 1 for
		// audio.
		String[] sizes = mPlayer.getVideoSize();
		mProp.set("v_video_size", sizes[0]);
		mProp.set("v_audio_size", sizes[1]);
	}
	
	private void prepareWaterMarkFlag() {
        // Builds three flags: show, showDown and a type. A null flag counts as show, and showDown
        // is 1 if any list entry equals 2. Produced == 1 gives type 1 and takes precedence over
        // exclusive == 1, which gives type 2. For example, false, [1,2], 0 and 1 give {0,1,2}.
        Boolean waterMarkFlag = mPlayer.getWaterMarkFlag();
        ArrayList<Integer> lghList = mPlayer.getQiyiLgh();
        Integer qyExclusive = mPlayer.isQiyiExclusive();
        Integer qyProduce = mPlayer.isQiyiProduced();
        
        Log.d(TAG, "waterMarkFlag: " + waterMarkFlag);
        Log.d(TAG, "qyExclusive: " + qyExclusive);
        Log.d(TAG, "qyProduce: " + qyProduce);
        // The comma-joined list is built only for the log line below. An empty or null list logs
        // an empty string.
        StringBuilder sb = new StringBuilder();
        if (lghList != null) {
            for (Integer lgh : lghList) {
                sb.append(lgh).append(",");
            }
        }
        Log.d(TAG, "lghList: " + sb.toString());
        
        // Comparing with true unboxes the Boolean, so the null case has to be tested first.
        boolean isShow = waterMarkFlag == null || waterMarkFlag == true;
        boolean showDown = false;
        if (lghList != null) {
            for (Integer lgh : lghList) {
                if (lgh != null && lgh == 2) {
                    showDown = true;
                    break;
                }
            }
        }
        
        int qyWaterMarkType = 0; // 默认0表示啥都不显示
        if (qyProduce != null && qyProduce == 1) {
            qyWaterMarkType = 1;
        } else if (qyExclusive != null && qyExclusive == 1) {
            qyWaterMarkType = 2;
        }
        int[] flags = new int[] { isShow ? 1 : 0, showDown ? 1 : 0, qyWaterMarkType };
        mProp.set("v_watermark_falgs", flags);
    }
	
	private boolean isFromTvgApp(MediaInfo info) {
        // True for RESOURCE_TYPE_NET media. Also true for RESOURCE_TYPE_QIYI media whose qiyiInfo
        // platform equals one of the three listed strings. Any other platform or a null qiyiInfo
        // gives false.
        return info.resourceType == MediaInfo.RESOURCE_TYPE_NET
                || (info.resourceType == MediaInfo.RESOURCE_TYPE_QIYI
                    && info.qiyiInfo != null
                    && ("02023241030000000000".equals(info.qiyiInfo.platform)
                        || "02033241030000000000".equals(info.qiyiInfo.platform)
                        || "03033241030000000000".equals(info.qiyiInfo.platform)));
    }
	
	private boolean isFromExternalApk(MediaInfo info) {
		// True only for RESOURCE_TYPE_QIYI media whose qiyiInfo platform equals the single listed
		// string.
		return info.resourceType == MediaInfo.RESOURCE_TYPE_QIYI 
				&& info.qiyiInfo != null 
				&& "10023512171000000000".equals(info.qiyiInfo.platform);
	}

    @Override
    public void onScreenStillQuit(int mode, boolean isTime, String detail) {
        // do nothing
    }

}
