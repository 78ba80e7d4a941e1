package com.telledex.superplayerui.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.telledex.mediacenter.R;

/**
 * Plays a GIF {@link Movie} in a loop, scaled to fit the view and centred. The movie comes from
 * the "gif" attribute (a raw resource) or from setGifMovie; "paused" holds it on its current
 * frame.
 */
public class GifView extends View {
    private Movie mMovie;
    private long mMovieStart;
    private int mCurrentAnimationTime;
    private boolean mPaused;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, 0);
        int gifId = a.getResourceId(R.styleable.GifView_gif, -1);
        mPaused = a.getBoolean(R.styleable.GifView_paused, false);
        a.recycle();
        if (gifId != -1) {
            mMovie = Movie.decodeStream(getResources().openRawResource(gifId));
        }
    }

    public void setGifMovie(Movie movie) {
        mMovie = movie;
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (!mPaused) {
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
            mCurrentAnimationTime = (int) ((now - mMovieStart) % duration);
        }
        mMovie.setTime(mCurrentAnimationTime);
        int mw = Math.max(mMovie.width(), 1);
        int mh = Math.max(mMovie.height(), 1);
        float scale = Math.min(getWidth() / (float) mw, getHeight() / (float) mh);
        if (scale <= 0) {
            scale = 1f;
        }
        canvas.save();
        canvas.translate((getWidth() - mw * scale) / 2, (getHeight() - mh * scale) / 2);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        if (!mPaused && getVisibility() == View.VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
