/*
 * Shows short playback tips in one row made of an icon, a text line and a looping animation, with
 * a TipQueue deciding which tip is current. Each public show method builds the message, often a
 * SpannableString with a coloured range, and may first dismiss related tips. It then goes through
 * tipQueueShow, which either raises a toast or queues the tip by ID, priority and duration. The
 * queue calls back the Displayer built in init. That Displayer records the request and, unless the
 * ID is muted, calls realShow or realDismiss to update the views, mRealShowingTip and the
 * TipViewCallback. Detaching from the window clears everything through dismissAll.
 */
package com.telledex.superplayerui.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.SpeedUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.TreeSet;

/**
 * Every constructor runs init, so the child views, queue and colours exist before any show or
 * dismiss method is called.
 */
public class TipView extends LinearLayout {
	public final String TAG = "TipView";
	/**
	 * Priority levels stored in TipConf.PRIORITY and passed to TipQueue.show along with each tip's
	 * ID.
	 */
	private static final int P0 = 0;
	private static final int P1 = 1;
	private static final int P2 = 2;
	private static final int P3 = 3;
	private static final int P4 = 4;
	private static final int P5 = 5;
	private static final int P6 = 6;
	private static final int P7 = 7;

	/**
	 * Taken from the tip_anim ImageView in init; the cast needs the layout to give that view an
	 * AnimationDrawable.
	 */
	private AnimationDrawable mApostropheAnimaDrawable;
	/**
	 * Re-runs showOldQimo, which posts this runnable again, so once started the old-qimo tip keeps
	 * coming back until dismissOldQimo or dismissAll removes the callback.
	 */
	private Runnable mOldQimoRunnable = new Runnable() {
		@Override
		public void run() {
			showOldQimo();
		}
	};
	private ImageView mApostropheImageView;
	private TipViewCallback mCallback;
	/**
	 * Colour A comes from highlight_text_color and marks definitions, times, speeds and track
	 * names; colour B comes from default_text_color and marks loading speed, next title, preview
	 * time and some fixed ranges.
	 */
	private int mHighLightColorA;
	private int mHighLightColorB;
	private PositionFormatter mFormatter;

	private ImageView mImageView;
	private TextView mTextView;
	/**
	 * Arguments of the last Displayer.show call, kept even when that ID is muted so unmuteTip can
	 * replay it; set to null by every Displayer.dismiss call.
	 */
	private TipInfo mNeedShowTipInfo;
	/**
	 * The tip really on screen, or NONE after realDismiss; muted tips never reach this field.
	 */
	private TipConf mRealShowingTip;
	/**
	 * IDs whose show and dismiss callbacks are recorded but not drawn.
	 */
	private TreeSet<Integer> mMuteTips;
	private TipQueue mTipQueue;
	/**
	 * Speed updates rewrite the text only while LOADING_SPEED is the visible tip, so a late update
	 * cannot overwrite another tip that has taken its place.
	 */
	private LoadingSpeedHelper mSpeedHelper = new LoadingSpeedHelper() {

		@Override
		public void onUpdateSpeed(long speed) {
			if (mRealShowingTip == TipConf.LOADING_SPEED) {
				// Speeds below 1024 show as "0Kb"; larger values are formatted by SpeedUtil. For
				// example, 500 gives "0Kb".
				String strSpeed = (speed < 1024) ? "0Kb" : SpeedUtil.formatFileSize(speed);
				String speedStr = String.format(mSpeedFormatString, strSpeed);
				SpannableString formatStr = new SpannableString(speedStr);
				// Colours from index 5 to the end, so the speed format string must hold five
				// characters before the value.
				formatStr.setSpan(new ForegroundColorSpan(mHighLightColorB), 5, speedStr.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mTextView.setText(formatStr);
			}

		}
	};

	/**
	 * One-argument format string for the loading-speed text, loaded once in init.
	 */
	private String mSpeedFormatString;

	public TipView(Context context) {
		super(context);
		init();
	}

	public TipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Builds the queue first, so its Displayer can record requests. The Displayer reads mMuteTips
	 * only when a callback fires, and that field is assigned later in this method.
	 */
	@SuppressLint("RtlHardcoded")
	private void init() {
		mTipQueue = new TipQueue(new TipQueue.Displayer() {
			@Override
			public void show(int id, CharSequence msg, Object param, long duration) {
				// The request is stored before the mute check so that a muted tip can still be
				// shown later by unmuteTip.
				mNeedShowTipInfo = new TipInfo();
				mNeedShowTipInfo.id = id;
				mNeedShowTipInfo.msg = msg;
				mNeedShowTipInfo.param = param;
				if (!mMuteTips.contains(id)) {
					realShow(id, msg, param);
				}
			}

			@Override
			public void dismiss(int id, CharSequence msg, Object param) {
				// Cleared before the mute check so that unmuteTip never replays a tip the queue
				// has already dismissed.
				mNeedShowTipInfo = null;
				if (!mMuteTips.contains(id)) {
					realDismiss(id, msg, param);
				}
			}
		}, false);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Inflates video_tip into this layout; the findViewById lookups below rely on it having
		// run first.
		inflate(getContext(), R.layout.video_tip, this);
		mImageView = (ImageView) findViewById(R.id.tip_image);
		mTextView = (TextView) findViewById(R.id.tip_text);
		mApostropheImageView = (ImageView) findViewById(R.id.tip_anim);
		mApostropheAnimaDrawable = (AnimationDrawable) mApostropheImageView.getDrawable();
		Resources res = getResources();
		mHighLightColorA = res.getColor(R.color.highlight_text_color);
		mHighLightColorB = res.getColor(R.color.default_text_color);
		mNeedShowTipInfo = null;
		// Nothing is visible at start, so the speed helper ignores updates until LOADING_SPEED is
		// shown.
		mRealShowingTip = TipConf.NONE;
		mMuteTips = new TreeSet<Integer>();
		mFormatter = new PositionFormatter();
		mSpeedFormatString = StringUtils.getString(R.string.video_speed_tip);
	}

	/**
	 * Resolves the ID to a TipConf, so an unknown ID becomes NONE. It then writes the text and
	 * sets the animation and callback state for that tip.
	 */
	private void realShow(int id, CharSequence msg, Object param) {
		TipConf tipConf = TipConf.fromId(id);
		mRealShowingTip = tipConf;
		mTextView.setText(msg);
		mTextView.setVisibility(View.VISIBLE);
		// Only an Integer param, used as a drawable resource ID, changes the icon; with any other
		// param the icon keeps the visibility that realDismiss left it.
		if (param != null && param instanceof Integer) {
			mImageView.setImageResource((Integer) param);
			mImageView.setVisibility(View.VISIBLE);
		}
		// Only the definition-changing and route-changing tips run the looping animation; every
		// other tip hides and stops it.
		switch (tipConf) {
		case DEFINATION_CHANGING:
		case ROUTE_CHANGING:
			mApostropheImageView.setVisibility(View.VISIBLE);
			mApostropheAnimaDrawable.start();
			break;
		default:
			mApostropheImageView.setVisibility(View.GONE);
			mApostropheAnimaDrawable.stop();
			break;
		}
		// The callback runs after the views are updated, so a listener that checks hasShowing sees
		// the new state.
		if (mCallback != null) {
			mCallback.tipShow(tipConf);
		}
	}

	/**
	 * Hides all three views whatever the ID is, because only one tip is drawn at a time, and
	 * resets mRealShowingTip to NONE before telling the callback.
	 */
	private void realDismiss(int id, CharSequence msg, Object param) {
		TipConf tipConf = TipConf.fromId(id);
		mRealShowingTip = TipConf.NONE;
		mImageView.setVisibility(View.GONE);
		mTextView.setVisibility(View.GONE);
		mApostropheImageView.setVisibility(View.GONE);
		mApostropheAnimaDrawable.stop();
		if (mCallback != null) {
			mCallback.tipDismiss(tipConf);
		}
	}

	/**
	 * Turns a definition code into a label. A custom-stream code is first split into a prefix,
	 * formatted with its order number, and its underlying definition, which then goes through the
	 * switch.
	 */
	private String getDefinitionString(int def) {
		// Stays empty unless the code is a custom stream, so non-custom labels get no prefix.
		String customPrefex = "";
		if (VideoDefinition.isCustomStream(def)) {
			int order = VideoDefinition.getCustomStreamOrder(def);
			customPrefex = String.format(StringUtils.getString(R.string.customstream_name), order);
			def = VideoDefinition.getCustomStreamDef(def);
		}
		String ret;
		switch (def) {
		// The smooth, high, super, 720P and standard labels, and the high, standard and smooth HVC
		// labels, never take the custom prefix. The others prepend it.
		case VideoDefinition.DEF_QIYI_SMOOTH:
			ret = StringUtils.getString(R.string.definition_smooth_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_HIGH:
			ret = StringUtils.getString(R.string.definition_high_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_SUPER:
			ret = StringUtils.getString(R.string.definition_super_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_720P:
			ret = StringUtils.getString(R.string.definition_720p_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_1080P:
			ret = customPrefex + StringUtils.getString(R.string.definition_1080p_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_4K:
			ret = customPrefex + StringUtils.getString(R.string.definition_4k_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
			ret = customPrefex + StringUtils.getString(R.string.definition_super_dolby);
			break;
		case VideoDefinition.DEF_QIYI_720P_DOLBY:
			ret = customPrefex + StringUtils.getString(R.string.definition_720p_dolby);
			break;
		case VideoDefinition.DEF_QIYI_1080P_DOLBY:
			ret = customPrefex + StringUtils.getString(R.string.definition_1080p_dolby);
			break;
		case VideoDefinition.DEF_QIYI_4K_DOLBY:
			ret = customPrefex + StringUtils.getString(R.string.definition_4k_dolby);
			break;
		case VideoDefinition.DEF_QIYI_720P_HVC:
			// The HVC label appears only in evaluation mode; otherwise the matching plain label is
			// used.
			ret = customPrefex + StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_720p_hvc : R.string.definition_720p_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_1080P_HVC:
			ret = customPrefex + StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_1080p_hvc : R.string.definition_1080p_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_4K_HVC:
			ret = customPrefex + StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_4k_hvc : R.string.definition_4k_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
			ret = customPrefex + StringUtils.getString(R.string.definition_high_dolby);
			break;
		case VideoDefinition.DEF_QIYI_HIGH_HVC:
			ret = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_high_hvc : R.string.definition_high_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_STANDARD_HVC:
			ret = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_rapid_hvc : R.string.definition_rapid_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
			ret = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_smooth_hvc : R.string.definition_smooth_qiyi);
			break;
		case VideoDefinition.DEF_QIYI_STANDARD:
			ret = StringUtils.getString(R.string.definition_rapid_qiyi);
			break;
		case VideoDefinition.DEF_CUSTOM_HIGH:
			ret = customPrefex + StringUtils.getString(R.string.definition_high);
			break;
		case VideoDefinition.DEF_CUSTOM_ORIGIN:
			ret = customPrefex + StringUtils.getString(R.string.definition_origin);
			break;
		case VideoDefinition.DEF_CUSTOM_SUPER:
			ret = customPrefex + StringUtils.getString(R.string.definition_super);
			break;
		case VideoDefinition.DEF_CUSTOM_SMOOTH:
			ret = customPrefex + StringUtils.getString(R.string.definition_smooth);
			break;
		case VideoDefinition.DEF_CUSTOM_RAPID:
			ret = customPrefex + StringUtils.getString(R.string.definition_rapid);
			break;
		case VideoDefinition.DEF_CUSTOM_BLUERAY:
			ret = customPrefex + StringUtils.getString(R.string.definition_blueray);
			break;
		case VideoDefinition.DEF_CUSTOM_STANDARD:
			ret = customPrefex + StringUtils.getString(R.string.definition_standard);
			break;
		// An unmatched definition returns just the prefix with hyphens removed, which is an empty
		// string for non-custom codes.
		default:
			ret = customPrefex;
			ret = ret.replace("-", "");
		}
		return ret;
	}

	public void setCallback(TipViewCallback cb) {
		mCallback = cb;
	}

	/**
	 * Cancels the pending old-qimo repost and the speed watch before clearing the queue, so
	 * neither can bring a tip back afterwards.
	 */
	public void dismissAll() {
		removeCallbacks(mOldQimoRunnable);
		mSpeedHelper.stopWatch();
		mTipQueue.dismissAll();
	}

	public void dismissEarphonePrepare() {
		mTipQueue.dismiss(TipConf.EARPHONE_PREPARE.ID);
	}

	public void dismissEarphoneUnderrun() {
		mTipQueue.dismiss(TipConf.EARPHONE_UNDERRUN.ID);
	}

	public void dismissLoadingSpeed() {
		// Speed watching stops before the dismiss so that no update arrives for a tip that is
		// leaving.
		mSpeedHelper.stopWatch();
		mTipQueue.dismiss(TipConf.LOADING_SPEED.ID);
	}

	public void dismissNextVideo() {
		mTipQueue.dismiss(TipConf.NEXT_VIDEO.ID);
	}

	public void dismissEndSoon() {
		mTipQueue.dismiss(TipConf.END_SOON.ID);
	}

	public void dismissPreview() {
		mTipQueue.dismiss(TipConf.PREVIEW.ID);
	}

	public void dismissOldQimo() {
		// Removing the callback after the dismiss stops the periodic repost from showing the tip
		// again.
		mTipQueue.dismiss(TipConf.OLD_QIMO.ID);
		removeCallbacks(mOldQimoRunnable);
	}

	public void dismissDanmakuVisible() {
		mTipQueue.dismiss(TipConf.DANMAKU_VISIBLE.ID);
	}

	public void dismissDanmakuNotFound() {
		mTipQueue.dismiss(TipConf.DANMAKU_NOT_FOUND.ID);
	}

	/**
	 * Takes the toast path only for TOAST-flagged tips with a duration other than
	 * Integer.MIN_VALUE; every caller that passes -2147483648L always uses the queue. The toast
	 * gets msg.toString(), so span colours are lost there.
	 */
	private void tipQueueShow(TipConf tipConf, CharSequence msg, Object param, long duration) {
		if (tipConf.TOAST && duration != Integer.MIN_VALUE) {
			LandeRelToast.makeText(getContext(), msg.toString(), duration).show();
		} else {
			mTipQueue.show(tipConf.ID, msg, param, tipConf.PRIORITY, duration);
		}
	}

	/**
	 * The tens digit of code picks the action: 1 exit, 2 control, 3 volume, 4 seek. A ones digit
	 * of 1 picks the auto variant. For example, 21 gives the auto control tip and 30 the plain
	 * volume tip. Any other tens digit, including negative codes, returns without showing
	 * anything.
	 */
	public void showRemoteForbid(int code) {
		String tvAppTip;
		// On a dongle the controller phrase substituted into the hint is left empty.
		if (LandeRelFeatureUtils.getInstance().isDongle()) {
			tvAppTip = "";
		} else {
			tvAppTip = getResources().getString(R.string.or_controller);
		}
		String hint = "";
		switch (code / 10) {
		case 1:
			if (code % 10 == 1) {
				hint = StringUtils.getString(R.string.video_remote_auto_forbid_exit_tip, tvAppTip);
			} else {
				hint = StringUtils.getString(R.string.video_remote_forbid_exit_tip, tvAppTip);
			}
			break;
		case 2:
			if (code % 10 == 1) {
				hint = StringUtils.getString(R.string.video_remote_auto_forbid_control_tip, tvAppTip);
			} else {
				hint = StringUtils.getString(R.string.video_remote_forbid_control_tip, tvAppTip);
			}
			break;
		case 3:
			if (code % 10 == 1) {
				hint = StringUtils.getString(R.string.video_remote_auto_forbid_volume_tip, tvAppTip);
			} else {
				hint = StringUtils.getString(R.string.video_remote_forbid_volume_tip, tvAppTip);
			}
			break;
		case 4:
			if (code % 10 == 1) {
				hint = StringUtils.getString(R.string.video_remote_auto_forbid_seek_tip, tvAppTip);
			} else {
				hint = StringUtils.getString(R.string.video_remote_forbid_seek_tip, tvAppTip);
			}
			break;
		default:
			return;
		}
		tipQueueShow(TipConf.APPREMOTE_FORBIDDEN, hint, null, 3000);
	}

	/**
	 * Picks one of four texts: switching into Dolby, switching out of Dolby, custom stream to
	 * custom stream, or a general definition change. The last two colour the definition label.
	 */
	public void showDefinitionChanging(int lastDef, int targetDef) {
		Spannable content;

		if (!VideoDefinition.isQiyiDolby(lastDef) && VideoDefinition.isQiyiDolby(targetDef)) {
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_dolby_tip), StringUtils.getString(R.string.enable)));
		} else if (VideoDefinition.isQiyiDolby(lastDef) && !VideoDefinition.isQiyiDolby(targetDef)) {
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_dolby_tip), StringUtils.getString(R.string.disable)));
		} else if (VideoDefinition.isCustomStream(lastDef) && VideoDefinition.isCustomStream(targetDef)) {
			String defStr = getDefinitionString(targetDef);
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_customstream_tip), defStr));
			// The offsets 6 and 7 are where the label starts inside each template, so editing
			// those strings means moving these numbers.
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 6, 6 + defStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			String defStr = getDefinitionString(targetDef);
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_definition_tip), defStr));
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 7, 7 + defStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Clears any result tips from an earlier change so that a stale changed or failed tip does
		// not follow the new changing tip.
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGED.ID);
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGED_4G.ID);
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGE_FAILED.ID);
		tipQueueShow(TipConf.DEFINATION_CHANGING, content, null, 3000);
	}

	/**
	 * A non-empty videoSize appends a size sentence and switches the tip to DEFINATION_CHANGED_4G
	 * shown for 5000 ms; otherwise DEFINATION_CHANGED is shown for 3000 ms.
	 */
	public void showDefinitionChanged(int lastDef, int targetDef, String videoSize) {
		Spannable content;
		String strFileSize = "";
		if (!StringUtils.isEmpty(videoSize)) {
			strFileSize = String.format(StringUtils.getString(R.string.change_definition_with_video_size_tip), videoSize);
		}
		if (!VideoDefinition.isQiyiDolby(lastDef) && VideoDefinition.isQiyiDolby(targetDef)) {
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_dolby_complete_tip), StringUtils.getString(R.string.enable)) + strFileSize);
		} else if (VideoDefinition.isQiyiDolby(lastDef) && !VideoDefinition.isQiyiDolby(targetDef)) {
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_dolby_complete_tip), StringUtils.getString(R.string.disable)) + strFileSize);
		} else if (VideoDefinition.isCustomStream(lastDef) && VideoDefinition.isCustomStream(targetDef)) {
			String defStr = getDefinitionString(targetDef);
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_customstream_complete_tip), defStr) + strFileSize);
			// The label starts at index 7 in the custom-stream template and at index 4 in the
			// general template.
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 7, 7 + defStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			String defStr = getDefinitionString(targetDef);
			String tipStr = String.format(StringUtils.getString(R.string.change_definition_complete_tip), defStr);
			content = new SpannableString(tipStr + strFileSize);
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 4, 4 + defStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Removes the in-progress and failure tips so that only the outcome remains.
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGING.ID);
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGE_FAILED.ID);
		if (StringUtils.isEmpty(videoSize)) {
			tipQueueShow(TipConf.DEFINATION_CHANGED, content, null, 3000);
		} else {
			tipQueueShow(TipConf.DEFINATION_CHANGED_4G, content, null, 5000);
		}
	}

	/**
	 * A custom-to-custom failure uses a fixed sentence with no colour; otherwise the target label
	 * opens the sentence and is coloured from index 0.
	 */
	public void showDefinitionChangeFailed(int lastDef, int targetDef) {
		Spannable content;
		if (VideoDefinition.isCustomStream(lastDef) && VideoDefinition.isCustomStream(targetDef)) {
			content = new SpannableString(StringUtils.getString(R.string.change_customstream_failed_tip));
		} else {
			String defStr = getDefinitionString(targetDef);
			content = new SpannableString(String.format(StringUtils.getString(R.string.change_definition_failed_tip), defStr));
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 0, defStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGING.ID);
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGED.ID);
		mTipQueue.dismiss(TipConf.DEFINATION_CHANGED_4G.ID);
		tipQueueShow(TipConf.DEFINATION_CHANGE_FAILED, content, null, 3000);
	}

	/**
	 * Each route method dismisses the other two route states before showing its own, so at most
	 * one route tip stays queued.
	 */
	public void showLiveRouteChanging() {
		String tip = StringUtils.getString(R.string.video_live_route_changing_tip);
		mTipQueue.dismiss(TipConf.ROUTE_CHANGED.ID);
		mTipQueue.dismiss(TipConf.ROUTE_CHANGE_FAILED.ID);
		tipQueueShow(TipConf.ROUTE_CHANGING, tip, null, 3000);
	}

	public void showLiveRouteChanged() {
		String tip = StringUtils.getString(R.string.video_live_route_changed_tip);
		mTipQueue.dismiss(TipConf.ROUTE_CHANGING.ID);
		mTipQueue.dismiss(TipConf.ROUTE_CHANGE_FAILED.ID);
		tipQueueShow(TipConf.ROUTE_CHANGED, tip, null, 3000);
	}

	public void showLiveRouteChangeFailed() {
		String tip = StringUtils.getString(R.string.video_live_route_change_failed_tip);
		mTipQueue.dismiss(TipConf.ROUTE_CHANGING.ID);
		mTipQueue.dismiss(TipConf.ROUTE_CHANGED.ID);
		tipQueueShow(TipConf.ROUTE_CHANGE_FAILED, tip, null, 3000);
	}

	public void showEarphonePrepare(boolean synced) {
		String tip;
		// Integer.MIN_VALUE keeps this tip off the toast path in tipQueueShow.
		long duration = -2147483648L;
		if (synced) {
			tip = StringUtils.getString(R.string.earphone_synced);
		} else {
			tip = StringUtils.getString(R.string.earphone_started);
		}
		tipQueueShow(TipConf.EARPHONE_PREPARE, tip, null, duration);
	}

	public void showEarphoneUnderrun() {
		String tip = StringUtils.getString(R.string.earphone_underrun);
		tipQueueShow(TipConf.EARPHONE_UNDERRUN, tip, null, -2147483648L);
	}

	/**
	 * The offset is shown as an absolute value with one decimal. A zero or positive offset uses
	 * the forward text and a negative one the backward text; for example, -2.5 gives the backward
	 * text with "2.5" coloured from index 7.
	 */
	public void showSubtitleOffset(double offsetTimeInSecond) {
		Spannable content;
		String str_offset = String.format("%.1f", Math.abs(offsetTimeInSecond));
		if (offsetTimeInSecond >= 0.0D) {
			content = new SpannableString(String.format(StringUtils.getString(R.string.video_subtitle_forward_tip), str_offset));
		} else {
			content = new SpannableString(String.format(StringUtils.getString(R.string.video_subtitle_backward_tip), str_offset));
		}
		content.setSpan(new ForegroundColorSpan(this.mHighLightColorA), 7, 7 + str_offset.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipQueueShow(TipConf.SUBTITLE_OFFSET, content, null, 3000);
	}

	public void showSubtitleShowHide(boolean show) {
		String tip;
		if (show) {
			tip = StringUtils.getString(R.string.video_subtitle_show_tip);
		} else {
			tip = StringUtils.getString(R.string.video_subtitle_hide_tip);
		}
		tipQueueShow(TipConf.SUBTITLE_SHOWHIDE, tip, null, 3000);
	}

	public void showSubtitleSwitched() {
		String tip = StringUtils.getString(R.string.video_subtitle_switched_tip);
		tipQueueShow(TipConf.SUBTITLE_SWITCHED, tip, null, 3000);
	}

	public void showSubtitleReset() {
		String tip = StringUtils.getString(R.string.video_subtitle_reset_tip);
		tipQueueShow(TipConf.SUBTITLE_RESET, tip, null, 3000);
	}

	/**
	 * Types 0, 1 and 2 choose the text; any other type shows nothing.
	 */
	public void showStuck(int type) {
		String tip;
		switch (type) {
		case 0:
			tip = StringUtils.getString(R.string.video_stuck_tip);
			break;
		case 1:
			tip = StringUtils.getString(R.string.video_stuck_has_lower_def_tip);
			break;
		case 2:
			tip = StringUtils.getString(R.string.video_stuck_baiduyun_origin_tip);
			break;
		default:
			return;
		}
		tipQueueShow(TipConf.STUCK, tip, null, 5000);
	}

	/**
	 * The watch starts before the tip is queued with a null message, so the text is filled only by
	 * speed updates while this tip is visible.
	 */
	public void showLoadingSpeed(boolean isAndroidPlayer) {
		mSpeedHelper.startWatch(isAndroidPlayer);
		tipQueueShow(TipConf.LOADING_SPEED, null, null, -2147483648L);
	}

	/**
	 * An empty or null title uses the no-name text with no colour; otherwise the title is coloured
	 * from index 5.
	 */
	public void showNextVideo(String title) {
		Spannable content;
		if (TextUtils.isEmpty(title)) {
			content = new SpannableString(StringUtils.getString(R.string.next_video_tip_no_name));
		} else {
			content = new SpannableString(String.format(StringUtils.getString(R.string.next_video_tip), title));
			content.setSpan(new ForegroundColorSpan(this.mHighLightColorB), 5, 5 + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tipQueueShow(TipConf.NEXT_VIDEO, content, null, -2147483648L);
	}
	/**
	 * Queues the tip only when it is not already showing, so repeated calls do not restart its
	 * 6000 ms display.
	 */
	public void showEarphoneNoVolume(){
		if (!mTipQueue.isShowing(TipConf.EARPHONE_NOVOLUME.ID)){
			String tip = StringUtils.getString(R.string.earphone_novolume);
			tipQueueShow(TipConf.EARPHONE_NOVOLUME, tip, null, 6000);
		}
	}
	public void showEndSoon() {
		String tip = StringUtils.getString(R.string.will_end_tip);
		tipQueueShow(TipConf.END_SOON, tip, null, -2147483648L);
	}

	/**
	 * The position is turned into text by PositionFormatter and coloured from index 6.
	 */
	public void showHistory(int pos) {
		String timeStr = mFormatter.posToStr(pos);
		Spannable content = new SpannableString(String.format(StringUtils.getString(R.string.video_xubo), timeStr));
		content.setSpan(new ForegroundColorSpan(this.mHighLightColorA), 6, 6 + timeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tipQueueShow(TipConf.HISTORY, content, null, 3000);
	}

	/**
	 * vipType must not be null, because equals is called on it. TICKET and SINGLEPAY colour from
	 * index 16, FULLPAY from 19, and any other value from 8. The span length comes from
	 * String.valueOf(time); for example, time 6 colours [8, 9) in the default template.
	 */
	public void showPreview(int time, String vipType) {
		String timeStr = String.valueOf(time);
		int startIndex = 8;
		long duration = 10000;
		Spannable content;
		if (vipType.equals("TICKET")) {
			startIndex = 16;
			content = new SpannableString(String.format(StringUtils.getString(R.string.video_preview_tip_ticket), time));
		} else if (vipType.equals("SINGLEPAY")) {
			startIndex = 16;
			content = new SpannableString(String.format(StringUtils.getString(R.string.video_preview_tip_singlepay), time));
		} else if (vipType.equals("FULLPAY")) {
			startIndex = 19;
			content = new SpannableString(String.format(StringUtils.getString(R.string.video_preview_tip_fullpay), time));
		} else {
			content = new SpannableString(String.format(StringUtils.getString(R.string.video_preview_tip), time));
		}
		content.setSpan(new ForegroundColorSpan(mHighLightColorB), startIndex, startIndex + timeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipQueueShow(TipConf.PREVIEW, content, null, duration);
	}

	public void showOldQimo() {
		Spannable content = new SpannableString(StringUtils.getString(R.string.video_oldqimo_tip));
		// Colours the fixed characters 14 to 16 of the template.
		content.setSpan(new ForegroundColorSpan(mHighLightColorB), 14, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipQueueShow(TipConf.OLD_QIMO, content, null, 30000);
		// Removing the callback before posting keeps at most one repost pending, so the tip
		// returns every 150000 ms after a 30000 ms display.
		removeCallbacks(mOldQimoRunnable);
		postDelayed(mOldQimoRunnable, 150000L);
	}

	public void showDanmakuVisible(boolean visible) {
		int resId;
		if (visible) {
			resId = R.string.danmaku_loaded;
		} else {
			resId = R.string.danmaku_hide;
		}
		String tip = StringUtils.getString(resId);
		tipQueueShow(TipConf.DANMAKU_VISIBLE, tip, null, 3000);
	}

	public void showDanmakuNotFound() {
		String tip = StringUtils.getString(R.string.danmaku_not_found);
		tipQueueShow(TipConf.DANMAKU_NOT_FOUND, tip, null, 3000);
	}

	public void showOfflineCacheStart() {
		Spannable content = new SpannableString(StringUtils.getString(R.string.video_offline_cache_start_tip));
		// Colours from index 17 to the end of the fixed template.
		content.setSpan(new ForegroundColorSpan(mHighLightColorA), 17, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tipQueueShow(TipConf.OFFLINE_CACHE_START, content, null, 5000);
	}

	public void showOfflineCacheFinish() {
		String tip = StringUtils.getString(R.string.video_offline_cache_finish_tip);
		// The start notice is removed when caching finishes, so both are never queued together.
		mTipQueue.dismiss(TipConf.OFFLINE_CACHE_START.ID);
		tipQueueShow(TipConf.OFFLINE_CACHE_FINISH, tip, null, 3000);
	}

	public void showCouponUsed() {
		String tip = StringUtils.getString(R.string.video_coupon_used_tip);
		// Dismissing the same ID first lets a repeated call replace the current tip instead of
		// queueing beside it; the methods below do the same.
		mTipQueue.dismiss(TipConf.COUPON_USED.ID);
		tipQueueShow(TipConf.COUPON_USED, tip, null, 10000);
	}

	public void showVoiceQrUsed() {
		Spannable content = new SpannableString(StringUtils.getString(R.string.video_voice_qr_used_tip));
		// Colours the fixed characters 11 to 13 of the template.
		content.setSpan(new ForegroundColorSpan(mHighLightColorB), 11, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTipQueue.dismiss(TipConf.VOICE_QR_USED.ID);
		tipQueueShow(TipConf.VOICE_QR_USED, content, null, 3000);
	}

	public void showPlaySpeedChanged(String newSpeed) {
		Spannable content = new SpannableString(String.format(StringUtils.getString(R.string.video_play_speed_changed_tip), newSpeed));
		// The new speed text is coloured from index 5.
		content.setSpan(new ForegroundColorSpan(mHighLightColorA), 5, 5 + newSpeed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		mTipQueue.dismiss(TipConf.PLAY_SPEED_CHANGED.ID);
		tipQueueShow(TipConf.PLAY_SPEED_CHANGED, content, null, 3000);
	}

	public void showEpisodeCountDownOn(String countDownTime) {
		String tip = String.format(StringUtils.getString(R.string.video_episode_countdown_on_tip), countDownTime);
		mTipQueue.dismiss(TipConf.EPISODE_COUNTDOWN_ON.ID);
		tipQueueShow(TipConf.EPISODE_COUNTDOWN_ON, tip, null, 5000);
	}

	public void showEpisodeCountDownOff() {
		String tip = StringUtils.getString(R.string.video_episode_countdown_off_tip);
		mTipQueue.dismiss(TipConf.EPISODE_COUNTDOWN_OFF.ID);
		tipQueueShow(TipConf.EPISODE_COUNTDOWN_OFF, tip, null, 5000);
	}

	public void showEpisodeCountDownLast() {
		String tip = StringUtils.getString(R.string.video_episode_countdown_last_tip);
		mTipQueue.dismiss(TipConf.EPISODE_COUNTDOWN_LAST.ID);
		tipQueueShow(TipConf.EPISODE_COUNTDOWN_LAST, tip, null, 5000);
	}

	public void showSkipHeadAndTail(boolean on) {
		String tip = StringUtils.getString(on ? R.string.video_skip_head_and_tail_on_tip : R.string.video_skip_head_and_tail_off_tip);
		tipQueueShow(TipConf.SKIP_HEAD_AND_TAIL, tip, null, 3000);
	}

	public void show4GVideoSizeNotify(String videoSize) {
		Log.d(TAG, "show4GVideoSizeNotify sizeString=" + videoSize);
		String tip = String.format(StringUtils.getString(R.string.video_size_notify_tip), videoSize);
		mTipQueue.dismiss(TipConf.VIDEO_SIZE_4G_TIPS.ID);
		tipQueueShow(TipConf.VIDEO_SIZE_4G_TIPS, tip, null, 5000);
	}

	/**
	 * The track name is coloured only when limitType is non-empty, starting at index 2 here and in
	 * the failure text and at index 3 in the changed text.
	 */
	public void showAudioTrackChanging(String limitType) {
		Log.d(TAG, "showAudioTrackChanging");
		Spannable content = new SpannableString(String.format(StringUtils.getString(R.string.video_audio_track_changing_tip), limitType));
		if (!StringUtils.isEmpty(limitType)) {
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 2, 2 + limitType.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Each audio-track method clears all three track states, so only the latest one is queued.
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGING.ID);
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGED.ID);
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGE_FAILED.ID);
		tipQueueShow(TipConf.AUDIO_TRACK_CHANGING, content, null, 3000);
	}

	public void showAudioTrackChanged(String limitType) {
		Log.d(TAG, "showAudioTrackChanged");
		Spannable content = new SpannableString(String.format(StringUtils.getString(R.string.video_audio_track_changed_tip), limitType));
		if (!StringUtils.isEmpty(limitType)) {
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 3, 3 + limitType.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGED.ID);
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGING.ID);
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGE_FAILED.ID);
		tipQueueShow(TipConf.AUDIO_TRACK_CHANGED, content, null, 3000);
	}

	public void showAudioTrackChangeFailed(String limitType) {
		Log.d(TAG, "showAudioTrackChangeFailed");
		Spannable content = new SpannableString(String.format(StringUtils.getString(R.string.video_audio_track_changed_failed_tip), limitType));
		if (!StringUtils.isEmpty(limitType)) {
			content.setSpan(new ForegroundColorSpan(mHighLightColorA), 2, 2 + limitType.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGED.ID);
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGING.ID);
		mTipQueue.dismiss(TipConf.AUDIO_TRACK_CHANGE_FAILED.ID);
		tipQueueShow(TipConf.AUDIO_TRACK_CHANGE_FAILED, content, null, 3000);
	}
	
	/**
	 * Mode 0 is normal and mode 1 is single loop; any other mode leaves tip empty and still queues
	 * an empty tip.
	 */
	public void showPlayModeChanged(int newMode) {
		Log.d(TAG, "showPlayModeChanged playMode=" + newMode);
		String tip = "";
		switch (newMode) {
		case 0: { // normal playback
			tip = StringUtils.getString(R.string.video_play_mode_changed_to_normal_tip);
			break;
		}
		case 1: { // single loop
			tip = StringUtils.getString(R.string.video_play_mode_changed_to_single_loop_tip);
			break;
		}
		}
		mTipQueue.dismiss(TipConf.VIDEO_PLAY_MODE_CHANGED.ID);
		tipQueueShow(TipConf.VIDEO_PLAY_MODE_CHANGED, tip, null, 3000);
	}

	/**
	 * Reports the queue's view of the ID; muting is tracked only in this class, so a muted tip can
	 * count as showing while nothing is drawn.
	 */
	public boolean isShowing(int id) {
		return mTipQueue.isShowing(id);
	}

	/**
	 * Based on view visibility, so it reflects what is drawn rather than what the queue holds.
	 */
	public boolean hasShowing() {
		return mTextView.getVisibility() == View.VISIBLE || mImageView.getVisibility() == View.VISIBLE;
	}

	public TipConf getShowingTip() {
		return mRealShowingTip;
	}

	/**
	 * Hides the tip only if it is the last one the queue asked to show and something is visible.
	 * The queue still holds it, and its later dismiss callback skips realDismiss because the ID is
	 * muted.
	 */
	private void muteTip(int id) {
		mMuteTips.add(id);
		if (mNeedShowTipInfo != null && mNeedShowTipInfo.id == id && hasShowing()) {
			realDismiss(mNeedShowTipInfo.id, mNeedShowTipInfo.msg, mNeedShowTipInfo.param);
		}
	}

	/**
	 * Replays the recorded tip only when its ID matches and nothing else is visible, so unmuting
	 * never covers another tip.
	 */
	private void unmuteTip(int id) {
		mMuteTips.remove(id);
		if (mNeedShowTipInfo != null && mNeedShowTipInfo.id == id && !hasShowing()) {
			realShow(mNeedShowTipInfo.id, mNeedShowTipInfo.msg, mNeedShowTipInfo.param);
		}
	}

	public void muteDefinitionChanging() {
		muteTip(TipConf.DEFINATION_CHANGING.ID);
	}

	public void unmuteDefinitionChanging() {
		unmuteTip(TipConf.DEFINATION_CHANGING.ID);
	}

	public void muteEarphonePrepare() {
		muteTip(TipConf.EARPHONE_PREPARE.ID);
	}

	public void unmuteEarphonePrepare() {
		unmuteTip(TipConf.EARPHONE_PREPARE.ID);
	}

	/*********************** Lifecycle callback ************************/

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	};

	/**
	 * Dismissing everything on detach stops the speed watch and cancels the old-qimo repost, so
	 * neither runs against a detached view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		dismissAll();
	};

	/*********************** Tip class ************************/

	private class TipInfo {
		/**
		 * ID, message and param of the latest Displayer.show call, read back by muteTip and
		 * unmuteTip.
		 */
		public int id;
		public CharSequence msg;
		public Object param;
	}

	/**
	 * tipShow runs after realShow updates the views and tipDismiss after realDismiss hides them;
	 * neither fires for muted IDs or for tips sent as toasts.
	 */
	public interface TipViewCallback {
		void tipShow(TipConf conf);

		void tipDismiss(TipConf conf);
	}

	/**
	 * Each constant carries a queue ID, a priority and a TOAST flag; the two-argument constructor
	 * leaves TOAST false, and NONE with ID -1 is what fromId returns when no ID matches.
	 */
	public enum TipConf {
		NONE(-1, P0),

		DEFINATION_CHANGING(2, P1),

		DEFINATION_CHANGED(3, P1),

		STUCK(4, P2),

		NEXT_VIDEO(5, P4),

		HISTORY(6, P5),

		PREVIEW(7, P7),

		OLD_QIMO(8, P7),

		END_SOON(9, P4),

		LOADING_SPEED(10, P3),

		EARPHONE_PREPARE(11, P1),

		EARPHONE_UNDERRUN(12, P2),

		EARPHONE_NOVOLUME(13, P4),

		DEFINATION_CHANGE_FAILED(14, P1, true),

		APPREMOTE_FORBIDDEN(15, P0),

		SUBTITLE_OFFSET(16, P1),

		SUBTITLE_SHOWHIDE(17, P1),

		SUBTITLE_SWITCHED(18, P1),

		SUBTITLE_RESET(19, P1),

		ROUTE_CHANGING(21, P1), ROUTE_CHANGED(22, P1),

		ROUTE_CHANGE_FAILED(23, P1, true),

		DANMAKU_VISIBLE(24, P1), DANMAKU_NOT_FOUND(25, P1, true),

		OFFLINE_CACHE_START(26, P0), OFFLINE_CACHE_FINISH(27, P0),

		COUPON_USED(28, P0),

		VOICE_QR_USED(29, P0),

		PLAY_SPEED_CHANGED(30, P2),

		EPISODE_COUNTDOWN_ON(31, P2),

		EPISODE_COUNTDOWN_OFF(32, P2),

		EPISODE_COUNTDOWN_LAST(33, P2),

		SKIP_HEAD_AND_TAIL(34, P2),

		VIDEO_SIZE_4G_TIPS(35, P5),

		DEFINATION_CHANGED_4G(36, P2),

		AUDIO_TRACK_CHANGING(37, P2),

		AUDIO_TRACK_CHANGED(38, P2),

		AUDIO_TRACK_CHANGE_FAILED(39, P2, true),
		
		VIDEO_PLAY_MODE_CHANGED(40, P1);

		public final int ID;
		public final int PRIORITY;
		public final boolean TOAST;

		TipConf(int id, int pri) {
			ID = id;
			PRIORITY = pri;
			TOAST = false;
		}

		TipConf(int id, int pri, boolean toast) {
			ID = id;
			PRIORITY = pri;
			TOAST = toast;
		}

		/**
		 * Scans every constant in order and returns the first one with a matching ID; an unmatched
		 * ID gives NONE, which sends realShow into its default animation branch.
		 */
		public static TipConf fromId(int id) {
			for (TipConf conf : TipConf.values()) {
				if (conf.ID == id) {
					return conf;
				}
			}
			return NONE;
		}
	}
}
