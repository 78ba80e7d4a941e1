/*
 * Callback for short messages, each decoded into a single command byte.
 */
package com.iqiyi.android.dlna.sdk.mediarenderer;

public interface QuicklySendMessageListener {
	public void onQuicklySendMessageRecieved(byte... cmd);
}
