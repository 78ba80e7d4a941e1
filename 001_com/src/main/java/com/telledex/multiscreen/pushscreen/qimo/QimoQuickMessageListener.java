/*
 * Turns raw byte messages from the quick channel into remote-control calls on a
 * QimoCallbackListener. The first byte is a key code: a one-byte message goes through the plain
 * key mapping, and longer messages pass their remaining bytes along as an argument. Each message
 * is first checked with the listener's "checkQuicklyChannelActive" command and is dropped if the
 * channel is not active, so a listener must be set before messages arrive.
 */
package com.telledex.multiscreen.pushscreen.qimo;

import android.util.Log;

import com.landerel.qimo.IQimoQuickListener;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage.KeyKind;

import java.util.Arrays;

public class QimoQuickMessageListener implements IQimoQuickListener {

    /**
     * Receives every decoded action and answers the channel-active check.
     */
    private QimoCallbackListener mOnQimoListener;

    /**
     * Key codes as they arrive in the first byte; every value fits in a signed byte, so the byte
     * key can be compared with them directly.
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
    private final short SEEK_START = 62;
    private final short DONGLE_ADJUST_MINUS = 113;
    private final short DONGLE_ADJUST_PLUS = 114;
    private final short DONGLE_GET_PLAYSTATUS = 115;
    private final short DONGLE_SNIFF = 96;
    private final short DONGLE_REBOOT = 97;

    public void setOnQimoQuicklySendMessageListener(QimoCallbackListener listener) {
        this.mOnQimoListener = listener;
    }

    /**
     * Null or empty messages are ignored. Example: the bytes {62, '1', '5'} become key 62 with the
     * argument bytes "15".
     */
    @Override
    public void onQuicklySendMessageRecieved(byte... args) {
        if (args != null && args.length != 0) {

            int len = args.length;
            Log.d("QimoQuickMessageListener", "onQuicklySendMessageRecieved " + Arrays.toString(args));
            if (len == 1) {
                onQuicklySendMessageRecieved(args[0]);
            } else {
                byte[] newArg = new byte[len - 1];
                System.arraycopy(args, 1, newArg, 0, len - 1);
                Log.d("QimoQuickMessageListener", " "
                        + new String(newArg));
                onQuicklySendMessageRecieved(args[0], newArg);
            }
        }

    }

    /**
     * After the active check, only key codes that the argument-taking sendCustomRemote handles
     * have any effect.
     */
    public void onQuicklySendMessageRecieved(byte key, byte[] argv) {

        boolean isActive = (Boolean) mOnQimoListener.controlCommand("checkQuicklyChannelActive", key);
        if (isActive) {
            sendCustomRemote(key, argv);
        }
    }

    /**
     * The eight basic navigation codes go to onKey; every other code is passed to sendCustomRemote
     * for seek, fling and device commands.
     */
    public void onQuicklySendMessageRecieved(byte key) {
        boolean isActive = (Boolean) mOnQimoListener.controlCommand("checkQuicklyChannelActive", key);

        if (!isActive)
            return;
        boolean isProcessed =true;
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
        case BACK:
            mOnQimoListener.onKey(KeyKind.BACK);
            break;
        case CLICK:
            mOnQimoListener.onKey(KeyKind.CLICK);
            break;
        case MENU:
            mOnQimoListener.onKey(KeyKind.MENU);
            break;
        default:
            isProcessed = false;
        }
        
        if(!isProcessed){
            sendCustomRemote(key);
        }
    }

    /**
     * Seek codes move by a step of 1, SEEK_LEFT_START and SEEK_RIGHT_START report long presses,
     * and SEEK_STOP reports a long press of CLICK. Unknown codes do nothing, and that includes
     * SEEK_START sent without an argument.
     */
    private void sendCustomRemote(short key) {
        switch (key) {
        case SEEK_LEFT_START:
            mOnQimoListener.onLongPress(KeyKind.LEFT);
            break;
        case SEEK_RIGHT_START:
            mOnQimoListener.onLongPress(KeyKind.RIGHT);
            break;
        case SEEK_STOP:
            mOnQimoListener.onLongPress(KeyKind.CLICK);
            break;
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
        case DONGLE_ADJUST_MINUS:
            mOnQimoListener.onScreenAdjustMinus();
            break;
        case DONGLE_ADJUST_PLUS:
            mOnQimoListener.onScreenAdjustPlus();
            break;
        case DONGLE_GET_PLAYSTATUS:
            mOnQimoListener.onGetPlayStatus();
            break;
        case DONGLE_SNIFF:
            mOnQimoListener.onSwitchToSniff();
            break;
        case DONGLE_REBOOT:
            mOnQimoListener.onReboot();
        default:
            break;
        }
    }

    /**
     * Only SEEK_START is handled: the argument is parsed as decimal text and multiplied by 1000
     * before onUISeek, so "15" gives 15000. Text that does not parse is logged and otherwise
     * ignored.
     */
    private void sendCustomRemote(short key, byte[] argv) {
        switch (key) {
        case SEEK_START:
            int seconds;
            try {
                seconds = Integer.parseInt(new String(argv));
            } catch (NumberFormatException e) {
                Log.w("QimoQuickMessageListener", "invalid seek argument: " + Arrays.toString(argv));
                break;
            }
            mOnQimoListener.onUISeek(seconds * 1000);
            break;
        default:
            break;
        }
    }
}
