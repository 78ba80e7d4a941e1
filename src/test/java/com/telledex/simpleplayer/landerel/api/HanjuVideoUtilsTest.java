package com.telledex.simpleplayer.landerel.api;

import static org.junit.Assert.assertEquals;

import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The web plugin's episode resolver reads a series page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HanjuVideoUtilsTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.endsWith("/player/123.html")) {
                body = "<html><body><ul>\n<li><a href=\"/player/122.html\">1</a></li>\n"
                        + "<li><a href=\"/player/123.html\">2</a></li>\n"
                        + "<li><a href=\"/player/124.html\">3</a></li>\n"
                        + "<li><a href=\"/player/125.html\">4</a></li>\n</ul></body></html>";
            } else if (path.endsWith("/player/124.html")) {
                body = "<html><h1 class=\"title\">Episode Three</h1></html>";
            } else {
                body = "<html>no title</html>";
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void listsTheEpisodesAfterTheCurrentOne() {
        List<HtmlVideoMediaInfo> list = HanjuVideoUtils.getVideoList(base + "/player/123.html");
        assertEquals(2, list.size());
        assertEquals("Episode Three", list.get(0).name);
        assertEquals(base + "/player/124.html", list.get(0).webUrl);
        // a page without a title falls back to the link number
        assertEquals("4", list.get(1).name);
        assertEquals("123", HanjuVideoUtils.controlCommand("gettvid", "hanjutv", base + "/player/123.html"));
    }
}
