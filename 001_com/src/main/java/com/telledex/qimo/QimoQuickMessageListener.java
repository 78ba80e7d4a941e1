/*
 * Turns single-byte quick remote messages from the renderer into calls on the registered callback.
 * Codes 0–3 and 49–52 become plain key presses. Any other code goes to a second lookup that maps
 * it to seek, fling, long-press, screen-adjust, play-status, sniff or reboot actions. Codes found
 * in neither table are logged and otherwise ignored.
 */
package com.telledex.qimo;

import com.iqiyi.android.dlna.sdk.mediarenderer.QuicklySendMessageListener;
import com.telledex.qimo.util.QimoMessage.KeyKind;
import com.telledex.utils.MLog;

public class QimoQuickMessageListener implements QuicklySendMessageListener {

    /**
     * Must be set through setOnQimoQuicklySendMessageListener() before any message arrives,
     * because every handled code calls it without a null check.
     */
    private QimoCallbackListener mOnQimoListener;

    /**
     * Wire codes for the quick messages: 0–3 are arrows, 49–52 are navigation keys, 53–61 are seek
     * and fling actions, and 96–97 and 113–115 are device commands.
     */
    private final short UP = 0;
    private final short DOWN = 1;
    private final short LEFT = 2;
    private final short RIGHT = 3;

    private final short HOME = 49;
    private final short CLICK = 50;
    private final short BACK = 51;
    private final short MENU = 52;

    private final short SEEK_LEFT = 53;
    private final short SEEK_RIGHT = 54;
    private final short SEEK_UP = 55;
    private final short SEEK_DOWN = 56;

    private final short FLING_LEFT = 57;
    private final short FLING_RIGHT = 58;

    private final short SEEK_LEFT_START = 59;
    private final short SEEK_RIGHT_START = 60;
    private final short SEEK_STOP = 61;

    private final short DONGLE_ADJUST_MINUS = 113;
    private final short DONGLE_ADJUST_PLUS = 114;
    private final short DONGLE_GET_PLAYSTATUS = 115;
    private final short DONGLE_SNIFF = 96;
    private final short DONGLE_REBOOT = 97;
    
    public void setOnQimoQuicklySendMessageListener(QimoCallbackListener listener) {

        mOnQimoListener = listener;
    }

    @Override
    public void onQuicklySendMessageRecieved(byte keyCode) {

        // The byte is widened to short so it can be compared with the short constants in the
        // switch cases.
        short key = (short) keyCode;
        MLog.d("Qimo", "onQuicklySendMessageReceived: " + key);
        boolean isHandled = true;
        switch (key) {
        case UP:
            mOnQimoListener.onKey(KeyKind.UP);
            break;
        case DOWN:
            mOnQimoListener.onKey(KeyKind.DOWN);
            break;
        case LEFT:
            mOnQimoListener.onKey(KeyKind.LEFT);
            break;
        case RIGHT:
            mOnQimoListener.onKey(KeyKind.RIGHT);
            break;
        case HOME:
            mOnQimoListener.onKey(KeyKind.HOME);
            break;
        case CLICK:
            mOnQimoListener.onKey(KeyKind.CLICK);
            break;
        case BACK:
            mOnQimoListener.onKey(KeyKind.BACK);
            break;
        case MENU:
            mOnQimoListener.onKey(KeyKind.MENU);
            break;
        default:
            isHandled = false;
            break;
        }

        // Only codes that are not plain keys reach the custom mapping, so each code produces at
        // most one callback.
        if (!isHandled) {
            sendCustomRemote(key);
        }
    }

    /**
     * Every seek sends a step of 1. Left and right seek-start become long presses in that
     * direction.
     */
    private void sendCustomRemote(short key) {

        switch (key) {
        case SEEK_LEFT:
            mOnQimoListener.onSeek(KeyKind.LEFT, 1);
            break;
        case SEEK_RIGHT:
            mOnQimoListener.onSeek(KeyKind.RIGHT, 1);
            break;
        case SEEK_UP:
            mOnQimoListener.onSeek(KeyKind.UP, 1);
            break;
        case SEEK_DOWN:
            mOnQimoListener.onSeek(KeyKind.DOWN, 1);
            break;
        case FLING_LEFT:
            mOnQimoListener.onFling(KeyKind.LEFT);
            break;
        case FLING_RIGHT:
            mOnQimoListener.onFling(KeyKind.RIGHT);
            break;
        case SEEK_LEFT_START:
            mOnQimoListener.onLongPress(KeyKind.LEFT);
            break;
        case SEEK_RIGHT_START:
            mOnQimoListener.onLongPress(KeyKind.RIGHT);
            break; 
        // Seek stop is reported as a long press of CLICK, which lets the receiver end a long press
        // started by a seek-start code.
        case SEEK_STOP:
        	mOnQimoListener.onLongPress(KeyKind.CLICK);
        	break;
        case DONGLE_ADJUST_PLUS:
            mOnQimoListener.onScreenAdjustPlus();
            break;
        case DONGLE_ADJUST_MINUS:
            mOnQimoListener.onScreenAdjustMinus();
            break;
        case DONGLE_GET_PLAYSTATUS:
            mOnQimoListener.onGetPlayStatus();
            break;
        case DONGLE_SNIFF:
        	mOnQimoListener.onSwitchToSniff();
        	break;
        case DONGLE_REBOOT:
        	mOnQimoListener.onReboot();
        	break;
        // Unknown codes are dropped without a callback.
        default:
            break;
        }
    }
}
