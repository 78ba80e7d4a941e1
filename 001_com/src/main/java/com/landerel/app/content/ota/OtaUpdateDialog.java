/*
 * Shows the state of an app update (no new version, new version found, downloading, downloaded)
 * and lets the user close the dialog, start the download step or install. onCreate and onNewIntent
 * both read the launch Intent extras into fields, then call refreshUI to set the title, message
 * and button labels, and send a pingback that matches the state. While the dialog is open, a local
 * broadcast receiver passes progress and message changes to onProgressUpdate and onMessageUpdate,
 * which update the same fields and views. When either button gains or loses focus, one shared
 * animator set per direction scales and moves that button and its shadow. onDestroy unregisters
 * the receiver and sends a local dismiss broadcast.
 */
package com.landerel.app.content.ota;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landerel.app.R;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.app.utils.Utils;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.StringUtils;

public class OtaUpdateDialog extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

	private static final String TAG = "OtaUpdateDialog";
	/**
	 * Stays true until the first focus-in animation. That first run uses zero duration, so the
	 * button that starts out focused snaps to its raised state.
	 */
	private boolean firstFocus = true;

	/**
	 * Local broadcast actions that OtaStatusUpdateReceiver handles only while this dialog exists.
	 */
	public static final String ACTION_UPDATE_PROGRESS = "com.landerel.app.ACTION_UPDATE_PROGRESS";
	public static final String ACTION_UPDATE_MESSAGE = "com.landerel.app.ACTION_UPDATE_MESSAGE";

	/**
	 * Values held in mState. refreshUI treats any value it doesn't list like NO_NEW_VERSION, and
	 * handleOkButtonClick ignores clicks while the state is NEW_VERSION_DOWNLOADING.
	 */
	public static final int NO_NEW_VERSION = 1;
	public static final int DISCOVERY_NEW_VERSION = 2;
	public static final int NEW_VERSION_DOWNLOADING = 3;
	public static final int NEW_VERSION_DOWNLOADED = 4;

	/**
	 * Ordered by priority. An Intent whose showType is lower than the current mShowType is
	 * dropped, so an auto-shown dialog (1) never replaces a user-requested one (2).
	 */
	public static final int SHOW_TYPE_NONE = 0;
	public static final int SHOW_TYPE_AUTO = 1;
	public static final int SHOW_TYPE_USER = 2;

	private TextView titleTextView;
	private TextView messageTextView;
	private ImageView mEmptyView;

	private TextView okButton;
	private View okShadowView;

	private TextView cancelButton;
	private View cancelShadowView;

	private View layoutOkButton;
	private View layoutCancelButton;

	private int mState;
	private String mVersion;
	private String mUpdateMessage;
	private int mProgress;
	private String mFilePath;
	/**
	 * Set from each accepted Intent and reset to SHOW_TYPE_NONE in onDestroy.
	 */
	private int mShowType = SHOW_TYPE_NONE;

	private OtaStatusUpdateReceiver mStatusUpdateReceiver = null;

	/**
	 * Built once in setupViews. Both buttons reuse the same set per direction, and the animators
	 * are pointed at a new target each time.
	 */
	private AnimatorSet mFocusInAnimatorSet;
	private AnimatorSet mFocusOutAnimatorSet;

	private ObjectAnimator buttonScaleXInAnimator;
	private ObjectAnimator buttonScaleXOutAnimator;

	private ObjectAnimator buttonScaleYInAnimator;
	private ObjectAnimator buttonScaleYOutAnimator;

	private ObjectAnimator buttonTransYInAnimator;
	private ObjectAnimator buttonTransYOutAnimator;

	private ObjectAnimator shadowScaleXInAnimator;
	private ObjectAnimator shadowScaleXOutAnimator;

	private ObjectAnimator shadowScaleYInAnimator;
	private ObjectAnimator shadowScaleYOutAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_ota_update);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		setupViews();

		// On a new instance mShowType is still SHOW_TYPE_NONE (0), so this only finishes for a
		// negative extra. That early return skips the receiver registration.
		int showType = getIntent().getIntExtra("showType", SHOW_TYPE_NONE);

		if (showType < mShowType) {
			finish();
			return;
		}

		mShowType = showType;

		// Missing extras default to the no-new-version state and a progress of 0; missing strings
		// stay null.
		mState = getIntent().getIntExtra("state", NO_NEW_VERSION);
		mVersion = getIntent().getStringExtra("version");
		mUpdateMessage = getIntent().getStringExtra("message");
		mProgress = getIntent().getIntExtra("progress", 0);
		mFilePath = getIntent().getStringExtra("filePath");
		int manual = getIntent().getIntExtra("manual", 0);
		//create view
		refreshUI();

		//pingback
		if (mState == NO_NEW_VERSION) {
			// Each state except downloading sends its own pingback. The manual extra is used only
			// for the install pingback.
			PingbackManager.getInstance().sendOtaNewestPingbackInfo(PingbackUtils.getNetworkStatus());
		} else if (mState == DISCOVERY_NEW_VERSION) {
			PingbackManager.getInstance().sendOtaDwlPingbackInfo(PingbackUtils.getNetworkStatus());
		} else if (mState == NEW_VERSION_DOWNLOADED) {
			PingbackManager.getInstance().sendOtaInstallPingbackInfo(manual, PingbackUtils.getNetworkStatus());
		}

		//start receiver
		mStatusUpdateReceiver = new OtaStatusUpdateReceiver();
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
		// reach it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_PROGRESS);
		filter.addAction(ACTION_UPDATE_MESSAGE);
		LocalBroadcastManager.getInstance(this).registerReceiver(mStatusUpdateReceiver, filter);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// Same priority rule as onCreate. A lower showType leaves the current Intent, fields and
		// views unchanged and sends no pingback.
		int showType = intent.getIntExtra("showType", SHOW_TYPE_NONE);

		if (showType < mShowType) {
			return;
		}

		// Stored so that later getIntent calls read this Intent instead of the one that created
		// the Activity.
		setIntent(intent);
		mShowType = showType;

		mState = getIntent().getIntExtra("state", NO_NEW_VERSION);
		mVersion = getIntent().getStringExtra("version");
		mUpdateMessage = getIntent().getStringExtra("message");
		mProgress = getIntent().getIntExtra("progress", 0);
		mFilePath = getIntent().getStringExtra("filePath");
		int manual = getIntent().getIntExtra("manual", 0);

		//create view
		refreshUI();

		//pingback
		if (mState == NO_NEW_VERSION) {
			PingbackManager.getInstance().sendOtaNewestPingbackInfo(PingbackUtils.getNetworkStatus());
		} else if (mState == DISCOVERY_NEW_VERSION) {
			PingbackManager.getInstance().sendOtaDwlPingbackInfo(PingbackUtils.getNetworkStatus());
		} else if (mState == NEW_VERSION_DOWNLOADED) {
			PingbackManager.getInstance().sendOtaInstallPingbackInfo(manual, PingbackUtils.getNetworkStatus());
		}
	}

	@Override
	protected void onDestroy() {

		// The receiver is null when onCreate finished early, so there is nothing to unregister.
		if (mStatusUpdateReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mStatusUpdateReceiver);
		}
		mShowType = SHOW_TYPE_NONE;
		// Sent on every destroy, including the early-finish path in onCreate.
		Intent intent = new Intent("com.landerel.app.ACTION_OTA_DIALOG_DISMISS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		super.onDestroy();
	}

	private class OtaStatusUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG,"receive action: "+action);

			if (ACTION_UPDATE_PROGRESS.equals(action)) {
				// A missing progress extra counts as 0, and a missing message counts as null,
				// which shows the empty image.
				int progress = intent.getIntExtra("progress", 0);
				onProgressUpdate(progress);
			} else if (ACTION_UPDATE_MESSAGE.equals(action)) {
				String message = intent.getStringExtra("message");
				onMessageUpdate(message);
			}
		}
	}

	private void setupViews() {
		titleTextView = (TextView) findViewById(R.id.tv_dialog_title);
		messageTextView = (TextView) findViewById(R.id.tv_dialog_message);

		mEmptyView = (ImageView) findViewById(R.id.iv_empty);
		okButton = (TextView) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		okShadowView = findViewById(R.id.view_ok_shadow);

		cancelButton = (TextView) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		cancelShadowView = findViewById(R.id.view_cancel_shadow);

		layoutOkButton = findViewById(R.id.layout_btn_ok);
		layoutCancelButton = findViewById(R.id.layout_btn_cancel);

		okButton.setOnFocusChangeListener(this);
		cancelButton.setOnFocusChangeListener(this);

		initFocusInAnimators();
		initFocusOutAnimators();
	}

	/**
	 * Any progress of 100 or more switches the state to downloaded and shows the install label,
	 * whatever the earlier state. Below 100 the label changes only while downloading; for example,
	 * 42 while downloading is formatted into the progress string. The cancel label is not changed
	 * here.
	 */
	private void onProgressUpdate(int progress) {
		mProgress = progress;
		if (okButton != null) {
			if (mProgress < 100) {
				if (mState == NEW_VERSION_DOWNLOADING) {
					okButton.setText(StringUtils.getString(R.string.ota_download_progress_format, mProgress));
				}
			} else
			{
				mState = NEW_VERSION_DOWNLOADED;
				okButton.setText(StringUtils.getString(R.string.install_now));
			}
		}
	}

	public void onMessageUpdate(String message) {
		mUpdateMessage = message;
		if (messageTextView != null) {
			messageTextView.setText(mUpdateMessage);
		}
		if (mEmptyView != null) {
			// A null or empty message shows the empty-state image in place of the text.
			if (TextUtils.isEmpty(mUpdateMessage)) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}
		}
	}

	private void refreshUI() {


		if (titleTextView != null) {
			// All three found-version states share the discovery title, with mVersion formatted
			// in.
			if (mState == DISCOVERY_NEW_VERSION || mState == NEW_VERSION_DOWNLOADING || mState == NEW_VERSION_DOWNLOADED) {
				titleTextView.setText(StringUtils.getString(R.string.discovery_new_verion_format, mVersion));
			} else {
				titleTextView.setText(StringUtils.getString(R.string.is_last_version_format, mVersion));
			}
		}
		if (messageTextView != null) {
			messageTextView.setText(mUpdateMessage);
		}
		if (mEmptyView != null) {
			if (TextUtils.isEmpty(mUpdateMessage)) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}
		}

		//button
		if (okButton != null && cancelButton != null) {
			// Every state except the no-new-version branch shows both buttons; that branch hides
			// cancel and shows only OK.
			if (mState == DISCOVERY_NEW_VERSION) {
				showCancelButton();
				okButton.setText(StringUtils.getString(R.string.download_now));
				cancelButton.setText(StringUtils.getString(R.string.back));
			} else if (mState == NEW_VERSION_DOWNLOADING) {
				showCancelButton();
				okButton.setText(StringUtils.getString(R.string.ota_download_progress_format, mProgress));
				cancelButton.setText(StringUtils.getString(R.string.back));
			} else if (mState == NEW_VERSION_DOWNLOADED) {
				showCancelButton();
				okButton.setText(StringUtils.getString(R.string.install_now));
				//update check auto
				if (mShowType == SHOW_TYPE_AUTO)
				{
					// A downloaded update shown automatically offers a next-time label. Either
					// label only finishes the dialog through onClick.
					cancelButton.setText(StringUtils.getString(R.string.notice_next_time));
				} else
				{
					cancelButton.setText(StringUtils.getString(R.string.back));
				}
			} else {
				hideCancelButton();
				okButton.setText(StringUtils.getString(R.string.ok));
				cancelButton.setText(StringUtils.getString(R.string.back));
			}
		}
	}


	private void hideCancelButton() {
		// Assumes the parent is a LinearLayout, otherwise this cast throws. With cancel gone, the
		// OK margin is dropped so OK sits alone.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutOkButton.getLayoutParams();
		lp.rightMargin = 0;
		layoutOkButton.setLayoutParams(lp);
		layoutCancelButton.setVisibility(View.GONE);
	}

	private void showCancelButton() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutOkButton.getLayoutParams();
		// Restores the gap between OK and the now-visible cancel button.
		lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_52dp);
		layoutOkButton.setLayoutParams(lp);
		layoutCancelButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				handleOkButtonClick();
				break;
			case R.id.btn_cancel:
				// Cancel always just closes the dialog, whatever its label says.
				finish();
				break;
		}
	}

	private void handleOkButtonClick() {
		if (mState == NEW_VERSION_DOWNLOADED)
		{
			// Finishes the dialog first, then passes the stored file path to the install helper.
			finish();
			Utils.installApk(getApplicationContext(), mFilePath);
		} else if (mState == DISCOVERY_NEW_VERSION)//start download now and show its progress on the ok button
		{
			// Stores the version with its dots removed, parsed as an int; for example, "1.2.3"
			// becomes 123. mVersion must be non-null and made only of digits and dots, or parsing
			// throws. The download itself is not started here.
			SharePreferenceUtils.setSettingNewVersion(getApplicationContext(), Integer.parseInt(mVersion.replace(".", "")));
			mState = NEW_VERSION_DOWNLOADING;
			// Redraws the OK label as progress. If the stored progress is already 100 or more,
			// this moves straight to the downloaded state.
			onProgressUpdate(mProgress);
		} else if (mState == NO_NEW_VERSION)
			{
				finish();
			}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Each button animates together with its own shadow view.
		switch (v.getId()) {
			case R.id.btn_ok:
				if (hasFocus) {
					startFocusInAnimator(v, okShadowView);
				} else {
					startFocusOutAnimator(v, okShadowView);
				}
				break;
			case R.id.btn_cancel:
				if (hasFocus) {
					startFocusInAnimator(v, cancelShadowView);
				} else {
					startFocusOutAnimator(v, cancelShadowView);
				}
				break;
		}
	}

	private void initFocusInAnimators() {
		if (mFocusInAnimatorSet == null) {
			mFocusInAnimatorSet = new AnimatorSet();

			// Created without a target; startFocusInAnimator sets the button or shadow before each
			// start.
			buttonScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.1f);
			buttonScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.1f);
			buttonTransYInAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, 0.0f,
					getResources().getDimensionPixelSize(R.dimen.dimen_06dp));

			// The shadow grows more than the button: 1.144 wide and 1.44 tall, against 1.1 for the
			// button.
			shadowScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.144f);
			shadowScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.44f);

			mFocusInAnimatorSet.playTogether(
					buttonScaleXInAnimator,
					buttonScaleYInAnimator,
					shadowScaleXInAnimator,
					shadowScaleYInAnimator,
					buttonTransYInAnimator
			);
		}
	}

	private void initFocusOutAnimators() {
		if (mFocusOutAnimatorSet == null) {
			mFocusOutAnimatorSet = new AnimatorSet();

			// Exact reverse of the focus-in values, so a full in then out returns the views to
			// scale 1 and translation 0.
			buttonScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.1f, 1.0f);
			buttonScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.1f, 1.0f);
			buttonTransYOutAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y,
					getResources().getDimensionPixelSize(R.dimen.dimen_06dp), 0.0f);

			shadowScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.144f, 1.0f);
			shadowScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.44f, 1.0f);

			mFocusOutAnimatorSet.playTogether(
					buttonScaleXOutAnimator,
					buttonScaleYOutAnimator,
					shadowScaleXOutAnimator,
					shadowScaleYOutAnimator,
					buttonTransYOutAnimator
			);
		}
	}

	private void startFocusInAnimator(View targetView, View shadowView) {
		if (targetView != null) {
			buttonScaleXInAnimator.setTarget(targetView);
			buttonScaleYInAnimator.setTarget(targetView);
			buttonTransYInAnimator.setTarget(targetView);
		}

		if (shadowView != null) {
			shadowScaleXInAnimator.setTarget(shadowView);
			shadowScaleYInAnimator.setTarget(shadowView);
		}

		// Only the first focus-in runs with 0 ms; every later one runs for 300 ms.
		if (targetView != null || shadowView != null) {
			if (firstFocus) {
				firstFocus = false;
				mFocusInAnimatorSet.setDuration(0);
			} else {
				mFocusInAnimatorSet.setDuration(300);
			}
			mFocusInAnimatorSet.start();
		}
	}

	private void startFocusOutAnimator(View targetView, View shadowView) {
		if (targetView != null) {
			buttonScaleXOutAnimator.setTarget(targetView);
			buttonScaleYOutAnimator.setTarget(targetView);
			buttonTransYOutAnimator.setTarget(targetView);
		}

		if (shadowView != null) {
			shadowScaleXOutAnimator.setTarget(shadowView);
			shadowScaleYOutAnimator.setTarget(shadowView);
		}

		if (targetView != null || shadowView != null) {
			// Focus-out always animates over 300 ms, even on the first change.
			mFocusOutAnimatorSet.setDuration(300);
			mFocusOutAnimatorSet.start();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
