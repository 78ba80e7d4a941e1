/*
 * Wraps the AirReceiver library. The constructor creates the audio, video and image callback
 * listeners. startAirplayService registers them, sets the host name, decoder and mirroring
 * options, prepares an "airplay" cache directory and starts the receiver. stopAirplayService stops
 * it again.
 */
package com.telledex.multiscreen.airplay;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.telledex.multiscreen.airplay.proxy.AirplayAudioCallbackListener;
import com.telledex.multiscreen.airplay.proxy.AirplayController;
import com.telledex.multiscreen.airplay.proxy.AirplayImageCallbackListener;
import com.telledex.multiscreen.airplay.proxy.AirplayVideoCallbackListener;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;

import java.io.File;

public class AirplayService{
    public static String TAG = "AirplayService";
    
    private Context mContext = null;   
    private AirplayAudioCallbackListener mAirplayAudioListener = null;
	private AirplayVideoCallbackListener mAirplayVideoListener = null;
	private AirplayImageCallbackListener mAirplayImageListener = null;
    
    public AirplayService(Context context){
        this.mContext = context;

        mAirplayAudioListener = new AirplayAudioCallbackListener(mContext);
		mAirplayVideoListener = new AirplayVideoCallbackListener(mContext);
		mAirplayImageListener = new AirplayImageCallbackListener(mContext);
    }    
    
    /**
     * When the object is garbage collected, drops the listener references and stops the receiver.
     */
    protected void finalize() throws Throwable {
        mAirplayAudioListener = null;
		mAirplayVideoListener = null;
		mAirplayImageListener = null;
		stopAirplayService();
    }
    
    public boolean setDeviceName(String deviceName){
    	return AirReceiver.changeHostName(deviceName);
    }
    
    public boolean startAirplayService(String name){
    	Log.i(TAG,"Register callbcak...");
    	boolean bret = false;
    	String ifName = name;
    	// On non-dongle devices the argument is replaced by the active network interface name.
    	// Without one, the service does not start and returns false. On dongles the given name is
    	// used as passed.
    	if(!DeviceUtils.isDongle()){
    		ifName = NetProfile.getActivedNetworkInerfaceName();
    		if(TextUtils.isEmpty(ifName)){
    			Log.e(TAG, "network unavailable");
    			return bret;
    		}
    	}
        AirReceiver.registerAudioListener(mAirplayAudioListener);
        AirReceiver.registerImageListener(mAirplayImageListener);
        AirReceiver.registerVideoListener(mAirplayVideoListener);
        
        AirReceiver.addSlideShowTheme("key","Reflections");
        AirReceiver.addSlideShowTheme("name","Reflections");
        AirReceiver.setHostName(DeviceUtils.getDeviceName());
        // Hardware versions "1" and "2" turn MediaCodec off, and any other value turns it on.
        boolean useMediaCodec = !( CommonUtil.getHardwareVersion().equals("1") || CommonUtil.getHardwareVersion().equals("2") );
        AirReceiver.setUseMediaCodec(useMediaCodec);
        
        // AU merging is off only on dongles whose hardware version is not "5".
        boolean useAUMerger = (CommonUtil.isDongle()&&!"5".equals(CommonUtil.getHardwareVersion())) ? false : true;
        AirReceiver.setUseAUMerger(useAUMerger);
        AirReceiver.setMirrorQuality(AirplayController.getInstance(mContext).getDefaultMirrorQuality());
        
        String dirName = mContext.getCacheDir().getAbsolutePath() + File.separator + "airplay";
        File dirFile = new File(dirName);
        // mkdir creates only the final "airplay" segment and leaves any missing parent directories
        // uncreated.
        if(!dirFile.exists()){
        	dirFile.mkdir();
        }
        
        // An empty interface name, which is possible only on dongles, starts the receiver without
        // binding it to an interface.
        if(TextUtils.isEmpty(ifName)){
        	bret = AirReceiver.start(dirName);
        }else{
        	bret = AirReceiver.start(dirName,ifName);
        }
		
        Log.i(TAG,"Start Airplay Service..."+"["+(bret?"Success":"Fail")+"]");
        return bret;
    }

    public boolean stopAirplayService(){        
        boolean bret = AirReceiver.stop();
        Log.i(TAG,"Stop Airplay Service..."+"["+(bret?"Success":"Fail")+"]");
        return bret;
    }
}
