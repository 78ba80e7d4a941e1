/*
 * Measures the first buffering phase once per reset using static state shared by all callers. The
 * first bufferBegin after reset records the device-wide received byte count and the time. The next
 * bufferEnd logs the bytes received since then and the average speed, then moves to a finished
 * state in which both calls do nothing until reset. The byte counts from TrafficStats cover the
 * whole device, not only this player.
 */
package com.telledex.simpleplayer.util;

import android.net.TrafficStats;

import com.telledex.simpleplayer.core.util.PLog;

/**
 * 记录首次缓冲的下载量与速度
 * 
 */
public class FirstBufferMonitor {
    private static final String TAG = "FirstBufferLogger";

    private static final int STATE_STANDBY = 0;
    private static final int STATE_BEGIN = 1;
    private static final int STATE_FINISH = 2;

    private static int sState = STATE_STANDBY;
    private static long sBufferBeginByte = 0;
    private static long sBufferBeginTime = 0;

    public static void reset() {
        sState = STATE_STANDBY;
        sBufferBeginByte = 0;
        sBufferBeginTime = 0;
    }

    public static void bufferBegin() {
        switch (sState) {
        case STATE_STANDBY:
            sBufferBeginByte = TrafficStats.getTotalRxBytes();
            sBufferBeginTime = System.currentTimeMillis();
            PLog.d(TAG, "begin, byte=" + sBufferBeginByte / 1024 + "kb");
            sState = STATE_BEGIN;
            break;
        default:
            break;
        }

    }

    public static void bufferEnd() {
        switch (sState) {
        case STATE_BEGIN:
            long finishBytes = TrafficStats.getTotalRxBytes();
            long downloadBytes = finishBytes - sBufferBeginByte;

            long finishTime = System.currentTimeMillis();
            long timeCost = finishTime - sBufferBeginTime;
            // Speed is in KB/s, and a zero elapsed time gives 0 so there is no division by zero.
            // For example, 2,048,000 bytes in 2000 ms gives 2048000 * 1000 / 2000 / 1024 = 1000.
            long speed = timeCost > 0 ? downloadBytes * 1000 / timeCost / 1024 : 0;
            PLog.d(TAG, "finish, download size=" + downloadBytes / 1024 + "kb " + "speed="
                    + speed + "kb/s");

            sState = STATE_FINISH;
            break;
        default:
            break;
        }
    }

}
