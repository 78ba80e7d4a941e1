/*
 * Shows a loading overlay over the video: a rotating image, an optional tip line and a
 * network-speed line fed by a LoadingSpeedHelper. Each public show method first calls
 * showInternal, which cancels any pending delayed hide and sets the background. It then picks the
 * tip text, starts speed watching and starts the rotation. hide() either calls hideInternal at
 * once or posts MSG_HIDE, so a show call within HIDE_DELAY ms cancels the hide and the overlay
 * stays up. Each visibility change is also reported to a VisibilityMonitor.VisibilityProbe kept in
 * the view's tag.
 */
package com.telledex.superplayerui.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.utils.SpeedUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

/**
 * 加载界面View类
 * 包含{@link LoadingView#showInit()}|{@link LoadingView#showPrepare(String, String, int, boolean, boolean, boolean)}
 * |{@link LoadingView#showBuffer()}|{@link LoadingView#hide()}等API
 */
public class LoadingView extends FrameLayout {
    private ImageView mLoadingImage;
    private TextView mLoadingTipText;
    private LinearLayout mLoadingSpeedLayout;
    private TextView mLoadingSpeedText;
    private ObjectAnimator mLoadingAnimation;
    private String mSpeedFormatString;
    /**
     * Passed to startWatch. init sets it to false, and showPrepare sets it to true for every
     * player code except 7; the other show methods reuse the last value.
     */
    private boolean mIsAndroidPlayer;

    private static final int MSG_HIDE = 1;
    /**
     * Milliseconds hide() waits before hiding when isDongle() reports false.
     */
    private static final int HIDE_DELAY = 250;

    // 速度Helper
    private LoadingSpeedHelper mSpeedHelper = new LoadingSpeedHelper() {
        @Override
        public void onUpdateSpeed(long speed) {
            // Speeds under 1024 are shown as "0Kb"; larger ones go through
            // SpeedUtil.formatFileSize and into the loading_speed format. The speed layout becomes
            // visible only here, and that makes later showLoadingSpeed calls skip startWatch.
            String speedText=speed<1024?"0Kb": SpeedUtil.formatFileSize(speed);
            mLoadingSpeedText.setText(String.format(mSpeedFormatString, speedText));
            mLoadingSpeedLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds the view; MSG_HIDE runs hideInternal on that thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_HIDE:
                hideInternal();
                break;
            }
        };
    };

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mIsAndroidPlayer = false;
        // Inflates player_loading into this view, so the findViewById lookups below must come
        // after it.
        LayoutInflater.from(getContext()).inflate(R.layout.player_loading, this);
        mLoadingImage = (ImageView) findViewById(R.id.progressbar_item_image_id);
        mLoadingTipText = (TextView) findViewById(R.id.progressbar_item_tip);
        mLoadingSpeedLayout = (LinearLayout) findViewById(R.id.progressbar_item_speed);
        mLoadingSpeedText = (TextView) findViewById(R.id.progressbar_item_text_net_speed_id);
        mSpeedFormatString = StringUtils.getString(R.string.loading_speed);
        adjustLoadingSpeedTextWidth();
        initLoadingAnimation();
        // Starts hidden; only the show methods make it visible.
        setVisibility(View.INVISIBLE);
    }

    /**
     * 根据示例字符串动态调整显示网速文本框的宽度
     */
    private void adjustLoadingSpeedTextWidth() {
        final ViewGroup.LayoutParams lp = mLoadingSpeedText.getLayoutParams();
        final Paint paint = new Paint();
        paint.setTextSize(mLoadingSpeedText.getTextSize());
        // Measures the sample string at the text view's own size and fixes the box to that width.
        // For example, a sample measuring 120 px gives a 120 px box, so changing speed values do
        // not resize the layout.
        lp.width = (int) paint.measureText(StringUtils.getString(R.string.loading_speed_sample));
        mLoadingSpeedText.setLayoutParams(lp);
    }

    private void initLoadingAnimation() {
        mLoadingAnimation = ObjectAnimator.ofFloat(mLoadingImage, "rotation", 0, 360f);
        // -1 is ValueAnimator.INFINITE, so the rotation repeats until stopLoadingAnimation cancels
        // it; each turn takes 2000 ms at a constant rate.
        mLoadingAnimation.setRepeatCount(-1);
        mLoadingAnimation.setDuration(2000);
        mLoadingAnimation.setInterpolator(new LinearInterpolator());
    }

    private void startLoadingAnimation() {
        // The isStarted check makes repeated show calls while spinning do nothing here.
        if (!mLoadingAnimation.isStarted()) {
            // cancel() leaves the image at its last angle, so the current rotation is turned into
            // a play time and seeked to right after start; for example, 90 degrees gives 0.25 ×
            // 1000 = 250 ms.
            long playTime = (long) ((mLoadingImage.getRotation() / 360f) * 1000);
            mLoadingAnimation.start();
            mLoadingAnimation.setCurrentPlayTime(playTime);
        }
    }

    private void stopLoadingAnimation() {
        if (mLoadingAnimation.isStarted()) {
            mLoadingAnimation.cancel();
        }
    }

    private void showLoadingSpeed() {
        // startWatch runs only while the speed layout is not visible; once onUpdateSpeed has shown
        // it, further show calls leave the running watch alone.
        if (mLoadingSpeedLayout.getVisibility() != View.VISIBLE) {
            mSpeedHelper.startWatch(mIsAndroidPlayer);
        }
    }

    private void hideLoadingSpeed() {
        // Stopping the watch and hiding the layout together lets the next showLoadingSpeed start a
        // new watch.
        mSpeedHelper.stopWatch();
        mLoadingSpeedLayout.setVisibility(View.INVISIBLE);
    }

    private void showLoadingTip(String tip) {
        mLoadingTipText.setText(tip);
        mLoadingTipText.setVisibility(View.VISIBLE);
    }

    private void hideLoadingTip() {
        // GONE rather than INVISIBLE, so the tip takes no layout space in buffer mode.
        mLoadingTipText.setVisibility(View.GONE);
    }

    private void hideInternal() {
        // Reached either directly from hide() or through MSG_HIDE after the delay.
        setVisibility(View.INVISIBLE);
        hideLoadingSpeed();  // 停止检测网速
        stopLoadingAnimation();
        notifyVisibilityProbe(false);
    }

    public void hide() {
        // Drops any earlier pending hide, so repeated hide calls leave one message queued instead
        // of several.
        mHandler.removeMessages(MSG_HIDE);
        // When isDongle() is true the overlay hides at once; otherwise it waits HIDE_DELAY ms.
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            hideInternal();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY);
        }
    }

    private void showInternal(int bgcolor) {
        // Must run before the rest of each show method; otherwise a queued MSG_HIDE would blank
        // the overlay and stop speed watching right after it was shown.
        mHandler.removeMessages(MSG_HIDE);
        setVisibility(View.VISIBLE);
        setBackgroundColor(bgcolor);
        notifyVisibilityProbe(true);
    }

    public void showInit() {
        showInternal(Color.BLACK);
        showLoadingTip(StringUtils.getString(R.string.loading_init));
        // The init state shows no speed, and this also stops any watch left from an earlier
        // prepare or buffer state.
        hideLoadingSpeed();  // 隐藏读取网速
        startLoadingAnimation();
    }

    public void showPrepare(String title, String requestTitle, int player, boolean isHotspot, boolean isLteMode, boolean isLocalCache) {
        showInternal(Color.BLACK);
        // Set before showLoadingSpeed below, so startWatch receives the value for this player.
        mIsAndroidPlayer = player != 7;
        String showText;
        // Text precedence: a non-empty title is used as is. Otherwise requestTitle goes into
        // loading_prepare_tip, and failing that a source name is chosen by player code. Unknown
        // codes fall back to loading_init.
        if (!TextUtils.isEmpty(title)) {
            showText = title;
        } else if (!TextUtils.isEmpty(requestTitle)) {
            showText = StringUtils.getString(R.string.loading_prepare_tip, requestTitle);
        } else {
            switch (player) {
                case 0:
                    showText = StringUtils.getString(R.string.loading_prepare_tip, StringUtils.getString(R.string.loading_prepare_source_dlna));
                    break;
                case 6:
                    showText = StringUtils.getString(R.string.loading_prepare_tip, StringUtils.getString(R.string.loading_prepare_source_airplay));
                    break;
                case 7:
                    showText = StringUtils.getString(R.string.loading_prepare_tip, StringUtils.getString(R.string.loading_prepare_source_iqiyi));
                    break;
                case 8:
                    showText = StringUtils.getString(R.string.loading_prepare_tip, StringUtils.getString(R.string.loading_prepare_source_net));
                    break;
                default:
                    showText = StringUtils.getString(R.string.loading_init);
                    break;
            }
        }

        // Only one prefix is added: local cache wins over hotspot, and hotspot wins over LTE. For
        // example, isHotspot and isLteMode both true with isLocalCache false gives the hotspot tip
        // followed by the text chosen above.
        if (isLocalCache) {
            showText = StringUtils.getString(R.string.loading_cache_tip) + showText;
        } else {
            if (isHotspot) {
                showText = StringUtils.getString(R.string.loading_hotspot_tip) + showText;
            } else if (isLteMode) {
                showText = StringUtils.getString(R.string.loading_4g_mode_tip) + showText;
            }
        }
        showLoadingTip(showText);
        showLoadingSpeed();
        startLoadingAnimation();
    }

    public void showBuffer() {
        // Buffering uses a transparent background and shows only the spinner and speed, with no
        // tip.
        showInternal(Color.TRANSPARENT);
        hideLoadingTip();
        showLoadingSpeed();
        startLoadingAnimation();
    }

    public void showLiveRetry(String requestTitle, boolean isManualRetry) {
        showInternal(Color.BLACK);
        // A manual retry passes an empty string into the format, so only the automatic case
        // carries the loading_change_auto wording.
        String autoTip = isManualRetry ? "" : StringUtils.getString(R.string.loading_change_auto);
        String showText;
        // With a request title the title-bearing format is used; otherwise the channel text
        // receives only autoTip.
        if (!TextUtils.isEmpty(requestTitle)) {
            showText = StringUtils.getString(R.string.loading_change_live_channel_with_title, autoTip, requestTitle);
        } else {
            showText = StringUtils.getString(R.string.loading_change_live_channel, autoTip);
        }
        showLoadingTip(showText);
        showLoadingSpeed();
        startLoadingAnimation();
    }
    
    public void showPrepareOfflineQiyiVideo() {
        showInternal(Color.BLACK);
        // Fixed text built from the cache source name; no title is involved.
        String showText = StringUtils.getString(R.string.loading_prepare_tip, StringUtils.getString(R.string.loading_prepare_source_cache));
        showLoadingTip(showText);
        showLoadingSpeed();
        startLoadingAnimation();
    }

    public void showCouponUsed(String requestTitle) {
        showInternal(Color.BLACK);
        String showText;
        if (!TextUtils.isEmpty(requestTitle)) {
            showText = StringUtils.getString(R.string.loading_coupon_used_with_title,requestTitle);
        } else {
            showText = StringUtils.getString(R.string.loading_coupon_used);
        }
        showLoadingTip(showText);
        showLoadingSpeed();
        startLoadingAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hiding on detach stops the speed watch and the animation; when isDongle() is false this
        // still goes through the delayed MSG_HIDE.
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
