package com.landerel.airplay.audio;

/**
 * An RTSP or RTP message of the audio stream that cannot be handled.
 */
public class AudioProtocolException extends Exception {

  public AudioProtocolException(String message) {
    super(message);
  }
}
