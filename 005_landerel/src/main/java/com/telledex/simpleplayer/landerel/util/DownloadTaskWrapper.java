/*
 * Wraps one IjkMediaServer download as a state machine that moves from waiting through downloading
 * and stopped to completed. Each event reaches the caller's Handler as a Message whose what is a
 * DownloadMsgType, whose arg1 and arg2 carry a code or value, and whose obj is the task id. The
 * constructor binds the data source, start() runs prepareAsync, and the server's onPrepared
 * callback begins writing to the target file and arms a stall watchdog. Progress and speed reports
 * from onInfo update the shared size array and activity time that the watchdog and getters read.
 * stop() and start() pause and resume, and completion or delete() releases the server.
 */
package com.telledex.simpleplayer.landerel.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaServer;

/**
 * Registered as all four server listeners; each callback first passes the player through
 * checkMsgSource and ignores events that fail that check.
 */
public class DownloadTaskWrapper
        implements IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnInfoListener {

    private String TAG = "DownloadTaskWrapper";

    private Context mContext;
    private IjkMediaServer mServer = null;
    private Uri mMediaUri;
    private Map<String, Object> mMediaExtras;
    private String mPath;
    /**
     * Index 0 is the amount downloaded and index 1 the expected total, both in bytes when a bit
     * rate is known and in raw duration units otherwise. getSize returns this same array, so
     * holders see later updates.
     */
    private long[] mSizeMap = null;
    private Handler mHandler;
    /**
     * Uptime in milliseconds of the last sign of activity, set when downloading begins and on each
     * speed report; the downloading watchdog measures stalls from it.
     */
    private long mTime = 0;
    /**
     * Last speed reported through info code 705, in bytes per second.
     */
    private int mBps;
    /**
     * Set only after prepareAsync returns without throwing. It is cleared again when prepareAsync
     * throws or the server fails to start, so a later start() can retry preparation.
     */
    private boolean mPrepared = false;// 标记download是否已经执行了prepare，当prepare已经执行过了，不允许执行prepareasync。
    private String mId;
    /**
     * Holds a DownloadStateType value; it changes only in the constructor, start, stop, onPrepared
     * and onCompletion.
     */
    private int mState;
    /**
     * Holds either a DownloadErrorCode or the raw extra value passed to onError, so callers may
     * see codes outside that interface.
     */
    private int mErrCode = 0;

    /**
     * Server bit rate divided by 8, i.e. bytes per second; zero when the server reports none.
     */
    private long mBitRate = 0;
    private String mFilePath = null;

    /**
     * Both in milliseconds: a task times out after 180000 ms without activity, and the watchdog
     * wakes every 10000 ms to check.
     */
    public static final long TIMEOUT = 180L * 1000;
    public static final long CHECK_INTERVAL = 10L * 1000;

    public static final String SCHEMA_EXTRA = "extra";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_FD = "fd";
    public static final String EXTRA_HEADERS = "headers";

    /**
     * Values used as Message.what for every message posted to the caller's Handler.
     */
    public interface DownloadMsgType {
        public static final int DOWNLOAD_UNKNOWN_INFO = -1;
        public static final int DOWNLOAD_STARTED_INFO = 0;
        public static final int DOWNLOAD_COMPLETED_INFO = 1;
        public static final int DOWNLOAD_ERROR_INFO = 2;
        public static final int DOWNLOAD_PROCESS_INFO = 3;
    }

    public interface DownloadErrorCode {
        public static final int NO_ERROR = 0;
        /**
         * Task-level codes kept well below zero; onError can also store whatever extra value the
         * server reports.
         */
        public static final int ERROR_TIMEOUT = -100110;
        public static final int ERROR_SETDATASOURCE = -100111;
        public static final int ERROR_PREPARESYNC = -100112;
        public static final int ERROR_START = -100113;
        public static final int ERROR_STOP = -100114;
    }

    // description: 缓冲和下载等待 状态区分
    public interface DownloadStateType {
        // 内部个状态
        public static final int DOWNLOAD_WAITING_STATE = 0;
        public static final int DOWNLOAD_DOWNLOADING_STATE = 1;
        public static final int DOWNLOAD_STOPPED_STATE = 2;
        public static final int DOWNLOAD_COMPLETED_STATE = 3;
    }

    // {download API start
    // {download Getter && Setter
    public int getSpeed() {
        synchronized (this) {
            return mBps;
        }
    }

    public int getErrCode() {
        synchronized (this) {
            return mErrCode;
        }
    }

    public void setErrCode(int code) {
        synchronized (this) {
            Log.i(TAG, "set error code " + code);
            mErrCode = code;
        }
    }

    public String getFilePath() {
        synchronized (this) {
            return mFilePath;
        }
    }

    public int getState() {
        synchronized (this) {
            return mState;
        }
    }

    public long[] getSize() {
        synchronized (this) {
            return mSizeMap;
        }
    }
    // Getter && Setter}

    // {state handles
    private boolean checkState(int flags) {
        // Answers whether the current state allows a request: 1 (used by start) passes in waiting
        // or stopped, 2 (used by stop) and 3 pass only while downloading, and any other value is
        // refused.
        synchronized (this) {
            boolean ret = false;
            switch (flags) {
                case 1:
                    ret = (mState == 0 || mState == 2);
                    break;
                case 2:
                    ret = mState == 1;
                    break;
                case 3:
                    ret = mState == 1;
                    break;
                default:
                    break;
            }
            return ret;
        }
    }

    // state handles}

    // {constructor
    public DownloadTaskWrapper(
            Uri mediaUri, String id, String path, Handler handler,
            NamedParam... parameters) {
        Log.i(TAG, "DownloadTaskWrapper\n");

        // The handler is stored before the server is created so that errors raised while parsing
        // parameters or binding the data source can already be posted.
        mMediaUri = mediaUri;
        mHandler = handler;
        mPath = path;
        mId = id;

        try {
            mMediaExtras = NamedParam.paramsToMap(parameters);
        } catch (Exception e) {
            sendMessage(DownloadMsgType.DOWNLOAD_UNKNOWN_INFO, 0, 0, mId);
        }

        if (mServer == null) {
            // Listeners are attached before the data source is set, so any callback the server
            // raises from then on reaches this object.
            mServer = new IjkMediaServer();
            mServer.configServer();
            mServer.setOnErrorListener(this);
            mServer.setOnCompletionListener(this);
            mServer.setOnPreparedListener(this);
            mServer.setOnInfoListener(this);

            setDataSource();
        }

        if (mSizeMap == null) {
            // Zero downloaded and zero total until onPrepared fills in the total.
            mSizeMap = new long[] {0, 0};
        }

        if (mPath != null) {
            // 保证存储路径存在
            int pos = mPath.lastIndexOf('/');
            if (pos > 0) {
                File fileDir = new File(mPath.substring(0, pos));
                if (fileDir != null) {
                    if (!fileDir.exists() || !fileDir.isDirectory()) {
                        fileDir.mkdirs();
                    }
                }
            }
        }
        mFilePath = mPath;
        // Nothing is prepared here; the task stays waiting until start() is called.
        mState = DownloadStateType.DOWNLOAD_WAITING_STATE;
    }

    // constructor}

    // {set dateSource;
    private void setDataSource() {
        synchronized (this) {
            if (mServer != null) {
                String scheme = mMediaUri.getScheme();
                if (SCHEMA_EXTRA.equals(scheme)) {
                    String auth = mMediaUri.getAuthority();
                    try {
                        if (EXTRA_PATH.equals(auth)) {
                            // The value is cast to the type the authority names; a wrong type
                            // throws ClassCastException, which the catch below turns into
                            // ERROR_SETDATASOURCE.
                            String path = (String) mMediaExtras.get(EXTRA_PATH);
                            mServer.setDataSource(path);
                        } else if (EXTRA_FD.equals(auth)) {
                            FileDescriptor fd = (FileDescriptor) mMediaExtras.get(EXTRA_FD);
                            mServer.setDataSource(fd);
                        } else {
                            PLog.i(TAG, "extra " + auth + " is unknown");
                        }
                    } catch (Exception e) {
                        setErrCode(DownloadErrorCode.ERROR_SETDATASOURCE);
                        sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                DownloadErrorCode.ERROR_SETDATASOURCE, 0, mId);
                    }
                } else {
                    try {
                        mServer.setDataSource(mMediaUri.toString());
                    } catch (Exception e) {
                        setErrCode(DownloadErrorCode.ERROR_SETDATASOURCE);
                        sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                DownloadErrorCode.ERROR_SETDATASOURCE, 0, mId);
                    }

                    PLog.i(TAG, "setdatasource url to String:" + mMediaUri.toString());
                }
            }
        }

    }

    // set dateSource}

    // {override interface
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        synchronized (this) {
            if (mServer.checkMsgSource(mp)) {
                // The player's extra value becomes both the stored error code and arg1 of the
                // message, while what is dropped. Returning true marks the error as handled.
                setErrCode(extra);
                sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO, extra, 0, mId);
            }
            return true;
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        synchronized (this) {
            if (mServer.checkMsgSource(mp)) {
                Log.i(TAG, "download completion\n");
                // The message is posted before the state changes and before delete() releases the
                // server. delete() takes the same monitor, which this thread already holds, so it
                // runs at once.
                sendMessage(DownloadMsgType.DOWNLOAD_COMPLETED_INFO, 0, 0, mId);
                mState = DownloadStateType.DOWNLOAD_COMPLETED_STATE;
                delete();
            }
        }

    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        synchronized (this) {
            if (mServer.checkMsgSource(mp)) {
                PLog.i(TAG, "Download Task Prepared ===> done.\n");

                // Only a waiting task is started, so a prepared callback arriving after the task
                // moved on does nothing.
                if (mState == DownloadStateType.DOWNLOAD_WAITING_STATE) {
                    // start(9999, mFilePath) begins writing to the target file. A negative result
                    // counts as failure and leaves the state waiting, so start() can prepare
                    // again.
                    if (mServer.start(9999, mFilePath) < 0) {
                        Log.e(TAG, "start download server failed !!!\n");
                        mPrepared = false;
                        setErrCode(DownloadErrorCode.ERROR_START);
                        sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                DownloadErrorCode.ERROR_START, 0, mId);
                    } else {
                        // calculate bitt rate;
                        mBitRate = mServer.getBitRate() / 8L;
                        if (mBitRate != 0) {
                            mSizeMap[1] = mServer.getDuration() * mBitRate / 1000L;
                        } else {
                            mSizeMap[1] = mServer.getDuration();
                        }
                        sendMessage(DownloadMsgType.DOWNLOAD_STARTED_INFO, 0, 0, mId);
                        mState = DownloadStateType.DOWNLOAD_DOWNLOADING_STATE;

                        // set time;
                        mTime = SystemClock.uptimeMillis();
                        checkTimeOut(DownloadStateType.DOWNLOAD_DOWNLOADING_STATE,
                                DownloadStateType.DOWNLOAD_DOWNLOADING_STATE,
                                TIMEOUT, SystemClock.uptimeMillis());
                    }
                }
            }
        }

    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (mServer.checkMsgSource(mp)) {
            // Every info event that passes the source check, including codes not handled below, is
            // forwarded as DOWNLOAD_PROCESS_INFO with the info code in arg1 and its value in arg2.
            switch (what) {
                // The reported position is scaled with the same bit rate as the total; continuing
                // the example, 30000 becomes 3000000 bytes and the ratio 3000000 * 100 / 6000000 =
                // 50. Because mBitRate is long, the product is computed in long arithmetic. The
                // ratio is only logged, and a zero total gives 0 instead of dividing by zero.
                case 704: // download progress
                    long ratio;
                    if (mBitRate != 0) {
                        mSizeMap[0] = extra * mBitRate / 1000L;
                        ratio = mSizeMap[1] != 0 ? mSizeMap[0] * 100L / mSizeMap[1] : 0;
                    } else {
                        mSizeMap[0] = extra;
                        ratio = mSizeMap[1] != 0 ? mSizeMap[0] * 100L / mSizeMap[1] : 0;
                    }

                    Log.i(TAG, "receive info msg: " + extra + " duratio:" + mSizeMap[1] + " ratio:"
                            + ratio + " bitrate:" + mBitRate);
                    break;
                // Each speed report also counts as activity for the watchdog. The log unit is
                // chosen by size with truncating division: 250000 bytes/s is 2000000 bits and logs
                // as 2 Mbps, while 500 bytes/s is 4000 bits and logs as 4 Kbps.
                case 705: // network speed in bytes per second
                    mTime = SystemClock.uptimeMillis();
                    mBps = extra;
                    int bits = extra * 8;
                    if (bits >= 1000 * 1000) {
                        bits = bits / (1000 * 1000);
                        Log.i(TAG, "statistics bps = " + bits + "Mbps");
                    } else if (bits >= 1000) {
                        bits = bits / 1000;
                        Log.i(TAG, "statistics bps = " + bits + "Kbps");
                    } else {
                        Log.i(TAG, "statistics bps = " + bits + "bps");
                    }
                    break;
                default:
                    break;
            }
            sendMessage(DownloadMsgType.DOWNLOAD_PROCESS_INFO, what, extra, mId);
        }
        return true;
    }

    // override interface}

    private void sendMessage(int msg, int info, int what, Object obj) {
        synchronized (this) {
            PLog.i(TAG, "what(" + msg + ") arg1(" + info + ") arg2(" + what + ")");
            // Nothing is sent when no handler was given; obtainMessage packs the type, both int
            // arguments and the object in one Message.
            if (mHandler != null) {
                Message message = mHandler.obtainMessage(msg, info, what, obj);
                mHandler.sendMessage(message);
            }
        }
    }

    // 检查线程;
    private void checkTimeOut(int tag, int state, long time, long start) {
        if (tag == DownloadStateType.DOWNLOAD_WAITING_STATE) {
            Log.i(TAG, "start to check timeout of preparing");
        }

        if (tag == DownloadStateType.DOWNLOAD_DOWNLOADING_STATE) {
            Log.i(TAG, "start to check timeout of downloading");
        }

        // Each call starts its own lowest-priority daemon thread. The posted task polls every
        // CHECK_INTERVAL and quits the thread once it reports a timeout or sees the task end, so
        // repeated calls run separate watchdogs.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_LOWEST);
        thread.setDaemon(true);
        thread.start();

        final Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The preparation watchdog measures from the fixed start time: after TIMEOUT with
                // the task still waiting it reports ERROR_TIMEOUT. Before that it stops early once
                // the state leaves waiting or the server is gone.
                if (tag == DownloadStateType.DOWNLOAD_WAITING_STATE) {
                    long now = SystemClock.uptimeMillis();
                    if (now - start >= time) {
                        if (mState == DownloadStateType.DOWNLOAD_WAITING_STATE) {
                            setErrCode(DownloadErrorCode.ERROR_TIMEOUT);
                            sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                    DownloadErrorCode.ERROR_TIMEOUT, 0, mId);
                            Log.e(TAG, "prepare is timeout!!!");
                        } else {
                            Log.i(TAG, "prepare checkTimeout stop, state is success\n");
                        }
                        thread.quit();
                    } else {
                        if (mServer == null ||
                                mState != DownloadStateType.DOWNLOAD_WAITING_STATE) {
                            Log.i(TAG, "prepare checkTimeout stop, state is success\n");
                            thread.quit();
                        } else {
                            handler.postDelayed(this, CHECK_INTERVAL);
                        }
                    }
                } else if (tag == DownloadStateType.DOWNLOAD_DOWNLOADING_STATE) {
                    // Measured from mTime, so each speed report pushes the deadline back. Example:
                    // with the last report at 100000 ms, a tick at 280000 ms or later while still
                    // downloading raises ERROR_TIMEOUT and the thread quits.
                    long now = SystemClock.uptimeMillis();

                    if (now - mTime >= time) {
                        if (mState == DownloadStateType.DOWNLOAD_DOWNLOADING_STATE) {
                            setErrCode(DownloadErrorCode.ERROR_TIMEOUT);
                            sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                    DownloadErrorCode.ERROR_TIMEOUT, 0, mId);
                            Log.e(TAG, "downloading is timeout!!!");
                            thread.quit();
                        } else if (mServer == null ||
                                mState == DownloadStateType.DOWNLOAD_COMPLETED_STATE) {
                            Log.i(TAG, "downloading checktimeout stop, state is success");
                            thread.quit();
                        } else {
                            Log.i(TAG, "downloading checktimeout ......");
                            handler.postDelayed(this, CHECK_INTERVAL);
                        }
                    } else {
                        Log.i(TAG, "downloading checktimeout ......");
                        // Completion or release ends this watchdog; otherwise it checks again
                        // after CHECK_INTERVAL.
                        if (mServer == null ||
                                mState == DownloadStateType.DOWNLOAD_COMPLETED_STATE) {
                            Log.i(TAG, "downloading checktimeout stop, state is success");
                            thread.quit();
                        } else {
                            handler.postDelayed(this, CHECK_INTERVAL);
                        }
                    }
                } else {
                    // Any other tag runs no check and ends the thread at once.
                    Log.w(TAG, "checktimeout threads don't be used\n");
                    thread.quit();
                }
            }
        });
    }

    // download API}

    // {download interface; start; stop; delete
    public void start() {
        synchronized (this) {
            Log.i(TAG, "start\n");
            // Calls in any state other than waiting or stopped are ignored. The first start only
            // prepares asynchronously and arms the preparation watchdog; the download itself
            // begins in onPrepared.
            if (checkState(1)) {
                if (mServer != null) {
                    if ((mState == DownloadStateType.DOWNLOAD_WAITING_STATE) && (!mPrepared)) {
                        try {
                            mServer.prepareAsync();
                            mPrepared = true;
                            // 检测超时线程，1.prepare是否同步，2.是否是stop之后的检测
                            checkTimeOut(DownloadStateType.DOWNLOAD_WAITING_STATE,
                                    DownloadStateType.DOWNLOAD_DOWNLOADING_STATE,
                                    TIMEOUT, SystemClock.uptimeMillis());
                        } catch (Exception e) {
                            mPrepared = false;
                            setErrCode(DownloadErrorCode.ERROR_PREPARESYNC);
                            sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                    DownloadErrorCode.ERROR_PREPARESYNC, 0, mId);
                        }
                    } else if (mState == DownloadStateType.DOWNLOAD_STOPPED_STATE) {
                        // HTTPServer continue writingg Data;
                        try {
                            // Resumes the server's writing and then the URL side's reading, the
                            // reverse of the order in which stop() paused them.
                            mServer.resumeDownload(); // 底层服务继续接收和写数据
                            mServer.resume(); // 文件描选符UrL继续往服务去接收数据
                            mState = DownloadStateType.DOWNLOAD_DOWNLOADING_STATE;
                            // A download watchdog that reported a timeout has already quit, so the
                            // error is cleared and a new watchdog is armed. Otherwise the earlier
                            // watchdog is still polling through the stopped state and keeps
                            // watching.
                            if (getErrCode() == DownloadErrorCode.ERROR_TIMEOUT) {
                                setErrCode(DownloadErrorCode.NO_ERROR);
                                checkTimeOut(DownloadStateType.DOWNLOAD_DOWNLOADING_STATE,
                                        DownloadStateType.DOWNLOAD_DOWNLOADING_STATE,
                                        TIMEOUT, SystemClock.uptimeMillis());
                            }
                        } catch (Exception e) {
                            setErrCode(DownloadErrorCode.ERROR_START);
                            sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                    DownloadErrorCode.ERROR_START, 0, mId);
                        }

                    }
                }
            }
        }
    }

    public void stop() {
        synchronized (this) {
            Log.i(TAG, "stop\n");
            // Only a downloading task can be stopped; the URL side stops reading before the server
            // stops receiving and writing.
            if (checkState(2)) {
                if (mServer != null) {
                    try {
                        mServer.pause(); // 文件描述符URL 不接收服务器传下来的数据
                        mServer.pauseDownload(); // 底层服务停止接收和写数据
                        mState = DownloadStateType.DOWNLOAD_STOPPED_STATE;
                    } catch (Exception e) {
                        setErrCode(DownloadErrorCode.ERROR_STOP);
                        sendMessage(DownloadMsgType.DOWNLOAD_ERROR_INFO,
                                DownloadErrorCode.ERROR_STOP, 0, mId);
                    }
                }
            }
        }
    }

    public void delete() {
        synchronized (this) {
            Log.i(TAG, "delete\n");
            // A second call does nothing because mServer is then null, and later start() and
            // stop() calls find no server and do nothing.
            if (mServer != null) {
                mServer.release();
                mServer = null;
            }
        }
    }

    // delete download interface};

}
