/*
 * Sends queued pingbacks one by one on a dedicated lowest-priority background thread. Callers hand
 * a pingback to the shared collector and post a send message; the handler then drains the
 * collector through PingbackClient until the queue is empty or a send fails, so a failed pingback
 * waits at the head until the next send message arrives.
 */
package com.telledex.miscservice.pingback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

public class PingbackControl {
    private static final int MSG_SEND = 1;
    private static final String TAG = "Pingback";

    private static PingbackControl instance;
    private PingbackCollector mPingbackCollector;
    private SenderThreadHandler mHandler;
    private HandlerThread mHandlerThread;

    private PingbackControl() {
        mPingbackCollector = PingbackCollector.getInstance();
        mHandlerThread =
            new HandlerThread("com.telledex.pingback.senderThread", Process.THREAD_PRIORITY_LOWEST);
        mHandlerThread.start();
        // The handler runs on the new thread's looper, so network sends and the backup cleanup
        // after each send happen off the caller's thread.
        mHandler = new SenderThreadHandler(mHandlerThread.getLooper());

    }

    public synchronized static PingbackControl getInstance() {
        if (instance == null) {
            instance = new PingbackControl();
        }
        return instance;
    }

    private boolean sendToService(String baseUrl) {
        boolean isSuccessed = PingbackClient.sendToService(baseUrl);
        Log.v(TAG, "The result of pingback is " + isSuccessed);
        return isSuccessed;
    }

    public void sendPingbackInfo(String mBasePingbackInfo) {
        if (mBasePingbackInfo != null) {
            mPingbackCollector.enqueue(mBasePingbackInfo);
        }
        // A message is posted even for null input, which just retries whatever is already queued.
        Message msg = mHandler.obtainMessage(MSG_SEND);
        mHandler.sendMessage(msg);
    }

    public void sendImportantPingback(String mBasePingbackInfo) {
        if (mBasePingbackInfo != null) {
            mPingbackCollector.enqueueImportant(mBasePingbackInfo);
        }
        Message msg = mHandler.obtainMessage(MSG_SEND);
        mHandler.sendMessage(msg);
    }

    class SenderThreadHandler extends Handler {

        public SenderThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND:
                    String basePingbackInfo = null;

                    // Send queued pingbacks until the queue is empty or a send fails
                    while ((basePingbackInfo = mPingbackCollector.dequeue()) != null) {
                        boolean result = sendToService(basePingbackInfo);
                        if (result) {
                            // Success removes the pingback from the backup file; failure puts it
                            // back at the head and ends this flush.
                            mPingbackCollector.removePingbackFromBackUp(basePingbackInfo);
                        } else {
                            mPingbackCollector.addToHead(basePingbackInfo);
                            break;
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public void destroy() {
        // Clears the singleton and collector and stops the looper thread, so a later getInstance
        // call starts over with a new thread.
        instance = null;
        mPingbackCollector.destroy();
        mHandlerThread.quit();
    }
}
