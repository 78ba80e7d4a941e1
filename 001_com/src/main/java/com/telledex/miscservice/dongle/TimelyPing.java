/*
 * While enabled, pings the network every 10 s on the executor pool and passes each result to a
 * listener held by a weak reference.
 */
package com.telledex.miscservice.dongle;

import com.telledex.miscservice.ExecutorServicePool;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TimelyPing implements Runnable {
    private boolean enabled = false;
    private WeakReference<INetwork> mListener;

    /**
     * Each ping(true) submits another run, so calling it twice starts two loops; ping(false) stops
     * all loops at their next check.
     */
    public void ping(boolean enable) {
        enabled = enable;
        if (enabled) {
            ExecutorServicePool.getServicePool().executeTask(this);
        }
    }

    public TimelyPing setListener(INetwork listener) {
        // Held weakly so this class does not keep the listener alive; once the listener is
        // collected, results are dropped without error.
        mListener = new WeakReference<>(listener);
        return this;
    }

    @Override
    public void run() {
        if (enabled) {
            boolean valid = FeedbackControl.ping();
            if (mListener != null && mListener.get() != null) {
                mListener.get().netStateChange(valid);
            }

            // Checked again after the ping, so a ping(false) that arrives during the ping stops
            // the rescheduling.
            if (enabled) {
                ExecutorServicePool.getServicePool().executeDelayedTask(this, 10, TimeUnit.SECONDS);
            }
        }
    }

    interface INetwork {
        void netStateChange(boolean success);
    }
}
