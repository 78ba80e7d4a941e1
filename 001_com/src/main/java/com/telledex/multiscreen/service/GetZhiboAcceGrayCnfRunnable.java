package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.NetProfile;

import org.json.JSONObject;

/**
 * Fetches the ZHIBOACCE gray config and stores it. Stops after five failed attempts or when the
 * network is down. retryCount is never reset, so a rerun gets only the attempts left.
 */
class GetZhiboAcceGrayCnfRunnable implements Runnable {
    private static int retryMax = 5;
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetZhiboAcceGrayCnfRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        while(NetProfile.isAvaliable() && retryCount < retryMax) {
            try
            {
                // The ordinal is sent as the type id, so reordering GrayType changes the request.
                String ret = mBGCRequest.getGrayCnf(BackgroundControlHelper.platId, BackgroundControlHelper.YBID, BackgroundControlHelper.version, String.valueOf(GrayConfigUtils.getGrayStatus(GrayConfigUtils.GrayType.ZHIBOACCE)), String.valueOf(GrayConfigUtils.GrayType.ZHIBOACCE.ordinal()));
                JSONObject json_obj = new JSONObject(ret);
                String grayJsonData = json_obj.get("data").toString();
                GrayConfigUtils.GrayConfig grayConfig = new Gson().fromJson(grayJsonData, GrayConfigUtils.GrayConfig.class);
                GrayConfigUtils.setGrayConfig(GrayConfigUtils.GrayType.ZHIBOACCE, grayConfig);
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetZhiboAcceGrayCnfRunnable fail: ", e);
                retryCount++;
                continue;
            }
            break;
        }
    }
}
