/*
 * Stand-in for the DRM SDK of the same package (com.intertrust.wasabi), which is not served as a
 * library. Only the members the project calls; there is no DRM engine behind them.
 */
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {
    private final int mErrorCode;

    public ErrorCodeException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ErrorCodeException: " + mErrorCode + " " + getMessage();
    }

    static ErrorCodeException notAvailable() {
        return new ErrorCodeException(-1, "DRM engine not available");
    }
}
