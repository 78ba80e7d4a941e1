/*
 * Centered vertical column with an icon above a single-line caption that shows either the loading
 * or the error look. load() sets the loading icon and text and can start an endless rotation of
 * the icon, and error() sets the error icon and text. stopLoadAnim() ends the rotation. A flag
 * keeps repeated load() calls from restarting the rotation, since CacheImageView calls load() from
 * init, load() and startLoading().
 */
package com.telledex.superplayerui.image;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.utils.StringUtils;

public class PictureStateView extends LinearLayout {
    
    private ImageView mImageView;
    private TextView mTextView;
    
    /**
     * True between a started rotation and stopLoadAnim(). It stops repeated load(true) calls from
     * restarting the animation.
     */
    private boolean hasStartAnim = false;
    private RotateAnimation loadingAnim;
    
    public PictureStateView(Context context) {
        super(context);
        initViews(context);
    }

    public PictureStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PictureStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        
        int imageViewSize = getResources().getDimensionPixelSize(R.dimen.dimen_118dp);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(imageViewSize, imageViewSize);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView, imageViewParams);
        
        // The caption has a fixed width from dimen_660dp and is cut with an ellipsis at the end,
        // because it is kept to one line.
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dimen_660dp), LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dimen_40dp);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setSingleLine(true);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The size comes from getDimensionPixelSize and is set in COMPLEX_UNIT_PX, so it is not
        // scaled a second time.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_30sp));
        mTextView.setTextColor(getResources().getColor(R.color.default_text_color));
        addView(mTextView, textViewParams);
        
        initAnimation();
    }
    
    private void initAnimation() {
        // The pivot at 0.5 of its own size turns the icon about its center. One full turn takes
        // 2000 ms at linear speed and repeats until stopLoadAnim().
        loadingAnim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnim.setDuration(2000);
        loadingAnim.setRepeatMode(RotateAnimation.RESTART);
        loadingAnim.setRepeatCount(RotateAnimation.INFINITE);
        loadingAnim.setInterpolator(new LinearInterpolator());
    }

    /**
     * Does not stop the rotation. CacheImageView.error() calls stopLoadAnim() before this.
     */
    public void error() {
        mImageView.setImageResource(R.drawable.video_error);
        mTextView.setText(StringUtils.getString(R.string.load_picture_error));
    }

    public void load(boolean startLoadAnim) {
        mImageView.setImageResource(R.drawable.loading);
        mTextView.setText(StringUtils.getString(R.string.picture_loading));
        if (startLoadAnim && !hasStartAnim) {
            hasStartAnim = true;
            mImageView.startAnimation(loadingAnim);
        }
    }
    
    /**
     * The view's animation is cleared only if one was started, but the animation object is always
     * cancelled and reset, so a call before load() or a second call changes nothing else.
     */
    public void stopLoadAnim() {
        if (hasStartAnim) {
            hasStartAnim = false;
            mImageView.clearAnimation();
        }
        if (loadingAnim != null) {
            loadingAnim.cancel();
            loadingAnim.reset();
        }
    }
}
