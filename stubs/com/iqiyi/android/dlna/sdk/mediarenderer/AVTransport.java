// Part of the stand-in for the renderer SDK, which is not served: the AVTransport:1 service. Its
// actions go to the StandardDLNAListener; the transport state the player reports is kept here,
// answered to GetTransportInfo/GetPositionInfo and sent to subscribers as LastChange.
package com.iqiyi.android.dlna.sdk.mediarenderer;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class AVTransport implements UpnpService.Handler {
	static final String TYPE = "urn:schemas-upnp-org:service:AVTransport:1";
	static final String ID = "urn:upnp-org:serviceId:AVTransport";
	private static final String TIME_ZERO = "00:00:00";
	/** Seek units as StandardDLNAListener.Seek gets them; any other unit is 0. */
	private static final String[] SEEK_UNITS = { "", "REL_TIME", "ABS_TIME", "TRACK_NR", "ABS_COUNT", "REL_COUNT" };

	private final MediaRenderer renderer;
	final UpnpService service;

	private String transportState = "NO_MEDIA_PRESENT";
	private String currentURI = "";
	private String currentURIMetaData = "";
	private String nextURI = "";
	private String nextURIMetaData = "";
	private String trackURI = "";
	private String trackMetaData = "";
	private int track;
	private String playMode = "NORMAL";

	AVTransport(MediaRenderer renderer) {
		this.renderer = renderer;
		service = new UpnpService(TYPE, ID, "AVTransport", this)
				.action("SetAVTransportURI", "InstanceID,CurrentURI,CurrentURIMetaData", "")
				.action("SetNextAVTransportURI", "InstanceID,NextURI,NextURIMetaData", "")
				.action("Play", "InstanceID,Speed", "")
				.action("Pause", "InstanceID", "")
				.action("Stop", "InstanceID", "")
				.action("Seek", "InstanceID,Unit,Target", "")
				.action("Next", "InstanceID", "")
				.action("Previous", "InstanceID", "")
				.action("SetPlayMode", "InstanceID,NewPlayMode", "")
				.action("GetTransportInfo", "InstanceID", "CurrentTransportState,CurrentTransportStatus,CurrentSpeed")
				.action("GetPositionInfo", "InstanceID",
						"Track,TrackDuration,TrackMetaData,TrackURI,RelTime,AbsTime,RelCount,AbsCount")
				.action("GetMediaInfo", "InstanceID",
						"NrTracks,MediaDuration,CurrentURI,CurrentURIMetaData,NextURI,NextURIMetaData,PlayMedium,RecordMedium,WriteStatus")
				.action("GetTransportSettings", "InstanceID", "PlayMode,RecQualityMode")
				.action("GetDeviceCapabilities", "InstanceID", "PlayMedia,RecMedia,RecQualityModes")
				.action("GetCurrentTransportActions", "InstanceID", "Actions")
				.evented("LastChange", lastChange(null));
	}

	/**
	 * Reports the player's state (PLAYING, PAUSED_PLAYBACK, STOPPED...). A null url keeps the current
	 * track; escapedMetaData, when given, is the track metadata as the LastChange event carries it.
	 */
	public void setPlayingState(String state, String url, int track, String metaData, String escapedMetaData) {
		synchronized (this) {
			transportState = state;
			if (url != null) {
				trackURI = url;
				this.track = track;
				trackMetaData = metaData == null ? "" : metaData;
			}
		}
		Map<String, String> changed = new LinkedHashMap<String, String>();
		changed.put("LastChange", lastChange(url == null ? null : escapedMetaData));
		service.setState("LastChange", changed.get("LastChange"));
		renderer.notifyChange(service, changed);
	}

	private synchronized String lastChange(String escapedMetaData) {
		StringBuilder sb = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"")
				.append(renderer.getInstanceId()).append("\">");
		attr(sb, "TransportState", transportState);
		attr(sb, "AVTransportURI", currentURI);
		attr(sb, "CurrentTrackURI", trackURI);
		attr(sb, "CurrentTrack", String.valueOf(track));
		if (escapedMetaData != null) {
			sb.append("<CurrentTrackMetaData val=\"").append(escapedMetaData).append("\"/>");
		}
		attr(sb, "CurrentPlayMode", playMode);
		return sb.append("</InstanceID></Event>").toString();
	}

	private static void attr(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append(" val=\"").append(UpnpServer.escape(value)).append("\"/>");
	}

	@Override
	public Map<String, String> invoke(String action, Map<String, String> args, InetAddress from)
			throws UpnpService.ActionError {
		int id = MediaRenderer.intArg(args, "InstanceID");
		StandardDLNAListener l = renderer.getStandardDLNAListener();
		Map<String, String> out = new LinkedHashMap<String, String>();
		if ("SetAVTransportURI".equals(action)) {
			String uri = MediaRenderer.arg(args, "CurrentURI");
			String meta = MediaRenderer.arg(args, "CurrentURIMetaData");
			synchronized (this) {
				currentURI = uri;
				currentURIMetaData = meta;
				trackURI = uri;
				trackMetaData = meta;
				track = 1;
			}
			DlnaMediaModel model = DlnaMediaModel.parse(meta);
			model.setUrl(uri);
			if (l != null) {
				l.SetAVTransportURI(id, uri, model);
			}
		} else if ("SetNextAVTransportURI".equals(action)) {
			String uri = MediaRenderer.arg(args, "NextURI");
			String meta = MediaRenderer.arg(args, "NextURIMetaData");
			synchronized (this) {
				nextURI = uri;
				nextURIMetaData = meta;
			}
			DlnaMediaModel model = DlnaMediaModel.parse(meta);
			model.setUrl(uri);
			if (l != null) {
				l.SetNextAVTransportURI(id, uri, model);
			}
		} else if ("Play".equals(action)) {
			if (l != null) {
				l.Play(id, MediaRenderer.arg(args, "Speed"));
			}
		} else if ("Pause".equals(action)) {
			if (l != null) {
				l.Pause(id);
			}
		} else if ("Stop".equals(action)) {
			if (l != null) {
				l.Stop(id);
			}
		} else if ("Seek".equals(action)) {
			String unit = MediaRenderer.arg(args, "Unit");
			int unitCode = 0;
			for (int i = 1; i < SEEK_UNITS.length; i++) {
				if (SEEK_UNITS[i].equals(unit)) {
					unitCode = i;
				}
			}
			if (l != null) {
				l.Seek(id, unitCode, unit + " " + MediaRenderer.arg(args, "Target"));
			}
		} else if ("Next".equals(action)) {
			if (l != null) {
				l.Next(id);
			}
		} else if ("Previous".equals(action)) {
			if (l != null) {
				l.Previous(id);
			}
		} else if ("SetPlayMode".equals(action)) {
			String mode = MediaRenderer.arg(args, "NewPlayMode");
			synchronized (this) {
				playMode = mode;
			}
			if (l != null) {
				l.SetPlayMode(id, mode);
			}
		} else if ("GetTransportInfo".equals(action)) {
			synchronized (this) {
				out.put("CurrentTransportState", transportState);
			}
			out.put("CurrentTransportStatus", "OK");
			out.put("CurrentSpeed", "1");
		} else if ("GetPositionInfo".equals(action)) {
			AVTransportListener av = renderer.getAVTransportListener();
			String position = av != null ? av.getPosition() : TIME_ZERO;
			String duration = av != null ? av.getTrackDuration() : TIME_ZERO;
			synchronized (this) {
				out.put("Track", String.valueOf(track));
				out.put("TrackDuration", duration);
				out.put("TrackMetaData", trackMetaData);
				out.put("TrackURI", trackURI);
			}
			out.put("RelTime", position);
			out.put("AbsTime", position);
			out.put("RelCount", "2147483647");
			out.put("AbsCount", "2147483647");
		} else if ("GetMediaInfo".equals(action)) {
			AVTransportListener av = renderer.getAVTransportListener();
			synchronized (this) {
				out.put("NrTracks", currentURI.length() == 0 ? "0" : "1");
				out.put("MediaDuration", av != null ? av.getTrackDuration() : TIME_ZERO);
				out.put("CurrentURI", currentURI);
				out.put("CurrentURIMetaData", currentURIMetaData);
				out.put("NextURI", nextURI);
				out.put("NextURIMetaData", nextURIMetaData);
			}
			out.put("PlayMedium", "NETWORK");
			out.put("RecordMedium", "NOT_IMPLEMENTED");
			out.put("WriteStatus", "NOT_IMPLEMENTED");
		} else if ("GetTransportSettings".equals(action)) {
			synchronized (this) {
				out.put("PlayMode", playMode);
			}
			out.put("RecQualityMode", "NOT_IMPLEMENTED");
		} else if ("GetDeviceCapabilities".equals(action)) {
			out.put("PlayMedia", "NETWORK");
			out.put("RecMedia", "NOT_IMPLEMENTED");
			out.put("RecQualityModes", "NOT_IMPLEMENTED");
		} else if ("GetCurrentTransportActions".equals(action)) {
			out.put("Actions", "Play,Pause,Stop,Seek,Next,Previous");
		}
		return out;
	}
}
