/*
 * Shows full-screen player messages (errors, a VIP purchase prompt with a QR code, an end picture)
 * in one Dialog that each show call rebuilds from a layout. The error-style methods build
 * localized text, append the error code when one is given, and go through showMessage. The VIP
 * prompt fetches its QR image on a background thread and posts it to the view only if that same
 * dialog content is still on screen. dismiss hides whichever dialog is current.
 */
package com.telledex.superplayerui.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.promotionui.PromotionUIInserter;
import com.telledex.utils.StringUtils;

public class ErrorWindow {
	private static final String TAG = "ErrorWindow";

	private Context mContext;
	/**
	 * Holds the current dialog; resetDialog replaces it, so at most one of these dialogs is shown
	 * at a time.
	 */
	private Dialog mDialog;

	public ErrorWindow(Context context) {
		this.mContext = context;
	}

	/**
	 * Dismisses the previous dialog and creates a new one that fills the window from the top-left,
	 * keeps the screen on, takes no focus and does not dim what lies behind it.
	 */
	private void resetDialog(int layoutId) {
		if (mDialog != null) {
			mDialog.dismiss();
		}

		mDialog = new Dialog(mContext, R.style.error_dialog);
		mDialog.getWindow().setType(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		mDialog.setContentView(layoutId);
		android.view.WindowManager.LayoutParams attr = mDialog.getWindow().getAttributes();
		attr.x = 0;
		attr.y = 0;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		attr.dimAmount = 0.0f;
		mDialog.getWindow().setAttributes(attr);
		
	}

	private void showMessage(String message) {
		resetDialog(R.layout.video_error_layout);
		TextView tvMessage = (TextView) mDialog.findViewById(R.id.idVideoErrorText);
		tvMessage.setText(message);
		FrameLayout fl = (FrameLayout) mDialog.findViewById(R.id.video_error_promotion);
		// The promotion view is optional; when the inserter returns null the frame stays empty.
		View tmpView = PromotionUIInserter.createPromotionUI(mContext, "error");
		if (tmpView != null) {
			fl.addView(tmpView);
		}
		mDialog.show();
	}

	private void showBuyVip(final String message, final String albumId, final String vipuid) {
		resetDialog(R.layout.video_vip_layout);

		final ImageView vipQR = (ImageView) mDialog.findViewById(R.id.vip_qr);
		TextView vipMessage = (TextView) mDialog.findViewById(R.id.error_vip_text);
		vipMessage.setText(message);
		mDialog.show();

		// The dialog is shown before the download starts, so the message appears at once and the
		// QR code is filled in later.
		downloadAndShowBuyVipQR(vipQR, albumId, vipuid);
	}

	private void downloadAndShowBuyVipQR(final ImageView vipQR, final String albumId, final String vipuid) {
		final int qrSize = 350;

		// The network fetch runs off the calling thread; it only logs and returns when no image
		// arrives.
		new Thread() {

			@Override
			public void run() {
				Log.d(TAG, "download buy vip QR...");

				Drawable drawable = LandeRelClient.getQRDrawalbe(albumId, vipuid, qrSize);
				if (drawable == null) {
					Log.d(TAG, "buy vip QR download failed");
					return;
				}
				Log.d(TAG, "buy vip QR downloaded");

				// A dismissed or replaced dialog means the image is no longer wanted.
				if ((mDialog == null) || !mDialog.isShowing()) {
					Log.d(TAG, "dialog is not showing, abort");
					return;
				}

				final ImageView qr = (ImageView) mDialog.findViewById(R.id.vip_qr);
				// Comparing with the original ImageView detects that a later show call rebuilt the
				// dialog with other content.
				if ((qr == null) || (qr != vipQR)) {
					Log.d(TAG, "window content has changed, abort");
					return;
				}

				Log.d(TAG, "show buy vip QR...");
				final Drawable finaldrawable = drawable;
				// Posting to the view applies the drawable on the view's UI thread rather than on
				// the download thread.
				qr.post(new Runnable() {
					@Override
					public void run() {
						qr.setImageDrawable(finaldrawable);

						Log.d(TAG, "buy vip QR shown");
					}
				});
			}
		}.start();
	}

	public void dismiss() {
		Log.d(TAG, "dismiss");
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Picks the external-app or generic message and appends the formatted error code only when
	 * errorCode is non-empty.
	 */
	public void showError(String errorCode, boolean error_from_externalapk) {
		Log.d(TAG, "showError");
		String message = null;
		if (error_from_externalapk) {
			message = StringUtils.getString(R.string.video_externalapk_error);
		} else {
			message = StringUtils.getString(R.string.video_error);
		}
		if (!TextUtils.isEmpty(errorCode)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), errorCode);
		}
		showMessage(message);
	}

	public void showFormatUnsupported(String errorCode) {
		Log.d(TAG, "showFormatUnsupported");
		String message = StringUtils.getString(R.string.video_format_unsupported);
		if (!TextUtils.isEmpty(errorCode)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), errorCode);
		}
		showMessage(message);
	}

	public void showLiveStoped() {
		Log.d(TAG, "showLiveStoped");
		showMessage(StringUtils.getString(R.string.video_live_stoped));
	}

	public void showBuyVip(boolean hasStream, String albumId, String vipuid) {
		Log.d(TAG, "showBuyVip, withPreview: " + hasStream);
		int tipResId = R.string.video_error_vip_tip;
		// Without a preview stream a different tip text is shown.
		if (hasStream == false) {
			tipResId = R.string.video_error_vip_tip_without_preview;
		}
		showBuyVip(StringUtils.getString(tipResId), albumId, vipuid);
	}

	public void showVideoForbidden() {
		Log.d(TAG, "showVideoForbidden");
		showMessage(StringUtils.getString(R.string.video_source_forbidden));
	}

	/**
	 * Accepts either a Movie, shown in the GifView, or a Drawable, shown in the ImageView; only
	 * the matching view is made visible.
	 */
	public void showEndPicture(Object picture) {
		Log.d(TAG, "showEndPicture");
		resetDialog(R.layout.video_endpicture_layout);

		if (picture instanceof Movie) {
			GifView gv = (GifView) mDialog.findViewById(R.id.end_gif);
			gv.setVisibility(View.VISIBLE);
			gv.setGifMovie((Movie) picture);
		} else {
			ImageView img = (ImageView) mDialog.findViewById(R.id.end_picture);
			img.setVisibility(View.VISIBLE);
			// Any non-Movie object must be a Drawable, or this cast throws ClassCastException.
			img.setImageDrawable((Drawable) picture);
		}

		mDialog.show();
	}

	/**
	 * Same pattern as showError: base text plus an optional formatted code.
	 */
	public void showBaiduYunOriginError(String string) {
		Log.d(TAG, "showBaiduYunOriginError");
		String message = StringUtils.getString(R.string.video_baiduyun_origin_error);
		if (!TextUtils.isEmpty(string)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), string);
		}
		showMessage(message);
	}

	public void showLiveErrorNoCandidate(String errorCode) {
		Log.d(TAG, "showLiveErrorNoCandidate");
		String message = StringUtils.getString(R.string.video_live_error_no_candidate);
		if (!TextUtils.isEmpty(errorCode)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), errorCode);
		}
		showMessage(message);
	}

	public void showLiveErrorTryOther(String errorCode) {
		Log.d(TAG, "showLiveErrorTryOther");
		String message = StringUtils.getString(R.string.video_live_error_try_other);
		if (!TextUtils.isEmpty(errorCode)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), errorCode);
		}
		showMessage(message);
	}
	
	public void showWLANAbnormal(String errorCode) {
		Log.d(TAG, "showWLANAbnormal");
		String message = StringUtils.getString(R.string.video_wlan_abnormal);
		if (!TextUtils.isEmpty(errorCode)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), errorCode);
		}
		showMessage(message);
	}
	
	public void showCantPlayThisVideo(String errorCode) {
		Log.d(TAG, "showCantPlayThisVideo");
		String message = StringUtils.getString(R.string.video_cant_play_this_video);
		if (!TextUtils.isEmpty(errorCode)) {
			message += String.format(StringUtils.getString(R.string.video_error_code), errorCode);
		}
		showMessage(message);
	}
}
