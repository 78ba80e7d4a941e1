package com.landerel;

import com.landerel.airplay.IAirplayController;
import com.landerel.airplay.IAirplayReceiver;
import com.landerel.dlna.IDLNAController;
import com.landerel.qimo.IQimoConnectionListener;
import com.landerel.qimo.IQimoListener;
import com.landerel.qimo.IQimoQuickListener;
import com.landerel.qimo.IQimoReceiver;
import com.landerel.qplay.IQPlayController;

/**
 * Entry of the push-screen protocol plugin, as the host's PSPPluginManager loads it: the host hands
 * in its controllers and callbacks, the plugin hands back its receivers.
 */
public interface IPluginEntry {

    /**
     * Play order of a queue. The ordinal is stored and sent as the play mode number (0 normal,
     * 1 single loop), so the order must stay.
     */
    enum PlayMode {
        NORMAL, SINGLE_LOOP, LIST_LOOP, SHUFFLE
    }

    void loadNativeLibs(int hardwareVersion);

    void setAirplayController(IAirplayController controller);

    IAirplayReceiver getAirplayReceiver();

    void setDLNAController(IDLNAController controller);

    void setQPlayController(IQPlayController controller);

    void setQimoCallback(IQimoListener listener, IQimoQuickListener quickListener,
            IQimoConnectionListener connectionListener);

    IQimoReceiver getQimoReceiver();
}
