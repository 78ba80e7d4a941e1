/*
 * Fetches the BILIACCE gray configuration and stores it through GrayConfigUtils.setGrayConfig.
 * Each attempt sends platform id, YBID, version, the current gray status and the type's ordinal.
 * The reply's "data" object is parsed by Gson into a GrayConfig. Exceptions are logged and retried
 * while the network is up, stopping after retryMax failures.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.NetProfile;

import org.json.JSONObject;

class GetBiliAcceGrayCnfRunnable implements Runnable {
    private static int retryMax = 5;
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetBiliAcceGrayCnfRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        while(NetProfile.isAvaliable() && retryCount < retryMax) {
            try
            {
                String ret = mBGCRequest.getGrayCnf(BackgroundControlHelper.platId, BackgroundControlHelper.YBID, BackgroundControlHelper.version, String.valueOf(GrayConfigUtils.getGrayStatus(GrayConfigUtils.GrayType.BILIACCE)), String.valueOf(GrayConfigUtils.GrayType.BILIACCE.ordinal()));
                JSONObject json_obj = new JSONObject(ret);
                // A missing "data" key throws JSONException, which is caught below and counted as
                // a failed attempt.
                String grayJsonData = json_obj.get("data").toString();
                GrayConfigUtils.GrayConfig grayConfig = new Gson().fromJson(grayJsonData, GrayConfigUtils.GrayConfig.class);
                GrayConfigUtils.setGrayConfig(GrayConfigUtils.GrayType.BILIACCE, grayConfig);
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetBiliAcceGrayCnfRunnable fail: ", e);
                // Example: with the network up, five consecutive failures raise retryCount from 0
                // to 5 and the loop ends with nothing stored.
                retryCount++;
                continue;
            }
            break;
        }
    }
}
