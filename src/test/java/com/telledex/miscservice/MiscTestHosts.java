package com.telledex.miscservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One HTTP server on 127.0.0.1 standing for the cloud hosts of the misc service. The hosts are
 * pointed at it by their settings: the host override property and the domain replacement rules.
 * A path answers what {@link #answer} gave it, else 404; every request is kept.
 */
final class MiscTestHosts {

    static final class Request {
        final String method;
        final String uri;
        final Map<String, List<String>> headers;
        final byte[] body;

        Request(String method, String uri, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    private static HttpServer sServer;
    static final Map<String, byte[]> ANSWERS = new ConcurrentHashMap<String, byte[]>();
    static final List<Request> REQUESTS = new CopyOnWriteArrayList<Request>();

    static synchronized String start() throws Exception {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            sServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    try {
                        InputStream in = ex.getRequestBody();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            bo.write(buf, 0, n);
                        }
                        REQUESTS.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(),
                                ex.getRequestHeaders(), bo.toByteArray()));
                        byte[] body = ANSWERS.get(ex.getRequestURI().getPath());
                        if (body == null) {
                            ex.sendResponseHeaders(404, -1);
                        } else {
                            ex.sendResponseHeaders(200, body.length);
                            OutputStream out = ex.getResponseBody();
                            out.write(body);
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ex.close();
                    }
                }
            });
            sServer.start();
        }
        String hostPort = "127.0.0.1:" + sServer.getAddress().getPort();
        System.setProperty(HostUtils.PROP_HOST_OVERRIDE, "http://" + hostPort);
        return hostPort;
    }

    /** Points the fixed hosts the code names at the server (domain.conf rules). */
    static void replaceDomains(String hostPort, String... domains) {
        for (String d : domains) {
            DomainConfig.getInstance().setReplacementRules(d, hostPort);
        }
    }

    static void answer(String path, String body) throws Exception {
        ANSWERS.put(path, body.getBytes("UTF-8"));
    }

    static Request await(String pathPrefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (Request r : REQUESTS) {
                if (r.uri.startsWith(pathPrefix)) {
                    return r;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }
}
