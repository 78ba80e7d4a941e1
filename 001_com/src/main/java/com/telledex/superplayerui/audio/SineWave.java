package com.telledex.superplayerui.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telledex.mediacenter.R;

/**
 * The music screen's play-state wave: a sine line across the view. While animating it runs
 * sideways and its height grows to the maximum; after stopAni it flattens back to the minimum and
 * stands still.
 * Attributes: wave_color; max_value (highest amplitude, percent of half the height);
 * min_amplitude (lowest, fraction of half the height); wave_period (waves across the width);
 * horizontal_speed (phase step per frame, radians); vertical_speed and vertical_restore_speed
 * (amplitude step per frame while rising and while falling back).
 */
public class SineWave extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mMaxAmplitude;
    private float mMinAmplitude;
    private float mPeriod;
    private float mHorizontalSpeed;
    private float mVerticalSpeed;
    private float mRestoreSpeed;
    private float mAmplitude;
    private float mPhase;
    private boolean mRunning;

    public SineWave(Context context) {
        this(context, null);
    }

    public SineWave(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SineWave(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SineWave, defStyle, 0);
        mPaint.setColor(a.getColor(R.styleable.SineWave_SineWave_wave_color, 0xFFFFFFFF));
        mMaxAmplitude = a.getInt(R.styleable.SineWave_SineWave_max_value, 100) / 100f;
        mMinAmplitude = a.getFloat(R.styleable.SineWave_SineWave_min_amplitude, 0.1f);
        mPeriod = a.getFloat(R.styleable.SineWave_SineWave_wave_period, 2f);
        mHorizontalSpeed = a.getFloat(R.styleable.SineWave_SineWave_horizontal_speed, 0.15f);
        mVerticalSpeed = a.getFloat(R.styleable.SineWave_SineWave_vertical_speed, 0.02f);
        mRestoreSpeed = a.getFloat(R.styleable.SineWave_SineWave_vertical_restore_speed, 0.02f);
        a.recycle();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3f);
        mAmplitude = mMinAmplitude;
    }

    public void startAni() {
        mRunning = true;
        invalidate();
    }

    public void stopAni() {
        mRunning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean moving;
        if (mRunning) {
            mPhase += mHorizontalSpeed;
            mAmplitude = Math.min(mMaxAmplitude, mAmplitude + mVerticalSpeed);
            moving = true;
        } else {
            mAmplitude = Math.max(mMinAmplitude, mAmplitude - mRestoreSpeed);
            moving = mAmplitude > mMinAmplitude;
        }
        int w = getWidth();
        float mid = getHeight() / 2f;
        float amp = mAmplitude * mid;
        mPath.reset();
        for (int x = 0; x <= w; x += 2) {
            float y = mid + amp * (float) Math.sin(2 * Math.PI * mPeriod * x / Math.max(w, 1) + mPhase);
            if (x == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
        }
        canvas.drawPath(mPath, mPaint);
        if (moving) {
            postInvalidateOnAnimation();
        }
    }
}
