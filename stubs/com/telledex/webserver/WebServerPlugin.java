package com.telledex.webserver;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.telledex.utils.NetProfile;
import com.telledex.webifce.ICommandDisposer;
import com.telledex.webifce.IPluginEntry;
import com.telledex.webifce.ServerCategories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the web server plugin (WebServerPlugin, API 1.0.0.0; not served), shipped as the
 * plugin folder assets/web_server and loaded by WebPluginManager through FolderPluginManager.
 * Enabled, it serves the host's commands over HTTP (NanoHTTPD, any free port, on the
 * simplehttp.host address when set): GET /<command>?args=<JSON array> hands the
 * command and its arguments (strings, booleans, whole numbers) to the host's ICommandDisposer and
 * answers with the result as text (empty when there is none). It tells the host its address for
 * each server category through the onStateChange command; disable stops the server and tells the
 * host so.
 */
public class WebServerPlugin implements IPluginEntry {
    private static final String TAG = "WebServerPlugin";
    private static final String HOST = System.getProperty("simplehttp.host");

    private EnumSet<ServerCategories> mCategories;
    private ICommandDisposer mDisposer;
    private NanoHTTPD mServer;

    @Override
    public void initPlugin(Context context, String url, EnumSet<ServerCategories> serverCategories) {
        mCategories = serverCategories;
    }

    @Override
    public void setCommandDisposer(ICommandDisposer cmdDisposer) {
        mDisposer = cmdDisposer;
    }

    @Override
    public synchronized void enable() {
        if (mServer != null) return;
        NanoHTTPD server = new NanoHTTPD(HOST, 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String command = session.getUri().substring(1);
                List<Object> args = new ArrayList<Object>();
                List<String> given = session.getParameters().get("args");
                if (given != null) {
                    for (JsonElement e : JsonParser.parseString(given.get(0)).getAsJsonArray()) {
                        args.add(toArg(e));
                    }
                }
                Object result = mDisposer.controlCommand(command, args.toArray());
                return newFixedLengthResponse(Response.Status.OK, "application/json",
                        result == null ? "" : result.toString());
            }
        };
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "cannot start the server", e);
            return;
        }
        mServer = server;
        String ip = HOST != null ? HOST : NetProfile.getIp();
        if ("Guest".equals(ip)) ip = "127.0.0.1";
        StringBuilder urls = new StringBuilder();
        for (ServerCategories c : mCategories) {
            urls.append(urls.length() == 0 ? "" : ";").append(c.name()).append(";http://")
                    .append(ip).append(':').append(server.getListeningPort()).append('/');
        }
        mDisposer.controlCommand("onStateChange", 1, urls.toString());
    }

    @Override
    public synchronized void disable() {
        if (mServer == null) return;
        mServer.stop();
        mServer = null;
        mDisposer.controlCommand("onStateChange", 0, "");
    }

    private static Object toArg(JsonElement e) {
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        return p.isNumber() ? (Object) p.getAsInt() : p.getAsString();
    }
}
