/*
 * Base for background tasks started through execute() that may react to network, video-playback
 * and foreground/background events. Subclasses report their outcome through mResult, which starts
 * as RESULT_SUCCESS.
 */
package com.landerel.app.content;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UpdateTask {
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = -1;
	public static final int RESULT_FAILED_NETWORK_DISABLE = -11;
	protected Context mContext;
	protected int mResult = RESULT_SUCCESS;
	
	/**
	 * Set by onVideoStart and cleared by onVideoEnd, so subclasses can check whether video is
	 * playing.
	 */
	protected AtomicBoolean videoPlay = new AtomicBoolean(false);
	
	public UpdateTask(Context context) {
		mContext = context;
	}
	
	public abstract void execute();
	
	public synchronized void onNetworkAvailable(){
		
	}
	
	public synchronized void onNetworkDisable(){
		
	}
	
	public synchronized void onVideoStart(){
		videoPlay.set(true);
	}
	
	public synchronized void onVideoEnd() {
		videoPlay.set(false);
	}
	public synchronized void onBackground(){
		
	}
	public synchronized void onForground(){
		
	}
	
}
