/*
 * Fetches shared data for the app version and passes the reply's "data" value, as a raw string, to
 * BackgroundControlHelper.processUniDataInfo without Gson mapping. Any exception, including one
 * thrown by the processing call, counts as a failed attempt. Failed attempts are retried while the
 * network is available, up to retryMax times.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.telledex.utils.NetProfile;

import org.json.JSONObject;

class GetUniDataInfoRunnable implements Runnable {
    private static int retryMax = 5;
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetUniDataInfoRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        while (NetProfile.isAvaliable() && retryCount < retryMax) {
            try {
                String uniData = mBGCRequest.getUniData(BackgroundControlHelper.version);
                JSONObject json_obj = new JSONObject(uniData);
                // get accepts any JSON type, so "data" may be an object, array or scalar; toString
                // yields its text.
                String uniInfoData = json_obj.get("data").toString();
                BackgroundControlHelper.processUniDataInfo(uniInfoData);
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetUniDataInfoRunnable fail: ", e);
                retryCount++;
                continue;
            }
            break;
        }
    }
}
