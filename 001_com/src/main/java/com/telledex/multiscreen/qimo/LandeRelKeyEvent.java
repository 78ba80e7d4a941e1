/*
 * Turns remote-control key messages, a KeyKind and a KeyType, into player actions or injected
 * Android key events. Whether the player's work mode is VIDEO decides if the arrow keys move focus
 * or adjust volume and seek. SEEK, FLING and LONGPRESS messages go straight to
 * LandeRelPlayerController. inputKey picks how a key is injected: through SystemInput on a dongle,
 * through InputManager by reflection, or through Instrumentation on a background thread. Each path
 * falls back to the next one when it fails.
 */
package com.telledex.multiscreen.qimo;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.sysinput.SystemInput;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage.KeyKind;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage.KeyType;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.superplayer.PlayerPropObserver.WorkMode;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.lang.reflect.Method;

/**
 * convert qimo key event to android keyevent
 */
public class LandeRelKeyEvent {
    private static final String TAG = "LandeRelKeyEvent";

    /**
     * A single Instrumentation shared by every background thread that inputKeyByInstrumentation
     * starts.
     */
    private static Instrumentation mInstrumentation = new Instrumentation();

    /**
     * dispatch key event to custom landerel button method or android keyevent
     */
    public static void dispatchLandeRelKeyEvent(KeyKind key, KeyType type) {
        // The work mode is read once on entry, and that one value decides every branch below.
        boolean isVideoPlaying = (WorkMode.VIDEO == PlayerPropStaticAccesser.getWorkMode());

        if (type == KeyType.KEY) {
            Log.d(TAG, "dispatchLandeRelKeyEvent with tid = " + Thread.currentThread().getId());
            // BACK and HOME both stop the player; no Android key is injected for them.
            if (key.equals(KeyKind.BACK) || key.equals(KeyKind.HOME)) {
                QimoDebug.getInstance().showInfo("ON KEY --> back");
                MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.STOP_PLAYER, 9);
            }
            else if (key.equals(KeyKind.UP)) {
                // Outside video playback UP moves focus. During video it raises the volume by one
                // step and calls seekActive.
                if (!isVideoPlaying) {
                    inputKey(KeyEvent.KEYCODE_DPAD_UP);
                }
                else {
                    QimoDebug.getInstance().showEvent("ON KEY --> volume up");
                    LandeRelPlayerController.adjustVolume(1);
                    LandeRelPlayerController.seekActive();
                }
            }

            else if (key.equals(KeyKind.DOWN)) {
                if (!isVideoPlaying) {
                    inputKey(KeyEvent.KEYCODE_DPAD_DOWN);
                }
                else {
                    QimoDebug.getInstance().showEvent("ON KEY --> volume down");
                    LandeRelPlayerController.adjustVolume(-1);
                    LandeRelPlayerController.seekActive();
                }
            }

            else if (key == KeyKind.LEFT) {
                if (!isVideoPlaying) {
                    inputKey(KeyEvent.KEYCODE_DPAD_LEFT);
                }
                else {
                    QimoDebug.getInstance().showEvent("ON KEY --> seek left");
                    LandeRelPlayerController.seekLeft(true);
                }
            }
            else if (key == KeyKind.RIGHT) {
                if (!isVideoPlaying) {
                    inputKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                else {
                    QimoDebug.getInstance().showEvent("ON KEY --> seek right");
                    LandeRelPlayerController.seekRight(true);
                }
            }
            else if (key.equals(KeyKind.MENU)) {
            	// MENU refreshes the callback info and then injects KEYCODE_MENU, whatever the
            	// work mode.
            	Log.i(TAG, "onMenu");
            	LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
                inputKey(KeyEvent.KEYCODE_MENU);
            }
            else if (key.equals(KeyKind.CLICK)) {
                // 手机控制是这里控制暂停的
                QimoDebug.getInstance().showEvent("ON KEY --> pause/resume");
                // Sets the is_qimo_pause state before ENTER is injected, so the flag is already
                // set when the key event arrives.
                PromotionUIMessager.setState("is_qimo_pause", true);
                inputKey(KeyEvent.KEYCODE_ENTER);
            }
            else if (key.equals(KeyKind.SPACE)) {
                inputKey(KeyEvent.KEYCODE_SPACE);
            }
        }

        else if (type == KeyType.SEEK) {
            if (key == KeyKind.UP) {
                QimoDebug.getInstance().showEvent("ON KEY --> volume up");
                LandeRelPlayerController.adjustVolume(1);
            }
            else if (key == KeyKind.DOWN) {
                QimoDebug.getInstance().showEvent("ON KEY --> volume down");
                LandeRelPlayerController.adjustVolume(-1);
            }
            if (isVideoPlaying) {
                if (key == KeyKind.RIGHT) {
                    QimoDebug.getInstance().showEvent("ON KEY --> seek right");
                    LandeRelPlayerController.seekRight(false);
                }
                else if (key == KeyKind.LEFT) {
                    QimoDebug.getInstance().showEvent("ON KEY --> seek left");
                    LandeRelPlayerController.seekLeft(false);
                }
            }
        }

        else if (type == KeyType.FLING) {
            if (key == KeyKind.LEFT || key == KeyKind.UP) {
                QimoDebug.getInstance().showEvent("ON KEY --> seek left");
                LandeRelPlayerController.seekLeft(true);
            }
            else if (key == KeyKind.RIGHT || key == KeyKind.DOWN) {
                QimoDebug.getInstance().showEvent("ON KEY --> seek right");
                LandeRelPlayerController.seekRight(true);
            }
        }

        else if (type == KeyType.LONGPRESS) {
            if (key == KeyKind.LEFT) {
                QimoDebug.getInstance().showEvent("ON KEY --> auto seek left");
                LandeRelPlayerController.seekLeft(false);
            }
            else if (key == KeyKind.RIGHT) {
                QimoDebug.getInstance().showEvent("ON KEY --> auto seek right");
                LandeRelPlayerController.seekRight(false);
            }
            else if (key == KeyKind.CLICK) {
                QimoDebug.getInstance().showEvent("ON KEY --> seek active");
                LandeRelPlayerController.seekActive();
            }
        }
    }

    /**
     * On a dongle the key goes through SystemInput when its library has loaded. If the library has
     * not loaded or sendUInputKeyEvent returns false, the key falls back to the InputManager path,
     * and the same error is logged in both cases.
     */
    private static void inputKey(int keycode) {
        if (LandeRelFeatureUtils.getInstance().isDongle()) {
            boolean isSuccess = false;
            if (SystemInput.sLoadSuccess) {
                isSuccess = SystemInput.sendUInputKeyEvent(keycode);
            }
            if (!isSuccess) {
                Log.e(TAG, "unsupported keycode:" + keycode);
                inputKeyByApi(keycode);
            }
        } else {
            // The InputManager class used by inputKeyByApi exists from API 16, so older releases
            // go straight to Instrumentation.
            if (Build.VERSION.SDK_INT >= 16) {
                inputKeyByApi(keycode);
            } else {
                inputKeyByInstrumentation(keycode);
            }
        }
    }

    /**
     * Builds a down and an up event that share one timestamp and have repeat count 0. It then
     * calls injectInputEvent through reflection with mode 0. Any exception along the way sends the
     * key again through Instrumentation.
     */
    private static void inputKeyByApi(final int keyCode) {
        try {
            Log.d(TAG, "input keyevent by api: " + keyCode);
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
            KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0);
            InputManager inputManager = (InputManager)ContextUtil.getContext().getSystemService(Context.INPUT_SERVICE);
            Method method = inputManager.getClass().getMethod("injectInputEvent", InputEvent.class, int.class);
            method.setAccessible(true);
            method.invoke(inputManager, down, 0);
            method.invoke(inputManager, up, 0);
            method.setAccessible(false);
        } catch (Exception ex) {
            Log.e(TAG, "input keyevent by api failed", ex);
            inputKeyByInstrumentation(keyCode);
        }
    }

    /**
     * Instrumentation's synchronous key methods refuse to run on the app's main thread, so each
     * key gets its own new thread and the caller does not wait for it. Failures there are only
     * logged.
     */
    private static void inputKeyByInstrumentation(final int keyCode) {
        new Thread() {
            public void run() {
                try {
                    mInstrumentation.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    Log.e(TAG, "sendKey exception: " + e.getMessage());
                }
            }
        }.start();
    }
}
