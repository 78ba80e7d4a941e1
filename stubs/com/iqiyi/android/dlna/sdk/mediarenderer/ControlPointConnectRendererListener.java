// Stand-in for the renderer SDK's ControlPointConnectRendererListener, which is not served: told
// true when the first phone subscribes to the renderer's messages and false when the last one leaves.
package com.iqiyi.android.dlna.sdk.mediarenderer;

public interface ControlPointConnectRendererListener {
	void onReceiveDeviceConnect(boolean isConnect);
}
