package com.landerel.qplay;

/**
 * The host's player side of QPlay, called by command name, e.g. controlCommand("Seek", 1000).
 */
public interface IQPlayController {
    Object controlCommand(String name, Object... args);
}
