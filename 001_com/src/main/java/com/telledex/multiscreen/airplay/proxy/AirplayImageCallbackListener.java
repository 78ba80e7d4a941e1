/*
 * Passes the AirPlay library's image and slideshow callbacks on to the shared AirplayController.
 * Images are stored with their asset key and then shown by key, and both stop callbacks close the
 * image player. Slides come without a key, so slideStore gives each one the current time in
 * milliseconds and remembers it for the next slideShow call.
 */
package com.telledex.multiscreen.airplay.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landerel.airplay.callbacks.ImageCallbackListener;
import com.landerel.airplay.image.ImageCacheBuffer;

public class AirplayImageCallbackListener implements ImageCallbackListener {
	public static String TAG = "AirplayImageCallbackListener";

	private AirplayController mController = null;
	private String mSlideShowKey;

	public AirplayImageCallbackListener(Context context) {
		mController = AirplayController.getInstance(context);
	}

	@Override
	public void imageLoading() {
		Log.i(TAG, "Callback ==> imageLoading");
		mController.imageLoading();
	}

	@Override
	public void imageStore(ImageCacheBuffer imagecache) {
		if (null != imagecache) {
			// A buffer with no asset key is dropped, and a null buffer is ignored.
			if (TextUtils.isEmpty(imagecache.getAssetKey())) {
				return;
			}
			Log.d(TAG, "Callback ==> imageStore: " + imagecache.getAssetKey());
			mController.storeImage(imagecache);
		}
	}

	@Override
	public void imageShow(String key) {
		Log.i(TAG, "Callback ==> imageShow: " + key);
		mController.launchImagePlayer(key, false);
	}

	@Override
	public void imageStop() {
		Log.i(TAG, "Callback ==> imageStop");
		mController.exitImagePlayer();
	}

	@Override
	public void slideshowStart(int duration, String theme) {
		Log.i(TAG, "Callback ==> slideshowStart");
		mController.startSlideShow(duration, theme);
	}

	@Override
	public void slideStore(ImageCacheBuffer imagecache) {
		if (null != imagecache) { //apple do not provide key for this method
			mSlideShowKey = String.valueOf(System.currentTimeMillis());
			imagecache.setAssetKey(mSlideShowKey);
			Log.d(TAG, "Callback ==> slideStore: " + imagecache.getAssetKey());
			mController.storeImage(imagecache);
		}
	}

	@Override
	public void slideShow(String key) {
		Log.i(TAG, "Callback ==> slideShow: " + mSlideShowKey);
		// The passed key is not used; the key from the last slideStore is shown, or null if none
		// was stored, which launchImagePlayer ignores.
		mController.launchImagePlayer(mSlideShowKey, true);
	}

	@Override
	public void slideStop() {
		Log.i(TAG, "Callback ==> slideStop");
		mController.exitImagePlayer();
	}
}
