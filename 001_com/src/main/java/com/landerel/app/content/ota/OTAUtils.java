/*
 * Builds the parameters for an update check from a channel's device and board, plus the app
 * version code and an OTA debug type. Each of these two values is cached in a static field once a
 * lookup returns a non-empty value. makeVersion turns a packed numeric version string into dotted
 * form.
 */
package com.landerel.app.content.ota;

import android.text.TextUtils;
import android.util.Log;

import com.landerel.app.TvApplicationLike;
import com.landerel.app.content.OtaCheckTask;
import com.landerel.app.utils.Utils;
import com.telledex.utils.CommonUtil;

public abstract class OTAUtils {
    private static final String TAG = "OTAUtils";
	private static String firmware;
    private static String type;
    
    public static OTAParams getParams(OtaCheckTask.OtaChannel channel) {
    	OTAParams params = null;
    	getFirmware();
    	getType();
    	
    	params = new OTAParams(channel.device, channel.board);
    	params.firmware = firmware;
    	if (TextUtils.isEmpty(type))
    		params.type = OTAConstant.TYPE_STABLE;
    	else 
    		params.type = type;
    	
    	return params;
    }
    
    private static void getFirmware() {
    	if (TextUtils.isEmpty(firmware))
    		firmware = String.valueOf(Utils.getVersionCode(TvApplicationLike.getInstance().getApplication()));
    	Log.d(TAG,"firmware: "+firmware);
    }
    
    private static void getType() {
    	if (TextUtils.isEmpty(type)){
    		type = CommonUtil.getOTADebug();
    	}
    }
    
    public static String makeVersion(String org){

        int len = org.length();
        if(len < 6) return null;

        String l_version = org.substring(len - 1, len);
        if(!org.substring(len - 2, len - 1).equals("0"))
           l_version = org.substring(len - 2, len - 1) + l_version;

        String m_version = org.substring(len - 3, len - 2);
        String n_version = org.substring(len - 4, len - 3);

        if(!org.substring(len - 5, len - 4).equals("0"))
            n_version = org.substring(len - 5, len - 4) + n_version;

        String k_version = org.substring(len - 6, len - 5);
         
        String new_version = k_version + '.' + n_version + '.' + m_version
                + '.' + l_version;
        return new_version;    
    }
}
