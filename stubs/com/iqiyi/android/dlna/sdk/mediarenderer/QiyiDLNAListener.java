// Stand-in for the renderer SDK's QiyiDLNAListener, which is not served: a JSON message from a phone
// (private UPnP action, BLE or the cloud channel) and the buffer its reply goes into.
package com.iqiyi.android.dlna.sdk.mediarenderer;

public interface QiyiDLNAListener {
	void onReceiveSendMessage(int instanceId, String msg, StringBuffer reply);
}
