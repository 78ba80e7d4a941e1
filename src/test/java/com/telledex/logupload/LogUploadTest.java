package com.telledex.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.HostUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogUploadTest {
    private final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
    private final LinkedBlockingQueue<String> encodings = new LinkedBlockingQueue<String>();
    private volatile String answer = "{\"code\":\"A00000\"}";
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            encodings.add(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding")));
            InputStream in = new GZIPInputStream(exchange.getRequestBody());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            bodies.add(out.toString("UTF-8"));
            byte[] rsp = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, rsp.length);
            exchange.getResponseBody().write(rsp);
            exchange.close();
        });
        server.start();
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        host = System.setProperty(HostUtils.PROP_HOST_OVERRIDE,
                "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        if (host != null) System.setProperty(HostUtils.PROP_HOST_OVERRIDE, host);
        else System.clearProperty(HostUtils.PROP_HOST_OVERRIDE);
        server.stop(0);
    }

    private String upload(String log) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] result = new String[1];
        PingbackManager.getInstance().sendLogcatPingback(log, "crash",
                new LogUploadControl.LogUploadCallback() {
                    @Override public void onSuccess() { result[0] = "ok"; done.countDown(); }
                    @Override public void onError(String code) { result[0] = code; done.countDown(); }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void aLogIsPostedGzippedAndArrivesWhole() throws Exception {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 20000; i++) log.append("line ").append(i).append('\n');

        assertEquals("ok", upload(log.toString()));
        JsonObject json = JsonParser.parseString(bodies.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
        assertEquals("gzip", encodings.poll());
        assertEquals(log.toString(), json.get("logContent").getAsString());
        assertEquals("crash", json.get("logType").getAsString());
    }

    @Test
    public void aRefusedUploadReportsTheServiceCode() throws Exception {
        answer = "{\"code\":\"E00001\"}";
        assertEquals("E00001", upload("kernel panic"));
    }
}
