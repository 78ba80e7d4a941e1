package com.telledex.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.landerel.app.content.ota.OtaUpdateDialog;
import com.landerel.app.guide.MainActivity;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's self-update check against a config and update host on 127.0.0.1: a newer version is
 * offered, its apk is downloaded but its MD5 is not the announced one, so the file is deleted,
 * nothing is installed or offered, and the download is tried again five times, then given up; an
 * apk with the announced MD5 is offered for install while the home screen is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaCheckTest {
    // one server for the class: the OTA host is fixed when its class loads, once in this JVM
    private static HttpServer server;
    private static String base;
    private static volatile String packageMd5;
    private static final AtomicInteger apkGets = new AtomicInteger();
    private String host;

    @After
    public void stop() {
        System.setProperty("landerel.host", host);
    }

    private Application start(String md5) throws Exception {
        packageMd5 = md5;
        apkGets.set(0);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String body = "";
                if (path.equals("/tvg/otaChannel")) {
                    body = "{\"data\":{\"board\":\"tvapp\",\"device\":\"dongle\"}}";
                } else if (path.equals("/ota/o/update")) {
                    body = "{\"code\":\"NDSG00000\",\"data\":{\"softVersion\":401002,\"softId\":\"tvapp\","
                            + "\"message\":\"fixes\",\"url\":\"" + base + "/update.apk\","
                            + "\"packageMd5\":\"" + packageMd5 + "\",\"packageSize\":7}}";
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
        }
        host = System.setProperty("landerel.host", base);
        DomainConfig.getInstance().setReplacementRules("msg.pingback.example", base.substring(7));
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void anApkWithTheWrongMd5IsDeletedAndRetriedFiveTimes() throws Exception {
        Application app = start("0123456789abcdef0123456789abcdef");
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

    @Test
    public void aDownloadedUpdateIsOfferedWithTheHomeScreenInFront() throws Exception {
        Application app = start("920de9fc7edb91a742eb180daed1e737"); // the MD5 of the served apk
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(front));
        OtaCheckTask task = new OtaCheckTask(app);
        task.setOtaDialogClass(OtaUpdateDialog.class);
        task.execute();
        Intent offer = null;
        // the download ends on its own thread; the offer follows 4 s later on the task's looper
        for (int i = 0; i < 500 && offer == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            offer = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(OtaUpdateDialog.class.getName(), offer.getComponent().getClassName());
        assertEquals(OtaUpdateDialog.NEW_VERSION_DOWNLOADED, offer.getIntExtra("state", 0));
        assertEquals("4.1.0.2", offer.getStringExtra("version"));
    }
}
