/*
 * Base for per-device feature profiles. It holds bit flags for software and hardware capabilities,
 * abstract queries each device subclass must answer, and defaults. Many defaults ask the
 * LanderelPal singleton for hardware version, CEC, storage path, CPU temperature and platform
 * strings. Subclasses override these to fix values for their device. getStorageMaxSize caches its
 * result per instance.
 */
package com.telledex.utils.tvgfeature;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.telledex.tvguopal.LanderelPal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseLandeRelFeature {
    // Software support
    public static final int QIMO_VIDEO_PUSH = 0x00000001;
    public static final int QIMO_PICTURE_PUSH = 0x00000002;
    public static final int QIMO_NETVIDEO_PUSH = 0x00000008;

    public static final int HDMI_OUTPUT_ZOOM = 0x00000800;

    public static final int SUBTITLE = 0x00000100;
    public static final int CEC = 0x00000200;

    public static final int IGNORE_WIFI = 0x00000400;
    public static final int REMOTE_FORBID = 0x00001000;

    public static final int DEVICE_REBOOT = 0x00002000;
    public static final int SCREEN_CAPTURE = 0x00008000;
    public static final int REMOTE_FORBID_INDIVIDUAL = 0x00004000;

    public static final int DELAY_EXIT_VIDEO = 0x00100000;
    public static final int PLAYBACK_SPEED = 0x00080000;
    public static final int PICTURE_ZOOM = 0x00040000;

    public static final int QIMO_OFFLINE = 0x00010000;
    public static final int MIRROR_QUALITY = 0x00020000;

    public static final int DEVICE_UPDATE_CHECK = 0x00000020;
    public static final int DEVICE_RENAME = 0x00000010;

    public static final int FEEDBACK = 0x00000040;

    public static final int OFFLINE_CACHE = 0x00400000;

    public static final int SOUND_EFFECT = 0x00800000;

    public static final int BAIDUYUN_PIC = 0x01000000;

    // Hardware support
    public static final int PLUGIN_SAMBA = 0x00000002;
    public static final int WIFI_DISPLAY = 0x00200000;
    public static final int PLUGIN_LTE = 0x00000001;
    public static final int EARPHONE = 0x00000080;

    public abstract boolean isQimoOfflineSupported();

    public abstract boolean isDanmakuSupported();

    public abstract boolean isImageServerSupported();

    public abstract boolean isWiFiDisplaySupported();

    public abstract int getLandeRelHWFeatureBitmap();
    public abstract int getHCDNVersionIncrease();
    public abstract String getHardwareSpecificName();

    public boolean is4KSupported() {
        return false;
    }

    public boolean isBLESupported() {
        return false;
    }

    public boolean isMobileDataSupported() {
        return false;
    }

    /**
     * Returns the hardware version number from LanderelPal as a decimal string.
     */
    public final String getHardwareVersion() {
        return String.valueOf(LanderelPal.getInstance().getHardwareVer());
    }
    /**
     * Any nonzero hardware version counts as a dongle.
     */
    public final boolean isDongle() {
        return LanderelPal.getInstance().getHardwareVer() != 0;
    }

    public boolean setHDMIOutput(int mode, int retry) { return false; }
    public int getHDMIOutput() { return 0; }
    public boolean isHDMIINPlugged() {
        //TODO: check if HDMIIN should be handled by SoC
        return true;
    };
    public void setCEC(Context context, boolean on) {
        LanderelPal.getInstance().requestSetCecState(context, on);
    }

    public boolean getCEC(Context context) {
        return LanderelPal.getInstance().requestGetCecState(context);
    }

    public String getStoragePath() {
        return LanderelPal.getInstance().getStoragePath();
    }

    /**
     * Holds -1 until computed. Only a positive size is cached, so a result of zero is computed
     * again on the next call.
     */
    private long mStorageSize = -1;
    public long getStorageMaxSize() {
        if (mStorageSize > 0) return mStorageSize;

        StatFs sf = new StatFs(getStoragePath());
        // API 18 added the long accessors. The older path casts to long before multiplying because
        // an int product overflows: 4096-byte blocks times 2,000,000 blocks is 8,192,000,000.
        if (Build.VERSION.SDK_INT >= 18) {
            mStorageSize = sf.getBlockSizeLong() * sf.getBlockCountLong();
        } else {
            mStorageSize = (long) sf.getBlockSize() * sf.getBlockCount();
        }

        return mStorageSize;
    }


    public void setPlayingLed(boolean on) {};

    /**
     * Media codec is used exactly when the image server is not supported.
     */
    public boolean isAirplayUseMediaCodec() {
        return !isImageServerSupported();
    }

    public double getCPUTemp() {
        return LanderelPal.getInstance().getCPUTemp();
    };

    public String getDeviceVersion() {
        return "1.0";
    }

    public String getProductName() {
        return "";
    }

    /**
     * The default list holds the single entry "-1", and a new list is built on each call.
     */
    public List<String> getSupportedSoundEffect() {
        return new ArrayList<String>(Arrays.asList("-1"));
    }

    public int getPluginBitmap() {
        return 0;
    }

    /**
     * Platform, function, board and channel come from LanderelPal unless a subclass overrides
     * them.
     */
    public String getTVAPPPlatform() {
        return LanderelPal.getInstance().getTVGPlatform();
    }

    public String getTVAPPFunction() {
        return LanderelPal.getInstance().getTVGFunction();
    }
    public String getTVAPPBoard() {
        return LanderelPal.getInstance().getTVGBoard();
    }
    public String getTVAPPChannel() {
        return LanderelPal.getInstance().getTVGChannel();
    }
    public boolean isTVGCacheSupported() { return false; }
}
