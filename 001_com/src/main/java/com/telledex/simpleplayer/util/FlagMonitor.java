/*
 * Holds an int bitfield in which setFlag replaces the bits selected by a mask. The callback is
 * told the new flags and the mask only when the value actually changes.
 */
package com.telledex.simpleplayer.util;

import com.telledex.simpleplayer.core.util.PLog;

public class FlagMonitor {
    public static final int DISABLE = 0;
    public static final int ENABLE = -1;
    public static final int ALL = -1;

    public interface Callback {
        void onFlagsChanged(int flags, int mask);
    }

    private int mFlags;
    private String mTag;
    private Callback mCallback;

    public FlagMonitor(String tag, Callback callback) {
        mTag = tag;
        mCallback = callback;
        mFlags = DISABLE;
    }

    public void setFlag(int mask, int value) {
        int newFlags;
        synchronized (this) {
            // For example, flags 0b0101, mask 0b0011 and value ENABLE (-1) give 0b0100 | 0b0011 =
            // 0b0111.
            newFlags = mFlags & (~mask) | (value & mask);
            if (mFlags != newFlags) {
                mFlags = newFlags;
            } else {
                return;
            }
        }
        // Logging and the callback run outside the lock.
        PLog.d(mTag, "set flag, new value: " + newFlags);
        mCallback.onFlagsChanged(newFlags, mask);
    }

    public int getFlags() {
        return mFlags;
    }
}
