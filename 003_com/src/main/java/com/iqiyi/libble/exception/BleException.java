package com.iqiyi.libble.exception;

/**
 * A BLE failure with a code and a text to log.
 */
public class BleException extends Exception {
    public static final int CONNECT_ERR = 1;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
