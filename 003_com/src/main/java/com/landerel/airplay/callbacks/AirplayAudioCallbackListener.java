package com.landerel.airplay.callbacks;

import android.util.Log;

import com.landerel.airplay.AirReceiver;

/**
 * Passes the receiver's audio callbacks on to the controller.
 */
public class AirplayAudioCallbackListener implements AudioCallbackListener {
  public static String TAG = "AirplayAudioCallbackListener";

  private AirplayCallbackListener mController;

  public AirplayAudioCallbackListener(AirplayCallbackListener controller) {
    mController = controller;
  }

  @Override
  public void audioPlay() {
    Log.i(TAG, "Callback ==> audioPlay");
    mController.launchAudioPlayer();
  }

  @Override
  public void audioStop() {
    Log.i(TAG, "Callback ==> audioStop");
    mController.exitAudioPlayer();
  }

  @Override
  public void audioProgressRefresh(Float duration, Float currentPosition) {
    Log.i(TAG, "Callback ==> audioProgressRefresh");
    mController.updateAudioProgress(duration, currentPosition);
  }

  @Override
  public void audioVolumeChanged(String volume) {
    Log.i(TAG, "Callback ==> audioVolumeChanged");
    mController.setVolume(volume);
  }

  @Override
  public void audioCoverReceived() {
    Log.i(TAG, "Callback ==> audioCoverReceived");
    mController.updateAlbumPicture(AirReceiver.getCoverContent());
  }

  @Override
  public void audioSetInfo(String title, String artist, String album) {
    Log.i(TAG, "Callback ==> audioSetInfo");
    mController.updateAudioInfo(artist, title, album);
  }
}
