package com.telledex.miscservice.utils;

import android.util.Log;

import retrofit.RestAdapter;

/**
 * Retrofit log that writes each line of a request's log under the given tag.
 */
public class MiscServiceLog implements RestAdapter.Log {

    private String mTag;

    public MiscServiceLog(String tag) {
        mTag = tag;
    }

    @Override
    public void log(String message) {
        Log.d(mTag, message);
    }
}
