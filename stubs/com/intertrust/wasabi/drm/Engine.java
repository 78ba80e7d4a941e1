/*
 * Stand-in for the DRM SDK of the same package (com.intertrust.wasabi), which is not served as a
 * library. Only the members the project calls; there is no DRM engine behind them.
 */
package com.intertrust.wasabi.drm;

import com.intertrust.wasabi.ErrorCodeException;

public class Engine {
    public Engine() throws ErrorCodeException {
        throw new ErrorCodeException(-1, "DRM engine not available");
    }

    public boolean isPersonalized() throws ErrorCodeException {
        return false;
    }

    public void personalize(String token) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "DRM engine not available");
    }

    public void addTransactionListener(TransactionListener listener) throws ErrorCodeException {
    }

    public void processServiceToken(String token) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "DRM engine not available");
    }

    public void destroy() throws ErrorCodeException {
    }
}
