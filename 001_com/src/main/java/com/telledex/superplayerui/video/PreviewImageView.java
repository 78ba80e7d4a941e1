/*
 * Shows a seek-preview thumbnail for a media position, taken from a PreviewImageCache, above a
 * short vertical line that marks the position. Callers call setMedia first, then call
 * updatePosition as the position moves. Each lookup yields a ShowInfo, and the view redraws only
 * when that ShowInfo changes. A handler on the main looper takes the cache's callback messages and
 * this view's own delayed messages. When the page being shown becomes cached or decoded, the
 * lookup for the last position runs again. If the view stays hidden for five seconds, its state
 * and cache are cleared.
 */
package com.telledex.superplayerui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.telledex.mediacenter.R;

public class PreviewImageView extends View {
    private static final boolean AUTO_SIZE = false;

    private static final float ICON_WIDTH_RATE = 0.31617647F;
    private static final float ICON_HEIGHT_RATE = 1.0813954F;

    private static final int MSG_SET_IMAGE = 0x1;
    private static final int DELAY_SET_IMAGE = 0;

    private static final int MSG_CLEAN_CACHE = 0x2;
    private static final int DELAY_CLEAN_CACHE = 5000;

    PreviewImageCache mCache;
    Handler mHandler;

    Rect mDrawRect;
    Rect mIconRect;
    Rect mIconOrgRect;
    Rect mLineRect;

    Bitmap mEmptyIcon;

    Paint mBmPaint;
    Paint mBgPaint;
    Paint mLinePaint;

    /**
     * Image currently drawn; null means the translucent background and empty icon are drawn
     * instead.
     */
    PreviewImageCache.ShowInfo mShowInfo;

    /**
     * Position passed to the last updatePosition call and that call's uptime; -1 means no call
     * since the last reset or cache clean.
     */
    long mLastPosition;
    long mLastTime;
    long mDelaySpeed;

    public PreviewImageView(Context context) {
        super(context);
        init(context);
    }

    public PreviewImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        // Bound to the main looper, so every case below runs on the UI thread, where invalidate
        // may be called.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_IMAGE: {
                        PreviewImageCache.ShowInfo info = mCache.getImage((Long) msg.obj, msg.arg1);
                        invalidate(info);
                    }
                    break;
                    case MSG_CLEAN_CACHE: {
                        // Fires five seconds after the view stopped being visible; if the view is
                        // visible again by then, nothing is cleared.
                        if (getVisibility() != VISIBLE) {
                            mLastPosition = -1;
                            mLastTime = -1;
                            mShowInfo = null;
                            mCache.cleanCache();
                        }
                    }
                    break;
                    // cache state changed
                    case 13344769: {
                        onCacheStateChanged(PreviewImageCache.State.valueOf(msg.arg1),
                                PreviewImageCache.State.valueOf(msg.arg2),
                                msg.obj);
                    }
                    break;
                    // image cached
                    case 13344770: {
                        onImageCached((String) msg.obj, msg.arg1);
                    }
                    break;
                    // image decoded
                    case 13344771: {
                        onImageDecoded((String) msg.obj, msg.arg1);
                    }
                    break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        mCache = new PreviewImageCache(1, 10, 0.4, true, true);

        // The cache gets this handler as its callback, so the cache's messages arrive in the
        // switch above.
        mCache.setCallback(mHandler);

        mBmPaint = new Paint();
        mBmPaint.setDither(true);
        mBmPaint.setFilterBitmap(true);

        //半透明背景
        mBgPaint = new Paint();
        mBgPaint.setColor(Color.argb(38, 255, 255, 255));

        //时间线
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.WHITE);

        mDrawRect = new Rect();
        if (!AUTO_SIZE) {
            mIconRect = new Rect();
        }

        //时间线
        mLineRect = new Rect();

        mLastPosition = -1;
        mLastTime = -1;
        mDelaySpeed = 0;

        mEmptyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.preview_empty_icon);

        // Source rect that covers the whole empty icon; it is scaled into mIconRect when drawn.
        mIconOrgRect = new Rect(0, 0, mEmptyIcon.getWidth(), mEmptyIcon.getHeight());
    }

    public void setMedia(String tvId, long duration) {

        // Order is initialize, then reset (which hides the view and clears state), then the new
        // media id and duration go to the cache; an exception in one block does not stop the next.
        try {
            mCache.initialize();
        } catch (Exception e) {
        }

        reset();

        try {
            mCache.setMedia(tvId);
            mCache.setDuration(duration);

        } catch (Exception e) {
        }
    }

    public void reset() {
        // Hiding first runs onVisibilityChanged, which posts a delayed MSG_CLEAN_CACHE; the
        // removal on the next line cancels it.
        setVisibility(GONE);
        mHandler.removeMessages(MSG_CLEAN_CACHE);
        mHandler.removeMessages(MSG_SET_IMAGE);
        mLastPosition = -1;
        mLastTime = -1;
        invalidate((PreviewImageCache.ShowInfo) null);
        try {
            mCache.reset();
        } catch (Exception e) {

        }
    }

    public void release() {
        reset();
        mCache.release();
    }

    public boolean isWorking() {
        // False while the cache is IDLE, INITIALIZED or ERROR; any other state counts as working.
        switch (mCache.getState()) {
            case IDLE:
            case INITIALIZED:
            case ERROR: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private void invalidate(PreviewImageCache.ShowInfo info) {

        // Redraws only when the new info is a different object that also does not equal the
        // current one; null followed by null is skipped by the reference check.
        if (mShowInfo != info && (mShowInfo == null || !mShowInfo.equals(info))) {

            mShowInfo = info;

            invalidate();
        }
    }

    public void updatePosition(long position) {
        long nowTime = SystemClock.uptimeMillis();
        long deltaPost = 0;
        long deltaTime = (mLastTime == -1) ? 1 : (nowTime - mLastTime);
        int speedLevel = 0;

        // Speed level is the sign of the position change. From 5000 to 8000 gives 1, and from 8000
        // to 5000 gives -1. An unchanged position, or the first call after a reset, gives 0.
        if (mLastPosition != -1) {
            deltaPost = position - mLastPosition;
            if (deltaPost > 0) {
                speedLevel = 1;
            } else if (deltaPost < 0) {
                speedLevel = -1;
            }
        }

        mLastPosition = position;
        mLastTime = nowTime;

        // Drops any queued MSG_SET_IMAGE lookup so it cannot replace the image looked up directly
        // below.
        mHandler.removeMessages(MSG_SET_IMAGE);

        {
            invalidate(mCache.getImage(position, speedLevel));
        }
    }

    private void onImageCached(String sha1, int page) {

        // Runs the lookup again at the last position with speed 0, but only when the cached page
        // is the one now shown, so its image can replace what is drawn.
        if (mShowInfo != null && mShowInfo.page == page) {
            invalidate(mCache.getImage(mLastPosition, 0));
        }
    }

    private void onImageDecoded(String sha1, int page) {
        if (mShowInfo != null && mShowInfo.page == page) {
            invalidate(mCache.getImage(mLastPosition, 0));
        }
    }

    private void onCacheStateChanged(PreviewImageCache.State oldState, PreviewImageCache.State newState, Object extra) {
        switch (newState) {
            case PREPARED: {
                // Once the cache reports PREPARED, the preview info is requested; the return value
                // is not used here.
                mCache.getPreviewInfo();
            }
            break;

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


        if (mDrawRect.right != getWidth() || mDrawRect.bottom != getHeight()) {
            // The draw area spans the full width and all but the bottom 25 pixels, which hold the
            // position line.
            mDrawRect.left = 0;
            mDrawRect.top = 0;
            mDrawRect.right = getWidth();
            mDrawRect.bottom = getHeight() - 25;

            if (!AUTO_SIZE) {
                // The empty icon is centred in the draw area. For width 1000 and height 400, the
                // draw bottom is 375, the icon width is round(316.18) = 316 and the height is
                // min(375, round(341.7)) = 342, so the icon rect runs from 342,16 to 658,358.
                int iconWidth = Math.round(mDrawRect.right * ICON_WIDTH_RATE);
                int iconHeight = Math.min(mDrawRect.bottom, Math.round(iconWidth * ICON_HEIGHT_RATE));
                mIconRect.left = (mDrawRect.right - iconWidth) / 2;
                mIconRect.top = (mDrawRect.bottom - iconHeight) / 2;
                mIconRect.right = mIconRect.left + iconWidth;
                mIconRect.bottom = mIconRect.top + iconHeight;

                // Vertical line at the horizontal centre, from the draw area's bottom to the
                // view's bottom.
                mLineRect.left = mDrawRect.right / 2;
                mLineRect.top = mDrawRect.bottom;
                mLineRect.right = mDrawRect.right / 2;
                mLineRect.bottom = getHeight();

            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ShowInfo rect picks the part of the bitmap to show, scaled to fill the draw area.
        if (mShowInfo != null && mShowInfo.bitmap != null) {
            Bitmap bitmap = mShowInfo.bitmap;

            if (AUTO_SIZE) {
                canvas.drawBitmap(bitmap, mShowInfo.rect, mDrawRect, mBmPaint);
            } else {
                canvas.drawBitmap(bitmap, mShowInfo.rect, mDrawRect, mBmPaint);
            }
        } else {
            canvas.drawRect(mDrawRect, mBgPaint);

            if (!AUTO_SIZE) {
                canvas.drawBitmap(mEmptyIcon, mIconOrgRect, mIconRect, mBmPaint);
            }

        }


        canvas.drawLine(mLineRect.left, mLineRect.top, mLineRect.right, mLineRect.bottom, mLinePaint);


    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Any earlier clean request is dropped; becoming hidden or gone schedules a new one five
        // seconds out.
        mHandler.removeMessages(MSG_CLEAN_CACHE);
        if (visibility != View.VISIBLE) {
            mHandler.sendEmptyMessageDelayed(MSG_CLEAN_CACHE, DELAY_CLEAN_CACHE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Reset cancels pending messages and clears state before the cache is released.
        reset();

        try {
            mCache.release();
        } catch (Exception e) {

        }
    }
}
