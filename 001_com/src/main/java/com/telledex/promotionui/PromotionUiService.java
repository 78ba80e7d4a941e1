/*
 * Android service that owns the promotion state. onCreate builds one StateProperties, creates the
 * promotion UIs that share it, initializes them and then publishes them to PromotionUIInserter and
 * the prop to PromotionUIMessager. onDestroy unpublishes both before destroying the UIs. Bound
 * clients in the same process can cast the returned binder to PUService to get the same prop.
 */
package com.telledex.promotionui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telledex.promotionui.uis.VideoErrorPromotionUI;
import com.telledex.promotionui.uis.VideoFinishPromotionUI;
import com.telledex.promotionui.uis.VideoPausePromotionUI;
import com.telledex.promotionui.uis.VideoPlayPromotionUI;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;
import java.util.List;

public class PromotionUiService extends Service {

    private final static String TAG = "PromotionUiService";
    private final static String PROP_TAG = "PromotionProp";
    private List<EmbeddedPromotionUI> mEmbeddedUIs;
    private Binder mBinder;
    private List<StandalonePromotionUI> mFloatUIs;
    private StateProperties mProp;

    public class PUService extends Binder {

        public StateProperties getProp() {
            return mProp;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        mProp = new StateProperties(PROP_TAG);
        mBinder = new PUService();
        mEmbeddedUIs = new ArrayList<EmbeddedPromotionUI>();
        mFloatUIs = new ArrayList<StandalonePromotionUI>();
        // The UI lists must be filled before the initialize loops run and before
        // PromotionUIInserter copies them into its key map.
        registerPromotionUI();

        for (EmbeddedPromotionUI ui : mEmbeddedUIs) {
            ui.initialize();
        }

        for (StandalonePromotionUI ui : mFloatUIs) {
            ui.initialize();
        }

        PromotionUIInserter.setPromotionUIs(mEmbeddedUIs);
        PromotionUIMessager.setProp(mProp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Clearing the static entry points first stops callers from reaching UIs that are about to
        // be destroyed.
        PromotionUIMessager.setProp(null);
        PromotionUIInserter.setPromotionUIs(null);
        for (EmbeddedPromotionUI ui : mEmbeddedUIs) {
            ui.destory();
        }

        for (StandalonePromotionUI ui : mFloatUIs) {
            ui.destory();
        }
    }

    private void registerPromotionUI() {
        // UIs are registered only on dongle devices that fail the theme-device check. Otherwise
        // both lists stay empty, PromotionUIInserter keeps no map and no floating UI exists.
        if (LandeRelFeatureUtils.getInstance().isDongle() && !DeviceUtils.isCMCCThemeDevice()) {
            mEmbeddedUIs.add(new VideoPausePromotionUI(mProp));
            mEmbeddedUIs.add(new VideoErrorPromotionUI(mProp));
            mEmbeddedUIs.add(new VideoPlayPromotionUI(mProp));
            mFloatUIs.add(new VideoFinishPromotionUI(mProp, this));
        }
    }
}
