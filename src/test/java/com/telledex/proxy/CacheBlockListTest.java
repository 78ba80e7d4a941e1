package com.telledex.proxy;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The caching proxy's list of downloaded ranges of one remote file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheBlockListTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void leadingBytesMissedAfterASeekAreFetchedNext() throws Exception {
        CacheBlockList list = new CacheBlockList(dir.getRoot().getPath(), "/v/movie.qsv");
        list.setFileLength(1000);
        list.writeCache(new byte[500], 500);
        assertEquals("bytes=0-500", list.getNextBlankRange());
    }

    @Test(timeout = 10000)
    public void aFolderInTheCacheDoesNotStallAnOversizedFile() throws Exception {
        new File(dir.newFolder("old"), "part").createNewFile();
        CacheBlockList list = new CacheBlockList(dir.getRoot().getPath(), "/v/movie.qsv");
        list.setFileLength(3L * 1024 * 1024 * 1024);
        assertEquals(3L * 1024 * 1024 * 1024, list.getFileLength());
    }

    @Test(timeout = 20000)
    public void downloadRequestsNameTheRemoteServerAsHost() throws Exception {
        ServerSocket remote = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String host = "Host: 127.0.0.1:" + remote.getLocalPort();
        ProxyServer.s_ProxyServerPort = 0;
        try {
            ProxyServer.start(dir.getRoot().getPath(), "/v/movie.qsv", "127.0.0.1", remote.getLocalPort());
            ProxyServer.startDownload();
            Socket s = remote.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            assertEquals(host, hostLine(in));
            s.getOutputStream().write(("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 0-0/10\r\n"
                    + "Content-Length: 1\r\n\r\nx").getBytes("US-ASCII"));
            // the handler asks for the rest on the same connection
            assertEquals(host, hostLine(in));
        } finally {
            ProxyServer.stop();
            remote.close();
        }
    }

    private static String hostLine(BufferedReader in) throws Exception {
        String host = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.startsWith("Host:")) host = line;
        }
        return host;
    }
}
