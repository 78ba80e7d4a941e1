package com.landerel.airplay.decoder.bplist;

/**
 * A data object of a binary property list.
 */
public class BPData extends BPItem {

  public BPData(byte[] data) {
    super(data);
  }

  public byte[] getData() {
    return (byte[]) value;
  }

  @Override
  public String toString() {
    return "<data " + getData().length + " bytes>";
  }
}
