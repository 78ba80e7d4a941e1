/*
 * A singleton that asks an external bound service for video url lists over Messenger IPC.
 * bindRemote creates, once, a low-priority HandlerThread whose Handler receives the replies and
 * hands each Bundle to the single current IVideoCallback. Requests go out through
 * MyServiceConnection.requestVideo, which reports null to the callback when no service messenger
 * exists or sending fails. fetchWoItem turns this into a blocking call: it binds, sends a
 * session-tagged request, retries every 2 seconds until a reply with the same session arrives, and
 * converts the reply into a map.
 */
package com.telledex.simpleplayer.unicom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.utils.ContextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UnicomContentProvider {
    private static final String TAG = "UnicomContentProvider";

    private static final String WO_PACKAGE_NAME = "tv.landerel.androidphone";
    private static final String WO_PACKAGE_SERVICE = "tv.landerel.androidphone.UnicomService";

    /**
     * This is the longest time fetchWoItem waits on its monitor for a reply.
     */
    private static final long WOFETCH_TIMEOUT = TimeUnit.SECONDS.toMillis(20);

    private static UnicomContentProvider instance;

    public interface IVideoCallback {
        public void onVideoResponse(Bundle videos);
    }

    private IVideoCallback mCallback;
    private String mSession;

    /**
     * initHolder sets this flag and nothing in this class clears it. Requests are skipped while it
     * is false, because the thread, handler and connection do not exist yet.
     */
    private boolean sIsInitialized = false;

    private HandlerThread mlocalThread;
    private Handler mHandler;
    private Messenger mMessenger;
    private MyServiceConnection mServiceConnection;
    
    private UnicomContentProvider() {
    }

    public static synchronized UnicomContentProvider getInstance() {
        return instance == null ? (instance = new UnicomContentProvider()) : instance;
    }

    /**
     * bindService is asynchronous and the service messenger appears only in onServiceConnected. A
     * request sent right after this call therefore gets a null response, which fetchWoItem answers
     * by retrying.
     */
    public void bindRemote() {
        initHolder();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(WO_PACKAGE_NAME, WO_PACKAGE_SERVICE));
        ContextUtil.getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * mServiceConnection exists only after bindRemote has run. The messenger is cleared here
     * because Android does not call onServiceDisconnected after unbindService.
     */
    public void releaseRemote() {
        ContextUtil.getContext().unbindService(mServiceConnection);
        mServiceConnection.disconnectService();
    }

    /**
     * Synchronized and guarded by the flag, so repeated calls to bindRemote reuse one thread and
     * one connection.
     */
    private synchronized void initHolder() {
        if (!sIsInitialized) {
            mlocalThread = new HandlerThread("UnicomThread", Process.THREAD_PRIORITY_LOWEST);
            mlocalThread.start();
            mHandler = new Handler(mlocalThread.getLooper(), new CallBack());
            mMessenger = new Messenger(mHandler);
            mServiceConnection = new MyServiceConnection();
            sIsInitialized = true;
        }
    }

    /**
     * Only checks that the service component resolves on the device; it does not bind.
     */
    public boolean remoteAvailable() {
        boolean avaliable = false;
        Intent intent = new Intent();
        ComponentName component = new ComponentName(WO_PACKAGE_NAME, WO_PACKAGE_SERVICE);
        intent.setComponent(component);
        List<ResolveInfo> result = ContextUtil.getContext().getPackageManager()
                .queryIntentServices(intent, 0);
        if (result != null && result.size() > 0) {
            avaliable = true;
            Log.d(TAG, "remoteAvailable true");
        } else {
            Log.d(TAG, "remoteAvailable false");
        }
        return avaliable;
    }

    /**
     * The session value is expected back under the same "session" key in the reply, which is how
     * fetchWoItem matches replies to calls.
     */
    private Bundle formParams(String session, String cid, String videoType, String[] program) {
        Bundle bundle = new Bundle();
        bundle.putString("session", session);
        bundle.putString("cid", cid);
        bundle.putString("videoType", videoType);
        bundle.putStringArray("program", program);

        return bundle;
    }

    /**
     * Each entry of reses becomes a key for the url at the same index, so reses {"a","b"} with
     * urls {"u1","u2"} gives {a=u1, b=u2}. Duplicate keys keep the last url. Missing, empty or
     * unequal arrays give null.
     */
    private Map<String, String> formItems(Bundle bundle) {
        Map<String, String> resList = null;
        String[] urls = bundle.getStringArray("urls");
        String[] reses = bundle.getStringArray("reses");

        if (urls == null || reses == null || urls.length == 0 || urls.length != reses.length) {
            return null;
        }

        final int size = urls.length;
        resList = new HashMap<String, String>();
        for (int i = 0; i < size; ++i) {
            resList.put(reses[i], urls[i]);
        }

        return resList;
    }

    private class MyServiceConnection implements ServiceConnection {
        private static final int MSG_REQUST_VIDEO = 1;

        private Messenger mServiceMessenger;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceMessenger = null;
            Log.d(TAG, "Service Disconnect " + (mServiceMessenger != null));
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceMessenger = new Messenger(service);
            Log.d(TAG, "Service Connected " + (mServiceMessenger != null));
        }

        public void requestVideo(Bundle bundle) {
            try {
                if (mServiceMessenger != null) {
                    Message m = Message.obtain();
                    m.what = MSG_REQUST_VIDEO;
                    m.obj = bundle;
                    // Setting replyTo makes the service's answer arrive in CallBack on the local
                    // handler thread.
                    m.replyTo = UnicomContentProvider.this.mMessenger;

                    mServiceMessenger.send(m);
                } else if (mCallback != null) {
                    mCallback.onVideoResponse(null);
                }
            } catch (Exception e) {
                Log.d(TAG, "requestVideo ecp", e);
                if (mCallback != null) {
                    mCallback.onVideoResponse(null);
                }
            }
        }

        public void disconnectService() {
            mServiceMessenger = null;
        }
    };

    public void getVideo(Bundle params) {
        getVideo(params, null);
    }

    private void setCallBack(IVideoCallback callback) {
        // The old callback is swapped out under the lock and then called with null outside it.
        // This releases a fetchWoItem call that is still waiting, because its callback notifies
        // when its session is no longer current.
        IVideoCallback tmp;
        synchronized (this) {
            tmp = mCallback;
            mCallback = callback;
        }
        if (tmp != null) {
            tmp.onVideoResponse(null);
        }
    }

    public void getVideo(Bundle params, IVideoCallback callback) {
        setCallBack(callback);
        // Before initHolder the request is dropped, while the new callback stays registered.
        if (sIsInitialized) {
            mServiceConnection.requestVideo(params);
        }
    }

    /**
     * This variant keeps the current callback, which is why the retries in fetchWoItem use it. It
     * needs initHolder to have run, since it uses mHandler.
     */
    public synchronized void getVideoDelayed(final Bundle bundle, final long interval) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sIsInitialized) {
                    mServiceConnection.requestVideo(bundle);
                }
            }
        }, interval);
    }

    public void getVideoDelayed(final Bundle bundle, final long interval,
            IVideoCallback callback) {
        setCallBack(callback);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sIsInitialized) {
                    mServiceConnection.requestVideo(bundle);
                }
            }
        }, interval);
    }

    /**
     * Forwards the obj of every incoming message, whatever its what, to the callback that is
     * current when the message is handled.
     */
    private class CallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            final Object obj = msg.obj;
            if (mCallback != null) {
                mCallback.onVideoResponse((obj == null) ? null : (Bundle) obj);
            }

            return true;
        }
    };

    // Blocks until the remote service answers for this session, a newer session starts, or the timeout elapses.
    public Map<String, String> fetchWoItem(String cidi, String[] programi) {
        // The elapsed-realtime string serves as the session id. Storing it in mSession marks every
        // earlier call as superseded.
        final String time = String.valueOf(SystemClock.elapsedRealtime());
        try {
            bindRemote();
            final Object monitor = new Object();
            Log.d(TAG, "fetchWoItem " + time + ":" + cidi);
            final String cid = cidi;
            // "6" is chosen when a non-empty program array is given, "1" otherwise.
            final String videoType = (programi != null && programi.length > 0) ? "6" : "1";
            final String[] program = programi;
            mSession = time;
            final Bundle[] response = new Bundle[1];
            final Bundle params = formParams(time, cid, videoType, program);
            // The monitor is held from registration until the wait starts. The callback also locks
            // it, so it cannot notify before the wait begins, and wait releases the lock.
            synchronized (monitor) {
                getVideo(params, new IVideoCallback() {
                    String session = time;

                    @Override
                    public void onVideoResponse(Bundle woVideos) {
                        synchronized (monitor) {
                            Log.d(TAG, session + " onVideoResponse " + woVideos);

                            // Sessions are compared by String object identity, so any newer call's
                            // session differs from this one.
                            if (session != mSession) {
                                monitor.notifyAll();
                            }

                            if (woVideos != null) {
                                String ses = woVideos.getString("session");
                                Log.d(TAG, session + " onVideoResponse --" + ses);
                                if (TextUtils.equals(session, ses)) {
                                    response[0] = woVideos;
                                    monitor.notifyAll();
                                } else {
                                    if (session != mSession) {
                                        monitor.notifyAll();
                                    } else {
                                        // A reply for another session while this call is still
                                        // current triggers the same request again after 2000 ms,
                                        // keeping this callback.
                                        getVideoDelayed(params, 2000);
                                    }
                                }
                            } else {
                                if (session != mSession) {
                                    monitor.notifyAll();
                                } else {
                                    // A null reply, for example when the service is not yet
                                    // connected, is retried the same way.
                                    getVideoDelayed(params, 2000);
                                }
                            }
                        }
                    }
                });

                // If a newer call replaced mSession before the wait, this call returns null
                // without waiting.
                if (time == mSession) {
                    monitor.wait(WOFETCH_TIMEOUT);
                    Log.d(TAG, time + "finish waiting");
                    if (time == mSession) {
                        return formItems(response[0]);
                    } else {
                        return null;
                    }
                }

                return null;
            }
        } catch (Exception e) {
            Log.d(TAG, time + " fetchWoItem excp", e);
        } finally {
            // Only the call that still owns the session unbinds and clears mSession, so a
            // superseded call does not release a connection a newer call is using.
            if (mSession == time) {
                try {
                    releaseRemote();
                } catch (Exception e) {
                    Log.d(TAG, time + " release excp: ", e);
                }
                mSession = null;
            }
        }

        return null;
    }
}
