package com.landerel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.landerel.app.guide.MainActivity;
import com.landerel.app.model.OperationData;
import com.telledex.utils.SignatureUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

/**
 * Splash screen. It waits for operation data and the image loader, shows the optional start
 * picture, and then opens the next screen no sooner than three seconds after the wait began.
 */
public class SplashActivity extends Activity implements ImageLoadingListener {
    private ImageView splashImageView;
    private long startTime = 0;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashImageView = (ImageView)findViewById(R.id.iv_splash);
        waitDataLoad();
    }
    private void waitDataLoad() {

        // Polls every 50 ms off the UI thread. There is no time limit, so the splash stays until
        // both are ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                while (!TvApplicationLike.getInstance().isOperationDataLoaded() || !ImageLoader.getInstance().isInited()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                displayStartPic();
            }
        }).start();
    }

    private void displayStartPic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperationData operationData = TvApplicationLike.getInstance().getOperationData();
                // With no data or no picture URL, image loading is skipped and the launch timing
                // applies directly.
                if(operationData == null || TextUtils.isEmpty(operationData.startpic)) {
                    launchNext();
                } else {
                    ImageLoader.getInstance().displayImage(operationData.startpic, splashImageView, getOptions(), SplashActivity.this);
                }
            }
        });

    }

    private DisplayImageOptions getOptions() {
        // No caching and no placeholder images, so the picture is fetched each time and the view
        // keeps its layout image until the picture arrives.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .showImageOnLoading(0)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .resetViewBeforeLoading(false)
                .build();
    }

    private Runnable mLaunchNextRunnable = new Runnable() {
        @Override
        public void run() {
            final Intent intent;
            // A signature mismatch leads to the warning screen unless the device is a dongle; the
            // check stays in force whatever is stored.
            if (!LandeRelFeatureUtils.getInstance().isDongle() &&
                !SignatureUtil.checkSignature(getApplicationContext())) {
                intent = new Intent(SplashActivity.this, SignatureWrongActivity.class);
            } else {
                intent = new Intent(SplashActivity.this, MainActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

    private void launchNext() {
        long now = System.currentTimeMillis();
        long hasTakeTime = now - startTime;
        // Keeps the splash up for at least 3000 ms from startTime. For example, if 1200 ms have
        // passed, the launch is posted after 1800 ms.
        long delay = 3000;
        if(hasTakeTime >= delay) {
            mLaunchNextRunnable.run();
        } else {
            splashImageView.postDelayed(mLaunchNextRunnable, delay-hasTakeTime);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        ImageLoader.getInstance().cancelDisplayTask(splashImageView);
        splashImageView.removeCallbacks(mLaunchNextRunnable);
        // Leaving the screen cancels the pending image and launch and ends the splash, so it never
        // resumes on return.
        finish();
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {}
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // A failed picture still moves on to the next screen. A cancelled load does not.
        launchNext();
    }
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        launchNext();
    }
    @Override
    public void onLoadingCancelled(String imageUri, View view) {}
}
