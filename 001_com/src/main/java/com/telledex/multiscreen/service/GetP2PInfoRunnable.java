/*
 * Fetches the P2P configuration, passes it to BackgroundControlHelper.processP2PControlInfo and
 * then notifies MediaCenterStateMachine. Three upload switches from shared preferences become "1"
 * or "0" strings, and the version is trimmed before the retry loop, so every attempt sends the
 * same values. An attempt counts as done only after parsing, processing and both state-machine
 * calls succeed. Otherwise it is retried while the network is available, up to retryMax failures.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;

import org.json.JSONObject;

class GetP2PInfoRunnable implements Runnable {
    private static int retryMax = 5;
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetP2PInfoRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        String p2pUploadSwift = "0";
        String sysP2pUploadSwift = "0";
        String leisureP2pUploadSwift = "0";
        if (SharePrefereceUtil.getInstance().getP2PUploadSwift())
            p2pUploadSwift = "1";
        if (SharePrefereceUtil.getInstance().getSysP2PUploadSwift())
            sysP2pUploadSwift = "1";
        if (SharePrefereceUtil.getInstance().getLeisureP2PUploadSwift())
            leisureP2pUploadSwift = "1";

        // request with the version minus its last component
        String requestVersion = BackgroundControlHelper.version;
        // Example: version "1.2.3" gives index 3 and requestVersion "1.2"; a version with no dot
        // is sent unchanged.
        int index = BackgroundControlHelper.version.lastIndexOf(".");
        if (index != -1) {
            requestVersion = BackgroundControlHelper.version.substring(0, index);
        }
        while (NetProfile.isAvaliable() && retryCount < retryMax) {
            try {
                String p2pData = mBGCRequest.getP2PConfig(BackgroundControlHelper.platId, requestVersion, p2pUploadSwift, sysP2pUploadSwift, leisureP2pUploadSwift);
                JSONObject json_obj = new JSONObject(p2pData);
                String bcData = json_obj.get("data").toString();
                P2PConfigInfo mP2PConfigInfo = new Gson().fromJson(bcData, P2PConfigInfo.class);
                // An exception from here or from either state-machine call retries the whole
                // request, so processP2PControlInfo may run more than once in one run().
                BackgroundControlHelper.processP2PControlInfo(mP2PConfigInfo);
                MediaCenterStateMachine.getInstance().resetUpdateP2PConfig();
                MediaCenterStateMachine.getInstance().sendMessage(219);
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetP2PInfoRunnable fail: ", e);
                retryCount++;
                continue;
            }
            break;
        }
    }
}
