package com.iqiyi.android.dlna.sdk.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.landerel.IPluginEntry;
import com.landerel.PushScreenPluginEntry;
import com.landerel.qimo.IQimoReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telledex.miscservice.MiscJobsTest;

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
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The cloud channel as the host starts it: the dongle signs in to the cloud host and the IM server
 * on 127.0.0.1, and a phone's notice carrying a qimo message is answered with a notice back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudNoticeTest {
    private static final byte FRAME_LOGIN = 2;
    private static final byte FRAME_LOGIN_RESULT = 3;
    private static final byte FRAME_NOTICE = 5;

    private HttpServer cloud;
    private ServerSocket im;
    private final BlockingQueue<JSONObject> notices = new LinkedBlockingQueue<JSONObject>();
    private volatile DataOutputStream toDongle;
    private volatile Socket connection;
    private IQimoReceiver receiver;

    @Before
    public void setUp() throws IOException {
        cloud = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 5);
        cloud.createContext("/cloudcast/au/tv", exchange -> answer(exchange, "{\"code\":\"A00000\",\"data\":{\"token\":\"tok\",\"uid\":\"7\"}}"));
        cloud.createContext("/cloudcast/queryMobileDevice", exchange -> answer(exchange, "{\"data\":[{\"imUid\":42}]}"));
        cloud.start();
        im = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(this::serveIm);
        server.setDaemon(true);
        server.start();
        System.setProperty("hcim.host", "127.0.0.1");
        System.setProperty("hcim.port", String.valueOf(im.getLocalPort()));
    }

    /** Signs out and closes the connection, and waits for the connector's thread to end. */
    @After
    public void tearDown() throws Exception {
        if (receiver != null) {
            receiver.controlCommand("stopPushService");
        }
        cloud.stop(0);
        im.close();
        if (connection != null) {
            connection.close();
        }
        long end = System.currentTimeMillis() + 5000;
        while (connectorRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean connectorRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("hcim-connector".equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void noticeCarryingAQimoMessageIsAnsweredToItsSender() throws Exception {
        PushScreenRendererTest.Recorder host = new PushScreenRendererTest.Recorder();
        IPluginEntry entry = new PushScreenPluginEntry();
        entry.setQimoCallback(host, host, host);
        receiver = entry.getQimoReceiver();
        // the sign-in event carries the token: the app gets it, an app of another key doesn't (a
        // name other than the other test's, so the sign-in isn't skipped for saved credentials)
        List<String> tokens = new ArrayList<String>();
        IntentFilter kepler = new IntentFilter("com.telledex.pushservice.kepler");
        RuntimeEnvironment.getApplication().registerReceiver(collect(tokens, "app"), kepler);
        MiscJobsTest.otherApp().registerReceiver(collect(tokens, "other"), kepler);
        receiver.controlCommand("setImHost", "http://127.0.0.1:" + cloud.getAddress().getPort());
        assertEquals(true, receiver.controlCommand("startPushService", RuntimeEnvironment.getApplication(), "0", "dev1",
                "IM", "3", "Bedroom", "0", "PCBA01", "5"));
        assertTrue(((java.util.Set<?>) receiver.controlCommand("getPushServiceClients")).contains("42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("app tok"), tokens);

        String msg = "{\"type\":\"control\",\"control\":\"getvolume\",\"CMD_ID\":\"c1\"}";
        JSONObject notice = new JSONObject().put("from", "42").put("to", "7").put("type", "json_long").put("body", msg);
        send(FRAME_NOTICE, notice.toString());

        assertEquals("onReceiveSendMessage", host.next());
        assertEquals(Arrays.asList(2, msg), Arrays.asList(host.lastArgs));
        JSONObject reply = notices.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", reply);
        assertEquals("42", reply.getString("to"));
        assertEquals("json_long", reply.getString("type"));
        assertEquals("{\"result\":\"true\",\"CMD_ID\":\"c1\"}", reply.getString("body"));
    }

    @Test
    public void phoneThatAsksToBeRemovedIsNoLongerAClient() throws Exception {
        PushScreenRendererTest.Recorder host = new PushScreenRendererTest.Recorder();
        IPluginEntry entry = new PushScreenPluginEntry();
        entry.setQimoCallback(host, host, host);
        receiver = entry.getQimoReceiver();
        receiver.controlCommand("setImHost", "http://127.0.0.1:" + cloud.getAddress().getPort());
        receiver.controlCommand("startPushService", RuntimeEnvironment.getApplication(), "0", "dev1",
                "IM", "3", "Living room", "0", "PCBA01", "5");

        String remove = "{\"userid\":\"42\",\"timestamp\":\"1\",\"cmd\":\"remove\"}";
        send(FRAME_NOTICE, new JSONObject().put("from", "42").put("to", "7").put("type", "json_control")
                .put("body", remove).toString());
        // notices are handled in order, so the answer to a later one comes after the removal
        String msg = "{\"type\":\"control\",\"control\":\"getvolume\",\"CMD_ID\":\"c2\"}";
        send(FRAME_NOTICE, new JSONObject().put("from", "43").put("to", "7").put("type", "json_long")
                .put("body", msg).toString());
        assertNotNull("no answer", notices.poll(5, TimeUnit.SECONDS));
        // the sender becomes a client only after its answer has gone out
        Object clients = null;
        for (int i = 0; i < 100 && !java.util.Collections.singleton("43").equals(clients); i++) {
            Thread.sleep(20);
            clients = receiver.controlCommand("getPushServiceClients");
        }
        assertEquals(java.util.Collections.singleton("43"), clients);
    }

    private static BroadcastReceiver collect(final List<String> tokens, final String who) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(who + " " + intent.getStringExtra("atoken"));
            }
        };
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** IM server of the stand-in connector's frames: signs every user in, records notices. */
    private void serveIm() {
        try (Socket socket = im.accept()) {
            connection = socket;
            DataInputStream in = new DataInputStream(socket.getInputStream());
            toDongle = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = in.readInt();
                byte type = in.readByte();
                byte[] payload = new byte[length - 1];
                in.readFully(payload);
                if (type == FRAME_LOGIN) {
                    send(FRAME_LOGIN_RESULT, "{\"ok\":true}");
                } else if (type == FRAME_NOTICE) {
                    notices.add(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception closed) {
            // the test is over
        }
    }

    private void send(byte type, String payload) throws IOException {
        DataOutputStream out = toDongle;
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(data.length + 1);
            out.writeByte(type);
            out.write(data);
            out.flush();
        }
    }
}
