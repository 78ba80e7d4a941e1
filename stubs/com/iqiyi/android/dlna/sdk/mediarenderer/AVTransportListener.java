// Stand-in for the renderer SDK's AVTransportListener, which is not served: where GetPositionInfo
// takes the player's position and duration from, as H:MM:SS text.
package com.iqiyi.android.dlna.sdk.mediarenderer;

public interface AVTransportListener {
	String getPosition();

	String getTrackDuration();
}
