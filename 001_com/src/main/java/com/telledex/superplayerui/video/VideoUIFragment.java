/*
 * Drives the on-screen video player overlay from shared player state. Observer methods bound to
 * keys of a StateProperties instance turn each change into updates of the title, time bar, tips,
 * loading, pause, error, watermark, subtitle, danmaku and definition views. Key presses and clicks
 * become seek, pause, resume, definition and finish calls on the video controller read from that
 * same state. syncWithProp registers the fragment as observer and replays current values, and
 * every play-state change funnels through changePlayState, which also picks the error screen. When
 * mIsRk is set ("dialog mode") the overlay lives in a translucent full-screen dialog whose
 * visibility follows a VisibilityMonitor while the fragment's own view is a bare surface;
 * otherwise overlay and surface share one FrameLayout.
 */
package com.telledex.superplayerui.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.mediacenter.util.CloudErrorInfo;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.qimo.EarphoneController;
import com.telledex.multiscreen.qimo.UserInfoHolder;
import com.telledex.promotionui.PromotionUIInserter;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.simpleplayer.EnhancedSurfaceView;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.util.AudioTrackUtils;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.video.VideoModule;
import com.telledex.superplayerui.PlayerUIFragment;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.tvguotools.util.StateProperties.PropObserver;
import com.telledex.tvguotools.util.StateProperties.PropObserver.AllowDuplicate;
import com.telledex.tvguotools.util.StateProperties.PropObserver.BindProp;
import com.telledex.tvguotools.util.StateProperties.PropObserver.InMainThread;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.PlayerConfigUtils;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

/**
 * Lint's ValidFragment check is suppressed because the only constructor needs the StateProperties
 * instance, so the platform cannot rebuild this fragment through a no-argument constructor on its
 * own.
 */
@SuppressLint("ValidFragment")
public class VideoUIFragment extends PlayerUIFragment implements PlayerPropObserver, TipView.TipViewCallback, View.OnLayoutChangeListener, View.OnClickListener {
    public static final String TAG = "VideoUIFragment";
    /**
     * Milliseconds the title, time bar and control icon stay up after being shown. The END_SOON
     * tip uses HIDE_DELAY * 5 / 3 = 5000 ms, and the dialog waits this long after every monitored
     * view reports hidden before it is dismissed.
     */
    private static final int HIDE_DELAY = 3000;
    /**
     * Message codes for mHandler. The tip dismissal is queued rather than run inline so tipShow
     * can still cancel it, and both control bar codes are removed before either is sent, so only
     * the latest show or hide request runs.
     */
    private static final int MSG_DIMISS_TIP = 1;
    private static final int MSG_SHOW_CTRL_BAR = 2;
    private static final int MSG_HIDE_CTRL_BAR = 3;
    /**
     * Last play state seen by onPlayStateChanged, handed to changePlayState as the from state. It
     * is null until the first call, which syncWithProp makes while the view is created.
     */
    private PlayerPropObserver.PlayState mState;
    /**
     * True while a left or right press has had no long-press event, so onKeyUp does a single-step
     * seek; a long press clears it and onKeyUp then ends the continuous seek instead.
     */
    private boolean mIsSingleKey;
    /**
     * Set by the v_earphone_resync property and passed to the earphone prepare tip on the next
     * SEEK_SUCCESS, then cleared there, by syncWithProp and by resetFlag in non-playing states.
     */
    private boolean mIsReync;
    /**
     * True between SEEK_START and SEEK_SUCCESS or SEEK_FAIL. While it or mIsUISeeking is set,
     * onPositionChanged leaves the time bar at the seek target instead of jumping back to the
     * reported playback position.
     */
    private boolean mIsSeeking;
    /**
     * Set on entering PAUSED outside a UI seek; when the state then leaves PAUSED, changePlayState
     * hides the title, time bar and control icon at once. Seek events and the END_SOON tip clear
     * it because they schedule their own hiding.
     */
    private boolean mNeedCleanPauseUI;
    /**
     * Forces a black surface while the earphone prepare countdown runs. updateSurfaceBlackState
     * drops it whenever the timer is not started, and the timer's expiry callback clears it
     * explicitly.
     */
    private boolean mEarphoneSurfaceBlack;
    /**
     * Read once from the v_controller property in the constructor; many paths check it for null
     * before use.
     */
    private VideoModule.VideoController mController;
    /**
     * Root of the overlay views. In dialog mode it is the dialog's content view; otherwise it is
     * the fragment's own view and also receives clicks and layout-change callbacks.
     */
    private FrameLayout mLayout;
    /**
     * In dialog mode a separately created surface that becomes the fragment view; otherwise the
     * one inflated from the layout, which also reports its layout changes here.
     */
    private EnhancedSurfaceView mSurfaceView;
    private WaterMarkView mWaterMarkView;
    private TitleView mTitleView;
    private LoadingView mLoadingView;
    private RelativeLayout mControlBar;
    private TipView mTipView;
    private TimeBarView mTimeBarView;
    private PauseView mPauseView;
    private ControlIconView mControlIconView;
    private ErrorView mErrorWindow;
    /**
     * Each view has its own fade-in and fade-out instance loaded in initViewsAndAnimations, so
     * starting or clearing one view's fade never restarts another view's.
     */
    private Animation mTitleInAnima;
    private Animation mTitleOutAnima;
    private Animation mTimeBarInAnima;
    private Animation mTimeBarOutAnima;
    private Animation mCtrlBarInAnima;
    private Animation mCtrlBarOutAnima;
    private Animation mCtrlIconInAnima;
    private Animation mCtrlIconOutAnima;
    private Animation mTipInAnima;
    private Animation mTipOutAnima;
    private Animation mDefinitionBarInAnima;
    private Animation mDefinitionBarOutAnima;
    private Animation mPreviewImageInAnima;
    private Animation mPreviewImageOutAnima;
    /**
     * Created only in dialog mode by initVisibilityMonitor. Its users are reached only when
     * mDialog is non-null or through probe tags that exist only in that mode.
     */
    private VisibilityMonitor mVisibilityMonitor;
    /**
     * Counts down the earphone prepare tip. configEarphoneDismissTimer calls pause on it during
     * buffering and pause, resume during playback, and cancel in every other state.
     */
    private PauseableSimpleTimer mDismissEarphonePrepareTimer;
    /**
     * Seek thumbnail added at 272 x 178 px above the other overlay views; made visible only during
     * UI seeking while it reports isWorking.
     */
    private PreviewImageView mPreviewImageView;

    private TextView mSubtitleTextView;
    /**
     * Handed to the controller together with the surface; its visibility probe follows both the
     * v_danmaku_visible and v_danmaku_switch properties.
     */
    private FrameLayout mDanmakuContainer;
    private VoiceTipView mVoiceTipView;
    /**
     * Definition picker opened by the menu key. While it shows, enter, click and left/right keys
     * drive it instead of playback, and the time bar is kept hidden.
     */
    private DefinitionBarView mDefinitionBarView;

    /**
     * Full-screen translucent dialog hosting mLayout; created only in dialog mode and null
     * otherwise.
     */
    private Dialog mDialog;
    /**
     * Optional view from PromotionUIInserter; null when none is created, and every use here checks
     * for that.
     */
    private View mPromotionView;
    /**
     * Observer for the promotion view's visibility property, registered with PromotionUIMessager
     * in dialog mode and removed again in onDestroy.
     */
    private PropObserver mPromotionObserver;

    /**
     * True from UISEEK_START until the next seek event; it blocks position updates on the time bar
     * and stops PAUSED from setting mNeedCleanPauseUI.
     */
    private boolean mIsUISeeking;
    /**
     * Selects dialog mode; the constructor overwrites it from the hardware version before any view
     * is built.
     */
    private boolean mIsRk = true;

    /**
     * Stretch mode from v_video_stretch_mode: 0 fits the whole video inside the screen, 1 fills
     * the screen ignoring the aspect ratio, 2 covers the screen and lets the video overflow; any
     * other value keeps the full screen size with the video's ratio for the watermark.
     */
    private int mVideoStretchMode = 0;

    /**
     * Main-looper handler for control bar show and hide, delayed tip dismissal, and the delayed
     * hide, preview and dialog-dismiss runnables. dismissAll removes all of these, which is how
     * pending work is stopped on destroy and state resets.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If this dismissal lets the whole control bar fade out, the tip's own fade is
                // skipped so the two fades don't run on top of each other.
                case MSG_DIMISS_TIP:
                    if (!hideControlbar(true)) {
                        mTipView.startAnimation(mTipOutAnima);
                    } else {
                        mTipView.clearAnimation();
                    }
                    // Dismissing the earphone prepare tip also removes the loading icon that
                    // tipShow raised for it; hideLoadingIcon still keeps it while buffering.
                    if (msg.obj == TipView.TipConf.EARPHONE_PREPARE) {
                        hideLoadingIcon();
                    }
                    break;
                // Child animations are cleared so only the bar-level fade runs; the probe then
                // reports the bar visible, which keeps the dialog shown in dialog mode.
                case MSG_SHOW_CTRL_BAR: {
                    boolean hasAnima = (Boolean) msg.obj;
                    Log.d(TAG, hashCode() + " showControlBar, hasAnima: " + hasAnima);
                    mControlBar.setVisibility(View.VISIBLE);
                    mTipView.clearAnimation();
                    mTimeBarView.clearAnimation();
                    mControlIconView.clearAnimation();
                    mTitleView.clearAnimation();
                    mDefinitionBarView.clearAnimation();
                    if (hasAnima) {
                        mControlBar.startAnimation(mCtrlBarInAnima);
                    } else {
                        mControlBar.clearAnimation();
                    }
                    // The probe tag is only set by initVisibilityMonitor, so outside dialog mode
                    // it is null and nothing is reported.
                    VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) mControlBar.getTag(R.id.visibility_probe);
                    if (probe != null) {
                        probe.trigger(true);
                    }
                    break;
                }
                // Mirror of the show case. The bar becomes INVISIBLE, keeping its layout space,
                // and reporting it hidden may let the dialog be dismissed after HIDE_DELAY once
                // all probes are hidden.
                case MSG_HIDE_CTRL_BAR: {
                    boolean hasAnima = (Boolean) msg.obj;
                    Log.d(TAG, hashCode() + " hideControlBar, hasAnima: " + hasAnima);
                    mControlBar.setVisibility(View.INVISIBLE);
                    mTipView.clearAnimation();
                    mTimeBarView.clearAnimation();
                    mControlIconView.clearAnimation();
                    mTitleView.clearAnimation();
                    mDefinitionBarView.clearAnimation();
                    if (hasAnima) {
                        mControlBar.startAnimation(mCtrlBarOutAnima);
                    } else {
                        mControlBar.clearAnimation();
                    }
                    VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) mControlBar.getTag(R.id.visibility_probe);
                    if (probe != null) {
                        probe.trigger(false);
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The controller is taken from the shared state before any view exists. Dialog mode is chosen
     * when the hardware version equals 4, 5 or 7 and the plain layout is used for every other
     * value.
     */
    public VideoUIFragment(StateProperties prop) {
        super(prop);
        mController = mProp.get("v_controller");
        mDismissEarphonePrepareTimer = new PauseableSimpleTimer();
        int hardwareVersion = LandeRelFeatureUtils.getInstance().getHardwareVersion();
        mIsRk = hardwareVersion == 5 || hardwareVersion == 4 ||  hardwareVersion == 7;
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
        mDismissEarphonePrepareTimer.cancel();
        mProp.removeObserver(this);
        PromotionUIMessager.removeObserver(mPromotionObserver);

        this.dismissAll(true, true);
    }

    @Override
    public void onResume() {
        Log.d(TAG, hashCode() + " onResume");
        mController.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, hashCode() + " onPause");
        mController.pause();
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
        if (mDialog != null && !mVisibilityMonitor.isAllHide()) {
            mDialog.show();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, hashCode() + " onDetach");
        getActivity().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, hashCode() + " onCreateView");

        View ret;
        // Dialog mode: the overlay is inflated without its surface into a standalone layout shown
        // by a dialog, while the fragment returns a fresh surface that the controller renders
        // into.
        if (mIsRk) {
            mLayout = new FrameLayout(getActivity());
            initViewsAndAnimations(LayoutInflater.from(getActivity()), mLayout, false);

            // A dialog left from an earlier view creation is dismissed before the field is
            // replaced, so it does not stay on screen unreferenced.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // The dialog holds input focus, so its key callbacks forward to the fragment's
            // onKeyDown and onKeyUp and return their result unchanged.
            mDialog = new Dialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // The content view is set in onCreate, which the dialog runs on its first
                    // show().
                    setContentView(mLayout);
                }

                @Override
                public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
                    boolean res = VideoUIFragment.this.onKeyDown(keyCode, event);
                    if (res) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
                    boolean res = VideoUIFragment.this.onKeyUp(keyCode, event);
                    if (res) {
                        return true;
                    }
                    return false;
                }
            };
            mDialog.show();
            mSurfaceView = new EnhancedSurfaceView(getActivity());
            // initVisibilityMonitor must come before syncWithProp: the replayed play state reaches
            // updateSurfaceBlackState, which in dialog mode triggers mLayout's probe without a
            // null check.
            this.initVisibilityMonitor();
            this.syncWithProp();
            if (mController != null) {
                mController.setWindow(mSurfaceView);
                mController.setDanmakuContainer(mDanmakuContainer);
            }
            ret = mSurfaceView;
        } else {
            mLayout = new FrameLayout(getActivity());
            mLayout.setOnClickListener(this);
            mLayout.addOnLayoutChangeListener(this);
            this.initViewsAndAnimations(inflater, mLayout, true);
            if (mController != null) {
                mController.setWindow(mSurfaceView);
                mController.setDanmakuContainer(mDanmakuContainer);
            }

            // Sync runs after the controller has its window. At this point the layout has no size
            // yet, so onLayoutChange lays out the video area again once the layout is measured.
            this.syncWithProp();
            ret = mLayout;
        }
        return ret;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, hashCode() + " onDestroyView");
        this.disablePromotionUI();

        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Returns true for keys consumed here; unhandled keys reach PlayerUIFragment. Cases that break
     * without reassigning handled leave it true and consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, hashCode() + " onKeyDown, " + event.getKeyCode());
        @SuppressWarnings("UnusedAssignment")
        boolean handled = true;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mDefinitionBarView.isShowing()) {
                    mController.changeDefinition(mDefinitionBarView.getSelectedDefinition());
                    // After committing the picked definition, hiding the picker may let the whole
                    // control bar fade out.
                    hideDefinitionBar();
                } else if (mController != null) {
                    // The play state is read fresh from the property rather than from mState; any
                    // state other than PAUSED, including buffering or preparing, sends pause.
                    if (PlayState.PAUSED == mProp.get("v_play_state")) {
                        mController.resume();
                    } else {
                        mController.pause();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mDefinitionBarView.isShowing()) {
                    mDefinitionBarView.selectLeftDefinition();
                    break;
                }
                // The first down event of a press (repeat count 0) marks it single. Once the
                // platform flags the press as long, continuous seeking starts and the flag is
                // cleared, so onKeyUp ends the continuous seek instead of stepping.
                if (event.getRepeatCount() == 0) {
                    mIsSingleKey = true;
                }
                if (event.isLongPress()) {
                    mIsSingleKey = false;
                    if (mController != null) {
                        mController.seekLeftContinue();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mDefinitionBarView.isShowing()) {
                    mDefinitionBarView.selectRightDefinition();
                    break;
                }
                if (event.getRepeatCount() == 0) {
                    mIsSingleKey = true;
                }
                if (event.isLongPress()) {
                    mIsSingleKey = false;
                    if (mController != null) {
                        mController.seekRightContinue();
                    }
                }
                break;
            // With a non-empty definition list the picker opens and the time bar hides at once;
            // with a null or empty list the key falls through into the back-key case.
            case KeyEvent.KEYCODE_MENU:
                int[] definitionList = mProp.get("v_definition_list", null);
                if (definitionList != null && definitionList.length > 0) {
                    this.showDefinitionBar();
                    this.hideTimeBar(0);
                    break;
                }
            // Back first closes the definition picker; only when it is already closed does the
            // base class see the key.
            case KeyEvent.KEYCODE_BACK:
                if (mDefinitionBarView.isShowing()) {
                    hideDefinitionBar();
                    break;
                }
                handled = super.onKeyDown(keyCode, event);
                break;
            // While the earphone state is on, volume keys only show the no-volume tip and are
            // consumed; otherwise they fall through to the base class.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                if (mProp.getBoolean("v_earphone_state", false)) {
                    mTipView.showEarphoneNoVolume();
                    break;
                }
            }
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Completes left/right presses started in onKeyDown: a single press seeks one step, a long
     * press ends the continuous seek. Releases while the picker shows are consumed without
     * seeking, since the picker already moved on key down.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, hashCode() + " onKeyUp, " + event.getKeyCode());

        @SuppressWarnings("UnusedAssignment")
        boolean handled = true;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!mDefinitionBarView.isShowing()) {
                    if (mIsSingleKey) {
                        if (mController != null) {
                            mController.seekLeftSingle();
                        }
                    } else {
                        if (mController != null) {
                            mController.seekContinueEnd();
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!mDefinitionBarView.isShowing()) {
                    if (mIsSingleKey) {
                        if (mController != null) {
                            mController.seekRightSingle();
                        }
                    } else {
                        if (mController != null) {
                            mController.seekContinueEnd();
                        }
                    }
                }
                break;
            // Volume releases are consumed while the earphone state is on, matching onKeyDown so
            // the base class never sees half of a press.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                if (mProp.getBoolean("v_earphone_state", false)) {
                    break;
                }
            }
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }


    /**
     * Home key, double back and the reset long press call finish(true); moving to the background
     * and the no-network error call finish(false).
     */
    @Override
    protected void onResetLongPress() {
        if (mController != null) {
            mController.finish(true);
        }
    }

    /**
     * Reports the double back as handled only when there is a controller to finish; otherwise the
     * base class decides.
     */
    @Override
    protected boolean onDoubleClickBack() {
        boolean handled;
        if (mController != null) {
            handled = true;
            mController.finish(true);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onHomeKey() {
        Log.d(TAG, hashCode() + " onHomeKey");
        if (mController != null) {
            mController.finish(true);
        }
    }

    @Override
    public void onActivityMoveToBg() {
        Log.d(TAG, hashCode() + " onActivityMoveToBg");
        if (mController != null) {
            mController.finish(false);
        }
    }

    /**
     * Surface bounds changes reach the controller only when an edge moved. Layout changes
     * recompute the video area only when width or height changed, so moving the layout without
     * resizing is ignored.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v == mSurfaceView) {
            if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom)) {
                if (mController != null) {
                    mController.notifyWindowLayoutChanged(v, left, top, right, bottom);
                }
            }
        } else if (v == mLayout) {
            int width = right - left;
            int oldWidth = oldRight - oldLeft;

            int height = bottom - top;
            int oldHeight = oldBottom - oldTop;
            if (width != oldWidth || height != oldHeight) {
                Log.d(TAG, hashCode() + " onLayoutChange, w: " + width + ", h: " + height + ", ow: " + oldWidth + ", oh: " + oldHeight);
                // The stored area is laid out again because the screen size used in the ratio
                // calculation has changed.
                this.onVideoAreaChanged(mProp.get("v_video_area", null));
            }
        }
    }

    /**
     * Tip-view callback for a newly shown tip. A queued dismissal means a tip is replacing one
     * being hidden, so that message is dropped and the bar kept without a new fade. Otherwise the
     * bar is shown and the tip fades in only when the bar is not fading in itself.
     */
    @Override
    public void tipShow(TipView.TipConf tip) {
        Log.d(TAG, hashCode() + " tipShow");
        if (mHandler.hasMessages(MSG_DIMISS_TIP)) {
            mHandler.removeMessages(MSG_DIMISS_TIP);
            this.showControlbar(false);

            // The dropped message would have hidden the loading icon had it carried the earphone
            // prepare tip, so the icon is hidden here unless the new tip is that same one.
            if (tip != TipView.TipConf.EARPHONE_PREPARE) {
                hideLoadingIcon();
            }
        } else {
            if (!this.showControlbar(true)) {
                mTipView.startAnimation(mTipInAnima);
            } else {
                mTipView.clearAnimation();
            }
        }

        switch (tip) {
            // END_SOON keeps the title, time bar and control icon up for 3000 * 5 / 3 = 5000 ms
            // and cancels the pause-exit hiding, since these hides are already scheduled.
            case END_SOON: {
                this.showTitle();
                this.showTimeBar();
                this.showControlIcon();
                this.hideTitle(HIDE_DELAY * 5 / 3);
                this.hideTimeBar(HIDE_DELAY * 5 / 3);
                this.hideControlIcon(HIDE_DELAY * 5 / 3);
                this.mNeedCleanPauseUI = false;
                break;
            }
            case EARPHONE_PREPARE: {
                // The earphone prepare tip brings up the loading icon, which MSG_DIMISS_TIP
                // removes when the tip goes away.
                this.showLoadingIcon();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dismissal is queued on the handler instead of run inline, so a tipShow arriving before it
     * runs can cancel it and keep the bar steady.
     */
    @Override
    public void tipDismiss(TipView.TipConf tip) {
        Log.d(TAG, hashCode() + " tipDismiss");
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_DIMISS_TIP;
        msg.obj = tip;

        mHandler.sendMessage(msg);
    }

    @BindProp("v_stuck_tip")
    @InMainThread
    public void onStuckTip(Integer newValue) {
        Log.d(TAG, hashCode() + " onStuckTip, value: " + newValue);
        mTipView.showStuck(newValue);
    }

    /**
     * The long value is narrowed with intValue before it reaches the tip view.
     */
    @BindProp("v_history_tip")
    @InMainThread
    public void onHistoryTip(Long newValue) {
        Log.d(TAG, hashCode() + " onHistoryTip, value: " + newValue);
        mTipView.showHistory(newValue.intValue());
    }

    /**
     * Drives the time bar and preview through a seek. UISEEK_START sets mIsUISeeking, SEEK_START
     * sets mIsSeeking, and success or failure clears both, handing the time bar back to
     * onPositionChanged.
     */
    @InMainThread
    @BindProp("v_seek_event")
    public void onSeekEvent(SeekEvent newValue) {
        Log.d(TAG, hashCode() + " onSeekEvent, value: " + newValue);
        int seekPos;
        switch (newValue) {
            case SEEK_FAIL:
                // A failed seek puts the bar back on the reported playback position, when one is
                // known, removes the highlight and hides the preview.
                int pos = (int) mProp.getLong("v_position", -1);
                if (pos >= 0) {
                    mTimeBarView.setCurrentPosition(pos);
                }

                this.mTimeBarView.setCurrentPostionHighlight(false);
                if (mPreviewImageView.getVisibility() == View.VISIBLE) {
                    mPreviewImageView.setVisibility(View.INVISIBLE);
                    mPreviewImageView.startAnimation(mPreviewImageOutAnima);
                }
                mIsSeeking = false;
                mIsUISeeking = false;
                break;
            case SEEK_SUCCESS:
                // If the reported position is more than 15 s from the seek target, the target is
                // shown instead: target 600000 ms with position 30000 ms shows 600000, while
                // position 595000 ms is shown as is.
                seekPos = (int) mProp.getLong("v_seek_position", -1);
                pos = (int) mProp.getLong("v_position", -1);
                if (seekPos >= 0) {
                    if (Math.abs(seekPos - pos) > 15 * 1000)
                        pos = seekPos;
                }

                if (pos >= 0) {
                    mTimeBarView.setCurrentPosition(pos);
                }
                this.mTimeBarView.setCurrentPostionHighlight(false);
                if (mPreviewImageView.getVisibility() == View.VISIBLE) {
                    mPreviewImageView.setVisibility(View.INVISIBLE);
                    mPreviewImageView.startAnimation(mPreviewImageOutAnima);
                }
                // With the earphone on, the prepare tip and countdown restart after each
                // successful seek, in resync form if v_earphone_resync fired since the last one.
                if (mProp.getBoolean("v_earphone_state", false)) {
                    this.showEarphonePrepareAndCountDownDismiss(mIsReync);
                }
                // The resync marker is cleared only after the tip used it, so each resync affects
                // exactly one seek.
                mIsSeeking = false;
                mIsUISeeking = false;
                mIsReync = false;

                break;
            case SEEK_START:
                // The bar jumps to the target and is highlighted, and title, time bar and icon
                // auto-hide after HIDE_DELAY; any preview is hidden because the real seek is now
                // underway.
                seekPos = (int) mProp.getLong("v_seek_position", -1);
                if (seekPos >= 0) {
                    mTimeBarView.setCurrentPosition(seekPos);
                }

                this.mTimeBarView.setCurrentPostionHighlight(true);
                this.showTitle();
                this.showTimeBar();
                this.showControlIcon();
                this.hideTitle(HIDE_DELAY);
                this.hideTimeBar(HIDE_DELAY);
                this.hideControlIcon(HIDE_DELAY);
                this.mNeedCleanPauseUI = false;
                this.mIsUISeeking = false;
                this.mIsSeeking = true;
                if (this.mPreviewImageView.getVisibility() == View.VISIBLE) {
                    this.mPreviewImageView.setVisibility(View.INVISIBLE);
                    this.mPreviewImageView.startAnimation(mPreviewImageOutAnima);
                }
                break;
            case UISEEK_START:
                // Cursor moves show the bar and icon without scheduling a hide. seekPos is -1 when
                // no target is stored, in which case the bar keeps its old position.
                seekPos = (int) mProp.getLong("v_seek_position", -1);
                if (seekPos >= 0) {
                    mTimeBarView.setCurrentPosition(seekPos);
                }
                this.mTimeBarView.setCurrentPostionHighlight(true);
                this.showTimeBar();
                this.showControlIcon();
                this.mNeedCleanPauseUI = false;
                mIsUISeeking = true;
                mIsSeeking = false;

                // When the preview works, the title gives way to the thumbnail, whose margins put
                // its bottom centre on the cursor: cursor (500, 620) with a 272 x 178 view gives
                // leftMargin 500 - 136 = 364 and topMargin 620 - 178 = 442.
                if (this.mPreviewImageView.isWorking()) {
                    this.hideTitle(-1);
                    if (mPreviewImageView.getVisibility() != View.VISIBLE) {
                        mPreviewImageView.setVisibility(View.VISIBLE);
                        mPreviewImageView.startAnimation(mPreviewImageInAnima);
                    }

                    mPreviewImageView.updatePosition(seekPos);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPreviewImageView.getLayoutParams();
                    Point point = this.mTimeBarView.getCurrentPositionLocation();
                    lp.leftMargin = point.x - lp.width / 2;
                    lp.topMargin = point.y - lp.height;
                } else {
                    this.showTitle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both the old and new definition must be stored; Integer.MIN_VALUE is the missing-value
     * default, and an event with either one missing is dropped without any tip.
     */
    @InMainThread
    @BindProp("v_definition_event")
    public void onDefinitionEvent(ChangeEvent newValue) {
        Log.d(TAG, hashCode() + " onDefinitionEvent, value: " + newValue);
        int oldDefinition = mProp.getInt("v_old_definition", Integer.MIN_VALUE);
        int newDefinition = mProp.getInt("v_definition", Integer.MIN_VALUE);
        if ((newDefinition != Integer.MIN_VALUE) && (oldDefinition != Integer.MIN_VALUE)) {
            switch (newValue) {
                case START:
                    mTipView.showDefinitionChanging(oldDefinition, newDefinition);
                    // one-time power warning when switching to a high definition
                    if (SharePrefereceUtil.getInstance().getPowerDanger4kTip(false) == false) {
                        // The preference flag is set on the first START seen, whatever the target,
                        // so the 6000 ms toast appears only if that first change targets
                        // definition 10, 16 or 19.
                        SharePrefereceUtil.getInstance().setPowerDanger4kTip(true);
                        switch (newDefinition) {
                            case 10:
                            case 16:
                            case 19:
                                LandeRelToast.makeText(getActivity(), StringUtils.getString(R.string.power_danger_4k_tip), 6000).show();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case END:
                    // The preview is reconfigured for the new definition. On LTE or a hotspot the
                    // changed tip also carries the estimated remaining download size, which is
                    // empty when it cannot be computed.
                    previewImageConfigByDef();
                    String showString = "";
                    if(RK4GUtils.isInLTEMode() || NetProfile.isHotspot()){
                        showString = show4GVideoSizeNotify();
                    }
                    mTipView.showDefinitionChanged(oldDefinition, newDefinition,showString);
                    // With the earphone on, a finished definition change restarts the prepare tip
                    // and countdown without the resync form.
                    if (mProp.getBoolean("v_earphone_state", false)) {
                        this.showEarphonePrepareAndCountDownDismiss(false);
                    }
                    break;
                case FAILED:
                    // The failure tip takes the definitions as (new, old), the reverse of the
                    // other two tips.
                    mTipView.showDefinitionChangeFailed(newDefinition, oldDefinition);
                default:
                    break;
            }
        }
    }

    /**
     * Only records the resync; onSeekEvent uses it on the next successful seek.
     */
    @InMainThread
    @BindProp("v_earphone_resync")
    public void onEarphoneResync(Boolean newValue) {
        Log.d(TAG, hashCode() + " onEarphoneResync, value: " + newValue);
        mIsReync = true;
    }

    @InMainThread
    @BindProp("v_earphone_error")
    public void onEarphoneError(Boolean newValue) {
        Log.d(TAG, hashCode() + " onEarphoneError, value: " + newValue);
        mPauseView.notifyEarphoneError();
    }

    @InMainThread
    @BindProp("v_earphone_set_volume")
    public void onEarphoneSetVolume(Boolean newValue) {
        Log.d(TAG, hashCode() + " onEarphoneSetVolume, value: " + newValue);
        mTipView.showEarphoneNoVolume();
    }

    /**
     * mState is updated after changePlayState so that method sees the previous state as from.
     */
    @InMainThread
    @BindProp("v_play_state")
    public void onPlayStateChanged(PlayState newValue) {
        Log.d(TAG, hashCode() + " onPlayStateChanged, value: " + newValue);
        this.changePlayState(mState, newValue);
        mState = newValue;
    }

    /**
     * Each change first cancels a pending preview tip. True schedules it after 3000 ms, so
     * repeated true values restart the wait, and false dismisses any shown tip.
     */
    @InMainThread
    @BindProp("v_is_preview")
    public void onIsPreviewChanged(Boolean newValue) {
        Log.d(TAG, hashCode() + " onIsPreviewChanged, value: " + newValue);
        mHandler.removeCallbacks(mShowPreviewRunnable);
        if (newValue) {
            mHandler.postDelayed(mShowPreviewRunnable, 3000);
        } else {
            mTipView.dismissPreview();
        }
    }

    @InMainThread
    @AllowDuplicate
    @BindProp("v_is_old_qimo")
    public void onIsOldQimoChanged(Boolean newValue) {
        Log.d(TAG, hashCode() + " onIsOldQimoChanged, value: " + newValue);
        if (newValue) {
            mTipView.showOldQimo();
        } else {
            mTipView.dismissOldQimo();
        }
    }

    @InMainThread
    @BindProp("v_title")
    public void onTitleChanged(String newValue) {
        Log.d(TAG, hashCode() + " onTitleChanged, value: " + newValue);
        mTitleView.setName(newValue);
    }

    @InMainThread
    @BindProp("v_cache")
    public void onCacheChanged(boolean newValue) {
        Log.d(TAG, hashCode() + " onCacheChanged, value: " + newValue);
        mTitleView.setCache(newValue);
    }

    /**
     * The subtitle's visibility probe counts it as visible only while the text is non-empty, which
     * is what keeps the dialog up for subtitles.
     */
    @InMainThread
    @BindProp("v_subtitle")
    public void onSubTitleChanged(String newValue) {
        Log.d(TAG, hashCode() + " onSubTitleChanged, value: " + newValue);
        mSubtitleTextView.setText(newValue);
        VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) mSubtitleTextView.getTag(R.id.visibility_probe);
        if (probe != null) {
            probe.trigger(!TextUtils.isEmpty(newValue));
        }
    }

    @InMainThread
    @BindProp("v_live")
    public void onIsLiveChanged(Boolean newValue) {
        Log.d(TAG, hashCode() + " onIsLiveChanged, value: " + newValue);
        mTitleView.setLive(newValue);
    }

    /**
     * Both the title label and the picker's current item follow this value; syncWithProp passes
     * Integer.MIN_VALUE when no definition is stored.
     */
    @InMainThread
    @BindProp("v_definition")
    public void onDefinitionChanged(Integer newValue) {
        Log.d(TAG, hashCode() + " onDefinitionChanged, value: " + newValue);
        mTitleView.setDefinition(newValue);
        mDefinitionBarView.setCurrentDefinition(newValue);
    }

    @InMainThread
    @BindProp("v_definition_list")
    public void onDefnitionListChanged(int[] newValue) {
        Log.d(TAG, hashCode() + " onDefnitionListChanged, value: " + newValue);
        mDefinitionBarView.setDefinitionList(newValue);
    }


    @InMainThread
    @BindProp("v_duration")
    public void onDurationChanged(Long newValue) {
        Log.d(TAG, hashCode() + " onDurationChanged, value: " + newValue);
        mTimeBarView.setDuration(newValue.intValue());
    }

    /**
     * Moves the time bar unless a seek is in progress, then picks between the next-video and
     * end-soon tips from the time left before the effective end.
     */
    @AllowDuplicate
    @InMainThread
    @BindProp("v_position")
    public void onPositionChanged(Long newValue) {
        Log.d(TAG, hashCode() + " onPositionChanged, value: " + newValue);

        if (!mIsSeeking && !mIsUISeeking) {
            mTimeBarView.setCurrentPosition(newValue.intValue());
            mTimeBarView.setCurrentPostionHighlight(false);
        }

        long position = newValue;
        long duration = mProp.getLong("v_duration", 0);
        // With skip op/ed on, the end is the ed position when it lies in (0, duration], otherwise
        // the full duration. Example: duration 3600000, ed 3480000 and position 3476000 give 4000
        // ms left, under the 5000 ms threshold.
        if (mProp.getBoolean("v_skip_op_ed", false)) {
            duration = mProp.getLong("v_ed_position", 0);
            if (duration <= 0 || duration > mProp.getLong("v_duration", 0)) {
                duration = mProp.getLong("v_duration", 0);
            }
        }

        // A countdown other than 0 with a known next type means another item follows: the
        // next-video tip shows in the last 5 s unless that item is an ad, and the end-soon tip is
        // dropped. The -1 default counts as such a countdown.
        if (duration > 0) {
            int episodeCountDown = mProp.getInt("v_episode_countdown", -1);
            String nextType = mProp.getString("v_next_type", null);
            boolean isAD = mProp.getBoolean("v_next_is_ad", false);
            long remainTime = duration - position;
            if ((episodeCountDown != 0 && nextType != null)) {
                mTipView.dismissEndSoon();

                if (!isAD && remainTime < 5 * 1000) {
                    mTipView.showNextVideo(mProp.getString("v_next_title", null));
                } else {
                    mTipView.dismissNextVideo();
                }
            } else {
                // Without a following item the end-soon tip shows in the last 5 s of non-live
                // content only.
                mTipView.dismissNextVideo();
                if (!mProp.getBoolean("v_live", false) && remainTime < 5 * 1000) {
                    mTipView.showEndSoon();
                } else {
                    mTipView.dismissEndSoon();
                }
            }
        } else {
            // With no positive end time, neither tip can be timed, so both are dismissed.
            mTipView.dismissNextVideo();
            mTipView.dismissEndSoon();
        }
    }

    @InMainThread
    @BindProp("v_bufferd_position")
    public void onBufferdPositionChanged(Long newValue) {
        Log.d(TAG, hashCode() + " onBufferdPositionChanged, value: " + newValue);
        mTimeBarView.setBufferedPosition(newValue.intValue());
    }

    /**
     * Opening and ending positions are marked on the time bar, narrowed to int like the other
     * positions.
     */
    @InMainThread
    @BindProp("v_op_position")
    public void onOPPositionChanged(Long newValue) {
        Log.d(TAG, hashCode() + " onOPPositionChanged, value: " + newValue);
        mTimeBarView.setTitlePosition(newValue.intValue());
    }

    @InMainThread
    @BindProp("v_ed_position")
    public void onEDPositionChanged(Long newValue) {
        Log.d(TAG, hashCode() + " onEDPositionChanged, value: " + newValue);
        mTimeBarView.setTrailerPosition(newValue.intValue());
    }

    /**
     * The mode is stored, then the last known video area is laid out again under the new mode.
     */
    @InMainThread
    @BindProp("v_video_stretch_mode")
    public void onVideoStretchModeChanged(int type) {
        Log.d(TAG, "onVideoStretchModeChanged type="+type);
        mVideoStretchMode = type;
        this.onVideoAreaChanged(mProp.get("v_video_area", null));
    }

    /**
     * Sizes the surface for a video area [x, y, width, height]; only width and height are used. A
     * null area hands sizing back to the layout and resets the watermark ratio.
     */
    @InMainThread
    @BindProp("v_video_area")
    public void onVideoAreaChanged(int[] newValue) {
        float videoRatio;
        float viewRatio;
        int screenW;
        int screenH;

        if (newValue != null) {
            int x = newValue[0];
            int y = newValue[1];
            int w = newValue[2];
            int h = newValue[3];
            Log.d(TAG, hashCode() + " onVideoAreaChanged, x: " + x + ", y: " + y + ", width:" + w + ", height: " + h);
            videoRatio = (float) w / (float) h;

            // Outside dialog mode the overlay layout's current size counts as the screen; it is 0
            // x 0 before the first layout pass, which onLayoutChange later repeats.
            screenW = mLayout.getWidth();
            screenH = mLayout.getHeight();

            Log.d(TAG, "viewWidth="+screenW+" viewHeight="+screenH);
            // In dialog mode the fragment view is the surface itself, so the display size is used
            // instead of the overlay layout's size.
            if (mIsRk) {
                Point point = new Point();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                display.getSize(point);
                screenW = point.x;
                screenH = point.y;
            }

            viewRatio = (float) screenW / (float) screenH;
            Log.d(TAG, "videoRatio="+videoRatio+" viewRatio="+viewRatio);

            int sizeW = screenW;
            int sizeH = screenH;
            Log.d(TAG, "mVideoStretchMode="+mVideoStretchMode);
            float waterRadio = (float) w / (float) h;
            // Mode 0 on a 1920 x 1080 screen (1.78) with a 1440 x 1080 video (1.33): the view is
            // wider, so width becomes round(1080 * 1.33) = 1440, giving 1440 x 1080. Mode 2 takes
            // the other branch: 1920 x round(1920 / 1.33) = 1920 x 1440, overflowing the height.
            switch(mVideoStretchMode) {
                case 0:
                    if (viewRatio > videoRatio) {
                        sizeW = Math.round(sizeH * videoRatio);
                    } else {
                        sizeH = Math.round(sizeW / videoRatio);
                    }
                    break;
                case 1:
                    sizeW = screenW;
                    sizeH = screenH;
                    // When stretching or cropping, the watermark is laid out for the screen's
                    // ratio rather than the video's, because the video now fills the screen.
                    waterRadio = viewRatio;
                    break;
                case 2:
                    if (videoRatio > viewRatio) {
                        sizeW = Math.round(sizeH * videoRatio);
                    } else {
                        sizeH = Math.round(sizeW / videoRatio);
                    }
                    waterRadio = viewRatio;
                    break;
            }

            // The surface buffer and its view or window get the same size.
            mSurfaceView.setSurfaceFixedSize(sizeW, sizeH);
            this.setSurfaceViewSize(sizeW, sizeH);

            // A zero width or height makes the ratio non-finite, so the watermark keeps its
            // previous ratio in that case.
            if (w != 0 && h != 0) {
                mWaterMarkView.setRenderRatio(waterRadio);
            }
         } else {
            Log.d(TAG, hashCode() + " onResetAreaChanged");
            mSurfaceView.setSurfaceSizeFromLayout();
            // -1 equals MATCH_PARENT both for layout params and for the window's setLayout.
            this.setSurfaceViewSize(-1, -1);
            mWaterMarkView.resetRenderRatio();
        }

    }

    /**
     * The title shows the earphone mark. Turning it on starts the prepare tip and its countdown;
     * turning it off cancels them and recomputes the surface colour.
     */
    @InMainThread
    @BindProp("v_earphone_state")
    public void onEarphoneStateChanged(Boolean newValue) {
        Log.d(TAG, hashCode() + " onEarphoneStateChanged, value: " + newValue);
        mTitleView.setEarphone(newValue);

        if (newValue) {
            this.showEarphonePrepareAndCountDownDismiss(false);
        } else {
            this.dismissEarphonePrepare();
        }
    }

    @InMainThread
    @BindProp("v_earphone_underrun")
    public void onEarphoneUnderrunChanged(Boolean newValue) {
        Log.d(TAG, hashCode() + " onEarphoneUnderrunChanged, value: " + newValue);
        if (newValue) {
            mTipView.showEarphoneUnderrun();
        } else {
            mTipView.dismissEarphoneUnderrun();
        }
    }

    @InMainThread
    @BindProp("v_remote_forbid_tip")
    public void onRemoteForbidTip(Integer newValue) {
        Log.d(TAG, hashCode() + " onRemoteForbidTip, value: " + newValue);
        mTipView.showRemoteForbid(newValue);
    }

    @InMainThread
    @BindProp("v_cloud_remote_forbid_tip")
    public void onCloudRemoteForbidTip(String newValue) {
        Log.d(TAG, hashCode() + " onCloudRemoteForbidTip, value: " + newValue);
        LandeRelToast.makeText(getActivity(), newValue, 6000).show();
    }

    @InMainThread
    @BindProp("v_subtitle_offset_tip")
    public void onSubtitleOffsetTip(Double newValue) {
        Log.d(TAG, hashCode() + " onSubtitlesOffsetTip, value: " + newValue);
        mTipView.showSubtitleOffset(newValue);
    }

    @InMainThread
    @BindProp("v_subtitle_state_tip")
    public void onSubtitleStateTip(Boolean newValue) {
        Log.d(TAG, hashCode() + " onSubtitlesStateTip, value: " + newValue);
        mTipView.showSubtitleShowHide(newValue);
    }

    @InMainThread
    @BindProp("v_subtitle_switched_tip")
    public void onSubtitleSwitchedTip(Boolean newValue) {
        Log.d(TAG, hashCode() + " onSubtitlesSwitchedTip, value: " + newValue);
        mTipView.showSubtitleSwitched();
    }

    @InMainThread
    @BindProp("v_subtitle_reset_tip")
    public void onSubtitleResetTip(Boolean newValue) {
        Log.d(TAG, hashCode() + " onSubtitlesResetTip, value: " + newValue);
        mTipView.showSubtitleReset();
    }

    @InMainThread
    @BindProp("v_route_event")
    public void onLiveRouteEvent(ChangeEvent newValue) {
        Log.d(TAG, hashCode() + " onLiveRouteEvent, value: " + newValue);
        switch (newValue) {
            case START:
                mTipView.showLiveRouteChanging();
                break;
            case END:
                mTipView.showLiveRouteChanged();
                break;
            case FAILED:
                mTipView.showLiveRouteChangeFailed();
                break;
            default:
                break;
        }
    }

    @InMainThread
    @BindProp("v_danmaku_visible")
    public void onDanmakuVisibleChanged(Boolean newValue) {
        Log.d(TAG, "onDanmakuVisibleChanged--->" + newValue);
        // The probe reports danmaku as visible or hidden so the dialog stays up while danmaku can
        // be drawn.
        VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) mDanmakuContainer.getTag(R.id.visibility_probe);
        if (probe != null) {
            probe.trigger(newValue);
        }
    }

    /**
     * The visibility tip is always dismissed first and shown again only when the not-found tip is
     * neither the current tip nor showing.
     */
    @InMainThread
    @BindProp("v_danmaku_tip")
    public void onDanmakuTip(Boolean newValue) {
        Log.d(TAG, "onDanmakuTip--->" + newValue);
        mTipView.dismissDanmakuVisible();
        if (mTipView.getShowingTip() != TipView.TipConf.DANMAKU_NOT_FOUND && !mTipView.isShowing(TipView.TipConf.DANMAKU_NOT_FOUND.ID)) {
            mTipView.showDanmakuVisible(newValue);
        }
    }

    /**
     * The not-found tip is cleared on every change and shown again only for false.
     */
    @InMainThread
    @BindProp("v_danmaku_found")
    public void onDanmakuFoundChanged(Boolean newValue) {
        Log.d(TAG, "onDanmakuFoundChanged--->" + newValue);
        mTipView.dismissDanmakuNotFound();
        if (!newValue) {
            mTipView.showDanmakuNotFound();
        }
    }

    /**
     * Switching danmaku on or off triggers the same probe as v_danmaku_visible, so either property
     * can change its reported visibility.
     */
    @InMainThread
    @BindProp("v_danmaku_switch")
    public void onDanmakuSwitched(Boolean newValue) {
        Log.d(TAG, "onDanmakuSwitched--->" + newValue);
        VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) mDanmakuContainer.getTag(R.id.visibility_probe);
        if (probe != null) {
            probe.trigger(newValue);
        }
    }

    @InMainThread
    @BindProp("v_3d_video_play_tip")
    public void on3DVideoPlayTip(Boolean newValue) {
        Log.d(TAG, hashCode() + " on3DVideoPlayTip, value: " + newValue);
        String text = StringUtils.getString(R.string.video_3d_play_tip);
        LandeRelToast.makeText(this.getActivity(), text, 3500).show();
    }

    /**
     * Acts only while paused: a screenshot hides the whole control bar with GONE, bypassing the
     * handler, and tells the controller the UI is hidden; false restores it.
     */
    @InMainThread
    @BindProp("v_screenshot")
    public void onScreenshotChanged(Boolean newValue) {
        // An unset state defaults to STOPED, which takes no action here.
        PlayState state = mProp.get("v_play_state", PlayState.STOPED);
        Log.d(TAG, hashCode() + " onScreenshotChanged, value: " + newValue + ", state: " + state);

        if (state == PlayState.PAUSED) {
            if (newValue != null && newValue) {
                mControlBar.setVisibility(View.GONE);
                mController.onUIHided();
            } else {
                mControlBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @InMainThread
    @BindProp("v_offline_cache_finish")
    public void onOfflineCacheFinish(Boolean newValue) {
        Log.d(TAG, hashCode() + " onOfflineCacheFinish, value: " + newValue);
        if (newValue) {
            mTipView.showOfflineCacheFinish();
        }
    }

    @InMainThread
    @BindProp("v_coupon_used_tip")
    public void onCouponUsedTip(Boolean newValue) {
        Log.d(TAG, hashCode() + " onCouponUsedTip, value: " + newValue);
        mTipView.showCouponUsed();
    }

    /**
     * The watermark is used only for one source type with the cloud watermark preference on. The
     * flags are read from the property again, not from the parameter; with three or more entries,
     * entry 0 == 1 enables it with mode 1 when entry 1 == 1 and type 2, 1 or 0 from entry 2, and
     * any other entry 0 disables it.
     */
    @InMainThread
    @BindProp("v_watermark_falgs")
    public void onWatermarkFlags(int[] newValue) {
        Log.d(TAG, hashCode() + " onWatermarkFlags, value: " + newValue);

        if (mProp.getInt("v_source", MediaInfo.RESOURCE_TYPE_NONE) == MediaInfo.RESOURCE_TYPE_QIYI && SharePrefereceUtil.getInstance().getCloudWater()) {
            int[] newVlaue = mProp.get("v_watermark_falgs");
            if (newVlaue != null && newVlaue.length >= 3) {
                if (newVlaue[0] == 1) {
                    mWaterMarkView.setMode(newVlaue[1] == 1 ? 1 : 0);

                    if (newVlaue[2] == 2) {
                        mWaterMarkView.setType(2);
                    } else {
                        if (newVlaue[2] == 1) {
                            mWaterMarkView.setType(1);
                        } else {
                            mWaterMarkView.setType(0);
                        }
                    }

                    mWaterMarkView.enable();
                } else {
                    mWaterMarkView.disable();
                }
            } else {
                // A missing or shorter flag array enables the watermark with mode 0 and type 0.
                mWaterMarkView.setMode(0);
                mWaterMarkView.setType(0);
                mWaterMarkView.enable();
            }

            String channelID = mProp.get("v_channel_id", "");
            Log.d(TAG, "channelID=" + channelID);
            int vipType = mProp.get("v_vip_type", 0);
            Log.d(TAG, "vipType=" + vipType);
            // updateWaterMarkA gets true for channel id "17" or VIP type 6, false otherwise.
            mWaterMarkView.updateWaterMarkA("17".equals(channelID) || vipType == 6);
        } else {
            mWaterMarkView.disable();
        }

        // An enabled watermark is made visible right away while playing, buffering or paused;
        // other states leave visibility to changePlayState.
        switch (mProp.get("v_play_state", PlayState.INITIALIZED)) {
            case PLAYING:
            case BUFFERING:
            case PAUSED:
                mWaterMarkView.show();
                break;
        }
    }

    /**
     * Expects [description, success]; any other shape, including null, shows the fail tip with a
     * null description.
     */
    @InMainThread
    @BindProp("v_voice_cmd_tip")
    public void onVoiceCmdTip(Object[] newValue) {
        String desc = null;
        boolean success = false;
        if (newValue != null && newValue.length == 2) {
            desc = (String) newValue[0];
            success = (Boolean) newValue[1];
        }
        Log.d(TAG, hashCode() + " onVoiceCmdTip, value: " + desc + ", " + success);
        if (success) {
            mVoiceTipView.showSuccessTip(desc);
        } else {
            mVoiceTipView.showFailTip(desc);
        }
    }

    /**
     * Two overloads share this name: this one passes the QR image to the error window, the Boolean
     * one reacts to the separate login-failure key.
     */
    @InMainThread
    @BindProp("v_qr_login_image")
    public void onQRLoginImage(Bitmap newValue) {
        Log.d(TAG, hashCode() + " onQRLoginImage, value: " + newValue);
        mErrorWindow.updateQRLoginImage(newValue);
    }

    /**
     * Only a true value marks the QR login as failed; false and null are ignored.
     */
    @InMainThread
    @BindProp("v_qr_login_fail")
    public void onQRLoginImage(Boolean newValue) {
        Log.d(TAG, hashCode() + " onQRLoginImage, value: " + newValue);
        if (Boolean.TRUE.equals(newValue)) {
            mErrorWindow.updateQRLoginFail();
        }
    }

    @InMainThread
    @BindProp("v_play_speed")
    public void onPlaySpeedChanged(String oldValue, String newValue) {
        Log.d(TAG, hashCode() + " onPlaySpeedChanged, oldValue: " + oldValue + ", newValue: " + newValue);
        mTipView.showPlaySpeedChanged(newValue);
    }

    /**
     * Null values read as -1. A negative count shows the off tip unless it is Integer.MIN_VALUE; a
     * positive n shows n + 1 (2 shows "3"); zero shows the last-episode tip when the previous
     * value was 0 or more and "1" otherwise. The title marks the countdown as on for any value of
     * 0 or more.
     */
    @InMainThread
    @AllowDuplicate
    @BindProp("v_episode_countdown")
    public void onEpisodeCountdownChanged(Integer oldValue, Integer newValue) {
        Log.d(TAG, hashCode() + " onEpisodeCountdownChanged, oldValue: " + oldValue + ", newValue: " + newValue);

        if (oldValue == null) {
            oldValue = -1;
        }

        if (newValue == null) {
            newValue = -1;
        }

        if (newValue < 0) {
            if (newValue != Integer.MIN_VALUE) {
                mTipView.showEpisodeCountDownOff();
            }
        } else if (newValue > 0) {
            mTipView.showEpisodeCountDownOn(String.valueOf(newValue + 1));
        } else if (newValue == 0) {
            if (oldValue >= 0) {
                mTipView.showEpisodeCountDownLast();
            } else {
                mTipView.showEpisodeCountDownOn(String.valueOf(newValue + 1));
            }
        }
        mTitleView.setCountdown(newValue >= 0);
    }

    @InMainThread
    @BindProp("v_user_set_skip_head_and_tail")
    public void onUserSetSkipHeadAndTail(Boolean skip) {
        Log.d(TAG, hashCode() + " onUserSetSkipHeadAndTail, value: " + skip);
        mTipView.showSkipHeadAndTail(skip);
    }

    /**
     * The track id is the first entry of v_audio_track only when it has more than one entry, else
     * 0. The language name comes from AudioTrackUtils, with the cloud flag set for one source
     * type.
     */
    @InMainThread
    @BindProp("v_audio_track_event")
    public void onAudioTrackEvent(ChangeEvent newValue) {
        Log.d(TAG, hashCode() + " onAudioTrackEvent, value: " + newValue);
        int id = 0;
        Object[] audioTrack = mProp.get("v_audio_track", new Object[0]);
        if (audioTrack.length > 1) {
            id = (Integer) audioTrack[0];
        }

        boolean isCloud = mProp.getInt("v_source", MediaInfo.RESOURCE_TYPE_NONE) == MediaInfo.RESOURCE_TYPE_QIYI;
        String name = AudioTrackUtils.GetLanguageNameById(ContextUtil.getContext(), id, isCloud);

        switch (newValue) {
            case START:
                mTipView.showAudioTrackChanging(name);
                break;
            case END:
                mTipView.showAudioTrackChanged(name);
                break;
            case FAILED:
                mTipView.showAudioTrackChangeFailed(name);
                break;
            default:
                break;
        }
    }

    @InMainThread
    @BindProp("v_play_mode")
    public void onPlayModeChanged(int playMode) {
        Log.d(TAG, hashCode() + " onPlayModeChanged, playMode: " + playMode);
        mTipView.showPlayModeChanged(playMode);
    }

    /**
     * Inflates the overlay into container, keeps references, loads the fades, then adds the error
     * window, optional promotion view and preview on top in that order. dismissAll runs only after
     * every referenced view exists, leaving all hidden except the initial loading screen.
     */
    private void initViewsAndAnimations(LayoutInflater inflater, ViewGroup container, boolean hasSurface) {
        Log.d(TAG, hashCode() + " initViewsAndAnimations");

        inflater.inflate(R.layout.mediafile_controller, container);
        mSurfaceView = (EnhancedSurfaceView) container.findViewById(R.id.surfaceview);

        mSubtitleTextView = (TextView) container.findViewById(R.id.subtitle);

        mWaterMarkView = (WaterMarkView) container.findViewById(R.id.video_watermark);
        mTitleView = (TitleView) container.findViewById(R.id.video_title);
        mLoadingView = (LoadingView) container.findViewById(R.id.video_loadingview);
        mControlBar = (RelativeLayout) container.findViewById(R.id.controlbar);
        mTipView = (TipView) container.findViewById(R.id.video_tip);
        mTimeBarView = (TimeBarView) container.findViewById(R.id.mediafile_controller_bar);
        mPauseView = (PauseView) container.findViewById(R.id.video_pause);
        mControlIconView = (ControlIconView) container.findViewById(R.id.control_icon);

        mDanmakuContainer = (FrameLayout) container.findViewById(R.id.danmakucontainer);

        mVoiceTipView = (VoiceTipView) container.findViewById(R.id.video_ai_tip_view);

        mDefinitionBarView = (DefinitionBarView) container.findViewById(R.id.video_definition_bar);

        mCtrlBarInAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mCtrlBarOutAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        mTitleInAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mTitleOutAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        mTimeBarInAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mTimeBarOutAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        mCtrlIconInAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mCtrlIconOutAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        mTipInAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mTipOutAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        mDefinitionBarInAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mDefinitionBarOutAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        mPreviewImageInAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mPreviewImageOutAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        mErrorWindow = new ErrorView(getActivity());
        container.addView(mErrorWindow.getDisplayView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPromotionView = PromotionUIInserter.createPromotionUI(getActivity(), "play");
        if (mPromotionView != null) {
            container.addView(mPromotionView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }

        // Tip show and dismiss events come back through tipShow and tipDismiss, which coordinate
        // the control bar.
        mTipView.setCallback(this);

        mPreviewImageView = new PreviewImageView(getActivity());
        // Starts GONE; onSeekEvent makes it visible only during UI seeking.
        container.addView(mPreviewImageView, 272, 178);
        mPreviewImageView.setVisibility(View.GONE);

        this.dismissAll(true, true);
        mLoadingView.showInit();

        // Without a surface, as in dialog mode, the inflated surface is removed because the
        // fragment supplies its own.
        if (hasSurface) {
            mSurfaceView.setSurfaceColor(Color.TRANSPARENT);
            mSurfaceView.addOnLayoutChangeListener(this);
        } else {
            container.removeView(mSurfaceView);
        }
    }

    /**
     * Tracks the views that can be visible in dialog mode. Each visibility change is posted to the
     * main thread and cancels a pending dialog dismissal; when all probes report hidden, the
     * dialog is dismissed after HIDE_DELAY, otherwise it is shown at once.
     */
    private void initVisibilityMonitor() {
        mVisibilityMonitor = new VisibilityMonitor(new VisibilityMonitor.Callback() {
            @Override
            public void onVisibilityChanged(VisibilityMonitor.VisibilityProbe probe, boolean newVisibility) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoUIFragment.this.mHandler.removeCallbacks(mDismissDialogRunnable);
                        // Skipped once the fragment is detached or the activity is gone or
                        // finishing, so the dialog is not shown over a closing screen.
                        if (!isDetached() && VideoUIFragment.this.getActivity() != null && !VideoUIFragment.this.getActivity().isFinishing()) {
                            if (mVisibilityMonitor.isAllHide()) {
                                VideoUIFragment.this.mHandler.postDelayed(mDismissDialogRunnable, HIDE_DELAY);
                            } else {
                                if (VideoUIFragment.this.mDialog != null) {
                                    VideoUIFragment.this.mDialog.show();
                                }
                            }
                        }
                    }
                });
            }
        });

        // Initial visibilities: subtitle and danmaku from the current properties, control bar,
        // pause and loading views as visible, the rest hidden. Later trigger calls keep them
        // current.
        mLayout.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mLayout, false));
        mSubtitleTextView.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mSubtitleTextView,
                !TextUtils.isEmpty(mProp.getString("v_subtitle", null))));
        mWaterMarkView.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mWaterMarkView, false));
        mDanmakuContainer.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mDanmakuContainer,
                mProp.getBoolean("v_danmaku_visible", false)));
        mControlBar.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mControlBar, true));
        mPauseView.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mPauseView, true));
        mLoadingView.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mLoadingView, true));
        mVoiceTipView.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mVoiceTipView, false));
        mErrorWindow.setProbe(mVisibilityMonitor.probe(mErrorWindow, false));

        if (mPromotionView != null) {
            mPromotionView.setTag(R.id.visibility_probe, mVisibilityMonitor.probe(mPromotionView, false));
            // Promotion visibility arrives through PromotionUIMessager as a property observer and
            // feeds the promotion view's probe; onDestroy removes it.
            mPromotionObserver = new PropObserver() {
                @BindProp("video_play_promui_visibility")
                @InMainThread
                public void onVisibilityChanged(Boolean newValue) {
                    VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) mPromotionView.getTag(R.id.visibility_probe);
                    if (probe != null) {
                        probe.trigger(newValue);
                    }
                }
            };
            PromotionUIMessager.addObserver(mPromotionObserver);
        }
    }

    /**
     * Turns off promotion content in the promotion, pause and error views before the view
     * hierarchy is torn down.
     */
    private void disablePromotionUI() {
        Log.d(TAG, hashCode() + " disablePromotionUI");
        if (mPromotionView != null) {
            PromotionUIInserter.disablePromotionUI(mPromotionView, "play");
        }
        mPauseView.disablePromotionUI();
        mErrorWindow.disablePromotionUI();
    }

    /**
     * Resets the seek flags, subscribes, then replays the current value of each listed property
     * through its handler so fresh views match the state. The countdown is replayed with an old
     * value of -1, so a stored 0 shows "1" rather than the last-episode tip.
     */
    private void syncWithProp() {
        Log.d(TAG, hashCode() + " syncWithProp");
        mIsSeeking = false;
        mIsUISeeking = false;
        mIsReync = false;
        mProp.addObserver(this);

        onPlayStateChanged(mProp.get("v_play_state", PlayState.STOPED));
        onIsPreviewChanged(mProp.getBoolean("v_is_preview", false));
        onIsOldQimoChanged(mProp.getBoolean("v_is_old_qimo", false));

        onTitleChanged(mProp.getString("v_title", null));
        onIsLiveChanged(mProp.getBoolean("v_live", false));
        onDefinitionChanged(mProp.getInt("v_definition", Integer.MIN_VALUE));
        onDefnitionListChanged(mProp.get("v_definition_list", null));

        onDurationChanged(mProp.getLong("v_duration", 0));
        onPositionChanged(mProp.getLong("v_position", 0));
        onBufferdPositionChanged(mProp.getLong("v_bufferd_position", 0));
        onOPPositionChanged(mProp.getLong("v_op_position", 0));
        onEDPositionChanged(mProp.getLong("v_ed_position", 0));

        onVideoStretchModeChanged(mProp.getInt("v_video_stretch_mode", 0));

        onEarphoneStateChanged(mProp.getBoolean("v_earphone_state", false));
        onEarphoneUnderrunChanged(mProp.getBoolean("v_earphone_underrun", false));

        onEpisodeCountdownChanged(-1, mProp.getInt("v_episode_countdown", -1));

        onCacheChanged(mProp.getBoolean("v_cache", false));
    }

    /**
     * clearTip decides whether the tip view is emptied and clearLoading whether the loading view
     * is hidden; everything else is hidden and every queued runnable and message removed.
     * PREPARING passes both false so its tips and loading screen survive.
     */
    private void dismissAll(boolean clearTip, boolean clearLoading) {
        Log.d(TAG, hashCode() + " dismissAll, clearTip: " + clearTip);
        if (clearTip) {
            mTipView.dismissAll();
        }

        if (clearLoading) {
            mLoadingView.hide();
        }
        mVoiceTipView.dismissAll();
        mWaterMarkView.disable();

        mTitleView.setVisibility(View.INVISIBLE);
        mTimeBarView.setVisibility(View.INVISIBLE);
        mDefinitionBarView.hide();
        mControlBar.setVisibility(View.INVISIBLE);

        mControlIconView.hideControl();
        mControlIconView.hideLoading();
        mPauseView.hide();
        mErrorWindow.dismiss();

        mTitleView.clearAnimation();
        mTimeBarView.clearAnimation();
        mControlBar.clearAnimation();
        mTipView.clearAnimation();
        mDefinitionBarView.clearAnimation();
        mControlIconView.clearAnimation();

        mPreviewImageView.reset();

        mHandler.removeCallbacks(mHideTitleRunnable);
        mHandler.removeCallbacks(mHideTimeBarRunnable);
        mHandler.removeCallbacks(mHideControlIconRunnable);
        mHandler.removeCallbacks(mShowPreviewRunnable);

        mHandler.removeMessages(MSG_DIMISS_TIP);
        mHandler.removeMessages(MSG_HIDE_CTRL_BAR);
        mHandler.removeMessages(MSG_SHOW_CTRL_BAR);
    }

    /**
     * A pending hide is cancelled first, so a repeated show extends the display. The hotspot mark
     * is set only on a hotspot while playing neither offline nor cached content.
     */
    private void showTitle() {
        this.mHandler.removeCallbacks(mHideTitleRunnable);

        if (mTitleView.getVisibility() != View.VISIBLE) {
            mTitleView.setHotspot(NetProfile.isHotspot() && !mProp.getBoolean("v_offline", false) && !mProp.getBoolean("v_cache", false));
            Log.d(TAG, hashCode() + " showTitle");
            mTitleView.setVisibility(View.VISIBLE);
            if (!this.showControlbar(true)) {
                mTitleView.startAnimation(mTitleInAnima);
            } else {
                mTitleView.clearAnimation();
            }
        }
    }

    /**
     * A positive delay reschedules the hide; zero or negative hides now. Hiding may also hide the
     * control bar, in which case the bar's fade replaces the title's own.
     */
    private void hideTitle(int delay) {
        this.mHandler.removeCallbacks(mHideTitleRunnable);
        if (delay > 0) {
            Log.d(TAG, hashCode() + " hideTitle, delay: " + delay);
            this.mHandler.postDelayed(mHideTitleRunnable, delay);
        } else {
            if (mTitleView.getVisibility() == View.VISIBLE) {
                Log.d(TAG, hashCode() + " hideTitle");
                mTitleView.setVisibility(View.INVISIBLE);
                if (!this.hideControlbar(true)) {
                    mTitleView.startAnimation(mTitleOutAnima);
                } else {
                    mTitleView.clearAnimation();
                }
            }
        }
    }

    /**
     * Not shown while the definition picker is open; the menu key also hides it when opening the
     * picker.
     */
    private void showTimeBar() {
        this.mHandler.removeCallbacks(mHideTimeBarRunnable);

        if (mTimeBarView.getVisibility() != View.VISIBLE) {
            if (!mDefinitionBarView.isShowing()) {
                Log.d(TAG, hashCode() + " showTimeBar");
                mTimeBarView.setVisibility(View.VISIBLE);
                if (!this.showControlbar(true)) {
                    mTimeBarView.startAnimation(mTimeBarInAnima);
                } else {
                    mTimeBarView.clearAnimation();
                }
            }
        }
    }

    /**
     * Same delay rule as hideTitle; the menu key passes 0 to hide it at once.
     */
    private void hideTimeBar(int delay) {
        this.mHandler.removeCallbacks(mHideTimeBarRunnable);

        if (delay > 0) {
            Log.d(TAG, hashCode() + " hideTimeBar, delay: " + delay);
            this.mHandler.postDelayed(mHideTimeBarRunnable, delay);
        } else {
            if (mTimeBarView.getVisibility() == View.VISIBLE) {
                Log.d(TAG, hashCode() + " hideTimeBar");
                mTimeBarView.setVisibility(View.INVISIBLE);
                if (!this.hideControlbar(true)) {
                    mTimeBarView.startAnimation(mTimeBarOutAnima);
                } else {
                    mTimeBarView.clearAnimation();
                }
            }
        }
    }

    /**
     * The picker fades in only when the control bar is not fading in itself; hideDefinitionBar
     * mirrors this on close.
     */
    private void showDefinitionBar() {
        if (!mDefinitionBarView.isShowing()) {
            Log.d(TAG, hashCode() + " showDefinitionBar");
            mDefinitionBarView.show();
            if (!this.showControlbar(true)) {
                mDefinitionBarView.startAnimation(mDefinitionBarInAnima);
            } else {
                mDefinitionBarView.clearAnimation();
            }
        }
    }

    private void hideDefinitionBar() {
        if (mDefinitionBarView.isShowing()) {
            Log.d(TAG, hashCode() + " hideDefinitionBar");
            mDefinitionBarView.hide();
            if (!this.hideControlbar(true)) {
                mDefinitionBarView.startAnimation(mDefinitionBarOutAnima);
            } else {
                mDefinitionBarView.clearAnimation();
            }
        }
    }

    /**
     * showControl is called either way; the fade-in only runs when nothing was showing in the icon
     * view before.
     */
    private void showControlIcon() {
        Log.d(TAG, hashCode() + " showControlIcon");
        this.mHandler.removeCallbacks(mHideControlIconRunnable);
        if (mControlIconView.hasShowing()) {
            mControlIconView.showControl();
        } else {
            mControlIconView.showControl();
            if (!this.showControlbar(true)) {
                mControlIconView.startAnimation(mCtrlIconInAnima);
            } else {
                mControlIconView.clearAnimation();
            }
        }
    }

    /**
     * Delayed like hideTitle; the fade-out runs only when the icon view has nothing left showing,
     * so a loading indicator keeps it up.
     */
    private void hideControlIcon(int delay) {
        this.mHandler.removeCallbacks(mHideControlIconRunnable);
        if (delay > 0) {
            Log.d(TAG, hashCode() + " hideControlIcon, delay: " + delay);
            this.mHandler.postDelayed(mHideControlIconRunnable, delay);
        } else {
            Log.d(TAG, hashCode() + " hideControlIcon");
            mControlIconView.hideControl();

            if (!mControlIconView.hasShowing()) {
                if (!this.hideControlbar(true)) {
                    mControlIconView.startAnimation(mCtrlIconOutAnima);
                } else {
                    mControlIconView.clearAnimation();
                }
            }
        }
    }

    /**
     * Same pattern as showControlIcon but for the loading indicator, with no scheduled hide.
     */
    private void showLoadingIcon() {
        Log.d(TAG, hashCode() + " showLoadingIcon");

        if (mControlIconView.hasShowing()) {
            mControlIconView.showLoading();
        } else {
            mControlIconView.showLoading();
            if (!this.showControlbar(true)) {
                mControlIconView.startAnimation(mCtrlIconInAnima);
            } else {
                mControlIconView.clearAnimation();
            }
        }
    }

    /**
     * The loading icon stays while the earphone prepare tip is the current tip or the state is
     * BUFFERING, so tipDismiss, tipShow and changePlayState can all call this without checking.
     */
    private void hideLoadingIcon() {
        if (mTipView.getShowingTip() != TipView.TipConf.EARPHONE_PREPARE
                && mProp.get("v_play_state", PlayState.STOPED) != PlayState.BUFFERING) {
            Log.d(TAG, hashCode() + " hideLoadingIcon");
            mControlIconView.hideLoading();
            if (!mControlIconView.hasShowing()) {
                if (!this.hideControlbar(true)) {
                    mControlIconView.startAnimation(mCtrlIconOutAnima);
                } else {
                    mControlIconView.clearAnimation();
                }
            }
        }
    }

    /**
     * Returns true when the bar itself is fading in, telling the caller not to animate its child.
     * If the bar is visible, that is whether its current animation is unfinished; otherwise a show
     * message is queued and hasAnima returned. Pending show and hide messages are removed first so
     * the last request wins.
     */
    private boolean showControlbar(boolean hasAnima) {
        this.mHandler.removeMessages(MSG_HIDE_CTRL_BAR);
        this.mHandler.removeMessages(MSG_SHOW_CTRL_BAR);

        if (mControlBar.getVisibility() == View.VISIBLE) {
            Animation anim = mControlBar.getAnimation();
            hasAnima = anim != null && !anim.hasEnded();
        } else {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SHOW_CTRL_BAR;
            msg.obj = hasAnima;

            mHandler.sendMessage(msg);
        }
        return hasAnima;
    }

    /**
     * Hides the bar only when the title, time bar, tip, control icon and picker are all hidden;
     * otherwise returns false and the caller fades its own view. If the bar is already invisible,
     * the result is whether its fade-out is still running; if visible, a hide message is queued
     * and hasAnima returned.
     */
    private boolean hideControlbar(boolean hasAnima) {
        boolean ret = false;
        if (mTitleView.getVisibility() != View.VISIBLE
                && (mTimeBarView.getVisibility() != View.VISIBLE)
                && (!mTipView.hasShowing())
                && (!mControlIconView.hasShowing())
                && (!mDefinitionBarView.isShowing())) {
            this.mHandler.removeMessages(MSG_HIDE_CTRL_BAR);
            this.mHandler.removeMessages(MSG_SHOW_CTRL_BAR);

            if (mControlBar.getVisibility() != View.VISIBLE) {
                Animation anim = mControlBar.getAnimation();
                ret = anim != null && !anim.hasEnded();
            } else {
                Message msg = this.mHandler.obtainMessage();
                msg.what = MSG_HIDE_CTRL_BAR;
                msg.obj = hasAnima;
                ret = hasAnima;
                mHandler.sendMessage(msg);
            }
        }
        return ret;
    }

    /**
     * In dialog mode the activity window is resized, since the surface is the fragment's whole
     * view; otherwise the surface's layout params change. onDetach resets the window to full size.
     */
    private void setSurfaceViewSize(int width, int height) {
        Log.d(TAG, hashCode() + " setSurfaceViewSize(), width: " + width + ", height: " + height);
        if (mIsRk) {
            getActivity().getWindow().setLayout(width, height);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            mSurfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Every state other than PAUSED shows the play icon.
     */
    private void setControlIcon(PlayState state) {
        Log.d(TAG, hashCode() + " setControlIcon(), state: " + state);
        switch (state) {
            case PAUSED:
                mControlIconView.setPause();
                break;
            default:
                mControlIconView.setPlay();
                break;
        }
    }

    /**
     * On dongle hardware the cover is skipped only for hardware versions 1 and 2; on other
     * hardware it is skipped when PlayerConfigUtils reports the earphone no-cover setting.
     */
    private boolean needShowCoverBg() {
        boolean ret;
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            if (LandeRelFeatureUtils.getInstance().getHardwareVersion() == 1
                    || LandeRelFeatureUtils.getInstance().getHardwareVersion() == 2) {
                ret = false;
            } else {
                ret = true;
            }
        } else if (PlayerConfigUtils.isEarphoneNoCoverBg())  {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Hide runnables pass -1 so the hide happens at once when the delay they were posted with runs
     * out.
     */
    private Runnable mHideTitleRunnable = new Runnable() {
        @Override
        public void run() {
            hideTitle(-1);
        }
    };

    private Runnable mHideTimeBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideTimeBar(-1);
        }
    };

    private Runnable mHideControlIconRunnable = new Runnable() {
        @Override
        public void run() {
            hideControlIcon(-1);
        }
    };

    /**
     * Posted 3000 ms after v_is_preview turns true; passes the preview time and a user state
     * string, from the main or the backup user state, to the preview tip.
     */
    private Runnable mShowPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            if (String.valueOf(mProp.get("v_main_user_state", PlayerPropObserver.UserState.NULL)) != "NULL") {
                mTipView.showPreview(mProp.getInt("v_preview_time", 0), String.valueOf(mProp.get("v_main_user_state", PlayerPropObserver.UserState.NULL)));
            } else {
                mTipView.showPreview(mProp.getInt("v_preview_time", 0), String.valueOf(mProp.get("v_backup_user_state", PlayerPropObserver.UserState.NULL)));
            }
        }
    };

    /**
     * Guarded like the monitor callback so a late run does not touch a detached fragment or
     * finishing activity.
     */
    private Runnable mDismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDetached() && VideoUIFragment.this.getActivity() != null && !VideoUIFragment.this.getActivity().isFinishing()) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        }
    };

    /**
     * Matches a fixed set of three error code strings that get the server-side error screen.
     */
    private boolean isServerSideError(String errorCode) {
        return "-858797304".equals(errorCode)
                || "-875574520".equals(errorCode)
                || "-1414548805".equals(errorCode);
    }

    /**
     * The surface is black whenever the state is not PLAYING, BUFFERING or PAUSED, or while the
     * earphone countdown wants black. In dialog mode the layout background turns black instead,
     * and its probe keeps the dialog up while not playing.
     */
    private void updateSurfaceBlackState() {
        // A black flag left over from a countdown that is no longer started is dropped before
        // deciding.
        if (!mDismissEarphonePrepareTimer.isStarted()) {
            mEarphoneSurfaceBlack = false;
        }

        PlayState playState = mProp.get("v_play_state", PlayState.STOPED);
        boolean playStateChanged;
        switch (playState) {
            case PLAYING:
            case BUFFERING:
            case PAUSED:
                playStateChanged = false;
                break;

            case INITIALIZED:
            case PREPARING:
            case ERROR:
            case STOPED:
            default:
                playStateChanged = true;
                break;
        }

        Log.d(TAG, "updateSurfaceBlackState, notPlay: " + playStateChanged + ", earphoneSurfaceBlack: " + mEarphoneSurfaceBlack);
        if (mIsRk) {
            if (playStateChanged) {
                mLayout.setBackgroundColor(Color.BLACK);
            } else {
                mLayout.setBackgroundDrawable(null);
            }
            VisibilityMonitor.VisibilityProbe probe = (VisibilityMonitor.VisibilityProbe) mLayout.getTag(R.id.visibility_probe);
            probe.trigger(playStateChanged);
        } else if (playStateChanged || mEarphoneSurfaceBlack) {
            mSurfaceView.setSurfaceColor(Color.BLACK);
        } else {
            mSurfaceView.setSurfaceColor(Color.TRANSPARENT);
        }
    }

    /**
     * On dialog-mode hardware with a 4K definition the preview is released and a collection
     * requested; otherwise an idle preview is given the tvid query parameter and the duration when
     * the URI uses the one scheme checked here.
     */
    private void previewImageConfigByDef(){
        int def = mProp.getInt("v_definition", Integer.MIN_VALUE);
        if(mIsRk && VideoDefinition.isQiyi4K(def)){ //如果是4k清晰度并且是RK平台则不做预览
            mPreviewImageView.release();
            System.gc();
        }else if(!mPreviewImageView.isWorking()){
            Uri uri = mProp.get("v_uri", null);
            if("puma".equals(uri.getScheme())) {
                long duration = mProp.getLong("v_duration", -1);
                mPreviewImageView.setMedia(uri.getQueryParameter("tvid"),duration);
            }
        }
    }

    /**
     * Applies a play-state change in three steps: shared updates (icon, seek flags, earphone
     * timer, surface colour), then the view set for the target state, then effects that depend on
     * the state left. from is null on the first call, so only the first two steps run.
     */
    private void changePlayState(PlayState from, PlayState to) {
        Log.d(TAG, hashCode() + " changePlayState(), from: " + from + " ,to: " + to);
        this.setControlIcon(to);
        this.resetFlag(to);
        this.configEarphoneDismissTimer(to);
        this.updateSurfaceBlackState();

        switch (to) {
            case STOPED:
                // A full reset, then an end picture wins over the live-stopped message; with
                // neither, the screen stays empty.
                this.dismissAll(true, true);

                Object picture = mProp.get("v_end_picture");
                if (picture != null) {
                    mErrorWindow.showEndPicture(picture);
                } else {
                    if (mProp.getBoolean("v_is_live_stoped", false)) {
                        mErrorWindow.showLiveStoped();
                    }
                }
                break;
            // Playing and buffering both bring back tips muted during pause; only buffering shows
            // the speed tip and the loading icon.
            case PLAYING:
                mWaterMarkView.show();

                mLoadingView.hide();
                mPauseView.hide();
                mErrorWindow.dismiss();

                mTipView.unmuteDefinitionChanging();
                mTipView.unmuteEarphonePrepare();
                mTipView.dismissLoadingSpeed();

                this.hideLoadingIcon();
                break;
            case BUFFERING:
                mWaterMarkView.show();

                mLoadingView.hide();
                mPauseView.hide();
                mErrorWindow.dismiss();

                mTipView.unmuteDefinitionChanging();
                mTipView.unmuteEarphonePrepare();
                // The speed tip's flag is true for every source type except one.
                mTipView.showLoadingSpeed(mProp.getInt("v_source", MediaInfo.RESOURCE_TYPE_NONE) != MediaInfo.RESOURCE_TYPE_QIYI);

                this.showLoadingIcon();
                break;
            // Title and time bar hide after HIDE_DELAY, but the control icon gets no scheduled
            // hide, so the pause icon stays up for the whole pause.
            case PAUSED:
                mWaterMarkView.show();

                mLoadingView.hide();
                mPauseView.show(mProp.getInt("v_source", MediaInfo.RESOURCE_TYPE_NONE));
                mErrorWindow.dismiss();

                mTipView.muteDefinitionChanging();
                mTipView.muteEarphonePrepare();
                mTipView.dismissLoadingSpeed();

                this.showTitle();
                this.showTimeBar();
                this.showControlIcon();
                this.hideTitle(HIDE_DELAY);
                this.hideTimeBar(HIDE_DELAY);
                this.hideLoadingIcon();
                if (!mIsUISeeking) {
                    mNeedCleanPauseUI = true;
                }
                break;
            // The partial reset keeps tips and the loading view. The loading screen is picked in
            // order: live retry for one provider when retry type is 1 or the route or definition
            // was changed by hand, then offline, coupon, and the generic prepare screen.
            case PREPARING:
                dismissAll(false, false);
                dismissEarphonePrepare();

                mTimeBarView.setCurrentPostionHighlight(false);

                int retryType = mProp.getInt("v_retry_type", 0);
                boolean offline = mProp.getBoolean("v_offline", false);
                boolean cache = mProp.getBoolean("v_cache", false);
                boolean couponUsed = mProp.getBoolean("v_coupon_used", false);

                boolean manualChangeRouteOrDef = mProp.getBoolean("v_manual_change_route_or_def", false);

                String provider = mProp.getString("v_provider", null);
                String title = mProp.getString("v_title", null);

                if ("zhibo".equals(provider) && (retryType == 1 || manualChangeRouteOrDef)) {
                    mLoadingView.showLiveRetry(title, manualChangeRouteOrDef);
                } else if (offline) {
                    mLoadingView.showPrepareOfflineQiyiVideo();
                } else if (couponUsed) {
                    mLoadingView.showCouponUsed(title);
                } else {
                    // The generic screen gets the provider's display name from
                    // ProviderNameConverter plus source, network and cache flags.
                    String transProvider = ProviderNameConverter.getProviderName(provider);
                    int source = mProp.getInt("v_source", MediaInfo.RESOURCE_TYPE_NONE);
                    mLoadingView.showPrepare(title, transProvider, source, NetProfile.isHotspot(), RK4GUtils.isInLTEMode(), cache);

                }
                break;
            case INITIALIZED:
                // A known title shows the prepare screen with source 9 and no provider; offline
                // content gets its own screen; otherwise the bare initial screen.
                dismissAll(true, true);

                boolean isOffline = mProp.getBoolean("v_offline", false);
                boolean isCache = mProp.getBoolean("v_cache", false);

                String recoverTitle = mProp.getString("v_title", null);
                if (isOffline) {
                    mLoadingView.showPrepareOfflineQiyiVideo();
                } else if (!TextUtils.isEmpty(recoverTitle)) {
                    mLoadingView.showPrepare(recoverTitle, null, 9, NetProfile.isHotspot(), RK4GUtils.isInLTEMode(), isCache);
                } else {
                    mLoadingView.showInit();
                }
                break;
            // The end picture takes precedence. Without a network and outside LTE mode the
            // controller is finished instead of showing any error. Otherwise the first match wins:
            // cloud error text for the provider and code, the low-4G tip, the checks on error kind
            // and code, and a generic error when no error info exists.
            case ERROR:
                dismissAll(true, true);

                Object ep = mProp.get("v_end_picture");
                if (ep != null) {
                    mErrorWindow.showEndPicture(ep);
                } else {
                    String[] videoPlayError = mProp.get("v_error_info", null);
                    if (!NetProfile.isAvaliable() && !RK4GUtils.isInLTEMode()) {
                        if (mController != null) {
                            mController.finish(false);
                        }
                    } else {
                        Log.i(TAG, "network is avaliable or cur is lte mode");
                        String providerTx = mProp.getString("v_provider", null);
                        boolean isZhibo = "zhibo".equals(providerTx);
                        boolean isWoMedia = "wolive".equals(providerTx) || "wovideo".equals(providerTx);
                        boolean fromExternal = mProp.getBoolean("v_from_external", false);
                        boolean fromTvgApp = mProp.getBoolean("v_from_tvgapp", false);
                        // v_error_info holds [kind, code]; the code is null when the info is
                        // missing, which the cloud lookup receives as is.
                        String errorCode = videoPlayError != null ? videoPlayError[1] : null;
                        String cloudInfo = CloudErrorInfo.findCloudErrorInfo(providerTx, errorCode);
                        if (cloudInfo != null) {
                            mErrorWindow.showCloudError(cloudInfo, errorCode);
                        } else  if (RK4GUtils.isInLTEMode() && MiscServiceHelper.getInstance().isNetConnected()
                                && ((RK4GUtils.getLTEMode() == 2) || (RK4GUtils.getLTEMode() == 1))){
                            mErrorWindow.showLow4GErrorTip(errorCode);
                        } else if (videoPlayError != null) {
                            boolean isBaiduYun = "baiduyun".equals(providerTx);
                            boolean isOriginQuality = mProp.getInt("v_definition", Integer.MIN_VALUE) == 10002;
                            // For authorization failure and preview end alike: a non-VIP backup
                            // user who is banned gets the internal VIP error; a voice-push start
                            // gets the QR login view with the current image and failure state;
                            // otherwise the VIP error.
                            if ("authorize_failed".equals(videoPlayError[0])) {
                                if(!mProp.getBoolean("v_backup_user_isvip", false) && UserInfoHolder.getInstance().isLandeRelVipBanned()){
                                    mErrorWindow.showInternalVipError("-1017006");
                                } else if (mProp.get("v_voice_start", VoicePushState.NONE) == VoicePushState.PUSH_SERVICE) {
                                    mErrorWindow.showQRLogin(ErrorView.PayType.NO_PREVIEW);
                                    mErrorWindow.updateQRLoginImage(mProp.get("v_qr_login_image", null));
                                    if (mProp.getBoolean("v_qr_login_fail", false)) {
                                        mErrorWindow.updateQRLoginFail();
                                    }
                                } else {
                                    mErrorWindow.showVIPError(ErrorView.PayType.NO_PREVIEW, fromTvgApp);
                                }
                            } else if ("preview_end".equals(videoPlayError[0])) {
                                UserState bakState = mProp.get("v_backup_user_state", UserState.NULL);
                                if(!mProp.getBoolean("v_backup_user_isvip", false) && UserInfoHolder.getInstance().isLandeRelVipBanned()){
                                    mErrorWindow.showInternalVipError("-1017006");
                                }
                                else if (mProp.get("v_voice_start", VoicePushState.NONE) == VoicePushState.PUSH_SERVICE) {
                                    mErrorWindow.showQRLogin(ErrorView.PayType.NO_PREVIEW);
                                    mErrorWindow.updateQRLoginImage(mProp.get("v_qr_login_image", null));
                                    if (mProp.getBoolean("v_qr_login_fail", false)) {
                                        mErrorWindow.updateQRLoginFail();
                                    }
                                } else {
                                    // The pay type follows the backup user state; anything other
                                    // than single pay or ticket uses full pay.
                                    switch (bakState) {
                                        case SINGLEPAY:
                                            mErrorWindow.showVIPError(ErrorView.PayType.SINGLE_PAY, fromTvgApp);
                                            break;
                                        case TICKET:
                                            mErrorWindow.showVIPError(ErrorView.PayType.TICKET, fromTvgApp);
                                            break;
                                        default:
                                            mErrorWindow.showVIPError(ErrorView.PayType.FULL_PAY, fromTvgApp);
                                            break;
                                    }
                                }
                            } else if ("media_forbidden".equals(videoPlayError[0])) {
                                mErrorWindow.showVideoForbidden();
                            } else if ("low_tvg_app_ver".equals(videoPlayError[0])) {
                                mErrorWindow.showLowTvgAppVer();
                            } else if (isServerSideError(videoPlayError[1])) {
                                mErrorWindow.showServerSideError(videoPlayError[1]);
                            } else if (isBaiduYun && isOriginQuality) {
                                mErrorWindow.showBaiduYunOriginError(videoPlayError[1]);
                            }  else if (isZhibo) {
                                if (mProp.getBoolean("v_manual_change_route_or_def", false)) {
                                    mErrorWindow.showLiveErrorTryOther(videoPlayError[1]);
                                } else {
                                    mErrorWindow.showLiveErrorNoCandidate(videoPlayError[1]);
                                }
                            } else if (isWoMedia) {
                                if (mProp.getBoolean("v_manual_change_route_or_def", false)) {
                                    mErrorWindow.showErrorTryOther(videoPlayError[1]);
                                } else {
                                    mErrorWindow.showErrorNoCandidate(videoPlayError[1]);
                                }
                            } else if ("offline".equals(videoPlayError[0])) {
                                mErrorWindow.showOffline(videoPlayError[1]);
                            } else if (from == PlayState.PREPARING && mProp.getInt("v_same_uri_count",0)>0){
                                mErrorWindow.showCantPlayThisVideo(videoPlayError[1]);
                            }else if ("unsupported_format".equals(videoPlayError[0])){
                                mErrorWindow.showFormatUnsupported(videoPlayError[1]);
                            } else if ("wlan_abnormal".equals(videoPlayError[0])) {
                                // The net-abnormal screen is told whether a connection currently
                                // exists.
                                if (MiscServiceHelper.getInstance().isNetConnected())
                                    mErrorWindow.showNetAbnormal(videoPlayError[1], true);
                                else
                                    mErrorWindow.showNetAbnormal(videoPlayError[1], false);
                            } else if (Integer.toString(16120805).equals(videoPlayError[1])) {	//提示无法播放该视频
                                mErrorWindow.showCantPlayThisVideo(videoPlayError[1]);
                            } else if ("18051".equals(videoPlayError[1])) {
                                mErrorWindow.showBiliNotVip(videoPlayError[1]);
                            } else if ("22181901".equals(videoPlayError[1])) {
                                mErrorWindow.showSeriesIndex(videoPlayError[1]);
                            } else {
                                mErrorWindow.showError(videoPlayError[1], fromExternal);
                            }
                        } else {
                            mErrorWindow.showError(null, fromExternal);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Effects keyed on the state left; only PREPARING and PAUSED have any.
        if (from != null) {
            switch(from) {
                case PREPARING: {
                    switch (to) {
                        case BUFFERING:
                        case PLAYING:
                            // Leaving PREPARING for playback shows the controls for HIDE_DELAY. On
                            // LTE or a hotspot, reaching PLAYING also tips the estimated data left
                            // when that estimate is non-empty.
                            if (to == PlayState.PLAYING && (RK4GUtils.isInLTEMode() || NetProfile.isHotspot())) {
                                String showString = show4GVideoSizeNotify();
                                if(!StringUtils.isEmpty(showString))
                                    mTipView.show4GVideoSizeNotify(showString);
                            }
                            this.showTitle();
                            this.showTimeBar();
                            this.showControlIcon();
                            this.hideTitle(HIDE_DELAY);
                            this.hideTimeBar(HIDE_DELAY);
                            this.hideControlIcon(HIDE_DELAY);

                            if (mProp.getBoolean("v_earphone_state", false)) {
                                showEarphonePrepareAndCountDownDismiss(false);

                                // Earphone playback restarts the prepare countdown and, on
                                // hardware that shows the cover and for a type other than the
                                // excluded one, blackens the surface until the countdown ends.
                                if (needShowCoverBg() && !"video/puma".equals(mProp.getString("v_type", null))) {
                                    mEarphoneSurfaceBlack = true;
                                    updateSurfaceBlackState();
                                }
                            }

                            if (mProp.getBoolean("v_offline", false)) {
                                if (mProp.getBoolean("v_offline_cache_finish", false)) {
                                    mTipView.showOfflineCacheFinish();
                                } else {
                                    mTipView.showOfflineCacheStart();
                                }
                            }

                            // Any voice-push start is announced to the promotion UI.
                            if (mProp.get("v_voice_start", PlayerPropObserver.VoicePushState.NONE) != PlayerPropObserver.VoicePushState.NONE) {
                                PromotionUIMessager.notify("voice_start", true);
                            }

                            // A QR code already used through voice gets its tip once playback
                            // starts.
                            if (mProp.getBoolean("v_voice_qr_used", false)) {
                                mTipView.showVoiceQrUsed();
                            }
                        }
                        // Any of PLAYING, BUFFERING or PAUSED reached from PREPARING resets the
                        // preview and configures it for the current definition.
                        switch (to) {
                            case PLAYING:
                            case BUFFERING:
                            case PAUSED:
                                mPreviewImageView.reset();
                                this.previewImageConfigByDef();
                                break;
                        }
                    break;
                    }
                // Leaving PAUSED hides the pause-time controls at once unless a seek or the
                // END_SOON tip already took over their hiding.
                case PAUSED: {
                    if (mNeedCleanPauseUI) {
                        this.hideTitle(-1);
                        this.hideTimeBar(-1);
                        this.hideControlIcon(-1);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Estimates bytes left as (video + audio size) * (duration - position) / duration. 943718400
     * bytes with 1500000 of 6000000 ms played gives 707788800, shown as 675M. A parse or division
     * failure is caught and leaves 0, and any result of 0 or less gives an empty string.
     */
    private String show4GVideoSizeNotify(){
        Log.d(TAG,"show4GVideoSizeNotify");
        String videoSize=mProp.getString("v_video_size", "0");
        String audioSize=mProp.getString("v_audio_size", "0");
        long position=mProp.getLong("v_position", -1);
        long duration=mProp.getLong("v_duration", -1);
        long allSize=0;
        try {
            allSize=(Long.valueOf(videoSize)+Long.valueOf(audioSize))*(duration-position)/duration;
        }catch (Exception e){
        }
        Log.d(TAG,"videoSize="+videoSize+" audioSize="+audioSize+" allSize="+allSize);
        Log.d(TAG,"position="+position+" duration="+duration);
        String showString ="";
        if(allSize>0){
            // Above 1073741824 bytes one decimal is kept by truncation: 1610612736 bytes gives
            // 1610612736 * 10 / 1024^3 = 15, then 15 / 10 = 1.5, shown as 1.5G.
            if (allSize>1073741824){
                showString=String.valueOf((int)(allSize*10/1024/1024/1024)/10f)+"G";
            }else{
                showString=(int)(allSize/1024/1024)+"M";
            }
            Log.d(TAG,"showString="+showString);
        }
         return showString;
    }

    /**
     * Maps the target state onto the earphone countdown; the catch-all also dismisses the tip, so
     * the tip never stays up in a non-playing state.
     */
    private void configEarphoneDismissTimer(PlayState to) {
        switch (to) {
            case PLAYING:
                mDismissEarphonePrepareTimer.resume();
                break;
            case BUFFERING:
            case PAUSED:
                mDismissEarphonePrepareTimer.pause();
                break;
            default:
                mDismissEarphonePrepareTimer.cancel();
                mTipView.dismissEarphonePrepare();
                break;
        }
    }

    /**
     * Seek and resync flags are cleared in every non-playing state, so no seek from the last
     * playback keeps onPositionChanged from moving the time bar in the next one.
     */
    private void resetFlag(PlayState to) {
        switch (to) {
            case INITIALIZED:
            case PREPARING:
            case ERROR:
            case STOPED:
                mIsSeeking = false;
                mIsUISeeking = false;
                mIsReync = false;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the prepare tip and starts a countdown of EarphoneController.sLastVideoDelay ms whose
     * expiry, through View.post on the UI thread, dismisses the tip and clears the black surface.
     * The current play state is then applied to the timer, which cancels it at once in any state
     * but playing, buffering or paused.
     */
    private void showEarphonePrepareAndCountDownDismiss(boolean isSync) {
        mTipView.showEarphonePrepare(isSync);
        long delay = EarphoneController.sLastVideoDelay;
        mDismissEarphonePrepareTimer.start(new Runnable() {
            @Override
            public void run() {
                mTipView.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissEarphonePrepare();
                    }
                });

                mSurfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        mEarphoneSurfaceBlack = false;
                        updateSurfaceBlackState();
                    }
                });

            }
        }, delay);
        this.configEarphoneDismissTimer(mProp.get("v_play_state", PlayState.STOPED));

        Log.d(TAG, hashCode() + "showEarphonePrepareAndCountDownDismiss, delay: " + delay);
    }

    /**
     * Cancels the countdown before dismissing the tip, then recomputes the surface colour without
     * it.
     */
    private void dismissEarphonePrepare() {
        mDismissEarphonePrepareTimer.cancel();
        mTipView.dismissEarphonePrepare();
        this.updateSurfaceBlackState();
        Log.d(TAG, hashCode() + " dismissEarphonePrepare");
    }

    /**
     * Layout clicks in plain mode act like the enter key: commit the picked definition or toggle
     * pause and resume.
     */
    @Override
    public void onClick(View v) {
        if (mDefinitionBarView.isShowing()) {
            mController.changeDefinition(mDefinitionBarView.getSelectedDefinition());
            hideDefinitionBar();
        } else if (mController != null) {
            if (PlayState.PAUSED == mProp.get("v_play_state")) {
                mController.resume();
            } else {
                mController.pause();
            }
        }
    }
}
