package com.iqiyi.android.dlna.sdk.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landerel.IPluginEntry;
import com.landerel.PushScreenPluginEntry;
import com.landerel.dlna.DLNAMedia;
import com.landerel.dlna.IDLNAController;
import com.landerel.qimo.IQimoConnectionListener;
import com.landerel.qimo.IQimoListener;
import com.landerel.qimo.IQimoQuickListener;
import com.landerel.qimo.IQimoReceiver;
import com.landerel.qimo.QimoHelper;
import com.landerel.qplay.IQPlayController;
import com.landerel.qplay.QPlayTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The push-screen plugin as the host wires it (plugin entry, qimo receiver commands), with the
 * renderer on 127.0.0.1 driven the way a phone does: SOAP actions, GENA events and the quick
 * channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushScreenRendererTest {
    private static final String LOCALHOST = "127.0.0.1";

    private final Recorder host = new Recorder();
    private IQimoReceiver receiver;
    private String location;

    @Before
    public void setUp() throws Exception {
        SsdpServer.port = freeUdpPort();
        IPluginEntry entry = new PushScreenPluginEntry();
        entry.setDLNAController(host);
        entry.setQPlayController(host);
        entry.setQimoCallback(host, host, host);
        receiver = entry.getQimoReceiver();
        receiver.controlCommand("init", "SN0001", "PCBA01");
        Boolean started = (Boolean) receiver.controlCommand("startQimoService", LOCALHOST, "3", "/nonexistent/dongle.png",
                "0b1e2c3d-0000-4000-8000-000000000001", 5L, "Living room", "", "", null, 0);
        assertTrue(started);
        location = QimoHelper.getInstance().getMediaRenderer().getLocation();
    }

    @After
    public void tearDown() {
        receiver.controlCommand("stopQimoService");
    }

    @Test
    public void setAVTransportUriAndPlayReachTheDlnaController() throws Exception {
        assertTrue(get(location).contains("<friendlyName>Living room</friendlyName>"));
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>Trailer</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://127.0.0.1:9/v.mp4</res></item></DIDL-Lite>";
        soap(AVTransport.TYPE, "AVTransport", "SetAVTransportURI", "InstanceID", "0",
                "CurrentURI", "http://127.0.0.1:9/v.mp4?a=1&b=2", "CurrentURIMetaData", didl);
        assertEquals("launchVideoPlayer", host.next());
        DLNAMedia media = (DLNAMedia) host.lastArgs[0];
        assertEquals("http://127.0.0.1:9/v.mp4?a=1&b=2", media.getUri());
        assertEquals("Trailer", media.getTitle());

        soap(AVTransport.TYPE, "AVTransport", "Play", "InstanceID", "0", "Speed", "1");
        assertEquals("resume", host.next());
        soap(AVTransport.TYPE, "AVTransport", "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", "00:01:30");
        assertEquals("onVideoPlayerSeek", host.next());
        assertEquals(90000, host.lastArgs[0]);

        String position = soap(AVTransport.TYPE, "AVTransport", "GetPositionInfo", "InstanceID", "0");
        assertTrue(position, position.contains("<RelTime>00:00:42</RelTime>"));
        assertTrue(position, position.contains("<TrackDuration>00:02:00</TrackDuration>"));
    }

    @Test
    public void qplayQueueIsKeptAndPlayedThroughTheQPlayController() throws Exception {
        soap(AVTransport.TYPE, "AVTransport", "SetAVTransportURI", "InstanceID", "0",
                "CurrentURI", "qplay://queue7", "CurrentURIMetaData", "");
        String tracks = "{\"TracksMetaData\":[" + track("11", "One") + "," + track("12", "Two") + "]}";
        String set = soap(MediaRenderer.QPLAY_TYPE, "QPlay", "SetTracksInfo", "QueueID", "queue7",
                "StartingIndex", "-1", "NextIndex", "1", "TracksMetaData", tracks);
        assertTrue(set, set.contains("<NumberOfSuccess>2</NumberOfSuccess>"));
        assertEquals("setNextMedia", host.next());
        assertEquals(Arrays.asList(2, 0, IPluginEntry.PlayMode.NORMAL), Arrays.asList(host.lastArgs));

        soap(AVTransport.TYPE, "AVTransport", "Seek", "InstanceID", "0", "Unit", "TRACK_NR", "Target", "2");
        soap(AVTransport.TYPE, "AVTransport", "Play", "InstanceID", "0", "Speed", "1");
        assertEquals("startPlayer", host.next());
        assertEquals("12", ((QPlayTrack) host.lastArgs[0]).songID);
        assertEquals("setNextMedia", host.next());
        assertEquals(Arrays.asList(2, 2, IPluginEntry.PlayMode.NORMAL), Arrays.asList(host.lastArgs));
        // the host reads the queue back by index while it queues the list
        assertEquals("One", ((QPlayTrack) receiver.controlCommand("getQPlayTrack", 0)).title);

        assertTrue(soap(MediaRenderer.QPLAY_TYPE, "QPlay", "GetTracksCount").contains("<NrTracks>2</NrTracks>"));
        String wrongQueue = soap(MediaRenderer.QPLAY_TYPE, "QPlay", "InsertTracks", "QueueID", "other",
                "StartingIndex", "1", "TracksMetaData", tracks);
        assertTrue(wrongQueue, wrongQueue.contains("<NumberOfSuccess>718</NumberOfSuccess>"));
    }

    @Test
    public void qimoMessageThroughThePrivateActionIsAnswered() throws Exception {
        String msg = "{\"type\":\"control\",\"control\":\"getvolume\",\"value\":{}}";
        String response = soap(MediaRenderer.PRIVATE_TYPE, "PrivateServer", "SendMessage", "InstanceID", "0", "Info", msg);
        assertEquals("onReceiveSendMessage", host.next());
        assertEquals(Arrays.asList(0, msg), Arrays.asList(host.lastArgs[0], host.lastArgs[1]));
        assertTrue(response, response.contains("<Result>{&quot;result&quot;:&quot;true&quot;}</Result>"));

        assertTrue(soap(AVTransport.TYPE, "AVTransport", "NoSuchAction", "InstanceID", "0")
                .contains("<errorCode>401</errorCode>"));
    }

    @Test
    public void subscribedPhoneIsAConnectedClientAndGetsNotifiedMessages() throws Exception {
        try (ServerSocket phone = new ServerSocket(0, 5, InetAddress.getByName(LOCALHOST))) {
            phone.setSoTimeout(5000);
            String reply = raw("SUBSCRIBE /PrivateServer/event HTTP/1.1\r\nHOST: x\r\nCALLBACK: <http://127.0.0.1:"
                    + phone.getLocalPort() + "/cb>\r\nNT: upnp:event\r\nTIMEOUT: Second-60\r\n\r\n");
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
            Matcher sid = Pattern.compile("SID: (\\S+)").matcher(reply);
            assertTrue(sid.find());
            assertEquals("onReceiveDeviceConnect", host.next());
            assertEquals(true, host.lastArgs[0]);
            assertEquals(Arrays.asList(LOCALHOST), receiver.controlCommand("getClientList"));
            assertTrue(acceptNotify(phone).contains("SEQ: 0"));

            receiver.controlCommand("NotifyMessage", "{\"state\":1}", false);
            String event = acceptNotify(phone);
            assertTrue(event, event.contains("SEQ: 1"));
            assertTrue(event, event.contains("<Message>{&quot;state&quot;:1}</Message>"));

            raw("UNSUBSCRIBE /PrivateServer/event HTTP/1.1\r\nHOST: x\r\nSID: " + sid.group(1) + "\r\n\r\n");
            assertEquals("onReceiveDeviceConnect", host.next());
            assertEquals(false, host.lastArgs[0]);
        }
    }

    @Test
    public void keyByteOnTheQuickChannelReachesTheQuickListener() throws Exception {
        Matcher m = Pattern.compile("<quicklySendPort>(\\d+)</quicklySendPort>").matcher(get(location));
        assertTrue(m.find());
        try (DatagramSocket phone = new DatagramSocket(new InetSocketAddress(LOCALHOST, 0))) {
            byte[] key = { 62, '9', '0' };
            phone.send(new DatagramPacket(key, key.length, InetAddress.getByName(LOCALHOST), Integer.parseInt(m.group(1))));
        }
        assertEquals("onQuicklySendMessageRecieved", host.next());
        assertTrue(Arrays.equals(new byte[] { 62, '9', '0' }, (byte[]) host.lastArgs[0]));
    }

    // ---- helpers ----

    private static String track(String id, String title) {
        return "{\"songID\":\"" + id + "\",\"title\":\"" + title + "\",\"trackURIs\":[\"http://127.0.0.1:9/" + id + ".mp3\"]}";
    }

    private String base() {
        return location.substring(0, location.indexOf("/description.xml"));
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return read(in);
        }
    }

    private String soap(String type, String service, String action, String... args) throws IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\">");
        for (int i = 0; i < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(UpnpServer.escape(args[i + 1])).append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "/" + service + "/control").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        try (InputStream i = in) {
            return read(i);
        }
    }

    /** A request the HTTP client can't send (SUBSCRIBE, UNSUBSCRIBE); the whole answer. */
    private String raw(String request) throws IOException {
        URL url = new URL(location);
        try (Socket s = new Socket(url.getHost(), url.getPort())) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return read(s.getInputStream());
        }
    }

    /** The next NOTIFY a subscribed phone gets, answered 200. */
    private static String acceptNotify(ServerSocket phone) throws IOException {
        try (Socket s = phone.accept()) {
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            String line;
            int length = 0;
            while ((line = UpnpServer.readLine(in)) != null && line.length() > 0) {
                head.append(line).append('\n');
                if (line.toUpperCase().startsWith("CONTENT-LENGTH:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            int off = 0;
            while (off < length) {
                off += in.read(body, off, length - off);
            }
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            return head + new String(body, StandardCharsets.UTF_8);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOCALHOST, 0))) {
            return s.getLocalPort();
        }
    }

    /**
     * The host's side: the DLNA and QPlay controllers and the qimo callbacks, recording each call by
     * name; the player queries are answered, not recorded: a 42 s position in a 2 min track, no
     * media source. Every qimo message is answered with {"result":"true"}.
     */
    static class Recorder implements IDLNAController, IQPlayController, IQimoListener, IQimoQuickListener,
            IQimoConnectionListener {
        private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
        Object[] lastArgs;

        String next() throws InterruptedException {
            Object[] call = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("no call to the host", call);
            lastArgs = (Object[]) call[1];
            return (String) call[0];
        }

        @Override
        public Object controlCommand(String cmd, Object... params) {
            if ("getCurrPos".equals(cmd)) {
                return 42000;
            } else if ("getDuration".equals(cmd)) {
                return 120000;
            } else if ("getMediaSource".equals(cmd)) {
                return "";
            }
            calls.add(new Object[] { cmd, params });
            return null;
        }

        @Override
        public void onReceiveSendMessage(int instanceId, String msg, StringBuffer reply) {
            calls.add(new Object[] { "onReceiveSendMessage", new Object[] { instanceId, msg } });
            reply.append("{\"result\":\"true\"}");
        }

        @Override
        public void onQuicklySendMessageRecieved(byte... data) {
            calls.add(new Object[] { "onQuicklySendMessageRecieved", new Object[] { data } });
        }

        @Override
        public void onReceiveDeviceConnect(boolean status) {
            calls.add(new Object[] { "onReceiveDeviceConnect", new Object[] { status } });
        }
    }
}
