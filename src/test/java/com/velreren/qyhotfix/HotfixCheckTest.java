package com.velreren.qyhotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tinker.loader.app.ApplicationLike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The hotfix check asks the hotfix host, downloads the newest patch and checks its signature. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HotfixCheckTest {
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] body;
        if (exchange.getRequestURI().getPath().equals("/hotfix/common")) {
            body = ("{\"patches\":["
                    + "{\"id\":\"p2\",\"version\":\"2\",\"sig\":\"c2lnMg==\",\"download\":\"" + base + "/p2.zip\"},"
                    + "{\"id\":\"p5\",\"version\":\"5\",\"sig\":\"YmFkIHNpZ25hdHVyZQ==\",\"download\":\"" + base + "/p5.zip\"}"
                    + "]}").getBytes("UTF-8");
        } else {
            body = "PK not a signed patch".getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void patchWithBadSignatureIsRejected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationLike appLike = new ApplicationLike(app, 7, false, 0, 0, new Intent(),
                new Resources[1], new ClassLoader[1], new AssetManager[1]) {
        };
        QYHotfix hotfix = new QYHotfix.Builder(appLike).platformId("2012").appK("ch").p1("3_39_390")
                .type("TV").isDebug(true)
                .patchUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hotfix/common").build();
        QYTinkerManager.install(appLike, hotfix);
        shadowOf(app).clearStartedServices();

        QYTinkerManager.updatePatch(true, "1001");
        waitForLog("Tinker.QYPatchManager", "patch not complete");

        assertTrue(requests.get(0), requests.get(0).startsWith("/hotfix/common?app_k=ch&"));
        assertTrue(requests.get(0), requests.get(0).contains("&platform_id=2012&"));
        // only the newest patch is fetched, and it is thrown away: nothing is handed to the patcher
        assertEquals("/p5.zip", requests.get(1));
        assertEquals(2, requests.size());
        assertFalse(new File(app.getFilesDir(), "patch.zip").exists());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(app.getSharedPreferences("qyhotfix", Context.MODE_PRIVATE).getString("lastupdate", null));
    }

    private static void waitForLog(String tag, String message) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (message.equals(item.msg)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no log: " + message);
    }
}
