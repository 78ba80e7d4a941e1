/*
 * Profile that matches LandeRelFeatureTVG1 in every method. Image server support is true only
 * while ServiceManager returns a binder for "image.player"; any exception is printed and the
 * answer stays false. Offline, danmaku and WiFi display are off, and the HCDN increase is 0.
 */
package com.telledex.utils.tvgfeature;

import android.os.IBinder;

import com.telledex.android.hideapi.ServiceManager;

public class LandeRelFeatureTVG2 extends BaseLandeRelFeature {

    public boolean isQimoOfflineSupported() {
        return false;
    }

    public boolean isDanmakuSupported() {
        return false;
    }

    @Override
    public boolean isImageServerSupported() {
        boolean hasImageDecode = false;
        try {
            // Asked on every call; the result is not stored.
            IBinder binder = ServiceManager.getService("image.player");
            hasImageDecode = (binder != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasImageDecode;
    }

    @Override
    public boolean isWiFiDisplaySupported() {
        return false;
    }

    @Override
    public int getLandeRelHWFeatureBitmap() {
        // This is the same bitmap value LandeRelFeatureTVG1 returns.
        return 163835;
    }

    @Override
    public String getHardwareSpecificName() {
        return "";
    }

    @Override
    public int getHCDNVersionIncrease() {
        return 0;
    }
}
