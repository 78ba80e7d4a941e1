/*
 * Relays connection state changes from the DLNA renderer SDK to a Qimo callback listener that must
 * be set beforehand.
 */
package com.telledex.qimo;

import com.iqiyi.android.dlna.sdk.mediarenderer.ControlPointConnectRendererListener;

public class QimoConnectionListener implements
        ControlPointConnectRendererListener {

    private QimoCallbackListener mOnQimoListener;

    public void setOnQimoConnectionListener(QimoCallbackListener listener) {

        mOnQimoListener = listener;
    }

    @Override
    public void onReceiveDeviceConnect(boolean isConnect) {
        // Requires setOnQimoConnectionListener to have been called first; until then
        // mOnQimoListener is null.
        mOnQimoListener.onConnectionUpdate(isConnect);
    }

}
