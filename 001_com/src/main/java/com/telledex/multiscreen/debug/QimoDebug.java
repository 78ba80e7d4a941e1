/*
 * Collects debug information from many producers and forwards each report to one registered
 * OnDebugInfoListener; a report is dropped when no listener is set. The singleton's constructor
 * builds a DebugWindow and two probe Runnables, then applies complete debug if sys.qimo.debug is
 * "debug". Debug mode is a volatile flag: showDebug and showCompleteDebug set it only when a
 * listener exists, and stopDebug clears it. startDebug launches the gateway and client probe
 * threads, which repeat about every five seconds while the flag is true. The flag must therefore
 * be set before startDebug. The client probe reaches the service through a weak reference set by
 * registerMultiScreenService.
 */
package com.telledex.multiscreen.debug;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.LogCatRecorder;
import com.telledex.utils.NetProfile;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Qmio日志管理类，需要展示在小窗口的日志通过该类提供的方法来进行操作，并传递给注册的widget
 */
public class QimoDebug {

	/** 日志tag */
	private static final String TAG = "Utils-Debug";
	/** 单例 */
	private static QimoDebug instance;
	/** 用于展示窗口 */
	private DebugWindow mDebugWindow;
	/** 是否是Debug模式 */
	private volatile boolean mIsDebugMode = false;
	/** Debug模式监听器 */
	private static OnDebugInfoListener mOnDebugInfoListener;
	/** 多屏服务 */
	private WeakReference<MultiScreenService> mServiceReference;
	/** 测试网关连通性的线程 */
	private Runnable mGatewayTestThread;
	/** 测试客户端连通性的线程 */
	private Runnable mClientTestThread;

	/**
	 * 私有构造函数
	 */
	private QimoDebug() {
		// init must run first so the window and both probe Runnables exist before anything else,
		// including startDebug, uses them.
		init();

		String debugSys = SystemProperties.get("sys.qimo.debug");
		// No listener can be registered yet during construction, so here showCompleteDebug leaves
		// the debug flag off and only applies the dongle log properties and recording.
		if ("debug".equals(debugSys)) {
			showCompleteDebug(true);
		}
	}

	/**
	 * 获取单例对象
	 */
	public static synchronized QimoDebug getInstance() {
		// Synchronized so that two threads making the first call at the same time still create
		// only one instance.
		if (instance == null) {
			instance = new QimoDebug();
		}
		return instance;
	}

	/**
	 * 注册多屏服务
	 */
	public void registerMultiScreenService(MultiScreenService service) {
		// Held weakly so this long-lived singleton does not keep the service alive; the client
		// probe treats a cleared reference the same as an empty client list.
		mServiceReference = new WeakReference<MultiScreenService>(service);
	}

	/**
	 * 开始进入调试模式
	 */
	void startDebug() {
		QLog.setLog(true);

		// 开始检测当前连接的客户端信息
		new Thread(mGatewayTestThread).start();
		// Each call starts two new threads that loop only while mIsDebugMode is true. If the flag
		// is still false, both threads end at once; calling this twice while the flag is on runs
		// duplicate probes.
		new Thread(mClientTestThread).start();
	}

	/**
	 * 停止进入调试模式
	 */
	void stopDebug() {
		// The probe threads are not interrupted; each one ends after it finishes its current
		// iteration and sleep, so it may take up to about five seconds.
		mIsDebugMode = false;
	}

	/**
	 * 判断是不是调试模式.
	 * 
	 * @return 是否是调试模式
	 */
	public boolean isDebug() {
		// mIsDebugMode is volatile, so the probe threads see a change made by any other thread on
		// their next loop check.
		return mIsDebugMode;
	}

	/**
	 * 设置调试模式监听器.
	 * 
	 * @param listener 调试模式监听器
	 */
	public void setOnDebugInfoListener(OnDebugInfoListener listener) {
		// Stored in a static field and replaced on every call; passing null turns off all
		// forwarding in the show and update methods.
		mOnDebugInfoListener = listener;
	}

	/**
	 * 初始化.
	 */
	private void init() {
		mDebugWindow = new DebugWindow(ContextUtil.getContext(), this);

		mGatewayTestThread = new Runnable() {

			@Override
			public void run() {
				while (mIsDebugMode) {
					try {
						long startTime = System.currentTimeMillis();
						long pingGatewayTime = NetProfile.getConnectivityToGateway();
						long endTime = System.currentTimeMillis();
						// The wait is shortened by the time the ping took. For example, a 1200 ms
						// ping is followed by a 3800 ms sleep, so rounds start about 5 s apart; a
						// ping of 5 s or longer starts the next round at once.
						long gapTime = endTime - startTime;
						mOnDebugInfoListener.onGatewayResult(pingGatewayTime);
						QLog.d(TAG, "ping value of gateway: " + pingGatewayTime);
						if (gapTime < 5 * 1000) {
							Thread.sleep(5 * 1000 - gapTime);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		mClientTestThread = new Runnable() {

			@Override
			public void run() {
				while (mIsDebugMode) {
					Vector<String> clientList = null;
					try {
						// clientList stays null when no service has been registered or when the
						// service has already been collected; both cases take the no-client branch
						// below.
						if (mServiceReference != null) {
							MultiScreenService reference = mServiceReference.get();
							if (reference != null) {
								clientList = reference.getClientList();
							}
						}

						if (clientList != null && clientList.size() > 0) {
							long startTime = System.currentTimeMillis();
							// Only the first client in the list is probed and reported, even if
							// several are connected.
							long pingInDongle = NetProfile.getConnectivitySpeed(clientList.get(0));
							long endTime = System.currentTimeMillis();
							long gapTime = endTime - startTime;

							mOnDebugInfoListener.onClientResult(pingInDongle);
							mOnDebugInfoListener.onClientIpResult(clientList.get(0));
							QLog.d(TAG, "ping value of client: " + pingInDongle);

							if (gapTime < 5 * 1000) {
								Thread.sleep(5 * 1000 - gapTime);
							}
						} else {
							// A result of -1 and an empty IP tell the listener that there is no
							// client. The sleep is the full 5 s because no ping time is subtracted
							// here.
							mOnDebugInfoListener.onClientResult(-1L);
							mOnDebugInfoListener.onClientIpResult("");
							Thread.sleep(5 * 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		};
	}

	/** 显示收到的请求 */
	public void showInfo(String msg) {
		// Every show and update method below follows this pattern: the report is silently dropped
		// when no listener is registered.
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onShowInfo(msg);
		}
	}

	/** 显示事件监听 */
	public void showEvent(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onShowEvent(msg);
		}
	}

	/** 显示debug */
	public void showDebug(boolean show) {
		if (mOnDebugInfoListener != null) {
			// The flag becomes true even when show is false, and it stays false when no listener
			// is set.
			mIsDebugMode = true;
			mOnDebugInfoListener.onShowDebug(show);
		}
	}

	/** 显示debug详细数据 */
	public void showCompleteDebug(boolean show) {
		if (mOnDebugInfoListener != null) {
			mIsDebugMode = true;
			mOnDebugInfoListener.onShowCompleteDebug(show);
		}
		// Log tag and logcat recording changes apply only on dongle hardware whose hardware
		// version is not 1, and they run whether or not a listener is registered.
		if (LandeRelFeatureUtils.getInstance().isDongle() && LandeRelFeatureUtils.getInstance().getHardwareVersion() != 1) {
			if (show) {
				SystemProperties.set("log.tag.DLNA", "D");
				SystemProperties.set("log.tag.airplay", "D");
				// Recorded logcat goes into a debuglog directory under the storage path that
				// LandeRelFeatureUtils reports.
				String debugLogPath = LandeRelFeatureUtils.getInstance().getStoragePath() + "/debuglog";
				LogCatRecorder.startRecordDebugLogcat(debugLogPath);
			} else {
				// Empty values clear the tags that were set to D when debug was turned on.
				SystemProperties.set("log.tag.DLNA", "");
				SystemProperties.set("log.tag.airplay", "");
				LogCatRecorder.stopRecordDebugLogcat();
			}
		}
	}

	/** 更新视频缓冲 */
	public void updateVideoBuffer(int percent) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateVideoBuffer(percent);
		}
	}

	/** 更新视频码率和分辨率 */
	public void updateVideoRate(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateVideoRate(msg);
		}
	}

	/** p2p是否正在上传 */
	public void updateP2PUpload(boolean isUploading) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateP2PUpload(isUploading);
		}
	}

	/** p2p多媒体传输路径 */
	public void updateP2PFlash(boolean isFlash) {
		if (mOnDebugInfoListener != null) {
			// The flash flag is passed on to onUpdateP2PMemory unchanged.
			mOnDebugInfoListener.onUpdateP2PMemory(isFlash);
		}
	}

	/**
	 * 更新手投屏信息
	 * 
	 * @param fps 帧率
	 * @param value 带宽
	 */
	public void updateMirrorInfo(int fps, int value) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateMirrorInfo(fps, value);
		}
	}

	/**
	 * 更新手投屏分辨率
	 */
	public void updateMirrorResolution(int w, int h) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateMirrorResolution(w, h);
		}
	}

	/**
	 * 显示手投屏信息
	 */
	public void showMirrorInfo(boolean visible) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onShowMirrorInfo(visible);
		}
	}

	/** 更新视频解码类型 */
	public void updateDecodeType(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateDecodeType(msg);
		}
	}

	/** 显示爱奇艺插件消息 */
	public void showQiyiPluginMsg(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onShowQiyiPluginMsg(msg);
		}
	}

	/** 显示tvguo插件消息 */
	public void showLandeRelPluginMsg(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onShowLandeRelPluginMsg(msg);
		}
	}

	/** 显示播放器类型 */
	public void updatePlayerType(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdatePlayerType(msg);
		}
	}

	/** 显示CPU负载 */
	public void updateCpuLoad(float[] cpuLoad) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateCpuLoad(cpuLoad);
		}
	}

	/** 显示离线缓存 */
	public void updateOfflineCache(long[] cacheLength) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateCache(cacheLength);
		}
	}

	/** 显示QLS加速状态 */
	public void updateQLSAcceState(boolean QLSAccelOn) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onUpdateQLSAcceState(QLSAccelOn);
		}
	}

	/** 显示投屏服务补丁信息 */
	public void showTinkerInfo(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onShowTinkerInfo(msg);
		}
	}

	/** 显示投屏服务补丁插件加载信息 */
	public void showPushScreenPlgMsg(String msg) {
		if (mOnDebugInfoListener != null) {
			mOnDebugInfoListener.onShowPushScreenPlgMsg(msg);
		}
	}

	/**
	 * Debug模式接口.
	 */
	public interface OnDebugInfoListener {

		/**
		 * 显示信息
		 */
		void onShowInfo(String msg);

		/**
		 * 显示事件信息
		 */
		void onShowEvent(String msg);

		/**
		 * 是否显示debug
		 */
		void onShowDebug(boolean show);

		/**
		 * 是否显示详细debug
		 */
		void onShowCompleteDebug(boolean show);

		/**
		 * 缓冲
		 */
		void onUpdateVideoBuffer(int percent);

		/**
		 * 码率和分辨率
		 */
		void onUpdateVideoRate(String msg);

		/**
		 * p2p是否在上传
		 */
		void onUpdateP2PUpload(boolean isUploading);

		/**
		 * p2p多媒体传输路径
		 */
		void onUpdateP2PMemory(boolean isFlash);

		/**
		 * 更新手投屏信息
		 */
		void onUpdateMirrorInfo(int fps, int value);

		/**
		 * 更新手投屏分辨率
		 */
		void onUpdateMirrorResolution(int w, int h);

		/**
		 * 显示手投屏信息
		 */
		void onShowMirrorInfo(boolean visible);

		/**
		 * 更新视频解码类型
		 */
		void onUpdateDecodeType(String msg);

		/**
		 * 显示爱奇艺插件消息
		 */
		void onShowQiyiPluginMsg(String msg);

		/**
		 * 显示tvguo插件消息
		 */
		void onShowLandeRelPluginMsg(String msg);

		/**
		 * 显示播放器类型
		 */
		void onUpdatePlayerType(String msg);

		/**
		 * 更新与网关的连通性
		 */
		void onGatewayResult(long result);

		/**
		 * 更新与客户端的连通性
		 */
		void onClientResult(long result);

		/**
		 * 更新客户端IP
		 */
		void onClientIpResult(String result);

		/**
		 * 更新CPU负载
		 */
		void onUpdateCpuLoad(float[] cpuLoad);
		
		/**
		 * 更新离线视频缓存
		 */
		void onUpdateCache(long[] cacheLength);
		
		/**
		 * 更新QLS加速是否打开
		 */
		void onUpdateQLSAcceState(boolean QLSONOFF);

		/**
		 * 更新tinker信息
		 */
		void onShowTinkerInfo(String msg);

		/**
		 * Receives the messages passed to showPushScreenPlgMsg.
		 */
		void onShowPushScreenPlgMsg(String msg);
	}
}
