package com.telledex.miscservice.dongle;

import android.util.Log;

import com.netdoc.NetDocConnector;
import com.netdoc.NetDocListenerInterface;
import com.telledex.android.hideapi.SystemProperties;

/**
 * Line speed test: plays the test video through the network-diagnosis SDK on its own thread
 * (SpeedTester, 15 s) and hands the SDK's progress and result to the listener. The test video is
 * named by the properties sys.fb.st.vid / sys.fb.st.tvid.
 */
public class NetworkSpeedTest {
    private static final String TAG = "Misc-NetworkSpeedTest";
    private static final String PROPERTY_TEST_VID = "sys.fb.st.vid";
    private static final String PROPERTY_TEST_TVID = "sys.fb.st.tvid";

    private NetDocConnector mNetDoc = new NetDocConnector();
    private Thread mTester;
    private long mStartTime;

    public void setListener(NetDocListenerInterface listener) {
        mNetDoc.setListener(listener);
    }

    public synchronized void startTest() {
        if (mTester != null && mTester.isAlive()) {
            Log.d(TAG, "test already running");
            return;
        }
        mStartTime = System.currentTimeMillis();
        mTester = new Thread(new SpeedTester(mNetDoc, SystemProperties.get(PROPERTY_TEST_VID, ""),
                SystemProperties.get(PROPERTY_TEST_TVID, "")), "NetworkSpeedTest");
        mTester.start();
    }

    public synchronized void stopTest() {
        if (mTester != null) {
            mTester.interrupt();
            mTester = null;
        }
    }

    /** Wall-clock start of the last test, in ms. */
    public long getStartTime() {
        return mStartTime;
    }
}
