/*
 * Schedules two recurring background jobs when constructed: a half-hourly setup report and a daily
 * fetch of remote configuration that is written into system properties. Construction first seeds
 * the status property. It then computes a first delay that keeps setup reports 30 minutes apart
 * across a service restart, using the elapsed-realtime stamp that each report leaves in
 * sys.dongle.setuptime. The daily job is one shared WildCardTask instance, so executeWildCardTask
 * runs the same object and reuses its stored millis value.
 */
package com.telledex.miscservice.dongle;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.App;
import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.miscservice.daemon.PingManager;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.MiscServiceLog;
import com.telledex.miscservice.utils.SharedPrefUtils;
import com.telledex.miscservice.utils.LandeRelConvert;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

public class DongleHostHelper {
    private static final long CHECK_FREQ = 1800000;
    private static final long DAY_OF_MILLISECONDS = 86400000;
    private static final String DONGLE_SETUP_TIME = "sys.dongle.setuptime";
    private static final String TAG = CommonUtils.getTag("DongleHostHelper");
    private WildCardTask mWildCardTask = new WildCardTask();

    public DongleHostHelper() {
        init();
    }

    public void init() {
        long startTime = 0;
        String status = SystemProperties.get("persist.sys.gome.status", "");
        if (TextUtils.isEmpty(status)) {
            // First run: derive the status from the factory product code
            status = "0";
            // Status becomes "1" only when the boot environment code equals this fixed value,
            // otherwise "0"; once the persist property holds a value, this branch is skipped on
            // later starts.
            if ("6970286910208".equals(SystemProperties.get("ubootenv.var.code69", ""))) {
                status = "1";
            }
            SystemProperties.set("persist.sys.gome.status", status);
        }
        // Example: a stamp written 10 minutes ago gives diff 600000 ms and a first delay of
        // 1200000 ms; a stamp 30 minutes old or older, or no stamp, starts the task immediately.
        long setuptime = SystemProperties.getLong(DONGLE_SETUP_TIME, 0);
        if (setuptime > 0) {
            long diff = SystemClock.elapsedRealtime() - setuptime;
            if (diff < CHECK_FREQ) {
                startTime = CHECK_FREQ - diff;
            }
        }
        ExecutorServicePool.getServicePool().executeFrequently(new SetupTimerTask(), startTime, CHECK_FREQ, TimeUnit.MILLISECONDS);
        // The first fetch waits a full day; executeWildCardTask is the way to run it sooner.
        ExecutorServicePool.getServicePool().executeFrequently(this.mWildCardTask, DAY_OF_MILLISECONDS, DAY_OF_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    public void executeWildCardTask() {
        ExecutorServicePool.getServicePool().executeTask(this.mWildCardTask);
    }

    private static class SetupTimerTask implements Runnable {
        /**
         * Static, so it counts runs across all instances; the first run and every 48th after it
         * (48 × 30 minutes is one day) pass true to pingbackSetup.
         */
        public static AtomicInteger mCount = new AtomicInteger(0);

        public void run() {
            long curTime = SystemClock.elapsedRealtime();
            long lastTime = SystemProperties.getLong(DongleHostHelper.DONGLE_SETUP_TIME, 0);
            // Interval since the previous stamp; on the first run lastTime is 0, so this is the
            // whole elapsed time since boot.
            LocalPingbackWrapper.pingbackSetup(curTime - lastTime, mCount.getAndAdd(1) % 48 == 0);
            // Written after the interval is computed, because both the next run and init read this
            // stamp.
            SystemProperties.set(DongleHostHelper.DONGLE_SETUP_TIME, String.valueOf(curTime));
            // No earlier stamp means this is the first report, so the extra pingbackCsize report
            // is sent only then.
            if (lastTime == 0) {
                LocalPingbackWrapper.pingbackCsize();
            }
        }
    }

    public static class WildCardTask implements Runnable {
        /**
         * Up to five attempts per run; an offline check sleeps 10 s and uses up one attempt, while
         * a failed request moves straight to the next.
         */
        private int tryCount = 5;
        private WildCardRequest mWildCardRequest;
        /**
         * Starts at "0", is replaced by the millis value from each accepted response, and is sent
         * back on the next request.
         */
        private String millis = "0";

        public interface WildCardRequest {
            @GET("/tvg/wildcardCnf")
            String getWildCardResponse(@Query("prod") String str, @Query("millis") String str2, @Query("v") String str3);
        }

        WildCardTask() {
            // The 8-second connect and read limits, with no automatic retry, keep each attempt
            // bounded; retries are handled by the loop in run.
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(8, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(8, TimeUnit.SECONDS);
            okHttpClient.setRetryOnConnectionFailure(false);
            // The interface method returns String directly, so each call blocks the executor
            // thread until the response has been converted.
            this.mWildCardRequest = new RestAdapter.Builder().setEndpoint(CommonUtils.LANDEREL_HOST).setLogLevel(RestAdapter.LogLevel.FULL).setClient(new OkClient(okHttpClient)).setLog(new MiscServiceLog(TAG)).setConverter(new LandeRelConvert(TAG)).build().create(WildCardRequest.class);
        }

        public void run() {
            for (int i = 0; i < this.tryCount; i++) {
                if (NetProfile.isAvaliable()) {
                    try {
                        String res = this.mWildCardRequest.getWildCardResponse(LandeRelFeatureUtils.getInstance().getHardwareVersion() + "", this.millis, CommonUtil.getMCSoftwareVersionName(false));
                        // Only an accepted response ends the run early; empty text or rejected
                        // JSON falls through to the next attempt.
                        if (!TextUtils.isEmpty(res) && processWildCard(res)) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(DongleHostHelper.TAG, "WildCardTask exception, ", e);
                    }
                } else {
                    Log.d(DongleHostHelper.TAG, "network is not available");
                    SystemClock.sleep(10000);
                }
            }
        }

        private boolean processWildCard(String res) {
            boolean retVal = false;
            try {
                JSONObject jsonObject = new JSONObject(res);
                // Any code other than C000 returns false without touching the properties.
                if (jsonObject.get("code").toString().equals("C000")) {
                    // Only the first element of data and of mediaplayerswift is read; a missing
                    // key or an empty array throws and is reported as false, though properties
                    // already written stay set.
                    JSONObject tmpJson = (JSONObject) jsonObject.getJSONArray("data").get(0);
                    JSONArray mpSwiftArray = tmpJson.getJSONArray("mediaplayerswift");
                    SystemProperties.set("sys.mediaplayer.private.dec1", ((JSONObject) mpSwiftArray.get(0)).get("dolbyswift").toString());
                    SystemProperties.set("sys.mediaplayer.private.dec2", ((JSONObject) mpSwiftArray.get(0)).get("dtsswift").toString());
                    SystemProperties.set("sys.mediaplayer.private.dec3", ((JSONObject) mpSwiftArray.get(0)).get("rmvbswift").toString());
                    SystemProperties.set("sys.mediaplayer.private.dec4", ((JSONObject) mpSwiftArray.get(0)).get("wmaswift").toString());
                    SystemProperties.set("sys.mediaplayer.private.dec5", ((JSONObject) mpSwiftArray.get(0)).get("wmvswift").toString());
                    SystemProperties.set("sys.mediaplayer.private.dec6", ((JSONObject) mpSwiftArray.get(0)).get("vc1swift").toString());
                    // millis is updated only after all six decoder properties are written, so a
                    // response that fails earlier keeps the old value.
                    this.millis = jsonObject.getString("millis");
                    if (tmpJson.has("hidegome")) {
                        String hidegome = tmpJson.getString("hidegome");
                        Intent intent = new Intent("com.telledex.gome.change");
                        intent.putExtra("hidegome", hidegome);
                        boolean isGome = false;
                        // Status becomes "1" only when the boot code matches and hidegome is not
                        // "1"; any other device or value writes "0".
                        if ("6970286910208".equals(SystemProperties.get("ubootenv.var.code69", "")) && !"1".equals(hidegome)) {
                            isGome = true;
                        }
                        SystemProperties.set("persist.sys.gome.status", isGome ? "1" : "0");
                        // Sent as sticky, so receivers that register later still get the last
                        // hidegome value.
                        App.getContext().sendStickyBroadcast(intent);
                    } else {
                        Log.d(DongleHostHelper.TAG, "processWildCard has no gome");
                    }
                    if (tmpJson.has("outernetping")) {
                        SharedPrefUtils.getInstance().setPingrule(tmpJson.getString("outernetping"));
                        PingManager.getPingManger().updateRules();
                    }
                    // hidegome and outernetping are optional; success depends only on the code and
                    // the decoder fields.
                    retVal = true;
                }
                return retVal;
            } catch (Exception e) {
                Log.d(DongleHostHelper.TAG, "processWildCard excep: ", e);
                return false;
            }
        }
    }
}
