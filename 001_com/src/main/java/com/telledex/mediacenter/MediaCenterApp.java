/*
 * Base Application start-up run in every process. It stores the context and initialises
 * PingbackManager with version, device id, channel, model and MAC. Only the main process then sets
 * up crash reporting, system input and the image loader. If CommonUtil.isEnable fails it stops
 * there; otherwise it initialises SimplePlayer, registers a listener that turns plugin messages
 * into debug display and pingbacks, and starts three services.
 */
package com.telledex.mediacenter;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.telledex.mediacenter.sysinput.SystemInput;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.util.XCrashUtils;
import com.telledex.multiscreen.util.imagedownloader.ImageLoaderUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.plugin.PluginPingbackUtil;
import com.telledex.promotionui.PromotionUiService;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.superplayerui.PlayerUIService;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;

public class MediaCenterApp extends Application {
	private static final String  TAG = "MediaCenterApp";

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because the pingback setup below reads ContextUtil.getContext().
		ContextUtil.setContext(this);
			
		final String version = CommonUtil.getSoftwareVersion();

		// 初始化PingbackManager
		PingbackManager.getInstance().initEssentialFields(version,
				CommonUtil.getSNNumberOrAppId(),
				CommonUtil.getPingbackChannel(ContextUtil.getContext()),
				Build.MODEL, NetProfile.getMacAddressEthFirstWithColon());

		// 主进程的初始化
		if(CommonUtil.isMainProcess(this)){
			Log.d(TAG, "init for main process");
			// 初始化上报服务
			XCrashUtils.initXCrash(this);
			SystemInput.triggerClassInit();
			// 初始化图片加载工具.
			ImageLoaderUtils.initImageLoader(this);

			// Crash reporting and the image loader are already set up before this gate; the player
			// and services are not.
			if (!CommonUtil.isEnable(this)) {
				Log.d(TAG, "run cts or signature wrong, service not start");
				return;
			}

			// 初始化播放器
			SimplePlayer.initialize();
			SimplePlayer.setPluginUpdateMsgListener(new SimplePlayer.PluginUpdateMsgListener() {
				@Override
				public void onNotifyMsg(String msg) {
					Log.d("PluginEvent", msg);
					try {
						// Expects "tag | event | content"; e.g. "A | start | ok" gives tag "A",
						// event "start", content "ok". With fewer than three fields, indexing
						// throws and the catch below drops the message after logging. The full
						// array goes to the pingback, so extra fields are kept.
						String[] msgArr = msg.split("\\|");
						for (int i = 0; i < msgArr.length; i++) {
							msgArr[i] = msgArr[i].trim();
						}
						String pluginTag = msgArr[0];
						String eventName = msgArr[1];
						String eventContent = msgArr[2];
						
						showPluginDebugInfo(pluginTag, msg);

						PluginPingbackUtil.sendPluginPingback(pluginTag, eventName, eventContent, msgArr);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// 启动常用服务.
			Intent promotionUIService = new  Intent();
			promotionUIService.setClass(this, PromotionUiService.class);
			startService(promotionUIService);

			Intent superPlayerIntent = new Intent();
			superPlayerIntent.setClass(this, SuperPlayerService.class);
			startService(superPlayerIntent);

			Intent playerUIService = new Intent();
			playerUIService.setClass(this, PlayerUIService.class);
			startService(playerUIService);

		}

	}
	/**
	 * Only the two known plugin tags get a debug display; other tags are ignored.
	 */
	private void showPluginDebugInfo(String pluginTag, String msg) {
		if("QiyiPlyPlgMgr".equals(pluginTag)) {
			QimoDebug.getInstance().showQiyiPluginMsg(msg);
		} else if("LandeRelPlyPlgMgr".equals(pluginTag)) {
			QimoDebug.getInstance().showLandeRelPluginMsg(msg);
		}

	}

}
