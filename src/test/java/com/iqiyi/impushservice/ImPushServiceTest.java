package com.iqiyi.impushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.iqiyi.commom.data.BasicPushInitParam;
import com.iqiyi.commom.manager.GlobalManager;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;
import com.iqiyi.impushservice.constants.ImPushDataConst;
import com.iqiyi.impushservice.manager.QiyiPushManager;
import com.iqiyi.impushservice.proto.nano.PushPacket;
import com.iqiyi.impushservice.receiver.PushMessageReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.pushservice.PushServiceMsgReceiver;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DomainConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * The push client against an IM server on 127.0.0.1: the connect handshake, pushed messages
 * turned into MESSAGE broadcasts for PushMessageReceiver, acknowledgements and reconnecting; and
 * the app's start of it (QimoHandler) with its cloud hosts pointed here by DomainConfig rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImPushServiceTest {

    private static final short APP_ID = 1023;
    private static final String QIYI_DEVICE_ID = "dev1";
    private static final long WAIT_MS = 20000;

    private ImServer server;
    private Application app;
    private final RecordingReceiver receiver = new RecordingReceiver();

    @Before
    public void setUp() throws IOException {
        server = new ImServer();
        System.setProperty("hcim.host", "127.0.0.1");
        System.setProperty("hcim.port", String.valueOf(server.port()));
        app = RuntimeEnvironment.getApplication();
        // the app's own push receiver shares the message filter: this test records in its place
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof PushServiceMsgReceiver) {
                app.unregisterReceiver(w.getBroadcastReceiver());
            }
        }
        IntentFilter filter = new IntentFilter(ImPushDataConst.ACTION_MESSAGE);
        filter.addAction(ImPushDataConst.ACTION_RECEIVE);
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void startPushClient() {
        GlobalManager.init(new BasicPushInitParam(app, APP_ID, APP_ID, QIYI_DEVICE_ID, null, "1.0",
                app.getPackageName(), ImPushDataConst.PLATFORM_ID, null, null, null));
        QiyiPushManager.startWork();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void connectSendsPushConnectAndAnnouncesTheConnection() throws Exception {
        startPushClient();
        PushPacket.PushConnect connect = server.nextConnect();
        assertEquals(APP_ID + QIYI_DEVICE_ID, connect.iPushToken);
        assertEquals(QIYI_DEVICE_ID, connect.deviceid);
        assertEquals(APP_ID, connect.appid);
        assertEquals(ImPushDataConst.PLATFORM_ID, connect.platform);
        assertEquals("1.0", connect.appVersion);

        awaitTrue(() -> receiver.connectedPushTypes.contains(ImPushDataConst.CHANNEL));
    }

    @Test
    public void pushedMessagesReachTheReceiverOnceAndAreAckedWhenAsked() throws Exception {
        startPushClient();
        server.nextConnect();
        awaitTrue(() -> !receiver.connectedPushTypes.isEmpty());

        String first = "{\"message\":\"{\\\"id\\\":\\\"n1\\\"}\"}";
        String second = "{\"message\":\"{\\\"id\\\":\\\"n2\\\"}\"}";
        server.push(70, ImPushDataConst.QOS_ACK, first);
        PushPacket.PushACK ack = server.nextAck();
        assertEquals(70, ack.pushid);
        assertEquals(APP_ID + QIYI_DEVICE_ID, ack.iPushToken);
        assertEquals(QIYI_DEVICE_ID, ack.deviceid);

        server.push(70, ImPushDataConst.QOS_NO_ACK, first); // the same message again
        server.push(71, ImPushDataConst.QOS_NO_ACK, second);
        awaitTrue(() -> receiver.messages.size() >= 2);
        assertEquals(Arrays.asList("70:" + first, "71:" + second), receiver.messages);
        assertEquals(71, QiyiPrefUtils.getMsgId(app));
        assertEquals(null, server.acks.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reconnectsAndConnectsAgainAfterTheServerClosesTheConnection() throws Exception {
        startPushClient();
        server.nextConnect();
        int connections = server.connections.size();
        server.dropConnections();
        server.connects.clear(); // only a connect on a new connection counts

        PushPacket.PushConnect again = server.nextConnect();
        assertEquals(QIYI_DEVICE_ID, again.deviceid);
        assertTrue(server.connections.size() > connections);
    }

    @Test
    public void appStartSignsInThroughDomainRulesAndARenameReachesTheServer() throws Exception {
        HttpServer cloud = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 5);
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        cloud.createContext("/apis/device/upload.action", exchange -> answer(exchange, asked, "{\"code\":\"A00000\",\"data\":{\"push_type\":32}}"));
        cloud.createContext("/cloudcast/au/tv", exchange -> answer(exchange, asked, "{\"code\":\"A00000\",\"data\":{\"token\":\"tok\",\"uid\":\"7\"}}"));
        cloud.createContext("/cloudcast/queryMobileDevice", exchange -> answer(exchange, asked, "{\"data\":[{\"imUid\":42}]}"));
        cloud.start();
        try {
            ContextUtil.setContext(app);
            String local = "http://127.0.0.1:" + cloud.getAddress().getPort();
            DomainConfig.getInstance().setReplacementRules("https://device.push.example", local);
            DomainConfig.getInstance().setReplacementRules("http://push-api.example", local);
            PSPPluginManager.getInstance().initProtocolPlugin();

            assertTrue(QimoHandler.getInstance().startPushService());
            awaitTrue(() -> asked.contains("/apis/device/upload.action"));
            assertNotNull(server.nextConnect());

            QimoHandler.getInstance().setDeviceName("Bedroom");
            JSONObject notice = server.notices.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            assertNotNull("no rename notice", notice);
            assertEquals("42", notice.getString("to"));
            assertTrue(notice.getString("body"), notice.getString("body").endsWith("#Bedroom\"}"));
        } finally {
            cloud.stop(0);
        }
    }

    private static void answer(HttpExchange exchange, List<String> asked, String body) throws IOException {
        asked.add(exchange.getRequestURI().getPath());
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private void awaitTrue(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    private interface Condition {
        boolean holds();
    }

    /** Records what the receiver delivers. */
    private static class RecordingReceiver extends PushMessageReceiver {
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        final List<Integer> connectedPushTypes = Collections.synchronizedList(new ArrayList<Integer>());

        @Override
        public void onMessage(Context context, int appId, String msg, long msgId) {
            assertEquals(APP_ID, appId);
            messages.add(msgId + ":" + msg);
        }

        @Override
        public void onPushConnected(Context context, int pushType) {
            connectedPushTypes.add(pushType);
        }
    }

    /**
     * IM server on 127.0.0.1 speaking the stand-in connector's frames: answers each PushConnect
     * with code A00000, signs every user in and records the connects, acks and notices it gets.
     */
    private static class ImServer {
        private final ServerSocket serverSocket;
        final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
        final BlockingQueue<PushPacket.PushConnect> connects = new LinkedBlockingQueue<>();
        final BlockingQueue<PushPacket.PushACK> acks = new LinkedBlockingQueue<>();
        final BlockingQueue<JSONObject> notices = new LinkedBlockingQueue<>();
        private volatile DataOutputStream current;

        ImServer() throws IOException {
            serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = serverSocket.accept();
                        connections.add(socket);
                        new Thread(() -> serve(socket)).start();
                    }
                } catch (IOException closed) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        int port() {
            return serverSocket.getLocalPort();
        }

        private void serve(Socket socket) {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                current = out;
                while (true) {
                    int length = in.readInt();
                    byte type = in.readByte();
                    byte[] payload = new byte[length - 1];
                    in.readFully(payload);
                    if (type == 2) { // LOGIN
                        send(out, (byte) 3, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
                    } else if (type == 5) { // NOTICE
                        notices.add(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                    }
                    if (type != 1) {
                        continue;
                    }
                    PushPacket.PushOneMessage message = PushPacket.PushOneMessage.parseFrom(payload);
                    if (message.hasPushConnect()) {
                        connects.add(message.getPushConnect());
                        PushPacket.PushConnectResp resp = new PushPacket.PushConnectResp();
                        resp.code = ImPushDataConst.CONNECT_SUCCESS_CODE;
                        PushPacket.PushOneMessage answer = new PushPacket.PushOneMessage();
                        answer.setPushConnectResp(resp);
                        send(out, answer);
                    } else if (message.hasPushACK()) {
                        acks.add(message.getPushACK());
                    }
                }
            } catch (IOException | JSONException closed) {
            }
        }

        private static void send(DataOutputStream out, PushPacket.PushOneMessage message) throws IOException {
            send(out, (byte) 1, PushPacket.PushOneMessage.toByteArray(message));
        }

        private static void send(DataOutputStream out, byte type, byte[] bytes) throws IOException {
            synchronized (out) {
                out.writeInt(bytes.length + 1);
                out.writeByte(type);
                out.write(bytes);
                out.flush();
            }
        }

        PushPacket.PushConnect nextConnect() throws InterruptedException {
            PushPacket.PushConnect connect = connects.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            assertNotNull("no PushConnect", connect);
            return connect;
        }

        PushPacket.PushACK nextAck() throws InterruptedException {
            PushPacket.PushACK ack = acks.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            assertNotNull("no PushACK", ack);
            return ack;
        }

        void push(long pushId, int qos, String payload) throws IOException {
            PushPacket.PushMessage push = new PushPacket.PushMessage();
            push.pushid = pushId;
            push.qos = qos;
            push.appid = APP_ID;
            push.payload = payload;
            PushPacket.PushOneMessage message = new PushPacket.PushOneMessage();
            message.setPushMessage(push);
            send(current, message);
        }

        void dropConnections() throws IOException {
            synchronized (connections) {
                for (Socket socket : connections) {
                    socket.close();
                }
            }
        }

        void close() {
            try {
                dropConnections();
                serverSocket.close();
            } catch (IOException e) {
            }
        }
    }
}
