package com.telledex.multiscreen.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.R;
import com.telledex.mediacenter.util.ProtocolUtil;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

public class PushMediaPreprocessor {
	
	public static final String TAG = "PushMediaPreprocessor";
	
	/**
	 * Preprocess the push media without the UI tips that {@link #preprocess(Context, Object)} shows.
	 * <p>
	 * Note that this method may return false, which means that the push media
	 * should not be played on the dongle for now!
	 * 
	 * @param pushObject MediaInfo or QimoInfo.Value to push
	 * @return True if the push media can be played, otherwise false.
	 */
	public static boolean preprocessWithoutUI(Context context, Object pushObject) {
		return preprocess(context, pushObject, false);
	}
	
	public static boolean preprocess(Context context, Object pushObject) {
		return preprocess(context, pushObject, true);
	}
	
	/**
	 * Checks run in order and the first matching one decides. Toasts are posted to the main
	 * looper, so the calling thread needs no looper.
	 */
	private static boolean preprocess(final Context context, Object pushObject, boolean showUI) {
		// Is the LandeRel vip actived?
		if (SystemProperties.getBoolean("sys.vip.forbidPushVideo", false)
				&& !CommonUtil.isFactoryMode()) {
			Log.i(TAG, "Vip LandeRel hasn't been actived, ignore this push");
			
			if (showUI) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						LandeRelToast.makeText(context, StringUtils.getString(R.string.dongle_vip_authing), 3500L).show();
					}
				});
			}
			
			return false;
		}
		
		// Is the LandeRel actived?
		if (!RK4GUtils.isActive() && !CommonUtil.isFactoryMode()) {
			Log.i(TAG, "4G LandeRel hasn't been actived, ignore this push");
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					LandeRelToast.makeText(context, StringUtils.getString(R.string.dongle_mobiledata_unactived), 3500L).show();
				}
			});
			
			return false;
		}
		
		// Is in factory reset mode?
		if (SystemProperties.getInt("sys.landerel.factoryreset", 0) == 1) {
			Log.i(TAG, "factory reset mode, ignore media push");
			return false;
		}
		
		// Is this url forbidden?
		if (pushObject != null) {
			// The first non-null source wins: video, then music, then picture, then Qimo picture.
			// An AirPlay picture's url is the key of its stored image, not a URL, and is not
			// checked. Other object types leave url null.
			String url = null;

			if (pushObject instanceof MediaInfo) {
				MediaInfo pushedMediaInfo = (MediaInfo) pushObject;
				if (pushedMediaInfo.videoInfo != null) {
					url = pushedMediaInfo.videoInfo.uri;
				} else if (pushedMediaInfo.musicInfo != null) {
					url = pushedMediaInfo.musicInfo.uri;
				} else if (pushedMediaInfo.pictureInfo != null
						&& pushedMediaInfo.resourceType != MediaInfo.RESOURCE_TYPE_AIRPLAY) {
					url = pushedMediaInfo.pictureInfo.url;
				} else if (pushedMediaInfo.qimoPictureInfo != null) {
					url = pushedMediaInfo.qimoPictureInfo.picture.url;
				}
			} else if (pushObject instanceof QimoInfo.Value) {
				QimoInfo.Value value = (QimoInfo.Value) pushObject;
				if (value.url != null) {
					url = value.url;
				} else if (value.picture_url != null) {
					url = value.picture_url;
				} else if (value.picture != null && value.picture.url != null) {
					url = value.picture.url;
				}
			}

			if (ProtocolUtil.isForbidden(url)) {
				if (showUI) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							LandeRelToast.makeText(ContextUtil.getContext(), R.string.protocol_forbid_tip,
									3500L).show();
						}
					});
				}
				
				// The pingback is sent whether or not showUI is set.
				PingbackManager.getInstance().sendProtocolForbidLogPingback();
				return false;
			}
		}
		
		// Is in updating?
		if (CommonUtil.isExcecutingUpdate()) {
			if (showUI) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						LandeRelToast.makeText(context, StringUtils.getString(R.string.dongle_ota_updating), 3500L).show();
					}
				});
			}
			return false;
		}
		
		// Is uploading feedback?
		if (CommonUtil.isUploadingFeedback()) {
			if (showUI) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						LandeRelToast.makeText(context, StringUtils.getString(R.string.dongle_feedback_reporting), 3500L).show();
					}
				});
			}
			return false;
		}
		
		// Is hdmi plugged?
		if (!LandeRelPlayerController.isHDMIPlugged() && RK4GUtils.isInLTEMode()) {
			Log.i(TAG, "HDMI is unplugged");
			return false;
		}

		// Is wifi displaying?
		if (WifiDisplayHelper.isInWiFiDisplayMode() || WifiDisplayHelper.isWifiDisplaying()) {
			Log.i(TAG, "now is wifi displaying, exit wifi display to play video");
			LandeRelHardwareController.getInstance().setWifiDisplay(false);
		}

		// This runs only for pushes that passed every check.
		LandeRelPlayerController.updateStatus();
		CommonUtil.wakeUp();
		
		return true;
	}
	
}
