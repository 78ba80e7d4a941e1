/*
 * Turns system and device broadcasts into messages for the service state machine given to the
 * constructor and for the shared media-center state machine, and into updates of static network,
 * P2P, VIP and hardware helpers. onReceive compares the action string against an else-if chain, so
 * each broadcast runs at most one branch and unmatched actions do nothing. Two flags persist on
 * this instance between broadcasts: screenON gates server start on Wi-Fi connect, and mWifiScaning
 * carries a smart-config success forward to the next smart-config start. Which actions arrive
 * depends on the filter this receiver is registered with.
 */
package com.telledex.multiscreen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.MediaCenterServiceStateMachine;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.qimo.QimoVideoCallbakInfo;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.pingback.PingbackManager;
import com.telledex.plugin.PluginUpdateHelper;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class StatusReceiver extends BroadcastReceiver{
	/**
	 * Extra key that selects the sub-case of the device state-change broadcast; ARG1 and ARG2
	 * carry per-state values such as the ping result and the linked IP.
	 */
	public static final String EXTRA_LANDEREL_STATE = "landerelState";
	
	public static final String EXTRA_LANDEREL_ARG1 = "landerelArg1";
	public static final String EXTRA_LANDEREL_ARG2 = "landerelArg2";
	
	/**
	 * Target of all server start and stop messages; set once in the constructor and never
	 * replaced.
	 */
	private MediaCenterServiceStateMachine stateMachine;
	public static String TAG = "StatusReceiver";
	/**
	 * Starts true so a Wi-Fi connect before any screen broadcast can still start the server; only
	 * the non-dongle screen-on and screen-off branches change it.
	 */
	private boolean screenON = true;
	/**
	 * Set by a smart-config success and read by the next smart-config start; Wi-Fi connect,
	 * association rejection and authentication failure clear it.
	 */
	private boolean mWifiScaning = false;

	public StatusReceiver(MediaCenterServiceStateMachine stateMachine){
		this.stateMachine = stateMachine;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionName = intent.getAction();
		Log.d(TAG,actionName);
		
		NetworkInfo networkInfo = null;

		// Both actions take this path, but only the network-info extra is read; if it is absent
		// nothing happens.
		if(actionName.equals("android.net.wifi.STATE_CHANGE") 
				|| actionName.equals("android.net.conn.CONNECTIVITY_CHANGE")){
			//wifichange and linked then send msg;
			networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if(networkInfo != null){
				//wifi connected
				if(networkInfo.getState() == NetworkInfo.State.CONNECTED && RK4GUtils.isInWifiMode()){
				    Log.v(TAG,"network available");
				    Log.d(TAG, "NetProfile.isAvailable = " + NetProfile.isAvaliable());
				    // The plugin helper's restart flag is false only for the span of the BLE start
				    // and linked-IP check, and true again afterwards.
				    PluginUpdateHelper.getInstance().setAllowRestart(false);
					// A completed connection drops any pending smart-config success, so the next
					// smart-config start passes 2.
					mWifiScaning = false;
					QimoHandler.getInstance().startBLEModule(1);
					QimoHandler.getInstance().checkBLELinkedIp();
					PluginUpdateHelper.getInstance().setAllowRestart(true);
					// The property value 1 sets the hotspot flag; any other value, or a missing
					// property (default 0), clears it. The P2P helpers are then set to neither
					// hotspot nor LTE.
					NetProfile.setHotspot(SystemProperties.getInt("sys.wifi.priority", 0) == 1);//hotspot
					P2PUtils.setHotspot(false);
					P2PUtils.setLTEMode(false);
					// Non-dongle devices start the server only while the screen is on and the
					// current user is in the foreground; dongles skip both checks and start it
					// unless the current SSID is a captive network. Example: a non-dongle with the
					// screen off gets no START_SERVER here; the later SCREEN_ON branch sends it if
					// the network is available.
					if((screenON && CommonUtil.isForegroundUser() && !LandeRelFeatureUtils.getInstance().isDongle())
							|| (LandeRelFeatureUtils.getInstance().isDongle()
								&& !NetProfile.isCaptiveNetwork(NetProfile.getSSID()))
							){
						stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.START_SERVER);
					}

					// An SSID with this prefix turns factory mode on and skips the disconnect
					// pingback. Any other SSID sends the pingback with the stored disconnect
					// reason (default "000") and turns factory mode off.
					if(!NetProfile.getSSID().startsWith("iqiyiftstoppb")){
						String discntReason = SystemProperties.get("sys.wifi.diconnect.reason", "000");//discnt_reason
						PingbackManager.getInstance().sendAPdiscntPingbackInfo(false, discntReason, PingbackUtils.getNetworkStatus());

						CommonUtil.setFactoryMode(false);
					}else{
						CommonUtil.setFactoryMode(true);
					}
					// The network-type update and the callback refresh run on every Wi-Fi connect,
					// whether or not the server was started.
					MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_NETWORK_TYPE);
					LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
				}
				else if(networkInfo.getState() == NetworkInfo.State.DISCONNECTED && RK4GUtils.isInWifiMode()){
					Log.v(TAG,"network unavailable");
					NetProfile.setHotspot(false);
					P2PUtils.setHotspot(false);
					P2PUtils.setLTEMode(false);
					stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.STOP_SERVER_NOWIFI);
					PingbackManager.getInstance().sendAPdiscntPingbackInfo(true, null, PingbackUtils.getNetworkStatus());
				}
			}
		}
		else if(actionName.equals(Intent.ACTION_TIME_CHANGED)){
			// A clock change resets the scheduled P2P and HCDN config updates and reschedules
			// them. Each count is multiplied by 1000 to get a delay in milliseconds, so a count of
			// 30 schedules the update 30000 ms later.
			MediaCenterStateMachine.getInstance().resetUpdateP2PConfig();
			MediaCenterStateMachine.getInstance().sendMessageDelayed(MediaCenterStateMachine.Msg.UPDATE_P2P_CONFIG, P2PUtils.nextP2PConfigChangeCount()*1000L);
			MediaCenterStateMachine.getInstance().resetUpdateHCDNConfig();
			MediaCenterStateMachine.getInstance().sendMessageDelayed(MediaCenterStateMachine.Msg.UPDATE_HCDN_CONFIG, P2PUtils.nextHCDNConfigChangeCount()*1000L);
		}
		else if(actionName.equals(Intent.ACTION_SCREEN_ON) && !LandeRelFeatureUtils.getInstance().isDongle()){
			//if screen on send msg
			screenON = true;
			// Restarts the server only if the network is available. Dongles skip this branch and
			// the screen-off branch, so screenON stays true for them.
			if(NetProfile.isAvaliable()){
				stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.START_SERVER);
			}
		}
		else if(actionName.equals(Intent.ACTION_SCREEN_OFF) && !LandeRelFeatureUtils.getInstance().isDongle()){
			//if screen off send msg
			screenON = false;
			// Stops the server and sends STOP_PLAYER with argument 9, the same pair the
			// user-background branch sends.
			stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.STOP_SERVER);
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_PLAYER, 9);
		}
		else if(actionName.equals(Intent.ACTION_USER_FOREGROUND) && !LandeRelFeatureUtils.getInstance().isDongle()){
			Log.v(TAG, "USER_FOREGROUND");
			// Restarts the server only when the network is available; screenON is neither checked
			// nor changed here.
			if(NetProfile.isAvaliable()){
				stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.START_SERVER);
			}
		}
		else if(actionName.equals(Intent.ACTION_USER_BACKGROUND) && !LandeRelFeatureUtils.getInstance().isDongle()){
			Log.v(TAG, "USER_BACKGROUND");
			stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.STOP_SERVER);
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_PLAYER, 9);
		}
		else if(actionName.equals("com.landerel.vip.detail")) {
			Log.d(TAG, "get vip detail");
			// Only the exact string "1" marks a built-in VIP. In that case only the built-in days
			// are set; otherwise both the regular and additional days are overwritten, with null
			// when an extra is missing.
			boolean builtinVip = "1".equals(intent.getStringExtra("builtinVip"));
			if (builtinVip) {
				QimoVideoCallbakInfo.setBuiltinVipDays(intent.getStringExtra("vipType"));
			} else {
				QimoVideoCallbakInfo.setVipDays(intent.getStringExtra("vipType"));
				QimoVideoCallbakInfo.setAdditionalVipDays(intent.getStringExtra("addVipType"));
			}
			// The notify flag is stored as the text "1" or "0", and defaults to "0" when the extra
			// is absent.
			QimoVideoCallbakInfo.setVipHighlight(
					intent.getBooleanExtra("notify", false) ? "1" : "0");
			// The refresh runs after the VIP fields are written, so the callback info reflects
			// them.
			LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
			String authCookie = intent.getStringExtra("authCookie");
			// The cookie is forwarded only when present and non-empty, so a broadcast without it
			// keeps the cookie already held.
			if (!TextUtils.isEmpty(authCookie)) {
				UserInfoHolder.getInstance().setAuthCookieFromLauncher(authCookie);
			}
		} else if(actionName.equals("com.landerel.vip.result")) {
			Log.d(TAG, "get vip result");
			String type = intent.getStringExtra("type");
			// Type "0" clears both regular and additional days, "1" only the regular and "2" only
			// the additional; any other type clears nothing but still triggers the refresh.
			if ("0".equals(type)) {
				QimoVideoCallbakInfo.setVipDays(null);
				QimoVideoCallbakInfo.setAdditionalVipDays(null);
			} else if ("1".equals(type)) {
				QimoVideoCallbakInfo.setVipDays(null);
			} else if ("2".equals(type)) {
				QimoVideoCallbakInfo.setAdditionalVipDays(null);
			}
			LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
		} else if (actionName.equals("com.landerel.vip.consumed")) {
			Log.d(TAG, "get vip consumed");
			String type = intent.getStringExtra("type");
			// Only type "1" clears the built-in days; every type still triggers the refresh.
			if ("1".equals(type)) {
				QimoVideoCallbakInfo.setBuiltinVipDays(null);
			}
			LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
		} else if(actionName.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")){
			WifiP2pInfo p2pInfo = (WifiP2pInfo) intent.getExtras().get(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			Log.d(TAG,"WifiP2pInfo: " + p2pInfo);
			// A null info sends nothing; otherwise groupFormed chooses between starting and
			// stopping the P2P-interface server.
			if(p2pInfo != null && p2pInfo.groupFormed ){
				// When the smart-config property is exactly "1" and Wi-Fi display mode is off, no
				// server is started for the group; otherwise the server is started on the P2P
				// interface.
				if("1".equals(SystemProperties.get("sys.wifi.smartconfig.started", "")) && !WifiDisplayHelper.isInWiFiDisplayMode()){
					Log.d(TAG, "this is compatibility mode, no need to start service in p2p0");
				} else {
					Log.d(TAG, "restart service only in p2p interface");
					stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.START_SERVER_INP2P);
				}
			}else if(p2pInfo != null && !p2pInfo.groupFormed){
				Log.d(TAG, "stop service only in p2p interface");
				// Losing the group stops the P2P server and turns hotel mode off, then restarts
				// the normal server if the network is available.
				stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.STOP_SERVER_INP2P);
				MediaCenterStateMachine.getInstance().setSpecialMode(MediaCenterStateMachine.SpecialMode.HOTELMODE, false);
				if(NetProfile.isAvaliable()){
					stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.START_SERVER);
				}
			}
		} else if(actionName.equals("android.net.wifi.LANDEREL_STATE_CHANGED")){
			String mState = intent.getStringExtra(EXTRA_LANDEREL_STATE);
			Log.d(TAG, "state: "+ mState);
			// The literal-first equals means a missing state extra matches no case.
			if("wifi_smart_config_hotspot".equals(mState)){
				// Sets both hotspot flags and clears LTE mode, then requests P2P, HCDN and
				// network-type updates at once, with no delay as used after a clock change.
				NetProfile.setHotspot(true);
				P2PUtils.setHotspot(true);
				P2PUtils.setLTEMode(false);
				MediaCenterStateMachine.getInstance().resetUpdateP2PConfig();
				MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_P2P_CONFIG);
				MediaCenterStateMachine.getInstance().resetUpdateHCDNConfig();
				MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_HCDN_CONFIG);
				MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_NETWORK_TYPE);
			} else if("wifi_smart_config_success".equals(mState)){
				//智能配网成功
				Log.d(TAG,"wifi_smart_config_success" );
				// The linked IP comes from ARG2 and is stored before mWifiScaning is set, so the
				// next smart-config start sees the success.
				String linkedIP = intent.getStringExtra(EXTRA_LANDEREL_ARG2);
				QimoHandler.getInstance().setLinkedIP(linkedIP);
				mWifiScaning = true;
			} else if("wifi_smart_config_started".equals(mState)){
				//智能配网开始
				if(mWifiScaning){
					QimoHandler.getInstance().startBLEModule(4);
					mWifiScaning = false;
				}else{
					QimoHandler.getInstance().startBLEModule(2);
				}
			} else if("wifi_smart_config_stopped".equals(mState)){
				//智能配网停止
			} else if("wifi_ping_result".equals(mState)){
				String result = intent.getStringExtra(EXTRA_LANDEREL_ARG1);
				// A result of "1" sends a pingback, "2" only logs, and anything else is ignored.
				if("1".equals(result)){
					PingbackManager.getInstance().sendWifiWresePingbackInfo(PingbackUtils.getNetworkStatus());
				}else if("2".equals(result)){
					Log.d(TAG, "Qimo&Airplay Service portal is empty");
				}
			} else if("no_more_room_for_new_sta".equals(mState)){
				// The full-devices notice is raised only in LTE mode.
				if(RK4GUtils.isInLTEMode()){
					LandeRelHardwareController.getInstance().connectedDevicesFull();
				}
			} else if("wifi_display_mode_started".equals(mState)){
				//qimo accept startDisplay
				if(RK4GUtils.isInLTEMode()){
					// Display start is refused with a toast of duration 5000 in LTE mode or while
					// hotel mode is on, with LTE checked first; only when neither holds is Wi-Fi
					// display started.
					LandeRelToast.makeText(ContextUtil.getContext(),
							StringUtils.getString(R.string.wifidisplay_forbid_in_4G_mode),
							5000L).show();
				}else if(MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.HOTELMODE)) {
					LandeRelToast.makeText(ContextUtil.getContext(), 
							StringUtils.getString(R.string.wifidisplay_forbid_in_hotel_mode), 
							5000L).show();
				}else{
					WifiDisplayHelper.startWifiDisplay();
				}
			} else if("wifi_display_mode_stopped".equals(mState)){
				//qimo stop display
				WifiDisplayHelper.stopWifiDisplay();
			} else if("wifi_soft_ap_started".equals(mState)){
				// The LED color comes from the LTE signal level and is set before the WLAN server
				// start; soft-AP stop reuses the no-Wi-Fi stop message.
				RK4GUtils.setLedColor(NetProfile.getLteSignalLevel());
				stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.START_SERVER_INWLAN);
			} else if("wifi_soft_ap_stopped".equals(mState)){
				stateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.STOP_SERVER_NOWIFI);
			} else if("association_rejection".equals(mState)) {
				// Association rejection and authentication failure each pass their own value to
				// startBLEModule and clear mWifiScaning, so a later smart-config start passes 2.
				QimoHandler.getInstance().startBLEModule(6);
				mWifiScaning = false;
			} else if("authentication_failure".equals(mState)) {
				QimoHandler.getInstance().startBLEModule(5);
				mWifiScaning = false;
			} else if("captive_portal_started".equals(mState)) {
				// Hotel mode is turned on here; in this receiver only loss of the P2P group turns
				// it off.
				MediaCenterStateMachine.getInstance().setSpecialMode(MediaCenterStateMachine.SpecialMode.HOTELMODE, true);
			}
		}
		else if(actionName.equals("com.landerel.wfd.STATE_CHANGED")){
			WifiDisplayHelper.processWFDStateChanged(intent);
		}
		else if(actionName.equals("android.intent.action.HDMI_PLUGGED")){
			// A missing state extra counts as unplugged, in both HDMI branches.
			boolean plug = intent.getBooleanExtra("state", false);
			Log.d(TAG,"ok! i got hdmi plugged, "+plug);
			LandeRelPlayerController.setHDMIPlugged(plug);
		}
		else if(actionName.equals("com.landerel.HDMI_IN_PLUGGED")){
			boolean plug = intent.getBooleanExtra("state", false);
			Log.d(TAG,"ok! i got hdmiin plugged, "+plug);
			LandeRelHardwareController.setHDMIINPlugged(plug);
		}
		else if(actionName.equals("com.landerel.hostapd.AP_STA_CONNECTED")){
			// The client MAC is passed on as received, null if the extra is missing; the connect
			// and disconnect branches add and remove the same key.
			String mac=intent.getStringExtra("client");
			LandeRelHardwareController.getInstance().appendClientToDeviceList(mac);
		}
		else if(actionName.equals("com.landerel.hostapd.AP_STA_DISCONNECTED")){
			String mac=intent.getStringExtra("client");
			LandeRelHardwareController.getInstance().removeClientFromDeviceList(mac);
		}
	}
}
