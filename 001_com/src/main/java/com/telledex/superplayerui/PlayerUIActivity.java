/*
 * Hosts the player screen for whatever the shared player state says is playing. It observes the
 * work_mode property and swaps in the video, audio, image or mirror fragment to match, and
 * finishes once the mode leaves those four. The state object comes from PlayerPropStaticAccesser;
 * without it the activity finishes straight away. Keys and the Home button are forwarded to the
 * current fragment. The screen stays on, and the wake lock and playing LED are held from onCreate
 * to onDestroy. onStop always calls finishAndClean, so the activity does not stay alive in the
 * background.
 */
package com.telledex.superplayerui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.superplayerui.audio.AudioUIFragment;
import com.telledex.superplayerui.image.ImageUIFragment;
import com.telledex.superplayerui.mirror.MirrorUIFragment;
import com.telledex.superplayerui.video.VideoUIFragment;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.WakeLockUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class PlayerUIActivity extends Activity implements PlayerPropObserver {

	public static final String TAG = "PlayerUIActivity";

    public static final String LANDEREL_STATE_CHANGED = "android.net.wifi.LANDEREL_STATE_CHANGED";

    public static final String EXTRA_LANDEREL_STATE = "landerelState";

	/**
	 * The single fragment on screen; buildFragment compares its type with the wanted mode to
	 * decide whether to replace it.
	 */
	private PlayerUIFragment mFragment;
	
	private StateProperties mProp;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, hashCode() + " onCreate");
		super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WakeLockUtils.aquireWakeLock();
        LandeRelFeatureUtils.getInstance().setPlayingLed(true);
        
        mProp = PlayerPropStaticAccesser.getProp();
        // finish() does not end onCreate, which is why the observer setup sits in the else branch
        // and a null state is never used.
        if(mProp == null){
        	finish();
        }else{
        	mProp.addObserver(this);
        	// Observing alone would wait for the next change; this call builds the UI for the mode
        	// that is already in effect.
        	onWorkMode(mProp.get("work_mode", WorkMode.IDLE));
        }
	}
    
    @Override
	protected void onRestart() {
    	Log.d(TAG, hashCode() + " onRestart");
		super.onRestart();
	}

	@Override
    protected void onStart() {
		Log.d(TAG, hashCode() + " onStart");
        super.onStart();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, hashCode() + " onResume");
        super.onResume();
        // Dongle builds leave other apps' music alone.
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            BgMusicControlHelper.pauseMusic(PlayerUIActivity.this);
        }
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver is registered only while the activity is resumed and removed in onPause, so
        // Home presses reach the fragment only while this screen is in front.
        registerReceiver(mHomeReceiver, intentFilter);
	}

    @Override
	protected void onPause() {
		Log.d(TAG, hashCode() + " onPause");
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            BgMusicControlHelper.resumeMusic(PlayerUIActivity.this);
        }
        unregisterReceiver(mHomeReceiver);
		super.onPause();
	}
	
	@Override
    protected void onStop() {
		Log.d(TAG, hashCode() + " onStop");
        super.onStop();
		if(mFragment != null){
			// The fragment learns it is going to the background before finishAndClean removes it.
			mFragment.onActivityMoveToBg();
		}
		// Leaving the foreground ends the activity. PlayerUIService starts a new one when the mode
		// next changes to a display mode.
		finishAndClean();
	}

	@Override
    protected void onDestroy() {
		Log.d(TAG, hashCode() + " onDestroy");
        // Releases the wake lock and LED that onCreate acquired.
        WakeLockUtils.releaseWakeLock();
        LandeRelFeatureUtils.getInstance().setPlayingLed(false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        if(mFragment != null){
        	res = mFragment.onKeyDown(keyCode, event);
        	if(res){
        		return true;
        	}
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = false;
        if(mFragment != null){
        	res = mFragment.onKeyUp(keyCode, event);
        	if(res){
        		return true;
        	}
        }
        return false;
    }
    
    private BroadcastReceiver mHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    // Only the homekey reason is passed on; other reasons for closing system
                    // dialogs are ignored.
                    if (reason.equals("homekey")) {
                        Log.d(TAG, "onHomeKey");
                        if(mFragment != null) {
                            mFragment.onHomeKey();
                        }
                    }
                }
            }
        }
    };
	
	@StateProperties.PropObserver.BindProp("work_mode")
	@StateProperties.PropObserver.InMainThread
	public void onWorkMode(WorkMode newValue) {
		// With no state object there is nothing to build from, so the activity only finishes.
		if(mProp == null){
			finishAndClean();
			return;
		}
		Log.d(TAG, hashCode() + " onWorkState, " + newValue);
		switch (newValue) {
		case VIDEO:
		case AUDIO:
		case IMAGE:
        case MIRROR:
			buildFragment(newValue);
			break;
		// If next_mode is unset it defaults to IDLE, and buildFragment does nothing for IDLE. In
		// that case the current fragment stays and the activity does not finish.
		case SWITCHING:
			// 切换过程中按即将进入的模式构建界面
			buildFragment(mProp.get("next_mode", WorkMode.IDLE));
			break;
		// IDLE and any other mode close the screen.
		default:
			finishAndClean();
		}
	}
	
	private void buildFragment(WorkMode mode) {
		switch (mode) {
		case VIDEO:
			// Replacing only on a change of type keeps the existing fragment and its state when
			// the same mode is reported again. For example, VIDEO followed by SWITCHING with
			// next_mode VIDEO rebuilds nothing.
			if(!(mFragment instanceof VideoUIFragment)){
                mFragment = new VideoUIFragment(mProp);
                getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitAllowingStateLoss();
			}
			break;
		case AUDIO:
			if(!(mFragment instanceof AudioUIFragment)){
                mFragment = new AudioUIFragment(mProp);
                getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitAllowingStateLoss();
            }
			break;
		case IMAGE:
			if(!(mFragment instanceof ImageUIFragment)){
                mFragment = new ImageUIFragment(mProp);
                getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitAllowingStateLoss();
			}
			break;
        case MIRROR:
            if(!(mFragment instanceof MirrorUIFragment)){
                mFragment = new MirrorUIFragment(mProp);
                getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitAllowingStateLoss();
            }
            break;
        default:
			break;
		}
	}

    private void finishAndClean(){
    	Log.d(TAG, hashCode() + " finishAndClean");
    	// finish() only schedules the close. The observer is removed at once, so no mode change
    	// reaches this instance while it shuts down.
    	finish();
    	if(mProp!=null){
    		mProp.removeObserver(this);
    		mProp = null;
    	}
        if(mFragment != null){
            // This can run from onStop, when the instance state may already be saved. A plain
            // commit would then throw IllegalStateException, while commitAllowingStateLoss goes
            // ahead.
            getFragmentManager().beginTransaction().remove(mFragment).commitAllowingStateLoss();
             mFragment = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        Configuration oldConfig = getResources().getConfiguration();
        if (newConfig != null && oldConfig != null) {
            Log.i(TAG, "change value: " + newConfig.diff(oldConfig));
        }
        super.onConfigurationChanged(newConfig);
    }

}
