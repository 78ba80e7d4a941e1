/*
 * Drives video playback for a media-service node. Commands arrive through onCmdReceived and become
 * SimplePlayer calls; player callbacks (PlayerListener plus the InvokeMonitor start/success/fail
 * hooks) become state reports sent back to the active source through sendCmdToSrcIfAllowed and
 * notifyMediaInfoToSource. A normal session runs bootPlayer, which switches the work mode and arms
 * an init timeout. Then startPlayerAsyn fetches the media on a single-thread executor, and
 * startPlayer and setMediaAndStart configure users, timeouts and danmaku before starting. Shared
 * state is guarded by synchronizing on mPlayer, with mLiveChannelsLock guarding the live-route
 * list, and mFetchFlag works as a generation counter that makes stale background fetches give up.
 * Errors first go to checkRetry, which may replay the media on a retry thread, and otherwise to
 * handleError, which keeps only the first error of each media.
 */
package com.telledex.superplayer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landerel.audiorecordtest.AudioDataSender;
import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.qimo.EarphoneController;
import com.telledex.multiscreen.qimo.QimoVideoCallbakInfo;
import com.telledex.multiscreen.qimo.LandeRelLogin;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.plugin.ApiPluginInstance;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.promotionui.uis.PromotionUIPreference;
import com.telledex.server.SmbFileDashInputStream;
import com.telledex.simpleplayer.EnhancedSurfaceView;
import com.telledex.simpleplayer.LiveEvent;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.PlayerListener;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.TrackData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.download.DownloadState;
import com.telledex.simpleplayer.download.DownloadTask;
import com.telledex.simpleplayer.subtitle.BytesInfo;
import com.telledex.simpleplayer.subtitle.SubtitleInfo;
import com.telledex.simpleplayer.subtitle.SubtitleUtils;
import com.telledex.simpleplayer.util.InvokeMonitor;
import com.telledex.simpleplayer.util.PlayerTimeoutMonitor;
import com.telledex.superplayer.MediaWrapper;
import com.telledex.superplayer.PlayerModule;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.NetProfile;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jcifs.smb.SmbFile;

import master.flame.danmaku.changeDanmakuInfo.DanmakuConfigInfo;
import master.flame.danmaku.changeDanmakuInfo.TheFinalDanmakuConfig;

/**
 * Acts as listener for the media service, the player and the coupon helper at once. initialize
 * must run before any command arrives, because it creates mHandler, mListeners, mService and the
 * executor that most paths use. Player callbacks reach this object only between onActive and
 * onInactive.
 */
public class VideoModule extends PlayerModule implements MediaService.CommandListener, MediaService.ActiveListener, PlayerListener, PlayerPropObserver, LandeRelCouponUtil.Callback {
	
    private static final String TAG = "VideoModule";
    
    /**
     * onPreviewEnd passes the same "504" literal, and onError and needRetry compare against the
     * same "104,A00000-501" literal; that message is what arms the platform-swap retry.
     */
    public static final String ERRMSG_AUTHORIZE_FAILED = "504";
    public static final String ERRMSG_CHECK_SRC_FAILED = "104,A00000-501";
	/**
	 * Seek codes travel in arg1 of command 59911. A non-negative arg1 there is an absolute
	 * position, so these values must stay below zero to be told apart.
	 */
	public static final int SEEK_LEFT = -1;
	public static final int SEEK_RIGHT = -2;
	public static final int SEEK_UI = -3;
	public static final int SEEK_ACTIVE = -4;
	
	/**
	 * Values kept in mLastErrorCode. ERROR_NONE means no error has been recorded for the current
	 * media. getQimoState reports ERROR_PREVIEW_END (and player code 14005) as state 6 and every
	 * other non-zero code as 7.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_INIT_TIMEOUT = 1;
	public static final int ERROR_START_TIMEOUT = 2;
	public static final int ERROR_PREVIEW_END = 3;
	public static final int ERROR_MEDIA_FORBIDDEN = 4;
	public static final int ERROR_BUFFER_TIMEOUT = 5;
	public static final int ERROR_CAN_NOT_PLAY = 6;
	public static final int ERROR_LOW_TVG_APP_VER = 7;
    public static final int ERROR_MEDIA_INFO = 8;
    public static final int ERROR_OFFLINE = 9;
	
	/**
	 * Load states of the danmaku overlay kept in mDanmakuLoadState. prepareDanmaku resets it to
	 * NO_LOAD, and the controller's onPrepared callback sets LOAD_SUCCESS or LOAD_EMPTY.
	 */
	public static final byte NO_LOAD = 1;
	public static final byte LOAD_SUCCESS = 2;
	public static final byte LOAD_FAILED = 4;
	public static final byte LOAD_EMPTY = 8;
	
	/**
	 * All timeouts are in milliseconds. DEFAULT_START_TIMEOUT is scaled per provider in
	 * configPlayerBeforeSetMedia, giving 60000, 90000 or 180000.
	 */
	private static final int INIT_TIMEOUT = 60 * 1000;
	private static final int PRELOAD_TIMEOUT = 5 * 60 * 1000;
	private static final int BUFFER_TIMEOUT = 3 * 60 * 1000;
	private static final int DEFAULT_START_TIMEOUT = 1 * 60 * 1000;
	/**
	 * Marker passed as a position once playback has completed. sendQiyiPlayRecordToCloud turns it
	 * into "0", and sendLandeRelAppRecordToCloud swaps in the full duration.
	 */
	private static final long PLAY_FINISHED = Long.MIN_VALUE;
	/**
	 * Command values for AudioDataSender.ControlCommand. changeEarphoneState uses PLAY, PAUSE and
	 * PLAYCOMPLETE by name, while the seek and definition hooks pass raw literals.
	 */
	private static final int EARPHONE_PLAY = 1;
	private static final int EARPHONE_PAUSE = 2;
	private static final int EARPHONE_SEEK = 3;
	private static final int EARPHONE_SEEKCOMPLETE = 4;
	private static final int EARPHONE_PLAYCOMPLETE = 5;
	/**
	 * Period at which mSendPlayRecordRunnable reposts itself while the media is playing.
	 */
	private static final int SEND_PLAY_RECORD_INTERVAL = 2 * 60 * 1000;
	
	private SimplePlayer mPlayer;
	private Gson mGson;
	private MediaService mService;
	private List<VideoEventListener> mListeners;
	private EnhancedSurfaceView mSurfaceView = null;
	private FrameLayout mDanmakuContainer = null;
    private DanmakuController mDanmaku;
	private NetLiveChecker mNetLiveChecker = null;
	private LandeRelLogin mQRLoginHelper;
	private SeekHelper mSeekHelper;
	private ExecutorService mExecutor;
	/**
	 * Set by bootPlayer and cleared by startPlayer. While it is set, getMediaInfo ignores the
	 * current player media, and notifyPreparedToSourceAndSetNextMedia does nothing.
	 */
	private boolean mBootingLock = false;
	/**
	 * Session id from the last start command (59907). The next/last-media fetches reuse it so that
	 * they ask the same source session.
	 */
	private int mFetchSeesion;
	private int mLastErrorCode = ERROR_NONE;
	/**
	 * Last state reported to the source. Integer.MIN_VALUE means nothing has been reported since
	 * boot. notifyMediaInfoToSource() stays silent for that value and for 3.
	 */
	private int mQimoState = Integer.MIN_VALUE;
	private LandeRelCouponUtil mCouponUtil;
	private PromotionUIObserver mPromotionObserver;
	private boolean mLiveAllEpisodeEnd = false;
	/**
	 * Captured in startStop before the player resets its position, so that successStop can still
	 * send a play record with the real values.
	 */
	private long mStopPosition = 0;
	private long mStopDuration = 0;
	private MediaInfoUpdater mMediaInfoUpdater;
	/**
	 * True only while bootPlayer runs. sendCmdToSrcIfAllowed drops outgoing commands during that
	 * time, and closePlayer(boolean) is ignored.
	 */
	private boolean mIsBooting = false;
	private Handler mHandler;
	private PingbackHandler mPingbackHandler;
	private VideoPropUpdater mPropUpdater;
	private OTABufferLevelMonitor mLevelMonitor;
	private boolean mActive = false;
	/**
	 * Number of seeks or resyncs that have sent ControlCommand(2) and not yet been matched by
	 * onSeekCompleted. onSeekCompleted sends ControlCommand(4) only while this is positive.
	 */
	private int mAudioDataSenderSeekCount = 0;
	/**
	 * Candidate routes for a live stream. A null list means the current media is not treated as
	 * live; addLiveChanel ignores additions while it is null.
	 */
	private LinkedList<LiveChannel> mLiveChannels = null;
	private Object mLiveChannelsLock = new Object();
	private LiveChannel mCurrentChannel = null;
	/**
	 * Set once the user picks a route or definition by hand. After that, needRetry stops counting
	 * live candidates, so no automatic route switching happens.
	 */
	private boolean mManualChangedChannels = false;
	private String mOfflineCacheUrl = null;
	/**
	 * Generation counter. bootPlayer, closePlayer and setNextMediaAsynAndNotifyPrepare increment
	 * it, and a queued fetch captured under an older value returns without touching the player.
	 */
	private int mFetchFlag = 0;
	private long mLastPreviewTime = 0;
	private boolean mDanmakuSwitch = false;
	private byte mDanmakuLoadState = 0;
	private VideoModule.DanmakuState mDanmakuStateCode = DanmakuState.UNSUPPORT;
	/**
	 * Media being started by startPlayer. getMediaInfo returns it ahead of the player's current
	 * media until startPlayer clears it.
	 */
	private MediaInfo mTmpStartMediaInfo = null;
	/**
	 * Set in onError when the source-check error can still be retried with the alternate platform.
	 * mRetryRunnable consumes it once and resets it.
	 */
	private boolean mNeedSRCRetry = false;
	/**
	 * Set when enabling danmaku forced a drop to a lower definition. onDefinitionChanged uses it
	 * to turn danmaku back on 2 s after the switch.
	 */
	private boolean mAutoEnableDanmaku = false;
	/**
	 * When false, a live channel that reports a positive duration is not retried on another route
	 * (see retryLiveWithDurationWhenPrepared).
	 */
	private boolean mNeedCheckDuration = true;
	private LandeRelToast mTrafficToast;
	private int mVoicePush;
	private boolean isVideoPlayEnd = false;
	/**
	 * Episode-countdown stop marker. null means no countdown, "-1" means stop without a picture,
	 * and any other value is the path of an end picture.
	 */
	private String mEpisodeCountDownStopPic = null;
	/**
	 * Deferred traffic re-check, created by a traffic-limit pause. onMediaPlayed posts it 5 s
	 * after the next playback starts; bootPlayer and closePlayer drop it.
	 */
	private Runnable mMobileTrafficPauseRunnable = null;
	/**
	 * Suppresses the play record that successStop would send during stops that end an episode
	 * countdown.
	 */
	private boolean mIgnoreStopPlayRecord = false;
	/**
	 * Stretch mode digit (arg1 % 10 of command 59941). It is combined with the mirror flag as mode
	 * + 10 when reported.
	 */
	private int mStretchMode;
	/**
	 * Runs on mRetryThread. It first tries the next untried live route. Otherwise it restarts an
	 * offline-cache stream from its last position, or replays the media once with the alternate
	 * platform value when the source check failed.
	 */
	private Runnable mRetryRunnable = new Runnable() {
		public void run() {
			// The priority is raised so that the restart competes well with playback threads, and
			// it is restored after the lock is released.
			int originThreadPriority = Process.getThreadPriority(Process.myTid());
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
			synchronized (mPlayer) {
				// startSetMedia clears mRetryThread. If another media was set between scheduling
				// and running, the retry is abandoned here.
				if(mRetryThread == null){
					return;
				}
				LiveChannel lc = VideoModule.this.getFirstCanTryLiveChannel();
				if (lc != null) {
					// The route is marked before restarting, so a further failure moves on to the
					// next candidate instead of looping on this one.
					lc.canTry = false;
					VideoModule.this.notifyRetryStatus();
					VideoModule.this.mPlayer.stop();
					for(VideoEventListener listener:mListeners){
						listener.onRetry(1);
					}
					VideoModule.this.setMediaAndStart(lc.info, (Integer)null, (MediaInfo)null, false, false, false);
				} else {
					// Offline-cache streams restart from the last non-zero position, with
					// offline_url cleared so that the media is fetched again rather than replayed
					// from the failing cache.
					if (VideoModule.this.isQiyiPanQsv(VideoModule.this.mPlayer.getCurrMedia())) {
						MediaInfo info = VideoModule.this.getMediaInfo();
						MediaInfo nextInfo = VideoModule.this.getNextMediaInfo();
						long time = VideoModule.this.mPlayer.getLastNonZeroPosition();
						if (info != null && info.qiyiInfo != null) {
							info.qiyiInfo.offline_url = null;
							info.qiyiInfo.history = time;
						}
						VideoModule.this.mPlayer.stop();						
						for(VideoEventListener listener:mListeners){
							listener.onRetry(2);
						}
						VideoModule.this.setMediaAndStart(info, (Integer)null, nextInfo, false, false, false);
					} else if (VideoModule.this.mNeedSRCRetry) {
						MediaInfo info = VideoModule.this.getMediaInfo();
						MediaInfo nextInfo = VideoModule.this.getNextMediaInfo();
						VideoModule.this.mPlayer.stop();
						for(VideoEventListener listener:mListeners){
							listener.onRetry(3);
						}
						if (info != null && info.qiyiInfo != null) {
							// Replaces the platform field with the fixed alternate value. onError
							// and needRetry compare against this same value, which is what limits
							// this path to one attempt per media.
							info.qiyiInfo.platform = "02022001010000000000-06022001030000000000-04";
						}
						VideoModule.this.setMediaAndStart(info, (Integer)null, nextInfo, false, false, false);
						VideoModule.this.mNeedSRCRetry = false;
					}
				}
			}
			Process.setThreadPriority(originThreadPriority);
			mRetryThread = null;
		}
	};
	/**
	 * Non-null while a retry is pending or running. checkRetry will not start a second thread
	 * while it is set.
	 */
	private Thread mRetryThread;
	
	/**
	 * Posted for INIT_TIMEOUT by bootPlayer and removed by startPlayer or releasePlayer. It fires
	 * when no media arrived in time after a boot.
	 */
	private Runnable mInitTimeOutRunnable = new Runnable() {
		public void run() {
			Log.d("VideoModule", "initTimeout");
			for (VideoEventListener l : mListeners) {
				l.onInitTimeout();
			}
			VideoModule.this.handleError(ERROR_INIT_TIMEOUT, "-1017002", null, true);
		}
	};
	/**
	 * Sends both play records and reschedules itself every SEND_PLAY_RECORD_INTERVAL.
	 * onMediaPlayed calls run() directly to start the cycle, and
	 * removeSendPlayRecordRunnableWhenNotPlaying stops it.
	 */
	private Runnable mSendPlayRecordRunnable = new Runnable() {
		public void run() {
			VideoModule.this.sendQiyiPlayRecordToCloud(VideoModule.this.mPlayer.getCurPosition());
			VideoModule.this.sendLandeRelAppRecordToCloud(VideoModule.this.mPlayer.getCurPosition(), VideoModule.this.mPlayer.getDuration());
			// Removing first keeps a single pending copy when run() is called directly while a
			// delayed copy is already queued.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, SEND_PLAY_RECORD_INTERVAL);
		}
	};
	/**
	 * Releases a preloaded player that was never booted within PRELOAD_TIMEOUT.
	 */
	private Runnable mPreloadTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d("VideoModule", "preloadTimeout");
			VideoModule.this.endPreloadPlayer();
		}
	};
	/**
	 * Registered only while active. Losing connectivity closes the player only when an error is
	 * already recorded and the device is not in LTE mode; otherwise playback may carry on from its
	 * buffer.
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
				boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
				Log.d("VideoModule", hashCode() + " noConnectivity: " + noConnectivity);
				if (noConnectivity && VideoModule.this.mLastErrorCode != ERROR_NONE && !RK4GUtils.isInLTEMode()) {
					VideoModule.this.closePlayer(false);
				}
			}
		}
	};
	/**
	 * True while the player holds media loaded by preloadPlayer but not yet booted. onStateChanged
	 * ignores player states during that time, and setMediaAndStart clears it on a real start.
	 */
	private boolean mIsPreloaded;

	/**
	 * Only objects that need neither the handler nor the listener list are built here. The rest
	 * waits for initialize, because mLooper-based handlers and the listener list are created
	 * there.
	 */
	public VideoModule(Context context, StateProperties prop, Looper looper, SimplePlayer player) {
		super(context, prop, looper);
		this.mIsPreloaded = false;
		this.mPlayer = player;
		this.mSeekHelper = new SeekHelper(this.mPlayer, looper);
		this.mCouponUtil = new LandeRelCouponUtil();
		this.mCouponUtil.setCallback(this);
		this.mPromotionObserver = this.new PromotionUIObserver();
		this.mMediaInfoUpdater = this.new MediaInfoUpdater();
		this.mNetLiveChecker = this.new NetLiveChecker();
	}

	public void initialize() {
		Log.d("VideoModule", "onCreate");
        // The callbacks run when the danmaku controller finishes loading. They publish the
        // resulting state and start the overlay at the current position if the media is already
        // playing.
        mDanmaku = new DFMController(mContext,new DanmakuController.Callback() {

            @Override
            public void onPrepared(boolean hasDanmaku) {

                Log.d("VideoModule",
                        "danmaku prepared. hasContent:" + hasDanmaku + ",mDanmakuSwitch:" + mDanmakuSwitch);
                // Worked mapping: content found with the switch on gives SHOW, content found with
                // the switch off gives HIDE, and no content gives CLOSE.
                mDanmakuLoadState = hasDanmaku ? LOAD_SUCCESS : LOAD_EMPTY;
                mDanmakuStateCode = hasDanmaku ? (mDanmakuSwitch ? DanmakuState.SHOW : DanmakuState.HIDE)
                        : DanmakuState.CLOSE;
                for (VideoEventListener listener : mListeners) {
                    listener.onDanmakuStateChanged(mDanmakuStateCode.ordinal());
                }
                // Before the first frame nothing is started here; onMediaPlayed starts the overlay
                // later when the load state is LOAD_SUCCESS.
                if (mPlayer.isMediaPlayed()) {
                    if (hasDanmaku && mDanmakuSwitch) {
                        mDanmaku.show(false);
                        mDanmaku.start(mPlayer.getCurPosition());
                        if(mPlayer.getState()!=PlayerState.PLAYING){
                            mDanmaku.pause();
                        }
                    }            
                }
                notifyMediaInfoToSource();
                // "v_danmaku_found" turns false only when the switch is on and nothing was found,
                // which is the case where the user expected danmaku.
                mProp.set("v_danmaku_found", hasDanmaku || !mDanmakuSwitch);
                mProp.set("v_danmaku_visible", hasDanmaku ? mDanmakuSwitch : false);
                // Stops the shared loader when nothing will be shown. setDanmaku clears this flag
                // again when the user turns danmaku on.
                if(!hasDanmaku
                        || !mDanmakuSwitch){
                    
                    Log.i("VideoModule","dont continue to load danmu");
                    QiyiDanmakuLoader.getInstance().getStopped().set(true);
                }
            
            }

            @Override
            public void onPlaying() {
                // Keeps the overlay paused if it started moving while the video itself is paused
                // or buffering.
                if(mPlayer.getState()!=PlayerState.PLAYING){
                    mDanmaku.pause();
                }
            
            }
        },
        ApiPluginInstance.getInstance().getDanmakuFetcher());
		// One worker thread, so that media fetches run one at a time in submission order. Each
		// worker gets nice priority -4.
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				return new Thread(r) {
					@Override
					public void run() {
						Process.setThreadPriority(-4);
						super.run();
					}
				};
			}
		});
		this.mQRLoginHelper = new LandeRelLogin();
		this.mHandler = new Handler(this.mLooper);
		this.mListeners = new ArrayList<VideoEventListener>();
		this.mLevelMonitor = OTABufferLevelMonitor.getInstance(this.mContext);
		this.mGson = new Gson();
		this.mPropUpdater=new VideoPropUpdater(mProp, mPlayer,  mHandler.getLooper());
		this.mPingbackHandler = new PingbackHandler(mPlayer);
		// 177 is also the node value that changeWorkMode maps to VIDEO.
		this.mService = new MediaService(this.mContext, 177);
		// The pingback handler and property updater are added before any other listener, so they
		// see every VideoEventListener event first.
		this.mListeners.add(this.mPingbackHandler);	
		this.mListeners.add(this.mPropUpdater);
		this.mService.setCommandListener(this);
		this.mService.setActiveListener(this);
		this.mService.connect();
		// The UI fetches the VideoController through this property; destory clears it.
		this.mProp.set("v_controller", this.new VideoController());
		PromotionUIMessager.addObserver(this.mPromotionObserver);
	}

	/**
	 * Undoes initialize and the active-state registrations. After this the listener list is empty
	 * and the executor is gone.
	 */
	public void destory() {
		Log.d("VideoModule", "onDestroy");
		this.mProp.set("v_controller", null);
		this.mService.disconnect();
		this.mService.setCommandListener(null);
		this.mService.setActiveListener(null);
		this.mPlayer.removeListener(this);
		this.mPlayer.removeListener(this.mPingbackHandler);
		this.mPlayer.removeListener(this.mPropUpdater);
		this.mListeners.clear();
		
		this.mSurfaceView = null;
		if (this.mExecutor != null) {
			this.mExecutor.shutdownNow();
		}

		this.mExecutor = null;
		PromotionUIMessager.removeObserver(this.mPromotionObserver);
	}

	/**
	 * Player listeners are attached only while active, so player events for this module reach the
	 * media-info updater, pingbacks and property updates only in this window.
	 */
	public void onActive(int dst) {
		this.mActive = true;
		this.mPlayer.addListener(this);
		this.mPlayer.addListener(this.mPropUpdater);
		this.mPlayer.addListener(this.mPingbackHandler);
		this.mPlayer.addListener(this.mMediaInfoUpdater);
		// The register/unregister pair must stay balanced with onInactive; unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		this.mContext.registerReceiver(this.mConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	public void onInactive(int dst) {
		this.mActive = false;
		this.mPlayer.removeListener(this);
		this.mPlayer.removeListener(this.mPingbackHandler);
		this.mPlayer.removeListener(this.mPropUpdater);
		this.mPlayer.removeListener(this.mMediaInfoUpdater);
		this.mContext.unregisterReceiver(this.mConnectivityReceiver);
	}

	/**
	 * Two switches. The first handles configuration and preload commands whatever the active
	 * state. The second handles playback commands only while mActive is set.
	 */
	public void onCmdReceived(int dst, int src, int cmd, long arg1, Object arg2) {
		switch (cmd) {
	        // arg2 names which global setting changed; each name refreshes one piece of player
	        // configuration.
	        case 59922: {
	            if (arg2 != null) {
	                String type = (String) arg2;
	                if ("p2p".equals(type)) {
	                    updatePumaP2PConfig();
	                } else if ("hcdn".equals(type)) {
	                    updatePreDeployState();
	                } else if ("whitelist".equals(type)) {
	                    SimplePlayer.updateSRCWhiteList();
	    			} else if ("networkType".equals(type)) {
    	                SimplePlayer.updateNetworkType();
	    			}
	            }
	            break;
	        } case 59937: {
				if (arg1 == 1) {
					this.preloadPlayer((MediaInfo) arg2);
				} else {
					this.endPreloadPlayer();
				}
				break;
			}
		}

		if (this.mActive) {
			switch (cmd) {
			// Earphone event: data[0] is a keyword, and for "state" data[1] is the on/off Boolean.
			// Every event is then forwarded to the listeners whatever its keyword.
			case 52225:
				if (arg2 != null) {
					Object[] data = (Object[]) arg2;
					if (data.length != 0) {
						if ("resync".equals(data[0])) {
							this.mPlayer.setEarphoneResync();
						} else if ("state".equals(data[0])) {
						    Log.d("VideoModule", "earphone open state changed, now is : " + (Boolean.TRUE.equals(data[1])?"open":"close") + ", notify media info to source");
						    notifyMediaInfoToSource();
						}

						for (VideoEventListener l : this.mListeners) {
							l.onEarPhoneEvent(data);
						}
					}
				}
				break;
			case 52226:
				if (arg2 != null) {
					Object[] data = (Object[]) arg2;
					if (data.length != 0) {
						for (VideoEventListener l : this.mListeners) {
							l.onAppRemoteEvent(data);
						}
					}
				}
				break;
			case 52227:
				if (arg2 != null) {
					Object[] data = (Object[]) arg2;
					if (data.length != 0) {
						for (VideoEventListener l : this.mListeners) {
							l.onCloudRemoteEvent(data);
						}
					}
				}
				break;
            case 52228:
                if (arg2 != null) {
                    MediaService.VoiceCommandBundle vcb = (MediaService.VoiceCommandBundle) arg2;
                    for (VideoEventListener l : this.mListeners) {
                        l.onVoiceRecognised(vcb.sentence, vcb.isExecuted);
                    }
                }
                break;
			// Boot switches the work mode to VIDEO and waits for a separate start command (59907)
			// that carries the fetch session.
			case 59905: {
				MediaService.BootPlayerBundle bundle = (MediaService.BootPlayerBundle) arg2;
				this.bootPlayer(bundle);
				break;
			}
			// arg1 is the node to switch to next; see changeWorkMode.
			case 59906:
				this.closePlayer((int) arg1, false);
				break;
			// arg2 is a Boolean that, when true, resumes right after the preview part; arg1
			// becomes the fetch session.
			case 59907: {
				boolean isBuyStart = false;
				if (arg2 != null && (arg2 instanceof Boolean)) {
					isBuyStart = (boolean) arg2;
				}
				this.mFetchSeesion = (int) arg1;
				this.startPlayerAsyn(isBuyStart, this.mFetchSeesion);
				break;
			}
			case 59908: {
				String path = (String) arg2;
				this.stopPlayer(path);
				break;
			}
			// A non-null arg2 marks a pause forced by a mobile-traffic limit; the player is told
			// so through pause(true).
			case 59909: {
				boolean ret = mPlayer.pause(arg2!=null);
				if (arg2 != null) {
					MiscServiceHelper.TrafficInfo info = (MiscServiceHelper.TrafficInfo) arg2;
					// The alarm is in bytes and is shown in GiB; for example 1610612736 / 1024 /
					// 1024 / 1024 = 1.5, printed as "1.5".
					float threshold = (float) info.alarm() / 1024 / 1024 / 1024;
					String typeStr = StringUtils.getString((info.type == 0) ? R.string.today_text : R.string.tomonth_text);
					String msg = StringUtils.getString(R.string.mobtraf_threshold_tip, typeStr, String.format("%.1f", threshold));
					// The tip is shown only when the player actually is paused, so a pause that
					// failed leaves no toast.
					if (ret || mPlayer.getState() == PlayerState.PAUSED) {
						if (mTrafficToast != null) {
							mTrafficToast.cancel();
						}
						mTrafficToast = LandeRelToast.makeText(mContext, msg, -1L);
						mTrafficToast.show();
					}
					// Built now and posted 5 s after the next playback starts. It re-reads traffic
					// and pauses again if a limit is still exceeded.
					mMobileTrafficPauseRunnable = new Runnable() {
						public void run() {
							List<MiscServiceHelper.TrafficInfo> list = MiscServiceHelper.getInstance().getMobileTraffic(-281474976710656L, null);
							MiscServiceHelper.TrafficInfo overInfo = null;
							for (MiscServiceHelper.TrafficInfo ti : list) {
								if (ti.overAlarm()) {
									// Keeps the first over-limit entry, but a later one replaces
									// it unless the kept entry is type 1. So [type 0, type 1]
									// yields type 1, and [type 1, type 0] also yields type 1.
									if (overInfo == null || overInfo.type != 1) {
										overInfo = ti;
									}
								}
							}
							// No limit is exceeded any more, so the runnable is dropped and later
							// plays stop re-checking.
							if (overInfo == null) {
								mMobileTrafficPauseRunnable = null;
							} else {
								float threshold = (float) overInfo.alarm() / 1024 / 1024 / 1024;
								String typeStr = StringUtils.getString((overInfo.type == 0) ? R.string.today_text : R.string.tomonth_text);
								String msg = StringUtils.getString(R.string.mobtraf_threshold_tip2, typeStr, String.format("%.1f", threshold));
								if (mPlayer.pause(true) || mPlayer.getState() == PlayerState.PAUSED) {
									if (mTrafficToast != null) {
										mTrafficToast.cancel();
									}
									mTrafficToast = LandeRelToast.makeText(mContext, msg, -1L);
									mTrafficToast.show();
								}
							}
						}
					};
				}
				break;
			}
			case 59910:
				mPlayer.resume();
				break;
            case 59911: {
                boolean isSingle = false;
                if (arg2 != null && (arg2 instanceof Boolean)) {
                    isSingle = (boolean) arg2;
                }
                // arg1 is either one of the negative SEEK_* codes or a position in ms. For the
                // left/right codes, arg2 Boolean true means a single step instead of continuous
                // seeking.
                switch ((int) arg1) {
                    case SEEK_LEFT: {
                        if (isSingle) {
                            PromotionUIMessager.notify("user_seek", arg1);
                            mSeekHelper.seekLeftSingle();
                        } else {
                            mSeekHelper.seekLeftContinue(true);
                        }
                        break;
                    }
                    case SEEK_RIGHT:
                        if (isSingle) {
                            PromotionUIMessager.notify("user_seek", arg1);
                            mSeekHelper.seekRightSingle();
                        } else {
                            mSeekHelper.seekRightContinue(true);
                        }
                        break;
                    case SEEK_UI:
                        // For SEEK_UI the target position comes in arg2 as an Integer, and the
                        // seek is delayed by the helper.
                        mSeekHelper.seekToDelay(((Integer) arg2).intValue());
                        break;
                    case SEEK_ACTIVE:
                        PromotionUIMessager.notify("user_seek", arg1);
                        mSeekHelper.seekContinueEnd();
                        break;
                    default:
                        if (arg1 >= 0) {
                            PromotionUIMessager.notify("user_seek", arg1);
                            mSeekHelper.seekTo(arg1);
                        }
                        break;
                }
                break;
            }
			case 59915:
				// Replies to the sender with the seek-adjusted position, and the duration as a
				// string.
				this.mService.sendCmd(src, 60161, this.mPlayer.getSeekedCurPosition(), Long.toString(this.mPlayer.getDuration()));
				break;
			// arg1 is the target definition; arg2 may hold {url, headers} for a definition with
			// its own address.
			case 59913: {
				int toRes = (int) arg1;
				Object[] urlInfos = (Object[]) arg2;
				changeResoltionWithDanmaku(toRes, urlInfos);
				break;
			}
			case 59914:
				// arg2 == TRUE marks a user action, which listeners are told about; the player
				// setting is applied either way.
				if(Boolean.TRUE.equals(arg2)){
				    for (VideoEventListener l : mListeners) {
				        l.onUserSetSkipHeadAndTail(arg1 == 1);
				    }
				}
				this.mPlayer.setSkipVideoHeadAndTail(arg1 == 1);
				break;
			case 59916:
				// arg1 0 drops the queued next media, 1 follows a play-mode change, and anything
				// else refreshes the next media. The refresh is skipped for offline-cache streams
				// on LTE or hotspot, where the fetch would use mobile data.
				switch ((int) arg1) {
				case 0:
					this.mPlayer.clearNextMedia();
					break;
				case 1:
					for(VideoEventListener listener:mListeners){
						listener.onPlayModeChanged((int) arg2);
					}
					this.setNextMediaAsyn();								
					this.notifyMediaInfoToSource();
					break;
				default:
					if (!this.isQiyiPanQsv(this.mPlayer.getCurrMedia()) || (!RK4GUtils.isInLTEMode() && !NetProfile.isHotspot())) {
						this.setNextMediaAsyn();
					}
					break;
				}
				break;
			case 59917:
				this.mPlayer.startNextVideo();
				break;
			case 59920:
				this.mPlayer.setVideoDelay(arg1);
				break;
			case 59921: {
				// arg2 carries fresh info for a media already queued. It is matched by URI against
				// the next media first and then the current one, and arg1 picks which field to
				// update.
				MediaWrapper info = MediaWrapper.wrap((MediaInfo) arg2);
				synchronized (mPlayer) {
					MediaData curData = mPlayer.getCurrMedia();
					MediaData nextData = mPlayer.getNextMedia();
					MediaData dataUpdate = info.mediaData();
					MediaData data = null;
					if (info != null) {
						if (nextData != null && this.isSameMedia(nextData, dataUpdate)) {
							data = nextData;
						} else if (curData != null && this.isSameMedia(curData, dataUpdate)) {
							data = curData;
						}
					}
					if (data == null) {
						// -2 updates the backup user even when the media matches neither queued
						// item.
						if (arg1 == -2) {
							this.mPlayer.setBackupUser(info.user());
						}
					} else {
						data.setExtra("origin", info.rawInfo());
						if (arg1 == -1) {
							data.setTitle(info.mediaData().getTitle());
						} else if (arg1 == -2) {
							this.mPlayer.setBackupUser(info.user());
						} else if (arg1 == -3) {
							// -3 stores the definition list offered to the source and reports it
							// straight away.
							if (info.rawInfo().qiyiInfo != null) {
								data.setExtra("fake_definition_list", info.rawInfo().qiyiInfo.resList);
							}
							this.notifyMediaInfoToSource();
						}
						// onUpdateMedia fires only for the current media, not for an update that
						// landed on the next one.
						if (data == curData) {
								for (VideoEventListener l : this.mListeners) {
									l.onUpdateMedia(data);
								}
						}
					}
				}
				break;
			}
			case 59923: {
				// Enabling danmaku while at definition 10, 16 or 19 first steps down to a lower
				// definition. mAutoEnableDanmaku then lets onDefinitionChanged switch danmaku on
				// once that change lands.
				mAutoEnableDanmaku = false;
				boolean autoChangeRes = false;
				boolean enable = (Boolean) arg2;
				int def = this.mPlayer.getDefinition();
				if (enable && !SharePrefereceUtil.getInstance().isEvaluationMode()) {
					switch (def) {
					case 10:
					case 16:
					case 19:
						autoChangeRes = true;
						break;
					}
				}
				if (autoChangeRes) {
					int toDef = Integer.MIN_VALUE;
					int[] sd = mPlayer.getSupportDefinitions();
					if (sd != null) {
						for (int d : sd) {
							// Picks, by compareQiyiClarity, the clearest supported definition that
							// ranks below the current one. If none exists, toDef stays MIN_VALUE
							// and nothing changes, including the danmaku switch.
							if (VideoDefinition.compareQiyiClarity(def, d) > 0 && VideoDefinition.compareQiyiClarity(toDef, d) < 0) {
								toDef = d;
							}
						}
					}
					if (toDef != Integer.MIN_VALUE) {
						changeResolution(toDef, null);
						mAutoEnableDanmaku = true;
					}
				} else {
				    setDanmaku((Boolean) arg2, true);
				}
				break;
			}
            case 59925: {
                Log.d("VideoModule", "PLY_LOAD_SUBTITLE_RQST");
                if (arg2 != null) {
                    try {
                        // The list is parsed on the command thread. The media is checked
                        // afterwards because playback may have moved to another item meanwhile,
                        // and the result must not attach to it.
                        List<SubtitleInfo> list = (List) arg2;
                        MediaData media = mPlayer.getCurrMedia();
                        for (SubtitleInfo si : list) {
                            si.parse();
                        }
                        if (media == mPlayer.getCurrMedia()) {
                            if (mPlayer.loadSubtitle(list)) {
                            }
                            notifyCurrentSubtitle();
                            notifyAllSubtitles();
                            notifyMediaInfoToSource();
                        }
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
			case 59926: {
                Log.d("VideoModule", "PLY_ADJUST_SUBTITLE_RQST");
				if (arg2 != null) {
				    try {
    					Object[] data = (Object[]) arg2;
                        if ("visible".equals(data[0])) {
                            mPlayer.showSubtitle(((Boolean)data[1]).booleanValue());
    						notifyCurrentSubtitle();
                            notifyMediaInfoToSource();
                        } else if ("delay".equals(data[0])) {
                            // The sign is inverted before it reaches the player; for example 500
                            // becomes -500.
                            long delay = (Long)data[1] * -1; 
                            mPlayer.addSubtitleDelay(delay);
                        } else if ("reset".equals(data[0])) {
                            mPlayer.resetSubtitle();
                        } else if ("change".equals(data[0])) {
                            String trackId = (String) data[1];
                            Log.d("VideoModule", "change " + trackId);
                            // State 0 is the one getCurrentSubtitle reports as "", so the subtitle
                            // is shown before switching track to make the choice visible.
                            if (mPlayer.GetSubtitleState() == 0) {
                                mPlayer.showSubtitle(true);
                            }
                            mPlayer.setSubtitleTrack(TrackData.newSubtitleTrack(Integer.valueOf(trackId), ""));
                            notifyCurrentSubtitle();
                            notifyMediaInfoToSource();
                        }
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }
				}
				break;
			}
			case 59927: {
				// Manual route change. The route is recorded as current and as a candidate, and
				// mManualChangedChannels stops automatic retries from overriding the choice.
				MediaInfo info = (MediaInfo)arg2;
				if(info!=null&&info.videoInfo!=null){
					int def = Integer.MIN_VALUE;
					String url = null;
					try{
						url = info.videoInfo.uri;
						def = Integer.parseInt(info.videoInfo.res);
					}catch(Exception e){}
					mCurrentChannel = new LiveChannel(info, def, url);
					addLiveChanel(mCurrentChannel);
					mManualChangedChannels = true;
					for(VideoEventListener listener:mListeners){
						listener.onChangeRouteOrDefCmd();
					}
					// PREPARING and ERROR deliberately fall through after release into a fresh
					// start. IDLE and INITIALIZED start directly, and a player that is running
					// switches channel in place.
					switch (mPlayer.getState()) {
					case PREPARING:
					case ERROR:
						mPlayer.release();
					case INITIALIZED:
					case IDLE:
						setMediaAndStart(info, (Integer)null, (MediaInfo)null, false, false, false);
						break;
					default:
						mPlayer.changeVideoChannel(info.videoInfo.tvId, Uri.parse(info.videoInfo.uri), info.videoInfo.requestHeaders);
						break;
					}
					notifyRetryStatus();
				}
				break;
			}
			case 59928: {
				Log.d("VideoModule", "PLY_SET_STREAM_CANDIDATES_RQST");
				// arg1 -1 replaces the candidate list and -2 appends to it. Appending does nothing
				// when no list exists yet.
				if(arg2!=null&&(arg1==-1||arg1==-2)){
					synchronized(mLiveChannelsLock){
						if(arg1 == -1){
							mLiveChannels = new LinkedList<LiveChannel>();
						}
						if(mLiveChannels!=null){
							List<MediaInfo> l = (List<MediaInfo>)arg2;
							for(MediaInfo mi:l){
								int def = Integer.MIN_VALUE;
								String url = null;
								try{
									url = mi.videoInfo.uri;
									def = Integer.parseInt(mi.videoInfo.res);
								}catch(Exception e){}
								addLiveChanel(new LiveChannel(mi, def, url));
							}
						}
					}
					notifyRetryStatus();
					notifyMediaInfoToSource();
				}
				break;
			}
			case 59929: {
                // While paused the screenshot flag is set locally. Otherwise the source is told
                // (60427), as VideoController.onUIHided also does.
                if (mPlayer.getState() == PlayerState.PAUSED) {
                    mProp.set("v_screenshot", true);				
                } else {
    				sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60427, 0L, 0);
                }
				
				break;
			}
			case 59930: {
                if (mPlayer.getState() == PlayerState.PAUSED) {
                    mProp.set("v_screenshot", false);
                }
				break;
			}
            case 59934:
                // The config is read into a fresh object and its alpha applied directly. arg2 true
                // also pushes the full danmaku config to the controller.
                Log.i("VideoModule", "响应弹幕命令，需不需要发送消息 " + arg2);
                
                DanmakuConfigInfo mInfo=new DanmakuConfigInfo();
                TheFinalDanmakuConfig.getInstance().getConfig(mInfo, false);
                mDanmaku.dirUpdateAlpha(mInfo);
                if((Boolean)arg2){
                    mDanmaku.changeDanmakuConfig();
                }
                break;
            case 59935:
                Log.i("VideoModule", "直接更新弹幕配置表");
                mDanmaku.dirUpdateDanmukuConfig(true);               
                break;		
			case 59933: {
				float speed = (float) arg2;
				// Any speed other than 1.0 is remembered for promotion UI. The video delay is
				// re-applied because a speed change resets audio/video sync.
				if (speed != 1.0f) {
					PromotionUIPreference.getInstance().setPlaySpeedEverEnabled();
				}
				this.mPlayer.setVideoSpeed(speed);
				if (AudioDataSender.isStarted) {
					this.mPlayer.setVideoDelay(EarphoneController.sLastVideoDelay);
				} else {
					this.mPlayer.setVideoDelay(0);
				}
				this.notifyMediaInfoToSource();
				break;
			}
			case 59936: {
				// arg1 is the countdown value; 0 ends it, and arg2 may carry the end-picture path,
				// null being stored as "-1" (stop without picture).
				for (VideoEventListener l : this.mListeners) {
					l.onEpisodeCountdown((int) arg1);
				}
				if (arg1 == 0) {
					String picPath = (arg2 == null) ? "-1" : (String) arg2;
					this.mEpisodeCountDownStopPic = picPath;
				} else {
					this.mEpisodeCountDownStopPic = null;
				}
				break;
			}
			case 59938: {
				this.playLastMediaAsyn();
				break;
			}
			case 59939: {
				// The track id arrives as a decimal string; one that cannot be parsed is logged
				// and ignored.
				String trackId = (String) arg2;
				TrackData at;
				if (trackId != null) {
					try {
					    at = TrackData.newAudioTrack(Integer.parseInt(trackId),  "");
					    mPlayer.setAudioTrack(at);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case 59940: {
				boolean enable = (boolean) arg2;
				this.mPlayer.setDolby(enable);
				break;
			}
			case 59941: {
				// arg1 packs two values: the tens digit is the mirror flag and the units digit the
				// stretch mode, so 12 means mirrored with stretch mode 2.
				boolean mirrorFlip = (arg1 / 10 > 0);
				this.mPlayer.setMirrorFlip(mirrorFlip);
				this.changeStretchMode((int) (arg1 % 10));
				this.notifyMediaInfoToSource();
				break;
			}
			case 59942: {
				// arg2 is "id|title". An empty id ends the feature, and then only the id part is
				// read, so no title is needed.
				String taText = (String) arg2;
				String[] taInfos = taText.split("\\|");
				String taID = taInfos[0];
				this.mPlayer.setWatchTaEnable(taID);
				if ("".equals(taID)) {
					LandeRelToast.makeText(this.mContext, StringUtils.getString(R.string.video_end_watch_ta_tip), 2000).show();
				} else {
					String title = taInfos[1];
					LandeRelToast.makeText(this.mContext, StringUtils.getString(R.string.video_start_watch_ta_tip, title), 2000).show();
				}

				this.notifyMediaInfoToSource();
				break;
			}
			}
		}
	}

	/**
	 * Sends the subtitle name from getCurrentSubtitle (60425), which may be null when a track
	 * state has no track.
	 */
	private void notifyCurrentSubtitle() {
		String currentSubtitle = getCurrentSubtitle();
		Log.d("VideoModule", "notifyCurrentSubtitle " + currentSubtitle);
        sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60425, 0,
				currentSubtitle);
	}
	
	private void notifyAllSubtitles() {
		Log.d("VideoModule", "notifyAllSubtitles");
		List<String> all = getAllSubtitles();
        sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60426, 0, all);
	}
	
    /**
     * State 2 uses the player's external subtitle name, state 1 the embedded track, and any other
     * state reports "".
     */
    private String getCurrentSubtitle() {
        String currentSubtitle;
        if (mPlayer.GetSubtitleState() == 2) {
            currentSubtitle = mPlayer.getCurrentSubtitle();            
        } else if (mPlayer.GetSubtitleState() == 1) {
            TrackData t = mPlayer.getSubtitleTrack();
            if (t != null) {
                currentSubtitle = t.toString();
            } else {
                currentSubtitle = null;
            }
        } else {
            currentSubtitle = "";
        }
        return currentSubtitle;
    }
    
    /**
     * Embedded tracks come first, skipping id -1 entries, followed by external subtitles in the
     * order the player lists them.
     */
    private List<String> getAllSubtitles() {
        List<String> all = new ArrayList<String>();
        TrackData[] tracks = mPlayer.getSupportSubtitleTracks();
        if (tracks != null) {
            for (TrackData t : tracks) {
                if (t != null && t.id != -1) {
                    all.add(t.toString());
                    Log.d("VideoModule", "add "+ t.toString());
                }
            }
        }
        List<String> externals = mPlayer.getAllSubtitleList();
        if (externals != null) {
            for (String s : externals) {
                all.add(s);
                Log.d("VideoModule", "add "+ s);
            }
        }
        return all;
    }

	private void setDanmaku(boolean enable, boolean showTip) {
	    setDanmaku(enable, Integer.MIN_VALUE, showTip);
	}
	
	/**
	 * fakeDef, when not MIN_VALUE, is reported to the source as the definition in place of the
	 * real one, so the report can already show a pending switch.
	 */
	private void setDanmaku(boolean enable,int fakeDef, boolean showTip) {
        if (mPlayer != null && mPlayer.getCurrMedia()!=null) {
            MediaInfo mediaInfo = (MediaInfo) mPlayer.getCurrMedia().getExtra("origin");
            MediaWrapper wrapper = MediaWrapper.wrap(mediaInfo);    
            boolean oldValue = mDanmakuSwitch;
	        mDanmakuSwitch = enable;
	        // The switch is persisted per provider, so the next media from the same provider
	        // starts with this choice.
	        updateDanmuSwitch(wrapper.getProvider(),mDanmakuSwitch);
	        Log.d("VideoModule", "set danmaku[old:" + oldValue + ", new:" + mDanmakuSwitch + ", danmakuState:" + mDanmakuLoadState + "]");
	        mDanmaku.setDanmuSwitch(mDanmakuSwitch);
	        if (showTip) {
	            mProp.notify("v_danmaku_tip", mDanmakuSwitch);
	        }
	        // Work below happens only on a real change; a repeated command still updates the tip
	        // and the persisted value.
	        if (oldValue != mDanmakuSwitch) {
	            for (VideoEventListener listener : mListeners) {
	                listener.onChangeDanmakuSwitch(mDanmakuSwitch);
	            }
	            
	            // Not loaded yet: turning on triggers the load, and onPrepared finishes the job.
	            // Loaded: the overlay is shown or hidden right away. LOAD_EMPTY changes nothing
	            // visible.
	            if (mDanmakuLoadState == NO_LOAD && mDanmakuSwitch) {
	                prepareDanmaku(mDanmakuSwitch, wrapper.getProvider());
	            } else if (mDanmakuLoadState == LOAD_SUCCESS) {
	                if (mDanmakuSwitch) {
   	                    mDanmaku.show(false);
                        Log.i("VideoModule","permit to load danmu");
                        // Re-allows the loader that onPrepared or prepareDanmaku may have stopped.
                        QiyiDanmakuLoader.getInstance().getStopped().set(false);
	                    mDanmaku.start(mPlayer.getCurPosition());	                    
	                    Log.d("VideoModule","player state: " + mPlayer.getState());
	                    if(mPlayer.getState()!=PlayerState.PLAYING){
	                        mDanmaku.pause();
	                    }
	                    mDanmakuStateCode = DanmakuState.SHOW;
	                } else {
	                    mDanmaku.hide();
	                    mDanmakuStateCode = DanmakuState.HIDE;
	                }
	                for (VideoEventListener listener : mListeners) {
	                    listener.onDanmakuStateChanged(mDanmakuStateCode.ordinal());
	                }
	                mProp.set("v_danmaku_visible", mDanmakuSwitch);
	                
	               if (mQimoState != Integer.MIN_VALUE && mQimoState != 3) {
	                   notifyMediaInfoToSource(mQimoState, fakeDef);
	               }
	            }
	        }
        }
	}
	
	/**
	 * Definitions 10, 16 and 19 are not combined with danmaku here, outside evaluation mode.
	 * Danmaku is turned off first and the change follows 2 s later, provided the same media is
	 * still in an active state.
	 */
	private void changeResoltionWithDanmaku(final int toRes, final Object[] urlInfos) {
		boolean autoCloseDanmaku = false;
		final MediaData media = this.mPlayer.getCurrMedia();
		switch (toRes) {
		case 10:
		case 16:
		case 19:
			if (mDanmakuSwitch && !SharePrefereceUtil.getInstance().isEvaluationMode()) {
				autoCloseDanmaku = true;
			}
			break;
		}
		if (autoCloseDanmaku) {
			this.setDanmaku(false, toRes, true);
			this.mHandler.postDelayed(new Runnable() {
				public void run() {
					if (media == VideoModule.this.mPlayer.getCurrMedia()) {
						switch (VideoModule.this.mPlayer.getState()) {
						case END:
						case IDLE:
						case INITIALIZED:
						case ERROR:
							break;
						default:
							VideoModule.this.changeResolution(toRes, urlInfos);
							break;
						}
					}
				}
			}, 2000);
		} else {
			this.changeResolution(toRes, urlInfos);
		}
	}

	/**
	 * Branches: an explicit {url, headers} switch, a restart for offline-cache streams, a restart
	 * from online sources for cached files, a route switch for live media, and otherwise an
	 * in-place definition change or a restart.
	 */
	private void changeResolution(int toRes, Object[] urlInfos) {
		for(VideoEventListener listener:mListeners){
			listener.onChangeRouteOrDefCmd();
		}		
		if (urlInfos != null && urlInfos.length >= 2) {
			String url = (String) urlInfos[0];
			Map<String, String> headers = (Map<String, String>) urlInfos[1];
			int definition = toRes;
			// Definitions in the old net format are mapped to custom ones, and the flag is stored
			// on the media so updateMediaInfoDefinition can convert back when reporting.
			boolean isOldNetDef = MediaWrapper.isOldNetDef(definition);
			try {
				this.mPlayer.getCurrMedia().setExtra("is_old_net_def", isOldNetDef);
			} catch (Exception e) {
			}
			
			if (isOldNetDef) {
				definition = MediaWrapper.convertOldNetDefToCustomDef(definition);
			}
			if (definition != Integer.MIN_VALUE) {
				mPlayer.setDefinitionWithUri(definition, Uri.parse(url), headers);				
			}
		} else{
			int newDef = findFittestDefinition(toRes);
			if (isQiyiPanQsv(mPlayer.getCurrMedia())) {
				MediaInfo info = getMediaInfo();
				MediaInfo nextInfo = getNextMediaInfo();
				// Offline-cache streams cannot switch in place; the position is saved as history
				// so the restart resumes from there.
				long time = this.mPlayer.getCurPosition();
				mPlayer.stop();
				if (info != null && info.qiyiInfo != null) {
					info.qiyiInfo.offline_url = null;
					info.qiyiInfo.history = time;
				}
				setMediaAndStart(info, newDef, nextInfo, false, false, false);
			} else if(isCache(mPlayer.getCurrMedia())){
				MediaInfo info = getMediaInfo();
				MediaInfo nextInfo = getNextMediaInfo();
				mPlayer.getCurPosition();
				mPlayer.stop();
				// The cache fields are cleared so that the restart fetches the online source at
				// newDef instead of replaying the local copy.
				if (info != null) {
					if(info.qiyiInfo!=null){
						info.qiyiInfo.cacheId = null;
						info.qiyiInfo.local_path = null;
						info.qiyiInfo.isCache = false;
						info.qiyiInfo.res = 0;
						info.qiyiInfo.resList = null;
					}else if(info.videoInfo!=null){
						info.videoInfo.cacheId = null;
						info.videoInfo.uri = null;
						info.videoInfo.isCache = false;
						info.videoInfo.res = null;
						info.videoInfo.resFakeList = null;
					}
				}
				setMediaAndStart(info, newDef, nextInfo, false, false, false);
			} else if (this.mLiveChannels != null) {
				LiveChannel lc = null;
				synchronized (this.mLiveChannelsLock) {
					if (this.mLiveChannels != null) {
						int size = this.mLiveChannels.size();
						// The loop does not break, so the last candidate whose def equals newDef
						// wins.
						for (int i = 0; i < size; ++i) {
							if (newDef == this.mLiveChannels.get(i).def) {
								lc = this.mLiveChannels.get(i);
							}
						}
					}
				}

				if (lc != null && lc.info != null && lc.info.videoInfo != null) {
					mCurrentChannel = lc;
					mManualChangedChannels = true;

					// ERROR and PREPARING fall through after release into a fresh start, as in
					// command 59927.
					switch (mPlayer.getState()) {
					case ERROR:
					case PREPARING:
						mPlayer.release();
					case INITIALIZED:
					case IDLE:
						setMediaAndStart(lc.info, (Integer) null, (MediaInfo) null, false, false, false);
						break;
					default:
						mPlayer.changeVideoChannel(lc.info.videoInfo.tvId, Uri.parse(lc.info.videoInfo.uri),
								lc.info.videoInfo.requestHeaders);
						break;
					}
					notifyRetryStatus();
				}
			} else {
				// A running player switches definition in place and returns. IDLE and INITIALIZED
				// skip the release, then both they and ERROR/PREPARING restart the media at
				// newDef.
				switch (mPlayer.getState()) {
				case INITIALIZED:
				case IDLE:
					break;
				case ERROR:
				case PREPARING:
					mPlayer.release();
					break;
				default:
					mPlayer.setDefinition(newDef);
					return;
				}
				MediaInfo info = getMediaInfo();
				if (info != null) {
					setMediaAndStart(info, newDef, (MediaInfo) null, false, false, false);
				}
			}
		}
		
	}

	public void onQueryCouponResult(boolean canUse) {
		Log.d("VideoModule", "CouponUtil onQueryCouponResult: " + canUse);
	}

	public void onUseCoupon(LandeRelCouponUtil.UseCouponResult result) {
		Log.d("VideoModule", "CouponUtil onUseCoupon: " + result);
		if (result == LandeRelCouponUtil.UseCouponResult.USE_SUCCESS) {
			for (VideoEventListener l : this.mListeners) {
				l.onCouponUsed();
			}
		}

	}

	public void onRestartVideo() {
		Log.d("VideoModule", "CouponUtil onRestartVideo");
		this.restartVideoByCoupon(this.mPlayer.getCurPosition());
	}

	/**
	 * Resumes 3 s before the given position so the viewer sees a short overlap; for example 360000
	 * becomes history 357000.
	 */
	private void restartVideoByCoupon(long position) {
		MediaInfo info = this.getMediaInfo();
		if (info != null && info.qiyiInfo != null) {
			info.qiyiInfo.history = position - 3000L;
		}
		this.mPlayer.stop();
		this.setMediaAndStart(this.getMediaInfo(), (Integer) null, this.getNextMediaInfo(), true, false, false);
	}

	public void onCountDown(int count) {
		Log.d("VideoModule", "CouponUtil onCountDown: " + count);
	}

	/**
	 * Every player state change fans out to these helpers in this order, and all of them are
	 * skipped while a preload is pending so that nothing is reported before boot.
	 * handleEpisodeCount runs before closePlayerWhenPlayEnd, and the latter only closes when no
	 * countdown marker is set.
	 */
	public void onStateChanged(PlayerState fromState, PlayerState toState) {
	    if(this.mIsPreloaded) {
	        return;
        }
		this.notifyAirPlayState(fromState, toState);
		this.notifyDLNAState(toState);
		this.changeQimoState(toState);
		this.changeEarphoneState(toState);
		this.sendPlayRecordWhenStateChanged(toState);
		this.removeSendPlayRecordRunnableWhenNotPlaying(toState);
		this.sendPauseResumeEventWhenStateChanged(fromState, toState);
		this.controllDanmakuWhenStateChagned(toState);
		handleEpisodeCount(toState);
		this.closePlayerWhenPlayEnd(fromState, toState);
		this.cancelAutoUseCoupon(toState);
		this.retryLiveWithDurationWhenPrepared(toState);
		this.cancelTrafficToast(toState);
		switch (toState) {
		case PREPARING:
			MediaInfo info = this.getMediaInfo();
			// Network subtitles are fetched only for media whose source field equals this provider
			// string.
			if(info!=null && info.videoInfo!=null && "baiduyun".equals(info.videoInfo.source)){					
				this.downloadNetworkSubtitle();
			}
			break;
		case PREPARED:
			PromotionUIMessager.notify("video_completed", false);
			break;
		case  COMPLETED:
			PromotionUIMessager.notify("video_completed", true);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs when the first frame plays. It reports capabilities, starts the play-record cycle and
	 * queues the next media, then pushes the subtitle and media state to the source.
	 */
	public void onMediaPlayed() {
		Log.d("VideoModule", "onMediaPlayed");
		this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60429, this.mPlayer.canSetVideoSpeed() ? 1L : 0L, (Object)null);
		this.mStopDuration = this.mPlayer.getDuration();
		int definition = this.mPlayer.getDefinition();
		// Definitions 10, 16 and 19 turn danmaku off outside evaluation mode, matching
		// changeResoltionWithDanmaku.
		switch (definition) {
		case 10:
		case 16:
		case 19:
		    if (mDanmakuSwitch && !SharePrefereceUtil.getInstance().isEvaluationMode()) {
			    setDanmaku(false, false);
		    }
			break;
		}
		this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60430, VideoDefinition.isQiyiDolby(definition) ? 1L : 0L, (Object)null);
		this.updateDebugWindowStreamRate(definition);
		this.mSendPlayRecordRunnable.run();
		// The state is forced to PLAYING before the P2P and pre-deploy updates, because both read
		// mQimoState == 1 as "playing".
		this.changeQimoState(PlayerState.PLAYING);
		this.updatePumaP2PConfig();
		this.updatePreDeployState();
		this.notifyPreparedToSourceAndSetNextMedia();
		this.notifyCurrentSubtitle();
		this.notifyAllSubtitles();
		this.notifyMediaInfoToSource();
		try {
			if (mDanmakuSwitch && mDanmakuLoadState == LOAD_SUCCESS) {
			    mDanmaku.show(false);
			    mDanmaku.start(mPlayer.getCurPosition());
			    if(mPlayer.getState()!=PlayerState.PLAYING){
			        mDanmaku.pause();
			    }
			}
		} catch (Exception e) {
			Log.e("VideoModule", "get danmaku visible error", e);
		}
		// A pending traffic re-check is delayed 5 s after playback starts; removeCallbacks keeps
		// only one queued copy.
		if (this.mMobileTrafficPauseRunnable != null) {
			this.mHandler.removeCallbacks(this.mMobileTrafficPauseRunnable);
			this.mHandler.postDelayed(this.mMobileTrafficPauseRunnable, 5000);
		}
		PromotionUIMessager.setState("traffic_tip_show", this.mMobileTrafficPauseRunnable == null);
		PromotionUIMessager.notify("media_played", this.mPlayer.getSupportDefinitions());
	}
	
	/**
	 * Clears old subtitle data, then fetches the new list on its own thread. The media session is
	 * compared before applying the result, so a list for an earlier media is dropped.
	 */
	private void downloadNetworkSubtitle(){
		SubtitleUtils.ClearDataAndList();
		notifyMediaInfoToSource();
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try{
					MediaInfo mediaInfo = getMediaInfo();
					if(mediaInfo!=null && mediaInfo.videoInfo!=null){
						int localSession = mediaInfo.session;
						Log.d("VideoModule", "getSubtitle");
				        Map<String,String> subtitle  = (Map<String, String>) ApiPluginInstance.getInstance().controlCommand("getSubtitle", mediaInfo.videoInfo.source, mediaInfo.videoInfo.bdyPath, mediaInfo.videoInfo.cookie);
						if(subtitle!=null){
							List<SubtitleInfo> list = new ArrayList<SubtitleInfo>();
						    for(Map.Entry<String,String> e:subtitle.entrySet()){
						    	list.add(new SubtitleInfo(e.getKey(), e.getValue()));							    
							}
						    MediaInfo currentMediaInfo = getMediaInfo();
						    if(currentMediaInfo!=null){
						    	Log.d("VideoModule", "localSession=" + localSession + " nowSession="+ currentMediaInfo.session);			    	
						    	if(localSession == currentMediaInfo.session){
						    		LandeRelPlayerController.downloadSubtitle(list);
						    	}
						    }
						}
					}
				}catch(Exception e){
					Log.d("VideoModule", "Exception while getting subtitle, abandon subtitle!");
					e.printStackTrace();
				}
			}
		});
		thread.start();

	}

	/**
	 * The player moved on to its queued media. Retry state, buffer monitor and offline URL are
	 * reset for it, and danmaku is rebuilt for its provider.
	 */
	public void onPlayNextMedia(MediaData previousMedia) {
		this.mAutoEnableDanmaku = false;
		this.notifyRetryStatus();
		this.mLevelMonitor.reset();
		this.setQiyiPanQsvUrl(this.mPlayer.getCurrMedia());
		MediaWrapper wrapper = MediaWrapper.wrap((MediaInfo) mPlayer.getCurrMedia().getExtra("origin"));
		String provider = wrapper.getProvider();
		initDanmukuState(mDanmakuSwitch, provider);
		// The source is told about the switch (60421) unless an episode countdown is holding the
		// player.
		if (mEpisodeCountDownStopPic == null) {
			sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60421, 0L, null);
		}
		prepareDanmaku(mDanmakuSwitch, provider);

	}

	public void onDefinitionChanged(int formDefinition, int toDefinition) {
		this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60430, VideoDefinition.isQiyiDolby(toDefinition) ? 1L : 0L, (Object)null);
		this.updateDebugWindowStreamRate(toDefinition);
		this.notifyMediaInfoToSource();
		AudioDataSender.ControlCommand(4);
		switch (toDefinition) {
        case 10:
        case 16:
        case 19:
            if (mDanmakuSwitch && !SharePrefereceUtil.getInstance().isEvaluationMode()) {
                setDanmaku(false, false);
            }
            break;
        }
		// Completes the step-down started by command 59923. Danmaku is re-enabled 2 s later,
		// provided the same media is active and the definition is not one of 10/16/19.
		if (this.mAutoEnableDanmaku) {
			this.mAutoEnableDanmaku = false;
			final MediaData media = this.mPlayer.getCurrMedia();
			this.mHandler.postDelayed(new Runnable() {
				public void run() {
					if (media == VideoModule.this.mPlayer.getCurrMedia()) {
						switch (VideoModule.this.mPlayer.getState()) {
						case END:
						case IDLE:
						case INITIALIZED:
						case ERROR:
							break;
						default:
							switch (VideoModule.this.mPlayer.getDefinition()) {
							case 10:
							case 16:
							case 19:
								break;
							default:
					            setDanmaku(true, true);
								break;
							}
							break;
						}
					}
				}
			}, 2000);
		}
	}

	public void onDefinitionChangeFailed(int fromDefinition, int toDefinition, String reason) {
		this.updateDebugWindowStreamRate(fromDefinition);
		this.notifyMediaInfoToSource();
	}

	/**
	 * No network closes the player outright. Otherwise mNeedSRCRetry is computed first because
	 * mRetryRunnable reads it, and the error reaches handleError only when no retry was started.
	 */
	public void onError(int what, String msg, Object extra) {
		if (!this.closePlayerWhenNoNet()) {
			MediaInfo info = getMediaInfo();
			if (info != null && info.qiyiInfo != null) {
				this.mNeedSRCRetry = "104,A00000-501".equals(msg) && !"02022001010000000000-06022001030000000000-04".equals(info.qiyiInfo.platform);
				Log.d("VideoModule", "needSRCRetry=" + this.mNeedSRCRetry + " last platform=" + info.qiyiInfo.platform);
			}
			if (!this.checkRetry(msg)) {
				// Code 14005 while playing as the main user refreshes that user's authorization
				// before the error is handled.
				if (what == 14005 && this.mPlayer.getActiveUser() != null
						&& this.mPlayer.getActiveUser().equals(this.mPlayer.getMainUser())) {
					this.refreshMainUserAuth();
				}
				this.handleError(what, msg, extra, false);
			}

		}
	}

	/**
	 * Matches the ControlCommand(2) sent in successSeekTo/successSetEarphoneResync with
	 * ControlCommand(4). The overlay is reset to the new position, having been hidden in
	 * startSeekTo.
	 */
	public void onSeekCompleted(long position) {
		if (this.mAudioDataSenderSeekCount > 0) {
			AudioDataSender.ControlCommand(4);
			--this.mAudioDataSenderSeekCount;
		}
		mDanmaku.resetFirstTime(true);
		mDanmaku.seekTo(mPlayer.getCurPosition());
		if(mDanmakuSwitch){
		    mDanmaku.show(false);
		}
	}

	public void onBufferUpdate(long bufferedTimeInMs) {
		this.updateDebugWindowBufferedTime(bufferedTimeInMs);
		this.mLevelMonitor.updateBufferLevel((int) bufferedTimeInMs);
	}

	/**
	 * Buffering with no network closes the player, except for local files and in LTE mode. A URI
	 * without a scheme counts as non-local through the caught exception.
	 */
	public void onBufferStateChanged(boolean isBuffering) {
		if (isBuffering) {
			boolean isLocal = false;
			try {
				isLocal = "file".equalsIgnoreCase(mPlayer.getCurrMedia().getUri().getScheme());
			} catch (Exception e) {
			}
			if (!RK4GUtils.isInLTEMode() && !isLocal && !NetProfile.isAvaliable()) {
				this.closePlayer(false);
			}
		}

	}

	public void onVideoAreaChanged(int x, int y, int width, int height) {
	}

	/**
	 * With a coupon that can restart the video, playback resumes near the preview end. Otherwise
	 * it is reported as ERROR_PREVIEW_END, which handleError turns into a login or purchase
	 * prompt.
	 */
	public void onPreviewEnd() {
		if (this.mCouponUtil.needRestartVideo()) {
			this.restartVideoByCoupon(this.mLastPreviewTime);
		} else {
			this.handleError(3, "504", (Object) null, true);
		}

	}

	public void onTryAndSee(int previewMode, int previewType, int previewTime, int tipType) {
		// previewTime is in minutes; for example 6 becomes 360000 ms.
		this.mLastPreviewTime = (long) previewTime * 60L * 1000L;
		if (this.mPlayer.getActiveUser() != null && this.mPlayer.getActiveUser().equals(this.mPlayer.getMainUser())) {
			// Auto-use of a coupon is armed only for preview type 1 with tip type 3, and tip type
			// 1 refreshes authorization.
			this.mCouponUtil.setNeedAutoUse(previewType == 1 && tipType == 3);
			if (previewType == 1 && tipType == 1) {
				this.refreshMainUserAuth();
			}
		}

		MediaInfo info = this.getMediaInfo();
		if (info != null) {
			this.mCouponUtil.startAutoUse(info.qiyiInfo);
			if (this.mPlayer.getState() != PlayerState.PLAYING) {
				this.mCouponUtil.pause();
			}
		}

	}

	public void onADPlaying() {
	}

	public void onLiveStoped() {
		// Reports state 3 directly; notifyMediaInfoToSource() itself never sends 3.
		this.notifyMediaInfoToSource(3);
	}
    
	public void onLiveEpisodeMessage(LiveEvent liveEvent) {
		if ("allEposidePlayComplete".equals(liveEvent.msgType) || "cannotPlayEposide".equals(liveEvent.msgType)) {
			this.mLiveAllEpisodeEnd = true;
		}
	}

	public void onShowSubtitle(String langString) {
	}

	public void onBufferStucked(String reason) {
	}

	/**
	 * A start timeout or buffer timeout gets the same retry chance as a player error before it is
	 * handled as an error.
	 */
	public void onStartTimeout() {
		if (!this.checkRetry(null)) {
			this.handleError(ERROR_START_TIMEOUT, "-1017003", null, true);
		}

	}

	public void onBufferTimeout() {
		if (!this.checkRetry(null)) {
			this.handleError(ERROR_BUFFER_TIMEOUT, "-1017004", null, true);
		}

	}

	public void onScreenStillQuit(int duration, boolean isQuitByself, String splayerScreenStillPixelDesc) {
	}

	public void onAudioByPass(boolean enable) {
		this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60424, enable ? 1L : 0L, (Object)null);
	}

	public void onVideoChannelChanged(String fromKey, String toKey, Uri fromUri, Uri toUri) {
		this.notifyMediaInfoToSource();
		AudioDataSender.ControlCommand(4);
	}

	public void onVideoChannelChangeFailed(String fromKey, String toKey, Uri fromUri, Uri toUri, String reason) {
		this.notifyMediaInfoToSource();
	}

	public void onBackupSwitch(String type, String fromPlayerTag, String toPlayerTag) {
		QimoDebug.getInstance().updatePlayerType(this.mPlayer.getPlayerTag());
	}

	public void onDefinitionsPrepared() {
		this.notifyMediaInfoToSource();
	}

	public void onRetryDefinition(PlayerState state, int definition) {
	}

	public void onUserChoosed(String reason, UserInfo fromUser, UserInfo toUser, Object extro) {
		// For a try-and-see switch away from the main user, extro is a JSON text with
		// "previewType" and data.tip_type, which select coupon and auth handling as in
		// onTryAndSee.
		if ("tryAndSee".equals(reason) && fromUser != null && fromUser.equals(this.mPlayer.getMainUser())) { 
			String json = (String) extro;
			if (!TextUtils.isEmpty(json)) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject obj = parser.parse(json).getAsJsonObject();
					int previewType = obj.get("previewType").getAsInt();
					int tipType = obj.get("data").getAsJsonObject().get("tip_type").getAsInt();
					this.mCouponUtil.setNeedAutoUse(previewType == 1 && tipType == 3);
					if (previewType == 1 && tipType == 1) {
						this.refreshMainUserAuth();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if ("error".equals(reason) && fromUser != null && fromUser.equals(this.mPlayer.getMainUser())) {
			this.refreshMainUserAuth();
		}

	}

	public void onMediaServerKilled() {
	}

	public void onAudioTrackChanged(TrackData fromTrack, TrackData toTrack) {
		this.notifyMediaInfoToSource();
	}

	public void onAudioTrackChangeFailed(TrackData fromTrack, TrackData toTrack, String reason) {
		this.notifyMediaInfoToSource();
	}

	@Override
	public void onSubtitleTrackChanged(TrackData fromTrack, TrackData toTrack) {
		notifyCurrentSubtitle();		
	}

	@Override
	public void onSubtitleTrackChangeFailed(TrackData fromTrack, TrackData toTrack, String reason) {
		notifyCurrentSubtitle();
		notifyMediaInfoToSource();
	}

	/**
	 * Methods tagged with InvokeMonitor annotations are called around the named SimplePlayer
	 * method. This one reattaches the stored surface each time initialize succeeds.
	 */
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("initialize")
	public void successInitialize(Context context) {
		this.mPlayer.setWindow(this.mSurfaceView);
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("setDefinition")
	public void successSetDefinition(int definition) {
		this.updateDebugWindowStreamRate(definition);
		this.notifyMediaInfoToSource();
		// A definition change also sends both play records, so the history holds the current
		// position.
		this.sendQiyiPlayRecordToCloud(this.mPlayer.getCurPosition());
		this.sendLandeRelAppRecordToCloud(this.mPlayer.getCurPosition(), this.mPlayer.getDuration());
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("setDefinitionWithUri")
	public void successSetDefinitionWithUri(int definition, Uri uri, Map<String, String> toHeaders) {
		this.updateDebugWindowStreamRate(definition);
		this.notifyMediaInfoToSource();
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("changeVideoChannel")
	public void successChangeVideoChannel(String key, Uri uri, Map<String, String> headers) {
		this.notifyMediaInfoToSource();
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("setNextMedia")
	public void successSetNextMedia(MediaData media) {
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("clearNextMedia")
	public void successClearNextMedia() {
		this.notifyMediaInfoToSource();
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	@InvokeMonitor.InvokeObserver.TargetMethod("seekTo")
	public void startSeekTo(long pos) {
		mLevelMonitor.reset();
		if (mDanmakuSwitch) {
			mDanmaku.hide();
		}
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("seekTo")
	public void successSeekTo(long pos) {
		// Each successful seek or resync sends ControlCommand(2) and bumps the counter that
		// onSeekCompleted pays down.
		AudioDataSender.ControlCommand(2);
		++this.mAudioDataSenderSeekCount;
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("setEarphoneResync")
	public void successSetEarphoneResync() {
		AudioDataSender.ControlCommand(2);
		++this.mAudioDataSenderSeekCount;
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.FAIL)
	@InvokeMonitor.InvokeObserver.TargetMethod("setEarphoneResync")
	public void failSetEarphoneResync(Exception e) {
		AudioDataSender.ControlCommand(1);
		LandeRelToast.makeText(this.mContext, StringUtils.getString(R.string.earphone_sync_fail), 2000L).show();
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	@InvokeMonitor.InvokeObserver.TargetMethod("setMedia")
	public void startSetMedia(MediaData media) {
		this.mLevelMonitor.reset();
		this.mLiveAllEpisodeEnd = false;
		this.mLastErrorCode = ERROR_NONE;
		this.mAudioDataSenderSeekCount = 0;
		this.mRetryThread = null;
		this.mAutoEnableDanmaku = false;
		setQiyiPanQsvUrl(media);
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.START)
	@InvokeMonitor.InvokeObserver.TargetMethod("stop")
	public void startStop() {
		// Captured before stop, since the player's position and duration are no longer valid once
		// it has stopped.
		this.mStopPosition = this.mPlayer.getCurPosition();
		this.mStopDuration = this.mPlayer.getDuration();
	}

	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("stop")
	public void successStop() {
		// Skipped while an episode countdown stops the player, so that stop leaves no record.
		if (!this.mIgnoreStopPlayRecord) {
			this.sendQiyiPlayRecordToCloud(this.mStopPosition);
			this.sendLandeRelAppRecordToCloud(this.mStopPosition, this.mStopDuration);
		}
	}

	/**
	 * Maps a requested definition to one the player supports. Non-qiyi values and Dolby-only
	 * switches pass through unchanged. Otherwise it looks for an exact clarity match that keeps
	 * the current Dolby and the requested HVC need, then the nearest lower match, then the nearest
	 * higher one.
	 */
	private int findFittestDefinition(int newDef) {
		if (!VideoDefinition.isQiyi(newDef)) {
			Log.d("VideoModule", "findFittestDefinition, not qiyi definition, use origin");
		} else {
			int oldDef = this.mPlayer.getDefinition();
			if (VideoDefinition.minusDolby(newDef) != VideoDefinition.minusDolby(oldDef)
					&& VideoDefinition.minusDolbyHVC(newDef) != VideoDefinition.minusDolbyHVC(oldDef)) {
				Log.d("VideoModule", "findFittestDefinition, convert definition to fittest...");
				int fittestDef = newDef;
				int[] defList = this.mPlayer.getSupportDefinitions();
				if (defList == null) {
					newDef = fittestDef;
				} else {
                    // The Dolby requirement comes from the current definition and the HVC
                    // requirement from the requested one.
                    boolean needDolby = VideoDefinition.isQiyiDolby(oldDef);
					boolean needHVC = VideoDefinition.isQiyiHVC(newDef);
					int fittestHigherDef = Integer.MIN_VALUE;
					int fittestLowerDef = Integer.MIN_VALUE;
					for (int d1 : defList) {
						if (!needDolby || VideoDefinition.isQiyiDolby(d1)) {
							if (!needHVC || VideoDefinition.isQiyiHVC(d1)) {
								if (VideoDefinition.compareQiyiClarity(d1, newDef) == 0) {
									Log.d("VideoModule", "findFittestDefinition, find def. src: " + newDef + ", dst:" + d1);
									fittestDef = d1;
									return fittestDef;
								}
								if (VideoDefinition.compareQiyiClarity(d1, newDef) > 0) {
									if (fittestHigherDef == Integer.MIN_VALUE
											|| VideoDefinition.compareQiyiClarity(d1, fittestHigherDef) < 0) {
										fittestHigherDef = d1;
									}
								} else if (VideoDefinition.compareQiyiClarity(d1, newDef) < 0) {
									if (fittestLowerDef == Integer.MIN_VALUE
											|| VideoDefinition.compareQiyiClarity(d1, fittestLowerDef) > 0) {
										fittestLowerDef = d1;
									}
								}

							}
						}
					}
					// A lower match is preferred over a higher one. If neither exists, the
					// requested value is returned as it is.
					if (fittestLowerDef != Integer.MIN_VALUE) {
						fittestDef = fittestLowerDef;
					} else if (fittestHigherDef != Integer.MIN_VALUE) {
						fittestDef = fittestHigherDef;
					}
					Log.d("VideoModule", "findFittestDefinition, convert done. src: " + newDef + ", dst:" + fittestDef);
					newDef = fittestDef;
				}
			} else {
				Log.d("VideoModule", "findFittestDefinition, switch dolby, use origin");
			}
		}
		return newDef;
	}

	/**
	 * Returns the media being started by startPlayer if there is one. While the boot lock is held
	 * it returns null, otherwise the origin info of the player's current media, or null when the
	 * player has none.
	 */
	private MediaInfo getMediaInfo() {
		MediaInfo mTmpStartMediaInfo;
		if (this.mTmpStartMediaInfo != null) {
			mTmpStartMediaInfo = this.mTmpStartMediaInfo;
		} else {
			mTmpStartMediaInfo = null;
			if (!this.mBootingLock) {
				try {
					mTmpStartMediaInfo = (MediaInfo) this.mPlayer.getCurrMedia().getExtra("origin");
				} catch (Exception e) {
				}
			}
		}
		return mTmpStartMediaInfo;
	}

	private MediaInfo getNextMediaInfo() {
		MediaInfo info = null;
		try {
			info = (MediaInfo) this.mPlayer.getNextMedia().getExtra("origin");
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Holds the next media that a restart carried along in setMediaAndStart, so
	 * setNextMediaAsynAndNotifyPrepare can reuse it instead of fetching.
	 */
	private MediaInfo getRetryNextMediaInfo() {
		MediaInfo info = null;
		try {
			info = (MediaInfo) this.mPlayer.getCurrMedia().getExtra("retry_next_media");
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Loads media ahead of boot, but only while the work mode is IDLE. A repeated preload of the
	 * same URI is ignored, and a new one replaces the old and restarts the 5 min timeout.
	 */
	private void preloadPlayer(MediaInfo info) {
		int originThreadPriority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(-20);
		synchronized (this.mPlayer) {
			Log.d("VideoModule", "preloadPlayer");
			if (this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.IDLE) {
				MediaWrapper media = MediaWrapper.wrap(info);
				if (!this.mIsPreloaded || !this.isSameMedia(media.mediaData(), this.mPlayer.getCurrMedia())) {
					this.initPlayer();
					this.mIsPreloaded = true;
					for (VideoEventListener l : this.mListeners) {
						l.onPreloadPlayer(info);
					}
					// Errors are reported to listeners but not handled, so a bad preload does not
					// touch the source or release anything.
					if (!this.checkBeforePlayError(media, false)) {
						this.setMediaAndStart(info, (Integer) null, (MediaInfo) null, false, false, true);
					}
					this.mHandler.removeCallbacks(this.mPreloadTimeoutRunnable);
					this.mHandler.postDelayed(this.mPreloadTimeoutRunnable, PRELOAD_TIMEOUT);
				}
			}
		}
		Process.setThreadPriority(originThreadPriority);
	}

	/**
	 * Releases the player only when still IDLE. If boot already switched to VIDEO, the preloaded
	 * player is kept for playback.
	 */
	private void endPreloadPlayer() {
		synchronized (this.mPlayer) {
			Log.d("VideoModule", "endPreloadPlayer");
			this.mHandler.removeCallbacks(this.mPreloadTimeoutRunnable);
			if (this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.IDLE) {
				this.releasePlayer();
				this.mIsPreloaded = false;
			}

		}
	}

	/**
	 * Resets per-session state and re-creates the player. stop must come before initialize so that
	 * the old media is torn down first.
	 */
	private void initPlayer() {
		synchronized (this.mPlayer) {
			this.mNetLiveChecker.update();
			this.mQRLoginHelper.resetLoginQRThread();
			this.mLastErrorCode = ERROR_NONE;
			this.mLiveAllEpisodeEnd = false;
			this.mLevelMonitor.reset();
			this.mCouponUtil.cancelAutoUse();
			synchronized (this.mLiveChannelsLock) {
				this.mLiveChannels = null;
			}
			this.mCurrentChannel = null;
			this.mManualChangedChannels = false;
			this.mAutoEnableDanmaku = false;
			this.mEpisodeCountDownStopPic = null;
			SimplePlayer.setPlayerTimeoutListener(new VideoModule.MyTimeoutListener());
			this.mPlayer.stop();
			this.mPlayer.initialize(this.mContext);
			this.mPlayer.flushCallback();
			this.mPlayer.setBufferTimeout(BUFFER_TIMEOUT);
		}
	}

	/**
	 * Enters VIDEO mode and waits for the start command. A preloaded player is kept as it is, the
	 * fetch generation moves on so earlier fetches are dropped, and the init timeout is armed.
	 */
	private void bootPlayer(MediaService.BootPlayerBundle bundle) {
		this.mIsBooting = true;
		this.isVideoPlayEnd = false;
		int originThreadPriority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(-20);
		synchronized (this.mPlayer) {
			Log.d("VideoModule", "bootPlayer");
			this.mHandler.removeCallbacks(this.mPreloadTimeoutRunnable);
			// Holds getMediaInfo at null until startPlayer supplies the new media, so reports do
			// not describe the previous media.
			this.mBootingLock = true;
            if (bundle != null) {
                this.mVoicePush = bundle.isVoicePush;
            }
			PlayerPropObserver.WorkMode oldWorkState = this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE);
            this.mProp.set("work_mode", PlayerPropObserver.WorkMode.VIDEO);
			for (VideoEventListener l : this.mListeners) {
                l.onBootPlayer(oldWorkState, PlayerPropObserver.WorkMode.VIDEO, bundle);
			}

			if (!this.mIsPreloaded) {
				this.initPlayer();
			}

			this.notifyRetryStatus();
			this.mHandler.removeCallbacks(this.mInitTimeOutRunnable);
			if (this.mMobileTrafficPauseRunnable != null) {
				this.mHandler.removeCallbacks(this.mMobileTrafficPauseRunnable);
			}
			this.mMobileTrafficPauseRunnable = null;
			this.mHandler.postDelayed(this.mInitTimeOutRunnable, INIT_TIMEOUT);
			// Sent with mService directly, since sendCmdToSrcIfAllowed would drop it while
			// mIsBooting is set.
			this.mService.sendCmd(MediaService.Node.ActiveSource(), 60417, 0L, null);
			++this.mFetchFlag;
			this.mQimoState = Integer.MIN_VALUE;
		}
		Process.setThreadPriority(originThreadPriority);
		this.mIsBooting = false;
	}

	private void releasePlayer() {
		synchronized (this.mPlayer) {
			this.mQRLoginHelper.resetLoginQRThread();
			this.mCouponUtil.cancelAutoUse();
			this.mLevelMonitor.reset();
			this.mHandler.removeCallbacks(this.mInitTimeOutRunnable);
			this.mPlayer.stop();
			this.mPlayer.release();
			SimplePlayer.setPlayerTimeoutListener((PlayerTimeoutMonitor.TimeoutListener) null);
			synchronized (this.mLiveChannelsLock) {
				this.mLiveChannels = null;
			}
			this.mCurrentChannel = null;
			this.mManualChangedChannels = false;
			this.mAutoEnableDanmaku = false;
		}
	}

	/**
	 * Acts only in VIDEO mode. It notifies listeners, releases the player and danmaku, tells the
	 * source, bumps the fetch generation and then switches the work mode to the node given by
	 * next.
	 */
	private void closePlayer(int next, boolean forceClosePlayer) {
		boolean needGc = false;
		synchronized (this.mPlayer) {
			Log.d("VideoModule", "closePlayer");
			if (this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.VIDEO) {
				// 1 tells the source that playback ended on its own (set by
				// closePlayerWhenPlayEnd) rather than being closed.
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60431, this.isVideoPlayEnd ? 1 : 0, (Object)null);
				boolean isDongle = LandeRelFeatureUtils.getInstance().isDongle();
				// On dongle builds the work mode changes before teardown; on other builds it
				// changes at the end.
				if (isDongle) {
					this.changeWorkMode(next);
				}
				for (VideoEventListener l : this.mListeners) {
					l.onClosePlayer();
				}
				this.releasePlayer();
				this.cancelTrafficToast(PlayerState.IDLE);
				this.updatePumaP2PConfig();
				this.updatePreDeployState();
                mDanmaku.destory();
				mSurfaceView = null;
				mDanmakuContainer = null;
				if (mMobileTrafficPauseRunnable != null) {
					mHandler.removeCallbacks(mMobileTrafficPauseRunnable);
				}
				mMobileTrafficPauseRunnable = null;
				notifyRetryStatus();
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60419, 0, (Object)null);
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60420, 0, forceClosePlayer);
				++mFetchFlag;
				needGc = true;
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60430, 0,(Object)null);
				if (!isDongle) {
					changeWorkMode(next);
				}

			}
		}

		// Collection is requested after leaving the lock so that it does not hold other threads on
		// mPlayer.
		if (needGc) {
			System.gc();
		}

	}

	private void closePlayer(boolean forceClosePlayer) {
		if (!this.mIsBooting) {
			this.closePlayer(0, forceClosePlayer);
		}

	}

	/**
	 * Node values 177-180 switch to VIDEO, AUDIO, IMAGE or MIRROR through SWITCHING. Anything
	 * else, including 0 from closePlayer(boolean), goes straight to IDLE.
	 */
	private void changeWorkMode(int next) {
		switch (next) {
		case 177:
			this.mProp.set("work_mode", PlayerPropObserver.WorkMode.SWITCHING);
			this.mProp.set("next_mode", PlayerPropObserver.WorkMode.VIDEO);
			break;
		case 178:
			this.mProp.set("work_mode", PlayerPropObserver.WorkMode.SWITCHING);
			this.mProp.set("next_mode", PlayerPropObserver.WorkMode.AUDIO);
            break;
		case 179:
			this.mProp.set("work_mode", PlayerPropObserver.WorkMode.SWITCHING);
			this.mProp.set("next_mode", PlayerPropObserver.WorkMode.IMAGE);
            break;
		case 180:
			this.mProp.set("work_mode", PlayerPropObserver.WorkMode.SWITCHING);
			this.mProp.set("next_mode", PlayerPropObserver.WorkMode.MIRROR);
			break;
		default:
			this.mProp.set("work_mode", PlayerPropObserver.WorkMode.IDLE);
            this.mProp.set("next_mode", PlayerPropObserver.WorkMode.IDLE);
            break;
		}

	}

	/**
	 * Closes on END only after a completed play, or after a live "all episodes ended" message,
	 * when no error is recorded and no countdown is holding the player.
	 */
	private boolean closePlayerWhenPlayEnd(PlayerState fromState, PlayerState toState) {
		boolean closed = true;
		if (this.mLastErrorCode == ERROR_NONE && this.mEpisodeCountDownStopPic == null && toState == PlayerState.END
				&& (fromState == PlayerState.COMPLETED || this.mLiveAllEpisodeEnd)) {
			this.isVideoPlayEnd = true;
			this.closePlayer(false);
		} else {
			closed = false;
		}

		return closed;
	}

	/**
	 * Handles COMPLETED while a countdown marker is set. The end picture is shown only for cid
	 * "15" or "4" and a readable file. Otherwise, and for the "-1" marker, the player is closed
	 * with a toast.
	 */
	private void handleEpisodeCount(PlayerState toState) {
		if (this.mEpisodeCountDownStopPic != null && toState == PlayerState.COMPLETED) {
			Log.d("VideoModule", "handleEpisodeCount, pic: " + this.mEpisodeCountDownStopPic);
			if (!"-1".equals(this.mEpisodeCountDownStopPic)) {
				MediaInfo info = this.getMediaInfo();
				String cid = null;
				if (info != null && info.qiyiInfo != null) {
					cid = info.qiyiInfo.cid;
				}

				Log.d("VideoModule", "handleEpisodeCount, cid: " + cid);
				boolean needPic = cid != null && ("15".equals(cid) || "4".equals(cid));
				File pic = new File(this.mEpisodeCountDownStopPic);
				Object picObj;
				if (needPic && pic.exists() && pic.isFile()) {
					// A GIF89a file is decoded as a Movie so it can animate; other files are
					// decoded as a drawable.
					if (this.isGif(pic)) {
						picObj = Movie.decodeFile(pic.getAbsolutePath());
					} else {
						picObj = BitmapDrawable.createFromPath(pic.getAbsolutePath());
					}
					if (picObj != null) {
						synchronized (this.mPlayer) {
							for (VideoEventListener l : this.mListeners) {
								l.onShowEndPicture(picObj);
							}
							// The play record is skipped for this stop, and the flag is cleared
							// again at once.
							this.mIgnoreStopPlayRecord = true;
							this.mPlayer.stop();
							this.mIgnoreStopPlayRecord = false;
							this.mPlayer.release();
							this.notifyMediaInfoToSource(3);
							return;
						}
					} else {
						Log.d("VideoModule", "handleEpisodeCount, can not decode pic");
					}
				} else {
					Log.d("VideoModule", "handleEpisodeCount, can not read pic or cid not match");
				}
			}
			this.mIgnoreStopPlayRecord = true;
			this.closePlayer(false);
			this.mIgnoreStopPlayRecord = false;
			LandeRelToast.makeText(this.mContext, R.string.video_episode_countdown_quit_tip, 3500).show();
		}
	}

	private boolean closePlayerWhenNoNet() {
		boolean closed = false;
		if (!RK4GUtils.isInLTEMode() && !NetProfile.isAvaliable()) {
			this.closePlayer(false);
			closed = true;
		}

		return closed;
	}

	/**
	 * Blocks until the source answers, which is why every caller runs on mExecutor.
	 */
	private MediaInfo fetchMedia(int session, int order) {
		Log.d("VideoModule", "start fetch media");
		this.mService.fetchMediaFrom(MediaService.Node.ActiveSource(), session, order);
		Log.d("VideoModule", "end fetch media");
		return this.mService.getMedia();
	}

	private boolean checkFetchFlag(int orgFlag) {
		boolean changed = orgFlag != this.mFetchFlag;
		Log.d("VideoModule", "check fetch flag result: " + changed);
		return changed;
	}

	/**
	 * The generation is captured on the calling thread. A boot or close that happens before the
	 * task runs makes it skip the fetch.
	 */
	private void startPlayerAsyn(final boolean isBuyStart, final int session) {
		final int orgFlag = this.mFetchFlag;
		this.mExecutor.execute(new Runnable() {
			public void run() {
				for (VideoEventListener l : VideoModule.this.mListeners) {
					l.onFetchMedia();
				}
				if (!VideoModule.this.checkFetchFlag(orgFlag)) {
					MediaInfo info = VideoModule.this.fetchMedia(session, MediaManager.FetchMode.HEAD.ordinal());
					if (isBuyStart && info != null && info.qiyiInfo != null) {
						// A purchase start resumes 3 s before the preview end; for example a
						// 360000 ms preview gives history 357000.
						info.qiyiInfo.history = VideoModule.this.mLastPreviewTime - 3000L;
					}
					VideoModule.this.startPlayer(info);
				}
			}
		});
	}

	/**
	 * Checks in order: info error, forbidden, old app version, not playable. The first hit
	 * notifies listeners, calls handleError only when asked, and makes the method return true.
	 */
	private boolean checkBeforePlayError(MediaWrapper media, boolean handleError) {
		boolean hasError = true;
		String mediaInfoError = media.containError();
		if (mediaInfoError != null) {
			for (VideoEventListener l : this.mListeners) {
				l.onMediaInfoError(mediaInfoError);
			}
			if (handleError) {
				this.handleError(VideoModule.ERROR_MEDIA_INFO, mediaInfoError, null, true);
			}
		} else if (media.isForbidden()) {
			for (VideoEventListener l : this.mListeners) {
				l.onMediaForbidden();
			}
			if (handleError) {
				this.handleError(ERROR_MEDIA_FORBIDDEN, "-1017001", null, true);
			}
		} else if (media.isLowTvgAppVersion()) {
			for (VideoEventListener l : this.mListeners) {
				l.onLowTvgAppVer();
			}
			if (handleError) {
				this.handleError(ERROR_LOW_TVG_APP_VER, "-1017007", null, true);
			}
		} else if (!media.canPlay()) {
			for (VideoEventListener l : this.mListeners) {
				l.onCanNotPlayer();
			}
			if (handleError) {
				this.handleError(ERROR_CAN_NOT_PLAY, "-1017005", null, true);
			}
		} else {
			hasError = false;
		}
		return hasError;
	}
	
	/**
	 * For a finished download matching the media's cacheId, the media info is pointed at the local
	 * file. Its definition and the comma list from the task extras are copied, so "4,5,10" becomes
	 * {4, 5, 10}.
	 */
	private void buildCacheInfo(MediaWrapper media,MediaInfo info){
		String cacheId = media.getCacheId();
		if(!TextUtils.isEmpty(cacheId) && !media.isCacheVideo()){
			DownloadTask task = SimplePlayer.downloadTaskList().getTask(cacheId);
			if(task!=null && task.getState() == DownloadState.FINISH){
				int[] reslist = null;
				try{
					String rlstr = task.getExtra("reslist");
					if(!TextUtils.isEmpty(rlstr)){
						String[] rstrs = rlstr.split(",");
						int[] tmp = new int[rstrs.length];
						for(int i = 0; i < tmp.length; ++i){
							tmp[i] = Integer.parseInt(rstrs[i]);
						}
						reslist = tmp;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				if(info.qiyiInfo!=null){
					info.qiyiInfo.local_path = task.getPath();
					info.qiyiInfo.isCache = true;
					info.qiyiInfo.res = Integer.parseInt(task.getExtra("res"));
					info.qiyiInfo.resList = reslist;
				}else if(info.videoInfo!=null){
					info.videoInfo.uri = "file://" + task.getPath();
					info.videoInfo.isCache = true;
					info.videoInfo.res = task.getExtra("res");
					info.videoInfo.resFakeList = reslist;
				}
			}
		}		
	}

	/**
	 * Consumes a fetched media. It applies the cache info, sets up live routes, lifts the boot
	 * lock and starts playback if the work mode is still VIDEO, then resets the stretch mode.
	 */
	private void startPlayer(MediaInfo info) {
		Log.d("VideoModule", "startPlayer");
		int originThreadPriority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(-20);
		if (info == null) {
			Log.d("VideoModule", "info is null, return");
		} else {
			synchronized (this.mPlayer) {
				this.mTmpStartMediaInfo = info;
				MediaWrapper media = MediaWrapper.wrap(info);
				buildCacheInfo(media, info);
				String provider = media.getProvider();
				synchronized (this.mLiveChannelsLock) {
					// A provider listed by NetLiveChecker marks the media as live and creates the
					// route list.
					if (this.mLiveChannels == null && this.mNetLiveChecker.check(provider)) {
						this.mLiveChannels = new LinkedList<VideoModule.LiveChannel>();
					}
					if (this.mLiveChannels != null) {
						int def = Integer.MIN_VALUE;
						String url = null;
						try{
							url = info.videoInfo.uri;
							def = Integer.parseInt(info.videoInfo.res);
						}catch(Exception e){}
						LiveChannel ll = new LiveChannel(info, def, url);
						// The route now playing is marked as tried, so a retry picks a different
						// candidate.
						ll.canTry = false;
						addLiveChanel(ll);
						mCurrentChannel = ll;
					}
				}
				this.mBootingLock = false;
				this.mHandler.removeCallbacks(this.mInitTimeOutRunnable);				
				// A close that ran while the fetch was pending leaves the mode non-VIDEO, and then
				// nothing is started.
				if (this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.VIDEO) {
					for (VideoEventListener l : this.mListeners) {
						l.onStartPlayer(info);
					}
					if (!this.checkBeforePlayError(media, true)) {
						this.setMediaAndStart(info, (Integer) null, (MediaInfo) null, false, false, false);
						this.notifyMediaInfoToSource(5);
						QimoDebug.getInstance().updateDecodeType(SimplePlayer.getCodecType());
						QimoDebug.getInstance().updatePlayerType(this.mPlayer.getPlayerTag());
					}

				}
                changeStretchMode(0);
				this.mTmpStartMediaInfo = null;
			}
			Process.setThreadPriority(originThreadPriority);
		}
	}

	private boolean isSameMedia(MediaData data, MediaData currMedia) {
		return data.getUri().equals(currMedia.getUri());
	}

	/**
	 * Per-media player setup. It applies the region and telecom options, re-initializes the player
	 * and chooses the users, then sets the start timeout by provider (180000 ms, 90000 ms for live
	 * providers, otherwise 60000 ms).
	 */
	private void configPlayerBeforeSetMedia(MediaWrapper media, String provider) {
		SimplePlayer.setOpenForOversea(media.isOpenForOversea());
		SimplePlayer.setTelecomParam(media.getTelecomParam());
		this.mCouponUtil.cancelAutoUse();
		this.mPlayer.initialize(this.mContext);

		UserInfo backupUser = null;
		UserInfo mainUser = media.mainUser();
		mPlayer.setMainUser(mainUser);
		mCouponUtil.setMainUser(mainUser);
		
		// Voice-pushed media play with the stored QR login as backup user; when that login is too
		// old the backup user is cleared.
		if (this.mVoicePush == 1) {
			long authTime = SharePrefereceUtil.getInstance().getVoiceQRAuthTime();
			backupUser = null;
			// voice QR authorization is reused for 24 hours
			if (System.currentTimeMillis() - authTime <= 86400000L) {
				String auth = SharePrefereceUtil.getInstance().getVoiceQRAuth();
				backupUser = new UserInfo();
				backupUser.setMemberType(UserInfo.MemberType.NOT_MEMBER);
				backupUser.setPassportCookie(auth);
				backupUser.setPassportId("");
				mProp.set("acount_type", backupUser.getUseState());
			}
			this.mPlayer.setBackupUser(backupUser);
			this.mCouponUtil.setBackupUser(backupUser);
		} else {
			backupUser = media.user();
			this.mPlayer.setBackupUser(backupUser);
			this.mCouponUtil.setBackupUser(backupUser);
			if (backupUser != null) {
				mProp.set("acount_type", backupUser.getUseState());
			}
		}

		if ("baiduyun".equals(provider)) {
			this.mPlayer.setStartTimeout(3 * DEFAULT_START_TIMEOUT);
		} else if (this.mNetLiveChecker.check(provider)) {
			this.mPlayer.setStartTimeout(DEFAULT_START_TIMEOUT + DEFAULT_START_TIMEOUT / 2);
		} else {
			this.mPlayer.setStartTimeout(DEFAULT_START_TIMEOUT);
		}

		if ("wovideo".equals(provider)) {
			this.mNeedCheckDuration = false;
		} else {
			this.mNeedCheckDuration = true;
		}

	}

	/**
	 * startDef forces a start definition, retryNextMedia keeps the queued next item across a
	 * restart, and the two flags tag how the start was authorized. preload only loads the media
	 * without starting or reporting.
	 */
	private void setMediaAndStart(MediaInfo info, Integer startDef, MediaInfo retryNextMedia, boolean couponUsed,
			boolean voiceQrUsed, boolean preload) {
		MediaWrapper media = MediaWrapper.wrap(info);
		if (media != null) {
			String provider = media.getProvider();
			MediaData data = media.mediaData();
			if (startDef != null) {
				data.setExtra("start_definition", startDef);
				data.setExtra("retry_type", "none");
			}

			if (retryNextMedia != null) {
				data.setExtra("retry_next_media", retryNextMedia);
			}

			data.setExtra("coupon_used", couponUsed);
			data.setExtra("voice_qr_used", voiceQrUsed);
			long delayInMs = EarphoneController.sLastVideoDelay;
			boolean isEarphoneOpen = AudioDataSender.isStarted;
			data.setExtra("earphone_open", isEarphoneOpen);
			boolean mediaSet = true;
			if (preload) {
				this.configPlayerBeforeSetMedia(media, provider);
				this.mPlayer.setMedia(data);
			} else {
				this.mIsPreloaded = false;
				PlayerState state = this.mPlayer.getState();
				// Re-setting is skipped only when the player is already PREPARING or PREPARED on
				// the same URI. Then onStateChanged is replayed so the source still gets the state
				// reports.
				if (state != PlayerState.PREPARING && state != PlayerState.PREPARED
						|| !this.isSameMedia(data, this.mPlayer.getCurrMedia())) {
					this.configPlayerBeforeSetMedia(media, provider);
					mediaSet = this.mPlayer.setMedia(data);
				} else {
					this.onStateChanged(state, state);
				}
				if (mediaSet) {
					this.notifyRetryStatus();
					for (VideoEventListener l : this.mListeners) {
						l.onPlayerAllowP2P(this.checkPlayerAllowP2PUpload());
					}
					if (isEarphoneOpen) {
						this.mPlayer.setVideoDelay(delayInMs);
					}
	                // The danmaku switch comes from the persisted per-provider value, and the
	                // speed preference goes back to 1.0 for the new media.
	                mDanmakuSwitch = getDanmuSwitch(provider);
	                Log.i("VideoModule","get the danmuku switch of the "+provider+" is "+mDanmakuSwitch);
					SharePrefereceUtil.getInstance().setVideoSpeed(1.0f);
					initDanmukuState(mDanmakuSwitch,provider);
					this.mPlayer.setSkipVideoHeadAndTail(media.isSkipHeadAndTail());
					this.mPlayer.start();
                    prepareDanmaku(mDanmakuSwitch, provider);
					// SMB lookups can block, so the external-subtitle search runs on its own
					// thread.
					new Thread(){

						@Override
						public void run() {
							tryloadSmbExternalSubtitle(data);
						}
						
					}.start();
				}

			}
		}
	}
	
	private void tryloadSmbExternalSubtitle(MediaData media){
		if(media==null) return;
		Uri uri = media.getUri();
		if (uri != null && uri.getScheme() != null ) {
			if ("smb".equals(uri.getScheme().toLowerCase())){
				String fileName = uri.getLastPathSegment();		
				fileName = fileName.split("\\.")[0];
				String urlPath = uri.toString();
				urlPath = urlPath.substring(0,urlPath.lastIndexOf("/")+1);
				Log.d("VideoModule", "try find subtitle for " +fileName + " in " + urlPath);
				String[] subtitleSuffix={".srt",".SRT",".ass",".ASS"};
				SmbFile subtitleFile=null;
				for(String suffix:subtitleSuffix){
					try {
						SmbFile sf = new SmbFile(urlPath + fileName +suffix);
						if(sf.exists()){
							subtitleFile=sf;
							break;
						}
					} catch (IOException e) {
					}
				}
				// The current media is checked again after each slow step (lookup, read, parse),
				// so a result for a media the user has left is dropped.
				if(subtitleFile!=null && media==mPlayer.getCurrMedia()){
					Log.d("VideoModule", "find subtitle "+subtitleFile.getPath());
					String name = subtitleFile.getPath();
					// The type handed to the parser is the last three characters of the path, for
					// example "srt" or "ass".
					String type= name.length() < 3 ? name : name.substring(name.length() - 3);
					SmbFileDashInputStream fs = null;
					byte[] data = null;
					long time = SystemClock.uptimeMillis();
					try {
						long len = subtitleFile.length();
						// Files over 20 MiB are skipped, and the int cast below stays in range.
						if(len>20*1024*1024){
							Log.d("VideoModule", "subtitle too big, " + len/1024/1024);
							return;
						}
						data = new byte[(int) len];
						fs = new SmbFileDashInputStream(subtitleFile, 1, 10);
						fs.read(data);
					}catch (IOException e) {
						e.printStackTrace();
						return;
					}	finally{
						if(fs!=null){
							try {
								fs.close();
							} catch (IOException e) {								
							}
						}
					}
					Log.d("VideoModule", "read subtitle cost " + (SystemClock.uptimeMillis() - time) +"ms");
					if(media == mPlayer.getCurrMedia()){
						time = SystemClock.uptimeMillis();
						SubtitleInfo si = new SubtitleInfo(name, new BytesInfo(type, data));
						si.parse();
						Log.d("VideoModule", "parse subtitle cost " + (SystemClock.uptimeMillis() - time) +"ms");
						if(si.data==null){
							Log.d("VideoModule", "subtitle parse failed");
							return;
						}
						if(media == mPlayer.getCurrMedia()){
							List<SubtitleInfo> list = new ArrayList<SubtitleInfo>();
							list.add(si);
						    if (mPlayer.loadSubtitle(list)) {
							    mPlayer.showSubtitle(true);
						    }
						    notifyCurrentSubtitle();
						    notifyAllSubtitles();
		                    notifyMediaInfoToSource();
						}
					}					
				}				
			}
		}
	}

    /**
     * Resets the overlay for a new media. An unsupported provider gives UNSUPPORT. With the switch
     * on the state is CLOSE until onPrepared reports content; with it off the state is HIDE.
     */
    private void initDanmukuState(boolean danmakuSwitchOpen, String provider) {
        mDanmaku.hide();
		mDanmaku.destory();
        Log.d("VideoModule", "init danmaku state[switch:" + danmakuSwitchOpen + ", provider:" + provider + "]");
        mDanmaku.setDanmuSwitch(danmakuSwitchOpen);

		if (!isProviderSupportDanmaku(provider)) {
			mDanmakuStateCode = DanmakuState.UNSUPPORT;
		} else if (danmakuSwitchOpen) {
			mDanmakuStateCode = DanmakuState.CLOSE;
			mProp.set("v_danmaku_visible", true);
		} else {
			mDanmakuStateCode = DanmakuState.HIDE;
			mProp.set("v_danmaku_visible", false);
		}
		
        for (VideoEventListener listener : mListeners) {
            listener.onDanmakuStateChanged(mDanmakuStateCode.ordinal());
        }
        mProp.set("v_danmaku_found", true);
	}

    /**
     * Starts loading danmaku using the id that the provider expects: a web URL (plus a cookie for
     * one provider) or the tvId. With no id the state becomes CLOSE, and "not found" is raised
     * only if the user had the switch on.
     */
    private void prepareDanmaku(boolean danmakuSwitchOpen, String provider) {
		Log.d("VideoModule", "prepare danmaku[switch:" + danmakuSwitchOpen + ", provider:" + provider + "]");
		mDanmakuLoadState = NO_LOAD;
		if (isProviderSupportDanmaku(provider)) {
			MediaData data = mPlayer.getCurrMedia();
			if (data != null) {
				String vid = null;
				String cookie = null;
				if ("bilibili".equals(provider)) {
				    MediaInfo info = (MediaInfo) data.getExtra("origin");
				    if (info != null && info.videoInfo != null) {
				        vid = info.videoInfo.webUrl;
				        cookie = info.videoInfo.cookie;
				    }
				} else if ("acfun".equals(provider)) {
				    MediaInfo info = (MediaInfo) data.getExtra("origin");
				    if (info != null && info.videoInfo != null) {
				        vid = info.videoInfo.webUrl;
				    }
				} else if ("iqiyi".equals(provider)) {
				    MediaInfo info = (MediaInfo) data.getExtra("origin");
				    if (info != null && info.qiyiInfo != null) {
				        vid = info.qiyiInfo.tvId;
				    }
				}
				if (!TextUtils.isEmpty(vid)) {
				    Log.d("VideoModule", "get vid: " + vid + ", do prepare");

                    mDanmaku.initialize();
                    mDanmaku.setContainter(mDanmakuContainer);
                    mDanmaku.prepare(vid, provider, cookie);
				} else {
				    mDanmakuStateCode = DanmakuState.CLOSE;
                    for (VideoEventListener listener : mListeners) {
                        listener.onDanmakuStateChanged(mDanmakuStateCode.ordinal());
                    }
                    mProp.set("v_danmaku_visible", false);
                    Log.i("VideoModule","forbid to load danmu");
                    QiyiDanmakuLoader.getInstance().getStopped().set(true);
				    if (danmakuSwitchOpen) {
				        mProp.set("v_danmaku_found", false);				    
				    }
				}
			}
		}
	}

	/**
	 * Support needs the global danmaku preference or evaluation mode, plus one of three providers.
	 * The third also needs the device feature flag.
	 */
	private boolean isProviderSupportDanmaku(String provider) {
		boolean supported = false;
		if (SharePrefereceUtil.getInstance().getDanmakuSwitch() || SharePrefereceUtil.getInstance().isEvaluationMode()) {
			if ("bilibili".equals(provider)) {
				supported = true;
			} else if ("acfun".equals(provider)) {
				supported = true;
			} else if ("iqiyi".equals(provider)) {
				if (LandeRelFeatureUtils.getInstance().isDanmakuSupported()) {
					supported = true;
				}
			}
		}
		return supported;
	}

	/**
	 * With a readable end picture, the picture is shown and the player stopped and released
	 * without closing the module. An unreadable path closes the player, and an empty path or "-1"
	 * only stops it.
	 */
	private void stopPlayer(String path) {
		Log.d("VideoModule", "stopPlayer, path: " + path);
		if (!TextUtils.isEmpty(path) && !"-1".equals(path)) {
			File pic = new File(path);
			Object picObj;
			if (pic.exists() && pic.isFile()) {
				if (this.isGif(pic)) {
					picObj = Movie.decodeFile(pic.getAbsolutePath());
				} else {
					picObj = BitmapDrawable.createFromPath(pic.getAbsolutePath());
				}
				if (picObj != null) {
					synchronized (this.mPlayer) {
						for (VideoEventListener l : this.mListeners) {
							l.onShowEndPicture(picObj);
						}
						this.mPlayer.stop();
						this.mPlayer.release();
						this.notifyMediaInfoToSource(3);
						return;
					}
				} else {
					Log.d("VideoModule", "stopPlayer, can not decode pic");
				}
			} else {
				Log.d("VideoModule", "stopPlayer, can not read pic");
			}
			this.closePlayer(false);
		} else {
			this.mPlayer.stop();
		}

	}

	/**
	 * Compares only the six-byte GIF89a signature; a file that is shorter or unreadable counts as
	 * not a GIF.
	 */
	private boolean isGif(File pic) {
		FileInputStream fis = null;
		boolean isGif = false;
		try {
			fis = new FileInputStream(pic);
			byte[] header = new byte[6];
			int readed = fis.read(header);
			String head = readed > 0 ? new String(header, 0, readed) : "";
			if ("GIF89a".equals(head)) {
				isGif = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return isGif;
	}

	/**
	 * Fetches the previous item (DESC order), queues it as the next media and jumps to it.
	 */
	private void playLastMediaAsyn() {
		final int orgFlag = this.mFetchFlag;
		final int session = this.mFetchSeesion;
		this.mExecutor.execute(new Runnable() {
			public void run() {
				if (!VideoModule.this.checkFetchFlag(orgFlag)) {
					MediaInfo info = VideoModule.this.fetchMedia(session, MediaManager.FetchMode.DESC.ordinal());
					if (info != null) {
						VideoModule.this.mPlayer.clearNextMedia();
						VideoModule.this.setLastMedia(info);
						VideoModule.this.mPlayer.startNextVideo();
					}
				}
			}
		});
	}

	/**
	 * Fetches the following item (ASC order) and queues it. Saved progress is cleared so the next
	 * episode starts from the beginning; with no next item the queue is emptied.
	 */
	private void setNextMediaAsyn() {
		final int orgFlag = this.mFetchFlag;
		final int session = this.mFetchSeesion;
		this.mExecutor.execute(new Runnable() {
			public void run() {
				if (!VideoModule.this.checkFetchFlag(orgFlag)) {
					MediaInfo info = VideoModule.this.fetchMedia(session, MediaManager.FetchMode.ASC.ordinal());
					if (info == null) {
						VideoModule.this.mPlayer.clearNextMedia();
					} else {
						if (info.qiyiInfo != null) {
							info.qiyiInfo.history = 0L;
						}

						if (info.videoInfo != null) {
							info.videoInfo.playedLength = 0L;
							info.videoInfo.playedPercent = 0.0D;
						}

						VideoModule.this.setNextMedia(info);
					}
				}
			}
		});
	}

	/**
	 * Runs once per first frame. Bumping the generation under the lock drops other pending fetches
	 * of the same generation, and the carried-over next media is preferred over a fresh fetch.
	 */
	private void setNextMediaAsynAndNotifyPrepare() {
		final int orgFlag = this.mFetchFlag;
		final int session = this.mFetchSeesion;
		this.mExecutor.execute(new Runnable() {
			public void run() {
				synchronized (VideoModule.this.mPlayer) {
					if (VideoModule.this.checkFetchFlag(orgFlag)) {
						return;
					}
					++VideoModule.this.mFetchFlag;
				}
				MediaInfo info = VideoModule.this.getRetryNextMediaInfo();
				if (info == null) {
					info = VideoModule.this.fetchMedia(session, MediaManager.FetchMode.ASC.ordinal());
				}

				VideoModule.this.setNextMedia(info);
				VideoModule.this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60418, 0L,
						null);
			}
		});
	}

	/**
	 * The source is updated when either a next media was queued or a previous title exists, since
	 * both appear in the report.
	 */
	private void setNextMedia(MediaInfo mediaInfo) {
		boolean hasNext = false;
		boolean hasLast = false;
		MediaWrapper media = MediaWrapper.wrap(mediaInfo);
		if (media != null) {
			MediaData data = media.mediaData();
			if (this.mPlayer.setNextMedia(data)) {
				hasNext = true;
			}
		}

		if (!TextUtils.isEmpty(MediaManager.getInstance().getPreviousTitle())) {
			hasLast = true;
		}

		if (hasLast || hasNext) {
			this.notifyMediaInfoToSource();
		}

	}

	private void setLastMedia(MediaInfo mediaInfo) {
		MediaWrapper media = MediaWrapper.wrap(mediaInfo);
		if (media != null) {
			MediaData data = media.mediaData();
			this.mPlayer.setNextMedia(data);
		}

	}

	/**
	 * Keeps only the first error of a media, sending play records first if there was progress.
	 * With checkNet, a missing network closes the player instead. Offline-cache streams are
	 * reported as ERROR_OFFLINE.
	 */
	private void handleError(int what, String msg, Object extra, boolean checkNet) {
		if (this.mLastErrorCode == ERROR_NONE) {
			this.mLastErrorCode = what;
			long pos = this.mPlayer.getCurPosition();
			if (pos > 0L) {
				this.sendQiyiPlayRecordToCloud(pos);
				this.sendLandeRelAppRecordToCloud(pos, this.mPlayer.getDuration());
			}
			if (!checkNet || !this.closePlayerWhenNoNet()) {
				MediaInfo info = this.getMediaInfo();
				if (info != null) {
					MediaWrapper mw = MediaWrapper.wrap(info);
					if (mw.isQiyiPanQsv()) {
						what = VideoModule.ERROR_OFFLINE;
					}
				}
				switch (what) {
				// Preview end and code 14005 keep the player for a purchase or login. Voice pushes
				// show a QR login, and other media send the purchase info (51713) to the source.
				case ERROR_PREVIEW_END:
				case 14005:
					if (this.mVoicePush == 1) {
						this.mQRLoginHelper.loginQR(222, this.new MyLoginCallback());
					} else if (info != null && info.qiyiInfo != null) {
						info.qiyiInfo.previewMode = 1;
						LandeRelMediaController.QimoBuyVideoInfo buyInfo = new LandeRelMediaController.QimoBuyVideoInfo();
						buyInfo.tvid = info.qiyiInfo.tvId;
						buyInfo.vid = info.qiyiInfo.vId;
						buyInfo.aid = info.qiyiInfo.albumId;
						buyInfo.history = "" + info.qiyiInfo.previewTime;
						this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 51713, 0L, this.mGson.toJson(buyInfo));
					}
					this.changeQimoState(PlayerState.ERROR);
					break;
				// Any other error reports state 7 through changeQimoState, tells the source
				// (60428) and releases the player.
				default:
					this.changeQimoState(PlayerState.ERROR);
					this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60428, 0L, null);
					this.mPlayer.release();
					break;
				}

			}
		}
	}

	/**
	 * Maps to the state code reported to the source. With no error: 5 while preparing, or
	 * buffering before the first frame; 1 playing or buffering later; 2 paused; 3 otherwise. An
	 * error gives 6 for preview end or 14005 and 7 for anything else.
	 */
	private int getQimoState(PlayerState state) {
		int qimoState;
		switch (this.mLastErrorCode) {
		case ERROR_NONE:
			switch (state) {
			case PREPARED:
			case PREPARING:
				qimoState = 5;
				break;
			case PAUSED:
				qimoState = 2;
				break;
			case PLAYING:
				qimoState = 1;
				break;
			case BUFFERING:
 				if (this.mPlayer.isMediaPlayed()) {
					qimoState = 1;
				} else {
					qimoState = 5;
				}
				break;
			default:
				qimoState = 3;
			}
			break;
		case ERROR_PREVIEW_END:
		case 14005:
			qimoState = 6;
			break;
		default:
			qimoState = 7;
		}
		return qimoState;
	}

	/**
	 * The source is notified only when the mapped code changes, so repeated buffering flips while
	 * playing send nothing.
	 */
	private void changeQimoState(PlayerState toState) {
		int newQimoState = this.getQimoState(toState);
		if (newQimoState != this.mQimoState) {
			this.mQimoState = newQimoState;
			Log.d("VideoModule", "changeQimoState, state: " + this.mQimoState);
			this.notifyMediaInfoToSource();
		}
	}

	private void changeEarphoneState(PlayerState toState) {
		switch (toState) {
		case COMPLETED:
		case ERROR:
		case END:
			AudioDataSender.ControlCommand(EARPHONE_PLAYCOMPLETE);
			break;
		case BUFFERING:
		case PAUSED:
			AudioDataSender.ControlCommand(EARPHONE_PAUSE);
			break;
		case PLAYING:
			AudioDataSender.ControlCommand(EARPHONE_PLAY);
			break;
		default:
			break;
		}
	}

	/**
	 * Buffering or playing right after a pause is reported as a resume (60423); entering pause is
	 * reported as 60422.
	 */
	private void sendPauseResumeEventWhenStateChanged(PlayerState fromState, PlayerState toState) {
		switch (toState) {
		case BUFFERING:
		case PLAYING:
			if (fromState == PlayerState.PAUSED) {
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60423, 0L, (Object)null);
			}
			break;
		case PAUSED:
			this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60422, 0L, (Object)null);
			break;
		default:
			break;
		}
	}

	private void controllDanmakuWhenStateChagned(PlayerState toState) {
        Log.d("VideoModule","controllDanmakuWhenStateChagned: " + toState);
		switch (toState) {
		case COMPLETED:
		    mDanmaku.stop();
		    break;
		case END:
			 mDanmaku.stop();
			 // END also resets the switch, and setMediaAndStart reads it again from preferences
			 // for the next media.
			 mDanmakuSwitch = false;			 
			 break;
		case ERROR:
		    mDanmaku.stop();
			break;
		case BUFFERING:
		    mDanmaku.pause();
			break;
		case PAUSED:
		    mDanmaku.pause();
			break;
		case PLAYING:
		    mDanmaku.resume();			
			break;
		default:
			break;
		}
	}

	/**
	 * A route in the live list that reports a positive duration is treated as not really live, so
	 * another route is tried. Providers with mNeedCheckDuration false are left alone.
	 */
	private void retryLiveWithDurationWhenPrepared(PlayerState toState) {
		switch (toState) {
		case PREPARED:
			if (this.mCurrentChannel != null && this.mPlayer.getDuration() > 0 && this.mNeedCheckDuration) {
				Log.d("VideoModule", "live channel got duration, retry other channel");
				this.checkRetry(null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A traffic toast stays up only while paused; any other state removes it.
	 */
	private void cancelTrafficToast(PlayerState toState) {
		switch (toState) {
		case PAUSED:
			break;
		default:
			if (mTrafficToast != null) {
				mTrafficToast.cancel();
				mTrafficToast = null;
			}
			
		}
	}

	/**
	 * Derives a definition code from the video area [left, top, right, bottom] by pixel count. For
	 * 1920x1080, 2073600 is above 983040 but not above 2088960, giving 5. Areas of 129600 or less
	 * give 96, and a missing area gives MIN_VALUE.
	 */
	private int getUnifyDefinition() {
		int ud;
		int[] area = this.mPlayer.getVideoArea();
		if (area != null && area.length == 4) {
			int width = area[2] - area[0];
			int height = area[3] - area[1];
			int sum = width * height;

			ud = 96;
			if (sum > 3686400) {
				ud = 10;
			} else if (sum > 2088960) {
				ud = 6;
			} else if (sum > 983040) {
				ud = 5;
			} else if (sum > 589824) {
				ud = 4;
			} else if (sum > 230400) {
				ud = 2;
			} else if (sum > 129600) {
				ud = 1;
			}
			Log.d("VideoModule", "getUnifyDefinition: " + ud);
		} else {
			Log.d("VideoModule", "getUnifyDefinition failed");
			ud = Integer.MIN_VALUE;
		}

		return ud;
	}

	/**
	 * The source receives nothing before the first state report and while the state is 3 (idle or
	 * ended); use the int overloads to report those.
	 */
	private void notifyMediaInfoToSource() {
		if (this.mQimoState != Integer.MIN_VALUE && this.mQimoState != 3) {
			this.notifyMediaInfoToSource(this.mQimoState);
		}

	}
	
	private void notifyMediaInfoToSource(int qimoState) {
	    notifyMediaInfoToSource(qimoState, Integer.MIN_VALUE);
	}
	
	/**
	 * Builds the full state report (51714). It gathers the next title, definitions, Dolby state,
	 * audio tracks, display mode, subtitles and offline state.
	 */
	private void notifyMediaInfoToSource(int qimoState, int fakeDef) {
		MediaInfo currMediaInfo = this.getMediaInfo();
		String nextMediaName = null;
		String nextTvid = null;
		MediaData nextMedia = mPlayer.getNextMedia();
		if (nextMedia != null) {
			nextMediaName = nextMedia.getTitle();
			if (nextMediaName == null) {
				nextMediaName = "";
			}
			MediaInfo info = (MediaInfo) nextMedia.getExtra("origin");
			if (info.qiyiInfo != null && info.qiyiInfo.tvId != null) {
				nextTvid = info.qiyiInfo.tvId;
			}
		}
		
		int[] defs = null;
		synchronized(this.mLiveChannelsLock){
			// For live media the route definitions are reported in place of the player's
			// definition list.
			if (this.mLiveChannels != null) {
				defs = new int[this.mLiveChannels.size()];
				for(int i = 0; i < defs.length; ++i){
					defs[i] = this.mLiveChannels.get(i).def;
				}
			}
		}
		
		if(defs==null){
			defs = this.mPlayer.getSupportDefinitions();
		}
		int realDef = 0;
		// A fake definition is written into the media info only for the time needed to build the
		// report, and the real one is put back afterwards.
		if(fakeDef != Integer.MIN_VALUE){
		    realDef = this.mPlayer.getDefinition();
		    this.mMediaInfoUpdater.updateMediaInfoDefinition(fakeDef);
		}
		int dolbyState;
		// Dolby is reported as 1 when active, 2 when available but off, and 3 when absent.
		if (mPlayer.isDolby()) {
            dolbyState = 1;
        } else if (mPlayer.hasDolby()) {
            dolbyState = 2;
        } else {
            dolbyState = 3;
        }
		
		TrackData aCurrent = this.mPlayer.getAudioTrack();
		String curAudio = aCurrent==null?null : aCurrent.toString();
		TrackData[] audioTracks = this.mPlayer.getSupportAudioTracks();
        String[] audioList = null;
        if (audioTracks != null && audioTracks.length > 0) {
            audioList = new String[audioTracks.length];
            for (int i = 0; i < audioList.length; i++) {
                audioList[i] = audioTracks[i].toString();
            }
        }
        // Same encoding that command 59941 accepts: mirror adds 10, so stretch 2 mirrored is 12.
        int displayMode = mStretchMode + (mPlayer.getMirrorFlip() ? 10 : 0);
        int playMode = MediaManager.getInstance().getPlayMode();
        String subtitle = getCurrentSubtitle();
        List<String> allSubtitles = getAllSubtitles();
        String offline_state = "0";
        if(currMediaInfo != null && currMediaInfo.qiyiInfo != null && !StringUtils.isEmpty(currMediaInfo.qiyiInfo.offline_url)){
        	offline_state = "1";
        }
		QimoVideoCallbakInfo callbackInfo = new QimoVideoCallbakInfo()
				.setVideoInfoAndState(currMediaInfo, qimoState)
				.setDuration((int)this.mPlayer.getDuration())
				.setResList(defs)
				.setNextTitle(nextMediaName)
				.setDanmakuSatet(this.mDanmakuStateCode.ordinal())
				.setPlayerRate(this.mPlayer.getVideoSpeed())
				.setNextTvid(nextTvid)
		        .setDolbyState(dolbyState)
		        .setAudioTrack(curAudio)
		        .setAudioTrackList(audioList)
		        .setStretchMode(displayMode)
		        .setPlayMode(playMode)
		        .setTaInfo(mPlayer.getTaInfo())
		        .setSubtitle(subtitle)
		        .setSubtitleList(allSubtitles)
		        .setOfflineState(offline_state);
		if(fakeDef != Integer.MIN_VALUE){
		    this.mMediaInfoUpdater.updateMediaInfoDefinition(realDef);
		}
		this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 51714, 0L, callbackInfo);
	}

	/**
	 * Skipped during boot, since getMediaInfo is null and the fetch generation is about to change.
	 */
	private void notifyPreparedToSourceAndSetNextMedia() {
		if (!this.mBootingLock) {
			this.setNextMediaAsynAndNotifyPrepare();
		}
	}

	/**
	 * For RESOURCE_TYPE_AIRPLAY video, the playing state is reported as a string. Buffering that
	 * interrupts playback counts as paused.
	 */
	private void notifyAirPlayState(PlayerState fromState, PlayerState toState) {
		MediaInfo info = this.getMediaInfo();
		if (info != null && info.resourceType == MediaInfo.RESOURCE_TYPE_AIRPLAY && info.mediaType == MediaInfo.MEDIA_TYPE_VIDEO) {
			switch (toState) {
			case BUFFERING:
				if (fromState == PlayerState.PLAYING) {
					this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60432, 0L, "paused");
				}
				break;
			case PLAYING:
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60432, 0L, "playing");
				break;
			case PAUSED:
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60432, 0L, "paused");
				break;
			default:
			}
		}

	}

	/**
	 * DLNA video reports 2 for playing or buffering and 1 for paused, in arg1.
	 */
	private void notifyDLNAState(PlayerState toState) {
		MediaInfo info = this.getMediaInfo();
		if (info != null && info.resourceType == MediaInfo.RESOURCE_TYPE_DLNA && info.mediaType == MediaInfo.MEDIA_TYPE_VIDEO) {
			switch (toState) {
			case BUFFERING:
			case PLAYING:
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60432, 2L, (Object)null);
				break;
			case PAUSED:
				this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60432, 1L, (Object)null);
				break;
			default:
			}
		}

	}

	/**
	 * Shows a nominal bitrate label for known qiyi definitions in the debug window; other
	 * definitions show "unknown".
	 */
	private void updateDebugWindowStreamRate(int definition) {
		String rate = "unknown";
		switch (definition) {
		case VideoDefinition.DEF_QIYI_SMOOTH:
		case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
			rate = "300k";
			break;
		case VideoDefinition.DEF_QIYI_HIGH:
		case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
			rate = "600k";
			break;
		case VideoDefinition.DEF_QIYI_720P:
		case VideoDefinition.DEF_QIYI_720P_DOLBY:
			rate = "1.6m";
			break;
		case VideoDefinition.DEF_QIYI_1080P:
		case VideoDefinition.DEF_QIYI_1080P_DOLBY:
			rate = "3.2m";
			break;
		case VideoDefinition.DEF_QIYI_STANDARD_HVC:
		case VideoDefinition.DEF_QIYI_STANDARD:
			rate = "200k";
			break;
		}

		QimoDebug.getInstance().updateVideoRate(rate);
	}

	private void updateDebugWindowBufferedTime(long bufferdTime) {
		QimoDebug.getInstance().updateVideoBuffer((int) (bufferdTime / 1000L));
	}

	/**
	 * Applies only to non-live qiyi media. The position is sent in whole seconds, so 125400 ms
	 * gives "125"; under 1 s gives "-1" and PLAY_FINISHED gives "0". A failed send is tried once
	 * more.
	 */
	private void sendQiyiPlayRecordToCloud(long time) {
		MediaInfo info = this.getMediaInfo();
		if (info != null && info.qiyiInfo != null && info.qiyiInfo.isLive == 0) {
			String record;
			if (time == PLAY_FINISHED) {
				record = "0";
			} else if (time < 1000L) {
				record = "-1";
			} else {
				record = String.valueOf(time / 1000L);
			}

			Log.d("VideoModule", "sendPlayRecordToCloud, origin timeInMs: " + time + ", parsed timeInS: " + record);
			// The class lock keeps records from different threads from interleaving.
			synchronized (VideoRecorderClient.class) {
				if (info.qiyiInfo.isLogin != 0) {
					if (!VideoRecorderClient.sendToLoginService(info.qiyiInfo.author, info.qiyiInfo.tvId, record)) {
						VideoRecorderClient.sendToLoginService(info.qiyiInfo.author, info.qiyiInfo.tvId, record);
					}
				} else if (!VideoRecorderClient.sendToNonLoginService(info.qiyiInfo.uuid, info.qiyiInfo.tvId, record)) {
					VideoRecorderClient.sendToNonLoginService(info.qiyiInfo.uuid, info.qiyiInfo.tvId, record);
				}
			}
		}

	}

	/**
	 * Only media of 20 minutes (1200000 ms) or more with a web URL are recorded. PLAY_FINISHED
	 * records the full duration in seconds.
	 */
	private void sendLandeRelAppRecordToCloud(long time, long duration) {
		Log.d("VideoModule", "sendLandeRelAppRecordToCloud, duration: " + duration + ", time: " + time);
		if (duration >= 1200000L) {
			MediaInfo info = this.getMediaInfo();
			if (info != null
					&& (info.qiyiInfo != null && !TextUtils.isEmpty(info.qiyiInfo.webUrl)
                            || (info.videoInfo != null && !TextUtils.isEmpty(info.videoInfo.webUrl) && info.resourceType == MediaInfo.RESOURCE_TYPE_NET))) {
				String playTime;
				if (time == PLAY_FINISHED) {
					playTime = String.valueOf(duration / 1000L);
				} else {
					playTime = String.valueOf(time / 1000L);
				}

				synchronized (VideoRecorderClient.class) {
					if (!VideoRecorderClient.sendLanderelAppHistory(info, playTime, String.valueOf(duration / 1000L))) {
						VideoRecorderClient.sendLanderelAppHistory(info, playTime, String.valueOf(duration / 1000L));
					}
				}
			}
		}

	}

	/**
	 * Completion sends the finished marker, with the duration captured at first frame or stop; a
	 * pause sends the current position.
	 */
	private void sendPlayRecordWhenStateChanged(PlayerState toState) {
		switch (toState) {
		case COMPLETED:
			this.sendQiyiPlayRecordToCloud(PLAY_FINISHED);
			this.sendLandeRelAppRecordToCloud(PLAY_FINISHED, this.mStopDuration);
			break;
		case PAUSED:
			this.sendQiyiPlayRecordToCloud(this.mPlayer.getCurPosition());
			this.sendLandeRelAppRecordToCloud(this.mPlayer.getCurPosition(), this.mPlayer.getDuration());
			break;
		default:
			break;
		}

	}

	/**
	 * The periodic record keeps running through buffering and pauses and stops in any other state.
	 */
	private void removeSendPlayRecordRunnableWhenNotPlaying(PlayerState toState) {
		switch (toState) {
		case BUFFERING:
		case PLAYING:
		case PAUSED:
			break;
		default:
			this.mHandler.removeCallbacks(this.mSendPlayRecordRunnable);
		}

	}

	/**
	 * All outgoing commands except the boot acknowledgement go through here, so nothing reaches
	 * the source while bootPlayer runs.
	 */
	private void sendCmdToSrcIfAllowed(int dest, int cmd, long arg1, Object arg2) {
		if (!this.mIsBooting) {
			this.mService.sendCmd(dest, cmd, arg1, arg2);
		}

	}

	private boolean checkPlayerAllowP2PUpload() {
		return true;
	}

	private boolean checkPlayerIsQimo() {
		String playerTag = this.mPlayer.getPlayerTag();
		return playerTag != null && "QiyiPlayerAdapter".equals(playerTag);
	}

	/**
	 * While playing (state 1), upload settings come from the player-specific or system values
	 * depending on the player tag. Otherwise the leisure settings apply. An empty limit leaves the
	 * current limit untouched.
	 */
	private void updatePumaP2PConfig() {
		boolean allowP2PServer;
		String limitServer;
		P2PUtils.getP2PUpload();
		boolean useFlashServer = P2PUtils.getP2PCacheFlash();
		P2PUtils.getP2PUploadLimit();
		if (this.mQimoState == 1) {
			if (this.checkPlayerIsQimo()) {
				allowP2PServer = P2PUtils.getP2PUpload();
			} else {
				allowP2PServer = P2PUtils.getSysP2PUpload();
			}

			if (this.checkPlayerIsQimo()) {
				limitServer = P2PUtils.getP2PUploadLimit();
			} else {
				limitServer = P2PUtils.getSysP2PUploadLimit();
			}
		} else {
			allowP2PServer = P2PUtils.getLeisureP2PUpload();
			limitServer = P2PUtils.getLeisureP2PUploadLimit();
		}

		Log.d("VideoModule", new StringBuilder().append("updatePumaP2PConfig, allowP2PServer = ")
				.append(allowP2PServer).append(", useFlashServer = ").append(useFlashServer)
				.append(", limitServer = ").append(limitServer).append(", isPlaying = ")
				.append(this.mQimoState == 1).append(", isQimo = ")
				.append(this.checkPlayerIsQimo()).toString());
		SimplePlayer.setP2pUploadState(allowP2PServer);
		SimplePlayer.setP2pUploadUseFlash(useFlashServer);
		if (!TextUtils.isEmpty(limitServer)) {
			SimplePlayer.setP2pUploadLimit(limitServer);
		}
		QimoDebug.getInstance().updateP2PUpload(SimplePlayer.getP2pUploadState());
		QimoDebug.getInstance().updateP2PFlash(SimplePlayer.getP2pUploadUseFlash());

	}
	
	/**
	 * Pre-deploy runs only when the system allows it and nothing is playing.
	 */
	private void updatePreDeployState() {
		Log.d("VideoModule", "updatePreDeployState isPlaying=" + (this.mQimoState == 1));
		boolean systemPreDeployEnable = P2PUtils.getHCDNPreload();
		Log.d("VideoModule", "systemPreDeployEnable=" + systemPreDeployEnable);
		SimplePlayer.setPreDeployEnable(this.mQimoState != 1 && systemPreDeployEnable);
	}

	/**
	 * Offline-cache streams are puma media whose URI has type=9; the cache path is the "path"
	 * query parameter (see setQiyiPanQsvUrl).
	 */
	private boolean isQiyiPanQsv(MediaData data) {
		return data != null && "video/puma".equals(data.getType()) && "9".equals(data.getUri().getQueryParameter("type"));
	}
	
	private boolean isCache(MediaData data) {
		return data == null ? false : "video/puma".equals(data.getType()) ? "6".equals(data.getUri().getQueryParameter("type")) : "file".equals(data.getUri().getScheme());
	}

	/**
	 * Returns true when a retry was started or is already pending, which tells callers not to
	 * handle the error.
	 */
	private boolean checkRetry(String errorMsg) {
		boolean retried;
		if (!this.needRetry(errorMsg)) {
			retried = false;
		} else {
			if(mRetryThread == null){
				mRetryThread = new Thread(mRetryRunnable);
				mRetryThread.start();
			}
			retried = true;
		}
		return retried;
	}

	/**
	 * Retry applies when an untried live route exists (and routes were not chosen by hand), when
	 * the media is an offline-cache stream outside hotspot/LTE, or when the source check failed on
	 * the original platform.
	 */
	private boolean needRetry(String errorMsg) {
		boolean retry;
		boolean hasLiveChannelCandidates;
		if (!this.mManualChangedChannels && this.getFirstCanTryLiveChannel() != null) {
			hasLiveChannelCandidates = true;
		} else {
			hasLiveChannelCandidates = false;
		}

		boolean isQiyiPanQsv;
		if (this.isQiyiPanQsv(this.mPlayer.getCurrMedia()) && !NetProfile.isHotspot() && !RK4GUtils.isInLTEMode()) {
			isQiyiPanQsv = true;
		} else {
			isQiyiPanQsv = false;
		}

		boolean needSRCRetry = false;
		MediaInfo info = this.getMediaInfo();
		if (info != null && info.qiyiInfo != null) {
			if (!"104,A00000-501".equals(errorMsg)
					|| "02022001010000000000-06022001030000000000-04".equals(info.qiyiInfo.platform)) {
				needSRCRetry=false;
			}else{
				needSRCRetry=true;
			}
		}
		retry = hasLiveChannelCandidates || isQiyiPanQsv || needSRCRetry;
		return retry;
	}

	/**
	 * Listeners are asked with no error message, so only the live-route and offline-cache causes
	 * count here.
	 */
	private void notifyRetryStatus() {
		for (VideoEventListener l : this.mListeners) {
			l.onRetryStatusChanged(this.needRetry(null));
		}
	}

	private void setQiyiPanQsvUrl(MediaData data) {
		if (this.isQiyiPanQsv(data)) {
			this.mOfflineCacheUrl = data.getUri().getQueryParameter("path");
		} else {
			this.mOfflineCacheUrl = null;
		}

		Log.d("VideoModule", "offline cache url:" + this.mOfflineCacheUrl);
	}

	/**
	 * Candidates are tried in list order; addLiveChanel moves a re-added URL to the end.
	 */
	private LiveChannel getFirstCanTryLiveChannel() {
		synchronized (this.mLiveChannelsLock) {
			if (this.mLiveChannels != null) {
				int size = this.mLiveChannels.size();

				for (int i = 0; i < size; ++i) {
					LiveChannel channel = this.mLiveChannels.get(i);
					if (channel.canTry) {
						return channel;
					}

				}
				return null;
			} else {
				return null;
			}
		}
	}

	/**
	 * Dedups by URL: an existing entry is removed and the new one appended. An already-tried route
	 * stays marked as tried, so re-adding it cannot cause a second retry.
	 */
	private void addLiveChanel(LiveChannel lc) {
		if (this.mLiveChannels != null) {
			synchronized (this.mLiveChannelsLock) {
				LiveChannel old = null;
				Iterator<LiveChannel> iter = this.mLiveChannels.iterator();

				while (iter.hasNext()) {
					LiveChannel tmp = iter.next();
					if (tmp.url != null && tmp.url.equals(lc.url)) {
						old = tmp;
						iter.remove();
						Log.d("VideoModule", "live channel removed, " + tmp.def + " " + tmp.info);
					}
				}
				if (old != null && !old.canTry) {
					lc.canTry = false;
				}					
				this.mLiveChannels.add(lc);
			}

			Log.d("VideoModule", "live channel added, " + lc.def + " " + lc.info);
		}
	}

	/**
	 * The coupon countdown follows playback. It pauses while buffering or paused and resumes when
	 * playing, keeps going while preparing, and is cancelled in any other state.
	 */
	private void cancelAutoUseCoupon(PlayerState toState) {
		switch (toState) {
		case BUFFERING:
		case PAUSED:
			this.mCouponUtil.pause();
			break;
		case PLAYING:
			this.mCouponUtil.resume();
			break;
		case PREPARED:
		case PREPARING:
			break;
		default:
			this.mCouponUtil.cancelAutoUse();
		}

	}

	private void refreshMainUserAuth() {
		UserInfoHolder.getInstance().refreshInvaildLandeRelAuth();
	}

	public void getSpeed() {
		this.mPlayer.getVideoSpeed();
	}

	/**
	 * Listeners get the combined display mode (mirror adds 10); the property holds only the
	 * stretch digit.
	 */
	private void changeStretchMode(int stretchMode) {
		mStretchMode = stretchMode;
		mProp.set("v_video_stretch_mode", mStretchMode);
		for (VideoEventListener listener : mListeners) {
			listener.onStretchModeChanged(mStretchMode + (mPlayer.getMirrorFlip() ? 10 : 0));
		}
	}

	/**
	 * Providers without a stored switch are reported as off.
	 */
	private boolean getDanmuSwitch(String provider) {
		return provider.equals("iqiyi") ? SharePrefereceUtil.getInstance().getIqiyiDanmuSwitch()
				: provider.equals("bilibili") ? SharePrefereceUtil.getInstance().getBiliDanmuSwitch()
				: provider.equals("acfun") ? SharePrefereceUtil.getInstance().getAcFunDanmuSwitch() : false;
	}

	private void updateDanmuSwitch(String provider, Boolean enable) {
		if (provider.equals("iqiyi")) {
			SharePrefereceUtil.getInstance().setIqiyiDanmuSwitch(enable);
		} else if (provider.equals("bilibili")) {
			SharePrefereceUtil.getInstance().setBiliDanmuSwitch(enable);
		} else if (provider.equals("acfun")) {
			SharePrefereceUtil.getInstance().setAcFunDanmuSwitch(enable);
		}
		Log.i("VideoModule", "update the " + provider + " danmu switch to " + mDanmakuSwitch);
	}

	/**
	 * A real speed change also resets the danmaku timeline to the current position, so the overlay
	 * follows the new speed.
	 */
	@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
	@InvokeMonitor.InvokeObserver.TargetMethod("setVideoSpeed")
	public void successSetVideoSpeed(float speed) {
		if (SharePrefereceUtil.getInstance().getVideoSpeed() != speed) {
			SharePrefereceUtil.getInstance().setVideoSpeed(speed);
			if (mDanmakuSwitch) {
				mDanmaku.hide();
				mDanmaku.resetFirstTime(true);
				mDanmaku.seekTo(mPlayer.getCurPosition());
				mDanmaku.show(true);
			}
		}
	}
	
	
	/**
	 * Re-sends the report with the current state code directly, without the checks of
	 * notifyMediaInfoToSource().
	 */
	public class PromotionUIObserver implements StateProperties.PropObserver {
		@StateProperties.PropObserver.BindProp("promotion_change")
		public void onPromotionChanged(String uiType) {
		    QimoVideoCallbakInfo.setPromotionType(uiType);
			notifyMediaInfoToSource(mQimoState);
		}
	}

	/**
	 * UI-facing controls. Window and container are accepted only in VIDEO mode, or while SWITCHING
	 * with VIDEO as next mode (&& binds tighter than ||).
	 */
	public class VideoController {
		public void setWindow(EnhancedSurfaceView surfaceView) {
			if (VideoModule.this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.VIDEO || VideoModule.this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.SWITCHING
					&& VideoModule.this.mProp.get("next_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.VIDEO) {
				mSurfaceView = surfaceView;
				VideoModule.this.mPlayer.setWindow(surfaceView);
			}

		}

		public void setDanmakuContainer(FrameLayout container) {
			if (VideoModule.this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.VIDEO || VideoModule.this.mProp.get("work_mode", PlayerPropObserver.WorkMode.IDLE)==PlayerPropObserver.WorkMode.SWITCHING
					&& VideoModule.this.mProp.get("next_mode", PlayerPropObserver.WorkMode.IDLE) == PlayerPropObserver.WorkMode.VIDEO) {
				mDanmakuContainer = container;
				mDanmaku.setContainter(container);
			}
		}

		public void notifyWindowLayoutChanged(View v, int left, int top, int right, int bottom) {
			// Only layout changes of the surface given to setWindow reach the player.
			if (v == mSurfaceView) {
				VideoModule.this.mPlayer.notifyWindowLayoutChanged(left, top, right, bottom);
			}
		}

		public void finish(boolean forceClosePlayer) {
			closePlayer(forceClosePlayer);
		}

		public boolean pause() {
			return VideoModule.this.mPlayer.pause(false);
		}

		public boolean resume() {
			return VideoModule.this.mPlayer.resume();
		}

		public boolean seekLeftSingle() {
			return VideoModule.this.mSeekHelper.seekLeftSingle();
		}

		public boolean seekRightSingle() {
			return VideoModule.this.mSeekHelper.seekRightSingle();
		}

		public boolean seekLeftContinue() {
			return VideoModule.this.mSeekHelper.seekLeftContinue(false);
		}

		public boolean seekRightContinue() {
			return VideoModule.this.mSeekHelper.seekRightContinue(false);
		}

		public boolean seekContinueEnd() {
			return VideoModule.this.mSeekHelper.seekContinueEnd();
		}

		public void changeDefinition(int toRes) {
			VideoModule.this.changeResoltionWithDanmaku(toRes, null);
		}

		public void onUIHided() {
			VideoModule.this.sendCmdToSrcIfAllowed(MediaService.Node.ActiveSource(), 60427, 0L, 0);
		}

		public void setVideoSpeed(float speed) {
			VideoModule.this.mPlayer.setVideoSpeed(speed);
			if (AudioDataSender.isStarted) {
				VideoModule.this.mPlayer.setVideoDelay(EarphoneController.sLastVideoDelay);
			} else {
				VideoModule.this.mPlayer.setVideoDelay(0L);
			}

		}
	}

	/**
	 * Holds the provider names treated as live. They come from the comma-separated preference, and
	 * a single built-in name is used when that preference is empty.
	 */
	private class NetLiveChecker {
		String[] netLives;

		private NetLiveChecker() {
		}

		public void update() {
			String str = SharePrefereceUtil.getInstance().getNetLive();
			if (TextUtils.isEmpty(str)) {
				this.netLives = new String[] { "zhibo" };
			} else {
				this.netLives = str.split(",");
			}
			StringBuilder sb = new StringBuilder();
			sb.append("net lives: ");
			for (String s : this.netLives) {
				sb.append(s).append(",");
			}
			Log.d("VideoModule", sb.toString());
		}

		public boolean check(String provider) {
			boolean matched = false;
			if (!TextUtils.isEmpty(provider)) {
				// Loaded lazily on first use; initPlayer also refreshes it each session.
				if (this.netLives == null || this.netLives.length == 0) {
					this.update();
				}
				for (String s : this.netLives) {
					if (provider.equals(s)) {
						return true;
					}
				}
				return matched;
			} else {
				return matched;
			}
		}
	}

	/**
	 * One live route: its media info, definition and URL. canTry turns false once the route has
	 * been played or retried.
	 */
	private static class LiveChannel {
		public MediaInfo info;
		public int def;
		public String url;
		public boolean canTry;

		public LiveChannel(MediaInfo info, int def, String url) {
			this.info = info;
			this.def = def;
			this.url = url;
			this.canTry = true; 
		}
	}

	/**
	 * Listener that writes definition, URI, tvId, cid and preview data from the player back into
	 * the current MediaInfo, so later reports describe what is really playing.
	 */
	private class MediaInfoUpdater implements PlayerListener, PlayerPropObserver {
		private List<MediaInfo.VideoInfo> mVideoInfoList;

		private MediaInfoUpdater() {
		}

		/**
		 * Snapshots the main video info plus its alternate definitions, so tryGetDefinitionUrl can
		 * find the URL of a definition after a switch.
		 */
		private void updateVideoInfoList() {
			this.mVideoInfoList = null;
			try {
				MediaInfo info = VideoModule.this.getMediaInfo();
				if (info != null && info.videoInfo != null && info.videoInfo.resList != null) {
					this.mVideoInfoList = new ArrayList<MediaInfo.VideoInfo>();
					this.mVideoInfoList.add(info.videoInfo.clone());
					for (MediaInfo.VideoInfo i : info.videoInfo.resList) {
						this.mVideoInfoList.add(i.clone());
					}
				}
			} catch (Exception e) {
			}
		}
	
		/**
		 * Parses res as a definition (MIN_VALUE if not numeric) and converts old net definitions
		 * before comparing.
		 */
		private boolean compareDefWithRes(int def, String res) {
			int orgDef = Integer.MIN_VALUE;
			try {
				orgDef = Integer.parseInt(res);
			} catch (NumberFormatException e) {
			}
			if (MediaWrapper.isOldNetDef(orgDef)) {
				orgDef = MediaWrapper.convertOldNetDefToCustomDef(orgDef);
			}
			return def == orgDef;
		}

		private String tryGetDefinitionUrl(int definition) {
			String s = null;
			try {
				if (this.mVideoInfoList != null) {
					for (MediaInfo.VideoInfo i : this.mVideoInfoList) {
						if (this.compareDefWithRes(definition, i.res)) {
							s = i.uri;
							break;
						}
					}
				}
			} catch (Exception e) {
			}
			return s;
		}
		
		/**
		 * Qiyi definitions go to qiyiInfo.res. Otherwise realRes gets the size-based code; custom
		 * definitions (converted back to old net form when the media was flagged) and values
		 * 20000-29999 go to res, and anything else clears it.
		 */
		private void updateMediaInfoDefinition(int definition) {
			try {
				MediaInfo info = VideoModule.this.getMediaInfo();
	            if (VideoDefinition.isQiyi(definition)) {
	            	if (info != null && info.qiyiInfo != null) {
																info.qiyiInfo.res = definition;
															}
	            } else {
	            	int ud = VideoModule.this.getUnifyDefinition();
	            	if (info != null && info.videoInfo != null && ud != Integer.MIN_VALUE) {
																info.videoInfo.realRes = "" + ud;
															}

	            	if (VideoDefinition.isCustom(definition)) {
	    				Boolean isOldNetDef = false;
	    				try {
	    				    isOldNetDef = (Boolean) VideoModule.this.mPlayer.getCurrMedia().getExtra("is_old_net_def");
	    				} catch (Exception e) {
	    				}
	    				if (isOldNetDef == null) {
	    				    isOldNetDef = false;
	    				}
	    				if (isOldNetDef) {
	    					definition = MediaWrapper.convertCustomDefToOldNetDef(definition);
	    				}
	                	if (info != null && info.videoInfo != null) {
																info.videoInfo.res = "" + definition;
															}
	            	} else if (definition >= 20000 && definition < 30000) {
	                	if (info != null && info.videoInfo != null) {
																	info.videoInfo.res = "" + definition;
																}
	            	} else {
	                	if (info != null && info.videoInfo != null) {
																	info.videoInfo.res = "";
																}
	            	}
	            }
			}
			catch (NullPointerException e) {
			}
		}
		
		private void updateMediaInfoTvId(String tvId) {
			try {
	            MediaInfo info = VideoModule.this.getMediaInfo();
	            if (info != null && info.videoInfo != null) {
	                info.videoInfo.tvId = tvId;
	            }
			}
			catch (NullPointerException e) {
			}
		}
		
		private void updateMediaInfoUri(String uri) {
			try {
	            MediaInfo info = VideoModule.this.getMediaInfo();
	            if (info != null && info.videoInfo != null) {
	                info.videoInfo.uri = uri;
	            }
			}
			catch (NullPointerException e) {
			}
		}
		
		private void updateMediaInfoCId() {
			try {
	            MediaInfo info = VideoModule.this.getMediaInfo();
	            if (info != null && info.qiyiInfo != null) {
	                info.qiyiInfo.cid = VideoModule.this.mPlayer.getChannelId();
	            }
			}
			catch (NullPointerException e) {
			}
		}
		
		private void updateMediaInfoPreviewInfo(int previewMode, int previewType, int previewTime, int tipType) {
			try {
	            MediaInfo info = VideoModule.this.getMediaInfo();
	            if (info != null && info.qiyiInfo != null) {
	                info.qiyiInfo.previewMode = previewMode;
	                info.qiyiInfo.previewType = previewType;
	                info.qiyiInfo.previewTime = previewTime;
	                info.qiyiInfo.previewTipType = tipType;
	            }
			}
			catch (NullPointerException e) {
			}
		}
		
		public void onStateChanged(PlayerState fromState,
				PlayerState toState) {
		}

		/**
		 * The channel id is read on a separate thread, while definition and URL are updated here.
		 */
		public void onMediaPlayed() {
			updateVideoInfoList();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					updateMediaInfoCId();
				}
			});
			thread.start();
			int definition = VideoModule.this.mPlayer.getDefinition();
			updateMediaInfoDefinition(definition);
	        String url = tryGetDefinitionUrl(definition);
	        if (url != null) {
	        	updateMediaInfoUri(url);
	        }
		}

		public void onPlayNextMedia(MediaData previousMedia) {
			
		}

		public void onDefinitionChanged(int formDefinition, int toDefinition) {
			this.updateMediaInfoDefinition(toDefinition);
	        String url = tryGetDefinitionUrl(toDefinition);
	        if (url != null) {
	        	updateMediaInfoUri(url);
	        }
		}

		public void onDefinitionChangeFailed(int fromDefinition,
				int toDefinition, String reason) {
			this.updateMediaInfoDefinition(fromDefinition);
			String url = tryGetDefinitionUrl(fromDefinition);
	        if (url != null) {
	        	updateMediaInfoUri(url);
	        }
		}

		public void onError(int what, String msg, Object extra) {
		}

		public void onSeekCompleted(long position) {
		}

		public void onBufferUpdate(long bufferedTimeInMs) {
		}

		public void onBufferStateChanged(boolean isBuffering) {
		}

		public void onVideoAreaChanged(int x, int y, int width, int height) {
		}

		public void onPreviewEnd() {
		}

		public void onTryAndSee(int previewMode, int previewType,
				int previewTime, int tipType) {
			updateMediaInfoPreviewInfo(previewMode, previewType, previewTime, tipType);
			notifyMediaInfoToSource();
		}

		public void onADPlaying() {
		}

		public void onLiveStoped() {
		}

		public void onLiveEpisodeMessage(LiveEvent liveEvent) {
		}

		public void onShowSubtitle(String langString) {
		}

		public void onBufferStucked(String reason) {
		}

		public void onStartTimeout() {
		}

		public void onBufferTimeout() {
		}

		public void onAudioByPass(boolean enable) {
		}

		/**
		 * The tvId and URI follow the new channel, and for a route switch the definition follows
		 * the chosen route.
		 */
		public void onVideoChannelChanged(String fromKey, String toKey,
				Uri fromUri, Uri toUri) {
			updateMediaInfoTvId(toKey);
			updateMediaInfoUri(toUri.toString());
			if (VideoModule.this.mCurrentChannel != null) {
				updateMediaInfoDefinition(VideoModule.this.mCurrentChannel.def);
			}
		}

		public void onVideoChannelChangeFailed(String fromKey,
				String toKey, Uri fromUri, Uri toUri,
				String reason) {
			updateMediaInfoTvId(fromKey);
			updateMediaInfoUri(fromUri.toString());
		}

		public void onScreenStillQuit(int duration, boolean isQuitByself,
				String splayerScreenStillPixelDesc) {
		}

		public void onBackupSwitch(String type, String fromPlayerTag,
				String toPlayerTag) {
		}

		public void onDefinitionsPrepared() {
			this.updateMediaInfoDefinition(VideoModule.this.mPlayer.getDefinition());
		}

		public void onRetryDefinition(PlayerState state,
				int definition) {
		}

		public void onUserChoosed(String reason, UserInfo fromUser,
				UserInfo toUser, Object extro) {
		}

		public void onMediaServerKilled() {
		}

		@Override
		public void onAudioTrackChanged(TrackData fromTrack,
				TrackData toTrack) {
			
		}

		@Override
		public void onAudioTrackChangeFailed(TrackData fromTrack,
				TrackData toTrack, String reason) {
			
		}

		@Override
		public void onSubtitleTrackChanged(TrackData fromTrack,
				TrackData toTrack) {
			
		}

		@Override
		public void onSubtitleTrackChangeFailed(TrackData fromTrack,
				TrackData toTrack, String reason) {
			
		}
		
		@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
		@InvokeMonitor.InvokeObserver.TargetMethod("setDefinition")
		public void successSetDefinition(int definition){
			updateMediaInfoDefinition(definition);
			String url = tryGetDefinitionUrl(definition);
			if (url != null) {
	        	updateMediaInfoUri(url);
	        }
		}
		
		@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
		@InvokeMonitor.InvokeObserver.TargetMethod("setDefinitionWithUri")
		public void successSetDefinitionWithUri(int definition, Uri uri, Map<String, String> toHeaders){
			updateMediaInfoDefinition(definition);
			updateMediaInfoUri(uri.toString());
		}
		
		@InvokeMonitor.InvokeObserver.TargetEvent(InvokeMonitor.InvokeObserver.EventType.SUCCESS)
		@InvokeMonitor.InvokeObserver.TargetMethod("changeVideoChannel")
		public void successChangeVideoChannel(String key, Uri uri, Map<String, String> headers){
			updateMediaInfoTvId(key);
			updateMediaInfoUri(uri.toString());
	    }
		
	}

	/**
	 * Handles the QR login shown for voice pushes. On success the login and its time are stored,
	 * and the media restarts at the preview end with the voice-QR flag set.
	 */
	private class MyLoginCallback implements LandeRelLogin.LoginCallback {
		private MyLoginCallback() {
		}

		public void onQRTokenExpired() {
			for (VideoEventListener l : VideoModule.this.mListeners) {
				l.onQRLoginFail();
			}

		}

		public void onQRBitmapUpdate(Bitmap qrBitmap) {
			for (VideoEventListener l : VideoModule.this.mListeners) {
				l.onQRLoginImageLoaded(qrBitmap);
			}

		}

		public void onQRLoginSuccess(String auth) {
			SharePrefereceUtil.getInstance().setVoiceQRAuth(auth);
			SharePrefereceUtil.getInstance().setVoiceQRAuthTime(System.currentTimeMillis());
			MediaInfo info = VideoModule.this.getMediaInfo();
			if (info != null && info.qiyiInfo != null) {
				info.qiyiInfo.history = VideoModule.this.mLastPreviewTime;
			}

			VideoModule.this.mPlayer.stop();
			VideoModule.this.setMediaAndStart(VideoModule.this.getMediaInfo(), (Integer) null, VideoModule.this.getNextMediaInfo(), false, true, false);
		}
	}

	/**
	 * Notifies listeners and then rethrows, so the timeout still propagates to the player's
	 * monitor.
	 */
	private class MyTimeoutListener implements PlayerTimeoutMonitor.TimeoutListener {
		private MyTimeoutListener() {
		}

		public void onTimeout(PlayerTimeoutMonitor.TimeoutException e) {
			for (VideoEventListener l : VideoModule.this.mListeners) {
				l.onPlayerTimeout(e);
			}
			throw e;
		}
	}

	/**
	 * The ordinal is what listeners and the source receive, so the order of these constants must
	 * not change.
	 */
	enum DanmakuState {
		NONE, SHOW, HIDE, CLOSE, UNSUPPORT
	}
}
