/*
 * Builds a focus-driven settings screen and keeps its rows, update button and device name in step
 * with outside state. onCreate wires every row and, only when CommonUtil.isEnable is true, also
 * registers the preference listener, binds ContentUpdateService and registers the update receiver;
 * onDestroy undoes exactly that set under the same check. Service and receiver callbacks relabel
 * the update button through handleOtaButton, which stores a numeric state in the button's tag that
 * onClick later parses to pick install or dialog. Focus changes retarget one shared pair of
 * animator sets onto the focused row and its shadow view, and renames from the name dialog run on
 * a lazily started background thread.
 */
package com.landerel.app.setting;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landerel.app.BaseStatusActivity;
import com.landerel.app.R;
import com.landerel.app.utils.MultiChannelUtils;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.app.utils.LanderelStateInfo;
import com.landerel.app.utils.Utils;
import com.landerel.app.widget.TvSwitchButton;
import com.telledex.content.ContentUpdateReceiver;
import com.telledex.content.ContentUpdateService;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.pushservice.BindWindow;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

/**
 * 设置
 */
public class SettingActivity extends BaseStatusActivity implements View.OnClickListener,
        View.OnFocusChangeListener, ChangeDeviceNameDialog.OnNameChangeListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SettingActivity";

    /** 镜像质量 */
    private MirrorQualityControlDialog mirrorQualityControlDialog;

    /** 设备名称 */
    private ChangeDeviceNameDialog changeDeviceNameDialog;

    /** 更多信息 */
    private DeviceInfoDialog deviceInfoDialog;

    /**
     * One set for gaining focus and one for losing it, each reused for every row by retargeting
     * its child animators rather than building new animators per view.
     */
    private AnimatorSet mFocusInAnimatorSet;
    private AnimatorSet mFocusOutAnimatorSet;

    /**
     * Created with a null target in initFocusInAnimation/initFocusOutAnimation;
     * startFocusInAnimation/startFocusOutAnimation assign the real button and shadow views just
     * before each run.
     */
    private ObjectAnimator buttonScaleXInAnimator;
    private ObjectAnimator buttonScaleYInAnimator;
    private ObjectAnimator buttonTranslationYInAnimator;

    private ObjectAnimator buttonScaleXOutAnimator;
    private ObjectAnimator buttonScaleYOutAnimator;
    private ObjectAnimator buttonTranslationYOutAnimator;

    private ObjectAnimator shadowScaleXInAnimator;
    private ObjectAnimator shadowScaleYInAnimator;

    private ObjectAnimator shadowScaleXOutAnimator;
    private ObjectAnimator shadowScaleYOutAnimator;

    private Button deviceNameButton;
    private TextView tipsTextView;
    private Button showBindButton;

    private View mirrorQualityShadowView;
    private View changeNameShadowView;
    private View switchShadowView;
    private View viewInfoShadowView;
    private View bindWindowShadowView;
    private View checkUpdateShadowView;

    /**
     * Shared by both focus directions, so only the very first focus animation of either kind runs
     * with zero duration; every later one takes 300 ms.
     */
    private boolean firstFocus = true;

    private TvSwitchButton convenienceModeSwitch;

    /**
     * Stays null until the first real rename; initHandler then creates it once on a background
     * looper and later renames reuse it.
     */
    private Handler mHandler;

    private Button checkUpdateButton;

    /**
     * Null until the service connects and again after it disconnects; handleOtaButton dereferences
     * it without a check, so each caller either checks it or has just assigned it.
     */
    private ContentUpdateService.ContentUpdateBinder mContentUpdateBinder = null;
    /**
     * The binder is stored before handleOtaButton runs because that method reads the update state
     * from it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mContentUpdateBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "content service connected");
            mContentUpdateBinder = (ContentUpdateService.ContentUpdateBinder) service;
            handleOtaButton();
        }
    };

    /**
     * Both callbacks only relabel the update button, and only once the service is bound, since an
     * update event may arrive before onServiceConnected.
     */
    private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver() {

        @Override
        protected void onDiscoveryNewVersion() {
            if (mContentUpdateBinder != null) {
                handleOtaButton();
            }
        }

        @Override
        protected void onOtaDialogDismiss() {
            if (mContentUpdateBinder != null) {
                handleOtaButton();
            }
        }

    };

    /**
     * Rows that depend on CommonUtil.isEnable are disabled instead of wired when it is false, so a
     * disabled device shows the rows but none of them react.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        TextView appRemoteDescriptionTextView = (TextView) findViewById(R.id.tv_appremote_description);
        appRemoteDescriptionTextView.setText(StringUtils
                .getString(R.string.convenience_mode_description));

        tipsTextView = (TextView) findViewById(R.id.tv_tips);

        Button mirrorQualityButton = (Button) findViewById(R.id.btn_mirror_quality);
        mirrorQualityButton.setOnClickListener(this);

        deviceNameButton = (Button) findViewById(R.id.btn_change_name);
        if (CommonUtil.isEnable(getApplicationContext())) {
            deviceNameButton.setOnClickListener(this);
        } else {
            deviceNameButton.setEnabled(false);
        }

        convenienceModeSwitch = (TvSwitchButton) findViewById(R.id.switch1);
        if (CommonUtil.isEnable(getApplicationContext())) {
            // The switch starts from the controller's current mode; the preference listener then
            // keeps it in sync while the screen is open.
            convenienceModeSwitch.setChecked(LandeRelPlayerController.getAppRemoteMode());
            SharePrefereceUtil.getInstance().registerOnSharedPreferenceChangeListener(
                    sharedPreferenceChangeListener);
        } else {
            convenienceModeSwitch.setChecked(false);
            convenienceModeSwitch.setEnabled(false);
        }
        // Attached after the initial setChecked calls, so setting the starting state sends no
        // pingback and does not write the mode back to the controller.
        convenienceModeSwitch.setOnCheckedChangeListener(this);

        TextView versionTextView = (TextView) findViewById(R.id.textView_version);
        versionTextView.setText(StringUtils.getString(R.string.current_version_format,
                CommonUtil.getSoftwareVersionName()));

        // The name is read once here; later changes arrive through onLanderelNameChanged.
        String name = LanderelStateInfo.getInstance().getLanderelName();
        deviceNameButton.setText(name);

        Button viewInfoButton = (Button) findViewById(R.id.btn_view_info);
        viewInfoButton.setOnClickListener(this);

        mirrorQualityShadowView = findViewById(R.id.view_mirror_quality_shadow);
        changeNameShadowView = findViewById(R.id.view_change_name_shadow);
        switchShadowView = findViewById(R.id.view_switch_shadow);
        viewInfoShadowView = findViewById(R.id.view_view_info_shadow);
        bindWindowShadowView = findViewById(R.id.view_bind_window_shadow);

        checkUpdateButton = (Button) findViewById(R.id.btn_check_update);
        if (CommonUtil.isEnable(getApplicationContext())) {
            checkUpdateButton.setOnClickListener(this);
            Intent intent = new Intent(this, ContentUpdateService.class);
            // Binding is asynchronous, so the update button keeps its layout text until
            // onServiceConnected calls handleOtaButton.
            bindService(intent, mConnection, BIND_AUTO_CREATE);
            mContentUpdateReceiver.register(this);
        } else {
            checkUpdateButton.setEnabled(false);
        }

        showBindButton = (Button) findViewById(R.id.btn_bind_window);
        showBindButton.setOnClickListener(this);

        checkUpdateShadowView = findViewById(R.id.view_check_update_shadow);

        // Focus listeners are only attached after the first layout pass, so the first focus event
        // happens once views are measured and can be scaled.
        convenienceModeSwitch.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so this setup runs a single time even though global
                        // layout fires on every later layout pass.
                        convenienceModeSwitch.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        convenienceModeSwitch.setOnFocusChangeListener(SettingActivity.this);
                        mirrorQualityButton.setOnFocusChangeListener(SettingActivity.this);
                        deviceNameButton.setOnFocusChangeListener(SettingActivity.this);
                        checkUpdateButton.setOnFocusChangeListener(SettingActivity.this);
                        viewInfoButton.setOnFocusChangeListener(SettingActivity.this);
                        showBindButton.setOnFocusChangeListener(SettingActivity.this);
                        // Requesting focus here triggers the first focus-in animation, which
                        // firstFocus makes instant so the bind button appears already enlarged;
                        // requestFocusFromTouch also leaves touch mode so the focus is shown.
                        showBindButton.requestFocus();
                        showBindButton.requestFocusFromTouch();
                    }
                });

        // Must run before any focus event, since the start methods use the animators these create
        // without a null check.
        initFocusInAnimation();
        initFocusOutAnimation();

        // Called once directly so the tip matches the network state when the screen opens, not
        // only after the next change.
        onNetworkInfoChanged();

        showOrHideLayout();
    }

    /**
     * The update row hides if either check is true; the MultiChannelUtils.isGehua branch hides
     * five rows, including the update row again, and then moves the remaining list to the top.
     */
    private void showOrHideLayout() {
        if (CommonUtil.isSystemApp()
                || CommonUtil.hasAssistantApplication(getApplicationContext())) {
            View viewCheckUpdateLayout = findViewById(R.id.layout_check_update);
            viewCheckUpdateLayout.setVisibility(View.GONE);
        }

        if (MultiChannelUtils.isGehua()) {
            View viewBindWindowLayout = findViewById(R.id.layout_bind_window);
            viewBindWindowLayout.setVisibility(View.GONE);

            View viewAppRemoteLayout = findViewById(R.id.layout_app_remote);
            viewAppRemoteLayout.setVisibility(View.GONE);

            View viewMirrorQualityLayout = findViewById(R.id.layout_mirror_quality);
            viewMirrorQualityLayout.setVisibility(View.GONE);

            View viewCheckUpdateLayout = findViewById(R.id.layout_check_update);
            viewCheckUpdateLayout.setVisibility(View.GONE);

            View viewMoreInfoLayout = findViewById(R.id.layout_more_info);
            viewMoreInfoLayout.setVisibility(View.GONE);

            // With most rows gone, the list's gravity becomes TOP and its top margin is set from
            // the dimen_120dp resource so the remaining rows sit at a fixed offset instead of
            // being centered.
            LinearLayout viewSettingLayout = (LinearLayout) findViewById(R.id.layout_setting);
            viewSettingLayout.setGravity(Gravity.TOP);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewSettingLayout
                    .getLayoutParams();
            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.dimen_120dp);
            viewSettingLayout.setLayoutParams(lp);
        }
    }

    /**
     * The bind window is dismissed whenever the screen leaves the foreground, so it never stays
     * over another screen.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        BindWindow.getInstance().dismiss();
        super.onPause();
    }

    /**
     * Mirrors the isEnable check in onCreate, because the preference listener, service binding and
     * receiver exist only when that check was true.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (CommonUtil.isEnable(getApplicationContext())) {
            SharePrefereceUtil.getInstance().unregisterOnSharedPreferenceChangeListener(
                    sharedPreferenceChangeListener);
            unbindService(mConnection);
            mContentUpdateReceiver.unRegister(this);
            // Cleared after unregistering so later receiver use is not possible through this
            // field.
            mContentUpdateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick ");
        // Dispatches by view id; the focus animations are handled separately in onFocusChange.
        switch (v.getId()) {
            case R.id.btn_change_name:
                showChangeDeviceNameDialog();
                break;

            case R.id.btn_mirror_quality:
                showMirrorQualityDialog();
                PingbackManager.getInstance().sendMirrorSettingPingbackInfo(
                        PingbackUtils.getNetworkStatus());
                break;

            case R.id.btn_view_info:
                showDeviceInfoDialog();
                PingbackManager.getInstance().sendMoreBtnClickedPingbackInfo(
                        PingbackUtils.getNetworkStatus());
                break;

            case R.id.btn_check_update:
                Log.d(TAG, "click check button " + mContentUpdateBinder);
                if (mContentUpdateBinder != null) {
                    // The tag holds the state set by handleOtaButton or the progress poller: 1 no
                    // new version, 2 newer version found, 3 downloading, 4 download reached 100
                    // percent.
                    int state = Integer.parseInt(v.getTag().toString());
                    // At state 4 the downloaded file is installed straight away; every other state
                    // opens the service's dialog instead.
                    if (state == 4) {
                        Utils.installApk(SettingActivity.this,
                                mContentUpdateBinder.getOtaFilePath());
                        PingbackManager.getInstance().sendOtaInstallPingbackInfo(
                                4,
                                PingbackUtils.getNetworkStatus());
                    } else {
                        // For state 1 the dialog gets the running version name, for states 2 and 3
                        // the newly found version name.
                        mContentUpdateBinder
                                .showOtaDialog(
                                        2,
                                        state,
                                        state == 1 ? CommonUtil.getSoftwareVersionName()
                                                : mContentUpdateBinder.getNewVersionName());
                    }
                }
                break;
            case R.id.btn_bind_window:
                BindWindow.getInstance().show(true);
                break;
            default:
                break;
        }
    }

    /**
     * The dialog and its listener are created once and reused, so each later click only shows it
     * again.
     */
    private void showMirrorQualityDialog() {
        if (mirrorQualityControlDialog == null) {
            mirrorQualityControlDialog = new MirrorQualityControlDialog();
            mirrorQualityControlDialog
                    .setOnMirrorQualityChangeListener(new MirrorQualityControlDialog.OnMirrorQualityChangeListener() {

                        @Override
                        public void onMirrorQualityChanged(int mirrorQuality) {
                            // 保存屏幕质量
                            SharePrefereceUtil.getInstance().setMirrorQuality(mirrorQuality);
                            // 设置屏幕质量
                            AirplayHandler.getInstance().onSetMirrorQuality(mirrorQuality);

                            LandeRelToast
                                    .makeText(getApplicationContext(),
                                            StringUtils.getString(R.string.mirror_quality_changed_tips),
                                            2000L).show();

                        }
                    });
        }

        // Skipping show while the fragment is already added keeps a quick double click from adding
        // the same fragment twice.
        if (!mirrorQualityControlDialog.isAdded()) {
            mirrorQualityControlDialog.show(getFragmentManager());
        }
    }

    /**
     * Same create-once, show-if-not-added pattern as the mirror quality dialog; this activity
     * receives the new name via onNameChanged.
     */
    private void showChangeDeviceNameDialog() {
        if (changeDeviceNameDialog == null) {
            changeDeviceNameDialog = new ChangeDeviceNameDialog();
            changeDeviceNameDialog.setOnNameChangeListener(this);
        }

        if (!changeDeviceNameDialog.isAdded()) {
            changeDeviceNameDialog.show(getFragmentManager());
        }
    }

    /**
     * This dialog has no listener, so it only needs to be created once and shown when not already
     * added.
     */
    private void showDeviceInfoDialog() {
        if (deviceInfoDialog == null) {
            deviceInfoDialog = new DeviceInfoDialog();
        }

        if (!deviceInfoDialog.isAdded()) {
            deviceInfoDialog.show(getFragmentManager());
        }
    }

    /**
     * Each focusable row maps to its own shadow view; the view that changed focus is always the
     * animated button and the mapped shadow is scaled with it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.switch1:
                if (hasFocus) {
                    startFocusInAnimation(v, switchShadowView);
                } else {
                    startFocusOutAnimation(v, switchShadowView);
                }
                break;

            case R.id.btn_mirror_quality:
                if (hasFocus) {
                    startFocusInAnimation(v, mirrorQualityShadowView);
                } else {
                    startFocusOutAnimation(v, mirrorQualityShadowView);
                }
                break;

            case R.id.btn_change_name:
                if (hasFocus) {
                    startFocusInAnimation(v, changeNameShadowView);
                } else {
                    startFocusOutAnimation(v, changeNameShadowView);
                }
                break;

            case R.id.btn_check_update:
                if (hasFocus) {
                    startFocusInAnimation(v, checkUpdateShadowView);
                } else {
                    startFocusOutAnimation(v, checkUpdateShadowView);
                }
                break;

            case R.id.btn_view_info:
                if (hasFocus) {
                    startFocusInAnimation(v, viewInfoShadowView);
                } else {
                    startFocusOutAnimation(v, viewInfoShadowView);
                }
                break;
            case R.id.btn_bind_window:
                if (hasFocus) {
                    startFocusInAnimation(v, bindWindowShadowView);
                } else {
                    startFocusOutAnimation(v, bindWindowShadowView);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Called by the name dialog; an unchanged name is dropped, so no hardware call and no pingback
     * happen.
     */
    @Override
    public void onNameChanged(String newName) {
        String oldName = LanderelStateInfo.getInstance().getLanderelName();
        // The hardware call and pingback run on the background handler thread, not the UI thread;
        // the displayed name updates later through onLanderelNameChanged.
        if (!oldName.equals(newName)) {
            initHandler();
            mHandler.post(new ReNameRunnable(newName));
        }

    }

    /**
     * Fires for user toggles only after onCreate attached the listener; it writes the mode to the
     * controller and reports the new value.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LandeRelPlayerController.setAppRemoteMode(isChecked);

        PingbackManager.getInstance().sendConvenienceModeSwitchPingbackInfo(isChecked,
                PingbackUtils.getNetworkStatus());
    }

    /**
     * Builds the focus-in set once; startFocusInAnimation later only swaps targets and duration.
     */
    private void initFocusInAnimation() {
        mFocusInAnimatorSet = new AnimatorSet();

        // The button grows by 20 percent on both axes, for example a 200 px wide button reaches
        // 240 px.
        buttonScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.2f);
        buttonScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.2f);
        // The button also moves down by the dimen_05dp size in pixels while it grows.
        buttonTranslationYInAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, 0, getResources()
                .getDimensionPixelSize(R.dimen.dimen_05dp));

        // The shadow stretches more vertically than horizontally: 1.25 wide and 1.5 tall, so a 100
        // by 40 px shadow reaches 125 by 60 px.
        shadowScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.25f);
        shadowScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.5f);

        mFocusInAnimatorSet.playTogether(buttonScaleXInAnimator, buttonScaleYInAnimator,
                buttonTranslationYInAnimator, shadowScaleXInAnimator, shadowScaleYInAnimator);

        mFocusInAnimatorSet.setDuration(300);
    }

    /**
     * Exact reverse of the focus-in values, so a view that finished focus-in returns to scale 1.0
     * and zero offset.
     */
    private void initFocusOutAnimation() {
        mFocusOutAnimatorSet = new AnimatorSet();

        buttonScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.2f, 1.0f);
        buttonScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.2f, 1.0f);
        buttonTranslationYOutAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, getResources()
                .getDimensionPixelSize(R.dimen.dimen_05dp), 0);

        shadowScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.25f, 1.0f);
        shadowScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.5f, 1.0f);

        mFocusOutAnimatorSet.playTogether(buttonScaleXOutAnimator, buttonScaleYOutAnimator,
                buttonTranslationYOutAnimator, shadowScaleXOutAnimator, shadowScaleYOutAnimator);

        mFocusOutAnimatorSet.setDuration(300);
    }

    /**
     * Retargets the shared focus-in animators onto the given views, shows the shadow drawable and
     * starts the set.
     */
    private void startFocusInAnimation(View buttonView, View shadowView) {
        if (mFocusInAnimatorSet != null) {
            // Ending a running set first jumps its current targets to their final values, so a row
            // is not left half scaled when the animators are moved to another view.
            mFocusInAnimatorSet.end();
        }

        if (buttonView != null) {
            buttonScaleXInAnimator.setTarget(buttonView);
            buttonScaleYInAnimator.setTarget(buttonView);
            buttonTranslationYInAnimator.setTarget(buttonView);
        }

        if (shadowView != null) {
            // The shadow drawable exists only while a row is focused; startFocusOutAnimation
            // removes it again.
            shadowView.setBackgroundResource(R.drawable.setting_btn_shadow);
            shadowScaleXInAnimator.setTarget(shadowView);
            shadowScaleYInAnimator.setTarget(shadowView);
        }

        if (buttonView != null || shadowView != null) {
            // Duration is set on every start because the first run uses 0 and all later runs must
            // go back to 300 ms.
            if (firstFocus) {
                firstFocus = false;
                mFocusInAnimatorSet.setDuration(0);
            } else {
                mFocusInAnimatorSet.setDuration(300);
            }

            mFocusInAnimatorSet.start();
        }
    }

    /**
     * Same steps as startFocusInAnimation in reverse, using the separate focus-out set so the two
     * directions can run at once.
     */
    private void startFocusOutAnimation(View buttonView, View shadowView) {
        if (mFocusOutAnimatorSet != null) {
            mFocusOutAnimatorSet.end();
        }

        if (buttonView != null) {
            buttonScaleXOutAnimator.setTarget(buttonView);
            buttonScaleYOutAnimator.setTarget(buttonView);
            buttonTranslationYOutAnimator.setTarget(buttonView);
        }

        if (shadowView != null) {
            // Removing the background hides the shadow at once, while its scale still animates
            // back to 1.0.
            shadowView.setBackgroundDrawable(null);
            shadowScaleXOutAnimator.setTarget(shadowView);
            shadowScaleYOutAnimator.setTarget(shadowView);
        }

        if (buttonView != null || shadowView != null) {

            if (firstFocus) {
                firstFocus = false;
                mFocusOutAnimatorSet.setDuration(0);
            } else {
                mFocusOutAnimatorSet.setDuration(300);
            }

            mFocusOutAnimatorSet.start();
        }
    }

    /**
     * Called on network changes by the base activity and once from onCreate.
     */
    @Override
    protected void onNetworkInfoChanged() {
        int type = LanderelStateInfo.getInstance().getNetworkType();

        // Only these network types count as connected
        switch (type) {
            case 9:
            case 1:
            case 17:
                hideTips();
                break;
            // Any other type, unknown values included, shows the no-network text above the
            // settings.
            default:
                showTips(StringUtils.getString(R.string.no_network_toast));
                break;
        }
    }

    /**
     * Updates both the row label and an existing name dialog so neither shows a stale name after a
     * rename.
     */
    @Override
    protected void onLanderelNameChanged() {
        String name = LanderelStateInfo.getInstance().getLanderelName();
        deviceNameButton.setText(name);
        if (changeDeviceNameDialog != null) {
            changeDeviceNameDialog.updateDeviceName();
        }
    }

    /**
     * The tips view only holds the no-network message; hideTips uses GONE so it takes no space
     * when hidden.
     */
    protected void showTips(String tips) {
        tipsTextView.setText(tips);
        tipsTextView.setVisibility(View.VISIBLE);

    }

    protected void hideTips() {
        tipsTextView.setVisibility(View.GONE);

    }

    /**
     * Registered in onCreate only when isEnable is true and unregistered in onDestroy under the
     * same check.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged: " + key);
            // Only the app remote key matters here. The switch is refreshed from
            // LandeRelPlayerController after 5 ms on the view's UI queue, not from the preference
            // value.
            if ("app_remote_user".equals(key)) {
                convenienceModeSwitch.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        convenienceModeSwitch.setChecked(LandeRelPlayerController.getAppRemoteMode());
                    }
                }, 5);
            }
        }
    };

    /**
     * Starts the "setting_handler" thread only on the first rename, so all later renames run in
     * post order on that one thread.
     */
    private void initHandler() {
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("setting_handler");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Holds the new name as it was when posted, so the background work uses that value even if the
     * dialog changes later.
     */
    private class ReNameRunnable implements Runnable {

        private String name;

        public ReNameRunnable(String name) {
            this.name = name;
        }

        /**
         * Runs on the background handler thread, so the hardware call does not block the UI
         * thread.
         */
        @Override
        public void run() {
            LandeRelHardwareController.getInstance().setDeviceName(name);
            PingbackManager.getInstance().sendChooseNamePingbackInfo(
                    PingbackUtils.getNetworkStatus());
        }

    }

    /**
     * Chooses the update button text and tag from the binder state; callers must ensure
     * mContentUpdateBinder is not null.
     */
    private void handleOtaButton() {
        // No new version gives tag 1 and ends here; the download state is only checked when a new
        // version exists.
        if (!mContentUpdateBinder.hasNewVersion()) {
            checkUpdateButton.setText(StringUtils.getString(R.string.is_last_version));
            checkUpdateButton.setTag(1);
            PingbackManager.getInstance().sendOtaShowPingbackInfo(
                    1,
                    PingbackUtils.getNetworkStatus());
        } else {
            int downloadProgress = mContentUpdateBinder.getOtaDownloadProgress();
            // At 100 percent or more the button offers installation directly with tag 4.
            if (downloadProgress >= 100) {
                checkUpdateButton.setText(StringUtils
                        .getString(R.string.new_version_download_click_install));
                checkUpdateButton.setTag(4);
                PingbackManager.getInstance().sendOtaShowPingbackInfo(
                        3,
                        PingbackUtils.getNetworkStatus());
            } else {
                // Below 100 percent the found version is compared with the one saved in settings
                // to tell a fresh discovery from a download in progress.
                int settingNewVersion = SharePreferenceUtils
                        .getSettingNewVersion(getApplicationContext());
                // Dots are removed before parsing, so a version name "2.1.0" becomes the number
                // 210.
                int discoverNewVersion = Integer.parseInt(mContentUpdateBinder.getNewVersionName()
                        .replace(".", ""));

                // Found 210 against a saved 200 gives tag 2 and the new version text; equal
                // numbers mean the same version is downloading.
                if (discoverNewVersion > settingNewVersion) {
                    // 发现新版本但未下载
                    checkUpdateButton.setText(StringUtils.getString(R.string.discovery_new_verion_format, mContentUpdateBinder.getNewVersionName()));
                    checkUpdateButton.setTag(2);
                    PingbackManager.getInstance().sendOtaShowPingbackInfo(
                            2,
                            PingbackUtils.getNetworkStatus());
                } else if (discoverNewVersion == settingNewVersion) {
                    // Shows the current percentage right away, then the poller keeps it current.
                    checkUpdateButton.setText(StringUtils
                            .getString(R.string.ota_download_progress_format, downloadProgress));
                    checkUpdateButton.setTag(3);
                    startUpdateOtaDownloadProgress();
                }
            }
        }
    }

    /**
     * Polls the binder every 500 ms on the button's UI queue and updates the text and tag until
     * the download completes.
     */
    private void startUpdateOtaDownloadProgress() {
        checkUpdateButton.postDelayed(new Runnable() {

            @Override
            public void run() {
                int progress = mContentUpdateBinder.getOtaDownloadProgress();
                // For example progress 40 shows 40 percent with tag 3 and posts itself again; at
                // 100 the button switches to the install text with tag 4.
                if (progress < 100) {
                    checkUpdateButton.setText(StringUtils.getString(
                            R.string.ota_download_progress_format, progress));
                    checkUpdateButton.setTag(3);
                    checkUpdateButton.postDelayed(this, 500);
                } else {
                    checkUpdateButton.setText(StringUtils
                            .getString(R.string.new_version_download_click_install));
                    checkUpdateButton.setTag(4);
                    // No further post happens on this path; removing callbacks also drops any
                    // other pending copy of this runnable.
                    checkUpdateButton.removeCallbacks(this);
                }

            }
        }, 500);
    }

}
