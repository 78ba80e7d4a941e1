/*
 * Fetches the IJKPLAYER gray configuration and stores it through GrayConfigUtils.setGrayConfig.
 * The request carries platform id, YBID, version, the current gray status and the type's ordinal.
 * The reply's "data" object is turned into a GrayConfig by Gson. Failures are logged and retried
 * while the network remains available, up to retryMax of them.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.NetProfile;

import org.json.JSONObject;

class GetIJKPlayerGrayCnfRunnable implements Runnable {
    private static int retryMax = 5;
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetIJKPlayerGrayCnfRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        while(NetProfile.isAvaliable() && retryCount < retryMax) {
            try
            {
                // Gray status and ordinal are sent as strings, so the ordinal depends on the
                // declaration order of GrayType.
                String ret = mBGCRequest.getGrayCnf(BackgroundControlHelper.platId, BackgroundControlHelper.YBID, BackgroundControlHelper.version, String.valueOf(GrayConfigUtils.getGrayStatus(GrayConfigUtils.GrayType.IJKPLAYER)), String.valueOf(GrayConfigUtils.GrayType.IJKPLAYER.ordinal()));
                JSONObject json_obj = new JSONObject(ret);
                String grayJsonData = json_obj.get("data").toString();
                GrayConfigUtils.GrayConfig grayConfig = new Gson().fromJson(grayJsonData, GrayConfigUtils.GrayConfig.class);
                GrayConfigUtils.setGrayConfig(GrayConfigUtils.GrayType.IJKPLAYER, grayConfig);
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetIJKPlayerGrayCnfRunnable fail: ", e);
                // retryCount is never reset, so a second run() on this object gets only the
                // attempts left over from the first.
                retryCount++;
                continue;
            }
            break;
        }
    }
}
