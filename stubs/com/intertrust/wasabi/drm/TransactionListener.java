/*
 * Stand-in for the DRM SDK of the same package (com.intertrust.wasabi), which is not served as a
 * library. Only the members the project calls; there is no DRM engine behind them.
 */
package com.intertrust.wasabi.drm;

public interface TransactionListener {
    void onLicenseDataReceived(byte[] licenseData);

    void onTransactionBegin(TransactionType type);

    void onTransactionEnd(TransactionType type, int errorCode, String drmError, String serviceError);

    void onTransactionProgress(TransactionType type, int current, int total);
}
