/*
 * Turns JSON command strings into player actions and reports player state back as JSON.
 * controlCommand parses the text into MoFangInfo, picks the first non-empty field in a fixed order
 * and calls the matching method, which forwards to LandeRelPlayerController or LandeRelKeyEvent.
 * notifyMessage works the other way: it maps a state and a float rate to the same Speed codes and
 * sends them through MiscServiceHelper, but only when the pair differs from the last one sent,
 * which the single shared instance remembers.
 */
package com.telledex.multiscreen.pushscreen.mofang;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage;
import com.telledex.multiscreen.qimo.LandeRelKeyEvent;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;

public class MoFangHandler {
    private final static String TAG = MoFangHandler.class.getSimpleName();

    private static MoFangHandler mInstance;
    private final Gson mGson = new Gson();
    /**
     * Both start at -1, outside the 0/1 pause and 1-4 speed codes, so the first notifyMessage call
     * always sends.
     */
    private int mLastState = -1;
    private int mLastRate = -1;

    private MoFangHandler() {
    }

    /**
     * Creates the single instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static MoFangHandler getInstance() {
        if (mInstance == null) {
            synchronized (MoFangHandler.class) {
                if (mInstance == null) {
                    mInstance = new MoFangHandler();
                }
            }
        }
        return mInstance;
    }

    public void controlCommand(String command) {
        Log.d(TAG, "received command:" + command);
        try {
            // A null or malformed command, or a parse that yields no object, throws here or on the
            // next line and ends in the catch, so nothing is acted on.
            MoFangInfo moFangInfo = mGson.fromJson(command.trim(), MoFangInfo.class);
            // Only one field is handled per message, in this order: for {"Speed":"2","Quit":"1"}
            // the speed changes and Quit is ignored.
            if (!TextUtils.isEmpty(moFangInfo.Speed)) {
                Speed(moFangInfo.Speed);
            } else if (!TextUtils.isEmpty(moFangInfo.FastForward)) {
                FastForward(moFangInfo.FastForward);
            } else if (!TextUtils.isEmpty(moFangInfo.Rewind)) {
                Rewind(moFangInfo.Rewind);
            } else if (!TextUtils.isEmpty(moFangInfo.PauseSwitch)) {
                PauseSwitch(moFangInfo.PauseSwitch);
            } else if (!TextUtils.isEmpty(moFangInfo.VolumnDown)) {
                VolumeDown(moFangInfo.VolumnDown);
            } else if (!TextUtils.isEmpty(moFangInfo.VolumnUp)) {
                VolumeUp(moFangInfo.VolumnUp);
            } else if (!TextUtils.isEmpty(moFangInfo.Next)) {
                Next(moFangInfo.Next);
            } else if (!TextUtils.isEmpty(moFangInfo.Quit)) {
                Quit(moFangInfo.Quit);
            }
        } catch (Exception e) {
            Log.d(TAG, "parse error");
            e.printStackTrace();
        }
    }

    public void Speed(String speed) {
        // Codes 1 to 4 map to rates 1.0, 1.25, 1.5 and 2.0, and other numbers do nothing;
        // non-numeric text throws NumberFormatException, which controlCommand catches.
        switch (Integer.parseInt(speed)) {
            case 1:
                Log.d(TAG, "set speed to 1.0");
                LandeRelPlayerController.setVideoSpeed("1.0");
                break;
            case 2:
                Log.d(TAG, "set speed to 1.25");
                LandeRelPlayerController.setVideoSpeed("1.25");
                break;
            case 3:
                Log.d(TAG, "set speed to 1.5");
                LandeRelPlayerController.setVideoSpeed("1.5");
                break;
            case 4:
                Log.d(TAG, "set speed to 2.0");
                LandeRelPlayerController.setVideoSpeed("2.0");
                break;
        }
    }

    public void PauseSwitch(final String off) {
        // "0" pauses and "1" resumes; any other value, including null, is ignored.
        if (TextUtils.equals(off, "0")) {
            Log.d(TAG, "pause player");
            LandeRelPlayerController.pausePlayer();
        } else if (TextUtils.equals(off, "1")) {
            Log.d(TAG, "resume player");
            LandeRelPlayerController.resumePlayer();
        }
    }

    public void VolumeUp(String offset) {
        Log.d(TAG, "VolumnUp");
        LandeRelKeyEvent.dispatchLandeRelKeyEvent(QimoMessage.KeyKind.UP, QimoMessage.KeyType.SEEK);
    }

    public void VolumeDown(String offset) {
        Log.d(TAG, "VolumnDown");
        LandeRelKeyEvent.dispatchLandeRelKeyEvent(QimoMessage.KeyKind.DOWN, QimoMessage.KeyType.SEEK);
    }

    public void FastForward(String offset) {
        Log.d(TAG, "FastForward");
        LandeRelPlayerController.seekRight(true);
    }

    public void Rewind(String offset) {
        Log.d(TAG, "Rewind");
        LandeRelPlayerController.seekLeft(true);
    }

    public void Quit(String exit) {
        Log.d(TAG, "Quit");
        LandeRelPlayerController.exitCurrentPlayer();
    }

    public void Next(String playnext) {
        Log.d(TAG, "Next");
        LandeRelPlayerController.playNext();
    }

    public void notifyMessage(int state, float playrate) {
        Log.d(TAG, "player state=" + state + ", player rate=" + playrate);
        int speed = 1;
        StringBuilder builder = new StringBuilder();
        // Exact float comparison works because 1, 1.25, 1.5 and 2 are exact in binary; any other
        // rate, such as 1.75, is reported as speed 1.
        if (playrate == 1) {
            speed = 1;
        } else if (playrate == 1.25) {
            speed = 2;
        } else if (playrate == 1.5) {
            speed = 3;
        } else if (playrate == 2) {
            speed = 4;
        }
        builder.append("{\"Speed\":\"").append(speed);

        int pauseSwitch = 0;
        // Only state 1 counts as playing; every other state is sent as PauseSwitch 0.
        if (state == 1) {
            pauseSwitch = 1;
        }

        // Sends only when the pause flag or speed code changed: two calls with state 1 and rate
        // 1.5 give one message, {"Speed":"3","PauseSwitch":"1"}.
        if (pauseSwitch == mLastState && speed == mLastRate) {
            Log.d(TAG, "same state&rate do not notify");
            return;
        }
        mLastState = pauseSwitch;
        mLastRate = speed;

        builder.append("\",\"PauseSwitch\":\"").append(pauseSwitch).append("\"}");

        Log.d(TAG, "sendMoFangMessage:" + builder.toString());
        MiscServiceHelper.getInstance().sendMoFangMessage(builder.toString());
    }

    /**
     * Field names are the JSON keys Gson binds to, so their spelling, including Volumn, must match
     * the incoming keys; each is a string even when it carries a numeric code.
     */
    private class MoFangInfo {
        public String Speed;
        public String FastForward;
        public String Rewind;
        public String PauseSwitch;
        public String VolumnDown;
        public String VolumnUp;
        public String Next;
        public String Quit;
    }
}
