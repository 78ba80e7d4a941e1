/*
 * Two enums, each led by UNKNOWN, classify remote input events and keys.
 */
package com.telledex.multiscreen.pushscreen.qimo.util;

public class QimoMessage {
    public enum KeyType {
        UNKNOWN, KEY, FLING, SEEK, VOLUME, LONGPRESS
    }

    public enum KeyKind {
        UNKNOWN, LEFT, RIGHT, UP, DOWN, HOME, CLICK, BACK, MENU, SPACE
    }

}
