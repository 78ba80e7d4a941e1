/*
 * Receives callbacks from the DRM engine while a service token is processed. onLicenseDataReceived
 * is the one callback that acts, adding the received license to the license store; the others only
 * log.
 */
package com.telledex.simpleplayer.util;

import com.intertrust.wasabi.drm.TransactionListener;
import com.intertrust.wasabi.drm.TransactionType;
import com.intertrust.wasabi.licensestore.LicenseStore;
import com.telledex.simpleplayer.core.util.PLog;

public class DRMExpressPlayTransactionListener implements TransactionListener {

    private static String TAG = "DRMExpressPlayTransactionListener";

    @Override
    public void onLicenseDataReceived(byte[] license_data) {
        try {
            LicenseStore license_store = new LicenseStore();
            // The bytes are decoded with the platform default charset. Any failure while opening,
            // adding to or closing the store is logged and not rethrown, so the callback returns
            // normally.
            String license = new String(license_data);
            license_store.addLicense(license, "");
            license_store.close();
        } catch (Exception e) {
            PLog.d(TAG, "fail to create License :" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onTransactionBegin(TransactionType transaction_type) {
        PLog.d(TAG, "onTransactionBegin type=" + transaction_type);
    }

    @Override
    public void onTransactionEnd(TransactionType transaction_type, int error_code,
            String drm_error, String service_error) {
        // service_error is passed in but not logged.
        PLog.d(TAG, "onTransactionEnd type=" + transaction_type +
                " result code=" + error_code +
                " result string=" + drm_error);
    }

    @Override
    public void onTransactionProgress(TransactionType transaction_type, int arg1, int arg2) {
        PLog.d(TAG, "onTransactionProgress type=" + transaction_type);
    }
}
