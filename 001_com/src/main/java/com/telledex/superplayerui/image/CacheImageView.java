/*
 * Full-screen picture cell that stacks an image view under a loading/error indicator and tracks
 * which of those it is showing. load() moves the state to STATE_LOADING, error() to STATE_ERROR,
 * and setImageBitmap() or updateOri() to STATE_SHOWN. startLoading() and finishLoading() only
 * toggle the indicator and leave the state alone. The owning fragment reads getState() to decide
 * whether to refill this view or switch to another one.
 */
package com.telledex.superplayerui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * view for image, also for loading.
 */
public class CacheImageView extends FrameLayout {

    private static final String TAG = "CacheImageView";

    public static final int STATE_INIT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_SHOWN = 2;
    public static final int STATE_ERROR = 3;
    /**
     * Starts at STATE_INIT. Only load, error, setImageBitmap and updateOri change it.
     */
    private int mState = STATE_INIT;
    private PictureStateView mPictureStateView;
    private SAMView samView;

    public CacheImageView(Context context) {
        super(context);
        initViews(context);
    }

    public CacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CacheImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // samView is added first so it sits underneath, and the state view added next draws on top
        // of it.
        FrameLayout.LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        samView = new SAMView(context);
        samView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(samView, flp);

        flp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mPictureStateView = new PictureStateView(context);
        addView(mPictureStateView, flp);

        // A freshly built view already spins the loading indicator while its state is still
        // STATE_INIT.
        mPictureStateView.load(true);

        // Sizes itself to the display's pixel size, so a 1920x1080 screen gives 1920x1080 params.
        flp = new LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        setLayoutParams(flp);

        mState = STATE_INIT;
    }

    /**
     * Hides the image and stops the spinner before switching the indicator to its error look.
     */
    public void error() {
        Log.d(TAG, "error");
        samView.setVisibility(GONE);
        mPictureStateView.stopLoadAnim();
        mPictureStateView.setVisibility(VISIBLE);
        mPictureStateView.error();

        mState = STATE_ERROR;
    }

    public void load() {
        Log.d(TAG, "load");
        samView.setVisibility(GONE);
        mPictureStateView.load(true);
        mPictureStateView.setVisibility(VISIBLE);

        mState = STATE_LOADING;
    }

    /**
     * Does not stop the spinner itself. The fragment calls finishLoading() before this call for
     * the SHOWING state.
     */
    public void setImageBitmap(Bitmap bitmap) {
        samView.display(bitmap);
        samView.setVisibility(VISIBLE);
        mPictureStateView.setVisibility(GONE);

        Log.d(TAG, "setImageBitmap");
        samView.setImageBitmap(bitmap);
        mState = STATE_SHOWN;
    }

    /**
     * Forwards the three values unchanged. The fragment calls this only while the state is
     * STATE_SHOWN.
     */
    public void resizeImage(double scale, double offsetX, double offsetY) {
        samView.SAM(scale, offsetX, offsetY);
    }

    public void startLoading() {
        Log.d(TAG, "startLoading()");
        mPictureStateView.setVisibility(View.VISIBLE);
        mPictureStateView.load(true);
    }

    /**
     * Synchronized on this view. It replaces the shown picture through updateImage instead of
     * display.
     */
    public synchronized void updateOri(Bitmap theBm) {
        samView.updateImage(theBm);
        samView.setVisibility(View.VISIBLE);
        mPictureStateView.setVisibility(View.GONE);

        mState = STATE_SHOWN;
    }
    public void finishLoading() {
        Log.d(TAG, "finishLoading()");
        mPictureStateView.stopLoadAnim();
        mPictureStateView.setVisibility(View.GONE);
    }

    public int getState() {
        return mState;
    }
}
