/*
 * Hands out visibility probes and reports each probe's change of visibility to a single Callback.
 * A probe reports only real changes, and only until it is discarded. isAllHide checks whether
 * every registered probe is hidden.
 */
package com.telledex.superplayerui.video;

import java.util.HashSet;
import java.util.Set;

public class VisibilityMonitor {
    private Set<VisibilityProbe> mProbes = new HashSet<VisibilityProbe>();
    private Callback mCallback;

    public interface Callback {
        public void onVisibilityChanged(VisibilityProbe probe, boolean newVisibility);
    }

    public VisibilityMonitor(Callback callback) {
        mCallback = callback;
    }

    public class VisibilityProbe {
        private Object mTag;
        private boolean mActive;
        private boolean mVisibility;

        private VisibilityProbe(Object tag, boolean visibility) {
            mTag = tag;
            mVisibility = visibility;
            mActive = true;
        }

        /**
         * Repeated values are ignored, and so are calls made after discardProbe; the initial
         * visibility given to probe is never reported.
         */
        public void trigger(boolean visibility) {
            if (!mActive || mVisibility == visibility) {
                return;
            }
            mVisibility = visibility;
            onProbeTrigger(this, mVisibility);
        }

        private void discard() {
            mActive = false;
        }

        public Object getTag() {
            return mTag;
        }

        public boolean getVisibility() {
            return mVisibility;
        }
    }

    public VisibilityProbe probe(Object tag, boolean visibility) {
        VisibilityProbe p = new VisibilityProbe(tag, visibility);
        mProbes.add(p);
        return p;
    }

    public void discardProbe(VisibilityProbe probe) {
        mProbes.remove(probe);
        probe.discard();
    }

    private void onProbeTrigger(VisibilityProbe probe, boolean newVisibility) {
        mCallback.onVisibilityChanged(probe, newVisibility);
    }

    /**
     * True when no registered probe is visible, including when none are registered.
     */
    public boolean isAllHide() {
        for (VisibilityProbe p : mProbes) {
            if (p.getVisibility()) {
                return false;
            }
        }
        return true;
    }
}
