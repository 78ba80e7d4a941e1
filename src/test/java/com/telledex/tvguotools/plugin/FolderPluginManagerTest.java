package com.telledex.tvguotools.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.tvguotools.util.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderPluginManagerTest {

    public static class BuiltinEntry implements Callable<String> {
        @Override
        public String call() {
            return "builtin";
        }
    }

    public static class UpdatedEntry implements Callable<String> {
        @Override
        public String call() {
            return "updated";
        }
    }

    private static final String API = "1.0.0.7";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private byte[] pluginZip;
    private HandlerThread thread;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch done = new CountDownLatch(1);

    private static String descriptor(Class<?> entry, String version) {
        return "entry=" + entry.getName() + "\nversion=" + version + "\napi=" + API + "\n";
    }

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("plugin.properties"));
        zip.write(descriptor(UpdatedEntry.class, "1.0.1.0").getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("lib/readme.txt"));
        zip.write(1);
        zip.close();
        pluginZip = bytes.toByteArray();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plugin.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, pluginZip.length);
                OutputStream out = exchange.getResponseBody();
                out.write(pluginZip);
                out.close();
            }
        });
        server.start();
        thread = new HandlerThread("plugin");
        thread.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        thread.quit();
    }

    private FolderPluginManager<Callable<String>> manager(final String md5) throws IOException {
        File system = tmp.newFolder("system");
        Files.write(new File(system, "plugin.properties").toPath(),
                descriptor(BuiltinEntry.class, "1.0.0.3").getBytes(StandardCharsets.UTF_8));
        FolderPluginManager<Callable<String>> manager = new FolderPluginManager<Callable<String>>(
                "TestPlgMgr", "TestPlugin", API, "test_plugins", system.getAbsolutePath(), "test_plugin");
        manager.setPluginInfoFetcher(new FolderPluginManager.PluginInfoFetcher() {
            @Override
            public String getRequestParam() {
                return "p";
            }

            @Override
            public FolderPluginManager.ServerPluginConfigInfo fetchServerPluginConfigInfo(
                    FolderPluginManager<?> m) {
                FolderPluginManager.ServerPluginInfo info = new FolderPluginManager.ServerPluginInfo();
                info.version = "1.0.1.0";
                info.md5 = md5;
                info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/plugin.zip";
                FolderPluginManager.ServerPluginConfigInfo config = new FolderPluginManager.ServerPluginConfigInfo();
                config.activeVersion = info.version;
                config.plugins = new ArrayList<FolderPluginManager.ServerPluginInfo>();
                config.plugins.add(info);
                return config;
            }

            @Override
            public String fetchServerFileUrl(FolderPluginManager<?> m, String fileId) {
                return null;
            }
        });
        manager.setUpdateListener(new FolderPluginManager.UpdateListener() {
            @Override
            public void onPluginUpdated(FolderPluginManager<?> m, String version) {
                events.add("updated " + version);
            }

            @Override
            public void onPluginDownloaded(FolderPluginManager<?> m, String version) {
                events.add("downloaded " + version);
            }

            @Override
            public void onNeedReloadPlugin(FolderPluginManager<?> m) {
                events.add("reload");
                done.countDown();
            }

            @Override
            public void onEventMessage(FolderPluginManager<?> m, String msg) {
                if (msg.startsWith("MD5")) {
                    done.countDown();
                }
            }
        });
        manager.initialize(RuntimeEnvironment.getApplication(), SimpleDownloadManager.getInstance(),
                thread.getLooper());
        return manager;
    }

    @Test
    public void loadsTheSystemFolderThenTakesTheServersUpdate() throws Exception {
        FolderPluginManager<Callable<String>> manager = manager(MD5Utils.getInputStreamMD5String(
                new java.io.ByteArrayInputStream(pluginZip)));
        FolderPlugin<Callable<String>> plugin = manager.loadPlugin(false, false);
        assertEquals("builtin", plugin.getEntry().call());
        assertEquals("1.0.0.3", plugin.getVersion());

        manager.startDownload(false);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[downloaded 1.0.1.0, updated 1.0.1.0, reload]", events.toString());

        plugin = manager.loadPlugin(false, true);
        assertEquals("updated", plugin.getEntry().call());
        assertEquals("1.0.1.0", plugin.getVersion());
        assertTrue(plugin.getSubDirsPath().endsWith("1.0.1.0" + File.separator + "lib"));
        assertEquals("builtin", manager.loadPlugin(true, true).getEntry().call());
    }

    @Test
    public void aPackageWithTheWrongMd5IsDropped() throws Exception {
        FolderPluginManager<Callable<String>> manager = manager("0123456789abcdef0123456789abcdef");
        manager.startDownload(true);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertTrue(events.isEmpty());
        assertEquals("builtin", manager.loadPlugin(false, true).getEntry().call());
    }
}
