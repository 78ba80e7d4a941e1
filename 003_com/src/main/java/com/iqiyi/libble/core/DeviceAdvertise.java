/*
 * Runs this device as a BLE peripheral. The constructor opens a GATT server whose callback records
 * the single connected central in bluetoothDevice and answers read and write requests. Incoming
 * writes are reassembled through blePacket and passed to dataCallback once complete.
 * characteristicSetValue splits outgoing data with the same blePacket and sends each chunk as a
 * notification, waiting on notificationStatus until onNotificationSent sets it. The server
 * callback calls connectCallback and dataCallback directly, so both listeners must be set before
 * advertising begins.
 */
package com.iqiyi.libble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Log;

import com.iqiyi.libble.LibBle;
import com.iqiyi.libble.callback.IServerConnectCallback;
import com.iqiyi.libble.callback.IServerDataCallback;
import com.iqiyi.libble.common.BlePacket;
import com.iqiyi.libble.exception.ConnectException;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class DeviceAdvertise {
    private static final String TAG = "LibBle DeviceAdvertise";
    /**
     * Filled in lazily by startAdvertise or stopAdvertise and stays null until one of them runs.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private BluetoothGattServer bluetoothGattServer;
    /**
     * The one central that notifications are sent to. It is replaced on each successful connect
     * and not cleared on disconnect, so it keeps the last connected device.
     */
    private BluetoothDevice bluetoothDevice = null;
    private IServerDataCallback dataCallback;
    private IServerConnectCallback connectCallback;
    /**
     * One packet object serves both directions: characteristicSetValue splits with it and write
     * requests reassemble with it.
     */
    private BlePacket blePacket = new BlePacket();
    /**
     * -1 means no result yet. The sender resets it before each chunk and onNotificationSent writes
     * the real status; volatile lets the busy-wait loop see that write.
     */
    private volatile int notificationStatus;

    /**
     * The server is opened once here. If the manager is null the server stays null, so
     * characteristicSetValue returns false and read and write requests get no response.
     */
    public DeviceAdvertise(){
        if (LibBle.getInstance().getBluetoothManager() != null){
            bluetoothGattServer = LibBle.getInstance().getBluetoothManager().openGattServer(
                    LibBle.getInstance().getContext(), coreGattServerCallback);
        } else {
            Log.e(TAG, "getBluetoothManager is null.");
        }
    }

    public BluetoothGattServer getGattServer() {
        return bluetoothGattServer;
    }

    /**
     * Only logs the outcome, but stopAdvertise passes this same instance to stopAdvertising, which
     * uses it to identify the advertisement to stop.
     */
    private AdvertiseCallback advertiseStartCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "Advertise Failed: " + errorCode);
        }
    };

    /**
     * Returns without advertising when the adapter or its LE advertiser is unavailable; the
     * platform returns a null advertiser while Bluetooth is off.
     */
    public void startAdvertise(AdvertiseData advertiseData, AdvertiseData scanResponse){
        if (LibBle.getInstance().getBluetoothAdapter() != null) {
            bluetoothLeAdvertiser = LibBle.getInstance().getBluetoothAdapter().getBluetoothLeAdvertiser();
            if (bluetoothLeAdvertiser == null){
                Log.e(TAG, "bluetoothLeAdvertiser is null.");
                return;
            }

            // The adapter name is set before starting, so an advertisement that includes the
            // device name carries the configured name.
            LibBle.getInstance().getBluetoothAdapter().setName(LibBle.getInstance().getBleConfig().getAdvertiseName());
            // Settings are read from the config on every call, so config changes take effect at
            // the next start.
            AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(LibBle.getInstance().getBleConfig().getAdvertiseMode())
                    .setConnectable(LibBle.getInstance().getBleConfig().isAdvertiseConnectable())
                    .setTimeout(LibBle.getInstance().getBleConfig().getAdvertiseTimeout())
                    .setTxPowerLevel(LibBle.getInstance().getBleConfig().getAdvertiseTxPower()).build();

            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, scanResponse, advertiseStartCallback);
        } else {
            Log.e(TAG, "getBluetoothAdapter is null.");
        }
    }

    /**
     * Works even if startAdvertise never ran, because it fetches the advertiser itself before
     * stopping.
     */
    public void stopAdvertise(){
        if (bluetoothLeAdvertiser == null){
            if (LibBle.getInstance().getBluetoothAdapter() == null){
                Log.e(TAG, "getBluetoothAdapter is null.");
                return;
            }
            bluetoothLeAdvertiser = LibBle.getInstance().getBluetoothAdapter().getBluetoothLeAdvertiser();
            if (bluetoothLeAdvertiser == null){
                Log.e(TAG, "bluetoothLeAdvertiser is null.");
                return;
            }
        }
        bluetoothLeAdvertiser.stopAdvertising(advertiseStartCallback);
    }

    /**
     * Returns true when every chunk is confirmed or the data splits to nothing. It returns false
     * when there is no server, no connected device, a failed notify call, or a status other than
     * success or a timeout. Each chunk can block the caller for up to the operate timeout.
     * Example: with three chunks, if the second times out, the first has already been sent and
     * false is returned.
     */
    public boolean characteristicSetValue(UUID serviceUuid, UUID characteristicUuid, byte[] data){
        if (bluetoothGattServer == null){
            Log.e(TAG, "bluetoothGattServer is null.");
            return false;
        }

        BluetoothGattCharacteristic characteristic = bluetoothGattServer.getService(serviceUuid).getCharacteristic(characteristicUuid);
        Queue<byte[]> splitBuffer = new LinkedList<>();

        if (splitBuffer != null) {
            splitBuffer.clear();
            splitBuffer = blePacket.splitData(data);
        }

        // An empty split result counts as success, since nothing needed sending.
        if (splitBuffer == null || splitBuffer.isEmpty()) return true;
        while (splitBuffer.peek() != null) {
            // Reset before each chunk so that the previous chunk's status is not read as this
            // chunk's confirmation.
            setNotificationStatus(-1);
            // peek rather than poll, so the chunk leaves the queue only after it is confirmed.
            characteristic.setValue(splitBuffer.peek());
            // false requests a notification rather than an indication. A chunk leaves the queue
            // only when this call succeeds and the reported status is GATT_SUCCESS. Otherwise
            // sending stops and false is returned.
            if (bluetoothDevice != null && bluetoothGattServer.notifyCharacteristicChanged(bluetoothDevice, characteristic, false) &&
                    getChangedNotificationStatus() == BluetoothGatt.GATT_SUCCESS){
                splitBuffer.poll();
            } else {
                return false;
            }
        }
        return true;
    }

    public void setNotifyListener(IServerDataCallback dataCallback){
        this.dataCallback = dataCallback;
    }

    public void setConnectListener(IServerConnectCallback connectCallback){
        this.connectCallback = connectCallback;
    }

    /**
     * Disconnects the current central and stops advertising; the GATT server itself is not closed
     * here.
     */
    public void clear(){
        if (bluetoothGattServer != null && bluetoothDevice != null){
            bluetoothGattServer.cancelConnection(bluetoothDevice);
        }
        stopAdvertise();
    }

    private void setNotificationStatus(int status){
        notificationStatus = status;
    }

    // Busy-waits until onNotificationSent reports a status or the operate timeout passes; -1 on timeout.
    private int getChangedNotificationStatus(){
        long startTime = System.currentTimeMillis();
        int status = -1;
        // The timeout is in milliseconds because it is compared with currentTimeMillis. With a
        // timeout of 5000, a status that never arrives returns -1 after about 5000 ms.
        while (System.currentTimeMillis() - startTime < LibBle.getInstance().getBleConfig().getOperateTimeout()){
            if (notificationStatus != -1){
                status = notificationStatus;
                break;
            }
        }
        return status;
    }

    /**
     * Server events arrive here. Connection changes update bluetoothDevice, requests get
     * responses, and onNotificationSent releases the sender in characteristicSetValue.
     */
    private BluetoothGattServerCallback coreGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange: name = " + device.getName()
                    + ", address = " + device.getAddress()
                    + ", status = " + status
                    + ", newState = " + newState);
            super.onConnectionStateChange(device, status, newState);

            // A non-success status is reported as a connect failure whatever newState is.
            if (BluetoothGatt.GATT_SUCCESS == status){
                if (BluetoothProfile.STATE_CONNECTED == newState){
                    // Only one central is kept. A different device connecting causes the previous
                    // one to be disconnected.
                    if (bluetoothDevice != null && !device.equals(bluetoothDevice)){
                        bluetoothGattServer.cancelConnection(bluetoothDevice);
                    }
                    bluetoothDevice = device;
                    connectCallback.onConnectSuccess(device);
                }else if (BluetoothProfile.STATE_DISCONNECTED == newState){
                    connectCallback.onDisconnect(device);
                }
            } else {
                connectCallback.onConnectFailure(device, new ConnectException(null, status));
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.i(TAG, "onServiceAdded: status = " + status
                    + ", service = " + service.getUuid().toString());
            super.onServiceAdded(status, service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            if (bluetoothGattServer != null){
                // Returns the characteristic's current value, which after characteristicSetValue
                // is the last chunk that was set.
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                        offset, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic
                characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // The acknowledgement echoes the received bytes with offset 0 and is sent before
            // reassembly, whether or not the message is complete yet.
            if (responseNeeded && bluetoothGattServer != null) {
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
            }
            // reassembleData returns true only when a full message has been assembled; partial
            // chunks just accumulate in blePacket.
            if (blePacket.reassembleData(value)){
                Log.i(TAG, "server data callback: " + new String(blePacket.getReassembleBuffer()));
                dataCallback.onDataSuccess(blePacket.getReassembleBuffer());
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            // Releases the waiting loop in getChangedNotificationStatus with the real status.
            setNotificationStatus(status);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            // Descriptor writes are acknowledged but change no state; characteristicSetValue sends
            // notifications regardless of what the central wrote.
            if (responseNeeded  && bluetoothGattServer != null) {
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
            }
        }
    };
}
