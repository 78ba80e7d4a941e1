/*
 * Turns remote playback requests into messages posted to the MediaCenterStateMachine singleton, so
 * launching, starting, pausing, seeking, mirroring and exiting players all happen through that
 * state machine. Each method that takes a MediaInfo first passes it to PushMediaPreprocessor and
 * drops the request when that returns false. For iqiyi video, bootPlayer also parses the URI into
 * qiyiInfo, looks up the resolution and title through LandeRelClient, and stores a QimoInfo.Value
 * with LandeRelMediaController. Starting music or mirroring while earphone mode is on stops the
 * earphone audio server and posts a toast on the main thread.
 */
package com.telledex.multiscreen.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.landerel.IPluginEntry;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.qimo.EarphoneController;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.multiscreen.qimo.info.QimoAlbumInfo;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.multiscreen.util.PushMediaPreprocessor;
import com.telledex.pingback.PingbackManager;
import com.telledex.pingback.PingbackMediaInfo;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RemoteController {
	
	private final String TAG = "RemoteController";
	
	public static final int STATE_LAUNCHED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_STOPPED = 3;	

	/**
	 * Created lazily by getInstance; the constructor is public, so other instances can still be
	 * built directly.
	 */
	private static RemoteController mInstance;
	
	private Context mContext;
	
	public RemoteController(Context context) {
		mContext = context;
	}
	
	/**
	 * Synchronized so concurrent first calls create a single instance; only the first caller's
	 * context is kept, and later contexts are ignored.
	 */
	public static synchronized RemoteController getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RemoteController(context);
		}
		return mInstance;
	}
	
	/**
	 * exit the player of the given media type
	 * @param type 0 video, 1 music, 2 picture
	 */
	public void exit(int type) {
		// Types outside 0 to 2 fall through to default and send nothing; every stop message
		// carries the same argument 6.
		switch (type) {
		case 0:
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_VIDEO_PLAYER, 6);
			break;
		case 1:
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_MUSIC_PLAYER, 6);
			break;
		case 2:
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_PICTURE_PLAYER, 6);
			break;
		default:
			break;
		}
	}
	
	public void exit() {
		// Sends the generic STOP_PLAYER with argument 0 instead of choosing a player by type.
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_PLAYER, 0);
	}
	
	public void bootPlayer(MediaInfo media) {
		// A rejected media returns here, before any launch message is sent.
		if (!PushMediaPreprocessor.preprocess(mContext, media)) {
			return;
		}
		
		int type = media.mediaType;
		switch(type) {
		case 0: {
			String source = null;
			// When videoInfo.source is empty, the source is derived from the video URI by
			// CommonUtil.getS2.
			if (!StringUtils.isEmpty(media.videoInfo.source)) {
				source = media.videoInfo.source;
			} else {
				source = CommonUtil.getS2(media.videoInfo.uri);
			}
			String name = null;
			// The title goes into the boot bundle only for whitelisted sources other than tencent;
			// for any other source name stays null.
			if(CommonUtil.isVideoFromWhiteList(source)
					&& !"tencent".equals(source)){
				if(media.videoInfo == null){
					name = "";
				}else{
					name = media.videoInfo.name;
				}
				
			}
			MediaService.BootPlayerBundle bundle = new MediaService.BootPlayerBundle(name, false, 
					source, 0);
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.LAUNCH_VIDEO_PLAYER, bundle);
			// This block runs after the launch message has been sent, and only for iqiyi. Any
			// exception inside it resets qiyiInfo to null.
			if(CommonUtil.isVideoFromWhiteList(source)
				&& "iqiyi".equals(source)){
				media.qiyiInfo = media.new QiyiInfo();
				Uri uri = Uri.parse(media.videoInfo.uri);
				try {
					media.qiyiInfo.tvId = uri.getQueryParameter("tvid");
					// Splitting a path like /x/123/456 on '/' gives ["", "x", "123", "456"], so
					// index 2 is the album id and index 3, read below, is the vid. A shorter path
					// throws and ends up in the catch.
					media.qiyiInfo.albumId = uri.getPath().split("/")[2];
					media.qiyiInfo.author = uri.getQueryParameter("px");
					// boss is "1" unless bossStatus is exactly "0", which includes the case where
					// the parameter is missing. isVip is read after appendUserInfo, so it reflects
					// boss as that call leaves it.
					media.qiyiInfo.boss = ("0".equals(uri.getQueryParameter("bossStatus")) ? "0" : "1");
					UserInfoHolder.getInstance().appendUserInfo(media, false);
					media.qiyiInfo.isVip = "1".equals(media.qiyiInfo.boss) ? 1 : 0;
					// src takes precedence over qd_src. Only the text before the first '-' is
					// kept, so "abc-1" gives platform "abc"; with neither parameter present,
					// platform is left unset.
					String source_qiyi = uri.getQueryParameter("src");
					if(StringUtils.isEmpty(source_qiyi)){
						source_qiyi = uri.getQueryParameter("qd_src");
					}
					
					if(source_qiyi != null && !source_qiyi.isEmpty()){
						source_qiyi = source_qiyi.split("-")[0];
						media.qiyiInfo.platform = source_qiyi;
					}
					
					// get resource
					String vid = uri.getPath().split("/")[3];
					String res = null;
					// Finds the resolution key whose value equals the path's vid. If nothing
					// matches, res stays null and parseInt below throws, which sends control to
					// the catch.
					Map<String, String> list = LandeRelClient.getResList(media.qiyiInfo.author, media.qiyiInfo.tvId, CommonUtil.getDeviceId());
					for (String key : list.keySet()) {
						String nowvid = list.get(key);
						if (nowvid.equals(vid)) {
							res = key;
							break;
						}
					}
					Log.d(TAG, "vid=" + vid + " res=" + res);
					
					QimoAlbumInfo qiyi = LandeRelClient.getAlbumInfo(media.qiyiInfo.tvId);
					// The album's tvName overwrites both videoInfo.name and qiyiInfo.name.
					media.videoInfo.name = media.qiyiInfo.name = qiyi.data.tvName;
					media.qiyiInfo.startRes = Integer.parseInt(res);
					
					QimoInfo.Value value = new QimoInfo.Value();
					value.tvid = media.qiyiInfo.tvId;
					value.aid = media.qiyiInfo.albumId;
					value.auth = media.qiyiInfo.author;
					value.boss = media.qiyiInfo.boss;
					value.platform = media.qiyiInfo.platform;
					// The ids are saved under the QIMO_VIDEO list head, so the controller can find
					// this video's values later.
					LandeRelMediaController.getInstance().saveValueAndMediaListHead(
							value, LandeRelMediaController.MediaListHead.QIMO_VIDEO);
				} catch (Exception e) {
					Log.d(TAG, "parse airplay url to qiyi id failed, play with original url by LandeRelPlayer");
					e.printStackTrace();
					media.qiyiInfo = null;
				}
			}
			break;
		}
		case 1:{
			// Music launches with resourceType rather than a bundle.
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.LAUNCH_MUSIC_PLAYER, media.resourceType);
			if (MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.EARPHONEMODE)) {
				EarphoneController.stopAudioServer();
				// The toast is posted to the main looper so it is shown from the UI thread,
				// whatever thread calls this method.
				Handler han = new Handler((Looper.getMainLooper()));
				han.post(new Runnable() {
					@Override
					public void run() {
						LandeRelToast.makeText(ContextUtil.getContext(), StringUtils.getString(R.string.audio_replace_earphone), 3500L).show();
					}
				});
			}
			break;
		}
		
		// Any mediaType other than 0 or 1, including unknown values, launches the picture player.
		default:{
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.LAUNCH_PICTURE_PLAYER, media.resourceType);
			break;
		}
		}
	}
	
	public void startPlayer(MediaInfo media) {
		Log.v(TAG, "RemoteController.startPlayer()>> "
				+ "play type=" + media.mediaType
				+ " resource type=" + media.resourceType);
		if (!PushMediaPreprocessor.preprocess(mContext, media)) {
			return;
		}
		
		int type = media.mediaType;
		// The single media is wrapped in a one-element MediaListClip starting at index 0, the
		// shape the START_* messages receive.
		List<MediaInfo> list = new LinkedList<MediaInfo>();
		list.add(media);
		MediaManager.MediaListClip mediaList = new MediaManager.MediaListClip(list, 0);
		Gson gson = new Gson();
		switch(type) {
		case 0:
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.START_VIDEO_PLAYER, mediaList);
			break;
		case 1:
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.START_MUSIC_PLAYER, mediaList);
			break;
		
		default:
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.START_PICTURE_PLAYER, mediaList);
			break;
		}
	}
	
	public void storeAirplayImage(String cid, ByteArrayOutputStream os) {
		// The cache id and image stream travel together in one Object array, in that order.
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STORE_PICTURE_CACHE, new Object[]{cid, os});
	}
	
	public void showPicture(MediaInfo media) {
		Log.v(TAG, "RemoteController.showPicture()>> "
				+ "resource type=" + media.resourceType);
		if (!PushMediaPreprocessor.preprocess(mContext, media)) {
			return;
		}
		
		int type = media.mediaType;
		List<MediaInfo> list = new LinkedList<MediaInfo>();
		list.add(media);
		// Unlike startPlayer, SHOW_PICTURE receives the bare list rather than a MediaListClip.
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_PICTURE, list);
	}
	
	public void updateUI(){
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_MUSIC_INFO);
	}
	
	public void updateQplayLyric(String data){
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_QPLAY_LYRIC, data);
	}
	
	public void startMirror(int source) {
		// The status is refreshed first, so the pingbacks below report it through getStatus.
		LandeRelPlayerController.updateStatus();
		if (MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.EARPHONEMODE)) {
			EarphoneController.stopAudioServer();
			Handler han = new Handler((Looper.getMainLooper()));
			han.post(new Runnable() {
				@Override
				public void run() {
					LandeRelToast.makeText(ContextUtil.getContext(), StringUtils.getString(R.string.mirror_replace_earphone), 3500L).show();
				}
			});
		}
		
		Gson gson = new Gson();
		// A source of 1 reports PingbackMediaInfo(3, 6) and any other value reports (3, 7). The
		// same source is then passed unchanged to START_MIRROR.
		if (source == 1) {
			PingbackManager.getInstance().sendPushResultPingbackInfo(
					gson.toJson(new PingbackMediaInfo(3, 6)),
					true, PingbackUtils.getNetworkStatus(), "", LandeRelPlayerController.getStatus(), "");
		} else {
			PingbackManager.getInstance().sendPushResultPingbackInfo(
					gson.toJson(new PingbackMediaInfo(3, 7)),
					true, PingbackUtils.getNetworkStatus(), "", LandeRelPlayerController.getStatus(), "");
		}
		
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.START_MIRROR, source);
	}

	public void stopMirror() {
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_MIRROR);
	}
	
	public void pausePlayer(int type) {
		Log.v(TAG, "RemoteController.pause()");
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.PAUSE_PLAYER, type);
	}
	
	public void resumePlayer(int type) {
		Log.v(TAG, "RemoteController.resume()");
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.RESUME_PLAYER, type);
	}
	
	public void seekPlayer(int time, int type) {
		Log.v(TAG, "RemoteController.seek()");
		// The seek position is stored on the state machine before SEEK_PLAYER is sent, and the
		// promotion UI is told a seek happened.
		MediaCenterStateMachine.getInstance().setSeekPos(time);
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SEEK_PLAYER, time, type);
		PromotionUIMessager.notify("not_qimo_seek", true);
	}
	
	public void setNextMedia(MediaManager.MediaListClip clip, IPluginEntry.PlayMode mode, final int type) {
		// The play mode travels as its ordinal, so whatever handles SET_NEXT_MEDIA depends on the
		// declaration order of PlayMode.
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SET_NEXT_MEDIA, mode.ordinal(),
				type, clip);
	}

}
