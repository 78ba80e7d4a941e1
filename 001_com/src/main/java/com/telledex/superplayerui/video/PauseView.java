/*
 * Pause overlay that shows either a promotion view or an animated earphone-error image.
 * notifyEarphoneError shows the error at once if the overlay is visible. Otherwise it sets
 * mEarphoneError, and the next show() posts MSG_SHOW_EARPHONE_ERROR so the error is drawn 1000 ms
 * later in place of the promotion. hide() clears the pending message, the animations and the
 * "pause_promotion_show" state. Both show and hide report visibility to the VisibilityMonitor
 * probe stored in the view tag.
 */
package com.telledex.superplayerui.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telledex.mediacenter.R;
import com.telledex.promotionui.PromotionUIInserter;
import com.telledex.promotionui.PromotionUIMessager;

/**
 * 暂停界面的View类，包含耳机错误显示和推广界面图片显示
 * 相应API {@link PauseView#show(int)}|{@link PauseView#hide()}|{@link PauseView#notifyEarphoneError()}
 */
public class PauseView extends FrameLayout {
    private static final String TAG = "PauseView";

    private static final int MSG_SHOW_EARPHONE_ERROR = 1;
    private static final int SHOW_EARPHONE_ERROR_DELAY = 1000;

    private Animation mImageAnima;
    private Animation mBackgroundAnima;
    private FrameLayout mPromotionViewContainer;
    private View mPromotionView;
    private ImageView mEarPhoneImage;
    private FrameLayout mEarPhoneBackground;
    
    /**
     * Set by notifyEarphoneError and consumed by the next show(); reset to false whenever it is
     * acted on.
     */
    private boolean mEarphoneError = false;
    private Handler.Callback mCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Returns true only for MSG_SHOW_EARPHONE_ERROR, leaving other messages unhandled by
            // this callback.
            boolean ret = false;
            switch (msg.what) {
            case MSG_SHOW_EARPHONE_ERROR:
                showEarPhoneError();
                ret = true;
                break;
            }
            return ret;
        }
    };
    /**
     * Bound to the main looper, so showEarPhoneError runs on the UI thread whatever thread calls
     * show().
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);

    public PauseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PauseView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Animations are loaded once and restarted on each error display.
        mImageAnima = AnimationUtils.loadAnimation(getContext(), R.anim.pause_show_image);
        mBackgroundAnima = AnimationUtils.loadAnimation(getContext(), R.anim.pause_show_bg);
        inflate(getContext(), R.layout.video_pause, this);
        mEarPhoneImage = (ImageView) findViewById(R.id.video_pause_earphone_error);
        mEarPhoneBackground  = (FrameLayout) findViewById(R.id.video_pause_earphone_background);
        mPromotionViewContainer = (FrameLayout) findViewById(R.id.video_pause_promotion);
        // All parts start hidden; show() decides which one appears.
        setVisibility(View.INVISIBLE);
        mEarPhoneImage.setVisibility(View.INVISIBLE);
        mEarPhoneBackground.setVisibility(View.INVISIBLE);
        mPromotionViewContainer.setVisibility(View.INVISIBLE);
        // createPromotionUI may return null, in which case the container stays empty but is still
        // toggled by show and hide.
        mPromotionView = PromotionUIInserter.createPromotionUI(getContext(), "pause");
        if (mPromotionView != null) {
            mPromotionViewContainer.addView(mPromotionView);
        }
    }

    public void disablePromotionUI() {
        if (mPromotionView != null) {
            PromotionUIInserter.disablePromotionUI(mPromotionView, "pause");
        }
    }

    private void showEarPhoneError() {
        mEarPhoneBackground.setVisibility(View.VISIBLE);
        // Background and image start their animations together.
        mEarPhoneBackground.startAnimation(mBackgroundAnima);
        mEarPhoneImage.setVisibility(View.VISIBLE);
        mEarPhoneImage.startAnimation(mImageAnima);
    }

    public void show(int playType) {
        setVisibility(View.VISIBLE);
        if (mEarphoneError) {
            Log.d(TAG, "show earphone error, hide promotion");
            // The flag is consumed here, so a second show() without a new notifyEarphoneError
            // shows the promotion again.
            mEarphoneError = false;
            mPromotionViewContainer.setVisibility(View.INVISIBLE);
            // Removing first keeps a single pending error display even if show() is called twice
            // within the delay.
            mHandler.removeMessages(MSG_SHOW_EARPHONE_ERROR);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_EARPHONE_ERROR, SHOW_EARPHONE_ERROR_DELAY);
        } else {
            Log.d(TAG, "show promotion");
            mPromotionViewContainer.setVisibility(View.VISIBLE);
            // Sets the shared pause_promotion_show state to true; hide() and notifyEarphoneError
            // set it back to false.
            PromotionUIMessager.setState("pause_promotion_show", true);
        }
        notifyVisibilityProbe(true);
    }

    public void hide() {
        Log.d(TAG, "hide all");
        PromotionUIMessager.setState("pause_promotion_show", false);
        setVisibility(View.INVISIBLE);
        // Cancels a delayed error display posted by show(), so it cannot appear after the overlay
        // is hidden.
        mHandler.removeMessages(MSG_SHOW_EARPHONE_ERROR);
        // clearAnimation stops any running error animation before the views are hidden.
        mEarPhoneBackground.clearAnimation();
        mEarPhoneBackground.setVisibility(View.INVISIBLE);
        mEarPhoneImage.clearAnimation();
        mEarPhoneImage.setVisibility(View.INVISIBLE);
        mPromotionViewContainer.setVisibility(View.INVISIBLE);
        notifyVisibilityProbe(false);
    }

    public void notifyEarphoneError() {
        mEarphoneError = true;
        // While visible, the error replaces the promotion at once with no delay and the flag is
        // cleared; otherwise the flag waits for the next show().
        if (getVisibility() == View.VISIBLE) {
            Log.d(TAG, "show earphone error, hide promotion");
            mEarphoneError = false;
            PromotionUIMessager.setState("pause_promotion_show", false);
            mPromotionViewContainer.setVisibility(View.INVISIBLE);
            mHandler.removeMessages(MSG_SHOW_EARPHONE_ERROR);
            showEarPhoneError();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching runs the full hide, so no delayed error message outlives the view.
        hide();
    }

    private final void notifyVisibilityProbe(boolean visible) {
        // Notify video visibility to video monitor
        VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) getTag(R.id.visibility_probe);
        if (probe != null) {
            probe.trigger(visible);
        }
    }
}
