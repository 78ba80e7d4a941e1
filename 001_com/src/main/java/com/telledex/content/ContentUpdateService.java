/*
 * Long-running service that drives a list of UpdateTask objects on one background HandlerThread.
 * Broadcasts about connectivity, video start and end, and the app going to background or
 * foreground become handler messages or runnables. Each one is passed to every task in list order,
 * so task callbacks never run in parallel. Two self-rescheduling messages run a full update check
 * once a day and a setup pingback every 30 minutes. The binder lets clients query and drive the
 * first OtaCheckTask and add tasks, which also triggers an immediate check.
 */
package com.telledex.content;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telledex.content.ota.OTAUtils;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.NetworkChangedReceiver;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;

import java.util.ArrayList;

/**
 * Package: com.telledex.content
 */
public class ContentUpdateService extends Service {
    private static final String TAG = "ContentUpdateService";

    /**
     * Delay in milliseconds before acting on ACTION_TO_BACKGROUND, giving the main activity time
     * to return to the foreground.
     */
    private static final int ACTION_WAIT_TIME = 5000;

    private static final int MSG_CHECK_UPDATE = 1;
    private static final int MSG_SETUP_PINGBACK = 2;
    private static final int MSG_VIDEO_START = 3;
    private static final int MSG_VIDEO_END = 4;
    private static final int MSG_NETWORK_DISABLE = 5;
    private static final int MSG_NETWORK_ENABLE = 6;
    private static final int MSG_ADD_TASK = 8;

    public static final String ACTION_VIDEO_START = "com.telledex.ota.pause";
    public static final String ACTION_VIDEO_END = "com.telledex.ota.resume";
    public static final String ACTION_TO_BACKGROUND = "com.landerel.app.ACTION_BACKGROUND";
    public static final String ACTION_TO_FORGROUND = "com.landerel.app.ACTION_FORGROUND";

    private ServiceWorkerHandler mWorkerHandler;

    private NetworkReceiver mNetworkReceiver;
    private VideoReceiver mVideoReceiver;
    private NetworkChangedReceiver mNetworkChangedReceiver;
    /**
     * Zero-length array used only as a monitor for the video start and end branches of
     * VideoReceiver.
     */
    private byte[] mLock = new byte[0];
    /**
     * elapsedRealtime() of the previous setup pingback; 0 means none has been sent yet.
     */
    private long mSetupTime = 0;

    /**
     * After onCreate it changes only on the worker thread through MSG_ADD_TASK; the binder methods
     * iterate it on the calling thread.
     */
    private ArrayList<UpdateTask> mUpdateTasks = new ArrayList<UpdateTask>();
    private ContentUpdateBinder mBinder = new ContentUpdateBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        // Background-priority thread; every message and posted runnable in this class runs on it,
        // one at a time.
        HandlerThread ht = new HandlerThread("content_update_service",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        mWorkerHandler = new ServiceWorkerHandler(ht.getLooper());

        // Both built-in tasks are in the list before the first check is queued.
        mUpdateTasks.add(new ObtainNameTask(this));
        mUpdateTasks.add(new OtaCheckTask(this));

        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new NetworkReceiver();
        registerReceiver(mNetworkReceiver, networkFilter);

        // The same receiver is registered twice: with LocalBroadcastManager for the background and
        // foreground actions, and with the system for the video actions. onDestroy() must
        // therefore unregister it from both.
        mVideoReceiver = new VideoReceiver();
        IntentFilter videoFilter = new IntentFilter();
        videoFilter.addAction(ACTION_TO_BACKGROUND);
        videoFilter.addAction(ACTION_TO_FORGROUND);
        LocalBroadcastManager.getInstance(this).registerReceiver(mVideoReceiver, videoFilter);

        IntentFilter alertFilter = new IntentFilter();
        alertFilter.addAction(ACTION_VIDEO_START);
        alertFilter.addAction(ACTION_VIDEO_END);
        registerReceiver(mVideoReceiver, alertFilter);

        IntentFilter pingbackFilter = new IntentFilter();
        pingbackFilter.addAction("com.telledex.pingback.connected");
        pingbackFilter.addAction("com.telledex.pingback.disconnected");
        // Receives the connected and disconnected broadcasts that NetworkReceiver sends.
        mNetworkChangedReceiver = new NetworkChangedReceiver();
        registerReceiver(mNetworkChangedReceiver, pingbackFilter);

        // Queued before MSG_CHECK_UPDATE, so the first setup pingback is sent before the first
        // update check.
        Message pingback = mWorkerHandler.obtainMessage(MSG_SETUP_PINGBACK);
        mWorkerHandler.sendMessage(pingback);

        mWorkerHandler.obtainMessage(MSG_CHECK_UPDATE).sendToTarget();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private void startCheckUpdate() {
        // Dropping any pending check keeps a single daily check queued; adding a task at time T
        // moves the next check to T plus one day.
        mWorkerHandler.removeMessages(MSG_CHECK_UPDATE);
        Message msg = mWorkerHandler.obtainMessage(MSG_CHECK_UPDATE);
        mWorkerHandler.sendMessageDelayed(msg, AlarmManager.INTERVAL_DAY);
        // Tasks run one after another on the worker thread, so a slow execute() delays every later
        // message.
        for (UpdateTask task : mUpdateTasks) {
            task.execute();
        }
    }

    private void sendSetupPingback() {
        String networkType = "-1";
        int netsgl = 0;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Type 9 reports networkType "1", and Wi-Fi reports "0" with its RSSI. Anything else, or
        // no active network, keeps "-1" with netsgl 0.
        if (info != null && info.getType() == 9) {
            networkType = "1";
        } else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "0";
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            netsgl = wifiInfo.getRssi();
        }
        long tm = 0;
        long now = SystemClock.elapsedRealtime();
        // tm is seconds since the previous pingback: sent at 1,000,000 ms and now at 2,800,000 ms
        // gives (2,800,000 - 1,000,000) / 1000 = 1800; the first pingback sends 0.
        if (mSetupTime != 0) {
            tm = (now - mSetupTime) / 1000;
        }
        mSetupTime = now;
        // Bytes become megabytes by two integer divisions, e.g. 2,147,483,648 bytes gives 2048.
        int totalMemory = (int)(CommonUtil.getTotalMemory(getApplicationContext()) / 1024 / 1024);
        Log.d(TAG, "totalMemory: " + totalMemory + " MB");
        PingbackManager.getInstance().sendSetupPingbackInfo(tm, netsgl, networkType, totalMemory, Build.VERSION.RELEASE, PingbackUtils.getNetworkStatus());
        Message msg = mWorkerHandler.obtainMessage(MSG_SETUP_PINGBACK);
        // Reschedules itself every half hour (INTERVAL_HOUR / 2); clearing messages in onDestroy()
        // ends the cycle.
        mWorkerHandler.sendMessageDelayed(msg, AlarmManager.INTERVAL_HOUR / 2);
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                Log.d(TAG, "network connected");
                mWorkerHandler.obtainMessage(MSG_NETWORK_ENABLE).sendToTarget();
                // Rebroadcast as a pingback connectivity event for mNetworkChangedReceiver.
                Intent i = new Intent("com.telledex.pingback.connected");
                sendBroadcast(i);
            } else {
                Log.d(TAG, "network disconnected");
                mWorkerHandler.obtainMessage(MSG_NETWORK_DISABLE).sendToTarget();
                Intent i = new Intent("com.telledex.pingback.disconnected");
                sendBroadcast(i);
            }
        }
    }

    private class VideoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "VideoReceiver receive: " + intent.getAction());
            if (intent.getAction().equals(ACTION_VIDEO_START)) {
                synchronized (mLock) {
                    Log.d(TAG, "Receiver ACTION_VIDEO_START");
                    mWorkerHandler.obtainMessage(MSG_VIDEO_START).sendToTarget();
                }
            } else if (intent.getAction().equals(ACTION_VIDEO_END)) {
                synchronized (mLock) {
                    Log.d(TAG, "Receiver ACTION_VIDEO_END");
                    mWorkerHandler.obtainMessage(MSG_VIDEO_END).sendToTarget();
                    // After queuing MSG_VIDEO_END, this may broadcast ACTION_TO_BACKGROUND
                    // locally, which this same receiver then handles in the branch below.
                    checkIsToBackground();
                }
            } else if (intent.getAction().equals(ACTION_TO_BACKGROUND)) {
                // Checked 5 seconds later on the worker thread, so a quick return to the main
                // activity skips the background work.
                mWorkerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!CommonUtil.isMainActivityForground(getApplicationContext())) {
                            Log.d(TAG, "check update for ACTION_TO_BACKGROUND");
                            for (UpdateTask task : mUpdateTasks) {
                                task.onBackground();
                            }
                        }
                    }
                }, ACTION_WAIT_TIME);

            } else if (intent.getAction().equals(ACTION_TO_FORGROUND)) {
                Log.d(TAG, "Receiver ACTION_TO_FORGROUND");
                // Posted rather than run here, so onForground() runs on the worker thread like
                // every other task callback.
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (UpdateTask task : mUpdateTasks) {
                            task.onForground();
                        }
                    }
                });
            }
        }
    }


    private final class ServiceWorkerHandler extends Handler {

        public ServiceWorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case fans one event out to every task in list order; unknown codes are ignored.
            switch (msg.what) {
                case MSG_CHECK_UPDATE:
                    startCheckUpdate();
                    break;
                case MSG_SETUP_PINGBACK:
                    sendSetupPingback();
                    break;
                case MSG_VIDEO_START:
                    for (UpdateTask task : mUpdateTasks) {
                        task.onVideoStart();
                    }
                    break;
                case MSG_VIDEO_END:
                    for (UpdateTask task : mUpdateTasks) {
                        task.onVideoEnd();
                    }
                    break;
                case MSG_NETWORK_DISABLE:
                    for (UpdateTask task : mUpdateTasks) {
                        task.onNetworkDisable();
                    }
                    break;
                case MSG_NETWORK_ENABLE:
                    for (UpdateTask task : mUpdateTasks) {
                        task.onNetworkAvailable();
                    }
                    break;
                case MSG_ADD_TASK:
                    // The new task is appended, then a full check runs for every task, not only
                    // the new one, and the daily timer restarts.
                    mUpdateTasks.add((UpdateTask) msg.obj);
                    startCheckUpdate();
                    break;
            }
        }
    }

    /**
     * 检查是否需要转后台升级
     */
    private void checkIsToBackground() {
        // The wait flag is cleared before broadcasting, so one pending upgrade sends
        // ACTION_TO_BACKGROUND once.
        if (!CommonUtil.isMainActivityForground(this) && OTAUtils.isWaitUpgrade()) {
            OTAUtils.setWaitUpgrade(false);
            Intent i = new Intent(ACTION_TO_BACKGROUND);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        unregisterReceiver(mVideoReceiver);
        unregisterReceiver(mNetworkChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVideoReceiver);
        // Pending checks, pingbacks and delayed runnables are dropped before the looper quits,
        // which ends both the daily and the half-hourly cycles.
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler.getLooper().quit();
        super.onDestroy();
    }


    /**
     * Each query or action goes to the first OtaCheckTask in mUpdateTasks; with none, queries
     * return defaults and actions do nothing.
     */
    public class ContentUpdateBinder extends Binder {

        /**
         * has pull new version flag
         *
         * @return true if has new version
         */
        public boolean hasNewVersion() {
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    return ((OtaCheckTask) task).hasNewVersion();
                }
            }
            return false;
        }

        /**
         * get ota download progress
         *
         * @return 0 if there is no OTA task
         */
        public int getOtaDownloadProgress() {
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    return ((OtaCheckTask) task).getOtaDownloadProgress();
                }
            }
            return 0;
        }

        /**
         * get ota new version name
         *
         * @return version name, empty if there is no OTA task
         */
        public String getNewVersionName() {
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    return ((OtaCheckTask) task).getNewVersionName();
                }
            }
            return "";
        }

        /**
         * show ota dialog
         */
        public void showOtaDialog(int showType, int type, String versionNumber) {
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    ((OtaCheckTask) task).showOtaDialog(showType, type, versionNumber);
                    break;
                }
            }
        }

        /**
         * Empty string when there is no OTA task.
         */
        public String getOtaFilePath() {
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    return ((OtaCheckTask) task).getOtaFilePath();
                }
            }
            return "";
        }

        /**
         * @param cls the activity class for OTA dialog
         */
        public void setOtaDialogActivity(Class<?> cls) {
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    ((OtaCheckTask) task).setOtaDialogClass(cls);
                    break;
                }
            }
        }


        public void addUpdateTask(UpdateTask task) {
            // Sent to the worker thread, so the list is modified there, between other task
            // callbacks.
            mWorkerHandler.obtainMessage(MSG_ADD_TASK, task).sendToTarget();
        }

    }


}
