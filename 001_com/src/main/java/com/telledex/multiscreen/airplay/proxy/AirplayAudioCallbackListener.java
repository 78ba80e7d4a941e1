/*
 * Forwards AirPlay audio events from the receiver library to the shared AirplayController
 * singleton. Play and stop open and close the audio player. Progress, cover, track info and volume
 * updates are passed on, except that volume is applied only on dongle devices.
 */
package com.telledex.multiscreen.airplay.proxy;

import android.content.Context;
import android.util.Log;

import com.landerel.airplay.callbacks.AudioCallbackListener;
import com.telledex.utils.CommonUtil;

public class AirplayAudioCallbackListener implements AudioCallbackListener 
{
    public static String TAG = "AirplayAudioCallbackListener";

    private AirplayController mController = null;
    
    public AirplayAudioCallbackListener(Context context){
        mController = AirplayController.getInstance(context);
    }
    
    /**
     * Clears the controller reference when the listener is garbage collected.
     */
    protected void finalize() throws Throwable {
        mController = null;
    }
    
    @Override
    public void audioPlay() {
        Log.i(TAG, "Callback ==> audioPlay");
        mController.launchAudioPlayer();
    }

    @Override
    public void audioStop() {
        Log.i(TAG, "Callback ==> audioStop");
        mController.exitAudioPlayer();
    }

    @Override
    public void audioProgressRefresh(Float duration, Float currentPosition) {
        Log.i(TAG, "Callback ==> audioProgressRefresh");
        mController.updateAudioProgress(duration, currentPosition);
    }

    @Override
    public void audioVolumeChanged(String volume) {
        Log.i(TAG, "Callback ==> audioVolumeChanged");
        // On non-dongle devices the sender's volume change is logged and dropped. Only dongles
        // pass the volume string to setVolume.
        if(!CommonUtil.isDongle()) {
        	Log.d(TAG, "ignore airplay audio set volume cmd on tvapp");
        } else {
        	mController.setVolume(volume);
        }        
    }

    @Override
    public void audioCoverReceived() {
        Log.i(TAG, "Callback ==> audioAlbumDownloaded");
        mController.updateAlbumPicture();
    }

    @Override
    public void audioSetInfo(String title, String artist, String album) {
        Log.i(TAG, "Callback ==> audioSetInfo");
        Log.d(TAG, "audio artist = "+ artist);
        Log.d(TAG, "audio title = "+ title);
        Log.d(TAG, "auido album = "+ album);
        // The callback supplies the title first, but the controller takes the artist first, so the
        // arguments are reordered here.
        mController.updateAudioInfo(artist, title, album);
    }
}
