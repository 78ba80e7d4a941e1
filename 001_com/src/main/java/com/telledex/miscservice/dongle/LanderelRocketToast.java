/*
 * Shows a full-screen system overlay with a spinning image and a tip text, coloured by device
 * theme, and hides it after a duration. makeText inflates the layout, picks the background, image
 * and text colour, and builds an endless rotation animator on the image. show posts to the
 * handler; handleShow starts the animator before adding the view, and handleHide stops it before
 * removing the view. mProgressImg and loadingAnimation are static and are overwritten by every
 * makeText, so each instance copies its animator into mLoadingAnimation straight away. makeText
 * calls from different threads must not interleave between those steps.
 */
package com.telledex.miscservice.dongle;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.miscservice.R;
import com.telledex.utils.DeviceUtils;

public class LanderelRocketToast {
    private static final String TAG = "LanderelRocketToast";

    /**
     * Both lengths are 10000 ms.
     */
    public static final int LENGTH_LONG = 10000;
    public static final int LENGTH_SHORT = 10000;

    private final Handler mHandler = new Handler();

    private int mDuration = LENGTH_SHORT;
    private int mGravity = Gravity.CENTER | Gravity.BOTTOM;
    private int mX, mY;
    private float mHorizontalMargin;
    private float mVerticalMargin;
    private View mView;
    private View mNextView;
    private WindowManager mWM;
    /**
     * These are static, and each makeText rebinds them to the newest view. Each instance keeps the
     * animator of its own view in mLoadingAnimation.
     */
    private static ImageView mProgressImg;
    private static ObjectAnimator loadingAnimation;
    private ObjectAnimator mLoadingAnimation;

    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

    public LanderelRocketToast(Context context) {
        init(context);
    }

    /**
     * The returned instance is not visible until show; a duration of zero or less means it never
     * hides by itself.
     */
    public static LanderelRocketToast makeText(Context context, int duration) {
        Log.d(TAG, "makeText");
        LanderelRocketToast result = new LanderelRocketToast(context);

        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.landerel_toast_rocket_layout, null);


        mProgressImg = (ImageView) v.findViewById(R.id.progressbar_item_image_id);
        TextView tv_tip = (TextView) v.findViewById(R.id.progressbar_item_tip);

        int bgc_color = R.color.black_80;
        int process_res = R.drawable.landerel_rocket;
        int tip_color = R.color.while_part;
        // CMCC is checked first, so a device matching both themes gets the CMCC colours and the
        // default image. The VIP theme changes only the image and the tip colour, keeping the
        // black_80 background.
        if (DeviceUtils.isCMCCThemeDevice()) {
            bgc_color = R.color.black_70;
            tip_color = R.color.white;
        } else if (DeviceUtils.isVIPThemeDevice()){
            process_res = R.drawable.landerel_rocket_vip;
            tip_color = R.color.glden;
        }

        v.setBackgroundResource(bgc_color);
        mProgressImg.setImageResource(process_res);
        tv_tip.setTextColor(context.getResources().getColor(tip_color));

        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linearlayout);

        result.mNextView = linearLayout;
        result.mDuration = duration;

        // Must come after mProgressImg is assigned above, because the animator targets whatever
        // image the static field holds at this moment.
        initLoadingAnimation();
        // Copied now because the next makeText replaces the static animator.
        result.mLoadingAnimation = loadingAnimation;
        return result;
    }

    public void setView(View view) {
        mNextView = view;
    }

    public View getView() {
        return mNextView;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setMargin(float horizontalMargin, float verticalMargin) {
        mHorizontalMargin = horizontalMargin;
        mVerticalMargin = verticalMargin;
    }

    public float getHorizontalMargin() {
        return mHorizontalMargin;
    }

    public float getVerticalMargin() {
        return mVerticalMargin;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        mGravity = gravity;
        mX = xOffset;
        mY = yOffset;
    }

    public int getGravity() {
        return mGravity;
    }

    public int getXOffset() {
        return mX;
    }

    public int getYOffset() {
        return mY;
    }

    /**
     * Both runnables go to one handler, so the show always runs before its delayed hide.
     */
    public void show() {
        Log.d(TAG, "show");
        mHandler.post(mShow);
        if (mDuration > 0)
            mHandler.postDelayed(mHide, mDuration);
    }

    public void hide() {
        mHandler.post(mHide);
    }

    private final Runnable mShow = new Runnable() {
        public void run() {
            handleShow();
        }
    };

    private final Runnable mHide = new Runnable() {
        public void run() {
            Log.d(TAG, "mHide handleHide");
            handleHide();
        }
    };

    /**
     * One full turn every 1000 ms, repeated forever; a null interpolator gives linear motion, so
     * the speed is even.
     */
    private static void initLoadingAnimation() {
        loadingAnimation = ObjectAnimator.ofFloat(mProgressImg, "rotation", 0.0F, 360.0F);
        loadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimation.setDuration(1000);
        loadingAnimation.setInterpolator(null);
    }

    private void startLoadingAnimation() {
        if (!mLoadingAnimation.isStarted()) {
            // Resumes from the image's current angle instead of 0. For example, an image at 90°
            // gives 1000*90/360 = 250 ms, and setCurrentPlayTime after start jumps the animation
            // there.
            long playTime = (long)(1000 * ((ImageView) mLoadingAnimation.getTarget()).getRotation() / 360.0f);
            mLoadingAnimation.start();
            mLoadingAnimation.setCurrentPlayTime(playTime);
        }
    }

    private void stopLoadingAnimation() {
        if (mLoadingAnimation.isStarted()) {
            // cancel, not end, leaves the image at its current angle, which startLoadingAnimation
            // then resumes from.
            mLoadingAnimation.cancel();
        }
    }

    private void init(Context context) {
        final WindowManager.LayoutParams params = mParams;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Gravity is copied only once here, so setGravity later does not move the window. The y
        // offset of 225 is fixed, and mX, mY and the margins are not copied into params.
        params.gravity = mGravity;
        params.y =225;
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.setTitle("Toast");

        mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private void handleShow() {
        if (mView != mNextView) {
            // remove the old view if necessary
            handleHide();
            mView = mNextView;
            if (mView.getParent() != null)
                mWM.removeView(mView);
            // Started before addView, so the image is already turning when the window appears.
            startLoadingAnimation();
            mWM.addView(mView, mParams);

        }
    }

    private void handleHide() {
        if (mView != null) {
            // checking parent() just to make sure the view has been added
            if (mView.getParent() != null) {
                // The animator is stopped only when the view is attached; a detached view leaves
                // its animator state as it is.
                stopLoadingAnimation();
                mWM.removeView(mView);
            }
            mView = null;
        }
    }


}
