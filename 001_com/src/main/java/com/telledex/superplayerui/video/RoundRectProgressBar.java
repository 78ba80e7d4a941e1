/*
 * Draws a horizontal bar with fully rounded ends in three layers. The layers are a background
 * across the full width, a secondary-progress bar and a main-progress bar, each as long as its
 * value's share of the maximum. Colors, the maximum and an optional gradient for the main bar come
 * from XML attributes or setters. When a gradient is set, the main bar is drawn in a translated
 * canvas so the gradient always ends at the progress point.
 */
package com.telledex.superplayerui.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.telledex.mediacenter.R;

public class RoundRectProgressBar extends View {
    private RectF mRect;
    private Paint mBgBarPaint;
    private Paint mSpBarPaint;
    private Paint mMpBarPaint;

    private int mMax;
    private int mSecondaryProgress;
    private int mProgress;

    private int mWidth;
    private int mHeight;
    private int mRadius;

    public RoundRectProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public RoundRectProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundRectProgressBar(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // These defaults (max 100, black, gray, white) also apply when no attributes are given, as
        // in the one-argument constructor.
        mMax = 100;
        mProgress = 0;
        mSecondaryProgress = 0;

        mRect = new RectF();

        mBgBarPaint = new Paint();
        mBgBarPaint.setAntiAlias(true);
        mBgBarPaint.setColor(Color.BLACK);

        mSpBarPaint = new Paint();
        mSpBarPaint.setColor(Color.GRAY);
        mSpBarPaint.setAntiAlias(true);

        mMpBarPaint = new Paint();
        mMpBarPaint.setColor(Color.WHITE);
        mMpBarPaint.setAntiAlias(true);

        if (null != attrs) {
            TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.roundrect_progressbar);

            mMax = typeArray.getInteger(R.styleable.roundrect_progressbar_max, 100);
            mBgBarPaint.setColor(typeArray.getColor(R.styleable.roundrect_progressbar_background_bar_color, Color.BLACK));
            mSpBarPaint.setColor(typeArray.getColor(R.styleable.roundrect_progressbar_secondary_bar_color, Color.GRAY));
            mMpBarPaint.setColor(typeArray.getColor(R.styleable.roundrect_progressbar_main_bar_color, Color.WHITE));


            int tailColor = typeArray.getColor(R.styleable.roundrect_progressbar_main_bar_tail_color, 0);
            int headColor = typeArray.getColor(R.styleable.roundrect_progressbar_main_bar_head_color, 0);
            int gradientWidth = typeArray.getDimensionPixelSize(R.styleable.roundrect_progressbar_main_bar_gradient_width, -1);

            // The gradient is applied only when both colors are non-zero and a width of 0 or more
            // is given; a color attribute set to 0 leaves the plain main color.
            if (tailColor != 0 && headColor != 0 && gradientWidth >= 0) {
                // The gradient runs from x = -gradientWidth to 0 and clamps. With width 40, every
                // point left of -40 takes the tail color, and the last 40 pixels blend to the head
                // color at 0.
                mMpBarPaint.setShader(new LinearGradient(-gradientWidth, 0, 0, 0, tailColor, headColor, Shader.TileMode.CLAMP));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mWidth = right - left;
        mHeight = bottom - top;
        // Half the height as corner radius makes both ends semicircular; mRect.top stays 0, so the
        // bar fills the view's height.
        mRadius = mHeight / 2;
        mRect.bottom = mHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.left = 0;
        mRect.right = mWidth;
        canvas.drawRoundRect(mRect, mRadius, mRadius, mBgBarPaint);

        mRect.left = 0;
        // Bar length is value / max of the width: progress 30, max 120 and width 400 give right
        // 100. Values above max are not clamped, and a max of 0 makes the float division give NaN
        // or infinity.
        mRect.right = ((float) mSecondaryProgress / mMax) * mWidth;
        canvas.drawRoundRect(mRect, mRadius, mRadius, mSpBarPaint);


        mRect.left = 0;
        mRect.right = ((float) mProgress / mMax) * mWidth;

        if(null == mMpBarPaint.getShader()) {
            canvas.drawRoundRect(mRect, mRadius, mRadius, mMpBarPaint);
        } else {
            // draw the gradient bar ending at the progress position
            canvas.save();
            // Moving the origin to the progress end and drawing from -right to 0 puts the bar in
            // the same place, while the gradient, fixed at x ≤ 0, ends in its head color.
            canvas.translate(mRect.right, 0);
            mRect.left = -mRect.right;
            mRect.right = 0;
            canvas.drawRoundRect(mRect, mRadius, mRadius, mMpBarPaint);
            canvas.restore();
        }


    }

    public void setMax(int max) {
        // Negative values are ignored, and an unchanged value skips the redraw; the other value
        // setters follow the same rule.
        if (max >= 0 && mMax != max) {
            mMax = max;
            invalidate();
        }
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        if (progress >= 0 && mProgress != progress) {
            mProgress = progress;
            invalidate();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (secondaryProgress >= 0 && mSecondaryProgress != secondaryProgress) {
            mSecondaryProgress = secondaryProgress;
            invalidate();
        }
    }

    public int getSecondaryProgress() {
        return mSecondaryProgress;
    }


    public void setBackgroundBarColor(int color) {
        if(color != mBgBarPaint.getColor()) {
            mBgBarPaint.setColor(color);
            invalidate();
        }

    }

    public void setSecondaryProgressBarColor(int color) {
        if(color != mSpBarPaint.getColor()) {
            mSpBarPaint.setColor(color);
            invalidate();
        }
    }

    public void setProgressBarColor(int color) {
        // A plain color also removes any gradient, so this redraws even when the color is
        // unchanged but a shader was set.
        if(color != mMpBarPaint.getColor() || null != mMpBarPaint.getShader()) {
            mMpBarPaint.setColor(color);
            mMpBarPaint.setShader(null);
            invalidate();
        }
    }

    public void setProgressBarColor(int tailColor, int headColor, int gradientLength) {
        // Replaces the shader on every call with no change check; the paint's plain color is left
        // as it is.
        mMpBarPaint.setShader(new LinearGradient(-gradientLength, 0, 0, 0, tailColor, headColor, Shader.TileMode.CLAMP));
        invalidate();
    }
}
