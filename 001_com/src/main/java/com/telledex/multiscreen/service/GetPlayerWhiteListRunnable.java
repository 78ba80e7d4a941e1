/*
 * Fetches the player white-list entry for this device's lower-cased model and CPU info plus the
 * app version. The first element of "data" is stored with PlayerConfigUtils.setPlayerConfig. The
 * loop stops at the first stored entry, when the network is unavailable, after retryMax attempts,
 * or when CommonUtil.isDongle() is true; that check runs before each attempt.
 */
package com.telledex.multiscreen.service;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.PlayerConfigUtils;

import org.json.JSONObject;

class GetPlayerWhiteListRunnable implements Runnable {
    private static int retryMax = 5;
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetPlayerWhiteListRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        while(NetProfile.isAvaliable() && retryCount < retryMax && !CommonUtil.isDongle()) {
            try
            {
                // Lower-casing happens inside the try, so an exception from the device queries
                // counts as a failed attempt.
                String ret = mBGCRequest.getPlayerWhiteList(Build.MODEL.toLowerCase(), DeviceUtils.getCpuInfo().toLowerCase(), BackgroundControlHelper.version);
                JSONObject json_obj = new JSONObject(ret);
                if (json_obj.getJSONArray("data").length() > 0) {
                    String playerWhiteListData = json_obj.getJSONArray("data").get(0).toString();
                    PlayerConfigUtils.PlayerConfig playerConfig = new Gson().fromJson(playerWhiteListData, PlayerConfigUtils.PlayerConfig.class);
                    PlayerConfigUtils.setPlayerConfig(playerConfig);
                    // Returning skips the retry counter below, which every other path through the
                    // loop body reaches.
                    return;
                }
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetPlayerWhiteListRunnable fail: ", e);
            }
            // an empty list counts as a failed attempt too
            retryCount++;
        }
    }
}
