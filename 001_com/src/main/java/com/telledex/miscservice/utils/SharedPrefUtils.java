/*
 * Keeps a few device settings in the private "user" SharedPreferences file behind a lazily created
 * singleton. The preferences handle is static and is created when the class loads, so
 * ContextUtil.getContext() must already return a context at first use. Each setter calls commit(),
 * which writes synchronously on the calling thread, and each getter supplies a default for keys
 * never set.
 */
package com.telledex.miscservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telledex.utils.ContextUtil;

public class SharedPrefUtils {

    private static final String SHARED_PREF_NAME = "user";

    private static SharedPreferences mSharedPref = ContextUtil.getContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

    private static SharedPrefUtils mInstance;

    public synchronized static SharedPrefUtils getInstance() {
        if (mInstance == null) {
            mInstance = new SharedPrefUtils();
        }
        return mInstance;
    }

    public void setActivateTime(long time) {
        mSharedPref.edit().putLong("activate_time", time).commit();
    }

    public long getActivateTime() {
        return mSharedPref.getLong("activate_time", 0);
    }

    public void setOTAIdle(int idle) {
        mSharedPref.edit().putInt("idle", idle).commit();
    }

    public int getOTAIdle() {
        // Defaults to 7,200,000 (2*60*60000), which is two hours if read as milliseconds.
        return mSharedPref.getInt("idle", 2*60*60000);
    }

    public void setDreamTime(int time) {
        mSharedPref.edit().putInt("screen_saver", time).commit();
    }

    public int getDreamTime() {
        // Defaults to 1,800,000, thirty minutes in the same unit.
        return mSharedPref.getInt("screen_saver", 30*60000);
    }

    public void setPingrule(String pingrule) {
        mSharedPref.edit().putString("outernetping",pingrule).commit();
    }

    public String getPingrule() {
        return mSharedPref.getString("outernetping", "");
    }

    public void saveLastCrashTime(long crash_time) {
        mSharedPref.edit().putLong("crash_time", crash_time).commit();
    }

    public long getLastCrashTime() {
        return mSharedPref.getLong("crash_time", 0);
    }

    /**
     * Getter and setter share the key "staus_updated" spelled as it stands; changing it in only
     * one of them would lose the stored value.
     */
    public boolean getDeviceStatusUpdated() {
        return mSharedPref.getBoolean("staus_updated", false);
    }


    public void setDeviceStatusUpdated(boolean updated) {
        mSharedPref.edit().putBoolean("staus_updated", updated).commit();
    }

    public void setCarrierMD5(String md5) {
        mSharedPref.edit().putString("carrier_md5", md5).commit();
    }

    public String getCarrierMD5() {
        return mSharedPref.getString("carrier_md5", "");
    }
}
