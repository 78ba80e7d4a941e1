/* Stand-in for the network-diagnosis SDK's test steps (com.netdoc, not served): the steps its callers name. */
package com.netdoc;

public enum StepType {
    COMPLETE,
    DOWNLOAD_END,
    VRS_VIDFAILD,
    NETWORK_FAILED,
    USER_PREPAREFAILED,
    AUT_FAILED,
    DWONLOAD_FAILED,
    GET_M3U8FAILED,
    GET_KEYFAILED,
    ERROR_VIDTVID
}
