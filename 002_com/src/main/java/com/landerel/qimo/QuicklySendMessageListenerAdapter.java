/*
 * Singleton bridge from the SDK's quick-send callback to an IQimoQuickListener set by the app,
 * which receives the byte array unchanged.
 */
package com.landerel.qimo;

import com.iqiyi.android.dlna.sdk.mediarenderer.QuicklySendMessageListener;

public class QuicklySendMessageListenerAdapter implements QuicklySendMessageListener {

	private IQimoQuickListener qimoQuickListener;
	private static QuicklySendMessageListenerAdapter instance;

    public static synchronized QuicklySendMessageListenerAdapter getInstance() {
		if (instance == null)
			instance = new QuicklySendMessageListenerAdapter();

		return instance;
	}

	public void setQimoQuickListener(IQimoQuickListener qimoQuickListener) {
		this.qimoQuickListener = qimoQuickListener;
	}

	@Override
	public void onQuicklySendMessageRecieved(byte... msgArray) {
		// There is no null check, so setQimoQuickListener must run before the first message
		// arrives.
		qimoQuickListener.onQuicklySendMessageRecieved(msgArray);
	}

}
