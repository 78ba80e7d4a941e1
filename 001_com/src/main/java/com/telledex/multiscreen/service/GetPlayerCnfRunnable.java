/*
 * Polls the player configuration, sending back the "millis" value from the previous reply. The
 * first entry of the reply's "data" array goes to BackgroundControlHelper.processPlayerConfigInfo.
 * After that, the HCDN update state is reset and messages 223 and 224 are sent, in that order. A
 * failed attempt clears both cloud definition lists and is retried while the network is available,
 * up to retryMax times.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.google.gson.Gson;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;

import org.json.JSONObject;

class GetPlayerCnfRunnable implements Runnable {

    private static int retryMax = 5;
    /**
     * Static, so the value from one reply is shared by every instance and sent on the next
     * request; it starts at "0".
     */
    private static String milllis = "0";
    private int retryCount;
    private BackgroundControlHelper.BackgroundControlRequest mBGCRequest;

    public GetPlayerCnfRunnable(BackgroundControlHelper.BackgroundControlRequest request) {
        mBGCRequest = request;
    }

    @Override
    public void run() {
        while(NetProfile.isAvaliable() && retryCount < retryMax) {
            try
            {
                String ret = mBGCRequest.getPlayerCnf(BackgroundControlHelper.platId, BackgroundControlHelper.version, milllis);
                JSONObject json_obj = new JSONObject(ret);
                // Stored before the data is parsed, so a later failure in this attempt still
                // leaves the new value for the retry.
                milllis = json_obj.get("millis").toString();
                // An empty array still ends the loop as a success, with nothing applied and no
                // messages sent.
                if(json_obj.getJSONArray("data").length() > 0) {
                    String cnfData = json_obj.getJSONArray("data").get(0).toString();
                    PlayerCnfInfo playerCnf = new Gson().fromJson(cnfData, PlayerCnfInfo.class);
                    BackgroundControlHelper.processPlayerConfigInfo(playerCnf);
                    MediaCenterStateMachine.getInstance().resetUpdateHCDNConfig();
                    MediaCenterStateMachine.getInstance().sendMessage(223);
                    MediaCenterStateMachine.getInstance().sendMessage(224);
                }
            } catch (Exception e) {
                Log.w("BackgroundControlHelper", "GetCnfInfoRunnable fail: ", e);
                SharePrefereceUtil.getInstance().setCloudDefinitionListNoneVip(null);
                SharePrefereceUtil.getInstance().setCloudDefinitionListVip(null);
                retryCount++;
                continue;
            }
            break;
        }
    }
}
