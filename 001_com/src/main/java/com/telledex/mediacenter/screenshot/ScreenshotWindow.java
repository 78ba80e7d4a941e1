/*
 * Shows a full-screen floating dialog with the image at ScreenshotCapturer's fixed screenshot
 * path, loaded with Universal Image Loader. Once the image is in place it shrinks and fades the
 * preview. When the fade ends, it dismisses itself and sends CAPTURE_SCREEN_FINISH to the state
 * machine. A failed or cancelled load only dismisses the dialog. The capturer calls reset to cut a
 * running preview short.
 */
package com.telledex.mediacenter.screenshot;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;

import java.io.File;

public class ScreenshotWindow extends Dialog {

    private Context mContext;
    private DisplayImageOptions mOptions = null;
    private ImageView previewImageView;
    private AnimatorSet animatorSet = null;

    @SuppressLint("InflateParams")
    public ScreenshotWindow(Context context) {
        super(context, R.style.FloatDialog);
        // The application context is kept for reading display metrics in show.
        this.mContext = context.getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_screenshot, null, false);
        setContentView(view);
        previewImageView = (ImageView) view.findViewById(R.id.iv_preview);
        // Always reads the capturer's fixed path, so it shows whichever file was last written
        // there.
        File file = new File(ScreenshotCapturer.getSingleton().getScreenshotPath());
        ImageLoader.getInstance().displayImage(
                Uri.fromFile(file).toString(),
                previewImageView, getOptions(),
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    	// Failure dismisses the dialog without sending CAPTURE_SCREEN_FINISH.
                    	dismiss();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        // The animation starts only once the bitmap is set in the view.
                        dismissWithAnimation();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    	dismiss();
                    }
                });
    }

    /**
     * Timeline: the preview scales from 1 to 0.4 over 0 to 800 ms and holds at 40% size. From 1600
     * to 2200 ms it fades from fully visible to invisible. The set finishes at 2200 ms.
     */
    private void dismissWithAnimation() {
        animatorSet = new AnimatorSet();
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(previewImageView, View.SCALE_X, 1f, 0.4f);
        anim1.setDuration(800);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(previewImageView, View.SCALE_Y, 1f, 0.4f);
        anim2.setDuration(800);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(previewImageView, View.ALPHA, 1f, 0f);
        anim3.setDuration(600);
        anim3.setStartDelay(1600);
        anim3.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the fade's end listener dismisses the dialog and reports completion;
                // onAnimationCancel does nothing.
                dismiss();
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.CAPTURE_SCREEN_FINISH);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animatorSet.playTogether(anim1, anim2, anim3);
        animatorSet.start();
    }

    @Override
    public void show() {
        // The system alert window type lets the dialog appear above other apps' windows; that type
        // needs the system alert window permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Sized to the full display width and height in pixels.
        getWindow().setLayout(dm.widthPixels, dm.heightPixels);
        super.show();
    }

    /**
     * Built once per window. Memory and disk caching are off so the image is read from the file
     * each time, since the file is overwritten by every capture. Images are decoded downsampled by
     * a power of two.
     */
    private DisplayImageOptions getOptions() {
        if (null == mOptions) {
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).cacheOnDisk(false)
                    .showImageForEmptyUri(0).showImageOnFail(0)
                    .showImageOnLoading(0)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .resetViewBeforeLoading(false).build();
        }

        return mOptions;
    }

	/**
	 * Dismisses the dialog first, then ends the animation. Ending an AnimatorSet jumps to the end
	 * values and runs its end listeners, so a running preview still dismisses and sends the finish
	 * message.
	 */
	public void reset() {
        dismiss();
        if (null != animatorSet) {
            animatorSet.end();
        }
	}
}
