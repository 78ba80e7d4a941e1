/*
 * Fetches and applies one background-control item's config: it calls the item's getConf, hands the
 * text to precessConf and stores it in the item's ContentHolder, retrying on errors or missing
 * network. stop ends the loop early, and merge raises the retry budget by 5 while it runs.
 */
package com.telledex.miscservice.daemon;

import android.os.SystemClock;
import android.util.Log;

import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.utils.NetProfile;

import java.util.concurrent.atomic.AtomicInteger;

class BgcRunnable implements Runnable {

    int retryCount = 0;
    private volatile boolean stop = false;
    /**
     * Atomic so merge can raise the limit mid-loop from another thread: after 2 failed passes of
     * 5, one merge allows 8 more.
     */
    private AtomicInteger tryTimes = new AtomicInteger(5);
    McBackgroundControlHelper.BgcItem mItem;
    String[] mParams;
    ContentHolder holder;

    public BgcRunnable(McBackgroundControlHelper.BgcItem item, String[] params) {
        mItem = item;
        mParams = params;
        holder = mItem.mContentHolder;
    }

    public void stop() {
        stop = true;
    }

    public void merge() {
        tryTimes.getAndAdd(5);
    }

    @Override
    public void run() {
        while (retryCount < tryTimes.get() && !stop) {
            if (NetProfile.isAvaliable() && !stop) {
                try {
                    if (stop) return;
                    String conf = mItem.getConf(mParams);

                    // Checked again after the fetch, so a stop issued during getConf skips
                    // precessConf and leaves the holder untouched.
                    if (stop) return;
                    mItem.precessConf(conf);
                    holder.setResonese(conf);
                    return;

                } catch (Exception e) {
                    Log.d(McBackgroundControlHelper.TAG, mItem.name() + " excp: \n" + CommonUtils.sleepOnDemand(e));
                }
            } else {
                Log.d(McBackgroundControlHelper.TAG, mItem.name() + "no net, sleep 10 secs");
                // Without network a pass waits 5 seconds and still counts as an attempt.
                SystemClock.sleep(5000);
            }
            retryCount++;
        }
        // Reached when the attempts run out or stop ends the loop; an empty string marks the
        // failure in the holder.
        holder.setResonese("");
    }
}
