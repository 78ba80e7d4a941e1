/*
 * Caches one request for background config: its parameter strings, when it was made, the task
 * fetching it and the response once it arrives. getRetainedRes compares a newer request against
 * this one. A positive result means the stored answer can be reused, 0 means the pending task
 * absorbs the new request, and a negative one means a fresh fetch is needed, with any running task
 * stopped.
 */
package com.telledex.miscservice.daemon;

import android.os.SystemClock;
import android.text.TextUtils;

class ContentHolder {
    /**
     * Read from the monotonic clock at construction, so wall-clock changes do not affect the age
     * check in getRetainedRes.
     */
    private long requestTime = SystemClock.elapsedRealtime();
    private BgcRunnable runnable;
    private String response;
    private String[] params;

    public ContentHolder(String[] strings) {
        params = strings;
    }

    public void setRunnable(BgcRunnable bgcRunnable) {
        runnable = bgcRunnable;
    }

    public BgcRunnable getRunnable() {
        return runnable;
    }

    public void setResonese(String str) {
        response = str;
        // Clearing the runnable marks the fetch as finished, so later requests reuse or reject the
        // response instead of merging into a task that is done.
        runnable = null;
    }

    public String getResonese() {
        return response;
    }

    public String[] getParams() {
        return params;
    }

    public boolean paramEquals(ContentHolder holder) {
        boolean result = true;
        // Two null arrays count as equal; one null array, or differing lengths, count as unequal;
        // otherwise positions are compared one by one with equals.
        if (params != null || holder.params != null) {
            if (params == null || holder.params == null || params.length != holder.params.length) {
                result = false;
            } else {
                for (int i = 0; i < params.length; i++) {
                    if (!params[i].equals(holder.params[i])) {
                        return false;
                    }
                }
            }
        }
        return result;
    }

    public int getRetainedRes(ContentHolder holder) {
        int result;
        // Example: a request made 600000 ms (RETRY_SPACE) or more after this one gets -1, even
        // with identical parameters.
        if (holder.requestTime - requestTime >= McBackgroundControlHelper.RETRY_SPACE) {  //time out reget
            result = -1;
        } else if (!paramEquals(holder)) {
            result = -2;
        } else if (!TextUtils.isEmpty(response)) {
            result = 1;
        } else if (response != null) {
            result = -3;
        } else if (runnable != null) {
            runnable.merge();
            result = 0;
        } else if (!TextUtils.isEmpty(response)) {
            result = 1;
        } else {
            result = -4;
        }

        // Every outcome except merging discards the pending task.
        if (result != 0 && runnable != null) {
            runnable.stop();
            runnable = null;
        }

        return result;
    }

}
