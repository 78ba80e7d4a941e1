/*
 * Runs a long-lived background service that drives the three update tasks on a timer and forwards
 * system events to them. onCreate starts a background HandlerThread, builds the tasks, registers
 * the network, video and pingback receivers, and queues an immediate setup pingback and update
 * check. The receivers only post messages or runnables to ServiceWorkerHandler, so every task
 * callback runs on that single worker thread, which also reschedules the daily check and the
 * half-hourly pingback. The binder lets a bound client query and drive the OtaCheckTask in the
 * task list.
 */
package com.landerel.app.content;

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
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.landerel.app.TvApplicationLike;
import com.landerel.app.utils.Utils;
import com.telledex.pingback.NetworkChangedReceiver;
import com.telledex.pingback.PingbackManager;

import java.util.ArrayList;

public class ContentUpdateService extends Service {
    private static final String TAG = "ContentUpdateService";

    private static final int MSG_CHECK_UPDATE = 1;
    private static final int MSG_SETUP_PINGBACK = 2;
    private static final int MSG_VIDEO_START = 3;
    private static final int MSG_VIDEO_END = 4;
    private static final int MSG_NETWORK_DISABLE = 5;
    private static final int MSG_NETWORK_ENABLE = 6;
    public static final String ACTION_VIDEO_START = "com.telledex.ota.pause";
    public static final String ACTION_VIDEO_END = "com.telledex.ota.resume";
    public static final String ACTION_TO_BACKGROUND = "com.landerel.app.ACTION_BACKGROUND";
    public static final String ACTION_TO_FORGROUND = "com.landerel.app.ACTION_FORGROUND";
    /**
     * The ACTION_TO_BACKGROUND runnable waits this long, 5000 ms, before checking whether the main
     * activity is still in the background.
     */
    private static final int ACTION_WAIT_TIME = 5000;//5s

    /**
     * A zero-length array used only as the monitor that VideoReceiver holds while it posts video
     * start and end messages.
     */
    private byte[] mLock = new byte[0];
    /**
     * elapsedRealtime of the last setup pingback. A value of 0 means none has been sent yet, so
     * the first report gives an interval of 0.
     */
    private long mSetupTime = 0;

    private ServiceWorkerHandler mWorkerHandler;
    /**
     * Filled once in onCreate. The worker thread iterates it, and so do the binder methods on the
     * caller's thread.
     */
    private ArrayList<UpdateTask> mUpdateTasks = new ArrayList<UpdateTask>();

    private VideoReceiver mVideoReceiver;
    private NetworkReceiver mNetworkReceiver;
    private NetworkChangedReceiver mNetworkChangedReceiver;
    private ContentUpdateBinder mBinder = new ContentUpdateBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with background priority; its looper feeds ServiceWorkerHandler until onDestroy
        // quits it.
        HandlerThread ht = new HandlerThread("content_update_service", Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();

        //初始化消息分发器
        mWorkerHandler = new ServiceWorkerHandler(ht.getLooper());

        // Every loop in this class calls the tasks in this order.
        mUpdateTasks.add(new ObtainNameTask(this));
        mUpdateTasks.add(new OperationCheckTask(this));
        mUpdateTasks.add(new OtaCheckTask(this));

        //注册网络状态监听器
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new NetworkReceiver();
        registerReceiver(mNetworkReceiver, intentFilter);

        mVideoReceiver = new VideoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TO_BACKGROUND);
        filter.addAction(ACTION_TO_FORGROUND);
        // The same receiver is also registered with the system below for the video start and end
        // actions, so onDestroy must remove both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mVideoReceiver, filter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(ACTION_VIDEO_START);
        intentFilter2.addAction(ACTION_VIDEO_END);
        registerReceiver(mVideoReceiver, intentFilter2);

        //注册网络状态(pingback)监听器
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.telledex.pingback.connected");
        intentFilter.addAction("com.telledex.pingback.disconnected");
        mNetworkChangedReceiver = new NetworkChangedReceiver();
        // Receives the connected and disconnected broadcasts that NetworkReceiver sends after each
        // connectivity change.
        registerReceiver(mNetworkChangedReceiver, intentFilter);

        //立即发送设备信息
        Message msg = mWorkerHandler.obtainMessage(MSG_SETUP_PINGBACK);
        // Both messages are due immediately and the handler runs them in FIFO order, so the first
        // pingback goes out before the first update check.
        mWorkerHandler.sendMessage(msg);

        //立即进行检测
        mWorkerHandler.obtainMessage(MSG_CHECK_UPDATE).sendToTarget();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //START_STICKY:
        // 如果service进程被kill掉，保留service的状态为开始状态，但不保留递送的intent对象。
        // 随后系统会尝试重新创建service，由于服务状态为开始状态，所以创建服务后一定会调用onStartCommand(Intent,int,int)方法。
        // 如果在此期间没有任何启动命令被传递到service，那么参数Intent将为null。
        return START_STICKY;
    }

    /**
     * Removing any pending check first keeps a single check queued whether this was reached from
     * the timer or from onCreate. 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
     */
    private void startCheckUpdate() {
        //一天间隔
        mWorkerHandler.removeMessages(MSG_CHECK_UPDATE);
        Message msg = mWorkerHandler.obtainMessage(MSG_CHECK_UPDATE);
        mWorkerHandler.sendMessageDelayed(msg, 24 * 60 * 60 * 1000);
        for (UpdateTask task : mUpdateTasks) {
            task.execute();
        }
    }

    /**
     * Classifies the active network as ethernet "1", Wi-Fi "0" (with RSSI read as strength) or
     * none "-1". For ethernet or no network, strength stays 0.
     */
    private void sendSetupPingback() {
        //网络类型
        String network = "-1"; //0 wifi 1 以太网 -1 null
        //信号强度 单位dbm 以太网不填
        int strength = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethernetNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (ethernetNetworkInfo != null && ethernetNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            network = "1";
        } else if (ethernetNetworkInfo != null && ethernetNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            network = "0";
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            strength = wifiInfo.getRssi();
        }
        //距上次发送的时间（单位：秒）
        long time = 0;
        long now = SystemClock.elapsedRealtime();
        // Example: if the last pingback was at elapsedRealtime 1,000,000 ms and now is 2,800,000
        // ms, then time = 1,800,000 / 1000 = 1800 s.
        if (mSetupTime != 0) {
            time = (now - mSetupTime) / 1000;
        }
        mSetupTime = now;
        // Dividing a byte count by 1024 twice gives MB; for example, 2,147,483,648 becomes 2048.
        int memSize = (int) (Utils.getTotalMemory(getApplicationContext()) / 1024 / 1024);
        Log.d(TAG, "totalMemory: " + memSize + " MB");

        PingbackManager.getInstance().sendSetupPingbackInfo(time, strength, network, memSize, Build.VERSION.RELEASE);
        //每隔30分终发一次
        Message msg = mWorkerHandler.obtainMessage(MSG_SETUP_PINGBACK);
        // Reschedules itself every 1,800,000 ms. Only one pingback message is pending at a time,
        // because each run queues just the next one.
        mWorkerHandler.sendMessageDelayed(msg, 30 * 60 * 1000);
    }

    /**
     * Runs on the receiver's thread when a video ends. If the main activity is not in front and an
     * upgrade was deferred, it clears the flag and sends ACTION_TO_BACKGROUND, which VideoReceiver
     * turns into a delayed onBackground pass.
     */
    private void checkIsToBackground() {
        if (!Utils.isMainActivityForground(this) && TvApplicationLike.getInstance().isWaitUpgrade()) {
            TvApplicationLike.getInstance().setWaitUpgrade(false);
            Intent intent = new Intent(ACTION_TO_BACKGROUND);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is true only when no network is left. A missing extra defaults to false
            // and is treated as connected.
            boolean connectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!connectivity) {
                Log.d(TAG, "network connected");
                mWorkerHandler.obtainMessage(MSG_NETWORK_ENABLE).sendToTarget();
                Intent newIntent = new Intent("com.telledex.pingback.connected");
                ContentUpdateService.this.sendBroadcast(newIntent);
            } else {
                Log.d(TAG, "network disconnected");
                mWorkerHandler.obtainMessage(MSG_NETWORK_DISABLE).sendToTarget();
                Intent newIntent = new Intent("com.telledex.pingback.disconnected");
                ContentUpdateService.this.sendBroadcast(newIntent);
            }
        }
    }

    private class VideoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "VideoReceiver receive: " + intent.getAction());
            // Both video branches hold mLock while posting, so a start and an end from different
            // threads are enqueued one at a time.
            if (intent.getAction().equals(ACTION_VIDEO_START)) {
                synchronized (mLock) {
                    Log.d(TAG, "Receiver ACTION_VIDEO_START");
                    mWorkerHandler.obtainMessage(MSG_VIDEO_START).sendToTarget();
                }
            } else if (intent.getAction().equals(ACTION_VIDEO_END)) {
                synchronized (mLock) {
                    Log.d(TAG, "Receiver ACTION_VIDEO_END");
                    mWorkerHandler.obtainMessage(MSG_VIDEO_END).sendToTarget();
                    checkIsToBackground();
                }
            }else if(intent.getAction().equals(ACTION_TO_BACKGROUND)){
                // The foreground check runs inside the runnable, 5 s after the broadcast, so a
                // return to the app during the wait skips the background pass.
                mWorkerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isMainActivityForground(getApplicationContext())) {
                            Log.d(TAG, "check update for ACTION_TO_BACKGROUND");
                            for (UpdateTask task : mUpdateTasks) {
                                task.onBackground();
                            }
                        }
                    }
                }, ACTION_WAIT_TIME);
            }else if(intent.getAction().equals(ACTION_TO_FORGROUND)){
                Log.d(TAG, "Receiver ACTION_TO_FORGROUND");
                // Unlike the background case, foreground callbacks are posted without delay or
                // checks.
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
            // Message codes not listed here are ignored.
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
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        unregisterReceiver(mVideoReceiver);
        unregisterReceiver(mNetworkChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVideoReceiver);
        // Clearing the queue before quitting the looper means no queued task callback or delayed
        // runnable runs after the service is destroyed.
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Each method delegates to the first OtaCheckTask in mUpdateTasks. With none present, they
     * return false, 0 or "", or do nothing. They run on the calling thread, not on the worker.
     */
    public class ContentUpdateBinder extends Binder {
        public boolean hasNewVersion() {
            boolean hasNewVersion = false;
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    hasNewVersion = ((OtaCheckTask) task).hasNewVersion();
                    break;
                }
            }
            return hasNewVersion;
        }

        public int getOtaDownloadProgress(){
            int progress = 0;
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    progress = ((OtaCheckTask) task).getOtaDownloadProgress();
                    break;
                }
            }
            return progress;
        }

        public String getNewVersionName(){
            String versionName = "";
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    versionName = ((OtaCheckTask) task).getNewVersionName();
                    break;
                }
            }
            return versionName;
        }

        public void showOtaDialog(int type, int style, String versionContent){
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    ((OtaCheckTask)task).showOtaDialog(type, style, versionContent);
                    break;
                }
            }
        }

        public String getOtaFilePath(){
            String otaFilePath = "";
            for (UpdateTask task : mUpdateTasks) {
                if (task instanceof OtaCheckTask) {
                    otaFilePath = ((OtaCheckTask)task).getOtaFilePath();
                    break;
                }
            }
            return otaFilePath;
        }
    }
}
