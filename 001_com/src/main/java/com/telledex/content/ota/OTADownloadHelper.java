/*
 * Checks for an app update and downloads the package, using blocking network calls on the caller's
 * thread. startDownload asks the server for the device's board/device channel, turns it into
 * OTAParams and fetches update details through BetaOTADownloader. A valid result either reuses a
 * matching update.apk or starts a resumable download, whose callbacks feed mProgress and the
 * listener. A finished download is MD5-checked on a worker thread before success is reported and
 * the server is acknowledged. Afterwards the description of the installed version is fetched once
 * and cached in shared preferences.
 */
package com.telledex.content.ota;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.multiscreen.qimo.Config;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.ota.BetaOTADownloader;
import com.telledex.ota.OTAUpdateDetail;
import com.telledex.pingback.PingbackManager;
import com.telledex.tvguotools.download.DownloadManager.DownloadHandler;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.tvguotools.download.SimpleDownloadManager.SimpleDownloadListener;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.Stopwatch;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.channels.FileLockInterruptionException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

public class OTADownloadHelper {
	private static final String TAG = "OTADownloadHelper";

	private Context mContext;
	private OTADownloadListener mListener;

    private BetaOTADownloader mOTAHelper;
    private OTAUpdateDetail updateInfo;

    /**
     * Handler of the current package download; non-null means a task exists, and pause/resume act
     * only then.
     */
    private DownloadHandler mOTAPackageDonwloader;
    private OtaChannel mOtaChannel;
    /**
     * Passed to the Retrofit adapter so that the channel request comes back as a raw String.
     */
    private LandeRelConvert convert = new LandeRelConvert();

    /**
     * Last reported percent: 0..98 while downloading, 100 once the file is verified or already
     * present.
     */
    private int mProgress = 0;
    /**
     * Created on the first getClient call and reused, so every adapter shares its pool and
     * timeouts.
     */
    private OkHttpClient mOkHttpSingletonClient;
    private OtaChannelRequest mOtaChannelRequest;
    /**
     * Created together with the handler in addDownloadTask and cleared with it, so both are null
     * or both are set.
     */
    private Stopwatch mOTADownloadTimer;

    
    /**
     * Board and device names parsed from the channel response; OTAUtils.getParams turns them into
     * query values.
     */
    public static class OtaChannel {
    	public String board;
    	public String device;
    	
    	public OtaChannel(String board, String device) {
    		this.board = board;
    		this.device = device;
    	}
    }
	
	/**
	 * Result codes passed in: success 1 when an existing file already matches, 3 after a new
	 * download passes MD5; failure 1 for generic errors, 2 for an MD5 mismatch, 3 for EOF,
	 * file-lock or missing-file errors.
	 */
	public interface OTADownloadListener {
		void onUpdateProgress(int percent);
		void onDownloadSuccess(int retult);
		void onDownloadFail(int result);
		void onUpdateOTAMessage(String upgradeInfo);
	}

	/**
	 * Declaring a String return type works because LandeRelConvert yields the body's first line as
	 * a String.
	 */
	public interface OtaChannelRequest {
		@GET("/tvg/otaChannel")
		String getOtaChannelInfo(@Query("mkt")String mkt,@Query("model")String model,@Query("cpuInfo")String cpuInfo,@Query("ver")String ver);
	}

	public OTADownloadHelper(Context context,OTADownloadListener listener) {
		mContext = context;
		mListener = listener;
		mOTAHelper = new BetaOTADownloader();
	}
	
	public void startDownload() {
		downloadOtaInfoAndPackage();
	}
	
	/**
	 * Restarts the existing handler with the same listener, and sends a start pingback flagged as
	 * a resumed download.
	 */
	public void resumeDownload() { 
		if (mOTAPackageDonwloader!=null) {
			mOTAPackageDonwloader.start(downloadListener);
			mOTADownloadTimer.start();
			PingbackManager.getInstance().sendStartDownloadPackagePingbackInfo(true, PingbackUtils.getNetworkStatus());
		}
	}
	
	public void pauseDownload() {
		if (mOTAPackageDonwloader!=null) {
			mOTAPackageDonwloader.pause();
			mOTADownloadTimer.pause();
		}
	}
	
	/**
	 * Only forgets the handler, so hasDownloadTask returns false and pause/resume do nothing; the
	 * timer is destroyed and dropped.
	 */
	public void stopDownload() {
		mOTAPackageDonwloader = null;
		if (mOTADownloadTimer != null) {
			mOTADownloadTimer.destory();
		}
		mOTADownloadTimer = null;
	}
	
	public int getDownloadProgress() {
		return mProgress;
	}
	
	public OTAUpdateDetail getOTAUpdateInfo() {
		return  updateInfo;
	}
	
	/**
	 * Uses the app's external files dir when storage is mounted, else the internal files dir, for
	 * example ".../files/update.apk".
	 */
	public String getUpdateFilePath() {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				dir = mContext.getExternalFilesDir(null);
			} catch (Exception e) {
				Log.w(TAG, "getExternalFilesDir exception", e);
				dir = null;
			}
		}
		if (dir == null) {
		    dir = mContext.getFilesDir();
		}
		return dir + "/update.apk";
	}
	
	public boolean hasDownloadTask() {
		return mOTAPackageDonwloader!=null;
	}
	
	/**
	 * Any channel or update-detail failure ends the run quietly, and the field updateInfo is set
	 * only by checkUpdate.
	 */
	private void downloadOtaInfoAndPackage() {
		OtaChannel channel =  getOtaChannelInfo(LandeRelFeatureUtils.getInstance().getTVAPPChannel(),Build.MODEL,DeviceUtils.getCpuInfo(),CommonUtil.getSoftwareVersionName());
        if (channel!=null) {
    		mOtaChannel = channel;
    		OTAParams params = OTAUtils.getParams(channel);
    		OTAUpdateDetail updateInfo = getOtaUpdateInfo(params);
            checkUpdate(updateInfo);
            
            // System apps, and devices with the assistant app present, skip caching the update
            // log.
            if (CommonUtil.isSystemApp() || CommonUtil.hasAssistantApplication(mContext)) {
				return;
			}
            
            String updateLog = SharePrefereceUtil.getInstance().getUpdateLog();
            String updateLogVersion = SharePrefereceUtil.getInstance().getUpdateLogVersion();
            Log.d(TAG, "updateLogVersion: " + updateLogVersion + ", updateLog: " +updateLog);
            String versionCode = CommonUtil.getSoftwareVersion();
            // The log is fetched again unless the saved log version equals the current version and
            // the saved text is not empty.
            if (!(versionCode.equals(updateLogVersion) && !TextUtils.isEmpty(updateLog))) {
                // query as the previous version to get the description of the current one
                int currentVersion = Integer.parseInt(params.firmware);
                params.firmware = String.valueOf(currentVersion-1);
                updateInfo = getOtaUpdateInfo(params);
                if (updateInfo!=null) {
                    Log.i(TAG, "got update log, saved");
                    String log = updateInfo.getDescription();
                    SharePrefereceUtil.getInstance().setUpdateLogVersion(updateInfo.orgfmt_version);
                    SharePrefereceUtil.getInstance().setUpdateLog(log);
                    mListener.onUpdateOTAMessage(log);
                }
            } else {
                Log.i(TAG, "current update log has saved");
            }
        } else {
        	Log.d(TAG, "got ota channel faild, stop ota check");
        }

	}

	/**
	 * The adapter is built once with the domain from DomainConfig, full logging and Config
	 * timeouts. The body must look like {"data":{"board":...,"device":...}}. Any network, parse or
	 * missing-field error is logged and gives null, which stops the check.
	 */
	private OtaChannel getOtaChannelInfo(String mkt,String model,String cpuInfo,String ver) {
		if (mOtaChannelRequest==null) {
			RestAdapter adapter = new RestAdapter.Builder().setEndpoint(DomainConfig.getInstance().getDomain(HostUtils.getLandeRelHostAfterReplaced())).setLogLevel(RestAdapter.LogLevel.FULL).setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit())).setConverter(convert).build();
			mOtaChannelRequest = adapter.create(OtaChannelRequest.class);
		}

		if ((null != mOtaChannelRequest)) {
			try {
				String temp = mOtaChannelRequest.getOtaChannelInfo(mkt,model,cpuInfo,ver);
				JsonParser parser=new JsonParser();
				JsonObject obj=parser.parse(temp).getAsJsonObject();
				String board = obj.getAsJsonObject("data").get("board").getAsString();
				String device = obj.getAsJsonObject("data").get("device").getAsString();
				final OtaChannel channel = new OtaChannel(board, device);
				return channel;
			} catch (Exception exception) {
				Log.e(TAG, "getOtaChannelInfo err",exception);
			}
		}
		return null;
	}
	
	/**
	 * Maps OTAParams into BetaOTADownloader's query map; versionType comes from getVersionType,
	 * for example "beta" -> "1".
	 */
	private OTAUpdateDetail getOtaUpdateInfo(OTAParams params) {
		Log.d(TAG, "check params: " + params.toString());
		HashMap<String, String> param = new HashMap<String, String>();
		 
		param.put("softId", params.board);
		param.put("currentSoftVersion", params.firmware);
		param.put("versionType", OTAUtils.getVersionType(params.type));
		param.put("hardwareType", params.device);
		param.put("sn", CommonUtil.getDeviceId());
		return mOTAHelper.getOtaUpdateInfo(param);	
	}

	/**
	 * Invalid or null details are ignored. Otherwise the details are stored and a new-version
	 * broadcast is sent. An existing file with the expected MD5 is reported as success 1 at 100%
	 * without downloading; any other existing file is deleted first.
	 */
	private void checkUpdate(OTAUpdateDetail tempUpdateInfo) {

		if (tempUpdateInfo!=null&&tempUpdateInfo.isValid()) {
			File mUpdateFile = new File(getUpdateFilePath());
			updateInfo = tempUpdateInfo;

			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.landerel.app.ACTION_DISCOVERY_NEW_VERSION"));

			if (mUpdateFile != null && mUpdateFile.exists()) {
				try {
					if (updateInfo.md5 != null && updateInfo.md5.equals(MD5Utils.getFileMD5String(mUpdateFile))) {
						Log.d(TAG, "ota apk already downloaded");
						mProgress = 100;
						mListener.onDownloadSuccess(1);
						return;
					} else {
						mUpdateFile.delete();
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
					
			} 

			mProgress = 0;
			addDownloadTask(mUpdateFile);
		}
			
	}

	/**
	 * Tells the server which version (orgfmt_version) was received; does nothing until both
	 * channel and details exist.
	 */
	private void ackServer() {
		if (mOtaChannel!=null&&updateInfo!=null) {
			OTAParams params = OTAUtils.getParams(mOtaChannel);
			
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("softId", params.board);
			param.put("softVersion", updateInfo.orgfmt_version);
			param.put("versionType", OTAUtils.getVersionType(params.type));
			mOTAHelper.sendAck(param);
		}
	}
	
	/**
	 * A leftover "update.apk.tmp" means a partial download is being resumed, and the start
	 * pingback reports that. setEnablePartial lets the handler continue from it.
	 */
	private void addDownloadTask(File updateFile) {
		final File fileToCheck = new File(String.format(Locale.ENGLISH, "%s.tmp", updateFile.getAbsolutePath()));
		if (fileToCheck != null && fileToCheck.exists()) {
			PingbackManager.getInstance().sendStartDownloadPackagePingbackInfo(true, PingbackUtils.getNetworkStatus());
		} else {
			PingbackManager.getInstance().sendStartDownloadPackagePingbackInfo(false, PingbackUtils.getNetworkStatus());
		}
		mOTAPackageDonwloader = SimpleDownloadManager.getInstance().getHandler(updateFile, updateInfo.zipurl, null, updateFile.getParentFile());
		mOTAPackageDonwloader.setEnablePartial(true);
		mOTAPackageDonwloader.start(downloadListener);

		// A new stopwatch for each task; onSuccess reads its elapsed time for the finish pingback.
		mOTADownloadTimer = Stopwatch.getNewStopWatch("LandeRel-OTA");
		mOTADownloadTimer.start();
		Log.d(TAG, "add result: " + mOTAPackageDonwloader);
	}

	 

	private final SimpleDownloadListener downloadListener = new SimpleDownloadListener() {

		@Override
		public void onCancel(DownloadHandler handler) {
			Log.d(TAG, "onCancel #" + handler);
			stopDownload();
		}

		@Override
		public void onProgressUpdated(DownloadHandler handler, long contentLength, long downloadLenght) {
			// For example 5,000,000 of 10,000,000 bytes gives 50. With contentLength 0 the
			// quotient is Infinity or NaN, which the cast turns into Integer.MAX_VALUE (filtered
			// out below) or 0.
			int percent = (int)((double)downloadLenght / (double)contentLength * 100 );
			Log.i(TAG, "onProgress #" + handler + ": " + percent + "%");
			// 100 is reported only after the md5 check in onSuccess
			if(percent <= 98) {
				mProgress = percent;
				mListener.onUpdateProgress(mProgress);
			}
		}

		@Override
		public void onError(DownloadHandler handler, Throwable error) {
			Log.w(TAG, "download error #" + handler, error);
			
			int result;
			if (error instanceof EOFException || error instanceof FileLockInterruptionException || error instanceof FileNotFoundException) {
				result = 3;
			} else {
				result = 1;
			}
			// Failure pingbacks carry the result code as a string and zero elapsed time.
			PingbackManager.getInstance().sendFinishDownloadPackagePingbackInfo(false, String.valueOf(result), 0L, PingbackUtils.getNetworkStatus());
			mListener.onDownloadFail(result);
		}

		@Override
		public void onSuccess(final DownloadHandler handler) {
			Log.d(TAG, "onSuccess #" + handler);
			// Callbacks from any handler other than the current one are ignored, including all of
			// them after stopDownload. Hashing runs on a new thread so the callback returns at
			// once.
			if (handler.equals(mOTAPackageDonwloader)) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						File  downloadedFile = handler.getFile();
						String md5Value ="";
						boolean valid = true;
						try {
							md5Value = MD5Utils.getFileMD5String(downloadedFile);
							// An empty expected MD5 counts as a mismatch; the comparison ignores
							// case.
							if(TextUtils.isEmpty(updateInfo.md5)||!md5Value.equalsIgnoreCase(updateInfo.md5)) {
								valid = false;
							} 
						} catch (Exception e) {
							Log.e(TAG, "check md5 exception", e);
							valid = false;
						}
						
						// On mismatch, failure 2 is reported, progress drops to 0 and the file is
						// deleted so the next attempt starts fresh; the handler stays set.
						if (!valid) {
							Log.i(TAG,"update file md5 is wrong, config: "+updateInfo.md5+", download: "+md5Value+", retry!");
							Log.i(TAG,"downloaded file length: "+downloadedFile.length());
                            
							PingbackManager.getInstance().sendFinishDownloadPackagePingbackInfo(false, 
																					"2", 0L, PingbackUtils.getNetworkStatus());
							mListener.onDownloadFail(2);
							mProgress = 0;
							mListener.onUpdateProgress(mProgress);
							downloadedFile.delete();
						} else {
							mProgress = 100;
							mListener.onUpdateProgress(mProgress);
							Log.d(TAG, "download complete");
							// Makes the file readable by every user, not only its owner.
							downloadedFile.setReadable(true, false);
							// Handler and timer are cleared before the ack and the success
							// callback, so hasDownloadTask is already false when the listener
							// hears of success.
							mOTAPackageDonwloader = null;
							long downloadTime = mOTADownloadTimer.getElapsedTime();
							mOTADownloadTimer.destory();
							mOTADownloadTimer = null;
							PingbackManager.getInstance().sendFinishDownloadPackagePingbackInfo(true, "", downloadTime, PingbackUtils.getNetworkStatus());
							ackServer();
							mListener.onDownloadSuccess(3);
						}
					}
				}).start();
				
			}
		}
	};

	/**
	 * Synchronized so the shared client is created once. Later calls reuse it and ignore their
	 * timeout arguments; each call wraps it in a new OkClient.
	 */
	private synchronized OkClient getClient(long timeout, TimeUnit unit) {
		if (mOkHttpSingletonClient == null) {
			mOkHttpSingletonClient = new OkHttpClient();
			(mOkHttpSingletonClient).setConnectTimeout(timeout, unit);
			(mOkHttpSingletonClient).setReadTimeout(timeout, unit);
		}
		OkClient client = new OkClient(mOkHttpSingletonClient);
		return client;
	}
	
}
