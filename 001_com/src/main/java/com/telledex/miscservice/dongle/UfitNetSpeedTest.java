/*
 * Runs a network speed test one second after it is requested and publishes the average and maximum
 * speeds as two system properties. In LTE mode the Ethernet checks in handleEthernetSpeedTest
 * decide whether to run. Otherwise a successful FeedbackControl.ping() is required. Both paths
 * share one lazily created NetworkSpeedTest, which reports back through mNetDocListener. The
 * properties hold "0" while a test is pending, "-1" when no test could run or it failed, and the
 * measured speed otherwise.
 */
package com.telledex.miscservice.dongle;

import android.util.Log;

import com.netdoc.NetDocListenerInterface;
import com.netdoc.StepType;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.utils.RK4GUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UfitNetSpeedTest {
    private static final String TAG = CommonUtils.getTag("UfitNSTest");
    private static final String PROPERTY_SPEEDTEST_AVGSPEED = "sys.avg.netspeed";
    private static final String PROPERTY_SPEEDTEST_MAXSPEED = "sys.max.netspeed";
    /**
     * Created on first use by either start path and reused afterwards, so the listener is attached
     * only once.
     */
    private NetworkSpeedTest mSpeedTest = null;
    public void startUfitNetSpeedTest(){
        // The check and test run on the shared pool after a one second delay, so this method
        // returns at once and callers never wait on the network.
        ExecutorServicePool.getServicePool().executeDelayedTask(new Runnable() {
            @Override
            public void run() {
                if(RK4GUtils.isInLTEMode())
                 {
                     handleEthernetSpeedTest();
                 } else {
                    try
                    {
                        if(FeedbackControl.ping()) {
                            if(mSpeedTest == null) {
                                mSpeedTest = new NetworkSpeedTest();
                                mSpeedTest.setListener(mNetDocListener);
                            }
                            // Both values are reset to "0" before starting, so a reader sees the
                            // pending state rather than the previous run's result.
                            SystemProperties.set(PROPERTY_SPEEDTEST_AVGSPEED, "0");
                            SystemProperties.set(PROPERTY_SPEEDTEST_MAXSPEED, "0");
                            mSpeedTest.startTest();
                        }
                        else {
                            // With no ping response no test is started, and "-1" marks the result
                            // as unavailable.
                            SystemProperties.set(PROPERTY_SPEEDTEST_AVGSPEED, "-1");
                            SystemProperties.set(PROPERTY_SPEEDTEST_MAXSPEED, "-1");
                        }
                    }
                    catch (Exception e) {
                        // Exceptions from the ping or the test start are only logged, so the
                        // properties keep whatever was last written.
                        Log.d(TAG, "ufitNetSpeedTest excp: " , e);
                    }
                }

            }
        }, 1, TimeUnit.SECONDS);
    }

    private void handleEthernetSpeedTest() {
        boolean hasService = EthernetManager.checkService();
        if(!hasService){
            SystemProperties.set(  PROPERTY_SPEEDTEST_AVGSPEED, "-1");
            SystemProperties.set( PROPERTY_SPEEDTEST_MAXSPEED, "-1");
        } else if(EthernetManager.getEthernetConnectState() == 2){
            if(mSpeedTest == null) {
                mSpeedTest = new NetworkSpeedTest();
                mSpeedTest.setListener(mNetDocListener);
            }
            SystemProperties.set( PROPERTY_SPEEDTEST_AVGSPEED, "0");
            SystemProperties.set( PROPERTY_SPEEDTEST_MAXSPEED, "0");
            mSpeedTest.startTest();
        }  else {
            SystemProperties.set( PROPERTY_SPEEDTEST_AVGSPEED, "-1");
            SystemProperties.set( PROPERTY_SPEEDTEST_MAXSPEED, "-1");
        }
    }

    /**
     * Only resets the properties. A test already started is not stopped here, and its result
     * callback can still overwrite them.
     */
    public void stopUfitNetSpeedTest(){
        SystemProperties.set(PROPERTY_SPEEDTEST_AVGSPEED, "0");
        SystemProperties.set(PROPERTY_SPEEDTEST_MAXSPEED, "0");
    }

    private NetDocListenerInterface mNetDocListener = new NetDocListenerInterface() {

        @Override
        public void onDownloadProgress(String callUUid, int percent, int spdMin) {
            Log.d(TAG, "onDownloadProgress: vid=" + callUUid + " percent=" + percent + " spdsec=" + spdMin);
        }

        @Override
        public void onTestResult(String callUUid, String progress) {
            Log.d(TAG, "onTestResult: vid=" + callUUid + " result=" + progress);
            // A null or empty result writes nothing, so the properties stay at "0" from the start
            // of the test.
            if (progress != null&&!progress.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(progress);
                    JSONObject play_result=jsonObject.getJSONObject("play_result");
                    int timeout=play_result.getInt("timeout");
                    Log.d(TAG,"timeout :"+timeout);
                    JSONObject cache_status=play_result.getJSONObject("cache_status");
                    int avg_speed=cache_status.getInt("avg_speed");
                    int max_speed=cache_status.getInt("max_speed");
                    // The reported speeds are multiplied by 8 before publishing. For example, an
                    // avg_speed of 125 becomes 1000, which the log labels Kb/s.
                    int mAvgSpeed=avg_speed*8;
                    int mMaxSpeed=max_speed*8;
                    Log.d(TAG,"avg speed "+mAvgSpeed+" Kb/s");
                    SystemProperties.set( PROPERTY_SPEEDTEST_AVGSPEED,mAvgSpeed+"");
                    SystemProperties.set( PROPERTY_SPEEDTEST_MAXSPEED,mMaxSpeed+"");
                }catch (JSONException e){
                    Log.e(TAG,"onTestResult exception!!!",e);
                }
            }

            // The test is stopped after every result, parsed or not. mSpeedTest is always set here
            // because startTest is only called on it.
            mSpeedTest.stopTest();
        }

        @Override
        public void onTestState(String callUUid, int state) {
            Log.d(TAG, "onTestState: vid=" + callUUid + " step=" + state);
            // Completion states are only logged, because the speeds arrive separately through
            // onTestResult.
            if (state == StepType.COMPLETE.ordinal() || state == StepType.DOWNLOAD_END.ordinal()) {
                Log.d(TAG,"onTestState COMPLETE");
            } else if(state == StepType.VRS_VIDFAILD.ordinal() || state == StepType.NETWORK_FAILED.ordinal() || state == StepType.USER_PREPAREFAILED.ordinal()
                    ||state == StepType.AUT_FAILED.ordinal()||state == StepType.DWONLOAD_FAILED.ordinal()|| state == StepType.GET_M3U8FAILED.ordinal()|| state == StepType.GET_KEYFAILED.ordinal()
                    ||state == StepType.ERROR_VIDTVID.ordinal()){
                // Any listed failure step overwrites both properties with "-1", even if a result
                // was written earlier.
                Log.d(TAG,"onTestState FAILED");
                SystemProperties.set( PROPERTY_SPEEDTEST_AVGSPEED, "-1");
                SystemProperties.set( PROPERTY_SPEEDTEST_MAXSPEED, "-1");
            }
        }

        @Override
        public void onSendlogResult(int result) {
            Log.i(TAG, "onSendlogResult: recode=" + result);
        }
    };
}
