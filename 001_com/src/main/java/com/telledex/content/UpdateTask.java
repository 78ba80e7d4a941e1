/*
 * Base for background update jobs that a caller starts with execute and then notifies about
 * network, playback and foreground changes. The hooks are synchronized and mostly empty, so
 * subclasses override only the ones they need. Results are reported through mResult rather than a
 * return value.
 */
package com.telledex.content;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UpdateTask {

    /**
     * 执行成功
     */
    public static final int RESULT_SUCCESS = 0;

    /**
     * 执行失败
     */
    public static final int RESULT_FAILED = -1;

    public static final int RESULT_FAILED_NETWORK_DISABLE = -11;

    protected Context mContext;

    /**
     * Starts as RESULT_SUCCESS; subclasses overwrite it, for example with
     * RESULT_FAILED_NETWORK_DISABLE.
     */
    protected int mResult = RESULT_SUCCESS;

    /**
     * Kept in step by onVideoStart and onVideoEnd, so overrides must call super to keep it
     * accurate.
     */
    protected AtomicBoolean videoPlay = new AtomicBoolean(false);

    public UpdateTask(Context context) {
        mContext = context;
    }

    /**
     * start execute
     */
    public abstract void execute();

    /**
     * Network enable
     */
    public synchronized void onNetworkAvailable() {
    }

    /**
     * Network disable
     */
    public synchronized void onNetworkDisable() {
    }

    /**
     * video play start
     */
    public synchronized void onVideoStart() {
        videoPlay.set(true);
    }

    /**
     * video play end
     */
    public synchronized void onVideoEnd() {
        videoPlay.set(false);
    }

    /**
     * app moved to background
     */

    public synchronized void onBackground() {

    }

    /**
     * app moved to foreground
     */

    public synchronized void onForground() {
    }

}
