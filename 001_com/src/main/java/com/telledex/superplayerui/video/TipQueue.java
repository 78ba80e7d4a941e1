/*
 * Keeps a priority-ordered set of timed tips and passes only the head of the queue to a Displayer.
 * Each of show, dismiss, dismiss(Tip) and dismissAll changes the queue and then calls
 * updateShowingTip. That method drops expired heads, swaps the displayed tip when the head
 * changed, and schedules a main-thread runnable for the head's expiry. The runnable removes the
 * expired head and runs the same update, so expiry and explicit dismissal share one path.
 */
package com.telledex.superplayerui.video;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;

public class TipQueue {
    /**
     * Sentinel passed as lifeTime and stored as dismissTime for a tip that never expires on its
     * own; every expiry check tests for it before comparing times.
     */
    public static final int INFINITY = Integer.MIN_VALUE;

    public static final String TAG = "TipQueue";
    private Displayer mDisplayer;
    /**
     * Head of the queue as last given to the Displayer, compared by reference to detect a change
     * of head.
     */
    private Tip mShowingTip;
    private PriorityQueue<Tip> mQueue;

    /**
     * Bound to the main looper; postAtTime uses the uptimeMillis clock, the same base as
     * dismissTime.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the head's expiry is scheduled: if this fires before that time it reposts for the same
     * time, otherwise it polls the head and lets updateShowingTip pick and schedule the next tip.
     */
    private Runnable mdismissTopTipRunnable = new Runnable() {
        @Override
        public void run() {
            Tip top = mQueue.peek();
            if (top == null || top.dismissTime == INFINITY) {
                return;
            }

            long curTime = SystemClock.uptimeMillis();
            if (curTime >= top.dismissTime) {
                Tip toRemove = mQueue.poll();
                Log.d(TAG, "remove tip: " + toRemove);
                updateShowingTip();
            } else {
                mHandler.postAtTime(mdismissTopTipRunnable, top.dismissTime);
            }
        }
    };

    /**
     * When false, show first removes every queued tip with the same id, so at most one tip per id
     * is queued.
     */
    private final boolean mAllowDuplicateId;

    public static class Tip {
        public final int id;
        public final CharSequence msg;
        public final Object param;
        public final int priority;
        public final long dismissTime;

        public Tip(int id, CharSequence msg, Object param, int priority, long dismissTime) {
            this.id = id;
            this.msg = msg;
            this.param = param;
            this.priority = priority;
            this.dismissTime = dismissTime;
        }

        @Override
        public String toString() {
            String lifeTime;
            if (dismissTime == INFINITY) {
                lifeTime = "INFINITY";
            } else {
                lifeTime = "" + (dismissTime - SystemClock.uptimeMillis());
            }
            return "[Tip: id=" + id + ", msg=" + msg + ", param=" + param + ", pri=" + priority
                    + ", life=" + lifeTime + "]";
        }
    }

    public interface Displayer {
        public void show(int id, CharSequence msg, Object param, long dismissTime);
        public void dismiss(int id, CharSequence msg, Object param);
    }

    public TipQueue(Displayer displayer, boolean allowDuplicateId) {
        // Smallest priority value sorts to the head, so a priority 0 tip is shown ahead of a
        // priority 1 tip.
        mQueue = new PriorityQueue<Tip>(10, new Comparator<Tip>() {
            @Override
            public int compare(Tip lhs, Tip rhs) {
                return lhs.priority - rhs.priority;
            }
        });

        mDisplayer = displayer;
        mAllowDuplicateId = allowDuplicateId;
        Log.d(TAG, "created");
    }

    /**
     * Removes every queued tip whose id matches and returns them; an empty list means none
     * matched.
     */
    private LinkedList<Tip> remove(int id) {
        LinkedList<Tip> ret = new LinkedList<Tip>();
        Iterator<Tip> iter = mQueue.iterator();
        while (iter.hasNext()) {
            Tip tip = iter.next();
            if (tip.id == id) {
                Log.d(TAG, "remove tip: " + tip);
                iter.remove();
                ret.add(tip);
            }
        }
        return ret;
    }

    private void updateShowingTip() {
        // Any pending expiry callback is dropped here and reposted below for whatever tip ends up
        // at the head.
        mHandler.removeCallbacks(mdismissTopTipRunnable);

        Tip top;
        // Expired tips are discarded only once they reach the head; a tip whose dismissTime equals
        // the current time is kept.
        while (true) {
            top = mQueue.peek();
            if (top == null || top.dismissTime == INFINITY
                    || top.dismissTime >= SystemClock.uptimeMillis()) {
                break;
            }

            Tip toRemove = mQueue.poll();
            Log.d(TAG, "remove tip: " + toRemove);
        }

        // The old tip is dismissed before the new one is shown; if the head is unchanged the
        // Displayer is not called again.
        if (mShowingTip != top) {
            if (mShowingTip != null) {
                Log.d(TAG, "dismiss tip: " + mShowingTip);
                mDisplayer.dismiss(mShowingTip.id, mShowingTip.msg, mShowingTip.param);
            }

            mShowingTip = top;

            if (mShowingTip != null) {
                Log.d(TAG, "show tip: " + mShowingTip);
                mDisplayer.show(mShowingTip.id, mShowingTip.msg, mShowingTip.param, mShowingTip.dismissTime);
            }
        }

        if (mShowingTip != null && mShowingTip.dismissTime != INFINITY) {
            mHandler.postAtTime(mdismissTopTipRunnable, mShowingTip.dismissTime);
        }
    }

    public Tip show(int id, CharSequence msg, Object param, int priority, long lifeTime) {
        // Lifetime is relative, e.g. lifeTime 3000 at uptime 10000 gives dismissTime 13000, while
        // INFINITY stays INFINITY.
        long expiryTime = (lifeTime == INFINITY ? INFINITY : (SystemClock.uptimeMillis() + lifeTime));
        Tip tip = new Tip(id, msg, param, priority, expiryTime);
        if (!mAllowDuplicateId) {
            remove(id);
        }

        Log.d(TAG, "add tip: " + tip);
        mQueue.offer(tip);
        updateShowingTip();
        return tip;
    }

    public boolean dismiss(int id) {
        LinkedList<Tip> removed = remove(id);
        updateShowingTip();
        return !removed.isEmpty();
    }

    /**
     * PriorityQueue.remove matches with equals, which Tip does not override, so only this exact
     * instance is removed.
     */
    public boolean dismiss(Tip tip) {
        boolean ret = mQueue.remove(tip);
        updateShowingTip();
        return ret;
    }

    public void dismissAll() {
        while (true) {
            Tip tip = mQueue.poll();
            if (tip == null) {
                break;
            }
            Log.d(TAG, "remove tip: " + tip);
        }
        updateShowingTip();
    }

    public boolean hasShowing() {
        return mShowingTip != null;
    }

    public Tip getShowingTip() {
        return mShowingTip;
    }

    /**
     * True for any queued tip, including one waiting behind the head, not only the one given to
     * the Displayer.
     */
    public boolean isShowing(Tip tip) {
        return mQueue.contains(tip);
    }

    public boolean isShowing(int id) {
        Iterator<Tip> iter = mQueue.iterator();
        while (iter.hasNext()) {
            Tip tip = iter.next();
            if (tip.id == id) {
                return true;
            }
        }
        return false;
    }
}
