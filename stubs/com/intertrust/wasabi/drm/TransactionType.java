/*
 * Stand-in for the DRM SDK of the same package (com.intertrust.wasabi), which is not served as a
 * library. Only the members the project calls; there is no DRM engine behind them.
 */
package com.intertrust.wasabi.drm;

public enum TransactionType {
    PERSONALIZATION, LICENSE_ACQUISITION, SERVICE_TOKEN
}
