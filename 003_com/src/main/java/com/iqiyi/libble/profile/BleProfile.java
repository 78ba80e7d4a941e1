/*
 * Detects which supported profile a connected device offers by looking up each UUID in profileList
 * among its discovered GATT services. The DeviceMirror constructor runs detection, and
 * getSerialPortProfile downcasts the result. The no-arg constructor leaves both fields null;
 * SerialPortProfile's constructor calls it implicitly.
 */
package com.iqiyi.libble.profile;

import android.util.Log;

import com.iqiyi.libble.core.DeviceMirror;

import java.util.UUID;

public class BleProfile {
    private static final String TAG = "LibBle BleProfile";
    private static final String SERIAL_PORT_PROFILE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final UUID[] profileList = {
            UUID.fromString(SERIAL_PORT_PROFILE)  //transparent transmission profile
    };

    /**
     * Holds the profile found by discovery, a separate object from this one, or null if nothing
     * matched.
     */
    private BleProfile bleProfile;
    private DeviceMirror deviceMirror;

    public BleProfile(DeviceMirror deviceMirror) {
        this.deviceMirror = deviceMirror;
        this.bleProfile = discoverProfile();
    }

    public BleProfile() {
    }

    public BleProfile getSupportProfile() {
        return this.bleProfile;
    }

    /**
     * Returns null unless discovery found the serial port service.
     */
    public SerialPortProfile getSerialPortProfile() {
        SerialPortProfile serialPortProfile = null;
        BleProfile supportProfile = getSupportProfile();
        if (supportProfile instanceof SerialPortProfile) {
            serialPortProfile = (SerialPortProfile) supportProfile;
        }
        return serialPortProfile;
    }

    /**
     * The first matching UUID wins and null means no match. Services must already be discovered on
     * the BluetoothGatt, otherwise getService finds nothing.
     */
    private BleProfile discoverProfile() {
        BleProfile bleProfile = null;

        for (int count = 0; count < profileList.length; count++) {
            if (deviceMirror.getBluetoothGatt().getService(profileList[count]) != null) {
                if (profileList[count].toString().equals(SERIAL_PORT_PROFILE)) {
                    Log.i(TAG, "serial port profile founded.");
                    bleProfile = new SerialPortProfile(deviceMirror);
                    break;
                }
            }
        }
        if (bleProfile == null) {
            Log.i(TAG, "No supported profile founded.");
        }

        return bleProfile;
    }
}
