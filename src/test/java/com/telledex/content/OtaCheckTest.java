package com.telledex.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.landerel.app.content.ota.OtaUpdateDialog;
import com.sun.net.httpserver.HttpServer;
import com.telledex.utils.DomainConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's self-update check against a config and update host on 127.0.0.1: a newer version is
 * offered, its apk is downloaded but its MD5 is not the announced one, so the file is deleted,
 * nothing is installed or offered, and the download is tried again five times, then given up.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaCheckTest {
    private HttpServer server;
    private String host;

    @After
    public void stop() {
        server.stop(0);
        System.setProperty("landerel.host", host);
    }

    @Test
    public void anApkWithTheWrongMd5IsDeletedAndRetriedFiveTimes() throws Exception {
        final AtomicInteger apkGets = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = "";
            if (path.equals("/tvg/otaChannel")) {
                body = "{\"data\":{\"board\":\"tvapp\",\"device\":\"dongle\"}}";
            } else if (path.equals("/ota/o/update")) {
                body = "{\"code\":\"NDSG00000\",\"data\":{\"softVersion\":401002,\"softId\":\"tvapp\","
                        + "\"message\":\"fixes\",\"url\":\"" + base + "/update.apk\","
                        + "\"packageMd5\":\"0123456789abcdef0123456789abcdef\",\"packageSize\":7}}";
            } else if (path.equals("/update.apk")) {
                apkGets.incrementAndGet();
                body = "not apk";
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(bytes.length == 0 ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        // the OTA host is fixed when its class loads, in this test (a JVM of its own)
        host = System.setProperty("landerel.host", base);
        DomainConfig.getInstance().setReplacementRules("msg.pingback.example", base.substring(7));

        Application app = RuntimeEnvironment.getApplication();
        // what the update dialog hears: progress back to 0 once a download is refused
        final AtomicInteger refusals = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("progress", -1) == 0) {
                    refusals.incrementAndGet();
                }
            }
        }, new IntentFilter(OtaCheckTask.ACTION_UPDATE_PROGRESS));
        OtaCheckTask task = new OtaCheckTask(app);
        task.setOtaDialogClass(OtaUpdateDialog.class);
        task.execute();
        assertTrue(task.hasNewVersion());
        assertEquals("4.1.0.2", task.getNewVersionName());

        File apk = new File(task.getOtaFilePath());
        for (int attempt = 1; attempt <= 6; attempt++) {
            // the refused download schedules the next try on the task's looper, 5 s later
            for (int i = 0; i < 250 && (refusals.get() < attempt || apk.exists()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(attempt, refusals.get());
            assertEquals(attempt, apkGets.get());
            assertFalse(apk.exists());
            assertEquals(0, task.getOtaDownloadProgress());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(6, apkGets.get());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
