/*
 * Stand-in for the network-diagnosis SDK's connector (com.netdoc, not served). The real one plays
 * a video from the content network to measure the line speed; the stand-in has no player and no
 * access to that network: each test it is asked for ends at once as failed (NETWORK_FAILED).
 */
package com.netdoc;

import android.util.Log;

public class NetDocConnector {
    private static final String TAG = "NetDocConnector";

    private NetDocListenerInterface mListener;

    public void setListener(NetDocListenerInterface listener) {
        mListener = listener;
    }

    public void checkPlay(int fileType, TaskInfo info, String reserved) {
        Log.d(TAG, "checkPlay " + info.vid + ": no diagnosis engine");
        NetDocListenerInterface l = mListener;
        if (l != null) {
            l.onTestState(info.vid, StepType.NETWORK_FAILED.ordinal());
        }
    }

    public void stopPlay(String vid) {
        Log.d(TAG, "stopPlay " + vid);
    }
}
