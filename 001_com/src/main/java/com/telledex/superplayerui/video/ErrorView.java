package com.telledex.superplayerui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.promotionui.PromotionUIInserter;
import com.telledex.utils.StringUtils;

/**
 * The error screen of the video UI, shown inside the video layout instead of a dialog of its own
 * (the older {@link ErrorWindow} form). Every show method replaces whatever was showing.
 */
public class ErrorView {
	private static final String TAG = "ErrorView";

	public enum PayType {
		NO_PREVIEW, SINGLE_PAY, TICKET, FULL_PAY
	}

	private Context mContext;
	private FrameLayout mDisplayView;
	private View mPromotionView;
	private VisibilityMonitor.VisibilityProbe mProbe;
	private boolean mQRLoginShowing;

	public ErrorView(Context context) {
		this.mContext = context;
		mDisplayView = new FrameLayout(context);
		mDisplayView.setVisibility(View.INVISIBLE);
		// createPromotionUI may return null; the error screen then has no promotion.
		mPromotionView = PromotionUIInserter.createPromotionUI(context, "error");
	}

	public View getDisplayView() {
		return mDisplayView;
	}

	public void setProbe(VisibilityMonitor.VisibilityProbe probe) {
		mProbe = probe;
	}

	public void disablePromotionUI() {
		if (mPromotionView != null) {
			PromotionUIInserter.disablePromotionUI(mPromotionView, "error");
		}
	}

	private void resetContent(int layoutId) {
		mQRLoginShowing = false;
		if (mPromotionView != null && mPromotionView.getParent() != null) {
			((ViewGroup) mPromotionView.getParent()).removeView(mPromotionView);
		}
		mDisplayView.removeAllViews();
		LayoutInflater.from(mContext).inflate(layoutId, mDisplayView, true);
	}

	private void show() {
		mDisplayView.setVisibility(View.VISIBLE);
		if (mProbe != null) {
			mProbe.trigger(true);
		}
	}

	public void dismiss() {
		Log.d(TAG, "dismiss");
		mQRLoginShowing = false;
		mDisplayView.setVisibility(View.INVISIBLE);
		if (mProbe != null) {
			mProbe.trigger(false);
		}
	}

	private void showMessage(String message) {
		resetContent(R.layout.video_error_layout);
		TextView tvMessage = (TextView) mDisplayView.findViewById(R.id.idVideoErrorText);
		tvMessage.setText(message);
		if (mPromotionView != null) {
			FrameLayout fl = (FrameLayout) mDisplayView.findViewById(R.id.video_error_promotion);
			fl.addView(mPromotionView);
		}
		show();
	}

	/**
	 * The code suffix is appended only for a non-empty errorCode, formatted with video_error_code.
	 */
	private void showMessage(int resId, String errorCode) {
		showMessage(withCode(StringUtils.getString(resId), errorCode));
	}

	private static String withCode(String message, String errorCode) {
		if (!TextUtils.isEmpty(errorCode)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), errorCode);
		}
		return message;
	}

	private static String getVipTip(PayType payType, boolean fromTvgApp) {
		switch (payType) {
			case SINGLE_PAY:
				return StringUtils.getString(R.string.video_error_vip_singlepay_tip) + "\n"
						+ StringUtils.getString(R.string.video_error_vip_singlepay_sub_tip);
			case TICKET:
				return StringUtils.getString(R.string.video_error_vip_ticket_tip) + "\n"
						+ StringUtils.getString(fromTvgApp ? R.string.video_error_vip_ticket_landerel_sub_tip
								: R.string.video_error_vip_ticket_iqiyi_sub_tip);
			case FULL_PAY:
				return StringUtils.getString(R.string.video_error_vip_tip);
			default:
				return StringUtils.getString(R.string.video_error_vip_tip_without_preview);
		}
	}

	public void showError(String errorCode, boolean error_from_externalapk) {
		Log.d(TAG, "showError");
		showMessage(error_from_externalapk ? R.string.video_externalapk_error : R.string.video_error, errorCode);
	}

	public void showCloudError(String cloudInfo, String errorCode) {
		Log.d(TAG, "showCloudError");
		showMessage(withCode(cloudInfo, errorCode));
	}

	public void showLow4GErrorTip(String errorCode) {
		Log.d(TAG, "showLow4GErrorTip");
		showMessage(R.string.video_error_low_4g_error_tip, errorCode);
	}

	public void showInternalVipError(String errorCode) {
		Log.d(TAG, "showInternalVipError");
		showMessage(R.string.video_internal_vip_error, errorCode);
	}

	public void showVIPError(PayType payType, boolean fromTvgApp) {
		Log.d(TAG, "showVIPError, payType: " + payType + ", fromTvgApp: " + fromTvgApp);
		showMessage(getVipTip(payType, fromTvgApp));
	}

	/**
	 * The code image arrives later through {@link #updateQRLoginImage(Bitmap)}.
	 */
	public void showQRLogin(PayType payType) {
		Log.d(TAG, "showQRLogin, payType: " + payType);
		resetContent(R.layout.video_vip_layout);
		TextView text = (TextView) mDisplayView.findViewById(R.id.error_vip_text);
		text.setText(getVipTip(payType, false) + "\n" + StringUtils.getString(R.string.video_error_qr_login));
		mQRLoginShowing = true;
		show();
	}

	/**
	 * Only while the QR login screen is showing; a null image leaves it as it is.
	 */
	public void updateQRLoginImage(Bitmap image) {
		if (!mQRLoginShowing || image == null) {
			return;
		}
		Log.d(TAG, "updateQRLoginImage");
		ImageView qr = (ImageView) mDisplayView.findViewById(R.id.vip_qr);
		qr.setImageBitmap(image);
	}

	public void updateQRLoginFail() {
		if (!mQRLoginShowing) {
			return;
		}
		Log.d(TAG, "updateQRLoginFail");
		TextView text = (TextView) mDisplayView.findViewById(R.id.error_vip_text);
		text.setText(StringUtils.getString(R.string.video_error_qr_login_error));
	}

	public void showVideoForbidden() {
		Log.d(TAG, "showVideoForbidden");
		showMessage(StringUtils.getString(R.string.video_source_forbidden));
	}

	public void showLowTvgAppVer() {
		Log.d(TAG, "showLowTvgAppVer");
		showMessage(StringUtils.getString(R.string.video_low_tvg_app_ver));
	}

	public void showServerSideError(String errorCode) {
		Log.d(TAG, "showServerSideError");
		showMessage(R.string.video_erroe_net_is_not_connect_to_server, errorCode);
	}

	public void showBaiduYunOriginError(String errorCode) {
		Log.d(TAG, "showBaiduYunOriginError");
		showMessage(R.string.video_baiduyun_origin_error, errorCode);
	}

	public void showLiveErrorTryOther(String errorCode) {
		Log.d(TAG, "showLiveErrorTryOther");
		showMessage(R.string.video_live_error_try_other, errorCode);
	}

	public void showLiveErrorNoCandidate(String errorCode) {
		Log.d(TAG, "showLiveErrorNoCandidate");
		showMessage(R.string.video_live_error_no_candidate, errorCode);
	}

	public void showErrorTryOther(String errorCode) {
		Log.d(TAG, "showErrorTryOther");
		showMessage(R.string.video_error_try_other, errorCode);
	}

	public void showErrorNoCandidate(String errorCode) {
		Log.d(TAG, "showErrorNoCandidate");
		showMessage(R.string.video_error_no_candidate, errorCode);
	}

	public void showOffline(String errorCode) {
		Log.d(TAG, "showOffline");
		showMessage(R.string.video_error_offline, errorCode);
	}

	public void showCantPlayThisVideo(String errorCode) {
		Log.d(TAG, "showCantPlayThisVideo");
		showMessage(R.string.video_cant_play_this_video, errorCode);
	}

	public void showFormatUnsupported(String errorCode) {
		Log.d(TAG, "showFormatUnsupported");
		showMessage(R.string.video_format_unsupported, errorCode);
	}

	/**
	 * netConnected: the dongle is on the network but cannot reach the server; otherwise the WLAN
	 * itself is down.
	 */
	public void showNetAbnormal(String errorCode, boolean netConnected) {
		Log.d(TAG, "showNetAbnormal, netConnected: " + netConnected);
		showMessage(netConnected ? R.string.video_erroe_net_is_not_connect_to_server : R.string.video_wlan_abnormal,
				errorCode);
	}

	public void showBiliNotVip(String errorCode) {
		Log.d(TAG, "showBiliNotVip");
		showMessage(R.string.video_error_bili_not_vip, errorCode);
	}

	public void showSeriesIndex(String errorCode) {
		Log.d(TAG, "showSeriesIndex");
		showMessage(R.string.video_error_series_index, errorCode);
	}

	public void showLiveStoped() {
		Log.d(TAG, "showLiveStoped");
		showMessage(StringUtils.getString(R.string.video_live_stoped));
	}

	/**
	 * Callers pass either a Movie, which goes to the GIF view, or a Drawable.
	 */
	public void showEndPicture(Object picture) {
		Log.d(TAG, "showEndPicture");
		resetContent(R.layout.video_endpicture_layout);

		if (picture instanceof Movie) {
			GifView gv = (GifView) mDisplayView.findViewById(R.id.end_gif);
			gv.setVisibility(View.VISIBLE);
			gv.setGifMovie((Movie) picture);
		} else {
			ImageView img = (ImageView) mDisplayView.findViewById(R.id.end_picture);
			img.setVisibility(View.VISIBLE);
			img.setImageDrawable((Drawable) picture);
		}

		show();
	}
}
