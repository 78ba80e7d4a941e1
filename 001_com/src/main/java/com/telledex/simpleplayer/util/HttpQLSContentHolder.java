/*
 * Content holder for QLSProxyService that serves each string through the local
 * SimpleHttpServerProxy under the suffix qls. It registers itself as owner, so removeAllContent
 * (also used by destory) drops only the entries this holder added.
 */
package com.telledex.simpleplayer.util;

import com.telledex.server.SimpleHttpServerProxy;

public class HttpQLSContentHolder extends QLSProxyService.QLSContentHolder {

    private static final String SUFFIX = "qls";

    @Override
    public boolean initialize() {
        SimpleHttpServerProxy.getInstance();
        // Always reports success; the only setup is obtaining the proxy singleton.
        return true;
    }

    @Override
    public void destory() {
        removeAllContent();
    }

    @Override
    public String addContent(String content) {
        SimpleHttpServerProxy proxy = SimpleHttpServerProxy.getInstance();
        return proxy.addStringContent(content, SUFFIX, this);
    }

    @Override
    public void removeContent(String localUrl) {
        SimpleHttpServerProxy.getInstance().removeContent(localUrl);
    }

    @Override
    public void removeAllContent() {
        SimpleHttpServerProxy.getInstance().removeContentByOwner(this);
    }

}
