package com.landerel.dlna;

import android.util.Log;

import com.iqiyi.android.dlna.sdk.mediarenderer.DlnaMediaModel;
import com.iqiyi.android.dlna.sdk.mediarenderer.StandardDLNAListener;
import com.landerel.qplay.QPlayListenerImpl;

/**
 * Routes renderer callbacks to either the standard listener or the QPlay listener. The last
 * accepted SetAVTransportURI picks the mode. Play, Pause, Seek, Stop and the state callbacks
 * branch on the mode. Mute, volume, next/previous and SetNextAVTransportURI always go to the
 * standard listener, and SetPlayMode always goes to QPlay. Both listeners must be set before any
 * callback arrives, because neither is null-checked.
 */
public class DLNAListenerHandler implements StandardDLNAListener{
	private StandardDLNAListenerImpl mStandardDLNAListener;
	private QPlayListenerImpl mQPlayListener;
	private static DLNAListenerHandler mInstance;
	private DLNAMode mode = DLNAMode.StandardDLNA;
	
	enum DLNAMode{
		StandardDLNA,QPlay,
	}
	
	public static synchronized DLNAListenerHandler getInstance(){
		if(mInstance == null){
			mInstance = new DLNAListenerHandler();
		}
		return mInstance;
	}
	
	public void setStandardDLNAListener(StandardDLNAListenerImpl l){
		this.mStandardDLNAListener = l;
	}
	
	public void setQPlayDLNAListener(QPlayListenerImpl l){
		this.mQPlayListener = l;
	}
	
	@Override
	public boolean GetMute(int instanceID, String channel) {
		return mStandardDLNAListener.GetMute(instanceID, channel);
	}

	@Override
	public int GetVolume(int instanceID, String channel) {
		return mStandardDLNAListener.GetVolume(instanceID, channel);
	}

	@Override
	public void Next(int instanceID) {
		mStandardDLNAListener.Next(instanceID);
	}

	@Override
	public void Pause(int instanceID) {
		if(mode == DLNAMode.StandardDLNA){
			mStandardDLNAListener.Pause(instanceID);
		}else if(mode == DLNAMode.QPlay){
			mQPlayListener.Pause(instanceID);
		}
	}

	@Override
	public void Play(int instanceID, String speed) {
		if(mode == DLNAMode.StandardDLNA){
			mStandardDLNAListener.Play(instanceID, speed);
		}else if(mode == DLNAMode.QPlay){
			mQPlayListener.Play(instanceID, speed);
		}
	}

	@Override
	public void Previous(int instanceID) {
		mStandardDLNAListener.Previous(instanceID);
	}
	
	@Override
	public void Seek(int instanceID, int unit, String target){
		if(mode == DLNAMode.StandardDLNA){
			mStandardDLNAListener.Seek(instanceID, unit, target);
		}else if(mode == DLNAMode.QPlay){
			mQPlayListener.Seek(instanceID, unit, target);
		}
	}
	
	@Override
	public void SetAVTransportURI(int instanceID, String currentURI,
            DlnaMediaModel currentURIMetaData) {
		// A null or one-character URI is rejected before the mode is touched, so routing stays as
		// it was.
		if (currentURI == null || currentURI.length() < 2) {
			Log.e("DLNAListener","url = " + currentURI + ", it's invalid...");
        	return ;
        }

		// URIs with the "qplay:" scheme are routed to the QPlay listener
		if (currentURI.startsWith("qplay:")) {
			
			mode = DLNAMode.QPlay;
			mQPlayListener.SetAVTransportURI(instanceID, currentURI, currentURIMetaData);
			
			// Clears the standard listener's pending delayed exit and stop-ignore messages, so a
			// player exit queued during standard playback cannot fire after QPlay takes over.
			mStandardDLNAListener.switchDLNAMode();

		}else{

			mode = DLNAMode.StandardDLNA;
			mStandardDLNAListener.SetAVTransportURI(instanceID, currentURI, currentURIMetaData);
			
			mQPlayListener.switchDLNAMode();
			
		}

	}

	@Override
	public void SetMute(int instanceID, String channel, boolean desireMute) {
		mStandardDLNAListener.SetMute(instanceID, channel, desireMute);
	}

	@Override
	public void SetNextAVTransportURI(int instanceID, String nextURI,
			DlnaMediaModel nextAVTransportURIMetaData) {
		mStandardDLNAListener.SetNextAVTransportURI(instanceID, nextURI, nextAVTransportURIMetaData);
	}

	@Override
	public void SetVolume(int instanceID, String channel, int desireVolume) {
		mStandardDLNAListener.SetVolume(instanceID, channel, desireVolume);
	}

	@Override
	public void Stop(int instanceID) {
		if(mode == DLNAMode.StandardDLNA){
			mStandardDLNAListener.Stop(instanceID);
		}else if(mode == DLNAMode.QPlay){
			mQPlayListener.Stop(instanceID);
		}
	}

    /**
     * Any mode other than StandardDLNA, not just QPlay, falls through to the QPlay listener.
     */
    public void onPlaying(){
    	if(mode == DLNAMode.StandardDLNA){
    		mStandardDLNAListener.onPlaying();
    	}else
    		mQPlayListener.onPlaying();
    }
    
    public void onPaused(){
    	if(mode == DLNAMode.StandardDLNA){
    		mStandardDLNAListener.onPaused();
    	}else
    		mQPlayListener.onPaused();
    }
    
    public void onStoped(){
    	if(mode == DLNAMode.StandardDLNA){
    		mStandardDLNAListener.onStoped();
    	}else
    		mQPlayListener.onStoped();
    }

    /**
     * These forward only when the matching mode is active, so a stop coming from the inactive side
     * does not report STOPPED for the active one.
     */
    public void onStopDLNA(){
    	if(mode == DLNAMode.StandardDLNA){
    		mStandardDLNAListener.onStoped();
    	}
    }
    
    public void onStopQplay(){
    	if(mode == DLNAMode.QPlay){
    		mQPlayListener.onStoped();
    	}
    }

    @Override
    public void SetPlayMode(int instanceID, String newPlayMode) {
        mQPlayListener.SetPlayMode(instanceID, newPlayMode);
	}
    
    public void onContinued(){
       if(mode == DLNAMode.QPlay){
    	   mQPlayListener.audioContinued();
       }
    }

}
