package com.landerel.airplay.mirror;

/**
 * Annex B H.264 data (start codes in front of each unit) waiting in MirrorOutputQueue.
 */
public class MirrorH264Data {
  private final double timestamp;
  private final byte[] data;

  public MirrorH264Data(double timestamp, byte[] data) {
    this.timestamp = timestamp;
    this.data = data;
  }

  public double getTimestamp() {
    return timestamp;
  }

  public byte[] getData() {
    return data;
  }
}
