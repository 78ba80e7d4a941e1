package com.landerel.airplay;

import com.landerel.airplay.callbacks.AirplayCallbackListener;

/**
 * The host side of AirPlay as the plugin sees it (pushscreen.airplay.AirplayController). The
 * receiver reaches it through the callbacks of AirplayCallbackListener; AirReceiver.registerController
 * takes it as such.
 */
public interface IAirplayController extends AirplayCallbackListener {

  int getCurVolume();

  Object controlCommand(String commandName, Object... object);
}
