// Part of the stand-in for the renderer SDK, which is not served: one UPnP service of the renderer -
// its actions (for the SCPD), the SOAP handler they go to, and its evented state with the control
// points subscribed to it (GENA).
package com.iqiyi.android.dlna.sdk.mediarenderer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UpnpService {

	/** Answers one SOAP action: output arguments by name, in order. */
	interface Handler {
		Map<String, String> invoke(String action, Map<String, String> args, InetAddress from) throws ActionError;
	}

	/** A UPnP error answered as a SOAP fault, e.g. 401 Invalid Action. */
	static class ActionError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ActionError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	static class Subscriber {
		final String sid;
		final List<String> callbacks;
		final InetAddress from;
		volatile long expiresAt;
		long seq;

		Subscriber(String sid, List<String> callbacks, InetAddress from, long expiresAt) {
			this.sid = sid;
			this.callbacks = callbacks;
			this.from = from;
			this.expiresAt = expiresAt;
		}
	}

	final String type;
	final String id;
	final String name;
	final Handler handler;
	private final Map<String, String[][]> actions = new LinkedHashMap<String, String[][]>();
	private final Map<String, String> evented = new LinkedHashMap<String, String>();
	final List<Subscriber> subscribers = new ArrayList<Subscriber>();

	/** name is the path the service is reached under: /name/scpd.xml, /name/control, /name/event. */
	UpnpService(String type, String id, String name, Handler handler) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.handler = handler;
	}

	/** in and out are comma-separated argument names. */
	UpnpService action(String action, String in, String out) {
		actions.put(action, new String[][] { split(in), split(out) });
		return this;
	}

	/** A state variable sent to subscribers on each change, with its first value. */
	UpnpService evented(String variable, String value) {
		synchronized (evented) {
			evented.put(variable, value);
		}
		return this;
	}

	boolean hasAction(String action) {
		return actions.containsKey(action);
	}

	void setState(String variable, String value) {
		synchronized (evented) {
			evented.put(variable, value);
		}
	}

	Map<String, String> state() {
		synchronized (evented) {
			return new LinkedHashMap<String, String>(evented);
		}
	}

	/** Hosts of the subscriptions that have not run out. */
	synchronized Set<String> subscriberHosts() {
		long now = System.currentTimeMillis();
		Set<String> hosts = new LinkedHashSet<String>();
		for (Subscriber s : new ArrayList<Subscriber>(subscribers)) {
			if (s.expiresAt < now) {
				subscribers.remove(s);
			} else {
				hosts.add(s.from.getHostAddress());
			}
		}
		return hosts;
	}

	String scpd() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">")
				.append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		Set<String> variables = new LinkedHashSet<String>();
		for (Map.Entry<String, String[][]> a : actions.entrySet()) {
			sb.append("<action><name>").append(a.getKey()).append("</name><argumentList>");
			for (int dir = 0; dir < 2; dir++) {
				for (String arg : a.getValue()[dir]) {
					String variable = "A_ARG_TYPE_" + arg;
					variables.add(variable);
					sb.append("<argument><name>").append(arg).append("</name><direction>")
							.append(dir == 0 ? "in" : "out").append("</direction><relatedStateVariable>")
							.append(variable).append("</relatedStateVariable></argument>");
				}
			}
			sb.append("</argumentList></action>");
		}
		sb.append("</actionList><serviceStateTable>");
		for (String variable : state().keySet()) {
			sb.append("<stateVariable sendEvents=\"yes\"><name>").append(variable)
					.append("</name><dataType>string</dataType></stateVariable>");
		}
		for (String variable : variables) {
			sb.append("<stateVariable sendEvents=\"no\"><name>").append(variable)
					.append("</name><dataType>string</dataType></stateVariable>");
		}
		return sb.append("</serviceStateTable></scpd>").toString();
	}

	private static String[] split(String names) {
		return names.length() == 0 ? new String[0] : names.split(",");
	}
}
