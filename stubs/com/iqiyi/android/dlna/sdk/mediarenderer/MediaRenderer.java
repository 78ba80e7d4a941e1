// Stand-in for the renderer SDK's MediaRenderer, which is not served: a small UPnP MediaRenderer:1
// device written from its callers. SSDP makes it findable, its HTTP server gives the description
// and takes SOAP actions for AVTransport, RenderingControl, ConnectionManager, QPlay and a private
// service whose SendMessage action carries a phone's JSON message (with the reply as its result).
// Key bytes come in on a UDP quick channel; BLE and the cloud push channel end in the same
// listeners.
package com.iqiyi.android.dlna.sdk.mediarenderer;

import android.content.Context;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.DeviceName;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;

import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;

public class MediaRenderer implements UpnpServer.Device, SsdpServer.Device {
	private static final String TAG = "MediaRenderer";
	static final String PRIVATE_TYPE = "urn:schemas-upnp-org:service:PrivateServer:1";
	static final String QPLAY_TYPE = "urn:schemas-tencent-com:service:QPlay:1";
	static final String CONNECTION_MANAGER_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1";
	/** The instance id a JSON message over BLE is handed on with. */
	static final int BLE_INSTANCE_ID = 1;

	private final int deviceVersion;
	private final int instanceId;
	private final AVTransport mAVTransport;
	private final RenderingControl mRenderingControl;
	private final UpnpService mConnectionManager;
	private final UpnpService mQPlay;
	private final UpnpService mPrivate;
	private final List<UpnpService> mServices = new ArrayList<UpnpService>();

	private String friendlyName = "";
	private String manufacture = "";
	private String manufactureURL = "";
	private String modelDescription = "";
	private String modelName = "";
	private String modelURL = "";
	private String qplayCapability;
	private String serverIP;
	private DeviceName deviceName;
	private long marketChannel;
	private int dongleVersion;
	private int featureBitmap;
	private String linkedIp;
	private long linkedNanoTime;
	private String serialNumber;
	private String pcba;
	private IconList iconList = new IconList();
	private String iconPath;
	private boolean quicklySend;
	private String udn = "uuid:" + UUID.randomUUID();
	private String descriptionXml = "";
	private String descriptionXmlMd5 = "";

	private StandardDLNAListener mStandardDLNAListener;
	private QPlayListener mQPlayListener;
	private AVTransportListener mAVTransportListener;
	private QiyiDLNAListener mQiyiDLNAListener;
	private QuicklySendMessageListener mQuicklySendMessageListener;
	private ControlPointConnectRendererListener mConnectListener;
	private boolean mConnected;

	private UpnpServer mHttpServer;
	private SsdpServer mSsdpServer;
	private DatagramSocket mQuickSocket;
	private String mLocation;
	private BleControllerServer mBleServer;

	/** deviceVersion is the MediaRenderer device type's version, instanceId the AVTransport instance. */
	public MediaRenderer(int deviceVersion, int instanceId) {
		this.deviceVersion = deviceVersion;
		this.instanceId = instanceId;
		mAVTransport = new AVTransport(this);
		mRenderingControl = new RenderingControl(this);
		mConnectionManager = new UpnpService(CONNECTION_MANAGER_TYPE, "urn:upnp-org:serviceId:ConnectionManager",
				"ConnectionManager", new UpnpService.Handler() {
					@Override
					public Map<String, String> invoke(String action, Map<String, String> args, InetAddress from) {
						return connectionManager(action);
					}
				}).action("GetProtocolInfo", "", "Source,Sink")
				.action("GetCurrentConnectionIDs", "", "ConnectionIDs")
				.action("GetCurrentConnectionInfo", "ConnectionID",
						"RcsID,AVTransportID,ProtocolInfo,PeerConnectionManager,PeerConnectionID,Direction,Status");
		mQPlay = new UpnpService(QPLAY_TYPE, "urn:tencent-com:serviceId:QPlay", "QPlay", new UpnpService.Handler() {
			@Override
			public Map<String, String> invoke(String action, Map<String, String> args, InetAddress from) {
				return qplay(action, args);
			}
		}).action("SetTracksInfo", "QueueID,StartingIndex,NextIndex,TracksMetaData", "NumberOfSuccess")
				.action("InsertTracks", "QueueID,StartingIndex,TracksMetaData", "NumberOfSuccess")
				.action("RemoveTracks", "QueueID,StartingIndex,NumberOfTracks", "NumberOfSuccess")
				.action("RemoveAllTracks", "QueueID,UpdateID", "NumberOfSuccess")
				.action("GetTracksInfo", "StartingIndex,NumberOfTracks", "TracksMetaData")
				.action("GetTracksCount", "", "NrTracks")
				.action("GetMaxTracks", "", "MaxTracks")
				.action("QPlayAuth", "Seed", "")
				.action("SetNetwork", "SSID,Key,AuthAlgo,CipherAlgo", "")
				.action("GetLyricSupportType", "", "LyricType")
				.action("SetLyric", "SongID,LyricType,Lyric", "");
		mPrivate = new UpnpService(PRIVATE_TYPE, "urn:upnp-org:serviceId:PrivateServer", "PrivateServer",
				new UpnpService.Handler() {
					@Override
					public Map<String, String> invoke(String action, Map<String, String> args, InetAddress from) {
						Map<String, String> out = new LinkedHashMap<String, String>();
						out.put("Result", sendMessage(intArg(args, "InstanceID"), arg(args, "Info")));
						return out;
					}
				}).action("SendMessage", "InstanceID,Info", "Result").evented("Message", "");
	}

	// ---- identity and description ----

	public void setFriendlyName(String name) {
		friendlyName = name == null ? "" : name;
	}

	public void setManufacture(String s) {
		manufacture = s;
	}

	public void setManufactureURL(String s) {
		manufactureURL = s;
	}

	public void setModelDescription(String s) {
		modelDescription = s;
	}

	public void setModelName(String s) {
		modelName = s;
	}

	public void setModelURL(String s) {
		modelURL = s;
	}

	/** The QPlay version the device declares; the QPlay service is offered only when one is set. */
	public void setQPlaySoftwareCapability(String capability) {
		qplayCapability = capability;
	}

	/** The address the renderer serves and announces on. */
	public void setServerIP(String ip) {
		serverIP = ip;
	}

	public String getInterfaceAddress() {
		return serverIP;
	}

	public void setIQIYIDEVICE(DeviceName name) {
		deviceName = name;
	}

	public void setTVGUOMARKETCHANNEL(long channel) {
		marketChannel = channel;
	}

	public void setDONGLEVERSION(int version) {
		dongleVersion = version;
	}

	public void setTVGUOFEATUREBITMAP(int bitmap) {
		featureBitmap = bitmap;
	}

	/** The phone address the device was linked from, and System.nanoTime() of the linking. */
	public void setLINKEDIP(String ip, long nanoTimeStamp) {
		linkedIp = ip;
		linkedNanoTime = nanoTimeStamp;
	}

	public void setTVGUOSN(String sn) {
		serialNumber = sn;
	}

	public void setTVGUOPCBA(String pcba) {
		this.pcba = pcba;
	}

	public void setIconList(IconList list) {
		iconList = list == null ? new IconList() : list;
	}

	/** The file the icons of the icon list are served from. */
	public void setIconPath(String path) {
		iconPath = path;
	}

	/** Whether the UDP quick channel for key bytes is opened on start(). */
	public void setQuicklySend(boolean enable) {
		quicklySend = enable;
	}

	/** Sets the device's UDN from uuid and builds its description anew. */
	public void initialize(String uuid) {
		if (uuid != null && uuid.length() > 0) {
			udn = uuid.startsWith("uuid:") ? uuid : "uuid:" + uuid;
		}
		setDescriptionXmlContent("");
	}

	/** The cached description; "" makes the next getDescriptionXml() build it anew. */
	public synchronized void setDescriptionXmlContent(String xml) {
		descriptionXml = xml == null ? "" : xml;
	}

	@Override
	public synchronized String getDescriptionXml() {
		if (descriptionXml.length() == 0) {
			descriptionXml = buildDescription();
		}
		return descriptionXml;
	}

	/** Sent along with search answers, so a phone sees the description changed without fetching it. */
	public void setDescriptionXmlMd5(String md5) {
		descriptionXmlMd5 = md5;
	}

	@Override
	public String getDescriptionXmlMd5() {
		return descriptionXmlMd5;
	}

	private String buildDescription() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
				.append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\"")
				.append(" xmlns:qq=\"http://www.tencent.com\"><specVersion><major>1</major><minor>0</minor></specVersion><device>");
		element(sb, "deviceType", deviceType());
		element(sb, "friendlyName", friendlyName);
		element(sb, "manufacturer", manufacture);
		element(sb, "manufacturerURL", manufactureURL);
		element(sb, "modelDescription", modelDescription);
		element(sb, "modelName", modelName);
		element(sb, "modelURL", modelURL);
		element(sb, "UDN", udn);
		element(sb, "dlna:X_DLNADOC", "DMR-1.50");
		if (qplayCapability != null) {
			element(sb, "qq:X_QPlay_SoftwareCapability", qplayCapability);
		}
		if (deviceName != null) {
			element(sb, "deviceKind", deviceName.getValue());
		}
		element(sb, "marketChannel", String.valueOf(marketChannel));
		element(sb, "dongleVersion", String.valueOf(dongleVersion));
		element(sb, "featureBitmap", String.valueOf(featureBitmap));
		if (linkedIp != null) {
			element(sb, "linkedIp", linkedIp);
			element(sb, "linkedAgeMs", String.valueOf((System.nanoTime() - linkedNanoTime) / 1000000));
		}
		if (serialNumber != null) {
			element(sb, "serialNumber", serialNumber);
		}
		if (pcba != null) {
			element(sb, "pcba", pcba);
		}
		DatagramSocket quick = mQuickSocket;
		if (quick != null) {
			element(sb, "quicklySendPort", String.valueOf(quick.getLocalPort()));
		}
		if (!iconList.isEmpty()) {
			sb.append("<iconList>");
			for (Icon icon : iconList) {
				sb.append("<icon><mimetype>image/png</mimetype><width>").append(icon.getWidth()).append("</width><height>")
						.append(icon.getHeight()).append("</height><depth>").append(icon.getDepth()).append("</depth><url>/")
						.append(UpnpServer.escape(icon.getURL())).append("</url></icon>");
			}
			sb.append("</iconList>");
		}
		sb.append("<serviceList>");
		for (UpnpService s : services()) {
			sb.append("<service><serviceType>").append(s.type).append("</serviceType><serviceId>").append(s.id)
					.append("</serviceId><SCPDURL>/").append(s.name).append("/scpd.xml</SCPDURL><controlURL>/")
					.append(s.name).append("/control</controlURL><eventSubURL>/").append(s.name)
					.append("/event</eventSubURL></service>");
		}
		return sb.append("</serviceList></device></root>").toString();
	}

	private static void element(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(UpnpServer.escape(value)).append("</").append(name).append('>');
	}

	private String deviceType() {
		return "urn:schemas-upnp-org:device:MediaRenderer:" + deviceVersion;
	}

	private List<UpnpService> services() {
		List<UpnpService> list = new ArrayList<UpnpService>(
				Arrays.asList(mAVTransport.service, mRenderingControl.service, mConnectionManager, mPrivate));
		if (qplayCapability != null) {
			list.add(mQPlay);
		}
		return list;
	}

	@Override
	public byte[] getFile(String path) {
		for (Icon icon : iconList) {
			if (path.equals("/" + icon.getURL()) && iconPath != null) {
				try {
					return Files.readAllBytes(new File(iconPath).toPath());
				} catch (IOException e) {
					Log.w(TAG, "no icon at " + iconPath);
				}
			}
		}
		return null;
	}

	// ---- listeners ----

	public void setStandardDLNAListener(StandardDLNAListener l) {
		mStandardDLNAListener = l;
	}

	public void setQPlayListener(QPlayListener l) {
		mQPlayListener = l;
	}

	public void setAVTransportListener(AVTransportListener l) {
		mAVTransportListener = l;
	}

	public void setQiyiDLNAListener(QiyiDLNAListener l) {
		mQiyiDLNAListener = l;
	}

	public void setQuicklySendMessageListener(QuicklySendMessageListener l) {
		mQuicklySendMessageListener = l;
	}

	public void setControlPointConnectRendererListener(ControlPointConnectRendererListener l) {
		mConnectListener = l;
	}

	StandardDLNAListener getStandardDLNAListener() {
		return mStandardDLNAListener;
	}

	AVTransportListener getAVTransportListener() {
		return mAVTransportListener;
	}

	int getInstanceId() {
		return instanceId;
	}

	public AVTransport getAVTransport() {
		return mAVTransport;
	}

	public RenderingControl getRenderingControl() {
		return mRenderingControl;
	}

	// ---- start and stop ----

	/** Serves and announces the device on the server IP; false when it can't. */
	public synchronized boolean start() {
		stop();
		if (serverIP == null || serverIP.length() == 0) {
			Log.e(TAG, "no server IP");
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(serverIP);
			mServices.clear();
			mServices.addAll(services());
			if (quicklySend) {
				startQuickChannel(address);
			}
			setDescriptionXmlContent("");
			mHttpServer = new UpnpServer(this, mServices);
			int port = mHttpServer.start(address);
			mLocation = "http://" + (address.getHostAddress().contains(":") ? "[" + address.getHostAddress() + "]"
					: address.getHostAddress()) + ":" + port + "/description.xml";
			mSsdpServer = new SsdpServer(this);
			mSsdpServer.start(address);
			Log.i(TAG, "renderer at " + mLocation);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "start failed: " + e);
			stop();
			return false;
		}
	}

	public synchronized boolean stop() {
		if (mSsdpServer != null) {
			mSsdpServer.stop();
			mSsdpServer = null;
		}
		if (mHttpServer != null) {
			mHttpServer.stop();
			mHttpServer = null;
		}
		if (mQuickSocket != null) {
			mQuickSocket.close();
			mQuickSocket = null;
		}
		setConnected(false);
		return true;
	}

	private void startQuickChannel(InetAddress address) throws IOException {
		final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0));
		mQuickSocket = socket;
		Thread t = new Thread("QuicklySendChannel") {
			@Override
			public void run() {
				byte[] buf = new byte[512];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						QuicklySendMessageListener l = mQuicklySendMessageListener;
						if (l != null) {
							l.onQuicklySendMessageRecieved(Arrays.copyOf(p.getData(), p.getLength()));
						}
					} catch (IOException e) {
						if (!socket.isClosed()) {
							Log.w(TAG, "quick channel: " + e);
						}
					} catch (RuntimeException e) {
						Log.e(TAG, "quick message failed: " + e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Override
	public String getLocation() {
		return mLocation;
	}

	@Override
	public String getUDN() {
		return udn;
	}

	@Override
	public List<String> getTypes() {
		List<String> types = new ArrayList<String>();
		types.add("upnp:rootdevice");
		types.add(udn);
		types.add(deviceType());
		for (UpnpService s : mServices) {
			types.add(s.type);
		}
		return types;
	}

	// ---- phones ----

	void notifyChange(UpnpService service, Map<String, String> changed) {
		UpnpServer server = mHttpServer;
		if (server != null) {
			server.notifyChange(service, changed);
		}
	}

	@Override
	public void onSubscribersChanged(UpnpService service) {
		if (service == mPrivate) {
			setConnected(!mPrivate.subscriberHosts().isEmpty());
		}
	}

	private void setConnected(boolean connected) {
		ControlPointConnectRendererListener l;
		synchronized (this) {
			if (mConnected == connected) {
				return;
			}
			mConnected = connected;
			l = mConnectListener;
		}
		if (l != null) {
			l.onReceiveDeviceConnect(connected);
		}
	}

	/** Addresses of the phones subscribed to the renderer's messages. */
	public Vector<String> getClientList() {
		Set<String> hosts = mPrivate.subscriberHosts();
		// subscriptions that ran out are gone from the list: the connection state follows it
		setConnected(!hosts.isEmpty());
		return new Vector<String>(hosts);
	}

	/**
	 * Sends a JSON message to the subscribed phones; an online message also goes to the phones
	 * reached through the cloud push channel and over BLE.
	 */
	public void NotifyMessage(String json, boolean isOnline) {
		Map<String, String> changed = new LinkedHashMap<String, String>();
		changed.put("Message", json);
		mPrivate.setState("Message", json);
		notifyChange(mPrivate, changed);
		if (isOnline) {
			PushServiceController.getInstance().notifyAsync(json);
			BleControllerServer ble = mBleServer;
			if (ble != null) {
				ble.send(null, json);
			}
		}
	}

	private String sendMessage(int instance, String json) {
		QiyiDLNAListener l = mQiyiDLNAListener;
		StringBuffer reply = new StringBuffer();
		if (l != null && json != null) {
			l.onReceiveSendMessage(instance, json, reply);
		}
		return reply.toString();
	}

	/**
	 * A message written by a phone over BLE: a JSON message, answered over BLE, or a key byte in
	 * decimal or 0x-hex text for the quick channel.
	 */
	public void dispatchBleCommand(String cmd) {
		if (cmd == null) {
			return;
		}
		String msg = cmd.trim();
		if (msg.startsWith("{")) {
			String reply = sendMessage(BLE_INSTANCE_ID, msg);
			BleControllerServer ble = mBleServer;
			if (reply.length() > 0 && ble != null) {
				ble.send(null, reply);
			}
		} else {
			QuicklySendMessageListener l = mQuicklySendMessageListener;
			try {
				if (l != null) {
					l.onQuicklySendMessageRecieved(Byte.decode(msg));
				}
			} catch (NumberFormatException e) {
				Log.w(TAG, "unknown BLE command: " + msg);
			}
		}
	}

	// ---- BLE ----

	/** Starts the BLE server in mode, or moves a running one to mode. */
	public synchronized boolean startBleModule(Context context, int mode, int version, int featureBitMap, String name) {
		if (mBleServer != null) {
			mBleServer.updateMode(mode, version, featureBitMap, name);
			return true;
		}
		BleControllerServer server = new BleControllerServer(this, context);
		if (!server.init(mode, version, featureBitMap, name)) {
			return false;
		}
		mBleServer = server;
		return true;
	}

	public synchronized boolean stopBleModule() {
		if (mBleServer == null) {
			return false;
		}
		boolean result = mBleServer.deinit();
		mBleServer = null;
		return result;
	}

	// ---- cloud push channel ----

	public void setImHost(String host) {
		PushServiceController.getInstance().setImHost(host);
	}

	/** Signs in to the cloud push channel, whose messages end in the same listeners as the LAN's. */
	public boolean startPushService(Context context, String devType, String devID, String uidType,
			String deviceVersion, String deviceName, String bitmap, String pcba, String market) {
		PushServiceController push = PushServiceController.getInstance();
		push.setUuid(udn.substring("uuid:".length()));
		push.setShortMessageListener(mQuicklySendMessageListener);
		push.setLongMessageListener(mQiyiDLNAListener);
		return push.start(context, devType, devID, uidType, deviceVersion, deviceName, bitmap, pcba, market);
	}

	public boolean stopPushService() {
		return PushServiceController.getInstance().stop();
	}

	public ConcurrentSkipListSet getPushServiceClients() {
		return PushServiceController.getInstance().getClients();
	}

	// ---- other services ----

	private Map<String, String> connectionManager(String action) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if ("GetProtocolInfo".equals(action)) {
			out.put("Source", "");
			out.put("Sink", "http-get:*:*:*");
		} else if ("GetCurrentConnectionIDs".equals(action)) {
			out.put("ConnectionIDs", "0");
		} else {
			out.put("RcsID", "0");
			out.put("AVTransportID", "0");
			out.put("ProtocolInfo", "");
			out.put("PeerConnectionManager", "");
			out.put("PeerConnectionID", "-1");
			out.put("Direction", "Input");
			out.put("Status", "OK");
		}
		return out;
	}

	private Map<String, String> qplay(String action, Map<String, String> a) {
		QPlayListener l = mQPlayListener;
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (l == null) {
			return out;
		}
		if ("SetTracksInfo".equals(action)) {
			out.put("NumberOfSuccess", l.onSetTracksInfoReceived(arg(a, "QueueID"), arg(a, "StartingIndex"),
					arg(a, "NextIndex"), arg(a, "TracksMetaData")));
		} else if ("InsertTracks".equals(action)) {
			out.put("NumberOfSuccess",
					l.onInsertTracksReceived(arg(a, "QueueID"), arg(a, "StartingIndex"), arg(a, "TracksMetaData")));
		} else if ("RemoveTracks".equals(action)) {
			out.put("NumberOfSuccess",
					l.onRemoveTracksReceived(arg(a, "QueueID"), arg(a, "StartingIndex"), arg(a, "NumberOfTracks")));
		} else if ("RemoveAllTracks".equals(action)) {
			out.put("NumberOfSuccess", l.onRemoveAllTracksReceived(arg(a, "QueueID"), arg(a, "UpdateID")));
		} else if ("GetTracksInfo".equals(action)) {
			out.put("TracksMetaData", l.onGetTracksInfoReceived(arg(a, "StartingIndex"), arg(a, "NumberOfTracks")));
		} else if ("GetTracksCount".equals(action)) {
			out.put("NrTracks", l.onGetTracksCountReceived());
		} else if ("GetMaxTracks".equals(action)) {
			out.put("MaxTracks", l.onGetMaxTracksReceived());
		} else if ("QPlayAuth".equals(action)) {
			l.onQPlayAuthReceived(arg(a, "Seed"));
		} else if ("SetNetwork".equals(action)) {
			l.onSetNetworkReceived(arg(a, "SSID"), arg(a, "Key"), arg(a, "AuthAlgo"), arg(a, "CipherAlgo"));
		} else if ("GetLyricSupportType".equals(action)) {
			out.put("LyricType", l.onGetLyricSupportTypeReceived());
		} else if ("SetLyric".equals(action)) {
			l.onSetLyricReceived(arg(a, "SongID"), arg(a, "LyricType"), arg(a, "Lyric"));
		}
		return out;
	}

	static String arg(Map<String, String> args, String name) {
		String v = args.get(name);
		return v == null ? "" : v;
	}

	static int intArg(Map<String, String> args, String name) {
		try {
			return Integer.parseInt(arg(args, name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
