/*
 * Provides a client-side serial link over one GATT service. The constructor binds a write channel
 * and a notify channel through DeviceMirror, enables notifications, and then starts a BleDataMap.
 * writeData hands bytes to the map's enter methods, and the map's output override performs the
 * actual deviceMirror write. Incoming notifications go to the callback that
 * registerClientDataCallBack installs under the notify channel's key.
 */
package com.iqiyi.libble.profile;

import android.util.Log;

import com.iqiyi.libble.callback.IClientDataCallback;
import com.iqiyi.libble.common.BleDataMap;
import com.iqiyi.libble.common.PropertyType;
import com.iqiyi.libble.core.BluetoothGattChannel;
import com.iqiyi.libble.core.DeviceMirror;
import com.iqiyi.libble.exception.BleException;

import java.util.UUID;

public class SerialPortProfile extends BleProfile {
    private static final String TAG = "LibBle SerialPortProfile";
    private static final UUID SERIAL_PORT_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT_RX_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT_TX_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private DeviceMirror deviceMirror;
    private BluetoothGattChannel bluetoothGattChannelWrite;
    private BluetoothGattChannel bluetoothGattChannelNotify;
    private SerialPortProfileDataMap dataMap = new SerialPortProfileDataMap();
    /**
     * Placeholder passed to both channels at bind time; it ignores success and failure alike.
     */
    private IClientDataCallback dataCallback = new IClientDataCallback() {
        @Override
        public void onDataSuccess(DeviceMirror deviceMirror, byte[] data) {

        }

        @Override
        public void onDataFailure(DeviceMirror deviceMirror, BleException exception) {

        }
    };

    /**
     * Channels are bound and notifications registered before the map is started, so output never
     * runs without a write channel.
     */
    public SerialPortProfile(DeviceMirror deviceMirror) {
        this.deviceMirror = deviceMirror;
        initProfile();
        this.dataMap.start();
    }

    /**
     * Uses the notify channel's key; that channel is null if this profile was built with a null
     * mirror.
     */
    public void registerClientDataCallBack(IClientDataCallback dataCallback) {
        deviceMirror.setNotifyListener(bluetoothGattChannelNotify.getGattInfoKey(), dataCallback);
    }


    public void writeData(String key, byte[] data) {
        dataMap.enter(key, data);
    }

    public void writeData(byte[] data) {
        dataMap.enter(data);
    }

    private void initProfile() {
        // SERIAL_PORT_RX_CHAR_UUID is the write target and SERIAL_PORT_TX_CHAR_UUID is the notify
        // source, both in the same service.
        bluetoothGattChannelWrite = bindChannel(deviceMirror, PropertyType.PROPERTY_WRITE, SERIAL_PORT_SERVICE_UUID, SERIAL_PORT_RX_CHAR_UUID, null, dataCallback);
        bluetoothGattChannelNotify = bindChannel(deviceMirror, PropertyType.PROPERTY_NOTIFY, SERIAL_PORT_SERVICE_UUID, SERIAL_PORT_TX_CHAR_UUID, null, dataCallback);
        // false requests notifications rather than indications.
        registerNotify(deviceMirror, false);
    }

    /**
     * Returns null without binding when deviceMirror is null; descriptorUUID is null in both uses
     * here.
     */
    private BluetoothGattChannel bindChannel
            (DeviceMirror deviceMirror, PropertyType propertyType, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, IClientDataCallback dataCallback) {
        BluetoothGattChannel bluetoothGattChannel = null;
        if (deviceMirror != null) {
            bluetoothGattChannel = new BluetoothGattChannel.Builder()
                    .setBluetoothGatt(deviceMirror.getBluetoothGatt())
                    .setPropertyType(propertyType)
                    .setServiceUUID(serviceUUID)
                    .setCharacteristicUUID(characteristicUUID)
                    .setDescriptorUUID(descriptorUUID)
                    .builder();
            deviceMirror.bindChannel(dataCallback, bluetoothGattChannel);
        }

        return bluetoothGattChannel;
    }

    private void registerNotify(DeviceMirror deviceMirror, boolean isIndicate) {
        if (deviceMirror != null) {
            deviceMirror.registerNotify(isIndicate);
        }
    }

    private class SerialPortProfileDataMap extends BleDataMap {

        @Override
        public synchronized boolean output(byte[] data) {
            Log.i(TAG, "client data write: " + new String(data));
            return deviceMirror.writeData(data);
        }
    }
}
