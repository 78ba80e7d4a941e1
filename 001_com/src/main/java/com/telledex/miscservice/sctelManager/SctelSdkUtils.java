/*
 * Bridges MiscService to a native manager library through a lazily created singleton. The Java
 * calls go straight to static LibSctelMgr methods, while byte commands coming back from native
 * code through onProgressCallBack are passed to the attached service as event 13. initSctelSdk
 * must run first: it loads the JNI library from PATH and then starts the native service. Until
 * setService is called, incoming commands are only logged.
 */
package com.telledex.miscservice.sctelManager;

import android.util.Log;

import com.telledex.miscservice.MiscService;

public class SctelSdkUtils  {
	private final String TAG = "SctelSdkUtils";
	public MiscService miscService;
	public static SctelSdkUtils instance;
	public static final String PATH = "/system/lib/";
	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static SctelSdkUtils getInstance() {

		if (instance == null) {
			instance = new SctelSdkUtils();
		}
		return instance;
	}

	public int setCmd(int cmd) {
		return LibSctelMgr.setCmd(cmd);
	}

	public int getEvent() {
		return LibSctelMgr.getEvent();
	}
	        
    public void uploadStr(byte[] ip, int ip_len) {
        LibSctelMgr.uploadStr(ip, ip_len);
    }
    
    public void startService() {
        LibSctelMgr.startService();
    }
    
    public void stopService() {
        LibSctelMgr.stopService();
    }

	public void initSctelSdk() {
	   // If loading throws, startService is skipped and the failure is only logged.
	   try{
			LibSctelMgr.load(PATH + "libtvguosctelmgr_jni.so");
		    startService();
	   }
	   catch(Exception e){
		   Log.i(TAG, "load " +   PATH + "libtvguosctelmgr_jni.so" + " fail:"+e);
	   }
	}

	// Called from native code with a command string
	public int onProgressCallBack(byte[] imagedata, int imagelen){
	    // The whole array is decoded with the default charset.
	    String cmd = new String(imagedata);
		Log.i(TAG, "receive command from native:"+cmd);
		// Before setService has been called, the command is dropped after logging.
		if( miscService != null){
		  miscService.onEvents(13, new String[]{cmd});
		}
		return 0;
	}
	
	public void setService(MiscService misc){
		miscService = misc;
    }

}
