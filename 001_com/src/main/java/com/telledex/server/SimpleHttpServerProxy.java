/*
 * Lazily creates one SimpleHttpServer and exposes its content as absolute URLs. The constructor
 * tries up to ten ports and records success in available; every public method checks that flag
 * first and, when no server started, does nothing or returns an empty string. The add*Content
 * helpers wrap raw data in a SimpleDataContent whose MIME type comes from the suffix. addContent
 * then turns the server's path into a URL, with the host taken from the system property or the
 * device's network profile.
 */
package com.telledex.server;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.utils.NetProfile;

import java.io.File;

import jcifs.smb.SmbFile;

public class SimpleHttpServerProxy {

    private static final String TAG = "SimpleHttpServerProxy";
    private static final int INIT_PORT = 8081;
    // The address to listen on and to put in URLs; all interfaces and the device's address when
    // the system property is unset (tests: 127.0.0.1).
    private static final String HOST = System.getProperty("simplehttp.host");

    private SimpleHttpServer mSimpleHttpServer = null;
    private static SimpleHttpServerProxy mInstance = null;
    private boolean available = false;
    private int mPort = INIT_PORT;

    private SimpleHttpServerProxy() {
        // Each attempt first adds i*100 to the current port, so the ports tried are 8081, 8181,
        // 8381, 8681, 9081 and so on; NanoHTTPD's start(5000, false) uses a 5000 ms socket read
        // timeout and a non-daemon thread.
        for (int i = 0; i < 10; i++) {
            try {
                mPort += i * 100;
                mSimpleHttpServer = new SimpleHttpServer(HOST, mPort);
                mSimpleHttpServer.start(5000, false);
                Log.d(TAG, "initialized, port: " + mPort);
                available = true;
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        available = false;
    }

    /**
     * Synchronized so that concurrent first calls build only one server; the first call may block
     * while ports are tried.
     */
    public synchronized static SimpleHttpServerProxy getInstance() {
        if (null == mInstance) {
            mInstance = new SimpleHttpServerProxy();
        }
        return mInstance;
    }

    /**
     * Returns an empty string for every failure, so callers test the result with isEmpty rather
     * than against null.
     */
    public String addContent(SimpleHttpContent content) {
        if (!available) {
            Log.e(TAG, "httpserver not available");
            return "";
        }
        if (null == content) {
            Log.e(TAG, "the content is empty");
            return "";
        }
        String path = mSimpleHttpServer.addContent(content);
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "add content failed");
            return "";
        }
        // A "Guest" result for the P2P address falls back to the general address, and "Guest"
        // there as well falls back to loopback.
        String ip = HOST != null ? HOST : NetProfile.getP2PIp();
        if ("Guest".equals(ip)) {
            ip = NetProfile.getIp();
            if ("Guest".equals(ip)) {
                ip = "127.0.0.1";
            }
        }
        String newUrl = "http://" + ip + ":" + mPort + path;
        Log.i(TAG, "add content: " + content.toString() + ", uri: " + newUrl);
        return newUrl;
    }

    public void removeContent(String uri) {
        if (!available) {
            Log.e(TAG, "httpserver not available");
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            Log.i(TAG, "the uri is empty");
            return;
        }
        // Only the path is used, so the host and port in the URL need not match this server.
        Uri u = Uri.parse(uri);
        if (null == u) {
            Log.i(TAG, "the uri is invalid");
            return;
        }
        String path = u.getPath();
        mSimpleHttpServer.removeContent(path);
        Log.i(TAG, "remove content: " + uri);
    }

    public void removeAllContent() {
        if (!available) {
            Log.e(TAG, "httpserver not available");
            return;
        }
        mSimpleHttpServer.removeAllContent();
        Log.i(TAG, "remove all content");
    }

    public void removeContentByOwner(Object owner) {
        if (!available) {
            Log.e(TAG, "httpserver not available");
            return;
        }
        mSimpleHttpServer.removeContentByOwner(owner);
        Log.i(TAG, "remove all content by owner: " + owner.toString());
    }

    public String addStringContent(String content, String suffix, Object owner) {
        SimpleDataContent m3u8Content = new SimpleDataContent(owner, suffix);
        m3u8Content.setString(content);
        return addContent(m3u8Content);
    }

    public String addFileContent(File content, String suffix, Object owner) {
        SimpleDataContent m3u8Content = new SimpleDataContent(owner, suffix);
        m3u8Content.setFile(content);
        return addContent(m3u8Content);
    }

    public String addBytesContent(byte[] content, String suffix, Object owner) {
        SimpleDataContent m3u8Content = new SimpleDataContent(owner, suffix);
        m3u8Content.setBytes(content);
        return addContent(m3u8Content);
    }

    public String addSmbFileContent(SmbFile content, String suffix, Object owner) {
        SimpleDataContent m3u8Content = new SimpleDataContent(owner, suffix);
        m3u8Content.setSmbFile(content);
        return addContent(m3u8Content);
    }
}
