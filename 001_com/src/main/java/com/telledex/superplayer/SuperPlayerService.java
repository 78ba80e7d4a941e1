/*
 * Android service that owns the player stack. onCreate builds one StateProperties store, one
 * background HandlerThread and one SimplePlayer, then creates and initializes the video, audio,
 * image and mirror modules on that thread's looper, passing each module the same store. Bound
 * clients get the store through SPService; in-process code reaches it through the static instance
 * and PlayerPropStaticAccesser. onDestroy reverses this: it unpublishes the store, destroys the
 * modules, releases the player and quits the thread. The getters check for a null player or store
 * before reading.
 */
package com.telledex.superplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.superplayer.PlayerPropObserver.WorkMode;
import com.telledex.superplayer.audio.AudioModule;
import com.telledex.superplayer.image.ImageModule;
import com.telledex.superplayer.mirror.MirrorModule;
import com.telledex.superplayer.video.VideoModule;
import com.telledex.tvguotools.util.StateProperties;

public class SuperPlayerService extends Service {
    public static final String TAG = "SuperPlayerService";
	public static final String PROP_TAG = "PlayerProp";
    /**
     * Assigned at the end of onCreate and cleared in onDestroy only if it still points at this
     * service, so destroying an older instance cannot erase a newer one.
     */
    private static SuperPlayerService sInstance;
	public static SuperPlayerService instance() {
		return sInstance;
	}
    private SPService mBinder;
    private StateProperties mProp;
    private HandlerThread mThread; //所有相关工作都运行在该线程上
    private SimplePlayer mPlayer;
    private VideoModule mVideoModule;
    private AudioModule mAudioModule;
    private ImageModule mImageModule;
    private MirrorModule mMirrorModule;

    public class SPService extends Binder {
        public StateProperties getProp() {
            return mProp;
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        mBinder = new SPService();
        mProp = new StateProperties(PROP_TAG);
        // The thread must be started before getLooper is called, because a HandlerThread that is
        // not alive returns a null looper, and the player and every module take that looper.
        mThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_FOREGROUND);
        mThread.start();
        // Created before the video and audio modules because both are constructed with it.
        mPlayer = new SimplePlayer(mThread.getLooper());
        mVideoModule = new VideoModule(this, mProp, mThread.getLooper(), mPlayer);
        mVideoModule.initialize();
        mAudioModule = new AudioModule(this, mProp, mThread.getLooper(), mPlayer);
        mAudioModule.initialize();
        mImageModule = new ImageModule(this, mProp, mThread.getLooper());
        mImageModule.initialize();
        mMirrorModule = new MirrorModule(this, mProp, mThread.getLooper());
        mMirrorModule.initialize();
		// Published only after all four modules are initialized, so code using instance() or
		// PlayerPropStaticAccesser sees the store only once the modules are in place.
		sInstance = this;
		PlayerPropStaticAccesser.setProp(mProp);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
		// Unpublished before the modules are torn down, so static readers fall back to IDLE rather
		// than read a store whose modules are being destroyed.
		PlayerPropStaticAccesser.setProp(null);
        mVideoModule.destory();
        mAudioModule.destory();
        mImageModule.destory();
        mMirrorModule.destory();
        mPlayer.release();
        mPlayer.clearListener();
        // Quit last because the player and modules ran on this looper; quit drops any messages
        // still queued.
        mThread.quit();
		if(sInstance==this) sInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks Android to recreate the service if its process is killed.
        return START_STICKY;
    }
    
    //player可能为空，需要判空
    public String getPlayerTag() {
    		return (mPlayer == null)? null : mPlayer.getPlayerTag();
    }
    
    public int getDefinition() {
    		// Integer.MIN_VALUE is the result when no player exists.
    		return (mPlayer == null)? Integer.MIN_VALUE : mPlayer.getDefinition();
    }
    
    public PlayerState getPlayerState() {
    		return (mPlayer == null)? PlayerState.IDLE: mPlayer.getState();
    }
    
    public MediaData getPlayerMedia() {
	    	return (mPlayer == null)? null: mPlayer.getCurrMedia();
    }

	public WorkMode getActiveModule() {
		return mProp == null ? WorkMode.IDLE : mProp.get(
				PlayerPropObserver.WORK_MODE, WorkMode.IDLE);
	}
}
