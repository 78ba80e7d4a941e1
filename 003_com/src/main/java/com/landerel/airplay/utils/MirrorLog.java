package com.landerel.airplay.utils;

import android.util.Log;

import com.landerel.airplay.AirReceiver;

/**
 * Per-frame mirror logging, written only in mirror debug mode.
 */
public class MirrorLog {

  public static void i(String tag, String msg) {
    if (AirReceiver.mirrorDebug) {
      Log.i(tag, msg);
    }
  }
}
