package com.landerel;

import android.util.Log;

import com.landerel.airplay.AirplayReceiver;
import com.landerel.airplay.IAirplayController;
import com.landerel.airplay.IAirplayReceiver;
import com.landerel.dlna.IDLNAController;
import com.landerel.dlna.StandardDLNAListenerImpl;
import com.landerel.qimo.IQimoConnectionListener;
import com.landerel.qimo.IQimoListener;
import com.landerel.qimo.IQimoQuickListener;
import com.landerel.qimo.IQimoReceiver;
import com.landerel.qimo.QiyiDLNAListenerAdapter;
import com.landerel.qimo.QimoConnectionListener;
import com.landerel.qimo.QuicklySendMessageListenerAdapter;
import com.landerel.qimo.SimpleQimoReceiver;
import com.landerel.qplay.IQPlayController;
import com.landerel.qplay.QPlayListenerImpl;

/**
 * Entry of the push-screen protocol plugin: the host's controllers and callbacks go to the
 * plugin's listeners, and the host drives the renderer through the qimo receiver and the AirPlay
 * receiver through the AirPlay one.
 */
public class PushScreenPluginEntry implements IPluginEntry {
    private static final String TAG = "PushScreenPluginEntry";

    private final AirplayReceiver mAirplayReceiver = new AirplayReceiver();
    private IQimoReceiver mQimoReceiver;

    /**
     * The plugin's parts run on the JVM alone and bring no native library.
     */
    @Override
    public void loadNativeLibs(int hardwareVersion) {
        Log.d(TAG, "loadNativeLibs, hardware version " + hardwareVersion);
    }

    @Override
    public void setAirplayController(IAirplayController controller) {
        mAirplayReceiver.setAirplayController(controller);
    }

    @Override
    public IAirplayReceiver getAirplayReceiver() {
        return mAirplayReceiver;
    }

    @Override
    public void setDLNAController(IDLNAController controller) {
        StandardDLNAListenerImpl.setDLNAController(controller);
    }

    @Override
    public void setQPlayController(IQPlayController controller) {
        QPlayListenerImpl.getInstance().setQPlayController(controller);
    }

    @Override
    public void setQimoCallback(IQimoListener listener, IQimoQuickListener quickListener,
            IQimoConnectionListener connectionListener) {
        QiyiDLNAListenerAdapter.getInstance().setQimoListener(listener);
        QuicklySendMessageListenerAdapter.getInstance().setQimoQuickListener(quickListener);
        QimoConnectionListener.getInstance().setConnectionListener(connectionListener);
    }

    @Override
    public synchronized IQimoReceiver getQimoReceiver() {
        if (mQimoReceiver == null) {
            mQimoReceiver = new SimpleQimoReceiver();
        }
        return mQimoReceiver;
    }
}
