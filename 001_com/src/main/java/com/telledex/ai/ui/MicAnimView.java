/*
 * Custom frame view that inflates three wave images and, as soon as it is constructed, starts an
 * endless pulse on each. Every wave grows in scale while its alpha rises and falls, and the outer
 * waves start larger and stay fainter. All three constructors go through the same setup, so the
 * animations begin whether the view is built in code or from XML.
 */
package com.telledex.ai.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telledex.mediacenter.R;

public class MicAnimView extends FrameLayout{

    ImageView mWave1;
    ImageView mWave2;
    ImageView mWave3;
    public MicAnimView(Context context) {
        super(context);
        initView(context);
    }

    public MicAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MicAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mic_anim, this);
        mWave1 = (ImageView)findViewById(R.id.idMicAnimWave1);
        mWave2 = (ImageView)findViewById(R.id.idMicAnimWave2);
        mWave3 = (ImageView)findViewById(R.id.idMicAnimWave3);
        // Arguments are four alpha keyframes, then start and end scale. Wave 1 peaks at 0.7 alpha
        // while growing from 1.0 to 1.35; wave 3 reaches only 0.2, late in the cycle, while
        // growing from 1.79 to 2.35.
        anim(mWave1, 0.0f, 0.7f, 0.7f, 0.0f, 1.0f, 1.35f);
        anim(mWave2, 0.0f, 0.4f, 0.4f, 0.0f, 1.35f, 1.88f);
        anim(mWave3, 0.0f, 0.0f, 0.2f, 0.0f, 1.79f, 2.35f);
    }

    private void anim(ImageView iv, float alpha1, float alpha2, float alpha3, float alpha4, float scaleSrc, float scaleDst) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(iv, "alpha", alpha1, alpha2, alpha3, alpha4);
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(iv, "scaleX", scaleSrc, scaleDst);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(iv, "scaleY", scaleSrc, scaleDst);
        scaleAnimX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleAnimY.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnim.setRepeatCount(ObjectAnimator.INFINITE);
        AnimatorSet animSet = new AnimatorSet();
        // A set-level duration and interpolator are pushed down to all three animators, so each
        // repeats a 1600 ms decelerating cycle forever and the set never finishes on its own.
        animSet.setDuration(1600);
        animSet.setInterpolator(new DecelerateInterpolator());

        animSet.play(alphaAnim).with(scaleAnimY).with(scaleAnimX);
        animSet.start();
    }
}
