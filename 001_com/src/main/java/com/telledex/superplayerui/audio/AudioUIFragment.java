/*
 * Shows the audio player screen: it reads track title, artist, album, cover, lyrics, client source
 * and play state from a shared StateProperties object, and draws them into a layout of cover,
 * text, lyric and wave views. onCreateView inflates the views first, then queues a one-time layout
 * measurement, then syncWithProp registers the fragment as an observer and replays the current
 * property values; onDestroy removes the observer again. Covers are loaded by the universal image
 * loader, with this fragment as both the image target and the listener. A loaded cover is shrunk
 * and blurred on a worker thread, and the result is posted back as the backdrop. Lifecycle and key
 * events are forwarded to the audio controller taken from the "a_controller" property.
 */
package com.telledex.superplayerui.audio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telledex.mediacenter.R;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.audio.AudioModule;
import com.telledex.superplayer.audio.Lyric;
import com.telledex.superplayerui.PlayerUIFragment;
import com.telledex.superplayerui.audio.lyric.LyricView;
import com.telledex.superplayerui.audio.lyric.SubtitleProgressGetter;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.StringUtils;

import java.io.File;

/**
 * Acts as the loader's image target and listener, and as the progress source for the lyric view,
 * so one instance ties property updates, image loading and lyric timing together.
 */
public class AudioUIFragment extends PlayerUIFragment implements
	PlayerPropObserver, ImageAware, ImageLoadingListener,
	SubtitleProgressGetter {
	public static final String TAG = "AudioUIFragment";

	private TextView mTitle;
	private TextView mArtistAndAlbum;
	private ImageView mCover;
	private ImageView mBackground;
	private ImageView mQplayMark;
	private LinearLayout mErrorLayout;
	private TextView mErrorMsg;
	private String mCoverUrl;
	/**
	 * Current play state; null until the first onPlayStateChanged call.
	 */
	private PlayState mState;
	private LyricView lyricView;
	private SineWave musicWaveView;
	private DisplayImageOptions mOptions;

	/**
	 * Downward offset that centres the song info against the cover while lyrics are hidden; stays
	 * 0 until the first layout pass has measured the views.
	 */
	private float animatorValue = 0f;
	/**
	 * Both animator sets are kept so that a new show or hide can cancel one that is still running
	 * before starting its own.
	 */
	private AnimatorSet mShowLyricAnimatorSet;
	private AnimatorSet mHideLyricAnimatorSet;
	/**
	 * May be null; every use below checks it first.
	 */
	private AudioModule.AudioController mController;

	public AudioUIFragment(StateProperties prop) {
		super(prop);
		// A value of another type under "a_controller" would throw ClassCastException here.
		mController = (AudioModule.AudioController) mProp.get("a_controller");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, hashCode() + " onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Stops any pending cover load aimed at this fragment, so a late result is not delivered
		// after the views are gone.
		ImageLoader.getInstance().cancelDisplayTask(this);
		lyricView.stop();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, hashCode() + " onDestroy");
                mProp.removeObserver(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(TAG, hashCode() + " onCreateView");
		// initView must run before syncWithProp, because every property handler writes to the
		// views it looks up.
		View view = initView(inflater, container);
		adjustSongInfoView(view);
		syncWithProp();
		return view;
	}

	private void adjustSongInfoView(final View rootView) {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Unregisters at once, so later layout passes do not reset translations that the
				// show/hide animations have set.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitle.getLayoutParams();
				final int songInfoViewHeight = mTitle.getMeasuredHeight() + lp.bottomMargin + mArtistAndAlbum.getMeasuredHeight();
				animatorValue = (mCover.getMeasuredHeight() - songInfoViewHeight) / 2f;
				Log.d(TAG, "animator value: " + animatorValue);
				mTitle.setTranslationY(animatorValue);
				mArtistAndAlbum.setTranslationY(animatorValue);
				lyricView.setTranslationY(animatorValue);
				lyricView.setAlpha(0f);
			}
		});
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
	public void onResume() {
		Log.d(TAG, hashCode() + " onResume");
		if (mController != null) {
			mController.resume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, hashCode() + " onPause");
		if (mController != null) {
			mController.pause();
		}
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, hashCode() + " onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		Log.d(TAG, hashCode() + " onDetach");
		super.onDetach();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, hashCode() + " onKeyDown, " + event.getKeyCode());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, hashCode() + " onKeyUp, " + event.getKeyCode());
		// Only the volume keys notify the controller, and default key handling still runs
		// afterwards.
		if ((KeyEvent.KEYCODE_VOLUME_UP == keyCode)|| (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)) {
                	notifyVolumeAdjust();
            	}
		return super.onKeyUp(keyCode, event);
	}

       private void notifyVolumeAdjust() {
            if(mController != null) {
                mController.onVolumeAdjust();
            }
       }

	@Override
	protected void onResetLongPress() {
		if (mController != null) {
			mController.finish(true);
		}
	}

	/**
	 * Returns false when there is no controller, so the caller knows nothing handled the double
	 * back press.
	 */
	@Override
	protected boolean onDoubleClickBack() {
		boolean handled = true;
		if (mController != null) {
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
			// Moving to the background calls finish(false), while the home key, the reset long
			// press and the double back press use finish(true).
			mController.finish(false);
		}
	}

	@StateProperties.PropObserver.BindProp("a_play_state")
	@StateProperties.PropObserver.InMainThread
	public void onPlayStateChanged(PlayState newValue) {
		Log.d(TAG, hashCode() + " onPlayStateChanged, value: " + newValue);
		if (mState != null) {
			exitPlayState(mState);
		}
		mState = newValue;
		if (mState != null) {
			enterPlayState(mState);
		}
	}

	@StateProperties.PropObserver.BindProp("a_title")
	@StateProperties.PropObserver.InMainThread
	public void onTitleChanged(String newValue) {
		Log.d(TAG, hashCode() + " onTitleChanged, value: " + newValue);
		// A null or empty title falls back to the default song title string.
		if (!TextUtils.isEmpty(newValue)) {
			mTitle.setText(ellipsizeString(newValue, mTitle.getPaint()));
		} else {
			mTitle.setText(StringUtils.getString(R.string.default_song_title));
		}
	}

	/**
	 * Cuts the text to the pixel width of dimen_326dp, measured with the given paint, and replaces
	 * the overflow at the end with an ellipsis.
	 */
	private CharSequence ellipsizeString(String orign, TextPaint paint) {
		float avail = ContextUtil.getContext().getResources().getDimensionPixelSize(
				R.dimen.dimen_326dp
		);
		return TextUtils.ellipsize(orign, paint, avail, TextUtils.TruncateAt.END);
	}

	@StateProperties.PropObserver.BindProp("a_lyric")
	@StateProperties.PropObserver.InMainThread
	public void onLyricChanged(final Lyric newValue) {
		Log.d(TAG, hashCode() + " onLyricChanged, value: " + newValue);
		// Posted to the lyric view's queue, so the changes run later on the UI thread rather than
		// inside this callback.
		lyricView.post(new Runnable() {
			@Override
			public void run() {
				// Without lyrics the artist line becomes larger and may wrap to two lines; with
				// lyrics it shrinks to one line to make room for them.
				if (newValue == null) {
					lyricView.stop();
					mArtistAndAlbum.setTextSize(26f);
					mArtistAndAlbum.setMaxLines(2);
					hideLyricView();
				} else {
					mArtistAndAlbum.setTextSize(22f);
					mArtistAndAlbum.setMaxLines(1);
					showLyricView();
					lyricView.setLyric(newValue);
					lyricView.start();
				}
			}
		});
	}

	@StateProperties.PropObserver.BindProp("a_artist")
	@StateProperties.PropObserver.InMainThread
	public void onArtistChanged(String newValue) {
		Log.d(TAG, hashCode() + " onArtistChanged, value: " + newValue);
		updateArtistAndAlbum();
	}

	@StateProperties.PropObserver.BindProp("a_album")
	@StateProperties.PropObserver.InMainThread
	public void onAlbumChanged(String newValue) {
		Log.d(TAG, hashCode() + " onAlbumChanged, value: " + newValue);
		updateArtistAndAlbum();
	}

	@StateProperties.PropObserver.BindProp("a_cover")
	@StateProperties.PropObserver.InMainThread
	public void onCoverChanged(String newValue) {
		Log.d(TAG, hashCode() + " onCoverChanged, value: " + newValue);

		// The previous load is cancelled first, so a slow result for an older URL cannot replace
		// the new cover; cancelDisplayTask is only called once the loader is initialised.
		mCoverUrl = newValue;
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().cancelDisplayTask(this);
		}

		if (TextUtils.isEmpty(mCoverUrl)) {
			setDefaultAlbumCover();
		} else {
			// A value without an http or https scheme is treated as a local path. File.length()
			// returns 0 for a missing file, so a missing or empty file both fall back to the
			// default cover.
			if (!URLUtil.isNetworkUrl(mCoverUrl)){
				String str = mCoverUrl.replace("file://","");
				File f = new File(str);
				if(f.length() <= 0){
					setDefaultAlbumCover();
					return;
				}
			}
			setAlbumCover();
		}
	}

	@StateProperties.PropObserver.BindProp("a_client_source")
	@StateProperties.PropObserver.InMainThread
	public void onClientSourceChanged(String newValue) {
		Log.d(TAG, hashCode() + " onClientSourceChanged, value: " + newValue);
		// Only the exact string "tencent" shows the mark; any other value, including null, hides
		// it.
		if ("tencent".equals(newValue)) {
			mQplayMark.setVisibility(View.VISIBLE);
		} else {
			mQplayMark.setVisibility(View.GONE);
		}
	}

	@Override
	public long getPlayProgress() {
		// Feeds the lyric view through SubtitleProgressGetter with the "a_position" value, or 0
		// when it is absent.
		return mProp.getLong("a_position", 0);
	}

	private View initView(LayoutInflater inflater, ViewGroup root) {
		View view = inflater.inflate(R.layout.activity_music_player, root,
									 false);
		mBackground = (ImageView) view.findViewById(R.id.iv_bg);
		mCover = (ImageView) view.findViewById(R.id.iv_album_cover);
		mQplayMark = (ImageView) view.findViewById(R.id.iv_qplay);
		mTitle = (TextView) view.findViewById(R.id.tv_title);
		mArtistAndAlbum = (TextView) view.findViewById(R.id.tv_artist_album);
		lyricView = (LyricView) view.findViewById(R.id.lyricView);
		lyricView.setSubtitleProgressGetter(this);
		musicWaveView = (SineWave) view.findViewById(R.id.iv_play_state);
		mErrorLayout = (LinearLayout) view.findViewById(R.id.ll_error_layout);
		mErrorMsg = (TextView) view.findViewById(R.id.tv_error_message);
		return view;
	}

	/**
	 * Registers first, then pushes the current values through the same handlers, so the view
	 * matches state that existed before it was created. Artist and album share one refresh because
	 * both fields feed a single text line, and the play state defaults to STOPED.
	 */
	private void syncWithProp() {
		Log.d(TAG, hashCode() + " syncWithProp");
		mProp.addObserver(this);
		onTitleChanged(mProp.getString("a_title", null));
		updateArtistAndAlbum();
		onCoverChanged(mProp.getString("a_cover", null));
		onLyricChanged((Lyric) mProp.get("a_lyric", null));
		onClientSourceChanged(mProp.getString("a_client_source", null));
		onPlayStateChanged(mProp.get("a_play_state",
							PlayState.STOPED));
	}

	/**
	 * PLAYING and BUFFERING reload the latest lyric and start it, and PAUSED freezes it. ERROR
	 * shows the error message only while the network is available; otherwise it finishes the
	 * player with finish(false). STOPED and any other state hide the error and stop everything.
	 */
	private void enterPlayState(PlayState state) {
		switch (state) {
		case PLAYING:
		case BUFFERING:
			hideError();
			musicWaveView.startAni();
			lyricView.setLyric((Lyric) mProp.get("a_lyric", null));
			lyricView.start();
			break;
		case PAUSED:
			hideError();
			musicWaveView.stopAni();
			lyricView.pause();
			break;
		case ERROR:
			if (NetProfile.isAvaliable()) {
				showError();
				musicWaveView.stopAni();
				lyricView.stop();
			} else {
				if(mController != null) {
		                    mController.finish(false);
		                 }
			}
			break;
		case STOPED:
		default:
			hideError();
			musicWaveView.stopAni();
			lyricView.stop();
			break;
		}
	}

	/**
	 * Each animation starts from the view's current translation and alpha, so cutting off a
	 * running show continues smoothly from where it stopped. The views move back down to
	 * animatorValue and the lyrics fade to 0 over 300 ms.
	 */
	private void hideLyricView() {
		Log.d(TAG, "hide lyric view");
		if (mShowLyricAnimatorSet != null && mShowLyricAnimatorSet.isRunning()) {
			mShowLyricAnimatorSet.cancel();
		}
		if (mHideLyricAnimatorSet != null && mHideLyricAnimatorSet.isRunning()) {
			mHideLyricAnimatorSet.cancel();
		}

		ObjectAnimator animatorTitleTranslation = ObjectAnimator.ofFloat(mTitle, View.TRANSLATION_Y,
			new float[]{mTitle.getTranslationY(), animatorValue});
		ObjectAnimator animatorArtistALbumTranslation = ObjectAnimator.ofFloat(mArtistAndAlbum, View.TRANSLATION_Y,
			new float[]{mArtistAndAlbum.getTranslationY(), animatorValue});
		ObjectAnimator animatorLyricTranslation = ObjectAnimator.ofFloat(lyricView, View.TRANSLATION_Y,
			new float[]{lyricView.getTranslationY(), animatorValue});
		ObjectAnimator animatorLyricAlpha = ObjectAnimator.ofFloat(lyricView, View.ALPHA,
			new float[]{lyricView.getAlpha(), 0f});

		mHideLyricAnimatorSet = new AnimatorSet();
		mHideLyricAnimatorSet.playTogether(animatorTitleTranslation, animatorArtistALbumTranslation, animatorLyricTranslation, animatorLyricAlpha);
		mHideLyricAnimatorSet.setDuration(300);
		mHideLyricAnimatorSet.start();
	}

	/**
	 * Reverses hideLyricView: the views move to translation 0 and the lyrics fade to full alpha
	 * over 300 ms.
	 */
	private void showLyricView() {
		Log.d(TAG, "show lyric view");
		if (mHideLyricAnimatorSet != null && mHideLyricAnimatorSet.isRunning()) {
			mHideLyricAnimatorSet.cancel();
		}
		if (mShowLyricAnimatorSet != null && mShowLyricAnimatorSet.isRunning()) {
			mShowLyricAnimatorSet.cancel();
		}

		ObjectAnimator animatorTitleTranslation = ObjectAnimator.ofFloat(mTitle, View.TRANSLATION_Y,
			new float[]{mTitle.getTranslationY(), 0f});
		ObjectAnimator animatorArtistALbumTranslation = ObjectAnimator.ofFloat(mArtistAndAlbum, View.TRANSLATION_Y,
			new float[]{mArtistAndAlbum.getTranslationY(), 0f});
		ObjectAnimator animatorLyricTranslation = ObjectAnimator.ofFloat(lyricView, View.TRANSLATION_Y,
			new float[]{lyricView.getTranslationY(), 0f});
		ObjectAnimator animatorLyricAlpha = ObjectAnimator.ofFloat(lyricView, View.ALPHA,
			new float[]{lyricView.getAlpha(), 1f});

		mShowLyricAnimatorSet = new AnimatorSet();
		mShowLyricAnimatorSet.playTogether(animatorTitleTranslation, animatorArtistALbumTranslation, animatorLyricTranslation, animatorLyricAlpha);
		mShowLyricAnimatorSet.setDuration(300);
		mShowLyricAnimatorSet.start();
	}

	private void exitPlayState(PlayState state) {

	}

	/**
	 * Builds the message as the error string followed by the "a_error_info" value in brackets,
	 * with "0" when that value is absent, e.g. error info 404 gives "…[404]".
	 */
	private void showError() {
		StringBuilder sb = new StringBuilder(StringUtils
											 .getString(R.string.video_error));
		sb.append("[").append(mProp.getString("a_error_info", "0"))
		.append("]");
		mErrorMsg.setText(sb);
		mErrorLayout.setVisibility(View.VISIBLE);
	}

	private void hideError() {
		mErrorLayout.setVisibility(View.GONE);
	}

	/**
	 * Joins whichever parts are present with "-": artist "A" and album "B" give "A-B", only album
	 * "B" gives "B", and neither gives the default album name.
	 */
	private void updateArtistAndAlbum() {
		String artist = mProp.getString("a_artist", null);
		String album = mProp.getString("a_album", null);

		StringBuilder sb = new StringBuilder();

		if (!TextUtils.isEmpty(artist)) {
			sb.append(artist);
		}

		if (!TextUtils.isEmpty(album)) {
			if (!TextUtils.isEmpty(sb)) {
				sb.append("-");
			}
			sb.append(album);
		}

		if (!TextUtils.isEmpty(sb)) {
			mArtistAndAlbum.setText(sb.toString());
		} else {
			mArtistAndAlbum.setText(StringUtils
									.getString(R.string.default_album_name));
		}
	}

	private void setDefaultAlbumCover() {
		mCover.setImageResource(R.drawable.default_album_cover);
		mBackground.setImageResource(R.drawable.default_album_bg);
	}

	private void setAlbumCover() {
		if (!TextUtils.isEmpty(mCoverUrl)) {
			if (!URLUtil.isNetworkUrl(mCoverUrl) && !mCoverUrl.startsWith("file://")) {
				mCoverUrl = "file://" + mCoverUrl;
			}
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(mCoverUrl, this, getOptions(), this);
			}
		}
	}

	/**
	 * Runs on a new thread and reads the bitmap that onLoadingComplete has just put into mCover.
	 * The thumbnail side is the smallest of 100, the width and the height, e.g. 640x480 gives
	 * 100x100 and 80x300 gives 80x80. Any failure along the way falls back to the default
	 * background.
	 */
	private void buildBlurredBackground() {
		new Thread(new Runnable(){

			@Override
			public void run() {
				BitmapDrawable bd = (BitmapDrawable)mCover.getDrawable();
				if (bd != null) {
					Bitmap originalBitmap = bd.getBitmap();
					if (originalBitmap != null && !originalBitmap.isRecycled()) {
						int size = Math.min(originalBitmap.getWidth(), 100);
						size = Math.min(originalBitmap.getHeight(), size);
						Bitmap overlay = ThumbnailUtils.extractThumbnail(originalBitmap, size, size);
						if (!overlay.isMutable()) {
							Log.d(TAG, "the overlay is not mutable, do blur slower.");
						}
						try {
							// Passes 8 and whether the thumbnail is mutable to doBlur; an
							// exception thrown inside the blur also leads to the default
							// background.
							Bitmap blurBitmap = ImageUtils.doBlur(overlay, 8, overlay.isMutable());
							setWindowBackground(blurBitmap);
						} catch (Exception e) {
							setWindowBackground(null);
						}
					} else {
						setWindowBackground(null);
					}
				} else {
					setWindowBackground(null);
				}
			}

		}).start();
	}

	/**
	 * Called from the worker thread, so the change is posted to the UI thread. Detachment is
	 * checked both before posting and again when the post runs, because the fragment can detach in
	 * between.
	 */
	private void setWindowBackground(final Bitmap bitmap) {
		if (!isDetached()){
			mBackground.post(new Runnable(){
				@Override
				public void run() {
					if (!isDetached()) {
						if (bitmap == null || bitmap.isRecycled()) {
							mBackground.setImageResource(R.drawable.default_album_bg);
						} else {
							mBackground.setImageBitmap(bitmap);
						}
					}
				}
			});
		}
	}

	/**
	 * Built lazily, once per fragment. Memory and disk caching are off, placeholder resources are
	 * 0, and images are downsampled by powers of two toward the size given by getWidth and
	 * getHeight.
	 */
	private DisplayImageOptions getOptions() {
		if (mOptions == null) {
			mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.showImageForEmptyUri(0)
			.showImageOnFail(0)
			.showImageOnLoading(0)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.resetViewBeforeLoading(false)
			.build();
		}
		return mOptions;
	}

	/////////////for ImageAware
	@Override
	public boolean setImageBitmap(Bitmap bitmap) {
		// Reports success to the loader without drawing anything; the bitmap is applied in
		// onLoadingComplete instead.
		return true;
	}

	@Override
	public boolean isCollected() {
		// Tells the loader the target is gone once the fragment is being removed or is detached.
		return isRemoving() || isDetached();
	}

	@Override
	public int getHeight() {
		// Target size is a 360dp square while the fragment is added, and 0 otherwise.
		return isAdded() == false ? 0 : ContextUtil.getContext().getResources()
			   .getDimensionPixelSize(R.dimen.dimen_360dp);
	}

	@Override
	public ViewScaleType getScaleType() {
		return ViewScaleType.FIT_INSIDE;
	}

	@Override
	public int getWidth() {
		return isAdded() == false ? 0 : ContextUtil.getContext().getResources()
			   .getDimensionPixelSize(R.dimen.dimen_360dp);
	}

	@Override
	public View getWrappedView() {
		return null;
	}

	@Override
	public boolean setImageDrawable(Drawable drawable) {
		return true;
	}

	////////for ImageLoadingListener
	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		// Applies the cover only if the fragment is still attached and the bitmap is usable, then
		// starts the blurred backdrop from that same bitmap.
		if (!isDetached() && bitmap != null && !bitmap.isRecycled()) {
			Log.d(TAG, "onLoadingComplete");
			mCover.setImageBitmap(bitmap);
			buildBlurredBackground();
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// On failure both the cover and the background revert to their defaults, unless the
		// fragment is detached.
		if (!isDetached()) {
			Log.d(TAG, "load album cover failed: " + mCoverUrl);
			setDefaultAlbumCover();
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		Log.d(TAG, "onLoadingStarted");
	}
}
