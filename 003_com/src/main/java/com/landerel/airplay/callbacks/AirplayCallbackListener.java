package com.landerel.airplay.callbacks;

import java.io.ByteArrayOutputStream;

/**
 * What the receiver asks of the player side. AirReceiver.registerController wraps one of these in
 * the audio, image and video adapters.
 */
public interface AirplayCallbackListener {

  void launchAudioPlayer();

  void launchImagePlayer(String index, boolean isSlide);

  void launchVideoPlayer(String url, String startPosition, String sessionId, boolean paused);

  void startMirrorMode(int source);

  void stopMirrorMode();

  void notifyMirrorResolution(int width, int height);

  void notifyMirrorInfo(int fps, int bitRate);

  void notifyMirrorStreamInfo(int info);

  void mirrorException(Throwable e);

  void notifyMirrorMediaCodecUnsupported();

  void volumeUp();

  void volumeDown();

  void startSlideShow(int elapsed, String transition);

  void exitImagePlayer();

  void exitAudioPlayer();

  void exitVideoPlayer(String sessionId);

  void updateAudioInfo(String artist, String musicTitle, String album);

  void updateAudioProgress(float duration, float position);

  void updateAlbumPicture(ByteArrayOutputStream imageCacheBuffer);

  void imageLoading();

  void storeImage(String index, ByteArrayOutputStream imageCacheBuffer);

  void videoPlayerSeek(String destination);

  void videoPlayerSetRate(String rate);

  void setVolume(String volume);

  void setVideoVolumn(String volume);

  String getDuration();

  String getCurrPos();

  float getRate();

  boolean getReadyToPlay();
}
