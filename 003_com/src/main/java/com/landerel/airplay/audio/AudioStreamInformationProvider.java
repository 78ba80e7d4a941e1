package com.landerel.airplay.audio;

/**
 * The shape of a decoded audio stream, as an AudioTrack needs it.
 */
public interface AudioStreamInformationProvider {

  int getFramesPerPacket();

  double getPacketsPerSecond();

  int getSampleRate();

  int getChannels();

  int getChannelConfig();

  int getAudioFormat();

  int getStreamType();

  int getSampleSizeInBits();
}
