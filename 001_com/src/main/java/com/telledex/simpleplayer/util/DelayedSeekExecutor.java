/*
 * Debounces seek requests. start records a target and reschedules a single delayed message on a
 * Handler bound to the given looper, so repeated starts within the delay lead to one seek to the
 * last target. When the message fires, the subclass's doSeekTo runs on that looper's thread and
 * the target resets to -1. cancel drops a pending seek. active performs a pending seek at once on
 * the calling thread and returns doSeekTo's result.
 */
package com.telledex.simpleplayer.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telledex.simpleplayer.core.util.PLog;

public abstract class DelayedSeekExecutor {
    private static final String TAG = "DelayedSeekExecutor";

    private final static int MSG_SEEK = 1;

    private Handler mSeekHandler;

    /**
     * -1 marks that no seek is pending, so a target of -1 is never passed to doSeekTo.
     */
    private long mTargetPosition = -1;

    public abstract boolean doSeekTo(long channelTime);

    public long getTargetPosition() {
        return mTargetPosition;
    }

    @SuppressLint("HandlerLeak")
    public DelayedSeekExecutor(Looper looper) {
        mSeekHandler = new Handler(looper) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_SEEK:
                    PLog.d(TAG, "DelayedSeekExecutor seekto: " + mTargetPosition);
                    if (mTargetPosition != -1) {
                        doSeekTo(mTargetPosition);
                        mTargetPosition = -1;
                    }
                    break;

                default:
                    break;
                }
            };
        };
    }

    public boolean isStarted() {
        return mSeekHandler.hasMessages(MSG_SEEK);
    }

    public void cancel() {
        PLog.d(TAG, "DelayedSeekExecutor cancel");
        mSeekHandler.removeMessages(MSG_SEEK);
        mTargetPosition = -1;
    }

    /**
     * For example, start(5000, 300) followed 100 ms later by start(8000, 300) removes the first
     * message, giving a single seek to 8000 about 400 ms after the first call.
     */
    public void start(long targetPosition, int delay) {
        PLog.d(TAG, "DelayedSeekExecutor start, target pos: " + targetPosition + ", delay: " + delay);
        mTargetPosition = targetPosition;

        mSeekHandler.removeMessages(MSG_SEEK);
        mSeekHandler.sendEmptyMessageDelayed(MSG_SEEK, delay);
    }

    /**
     * Acts only while the message is still queued. Removing the message keeps the handler from
     * seeking a second time. Returns false when nothing is pending.
     */
    public boolean active() {
        PLog.d(TAG, "DelayedSeekExecutor active");
        boolean result = false;
        if (isStarted()) {
            mSeekHandler.removeMessages(MSG_SEEK);
            if (mTargetPosition != -1) {
                result = doSeekTo(mTargetPosition);
                mTargetPosition = -1;
            }
        }

        return result;
    }
}
