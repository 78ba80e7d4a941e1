/* Stand-in for the network-diagnosis SDK's listener (com.netdoc, not served): the members its callers implement. */
package com.netdoc;

public interface NetDocListenerInterface {
    void onDownloadProgress(String callUUid, int percent, int speed);

    void onTestResult(String callUUid, String json);

    void onTestState(String callUUid, int state);

    void onSendlogResult(int result);
}
