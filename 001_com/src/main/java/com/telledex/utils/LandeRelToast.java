package com.telledex.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telledex.mediacenterutils.R;

/**
 * 提供双向Toast功能
 *
 * 支持Activity发送的Toast，也支持Service或其他后台线程发送的Toast显示。只要传入的Context是ApplicationContext，
 * 即使子线程也可以发送Toast，不需要再Toast.show()外再包一层Handler.
 *
 * 推荐使用TVGuoToast中的makeText()来创建Toast对象。
 *
 * 支持显示文字和自定义View。
 *
 * 支持4个显示时间的定义：
 *  LENGTH_SHORT
 *  LENGTH_LONG
 *  LENGTH_INFINITY
 *  任意自定义显示时长
 *
 * 支持设置显示位置：
 *  默认为 {Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, getDefaultDisplay().getHeight()/5}
 */
public final class LandeRelToast{
    private static final String    TAG = "LandeRelToast";

    /**
     * Show the view or text for a short period of time.  This time
     * could be user-definable.  This is the default.
     *
     * 至于短是多久，默认2000ms，即在调用成员方法show()前没有手动设置过Toast的duration属性的情况下使用该时长。
     *
     * @see #setDuration
     */
    public static final long LENGTH_SHORT = 2000;

    /**
     * Show the view or text for a long period of time.  This time
     * could be user-definable.
     *
     * 至于长是多久，默认3500ms，或者说是在调用成员方法show()前调用了成员方法setDuration()，
     * 且刚好参数为LENGTH_LONG。
     *
     * @see #setDuration
     *
     */
    public static final long LENGTH_LONG = 3500;

    /**
     * Show the view or text Infinity.
     * 无限时长，直到dismiss()，或被其他短时或长时Toast打断。
     *
     */
    public static final long LENGTH_INFINITY = -1;

    private Toast   mToast;

    private ToastBaker mBaker   = ToastBaker.getInstance();

    private ToastBaker.BakeSession  mSession;

    /**
     * Construct an empty Toast object.  You must call {@link #setView} before you
     * can call {@link #show}.
     *
     * @param context  The context to use.  Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     */

    private  LandeRelToast(Context context) {
        // The baker is a process-wide singleton. The first toast creates it, and it keeps only the
        // application context.
        if ( mBaker == null ) {
            mBaker = ToastBaker.initialize(context);
        }

        mToast = new Toast();
        mToast.duration = LandeRelToast.LENGTH_SHORT;
        mToast.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        // Default offset is a fifth of the display height, e.g. 1080 px high gives 216 px above
        // the bottom.
        mToast.yOffset = mBaker.getWindowManager().getDefaultDisplay().getHeight()/5;
    }

    private View buildDefaultTextToastView(CharSequence text) {
        LayoutInflater inflater = LayoutInflater.from(mBaker.getAppContext());
        // The layout's root must be a TextView, or this cast fails.
        TextView textView = (TextView) inflater.inflate(R.layout.landerel_toast, null);
        textView.setText(text);
        return textView;
    }

    /**
     * Show the view for the specified duration.
     */
    public void show() {
        // Without a view nothing is posted, and mSession keeps its earlier value.
        if ( mToast.view != null ) {
            mSession = mBaker.show(mToast);
        }
    }

    /**
     * Close the view if it's showing, or don't show it if it isn't showing yet.
     * You do not normally have to call this.  Normally view will disappear on its own
     * after the appropriate duration.
     */
    public void cancel() {
            // Dismisses only the session from this object's last show(). A toast shown by another
            // object stays up.
            mBaker.dismiss(mSession);
    }

    /**
     * duration的单位是ms
     */
    public void setDuration(long duration) {
        mToast.duration = duration;
    }

    /**
     * Set the view to show.
     * @see #getView
     */
    public void setView(View view) {
        mToast.view = view;
    }

    public void setText(CharSequence s) {
        mToast.view = buildDefaultTextToastView(s);
    }

    /**
     * Set how to position the view.
     *
     * gravity
     *  The gravity for this window.  See
     *  {@link android.view.WindowManager.LayoutParams Window.LayoutParams} for the possible
     *  values.
     *
     * xOffset
     *  X offset in pixels to apply to the gravity's location.
     *
     * yOffset
     * Y offset in pixels to apply to the gravity's location.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.gravity = gravity;
        mToast.xOffset = xOffset;
        mToast.yOffset = yOffset;
    }

    public void setText(int resId) {
        mToast.view = buildDefaultTextToastView(mBaker.getAppContext().getText(resId));
    }

    /**
     * Return the duration.
     * @see #setDuration
     */
    public long getDuration() {
        return mToast.duration;
    }

    /**
     * Return the gravity.
     * @see #setGravity
     */
    public int getGravity() {
        return mToast.gravity;
    }

    /**
     * Return the X offset in pixels to apply to the gravity's location.
     * @see #setGravity
     */
    public int getXOffset() {
        return mToast.xOffset;
    }

    /**
     * Return the Y offset in pixels to apply to the gravity's location.
     * @see #setGravity
     */
    public int getYOffset() {
        return mToast.yOffset;
    }

    /**
     * Return the view.
     * @see #setView
     */
    public View getView() {
        return mToast.view;
    }

    /**
     * Make a standard toast that just contains a text view with the given text.
     */
    public static LandeRelToast makeText(Context context, CharSequence text, long durationMillis) {
        LandeRelToast toast = new LandeRelToast(context);
        toast.setText(text);
        toast.setDuration(durationMillis);

        return toast;
    }

    /**
     * Make a standard toast that just contains a text view with the text from a resource.
     *
     * @param resId The resource id of the string resource to use.  Can be formatted text.
     *
     */
    public static LandeRelToast makeText(Context context, int resId, long durationMillis) {
        return makeText(context, context.getString(resId), durationMillis);
    }

    /**
     * The baker fills container and layoutParams again on every show, so a toast's settings take
     * effect when it is shown.
     */
    public static class Toast {
        public long           duration;   // ms
        public int            gravity;
        public int            xOffset;
        public int            yOffset;

        public View           view;

        public ViewGroup      container;
        public WindowManager.LayoutParams   layoutParams;
    }

    public static class ToastBaker {

        private static ToastBaker   sBaker;
        static public synchronized ToastBaker initialize(Context context) {
            if ( sBaker == null ) {
                sBaker = new ToastBaker(context);
            }

            return sBaker;
        }

        /**
         * Returns null until initialize() has run once.
         */
        static public ToastBaker getInstance() {
            return sBaker;
        }

        private class BakeSession {
            public  Toast   toast;

            public BakeSession(Toast toast) {
                this.toast = toast;
            }
        }

        private final WindowManager mWindowManager;
        private final Context       mAppContext;
        private BakeSession         mCurrentSession;
        private BakeSession         mInfinitySession;
        private final Handler mHandler;

        private static final int    MSG_SHOW    = 1;
        private static final int    MSG_DISMISS = 2;

        private ToastBaker(Context context) {
            // Keeping the application context lets toasts outlive the Activity that created them
            // without holding it.
            mAppContext = context.getApplicationContext();
            mWindowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
            // All window operations run on the main looper.
            mHandler = new Handler(Looper.getMainLooper(),
                    new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                            return ToastBaker.this.handleMessage(msg);
                        }
                    });
            mCurrentSession = null;
        }

        private void buildContainerAndLayoutParams(Toast toast) {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The toast never takes focus or touches, so input goes to the windows beneath.
            wlp.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

            wlp.format = PixelFormat.TRANSLUCENT;
            wlp.type = WindowManager.LayoutParams.TYPE_TOAST;
            wlp.setTitle(TAG);
            wlp.alpha = 1.0f;
            wlp.packageName = mAppContext.getPackageName();
            wlp.windowAnimations = android.R.style.Animation_Toast;

            wlp.gravity = toast.gravity;
            wlp.y = toast.yOffset;

            toast.layoutParams = wlp;

            // 将传入的View经过一层FrameLayout包装。
            FrameLayout container = new FrameLayout(mAppContext);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = toast.gravity;

            // The window spans the full width, so the horizontal offset becomes a margin inside
            // the container, not wlp.x. It is a right margin for right gravity and a left margin
            // otherwise.
            if ( (flp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                flp.rightMargin = toast.xOffset;
            } else {
                flp.leftMargin = toast.xOffset;
            }

            // A view shown before may still sit in an earlier container. Adding it to a second
            // parent throws, so detach it first.
            if ( toast.view.getParent() != null && toast.view.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)(toast.view.getParent());
                parent.removeView(toast.view);
            }

            container.addView(toast.view, flp);
            toast.container = container;
        }

        /**
         * Runs only on the main looper, so the two session fields need no locking. Only one toast
         * window is attached at a time. An infinite toast that is pushed aside keeps its container
         * so it can be re-added later.
         */
        private boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW: {
                    if ( mCurrentSession != null ) {
                        mWindowManager.removeViewImmediate(mCurrentSession.toast.container);
                        // The infinite toast's container keeps its child so it can be shown again.
                        // Other containers release their child so the same view can be reused.
                        if ( mCurrentSession != mInfinitySession ) {
                            mCurrentSession.toast.container.removeAllViews();
                        }
                    }

                    mCurrentSession = (BakeSession)msg.obj;
                    buildContainerAndLayoutParams(mCurrentSession.toast);
                    mWindowManager.addView(mCurrentSession.toast.container, mCurrentSession.toast.layoutParams);

                    // Only the exact value -1 means infinite. Handler clamps negative delays to 0,
                    // so any other negative duration dismisses right after showing.
                    if ( mCurrentSession.toast.duration == LandeRelToast.LENGTH_INFINITY ) {
                        // A new infinite toast replaces the old one, which is never shown again.
                        if (mInfinitySession != null && mInfinitySession.toast != mCurrentSession.toast) {
                            mInfinitySession.toast.container.removeAllViews();
                        }
                        mInfinitySession = mCurrentSession;
                    } else {
                        Message m = mHandler.obtainMessage(MSG_DISMISS);
                        m.obj = mCurrentSession;
                        mHandler.sendMessageDelayed(m, mCurrentSession.toast.duration);
                    }
                    break;
                }
                case MSG_DISMISS:
                        // A delayed dismiss from a toast that was already replaced no longer
                        // matches the current session, so it leaves the visible toast alone.
                        if (    mCurrentSession != null
                            &&  mCurrentSession == (BakeSession)msg.obj) {
                            mWindowManager.removeViewImmediate(mCurrentSession.toast.container);
                            if ( mCurrentSession != mInfinitySession ) {
                                mCurrentSession.toast.container.removeAllViews();
                            }
                            mCurrentSession = null;
                        }
                    // Dismissing the infinite session drops it for good. Any other dismiss that
                    // leaves the screen empty re-attaches the infinite toast with its existing
                    // container and layout params.
                    if ( mInfinitySession != null ) {
                        if (mInfinitySession == (BakeSession)msg.obj) {
                            mInfinitySession.toast.container.removeAllViews();
                            mInfinitySession = null;
                        } else if (mCurrentSession == null) {
                            // Bring back the infinite toast once nothing else is showing.
                            mCurrentSession = mInfinitySession;
                            mWindowManager.addView(mCurrentSession.toast.container, mCurrentSession.toast.layoutParams);
                        }
                    }
                    break;
            }
            return false;
        }

        /**
         * Can be called from any thread. The window work is posted to the main looper, and the
         * returned session is the handle for dismiss().
         */
        public BakeSession show(Toast toast) {
            BakeSession session = new BakeSession(toast);
            Message msg = mHandler.obtainMessage(MSG_SHOW);
            msg.obj = session;
            mHandler.sendMessage(msg);
            return session;
        }

        /**
         * A null session, as from cancel() before any show(), matches no session and leaves the
         * current toast in place.
         */
        public void dismiss(BakeSession session) {
            Message msg = mHandler.obtainMessage(MSG_DISMISS);
            msg.obj = session;
            mHandler.sendMessage(msg);
        }

        public WindowManager getWindowManager() {
            return mWindowManager;
        }

        public Context getAppContext() { return mAppContext; }
    }
}
