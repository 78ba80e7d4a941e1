/*
 * An ImageView that shows either a play or pause control icon or a spinning loading icon, and the
 * loading icon takes priority. Two flags track what has been requested. showControl and
 * hideControl set the control flag but change the image only while loading is off, and hideLoading
 * then restores whatever the control flag asks for. setPlay and setPause only choose the drawable
 * that the next showControl or hideLoading displays; they do not refresh the current image. The
 * spin is an endless 2-second linear animator on the view's own rotation.
 */
package com.telledex.superplayerui.video;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.telledex.mediacenter.R;

/**
 * 用于显示控制图标，双态切换，同时支持loading图标旋转动画
 * 
 */
public class ControlIconView extends ImageView {
    private boolean mShowControl;
    private boolean mShowLoading;
    private int mControlId;
    private ObjectAnimator mLoadingAnimation;

    public ControlIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ControlIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ControlIconView(Context context) {
        super(context);
        init();
    }

    private void init() {
        initLoadingAnimation();
        setPlay();
    }

    public void setPause() {
        mControlId = R.drawable.icon_pause;
    }

    public void setPlay() {
        mControlId = R.drawable.icon_play;
    }

    public void showControl() {
        mShowControl = true;
        if(!mShowLoading) {
            // The loading spin leaves the view at whatever angle it was cancelled at, so the
            // rotation is reset before the control icon is drawn.
            setRotation(0);
            setImageResource(mControlId);
        }
    }

    public void hideControl() {
        mShowControl = false;
        if(!mShowLoading) {
            // Clears the image only while no loading icon is shown; otherwise the flag alone
            // records that the control should stay hidden after loading ends.
            setImageDrawable(null);
        }
    }

    public void showLoading() {
        mShowLoading = true;
        setImageResource(R.drawable.icon_loading);
        startLoadingAnimation();
    }

    public void hideLoading() {
        mShowLoading = false;
        stopLoadingAnimation();
        if(mShowControl) {
            setRotation(0);
            setImageResource(mControlId);
        } else {
            setImageDrawable(null);
        }
    }

    public boolean hasShowing() {
        return mShowLoading || mShowControl;
    }

    private void initLoadingAnimation() {
        mLoadingAnimation = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
        mLoadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mLoadingAnimation.setDuration(2000);
        mLoadingAnimation.setInterpolator(new LinearInterpolator());
    }

    private void startLoadingAnimation() {
        if(!mLoadingAnimation.isStarted()) {
            // The spin resumes from the current angle instead of jumping to 0. A rotation of 90
            // degrees gives 90/360*2000 = 500 ms into the 2-second cycle.
            long currPlayTime = (long) (getRotation()/360f*2000);
            mLoadingAnimation.start();
            mLoadingAnimation.setCurrentPlayTime(currPlayTime);
        }
    }

    private void stopLoadingAnimation() {
        if(mLoadingAnimation.isStarted()) {
            mLoadingAnimation.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator repeats forever, so it is cancelled when the view leaves the window.
        stopLoadingAnimation();
    }

}
