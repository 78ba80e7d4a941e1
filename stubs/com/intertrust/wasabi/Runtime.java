/*
 * Stand-in for the DRM SDK of the same package (com.intertrust.wasabi), which is not served as a
 * library. Only the members the project calls; there is no DRM engine behind them.
 */
package com.intertrust.wasabi;

public final class Runtime {
    private Runtime() {
    }

    public static void initialize(String path) throws ErrorCodeException {
        throw ErrorCodeException.notAvailable();
    }
}
