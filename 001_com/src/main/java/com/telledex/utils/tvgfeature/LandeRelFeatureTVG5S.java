/*
 * Capability profile for the 5S hardware that, beyond fixed answers, tracks HDMI source state in
 * the bit field mHDMIOutput. getHDMIOutput lazily loads it from the current switch, the saved
 * preference and plug detection, and setHDMIOutput switches the source and updates the bits and
 * the preference. isHDMIINPlugged refreshes the plug bit. All three are synchronized on the
 * instance, and because Java monitors are reentrant they can safely call each other while holding
 * the lock.
 */
package com.telledex.utils.tvgfeature;

import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.SharePrefereceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LandeRelFeatureTVG5S extends BaseLandeRelFeature {
    // -1: not read yet; bit 0: HDMI-in is output, bit 1: HDMI-in output saved, bit 2: HDMI-in plugged
    private int mHDMIOutput = -1;

    @Override
	public final boolean is4KSupported() {
		return true;
	}
	
	@Override
	public boolean isQimoOfflineSupported() {
		return true;
	}
	
	@Override
	public boolean isDanmakuSupported() {
		return true;
	}
	
	@Override
	public boolean isImageServerSupported() {
		return false;
	}
	
	@Override
	public int getHCDNVersionIncrease() {
		return 0;
	}
	
	@Override
	public boolean isWiFiDisplaySupported() {
		return true;
	}
	
	@Override
	public boolean isBLESupported() {
		return true;
	}
	
	@Override
	public int getLandeRelHWFeatureBitmap() {
		return 29360123;
	}
    
    @Override
	public String getHardwareSpecificName() {
        return "5S";
    }
    
    @Override
    public synchronized boolean setHDMIOutput(int deviceType, int port) {
    	if (deviceType == 0) {
    		LanderelPal.getInstance().hdmiSwitch("landerel");
    		// Also loads the state if it is still -1 before the bit tests below; -1 has bit 0 set
    		// and would otherwise be decremented to -2.
    		isHDMIINPlugged();
    		if ((mHDMIOutput & 1) == 1) {
    			--mHDMIOutput;
    		}
    	} else if (deviceType == 1 && isHDMIINPlugged()) {
    		LanderelPal.getInstance().hdmiSwitch("hdmiin");
    		if ((mHDMIOutput & 1) != 1) {
    			++mHDMIOutput;
    		}
    	} else {
            return false;
        }
		
		if (port == 0) {
    		if ((mHDMIOutput & 2) == 2) {
    			mHDMIOutput = mHDMIOutput - 2;
    		}
    	} else if (port == 1) {
    		if ((mHDMIOutput & 2) != 2) {
    			mHDMIOutput = mHDMIOutput + 2;
    		}
    	}
    	
		// Port -1 leaves both bit 1 and the saved preference unchanged.
		if (port != -1) {
    		SharePrefereceUtil.getInstance().setIsHDMIInOutput(port == 1);
	    }
		return true;
    }
    
    @Override
	public synchronized int getHDMIOutput() {
		if (mHDMIOutput == -1) {
			mHDMIOutput = 0;
			// HDMI-in output
			String dev = LanderelPal.getInstance().getHdmiSwitch();
			if ("hdmiin".equals(dev)) {
				mHDMIOutput = 1;
			}
			
			// saved HDMI-in output
			if (SharePrefereceUtil.getInstance().getIsHDMIInOutput() == true) {
				mHDMIOutput += 2;
			}
			
			// HDMI_IN_PLUG
			isHDMIINPlugged();
		}
    	
    	return mHDMIOutput;
    }
    
    @Override
	public synchronized boolean isHDMIINPlugged() {
    	if (mHDMIOutput == -1) {
    		getHDMIOutput();
    	}
		if ("1".equals(LanderelPal.getInstance().hdmiInDetect())) {
    		if ((mHDMIOutput & 4) != 4) {
    			mHDMIOutput += 4;
    		}
    		return true;
    	} else {
    		if ((mHDMIOutput & 4) == 4) {
    			mHDMIOutput -= 4;
    		}
    		return false;
    	}
    }

	@Override
	public List<String> getSupportedSoundEffect() {
		return new ArrayList<String> (Arrays.asList(
				"-1",
                "0",
                "1",
                "2",
                "3",
                "4"));
	}

	@Override
	public int getPluginBitmap() {
		return 2;
	}
}
