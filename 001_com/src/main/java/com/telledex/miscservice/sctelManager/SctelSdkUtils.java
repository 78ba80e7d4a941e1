package com.telledex.miscservice.sctelManager;

import android.util.Log;

import com.telledex.miscservice.MiscService;

public class SctelSdkUtils  {
	private final String TAG = "SctelSdkUtils";
	public MiscService miscService;
	public static SctelSdkUtils instance;
	public static final String PATH = "/system/lib/";
	public synchronized static SctelSdkUtils getInstance() {

		if (instance == null) {
			instance = new SctelSdkUtils();
		}
		return instance;
	}

	public native int setCmd(int cmd);

	public native int getEvent();
	        
    public native void uploadStr(byte[] ip, int ip_len);
    
    public native void startService();
    
    public native void stopService();

	/**
	 * The library must load before startService(), because the native methods only work once the
	 * .so is bound. If loading throws an Exception, it is logged and startService() is never
	 * called.
	 */
	public void initSctelSdk() {
	   try{
			System.load(PATH + "libtvguosctelmgr_jni.so");
		    startService();
	   }
	   catch(Exception e){
		   Log.i(TAG, "load " +   PATH + "libtvguosctelmgr_jni.so" + " fail:"+e);
	   }
	}

	// Called from native code with a command string
	public int onProgressCallBack(byte[] imagedata, int imagelen){
	    String cmd = new String(imagedata);
		Log.i(TAG, "receive command from native:"+cmd);
		// Commands that arrive before setService() are logged and then dropped.
		if( miscService != null){
		  miscService.onEvents(13, new String[]{cmd});
		}
		return 0;
	}
	
	public void setService(MiscService misc){
		miscService = misc;
    }

}
