/*
 * Arms a watchdog that throws BombExploding on its own thread once a delay has passed, unless
 * putOut is called first. ignite starts the countdown at most once per instance. The thread checks
 * the shared volatile flag at least once a second, so putOut is noticed within about a second.
 */
package com.telledex.simpleplayer.util;

import android.os.SystemClock;

import com.telledex.simpleplayer.core.util.PLog;

public class CrashBomb {

    public static final String TAG = "CrashBomb";
    private final BombExploding mException;
    private final long mDelayTime;
    private volatile boolean mFuseBurning = false;
    private BombThread mBombThread;
    private long mExplodeTime;

    public static CrashBomb setUp(String msg, long delayTime) {
        return new CrashBomb(msg, delayTime);
    }

    public static CrashBomb setUp(long delayTime) {
        return new CrashBomb(null, delayTime);
    }

    private CrashBomb(String msg, long delayTime) {
        super();
        this.mDelayTime = delayTime;
        this.mException = new BombExploding("msg: " + msg + ", delayTime: " + delayTime);
    }

    public synchronized CrashBomb ignite() {
        if (mBombThread == null) {
            mBombThread = new BombThread();
            mFuseBurning = true;
            // The deadline uses elapsedRealtime, so it keeps counting through device sleep and
            // ignores wall-clock changes.
            mExplodeTime = SystemClock.elapsedRealtime() + mDelayTime;
            mBombThread.start();
            PLog.d(TAG, toStr() + " ignited, explode delay: " + mDelayTime);
        }
        return this;
    }

    /**
     * Has no effect before ignite. Afterwards the instance cannot be re-ignited, because
     * mBombThread stays set.
     */
    public void putOut() {
        if (mBombThread != null) {
            mFuseBurning = false;
        }
    }

    private String toStr() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    private class BombThread extends Thread {

        @Override
        public void run() {
            while (mFuseBurning) {
                final long remain = mExplodeTime - SystemClock.elapsedRealtime();
                if (remain <= 0) {
                    PLog.d(TAG, toStr() + " exploded!");
                    // Thrown on the bomb thread itself, so it reaches that thread's
                    // uncaught-exception handling, not the caller of ignite.
                    throw mException;
                }
                // Sleeping at most 1000 ms bounds how late putOut is seen. With 2500 ms left, the
                // thread checks again at 1500, 500 and then 0 remaining.
                SystemClock.sleep(Math.min(remain, 1000));
            }
            PLog.d(TAG, toStr() + " put out.");
        }
    }

    public static class BombExploding extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public BombExploding(String detailMessage) {
            super(detailMessage);
        }
    }
}
