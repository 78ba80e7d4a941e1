/*
 * Fetches a config response through the given request object, takes its "data" field, parses it
 * with Gson into CnfInfo and hands it to BackgroundControlHelper.processBackgroundControlInfo. A
 * failed attempt is logged and retried while NetProfile.isAvaliable() is true, up to five
 * attempts.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.NetProfile;

import org.json.JSONObject;

class GetCnfInfoRunnable implements Runnable{
    /**
     * Counts failed attempts and is never reset, so calling run() again on the same instance only
     * gets the attempts that are left.
     */
    private int retryCount;
    private static int retryMax = 5;

    public GetCnfInfoRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;
    @Override
    public void run() {
        while (NetProfile.isAvaliable() && retryCount < retryMax) {
            try {
                String strResponse = mBGCRequest.getBGCConfig(BackgroundControlHelper.platId, BackgroundControlHelper.version);

                JSONObject jsonObj = new JSONObject(strResponse);
                String str = jsonObj.get("data").toString();
                CnfInfo cnfinfo = new Gson().fromJson(str, CnfInfo.class);
                BackgroundControlHelper.processBackgroundControlInfo(cnfinfo);
                // Success ends the loop. An exception from the request, the JSON step or Gson
                // counts as one failure.
                break;
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetCnfInfoRunnable fail: ", e);
                retryCount++;
            }
        }
    }
}
