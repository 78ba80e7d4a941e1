/*
 * Runs a background loop that fetches the slideshow asset through SlideShowReversedChannel and
 * then sleeps for the slide duration, until it is stopped. start sets the duration and theme,
 * raises both flags and spawns a new slideThread, while stop clears isRunning and interrupts that
 * thread.
 */
package com.landerel.airplay.slideshow;

import android.util.Log;

import com.landerel.airplay.image.ImageReversedChannel;

public class SlideshowThread {

    public static final String TAG = "SlideshowThread";

    private boolean isRunning = false;

    private boolean mLoading = true;
    private int mSlideDuration = 3; //second
    private String mTheme;

    public void start(int duration, String theme) {
        Log.i(TAG, "*******Start slideshow thread");

        mSlideDuration = duration;
        // Durations above 10 seconds fall back to 5, e.g. 12 becomes 5 while 10 stays 10.
        if (mSlideDuration > 10) {
            mSlideDuration = 5;
        }

        mTheme = theme;

        isRunning = true;
        mLoading = true;

        mThread = new slideThread();
        mThread.start();

        Log.i(TAG, "*******Theme [" + mTheme + "] Duration [" + mSlideDuration + "]");
    }

    public void stop() {
        Log.i(TAG, "*******Stop slideshow thread");

        if (isRunning) {
            isRunning = false;

            // The interrupt wakes the sleep, and the caught InterruptedException is only logged.
            // The loop then sees isRunning as false and exits.
            slideThread t = mThread;
            mThread = null;
            if (t != null) {
                t.interrupt();
            }
        }
    }

    class slideThread extends Thread {
        @Override
        public void run() {
            while (isRunning) {
                try {
                    Log.i(TAG, "*******Slideshow thread Running");

                    SlideShowReversedChannel.getSlideShowAsset();

                    //notify first loading
                    if (mLoading) {
                        ImageReversedChannel.postSlideshowEvent("loading");
                        mLoading = false;
                    }

                    Thread.sleep(mSlideDuration * 1000);
                } catch (Exception e) {
                    Log.i(TAG, "Exception: " + e);
                }
            }
        }
    };
    public slideThread mThread;
}
