package com.landerel.app.guide;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.landerel.app.BaseStatusActivity;
import com.landerel.app.R;
import com.landerel.app.utils.MultiChannelUtils;
import com.telledex.content.ContentUpdateService;

/**
 * Home screen. It hosts MainGehuaFragment on the Gehua channels and MainFragment otherwise, and
 * passes network and device-name changes on to the fragment.
 */
public class MainActivity extends BaseStatusActivity {

    /**
     * Implemented by the home fragments, which refresh their status views.
     */
    public interface StatusChangeListener {
        void onNetworkInfoChanged();

        void onLanderelNameChanged();
    }

    private StatusChangeListener mStatusChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Fragment fragment = MultiChannelUtils.isGehua() ? new MainGehuaFragment() : new MainFragment();
        mStatusChangeListener = (StatusChangeListener) fragment;
        getFragmentManager().beginTransaction().replace(R.id.main_fragment_contain, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The content service shows a downloaded update when the home screen comes back, and
        // installs it in the background after the home screen has left.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ContentUpdateService.ACTION_TO_FORGROUND));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ContentUpdateService.ACTION_TO_BACKGROUND));
    }

    @Override
    protected void onNetworkInfoChanged() {
        if (mStatusChangeListener != null) {
            mStatusChangeListener.onNetworkInfoChanged();
        }
    }

    @Override
    protected void onLanderelNameChanged() {
        if (mStatusChangeListener != null) {
            mStatusChangeListener.onLanderelNameChanged();
        }
    }
}
