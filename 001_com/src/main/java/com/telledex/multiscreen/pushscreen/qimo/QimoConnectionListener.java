/*
 * Forwards each device connection change to the registered QimoCallbackListener;
 * setConnectionListener must run first, or onReceiveDeviceConnect throws NullPointerException.
 */
package com.telledex.multiscreen.pushscreen.qimo;

import com.landerel.qimo.IQimoConnectionListener;

public class QimoConnectionListener implements IQimoConnectionListener {

    private QimoCallbackListener mOnQimoListener;

    public void setConnectionListener(QimoCallbackListener listener) {
        mOnQimoListener = listener;
    }

    @Override
    public void onReceiveDeviceConnect(boolean status) {
        mOnQimoListener.onConnectionUpdate(status);
    }

}
