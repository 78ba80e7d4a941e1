package com.telledex.superplayerui.video;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Samples the download speed once a second while watching and hands it (bytes per second) to
 * onUpdateSpeed on the main thread. The Android player streams in the media server's process, so
 * its speed is the device's received bytes; the app's own players count the app's received bytes.
 */
public abstract class LoadingSpeedHelper {
    private static final long INTERVAL = 1000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAndroidPlayer;
    private long mLastBytes = -1;
    private long mLastTime;

    private final Runnable mSample = new Runnable() {
        @Override
        public void run() {
            long bytes = rxBytes();
            long now = android.os.SystemClock.elapsedRealtime();
            if (mLastBytes >= 0 && bytes >= mLastBytes && now > mLastTime) {
                onUpdateSpeed((bytes - mLastBytes) * 1000L / (now - mLastTime));
            }
            mLastBytes = bytes;
            mLastTime = now;
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    public abstract void onUpdateSpeed(long speed);

    public void startWatch(boolean isAndroidPlayer) {
        stopWatch();
        mAndroidPlayer = isAndroidPlayer;
        mLastBytes = -1;
        mHandler.post(mSample);
    }

    public void stopWatch() {
        mHandler.removeCallbacks(mSample);
    }

    private long rxBytes() {
        long bytes = mAndroidPlayer ? TrafficStats.getTotalRxBytes() : TrafficStats.getUidRxBytes(Process.myUid());
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }
}
