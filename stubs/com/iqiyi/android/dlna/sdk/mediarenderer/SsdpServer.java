// Part of the stand-in for the renderer SDK, which is not served: SSDP discovery (UPnP Device
// Architecture 1.0, chapter 1) - answers M-SEARCH requests and announces the device with NOTIFY.
package com.iqiyi.android.dlna.sdk.mediarenderer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cybergarage.util.Debug;

class SsdpServer {
	static final String SERVER = "Android/" + android.os.Build.VERSION.RELEASE + " UPnP/1.0 MediaRenderer/1.0";
	static final String ADDRESS = "239.255.255.250";
	/** The SSDP port; a setting so that runs beside another renderer can move it. */
	static int port = 1900;
	private static final int MAX_AGE = 1800;

	/** What the device answers to: its root, UDN, device type and services. */
	interface Device {
		String getLocation();

		String getUDN();

		/** Every notification type the device stands for, root device first. */
		List<String> getTypes();

		String getDescriptionXmlMd5();
	}

	private final Device device;
	private MulticastSocket socket;
	private volatile boolean running;
	private boolean lan;

	SsdpServer(Device device) {
		this.device = device;
	}

	/**
	 * Listens on the SSDP port. A renderer on a loopback address listens there alone and announces
	 * nothing; on a LAN address it joins the SSDP group on that address's interface.
	 */
	synchronized void start(InetAddress address) throws IOException {
		socket = new MulticastSocket(null);
		socket.setReuseAddress(true);
		lan = !address.isLoopbackAddress();
		socket.bind(new InetSocketAddress(lan ? null : address, port));
		if (lan) {
			NetworkInterface nif = NetworkInterface.getByInetAddress(address);
			SocketAddress group = new InetSocketAddress(InetAddress.getByName(ADDRESS), port);
			socket.joinGroup(group, nif);
			if (nif != null) {
				socket.setNetworkInterface(nif);
			}
			socket.setTimeToLive(4);
		}
		running = true;
		final MulticastSocket s = socket;
		Thread listener = new Thread("SsdpServer") {
			@Override
			public void run() {
				byte[] buf = new byte[2048];
				while (running) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						s.receive(p);
						onPacket(s, new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), p.getSocketAddress());
					} catch (IOException e) {
						if (running) {
							Debug.message("ssdp receive failed: " + e);
						}
					}
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
		sendNotify("ssdp:alive");
	}

	synchronized void stop() {
		if (socket == null) {
			return;
		}
		sendNotify("ssdp:byebye");
		running = false;
		socket.close();
		socket = null;
	}

	/** Sends the device's NOTIFY messages to the SSDP group. */
	synchronized void sendNotify(String nts) {
		if (!lan || socket == null) {
			return;
		}
		for (String nt : device.getTypes()) {
			StringBuilder sb = new StringBuilder("NOTIFY * HTTP/1.1\r\nHOST: " + ADDRESS + ":" + port + "\r\n");
			if ("ssdp:alive".equals(nts)) {
				sb.append("CACHE-CONTROL: max-age=").append(MAX_AGE).append("\r\nLOCATION: ")
						.append(device.getLocation()).append("\r\nSERVER: ").append(SERVER).append("\r\n");
			}
			sb.append("NT: ").append(nt).append("\r\nNTS: ").append(nts).append("\r\nUSN: ").append(usn(nt)).append("\r\n\r\n");
			send(socket, sb.toString(), new InetSocketAddress(ADDRESS, port));
		}
	}

	private String usn(String type) {
		return type.equals(device.getUDN()) ? type : device.getUDN() + "::" + type;
	}

	private void onPacket(MulticastSocket s, String msg, SocketAddress from) {
		if (!msg.startsWith("M-SEARCH")) {
			return;
		}
		String st = null;
		boolean discover = false;
		for (String line : msg.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = line.substring(0, colon).trim().toUpperCase(Locale.US);
			String value = line.substring(colon + 1).trim();
			if ("ST".equals(name)) {
				st = value;
			} else if ("MAN".equals(name)) {
				discover = value.contains("ssdp:discover");
			}
		}
		if (st == null || !discover) {
			return;
		}
		List<String> matches = new ArrayList<String>();
		if ("ssdp:all".equals(st)) {
			matches.addAll(device.getTypes());
		} else if (device.getTypes().contains(st)) {
			matches.add(st);
		}
		for (String type : matches) {
			String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + MAX_AGE + "\r\nEXT:\r\nLOCATION: "
					+ device.getLocation() + "\r\nSERVER: " + SERVER + "\r\nST: " + type + "\r\nUSN: " + usn(type)
					+ "\r\nX-DESCRIPTION-MD5: " + device.getDescriptionXmlMd5() + "\r\n\r\n";
			send(s, reply, from);
		}
	}

	private static void send(MulticastSocket s, String msg, SocketAddress to) {
		byte[] data = msg.getBytes(StandardCharsets.UTF_8);
		try {
			s.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			Debug.message("ssdp send to " + to + " failed: " + e);
		}
	}
}
