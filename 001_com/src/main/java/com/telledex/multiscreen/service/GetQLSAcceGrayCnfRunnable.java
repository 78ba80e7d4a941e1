/*
 * Requests the QLSACCE gray config. It sends the plat id, YBID, version, the current QLSACCE gray
 * status and the QLSACCE ordinal as strings. It then parses the response's "data" object into a
 * GrayConfig and stores it with setGrayConfig under QLSACCE. A failed attempt is logged and
 * retried while NetProfile.isAvaliable() is true, up to five attempts, and the loop stops at the
 * first success.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.utils.GrayConfigUtils;
import com.telledex.utils.NetProfile;

import org.json.JSONObject;

class GetQLSAcceGrayCnfRunnable implements Runnable{
    private int retryCount;
    private static int retryMax = 5;

    public GetQLSAcceGrayCnfRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;
    @Override
    public void run() {
        while (NetProfile.isAvaliable() && retryCount < retryMax) {
            try {
                // The gray status and ordinal are read again on every attempt, so each retry sends
                // the values current at that moment.
                String strResponse = mBGCRequest.getGrayCnf(BackgroundControlHelper.platId, BackgroundControlHelper.YBID, BackgroundControlHelper.version, String.valueOf(GrayConfigUtils.getGrayStatus(GrayConfigUtils.GrayType.QLSACCE)), String.valueOf(GrayConfigUtils.GrayType.QLSACCE.ordinal()));
                JSONObject jsonObj = new JSONObject(strResponse);
                String str = jsonObj.get("data").toString();
                GrayConfigUtils.GrayConfig cnfinfo = new Gson().fromJson(str, GrayConfigUtils.GrayConfig.class);
                GrayConfigUtils.setGrayConfig(GrayConfigUtils.GrayType.QLSACCE, cnfinfo);
                break;
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetQLSAcceGrayCnfRunnable fail: ", e);
                retryCount++;
            }
        }
    }
}
