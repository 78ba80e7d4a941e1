package com.landerel.airplay.audio;

import com.landerel.airplay.audio.rtp.AudioPcmPacket;

/**
 * An audio output: it takes decoded packets, plays them on its own thread and keeps the time of
 * the stream.
 */
public interface AudioClock {

  /** Ties the stream's frame number absFrame to the local time atTime (seconds). */
  void setFrameTime(long absFrame, double atTime);

  long getNextFrameTime();

  double getNowSecondsTime();

  double getNextSecondsTime();

  double convertFrameToSecondsTime(long frames);

  void startAudioProcessing();

  void setRequestedVolume(float volume);

  float getRequestedVolume();

  void close();

  boolean enqueue(AudioPcmPacket audioPcmPacket);

  void flush();
}
