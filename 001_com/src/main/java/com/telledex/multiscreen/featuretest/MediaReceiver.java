package com.telledex.multiscreen.featuretest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.util.ProtocolUtil;
import com.telledex.multiscreen.debug.DebugWindowHWTest;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.StringUtils;

public class MediaReceiver extends BroadcastReceiver {
	public static String TAG = "MediaReceiver";
	private MultiScreenService service;

	public MediaReceiver(MultiScreenService service) {
		this.service = service;
	}

	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "receive broadcast");
		if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			Log.v(TAG, "media unmounted");
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			Log.v(TAG, "media mounted: " + intent.getDataString());
		} else if (intent.getAction().equals("com.landerel.startvideo")) {
			String path = intent.getStringExtra("path");
			boolean autoPlay = intent.getBooleanExtra("autoplay", false);
			if (StringUtils.isEmpty(path)) {
				// With no path the default test file is played, and the autoplay property is
				// cleared so the overlay can be dismissed again.
				service.startMediaPlayerActivity("file:///sdcard/tvostest.mp4");
				SystemProperties.set("persist.sys.test.autoplay", "");
			} else if (path.startsWith("qimo://")) {
				path = path.substring("qimo://".length());
				String valueJson = CommonUtil.getFileNodeContent(path);
				if (!StringUtils.isEmpty(valueJson)) {
					try {
						Gson valueGson = new Gson();
						QimoInfo.Value qimoValue = valueGson.fromJson(valueJson, QimoInfo.Value.class);
						if (qimoValue != null) {
							LandeRelMediaController.getInstance().startAuthAndPlay(qimoValue, false);
						}
					} catch (Exception e) {
						Log.w(TAG, "qimo video exception", e);
					}
				}
			} else if (!ProtocolUtil.isForbidden(path)) {
				QimoInfo qimoInfo = new QimoInfo();
				qimoInfo.value.url = path;
				LandeRelMediaController.getInstance().StartPlayNetVideo(qimoInfo.value);
			} else {
				if (autoPlay) {
					SystemProperties.set("persist.sys.test.autoplay", "file://" + path);
				} else {
					SystemProperties.set("persist.sys.test.autoplay", "");
				}
				service.startMediaPlayerActivity("file://" + path);
			}
		} else if (intent.getAction().equals("com.landerel.tvguoplayer")) {
			String path = intent.getStringExtra("path");
			if (!StringUtils.isEmpty(path)) {
				QimoInfo qimoInfo = new QimoInfo();
				qimoInfo.value.url = path;
				LandeRelMediaController.getInstance().StartPlayNetVideo(qimoInfo.value);
			}
		} else if (intent.getAction().equals("com.landerel.startqimo")) {
			String tvid = intent.getStringExtra("tvid");
			String title = intent.getStringExtra("title");
			String qmPlatform = intent.getStringExtra("platform");

			QimoInfo qimoInfo = new QimoInfo();
			qimoInfo.value.title = title;
			qimoInfo.value.tvid = tvid;
			// platform falls back to an empty string when the extra is absent; boss is fixed at
			// "0", and aid reuses the tvid.
			qimoInfo.value.platform = qmPlatform != null ? qmPlatform : "";
			qimoInfo.value.boss = "0";
			qimoInfo.value.aid = tvid;

			LandeRelMediaController.getInstance().startAuthAndPlay(qimoInfo.value, false);
		} else if (intent.getAction().equals("com.telledex.qimo.test")) {
			String type = intent.getStringExtra("type");
			if ("debug".equals(type)) {
				String message = intent.getStringExtra("message");
				// A non-empty message shows or updates the overlay, and a missing or empty message
				// asks it to close, which is ignored while the autoplay property is set.
				if (!TextUtils.isEmpty(message)) {
					DebugWindowHWTest.getInstance(ContextUtil.getContext()).show(message);
				} else {
					DebugWindowHWTest.getInstance(ContextUtil.getContext()).dismiss();
				}
			}
		}
	}
}
