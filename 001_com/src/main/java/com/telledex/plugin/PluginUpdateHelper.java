/*
 * Process-wide coordinator for the background update checks of four plugins. Each one runs through
 * a PluginUpdateController that shares a single HandlerThread looper. Network-connected broadcasts
 * restart enabled controllers. Video buffer level callbacks enable all of them on high buffer and
 * disable all of them on low buffer. A plugin's reload request sets a flag that, together with
 * setAllowRestart(true) and the CommonUtil conditions, exits the process. initialize() must run
 * before the buffer callbacks or getters are used, because until then the controller fields are
 * null.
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

import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.util.WebPluginManager;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.video.OTABufferLevelMonitor;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;
import java.util.List;

public class PluginUpdateHelper implements OTABufferLevelMonitor.BufferLevelCallback {
	private static final String TAG = "PlguinUpdateHelper";
	/**
	 * Thirty minutes, 1,800,000 ms, between forced update checks.
	 */
	private static final long CHECK_UPDATE_INTERVAL = 1000 * 60 * 30;
	private static PluginUpdateHelper sInstance;

    private LandeRelPlgUptController mLandeRelPlgCtl;
	private QiyiPlgUptController mQiyiPlgCtl;
    private PSPPlgUptController mPSPPlgUptCtl;
    private WebPlgUptController mWebPlgUptCtl;

	private HandlerThread mPluginThread;

    /**
     * Filled in initialize(); network events reach the controllers in this order.
     */
    private List<PluginUpdateController> mControllers = new ArrayList<PluginUpdateController>();
    
    /** 
     * 监视到网络变化时调用
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        // When registered without a Handler, onReceive runs on the main thread, so a restart
        // triggered by the network calls startDownload there and not on the plugin thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION
                    .equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) ContextUtil
                        .getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager
                        .getActiveNetworkInfo();
                // Only a CONNECTED active network starts work; loss of connectivity is only logged
                // and does not stop downloads.
                if (activeNetInfo != null
                        && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                    Log.d(TAG, "network available");
                    for (PluginUpdateController c : mControllers) {
                        c.handleNetworkAvailable();
                    }
                } else {
                    Log.d(TAG, "network unavailable");
                }
            }
        }
    };

    private PluginUpdateHelper() {
        ContextUtil.getContext().registerReceiver(mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // Registering here means buffer callbacks can arrive before initialize() has created the
    // controllers.
    OTABufferLevelMonitor.getInstance(ContextUtil.getContext())
				.registBufferLevelCB(this);
	}

	public synchronized static PluginUpdateHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PluginUpdateHelper();
		}
		return sInstance;
	}

	/**
	 * Set once by any reload request and never cleared; a restart needs both this flag and
	 * mAllowRestart.
	 */
	private boolean mNeedReload;
	private boolean mAllowRestart;

	private void restartAppIfNeed() {
		CommonUtil.getTopActivityPackageName();
		// The process exits only if it is a system app, the main activity is not in the
		// foreground, and plugin reload is not disabled.
		if (mAllowRestart && mNeedReload && CommonUtil.isSystemApp()
				&& !CommonUtil.isMainActivityForground(ContextUtil.getContext())
				&& !CommonUtil.isDisablePluginReload()) {
			Log.e(TAG, "kill self for reloading plugin!!!!!!!!!!!!!");
			// Ends the process, so callers such as handleNeedReloadPlugin do not return.
			System.exit(-1);
		}
	}

	/**
	 * Rechecks right away, so a reload requested while restarts were disallowed is acted on as
	 * soon as they become allowed.
	 */
	public void setAllowRestart(boolean allow) {
		mAllowRestart = allow;
		restartAppIfNeed();
	}

	public void initialize() {
		mPluginThread = new HandlerThread("pluginControllerThread");
		mPluginThread.start();
        // All four controllers post their timers to this one looper, so their scheduled checks run
        // one after another on the same thread.
        mQiyiPlgCtl = new QiyiPlgUptController(mPluginThread.getLooper(), CHECK_UPDATE_INTERVAL);
		// Creating this controller also loads the HTML video API plugin. Both this and the Qiyi
		// controller pass a listener to SimplePlayer.setPluginReloadListener, and both listeners
		// call the same handleNeedReloadPlugin().
		mLandeRelPlgCtl = new LandeRelPlgUptController(mPluginThread.getLooper(), CHECK_UPDATE_INTERVAL);
		mPSPPlgUptCtl = new PSPPlgUptController(mPluginThread.getLooper(), CHECK_UPDATE_INTERVAL);
		mWebPlgUptCtl = new WebPlgUptController(mPluginThread.getLooper(), CHECK_UPDATE_INTERVAL);
		mControllers.add(mQiyiPlgCtl);
		mControllers.add(mLandeRelPlgCtl);
		mControllers.add(mPSPPlgUptCtl);
		mControllers.add(mWebPlgUptCtl);
	}

	public PluginUpdateController getQiyiPluginController() {
		return mQiyiPlgCtl;
	}

	public PluginUpdateController getLandeRelPluginController() {
		return mLandeRelPlgCtl;
	}

	public PSPPlgUptController getPSPPluginController() {
		return mPSPPlgUptCtl;
	}

	public WebPlgUptController getWebPluginController() {
		return mWebPlgUptCtl;
	}

	public class WebPlgUptController extends PluginUpdateController {
		private boolean on = false;

		public WebPlgUptController(Looper looper, long checkUpdateInterval) {
			super(looper, checkUpdateInterval);
			WebPluginManager.instance().setPluginReloadListener(new SimplePlayer.PluginReloadListener() {

				@Override
				public void onNeedReloadPlugin() {
					handleNeedReloadPlugin();
				}
			});
			// Fixed at construction: with a feature bitmap of 0 or less, speed limits and
			// enable/disable do nothing, so mEnabled stays false and network events do not start
			// web plugin downloads either.
			on = LandeRelFeatureUtils.getInstance().getPluginBitmap() > 0 ? true
					: false;
		}

		@Override
		public void setSpeedLimit(long bytesPreSecond) {
			if (on) {
				WebPluginManager.instance().setPluginSpeedLimit(bytesPreSecond);
			}
		}

		@Override
		protected void startDownload(boolean forceCheckUpdate) {
			WebPluginManager.instance().startDownloadPlugin(forceCheckUpdate);
		}

		@Override
		protected void stopDownload() {
			WebPluginManager.instance().stopDownloadPlugin();
		}

		@Override
		public void enableDownload() {
			if (on) {
				super.enableDownload();
			}
		}

		@Override
		public void disableDownload() {
			if (on) {
				super.disableDownload();
			}
		}
	}

	public class PSPPlgUptController extends PluginUpdateController {

		public PSPPlgUptController(Looper looper, long checkUpdateInterval) {
			super(looper, checkUpdateInterval);
			PSPPluginManager.getInstance().setPluginReloadListener(new SimplePlayer.PluginReloadListener() {

				@Override
				public void onNeedReloadPlugin() {
					handleNeedReloadPlugin();
				}
			});
		}

		@Override
		public void setSpeedLimit(long bytesPreSecond) {
			PSPPluginManager.getInstance().setPluginSpeedLimit(bytesPreSecond);
		}

		@Override
		protected void startDownload(boolean forceCheckUpdate) {
			PSPPluginManager.getInstance().startDownloadPlugin(forceCheckUpdate);
		}

		@Override
		protected void stopDownload() {
			PSPPluginManager.getInstance().stopDownloadPlugin();
		}

	}

	private class LandeRelPlgUptController extends PluginUpdateController {

		public LandeRelPlgUptController(Looper looper, long checkUpdateInterval) {
			super(looper, checkUpdateInterval);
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
		protected void startDownload(boolean forceCheckUpdate) {
			SimplePlayer.startDownloadLandeRelPlugin(forceCheckUpdate);
		}

		@Override
		protected void stopDownload() {
			SimplePlayer.stopDownloadLandeRelPlugin();
		}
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
		protected void startDownload(boolean forceCheckUpdate) {
			SimplePlayer.startDownloadQiyiPlugin(forceCheckUpdate);
		}

		@Override
		protected void stopDownload() {
			SimplePlayer.stopDownloadQiyiPlugin();
		}
	}

	@Override
	public void onBufferLevelHigh() {
        // Every controller gets -1 as its speed limit before it is enabled, so each download
        // starts with that limit already applied.
        mLandeRelPlgCtl.setSpeedLimit(-1);
        mQiyiPlgCtl.setSpeedLimit(-1);
        mPSPPlgUptCtl.setSpeedLimit(-1);
        mWebPlgUptCtl.setSpeedLimit(-1);
        mLandeRelPlgCtl.enableDownload();
        mQiyiPlgCtl.enableDownload();
        mPSPPlgUptCtl.enableDownload();
        mWebPlgUptCtl.enableDownload();
	}

	@Override
	public void onBufferLevelLow() {
        // Cancels each controller's pending check and stops its download; the speed limits are
        // left as they are.
        mLandeRelPlgCtl.disableDownload();
        mQiyiPlgCtl.disableDownload();
        mPSPPlgUptCtl.disableDownload();
        mWebPlgUptCtl.disableDownload();
	}

	public abstract class PluginUpdateController {
		/**
		 * Bound to the shared plugin looper given to the constructor.
		 */
		private Handler mHandler;
		private long mCheckUpdateInterval;
		/**
		 * Starts at minus the interval, so the first check counts as due at any uptime of 0 or
		 * more.
		 */
		private long mLastCheckUpdateTime;
        private boolean mEnabled;

        /** 
         * 处理需要reload插件的回应
         */
		protected void handleNeedReloadPlugin() {
			// Writes the outer helper's flag, so a reload request from any one controller counts
			// for the whole process.
			mNeedReload = true;
			restartAppIfNeed();
		}

        private PluginUpdateController(Looper looper, long checkUpdateInterval) {
            mHandler = new Handler(looper);// 插件在独立的线程里执行检查更新操作
			mCheckUpdateInterval = checkUpdateInterval;
			mLastCheckUpdateTime = -1 * checkUpdateInterval;
            mEnabled = false;
		}

        private void handleNetworkAvailable() {
            if (mEnabled) {
                startDownloadAndSetTimer();
            }
        }

        public void enableDownload() {
            // Only a switch from disabled to enabled starts work, so repeated high-buffer
            // callbacks do not trigger extra downloads.
            if (!mEnabled) {
                mEnabled = true;
                startDownloadAndSetTimer();
            }
        }

        public void disableDownload() {
            // Runs even if already disabled, so stopDownload() is called every time.
            mEnabled = false;
            mHandler.removeCallbacks(mWatchTimePassRunnable);
            stopDownload();
        }

        private Runnable mWatchTimePassRunnable = new Runnable() {

            @Override
            public void run() {
                // Removing queued copies of this runnable keeps at most one pending check per
                // controller.
                mHandler.removeCallbacks(this);
                long now = SystemClock.uptimeMillis();
                if ((now - mLastCheckUpdateTime) >= mCheckUpdateInterval) {
                    startDownloadAndSetTimer();
                } else {
                    // postAtTime uses uptimeMillis as its clock. For example, a check at 100,000
                    // posts the next one for 1,901,000, where the gap of 1,801,000 is due and
                    // starts a new check.
                    mHandler.postAtTime(this, mLastCheckUpdateTime
                            + mCheckUpdateInterval + 1000);
                }
            }
        };
        
        private void startDownloadAndSetTimer() {
            boolean check_flag = false;
            long now = SystemClock.uptimeMillis();
            // When not due, for example on a network restart soon after a check, the download
            // still starts but without a forced update check, and the last check time is left
            // unchanged.
            if ((now - mLastCheckUpdateTime) >= mCheckUpdateInterval) {
                check_flag = true;
            }
            startDownload(check_flag);
            if (check_flag) {
                // The time is updated only when a forced check ran, so the next one falls a full
                // interval later.
                mLastCheckUpdateTime = now;
            }
            // 执行 mWatchTimePassRunnable.run()开启下一次检查
            mWatchTimePassRunnable.run();
        }

        /** 
         * 设置下载限速
         * @param bytesPreSecond
         */
		public abstract void setSpeedLimit(long bytesPreSecond);
        
        /** 
         * 开始下载插件，forceCheckUpdate=true表示强制检查版本更新
         * @param forceCheckUpdate
         */
		protected abstract void startDownload(boolean forceCheckUpdate);

		protected abstract void stopDownload();
	}
}
