package com.landerel.airplay.callbacks;

import android.util.Log;

/**
 * Passes the receiver's video and mirror callbacks on to the controller.
 */
public class AirplayVideoCallbackListener implements VideoCallbackListener {
  public static String TAG = "AirplayVideoCallbackListener";

  private AirplayCallbackListener mController;

  public AirplayVideoCallbackListener(AirplayCallbackListener controller) {
    mController = controller;
  }

  @Override
  public String videoGetCurPosition() {
    return mController.getCurrPos();
  }

  @Override
  public String videoGetDuration() {
    return mController.getDuration();
  }

  @Override
  public float videoGetRate() {
    return mController.getRate();
  }

  @Override
  public boolean videoGetReadyToPlay() {
    return mController.getReadyToPlay();
  }

  @Override
  public void videoPlay(String url, String startPos, String sessionId) {
    Log.i(TAG, "Callback ==> videoPlay(" + url + ", " + startPos + ")");
    // held back while the airplay picture player is on top, until rate 1 arrives
    mController.launchVideoPlayer(url, startPos, sessionId, true);
  }

  @Override
  public void videoSeekTo(String pos) {
    mController.videoPlayerSeek(pos);
  }

  @Override
  public void videoSetRate(String value) {
    mController.videoPlayerSetRate(value);
  }

  @Override
  public void videoSetVolume(String value) {
    mController.setVideoVolumn(value);
  }

  @Override
  public void videoStop(String reason) {
    mController.exitVideoPlayer(reason);
  }

  @Override
  public void startMirrorMode(int width) {
    mController.startMirrorMode(width);
  }

  @Override
  public void stopMirrorMode() {
    mController.stopMirrorMode();
  }

  @Override
  public void notifyMirrorInfo(int w, int h) {
    mController.notifyMirrorInfo(w, h);
  }

  @Override
  public void notifyMirrorStreamInfo(int status) {
    mController.notifyMirrorStreamInfo(status);
  }

  @Override
  public void mirrorException(Throwable e) {
    mController.mirrorException(e);
  }

  @Override
  public void notifyMirrorMediaCodecUnsupported() {
    mController.notifyMirrorMediaCodecUnsupported();
  }

  @Override
  public void notifyMirrorResolution(int w, int h) {
    mController.notifyMirrorResolution(w, h);
  }

  @Override
  public void volumeUp() {
    mController.volumeUp();
  }

  @Override
  public void volumeDown() {
    mController.volumeDown();
  }
}
