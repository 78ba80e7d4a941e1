/*
 * A FrameLayout that hands out drawing-surface holders, each backed by its own SurfaceView or
 * TextureView child, picked per request from the "type" and "format" named params. The mode
 * decides the holder's lifetime: built up front and reused (SINGLETON, FIXED), built fresh on each
 * request and released by free() (NEWANDUSE), or kept until a different format is asked for
 * (RECREATE). Each holder creates and attaches its view through runInMainThread and relays the
 * platform's surface lifecycle events to its own callback list. A fixed size and background color
 * set on the layout are stored for later holders and applied at once to existing children, and
 * getDisplayHolder leaves only the chosen holder's view visible.
 */
package com.telledex.simpleplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.telledex.simpleplayer.core.Display;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.utils.SharePrefereceUtil;

import java.util.LinkedList;

public class EnhancedSurfaceView extends FrameLayout implements Display {

    private static final String TAG = "EnhancedSurfaceView";

    /**
     * The values of the "type" param that getDisplayHolder compares against, also returned by each
     * holder's getType; a missing or different type always yields a SurfaceView-backed holder.
     */
    public static final String TYPE_SURFACEVIEW = "SurfaceView";
    public static final String TYPE_TEXTUREVIEW = "TextureView";

    /**
     * SINGLETON reuses one SurfaceView and changes its format per request; FIXED keeps one
     * prebuilt SurfaceView per pixel format; NEWANDUSE builds a new holder on each request;
     * RECREATE keeps one holder and rebuilds it when the format changes.
     */
    private static enum Mode {
        SINGLETON, FIXED, NEWANDUSE, RECREATE
    };

    /**
     * Read in SINGLETON and RECREATE; in RECREATE it starts null and is replaced whenever
     * freeInternal drops it.
     */
    private SurfaceViewHolder mSurfaceViewHolder;
    /**
     * Only built in FIXED, keyed by PixelFormat constant, holding an RGBA_8888 and an OPAQUE
     * holder.
     */
    private SparseArray<SurfaceViewHolder> mFixedSurfaceViewHolders;
    /**
     * Prebuilt in SINGLETON and FIXED only when TextureView support is enabled, so it can stay
     * null there; in RECREATE it is built on the first texture request.
     */
    private TextureViewHolder mTextureViewHolder;
    
    /**
     * Holds {width, height} for SurfaceViewHolders built later in NEWANDUSE and RECREATE; null
     * means the surface size follows the layout.
     */
    private int[] mSurfaceFixedSize;
    private Integer mSurfaceColor;
    
    private Mode mMode;
    /**
     * Bound to the main looper so runInMainThread can post view work from any other thread.
     */
    private Handler mHandler;
    /**
     * Read once from shared preferences; only the SINGLETON and FIXED setup in init consults it.
     */
    private boolean mSupportTextureView;

    public EnhancedSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EnhancedSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EnhancedSurfaceView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The handler must exist before any holder is built, since holder constructors call
        // runInMainThread and may post through mHandler.
        mHandler = new Handler(Looper.getMainLooper());

        // With NEWANDUSE set here, the switch below matches no case and no holder is built up
        // front; every holder then comes from getDisplayHolder.
        mMode = Mode.NEWANDUSE;

        mSupportTextureView = SharePrefereceUtil.getInstance().isEnableTextureView();
        PLog.d(TAG, "Mode: " + mMode + ", TextureView Support: " + mSupportTextureView);

        switch (mMode) {
        case SINGLETON:
            // Prebuilt holders pass doFree false, so a caller's free() leaves their views attached
            // for reuse.
            mSurfaceViewHolder = new SurfaceViewHolder(null, null, null, false, SurfaceView.VISIBLE, null);
            if (mSupportTextureView) {
                mTextureViewHolder = new TextureViewHolder(false, TextureView.INVISIBLE, null);
            }
            break;
        case FIXED:
            mFixedSurfaceViewHolders = new SparseArray<SurfaceViewHolder>(2);
            // The RGBA_8888 view starts visible and the OPAQUE one invisible; getDisplayHolder
            // swaps visibility to whichever holder it returns.
            mFixedSurfaceViewHolders.append(PixelFormat.RGBA_8888, new SurfaceViewHolder(
                    PixelFormat.RGBA_8888, null, null, false, SurfaceView.VISIBLE, null));
            mFixedSurfaceViewHolders.append(PixelFormat.OPAQUE, new SurfaceViewHolder(
                    PixelFormat.OPAQUE, null, null, false, SurfaceView.INVISIBLE, null));
            if (mSupportTextureView) {
                mTextureViewHolder = new TextureViewHolder(false, TextureView.INVISIBLE, null);
            }
            break;
        }
    }

    @Override
    public SurfaceHolder getDisplayHolder(NamedParam... params) {
        // If paramsToMap throws ArgumentException, the trace is printed and type stays null, which
        // selects the SurfaceView path.
        String type = null;

        try {
            type = (String) NamedParam.paramsToMap(params).get("type");
        } catch (ArgumentException e) {
            e.printStackTrace();
        }

        SurfaceHolder choosed = null;
        switch (mMode) {

        case SINGLETON:
            if (TYPE_TEXTUREVIEW.equals(type)) {
                // When TextureView support was off at init, this holder is null, so null is
                // returned and the runnable below hides every child.
                choosed = mTextureViewHolder;
                PLog.d(TAG, "get singleton texture view");
            } else {
                // OPAQUE only survives when paramsToMap throws; otherwise the looked-up Integer is
                // unboxed into int, so this path needs a "format" param to be present.
                int format = PixelFormat.OPAQUE;
                try {
                    format = (Integer) NamedParam.paramsToMap(params).get("format");
                } catch (ArgumentException e) {
                    e.printStackTrace();
                }

                // The one shared SurfaceView is reformatted in place on each request rather than
                // replaced.
                mSurfaceViewHolder.setFormat(format);
                choosed = mSurfaceViewHolder;
                PLog.d(TAG, "get singleton surface view, format: " + format);
            }
            break;

        case FIXED:
            if (TYPE_TEXTUREVIEW.equals(type)) {
                choosed = mTextureViewHolder;
                PLog.d(TAG, "get fixed texture view");
            } else {
                int format = PixelFormat.OPAQUE;
                try {
                    format = (Integer) NamedParam.paramsToMap(params).get("format");
                } catch (ArgumentException e) {
                    e.printStackTrace();
                }

                // SparseArray.get returns null for any key other than RGBA_8888 or OPAQUE, e.g. a
                // request for RGB_565 yields a null holder and all children hidden.
                choosed = mFixedSurfaceViewHolders.get(format);
                PLog.d(TAG, "get fixed surface view, format: " + format);
            }
            break;

        case NEWANDUSE:
            if (TYPE_TEXTUREVIEW.equals(type)) {
                // Fresh holders use doFree true, so the caller's free() removes the view; each
                // request adds one more child until that happens.
                choosed = new TextureViewHolder(true, TextureView.VISIBLE, mSurfaceColor);
                PLog.d(TAG, "get new texture view");
            } else {
                // Kept as Integer so a missing "format" stays null and the new SurfaceView keeps
                // its default format instead of being set.
                Integer format = null;
                try {
                    format = (Integer) NamedParam.paramsToMap(params).get("format");
                } catch (ArgumentException e) {
                    e.printStackTrace();
                }

                // A null keepScreenOn leaves the view's own keep-screen-on setting untouched.
                choosed = new SurfaceViewHolder(format, mSurfaceFixedSize, null, true, SurfaceView.VISIBLE, mSurfaceColor);
                PLog.d(TAG, "get new surface view, format: " + format);
            }
            break;

        case RECREATE:
            if (TYPE_TEXTUREVIEW.equals(type)) {
                if (mTextureViewHolder == null) {
                    // Built once with doFree false, so it is kept across requests and free()
                    // calls.
                    mTextureViewHolder = new TextureViewHolder(false, TextureView.VISIBLE, mSurfaceColor);
                }
                choosed = mTextureViewHolder;
                PLog.d(TAG, "get recreate texture view");
            } else {
                Integer format = null;
                try {
                    format = (Integer) NamedParam.paramsToMap(params).get("format");
                } catch (ArgumentException e) {
                    e.printStackTrace();
                }

                if (mSurfaceViewHolder != null && mSurfaceViewHolder.getPixelFormat() != format) {
                    // freeInternal is used rather than free because this holder was built with
                    // doFree false, so free() would leave its view attached.
                    mSurfaceViewHolder.freeInternal();
                    mSurfaceViewHolder = null;
                }

                if (mSurfaceViewHolder == null) {
                    // Reached when no holder exists yet or the previous one was just dropped; the
                    // new holder takes the stored fixed size and color.
                    mSurfaceViewHolder = new SurfaceViewHolder(format, mSurfaceFixedSize, null, false, SurfaceView.VISIBLE, mSurfaceColor);
                }
                choosed = mSurfaceViewHolder;
                PLog.d(TAG, "get recreate surface view, format: " + format);
            }
            break;
        }

        // Copied into a final local so the anonymous Runnable below can capture it.
        final SurfaceHolder choosed0 = choosed;
        
        // show only the chosen holder's view, hide the other children
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                PLog.d(TAG, "set view visibility start, child count: " + getChildCount());
                // The holder's view exists by now: on the main thread its constructor ran
                // synchronously, and off it the creation runnable was posted earlier to the same
                // main-looper queue, which runs posts in order.
                View choosedView = choosed0 == null ? null : choosed0.getView();
                PLog.d(TAG, "choosed view: " + choosedView + ", choosed holder: " + choosed0);
                View child;
                for (int i = 0; i < getChildCount(); i++) {
                    child = getChildAt(i);
                    if (child != null) {
                        child.setVisibility(child == choosedView ? View.VISIBLE : View.INVISIBLE);
                        PLog.d(TAG, "set view: " + child + ", visibility: " + child.getVisibility());
                    } else {
                        PLog.d(TAG, "set view: child = null");
                    }
                }
            }
        });

        return choosed;
    }
    
    /**
     * Stores the size for holders built later and applies it at once to every SurfaceView child,
     * including ones whose holders keep their own stored size.
     */
    public void setSurfaceFixedSize(int w, int h) {
        mSurfaceFixedSize = new int[]{w, h};
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof SurfaceView) {
                ((SurfaceView) child).getHolder().setFixedSize(w, h);
            }
        }
    }
    
    /**
     * Clears the stored size so later holders follow the layout, and switches every existing
     * SurfaceView child back to layout sizing.
     */
    public void setSurfaceSizeFromLayout() {
        mSurfaceFixedSize = null;
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof SurfaceView) {
                ((SurfaceView) child).getHolder().setSizeFromLayout();
            }
        }
        
    }
    
    /**
     * A null color removes the background of both view kinds; a non-null color goes on every
     * SurfaceView but on a TextureView only below Android N, the same guard the TextureViewHolder
     * constructor applies.
     */
    public void setSurfaceColor(Integer color) {
        mSurfaceColor = color;
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof SurfaceView || child instanceof TextureView) {
                if (color != null) {
                    if (child instanceof SurfaceView || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        child.setBackgroundColor(color);
                    }
                } else {
                    child.setBackgroundDrawable(null);
                }
            }
        }
    }
    
    @Override
    public boolean equals(Object o) {
        return this == o;
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Wraps one SurfaceView child; the requested settings are kept in fields so they can be
     * applied when the view is created on the main thread, and each setter updates the field and
     * applies it only if the view already exists.
     */
    private class SurfaceViewHolder implements SurfaceHolder {

        private SurfaceView mSurfaceView;
        /**
         * null means the view keeps its default pixel format; RECREATE compares this value to the
         * requested one.
         */
        private Integer mFormat;
        private int[] mFixedSize;
        private Boolean mKeepSreenOn;
        private LinkedList<Callback> mCallbacks;
        private MySurfaceHolderCallback mSurfaceHolderCallback;
        /**
         * Decides whether free() releases the view; freeInternal releases it regardless.
         */
        private final boolean mDoFree;

        /**
         * Off the main thread the view is created later by a posted runnable, so until it runs
         * mSurfaceView is null and the accessors return null, false or true as each null check
         * below decides.
         */
        public SurfaceViewHolder(Integer format, int[] fixedSize, Boolean keepScreenOn, boolean doFree, final int visibility, final Integer color) {
            mSurfaceHolderCallback = new MySurfaceHolderCallback();
            mCallbacks = new LinkedList<Callback>();
            mFormat = format;
            mFixedSize = fixedSize;
            mKeepSreenOn = keepScreenOn;
            mDoFree = doFree;

            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    mSurfaceView = new SurfaceView(getContext());
                    // The relay callback is attached before addView so no surface event from
                    // attaching the view is missed.
                    mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
                    mSurfaceView.setVisibility(visibility);
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    addView(mSurfaceView, lp);
                    if (color != null) {
                        mSurfaceView.setBackgroundColor(color);
                    }

                    if (mFormat != null) {
                        mSurfaceView.getHolder().setFormat(mFormat);
                    }

                    if (mFixedSize != null) {
                        mSurfaceView.getHolder().setFixedSize(mFixedSize[0], mFixedSize[1]);
                    }

                    if (mKeepSreenOn != null) {
                        mSurfaceView.getHolder().setKeepScreenOn(mKeepSreenOn);
                    }
                    PLog.d(TAG, "surface view create");
                }
            });
        }

        @Override
        public void free() {
            // On a shared holder (doFree false) this does nothing, leaving the view for the next
            // request.
            if (mDoFree) {
                freeInternal();
            }
        }

        public void freeInternal() {
            // Clients are dropped synchronously, before the posted view removal runs, so no client
            // hears of events raised in between or by the removal.
            synchronized (mCallbacks) {
                mCallbacks.clear();
            }

            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mSurfaceView != null) {
                        mSurfaceView.getHolder().removeCallback(mSurfaceHolderCallback);
                        removeView(mSurfaceView);
                        mSurfaceView = null;
                        PLog.d(TAG, "surface view free");
                    }
                }
            });
        }

        @Override
        public void addCallback(Callback callback) {
            synchronized (mCallbacks) {
                // Duplicate registrations are ignored, so each callback is notified once per
                // event.
                if (!mCallbacks.contains(callback)) {
                    mCallbacks.add(callback);
                }
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }

        @Override
        public boolean isCreating() {
            // No view yet, or already freed, is reported as still creating.
            if (mSurfaceView == null) {
                return true;
            }

            return mSurfaceView.getHolder().isCreating();
        }

        @Override
        public void setFixedSize(int width, int height) {
            mFixedSize = new int[] { width, height };
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().setFixedSize(mFixedSize[0], mFixedSize[1]);
            }
        }

        @Override
        public void setSizeFromLayout() {
            mFixedSize = null;
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().setSizeFromLayout();
            }
        }

        @Override
        public void setFormat(int format) {
            mFormat = format;
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().setFormat(mFormat);
            }
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            mKeepSreenOn = screenOn;
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().setKeepScreenOn(mKeepSreenOn);
            }
        }

        @Override
        public Canvas lockCanvas() {
            return mSurfaceView == null ? null : mSurfaceView.getHolder().lockCanvas();
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return mSurfaceView == null ? null : mSurfaceView.getHolder().lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return mSurfaceView == null ? null : mSurfaceView.getHolder().getSurfaceFrame();
        }

        @Override
        public Surface getSurface() {
            return mSurfaceView == null ? null : mSurfaceView.getHolder().getSurface();
        }

        @Override
        public boolean isSurfaceValid() {
            // Any exception while reaching the Surface or checking it is swallowed and reported as
            // an invalid surface.
            boolean surfaceValid = false;
            try {
                if (mSurfaceView != null) {
                    surfaceValid = mSurfaceView.getHolder().getSurface().isValid();
                }
            } catch (Exception e) {
            }
            PLog.d(TAG, "surface view surfaceValid:" + surfaceValid);
            return surfaceValid;
        }

        @Override
        public View getView() {
            return mSurfaceView;
        }

        @Override
        public Display getDisplay() {
            return EnhancedSurfaceView.this;
        }

        @Override
        public String getType() {
            return TYPE_SURFACEVIEW;
        }

        @Override
        public Object getData(String key) {
            return null;
        }

        @Override
        public void cleanSurface() {
            if (mSurfaceView != null) {
                runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mSurfaceView.getHolder().removeCallback(mSurfaceHolderCallback);
                        
                        try {
                            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            mSurfaceView.getHolder().setFormat(mFormat);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
                    }
                });
            }
        }

        public Integer getPixelFormat() {
            return mFormat;
        }

        /**
         * Each event copies the callback list under its lock and dispatches from the copy outside
         * it, so a callback may add or remove callbacks during dispatch; clients receive the
         * wrapping holder, not the platform one.
         */
        private class MySurfaceHolderCallback implements android.view.SurfaceHolder.Callback {

            @Override
            public void surfaceCreated(android.view.SurfaceHolder holder) {
                PLog.d(TAG, "surface view surfaceCreated");
                LinkedList<Callback> tmpCallbacks = null;
                synchronized (mCallbacks) {
                    tmpCallbacks = (LinkedList<Callback>) mCallbacks.clone();
                }
                for (Callback c : tmpCallbacks) {
                    c.surfaceCreated(SurfaceViewHolder.this);
                }
            }

            @Override
            public void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
                PLog.d(TAG, "surface view surfaceChanged");
                LinkedList<Callback> tmpCallbacks = null;
                synchronized (mCallbacks) {
                    tmpCallbacks = (LinkedList<Callback>) mCallbacks.clone();
                }
                for (Callback c : tmpCallbacks) {
                    c.surfaceChanged(SurfaceViewHolder.this, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(android.view.SurfaceHolder holder) {
                PLog.d(TAG, "surface view surfaceDestroyed");
                LinkedList<Callback> tmpCallbacks = null;
                synchronized (mCallbacks) {
                    tmpCallbacks = (LinkedList<Callback>) mCallbacks.clone();
                }
                for (Callback c : tmpCallbacks) {
                    c.surfaceDestroyed(SurfaceViewHolder.this);
                }
            }
        }
    }

    /**
     * Wraps one TextureView child; a Surface is built when the SurfaceTexture becomes available
     * and dropped when it is destroyed, while sizing, format, keep-screen-on and canvas calls do
     * nothing here.
     */
    private class TextureViewHolder implements SurfaceHolder {

        private TextureView mTextureView;
        /**
         * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
         */
        private Surface mSurface;
        private LinkedList<Callback> mCallbacks;
        private MySurfaceTextureListener mSurfaceTextureListener;
        private final boolean mDoFree;

        public TextureViewHolder(boolean doFree, final int visibility, final Integer color) {
            mCallbacks = new LinkedList<Callback>();
            mSurfaceTextureListener = new MySurfaceTextureListener();
            mDoFree = doFree;

            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    mTextureView = new TextureView(getContext());
                    mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
                    mTextureView.setVisibility(visibility);
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    addView(mTextureView, lp);
                    // Background color is only applied below Android N, matching setSurfaceColor.
                    if (color != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        mTextureView.setBackgroundColor(color);
                    }
                    PLog.d(TAG, "texture view create");
                }
            });
        }

        @Override
        public void free() {
            // Mirrors SurfaceViewHolder.freeInternal inline: clients are cleared first, then the
            // view is detached on the main thread; shared holders are left untouched.
            if (mDoFree) {
                synchronized (mCallbacks) {
                    mCallbacks.clear();
                }

                runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTextureView != null) {
                            mTextureView.setSurfaceTextureListener(null);
                            removeView(mTextureView);
                            mTextureView = null;
                            PLog.d(TAG, "texture view free");
                        }
                    }
                });
            }
        }

        @Override
        public void addCallback(Callback callback) {
            synchronized (mCallbacks) {
                if (!mCallbacks.contains(callback)) {
                    mCallbacks.add(callback);
                }
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }

        @Override
        public boolean isCreating() {
            // Counts as creating until both the view exists and its SurfaceTexture has become
            // available.
            if (mTextureView == null || mSurface == null) {
                return true;
            }
            return false;
        }

        @Override
        public void setFixedSize(int width, int height) {
            // Nothing to do
        }

        @Override
        public void setSizeFromLayout() {
            // Nothing to do
        }

        @Override
        public void setFormat(int format) {
            // Nothing to do
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            // Nothing to do
        }

        @Override
        public Canvas lockCanvas() {
            // Nothing to do
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Nothing to do
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Nothing to do
        }

        @Override
        public Rect getSurfaceFrame() {
            // Nothing to do
            return null;
        }

        @Override
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public boolean isSurfaceValid() {
            boolean surfaceValid = false;

            try {
                if (mSurface != null) {
                    surfaceValid = mSurface.isValid();
                }
            } catch (Exception e) {
            }
            PLog.d(TAG, "texture view surfaceValid:" + surfaceValid);
            return surfaceValid;
        }

        @Override
        public View getView() {
            return mTextureView;
        }

        @Override
        public Display getDisplay() {
            return EnhancedSurfaceView.this;
        }

        @Override
        public String getType() {
            return TYPE_TEXTUREVIEW;
        }

        @Override
        public Object getData(String key) {
            return null;
        }

        @Override
        public void cleanSurface() {
            // Nothing to do
        }

        private class MySurfaceTextureListener implements TextureView.SurfaceTextureListener {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                PLog.d(TAG, "texture view surfaceCreated");
                // A new Surface is wrapped around the SurfaceTexture each time one becomes
                // available, before clients are told.
                mSurface = new Surface(surface);
                LinkedList<Callback> tmpCallbacks = null;
                synchronized (mCallbacks) {
                    tmpCallbacks = (LinkedList<Callback>) mCallbacks.clone();
                }
                for (Callback c : tmpCallbacks) {
                    c.surfaceCreated(TextureViewHolder.this);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                PLog.d(TAG, "texture view surfaceChanged");
                LinkedList<Callback> tmpCallbacks = null;
                synchronized (mCallbacks) {
                    tmpCallbacks = (LinkedList<Callback>) mCallbacks.clone();
                }
                for (Callback c : tmpCallbacks) {
                    // The format argument is passed as 0 because this listener receives no format.
                    c.surfaceChanged(TextureViewHolder.this, 0, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                PLog.d(TAG, "texture view surfaceDestroyed");
                mSurface = null;
                LinkedList<Callback> tmpCallbacks = null;
                synchronized (mCallbacks) {
                    tmpCallbacks = (LinkedList<Callback>) mCallbacks.clone();
                }
                for (Callback c : tmpCallbacks) {
                    c.surfaceDestroyed(TextureViewHolder.this);
                }
                // Returning true tells TextureView to release the SurfaceTexture itself once this
                // listener returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                PLog.d(TAG, "texture view surfaceUpdated");
            }
        }
    }
    
    /**
     * Runs the work synchronously when already on the main thread, otherwise posts it, so callers
     * off the main thread see its effects only after the main looper reaches it, in the order
     * posted.
     */
    private void runInMainThread(Runnable runnable) {
        PLog.d(TAG, "invoke runnalbe: " + runnable);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            PLog.d(TAG, "run in main thread");
            runnable.run();
        } else {
            PLog.d(TAG, "run out of main thread");
            mHandler.post(runnable);
        }
    }
}
