package com.landerel.airplay.callbacks;

public interface AudioCallbackListener {

  void audioPlay();

  void audioStop();

  void audioProgressRefresh(Float duration, Float currentPosition);

  void audioVolumeChanged(String volume);

  void audioCoverReceived();

  void audioSetInfo(String title, String artist, String album);
}
