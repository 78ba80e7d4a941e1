/*
 * Shows timed promotional guide overlays during video playback. The container subscribes to shared
 * state properties and reacts to volume, seek, playback, voice and traffic events by queuing
 * delayed messages on a main-thread handler. When a message arrives, the handler checks whether
 * the nested view may preempt the guide on screen, then loads the guide, shows it and schedules an
 * auto-hide. The view records the priority of the current guide and publishes its visibility to a
 * shared property. The outer class creates the container for a host and tears it down through
 * disableUI.
 */
package com.telledex.promotionui.uis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.promotionui.EmbeddedPromotionUI;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.tvguotools.util.StateProperties.PropObserver;
import com.telledex.tvguotools.util.StateProperties.PropObserver.BindProp;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VideoPlayPromotionUI extends EmbeddedPromotionUI {
    /**
     * Bound to the shared properties as an observer from construction until disableUI. All delayed
     * guides go through mHandler, so each is re-armed with removeMessages before sending, which
     * keeps at most one pending copy of each type.
     */
    public class VideoPlayPromotionContainer extends FrameLayout implements Handler.Callback, PropObserver {

        /**
         * Starts at Long.MAX_VALUE so that uptime minus it is negative, which makes onNotQimoSeek
         * return early until the first media_played event records a real time.
         */
        private long mMediaPlayedTime = Long.MAX_VALUE;
        /**
         * Counts seeks inside the current 60-second window that started at mUserSeekTime; both are
         * reset on each media_played.
         */
        private int mUserSeekCount;
        private long mUserSeekTime;
        /**
         * Uses the main looper, so every show and hide touches views on the UI thread whatever
         * thread the property callbacks arrive on.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper(), this);
        private VideoPlayPromotionView mView;

        @SuppressLint("RtlHardcoded")
        public VideoPlayPromotionContainer(Context context) {
            super(context);

            mView = new VideoPlayPromotionView(context);
            // The guide view sits in the bottom-right corner at the size given by the two
            // dimension resources.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.dimen_600dp),
                    getResources().getDimensionPixelSize(R.dimen.dimen_250dp));
            lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            addView(mView, lp);

            getProp().addObserver(this);
            // Publishes "not visible" at creation, before any guide has called show.
            getProp().set(PROP_UI_VISIBILITY, false);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false leaves the message unhandled.
            if (mView == null)
                return false;

            // Each show case only displays when allowShow accepts its priority, then schedules
            // MSG_HIDE: 6 s for image guides, 8 s for voice and traffic guides. A rejected request
            // is dropped, not retried.
            switch (msg.what) {
            case MSG_HIDE:
                mView.hide();
                mView.setNoneGuide();
                return true;
            case MSG_SHOW_EARPHONE:
                if (mView.allowShow(PRI_SHOW_EARPHONE)) {
                    Log.d(TAG, "showEarphonePlay");
                    mView.setEarphoneGuide();
                    mView.show();
                    // Records the display in the preference store, which is then consulted by
                    // canShowEarphonePlay before the next scheduling.
                    PromotionUIPreference.getInstance().showEarphonePlay();
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, 6000);
                }
                return true;
            case MSG_SHOW_DOLBY:
                if (mView.allowShow(PRI_SHOW_DOLBY)) {
                    Log.d(TAG, "showDolbyPlay");
                    mView.setDolbyGuide();
                    mView.show();
                    PromotionUIPreference.getInstance().showDolbyPlay();
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, 6000);
                }
                return true;
            case MSG_SHOW_SAVEWORRY:
                if (mView.allowShow(PRI_SHOW_SAVEWORRY)) {
                    Log.d(TAG, "showSaveWorryPlay");
                    mView.setSaveWorryGuide();
                    mView.show();
                    PromotionUIPreference.getInstance().showSaveWorryPlay();
                    // Raises promotion_change to "1" while this guide is up; MSG_CLEAN_NOTIFY
                    // resets it to an empty string 30 s later, well after the 6 s hide.
                    notifySaveWrongState("1");
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, 6000);
                    mHandler.sendEmptyMessageDelayed(MSG_CLEAN_NOTIFY, 30000);
                }
                return true;
            case MSG_CLEAN_NOTIFY :
                notifySaveWrongState("");
                return true;
            case MSG_SHOW_PLAYSPEED:
                if (mView.allowShow(PRI_SHOW_PLAYSPEED)) {
                    Log.d(TAG, "showPlaySpeed");
                    mView.setPlaySpeedGuide();
                    mView.show();
                    PromotionUIPreference.getInstance().showPlaySpeed();
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, 6000);
                }
                return true;
            case MSG_SHOW_VOICE_START :
                if (mView.allowShow(PRI_SHOW_VOICE_START)) {
                    Log.d(TAG, "showVoiceStart");
                    mView.setVoiceStartGuide();
                    mView.show();
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, 8000);
                }
                return true;
            case MSG_SHOW_MOBILE_TRAFFIC_FIRST :
                if (mView.allowShow(PRI_SHOW_MOBILE_TRAFFIC_FIRST)) {
                    Log.d(TAG, "showMobileTrafficFirst");
                    // msg.obj carries {type label, threshold text}, built in onMediaPlayed.
                    String[] arr = (String[])msg.obj;
                    mView.setMobileTrafficFirst(arr[0], arr[1]);
                    mView.show();
                    PromotionUIPreference.getInstance().showMobileTrafficFirst();
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, 8000);
                }
                return true;
            case MSG_SHOW_MOBILE_TRAFFIC_OVER :
                if (mView.allowShow(PRI_SHOW_MOBILE_TRAFFIC_OVER)) {
                    Log.d(TAG, "showMobileTrafficOver");
                    String[] arr = (String[])msg.obj;
                    mView.setMobileTrafficOver(arr[0], arr[1]);
                    mView.show();
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, 8000);
                }
                return true;
            default:
                return false;
            }
        }

        @BindProp("volume_adjust")
        public void onVolumeAdjusted(Integer value) {
            // Only the value -1 is acted on; any other volume_adjust value is ignored.
            if (value.intValue() == -1) {
                if ("1".equals(SharePrefereceUtil.getInstance().getEarphoneTip())) {
                    Calendar cal = Calendar.getInstance(Locale.CHINA);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    // Accepts the hours 22, 23 and 0 through 5 of the local calendar, so 21:59 is
                    // out and 05:59 is in.
                    if (hour <= 5 || hour >= 22) {
                        int def = PlayerPropStaticAccesser.getProp().getInt(
                                "v_definition", Integer.MIN_VALUE);
                        // only non-dolby version can show earphone guide.
                        if (!VideoDefinition.isQiyiDolby(def)) {
                            if (PromotionUIPreference.getInstance()
                                    .canShowEarphonePlay()) {
                                // Rescheduling resets the 5 s delay, so repeated -1 events
                                // postpone the guide rather than stack copies.
                                mHandler.removeMessages(MSG_SHOW_EARPHONE);
                                mHandler.sendEmptyMessageDelayed(
                                        MSG_SHOW_EARPHONE, 5000);
                            }
                        }
                    }
                }
            }
        }

        @BindProp("not_qimo_seek")
        public void onNotQimoSeek(Boolean value) {
            // Ignores seeks within 3 s of playback start, e.g. a seek at 2.5 s after media_played
            // is dropped and one at 3.2 s goes on.
            if (SystemClock.uptimeMillis() - mMediaPlayedTime < 3000)
                return;

            if ("1".equals(SharePrefereceUtil.getInstance() .getTencentSeekTip())) {
                String userSetSaveWorry = SharePrefereceUtil.getInstance().getUserSetAppRemote();
                // Skips the guide when the user explicitly set the remote option to "true", or
                // left it unset (anything but "false") while getAppRemote returns true; only an
                // explicit "false", or an unset value with getAppRemote false, continues.
                if ("true".equals(userSetSaveWorry)
                        || (!"false".equals(userSetSaveWorry) && SharePrefereceUtil
                                .getInstance().getAppRemote()))
                    return;

                final String videoProvider = PlayerPropStaticAccesser .getProp().getString("v_provider", null);
                // The guide is limited to the single provider value compared here; a null provider
                // never matches.
                if ("tencent".equals(videoProvider)) {
                    if (PromotionUIPreference.getInstance()
                            .canShowSaveWorryPlay()) {
                        mHandler.removeMessages(MSG_SHOW_SAVEWORRY);
                        // Sent without delay, so the guide appears right after the qualifying
                        // seek.
                        mHandler.sendEmptyMessage(MSG_SHOW_SAVEWORRY);
                    }
                }
            }
        }

        @BindProp("media_played")
        public void onMediaPlayed(int[] value) {
            // A new media starts a fresh seek-counting window and restarts the 3 s grace period
            // used by onNotQimoSeek.
            mUserSeekCount = 0;
            mUserSeekTime = 0;
            mMediaPlayedTime = SystemClock.uptimeMillis();

            // The traffic checks run only in LTE mode and when traffic_tip_show is true or unset.
            if (RK4GUtils.isInLTEMode()) {
                if (getProp().getBoolean("traffic_tip_show", true)) {
                    boolean dayAlarmOn = false, dayOverAlarm = false, monthAlarmOn = false, monthOverAlarm = false;
                    long dayAlarm = 0, monthAlarm = 0;

                    // Each returned entry describes one limit; entries of any type other than 0 or
                    // 1 are ignored, and an empty list leaves both alarms off so nothing is
                    // scheduled.
                    List<MiscServiceHelper.TrafficInfo> list = MiscServiceHelper .getInstance()
                            .getMobileTraffic(-281474976710656L, null);

                    // type 0 is the daily limit, type 1 the monthly one
                    for (MiscServiceHelper.TrafficInfo ti : list) {
                        switch (ti.type) {
                        case 0:
                            dayAlarmOn = ti.alarmOnOff();
                            dayOverAlarm = ti.overAlarm();
                            dayAlarm = ti.alarm();
                            break;
                        case 1:
                            monthAlarmOn = ti.alarmOnOff();
                            monthOverAlarm = ti.overAlarm();
                            monthAlarm = ti.alarm();
                            break;
                        }
                    }

                    if (dayAlarmOn || monthAlarmOn) {
                        // An exceeded limit outranks a first-time notice. Among exceeded limits
                        // the monthly one wins, so if both daily and monthly are over, the monthly
                        // label and threshold are shown.
                        if (dayOverAlarm || monthOverAlarm) {
                            String type, thres;
                            if (monthOverAlarm) {
                                type = StringUtils.getString(R.string.tomonth_text);
                                // The alarm value is divided by 1024 three times and printed with
                                // one decimal, e.g. 1610612736 becomes "1.5".
                                thres = String.format("%.1f", monthAlarm / 1024.0f / 1024.0f / 1024.0f);
                            } else {
                                type = StringUtils.getString(R.string.today_text);
                                thres = String.format("%.1f", dayAlarm / 1024.0f / 1024.0f / 1024.0f);
                            }
                            mHandler.removeMessages(MSG_SHOW_MOBILE_TRAFFIC_OVER);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_MOBILE_TRAFFIC_OVER, new String[] {type, thres }), 5000);

                        } else {
                            // The first-time notice appears only while the preference says it is
                            // still needed; it prefers the daily limit when both are enabled.
                            if (PromotionUIPreference.getInstance().needShowMobileTrafficFirst()) {
                                String type, thres;
                                if (dayAlarmOn) {
                                    type = StringUtils.getString(R.string.day_text);
                                    thres = String.format("%.1f", dayAlarm / 1024.0f / 1024.0f / 1024.0f);
                                } else {
                                    type = StringUtils.getString(R.string.month_text);
                                    thres = String.format("%.1f", monthAlarm / 1024.0f / 1024.0f / 1024.0f);
                                }
                                mHandler.removeMessages(MSG_SHOW_MOBILE_TRAFFIC_FIRST);
                                mHandler.sendMessageDelayed(mHandler .obtainMessage(MSG_SHOW_MOBILE_TRAFFIC_FIRST, new String[] {type, thres }), 5000);
                            }
                        }
                    }
                }
            }

            // A null definition array skips the dolby check, but only after the traffic checks
            // above have run.
            if (value == null)
                return;

            if ("1".equals(SharePrefereceUtil.getInstance().getDolbyTip())) {
                boolean hasDolby = false;
                // One dolby-capable definition among the offered ones is enough to schedule the
                // guide.
                for (int def : value) {
                    if (VideoDefinition.isQiyiDolby(def)) {
                        hasDolby = true;
                        break;
                    }
                }
    
                if (hasDolby) {
                    if (PromotionUIPreference.getInstance().canShowDolbyPlay()) {
                        mHandler.removeMessages(MSG_SHOW_DOLBY);
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_DOLBY, 5000);
                    }
                }
            }
        }

        @BindProp("user_seek")
        public void onUserSeek(Long position) {
            long now = SystemClock.uptimeMillis();
            // Opens a new window when more than 60 s have passed since the window start, e.g.
            // seeks at 0 s, 20 s and 50 s reach the count of 3, while a seek at 70 s restarts the
            // count at 1.
            if (now - mUserSeekTime > 60 * 1000) {
                mUserSeekCount = 0;
                mUserSeekTime = now;
            }

            ++mUserSeekCount;
            // Only the exact third seek triggers; a fourth or fifth seek in the same window does
            // not schedule it again.
            if (mUserSeekCount == 3) {
                if ("1".equals(SharePrefereceUtil.getInstance()
                        .getPlaySpeedTip())) {
                    if (PromotionUIPreference.getInstance().canShowPlaySpeed()) {
                        mHandler.removeMessages(MSG_SHOW_PLAYSPEED);
                        mHandler.sendEmptyMessage(MSG_SHOW_PLAYSPEED);
                    }
                }
            }
        }

        @BindProp("voice_start")
        public void onVoiceStart(Boolean value) {
            Log.d(TAG, "onVoiceStart");
            // Every voice_start event pushes the guide 5 s later; no preference gate applies to
            // this one.
            mHandler.removeMessages(MSG_SHOW_VOICE_START);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_VOICE_START, 5000);
        }

        @BindProp("media_state")
        public void onStateChanged(PlayerState toState) {
            Log.d(TAG, "onStateChanged, " + toState);
            // Playing, buffering and paused keep pending guides; any other state cancels every
            // queued message, clears the promotion_change flag to "0" and hides the view at once.
            switch (toState) {
            case PLAYING:
            case BUFFERING:
            case PAUSED:
                break;
            default:
                mHandler.removeMessages(MSG_SHOW_MOBILE_TRAFFIC_FIRST);
                mHandler.removeMessages(MSG_SHOW_MOBILE_TRAFFIC_OVER);
                mHandler.removeMessages(MSG_CLEAN_NOTIFY);
                mHandler.removeMessages(MSG_HIDE);
                mHandler.removeMessages(MSG_SHOW_DOLBY);
                mHandler.removeMessages(MSG_SHOW_EARPHONE);
                mHandler.removeMessages(MSG_SHOW_PLAYSPEED);
                mHandler.removeMessages(MSG_SHOW_SAVEWORRY);
                mHandler.removeMessages(MSG_SHOW_VOICE_START);
                notifySaveWrongState("0");
                // Sent rather than called directly, so the hide runs through handleMessage after
                // the removals above and also resets the priority via setNoneGuide.
                mHandler.sendEmptyMessage(MSG_HIDE);
                break;
            }
        }

        private void notifySaveWrongState(String value) {
            // Writes to the outer UI's property store, the same store getProp returns elsewhere in
            // this file.
            VideoPlayPromotionUI.this.getProp().set("promotion_change", value);
        }

        /**
         * Detaches from property updates first so no new messages are queued, then drops pending
         * messages and stops animations through mView.clear.
         */
        public void disableUI() {
            getProp().removeObserver(this);
            mHandler.removeMessages(MSG_HIDE);
            mHandler.removeMessages(MSG_SHOW_DOLBY);
            mHandler.removeMessages(MSG_SHOW_EARPHONE);
            mHandler.removeMessages(MSG_SHOW_SAVEWORRY);
            mHandler.removeMessages(MSG_SHOW_VOICE_START);
            mView.clear();
        }
    }
    /**
     * Holds two alternative display areas: mNewImage for the single-image guides and mLayout for
     * the image and traffic text groups. mIsNewImage chooses which one show reveals, and mPriority
     * is what allowShow compares against.
     */
    public class VideoPlayPromotionView extends FrameLayout {
        private boolean mIsNewImage;
        /**
         * Lower numbers take precedence; setNoneGuide sets it to Integer.MAX_VALUE so any guide
         * may replace an empty view.
         */
        private int mPriority;
        private ImageView mNewImage;
        private FrameLayout mLayout;
        private ImageView mImage;
        private ViewGroup mTrafficFirst;
        private ViewGroup mTrafficOver;
        private Animation mShowAnima;
        private Animation mHideAnima;
        private int mHighLightColorA;

        public VideoPlayPromotionView(Context context) {
            super(context);
            mShowAnima = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            mHideAnima = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            inflate(context, R.layout.promotion_video_play, this);
            mNewImage = (ImageView) findViewById(R.id.promotion_play_new_image);
            mImage = (ImageView) findViewById(R.id.promotion_play_image);
            mTrafficFirst = (ViewGroup) findViewById(R.id.promotion_play_traffic_first);
            mTrafficOver = (ViewGroup) findViewById(R.id.promotion_play_traffic_over);
            mLayout = (FrameLayout) findViewById(R.id.promotion_play_layout);
            mHighLightColorA = getResources().getColor(R.color.highlight_text_color);
        }

        public void setDolbyGuide() {
            mIsNewImage = true;
            mPriority = PRI_SHOW_DOLBY;
            mNewImage.setImageResource(R.drawable.dolby_play_guide);
        }

        public void setEarphoneGuide() {
            mIsNewImage = true;
            mPriority = PRI_SHOW_EARPHONE;
            mNewImage.setImageResource(R.drawable.earphone_play_guide);
        }

        /**
         * Goes in mLayout, so the other two children of that layout are hidden to leave only the
         * image.
         */
        public void setSaveWorryGuide() {
            mIsNewImage = false;
            mPriority = PRI_SHOW_SAVEWORRY;
            mImage.setImageResource(R.drawable.saveworry_play_guide);
            mImage.setVisibility(View.VISIBLE);
            mTrafficFirst.setVisibility(View.GONE);
            mTrafficOver.setVisibility(View.GONE);
        }

        public void setPlaySpeedGuide() {
            mIsNewImage = true;
            mPriority = PRI_SHOW_PLAYSPEED;
            mNewImage.setImageResource(R.drawable.speed_play_guide);
        }

        public void setVoiceStartGuide() {
            mIsNewImage = true;
            mPriority = PRI_SHOW_VOICE_START;
            mNewImage.setImageResource(R.drawable.voice_start);
        }

        public void setMobileTrafficFirst(String type, String threshold) {
            mIsNewImage = false;
            mPriority = PRI_SHOW_MOBILE_TRAFFIC_FIRST;
            SpannableString tip1 = new SpannableString( StringUtils.getString(R.string.mobile_traffic_first_tip1, type, threshold));
            // The span offsets are fixed positions in the formatted resource string; a change to
            // that text or to the placeholder order needs the offsets updated, or the colored
            // range shifts or runs past the end.
            tip1.setSpan(new ForegroundColorSpan(mHighLightColorA), 11, 13 + threshold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString tip2 = new SpannableString(StringUtils.getString(R.string.mobile_traffic_first_tip2));
            tip2.setSpan(new ForegroundColorSpan(mHighLightColorA), 4, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)mTrafficFirst.findViewById( R.id.promotion_play_traffic_first_text1)).setText(tip1);
            ((TextView)mTrafficFirst.findViewById( R.id.promotion_play_traffic_first_text2)).setText(tip2);
            mTrafficFirst.setVisibility(View.VISIBLE);
            mTrafficOver.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
        }

        public void setMobileTrafficOver(String type, String threshold) {
            mIsNewImage = false;
            mPriority = PRI_SHOW_MOBILE_TRAFFIC_OVER;
            SpannableString tip = new SpannableString(StringUtils.getString(R.string.mobile_traffic_over_tip, type, threshold));
            // Here the start also shifts by the type label length because the label precedes the
            // threshold in this string, e.g. a 2-character label and a 3-character threshold give
            // the span 13 to 18.
            tip.setSpan(new ForegroundColorSpan(mHighLightColorA), type.length() + 11, 13 + type.length() + threshold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)mTrafficOver.findViewById( R.id.promotion_play_traffic_over_text)).setText(tip);
            mTrafficOver.setVisibility(View.VISIBLE);
            mTrafficFirst.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
        }

        public void setNoneGuide() {
            mIsNewImage = false;
            mPriority = Integer.MAX_VALUE;
            mImage.setVisibility(View.GONE);
            mTrafficFirst.setVisibility(View.GONE);
            mTrafficOver.setVisibility(View.GONE);
        }

        public boolean allowShow(int priority) {
            // Allows showing when nothing is visible or the new priority is equal or lower in
            // number. For example, with an earphone guide (1) up, a save-worry request (0)
            // replaces it, while with a save-worry guide (0) up, a dolby request (1) is refused.
            return !isShowing() || mPriority >= priority;
        }

        public void show() {
            // Only one of the two areas is visible at a time; the other is set to GONE before the
            // fade-in starts.
            if (mIsNewImage) {
                mLayout.setVisibility(View.GONE);
                mNewImage.setVisibility(View.VISIBLE);
                mNewImage.startAnimation(mShowAnima);
            } else {
                mNewImage.setVisibility(View.GONE);
                mLayout.setVisibility(View.VISIBLE);
                mLayout.startAnimation(mShowAnima);
            }

            notifyVisibilityProbe(true);
        }

        public void hide() {
            // The fade-out is started only on the area that was visible, and both areas end up
            // GONE regardless.
            if (mNewImage.getVisibility() == View.VISIBLE)
                mNewImage.startAnimation(mHideAnima);
            mNewImage.setVisibility(View.GONE);
            if (mLayout.getVisibility() == View.VISIBLE)
                mLayout.startAnimation(mHideAnima);
            mLayout.setVisibility(View.GONE);

            notifyVisibilityProbe(false);
        }

        public boolean isShowing() {
            return mLayout.getVisibility() == View.VISIBLE
                    || mNewImage.getVisibility() == View.VISIBLE;
        }

        public void clear() {
            // Unlike hide, this stops animations without a fade and does not publish the
            // visibility property.
            mNewImage.clearAnimation();
            mNewImage.setVisibility(View.GONE);
            mLayout.clearAnimation();
            mLayout.setVisibility(View.GONE);
        }
        
        private final void notifyVisibilityProbe(boolean visibility) {
            // Other code reading this shared property sees true after show and false after hide.
            getProp().set(PROP_UI_VISIBILITY, visibility);
        }
    }

    private static final String TAG = "VideoPlayPromotionUI";
    private static final String PROP_UI_VISIBILITY = "video_play_promui_visibility";
    
    // msg
    private static final int MSG_HIDE = 0;
    /**
     * Message codes for mHandler; each must stay distinct because removeMessages works by code.
     */
    private static final int MSG_SHOW_EARPHONE = 1;
    private static final int MSG_SHOW_DOLBY = 2;
    private static final int MSG_SHOW_SAVEWORRY = 3;
    private static final int MSG_CLEAN_NOTIFY = 4;
    private static final int MSG_SHOW_PLAYSPEED = 5;
    private static final int MSG_SHOW_VOICE_START = 6;
    private static final int MSG_SHOW_MOBILE_TRAFFIC_FIRST = 7;
    private static final int MSG_SHOW_MOBILE_TRAFFIC_OVER = 8;

    // priority
    private static final int PRI_SHOW_EARPHONE = 1;
    /**
     * Lower value wins in allowShow; equal values may replace each other.
     */
    private static final int PRI_SHOW_DOLBY = 1;
    private static final int PRI_SHOW_SAVEWORRY = 0;
    private static final int PRI_SHOW_PLAYSPEED = 0;
    private static final int PRI_SHOW_VOICE_START = 1;
    private static final int PRI_SHOW_MOBILE_TRAFFIC_FIRST = 0;
    private static final int PRI_SHOW_MOBILE_TRAFFIC_OVER = 0;

    public VideoPlayPromotionUI(StateProperties prop) {
        super(prop);
    }

    @Override
    public String getKey() {
        // Key under which the host identifies this promotion UI.
        return "play";
    }

    @Override
    public View createView(Context context) {
        // Each call builds a new container, which registers itself as an observer right away.
        return new VideoPlayPromotionContainer(context);
    }

    @Override
    public void disableView(View view) {
        // Views of any other type are ignored, so only containers created by createView are torn
        // down.
        if (view instanceof VideoPlayPromotionContainer)
            ((VideoPlayPromotionContainer) view).disableUI();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void destory() {
        super.destory();
    }
}
