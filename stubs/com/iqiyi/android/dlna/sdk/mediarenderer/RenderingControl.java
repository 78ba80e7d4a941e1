// Part of the stand-in for the renderer SDK, which is not served: the RenderingControl:1 service.
// Volume and mute actions go to the StandardDLNAListener; the volume the device reports is sent to
// subscribers as LastChange.
package com.iqiyi.android.dlna.sdk.mediarenderer;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class RenderingControl implements UpnpService.Handler {
	static final String TYPE = "urn:schemas-upnp-org:service:RenderingControl:1";
	static final String ID = "urn:upnp-org:serviceId:RenderingControl";

	private final MediaRenderer renderer;
	final UpnpService service;
	private int volume;
	private boolean mute;

	RenderingControl(MediaRenderer renderer) {
		this.renderer = renderer;
		service = new UpnpService(TYPE, ID, "RenderingControl", this)
				.action("GetVolume", "InstanceID,Channel", "CurrentVolume")
				.action("SetVolume", "InstanceID,Channel,DesiredVolume", "")
				.action("GetMute", "InstanceID,Channel", "CurrentMute")
				.action("SetMute", "InstanceID,Channel,DesiredMute", "")
				.action("ListPresets", "InstanceID", "CurrentPresetNameList")
				.action("SelectPreset", "InstanceID,PresetName", "")
				.evented("LastChange", lastChange());
	}

	/** The device's volume (0-100) and mute, as phones are told of them. */
	public void setVolumeState(int volume, boolean mute) {
		synchronized (this) {
			this.volume = volume;
			this.mute = mute;
		}
		Map<String, String> changed = new LinkedHashMap<String, String>();
		changed.put("LastChange", lastChange());
		service.setState("LastChange", changed.get("LastChange"));
		renderer.notifyChange(service, changed);
	}

	private synchronized String lastChange() {
		return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"" + renderer.getInstanceId()
				+ "\"><Volume channel=\"Master\" val=\"" + volume + "\"/><Mute channel=\"Master\" val=\""
				+ (mute ? 1 : 0) + "\"/><PresetNameList val=\"FactoryDefaults\"/></InstanceID></Event>";
	}

	@Override
	public Map<String, String> invoke(String action, Map<String, String> args, InetAddress from)
			throws UpnpService.ActionError {
		int id = MediaRenderer.intArg(args, "InstanceID");
		String channel = MediaRenderer.arg(args, "Channel");
		StandardDLNAListener l = renderer.getStandardDLNAListener();
		Map<String, String> out = new LinkedHashMap<String, String>();
		if ("GetVolume".equals(action)) {
			int v;
			synchronized (this) {
				v = volume;
			}
			out.put("CurrentVolume", String.valueOf(l != null ? l.GetVolume(id, channel) : v));
		} else if ("SetVolume".equals(action)) {
			int desired = MediaRenderer.intArg(args, "DesiredVolume");
			if (l != null) {
				l.SetVolume(id, channel, desired);
			}
		} else if ("GetMute".equals(action)) {
			boolean m;
			synchronized (this) {
				m = mute;
			}
			out.put("CurrentMute", (l != null ? l.GetMute(id, channel) : m) ? "1" : "0");
		} else if ("SetMute".equals(action)) {
			String desired = MediaRenderer.arg(args, "DesiredMute");
			if (l != null) {
				l.SetMute(id, channel, "1".equals(desired) || "true".equalsIgnoreCase(desired));
			}
		} else if ("ListPresets".equals(action)) {
			out.put("CurrentPresetNameList", "FactoryDefaults");
		}
		return out;
	}
}
