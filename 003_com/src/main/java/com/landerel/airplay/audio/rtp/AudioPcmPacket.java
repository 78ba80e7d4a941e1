package com.landerel.airplay.audio.rtp;

/**
 * One decoded (or, for AAC-ELD, still compressed) audio packet with the RTP sequence number and
 * time stamp it came with.
 */
public class AudioPcmPacket {
  private int seq;
  private long timeStamp;
  private byte[] pcmData;

  public int getSeq() {
    return seq;
  }

  public void setSeq(int seq) {
    this.seq = seq;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public byte[] getPcmData() {
    return pcmData;
  }

  public void setPcmData(byte[] pcmData) {
    this.pcmData = pcmData;
  }

  /** A new data array of size bytes, to be filled by the decoder. */
  public byte[] genPcmData(int size) {
    pcmData = new byte[size];
    return pcmData;
  }
}
