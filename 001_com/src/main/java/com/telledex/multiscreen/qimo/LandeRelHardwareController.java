/*
 * Takes device-control commands from a connected phone and applies them to the TV dongle. Most
 * entry points turn a request into a system property write, a broadcast to another service, a
 * message to MediaCenterStateMachine or a call into a helper singleton. Results go back as
 * QimoExecutionResult or SimPinResult, and user feedback is shown as toasts posted to the main
 * looper. One shared instance holds toggle flags for the debug overlays and the list of MAC keys
 * that decides which per-device traffic entries getMobileTrafficInfo reports.
 * updateP2pConnectedDeviceAddress and the hotspot append and remove calls keep that list current.
 */
package com.telledex.multiscreen.qimo;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.landerel.effects.LandeRelAudioEffect;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.android.hideapi.UserHandle;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediacenter.screenshot.ScreenshotCapturer;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileNetworkInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileTrafficInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoExecutionResult;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoResult;
import com.telledex.multiscreen.pushscreen.qimo.util.SimPinResult;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.multiscreen.util.MobileNetworkInfoHelper;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.multiscreen.util.SmsManager;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.pingback.PingbackManager;
import com.telledex.simpleplayer.util.PlayerTimeoutMonitor;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide singleton, reached only through getInstance(), since the constructor is private.
 */
public class LandeRelHardwareController {
	private static final String TAG = "LandeRelHardwareController";
	private static final String BIND_ACTION = "com.landerel.service.settingservice.SettingService";
	private static final String ACTION_QIMO_CONNECTED = "com.telledex.qimo.connected";
	private static final String ACTION_QIMO_DISCONNECTED = "com.telledex.qimo.disconnected";
	private static final String ACTION_START_OTA = "com.telledex.ota.check";
	private static final String ACTION_IGNORE_OTA = "com.telledex.ota.ignore";
	private static final String ACTION_IGNORE_WIFI = "com.telledex.qimo.ignore.wifi";
	private static final String ACTION_START_TO_FACTORY_RESET = "com.telledex.qimo.factory.reset";
	private static final String ACTION_SET_HDMI = "com.telledex.set.videores";
	private static final String VIP_RESULT ="com.landerel.vip.consumed";
	/**
	 * Captured once when the singleton is built and used for system services, broadcasts and
	 * toasts.
	 */
	private Context mContext = ContextUtil.getContext();
	/**
	 * Stays null until setMultiScreenService is called. setDeviceName checks for null, but
	 * setLandeRelSsid calls it without a check.
	 */
	private MultiScreenService mMultiScreenService;
	/**
	 * Bound to the main looper so that posted toasts run on the UI thread whatever thread the
	 * command arrived on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Tracked here rather than read back from QimoDebug, so the no-argument toggles flip relative
	 * to the last value this class set. Both start false, so the first toggle shows the overlay.
	 */
	private boolean debugWindowShown = false;
	private boolean mirrorInfoShown = false;
	
	/**
	 * Declared volatile so the double-checked locking in getInstance never publishes a partly
	 * constructed controller.
	 */
	private static volatile LandeRelHardwareController mInstance;
	
	/**
	 * The field initializer of mMacList runs before this body even though the field is declared
	 * further down, so the list already exists when the total-traffic key is added. Seeding that
	 * key lets getMobileTrafficInfo find the total entry before any client list has been gathered.
	 */
	private LandeRelHardwareController() {
		// -281474976710656L (0xFFFF000000000000) is the key of the total traffic entry
		mMacList.add(-281474976710656L);
		MobileNetworkInfoHelper.getInstance();
		String retry = MobileNetworkInfoHelper.getInstance().getPinCount();
		// Publishes the current PIN retry count as a sticky broadcast, so a receiver that
		// registers later still gets the latest value. The PIN methods below repeat this after
		// every PIN operation.
		Intent intent = new Intent("com.landerel.sim.retry.ACTION");
		intent.putExtra("retry", retry);
		ContextUtil.getContext().sendStickyBroadcast(intent);
	}
	
	public static LandeRelHardwareController getInstance() {
		// The first check skips locking on the common path. The second check, inside the class
		// lock, stops two threads that both saw null from building two instances.
		if(mInstance == null) {
			synchronized(LandeRelHardwareController.class) {
				if(mInstance == null) {
					mInstance =  new LandeRelHardwareController();
				}
			}
		}
		return mInstance;
	}
	
	public void setMultiScreenService(MultiScreenService service) {
		mMultiScreenService = service;
	}
	
	/**
	 * Returns false without trying the rename when no MultiScreenService has been attached yet.
	 */
	public boolean setDeviceName(String newName) {
		boolean ret = false;
		if(mMultiScreenService != null) {
			ret = mMultiScreenService.deviceRename(newName);
		}
		return ret;
	}
	
	/**
	 * Writes the system property before sending the broadcast, so a receiver that reads
	 * sys.dongle.connected in its handler sees the new value.
	 */
	public void updateConnection(boolean connected) {
		Intent intent = new Intent();
		if(connected) {
			SystemProperties.set("sys.dongle.connected","1");
			intent.setAction(ACTION_QIMO_CONNECTED);
		} else {
			SystemProperties.set("sys.dongle.connected","0");
			intent.setAction(ACTION_QIMO_DISCONNECTED);
		}
		sendBroadcastAsUser(intent);
	}
	
	public void ignoreUpdate() {
		Log.i(TAG, "get ignore ota command from mobile, transfer command to ota service");
		Intent intent = new Intent();
		intent.setAction(ACTION_IGNORE_OTA);
		sendBroadcastAsUser(intent);
	}
	
	/**
	 * Exits the running player first, so playback is not running when the OTA service acts on the
	 * command.
	 */
	public void excecuteUpdate() {
		Log.i(TAG, "get install ota command from mobile, transfer command to ota service");
		LandeRelPlayerController.exitCurrentPlayer();
		Intent intent = new Intent();
		intent.setAction(ACTION_START_OTA);
		// Sent sticky so that an OTA service that registers after this call still receives the
		// start request.
		sendStickyBroadcastAsUser(intent);
		SystemProperties.set("ota.status", "update");
	}
	
	/**
	 * Removes every saved Wi-Fi configuration, so the device has no known network to join.
	 * saveConfiguration persists the empty list.
	 */
	public void switchToSniffMode() {
			Log.i(TAG, "start to remove all stored network to enter sniffer mode");
			
			WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			// getConfiguredNetworks can return null, for example while Wi-Fi is off. In that case
			// nothing is removed, but the configuration is still saved.
			List<WifiConfiguration> wifiList = wm.getConfiguredNetworks();
			if(wifiList != null && wifiList.size() > 0) {
				for(int i = 0; i < wifiList.size(); i++) {
					wm.removeNetwork(wifiList.get(i).networkId);
				}
			}
			wm.saveConfiguration();
	}
	
	/**
	 * Moves the zoom rate one step and clamps it to the range 80 to 100. For example, rate 99 with
	 * zoom 1 becomes 100, rate 100 with zoom 1 stays 100, and rate 81 with zoom -1 becomes 80. Any
	 * zoom value other than 1 or -1 leaves the rate unchanged, but it is still written back and
	 * reported.
	 */
	public void resizeDisplayMetric(int zoom) {
		try {
			// The rate arrives as a string. A value that does not parse as an integer throws,
			// which is caught below, so nothing is written and no pingback is sent.
			String rateStr = MiscServiceHelper.getInstance().getZoomRate();
			int rate = Integer.parseInt(rateStr);
			Log.d(TAG, "get rate:" + rate);
			if(zoom == 1){
			  if(rate >= 100){
			    rate = 100;
			  } else {
			    rate++;
			  }
			} else if(zoom == -1) {
			  if(rate <= 80){
			    rate = 80;
			  } else {
			    rate--;
			  }
			}
			Log.d(TAG, "rate after process:" + rate);
			
			MiscServiceHelper.getInstance().setZoomRate(rate);
			PingbackManager.getInstance().sendChangeCSizePingback(String.valueOf(rate), PingbackUtils.getNetworkStatus());
		}catch(Exception e) {
			Log.w(TAG, "getZoomrate fail", e);
		}
	}
	
	/**
	 * Applies the requested mode first and only then checks whether it is supported. The returned
	 * result therefore reports failure even though the setting was already sent to the misc
	 * service.
	 */
	public QimoExecutionResult setHDMIResolution(String mode) {
	  	//firstly, set the hdmi resolution from mobile phone
	  	QimoExecutionResult execResult = new QimoExecutionResult();
	  	// An empty mode is stored as "AUTO", the same default that getHDMIResolution returns when
	  	// nothing is stored.
	  	if(StringUtils.isEmpty(mode)) {
	  		MiscServiceHelper.getInstance().setVideoResolution("AUTO");
	  	} else {
	  		MiscServiceHelper.getInstance().setVideoResolution(mode);
	  	}
	  	execResult.result = true;
	  	if(!CommonUtil.isHDMIResolutionSupported(mode)) {
			String resolution = "";
			// Splits the mode at "P" to build a readable resolution for the error message. For
			// example, "1080P60" gives ["1080", "60"], which becomes " 1920x1080 60". "720P"
			// splits to just ["720"] because Java drops trailing empty strings, so the raw mode
			// "720P" is shown instead.
			String[] resolutions = mode.split("P");
			// Any mode that does not split into exactly two parts is shown as it stands, for
			// example "AUTO" with no "P" at all.
			if(resolutions.length != 2) {
				resolution = mode;
			}
			// A two-part split whose prefix is not one of the four known heights leaves resolution
			// as the empty string set above.
			if(resolutions.length > 1) {
				if("4K2160".equals(resolutions[0])) {
					resolution = " 4096x2160 " + resolutions[1];
				} else if("2160".equals(resolutions[0])) {
					resolution = " 3840x2160 " + resolutions[1];
				} else if("1080".equals(resolutions[0])) {
					resolution = " 1920x1080 " + resolutions[1];
				} else if("720".equals(resolutions[0])) {
					resolution = " 1280x720 " + resolutions[1];
				}
			}
			execResult.result = false;
			execResult.msg = StringUtils.getString(R.string.phone_msg_set_hdmi_failed,resolution);
	  	}
	  	return execResult;
	}
	
	public String getHDMIResolution() {
		String mode = MiscServiceHelper.getInstance().getVideoResolution();
		// An empty or null stored value is reported as "AUTO", which matches what
		// setHDMIResolution stores for an empty mode.
		if(TextUtils.isEmpty(mode)) {
			mode = "AUTO";
		}
		return mode;
	  
	}
	
	/**
	 * On API 17 and later the intent goes to all users. Failures are only logged and never
	 * rethrown, so callers carry on as if the broadcast had been sent.
	 */
	private void sendBroadcastAsUser(Intent intent) {
		try {
			if(Build.VERSION.SDK_INT >= 17) {
				mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
			} else {
				mContext.sendBroadcast(intent);
			}
		} catch(Exception e) {
			Log.e(TAG, "send broadcast " + intent.getAction() + " failed. error msg: " + e.getMessage());
		}
	}
	
	/**
	 * Same as sendBroadcastAsUser, but the intent stays sticky for receivers that register later.
	 */
	private void sendStickyBroadcastAsUser(Intent intent) {
		try {
			if(Build.VERSION.SDK_INT >= 17) {
				mContext.sendStickyBroadcastAsUser(intent, UserHandle.ALL);
			} else {
				mContext.sendStickyBroadcast(intent);
			}
		} catch(Exception e) {
			Log.e(TAG, "send broadcast " + intent.getAction() + " failed. error msg: " + e.getMessage());
		}
	}
	
	/**
	 * Set whether airplay accepts the stop command ("true" accepts it)
	 */
	public void setAirplayStopInfo(String info) {
		// Only the exact string "true" enables acceptance. Null, "TRUE" or any other value
		// disables it.
		boolean acceptStop = false;
		if("true".equals(info)) {
			acceptStop = true;
		}
		if(acceptStop) {
			showToast(R.string.airplay_stop_tip);
		} else {
			showToast(R.string.airplay_skipstop_tip);
		}
		// The toast is posted before the flag is stored, but both happen in the same call, so the
		// displayed state and the stored state agree.
		CommonUtil.setAirplayAcceptStop(acceptStop);
	}
	
	/**
	 * Returns the flag as the strings "true" and "false", the same form that setAirplayStopInfo
	 * accepts.
	 */
	public String getAirplayStopInfo() {
		return CommonUtil.getAirplayAcceptStop()?"true":"false";
	}
	
	/**
	 * Set the CEC enable or disable
	 */
	public void setCEC(boolean enable) {
		// Each branch writes the CEC flag and then queues the toast that matches the new state.
		if(enable) {
			LandeRelFeatureUtils.getInstance().setCEC(ContextUtil.getContext(), true);
			showToast(R.string.cec_on);
		} else {
			LandeRelFeatureUtils.getInstance().setCEC(ContextUtil.getContext(), false);
			showToast(R.string.cec_off);
		}
	}
	
	public boolean getCEC() {
		return LandeRelFeatureUtils.getInstance().getCEC(ContextUtil.getContext());
	}
	
	public boolean activeLandeRel() {
		sendBroadcastAsUser(new Intent("com.landerel.lte.activated"));
		// Persists the status in the uboot environment as well as announcing activation by
		// broadcast. The method always reports success.
		SystemProperties.set("ubootenv.var.rk324g.status", "1"); 
		// Asks the media controller for the video callback info again so the phone sees the
		// updated state.
		LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
		return true;
	}
	
	/**
	 * Change the network mode from LTE to wifi or wifi to LTE
	 */
	public QimoExecutionResult changeOperationMode(String mode, String ssid, String password) {
		// The switch is only accepted when the device is in the opposite mode. Asking for wifi
		// while already in Wi-Fi mode, or lte while already in LTE, falls through to the "wrong
		// qimo" failure at the end.
		QimoExecutionResult execResult = new QimoExecutionResult();
		/*
        Send netmode.change intent with extra mode
        from Phone to Dongle when switching
        e.g. wifi -> lte OR lte -> wifi 
		*/
		if("wifi".equals(mode)) {
			if(RK4GUtils.isInLTEMode()) {
				Log.d(TAG, "change to wifi: " + ssid);
				Intent modeIntent = new Intent("com.landerel.netmode.change");
				modeIntent.putExtra("mode", "wifi");
				// With no SSID the intent carries neither SSID nor password, so the receiver has
				// to choose the network itself.
				if(!StringUtils.isEmpty(ssid)) {
					modeIntent.putExtra("ssid", ssid);
					// An empty password is accepted, and so is one of 8 or more characters. A null
					// password or one of 1 to 7 characters is rejected before any broadcast, for
					// example "abc" fails while "" and "abcdefgh" pass.
					if(password == null){
						execResult.result = false;
						execResult.msg = StringUtils.getString(R.string.phone_msg_password_invalid);
						return execResult;
					} else if(password.length() > 0 && password.length() < 8) {
						execResult.result = false;
						execResult.msg = StringUtils.getString(R.string.phone_msg_password_invalid);
						return execResult;
					}
					modeIntent.putExtra("password", password);
				}
				// Only requests that pass validation reach this broadcast. Every early return
				// above sends nothing.
				sendBroadcastAsUser(modeIntent);
				PingbackManager.getInstance().sendSwitchModePingback("3", PingbackUtils.getNetworkStatus());
				execResult.result = true;
				return execResult;
			}
		} else if("lte".equals(mode)) {
			// Switching to LTE carries no extras, because only Wi-Fi needs credentials.
			if(RK4GUtils.isInWifiMode()){
				Intent modeIntent = new Intent("com.landerel.netmode.change");
				modeIntent.putExtra("mode", "lte");
				sendBroadcastAsUser(modeIntent);
				PingbackManager.getInstance().sendSwitchModePingback("1", PingbackUtils.getNetworkStatus());
				execResult.result = true;
				return execResult;
			}
		}
		// Reached for any mode other than "wifi" or "lte", including null, and for a request whose
		// target is already the current mode.
		execResult.result = false;
		execResult.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
		return execResult;  
	}
	
	/**
	 * set ap ssid and password
	 * @param isHidden "1" for a hidden ssid
	 */
	public QimoExecutionResult setLandeRelSsid(String ssid,String password, String isHidden) {
		// Only the exact string "1" marks the SSID as hidden. Anything else, including null,
		// leaves it visible.
		boolean hidden = false;
		QimoExecutionResult execResult = new QimoExecutionResult();
		if("1".equals(isHidden)) {
			hidden = true;
		}
		// Validation happens before mMultiScreenService is touched, so invalid input never reaches
		// the service. Valid input requires setMultiScreenService to have been called first.
		if(CommonUtil.isWiFiSsidPwdValid(ssid, password)) {
			mMultiScreenService.setLandeRelSSid(ssid,password,hidden);
			execResult.result = true;
		} else {
			execResult.result = false;
			execResult.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);
		}
		return execResult;
	}
	
	/**
	 * get the ap ssid and password
	 */
	public String[] getLandeRelSsid() {
		return NetProfile.getLandeRelSSid();
	}
	
	/**
	 * set debug mode for different cases
	 * e.g. debug window, mirror information, P2P .
	 * @param name   the name of the debug mode.
	 * @param enable the enable or disable of the debug mode ("true", "false" or "")
	 */
	public void setDebugMode(String name, String enable) {
		// Dispatches on the mode name. For the boolean modes an empty value toggles the current
		// state and any other value sets it. The remaining modes pass the raw string on unchanged.
		// An unknown name does nothing.
		if("debugwindow".equals(name)) {
			if(StringUtils.isEmpty(enable)) {
				setDebugWindow();
			} else {
				boolean debugWindow;
				// Boolean.valueOf yields true only for "true" in any letter case. Every other
				// non-empty value turns the window off.
				debugWindow = Boolean.valueOf(enable);
				setDebugWindow(debugWindow);
			}
		} else if("mirror".equals(name)) {
			if(StringUtils.isEmpty(enable)) {
				setMirrorInfo();
			} else {
				boolean mirror;
				mirror = Boolean.valueOf(enable);
				setMirrorInfo(mirror);
			}
		} else if("p2p".equals(name)) {
			if(StringUtils.isEmpty(enable)) {
				setManualP2p();
			} else {
				setManualP2p(enable);
			}
		} else if("player".equals(name)) {
			if(StringUtils.isEmpty(enable)) {
				setLandeRelPlayerEnable();
			} else {
				setLandeRelPlayerEnable(enable);
			}
		} else if("qimoplayer".equals(name)) {
			if(StringUtils.isEmpty(enable)) {
				setQiYiCompatPlayerEnable();
			} else {
				setQiYiCompatPlayerEnable(Boolean.valueOf(enable));
			}
		} else if("openforoversea".equals(name)) {
			if(StringUtils.isEmpty(enable)) {
				setOpenForOverSea();
			} else {
				setOpenForOverSea(Boolean.valueOf(enable));
			}
		} else if("urlreplacer".equals(name)) {
			// The replacer, QLS, texture, evaluation, telecom and crash modes get the raw string,
			// empty value included, so each of them decides for itself what an empty value means.
			setHostReplacer(enable);
		} else if("hfurlreplacer".equals(name)) {
			setHotFixReplacer(enable);
		} else if("apiurlreplacer".equals(name)) {
			setLandeRelApiHostReplacer(enable);
		} else if("qlsacce".equals(name)) {
			setQLSAcceEnable(enable);
		} else if("forceqiyiplayer".equals(name)) {
			setForceQiyiPlayer(enable);
		} else if("evaluation".equals(name)) {
			setEvaluationMode(enable);
		} else if("textureview".equals(name)) {
			setTextureViewEnable(enable);
		} else if("telecomparam".equals(name)) {
			setTelecomParam(enable);
		} else if("artificialcrash".equals(name)) {
			artificialCrash(enable);
		}
	}
	
	/**
	 * Toggle the debug information window on TV.
	 */
	public void setDebugWindow() {
		// Flips the state that this class last set, without asking QimoDebug what is currently
		// shown.
		setDebugWindow(!debugWindowShown);
	}
	
	/**
	 * Set debug window show or hide on TV
	 */
	public void setDebugWindow(boolean show) {
		// The overlay is updated before the flag, so the flag follows what was actually requested.
		QimoDebug.getInstance().showCompleteDebug(show);
		debugWindowShown = show;
	}
	
	/**
	 * Show the mirror information for phone.
	 */
	public void setMirrorInfo() {
		setMirrorInfo(!mirrorInfoShown);
	}
	
	/**
	 * Set mirror information show or hide on TV.
	 */
	public void setMirrorInfo(boolean show) {
		QimoDebug.getInstance().showMirrorInfo(show);
		// The Airplay mirror debug flag follows QimoDebug's overall debug state, not the show
		// argument, so it can stay on while this overlay is hidden.
		AirplayHandler.getInstance().setMirrorDebugEnable(QimoDebug.getInstance().isDebug());
		mirrorInfoShown = show;
	}
	
	/**
	 * Set P2P uploading function for debug.
	 */
	public void setManualP2p() {
		// Toggles only while manual mode is already on. If the device is not in manual mode, the
		// call does nothing.
		if(SharePrefereceUtil.getInstance().isP2pManualMode()) {
			if(SharePrefereceUtil.getInstance().getP2PUploadSwift()) {
				setManualP2p("false");
			} else {
				setManualP2p("true");
			}
		}
	}
	
	/**
	 * Set P2P uploading function for debug.
	 */
	public void setManualP2p(String enable) {
		// "true" sets the fixed manual upload and cache values. "false" switches both off but
		// keeps manual mode on. Any other string, for example "auto", hands control back by
		// clearing manual mode.
		if("true".equals(enable)) {
			P2PUtils.setP2PSwift("1");
			P2PUtils.setP2PUpType("0");
			P2PUtils.setP2PUpMax("1024");
			P2PUtils.setCacheSwift("1");
			P2PUtils.setCacheType("0");
			SharePrefereceUtil.getInstance().setP2pManualMode(true);
			showToast(R.string.manual_p2p_enable);
		} else if("false".equals(enable)) {
			P2PUtils.setP2PSwift("0");
			P2PUtils.setCacheSwift("0");
			SharePrefereceUtil.getInstance().setP2pManualMode(true);
			showToast(R.string.manual_p2p_disenable);
		} else {
			// Leaves the P2P and cache values as they were and only drops manual mode.
			SharePrefereceUtil.getInstance().setP2pManualMode(false);
			showToast(R.string.manual_p2p_selfcontrol);
		}
	}
	
	/**
	 * Set using LandeRel player or other player for qiyi activity.
	 */
	public void setLandeRelPlayerEnable() {
		// Toggles only when the stored value is exactly "true" or "false". Any other stored value,
		// such as empty, leaves the setting untouched.
		String enable = SharePrefereceUtil.getInstance().getUseLandeRelPlayer();
		if("true".equals(enable)) {
			setLandeRelPlayerEnable("false");
		} else if("false".equals(enable)) {
			setLandeRelPlayerEnable("true");
		}
	}
	
	/**
	 * Set using LandeRel player or other player for qiyi activity.
	 */
	public void setLandeRelPlayerEnable(String enable) {
		// "true" and "false" are forwarded to the state machine as they are. Any other string is
		// forwarded as "", which clears the choice.
		if("true".equals(enable)) {
			showToast(R.string.landerel_player_enable);
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.USE_TVGUOPLAYER,enable);
		} else if("false".equals(enable)) {
			showToast(R.string.landerel_player_disenable);
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.USE_TVGUOPLAYER,enable);
		} else {
			// No toast is shown for the clearing case.
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.USE_TVGUOPLAYER,"");
		}
	}
	
	
	/**
	 * Toggle the QiYi compatible player.
	 */
	public void setQiYiCompatPlayerEnable() {
		//Set the QiYi compat player enable or disable
		if(SharePrefereceUtil.getInstance().getUseQYCompatPlayer()) {
			// Reads the stored preference and requests the opposite value.
			setQiYiCompatPlayerEnable(false);
		} else {
			setQiYiCompatPlayerEnable(true);
		}
	}
	
	/**
	 * Set the QiYi compatible player enable or disable.
	 */
	public void setQiYiCompatPlayerEnable(boolean enable) {
		// The state machine receives 1 or 0 rather than a boolean, and it is the one that applies
		// and stores the choice.
		if(enable) {
			showToast(R.string.qiyi_compatplayer_enable);
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.USE_QYCOMPATPLAYER, 1);
		} else {
			showToast(R.string.qiyi_compatplayer_disenable);
			MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.USE_QYCOMPATPLAYER, 0);
		}
	}
	
	/**
	 * Set open for oversea function 
	 */
	public void setOpenForOverSea() {
		// Flips the stored debug flag and routes through the setter, so the toast and the stored
		// value stay consistent.
		if(SharePrefereceUtil.getInstance().getOpenForOverSeaDebug()) {
			setOpenForOverSea(false);
		} else {
			setOpenForOverSea(true);
		}
	}
	
	/**
	 * Set open for oversea function 
	 */
	public void setOpenForOverSea(boolean enable) {
		// Shows the toast first and then persists the flag.
		if(enable) {
			showToast(R.string.open_for_oversea_enable);
		} else {
			showToast(R.string.open_for_oversea_disenable);
		}
		SharePrefereceUtil.getInstance().setOpenForOverSeaDebug(enable);
	}
	
	/**
	 * Set the telecom param for debug
	 */
	public void setTelecomParam(String param) {
		// The parameter is stored as given, with no validation. The toast only confirms that a
		// value was received.
		showToast(R.string.telecom_param);
		SharePrefereceUtil.getInstance().setTelecomParamDebug(param);
	}
	
	
	/**
	 * Set the QLS accelation function.
	 */
	public void setQLSAcceEnable(String enable) {
		// Only "true" and "false" update the live QLS state in QimoDebug. The clearing branch
		// changes only the stored preference.
		if("true".equals(enable)) {
			QimoDebug.getInstance().updateQLSAcceState(true);
			showToast(R.string.qls_acce_enable);
			SharePrefereceUtil.getInstance().setUserQLSAcce(enable);
		} else if("false".equals(enable)) {
			QimoDebug.getInstance().updateQLSAcceState(false);
			showToast(R.string.qls_acce_disable);
			SharePrefereceUtil.getInstance().setUserQLSAcce(enable);
		} else {
			//any other value clears the user setting
			SharePrefereceUtil.getInstance().setUserQLSAcce("");
			showToast(R.string.qls_acce_restore);
		}
	}
	
	/**
	 * Anything other than "true", including null or empty, disables TextureView.
	 */
	public void setTextureViewEnable(String enable) {
		if("true".equals(enable)) {
			showToast(R.string.textureview_enable);
			SharePrefereceUtil.getInstance().setEnableTextureView(true);
		} else {
			showToast(R.string.textureview_disable);
			SharePrefereceUtil.getInstance().setEnableTextureView(false);
		}
	}
	
	/**
	 * Set the QiYi player force open
	 * @param force "true" to skip the player whitelist
	 */
	public void setForceQiyiPlayer(String force) {
		// Anything other than "true" turns the whitelist bypass off.
		if("true".equals(force)) {
			showToast(R.string.force_qiyi_player_enable);
			SharePrefereceUtil.getInstance().setSkipPumaWhitelist(true);
		} else {
			showToast(R.string.force_qiyi_player_disable);
			SharePrefereceUtil.getInstance().setSkipPumaWhitelist(false);
		}
	}
	
	/**
	 * The replacer config is stored first, so the toast that runs later on the main thread reads
	 * and shows the host in effect after replacement.
	 */
	public void setHostReplacer(String config) {
        HostUtils.setLandeRelHostReplacer(config);
        // The toast is posted rather than shown directly, because this can be called from a non-UI
        // thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                LandeRelToast.makeText(mContext, StringUtils.getString(R.string.landerel_server_url_change) + DomainConfig.getInstance().getDomain(HostUtils.getLandeRelHostAfterReplaced()), 2000).show();
            }
        });
    }

    /**
     * Same pattern as setHostReplacer, for the hot-fix host.
     */
    public void setHotFixReplacer(String config) {
        HostUtils.setHotFixHostReplacer(config);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LandeRelToast.makeText(mContext, StringUtils.getString(R.string.hotfix_server_url_change) + DomainConfig.getInstance().getDomain(HostUtils.getHotFixHostAfterReplaced()), 2000).show();
            }
        });
    }

    /**
     * Same pattern as setHostReplacer, for the API host.
     */
    public void setLandeRelApiHostReplacer(String config) {
        HostUtils.setLandeRelApiHostReplacer(config);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LandeRelToast.makeText(mContext, StringUtils.getString(R.string.tvguoapi_server_url_change) + DomainConfig.getInstance().getDomain(HostUtils.getLandeRelApiHostAfterReplaced()), 2000).show();
            }
        });
    }
	
	/**
	 * Modes "1", "3", "4" and "5" throw on the calling thread, so the exception travels back up
	 * through setDebugMode. Mode "2" asks another component to crash by broadcast. Any other value
	 * does nothing.
	 */
	private void artificialCrash(String crashMode) {
		if("1".equals(crashMode)) {
			throw new RuntimeException("artificial crash");
		} else if("2".equals(crashMode)) {
			// Goes through sendBroadcastAsUser, so a failed send is only logged and does not throw
			// here.
			sendBroadcastAsUser(new Intent("com.tvostest.minilauncher.ArtificialCrash"));
		} else if("3".equals(crashMode)) {
			throw new PlayerTimeoutMonitor.TimeoutException("QiyiPlayerAdapter",null,null,0);
		} else if("4".equals(crashMode)) {
			throw new PlayerTimeoutMonitor.TimeoutException("LandeRelPlayer",null,null,0);
		} else if("5".equals(crashMode)) {
			throw new PlayerTimeoutMonitor.TimeoutException("SystemPlayer",null,null,0);
		}
	}
	
	/**
	 * The message id is resolved to text when the runnable runs on the main thread, and the toast
	 * uses a 2000 duration.
	 */
	private void showToast(final int messageId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				LandeRelToast.makeText(mContext, StringUtils.getString(messageId), 2000).show();
			}
		});
	}
	
	/**
	 * Ask the state machine to capture the screen.
	 */
	public void captureScreen(String addr) {
		// The capture happens asynchronously in the state machine, and addr travels as the message
		// object. Once it has run, getScreenshot can return the result.
		MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.CAPTURE_SCREEN, 0, 0, addr);
	}
	
	
	/**
	 * Get the screenshot
	 */
	public String getScreenshot() {
		// Returns whatever the capturer currently holds, so calling it before a capture has
		// finished does not wait for the capture.
		return ScreenshotCapturer.getSingleton().getScreenshot();
	}
	
	/**
	 * Get this dongle MAC address
	 */
	public String getMACAddress() {
		return NetProfile.getMacAddressEthFirstWithColon();
	}
	
	/**
	 * Get this dongle PCBA 
	 */
	public String getPCBA() {
		// An empty string is returned when the property is not set.
		return SystemProperties.get("sys.device.pcba", "");
	}
	
	/**
	 * Get this dongle Serial Number 
	 */
	public String getSN() {
		return CommonUtil.getDeviceId();
	}
	
	/**
	 * Get this dongle 69 Code
	 */
	public String get69Code() {
		// An empty string is returned when the uboot variable is not set.
		return SystemProperties.get("ubootenv.var.code69", "");
	}
	
	/**
	 * Get this device version 
	 */
	public String getDeviceVersion() {
		return LandeRelFeatureUtils.getInstance().getDeviceVersion();
	}
	
	/**
	 * Get this device productname 
	 */
	public String getProductName() {
		return LandeRelFeatureUtils.getInstance().getProductName();
	}
	
	/**
	 * Set VIP module consumed
	 */
	public void setVipConsumed() {
		// Sent sticky with type "1", so the receiving module sees the consumed state even if it
		// registers later.
		Intent mIntent = new Intent();
		mIntent.setAction(VIP_RESULT);
		mIntent.putExtra("type","1");
		sendStickyBroadcastAsUser(mIntent);
	}
	
	/**
	 * Set Evaluation mode enable or disable.
	 */
	public void setEvaluationMode(String enable) {
		// Enabling also forces the debug window on. Disabling leaves the window in whatever state
		// it was in.
		if("true".equals(enable)) {
			CommonUtil.setEvaluationMode(true);
			setDebugWindow(true);
			showToast(R.string.evaluation_mode_enabled);
		} else {
			CommonUtil.setEvaluationMode(false);
			showToast(R.string.evaluation_mode_disabled);
		}
	}

	/**
	 * Shows the toast matching the new value and then persists it. Nothing else is changed at this
	 * point.
	 */
	public void setShow4K(boolean enable) {
		if(enable) {
			showToast(R.string.force4kopen);
		} else {
			showToast(R.string.cancel4kopen);
		}
		SharePrefereceUtil.getInstance().set4KForceOpen(enable);
	}
	
	public boolean getShow4K() {
		return SharePrefereceUtil.getInstance().get4KForceOpen();
	}
	
	/**
	 * Delegates straight to SmsManager, which decides the result.
	 */
	public boolean sendSMS(String userId, String destAddr, String content) {
		 return SmsManager.getInstance().sendSms(userId, destAddr, content);
	}
	
	public List<QimoResult.Sms> getSMS(String userId, String senderNum, String requestNum) {
		return SmsManager.getInstance().fetchSms(userId, senderNum, requestNum);
	}
	
	/**
	 * Holds the MAC keys, as longs, of clients whose traffic may be reported, plus the
	 * total-traffic key. It is rebuilt by updateP2pConnectedDeviceAddress and edited by the
	 * hotspot append and remove calls. Duplicates are allowed.
	 */
	List<Long> mMacList = new LinkedList<Long>();
	
	/**
	 * get mobile network traffic from the MiscService
	 */
	public synchronized MobileTrafficInfo getMobileTrafficInfo() {
		// Merges the day record (type 0) and month record (type 1) of each MAC into one entry.
		// Entries whose MAC is not in mMacList are dropped. The total entry is then moved into the
		// top-level fields. Byte values are divided by 1024 with integer division, so 5000 becomes
		// "4".
		MobileTrafficInfo mobileInfo = new MobileTrafficInfo();
		mobileInfo.lastResetTime = Long.toString(MiscServiceHelper.getInstance().getClearMobileTrafficTime());
		// A reset time of 0 is reported as "" rather than "0".
		if("0".equals(mobileInfo.lastResetTime)) {
			mobileInfo.lastResetTime="";
		}
		mobileInfo.mobileList = new LinkedList<MobileTrafficInfo.MobileTraffic>();
		List<MiscServiceHelper.TrafficInfo> traffcInfoList = MiscServiceHelper.getInstance().getMobileTraffic(null, null);
		// Set only when a record for the total key is met for the second time, that is, when its
		// day and month records have been merged. If the total key appears only once, this stays
		// -1 and the method returns null.
		int indexTotalTrafic = -1;
		// This list holds the MACs already added to mobileList, in the same order, so an index
		// found here also indexes mobileList.
		List<Long> macList = new LinkedList<Long>();
		for(MiscServiceHelper.TrafficInfo trafficInfo : traffcInfoList) {
			int index;
			MobileTrafficInfo.MobileTraffic mobileTraffic;
			
			// indexOf compares with equals, so the autoboxed long matches any Long with the same
			// value.
			index = macList.indexOf(trafficInfo.mac);
			if(index >= 0) {
				mobileTraffic = mobileInfo.mobileList.get(index);
				if(trafficInfo.mac == -281474976710656L) {
					indexTotalTrafic = index;
				}
			} else {
				// A first sighting builds a new entry, but that entry is only kept when the MAC is
				// in mMacList. Otherwise continue skips it, and macList and mobileList stay
				// aligned.
				mobileTraffic = new MobileTrafficInfo.MobileTraffic();
				mobileTraffic.name = trafficInfo.name;
				// The MAC is reported as upper-case hex of the long, for example 0xaabbccddeeff
				// becomes "AABBCCDDEEFF". setMobileTrafficInfo parses it back with radix 16.
				mobileTraffic.mac = Long.toHexString(trafficInfo.mac).toUpperCase();
				if(mMacList.contains(trafficInfo.mac)) {
					macList.add(trafficInfo.mac);
				} else {
					continue;
				}
			}			
			// type 0: day, type 1: month
			if(trafficInfo.type == 0) {
				// Day usage is written as total, received and sent. The total key reports its
				// alarm settings, while each device reports its block settings.
				mobileTraffic.used_day = String.valueOf(trafficInfo.value/1024);
				mobileTraffic.used_day_rx = String.valueOf(trafficInfo.rx/1024);
				mobileTraffic.used_day_tx = String.valueOf(trafficInfo.tx/1024);
				if(trafficInfo.mac == -281474976710656L) {
					mobileTraffic.limit_day = trafficInfo.alarmOnOff()?"1":"0";
					mobileTraffic.max_day = String.valueOf(trafficInfo.alarm()/1024);
				} else {
					mobileTraffic.limit_day = trafficInfo.blockOnOff()?"1":"0";
					mobileTraffic.max_day = String.valueOf(trafficInfo.block()/1024);
				}
			} else if(trafficInfo.type == 1) {
				mobileTraffic.used_month = String.valueOf(trafficInfo.value/1024);
				mobileTraffic.used_month_rx = String.valueOf(trafficInfo.rx/1024);
				mobileTraffic.used_month_tx = String.valueOf(trafficInfo.tx/1024);
				// Month limit fields are filled the same way as the day ones. The branch below
				// sets max_month for the total key and for devices alike.
				mobileTraffic.max_month = String.valueOf(trafficInfo.block()/1024);
				if(trafficInfo.mac == -281474976710656L) {
					mobileTraffic.limit_month = trafficInfo.alarmOnOff()?"1":"0";
					mobileTraffic.max_month = String.valueOf(trafficInfo.alarm()/1024);
				} else {
					mobileTraffic.limit_month = trafficInfo.blockOnOff()?"1":"0";
					mobileTraffic.max_month = String.valueOf(trafficInfo.block()/1024);
				}
			} else {
				Log.d(TAG, "error TrafficInfo Type: " + trafficInfo.type);
			}
			// An existing entry is replaced in place at its index. A new one is appended, matching
			// the position just added to macList.
			if(index >= 0) {
				mobileInfo.mobileList.set(index, mobileTraffic);
			} else {
				mobileInfo.mobileList.add(mobileTraffic);
			}			
		}

		// The total entry's values become the summary fields. The entry is then removed, so
		// mobileList holds only per-device entries.
		if(indexTotalTrafic >= 0) {
			MobileTrafficInfo.MobileTraffic mobileTraffic = mobileInfo.mobileList.get(indexTotalTrafic);
			mobileInfo.usedDay = mobileTraffic.used_day;
			mobileInfo.usedDayRx = mobileTraffic.used_day_rx;
			mobileInfo.usedDayTx = mobileTraffic.used_day_tx;
			mobileInfo.usedMonth = mobileTraffic.used_month;
			mobileInfo.usedMonthRx = mobileTraffic.used_month_rx;
			mobileInfo.usedMonthTx = mobileTraffic.used_month_tx;
			
			mobileInfo.maxDay = mobileTraffic.max_day;
			mobileInfo.maxMonth = mobileTraffic.max_month;
			mobileInfo.limitDay = mobileTraffic.limit_day;
			mobileInfo.limitMonth = mobileTraffic.limit_month;
			mobileInfo.mobileList.remove(indexTotalTrafic);
		} else {
			// Null tells the caller that no merged total entry was found.
			mobileInfo = null;
		}
		
		return mobileInfo;
	}
	
	/**
	 * Set threshold limitation info to MiscService
	 */
	public synchronized boolean setMobileTrafficInfo(MobileTrafficInfo mobileInfo) {
		// Applies the summary limits to the total key first and then each device's limits. Values
		// are multiplied by 1024 back into the unit getMobileTrafficInfo divided out, so "4" is
		// sent as 4096. Any parse failure stops the remaining writes and returns false, but writes
		// already made are kept.
		boolean ret = true;
		try {
			//Set the total information in first priority
			if(!StringUtils.isEmpty(mobileInfo.maxMonth) && !StringUtils.isEmpty(mobileInfo.limitMonth)) {
				//Set the month information
				MiscServiceHelper.getInstance().setMobileThreshold(-281474976710656L, 1, 1024l*Long.parseLong(mobileInfo.maxMonth),  !"0".equals(mobileInfo.limitMonth), 0, false);
			}
			// A limit is written only when both its maximum and its on/off field are present. "0"
			// means off and any other value means on.
			if(!StringUtils.isEmpty(mobileInfo.maxDay) && !StringUtils.isEmpty(mobileInfo.limitDay)) {
				//Set the Day information;
				MiscServiceHelper.getInstance().setMobileThreshold(-281474976710656L, 0, 1024l*Long.parseLong(mobileInfo.maxDay), !"0".equals(mobileInfo.limitDay), 0, false);
			}
			// The total limits go through the third and fourth arguments with the device pair
			// zeroed. Device limits use the last two arguments instead, mirroring the
			// alarm-versus-block split that getMobileTrafficInfo reads.
			if(mobileInfo.mobileList != null&&mobileInfo.mobileList.size()>0) {
				for(MobileTrafficInfo.MobileTraffic mobile : mobileInfo.mobileList) {
					// Each MAC string is parsed as hex, which reverses the upper-case hex form
					// produced by getMobileTrafficInfo.
					if(!StringUtils.isEmpty(mobile.max_month) &&!StringUtils.isEmpty(mobile.limit_month)) {
						//Set the month information
						MiscServiceHelper.getInstance().setMobileThreshold(Long.parseLong(mobile.mac,16), 1, 0, false, 1024l*Long.parseLong(mobile.max_month), !"0".equals(mobile.limit_month));
					}
					if(!StringUtils.isEmpty(mobile.max_day) && !StringUtils.isEmpty(mobile.limit_day)){
						//Set the day information
						MiscServiceHelper.getInstance().setMobileThreshold(Long.parseLong(mobile.mac,16), 0, 0, false, 1024l*Long.parseLong(mobile.max_day), !"0".equals(mobile.limit_day));
					}
				}
			}
		} catch (Exception e) {
			// Catches malformed numbers and service errors alike and reports them only through the
			// false return.
			Log.d(TAG, "setMobileTrafficInfo failed with exception");
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * clear mobile Traffic from MiscService
	 */
	public synchronized void resetMobileTraffic() {
		// Synchronized with the traffic getter and setter, so a reset does not interleave with an
		// ongoing read or write.
		MiscServiceHelper.getInstance().clearMobileTraffic();
	}
	
	/**
	 * get the mobile network information
	 */
	public MobileNetworkInfo getMobileNetworkInfo() {
		return MobileNetworkInfoHelper.getInstance().getInfo();
	}
	
	/**
	 * Set the SIM card phone number
	 */
	public boolean setPhoneNumber(String phoneNum) {
		return MobileNetworkInfoHelper.getInstance().setPhoneNumber(phoneNum);
	}
	
	/**
	 * Get the SIM card PIN code status
	 */
	public SimPinResult getSimPinStatus() {
		// The result is always "true" here. The lock, retry and state values come from separate
		// helper calls that are made one after another.
		SimPinResult spr = new SimPinResult();
		spr.result = "true";
		spr.lock = MobileNetworkInfoHelper.getInstance().getSimClck();
		spr.retry = MobileNetworkInfoHelper.getInstance().getPinCount();
		spr.status = MobileNetworkInfoHelper.getInstance().getPinState();
	  	return spr;
	}
	
	/**
	 * verify the SIM card PIN 
	 */
	public SimPinResult verifySimPin(String pin) {
		SimPinResult spr = new SimPinResult();
		// The retry count is read after the unlock attempt, so it already reflects this try.
		spr.result = MobileNetworkInfoHelper.getInstance().setPinUnlock(pin);
		spr.retry = MobileNetworkInfoHelper.getInstance().getPinCount();
		spr.status = MobileNetworkInfoHelper.getInstance().getPinState();
		 
		// Rebroadcasts the updated retry count as sticky, as the constructor does, so listeners
		// always see the latest value.
		Intent intent = new Intent("com.landerel.sim.retry.ACTION");
		intent.putExtra("retry", spr.retry);
		ContextUtil.getContext().sendStickyBroadcast(intent);
		return spr;
	}
	
	/**
	 * switch the SIM card PIN lock
	 */
	public SimPinResult switchSimPinLock(String pin, boolean lock) {
		SimPinResult spr = new SimPinResult();
		// The lock state and retry count are read back after the change, so the result shows the
		// outcome of this call.
		spr.result = MobileNetworkInfoHelper.getInstance().setPinLock(lock, pin);
		spr.lock = MobileNetworkInfoHelper.getInstance().getSimClck();
		spr.retry = MobileNetworkInfoHelper.getInstance().getPinCount();
		 
		Intent intent = new Intent("com.landerel.sim.retry.ACTION");
		intent.putExtra("retry", spr.retry);
		ContextUtil.getContext().sendStickyBroadcast(intent);
		return spr;
	}
	
	/**
	 * set the SIM card PIN 
	 */
	public SimPinResult setSimPin(String oldPin, String newPin) {
		// Only the result and retry count are filled. Lock and status are left unset.
		SimPinResult spr = new SimPinResult();
		spr.result = MobileNetworkInfoHelper.getInstance().changePinPw(oldPin, newPin);
		spr.retry = MobileNetworkInfoHelper.getInstance().getPinCount();
		Intent intent = new Intent("com.landerel.sim.retry.ACTION");
		intent.putExtra("retry", spr.retry);
		ContextUtil.getContext().sendStickyBroadcast(intent);
		return spr;
	}
	
	/**
	 * Guards the rebuild of mMacList and is the monitor used to hand off between the waiting
	 * caller and the group-info callback.
	 */
	private Object mLock = new Object();
	/**
	 * Requests the P2P group and blocks for up to 500 ms, while holding mLock, until the callback
	 * has rebuilt mMacList. wait releases mLock, which lets the callback enter its synchronized
	 * block and notify.
	 */
	public void updateP2pConnectedDeviceAddress() {
		synchronized(mLock) {
			WifiP2pManager mManager = (WifiP2pManager)ContextUtil.getContext().getSystemService(Context.WIFI_P2P_SERVICE);
			// The channel is bound to the main looper, so the group-info callback is delivered on
			// the main thread.
			WifiP2pManager.Channel mChannel = mManager.initialize(ContextUtil.getContext(), Looper.getMainLooper(), null);
			mManager.requestGroupInfo(mChannel,new WifiP2pManager.GroupInfoListener() {
				@Override
				public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
					synchronized(mLock) {
						// The list is cleared before it is refilled, so clients added earlier
						// through the hotspot path are dropped too.
						mMacList.clear();
						if(wifiP2pGroup != null && wifiP2pGroup.getClientList().size() > 0) {
							List<WifiP2pDevice> devices = new ArrayList<WifiP2pDevice>();
							devices.addAll(wifiP2pGroup.getClientList());
							for(int i = 0; i < devices.size(); i++) {
								// Colons are stripped and the rest is decoded as hex. For example,
								// "aa:bb:cc:dd:ee:ff" becomes Long.decode("0xaabbccddeeff").
								String s = devices.get(i).deviceAddress.replaceAll(":", "");
								Log.d(TAG,"WiFiP2PGroup append device to list: " + s);
								try {
									mMacList.add(Long.decode("0x" + s));
								} catch(NumberFormatException nfe) {
									// skip a malformed address
								}
							}
							// The total key is added last in both branches, so the total entry
							// stays reportable even with no clients or a null group.
							mMacList.add(-281474976710656L);
							mLock.notifyAll();
						} else {
							mMacList.add(-281474976710656L);
							mLock.notifyAll();
						}
					}
				}
			});
			try {
				// If no callback arrives within 500 ms, the method returns with mMacList as it
				// was.
				mLock.wait(500);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, so code further up the stack can still see that the
				// thread was interrupted.
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same colon-stripping hex decode as the P2P path. A malformed address is only
	 * logged.
	 */
	public void appendClientToDeviceList(String mac) {
		Log.d(TAG,"WiFi hotspot append device to list: " + mac);
		String s = mac.replaceAll(":", "");
		try {
			// LinkedList accepts duplicates, so a MAC appended twice needs two removals.
			mMacList.add(Long.decode("0x" + s));
		} catch(NumberFormatException nfe) {
			Log.d(TAG,"error append mac: "+s+" to device list. " + nfe.getMessage());
		}
	}
	
	public void removeClientFromDeviceList(String mac) {
		Log.d(TAG,"WiFi hotspot remove device from list: " + mac);
		String s = mac.replaceAll(":", "");
		try {
			// The decoded value is boxed to a Long, so this calls remove(Object), which drops the
			// first matching entry rather than removing by index.
			mMacList.remove(Long.decode("0x" + s));
		} catch(NumberFormatException nfe) {
			Log.d(TAG,"Mac not in device list. " + nfe.getMessage());
		}
	}
	
	/**
	 * A Wi-Fi display change is refused when the feature is unsupported, while the device is in
	 * LTE mode, or while hotel mode is on. Otherwise a mode-change broadcast is sent, but only if
	 * the request changes the current Wi-Fi display state.
	 */
	public QimoExecutionResult setWifiDisplay(boolean enable) {
		/*enable:true - start wifi display
		  enable:false - stop wifi display
		 */
		QimoExecutionResult result = new QimoExecutionResult();
		if(LandeRelFeatureUtils.getInstance().isWifiDisplaySupported()) {
			// These refusal toasts are shown on the calling thread rather than posted to the
			// handler.
			if(RK4GUtils.isInLTEMode()) {
				LandeRelToast.makeText(ContextUtil.getContext(), StringUtils.getString(R.string.wifidisplay_forbid_in_4G_mode), 5000).show();
				result.result = false;
				result.msg = StringUtils.getString(R.string.wifidisplay_forbid_in_4G_mode);				
			} else if(MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.HOTELMODE)) {
				// Hotel mode is checked only after LTE mode, so a device in both states reports
				// the LTE message.
				LandeRelToast.makeText(ContextUtil.getContext(), StringUtils.getString(R.string.wifidisplay_forbid_in_hotel_mode), 5000).show();
				result.result = false;
				result.msg = StringUtils.getString(R.string.wifidisplay_forbid_in_hotel_mode);	
			} else {
				WifiManager manager =(WifiManager) ContextUtil.getContext().getSystemService(Context.WIFI_SERVICE);
				new com.telledex.android.hideapi.WifiManager(manager);
				// Asking to start while already in Wi-Fi display mode, or to stop while not in it,
				// falls through to the "wrong qimo" failure.
				if(enable && !WifiDisplayHelper.isInWiFiDisplayMode()) {
					Intent mIntent = new Intent("com.landerel.netmode.change");
					mIntent.putExtra("mode", "wifidisplay");
					sendBroadcastAsUser(mIntent);
					result.result = true;
					// The start type is recorded after the broadcast is sent.
					WifiDisplayHelper.setStartType(2);
				} else if(!enable && WifiDisplayHelper.isInWiFiDisplayMode()) {
					// Leaving Wi-Fi display uses the same action with the mode "exitWifidisplay".
					Intent mIntent = new Intent("com.landerel.netmode.change");
					mIntent.putExtra("mode", "exitWifidisplay");
					sendBroadcastAsUser(mIntent);
					result.result = true;
					WifiDisplayHelper.setStopType(2);
				} else {
					result.result = false;
					result.msg = StringUtils.getString(R.string.phone_msg_wrong_qimo);	
				}
			}
		} else {
			result.result = false;
			result.msg = StringUtils.getString(R.string.phone_msg_set_wifidisplay_failed);	
		}
		return result;
	}
	
	public boolean getWifiDisplay() {
		return WifiDisplayHelper.isInWiFiDisplayMode();
	}
	
	/**
	 * Bit 0 selects the output and bit 1 asks for the choice to be saved. For example, type 3
	 * gives output 1 and save 1, type 2 gives output 0 and save 1, and type 1 gives output 1 and
	 * save 0.
	 */
	public QimoExecutionResult setHDMIOutput(int type) {
		/**
		 * bit 0 set   : display is hdmi-in, otherwise LandeRel
		 * bit 1 set   : save the hdmi-in switch record
		 */
		int output = 0;
		// Masking with 0x01 yields 0 or 1, so comparing with 1 tests bit 0 directly.
		if((type & 0x01) == 1) {
			output = 1;
		}
		int save = 0;
		if((type & 0x02) == 2) {
			save = 1;
		}
		QimoExecutionResult result = new QimoExecutionResult();
		// Switching to HDMI-in is refused when nothing is plugged in. Switching back to output 0
		// is always attempted.
		if(output == 1 && !LandeRelFeatureUtils.getInstance().isHDMIINPlugged()) {
			result.result = false;
			result.msg = StringUtils.getString(R.string.phone_msg_hdmiin_not_available);
		} else {
			// On success the output is mirrored into sys.landerel.hdmi.output, which
			// setHDMIINPlugged reads to restore the choice.
			boolean ret = LandeRelFeatureUtils.getInstance().setHDMIOutput(output, save);
			result.result = ret;
			result.msg = StringUtils.getString(R.string.phone_msg_hdmiin_switch_success);
			if(!ret) {
				result.msg = StringUtils.getString(R.string.phone_msg_hdmiin_switch_fail);
			} else {
				SystemProperties.set("sys.landerel.hdmi.output", String.valueOf(output));
			}
			// Refreshes the phone's callback info whether the switch succeeded or failed.
			LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
			// The pingback is sent only for a successful, saved switch to HDMI-in.
			if(ret && output == 1 && save == 1){
				PingbackManager.getInstance().sendHDMIInSwitchPingback(PingbackUtils.getNetworkStatus());
			}
		}
		return result;
	}

	public int getHDMIOutput() {
		return LandeRelFeatureUtils.getInstance().getHDMIOutput();
	}

	/**
	 * Shown directly on the calling thread, with a 5000 duration.
	 */
	public void connectedDevicesFull() {
		LandeRelToast.makeText(ContextUtil.getContext(), StringUtils.getString(R.string.devices_num_limit_tip),5000).show();
	}

	/**
	 * A hotspot setup records the fixed QimoHandler.HOTSPOT_IP, and the ip argument is then used
	 * only for the stored configuration. Otherwise the given ip is used for both.
	 */
	public void onStartSmartConfig(String ssid, String pwd, int type, boolean isHotspot, boolean isCaptivePortal, String ip) {
		NetProfile.addWifiConfiguration(ssid, pwd, type, isHotspot, isCaptivePortal, ip);
		if (isHotspot)
			QimoHandler.getInstance().setBleLinkedIp(QimoHandler.HOTSPOT_IP);
		else 
			QimoHandler.getInstance().setBleLinkedIp(ip);
	}

	public void showBindQRCode(boolean show) {
	    int value = 0;
	    if (show) {
	       value = 1;
	    }
	    // The state machine receives 1 to show the QR code and 0 to hide it.
	    MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.SHOW_BIND_QRCODE, value);
	}
	
	public boolean switch4GState(boolean enable) {
		// A missing property is treated as "enable", and so is any value other than "disable".
		String curState = SystemProperties.get("persist.sys.4g.state", "enable");
		boolean isOpen4G;
		boolean result = true;
		// The first request for a given state changes it, and a repeat request does nothing.
		if ("disable".equals(curState)) {
			isOpen4G = false;
		} else {
			isOpen4G = true;
		}
		/*Active status does not change, return directly*/
		if(isOpen4G != enable) {
			// When the state does change, the broadcast is sent after the reconnect or disconnect
			// attempt, whether or not that attempt succeeded.
			Intent i = new Intent("com.landerel.action.4G_STATE_CHANGED");
			i.putExtra("state", enable);
			if(enable) {
				result = NetProfile.reconnect4G();
			} else {
				result = NetProfile.disconnect4G();
			}
			ContextUtil.getContext().sendBroadcast(i);
		}
		// Returns true when no change was needed, otherwise the outcome of the reconnect or
		// disconnect.
		return result;
	}
	
	public static void setHDMIINPlugged(boolean plugged){
		// Decides from the live plug state reported by LandeRelFeatureUtils, and passes -1 as the
		// save argument.
		if(LandeRelFeatureUtils.getInstance().isHDMIINPlugged()) {
			// Reads back the output that setHDMIOutput stores on success, so HDMI-in is restored
			// only if the user had last chosen it.
			int output = SystemProperties.getInt("sys.landerel.hdmi.output", 0);
			if(output == 1) {
				Log.d(TAG, "hdmi-in is plugged and hdmi-in switch is on, switch output to hdmi-in");
				LandeRelFeatureUtils.getInstance().setHDMIOutput(1, -1);
			}
		} else {
			// With nothing plugged in, the output is forced back to 0 whatever the stored choice.
			LandeRelFeatureUtils.getInstance().setHDMIOutput(0, -1);
		}
		LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
	}
	
	/**
	 * Unlike setHDMIINPlugged, this reads the choice from shared preferences, and it never
	 * switches the output back to 0.
	 */
	public static void resetHDMIIn() {
		if(LandeRelFeatureUtils.getInstance().isHDMIINPlugged()) {
			if(SharePrefereceUtil.getInstance().getIsHDMIInOutput()) {
				LandeRelFeatureUtils.getInstance().setHDMIOutput(1, -1);
			}
		} 
	}

	/**
	 * The property is set first, then the player is exited, then the sticky request is sent, so
	 * the reset flag is already visible when the receiver handles the broadcast.
	 */
	public void factoryReset () {
		Log.i(TAG, "start to reset factory");
		SystemProperties.set("sys.landerel.factoryreset", "1");
		LandeRelPlayerController.exitCurrentPlayer();
		Intent intent = new Intent();
		intent.setAction(ACTION_START_TO_FACTORY_RESET);
		sendStickyBroadcastAsUser(intent);
	}

	/**
	 * Reapplies the effect id persisted by setSoundEffect. A missing property, read as -1, leaves
	 * effects off and the special mode untouched.
	 */
	public void restoreSoundEffect() {
		int id = SystemProperties.getInt("persist.sys.soundeffect.id", -1);
		if(id != -1) {
			LandeRelAudioEffect.getInstance().selectEffect(id);
			LandeRelAudioEffect.getInstance().setEnabled(true);
			MediaCenterStateMachine.getInstance().setSpecialMode(MediaCenterStateMachine.SpecialMode.SOUNDEFFECTMODE, true);
		}
	}
	
	/**
	 * Refused while earphone or audio-bypass mode is on. Otherwise the requested id is applied
	 * when it differs from the stored one, and it is always persisted. An id of -1 turns effects
	 * off.
	 */
	public QimoExecutionResult setSoundEffect(int id) {
		QimoExecutionResult result = new QimoExecutionResult();
		// Earphone mode is checked before audio-bypass mode, so when both are on the earphone
		// message is the one reported.
		if(MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.EARPHONEMODE)) {
			Log.d(TAG, "EARPHONEMODE now, forbid soundeffect");
			
			String msg = StringUtils.getString(R.string.earphone_disable_soundeffect);
			LandeRelToast.makeText(ContextUtil.getContext(), msg,3500).show();
			result.result = false;
			result.msg = msg;
		} else if(MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.AUDIOBYPASSMODE)) {
			// The refusal is toasted on the calling thread and also returned in the result.
			Log.d(TAG, "AUDIOBYPASSMODE now, forbid soundeffect");
			String msg = StringUtils.getString(R.string.dolby_disable_soundeffect);
			LandeRelToast.makeText(ContextUtil.getContext(), msg,3500).show();
			result.result = false;
			result.msg = msg;
		} else {
			// The stored id is the point of comparison. An unset property reads as -1, the same as
			// "effects off".
			int curId = SystemProperties.getInt("persist.sys.soundeffect.id", -1);
			// -1 disables effects only when the stored id is something else. If both are -1, the
			// final else branch runs and nothing is changed.
			if(id == -1 && id != curId) {
				LandeRelAudioEffect.getInstance().setEnabled(false);
				LandeRelToast.makeText(ContextUtil.getContext(), 
						StringUtils.getString(R.string.sound_effect_default) 
						+ StringUtils.getString(R.string.sound_effect_enabled),3000).show();
				MediaCenterStateMachine.getInstance().setSpecialMode(MediaCenterStateMachine.SpecialMode.SOUNDEFFECTMODE, false);
			} else if(id != curId) {
				// The effect is selected before it is enabled, so the new id is active the moment
				// effects turn on.
				LandeRelAudioEffect.getInstance().selectEffect(id);
				LandeRelAudioEffect.getInstance().setEnabled(true);
				String msg="";
				MediaCenterStateMachine.getInstance().setSpecialMode(MediaCenterStateMachine.SpecialMode.SOUNDEFFECTMODE, true);
				// Ids 0 to 4 get a named toast. Any other id is still applied and persisted, but
				// with no toast.
				switch(id) {
				case 0:
					msg = StringUtils.getString(R.string.sound_effect_id0) 
							+ StringUtils.getString(R.string.sound_effect_enabled);
					LandeRelToast.makeText(ContextUtil.getContext(), msg,3000).show();
					break;
				case 1:
					msg = StringUtils.getString(R.string.sound_effect_id1) 
							+ StringUtils.getString(R.string.sound_effect_enabled);
					LandeRelToast.makeText(ContextUtil.getContext(), msg,3000).show();
					break;
				case 2:
					msg = StringUtils.getString(R.string.sound_effect_id2) 
							+ StringUtils.getString(R.string.sound_effect_enabled);
					LandeRelToast.makeText(ContextUtil.getContext(), msg,3000).show();
					break;
				case 3:
					msg = StringUtils.getString(R.string.sound_effect_id3) 
							+ StringUtils.getString(R.string.sound_effect_enabled);
					LandeRelToast.makeText(ContextUtil.getContext(), msg,3000).show();
					break;
				case 4:
					msg = StringUtils.getString(R.string.sound_effect_id4) 
							+ StringUtils.getString(R.string.sound_effect_enabled);
					LandeRelToast.makeText(ContextUtil.getContext(), msg,3000).show();
					break;
				default: 
					break;
				}
				String mediainfo = null;
				// The current media is serialized to JSON for the pingback. With no media playing,
				// null is sent.
				MediaInfo media = MediaManager.getInstance().getHEAD();
				if(media == null){
				     mediainfo = null;
				} else {
				     mediainfo = new Gson().toJson(media);
				}
				PingbackManager.getInstance().sendSwitchSoundPingback(mediainfo, PingbackUtils.getNetworkStatus());
			} else {
				// The same id as the stored one changes no effect, but the property is still
				// rewritten below and the call counts as a success.
				result.result = true;
			}
			// Persisted in every non-refused case, which is what restoreSoundEffect reads later.
			SystemProperties.set("persist.sys.soundeffect.id", String.valueOf(id));
			result.result = true;
			// Refreshes the phone's callback info so the new sound-effect state shows up there.
			LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
		}
		return result;
	}
}
