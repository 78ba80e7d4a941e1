/*
 * Shows a full-screen overlay after playback ends or the player goes idle: a timed history or
 * remote-control hint, or else a quest view supplied by UserQuestHelper. Player-mode, stop and
 * status properties arrive through the bound observer methods. These methods update the flags and
 * mLastPlayerMode, then either hide the overlay or schedule a show on mHandler after 500 ms. Every
 * show path goes through show(), which cancels pending work and replaces the single
 * FinishPromotionView held in mView. hide() fades that view out and drops it when the animation
 * ends, and per-day or per-status limits are kept in PromotionUIPreference.
 */
package com.telledex.promotionui.uis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.R;
import com.telledex.miscservice.UserQuestHelper;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.promotionui.StandalonePromotionUI;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;

public class VideoFinishPromotionUI extends StandalonePromotionUI {
    private static final String TAG = "VideoFinishPromotionUI";

    /**
     * The one overlay attached right now, or null; show() replaces it, and the end of hide()'s
     * animation clears it.
     */
    private FinishPromotionView mView;
    private Handler mHandler = new Handler();
    /**
     * Null until the first player_ui_mode update; onStatusUpdated only offers a quest view while
     * this is IDLE.
     */
    private PlayerPropObserver.WorkMode mLastPlayerMode;

    /**
     * Shows the current value, then decrements and reposts itself every second. For show(5) it
     * displays 5, 4, 3, 2, 1, 0 over five seconds, and the run at the sixth second finds -1 and
     * hides.
     */
    private Runnable mCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mView == null) return;
            if (mCountDown < 0) {
                hide();
                return;
            }
            mView.setCountDown(mCountDown--);
            mHandler.postDelayed(this, 1000);
        }
    };
    private Runnable mDelayShowHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            showHistory();
        }
    };
    private Runnable mDelayShowSaveWorryRunnable = new Runnable() {
        @Override
        public void run() {
            showSaveWorry();
        }
    };
    private Runnable mDelayShowNoviceRunnable = new Runnable() {
        @Override
        public void run() {
            noviceShowHide();
        }
    };
    /**
     * Clears the promotion_change property that showSaveWorry set, once its 30 second delay has
     * passed.
     */
    private Runnable mDelayCleanNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifySaveWrongState("");
        }
    };

    /**
     * Seconds still to display; only the countdown runnable changes it after show() seeds it.
     */
    private int mCountDown;
    /**
     * Raised by either of two stop properties and cleared when the player enters VIDEO mode;
     * showIfNeed needs it before offering the save-worry tip.
     */
    private boolean isNoneQimoStopOccured;
    private boolean isVideoCompleted;

    public VideoFinishPromotionUI(StateProperties prop, Context serviceContext) {
        super(prop, serviceContext);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void destory() {
        super.destory();
    }

    @StateProperties.PropObserver.BindProp("airplay_stop")
    public void onAirplayStop(Boolean b) {
        isNoneQimoStopOccured = true;
    }

    @StateProperties.PropObserver.BindProp("dlna_stop")
    public void onDlnaStop(Boolean b) {
        isNoneQimoStopOccured = true;
    }

    @StateProperties.PropObserver.BindProp("video_completed")
    public void onVideoCompleted(Boolean b) {
        isVideoCompleted = b;
    }

    /**
     * Hides only when the new mode is not IDLE and the previous one was not VIDEO; every other
     * change, including any move to IDLE, runs showIfNeed. For example, VIDEO to IDLE shows, and
     * IDLE to VIDEO hides.
     */
    @StateProperties.PropObserver.BindProp("player_ui_mode") @StateProperties.PropObserver.InMainThread
    public void onPlayerIdleChanged(PlayerPropObserver.WorkMode newMode) {
        // 当播放器UI展示出来时立即消除展示界面
        if (newMode != PlayerPropObserver.WorkMode.IDLE && mLastPlayerMode != PlayerPropObserver.WorkMode.VIDEO) {
            hide();
        } else {
            showIfNeed();
        }

        // Stored after the branch above, so the check there still compares against the previous
        // mode.
        mLastPlayerMode = newMode;

        // 播放器展示时复位下停止flag
        if (newMode == PlayerPropObserver.WorkMode.VIDEO) {
            // Both flags start over for each new playback, so an earlier stop or completion cannot
            // trigger a hint later.
            isNoneQimoStopOccured = false;
            isVideoCompleted = false;
        }
    }

    @StateProperties.PropObserver.AllowDuplicate
    @StateProperties.PropObserver.BindProp("status_update") @StateProperties.PropObserver.InMainThread
    public void onStatusUpdated(String status) {
        Log.d(TAG, "onStatusUpdated " + status + ", mLastPlayerMode" + mLastPlayerMode);
        // Any of these cases hides the overlay: the player is not idle, there is no network, the
        // status is null, or the status starts with neither finish nor extra.
        if (mLastPlayerMode != PlayerPropObserver.WorkMode.IDLE || !NetProfile.isAvaliable() || status == null || (!status.startsWith("finish") && !status.startsWith("extra"))) {
            setNoviceView(false, null);
        } else {
            // The key ends in today's local midnight in milliseconds, so the prize view is offered
            // at most once per day; if it was already shown, nothing changes.
            String key = "extra_finish" + genTimeZero();
            Log.d(TAG, "onStatusUpdated " + key);
            if (!PromotionUIPreference.getInstance().getPrizeShown(key)) {
                View view = UserQuestHelper.instance().getView(mContext, status);
                if (view != null) {
                    setNoviceView(true, view);
                    PromotionUIPreference.getInstance().setPrizeShown(key, true);
                } else {
                    setNoviceView(false, null);
                }
            }
        }
    }

    /**
     * Tries three hints in priority order, and the handled flag keeps a lower one from being
     * scheduled once a higher one is. Each is posted 500 ms later after removing any pending copy,
     * so repeated mode changes reschedule instead of stacking.
     */
    private void showIfNeed() {
        boolean handled = false;
        // The history tip needs the stored tip setting to be 1, the video not to have completed,
        // the v_from_tvgapp flag, one of six provider strings, and the preference's permission.
        if ("1".equals(SharePrefereceUtil.getInstance().getAppHistoryTip())
                && !isVideoCompleted
                && PlayerPropStaticAccesser.getProp().getBoolean("v_from_tvgapp", false)) {
            String provider = PlayerPropStaticAccesser.getProp().getString("v_provider", null);
            if (("iqiyi".equals(provider) || "baiduyun".equals(provider) || "acfun".equals(provider)
                    || "bilibili".equals(provider) || "mgtvapp".equals(provider) || "mgtv".equals(provider)) && PromotionUIPreference.getInstance().canShowHistory()) {
                // 视频观看完毕弹窗提示历史记录
                mHandler.removeCallbacks(mDelayShowHistoryRunnable);
                mHandler.postDelayed(mDelayShowHistoryRunnable, 500);
                handled = true;
            }
        }

        // Offered only after one of the two bound stop events, and only if the stored stop-tip
        // setting is 1.
        if (!handled && isNoneQimoStopOccured && "1".equals(SharePrefereceUtil.getInstance().getYoukuStopTip())) {
            String userset = SharePrefereceUtil.getInstance().getUserSetAppRemote();
            // Passes when the user setting is not true and is either false or backed by a false
            // app-remote flag. For example, null with getAppRemote() false passes, while true
            // always fails.
            if (!"true".equals(userset) && ("false".equals(userset) || !SharePrefereceUtil.getInstance().getAppRemote())) {
                // 优酷点播播放完毕弹窗提示优酷遥控器
                String provider = PlayerPropStaticAccesser.getProp().getString(
                        "v_provider", null);
                if ("youku".equals(provider) && PromotionUIPreference.getInstance()
                        .canShowSaveWorryFinish()) {
                    mHandler.removeCallbacks(mDelayShowSaveWorryRunnable);
                    mHandler.postDelayed(mDelayShowSaveWorryRunnable, 500);
                    handled = true;
                }
            }
        }

        // Fallback when neither hint applies: with network present, noviceShowHide decides later
        // from the quest status.
        if (!handled && NetProfile.isAvaliable()) {
            mHandler.removeCallbacks(mDelayShowNoviceRunnable);
            mHandler.postDelayed(mDelayShowNoviceRunnable, 500);
        }
    }

    /**
     * Cancels every pending show and the countdown, so two overlays requested close together
     * cannot both appear.
     */
    private void show(int countdown) {
        // 放置两个不同的界面再同一时间要求展示的情况
        mHandler.removeCallbacks(mDelayShowHistoryRunnable);
        mHandler.removeCallbacks(mDelayShowSaveWorryRunnable);
        mHandler.removeCallbacks(mDelayShowNoviceRunnable);
        mHandler.removeCallbacks(mCountDownRunnable);

        // The old view is removed at once, without the fade-out, before a fresh one is built.
        if (mView != null) {
            mView.clearAnima();
            removeView(mView);
            mView = null;
        }

        mView = new FinishPromotionView(mContext);
        WindowManager.LayoutParams l = new WindowManager.LayoutParams();

        l.width = WindowManager.LayoutParams.MATCH_PARENT;
        l.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Full-screen and translucent, so whatever lies below the overlay's own pixels stays
        // visible.
        l.format = PixelFormat.TRANSLUCENT;
        addView(mView, l);
        // A positive countdown selects the hint layout; zero selects the quest container used by
        // setNoviceView.
        mView.show(countdown > 0);
        mCountDown = countdown;

        // setup count down
        if (countdown > 0) {
            mHandler.post(mCountDownRunnable);
        }
    }

    private void showSaveWorry() {
        Log.d(TAG, "showSaveWorryFinish");
        // The countdown is 10, so the tip stays up for about eleven seconds before the runnable
        // hides it.
        show(10/* 10 seconds */);
        mView.setSaveWorryHelp();
        PromotionUIPreference.getInstance().showSaveWorryFinish();
        // Publishes help id 3 on promotion_change; the runnable posted next resets it to an empty
        // string.
        notifySaveWrongState("3");
        mHandler.postDelayed(mDelayCleanNotifyRunnable, 30000);

    }

    private void showHistory() {
        Log.d(TAG, "showHistory");
        // The countdown is 5, so the history tip hides itself after about six seconds.
        show(5/* 5 seconds */);
        mView.setHistoryHelp();
        PromotionUIPreference.getInstance().showHistory();
    }

    /**
     * Cancels pending shows and the countdown even when no view exists, so a show scheduled just
     * before cannot appear afterwards.
     */
    private void hide() {
        mHandler.removeCallbacks(mDelayShowHistoryRunnable);
        mHandler.removeCallbacks(mDelayShowSaveWorryRunnable);
        mHandler.removeCallbacks(mDelayShowNoviceRunnable);
        mHandler.removeCallbacks(mCountDownRunnable);
        if (mView != null) {
            mView.hide(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Rechecked because mView can already be null by the time the animation ends.
                    if (mView != null) {
                        removeView(mView);
                        mView = null;
                    }
                }
            });
            // Reported only when a view was present to hide.
            UserQuestHelper.instance().notifyMcDisplay(false);
        }
    }

    private void notifySaveWrongState(String helpId) {
        // The value goes onto the shared state properties under promotion_change, where observers
        // bound to that name receive it.
        getProp().set("promotion_change", helpId);
    }

    private void setNoviceView(boolean show, View view) {
        Log.d(TAG, "setNoviceView " + show + ", " + view);
        if (show) {
            // show(0) builds a new view with the quest container visible and starts no countdown,
            // so the quest view stays until something hides it.
            show(0);
            mView.setNovice(view);
            UserQuestHelper.instance().notifyMcDisplay(show);
        } else {
            hide();
        }
    }

    /**
     * Maps the quest status prefix to an action: null or hide hides; wait shows once per status,
     * gated by a system property; do always shows; finish shows once per day; extra only syncs.
     * Any other status leaves the overlay as it is.
     */
    private void noviceShowHide() {
        String current = UserQuestHelper.instance().getDrawableStatus();
        Log.d(TAG, "noviceShowHide " + current);
        if (current == null || current.equals("hide")) {
            setNoviceView(false, null);
        } else if (current.startsWith("wait")) {
            // Requires the system property persist.sys.activate.show to be exactly 1 and this
            // exact status string not yet marked as shown.
            if (SystemProperties.get("persist.sys.activate.show", "").equals("1")
                    && !PromotionUIPreference.getInstance().getJoinShown(current)) {
                View view = UserQuestHelper.instance().getView(mContext, current);
                if (view != null) {
                    setNoviceView(true, view);
                    PromotionUIPreference.getInstance().setJoinShown(current, true);
                } else {
                    setNoviceView(false, null);
                }
            } else {
                setNoviceView(false, null);
            }
        } else if (current.startsWith("do")) {
            // Unlike the other prefixes, a do status has no shown-once limit and is offered on
            // each call.
            View view = UserQuestHelper.instance().getView(mContext, current);
            if (view != null) {
                setNoviceView(true, view);
            } else {
                setNoviceView(false, null);
            }
        } else if (current.startsWith("finish")) {
            // Shares its daily key with onStatusUpdated, so a prize shown by either path is not
            // shown again that day by the other.
            String key = "extra_finish" + genTimeZero();
            Log.d(TAG, "noviceShowHide " + key);
            if (!PromotionUIPreference.getInstance().getPrizeShown(key)) {
                View view = UserQuestHelper.instance().getView(mContext, current);
                if (view != null) {
                    setNoviceView(true, view);
                    PromotionUIPreference.getInstance().setPrizeShown(key, true);
                } else {
                    setNoviceView(false, null);
                }
            }
        } else if (current.startsWith("extra")) {
            // Leaves any current overlay in place and only asks the helper to sync.
            UserQuestHelper.instance().syncRemote();
        }
    }

    /**
     * Returns the current day's local midnight in epoch milliseconds as a string, so the value
     * stays the same throughout one day and changes at the next midnight.
     */
    private String genTimeZero() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return String.valueOf(c.getTimeInMillis());
    }

    /**
     * Holds two alternative areas: mLayout for the timed hints and mLayoutNovice for quest views.
     * show() makes one of them visible and hides the other.
     */
    public static class FinishPromotionView extends FrameLayout {
        private ImageView mBgImageView;
        private ImageView mTipImageView;
        private ImageView mGuideImageView;
        private TextView mCountDownView;
        private FrameLayout mLayout;
        private Animation mShowAnima;
        private Animation mHideAnima;
        private int mHighLightColor;

        private FrameLayout mLayoutNovice;

        public FinishPromotionView(Context context) {
            super(context);
            mShowAnima = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            mHideAnima = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            // Inflates the layout into this view itself, so the findViewById calls below search
            // its own children.
            inflate(getContext(), R.layout.promotion_video_finish, this);
            mBgImageView = (ImageView) findViewById(R.id.promotion_finish_bg);
            mTipImageView = (ImageView) findViewById(R.id.promotion_finish_tip);
            mGuideImageView = (ImageView) findViewById(R.id.promotion_finish_guide);
            mCountDownView = (TextView) findViewById(R.id.promotion_finish_countdown);
            mLayout = (FrameLayout) findViewById(R.id.promotion_finish_layout);
            mHighLightColor = getResources().getColor(R.color.highlight_text_color);

            // For this account type, the background image is replaced with plain black.
            if (UserInfoHolder.getInstance().isVIPTVGuo()) {
                mBgImageView.setImageDrawable(new ColorDrawable(Color.BLACK));
            }

            mLayoutNovice = (FrameLayout) findViewById(R.id.promotion_novice_content);
        }

        public void setCountDown(int countdown) {
            String countDownStr = Integer.toString(countdown);
            String definitionTip = String.format(StringUtils.getString(R.string.promotion_countdown_dismiss), countDownStr);
            SpannableString tip = new SpannableString(definitionTip);
            // Colours the characters from index 3 up to, but not including, 4 plus the digit count
            // of the formatted string. For example, 10 gives the range 3 to 6.
            tip.setSpan(new ForegroundColorSpan(mHighLightColor), 3, 4 + countDownStr.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mCountDownView.setText(tip);
        }

        public void setSaveWorryHelp() {
            mTipImageView.setImageResource(R.drawable.saveworry_finish_tip);
            mGuideImageView.setImageResource(R.drawable.saveworry_guide);
        }

        public void setHistoryHelp() {
            mTipImageView.setImageResource(R.drawable.history_finish_tip);
            mGuideImageView.setImageResource(R.drawable.history_guide);
        }

        public void show(boolean anim) {
            if (anim) {
                mLayout.setVisibility(View.VISIBLE);
                mLayout.startAnimation(mShowAnima);
                // The hour comes from the device's default time zone; the locale argument does not
                // change it.
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // The background is fully opaque from 08:00 to 19:59 and 80 percent opaque
                // otherwise.
                if (hour >= 8 && hour < 20) {
                    mBgImageView.setAlpha(1f);
                } else {
                    mBgImageView.setAlpha(0.8f);
                }
                mLayoutNovice.setVisibility(View.GONE);
            } else {
                mLayout.setVisibility(View.GONE);
                mLayoutNovice.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Replaces the listener on the shared fade-out animation each call, so only the latest
         * caller is notified.
         */
        public void hide(Animation.AnimationListener l) {
            if (mLayout.getVisibility() == View.VISIBLE) {
                mHideAnima.setAnimationListener(l);
                mLayout.startAnimation(mHideAnima);
                mLayout.setVisibility(View.GONE);
            } else {
                // The quest path has no animation, so it calls onAnimationEnd directly and the
                // caller's cleanup runs synchronously.
                mLayoutNovice.setVisibility(View.GONE);
                l.onAnimationEnd(mHideAnima);
            }
        }

        /**
         * Only mLayout is animated, so stopping its animation is enough before the view is
         * discarded.
         */
        public void clearAnima() {
            mLayout.clearAnimation();
        }

        public void setNovice(View view) {
            // Centres the supplied view at its own size; since show() always builds a new
            // FinishPromotionView first, the container holds only this view.
            LayoutParams l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            l.gravity = Gravity.CENTER;
            mLayoutNovice.addView(view, l);
        }
    }
}
