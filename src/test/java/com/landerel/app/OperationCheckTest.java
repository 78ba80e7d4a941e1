package com.landerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.landerel.app.content.OperationCheckTask;
import com.landerel.app.model.OperationData;
import com.landerel.app.utils.SharePreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The operation check asks the config host, saves the pictures, rewrites operation.json and tells the screens. */
@RunWith(RobolectricTestRunner.class)
public class OperationCheckTest {
    private HttpServer server;
    private String host;

    @Before
    public void startConfigHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/tv/appCnf")
                    ? ("{\"code\":\"C000\",\"millis\":\"42\",\"data\":[{\"startpic\":\"" + base + "/s.png\","
                    + "\"intropic\":\"" + base + "/i.png\",\"introvideo\":\"" + base + "/v.mp4\","
                    + "\"course\":[{\"icon\":\"" + base + "/c.png\",\"image\":\"" + base + "/ci.png\",\"name\":\"t\"}],"
                    + "\"hotpic\":[{\"operpic\":\"" + base + "/h.jpg\"}]}]}").getBytes("UTF-8")
                    : new byte[] {1, 2, 3};
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // the config host: every host of the app points at the local server (the task reads it
        // once, when its class loads, which is in this test)
        host = System.setProperty("landerel.host", base);
    }

    @After
    public void stop() {
        server.stop(0);
        System.setProperty("landerel.host", host);
    }

    @Test
    public void checkRewritesOperationJsonWithLocalFilesAndBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger changed = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.incrementAndGet();
            }
        }, new IntentFilter("com.landerel.app.ACTION_OPERATION_DATA_CHANGED"));

        new OperationCheckTask(app).execute();
        shadowOf(Looper.getMainLooper()).idle();

        File dir = app.getDir("operation", Context.MODE_PRIVATE);
        String saved = new String(Files.readAllBytes(new File(dir, "operation.json").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("file://" + dir.getAbsolutePath() + "/startpic.png"));
        assertTrue(new File(dir, "operpic0.jpg").exists());
        OperationData data = TvApplicationLike.getInstance().getOperationData();
        assertEquals("file://" + dir.getAbsolutePath() + "/operpic0.jpg", data.hotpic.get(0).operpic);
        assertEquals("42", SharePreferenceUtils.getAppMillis(app));
        assertEquals(1, changed.get());
    }
}
