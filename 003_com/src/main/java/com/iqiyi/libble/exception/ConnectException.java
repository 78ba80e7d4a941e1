package com.iqiyi.libble.exception;

import android.bluetooth.BluetoothGatt;

/**
 * A connection that ended with a GATT status other than success.
 */
public class ConnectException extends BleException {
    private final BluetoothGatt bluetoothGatt;

    public ConnectException(BluetoothGatt bluetoothGatt, int gattStatus) {
        super(CONNECT_ERR, "Connect failed, gatt status " + gattStatus);
        this.bluetoothGatt = bluetoothGatt;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }
}
