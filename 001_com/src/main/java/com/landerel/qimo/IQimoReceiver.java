package com.landerel.qimo;

/**
 * The plugin's side of the qimo service: the host calls it by command name, e.g.
 * controlCommand("startQimoService", ...), and gets the command's result or null.
 */
public interface IQimoReceiver {
    Object controlCommand(String cmd, Object... params);
}
