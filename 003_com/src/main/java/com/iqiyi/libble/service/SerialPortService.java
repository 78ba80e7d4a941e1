package com.iqiyi.libble.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;
import android.util.Log;

import com.iqiyi.libble.LibBle;
import com.iqiyi.libble.callback.IServerConnectCallback;
import com.iqiyi.libble.callback.IServerDataCallback;
import com.iqiyi.libble.common.BleConstant;
import com.iqiyi.libble.common.BleDataMap;
import com.iqiyi.libble.core.DeviceAdvertise;

import java.util.UUID;

/**
 * Server side of the serial port profile that SerialPortProfile talks to: a GATT service 0xfff0
 * whose characteristic 0xfff1 the client writes and whose 0xfff2 notifies the client. Outgoing data
 * is queued and sent in order by the data map's thread.
 */
public class SerialPortService {
    private static final String TAG = "LibBle SerialPortService";
    private static final UUID SERIAL_PORT_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT_RX_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT_TX_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** Company id 0xFFFF, which the Bluetooth SIG leaves to unlisted use. */
    private static final int MANUFACTURER_ID = 0xFFFF;

    private final DeviceAdvertise deviceAdvertise;
    private final BleDataMap dataMap = new BleDataMap() {
        @Override
        public synchronized boolean output(byte[] data) {
            Log.i(TAG, "server data write: " + new String(data));
            return deviceAdvertise.characteristicSetValue(SERIAL_PORT_SERVICE_UUID, SERIAL_PORT_TX_CHAR_UUID, data);
        }
    };

    public SerialPortService() {
        deviceAdvertise = new DeviceAdvertise();
        BluetoothGattServer server = deviceAdvertise.getGattServer();
        if (server != null) {
            server.addService(buildService());
        }
        dataMap.start();
        LibBle.getInstance().addServerService(this);
    }

    private static BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(SERIAL_PORT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(SERIAL_PORT_RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(SERIAL_PORT_TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleConstant.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        return service;
    }

    public void registerServerDataCallBack(IServerDataCallback dataCallback) {
        deviceAdvertise.setNotifyListener(dataCallback);
    }

    /**
     * Advertises the service under the configured name, with deviceInfo as manufacturer data in the
     * scan response.
     */
    public void startAdvertising(byte[] deviceInfo, IServerConnectCallback connectCallback) {
        deviceAdvertise.setConnectListener(connectCallback);
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addServiceUuid(new ParcelUuid(SERIAL_PORT_SERVICE_UUID))
                .build();
        AdvertiseData scanResponse = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, deviceInfo)
                .build();
        deviceAdvertise.startAdvertise(advertiseData, scanResponse);
    }

    public void stopAdvertising() {
        deviceAdvertise.stopAdvertise();
    }

    /** Queues data for the client; a later write with the same key replaces one not yet sent. */
    public void writeData(String key, byte[] data) {
        dataMap.enter(key, data);
    }

    public void writeData(byte[] data) {
        dataMap.enter(data);
    }

    /** Stops sending, drops the client and advertising, and closes the GATT server. */
    public void close() {
        dataMap.stop();
        deviceAdvertise.clear();
        if (deviceAdvertise.getGattServer() != null) {
            deviceAdvertise.getGattServer().close();
        }
    }
}
