/*
 * Logs each incoming push command and hands it, with its accompanying text, to the controller
 * instance fetched at construction. It returns that controller's success flag unchanged. The
 * turnOn and turnOff methods only log and report success.
 */
package com.telledex.pushservice;

import android.util.Log;

import com.telledex.multiscreen.qimo.LandeRelPushServiceController;

import java.util.ArrayList;

/**
 * Forwards push commands to the LandeRel push service controller.
 */

public class PushServiceDispatcher {
    /**
     * Obtained once in the constructor from getInstance; every forwarding method uses this same
     * reference.
     */
    private LandeRelPushServiceController mPushServiceController;
    private static final String TAG = "PushServiceDispatcher";

    public PushServiceDispatcher() {
        mPushServiceController = LandeRelPushServiceController.getInstance();
    }

    public boolean playVideo(PushServiceVideoItem item, String text) {
        Log.i(TAG, "playVideo...");
        return mPushServiceController.playVideo(item, text);
    }

    public boolean playList(ArrayList<PushServiceVideoItem> items, String text) {
        Log.i(TAG, "playList...");
        // A list command goes to the controller's showList call rather than a method named
        // playList; the items and text are passed unchanged.
        return mPushServiceController.showList(items, text);
    }

    public boolean playListUp(String text) {
        Log.i(TAG, "playListUp...");
        return mPushServiceController.playListUp(text);
    }

    public boolean playListDown(String text) {
        Log.i(TAG, "playListDown...");
        return mPushServiceController.playListDown(text);
    }

    public boolean playItem(int index, String text) {
        Log.i(TAG, "playItem...");
        return mPushServiceController.playItem(index, text);
    }

    public boolean pause(String text) {
        Log.i(TAG, "pause...");
        return mPushServiceController.pause(text);
    }

    public boolean resume(String text) {
        Log.i(TAG, "resume...");
        return mPushServiceController.resume(text);
    }

    public boolean stop(String text) {
        Log.i(TAG, "stop...");
        return mPushServiceController.stop(text);
    }

    /**
     * The seek variants differ only in what the int means per their parameter names: seek takes a
     * position, seekPer a percentage, and seekForward and seekBackward a number of seconds. Each
     * one logs the value before forwarding it.
     */
    public boolean seek(int position, String text) {
        Log.i(TAG, "seek..." + position);
        return mPushServiceController.seek(position, text);
    }

    public boolean seekPer(int percentage, String text) {
        Log.i(TAG, "seekPer..." + percentage);
        return mPushServiceController.seekPer(percentage, text);
    }

    public boolean seekForward(int seconds, String text) {
        Log.i(TAG, "seekForward..." + seconds);
        return mPushServiceController.seekForward(seconds, text);
    }

    public boolean seekBackward(int seconds, String text) {
        Log.i(TAG, "seekBackward..." + seconds);
        return mPushServiceController.seekBackward(seconds, text);
    }

    /**
     * The volume variants follow the same pattern as seek: an absolute volume, a percentage, or an
     * amount to raise or lower by.
     */
    public boolean volume(int volume, String text) {
        Log.i(TAG, "volume..." + volume);
        return mPushServiceController.volume(volume, text);
    }

    public boolean volumePer(int volumePer, String text) {
        Log.i(TAG, "volumePer..." + volumePer);
        return mPushServiceController.volumePer(volumePer, text);
    }

    public boolean volumeUp(int increase, String text) {
        Log.i(TAG, "volumeUp..." + increase);
        return mPushServiceController.volumeUp(increase, text);
    }

    public boolean volumeDown(int decrease, String text) {
        Log.i(TAG, "volumeDown..." + decrease);
        return mPushServiceController.volumeDown(decrease, text);
    }

    /**
     * Returns true without calling the controller, so a turnOn command is always reported as
     * processed; the text is ignored.
     */
    public boolean turnOn(String text) {
        Log.i(TAG, "turnOn...");
        return true;
    }

    /**
     * Like turnOn, this ignores the text and returns true without reaching the controller.
     */
    public boolean turnOff(String text) {
        Log.i(TAG, "turnOff...");
        return true;
    }
}
