package com.landerel.qimo;

import com.iqiyi.android.dlna.sdk.mediarenderer.ControlPointConnectRendererListener;

/**
 * Single bridge from the SDK's connect callback to the host's listener; a later
 * setConnectionListener replaces the earlier one.
 */
public class QimoConnectionListener implements ControlPointConnectRendererListener {

	private IQimoConnectionListener connectionListener;
	private static QimoConnectionListener instance;

	public static synchronized QimoConnectionListener getInstance() {
		if (instance == null)
			instance = new QimoConnectionListener();

		return instance;
	}

	public void setConnectionListener(IQimoConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	@Override
	public void onReceiveDeviceConnect(boolean isConnect) {
		// The listener must be set before the first phone connects; this call has no null check.
		connectionListener.onReceiveDeviceConnect(isConnect);
	}

}
