/*
 * Turns command messages from a connected client into callback calls, and writes the reply into a
 * buffer the caller supplies. onReceiveSendMessage parses the text into a QimoInfo while holding a
 * lock. dispatchQimo then looks up the CommandType constant registered under the message's type
 * string and asks the callback whether the channel may run it. If it may, that constant reads
 * request fields from info.value, calls the static QimoCallbackListener and fills the shared
 * QimoResult, mostly with "true"/"false" strings. setOnQimoListener must be called before the
 * first message, because lookup logging, the channel check and every constant go through that
 * static callback.
 */
package com.telledex.multiscreen.pushscreen.qimo;

import com.google.gson.Gson;
import com.landerel.qimo.IQimoListener;
import com.telledex.mediacenter.R;
import com.telledex.multiscreen.pushscreen.qimo.util.CacheListInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileNetworkInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileTrafficInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoExecutionResult;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoResult;
import com.telledex.multiscreen.pushscreen.qimo.util.SimPinResult;
import com.telledex.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds its own command map and reply object. The callback is shared by all
 * instances, so setting it on one listener changes it for every listener.
 */
public class QimoMessageListener implements IQimoListener {
	/**
	 * One Gson is used both to parse incoming text into QimoInfo and to serialize the QimoResult
	 * reply. It is only used inside the receive lock.
	 */
	private Gson mGson = new Gson();
	/**
	 * Guards the whole receive, parse and dispatch sequence. result is a single instance field
	 * that each message overwrites and dispatchQimo then reads back, so two messages must not
	 * interleave.
	 */
	private Object mReceiveLock = new Object();

	/**
	 * Each constant is bound to the wire type string it answers and implements proceedCommand for
	 * that type. The outer constructor indexes the constants by that string, so adding a constant
	 * with a new name is enough to make it reachable.
	 */
	public enum CommandType {
		/**
		 * Registered under "control". The actual action is picked by info.control, and a control
		 * value matching none of the four push names leaves result.value.result as QimoResult
		 * initialises it.
		 */
		PUSH(CONTROL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				if (PUSH_VIDEO.equals(info.control)) {
					// The video push echoes the request's session and key back so the reply can be
					// matched to the request. It also passes the callback's message along with its
					// boolean outcome.
					QimoExecutionResult qResult = mOnQimoListener.onPushVideo(info.value);
					result.value.result = qResult.result ? "true" : "false";
					result.value.msg = qResult.msg;
					result.value.session = info.value.session;
					result.value.key = info.value.key;
				} else if (PUSH_PICTURE.equals(info.control)) {
					result.value.result = mOnQimoListener.onPushPicture(info.value) ? "true" : "false";
				} else if (PUSH_NET_VIDEO.equals(info.control)) {
					// The top-level appversion is copied into the value object first, because
					// onPushNetVideo only receives info.value and would not see it otherwise.
					info.value.app_ver = info.appversion;
					result.value.result = mOnQimoListener.onPushNetVideo(info.value) ? "true" : "false";
					result.value.session = info.value.session;
				} else if (PUSH_AUDIO.equals(info.control)) {
					result.value.result = mOnQimoListener.onPushAudio(info.value) ? "true" : "false";
				}
				return result;
			}
		},
		/**
		 * For "phone_sync", control is set to "sync", so dispatchQimo replies with the bare result
		 * string instead of JSON. For "action", control stays "unknown" and the full JSON is sent,
		 * carrying the session and key read after onBack has run.
		 */
		TYPE_SYNC(QimoMessageListener.TYPE_SYNC) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				if (CONTROL_SYNC.equals(info.control)) {
					result.value.result = mOnQimoListener.onPhoneSync();
					result.control = QimoMessageListener.TYPE_SYNC;
				} else if (CONTROL_BACK.equals(info.control)) {
					mOnQimoListener.onBack();
					result.value.session = mOnQimoListener.onGetSession();
					result.value.key = mOnQimoListener.onGetPushKey();
					result.value.result = "true";
				}
				return result;
			}
		},
		/**
		 * Answers like a phone sync: control is forced to "sync", so the reply is exactly the
		 * string onLandeRelSync returns, with no JSON wrapper.
		 */
		LANDEREL_SYNC(QimoMessageListener.LANDEREL_SYNC) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.result = mOnQimoListener.onLandeRelSync();
				result.control = QimoMessageListener.TYPE_SYNC;
				return result;
			}
		},
		DEVICE_RENAME(QimoMessageListener.DEVICE_RENAME) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// new_name is passed as received, so a missing field reaches onDeviceRename as
				// null.
				String name = info.value.new_name;
				result.value.result = mOnQimoListener.onDeviceRename(name) ? "true" : "false";
				return result;
			}
		},
		SET_SKIP_INFO(QimoMessageListener.SET_SKIP_INFO) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Boolean.parseBoolean gives true only for "true" in any letter case. Null or any
				// other text turns the setting off.
				boolean skip_info = Boolean.parseBoolean(info.value.skip_info);
				result.value.result = mOnQimoListener.onSetSkipHead(skip_info) ? "true" : "false";
				return result;
			}
		},
		GET_SKIP_INFO(QimoMessageListener.GET_SKIP_INFO) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.result = mOnQimoListener.onGetSkipInfo() ? "true" : "false";
				return result;
			}
		},
		/**
		 * GET_SKIP_INFO reports the flag in result. This command instead places the flag in
		 * skipinfo and always reports success, so a reader can tell the setting apart from the
		 * call outcome.
		 */
		GET_SKIP_INFO_NEW(QimoMessageListener.GET_SKIP_INFO_NEW) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.skipinfo = mOnQimoListener.onGetSkipInfo() ? "true" : "false";
				result.value.result = "true";
				return result;
			}
		},
		GET_POSITION(QimoMessageListener.GET_POSITION) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The position is rendered with String.valueOf. Session and key are read after it,
				// each through its own callback.
				result.value.time_stamp = String.valueOf(mOnQimoListener.onGetPosition());
				result.value.session = mOnQimoListener.onGetSession();
				result.value.key = mOnQimoListener.onGetPushKey();
				result.value.result = "true";
				return result;
			}
		},
		SET_RES(QimoMessageListener.SET_RES) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Session and key are read before onSetRes runs, so the reply carries the values
				// that were current before the resolution change. The callback's message is passed
				// through whether or not it succeeded.
				result.value.session = mOnQimoListener.onGetSession();
				result.value.key = mOnQimoListener.onGetPushKey();
				QimoExecutionResult qResult = mOnQimoListener.onSetRes(info.value.res);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		SET_DOLBY(QimoMessageListener.SET_DOLBY) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.session = mOnQimoListener.onGetSession();
				result.value.key = mOnQimoListener.onGetPushKey();
				// enable is read with parseBoolean, so anything other than "true" (any case),
				// including null, asks to turn Dolby off.
				boolean isDolby = Boolean.parseBoolean(info.value.enable);
				QimoExecutionResult qResult = mOnQimoListener.onSetDolby(isDolby);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		SEEK(QimoMessageListener.SEEK) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				try {
					// A missing or non-numeric time_stamp makes parseInt throw. The catch below
					// turns that into a "false" reply without calling either seek callback.
					int seekTime = Integer.parseInt(info.value.time_stamp);
					result.value.session = mOnQimoListener.onGetSession();
					result.value.key = mOnQimoListener.onGetPushKey();
					// A ui_seek of exactly "1" routes to onUISeek. Any other value, including
					// null, routes to onSeek.
					if ("1".equals(info.value.ui_seek)) {
						result.value.time_stamp = String.valueOf(mOnQimoListener.onUISeek(seekTime));
					} else {
						result.value.time_stamp = String.valueOf(mOnQimoListener.onSeek(seekTime));
					}
					// A returned position of -1 marks failure. For a request of "90", onSeek
					// returning 90 replies with time_stamp "90" and result "true", while returning
					// -1 replies with "-1" and "false".
					result.value.result = "-1".equals(result.value.time_stamp) ? "false" : "true";
				} catch (Exception e) {
					mOnQimoListener.controlCommand("MLogW", TAG, "seek exception", e);
					result.value.result = "false";
				}
				return result;
			}

		},
		PLAY_LIST(QimoMessageListener.PLAY_LIST) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				List<QimoInfo.QimoListItem> playList = info.value.playlist;
				// Only the exact lowercase "true" marks the list complete. Null, "TRUE" or "1" all
				// count as incomplete.
				boolean isComplete = "true".equals(info.value.playlist_complete) ? true : false;
				result.value.result = mOnQimoListener.onSetPlayList(playList, isComplete, info.value.play_mode) ? "true" : "false";
				return result;
			}
		},
		SET_VOLUME(QimoMessageListener.SET_VOLUME) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				try {
					// A null or non-numeric volume makes parseInt throw. That is caught below,
					// logged through controlCommand and reported as "false" without calling
					// onSetVolume.
					int volume = Integer.parseInt(info.value.volume);
					result.value.result = mOnQimoListener.onSetVolume(volume) ? "true" : "false";
				} catch (Exception e) {
					mOnQimoListener.controlCommand("MLogW", TAG, "setvolume exception", e);
					result.value.result = "false";
				}
				return result;
			}
		},
		GETOTAFLAG(QimoMessageListener.GETOTAFLAG) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				try {
					// The flag comes back through the generic controlCommand channel. An empty
					// string replies "false". A null or non-String value throws inside the try and
					// also replies "false".
					String otaflag = (String) mOnQimoListener.controlCommand("getOTADebug");
					result.value.result = otaflag.equals("") ? "false" : "true";
					result.value.otaflag = otaflag;
				} catch (Exception e) {
					mOnQimoListener.controlCommand("MLogW", TAG, "getOTA exception", e);
					result.value.result = "false";
				}
				return result;
			}
		},
		SETOTAFLAG(QimoMessageListener.SETOTAFLAG) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				try {
					// Any exception from the setter is logged through controlCommand and turns the
					// reply into "false"; otherwise success is reported without checking a return
					// value.
					mOnQimoListener.controlCommand("setOTADebug", info.value.otaflag);
					result.value.result = "true";
				} catch (Exception e) {
					mOnQimoListener.controlCommand("MLogW", TAG, "setOTA exception", e);
					result.value.result = "false";
				}
				return result;
			}
		},
		START_DEBUG_MODE(QimoMessageListener.START_DEBUG_MODE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onSetDebugMode(true);
				result.value.result = "true";
				return result;
			}
		},
		STOP_DEBUG_MODE(QimoMessageListener.STOP_DEBUG_MODE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onSetDebugMode(false);
				result.value.result = "true";
				return result;
			}
		},
		IGNORE_WIFI(QimoMessageListener.IGNORE_WIFI) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onSwitchToSniff();
				result.value.result = "true";
				return result;
			}
		},
		EXEC_COMMAND(QimoMessageListener.EXEC_COMMAND) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Two exact command strings are not passed on for execution. They are translated
				// into a system property change through controlCommand, setting the value to
				// "debug" or to an empty string. All other text goes to onExecCommand. command
				// must be non-null because equals is called on it.
				if (info.value.command.equals("setprop persist.sys.qimo.debug debug")) {
					mOnQimoListener.controlCommand("setSystemProperty", "QIMO_DEBUG", "debug");
					result.value.result = "true";
				} else if (info.value.command.equals("setprop persist.sys.qimo.debug \"\"")) {
					mOnQimoListener.controlCommand("setSystemProperty", "QIMO_DEBUG", "");
					result.value.result = "true";
				} else {
					result.value.result = mOnQimoListener.onExecCommand(info.value.command) ? "true" : "false";
				}
				return result;
			}
		},
		PLAY_NEXT(QimoMessageListener.PLAY_NEXT) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.result = mOnQimoListener.onPlayNext() ? "true" : "false";
				return result;
			}
		},
		PLAY_PREV(QimoMessageListener.PLAY_PREV) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.result = mOnQimoListener.onPlayPrev() ? "true" : "false";
				return result;
			}
		},
		START_OTA(QimoMessageListener.START_OTA) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onExcecuteOta();
				result.value.result = "true";
				return result;
			}
		},
		CHECK_OTA(QimoMessageListener.CHECK_OTA) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onCheckOta();
				result.value.result = "true";
				return result;
			}
		},
		GET_OTA(QimoMessageListener.GET_OTA) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// A null array means "false". A non-null array must hold at least two entries:
				// index 0 fills d5 and index 1 fills v.
				String[] otainfo = mOnQimoListener.onGetOta();
				if (null == otainfo) {
					result.value.result = "false";
				} else {
					result.value.result = "true";
					result.value.d5 = otainfo[0];
					result.value.v = otainfo[1];
				}
				return result;
			}
		},
		START_FEEDBACK(QimoMessageListener.START_FEEDBACK) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// This command passes null to onStartFeedback. START_FEEDBACK_NEW passes the
				// request's f3 value to the same callback.
				QimoExecutionResult qResult = mOnQimoListener.onStartFeedback(null);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		START_FEEDBACK_NEW(QimoMessageListener.START_FEEDBACK_NEW) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				QimoExecutionResult qResult = mOnQimoListener.onStartFeedback(info.value.f3);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		SET_AIRPLAY_STOP(QimoMessageListener.SET_AIRPLAY_STOP) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onSetAirplayStopInfo(info.value.airplay_stop);
				result.value.result = "true";
				return result;
			}
		},
		GET_AIRPLAY_STOP(QimoMessageListener.GET_AIRPLAY_STOP) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.airplaystop = mOnQimoListener.onGetAirplayStopInfo();
				result.value.result = "true";
				return result;
			}
		},
		EXIT_PLAYER(QimoMessageListener.EXIT_PLAYER) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onExitPlayer();
				result.value.result = "true";
				return result;
			}
		},
		SET_AUDIOCLIENT(QimoMessageListener.SET_AUDIOCLIENT) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The address from QimoHandler is put into the reply before the server start is
				// attempted, so it is present in both success and failure replies.
				result.value.landerelIP = QimoHandler.getInstance().getLanderelIP();
				String response = mOnQimoListener.onStartAudioServer(info.value.ip, info.value.AudioDataPort, info.value.AudioDataPortUdp,
						info.value.TimingPort, info.value.ControlPort, info.value.app_ver);
				// Only the exact string "true" counts as success. Any other response text becomes
				// the failure message sent to the client. The callback must return non-null
				// because equals is called on it.
				if (response.equals("true")) {
					result.value.result = "true";
				} else {
					result.value.result = "false";
					result.value.msg = response;
				}
				return result;
			}
		},
		STOP_AUDIOCLIENT(QimoMessageListener.STOP_AUDIOCLIENT) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.result = mOnQimoListener.onStopAudioServer() ? "true" : "false";
				return result;
			}
		},
		NET_PLAYLIST(QimoMessageListener.NET_PLAYLIST) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.result = mOnQimoListener.onSetNetPlayList(info.value) ? "true" : "false";
				return result;
			}
		},
		SET_P2P_UPLOAD(QimoMessageListener.SET_P2P_UPLOAD) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onSetp2pUpload(info.value.p2p_upload);
				result.value.result = "true";
				return result;
			}
		},
		SET_STOP_DELAY(QimoMessageListener.SET_STOP_DELAY) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// An episode count takes precedence: when both episode and delay are present, only
				// onSetEpisodeCountDown runs. delay is parsed with Long.valueOf, so it must be a
				// decimal long.
				if (null != info.value.episode) {// 定集
					mOnQimoListener.onSetEpisodeCountDown(info.value.episode, info.value.picture_url);
				} else if (null != info.value.delay) {// 定时
					mOnQimoListener.onSetDelayStop(Long.valueOf(info.value.delay), info.value.picture_url);
				} else {
					// With neither field present, the request is answered "false" and returns
					// early, skipping the shared "true" below.
					result.value.result = "false";
					return result;
				}
				result.value.result = "true";
				return result;
			}
		},
		GET_STOP_DELAY(QimoMessageListener.GET_STOP_DELAY) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The remaining delay is rendered with String.valueOf into time_stamp, and the
				// read itself always reports success.
				result.value.time_stamp = String.valueOf(mOnQimoListener.onGetStopDelay());
				result.value.result = "true";
				return result;
			}
		},
		SHOW_MIRROR_INFO(QimoMessageListener.SHOW_MIRROR_INFO) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onShowMirrorInfo(true);
				result.value.result = "true";
				return result;
			}
		},
		DISMISS_MIRROR_INFO(QimoMessageListener.DISMISS_MIRROR_INFO) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onShowMirrorInfo(false);
				result.value.result = "true";
				return result;
			}
		},
		SHOW_VIP_QRCODE(QimoMessageListener.SHOW_VIP_QRCODE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// show_vipqr is read with parseBoolean, so null or any text other than "true"
				// hides the code.
				boolean show_qr = Boolean.parseBoolean(info.value.show_vipqr);
				mOnQimoListener.onShowVipQRCode(show_qr);
				result.value.result = "true";
				return result;
			}
		},
		SET_REMOTE_CONTROL(QimoMessageListener.SET_REMOTE_CONTROL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// app_remote is read with parseBoolean. Unlike most setters here, the reply
				// reports the callback's boolean rather than a fixed "true".
				boolean enable = Boolean.parseBoolean(info.value.app_remote);
				result.value.result = mOnQimoListener.onSetRemoteControl(enable) ? "true" : "false";
				return result;
			}
		},
		GET_REMOTE_CONTROL(QimoMessageListener.GET_REMOTE_CONTROL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Getters of this shape report the setting in their own field and keep result
				// "true", so the client reads the value from appremote, not from result.
				result.value.appremote = mOnQimoListener.onGetRemoteControl() ? "true" : "false";
				result.value.result = "true";
				return result;
			}
		},
		SET_CEC(QimoMessageListener.SET_CEC) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// cec is read with parseBoolean; the setter's outcome is not checked.
				boolean enable = Boolean.parseBoolean(info.value.cec);
				mOnQimoListener.onSetCEC(enable);
				result.value.result = "true";
				return result;
			}
		},
		GET_CEC(QimoMessageListener.GET_CEC) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.cec = mOnQimoListener.onGetCEC() ? "true" : "false";
				result.value.result = "true";
				return result;
			}
		},
		PUSH_SUBTITLE(QimoMessageListener.PUSH_SUBTITLE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onPushSubtitle(info.value.url_list);
				result.value.result = "true";
				return result;
			}
		},
		ZOOM_SUBTITLE(QimoMessageListener.ZOOM_SUBTITLE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// zoom and zoom_percent are passed as received, without parsing, so the callback
				// interprets them.
				mOnQimoListener.onZoomSubtitle(info.value.zoom, info.value.zoom_percent);
				result.value.result = "true";
				return result;
			}
		},
		ADJUST_SUBTITLE(QimoMessageListener.ADJUST_SUBTITLE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The delay field is shared with SET_STOP_DELAY; here it is handed to the subtitle
				// callback unparsed, together with adjust_delay.
				mOnQimoListener.onAdjustSubtitle(info.value.adjust_delay, info.value.delay);
				result.value.result = "true";
				return result;
			}
		},
		SHOW_SUBTITLE(QimoMessageListener.SHOW_SUBTITLE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				boolean show = Boolean.parseBoolean(info.value.show_subtitle);
				mOnQimoListener.onShowSubtitle(show);
				result.value.result = "true";
				return result;
			}
		},
		RESET_SUBTITLE(QimoMessageListener.RESET_SUBTITLE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onResetSubtitle();
				result.value.result = "true";
				return result;
			}
		},
		GET_SUBTITLE(QimoMessageListener.GET_SUBTITLE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The list and the current selection come from two separate callbacks, so they are
				// read at slightly different moments.
				result.value.subtitle_list = mOnQimoListener.onGetSubtitleList();
				result.value.subtitle = mOnQimoListener.onGetCurSubtitle();
				result.value.result = "true";
				return result;
			}
		},
		CHOOSE_SUBTITLE(QimoMessageListener.CHOOSE_SUBTITLE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onChooseSubtitle(info.value.subtitle);
				result.value.result = "true";
				return result;
			}
		},
		SET_DANMAKU(QimoMessageListener.SET_DANMAKU) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onSetDanmaku(info.value.danmaku);
				result.value.result = "true";
				return result;
			}
		},
		SET_DEBUG(QimoMessageListener.SET_DEBUG) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onSetDebugFeature(info.value.feature, info.value.debug);
				result.value.result = "true";
				return result;
			}
		},
		SET_HDMI(QimoMessageListener.SET_HDMI) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The HDMI resolution text goes to the callback unparsed, and its message is
				// returned with the outcome.
				QimoExecutionResult qResult = mOnQimoListener.onSetHDMIResolution(info.value.hdmi_res);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		GET_HDMI(QimoMessageListener.GET_HDMI) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.hdmi_res = mOnQimoListener.onGetHDMIResolution();
				result.value.result = "true";
				return result;
			}
		},
		SET_VOLUME_CONTROL(QimoMessageListener.SET_VOLUME_CONTROL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// vol_control is read with parseBoolean; null or any text other than "true"
				// disables it.
				boolean enable = Boolean.parseBoolean(info.value.vol_control);
				mOnQimoListener.onSetVolControl(enable);
				result.value.result = "true";
				return result;
			}
		},
		GET_VOLUME_CONTROL(QimoMessageListener.GET_VOLUME_CONTROL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.volcontrol = mOnQimoListener.onGetVolControl() ? "true" : "false";
				result.value.result = "true";
				return result;
			}
		},
		SET_SEEK_CONTROL(QimoMessageListener.SET_SEEK_CONTROL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// seek_control is read with parseBoolean in the same way as the volume control
				// setting.
				boolean enable = Boolean.parseBoolean(info.value.seek_control);
				mOnQimoListener.onSetSeekControl(enable);
				result.value.result = "true";
				return result;
			}
		},
		GET_SEEK_CONTROL(QimoMessageListener.GET_SEEK_CONTROL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.seekcontrol = mOnQimoListener.onGetSeekControl() ? "true" : "false";
				result.value.result = "true";
				return result;
			}
		},
		GET_MIRROR_PORT(QimoMessageListener.GET_MIRROR_PORT) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The port number is rendered as text with String.valueOf.
				result.value.mirror_port = String.valueOf(mOnQimoListener.onGetMirrorPort());
				result.value.result = "true";
				return result;
			}
		},
		TAKE_SCREEN_SHOT(QimoMessageListener.TAKE_SCREEN_SHOT) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The request's own session is handed to the screenshot callback. GET_SCREEN_SHOT
				// later reports the session back together with the image location.
				mOnQimoListener.onTakeScreenshot(info.value.session);
				result.value.result = "true";
				return result;
			}
		},
		GET_SCREEN_SHOT(QimoMessageListener.GET_SCREEN_SHOT) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The callback returns one string of the form session#uri. For example,
				// "abc#/shots/1.png" gives session "abc" and uri "/shots/1.png". Null or empty
				// replies "false".
				String value = mOnQimoListener.onGetScreenshot();
				if (null == value || "".equals(value)) {
					result.value.result = "false";
					return result;
				}
				// Exactly two parts are required. "a#b#c" splits into three parts and replies
				// "false". "a#" splits into just "a", because split drops trailing empty strings,
				// and also replies "false".
				String[] values = value.split("#");
				if (null != values && values.length == 2) {
					result.value.session = values[0];
					result.value.uri = values[1];
					result.value.result = "true";
				} else {
					result.value.result = "false";
				}
				return result;
			}
		},
		GET_MAC_ADDRESS(QimoMessageListener.GET_MAC_ADDRESS) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.mac = mOnQimoListener.onGetMACAddress();
				result.value.result = "true";
				return result;
			}
		},
		GET_CACHE_STATE(QimoMessageListener.GET_CACHE_STATE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Six separate callbacks fill the cache reply. The numeric ones are rendered with
				// String.valueOf, and session and key identify the item being cached.
				result.value.cache_state = mOnQimoListener.onGetCacheState();
				result.value.cache_remain = String.valueOf(mOnQimoListener.onGetCacheRemain());
				result.value.cache_length = String.valueOf(mOnQimoListener.onGetCacheLength());
				result.value.total_length = String.valueOf(mOnQimoListener.onGetCacheTotalLength());
				result.value.session = mOnQimoListener.onGetSession();
				result.value.key = mOnQimoListener.onGetPushKey();
				result.value.result = "true";
				return result;
			}
		},

		SET_MIRROR_QUALITY(QimoMessageListener.SET_MIRROR_QUALITY) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// quality and keep_on_flash are passed as received; the reply reports success
				// unconditionally.
				mOnQimoListener.onSetMirrorQuality(info.value.quality, info.value.keep_on_flash);
				result.value.result = "true";
				return result;
			}
		},
		GET_MIRROR_QUALITY(QimoMessageListener.GET_MIRROR_QUALITY) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.quality = mOnQimoListener.onGetMirrorQuality();
				result.value.result = "true";
				return result;
			}
		},
		RESIZEPICTURE(RESIZE_PICTURE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// scale and both offsets are passed as strings for the callback to interpret.
				mOnQimoListener.onResizePicture(info.value.scale, info.value.offsetX, info.value.offsetY);
				result.value.result = "true";
				return result;
			}
		},
		GET_HARDWARE_INFO(QimoMessageListener.GET_HARDWARE_INFO) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Hardware identity is assembled from six separate callbacks, including the same
				// MAC callback used by GET_MAC_ADDRESS.
				result.value.pcba = mOnQimoListener.onGetPCBA();
				result.value.code69 = mOnQimoListener.onGet69Code();
				result.value.sn = mOnQimoListener.onGetSN();
				result.value.product_name = mOnQimoListener.onGetProductName();
				result.value.device_version = mOnQimoListener.onGetDeviceVersion();
				result.value.mac = mOnQimoListener.onGetMACAddress();
				result.value.result = "true";

				return result;
			}
		},
		VIP_CONSUMED(QimoMessageListener.VIP_CONSUMED) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onVipConsumed();
				result.value.result = "true";
				return result;
			}
		},
		SET_VIDEO_SPEED(QimoMessageListener.SET_VIDEO_SPEED) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// speed goes to the callback unparsed; its outcome and message are returned as
				// they are.
				QimoExecutionResult qResult = mOnQimoListener.onSetVideoSpeed(info.value.speed);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		CHANGE_DANMAKU_CONFIG(QimoMessageListener.CHANGE_DANMAKU_CONFIG) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// If reset is present, only the "reset" entry is sent, so the callback sees a
				// reset request alone. Otherwise all seven keys are put even when a field is
				// absent. HashMap stores null values, so the callback must tolerate nulls.
				HashMap<String, String> map = new HashMap<String, String>();

				if (null != info.value.reset) {
					map.put("reset", info.value.reset);
				} else {
					map.put("alpha", info.value.alpha);
					map.put("font", info.value.font);
					map.put("duration", info.value.duration);
					map.put("density", info.value.density);
					map.put("block_area", info.value.block_area);
					map.put("filter_emoji", info.value.filter_emoji);
					map.put("filter_colortext", info.value.filter_colortext);
				}
				mOnQimoListener.onChangeDanmakuConfig(map);
				result.value.result = "true";

				return result;
			}
		},
		GET_DANMAKU_CONFIG(QimoMessageListener.GET_DANMAKU_CONFIG) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {

				// Each getter's value is rendered with String.valueOf, so the boolean filters
				// arrive as "true"/"false" and the numeric settings as decimal text.
				result.value.alpha = String.valueOf(mOnQimoListener.getAlpha());
				result.value.font = String.valueOf(mOnQimoListener.getFont());
				result.value.duration = String.valueOf(mOnQimoListener.getDuration());
				result.value.density = String.valueOf(mOnQimoListener.getDensity());

				result.value.filter_emoji = String.valueOf(mOnQimoListener.getIsFilterEmoji());
				result.value.block_area = String.valueOf(mOnQimoListener.getIsBlockArea());
				result.value.filter_colortext = String.valueOf(mOnQimoListener.getIsFilterColortext());

				result.value.result = "true";

				return result;
			}
		},
		SET_SHOW_4K(QimoMessageListener.SET_SHOW_4K) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// show4k is read with parseBoolean; only "true" in any case enables it.
				mOnQimoListener.onSetShow4K(Boolean.parseBoolean(info.value.show4k));
				result.value.result = "true";
				return result;
			}
		},
		GET_SHOW_4K(QimoMessageListener.GET_SHOW_4K) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.show4k = mOnQimoListener.onGetShow4K() ? "true" : "false";
				result.value.result = "true";
				return result;
			}
		},
		ACTIVE_LANDEREL(QimoMessageListener.ACTIVE_LANDEREL) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.result = mOnQimoListener.onActiveLandeRel() ? "true" : "false";
				return result;
			}
		},
		CHANGE_OPERATION_MODE(QimoMessageListener.CHANGE_OPERATION_MODE) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The mode, ssid and password are passed as received; the callback's message is
				// returned with its outcome.
				QimoExecutionResult qResult = mOnQimoListener.onChangeOperationMode(info.value.operation_mode, info.value.ssid,
						info.value.password);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		GET_LANDEREL_SSID(QimoMessageListener.GET_LANDEREL_SSID) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The callback must return at least three elements, in the order ssid, password,
				// hidden. The array is indexed directly.
				String[] s = mOnQimoListener.onGetLandeRelSsid();
				result.value.ssid = s[0];
				result.value.password = s[1];
				result.value.hidden = s[2];
				result.value.result = "true";
				return result;
			}
		},
		SET_LANDEREL_SSID(QimoMessageListener.SET_LANDEREL_SSID) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// hidden is passed as the raw request string rather than being parsed into a
				// boolean.
				QimoExecutionResult qResult = mOnQimoListener.onSetLandeRelSsid(info.value.ssid, info.value.password, info.value.hidden);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		GET_LTE_TRAFFIC(QimoMessageListener.GET_LTE_TRAFFIC) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// A null traffic record replies "false" before any field is copied.
				MobileTrafficInfo mti = mOnQimoListener.onGetMobileTraffic();
				if (null == mti) {
					result.value.result = "false";
					return result;
				}
				result.value.used_day = mti.usedDay;
				result.value.used_day_rx = mti.usedDayRx;
				result.value.used_day_tx = mti.usedDayTx;
				result.value.used_month = mti.usedMonth;
				result.value.used_month_rx = mti.usedMonthRx;
				result.value.used_month_tx = mti.usedMonthTx;
				result.value.max_day = mti.maxDay;
				result.value.max_month = mti.maxMonth;
				result.value.limit_day = mti.limitDay;
				result.value.limit_month = mti.limitMonth;
				result.value.mobile_list = mti.mobileList;
				result.value.last_reset_time = mti.lastResetTime;
				result.value.result = "true";
				return result;
			}
		},
		SET_LTE_TRAFFIC(QimoMessageListener.SET_LTE_TRAFFIC) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// A fresh MobileTrafficInfo is built. It carries only the limit and list settings
				// from the request; its usage counters are not set here.
				MobileTrafficInfo mti = new MobileTrafficInfo();
				mti.maxDay = info.value.max_day;
				mti.maxMonth = info.value.max_month;
				mti.limitDay = info.value.limit_day;
				mti.limitMonth = info.value.limit_month;
				mti.mobileList = info.value.mobile_list;
				result.value.result = mOnQimoListener.onSetMobileTraffic(mti) ? "true" : "false";
				return result;
			}
		},
		SEND_MESSAGES(QimoMessageListener.SEND_MESSAGES) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// intent, dest and content are passed unchanged, and the boolean outcome becomes
				// the reply.
				result.value.result = mOnQimoListener.onSendMessages(info.value.intent, info.value.dest, info.value.content) ? "true" : "false";
				return result;
			}
		},
		GET_MESSAGES(QimoMessageListener.GET_MESSAGES) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The message list from the callback is placed into sms and the read always
				// reports success.
				result.value.sms = mOnQimoListener.onGetMessages(info.value.intent, info.value.src, info.value.num);
				result.value.result = "true";
				return result;
			}

		},
		SET_WIFI_DISPLAY(QimoMessageListener.SET_WIFI_DISPLAY) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// enable is read with parseBoolean before the callback runs, and the callback's
				// message is returned with the outcome.
				QimoExecutionResult qResult = mOnQimoListener.onSetWifiDisplay(Boolean.parseBoolean(info.value.enable));
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		GET_WIFI_DISPLAY(QimoMessageListener.GET_WIFI_DISPLAY) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.enable = mOnQimoListener.onGetWifiDisplay() ? "true" : "false";
				result.value.result = "true";
				return result;
			}
		},
		SET_HDMI_IN(QimoMessageListener.SET_HDMI_IN) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The placeholder QimoExecutionResult is replaced by the callback's result on the
				// success path. On a null or non-numeric hdmi_in, the error text is fetched
				// through controlCommand and returned without calling onSetHdmiIn.
				QimoExecutionResult qResult = new QimoExecutionResult();
				int source = 0;
				try {
					source = Integer.parseInt(info.value.hdmi_in);
				} catch (Exception e) {
					e.printStackTrace();
					result.value.result = "false";
					String msg = (String) mOnQimoListener.controlCommand("getQimoErrorMessage");
					result.value.msg = msg;
					return result;
				}
				qResult = mOnQimoListener.onSetHdmiIn(source);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		GET_HDMI_IN(QimoMessageListener.GET_HDMI_IN) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The current input number is rendered as text with String.valueOf.
				result.value.hdmi_in = String.valueOf(mOnQimoListener.onGetHdmiIn());
				result.value.result = "true";
				return result;
			}
		},

		SET_AUDIO_TRACK(QimoMessageListener.SET_AUDIO_TRACK) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// As with SET_RES, session and key are read before the track change is applied.
				result.value.session = mOnQimoListener.onGetSession();
				result.value.key = mOnQimoListener.onGetPushKey();
				QimoExecutionResult qResult = mOnQimoListener.onSetAudioTrack(info.value.audiotrack);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		JOIN_ACITVITY(JOIN_ACTIVITY) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// activity_id is passed unchanged; only the boolean outcome is reported.
				boolean res = mOnQimoListener.onJoinActivity(info.value.activity_id);
				result.value.result = res ? "true" : "false";
				return result;
			}
		},
		GET_ACITVITY(GET_ACTIVITY) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				result.value.activity = mOnQimoListener.onGetActivity();
				result.value.result = "true";
				return result;
			}
		},
		SET_STRETCH_MODE(QimoMessageListener.SET_STRETCH_MODE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				QimoExecutionResult qResult = mOnQimoListener.onSetStretchMode(info.value.stretch);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		SET_PLAY_MODE(QimoMessageListener.SET_PLAY_MODE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				int mode = 0;
				QimoExecutionResult qResult;
				try {
					// Integer.valueOf is unboxed into mode. A null or non-numeric play_mode is
					// answered with the localized R.string.phone_msg_wrong_qimo text, and
					// onSetPlayMode is not called.
					mode = Integer.valueOf(info.value.play_mode);
				} catch (Exception e) {
					e.printStackTrace();
					qResult = new QimoExecutionResult();
					qResult.result = false;
					qResult.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
					result.value.result = "false";
					result.value.msg = qResult.msg;
					return result;
				}
				qResult = mOnQimoListener.onSetPlayMode(mode);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		CHANGE_WATCH_TA(QimoMessageListener.CHANGE_WATCH_TA) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				QimoExecutionResult qResult = mOnQimoListener.onChangeWatchTa(info.value.ta, info.value.title);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		START_SMART_CONFIG(QimoMessageListener.START_SMART_CONFIG) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Six network fields are handed to the callback as received. Success is reported
				// without waiting for any result.
				mOnQimoListener.onStartSmartConfig(info.value.ssid, info.value.password, info.value.securetype, info.value.hotspot, info.value.captive,
						info.value.senderip);
				result.value.result = "true";
				return result;
			}
		},
		DELETE_CACHE(QimoMessageListener.DELETE_CACHE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The cache commands identify their target by cache_video_id and return the
				// callback's outcome and message.
				QimoExecutionResult qResult = mOnQimoListener.onDeleteCache(info.value.cache_video_id);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		PAUSE_CACHE(QimoMessageListener.PAUSE_CACHE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				QimoExecutionResult qResult = mOnQimoListener.onPauseCache(info.value.cache_video_id);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		RESUME_CACHE(QimoMessageListener.RESUME_CACHE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				QimoExecutionResult qResult = mOnQimoListener.onResumeCache(info.value.cache_video_id);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		GET_CACHE(QimoMessageListener.GET_CACHE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// onGetCache must return non-null; its three fields are copied straight into the
				// reply.
				CacheListInfo ci = mOnQimoListener.onGetCache();
				result.value.used_cache = ci.used_cache;
				result.value.total_cache = ci.total_cache;
				result.value.cache_video_list = ci.cache_video_list;
				result.value.result = "true";
				return result;
			}
		},
		PLAY_CACHE(QimoMessageListener.PLAY_CACHE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The whole request value is handed over, so the callback can read any field it
				// needs for playback.
				QimoExecutionResult qResult = mOnQimoListener.onPlayCache(info.value);
				result.value.result = qResult.result ? "true" : "false";
				result.value.msg = qResult.msg;
				return result;
			}
		},
		SHOW_BIND_QRCODE(QimoMessageListener.SHOW_BIND_QRCODE) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onShowBindQRCode(Boolean.parseBoolean(info.value.enable));
				result.value.result = "true";
				return result;
			}
		},
		GET_SAMBA(QimoMessageListener.GET_SAMBA) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// path, paging index and size, and the credentials are all passed as received
				// strings.
				result.value.samba = mOnQimoListener
						.onGetSamba(info.value.path, info.value.index, info.value.size, info.value.user, info.value.passwd, info.value.domain);
				result.value.result = "true";
				return result;
			}
		},
		FACTORY_RESET(QimoMessageListener.FACTORY_RESET) {
			@Override
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onFactoryReset();
				result.value.result = "true";
				return result;
			}
		},
		SET_SOUND_EFFECT(QimoMessageListener.SET_SOUND_EFFECT) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				try {
					// e1 carries the effect number. A parse failure, or any exception thrown by
					// onSetSoundEffect, replies "false" with the localized error text.
					int se = Integer.parseInt(info.value.e1);
					QimoExecutionResult qResult = mOnQimoListener.onSetSoundEffect(se);
					result.value.result = qResult.result ? "true" : "false";
					result.value.msg = qResult.msg;
				} catch (Exception e) {
					e.printStackTrace();
					result.value.result = "false";
					result.value.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
				}
				return result;
			}
		},
		RESET_LTE_TRAFFIC(QimoMessageListener.RESET_LTE_TRAFFIC) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				mOnQimoListener.onResetMobileTraffic();
				result.value.result = "true";
				return result;
			}
		},
		GET_LTE_NETWORK_INFO(QimoMessageListener.GET_LTE_NETWORK_INFO) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// onGetMobileNetworkInfo must return non-null; eleven fields are copied straight
				// into the reply.
				MobileNetworkInfo ni = mOnQimoListener.onGetMobileNetworkInfo();
				result.value.carrier_name = ni.carrierName;
				result.value.network_type = ni.networkType;
				result.value.phone_number = ni.phoneNumber;
				result.value.singal_strength = ni.singalStrength;
				result.value.rx_rate = ni.rxRate;
				result.value.tx_rate = ni.txRate;
				result.value.elapsed_time = ni.elapsedTime;
				result.value.last_elapsed_time = ni.lastElapsedTime;
				result.value.mobile_data_switch = ni.mobileDataSwitch;
				result.value.current_volume = ni.volume;
				result.value.last_volume = ni.lastVolume;
				result.value.result = "true";
				return result;
			}
		},
		SET_MOBILE_DATA_SWITCH(QimoMessageListener.SET_MOBILE_DATA_SWITCH) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Only the exact lowercase "true" asks to switch mobile data on.
				if (mOnQimoListener.onSetMobileDataSwitch("true".equals(info.value.mobile_switch))) {
					result.value.result = "true";
				} else {
					result.value.result = "false";
				}
				return result;
			}
		},
		SET_PHONE_NUMBER(QimoMessageListener.SET_PHONE_NUMBER) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The number is passed as received; the callback's boolean decides the reply.
				if (mOnQimoListener.onSetPhoneNumber(info.value.number)) {
					result.value.result = "true";
				} else {
					result.value.result = "false";
				}
				return result;
			}
		},
		GET_SIM_PIN_STATUS(QimoMessageListener.GET_SIM_PIN_STATUS) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// The SIM PIN commands copy result straight from SimPinResult instead of mapping a
				// boolean, so its string goes out unchanged. Each command returns only the PIN
				// fields relevant to it.
				SimPinResult spr = mOnQimoListener.onGetSimPinStatus();
				result.value.result = spr.result;
				result.value.pin_lock = spr.lock;
				result.value.pin_retry = spr.retry;
				result.value.pin_status = spr.status;
				return result;
			}
		},
		VERIFY_SIM_PIN(QimoMessageListener.VERIFY_SIM_PIN) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				SimPinResult spr = mOnQimoListener.onVerifySimPin(info.value.sim_pin);
				result.value.result = spr.result;
				result.value.pin_status = spr.status;
				result.value.pin_retry = spr.retry;
				return result;
			}
		},
		SWITCH_SIM_PIN_LOCK(QimoMessageListener.SWITCH_SIM_PIN_LOCK) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// pin_lock must be exactly "true" to request locking; any other value requests
				// unlocking.
				SimPinResult spr = mOnQimoListener.onSwitchSimPinLock(info.value.sim_pin, "true".equals(info.value.pin_lock));
				result.value.result = spr.result;
				result.value.pin_lock = spr.lock;
				result.value.pin_retry = spr.retry;
				return result;
			}
		},
		SET_SIM_PIN(QimoMessageListener.SET_SIM_PIN) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// Both the current and the new PIN are forwarded; only the outcome and the
				// remaining retry count are returned.
				SimPinResult spr = mOnQimoListener.onSetSimPin(info.value.sim_pin, info.value.new_pin);
				result.value.result = spr.result;
				result.value.pin_retry = spr.retry;
				return result;
			}
		},
		GET_WEB_PLUGIN(QimoMessageListener.GET_WEB_PLUGIN) {
			public QimoResult proceedCommand(QimoInfo info, QimoResult result) {
				// A null URL replies "false" with the localized error text. Otherwise the URL is
				// returned in w.
				String pluginUrl = mOnQimoListener.onGetWebPluginUrl(info.value.pd);
				if (null != pluginUrl) {
					result.value.result = "true";
					result.value.w = pluginUrl;
				} else {
					result.value.result = "false";
					result.value.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
				}
				return result;
			}
		};

		/**
		 * The wire type string used as this constant's key in QimoCommandMap. Each constant passes
		 * one of the outer class's string constants.
		 */
		private final String commandName;

		CommandType(String name) {
			this.commandName = name;
		}

		public String getName() {
			return commandName;
		}

		/**
		 * The contract for every constant: read request fields from info.value, write the outcome
		 * into result.value, and return the same result object, which dispatchQimo stores back
		 * into its field.
		 */
		public abstract QimoResult proceedCommand(QimoInfo info, QimoResult result);
	}

	/**
	 * The reply being built for the current message. It is recreated at the start of each
	 * onReceiveSendMessage and read by dispatchQimo, so it is only consistent while mReceiveLock
	 * is held.
	 */
	private QimoResult result;

	/**
	 * Log tag passed with every "MLogD"/"MLogW" request sent through controlCommand.
	 */
	public static final String TAG = "Qimo";

	/**
	 * Wire type strings matched against QimoInfo.type. Matching is exact and case-sensitive,
	 * because lookups use HashMap keys and String.equals.
	 */
	private static final String CONTROL = "control";
	private static final String TYPE_SYNC = "sync";
	private static final String LANDEREL_SYNC = "tvguosync";
	private static final String DEVICE_RENAME = "rename";
	private static final String SET_SKIP_INFO = "setskipinfo";
	private static final String GET_SKIP_INFO = "getskipinfo";
	private static final String GET_SKIP_INFO_NEW = "getskipinfonew";

	private static final String SET_DOLBY = "setdolby";
	private static final String SET_RES = "changeres";
	private static final String GET_POSITION = "getposition";
	private static final String SEEK = "seek";
	private static final String PLAY_LIST = "playlist";
	private static final String SET_VOLUME = "setvolume";
	private static final String GETOTAFLAG = "getotaflag";
	private static final String SETOTAFLAG = "setotaflag";
	private static final String START_DEBUG_MODE = "startdebugmode";
	private static final String STOP_DEBUG_MODE = "stopdebugmode";
	private static final String IGNORE_WIFI = "ignorewifi";
	private static final String EXEC_COMMAND = "execcommand";
	private static final String PLAY_NEXT = "playnext";
	private static final String PLAY_PREV = "playprev";
	private static final String START_OTA = "startota";
	private static final String CHECK_OTA = "o7";
	private static final String GET_OTA = "o8";
	private static final String START_FEEDBACK = "startfeedback";
	private static final String START_FEEDBACK_NEW = "f2";
	private static final String SET_AIRPLAY_STOP = "setairplaystopinfo";
	private static final String GET_AIRPLAY_STOP = "getairplaystopinfo";
	private static final String EXIT_PLAYER = "exitplayer";
	private static final String SET_AUDIOCLIENT = "setaudioclient";
	private static final String STOP_AUDIOCLIENT = "stopaudioclient";
	private static final String NET_PLAYLIST = "netplaylist";
	private static final String SET_P2P_UPLOAD = "setp2pupload";
	private static final String ACTIVE_LANDEREL = "activetvguo";
	private static final String SET_STOP_DELAY = "setstopdelay";
	private static final String GET_STOP_DELAY = "getstopdelay";
	private static final String SHOW_MIRROR_INFO = "showmirrorinfo";
	private static final String DISMISS_MIRROR_INFO = "dismissmirrorinfo";
	private static final String SHOW_VIP_QRCODE = "showvipqr";
	private static final String SET_REMOTE_CONTROL = "setremotecontrol";
	private static final String GET_REMOTE_CONTROL = "getremotecontrol";
	private static final String SET_CEC = "setcec";
	private static final String GET_CEC = "getcec";
	/**
	 * Sub-actions of the "control" type. PUSH compares these against info.control, not info.type.
	 */
	private static final String PUSH_VIDEO = "pushvideo";
	private static final String PUSH_NET_VIDEO = "pushnetvideo";
	private static final String PUSH_PICTURE = "pushpicture";
	private static final String PUSH_AUDIO = "pushaudio";
	private static final String PUSH_SUBTITLE = "pushsubtitle";
	private static final String ZOOM_SUBTITLE = "zoomsubtitle";
	private static final String ADJUST_SUBTITLE = "adjustsubtitle";
	private static final String SHOW_SUBTITLE = "showsubtitle";
	private static final String GET_SUBTITLE = "getsubtitle";
	private static final String CHOOSE_SUBTITLE = "choosesubtitle";
	private static final String RESET_SUBTITLE = "resetsubtitle";
	private static final String SET_DANMAKU = "setdanmaku";
	private static final String SET_DEBUG = "setdebug";
	private static final String SET_HDMI = "sethdmires";
	private static final String GET_HDMI = "gethdmires";
	private static final String SET_VOLUME_CONTROL = "setvolcontrol";
	private static final String GET_VOLUME_CONTROL = "getvolcontrol";
	private static final String SET_SEEK_CONTROL = "setseekcontrol";
	private static final String GET_SEEK_CONTROL = "getseekcontrol";
	/**
	 * Sub-actions of the "sync" type, compared with info.control rather than info.type.
	 */
	private static final String CONTROL_SYNC = "phone_sync";
	private static final String CONTROL_BACK = "action";
	private static final String GET_MIRROR_PORT = "getmirrorport";
	private static final String TAKE_SCREEN_SHOT = "takescreenshot";
	private static final String GET_SCREEN_SHOT = "getscreenshot";
	private static final String GET_CACHE_STATE = "getcachestate";

	private static final String SET_MIRROR_QUALITY = "setmirrorquality";
	private static final String GET_MIRROR_QUALITY = "getmirrorquality";

	private static final String RESIZE_PICTURE = "resizepicture";
	private static final String GET_HARDWARE_INFO = "gettvguohwinfo";
	private static final String GET_MAC_ADDRESS = "getmacaddress";
	private static final String VIP_CONSUMED = "vipconsumed";
	private static final String SET_VIDEO_SPEED = "setspeed";
	private static final String GET_SHOW_4K = "getshow4k";
	private static final String SET_SHOW_4K = "setshow4k";
	private static final String GET_LTE_TRAFFIC = "getltetraffic";
	private static final String SET_LTE_TRAFFIC = "setltetraffic";
	private static final String CHANGE_DANMAKU_CONFIG = "changedanmakuconfig";
	private static final String GET_DANMAKU_CONFIG = "getdanmakuconfig";
	private static final String SEND_MESSAGES = "sendsms";
	private static final String GET_MESSAGES = "getsms";
	private static final String GET_WIFI_DISPLAY = "getwifidisplay";
	private static final String SET_WIFI_DISPLAY = "setwifidisplay";
	private static final String GET_HDMI_IN = "gethdmiin";
	private static final String SET_HDMI_IN = "sethdmiin";
	private static final String SET_AUDIO_TRACK = "setaudiotrack";
	private static final String JOIN_ACTIVITY = "joinactivity";
	private static final String GET_ACTIVITY = "getactivity";
	private static final String SET_PLAY_MODE = "setplaymode";
	private static final String CHANGE_WATCH_TA = "changeta";
	private static final String START_SMART_CONFIG = "smartconfig";
	private static final String SET_STRETCH_MODE = "setstretchmode";
	private static final String GET_CACHE = "getcache";
	private static final String PLAY_CACHE = "playcache";
	private static final String DELETE_CACHE = "deletecache";
	private static final String PAUSE_CACHE = "pausecache";
	private static final String RESUME_CACHE = "resumecache";
	private static final String CHANGE_OPERATION_MODE = "changeoperationmode";
	private static final String GET_LANDEREL_SSID = "gettvguossid";
	private static final String SET_LANDEREL_SSID = "settvguossid";
	private static final String SHOW_BIND_QRCODE = "showbindqr";
	private static final String GET_SAMBA = "getsamba";
	private static final String FACTORY_RESET = "f1";
	private static final String SET_SOUND_EFFECT = "se";
	private static final String RESET_LTE_TRAFFIC = "resetltetraffic";
	private static final String GET_LTE_NETWORK_INFO = "getltenetworkinfo";
	private static final String SET_MOBILE_DATA_SWITCH = "setmobiledataswitch";
	private static final String SET_PHONE_NUMBER = "setphonenumber";
	private static final String GET_SIM_PIN_STATUS = "getsimpinstatus";
	private static final String VERIFY_SIM_PIN = "verifysimpin";
	private static final String SWITCH_SIM_PIN_LOCK = "switchsimpinlock";
	private static final String SET_SIM_PIN = "setsimpin";
	private static final String GET_WEB_PLUGIN = "g";

	/**
	 * Static so that the enum constants, which have no outer instance, can call it. Every listener
	 * therefore shares the callback last passed to setOnQimoListener.
	 */
	private static QimoCallbackListener mOnQimoListener;

	/**
	 * Built once per instance from CommandType.values(). A type string not in it yields null and
	 * the default "unknown" reply.
	 */
	private Map<String, CommandType> QimoCommandMap = new HashMap<String, CommandType>();

	public static final int PRIVATE_INSTANCE_ID = 0;
	public static final int BLE_INSTANCE_ID = 1;
	public static final int KEPLER_INSTANCE_ID = 2;

	/**
	 * Registers every constant under its wire name. If two constants shared a name, HashMap.put
	 * would keep the one declared later.
	 */
	public QimoMessageListener() {
		for (CommandType commandType : CommandType.values()) {
			QimoCommandMap.put(commandType.getName(), commandType);
		}
	}

	/**
	 * Entry point for each incoming message. msg is the raw text, instanceid is stored on the
	 * parsed request for the callbacks, and the reply is appended to sb rather than returned. The
	 * whole body runs under mReceiveLock because result is a shared field.
	 */
	@Override
	public void onReceiveSendMessage(int instanceid, String msg, StringBuffer sb) {
		synchronized (mReceiveLock) {
			// This default reply, with type "result", version "reserved" and control "unknown", is
			// what goes back for unknown or refused commands.
			result = new QimoResult();
			result.type = "result";
			result.version = "reserved";
			result.control = "unknown";

			mOnQimoListener.controlCommand("MLogD", TAG, "QimoDLNAListener get msg=" + msg);
			QimoInfo info = new QimoInfo();

			// Only text that starts with '{' and ends with '}' is handed to Gson. Anything else is
			// dispatched as the QimoInfo constructed just above.
			if (msg.startsWith("{") && msg.endsWith("}")) {
				try {
					// When parsing throws, the default reply is appended here. Dispatch below
					// still runs on the constructed QimoInfo, so its reply is appended after it in
					// sb.
					info = mGson.fromJson(msg, QimoInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
					sb.append(mGson.toJson(result));
				}
			}
			// The channel id is written into the request before dispatch, so callbacks that
			// receive info.value also receive it.
			info.value.instanceId = instanceid;
			sb.append(dispatchQimo(info));
		}
	}

	/**
	 * Must be called before the first message arrives. The field is static, so this replaces the
	 * callback for every instance and every CommandType constant.
	 */
	public void setOnQimoListener(QimoCallbackListener listener) {
		mOnQimoListener = listener;
	}

	/**
	 * Returns the reply text. It is the bare result.value.result when control ends up as "sync",
	 * and the JSON of result otherwise. Each reply is also logged through controlCommand.
	 */
	private String dispatchQimo(QimoInfo info) {
		String msg = "";
		// A null request yields the default reply serialized as JSON, without a channel check.
		if (null == info) {
			msg = mGson.toJson(result);
		} else {
			// Lookup is exact on info.type. An unknown or null type gives null, so no constant
			// runs and the default reply goes out.
			CommandType type = QimoCommandMap.get(info.type);
			// known commands outside this list are flagged for the active channel check
			boolean isCmdError = !TYPE_SYNC.equals(info.type) && !LANDEREL_SYNC.equals(info.type) && !ACTIVE_LANDEREL.equals(info.type)
					&& !GET_POSITION.equals(info.type) && !SET_HDMI_IN.equals(info.type) && !SET_WIFI_DISPLAY.equals(info.type)
					&& !GET_WIFI_DISPLAY.equals(info.type) && !START_SMART_CONFIG.equals(info.type) && type != null;
			// isCmdError is true only for known types outside the listed exceptions. For example,
			// "seek" gives true, while "sync" or an unknown type gives false. The callback's
			// Boolean answer decides whether the command runs: false clears type so the default
			// "unknown" reply is sent.
			if (!(Boolean) mOnQimoListener.controlCommand("checkChannelActive", isCmdError)) {
				type = null;
			}
			if (type != null) {
				result = type.proceedCommand(info, result);
			}
			// Both sync types set control to "sync", making the reply the bare string the sync
			// callback returned. Every other reply, including the "action" branch of the sync
			// type, is serialized JSON.
			if (TYPE_SYNC.equals(result.control)) {
				msg = result.value.result;
			} else {
				msg = mGson.toJson(result);
			}
			mOnQimoListener.controlCommand("MLogD", TAG, "QimoDLNAListener reply msg: " + msg);
		}
		return msg;
	}
}
