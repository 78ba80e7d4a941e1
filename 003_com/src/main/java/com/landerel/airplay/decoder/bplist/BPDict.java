package com.landerel.airplay.decoder.bplist;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary of a binary property list. The typed getters give the default when the key is
 * missing or holds another kind of value.
 */
public class BPDict extends BPItem {

  public BPDict() {
    super(new LinkedHashMap<String, BPItem>());
  }

  @SuppressWarnings("unchecked")
  public Map<String, BPItem> getMap() {
    return (Map<String, BPItem>) value;
  }

  void put(String key, BPItem item) {
    getMap().put(key, item);
  }

  public BPItem get(String key) {
    return getMap().get(key);
  }

  public String get(String key, String defaultValue) {
    BPItem item = get(key);
    if (item != null && item.getValue() instanceof String) {
      return (String) item.getValue();
    }
    return defaultValue;
  }

  public int get(String key, int defaultValue) {
    BPItem item = get(key);
    if (item != null && item.getValue() instanceof Number) {
      return ((Number) item.getValue()).intValue();
    }
    return defaultValue;
  }

  public double get(String key, double defaultValue) {
    BPItem item = get(key);
    if (item != null && item.getValue() instanceof Number) {
      return ((Number) item.getValue()).doubleValue();
    }
    return defaultValue;
  }
}
