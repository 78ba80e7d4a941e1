/*
 * Overlays two watermark images, A and B, on a video and, once enabled, swaps which one is shown
 * on a timer driven by messages to its own Handler. In MODE_A_B, A stays for five minutes and then
 * B for two, repeating. In MODE_A the cycle stops on A. Which mark is active is kept apart from
 * whether the whole overlay is visible: show() and hide() change only the overlay, and they act
 * only while enabled. updateMarkPosition places both marks inside the area the video actually
 * fills, using the view size and an optional render aspect ratio. Detaching from the window
 * disables the view and cancels any pending switches.
 */
package com.telledex.superplayerui.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telledex.mediacenter.R;

public class WaterMarkView extends FrameLayout {
    private static final String TAG = "WaterMarkView";
    public static final int MODE_A_B = 0;
    public static final int MODE_A = 1;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_QYPRODUCE = 1;
    public static final int TYPE_EXCLUSIVE = 2;
    private static final int MSG_USE_A = 1;
    private static final int MSG_USE_B = 2;
    /**
     * 1000 * 60 * 5 = 300000 ms, so A stays for five minutes before the switch to B.
     */
    private static final int USE_A_TIME = 1000 * 60 * 5;
    /**
     * B stays for two minutes (120000 ms), so one full A-B cycle in MODE_A_B takes seven minutes.
     */
    private static final int USE_B_TIME = 1000 * 60 * 2;
    /**
     * These rates are fractions of the rendered video's width or height. They are added to the
     * letterbox offsets to give the margins that keep each mark at the same place on any video
     * size.
     */
    private static final float A_RIGHT_OffSET_RATE = 0.039f;
    private static final float A_TOP_OffSET_RATE = 0.076f;
    private static final float B_RIGHT_OffSET_RATE = 0.047f;
    private static final float B_BOTTOM_OffSET_RATE = 0.076f;
    private ImageView mWaterMarkA;
    private ImageView mWaterMarkB;
    private Animation mInAnim;
    private Animation mOutAnim;
    /**
     * Any value of zero or less means no render ratio has been given, and updateMarkPosition then
     * uses the view's own aspect ratio.
     */
    private float mRenderRatio = -1f;
    private int mMode = MODE_A_B;
    /**
     * Gates the Handler, show() and hide(): while false, queued switches are dropped and
     * visibility calls do nothing.
     */
    private boolean mIsEnable;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so the mark
     * switches run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // setMode posts MSG_USE_A even while disabled, and this check drops it, so no mark
            // appears until enable() is called.
            if (!mIsEnable)
                return;
            switch (msg.what) {
                case MSG_USE_A:
                    Log.d(TAG, "use water mark a");
                    mWaterMarkA.setVisibility(VISIBLE);
                    mWaterMarkB.setVisibility(INVISIBLE);
                    // When the overlay itself is hidden, the marks only swap visibility, with no
                    // animation.
                    if (getVisibility() == VISIBLE) {
                        mWaterMarkA.startAnimation(mInAnim);
                        mWaterMarkB.startAnimation(mOutAnim);
                    }
                    // In MODE_A nothing further is scheduled, so A stays shown until the mode or
                    // enabled state changes.
                    if (mMode == MODE_A_B)
                        sendEmptyMessageDelayed(MSG_USE_B, USE_A_TIME);
                    break;

                case MSG_USE_B:
                    Log.d(TAG, "use water mark b");
                    mWaterMarkB.setVisibility(VISIBLE);
                    mWaterMarkA.setVisibility(INVISIBLE);
                    if (getVisibility() == VISIBLE) {
                        mWaterMarkB.startAnimation(mInAnim);
                        mWaterMarkA.startAnimation(mOutAnim);
                    }
                    // B always schedules A's return, so the cycle keeps running until disable() or
                    // setMode removes the pending message.
                    sendEmptyMessageDelayed(MSG_USE_A, USE_B_TIME);
                    break;
                default:
                    break;
            }
        }
    };

    public WaterMarkView(Context context) {
        super(context);
        init();
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaterMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Everything starts invisible and disabled, so nothing is drawn until enable() and then show()
     * are called.
     */
    private void init() {
        inflate(getContext(), R.layout.video_watermark, this);
        mWaterMarkA = (ImageView) findViewById(R.id.watermark_a);
        mWaterMarkB = (ImageView) findViewById(R.id.watermark_b);
        mInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.watermark_in);
        mOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.watermark_out);
        mIsEnable = false;
        mWaterMarkA.setVisibility(INVISIBLE);
        mWaterMarkB.setVisibility(INVISIBLE);
        setVisibility(INVISIBLE);
    }

    /**
     * enable() does nothing if already enabled. Otherwise it clears pending switches and posts
     * MSG_USE_A at once, so the cycle always restarts with A. It does not make the overlay
     * visible; show() must do that.
     */
    public void enable() {
        Log.d(TAG, "enable");
        if (!mIsEnable) {
            mIsEnable = true;
            mHandler.removeMessages(MSG_USE_A);
            mHandler.removeMessages(MSG_USE_B);
            mHandler.sendEmptyMessage(MSG_USE_A);
        }
    }

    public void disable() {
        Log.d(TAG, "disable");
        if (mIsEnable) {
            // hide() must run while mIsEnable is still true, because hide() returns at once when
            // disabled.
            hide();
            mIsEnable = false;
            mHandler.removeMessages(MSG_USE_A);
            mHandler.removeMessages(MSG_USE_B);
        }
    }

    public void hide() {
        if (!mIsEnable)
            return;
        Log.d(TAG, "hide");
        clearAnimation();
        setVisibility(INVISIBLE);
        notifyVisibilityProbe(false);
    }

    public void show() {
        if (!mIsEnable)
            return;
        Log.d(TAG, "show");
        // The fade-in plays only on a change from not-visible to visible, but the probe is told on
        // every call.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            startAnimation(mInAnim);
        }
        notifyVisibilityProbe(true);

    }

    /**
     * Unknown mode values are ignored. Setting the current mode again is a no-op, and a real
     * change restarts the cycle at A.
     */
    public void setMode(int mode) {
        switch (mode) {
            case MODE_A_B:
            case MODE_A:
                if (mMode != mode) {
                    mMode = mode;
                    mHandler.removeMessages(MSG_USE_A);
                    mHandler.removeMessages(MSG_USE_B);
                    mHandler.sendEmptyMessage(MSG_USE_A);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only mark B's size and drawable change; mark A and the timer are left alone. Unknown types
     * leave B as it was.
     */
    public void setType(int type) {
        switch (type) {
            case TYPE_NORMAL:
                mWaterMarkB.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.dimen_066dp);
                mWaterMarkB.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.dimen_054dp);
                mWaterMarkB.setImageResource(R.drawable.watermark_b);
                break;
            case TYPE_QYPRODUCE:
                mWaterMarkB.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.dimen_0106dp);
                mWaterMarkB.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.dimen_082dp);
                mWaterMarkB.setImageResource(R.drawable.watermark_b_qyproduce);
                break;
            case TYPE_EXCLUSIVE:
                mWaterMarkB.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.dimen_0106dp);
                mWaterMarkB.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.dimen_082dp);
                mWaterMarkB.setImageResource(R.drawable.watermark_b_exclusive);
                break;

            default:
                break;
        }
    }

    public void setRenderRatio(float renderRatio) {
        Log.d(TAG, "setRenderRatio: " + String.format("%.2f", renderRatio));
        mRenderRatio = renderRatio;
        updateMarkPosition();
    }

    public void resetRenderRatio() {
        Log.d(TAG, "resetRenderRatio");
        mRenderRatio = -1f;
        updateMarkPosition();
    }

    /**
     * Example: a 1920x1080 view (ratio 1.78) with render ratio 1.33 takes the first branch, giving
     * renderHeight 1080, renderWidth 1440, hOffset 240 and vOffset 0. A then gets topMargin 82 and
     * rightMargin 296; B gets bottomMargin 82 and rightMargin 307.
     */
    private void updateMarkPosition() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Log.d(TAG, "updateMarkPosition, viewWidth: " + viewWidth + ", viewHeight: " + viewHeight + ", renderRatio: "
                + String.format("%.2f", mRenderRatio));
        // Before the first layout the size is 0. This return also avoids dividing by zero, and
        // onSizeChanged calls the method again once a real size exists.
        if (viewWidth == 0 || viewHeight == 0)
            return;
        float viewRatio = (float) viewWidth / viewHeight;
        float renderRatio = mRenderRatio <= 0 ? viewRatio : mRenderRatio;
        int renderHeight;
        int renderWidth;
        // A view wider than the video means pillarboxing: the video fills the height and is
        // centred horizontally. Otherwise it fills the width and is centred vertically.
        if (viewRatio > renderRatio) {
            renderHeight = viewHeight;
            renderWidth = (int) (renderHeight * renderRatio);
        } else {
            renderWidth = viewWidth;
            renderHeight = (int) (renderWidth / renderRatio);
        }
        int hOffset = (viewWidth - renderWidth) / 2;
        int vOffset = (viewHeight - renderHeight) / 2;
        LayoutParams flp = (LayoutParams) mWaterMarkA.getLayoutParams();
        flp.topMargin = (int) (vOffset + renderHeight * A_TOP_OffSET_RATE);
        flp.rightMargin = (int) (hOffset + renderWidth * A_RIGHT_OffSET_RATE);
        mWaterMarkA.setLayoutParams(flp);
        flp = (LayoutParams) mWaterMarkB.getLayoutParams();
        flp.bottomMargin = (int) (vOffset + renderHeight * B_BOTTOM_OffSET_RATE);
        flp.rightMargin = (int) (hOffset + renderWidth * B_RIGHT_OffSET_RATE);
        mWaterMarkB.setLayoutParams(flp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged");
        updateMarkPosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // disable() removes both pending message types, so no switch fires on a detached view.
        disable();
    }

    /**
     * The probe is optional and is read from the view tag under R.id.visibility_probe; when no tag
     * is set, nothing is notified.
     */
    private final void notifyVisibilityProbe(boolean visibility) {
        VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) getTag(R.id.visibility_probe);
        if (probe != null)
            probe.trigger(visibility);
    }

    /**
     * Only A's drawable changes; its position and the switching cycle are unaffected.
     */
    public void updateWaterMarkA(boolean isSportsVideo) {
        Log.d(TAG, "updateWaterMarkA isSportsVideo=" + isSportsVideo);
        mWaterMarkA.setImageResource(isSportsVideo ? R.drawable.watermark_a_sports : R.drawable.watermark_a);
    }
}
