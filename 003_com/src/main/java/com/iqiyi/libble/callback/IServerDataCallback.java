package com.iqiyi.libble.callback;

import com.iqiyi.libble.exception.BleException;

/**
 * Data the connected client wrote to the server, one reassembled message at a time.
 */
public interface IServerDataCallback {
    void onDataSuccess(byte[] value);

    void onDataFailure(BleException exception);
}
