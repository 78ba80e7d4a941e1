/*
 * Enums that classify remote-control input: `KeyType` names the input category and `KeyKind` the
 * specific key, each starting with UNKNOWN.
 */
package com.telledex.qimo.util;

public class QimoMessage {
    public static enum KeyType {
        UNKNOWN,
        KEY,
        FLING,
        SEEK,
        VOLUME,
        LONGPRESS;
    };
    public static enum KeyKind {
        UNKNOWN,
        LEFT,
        RIGHT,
        UP,
        DOWN,
        HOME,
        CLICK,
        BACK,
        MENU,
        SPACE;
    };
}
