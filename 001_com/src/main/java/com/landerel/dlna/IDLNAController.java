package com.landerel.dlna;

/**
 * The host's player side of DLNA, called by command name, e.g. controlCommand("pause").
 */
public interface IDLNAController {
    Object controlCommand(String cmd, Object... params);
}
