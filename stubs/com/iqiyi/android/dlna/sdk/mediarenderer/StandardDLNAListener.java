// Stand-in for the renderer SDK's StandardDLNAListener, which is not served: the AVTransport and
// RenderingControl actions a control point invokes, handed on with their arguments.
package com.iqiyi.android.dlna.sdk.mediarenderer;

public interface StandardDLNAListener {
	void SetAVTransportURI(int instanceID, String currentURI, DlnaMediaModel currentURIMetaData);

	void SetNextAVTransportURI(int instanceID, String nextURI, DlnaMediaModel nextAVTransportURIMetaData);

	void Play(int instanceID, String speed);

	void Pause(int instanceID);

	void Stop(int instanceID);

	/** target is the unit and the target joined by a space, e.g. "REL_TIME 00:01:30" or "TRACK_NR 3". */
	void Seek(int instanceID, int unit, String target);

	void Next(int instanceID);

	void Previous(int instanceID);

	void SetPlayMode(int instanceID, String newPlayMode);

	boolean GetMute(int instanceID, String channel);

	void SetMute(int instanceID, String channel, boolean desireMute);

	int GetVolume(int instanceID, String channel);

	void SetVolume(int instanceID, String channel, int desireVolume);
}
