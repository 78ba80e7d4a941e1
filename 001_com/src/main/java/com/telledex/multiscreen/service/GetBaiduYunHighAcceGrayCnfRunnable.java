/*
 * Fetches the BAIDUHIGHACCE gray configuration and stores it with GrayConfigUtils.setGrayConfig.
 * The request carries the platform id, YBID, version, the type's current gray status and its
 * ordinal. The "data" object of the reply is mapped with Gson into a GrayConfig. Any exception
 * counts as one failure, and the loop retries while the network is available, up to retryMax
 * failures.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.NetProfile;

import org.json.JSONObject;

class GetBaiduYunHighAcceGrayCnfRunnable implements Runnable {
    private static int retryMax = 5;
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetBaiduYunHighAcceGrayCnfRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        while(NetProfile.isAvaliable() && retryCount < retryMax) {
            try
            {
                // The type travels as its enum ordinal, so reordering GrayType constants changes
                // what the server is asked for.
                String ret = mBGCRequest.getGrayCnf(BackgroundControlHelper.platId, BackgroundControlHelper.YBID, BackgroundControlHelper.version, String.valueOf(GrayConfigUtils.getGrayStatus(GrayConfigUtils.GrayType.BAIDUHIGHACCE)), String.valueOf(GrayConfigUtils.GrayType.BAIDUHIGHACCE.ordinal()));
                JSONObject json_obj = new JSONObject(ret);
                String grayJsonData = json_obj.get("data").toString();
                GrayConfigUtils.GrayConfig grayConfig = new Gson().fromJson(grayJsonData, GrayConfigUtils.GrayConfig.class);
                GrayConfigUtils.setGrayConfig(GrayConfigUtils.GrayType.BAIDUHIGHACCE, grayConfig);
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetBaiduYunHighAcceGrayCnfRunnable fail: ", e);
                retryCount++;
                continue;
            }
            // Reached only when every step in the try succeeded, so one stored config ends the
            // loop.
            break;
        }
    }
}
