/*
 * Boots and runs the media-center background service. onCreate fixes a persistent device UUID,
 * starts the two state machines and registers three broadcast receivers that feed them. It then
 * resets HDMI, audio and display state and schedules periodic reporting on one scheduler thread.
 * startMultiScreenServices reports which protocol services came up back to the service state
 * machine, which also receives rename and SSID requests posted here. The five-minute report reads
 * traffic entries from MiscServiceHelper and matches them against macList. An asynchronous Wi-Fi
 * P2P group callback on the main looper refills macList, so a report may use addresses from an
 * earlier run.
 */
package com.telledex.multiscreen.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.MediaCenterServiceStateMachine;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediacenter.util.CloudErrorInfo;
import com.telledex.mediacenter.util.ProtocolUtil;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.miscservice.MiscServiceHelper.TrafficInfo;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.featuretest.MediaPlayerActivity;
import com.telledex.multiscreen.featuretest.MediaReceiver;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.pingback.PingbackManager;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.CompatUtils;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.CpuLoadUtils;
import com.telledex.utils.CpuLoadUtils.ProcessCpuStat;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NumberUtils;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.SysUtils;
import com.telledex.utils.TraficStatusUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiScreenService extends Service {
	/**
	 * Compile-time switch read by onStartCommand; while it is true, every start command promotes
	 * the service to the foreground with an ongoing notification.
	 */
	private static final boolean ENABLE_FOREGROUND = true;

	private final static String TAG = "MultiSceenService";

	private MediaCenterStateMachine mStateMachine;
	private MediaCenterServiceStateMachine mServiceStateMachine;
	private Context mContext;
	private StatusReceiver mReceiver;

	private MediaReceiver mMediaReceiver;

	private LTEReceiver mLTEReceiver;

	/**
	 * Client addresses of the current Wi-Fi P2P group, upper-cased with colons removed, e.g.
	 * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". The main-looper callback in
	 * updateP2pConnectedDeviceAddress replaces it, and findP2PConnectedDevice reads it on the
	 * scheduler thread.
	 */
	List<String> macList = new LinkedList<String>();

	/**
	 * Created lazily on the first group-info request and reused for every later request, so the
	 * P2P framework is initialized only once per service instance.
	 */
	private Channel mP2pChannel;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		mContext = this;

		// copy QimoIcon
		copyQimoIcon();

		// update protocol control msg
		ProtocolUtil.updateConfig();
		// Both configs are refreshed before any handler or state machine starts, so the protocol
		// and error tables are in place for whatever those components do next.
		CloudErrorInfo.updateConfig();

		String qimoUUID = SharePrefereceUtil.getInstance().getQimoUUID();
		// A stored UUID that is empty or fails checkUUID is replaced by a fresh one and persisted,
		// so later starts reuse the same identity.
		if (qimoUUID.isEmpty() || !CommonUtil.checkUUID(qimoUUID)) {
			qimoUUID = CommonUtil.createUUID_landerel();
			SharePrefereceUtil.getInstance().setQimoUUID(qimoUUID);
		}

		if (LandeRelFeatureUtils.getInstance().isDongle()) {
			String qimo_uuid = SystemProperties.get("persist.sys.qimo.uuid");
			// On dongles the UUID is also mirrored into a persistent system property, written only
			// when it differs, to avoid needless property writes on every start.
			if (!qimoUUID.equals(qimo_uuid))
				SystemProperties.set("persist.sys.qimo.uuid", qimoUUID);
		}

		// Both state machines must be running before the receivers are registered, because
		// StatusReceiver is handed mServiceStateMachine and may deliver a broadcast as soon as
		// registerReceiver returns.
		mStateMachine = MediaCenterStateMachine.getInstance();
		mStateMachine.start();
		mServiceStateMachine = new MediaCenterServiceStateMachine(this);
		mServiceStateMachine.start();

		String serialNumber = CommonUtil.getDeviceId();
		String pcba = SystemProperties.get("sys.device.pcba", "");
		QimoHandler.getInstance().onInit(serialNumber, pcba);

		mReceiver = new StatusReceiver(mServiceStateMachine);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_FOREGROUND);
		filter.addAction(Intent.ACTION_USER_BACKGROUND);
		filter.addAction("com.telledex.bgc");
		filter.addAction("com.telledex.p2p");
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction("wifi_smart_config_success");
		filter.addAction("wifi_smart_config_hotspot");
		filter.addAction("com.landerel.vip.detail");
		filter.addAction("com.landerel.vip.result");
		filter.addAction("com.landerel.vip.consumed");
		filter.addAction("captive_portal_started");
		filter.addAction("wifi_lte_mode_changed");
		// Both branches add CONNECTIVITY_CHANGE; only dongles additionally listen for P2P
		// connection and Wi-Fi state changes.
		if (LandeRelFeatureUtils.getInstance().isDongle()) {
			filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
			filter.addAction("android.net.wifi.STATE_CHANGE");
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		} else {
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		}
		filter.addAction("android.net.wifi.LANDEREL_STATE_CHANGED");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("com.landerel.wfd.STATE_CHANGED");
		filter.addAction("android.intent.action.HDMI_PLUGGED");
		filter.addAction("com.landerel.HDMI_IN_PLUGGED");
		filter.addAction("com.landerel.hostapd.AP_STA_CONNECTED");
		filter.addAction("com.landerel.hostapd.AP_STA_DISCONNECTED");
		registerReceiver(mReceiver, filter);

		IntentFilter mMediaFilter = new IntentFilter();
		mMediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		mMediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
		// Mount and unmount broadcasts carry a file URI, and an IntentFilter without a data scheme
		// matches only intents with no data, so the scheme is required for these to arrive.
		mMediaFilter.addDataScheme("file");

		// Kept as a separate filter with no data scheme so that these custom actions, sent without
		// data, still match; the same receiver is registered once per filter.
		IntentFilter initFilter = new IntentFilter();
		initFilter.addAction("com.landerel.startvideo");
		initFilter.addAction("com.landerel.tvguoplayer");
		initFilter.addAction("com.landerel.startqimo");
		initFilter.addAction("com.telledex.qimo.test");
		mMediaReceiver = new MediaReceiver(this);
		registerReceiver(mMediaReceiver, mMediaFilter);
		registerReceiver(mMediaReceiver, initFilter);
		Log.v(TAG, "MediaReceive register success");

		IntentFilter lteFilter = new IntentFilter();

		lteFilter.addAction("wifi_lte_dc_changed");
		lteFilter.addAction("wifi_lte_signal_changed");
		lteFilter.addAction("wifi_lte_mode_started");
		lteFilter.addAction("wifi_lte_mode_failure");
		lteFilter.addAction("wifi_smart_config_started");
		lteFilter.addAction("android.net.wifi.LANDEREL_STATE_CHANGED");
		lteFilter.addAction("wifi_lte_sms_received");		
		lteFilter.addAction("wifi_lte_sms_send_success");
		lteFilter.addAction("wifi_lte_sms_send_failure");
		mLTEReceiver = new LTEReceiver();
		registerReceiver(mLTEReceiver, lteFilter);

		/*4G configuration*/
		RK4GUtils.initLTELedColor();
		
		// The controller gets the service reference first, so the HDMI and sound resets that
		// follow can call back into it.
		LandeRelHardwareController.getInstance().setMultiScreenService(this);
		// reset hdmi
		LandeRelHardwareController.getInstance();
		LandeRelHardwareController.resetHDMIIn();
		LandeRelHardwareController.getInstance().restoreSoundEffect();
		// check whether the usb is plugged in
		checkUsbPlugIn();
		QimoDebug.getInstance().registerMultiScreenService(this);

		SimpleDownloadManager.getInstance().initialize();
		resetWifiDisplay();
		resetEarphone();

		// "autostart" tells startMediaPlayerActivity to take its path from the test autoplay
		// property rather than from the argument.
		startMediaPlayerActivity("autostart");
		P2PUtils.checkFlashLife();
		MiscServiceHelper.getInstance().bindService();
		scheduleTimelyTask();
		Log.i(TAG, "Reset WFD High Performance Mode");
		// Each service start forces the WFD high-performance mode off and sends the WFDOff
		// command, so a previous run cannot leave it enabled.
		SystemProperties.set("sys.wfd.use_mpp_mode", "0");
		SystemProperties.set("sys.generic.command", "WFDOff");
		// clear QIYI qsv cache
		clearQiyiAppQSVCache();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		if (ENABLE_FOREGROUND)
			setForeground();
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again with all of its resets.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * msctrlMask marks services already running. Each service whose bit is clear is started, and
	 * its bit is set only on success, then the final mask goes to the state machine. Example: with
	 * only the airplay bit set, qimo and push are tried; if qimo succeeds and push fails, the
	 * result is QIMO_SERVICE | AIRPLAY_SERVICE.
	 */
	public void startMultiScreenServices(String wlanCard, int msctrlMask) {
		Log.d(TAG, "Start Airplay/DLNA/Qimo/Kepler service now");
		// bit 1: qimo, bit 2: airplay, bit 4: qimo push
		if ((msctrlMask & MediaCenterServiceStateMachine.QIMO_SERVICE) == 0) {
			boolean success = QimoHandler.getInstance().startQimoService(wlanCard);
			if (success) {
				msctrlMask |= MediaCenterServiceStateMachine.QIMO_SERVICE;
			}
		}
		if ((msctrlMask & MediaCenterServiceStateMachine.AIRPLAY_SERVICE) == 0) {
			boolean success = AirplayHandler.getInstance().startAirplayService(wlanCard);
			if (success) {
				msctrlMask |= MediaCenterServiceStateMachine.AIRPLAY_SERVICE;
			}
		}
		if ((msctrlMask & MediaCenterServiceStateMachine.KEPLER_SERVICE) == 0) {
			boolean success = QimoHandler.getInstance().startPushService();
			if (success) {
				msctrlMask |= MediaCenterServiceStateMachine.KEPLER_SERVICE;
			}
		}
		mServiceStateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.START_SERVER_RESULT, msctrlMask);

	}

	/**
	 * Wraps the value as a one-field JSON object {"bssid": value}; if the JSON call throws, the
	 * empty string is returned.
	 */
	private String getJsonBssid(String bss_id) {
		String bssid = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("bssid", bss_id);
			bssid = jsonObj.toString();

		} catch (JSONException ee) {
			ee.printStackTrace();
		}
		Log.i(TAG, "getJsonBssid...");
		Log.i(TAG, bssid);
		return bssid;
	}

	/**
	 * Unlike the start path there is no mask: all three services are stopped unconditionally and
	 * only the qimo result is logged.
	 */
	public void stopMultiScreenServices() {
		Log.d(TAG, "Stop Airplay/DLNA/Qimo/Kepler service now");

		boolean ret = QimoHandler.getInstance().stopQimoService();
		Log.d(TAG, "stop qimo result:" + ret);
		QimoHandler.getInstance().stopPushService();
		AirplayHandler.getInstance().stopAirplayService();
	}

	/**
	 * Null or empty names return false with no side effect. Otherwise the name is persisted,
	 * broadcast and posted to the state machine, and true is returned without waiting for the
	 * protocols to be renamed.
	 */
	public boolean deviceRename(String name) {

		boolean ret = false;
		if (name == null || name.equals("")) {
			return ret;
		}

		ret = true;
		DeviceUtils.setDeviceName(name);
		Intent intent = new Intent("com.telledex.dongle.rename");
		intent.putExtra("device_name", name);
		sendBroadcast(intent);
		mServiceStateMachine.sendMessage(MediaCenterServiceStateMachine.ServiceMsg.RENAME_DEVICE, name);
		return ret;
	}

	/**
	 * Pushes one name to each protocol in turn: the qimo device name, its BLE name, the airplay
	 * host name and the Wi-Fi Display name.
	 */
	public void renameService(String name) {
		QimoHandler.getInstance().setDeviceName(name);
		QimoHandler.getInstance().renameBLE();
		AirplayHandler.getInstance().changeHostName(name);
		WifiDisplayHelper.renameWifiDisplay(name);
	}

	public void setLandeRelSSid(String ssid, String passwd, boolean hidden) {
		// The state machine receives the values packed in this order, ssid, passwd, then hidden
		// boxed as a Boolean, after a 500 ms delay.
		Object[] messageObj = { ssid, passwd, hidden };
		mServiceStateMachine.sendMessageDelayed(MediaCenterServiceStateMachine.ServiceMsg.SET_LANDEREL_SSID, messageObj, 500L);
	}

	/**
	 * Copies the icon asset into the app files directory only once; an existing dongle.png is kept
	 * as it is and never overwritten.
	 */
	private void copyQimoIcon() {
		FileOutputStream fp = null;
		try {
			InputStream is = getAssets().open("dongle.png");
			if (!this.getFilesDir().exists()) {
				this.getFilesDir().mkdir();
			}
			File file = new File(this.getFilesDir().getAbsolutePath() + "/dongle.png");
			if (file.exists()) {
				return;
			} else {
				file.createNewFile();
			}
			fp = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int count = 0;
			// read returns -1 at end of stream, which ends the loop, and each chunk writes only
			// the count bytes actually read.
			while ((count = is.read(buffer)) > 0) {
				fp.write(buffer, 0, count);
			}
			fp.flush();
			fp.close();

			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fp != null) {
				try {
					fp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		unregisterReceiver(mReceiver);
		mReceiver = null;
		unregisterReceiver(mMediaReceiver);
		mMediaReceiver = null;
		mStateMachine = null;
		mServiceStateMachine = null;
		QimoHandler.getInstance().stopQimoService();
		QimoHandler.getInstance().stopPushService();
		QimoHandler.getInstance().clear();
		AirplayHandler.getInstance().clearListener();
		AirplayHandler.getInstance().stopAirplayService();

		System.gc();

	}

	public Vector<String> getClientList() {
		// Returns the handler's own Vector rather than a copy.
		Vector<String> list = QimoHandler.getInstance().getClientList();
		return list;
	}

	/**
	 * Clears the earphone path: airplay may accept stop if it did not already, the video delay
	 * goes back to 0 ms and a sticky "stop" state is broadcast, so receivers registered later
	 * still see it.
	 */
	public void resetEarphone() {
		if (!CommonUtil.getAirplayAcceptStop())
			CommonUtil.setAirplayAcceptStopEarphone(true);
		SystemProperties.set("sys.player.video_delay_ms", "" + 0);

		Intent intent = new Intent("com.landerel.earphone.state");
		intent.putExtra("state", "stop");
		mContext.sendStickyBroadcast(intent);

		if (CommonUtil.setVolumeUnMax()) {
			LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
		}
	}

	public void resetWifiDisplay() {
		if (CommonUtil.setVolumeUnMax()) {
			LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
		}
	}

	public void startMediaPlayerActivity(String mediaUri) {
		if (mediaUri.equals("autostart")) {
			mediaUri = SystemProperties.get("persist.sys.test.autoplay");
			if (StringUtils.isEmpty(mediaUri)) {
				return;
			}

			if (mediaUri.length() < 7) {
				Log.v(TAG, "illegal auto start video url: " + mediaUri);
				SystemProperties.set("persist.sys.test.autoplay", "");
				return;
			}
		}
		String filePathUri = mediaUri.substring(7);

		Uri uri = Uri.parse(filePathUri);
		Log.v(TAG, "mediaPlayerActivity uri:" + uri.toString());
		try {
			File f = new File(uri.toString());
			if (!f.exists()) {
				Log.v(TAG, "mediaPlayerActivity uri:" + uri.toString() + ", no that file");
				SystemProperties.set("persist.sys.test.autoplay", "");
				return;
			}

			final Intent intent = new Intent(this, MediaPlayerActivity.class);
			intent.putExtra("mediaUri", uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);

			// The aging-test broadcast is sent only after the player activity has been started for
			// an existing file.
			Intent agingIntent = new Intent("com.telledex.agingtest");
			sendBroadcast(agingIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the first entry of the storage directory listing, whose order File.list does not
	 * guarantee, and tries tvostest.mp4 inside it; an empty listing does nothing.
	 */
	private void checkUsbPlugIn() { /* for test */
		File uDisk = new File("/storage/external_storage/");
		if (uDisk.exists() && uDisk.isDirectory()) {
			Log.v(TAG, "uDisk exist, play startMovie");
			String storagePath = "/storage/external_storage/";
			String[] listFile = uDisk.list();
			int len = uDisk.list().length;
			if (len == 0)
				return;
			String filePath = listFile[0];
			Log.d(TAG, "startMovie path is " + filePath);
			String multiFile = storagePath + filePath + "/tvostest.mp4";
			startMediaPlayerActivity("file://" + multiFile);
		} else {
			Log.d(TAG, "uDisk not exist");
		}

	}

	/**
	 * Schedules the daily storage pingback, the five-minute traffic pingback
	 * and the periodic cpu load monitor.
	 */
	private void scheduleTimelyTask() {
		// 5 × 60 × 1000 = 300000 ms for the traffic report; the daily interval is 86400000 ms.
		long interval = 5 * 60 * 1000l;
		long dailyInterval = 24 * 60 * 60 * 1000L;

		// All three tasks share one thread, so they never overlap and a slow run delays the
		// others. An exception escaping a run cancels that task's later runs.
		ScheduledExecutorService exector = Executors.newScheduledThreadPool(1);
		exector.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				long internalRomTotal = SysUtils.getInternalStorageTotalSize();
				long internalRomAvailable = SysUtils.getInternalStorageAvailableSize();
				long exRomTotal = SysUtils.getExternalStorageTotalSize();
				long exRomAvailable = SysUtils.getExternalStorageAvailableSize();
				PingbackManager.NetWorkStatus networkType = PingbackUtils.getNetworkStatus();
				PingbackManager.getInstance().sendMediaCenterStartPingback(internalRomTotal, internalRomAvailable, exRomTotal,
						exRomAvailable, networkType);
			}
		}, 0, dailyInterval, TimeUnit.MILLISECONDS);

		exector.scheduleAtFixedRate(new Runnable() {
			// The anonymous Runnable's fields keep state across runs: timeInterval is 0 on the
			// first report and 300 afterwards, and both volume baselines are seeded from persisted
			// properties so deltas continue across restarts.
			long timeInterval = 0;

			long hcdnVolume = 0;
			long totalVolume = NumberUtils.parseLong(
					SystemProperties.get("persist.sys.total.volume", "0"), 0L);
			long hotspotVolume = NumberUtils.parseLong(
					SystemProperties.get("persist.sys.hotspot.volume", "0"), 0L);

			@Override
			public void run() {
				String P2pUploadVolume = "0";
				long[] traffics = TraficStatusUtil.getInstance().getTraffic("hcdnon_session");
				if (traffics != null) {
					// Bytes are converted to kilobits, e.g. 2048 → 8 × 2048 / 1024 = 16.0 → "16".
					// The "##.#" pattern keeps at most one decimal with HALF_EVEN rounding and
					// prints no leading zero below 1, e.g. ".8".
					float trafficKB = (float) (8 * traffics[2] / 1024.0);
					DecimalFormat df = new DecimalFormat("##.#");
					df.setRoundingMode(RoundingMode.HALF_EVEN);
					P2pUploadVolume = df.format(trafficKB);
				}

				// The proc counter is cumulative, so only the change since the last run is
				// reported. On the first run the whole counter is the delta, since hcdnVolume
				// starts at 0. A non-numeric read leaves the delta at 0 and the baseline
				// unchanged.
				String vs = CommonUtil.getFileNodeContent("/proc/hcdn/hcdnbytes");
				long deltaHcdnVolume = 0;
				if (!TextUtils.isEmpty(vs)) {
					try {
						long tmp = Long.valueOf(vs);
						deltaHcdnVolume = tmp - hcdnVolume;
						hcdnVolume = tmp;
					} catch (Exception e) {
						Log.w(TAG, "get hcdn volume exception", e);
					}
				}
				float deltaTrafficKB = (float) (8 * deltaHcdnVolume / 1024.0);
				DecimalFormat df = new DecimalFormat("##.#");
				df.setRoundingMode(RoundingMode.HALF_EVEN);
				String HcdnUploadVolume = df.format(deltaTrafficKB);

				// count mac devices
				updateP2pConnectedDeviceAddress();
				// One traffic list feeds the total, hotspot, connection-count and device lookups
				// below, so all four describe the same snapshot.
				List<TrafficInfo> trafficInfos = MiscServiceHelper.getInstance().getMobileTraffic(null, null);

				long currentVolume = getTotalVolume(trafficInfos);
				long deltaVolume = currentVolume - totalVolume;
				// A negative delta is treated as a counter reset: the baseline becomes the current
				// value and the whole current value counts as the delta. Example: last 5000, now
				// 1200 → delta 1200. The baseline is persisted every run.
				if (deltaVolume >= 0) {
					totalVolume = currentVolume;
					SystemProperties.set("persist.sys.total.volume", String.valueOf(totalVolume));
				} else {
					Log.d(TAG, "deltaTotalVolume is negative, maybe this is another new day, curTotalVolume:"
							+ currentVolume + " lastTotalVolume: " + totalVolume);
					totalVolume = currentVolume;
					SystemProperties.set("persist.sys.total.volume", String.valueOf(totalVolume));
					deltaVolume = currentVolume;
				}

				currentVolume = getHotspotVolume(trafficInfos);
				long deltaHotspotVolume = currentVolume - hotspotVolume;
				if (deltaHotspotVolume >= 0) {
					hotspotVolume = currentVolume;
					SystemProperties.set("persist.sys.hotspot.volume", String.valueOf(hotspotVolume));
				} else {
					Log.d(TAG, "deltaHotspotVolume is negative, maybe this is another new day, curHotspotVolume:"
							+ currentVolume + " lastHotspotVolume: " + hotspotVolume);
					hotspotVolume = currentVolume;
					SystemProperties.set("persist.sys.hotspot.volume", String.valueOf(hotspotVolume));
					deltaHotspotVolume = currentVolume;
				}

				int connectedCount = getHotspotConnections(trafficInfos);
				// Integer division converts bytes to KiB and truncates, e.g. 1536 → 1.
				deltaVolume /= 1024;
				deltaHotspotVolume /= 1024;
				// updateP2pConnectedDeviceAddress only queues its request, and its callback runs
				// later on the main looper, so this match may still use the MAC list from an
				// earlier report.
				List<P2PConnectedDevice> devices = findP2PConnectedDevice(trafficInfos);
				String deviceInfo = TextUtils.join("/", devices);
				Log.d(TAG, "connected device info:" + deviceInfo);

				int cacheNum = SimplePlayer.downloadTaskList().getAllTasks().size();
				long remainCacheSpace = SimplePlayer.downloadTaskList().getUsage()[0];
				SuperPlayerService sps = SuperPlayerService.instance();
				// The current player tag is mapped to the numeric code string sent in the report.
				String playerType = getPlayerType(sps.getPlayerTag());
				PingbackManager.getInstance().sendHCDNVersionPingback(SimplePlayer.getHCDNVersion(),
						PingbackUtils.getNetworkStatus(), SimplePlayer.getP2pUploadState(), P2pUploadVolume, HcdnUploadVolume,
						Long.toString(deltaVolume), Long.toString(deltaHotspotVolume), Integer.toString(connectedCount),
						deviceInfo, timeInterval, remainCacheSpace, cacheNum, QimoHandler.getInstance().getBindClientNumber(),
						UserInfoHolder.getInstance().getLandeRelHu(), UserInfoHolder.getInstance().getCachedExpiredTime(),
						LandeRelFeatureUtils.getInstance().getHDMIOutput(),
						Boolean.parseBoolean(SystemProperties.get("ubootenv.var.device.registered", "false")), playerType);
				// Later reports carry 300, the seconds between runs; the session start tag is set
				// again at the end of each run.
				timeInterval = 300;
				TraficStatusUtil.getInstance().setStartTag("hcdnon_session");
			}
		}, 0, interval, TimeUnit.MILLISECONDS);

		exector.scheduleAtFixedRate(new Runnable() {
			// Thread dumps are limited to one per three minutes. Starting timeStamp at −180000
			// makes the elapsed check pass on the first overload, since any positive
			// elapsedRealtime minus −180000 exceeds 180000.
			long minOverLoadInterval = 3 * 60 * 1000;
			long timeStamp = -minOverLoadInterval;

			@Override
			public void run() {
			    float[] cpuLoading = CpuLoadUtils.getAllCpuLoad();
			    printCpuUsage(cpuLoading);
			    QimoDebug.getInstance().updateCpuLoad(cpuLoading);

			    boolean hasPrint = monitorProcessCpuLoad(timeStamp, minOverLoadInterval);
			    if (hasPrint) {
			        timeStamp = SystemClock.elapsedRealtime();
			    }
			}
		}, 0, 5000, TimeUnit.MILLISECONDS);
    }

	/**
	 * The first value is labeled "cpu" and each later one cpuN starting from 0, e.g. [0.5, 0.2]
	 * gives "cpu usage: 50.0%, cpu0 usage: 20.0%".
	 */
	private void printCpuUsage(float[] cpuLoading) {
		int index = 0;
		StringBuilder loadingString = new StringBuilder();
		loadingString.append("cpu");
		for (float loading : cpuLoading) {
            if (index != 0) {
                loadingString.append(", cpu").append(index - 1);
            }
            loadingString.append(" usage: ").append(loading * 100).append("%");
            index++;
        }
		Log.d("cpuLoading", loadingString.toString());
	}

	/**
	 * Dumps the top output and the five busiest threads only when this process is above 80% load
	 * and more than interval ms have passed since timeStamp. True tells the caller to restart the
	 * window. Example: load 0.85 with the last dump 100 s ago gives no dump, as 100000 ≤ 180000.
	 */
	private boolean monitorProcessCpuLoad(long timeStamp, long interval) {
	    boolean hasPrintTop = false;
        int pid = Process.myPid();
        float loading = CpuLoadUtils.getProcessCpuLoad(pid);
        Log.d("cpuLoading", "mediacenter process cpu: " + loading * 100 + "%");
        if (loading > 0.8 && SystemClock.elapsedRealtime() - timeStamp > interval) {
            Log.d("cpuLoading", CpuLoadUtils.getTopThreadByTOP());

            ProcessCpuStat[] stats = CpuLoadUtils.getTopThreadInProcess(pid, 5);
            for (ProcessCpuStat stat : stats) {
                Log.d("cpuLoading", stat.pid + " " + stat.processName + ": " + stat.cpuLoad * 100 + "%");
            }
            hasPrintTop = true;
        }
        return hasPrintTop;
    }

	/*
	 * Keeps the service in the foreground with an ongoing notification.
	 */
	private void setForeground() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle("landerel");
		builder.setContentText("Running");
		Notification notification = CompatUtils.getNotification(builder);
		// Notification id 1 is reused on every start command, so repeated calls update one
		// notification rather than adding more.
		startForeground(1, notification);
	}

	/* the entry with mac 0xFFFF000000000000 holds the device total */
	private long getTotalVolume(List<TrafficInfo> trafficInfos) {
		long total = 0;
		for (TrafficInfo info : trafficInfos) {
			if (info.mac == 0xFFFF000000000000L && info.type == 1) {
				total = info.value;
				break;
			}
		}
		return total;
	}

	/**
	 * Sums the type-1 entries other than the total entry, so the result reflects per-client
	 * traffic only.
	 */
	private long getHotspotVolume(List<TrafficInfo> trafficInfos) {
		long total = 0;
		for (TrafficInfo info : trafficInfos) {
			if (info.mac != 0xFFFF000000000000L && info.type == 1) {
				total += info.value;
			}
		}
		return total;
	}

	/**
	 * Counts the same entries that getHotspotVolume sums, so the count is the number of such
	 * entries, one per reported MAC.
	 */
	private int getHotspotConnections(List<TrafficInfo> trafficInfos) {
		int count = 0;
		for (TrafficInfo info : trafficInfos) {
			if (info.mac != 0xFFFF000000000000L && info.type == 1) {
				count += 1;
			}
		}
		return count;
	}

	/**
	 * Returns at once; the group is delivered to the listener on the main looper, not on the
	 * calling thread.
	 */
	public void updateP2pConnectedDeviceAddress() {
		WifiP2pManager mManager = (WifiP2pManager) ContextUtil.getContext().getSystemService(Context.WIFI_P2P_SERVICE);

		if (mP2pChannel == null) {
			mP2pChannel = mManager.initialize(ContextUtil.getContext(), Looper.getMainLooper(), null);
		}
		Channel mChannel = mP2pChannel;

		mManager.requestGroupInfo(mChannel, new GroupInfoListener() {

			@Override
			public void onGroupInfoAvailable(WifiP2pGroup group) {
				// A null group returns before macList is touched, so the previous addresses stay
				// in place.
				if (group == null) {
					Log.d(TAG, "wifiP2pGroup is null");
					return;
				}
				List<WifiP2pDevice> cp = new ArrayList<WifiP2pDevice>();
				cp.addAll(group.getClientList());
				List<String> addr = new LinkedList<String>();
				macList.clear();
				for (int i = 0; i < cp.size(); i++) {
					String s = cp.get(i).deviceAddress;
					addr.add(s.replaceAll(":", "").toUpperCase());
				}
				// The field is pointed at a freshly built list rather than filled in place.
				macList = addr;
			}
		});
	}

	/**
	 * Compares every qualifying entry with every stored MAC after formatting the mac as 12
	 * zero-padded hex digits, e.g. 0x1A2B3C4D5E6F → "1a2b3c4d5e6f". Results follow the entry
	 * order, and a MAC stored twice yields two devices.
	 */
	public List<P2PConnectedDevice> findP2PConnectedDevice(List<TrafficInfo> info) {
		List<P2PConnectedDevice> ret = new ArrayList<P2PConnectedDevice>();

		for (TrafficInfo i : info) {
			if (i.type == 1 && !TextUtils.isEmpty(i.name)) {
				for (String m : macList) {
					// Only type-1 entries with a non-empty name are considered. The comparison
					// ignores case because the zero-padded hex string has lower-case digits.
					if (m.equalsIgnoreCase(String.format("%012x", i.mac))) {
						P2PConnectedDevice p2pConnectedDevice = new P2PConnectedDevice();
						p2pConnectedDevice.address = m;
						p2pConnectedDevice.name = i.name;
						Log.d(TAG, "find connected device: " + p2pConnectedDevice);
						ret.add(p2pConnectedDevice);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Empties the qsv directory under the feature storage path on every service start.
	 */
	private void clearQiyiAppQSVCache() {
	    String storagePath = LandeRelFeatureUtils.getInstance().getStoragePath();
	    String qsvPath = storagePath + "/qsv";
	    File qsvDir = new File(qsvPath);
	    CommonUtil.clearDirectory(qsvDir);
	}

	/**
	 * Maps known tags to "1" through "4"; any other tag, including null since equals is called on
	 * the literal, gives "0".
	 */
	private String getPlayerType(String playerTag) {
	    String playerType = "0";
	    if ("QiyiPlayerAdapter".equals(playerTag)) {
	        playerType = "1";
	    } else if ("SystemPlayer".equals(playerTag)) {
	        playerType = "2";
	    } else if ("LandeRelPlayer".equals(playerTag)) {
	        playerType = "3";
	    } else if ("QiyiCompatPlayer".equals(playerTag)) {
	        playerType = "4";
	    }
	    return playerType;
	}
}
