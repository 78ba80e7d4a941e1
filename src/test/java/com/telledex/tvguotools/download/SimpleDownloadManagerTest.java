package com.telledex.tvguotools.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleDownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] content = new byte[100000];
    private HttpServer server;
    private volatile String rangeSeen;

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pkg.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                rangeSeen = range;
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (from > 0) {
                    exchange.getResponseHeaders().add("Content-Range",
                            "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
                }
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
                OutputStream out = exchange.getResponseBody();
                out.write(content, from, content.length - from);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pkg.zip";
    }

    private static class Recorder extends SimpleDownloadManager.SimpleDownloadListener {
        final CountDownLatch end = new CountDownLatch(1);
        volatile boolean success;
        volatile long total;
        volatile long downloaded;

        @Override
        public void onProgressUpdated(DownloadManager.DownloadHandler handler, long total, long downloaded) {
            this.total = total;
            this.downloaded = downloaded;
        }

        @Override
        public void onSuccess(DownloadManager.DownloadHandler handler) {
            success = true;
        }

        @Override
        public void onEnd(DownloadManager.DownloadHandler handler) {
            end.countDown();
        }
    }

    @Test
    public void partialDownloadResumesFromTheTemporaryFile() throws Exception {
        File target = new File(tmp.getRoot(), "ota/update.zip");
        File part = new File(tmp.getRoot(), "update.zip.tmp");
        FileOutputStream out = new FileOutputStream(part);
        out.write(content, 0, 40000);
        out.close();

        DownloadManager.DownloadHandler handler = SimpleDownloadManager.getInstance()
                .getHandler(target, url(), null, tmp.getRoot());
        handler.setEnablePartial(true);
        handler.setSpeedLimit(1000000);
        Recorder listener = new Recorder();
        assertTrue(handler.start(listener));
        assertTrue(listener.end.await(10, TimeUnit.SECONDS));

        assertTrue(listener.success);
        assertEquals("bytes=40000-", rangeSeen);
        assertEquals(content.length, listener.total);
        assertEquals(content.length, listener.downloaded);
        assertEquals(DownloadManager.DownloadState.FINISH, handler.getState());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void withoutPartialTheTemporaryFileIsDroppedAndTheDownloadStartsOver() throws Exception {
        File target = new File(tmp.getRoot(), "pic");
        File part = new File(tmp.getRoot(), "pic.tmp");
        Files.write(part.toPath(), Arrays.copyOf(new byte[] {1, 2, 3}, 3));

        DownloadManager.DownloadHandler handler = SimpleDownloadManager.getInstance()
                .getHandler(target, url());
        Recorder listener = new Recorder();
        handler.start(listener);
        assertTrue(listener.end.await(10, TimeUnit.SECONDS));

        assertNull(rangeSeen);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }
}
