package com.landerel.qplay;

import java.util.List;

/**
 * One track of a QPlay queue, mapped by Gson from the phone's TracksMetaData JSON.
 */
public class QPlayTrack {
	public String album;
	public String albumArtURI;
	public String creator;
	public String duration;
	public String lyric;
	public String protocolInfo;
	public String songID;
	public String tag;
	public String title;
	public List<String> trackURIs;
}
