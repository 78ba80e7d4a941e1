package com.landerel.airplay;

/**
 * The plugin side of AirPlay as the host sees it (pushscreen.airplay.AirplayHandler). Every
 * request goes through one named command; the arguments and the result depend on the command.
 */
public interface IAirplayReceiver {

  Object controlCommand(String commandName, Object... args);
}
