/*
 * Shows a full-screen dialog with three mirror-quality buttons, each paired with a shadow view.
 * The stored quality value is read from the preference helper to mark the matching button as
 * selected on each resume, and to give it focus once after the first layout. Every focus change
 * drives one shared grow or shrink animation on the button and its shadow. A click sends the
 * pingback for that level, notifies the listener only if the level differs from the stored one,
 * and then dismisses the dialog. The dialog itself writes nothing back to the preferences.
 */
package com.landerel.app.setting;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.landerel.app.R;
import com.landerel.app.widget.SelectadbleButton;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.SharePrefereceUtil;

/**
 * Acts as the click and focus listener for all three buttons and tells them apart by view id.
 */
public class MirrorQualityControlDialog extends DialogFragment implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * The button views are null until onCreateView has run, and selectCurrentQuality relies on
     * this to detect an uninflated dialog.
     */
    private SelectadbleButton highQualityButton;
    private SelectadbleButton mediumQualityButton;
    private SelectadbleButton lowQualityButton;

    private View highQualityShadowView;
    private View mediumQualityShadowView;
    private View lowQualityShadowView;

    private OnMirrorQualityChangeListener onMirrorQualityChangeListener;

    /**
     * These animators are created with no target and are pointed at the focused button or shadow
     * just before each start, so the three buttons share a single instance of each.
     */
    private ObjectAnimator buttonScaleXInAnimator;
    private ObjectAnimator buttonScaleYInAnimator;
    private ObjectAnimator buttonTranslationYInAnimator;
    private ObjectAnimator shadowScaleXInAnimator;
    private ObjectAnimator shadowScaleYInAnimator;

    private ObjectAnimator buttonScaleXOutAnimator;
    private ObjectAnimator buttonScaleYOutAnimator;
    private ObjectAnimator buttonTranslationYOutAnimator;
    private ObjectAnimator shadowScaleXOutAnimator;
    private ObjectAnimator shadowScaleYOutAnimator;

    /**
     * The two sets are built lazily on the first focus change of each direction and are reused for
     * every later change.
     */
    private AnimatorSet mFocusInAnimatorSet;
    private AnimatorSet mFocusOutAnimatorSet;
    // The first focus animation is applied instantly, later ones are animated.
    private boolean isFirst = true;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses no frame together with the FloatDialog style, so the layout's own views form the
        // whole dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FloatDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_mirror_quality, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes the window to the full display in pixels, because a frameless dialog would
        // otherwise wrap its content.
        dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
    }

    private void setupViews(View view) {
        highQualityButton = (SelectadbleButton) view.findViewById(R.id.button_high_quality);
        highQualityButton.setOnClickListener(this);

        mediumQualityButton = (SelectadbleButton) view.findViewById(R.id.button_medium_quality);
        mediumQualityButton.setOnClickListener(this);

        lowQualityButton = (SelectadbleButton) view.findViewById(R.id.button_low_quality);
        lowQualityButton.setOnClickListener(this);
        
        highQualityShadowView = view.findViewById(R.id.view_high_quality_shadow);
        mediumQualityShadowView = view.findViewById(R.id.view_medium_quality_shadow);
        lowQualityShadowView = view.findViewById(R.id.view_low_quality_shadow);
        
        // Focus handling starts only once the buttons have been laid out.
        highQualityButton.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener () {

            @Override
            public void onGlobalLayout() {
                // Removes itself first so the listeners are attached and the initial focus is
                // given only after the first layout pass, not on every relayout.
                highQualityButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                highQualityButton.setOnFocusChangeListener(MirrorQualityControlDialog.this);
                mediumQualityButton.setOnFocusChangeListener(MirrorQualityControlDialog.this);
                lowQualityButton.setOnFocusChangeListener(MirrorQualityControlDialog.this);   
                
                // The focus request below fires onFocusChange, which now has listeners attached,
                // so the current button gets its focused look without animation through the
                // isFirst flag.
                highLightCurrentQuality();
            }
            
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        selectCurrentQuality();
    }

    // Mirror quality values: 1 = low, 2 = medium, 3 = high.
    private void highLightCurrentQuality() {
        // Any stored value other than 1, 2 or 3 falls into the default branch and is treated as
        // medium. For example, 0 or 7 focuses the medium button.
        int quality = SharePrefereceUtil.getInstance().getMirrorQuality(0);
        View targetView = null;
        switch (quality) {
            case 3:
                targetView = highQualityButton;
                break;
            case 2:
                targetView = mediumQualityButton;
                break;
            case 1:
                targetView = lowQualityButton;
                break;
            default:
                targetView = mediumQualityButton;
                break;
        }
        
        if (!targetView.isFocused()) {
            targetView.requestFocus();
            // Requesting focus from touch as well leaves touch mode, so the button takes focus
            // even if the user last touched the screen.
            targetView.requestFocusFromTouch();
        }
    }

    private void selectCurrentQuality() {
        // updateMirrorQuality can call this before the views are inflated, and the null check
        // turns that case into a no-op.
        if (highQualityButton != null) {
            int quality = SharePrefereceUtil.getInstance().getMirrorQuality(0);
            // Clears all three buttons first so that exactly one ends up selected, whatever was
            // selected before.
            highQualityButton.setSelected(false);
            mediumQualityButton.setSelected(false);
            lowQualityButton.setSelected(false);
            switch (quality) {
                case 3:
                    highQualityButton.setSelected(true);
                    break;
                case 2:
                    mediumQualityButton.setSelected(true);
                    break;
                case 1:
                    lowQualityButton.setSelected(true);
                    break;
                default:
                    mediumQualityButton.setSelected(true);
                    break;
            }
        }
    }
    
    public void show(FragmentManager manager) {
        show(manager, "mirror_quality");
        // Runs the pending add at once, so the fragment is attached before this method returns.
        manager.executePendingTransactions();
    }

    @Override
    public void onClick(View v) {
        // An id other than the three buttons leaves quality at 0 and sends no pingback. It still
        // reaches the comparison and the dismiss below.
        int quality = 0;
        switch (v.getId()) {
            case R.id.button_high_quality:
                quality = 3;
                PingbackManager.getInstance().sendMirrorHighPingbackInfo(PingbackUtils.getNetworkStatus());
                break;
            case R.id.button_medium_quality:
                quality = 2;
                PingbackManager.getInstance().sendMirrorMediumPingbackInfo(PingbackUtils.getNetworkStatus());
                break;
            case R.id.button_low_quality:
                quality = 1;
                PingbackManager.getInstance().sendMirrorLowPingbackInfo(PingbackUtils.getNetworkStatus());
                break;
        }
        int oldQuality = SharePrefereceUtil.getInstance().getMirrorQuality(0);
        // A click on the level already stored only closes the dialog. For example, if 2 is stored
        // and medium is clicked, no callback is made.
        if (quality != oldQuality && onMirrorQualityChangeListener != null) {
            onMirrorQualityChangeListener.onMirrorQualityChanged(quality);
        }
        dismiss();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Makes sure the matching set exists before it is retargeted below. A focus change on any
        // other view id builds the set but starts nothing.
        if (hasFocus) {
            initFocusInAnimators();
        } else {
            initFocusOutAnimation();
        }
        switch (v.getId()) {
            case R.id.button_high_quality:
                if (hasFocus) {
                    startFocusInAnimator(v, highQualityShadowView);
                } else {
                    startFocusOutAnimation(v, highQualityShadowView);
                }
                break;
            case R.id.button_medium_quality:
                if (hasFocus) {
                    startFocusInAnimator(v, mediumQualityShadowView);
                } else {
                    startFocusOutAnimation(v, mediumQualityShadowView);
                }
                break;
            case R.id.button_low_quality:
                if (hasFocus) {
                    startFocusInAnimator(v, lowQualityShadowView);
                } else {
                    startFocusOutAnimation(v, lowQualityShadowView);
                }
                break;
        }
    }

    public void setOnMirrorQualityChangeListener(
            OnMirrorQualityChangeListener onMirrorQualityChangeListener) {
        this.onMirrorQualityChangeListener = onMirrorQualityChangeListener;
    }

    private void initFocusInAnimators() {
        if (mFocusInAnimatorSet == null) {
            mFocusInAnimatorSet = new AnimatorSet();
            // Each button grows from scale 1.0 to 1.2 and moves down by the dimen_05dp size. Its
            // shadow grows 1.25 times horizontally and 1.5 times vertically.
            buttonScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.2f);
            buttonScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.2f);
            buttonTranslationYInAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y,
                    0.0f, getResources().getDimensionPixelSize(R.dimen.dimen_05dp));
            shadowScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1f, 1.25f);
            shadowScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1f, 1.5f);
            mFocusInAnimatorSet.playTogether(buttonScaleXInAnimator, buttonScaleYInAnimator,
                    buttonTranslationYInAnimator, shadowScaleXInAnimator, shadowScaleYInAnimator);
            // This duration is replaced in startFocusInAnimator on every start.
            mFocusInAnimatorSet.setDuration(300);
        }
    }

    private void initFocusOutAnimation() {
        if (mFocusOutAnimatorSet == null) {
            mFocusOutAnimatorSet = new AnimatorSet();
            // Each value here is the exact reverse of the focus-in animation, so a lost focus
            // returns the button and shadow to scale 1 and no offset.
            buttonScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.2f, 1.0f);
            buttonScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.2f, 1.0f);
            buttonTranslationYOutAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y,
                    getResources().getDimensionPixelSize(R.dimen.dimen_05dp), 0.0f);
            shadowScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.25f, 1f);
            shadowScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.5f, 1f);
            mFocusOutAnimatorSet.playTogether(buttonScaleXOutAnimator, buttonScaleYOutAnimator,
                    buttonTranslationYOutAnimator, shadowScaleXOutAnimator, shadowScaleYOutAnimator);
            mFocusOutAnimatorSet.setDuration(300);
        }
    }

    private void startFocusInAnimator(View view, View shadowView) {
        if (mFocusInAnimatorSet != null) {
            // Ending the set first snaps any running animation to its final values on its old
            // target, so the previous button is not left part-way when the animators are
            // retargeted.
            mFocusInAnimatorSet.end();
        }

        if (view != null) {
            buttonScaleXInAnimator.setTarget(view);
            buttonScaleYInAnimator.setTarget(view);
            buttonTranslationYInAnimator.setTarget(view);
        }
        if (shadowView != null) {
            shadowScaleXInAnimator.setTarget(shadowView);
            shadowScaleYInAnimator.setTarget(shadowView);
        }
        if (view != null || shadowView != null) {
            // The flag is shared with startFocusOutAnimation, so whichever animation runs first in
            // the dialog's life is the instant one. After that, every animation takes 300 ms.
            if (isFirst) {
                isFirst = false;
                mFocusInAnimatorSet.setDuration(0);

            } else {
                mFocusInAnimatorSet.setDuration(300);
            }
            mFocusInAnimatorSet.start();
        }
    }

    private void startFocusOutAnimation(View view, View shadowView) {
        if (mFocusOutAnimatorSet != null) {
            // Works the same way as the focus-in path: the set finishes on its old target before
            // it is moved to the new view.
            mFocusOutAnimatorSet.end();
        }

        if (view != null) {
            buttonScaleXOutAnimator.setTarget(view);
            buttonScaleYOutAnimator.setTarget(view);
            buttonTranslationYOutAnimator.setTarget(view);
        }
        if (shadowView != null) {
            shadowScaleXOutAnimator.setTarget(shadowView);
            shadowScaleYOutAnimator.setTarget(shadowView);
        }
        if (view != null || shadowView != null) {
            if (isFirst) {
                isFirst = false;
                mFocusOutAnimatorSet.setDuration(0);
            } else {
                mFocusOutAnimatorSet.setDuration(300);
            }
            mFocusOutAnimatorSet.start();
        }
    }

    /**
     * Lets the owner re-sync the selected button after the stored quality changes outside this
     * dialog.
     */
    public void updateMirrorQuality() {
        selectCurrentQuality();
    }

    /**
     * Receives 3, 2 or 1 from onClick, or 0 when the clicked view matched none of the three button
     * ids.
     */
    public interface OnMirrorQualityChangeListener {
        public void onMirrorQualityChanged(int mirrorQuality);
    }
}
