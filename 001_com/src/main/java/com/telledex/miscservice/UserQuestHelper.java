/*
 * Holds a single lazily created helper that relays "UserQuest" requests through
 * MiscServiceHelper.statRequest and reports results to callers and to PromotionUIMessager. Every
 * request method does nothing and returns its default unless isDongle() returned true at
 * construction and onConnected has run. On such devices the constructor registers a receiver that
 * hides the promotion status when connectivity is lost or dreaming starts. onConnected and
 * "notifyActivityQimoUpdate" events refresh the cached mNotifyActivity that notifyActivityQimo
 * returns. getView lazily builds a StatisticsRover whose COMMUNICATOR sends the rover's requests
 * back through sendUserQuestRqst on the singleton.
 */
package com.telledex.miscservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.landerel.behaviorstat.core.StatisticsRover;
import com.telledex.behaviorstat.RoverBuilder;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.promotionui.PromotionUIMessager;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class UserQuestHelper {
    private static final String PROBE_NAME = "UserQuest";
    private static final String TAG = "UserQuestHelper";

    private static UserQuestHelper sInstance = null;

    /**
     * Converts each argument with toString() and keeps nulls, so args (1, null) become {"1",
     * null}. The private constructor runs only from instance(), so sInstance is already set before
     * getView can build a rover that calls this.
     */
    private static final StatisticsRover.Communicator COMMUNICATOR = new StatisticsRover.Communicator() {
        @Override
        public Object handleRequest(String event, Object... args) {
            String params[] = new String[args.length];
            for(int i = 0; i < params.length; i++) {
                params[i] = null == args[i] ? null : args[i].toString();
            }
            return sInstance.sendUserQuestRqst(event, params);
        }
    };

    /**
     * Set by onConnected and cleared by onDisConnected; every request method checks it before
     * sending anything.
     */
    private boolean isConnected = false;
    private StatisticsRover mRover;
    /**
     * Read once in the constructor and never changed, so the dongle gating is fixed for the life
     * of the singleton.
     */
    private boolean mIsDongle;

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The extra defaults to false, so a broadcast without it leaves the status shown.
                boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
                Log.d(TAG, "noConnectivity: " + noConnectivity);
                if (noConnectivity) {
                    //网络非链接状态
                    PromotionUIMessager.notify("status_update", "hide");
                }
            } else if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) {
                //进入待机
                Log.d(TAG, "ACTION_DREAMING_STARTED");
                //进入待机状态
                PromotionUIMessager.notify("status_update", "hide");
            }
        }
    };

    /**
     * The receiver is registered only on dongle devices, on the context from ContextUtil.
     */
    private UserQuestHelper() {
        mIsDongle = LandeRelFeatureUtils.getInstance().isDongle();
        if(mIsDongle){
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_DREAMING_STARTED);
            ContextUtil.getContext().registerReceiver(mConnectivityReceiver, filter);
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static UserQuestHelper instance() {
        if (null == sInstance) {
            sInstance = new UserQuestHelper();
        }

        return sInstance;
    }

    /**
     * Ignores events unless the device is a dongle and unionId equals PROBE_NAME.
     */
    void onStatisticsEvent(String unionId, String evtType, String... args){
        if(mIsDongle) {
            if(PROBE_NAME.equals(unionId)) {
                onNewUserQuestEvent(evtType, args);
            }
        }
    }

    void onConnected() {
        isConnected = true;
        if (mIsDongle) {
            // isConnected must be set first, because notifyActivityQimoInternal returns null while
            // it is false.
            mNotifyActivity = notifyActivityQimoInternal();
        }
    }

    /**
     * mNotifyActivity is not cleared here, so notifyActivityQimo keeps returning the last fetched
     * value.
     */
    void onDisConnected() {
        isConnected = false;
        if (!mIsDongle) {
        }
    }

    /**
     * Any other event type is ignored. "notifyRemoteUpdate" reads args[0], so it needs at least
     * one argument.
     */
    private void onNewUserQuestEvent(String evtType, String... args) {
        if("notifyActivityQimoUpdate".equals(evtType)) {
            mNotifyActivity = notifyActivityQimoInternal();
            Log.d(TAG, "notifyActivityQimoUpdate: " + mNotifyActivity);

            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();

        } else if("notifyRemoteUpdate".equals(evtType)) {
            PromotionUIMessager.notify("status_update", args[0]);

        }
    }

    private String sendUserQuestRqst(String event, String... args) {
        // Returns the raw reply string, which the public methods below either compare, parse as
        // JSON or pass on unchanged.
        return MiscServiceHelper.getInstance().statRequest(PROBE_NAME, event, args);
    }

    /**
     * Returns true only for the exact reply "true". The status is hidden after every request that
     * returns, and an exception is logged and leaves the result false.
     */
    public boolean joinActivityQimo(String id) {
        boolean ret = false;
        if (mIsDongle) {
            if(isConnected) {
                try {
                    String rev = sendUserQuestRqst("joinActivityQimo", id);
                    PromotionUIMessager.notify("status_update", "hide");
                    ret = "true".equals(rev);
                } catch(Exception e) {
                    Log.d(TAG, "joinActivityQimo exec fail, " + e.getMessage());
                }
            }
        }
        return ret;
    }


    public JsonElement getActivityQimo() {
        JsonElement data = null;
        if (mIsDongle) {
            if(isConnected) {
                try {
                    String rev = sendUserQuestRqst("getActivityQimo");
                    // Gson returns null for a null reply, so data stays null in that case.
                    data = mGson.fromJson(rev, JsonElement.class);
                } catch(Exception e) {
                    Log.d(TAG, "getActivityQimo exec fail, " + e.getMessage());
                }
            }
        }
        return data;
    }

    /**
     * Same request pattern as getActivityQimo; its only callers store the result in
     * mNotifyActivity.
     */
    private JsonElement notifyActivityQimoInternal() {
        JsonElement data = null;
        if (mIsDongle) {
            if(isConnected) {
                try {
                    String rev = sendUserQuestRqst("notifyActivityQimo");
                    data = mGson.fromJson(rev, JsonElement.class);
                } catch(Exception e) {
                    Log.d(TAG, "notifyActivityQimo exec fail, " + e.getMessage());
                }
            }
        }
        return data;
    }

    private JsonElement mNotifyActivity;
    /**
     * Returns the cached value without sending a new request.
     */
    public JsonElement notifyActivityQimo() {
        if (!mIsDongle) {
            return null;
        }
        return mNotifyActivity;
    }

    /**
     * Synchronized so only one rover is built. Later calls return that first rover even when they
     * pass a different context.
     */
    private synchronized StatisticsRover getRover(Context context) {
        if (null == mRover) {
            RoverBuilder builder = new RoverBuilder(context.getApplicationContext(), COMMUNICATOR);
            mRover = builder.setParams(new Class<?>[]{Context.class}, context).build();
        }

        return mRover;
    }

    private Gson mGson = new Gson();
    public String getDrawableStatus() {
        String result = "hide";
        if(mIsDongle) {
            if(isConnected) {
                try {
                    // A reply replaces the "hide" default exactly as received, null included. On
                    // an exception the default is kept.
                    result = sendUserQuestRqst("getDrawableStatus", "1");
                } catch(Exception e) {
                    Log.d(TAG, "getDrawableStatus exec fail, ", e);
                }
            }
        }
        return result;
    }

    /**
     * The rover's result is cast to View without a catch, so a result of another type would throw
     * here.
     */
    public View getView(Context context, String className){
        View view = null;
        if(mIsDongle) {
            if(isConnected) {
                StatisticsRover rover = getRover(context);
                if(null != rover) {
                    view = (View)rover.handleRequest("buildView", className, "1");
                }
            }
        }
        return view;
    }

    public void syncRemote(){
        if(mIsDongle) {
            if(isConnected) {
                try {
                    // The reply is discarded, and failures are only logged.
                    sendUserQuestRqst("syncRemote");
                } catch(Exception e) {
                    Log.d(TAG, "syncRemote exec fail, ", e);
                }
            }
        }
    }

    public void notifyMcDisplay(boolean visible){
        if(mIsDongle) {
            if(isConnected) {
                try {
                    // Sends "true" or "false".
                    sendUserQuestRqst("notifyMcDisplay", String.valueOf(visible));
                } catch(Exception e) {
                    Log.d(TAG, "notifyMcDisplay exec fail, ", e);
                }
            }
        }
    }
}
