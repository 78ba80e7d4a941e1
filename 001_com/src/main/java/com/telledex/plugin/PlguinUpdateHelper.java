/*
 * Runs the background downloads of two plugins and starts or stops them as the playback buffer
 * level and the network connection change. One lazily created instance listens for connectivity
 * broadcasts and buffer-level callbacks. initialize must run before any buffer callback arrives,
 * because those callbacks use the controllers it creates. Both controllers post their timers to
 * one shared handler thread, and each tells startDownload whether the update interval has passed.
 * When a plugin reports it needs reloading, the process exits once restart is allowed, the app is
 * a system app and neither listed package is in the foreground.
 */
package com.telledex.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.video.OTABufferLevelMonitor;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class PlguinUpdateHelper implements OTABufferLevelMonitor.BufferLevelCallback {
	private static final String TAG = "PlguinUpdateHelper";
	/**
	 * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	private static final long CHECK_UPDATE_INTERVAL = 30 * 60 * 1000;
	
	private static PlguinUpdateHelper sInstance = null;
	
	private List<PluginUpdateController> mControllers;
	/**
	 * Set by any controller that reports a needed reload and never cleared here, so a later
	 * setAllowRestart(true) can still trigger the exit.
	 */
	private boolean mNeedReload;
	private boolean mAllowRestart;
	
	private HandlerThread mPluginThread;
	private QiyiPlgUptController mQiyiPlgCtl;
	private LandeRelPlgUptController mLandeRelPlgCtl;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a connected active network resumes the controllers, and only the enabled ones
			// act on it; a lost connection is just logged, and running downloads are left to the
			// plugin code.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager cm = (ConnectivityManager) ContextUtil.getContext().
						getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info == null || info.getState() != NetworkInfo.State.CONNECTED) {
					Log.d(TAG, "network unavailable");
				} else {
					Log.d(TAG, "network available");
					for (PluginUpdateController c : mControllers) {
						c.handleNetworkAvailable();
					}
				}
			}
		}
	};
	
	private PlguinUpdateHelper() {
		mControllers = new ArrayList<PluginUpdateController>();
		// Both registrations last for the life of the singleton, which is never released.
		ContextUtil.getContext().registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		OTABufferLevelMonitor.getInstance(ContextUtil.getContext()).registBufferLevelCB(this);
	}

	public static synchronized PlguinUpdateHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PlguinUpdateHelper();
		}
		return sInstance;
	}
	private void restartAppIfNeed() {
		String topPkgName = CommonUtil.getTopActivityPackageName();
		boolean topMainApp = "com.telledex.mediacenter".equals(topPkgName) || "com.landerel.app".equals(topPkgName);
		// All four conditions must hold, and the foreground check stops the kill while one of the
		// two listed packages is on top.
		if (mAllowRestart && mNeedReload && CommonUtil.isSystemApp() && !topMainApp) {
			Log.e(TAG, "kill self for reloading plugin!!!!!!!!!!!!!");
			System.exit(-1);
		}
	}
	
	public void setAllowRestart(boolean allow) {
		mAllowRestart = allow;
		restartAppIfNeed();
	}
	
	public void initialize() {
		// we can use single thread for plugin update
		mPluginThread = new HandlerThread("pluginControllerThread");
		mPluginThread.start();
		
		// Both controllers share one looper, so their timer work runs one item at a time.
		mQiyiPlgCtl = new QiyiPlgUptController(mPluginThread.getLooper(), CHECK_UPDATE_INTERVAL);
		mLandeRelPlgCtl = new LandeRelPlgUptController(mPluginThread.getLooper(), CHECK_UPDATE_INTERVAL);
		
		mControllers.add(mQiyiPlgCtl);
		mControllers.add(mLandeRelPlgCtl);
	}
	
	public PluginUpdateController getQiyiPluginController() {
		return mQiyiPlgCtl;
	}
	
	public PluginUpdateController getLandeRelPluginController() {
		return mLandeRelPlgCtl;
	}
	
	public abstract class PluginUpdateController {
		private Handler mHandler;
		private long mCheckUpdateInterval;
		private long mLastCheckUpdateTime;
		private boolean mEnabled;

		private PluginUpdateController(Looper looper, long checkUpdateInterval) {
			mHandler = new Handler(looper);
			mCheckUpdateInterval = checkUpdateInterval;
			// Starting one interval in the past makes the first start check for updates: at uptime
			// 5,000, 5,000 - (-1,800,000) is at least 1,800,000.
			mLastCheckUpdateTime = -1 * checkUpdateInterval;
			mEnabled = false;
		}
		
		protected abstract void startDownload(boolean checkUpdate);
		protected abstract void stopDownload();
		
		public abstract void setSpeedLimit(long bytesPreSecond);
		
		protected void handleNeedReloadPlugin() {
			mNeedReload = true;
			restartAppIfNeed();
		}
		
		/**
		 * Runs on the broadcast receiver's thread, not on the plugin thread.
		 */
		private void handleNetworkAvailable() {
			if (mEnabled) {
				startDownloadAndSetTimer();
			}
		}
		
		public void enableDownload() {
			// Only the change from disabled to enabled starts work; repeated high-buffer callbacks
			// leave the running timer alone.
			if (!mEnabled) {
				mEnabled = true;
				// start immediately if not downloading, or setup timer that may have 
				// been stopped when download disabled;
				startDownloadAndSetTimer();
			}
		}
		
		public void disableDownload() {
			mEnabled = false;
			// The pending check is cancelled first, so it cannot restart a download after the stop
			// below.
			mHandler.removeCallbacks(mWatchTimePassRunnable);
			// stop downloading immediately
			stopDownload();
		}
		
		private void startDownloadAndSetTimer() {
			long nowTime = SystemClock.uptimeMillis();
			boolean needUpdate = false;

			if ((nowTime - mLastCheckUpdateTime) >= mCheckUpdateInterval) {
				needUpdate = true;
			}

			// A download is started on every call, but it checks for updates only when the
			// interval has passed; the timestamp is updated after the call.
			startDownload(needUpdate);
			if (needUpdate) {
				mLastCheckUpdateTime = nowTime;
			}
			
			// Runs the watcher at once so that the next check is scheduled.
			mWatchTimePassRunnable.run();
		}
		
		private Runnable mWatchTimePassRunnable = new Runnable() {

			@Override
			public void run() {
				int delay = 1000;
				// Removing itself first keeps at most one copy of this runnable pending on the
				// handler.
				mHandler.removeCallbacks(this);
				long nowTime = SystemClock.uptimeMillis();
				if ((nowTime - mLastCheckUpdateTime) >= mCheckUpdateInterval) {
					startDownloadAndSetTimer();
				} else {
					// Example: with the last check at 10,000 and an interval of 1,800,000, the
					// next run is at 1,811,000, one second late, so the elapsed test then passes.
					mHandler.postAtTime(this, mLastCheckUpdateTime + 
							mCheckUpdateInterval + delay);
				}
			}
			
		};
	}
	
	private class QiyiPlgUptController extends PluginUpdateController {

		public QiyiPlgUptController(Looper looper, long checkUpdateInterval) {
			super(looper, checkUpdateInterval);
			SimplePlayer.setPluginReloadListener(new SimplePlayer.PluginReloadListener() {

				@Override
				public void onNeedReloadPlugin() {
					handleNeedReloadPlugin();
				}
			});
		}

		@Override
		public void setSpeedLimit(long bytesPreSecond) {
			SimplePlayer.setQiyiPluginSpeedLimit(bytesPreSecond);
		}
		@Override
		protected void startDownload(boolean checkUpdate) {
			SimplePlayer.startDownloadQiyiPlugin(checkUpdate);
		}
		
		@Override
		protected void stopDownload() {
			SimplePlayer.stopDownloadQiyiPlugin();
		}
		
	}
	
	private class LandeRelPlgUptController extends PluginUpdateController {

		public LandeRelPlgUptController(Looper looper, long checkUpdateInterval) {
			super(looper, checkUpdateInterval);
			// The HTML video API plugin is initialized before this controller's reload listener is
			// registered.
			ApiPluginInstance.getInstance().initHtmlVideoApiPlugin();
			SimplePlayer.setPluginReloadListener(new SimplePlayer.PluginReloadListener() {

				@Override
				public void onNeedReloadPlugin() {
					handleNeedReloadPlugin();
				}
			});
		}
		
		@Override
		public void setSpeedLimit(long bytesPreSecond) {
			SimplePlayer.setLandeRelPluginSpeedLimit(bytesPreSecond);
		}
		
		@Override
		protected void startDownload(boolean checkUpdate) {
			SimplePlayer.startDownloadLandeRelPlugin(checkUpdate);
		}
		
		@Override
		protected void stopDownload() {
			SimplePlayer.stopDownloadLandeRelPlugin();
		}
		
	}
	
	@Override
	public void onBufferLevelHigh() {
		// Speed limits are set before enabling, so any download started below already runs under
		// them.
		mLandeRelPlgCtl.setSpeedLimit(-1);
		mQiyiPlgCtl.setSpeedLimit(-1);
		
		mLandeRelPlgCtl.enableDownload();
		mQiyiPlgCtl.enableDownload();
	}

	@Override
	public void onBufferLevelLow() {
		// stop downloading
		mLandeRelPlgCtl.disableDownload();
		mQiyiPlgCtl.disableDownload();
	}
}
