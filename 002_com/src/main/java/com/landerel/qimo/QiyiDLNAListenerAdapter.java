package com.landerel.qimo;

import com.iqiyi.android.dlna.sdk.mediarenderer.QiyiDLNAListener;

/**
 * Single bridge from the SDK's JSON message callback to the host's listener; a later
 * setQimoListener replaces the earlier one.
 */
public class QiyiDLNAListenerAdapter implements QiyiDLNAListener {

	private IQimoListener qimoListener;
	private static QiyiDLNAListenerAdapter instance;

	public static synchronized QiyiDLNAListenerAdapter getInstance() {
		if (instance == null)
			instance = new QiyiDLNAListenerAdapter();

		return instance;
	}

	public void setQimoListener(IQimoListener qimoListener) {
		this.qimoListener = qimoListener;
	}

	@Override
	public void onReceiveSendMessage(int instanceId, String msg, StringBuffer reply) {
		// The listener must be set before the first message arrives; this call has no null check.
		qimoListener.onReceiveSendMessage(instanceId, msg, reply);
	}

}
