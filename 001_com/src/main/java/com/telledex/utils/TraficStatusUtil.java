/*
 * Logs and measures the network traffic of the current app process, using the per-uid byte
 * counters of TrafficStats. There are two separate paths. startLog runs a Timer task that logs
 * received bytes since the last tick, since the task began and in total, plus a speed; stopLog
 * cancels the task and resets the counters. setStartTag stores a snapshot of uptime and rx/tx
 * bytes under a session id, and getTraffic later returns the differences and drops that session.
 * getInstance hands out one shared instance, but the constructor is public too.
 */
package com.telledex.utils;

import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TraficStatusUtil {
    public  String TAG = "MEDIACENTER_TRAFFIC";
    private  final int WIFI_MODE = 1;
    private  final int LTE_MODE = 2;
    /**
     * Every counter uses -1 to mean "no sample yet"; resetData puts this value back.
     */
    private  long mRxByte= -1;
    private  long mTxByte = -1;
    private  long mRxByteTmp = -1;
    private  long mTxByteTmp = -1;
    private  long mRxByteInit = -1;
    private  long mTxByteInit = -1;

    private  long mRxMobile = 0;
    private  long mTxMobile = 0;
    public static TraficStatusUtil mInstance = null;
    private Timer mRecordSessionTimer;
    private TimerTask mRecordSessionTrafficTask;
    private  Timer mRecordMobileTimer;
    private  TimerTask mRecordMobileTrafficTask;
    /**
     * Maps a session id to {uptime ms, rx bytes, tx bytes}, captured when setStartTag was called.
     */
    private  HashMap<String, long[]> mSession = new HashMap<String, long[]>();

    public TraficStatusUtil() {

    }

    /**
     * Creates the shared instance on first use; synchronized so that two first calls at the same
     * time still produce one instance.
     */
    public static  synchronized TraficStatusUtil getInstance() {
        if (mInstance == null) {
            mInstance = new TraficStatusUtil();
        }
        return mInstance;
    }

    /**
     * A null tag or a period of zero or less only logs and returns. A running timer or task is
     * stopped first, which also resets the counters, so a restart begins from a fresh baseline.
     * The first run comes after 5000 ms and then repeats every period ms.
     */
    public  void startLog(final String tag, final long period) {
        if (tag == null ) {
            Log.d(TAG, "invalid log TAG");
            return ;
        }
        if (period <= 0) {
            Log.d(TAG, "invalid update period");
            return ;
        }
        if (mRecordSessionTimer != null || mRecordSessionTrafficTask != null) {
            stopLog();
        }
        if (mRecordSessionTrafficTask == null) {
            mRecordSessionTrafficTask = new TimerTask(){
                public void run()
                {
                    long trafficDiff = 0;
                    int uidNum = android.os.Process.myUid();   // get process uid
                    mRxByte = TrafficStats.getUidRxBytes(uidNum);

                    // The first tick stores the baseline that "from last TaskBegun" counts from.
                    if (mRxByteInit == -1) {
                        mRxByteInit = mRxByte;
                        Log.d(tag,"get process uid:" + uidNum+ " start new trafic Task");
                    }
                    // On the first tick there is no earlier sample, so the diff stays 0. Example:
                    // period 2000, previous 10000, now 14000 gives diff 4000 and speed
                    // 4000*1000/2000 = 2000 bytes per second.
                    if (mRxByteTmp != -1) {
                        trafficDiff = mRxByte - mRxByteTmp;
                    }
                    mRxByteTmp = mRxByte;
                    Log.d(tag, "get process uid:" + uidNum
                               + "***download size:" + trafficDiff
                               + "***from last TaskBegun: " + (mRxByte - mRxByteInit)
                               + "***from Launched: " + mRxByte
                               + "***Speed:" + trafficDiff * 1000 / period
                               + "***Rssi:" + NetProfile.getRssi()
                               + "***LinkSpeed:" + NetProfile.getLinkSpeed());
                }
            };
        }

        if (mRecordSessionTimer == null) {
            mRecordSessionTimer = new Timer();
            mRecordSessionTimer.schedule(mRecordSessionTrafficTask, 5000 , period);
        }
     }

    /**
     * Cancels the timer and the task and nulls both, so startLog builds new ones; the counters are
     * reset even when nothing was running.
     */
    public void stopLog() {
        if (mRecordSessionTimer != null) {
            mRecordSessionTimer.cancel();
            mRecordSessionTimer = null;
        }
        if (mRecordSessionTrafficTask != null) {
            mRecordSessionTrafficTask.cancel();
            mRecordSessionTrafficTask = null;
        }
        resetData();
    }

    /**
     * Once more than 1000 sessions are stored, all of them are dropped before the new one is
     * added. Reusing an id overwrites its earlier snapshot.
     */
    public void setStartTag(String sessionID) {
        long sessionTime = SystemClock.uptimeMillis();
        long sessionRx = getRxBytes();
        long sessionTx = getTxBytes();
        long[] sessionValue = new long[3];
        sessionValue[0] = sessionTime;
        sessionValue[1] = sessionRx;
        sessionValue[2] = sessionTx;
        if (mSession.size() > 1000) {
            Log.d(TAG, "Max traffic sessions excceeded! Clear all sessions!");
            mSession.clear();
        }
        mSession.put(sessionID, sessionValue);
        Log.d(TAG, "session number: " + mSession.size());
    }

    /**
     * Returns null for an unknown id or one already read; the entry is removed, so each
     * setStartTag gives one result. Example: started at uptime 5000 with rx 1000, now at 8000 with
     * rx 6000, gives {3000, 5000, tx delta}.
     */
    public  long[] getTraffic(String sessionID) {
        long[] sessionValue = mSession.get(sessionID);
        if (sessionValue == null) {
            return null;
        }
        mSession.remove(sessionID);
        long trafficTime = SystemClock.uptimeMillis() - sessionValue[0];
        long trafficRx = getRxBytes() - sessionValue[1];
        long trafficTx = getTxBytes() - sessionValue[2];
        long[] traffic = {trafficTime, trafficRx, trafficTx};
        return traffic;
    }

    private  long getRxBytes() {
        return TrafficStats.getUidRxBytes(android.os.Process.myUid());
    }

    private  long getTxBytes() {
        return TrafficStats.getUidTxBytes(android.os.Process.myUid());
    }

    /**
     * Restoring -1 makes the next task run take a new baseline and report a diff of 0.
     */
    private void resetData() {
        mRxByte = -1;
        mRxByteInit = -1;
        mRxByteTmp = -1;
        mTxByte = -1;
        mTxByteInit = -1;
        mTxByteTmp = -1;
    }
}
