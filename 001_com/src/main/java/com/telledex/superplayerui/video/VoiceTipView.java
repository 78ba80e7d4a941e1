/*
 * Shows short voice-command result tips with a seconds countdown, through a TipQueue that drops
 * earlier tips with the same id. The queue's Displayer calls realShow and realDismiss. Hiding is
 * deferred through a handler message, so a show arriving right after a dismiss can cancel it and
 * just fade in the new text. A second message ticks the countdown until the tip expires.
 */
package com.telledex.superplayerui.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.utils.StringUtils;

public class VoiceTipView extends FrameLayout {
    private static final int MSG_DISMISS = 1;//dismiss voice tip
    private static final int MSG_COUNTDOWN = 3;
    private TipQueue mTipQueue;
    private TextView mText;
    private TextView mCountDown;
    private FrameLayout mLayout;
    private Animation mTipInAnima;
    private Animation mTipOutAnima;
    private Handler mHandler;

    public VoiceTipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VoiceTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VoiceTipView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mTipQueue = new TipQueue(new TipQueue.Displayer() {
            @Override
            public void show(int id, CharSequence msg, Object param, long dismissTime) {
                realShow(id, msg, param, dismissTime);
            }

            @Override
            public void dismiss(int id, CharSequence msg, Object param) {
                realDismiss(id, msg, param);
            }
        }, false);
        
        inflate(getContext(), R.layout.video_voice_tip, this);
        mTipInAnima = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mTipOutAnima = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

        mText = (TextView) findViewById(R.id.voice_tip_text);
        mCountDown = (TextView) findViewById(R.id.voice_tip_countdown);
        mLayout = (FrameLayout) findViewById(R.id.voice_tip_layout);

        setVisibility(GONE);

        // Created without a looper, so it uses the looper of the thread that builds the view;
        // MSG_COUNTDOWN carries the dismissTime as a Long in obj.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean processed = true;
                switch (msg.what) {
                    case MSG_DISMISS:
                        mHandler.removeMessages(MSG_COUNTDOWN);
                        dismissInternal();
                        startAnimation(mTipOutAnima);
                        break;
                    case MSG_COUNTDOWN:
                        setCountDown((Long) msg.obj);
                        break;
                    default:
                        processed = false;
                        break;
                }
                return processed;
            }
        });
    }

    /**
     * Posted rather than done at once: when the queue swaps tips it calls dismiss and then show in
     * one update, and realShow removes this pending message so the view is not hidden between
     * them.
     */
    private void realDismiss(int id, CharSequence msg, Object param) {
        mHandler.removeMessages(MSG_DISMISS);
        mHandler.sendEmptyMessage(MSG_DISMISS);
    }

    private void realShow(int id, CharSequence msg, Object param, long dismissTime) {
        mText.setText(msg);
        setCountDown(dismissTime);
        mLayout.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        // A pending dismiss means one tip is replacing another, so only the inner layout fades in;
        // otherwise the whole view fades in.
        if (mHandler.hasMessages(MSG_DISMISS)) {
            mHandler.removeMessages(MSG_DISMISS);
            mLayout.startAnimation(mTipInAnima);
        } else {
            startAnimation(mTipInAnima);
        }
        notifyVisibilityProbe(true);
    }

    /**
     * Rounds the remaining time up once more than 100 ms of a second is left, and schedules the
     * next tick for when the shown value changes. For example, 2500 ms left shows 3s with a tick
     * in 500 ms, and 2000 ms left shows 2s with a tick at once. At or past expiry it shows 0s and
     * stops ticking.
     */
    private void setCountDown(long dismissTime) {
        long lifeTime = dismissTime - SystemClock.uptimeMillis();
        long countDown = (lifeTime + 900) / 1000;
        long delayMillis = lifeTime % 1000;
        if (countDown < 0) {
            countDown = 0;
        }
        mCountDown.setText(countDown + "s");
        mHandler.removeMessages(MSG_COUNTDOWN);
        if (countDown > 0) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_COUNTDOWN, dismissTime),
                    delayMillis);
        }
    }

    private void dismissInternal() {
        setVisibility(GONE);
        mLayout.setVisibility(GONE);
        mText.setText(null);
        mCountDown.setText("0s");
        notifyVisibilityProbe(false);
    }

    public void showSuccessTip(String text) {
        String msg = StringUtils.getString(R.string.voice_cmd_succ_ai_tip);
        msg = String.format(msg, text);
        // Success tips use id 0 and priority 0, so they sort ahead of failure tips; both kinds
        // last 3000 ms.
        mTipQueue.show(0, msg, null, 0, 3000);
    }

    public void showFailTip(String text) {
        String msg = StringUtils.getString(R.string.voice_cmd_fail_ai_tip);
        msg = String.format(msg, text);
        mTipQueue.show(1, msg, null, 1, 3000);
    }

    public void dismissAll() {
        // Emptying the queue posts MSG_DISMISS through realDismiss; removing that message and
        // hiding directly skips the fade-out animation.
        mTipQueue.dismissAll();
        mHandler.removeMessages(MSG_DISMISS);
        mHandler.removeMessages(MSG_COUNTDOWN);
        dismissInternal();
    }

    /**
     * The probe is read from the view's tag under visibility_probe; with no tag nothing is
     * reported, and the probe itself ignores repeated values.
     */
    private final void notifyVisibilityProbe(boolean visibility) {
        VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) getTag(R.id.visibility_probe);
        if (probe != null) {
            probe.trigger(visibility);
        }
    }
}
