// Part of the stand-in for the renderer SDK, which is not served: the renderer's HTTP side - the
// device description, SCPDs and icon, SOAP control (UPnP Device Architecture 1.0) and GENA
// subscriptions with their NOTIFY events.
package com.iqiyi.android.dlna.sdk.mediarenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.util.Debug;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class UpnpServer {

	/** What the server needs from the device it serves. */
	interface Device {
		String getDescriptionXml();

		/** Bytes of a file the description points at (the icon), or null. */
		byte[] getFile(String path);

		/** Called after a subscription to service was added or removed. */
		void onSubscribersChanged(UpnpService service);
	}

	private static final int DEFAULT_TIMEOUT_SECONDS = 1800;
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final Device device;
	private final List<UpnpService> services;
	private ServerSocket serverSocket;
	private ExecutorService workers;
	private ExecutorService eventSender;
	private volatile boolean running;

	UpnpServer(Device device, List<UpnpService> services) {
		this.device = device;
		this.services = services;
	}

	/** Listens on address, at a port of the system's choosing; returns the port. */
	synchronized int start(InetAddress address) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(address, 0));
		workers = Executors.newCachedThreadPool();
		eventSender = Executors.newSingleThreadExecutor();
		running = true;
		final ServerSocket ss = serverSocket;
		Thread acceptor = new Thread("UpnpHttpServer") {
			@Override
			public void run() {
				while (running) {
					try {
						final Socket s = ss.accept();
						workers.execute(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						});
					} catch (IOException e) {
						if (running) {
							Debug.message("accept failed: " + e);
						}
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	synchronized void stop() {
		running = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Debug.message("close failed: " + e);
			}
			serverSocket = null;
		}
		if (workers != null) {
			workers.shutdown();
			eventSender.shutdown();
		}
		for (UpnpService s : services) {
			synchronized (s) {
				s.subscribers.clear();
			}
		}
	}

	// ---- HTTP ----

	private static class Request {
		String method;
		String path;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] body = new byte[0];

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.US));
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(15000);
			Request req = read(s.getInputStream());
			if (req != null) {
				handle(req, s.getInetAddress(), s.getOutputStream());
			}
		} catch (IOException e) {
			Debug.message("http request failed: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				Debug.message("close failed: " + e);
			}
		}
	}

	private static Request read(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.length() == 0) {
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length < 2) {
			return null;
		}
		Request req = new Request();
		req.method = parts[0].toUpperCase(Locale.US);
		req.path = parts[1];
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
		}
		String length = req.header("content-length");
		if (length != null) {
			int n = Integer.parseInt(length.trim());
			req.body = new byte[n];
			int off = 0;
			while (off < n) {
				int r = in.read(req.body, off, n - off);
				if (r < 0) {
					break;
				}
				off += r;
			}
		}
		return req;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c < 0 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void respond(OutputStream out, String status, Map<String, String> headers, byte[] body)
			throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
		}
		sb.append("SERVER: ").append(SsdpServer.SERVER).append("\r\n");
		sb.append("CONTENT-LENGTH: ").append(body.length).append("\r\nCONNECTION: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	private static Map<String, String> contentType(String type) {
		Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("CONTENT-TYPE", type);
		return h;
	}

	private void handle(Request req, InetAddress from, OutputStream out) throws IOException {
		String path = req.path;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		if ("GET".equals(req.method) || "HEAD".equals(req.method)) {
			byte[] body = null;
			String type = "text/xml; charset=\"utf-8\"";
			if ("/description.xml".equals(path)) {
				body = device.getDescriptionXml().getBytes(StandardCharsets.UTF_8);
			} else if (service(path, "/scpd.xml") != null) {
				body = service(path, "/scpd.xml").scpd().getBytes(StandardCharsets.UTF_8);
			} else {
				body = device.getFile(path);
				type = "image/png";
			}
			if (body == null) {
				respond(out, "404 Not Found", null, new byte[0]);
			} else {
				respond(out, "200 OK", contentType(type), "HEAD".equals(req.method) ? new byte[0] : body);
			}
		} else if ("POST".equals(req.method) && service(path, "/control") != null) {
			control(service(path, "/control"), req, from, out);
		} else if ("SUBSCRIBE".equals(req.method) && service(path, "/event") != null) {
			subscribe(service(path, "/event"), req, from, out);
		} else if ("UNSUBSCRIBE".equals(req.method) && service(path, "/event") != null) {
			unsubscribe(service(path, "/event"), req, out);
		} else {
			respond(out, "404 Not Found", null, new byte[0]);
		}
	}

	private UpnpService service(String path, String suffix) {
		for (UpnpService s : services) {
			if (path.equals("/" + s.name + suffix)) {
				return s;
			}
		}
		return null;
	}

	// ---- SOAP ----

	private void control(UpnpService service, Request req, InetAddress from, OutputStream out) throws IOException {
		String action = null;
		Map<String, String> args = new LinkedHashMap<String, String>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(
					new InputSource(new StringReader(new String(req.body, StandardCharsets.UTF_8))));
			NodeList bodies = doc.getElementsByTagNameNS(SOAP_ENV, "Body");
			Element call = bodies.getLength() > 0 ? firstChild((Element) bodies.item(0)) : null;
			if (call != null) {
				action = call.getLocalName();
				for (Element arg = firstChild(call); arg != null; arg = next(arg)) {
					args.put(arg.getLocalName(), arg.getTextContent());
				}
			}
		} catch (Exception e) {
			Debug.message("bad SOAP request: " + e);
		}
		if (action == null || !service.hasAction(action)) {
			fault(out, 401, "Invalid Action");
			return;
		}
		try {
			Map<String, String> result = service.handler.invoke(action, args, from);
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"").append(SOAP_ENV)
					.append("\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
					.append(action).append("Response xmlns:u=\"").append(service.type).append("\">");
			if (result != null) {
				for (Map.Entry<String, String> r : result.entrySet()) {
					sb.append('<').append(r.getKey()).append('>').append(escape(r.getValue())).append("</")
							.append(r.getKey()).append('>');
				}
			}
			sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
			respond(out, "200 OK", contentType("text/xml; charset=\"utf-8\""), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (UpnpService.ActionError e) {
			fault(out, e.code, e.getMessage());
		} catch (RuntimeException e) {
			Debug.message(action + " failed: " + e);
			fault(out, 501, "Action Failed");
		}
	}

	private static void fault(OutputStream out, int code, String description) throws IOException {
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"" + SOAP_ENV
				+ "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
				+ "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
				+ "</errorCode><errorDescription>" + escape(description)
				+ "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
		respond(out, "500 Internal Server Error", contentType("text/xml; charset=\"utf-8\""),
				body.getBytes(StandardCharsets.UTF_8));
	}

	private static Element firstChild(Element e) {
		Node n = e.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static Element next(Element e) {
		Node n = e.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// ---- GENA ----

	private void subscribe(UpnpService service, Request req, InetAddress from, OutputStream out) throws IOException {
		long timeout = parseTimeout(req.header("timeout"));
		String sid = req.header("sid");
		UpnpService.Subscriber sub = null;
		if (sid != null) {
			// a renewal
			synchronized (service) {
				for (UpnpService.Subscriber s : service.subscribers) {
					if (s.sid.equals(sid)) {
						sub = s;
						s.expiresAt = System.currentTimeMillis() + timeout * 1000;
					}
				}
			}
			if (sub == null) {
				respond(out, "412 Precondition Failed", null, new byte[0]);
				return;
			}
		} else {
			List<String> callbacks = new ArrayList<String>();
			String cb = req.header("callback");
			if (cb != null) {
				for (String part : cb.split(">")) {
					int lt = part.indexOf('<');
					if (lt >= 0) {
						callbacks.add(part.substring(lt + 1).trim());
					}
				}
			}
			if (callbacks.isEmpty() || !"upnp:event".equalsIgnoreCase(req.header("nt"))) {
				respond(out, "412 Precondition Failed", null, new byte[0]);
				return;
			}
			sub = new UpnpService.Subscriber("uuid:" + UUID.randomUUID(), callbacks, from,
					System.currentTimeMillis() + timeout * 1000);
			synchronized (service) {
				service.subscribers.add(sub);
			}
		}
		Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("SID", sub.sid);
		h.put("TIMEOUT", "Second-" + timeout);
		respond(out, "200 OK", h, new byte[0]);
		if (sid == null) {
			device.onSubscribersChanged(service);
			// the initial event carries every evented variable
			send(service, sub, service.state());
		}
	}

	private void unsubscribe(UpnpService service, Request req, OutputStream out) throws IOException {
		String sid = req.header("sid");
		boolean removed = false;
		synchronized (service) {
			for (UpnpService.Subscriber s : new ArrayList<UpnpService.Subscriber>(service.subscribers)) {
				if (s.sid.equals(sid)) {
					removed = service.subscribers.remove(s);
				}
			}
		}
		respond(out, removed ? "200 OK" : "412 Precondition Failed", null, new byte[0]);
		if (removed) {
			device.onSubscribersChanged(service);
		}
	}

	private static long parseTimeout(String header) {
		if (header != null && header.toLowerCase(Locale.US).startsWith("second-")) {
			try {
				return Long.parseLong(header.substring("second-".length()).trim());
			} catch (NumberFormatException e) {
				// "infinite" or garbage: the default applies
			}
		}
		return DEFAULT_TIMEOUT_SECONDS;
	}

	/** Sends the changed variables to each live subscriber of service. */
	void notifyChange(UpnpService service, Map<String, String> changed) {
		service.subscriberHosts();
		List<UpnpService.Subscriber> subs;
		synchronized (service) {
			subs = new ArrayList<UpnpService.Subscriber>(service.subscribers);
		}
		for (UpnpService.Subscriber s : subs) {
			send(service, s, changed);
		}
	}

	private void send(final UpnpService service, final UpnpService.Subscriber sub, final Map<String, String> vars) {
		final ExecutorService sender = eventSender;
		if (sender == null || sender.isShutdown()) {
			return;
		}
		final long seq;
		synchronized (sub) {
			seq = sub.seq++;
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				StringBuilder body = new StringBuilder(
						"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
				for (Map.Entry<String, String> v : vars.entrySet()) {
					body.append("<e:property><").append(v.getKey()).append('>').append(escape(v.getValue()))
							.append("</").append(v.getKey()).append("></e:property>");
				}
				body.append("</e:propertyset>");
				if (!deliver(sub, seq, body.toString().getBytes(StandardCharsets.UTF_8))) {
					// a control point that can't be reached has gone away
					boolean removed;
					synchronized (service) {
						removed = service.subscribers.remove(sub);
					}
					if (removed) {
						device.onSubscribersChanged(service);
					}
				}
			}
		});
	}

	private static boolean deliver(UpnpService.Subscriber sub, long seq, byte[] body) {
		for (String callback : sub.callbacks) {
			try {
				URL url = new URL(callback);
				int port = url.getPort() > 0 ? url.getPort() : 80;
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(url.getHost(), port), 5000);
					s.setSoTimeout(5000);
					String path = url.getFile().length() == 0 ? "/" : url.getFile();
					String head = "NOTIFY " + path + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + port
							+ "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: "
							+ sub.sid + "\r\nSEQ: " + seq + "\r\nCONTENT-LENGTH: " + body.length
							+ "\r\nCONNECTION: close\r\n\r\n";
					OutputStream out = s.getOutputStream();
					out.write(head.getBytes(StandardCharsets.UTF_8));
					out.write(body);
					out.flush();
					String status = readLine(s.getInputStream());
					if (status != null && status.contains(" 200")) {
						return true;
					}
				} finally {
					s.close();
				}
			} catch (IOException e) {
				Debug.message("event to " + callback + " failed: " + e);
			}
		}
		return false;
	}
}
