/*
 * Background service that opens the player screen when playback starts. It binds to
 * SuperPlayerService, takes the shared state object from its binder and observes work_mode. For
 * VIDEO, MIRROR, AUDIO or IMAGE it starts PlayerUIActivity, choosing the intent flags by the
 * previous mode, and it hands every mode to PromotionUIMessager. The activity then follows later
 * mode changes on its own.
 */
package com.telledex.superplayerui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.tvguotools.util.StateProperties;

public class PlayerUIService extends Service implements ServiceConnection, PlayerPropObserver {

	public static final String TAG = "PlayerUIService";

	private StateProperties mProp;
	
	private WorkMode mLastMode;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		Intent i = new Intent(this, SuperPlayerService.class);
		bindService(i, this, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		unbindService(this);
		if (mProp != null) {
			mProp.removeObserver(this);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "onServiceConnected");
		// The binder is cast to SuperPlayerService's SPService; the call two lines down syncs with
		// the mode that is already set.
		mProp = ((SuperPlayerService.SPService)service).getProp();
		mProp.addObserver(this);
		onWorkModeChanged(mProp.get("work_mode", WorkMode.IDLE));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@StateProperties.PropObserver.BindProp("work_mode")
	@StateProperties.PropObserver.InMainThread
	public void onWorkModeChanged(WorkMode newValue) {
		Log.d(TAG, "onWorkModeChanged, mode: "+ newValue);
		switch (newValue) {
        case VIDEO:
        case MIRROR:
        case AUDIO:
        case IMAGE:
            Intent i = new Intent(this, PlayerUIActivity.class);
            // Coming from another non-idle mode, SINGLE_TOP and CLEAR_TOP reuse an instance
            // already on top instead of stacking a second one. For example, VIDEO then AUDIO takes
            // this branch, while the first mode after IDLE, or after binding when mLastMode is
            // null, takes the new-task branch. SWITCHING counts as non-idle, so VIDEO, SWITCHING,
            // AUDIO also reuses.
            if(mLastMode!=null && mLastMode != WorkMode.IDLE){
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }else{
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            try{
            	startActivity(i);
            }catch(RuntimeException e){
            	Log.w(TAG, "switching intent send failed, reason: "+ e.getMessage());
            }
            break; 
		}
		mLastMode = newValue;
		
		PromotionUIMessager.setState("player_ui_mode", newValue);
	}

}
