/*
 * Shows pictures by observing StateProperties keys "i_state", "i_update_image" and
 * "i_resize_image" and driving a ViewSwitcher whose factory builds CacheImageViews. A new state
 * either refills the current view, while it is still initial or loading, or fills the next view
 * and animates to it with the style in "i_anima_style". When the image service is supported, the
 * root is a frame with a SurfaceView under the switcher. An ImagePlayer then shows the picture at
 * "i_path", and the switcher is hidden so the surface shows through. Those show/hide steps run as
 * Handler runnables that each new state and onDestroy cancel. Home, background, long-press reset
 * and double back all finish the "i_controller" controller.
 */
package com.telledex.superplayerui.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.telledex.simpleplayer.PictureResizeInfo;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.image.ImageModule;
import com.telledex.superplayerui.PlayerUIFragment;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class ImageUIFragment extends PlayerUIFragment implements PlayerPropObserver {

    public static final String TAG = "ImageUIFragment";
    private ViewSwitcher mViewSwitcher;
    private TranslateAnimation mLeftInAnimation;
    private TranslateAnimation mLeftOutAnimation;
    private TranslateAnimation mRightInAnimation;
    private TranslateAnimation mRightOutAnimation;

    private boolean mSupportImagePlayer;
    private ImagePlayer mImagePlayer;
    /**
     * Created at field initialization, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * Filled from config_mediumAnimTime in initSwitchAnimations. It is used for the slide
     * animations and for the delay before hiding the switcher.
     */
    private int mAnimationDuration;

    /**
     * Null when the prop has no controller. Every finish call checks for that first.
     */
    private ImageModule.ImageController mController;

    public ImageUIFragment(StateProperties prop) {
        super(prop);
        // The stored value must be an ImageModule.ImageController or null, otherwise the cast
        // throws.
        mController = (ImageModule.ImageController) mProp.get("i_controller");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, hashCode() + " onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, hashCode() + " onDestroy");
        super.onDestroy();
        // Cancels pending show/hide runnables first so none runs after the player is released and
        // the observer removed.
        mHandler.removeCallbacks(mHideViewSwitchRunnable);
        mHandler.removeCallbacks(mShowByImagePlayerRunnable);
        if (mImagePlayer != null) {
            mImagePlayer.release();
            mImagePlayer = null;
        }
        mProp.removeObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, hashCode() + " onCreateView");

        // Must be known before initView(), which picks the root layout by it.
        mSupportImagePlayer = supportImageService();
        View root = initView();
        // Runs after initView() because onStateChanged works on mViewSwitcher.
        syncWithProp();

        return root;
    }

    @Override
    public void onResume() {
        Log.d(TAG, hashCode() + " onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, hashCode() + " onPause");
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d(TAG, hashCode() + " onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, hashCode() + " onStop");
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, hashCode() + " onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, hashCode() + " onDetach");
        super.onDetach();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, hashCode() + " onKeyUp, " + event.getKeyCode());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, hashCode() + " onKeyUp, " + event.getKeyCode());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResetLongPress() {
        if (mController != null) {
            mController.finish();
        }
    }

    /**
     * Reports the back press as handled only when a controller exists to finish.
     */
    @Override
    protected boolean onDoubleClickBack() {
        if (mController != null) {
            mController.finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onHomeKey() {
        Log.d(TAG, hashCode() + " onHomeKey");
        if (mController != null) {
            mController.finish();
        }
    }

    @Override
    public void onActivityMoveToBg() {
        Log.d(TAG, hashCode() + " onActivityMoveToBg");
        if (mController != null) {
            mController.finish();
        }
    }

    @StateProperties.PropObserver.AllowDuplicate
    @StateProperties.PropObserver.BindProp("i_state")
    @StateProperties.PropObserver.InMainThread
    public void onStateChanged(ImageState newValue) {
        // Cancels runnables queued for the previous picture so they cannot show or hide over the
        // new one. It also makes the switcher visible again after a hide runnable made it
        // invisible.
        Log.d(TAG, hashCode() + " onStateChanged, value: " + newValue);
        mHandler.removeCallbacks(mShowByImagePlayerRunnable);
        mHandler.removeCallbacks(mHideViewSwitchRunnable);
        mViewSwitcher.setVisibility(View.VISIBLE);
        mViewSwitcher.bringToFront();

        CacheImageView civ =
                (CacheImageView) mViewSwitcher.getCurrentView();

        // reuse the current view while it has shown nothing yet, otherwise switch to the next one
        switch (civ.getState()) {
            case CacheImageView.STATE_INIT:
            case CacheImageView.STATE_LOADING:
                configCacheImageView(civ, newValue, true);
                break;
            // A current view in STATE_SHOWN or STATE_ERROR is kept intact. For example, SHOWN
            // followed by LOADING fills the next view with the loading indicator and slides to it.
            default:
                civ =
                        (CacheImageView) mViewSwitcher.getNextView();
                configCacheImageView(civ, newValue, false);

                setSwitchAnimation();
                mViewSwitcher.showNext();
                break;
        }
    }

    @StateProperties.PropObserver.BindProp("i_update_image")
    @StateProperties.PropObserver.InMainThread
    public void onUpdateImage(Boolean newValue) {
        Log.d(TAG, hashCode() + " onUpdateImage, value: " + newValue);
        CacheImageView civ =
                (CacheImageView) mViewSwitcher.getCurrentView();
        // Only a view already in STATE_SHOWN is updated in place, without switching views. Any
        // other state ignores the update.
        switch (civ.getState()) {
            case CacheImageView.STATE_SHOWN:
                mHandler.removeCallbacks(mShowByImagePlayerRunnable);
                mHandler.removeCallbacks(mHideViewSwitchRunnable);
            {
            	Log.i(TAG, "prepare to update the picture");
        		civ.updateOri((Bitmap)mProp.get("i_image"));
        		
        		if (mSupportImagePlayer) {
                	mShowByImagePlayerRunnable.run();
                    // Posted, so the switcher is hidden only after this message has finished and
                    // the player has been shown.
                    mHandler.post(mHideViewSwitchRunnable);
                }
            }
            break;
        }
    }

    @StateProperties.PropObserver.BindProp("i_resize_image")
    @StateProperties.PropObserver.InMainThread
    public void onResizeImage(PictureResizeInfo newValue) {
        Log.d(TAG, hashCode() + " I_RESIZE_IMAGE, value: " + newValue);
        CacheImageView civ =(CacheImageView) mViewSwitcher.getCurrentView();
        // Resizing applies only to a shown picture. In that case newValue must be non-null because
        // its getters are called.
        switch (civ.getState()) {
            case CacheImageView.STATE_SHOWN:
            {
            	Log.i(TAG, "scale: " + newValue.getScale());
            	Log.i(TAG, "offsetX: " + newValue.getOffsetX());
            	Log.i(TAG, "offsetY: " + newValue.getOffsetY());
            	
            	civ.resizeImage(newValue.getScale(), newValue.getOffsetX(), newValue.getOffsetY());
            }
            break;
        }
    }

    private void configCacheImageView(CacheImageView view, ImageState state,
            boolean imagePlayerShowNow) {
        // imagePlayerShowNow is true when the current view is reused without animation, so the
        // player shows at once. When it is false, the show is posted and the hide waits for the
        // slide to finish plus 200 ms; with a 400 ms animation time that is 600 ms.
        switch (state) {
            case LOADING:
                view.load();
                view.startLoading();
                break;
            case SHOWING: {
                view.finishLoading();
                // With no "i_image" the indicator is hidden but no bitmap is set, so the view
                // keeps its earlier state, for example STATE_LOADING.
                if(mProp.get("i_image") == null){
                	Log.i(TAG, "图片为空，直接返回");
                	break;
                }
                view.setImageBitmap((Bitmap) mProp.get("i_image"));
                if (mSupportImagePlayer) {
                    if (imagePlayerShowNow) {
                        mShowByImagePlayerRunnable.run();
                        mHandler.post(mHideViewSwitchRunnable);
                    } else {
                        mHandler.post(mShowByImagePlayerRunnable);
                        mHandler.postDelayed(mHideViewSwitchRunnable, mAnimationDuration + 200);
                    }
                }
            }
                break;
            case ERROR:
                view.finishLoading();
                view.error();
                break;
        }
    }

    /**
     * Hides the switcher only when "i_path" is non-empty, so without a path the picture stays in
     * the switcher. INVISIBLE keeps its layout space.
     */
    private Runnable mHideViewSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(mProp.getString("i_path", null))) {
                Log.d(TAG, "hide view switcher");
                mViewSwitcher.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Checks support again because it may run later from the handler. The player is created on
     * first use, reused afterwards, and released in onDestroy.
     */
    private Runnable mShowByImagePlayerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSupportImagePlayer) {
                if (mImagePlayer == null) {
                    mImagePlayer = new ImagePlayer(getActivity(), null);
                }
                String path = mProp.getString("i_path", null);
                Log.d(TAG, "show by image player, path: " + path);
                mImagePlayer.setDataSource(path);
                mImagePlayer.prepare();
                mImagePlayer.show();
            }
        }
    };

    private void setSwitchAnimation() {
        // NONE is the default when the key is missing. MOVE_LEFT brings the new view in from the
        // right and moves the old one out to the left, and MOVE_RIGHT does the reverse.
        AnimaStyle style = mProp.get("i_anima_style", AnimaStyle.NONE);
        switch (style) {
            case NONE:
                mViewSwitcher.setInAnimation(null);
                mViewSwitcher.setOutAnimation(null);
                break;
            case MOVE_LEFT:
                mViewSwitcher.setInAnimation(mRightInAnimation);
                mViewSwitcher.setOutAnimation(mLeftOutAnimation);
                break;
            case MOVE_RIGHT:
                mViewSwitcher.setInAnimation(mLeftInAnimation);
                mViewSwitcher.setOutAnimation(mRightOutAnimation);
                break;
        }
    }

    private void syncWithProp() {
        Log.d(TAG, hashCode() + " syncWithProp");
        // Registers first, then replays the current state (LOADING if unset) so values set before
        // registration are shown.
        mProp.addObserver(this);

        onStateChanged(mProp.get("i_state", ImageState.LOADING));
    }

    private boolean supportImageService() {
        return LandeRelFeatureUtils.getInstance().isImageServerSupported();
    }

    private View initView() {
        mViewSwitcher = new ViewSwitcher(getActivity());
        mViewSwitcher.setBackgroundColor(0xff000000);
        initSwitchAnimations();
        mViewSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new CacheImageView(getActivity());
            }
        });
        // The surface is added before the switcher, so it lies beneath it and shows when the
        // switcher is made invisible.
        if (mSupportImagePlayer) {
            FrameLayout root = new FrameLayout(getActivity());
            SurfaceView surfaceView = new SurfaceView(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            root.addView(surfaceView, params);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            root.addView(mViewSwitcher, params);
            return root;
        } else {
            return mViewSwitcher;
        }
    }

    private void initSwitchAnimations() {
        mAnimationDuration = getResources().getInteger(
                android.R.integer.config_mediumAnimTime);
        Log.d(TAG, "animation duration: " + mAnimationDuration);
        // RELATIVE_TO_SELF -1f means one full view width to the left, so on a 1920-pixel-wide view
        // the slide starts at x = -1920 and ends at 0.
        mLeftInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mLeftInAnimation.setDuration(mAnimationDuration);
        mLeftOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mLeftOutAnimation.setDuration(mAnimationDuration);

        mRightInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mRightInAnimation.setDuration(mAnimationDuration);
        mRightOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mRightOutAnimation.setDuration(mAnimationDuration);
    }

}
