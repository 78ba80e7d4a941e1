/*
 * Stand-in for the DRM SDK of the same package (com.intertrust.wasabi), which is not served as a
 * library. Only the members the project calls; there is no DRM engine behind them.
 */
package com.intertrust.wasabi.licensestore;

import com.intertrust.wasabi.ErrorCodeException;

public class LicenseStore {
    public LicenseStore() throws ErrorCodeException {
        throw new ErrorCodeException(-1, "DRM license store not available");
    }

    public void addLicense(String license, String tag) throws ErrorCodeException {
    }

    public void close() {
    }
}
