/*
 * Fetches a device name from a server and adopts it as the DMR server name, and also as the device
 * name when none has been saved. execute checks the saved DMR server name, sends a blocking GET
 * built from the device model and software version, and parses the JSON reply into NameResponse.
 * It then stores the name and either hands it to the hardware controller or saves it and
 * broadcasts a rename. Each instance sends the request at most once.
 */
package com.telledex.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.SharePrefereceUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObtainNameTask extends UpdateTask {

    private static final String TAG = "ObtainNameTask";

    /**
     * Resolved once when the class loads. The two %s slots take the lowercased, URI-encoded device
     * model and the software version name, so a model "Box X1" is sent as box%20x1.
     */
    private static final String OBTAIN_NAME_BASE_URL = DomainConfig.getInstance().getDomain(HostUtils.getLandeRelHostAfterReplaced())
            + "/tvg/getDevName?model=%s&v=%s";

    /**
     * Set before the request is sent, so a failed attempt is not repeated by later execute calls
     * on this instance.
     */
    private AtomicBoolean hasChecked = new AtomicBoolean(false);

    public ObtainNameTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        if (hasChecked.get()) {
            Log.i(TAG, "Has checked once, return");
        } else {
            String dmrServerName = SharePrefereceUtil.getInstance().getDmrServerName();
            // A saved DMR server name means an earlier run already succeeded; this return leaves
            // hasChecked unset.
            if(!TextUtils.isEmpty(dmrServerName)) {
                Log.i(TAG, "The dmr server name has saved in local, there is no need to obtain");
                return;
            }
            hasChecked.set(true);
            try {
                Log.i(TAG, String.format("device model: %s", Build.MODEL));
                Request request = new Request.Builder().url(String.format(OBTAIN_NAME_BASE_URL,
                        Uri.encode(Build.MODEL.toLowerCase(Locale.getDefault())), CommonUtil.getSoftwareVersionName())).build();
                // Synchronous call: execute blocks its calling thread until the reply or an
                // exception arrives.
                Response response = LandeRelClient.getHttpClient().newCall(request).execute();
                if (null != response && response.isSuccessful()) {
                    final String returnContent = response.body().string();
                    Log.i(TAG, "return content: " + returnContent);
                    Gson gson = new Gson();
                    NameResponse fromJson = gson.fromJson(returnContent, NameResponse.class);
                    // Only a reply whose code is C000 and whose data.name is non-empty is used.
                    if (null != fromJson && fromJson.code.equals("C000")
                            && null != fromJson.data && !TextUtils.isEmpty(fromJson.data.name)) {
                        String dmrName = fromJson.data.name;
                        Log.i(TAG, String.format("server dmr name: %s", dmrName));

                        SharePrefereceUtil.getInstance().setDmrServerName(dmrName);
                        // The name is always saved as the DMR server name, but a non-empty saved
                        // device name keeps the user's name in place.
                        dmrServerName = SharePrefereceUtil.getInstance().getDeviceName();
                        if(TextUtils.isEmpty(dmrServerName)) {
                            if (LandeRelHardwareController.getInstance().setDeviceName(dmrName)) {
                                Log.i(TAG, "dmr name has replaced with serve name");
                            } else {
                                // When the hardware controller returns false, the name is saved
                                // and broadcast with extra device_name so it can be applied later.
                                DeviceUtils.setDeviceName(dmrName);
                                Intent intent = new Intent("com.telledex.dongle.rename");
                                intent.putExtra("device_name", dmrName);
                                mContext.sendBroadcast(intent);
                                Log.i(TAG, "dmr doesn't start, save the name");
                            }
                        }else {
                            Log.i(TAG, "The device name has modified, there is no need to replace with server name");
                        }
                    } else {
                        Log.i(TAG, "obtain name failed, respon is invalid");
                    }
                } else {
                    Log.e(TAG, "obtain name failed for server");
                }
            } catch (Exception e) {
                Log.e(TAG, "obtain name exception", e);
            }
        }
    }

    /**
     * Gson fills code and data.name by matching these field names to the JSON keys.
     */
    private class NameResponse {
        public String code;
        public NameData data;

        class NameData {
            public String name;
        }
    }

}
