// Stand-in for the bullet-comment library's DanmakuView, which is not served: a view that keeps the
// parsed comments, runs a clock from the play position and draws the comments on screen at that
// time (scrolling ones move across it). For iqiyi comments the app's PreHandleData picks the ones
// to draw by density, colour and emoji settings.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.telledex.utils.SharePrefereceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.changeDanmakuInfo.DanmakuConfigInfo;
import master.flame.danmaku.changeDanmakuInfo.TheFinalDanmakuConfig;
import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.PreHandleData;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakuIterator;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.util.DanmuSPUtil;

public class DanmakuView extends View {
    public static boolean isIqiyi = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DanmakuTimer mTimer = new DanmakuTimer();
    private final PreHandleData mPreHandle = new PreHandleData();
    private final Map<BaseDanmaku, Integer> mLines = new HashMap<BaseDanmaku, Integer>();

    private DrawHandler.Callback mCallback;
    private DanmakuContext mContext = DanmakuContext.create();
    private volatile Danmakus mDanmakus = new Danmakus();
    private Danmakus mDrawing = new Danmakus();
    private DanmakuConfigInfo mConfig;

    private boolean mPlaying;
    private long mPosition;
    private long mBaseUptime;
    private long mBaseTime;
    private long mFilterTime;
    private long mRecordedPosition;
    private long mHandledUntil = Long.MIN_VALUE;
    private boolean mFirstTime = true;
    private boolean mNeedUpdateConfig;
    private boolean mDrawingCache;
    private float mVideoSpeed = 1f;

    public DanmakuView(Context context) {
        super(context);
    }

    public static void setIsIqiyi(boolean iqiyi) {
        isIqiyi = iqiyi;
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        mDrawingCache = enable;
    }

    /** Parses on a worker thread, then tells the callback. */
    public void prepare(final BaseDanmakuParser parser, DanmakuContext context) {
        mContext = context;
        mConfig = new DanmakuConfigInfo();
        TheFinalDanmakuConfig.getInstance().getConfig(mConfig, false);
        new Thread("DanmakuPrepare") {
            @Override
            public void run() {
                Danmakus parsed = parser.getDanmakus();
                mDanmakus = parsed != null ? parsed : new Danmakus();
                if (mCallback != null) {
                    mCallback.prepared();
                }
            }
        }.start();
    }

    public synchronized void start(long position) {
        mPosition = position;
        mBaseTime = position;
        mBaseUptime = SystemClock.uptimeMillis();
        mPlaying = true;
        mFirstTime = true;
        redraw();
    }

    public synchronized void stop() {
        mPosition = currentTime();
        mPlaying = false;
        redraw();
    }

    public synchronized void pause() {
        mPosition = currentTime();
        mPlaying = false;
    }

    public synchronized void resume() {
        mBaseUptime = SystemClock.uptimeMillis();
        mPlaying = true;
        redraw();
    }

    public synchronized void seekTo(long position) {
        mPosition = position;
        mBaseTime = position;
        mFilterTime = position;
        mBaseUptime = SystemClock.uptimeMillis();
        mFirstTime = true;
        redraw();
    }

    public void release() {
        stop();
        mDanmakus = new Danmakus();
        synchronized (this) {
            mDrawing.clear();
            mLines.clear();
        }
    }

    public void hide() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);
            }
        });
    }

    public void show() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                invalidate();
            }
        });
    }

    /** Adds a comment loaded later (the next part of the comment file). */
    public boolean addDanmaku(BaseDanmaku danmaku) {
        Danmakus all = mDanmakus;
        if (all == null) {
            return false;
        }
        all.addItem(danmaku);
        return true;
    }

    /** Takes the settings the user changed (alpha, font, speed, density, filters). */
    public synchronized void execChangeDanmakuConfig() {
        DanmakuConfigInfo info = new DanmakuConfigInfo();
        TheFinalDanmakuConfig.getInstance().getConfig(info, false);
        DanmuSPUtil sp = DanmuSPUtil.getInstance();
        mContext.setDanmakuTransparency(info.getAlpha() / 255f)
                .setScaleTextSize(info.getFont() / sp.getDefFont())
                .setScrollSpeedFactor(info.getDuration() / sp.getDefDuration());
        mConfig = info;
        mNeedUpdateConfig = true;
        mFirstTime = true;
        redraw();
    }

    public boolean getIsNeedUpdateConfigFlag() {
        return mNeedUpdateConfig;
    }

    /** Keeps the latest settings as the saved ones. */
    public void updateLastestConfig(DanmakuConfigInfo info) {
        DanmuSPUtil.getInstance().setAlpha(info.getAlpha()).setFont(info.getFont()).setDuration(info.getDuration())
                .setDensity(info.getDensity()).setBlockArea(info.getBlockArea()).setFilterEmoji(info.getFilterEmoji())
                .setFilterColorText(info.getFilterColortext());
        mNeedUpdateConfig = false;
    }

    public synchronized void notifyVideoSpeedChanged(boolean changed) {
        if (changed) {
            mVideoSpeed = SharePrefereceUtil.getInstance().getVideoSpeed();
            mBaseTime = currentTime();
            mFirstTime = true;
        }
    }

    public synchronized void resetFTFlags(boolean firstTime) {
        mFirstTime = firstTime;
    }

    public synchronized void recordDanmuPosition(long position) {
        mRecordedPosition = position;
    }

    public synchronized void setDanmuFilterTime(long filterTime) {
        mFilterTime = filterTime;
    }

    /** The comment clock in ms. */
    public synchronized long currentTime() {
        if (!mPlaying) {
            return mPosition;
        }
        return mPosition + (long) ((SystemClock.uptimeMillis() - mBaseUptime) * mVideoSpeed);
    }

    /** The comments on screen now, in time order. */
    synchronized List<BaseDanmaku> getVisibleDanmakus() {
        long t = currentTime();
        long duration = mContext.duration();
        List<BaseDanmaku> ret = new ArrayList<BaseDanmaku>();
        IDanmakuIterator it = collect(t, duration).iterator();
        while (it.hasNext()) {
            BaseDanmaku d = it.next();
            if (d.time <= t && t < d.time + duration && d.time >= mFilterTime && mContext.isVisible(d.type)) {
                ret.add(d);
            }
        }
        return ret;
    }

    private Danmakus collect(long t, long duration) {
        if (!isIqiyi) {
            return (Danmakus) mDanmakus.sub(t - duration, t + 1);
        }
        DanmakuConfigInfo c = mConfig != null ? mConfig : new DanmakuConfigInfo();
        if (mFirstTime || t + duration / 2 > mHandledUntil || t < mHandledUntil - 2 * duration) {
            if (mFirstTime) {
                mDrawing.clear();
                mLines.clear();
            }
            mFirstTime = false;
            mHandledUntil = t + duration;
            int density = c.getDensity() > 0 ? Math.min(c.getDensity(), 200) : 30;
            mPreHandle.handleIqiyiDanmu(mBaseTime, t - duration, t + duration, mVideoSpeed, mDanmakus,
                    duration, c.getFilterColortext(), c.getFilterEmoji(), density);
        }
        mDrawing = (Danmakus) mPreHandle.getHandledDanmu(t, mDrawing, duration);
        return mDrawing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<BaseDanmaku> visible = getVisibleDanmakus();
        long t = currentTime();
        mTimer.update(t);
        if (mCallback != null) {
            mCallback.updateTimer(mTimer);
        }
        long duration = mContext.duration();
        float scale = getResources().getDisplayMetrics().density * mContext.scaleTextSize;
        int width = getWidth();
        for (BaseDanmaku d : visible) {
            mPaint.setTextSize(d.textSize * scale);
            String text = String.valueOf(d.text);
            float textWidth = mPaint.measureText(text);
            float lineHeight = mPaint.getTextSize() * 1.3f;
            Integer line = mLines.get(d);
            if (line == null) {
                line = pickLine(d, t);
                mLines.put(d, line);
                if (mCallback != null) {
                    mCallback.danmakuShown(d);
                }
            }
            float progress = (t - d.time) / (float) duration;
            float x;
            float y = (line + 1) * lineHeight;
            switch (d.type) {
                case BaseDanmaku.TYPE_SCROLL_LR:
                    x = -textWidth + progress * (width + textWidth);
                    break;
                case BaseDanmaku.TYPE_FIX_TOP:
                    x = (width - textWidth) / 2;
                    break;
                case BaseDanmaku.TYPE_FIX_BOTTOM:
                    x = (width - textWidth) / 2;
                    y = getHeight() - line * lineHeight - lineHeight * 0.3f;
                    break;
                default:
                    x = width - progress * (width + textWidth);
                    break;
            }
            int alpha = (int) (255 * mContext.transparency);
            if (mContext.style == 2) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mContext.styleValue);
                mPaint.setColor(Color.BLACK);
                mPaint.setAlpha(alpha);
                canvas.drawText(text, x, y, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(d.textColor);
            mPaint.setAlpha(alpha);
            canvas.drawText(text, x, y, mPaint);
        }
        if (mPlaying && getVisibility() == View.VISIBLE) {
            postInvalidateOnAnimation();
        } else if (mCallback != null) {
            mCallback.drawingFinished();
        }
    }

    /** The line whose last comment started longest ago, within the maximum lines of the type. */
    private int pickLine(BaseDanmaku d, long t) {
        Integer max = mContext.maximumLines != null ? mContext.maximumLines.get(d.type) : null;
        int lines = max != null && max > 0 ? max : 5;
        long[] lastStart = new long[lines];
        java.util.Arrays.fill(lastStart, Long.MIN_VALUE);
        java.util.Iterator<Map.Entry<BaseDanmaku, Integer>> it = mLines.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BaseDanmaku, Integer> e = it.next();
            BaseDanmaku o = e.getKey();
            if (t >= o.time + mContext.duration()) {
                it.remove();
                continue;
            }
            int l = e.getValue();
            if (o.type == d.type && l < lines && t < o.time + mContext.duration()) {
                lastStart[l] = Math.max(lastStart[l], o.time);
            }
        }
        int best = 0;
        for (int i = 1; i < lines; i++) {
            if (lastStart[i] < lastStart[best]) {
                best = i;
            }
        }
        return best;
    }

    private void redraw() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }
}
