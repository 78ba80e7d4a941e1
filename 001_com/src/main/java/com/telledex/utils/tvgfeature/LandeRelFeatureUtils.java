/*
 * Process-wide entry point to hardware features: a lazily created singleton picks one
 * BaseLandeRelFeature subclass from the hardware version reported by LanderelPal and forwards
 * almost every query to it. HWID values come straight from LanderelPal, while TVAPP values come
 * from the chosen profile. The feature bitmap is derived once from the profile and cached in a
 * static field, except in evaluation mode, which returns a fixed value. Factory reset is handled
 * here directly through a system property.
 */
package com.telledex.utils.tvgfeature;

import android.content.Context;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.SharePrefereceUtil;

import java.util.List;

public class LandeRelFeatureUtils {

    private static LandeRelFeatureUtils mInstance;

    /**
     * Chosen once in the constructor and never replaced, so every forwarding method reflects the
     * hardware version read at first use.
     */
    private BaseLandeRelFeature mLandeRelFeature;

    /**
     * Cache for getFeatueBitmap; any negative value means not yet computed.
     */
    private static int mLandeRelHWFeatureBitmap = -1;
    
    /**
     * Hardware version codes as returned by getHardwareVer. The switch in the constructor maps
     * each code to a profile class, so a new code needs both a constant and a case.
     */
    private static final int TV_APP =  0;
    private static final int LANDEREL_1 = 1;
    private static final int LANDEREL_2 = 2;
    private static final int LANDEREL_3 = 3;
    private static final int LANDEREL_4G= 4;
    private static final int LANDEREL_4K= 5;
    private static final int LANDEREL_5S= 6;
    private static final int LANDEREL_VIEWSONIC= 7;
    private static final int LANDEREL_5= 8;
    private static final int LANDEREL_PROJECTOR= 9;
    
    /**
     * Synchronized so that concurrent first calls create only one instance and read the hardware
     * version only once.
     */
    public static synchronized LandeRelFeatureUtils getInstance() {
        if (mInstance == null) {
            mInstance = new LandeRelFeatureUtils();
        }
        return mInstance;
    }

    private LandeRelFeatureUtils() {
    	switch(LanderelPal.getInstance().getHardwareVer()){
	        case TV_APP:
	            // Version 0 has two profiles, chosen by DeviceUtils.isCATVInternal.
	            if (DeviceUtils.isCATVInternal()) {
	                mLandeRelFeature = new LandeRelFeatureTVAppCATVInternal();
	            } else {
	                mLandeRelFeature = new LandeRelFeatureTVApp();
	            }
	            break;
	        case LANDEREL_1:
	            mLandeRelFeature = new LandeRelFeatureTVG1();
	            break;
	        case LANDEREL_2:
	            mLandeRelFeature = new LandeRelFeatureTVG2();
	            break;
	        case LANDEREL_3:
	            mLandeRelFeature = new LandeRelFeatureTVG3();
	            break;
	        case LANDEREL_4G:
	            mLandeRelFeature = new LandeRelFeatureTVG4G();
				break;
	        case LANDEREL_5:
	            mLandeRelFeature = new LandeRelFeatureTVG5();
				break;
	        case LANDEREL_4K:
	            mLandeRelFeature = new LandeRelFeatureTVG4K();
				break;
	        case LANDEREL_5S:
                mLandeRelFeature = new LandeRelFeatureTVG5S();
                break;
	        case LANDEREL_VIEWSONIC:
                mLandeRelFeature = new LandeRelFeatureTVGViewSonic();
                break;
	        case LANDEREL_PROJECTOR:
	            mLandeRelFeature = new LandeRelFeatureProjector();
                break;
	        // Any unlisted version, including negative ones, falls back to the TV app profile.
	        default:
	            mLandeRelFeature = new LandeRelFeatureTVApp();
	            break;
        }
    }
    
    public boolean isDongle() {
    	return mLandeRelFeature.isDongle();
    }
    
    public boolean is4KSupported() {
    	return mLandeRelFeature.is4KSupported();
    }
    
    public String getStoragePath() {
    	return mLandeRelFeature.getStoragePath();
    }
    
    /**
     * Parses the profile's version string. On any exception, such as a null or non-numeric string,
     * it prints the stack trace and returns 0, so 0 can also mean unparseable.
     */
    public int getHardwareVersion() {
        int hardwareVersion = 0;
        try {
            hardwareVersion = Integer.parseInt(mLandeRelFeature.getHardwareVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return hardwareVersion;
    }
    
    public String getHardwareSpecificName() {
        return mLandeRelFeature.getHardwareSpecificName();
    }
    
    /**
     * Concatenates platform, function, board and channel with no separator; the Product variants
     * below stop after the first two parts.
     */
    public String getHWIDUnified() {
		return getHWIDPlatform() + getHWIDFunction() + getHWIDBoard() + getHWIDChannel();
	}
	
	public String getHWIDProduct() {
		return getHWIDPlatform() + getHWIDFunction();
	}
	
	public String getTVAPPUnified() {
		return getTVAPPPlatform() + getTVAPPFunction() + getTVAPPBoard() + getTVAPPChannel();
	}
	
	public String getTVAPPProduct() {
		return getTVAPPPlatform() + getTVAPPFunction();
	}
	
	public String getHWIDPlatform() {
    	return LanderelPal.getInstance().getTVGPlatform();
    }
	
	public String getTVAPPPlatform() {
        return mLandeRelFeature.getTVAPPPlatform();
    }
    
    public String getHWIDFunction() {
    	return LanderelPal.getInstance().getTVGFunction();
    }
    
    public String getTVAPPFunction() {
        return mLandeRelFeature.getTVAPPFunction();
    }
    
    public String getHWIDBoard() {
    	return LanderelPal.getInstance().getTVGBoard();
    }
    
    public String getTVAPPBoard() {
        return mLandeRelFeature.getTVAPPBoard();
    }
    
    public String getHWIDChannel() {
    	return LanderelPal.getInstance().getTVGChannel();
    }
    
    public String getTVAPPChannel() {
        return mLandeRelFeature.getTVAPPChannel();
    }
	
	public boolean isAirplayUseMediaCodec() {
		return mLandeRelFeature.isAirplayUseMediaCodec();
	}
	
	public boolean isQimoOfflineSupported() {
		return mLandeRelFeature.isQimoOfflineSupported();
	}
	
	public boolean isTVGCacheSupported() {
		return mLandeRelFeature.isTVGCacheSupported();
	}
	
	public boolean isDanmakuSupported() {
		return mLandeRelFeature.isDanmakuSupported();
	}
	
	public boolean isImageServerSupported() {
		return mLandeRelFeature.isImageServerSupported();
	}
	
	public int getHCDNVersionIncrease() {
		return mLandeRelFeature.getHCDNVersionIncrease();
	}
	
    public boolean setHDMIOutput(int deviceType, int port) {
    	return mLandeRelFeature.setHDMIOutput(deviceType, port);
    }
    
    public int getHDMIOutput() {
    	return mLandeRelFeature.getHDMIOutput();
    }
    
    public boolean isWifiDisplaySupported() {
    	return mLandeRelFeature.isWiFiDisplaySupported();
    }
    
    public boolean isBLESupported() {
        return mLandeRelFeature.isBLESupported();
    }
    
    public boolean isMobileDataSupported() {
    	return mLandeRelFeature.isMobileDataSupported();
    }

    public int getFeatueBitmap() {
    	int mBitmap;
    	// Evaluation mode returns a fixed bitmap and neither reads nor fills the cache, so the
    	// hardware value is used once evaluation mode is left.
    	if (SharePrefereceUtil.getInstance().isEvaluationMode()) {
            mBitmap = 4194299;
        } else {
            // Calculated only once
        	if (mLandeRelHWFeatureBitmap < 0) {
        		// Remove the 4G storage feature when storage is below 4G or offline download is off
        		if (mLandeRelFeature.getStorageMaxSize() < 4294967296L
                        || CommonUtil.getLandeRelOfflineDownloadFileNum() == 0) {
        			int bitmap = mLandeRelFeature.getLandeRelHWFeatureBitmap();
        			// Clears only bit 0x400000. For example, 25165819 becomes 25165819 - 4194304 =
        			// 20971515, and a bitmap without that bit is left unchanged.
        			mLandeRelHWFeatureBitmap = (bitmap & ~0x400000);
        		} else {
        			mLandeRelHWFeatureBitmap = mLandeRelFeature.getLandeRelHWFeatureBitmap();
        		}
        	}
        	
        	mBitmap = mLandeRelHWFeatureBitmap;
        }
    	
    	return mBitmap;
    }
    
    public void setCEC(Context iContext, boolean iValue) {
    	mLandeRelFeature.setCEC(iContext, iValue);
    }
    
    public boolean getCEC(Context iContext) {
    	return mLandeRelFeature.getCEC(iContext);
    }
    
    public double getCPUTemp() {
    	return mLandeRelFeature.getCPUTemp();
    }
    
    public String getDeviceVersion(){
        return mLandeRelFeature.getDeviceVersion();
    }

    public String getProductName(){
        return mLandeRelFeature.getProductName();
    }

    public void setPlayingLed(boolean start) {
        mLandeRelFeature.setPlayingLed(start);
    }
    
    public boolean isHDMIINPlugged() {
    	return mLandeRelFeature.isHDMIINPlugged();
    }
 
	/**
	 * Sets only the system property sys.clear.space to "true"; no profile method is called.
	 */
	public void factoryReset() {
		SystemProperties.set("sys.clear.space", "true");
	}

    /**
     * Returns whatever list the profile builds; the 5 and 5S profiles build a new list on each
     * call.
     */
    public List<String> getSupportedSoundEffect() {
        return mLandeRelFeature.getSupportedSoundEffect();
    }

     public int getPluginBitmap(){
         return mLandeRelFeature.getPluginBitmap();
     }
}
