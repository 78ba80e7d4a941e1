/*
 * Callbacks the receiver invokes in the host app for video playback, screen mirroring and volume;
 * the mirror decryptor reports the resolution on each codec-info packet, and reports stream status
 * 2 for heartbeats and 1 for stream-info frames.
 */
package com.landerel.airplay.callbacks;

public interface VideoCallbackListener {

  String videoGetCurPosition();

  String videoGetDuration();

  float videoGetRate();

  boolean videoGetReadyToPlay();

  void videoPlay(String url, String startPos, String contentType);

  void videoSeekTo(String pos);

  void videoSetRate(String value);

  void videoSetVolume(String value);

  void videoStop(String reason);

  void startMirrorMode(int width);

  void stopMirrorMode();

  void notifyMirrorInfo(int w, int h);

  void notifyMirrorStreamInfo(int status);

  void mirrorException(Throwable e);

  void notifyMirrorMediaCodecUnsupported();
  
  void notifyMirrorResolution(int w, int h);

  void volumeUp();

  void volumeDown();
}
