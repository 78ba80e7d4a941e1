package com.landerel.airplay.callbacks;

import android.text.TextUtils;
import android.util.Log;

import com.landerel.airplay.image.ImageCacheBuffer;

/**
 * Passes the receiver's photo and slideshow callbacks on to the controller.
 */
public class AirplayImageCallbackListener implements ImageCallbackListener {
  public static String TAG = "AirplayImageCallbackListener";

  private AirplayCallbackListener mController;
  private String mSlideShowKey;

  public AirplayImageCallbackListener(AirplayCallbackListener controller) {
    mController = controller;
  }

  @Override
  public void imageLoading() {
    Log.i(TAG, "Callback ==> imageLoading");
    mController.imageLoading();
  }

  @Override
  public void imageStore(ImageCacheBuffer imagecache) {
    // images are shown later by their asset key, so one without a key is dropped
    if (imagecache != null && !TextUtils.isEmpty(imagecache.getAssetKey())) {
      Log.d(TAG, "Callback ==> imageStore: " + imagecache.getAssetKey());
      mController.storeImage(imagecache.getAssetKey(), imagecache);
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
    // slides come without a key: the store time becomes the key
    if (imagecache != null) {
      mSlideShowKey = String.valueOf(System.currentTimeMillis());
      imagecache.setAssetKey(mSlideShowKey);
      Log.d(TAG, "Callback ==> slideStore: " + mSlideShowKey);
      mController.storeImage(mSlideShowKey, imagecache);
    }
  }

  @Override
  public void slideShow(String key) {
    Log.i(TAG, "Callback ==> slideShow: " + mSlideShowKey);
    mController.launchImagePlayer(mSlideShowKey, true);
  }

  @Override
  public void slideStop() {
    Log.i(TAG, "Callback ==> slideStop");
    mController.exitImagePlayer();
  }
}
