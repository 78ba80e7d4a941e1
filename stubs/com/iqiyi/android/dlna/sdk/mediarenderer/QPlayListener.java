// Stand-in for the renderer SDK's QPlayListener, which is not served: the QPlay service's queue,
// lyric and network actions. Indices are 1-based text as the phone sends them; a String result is
// the action's output value.
package com.iqiyi.android.dlna.sdk.mediarenderer;

public interface QPlayListener {
	void onQPlayAuthReceived(String seed);

	void onSetNetworkReceived(String ssid, String key, String authAlgo, String cipherAlgo);

	String onSetTracksInfoReceived(String queueID, String startingIndex, String nextIndex, String tracksMetaData);

	String onInsertTracksReceived(String queueID, String startingIndex, String tracksMetaData);

	String onRemoveTracksReceived(String queueID, String startingIndex, String numberOfTracks);

	String onRemoveAllTracksReceived(String queueID, String updateID);

	String onGetTracksInfoReceived(String startingIndex, String numberOfTracks);

	String onGetTracksCountReceived();

	String onGetMaxTracksReceived();

	String onGetLyricSupportTypeReceived();

	void onSetLyricReceived(String songID, String lyricType, String lyric);
}
