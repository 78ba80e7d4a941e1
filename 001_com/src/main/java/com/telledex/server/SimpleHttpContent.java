package com.telledex.server;

import fi.iki.elonen.NanoHTTPD;

/**
 * One thing the SimpleHttpServer serves, at "/<hashCode>.<suffix>". The owner is what added it;
 * removeContentByOwner drops all of one owner's contents. attach() runs when it is added, detach()
 * when it is removed.
 */
public abstract class SimpleHttpContent {

    private final Object mOwner;

    protected SimpleHttpContent(Object owner) {
        mOwner = owner;
    }

    public Object getOwner() {
        return mOwner;
    }

    public abstract String suffix();

    public abstract void attach();

    public abstract void detach();

    public abstract NanoHTTPD.Response response(NanoHTTPD.IHTTPSession session) throws Exception;
}
