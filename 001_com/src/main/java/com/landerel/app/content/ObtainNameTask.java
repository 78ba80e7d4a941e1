/*
 * Fetches a device name from the server once and applies it if no local device name is set.
 * execute, called from the update service's check loop, returns early if it already ran or a name
 * is already saved. It then sends a GET carrying the lower-cased model and the software version,
 * and parses the JSON reply. On code C000 with a non-empty name, it saves the name and, when no
 * local device name exists, sets it through the hardware controller or, if that returns false,
 * stores it and broadcasts a rename.
 */
package com.landerel.app.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.landerel.app.utils.SharePreferenceUtils;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.multiscreen.qimo.LandeRelHardwareController;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.HostUtils;
import com.telledex.utils.SharePrefereceUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObtainNameTask extends UpdateTask {
    private static final String TAG = "ObtainNameTask";

    /**
     * Static final, so the host is resolved once when the class loads and later host changes do
     * not reach this URL.
     */
    private static final String OBTAIN_NAME_BASE_URL = HostUtils.getLandeRelHostAfterReplaced() + "/tvg/getDevName?model=%s&v=%s";
    /**
     * Set before the request, so a request that fails or throws is not retried on later daily runs
     * for the life of this task.
     */
    private AtomicBoolean hasChecked = new AtomicBoolean(false);

    public ObtainNameTask(Context context) {
        super(context);
    }

    private class NameResponse {
        public String code;
        public NameData data;

        class NameData {
            public String name;
        }
    }

    @Override
    public void execute() {
        if (hasChecked.get()) {
            Log.i(TAG, "Has checked once, return");
            return;
        }
        String value = SharePreferenceUtils.getDmrServerName(mContext);
        if (!TextUtils.isEmpty(value)) {
            Log.i(TAG, "The dmr server name has saved in local, there is no need to obtain");
            return;
        }
        hasChecked.set(true);
        try {
            Log.i(TAG, String.format("device model: %s", android.os.Build.MODEL));
            String url = String.format(OBTAIN_NAME_BASE_URL,
                    Uri.encode(Build.MODEL.toLowerCase(Locale.getDefault())),
                    CommonUtil.getSoftwareVersionName());
            Request request = new Request.Builder().url(url).build();
            // A blocking call on the service's worker thread, so other task callbacks wait until
            // it returns.
            Response response = LandeRelClient.getHttpClient().newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                String content = response.body().string();
                Log.i(TAG, "return content: " + content);
                Gson gson = new Gson();
                NameResponse obj = gson.fromJson(content, NameResponse.class);
                if (obj != null && obj.code.equals("C000")
                        && obj.data != null && !TextUtils.isEmpty(obj.data.name)) {
                    String serverDmrName = obj.data.name;
                    Log.i(TAG, String.format("server dmr name: %s", serverDmrName));
                    SharePreferenceUtils.setDmrServerName(mContext, serverDmrName);
                    String localDmrName = SharePrefereceUtil.getInstance().getDeviceName();
                    if (TextUtils.isEmpty(localDmrName)) {
                        // On a false return, the name is applied through DeviceUtils instead and
                        // announced with a rename broadcast carrying device_name.
                        if (LandeRelHardwareController.getInstance().setDeviceName(serverDmrName)) {
                            Log.i(TAG, "dmr name has replaced with serve name");
                        }else {
                            DeviceUtils.setDeviceName(serverDmrName);
                            Intent intent = new Intent("com.telledex.dongle.rename");
                            intent.putExtra("device_name", serverDmrName);
                            mContext.sendBroadcast(intent);
                            Log.i(TAG, "dmr doesn't start, save the name");
                        }
                    } else {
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
