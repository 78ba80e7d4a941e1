/*
 * Hands pingback records either to a registered client as JSON or to the shared PingbackCollector
 * queue, then wakes a lowest-priority background thread that drains that queue through
 * PingbackClient. Every send call posts a send message; the handler sends records one by one and
 * removes each delivered one from the backup file. On the first failure it puts the record back at
 * the head and stops until the next message. The singleton's constructor starts that thread.
 */
package com.telledex.pingback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.pingback.info.BasePingbackInfo;
import com.telledex.pingback.info.OperationPingbackInfo;

import java.util.Map;

public class PingbackControl {
    private static final String TAG = "Pingback";
    private SenderThreadHandler mHandler;
    private PingbackCollector mPingbackCollector;
    private Gson mGson = new Gson();
    private HandlerThread mHandlerThread;
    private static final int MSG_SEND = 1;

    private PingbackManager.PingbackServeClient client;

    public void setClient(PingbackManager.PingbackServeClient client) {
        this.client = client;
    }

    private PingbackControl() {
        mPingbackCollector = PingbackCollector.getInstance();

        mHandlerThread = new HandlerThread("com.telledex.pingback.senderThread",
                android.os.Process.THREAD_PRIORITY_LOWEST);
        mHandlerThread.start();
        mHandler = new SenderThreadHandler(mHandlerThread.getLooper());
    }

    static PingbackControl getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final PingbackControl instance = new PingbackControl();
    }

    private boolean sendToService(BasePingbackInfo basePingbackInfo) {
        boolean isSuccessed = PingbackClient.sendToService(basePingbackInfo);
        Log.v(TAG, "The result of pingback is " + isSuccessed);
        return isSuccessed;
    }

    /**
     * With a client set, the record is only converted and passed on; without one, operation
     * records with one of the three listed ct values are stored as important, which also writes
     * them to the backup file, and all others go to memory only. A send message is posted either
     * way, so the queue drains even when a client takes the record.
     */
    public void sendPingbackInfo(BasePingbackInfo mBasePingbackInfo) {
        if (client != null) {
            String arg = getPingbackContent(mBasePingbackInfo);
            client.sendPingback(arg);
        } else {
            if (mBasePingbackInfo != null) {
                if (mBasePingbackInfo instanceof OperationPingbackInfo) {
                    if (((OperationPingbackInfo) mBasePingbackInfo).getCt()
                            .equals("15021705_mltap")
                            || ((OperationPingbackInfo) mBasePingbackInfo)
                                    .getCt().equals("15021704_sglap")
                            || ((OperationPingbackInfo) mBasePingbackInfo)
                                    .getCt().equals("15021702_cnctap")) {
                        mPingbackCollector.enqueueImportant(mBasePingbackInfo);
                    } else {
                        mPingbackCollector.enqueue(mBasePingbackInfo);
                    }
                } else {
                    mPingbackCollector.enqueue(mBasePingbackInfo);
                }
            }
        }
        Message msg = mHandler.obtainMessage(MSG_SEND);
        mHandler.sendMessage(msg);
    }

    public void sendImportantPingback(BasePingbackInfo mBasePingbackInfo) {
        if (client != null) {
            String arg = getPingbackContent(mBasePingbackInfo);
            client.sendImportantPingback(arg);
        } else {
            if (mBasePingbackInfo != null) {
                mPingbackCollector.enqueueImportant(mBasePingbackInfo);
            }
        }
        Message msg = mHandler.obtainMessage(MSG_SEND);
        mHandler.sendMessage(msg);
    }

    /**
     * Clears the memory queue and stops the sender looper; records in the backup file stay there.
     */
    public void destroy() {
        mPingbackCollector.destroy();
        mHandlerThread.quit();
    }

    class SenderThreadHandler extends Handler {

        public SenderThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND:
                    BasePingbackInfo basePingbackInfo;
                    // dequeue gives null once the queue is empty and the backup adds nothing, or
                    // after destroy, which ends the loop.
                    while ((basePingbackInfo = mPingbackCollector.dequeue()) != null) {
                        boolean isSuccessed = sendToService(basePingbackInfo);
                        if (!isSuccessed) {
                            // Putting the failed record back at the head keeps the order, and the
                            // break stops retries until another send message arrives.
                            mPingbackCollector.addToHead(basePingbackInfo);
                            break;
                        } else {
                            mPingbackCollector
                                    .removePingbackFromBackUp(basePingbackInfo);
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Serializes the members map rather than the object, so the JSON keys are whatever
     * getMembersMap returns.
     */
    public String getPingbackContent(BasePingbackInfo basePingbackInfo) {
        Map<String, Object> map = basePingbackInfo.getMembersMap();
        return mGson.toJson(map);
    }

}
