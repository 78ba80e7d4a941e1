/*
 * Embedded NanoHTTPD server that maps URL paths to registered content objects. Each content is
 * keyed by its hashCode and published at "/<id>.<suffix>"; serve() parses the id back from the
 * request path, looks the content up and lets it build the response. Every access to the map holds
 * the map's monitor. A content's attach() runs before it is inserted and detach() after it is
 * removed, both outside that lock.
 */
package com.telledex.server;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;

public class SimpleHttpServer extends NanoHTTPD {

    private static final String TAG = "SimpleHttpServer";

    private SparseArray<SimpleHttpContent> mContents;

    protected SimpleHttpServer(String hostname, int port) {
        super(hostname, port);
        mContents = new SparseArray<SimpleHttpContent>();
    }

    /**
     * Returns the content's path: hash 12345 with suffix "m3u8" gives "/12345.m3u8".
     */
    public String addContent(SimpleHttpContent content) {
        int id = content.hashCode();
        content.attach();
        synchronized (mContents) {
            mContents.put(id, content);
            Log.i(TAG, "addContent id: " + id);
        }
        return getPath(id, content.suffix());
    }

    /**
     * Returns null when the path has no parsable id or nothing is registered under it.
     */
    public SimpleHttpContent getContent(String path) {
        SimpleHttpContent ret = null;
        int id;
        try {
            id = getId(path);
        } catch (Exception e) {
            return ret;
        }
        synchronized (mContents) {
            ret = mContents.get(id);
        }
        return ret;
    }

    public void removeContent(String path) {
        int id;
        try {
            id = getId(path);
        } catch (Exception e) {
            return;
        }
        SimpleHttpContent removeItem;
        synchronized (mContents) {
            removeItem = mContents.get(id);
            if (removeItem == null) {
                return;
            }
            mContents.remove(id);
            Log.d(TAG, "removeContent id: " + id);
        }
        removeItem.detach();
    }

    /**
     * Removes the entry only when the one stored under this content's hash code is this very
     * instance, so a different object with the same hash code is left in place.
     */
    public void removeContent(SimpleHttpContent content) {
        SimpleHttpContent removeItem;
        synchronized (mContents) {
            int id = content.hashCode();
            removeItem = mContents.get(id);
            if (removeItem != content) {
                return;
            }
            mContents.remove(id);
            Log.d(TAG, "removeContent id: " + id);
        }
        removeItem.detach();
    }

    /**
     * Clones and clears under the lock, then detaches every old entry outside it.
     */
    public void removeAllContent() {
        SparseArray<SimpleHttpContent> old;
        synchronized (mContents) {
            old = mContents.clone();
            mContents.clear();
            Log.d(TAG, "removeAllContent");
        }

        int len = old.size();
        for (int i = 0; i < len; i++) {
            SimpleHttpContent c = old.valueAt(i);
            if (c != null) {
                c.detach();
            }
        }
    }

    /**
     * Owners are compared by reference; matches are gathered first and deleted in a second loop,
     * so the SparseArray's indexes do not shift during the scan.
     */
    public void removeContentByOwner(Object owner) {
        ArrayList<SimpleHttpContent> oldContent = new ArrayList<SimpleHttpContent>();
        synchronized (mContents) {
            for (int i = 0; i < mContents.size(); i++) {
                SimpleHttpContent c = mContents.valueAt(i);
                if (c != null && c.getOwner() == owner) {
                    oldContent.add(c);
                }
            }
            for (SimpleHttpContent v : oldContent) {
                mContents.delete(v.hashCode());
            }
        }

        for (SimpleHttpContent v : oldContent) {
            v.detach();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response rsps;
        // Failures reply with a JSON body whose error_code names the case: 1 for an unparsable
        // path, 2 for an unknown id, and 3 for any exception, including one thrown by the
        // content's response().
        try {
            String path = session.getUri();
            int id;
            try {
                id = getId(path);
            } catch (Exception e) {
                Log.e(TAG, "id format error");
                rsps = newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"error_code\":1,\"error_msg\":\"id format error\"}");
                return rsps;
            }

            Log.d(TAG, "new proxy request. id: " + id);
            SimpleHttpContent content;
            synchronized (mContents) {
                content = mContents.get(id);
            }
            if (content == null) {
                Log.e(TAG, "content not found");
                rsps = newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"error_code\":2,\"error_msg\":\"content not found\"}");
            } else {
                rsps = content.response(session);
            }
        } catch (Exception e) {
            Log.e(TAG, "internal error, " + e.getMessage());
            rsps = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", "{\"error_code\":3,\"error_msg\":\"internal error\"}");
        }
        return rsps;
    }

    /**
     * Takes the text between the leading slash and the last dot: "/12345.m3u8" gives 12345 and
     * "/-7.ts" gives -7. A path with no dot makes substring throw and a non-numeric id makes
     * parseInt throw; callers treat either as a bad id.
     */
    private int getId(String path) {
        int end = path.lastIndexOf(".");
        return Integer.parseInt(path.substring(1, end));
    }

    private String getPath(int id, String extSuffix) {
        // An empty suffix is replaced by the fixed suffix "tvguc", which getId ignores.
        return "/" + id + "." + (TextUtils.isEmpty(extSuffix) ? "tvguc" : extSuffix);
    }
}
