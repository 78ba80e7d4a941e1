package com.telledex.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DomainConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// PingbackClient fixes its host when it is first loaded; a sandbox of its own (instrumentedPackages
// is part of the sandbox key) lets the rule below come first whatever tests ran before.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.telledex.pingback.util")
public class PingbackSendTest {
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void anEventKeptWhileTheServerIsDownIsSentWithItsFieldsOnReconnect() throws Exception {
        final AtomicInteger status = new AtomicInteger(503);
        final LinkedBlockingQueue<String> queries = new LinkedBlockingQueue<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/yb", exchange -> {
            int answer = status.get(); // read before the test can see the query and change it
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        DomainConfig.getInstance().setReplacementRules("msg.pingback.example",
                "127.0.0.1:" + server.getAddress().getPort());

        PingbackManager.getInstance().initEssentialFields("1.2.3", "ybid-42", "mkt", "model", "mac");
        PingbackManager.getInstance().sendRenamePingbackInfo(
                new PingbackManager.NetWorkStatus(3, "0", 72, "wifi", "mnc"));

        String failed = queries.poll(10, TimeUnit.SECONDS);
        assertNotNull(failed);
        status.set(200);
        new NetworkChangedReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.telledex.pingback.connected"));

        String sent = queries.poll(10, TimeUnit.SECONDS);
        assertEquals(failed, sent);
        assertEquals("11", param(sent, "t"));
        assertEquals("15102001_rename", param(sent, "ct"));
        assertEquals("ybid-42", param(sent, "ybid"));
        assertEquals("3", param(sent, "netsgl"));
        assertEquals("72", param(sent, "rate"));
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return kv.substring(eq + 1);
        }
        return null;
    }
}
