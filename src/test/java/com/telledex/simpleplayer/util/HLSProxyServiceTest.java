package com.telledex.simpleplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telledex.utils.ContextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

/**
 * The HLS proxy fetches a playlist that needs request headers and serves it again from the local
 * HTTP server, so a player that cannot send headers can play it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HLSProxyServiceTest {

    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nhttp://127.0.0.1/seg0.ts\n";

    private NanoHTTPD mOrigin;
    private final AtomicInteger mLiveRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        mOrigin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (!"player".equals(session.getHeaders().get("referer"))) {
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "no referer");
                }
                if (session.getUri().equals("/vod.m3u8")) {
                    return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl",
                            PLAYLIST + "#EXT-X-ENDLIST\n");
                }
                if (session.getUri().equals("/live.m3u8")) {
                    mLiveRequests.incrementAndGet();
                    return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", PLAYLIST);
                }
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", "data");
            }
        };
        mOrigin.start(5000, true);
        HLSProxyService.getInstance().initialize();
    }

    @After
    public void tearDown() {
        mOrigin.stop();
    }

    private String origin(String path) {
        return "http://127.0.0.1:" + mOrigin.getListeningPort() + path;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesPlaylistFetchedWithHeadersLocally() throws Exception {
        Map<String, String> headers = Collections.singletonMap("Referer", "player");
        HLSProxyService.ProxySession session = HLSProxyService.getInstance().startSession();

        String local = session.proxyHLS(origin("/vod.m3u8"), headers);
        assertTrue(local, local.startsWith("http://") && local.endsWith(".m3u8"));
        assertEquals(PLAYLIST + "#EXT-X-ENDLIST\n", get(local));

        session.stopAllProxyHLS();
        HttpURLConnection conn = (HttpURLConnection) new URL(local).openConnection();
        assertEquals(404, conn.getResponseCode());
    }

    @Test
    public void refusesWhatIsNoPlaylistAndRetriesUnfinishedOnes() throws Exception {
        Map<String, String> headers = Collections.singletonMap("Referer", "player");
        HLSProxyService.ProxySession session = HLSProxyService.getInstance().startSession();

        assertEquals(HLSProxyService.NOT_M3U8, session.proxyHLS(origin("/video.mp4"), headers));
        // Without the header the origin refuses, and no local url is made.
        assertNull(session.proxyHLS(origin("/vod.m3u8"), null));
        // A playlist without #EXT-X-ENDLIST is fetched again, up to ten times, then served as is.
        String local = session.proxyHLS(origin("/live.m3u8"), headers);
        assertEquals(10, mLiveRequests.get());
        assertNotEquals(HLSProxyService.NOT_M3U8, local);
        assertEquals(PLAYLIST, get(local));
        session.stopAllProxyHLS();
    }
}
