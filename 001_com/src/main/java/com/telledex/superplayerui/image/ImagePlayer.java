package com.telledex.superplayerui.image;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Plain stand-in for the device's image player (the image service of dongles that have one, which
 * draws a picture file on the video plane). Used only where
 * LandeRelFeatureUtils.isImageServerSupported() says the device has it; this stand-in takes the
 * calls and draws nothing, so the picture screen's own view shows the picture.
 */
public class ImagePlayer {
    private static final String TAG = "ImagePlayer";

    private String mPath;
    private boolean mPrepared;

    public ImagePlayer(Context context, SurfaceHolder holder) {
    }

    public void setDataSource(String path) {
        mPath = path;
        mPrepared = false;
    }

    public void prepare() {
        mPrepared = mPath != null;
    }

    public void show() {
        Log.d(TAG, "show " + mPath + ", prepared: " + mPrepared + " (no device image service)");
    }

    public void release() {
        mPath = null;
        mPrepared = false;
    }
}
