/*
 * Decides when an OTA process should pause or resume based on reported buffer levels, using
 * hysteresis. A resume requires three consecutive readings at or above the resume level, and a
 * pause requires two consecutive readings at or below the pause level. One shared instance reads
 * both levels from SharePrefereceUtil and registers its own callback, which sends sticky ordered
 * broadcasts with an event extra of pause or resume. Callers feed readings through
 * updateBufferLevel and may add callbacks. reset pauses a running OTA and clears both counters.
 */
package com.telledex.superplayer.video;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telledex.utils.SharePrefereceUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OTABufferLevelMonitor {
    private static final int TOUCH_PAUSE_COUNT_THRESHOLD = 2;
    private static final int TOUCH_RESUME_COUNT_THRESHOLD = 3;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile OTABufferLevelMonitor instance;

    private static final int PAUSED = 0;
    private static final int RESUMED = 1;

    private static final String OTA_ACTION = "com.telledex.ota.notify";
    private static final String TAG = "OTABufferLevelMonitor";

    private int mResumeOTALevel;
    private int mPauseOTALevel;
    /**
     * Starts as PAUSED, so the reset() in the constructor sends no broadcast.
     */
    private int mState;
    private Context mContext;
    private int mTouchResumeCount;
    private int mTouchPauseCount;
    private Set<BufferLevelCallback> mCallbacks;

    /**
     * The context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static OTABufferLevelMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (OTABufferLevelMonitor.class) {
                if (instance == null) {
                    instance = new OTABufferLevelMonitor(context);
                }
            }
        }
        return instance;
    }

    private OTABufferLevelMonitor(Context context) {
        mContext = context;
        // Stored values are multiplied by 1000 before being compared with readings; a stored begin
        // value of 8 gives a resume level of 8000.
        mResumeOTALevel = SharePrefereceUtil.getInstance().getOTABegin() * 1000;
        mPauseOTALevel = SharePrefereceUtil.getInstance().getOTAStop() * 1000;
        mState = PAUSED;
        // Registering the same callback object twice keeps one copy, and the order in which
        // callbacks are notified is unspecified.
        mCallbacks = new HashSet();
        reset();
        registBufferLevelCB(new BufferLevelCallback() {

            @Override
            public void onBufferLevelLow() {
                Intent intent = new Intent(OTA_ACTION);
                intent.putExtra("event", "pause");
                mContext.sendStickyOrderedBroadcast(intent, null, null, 0, null, null);
            }

            @Override
            public void onBufferLevelHigh() {
                Intent intent = new Intent(OTA_ACTION);
                intent.putExtra("event", "resume");
                // The speedLimit extra is sent only with resume.
                intent.putExtra("speedLimit", true);
                mContext.sendStickyOrderedBroadcast(intent, null, null, 0, null, null);
            }
        });
        Log.d(TAG, "created. resumeLevel: " + mResumeOTALevel + ", pauseLevel: " + mPauseOTALevel);
    }

    public interface BufferLevelCallback {
        void onBufferLevelLow();

        void onBufferLevelHigh();
    }

    public void registBufferLevelCB(BufferLevelCallback cb) {
        mCallbacks.add(cb);
    }

    public void reset() {
        if (mState == RESUMED) {
            Log.d(TAG, "ota is running, pause it");
            pauseOTA();
        }
        mTouchResumeCount = 0;
        mTouchPauseCount = 0;
    }

    public void updateBufferLevel(int level) {
        // With a resume level of 8000 and a pause level of 2000, readings of 9000, 9000, 9000
        // resume on the third, while 9000, 5000, 9000 never do because the middle reading clears
        // the count. Resume is tested first, so a reading that meets both levels counts only
        // toward resuming.
        if (level >= mResumeOTALevel) {
            mTouchResumeCount++;
            mTouchPauseCount = 0;
            if (mTouchResumeCount >= TOUCH_RESUME_COUNT_THRESHOLD) {
                // The counter also clears when the OTA is already resumed, so a long run of high
                // readings does not notify again.
                mTouchResumeCount = 0;
                if (mState == PAUSED) {
                    Log.d(TAG, "buffer level: " + level +", level is high enough, resume ota");
                    resumeOTA();
                }
            }
        } else if (level <= mPauseOTALevel) {
            mTouchResumeCount = 0;
            mTouchPauseCount++;
            if (mTouchPauseCount >= TOUCH_PAUSE_COUNT_THRESHOLD) {
                mTouchPauseCount = 0;
                if (mState == RESUMED) {
                    Log.d(TAG, "buffer level: " + level + ", level is too low, pause ota");
                    pauseOTA();
                }
            }
        } else {
            mTouchResumeCount = 0;
            mTouchPauseCount = 0;
        }
    }

    private void resumeOTA() {
        // The state is set before the callbacks run, so a callback that reads the monitor sees the
        // new state.
        mState = RESUMED;
        Iterator i = mCallbacks.iterator();
        while(i.hasNext()) {
            ((BufferLevelCallback)i.next()).onBufferLevelHigh();
        }
    }

    private void pauseOTA() {
        mState = PAUSED;
        Iterator i = mCallbacks.iterator();
        while(i.hasNext()) {
            ((BufferLevelCallback)i.next()).onBufferLevelLow();
        }
    }
}
