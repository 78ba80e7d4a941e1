/*
 * Stops music that other apps may be playing before the player takes over the sound. pauseMusic
 * tries three routes in turn. It takes lasting audio focus on the music stream, sends a pause
 * media key on API 19 and later, and broadcasts a pause command to music services that listen for
 * that action.
 */
package com.telledex.superplayerui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

public class BgMusicControlHelper {

    public static void pauseMusic(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With a null listener this app is never told if focus is later taken away.
        // AUDIOFOCUS_GAIN asks the current focus holders to stop for an open-ended time.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // dispatchMediaKeyEvent exists only from API 19. A full key press needs both the down and
        // the up event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PAUSE));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PAUSE));
        }

        Intent freshIntent = new Intent();
        freshIntent.setAction("com.android.music.musicservicecommand");
        freshIntent.putExtra("command", "pause");
        context.sendBroadcast(freshIntent);
    }

    public static void resumeMusic(Context context) {

        boolean needResume = false;

        if (needResume) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PLAY));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_MEDIA_PLAY));
            }

            Intent freshIntent = new Intent();
            freshIntent.setAction("com.android.music.musicservicecommand");
            freshIntent.putExtra("command", "play");
            context.sendBroadcast(freshIntent);
        }
    }
}
