package com.iqiyi.libble.callback;

import android.bluetooth.BluetoothDevice;

import com.iqiyi.libble.exception.BleException;

/**
 * Connection changes of the client on the server's GATT side.
 */
public interface IServerConnectCallback {
    void onConnectSuccess(BluetoothDevice device);

    void onConnectFailure(BluetoothDevice device, BleException exception);

    void onDisconnect(BluetoothDevice device);
}
