package com.iqiyi.libble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.iqiyi.libble.common.BleConfig;
import com.iqiyi.libble.common.BleConstant;
import com.iqiyi.libble.service.SerialPortService;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide entry of the BLE library: holds the context, the Bluetooth manager and adapter, the
 * configuration, and the GATT servers opened through it so that terminate can close them.
 */
public class LibBle {
    private static final String TAG = "LibBle";
    private static LibBle instance;

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleConfig bleConfig = new BleConfig();
    private final List<SerialPortService> serverServices = new ArrayList<>();

    public static synchronized LibBle getInstance() {
        if (instance == null) {
            instance = new LibBle();
        }
        return instance;
    }

    /**
     * role is BleConstant.GATT_SERVER, GATT_CLIENT or GATT_CLIENT_AND_SERVER. Without a Bluetooth
     * service the manager and adapter stay null.
     */
    public void init(Context context, int role) {
        Log.i(TAG, "init, role = " + role);
        this.context = context;
        bluetoothManager = context == null ? null
                : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Closes what was opened for role: for the server role every serial port service, with its
     * advertising, connection and GATT server.
     */
    public void terminate(int role) {
        Log.i(TAG, "terminate, role = " + role);
        if (role == BleConstant.GATT_SERVER || role == BleConstant.GATT_CLIENT_AND_SERVER) {
            List<SerialPortService> services;
            synchronized (serverServices) {
                services = new ArrayList<>(serverServices);
                serverServices.clear();
            }
            for (SerialPortService service : services) {
                service.close();
            }
        }
    }

    public void addServerService(SerialPortService service) {
        synchronized (serverServices) {
            serverServices.add(service);
        }
    }

    public Context getContext() {
        return context;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BleConfig getBleConfig() {
        return bleConfig;
    }
}
