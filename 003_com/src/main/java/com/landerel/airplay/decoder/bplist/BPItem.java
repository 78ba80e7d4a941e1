package com.landerel.airplay.decoder.bplist;

/**
 * One object of a binary property list. Plain values hold a Boolean, Long, Double, String or, for
 * an array, a List of BPItem; dictionaries and data have their own classes.
 */
public class BPItem {
  protected final Object value;

  public BPItem(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
