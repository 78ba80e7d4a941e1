/*
 * Collects the library's fixed values. These include the descriptor UUID for notifications, codes
 * for timeout and retry events, the defaults BleConfig copies in its constructor, and integer
 * codes for GATT role, transport, connection priority, advertise mode and transmit power.
 */
package com.iqiyi.libble.common;

public class BleConstant {

    /**
     * This is the standard Client Characteristic Configuration descriptor (16-bit UUID 0x2902 on
     * the Bluetooth base UUID), which is written to turn notifications or indications on or off.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static final int TIME_FOREVER = -1;

    /**
     * Event codes run from 0x01 to 0x0B; each must stay distinct so that events of different kinds
     * can be told apart.
     */
    public static final int MSG_CONNECT_TIMEOUT = 0X01;
    public static final int MSG_DISCOVER_SERVICES_TIMEOUT = 0X02;
    public static final int MSG_WRITE_DATA_TIMEOUT = 0X03;
    public static final int MSG_READ_DATA_TIMEOUT = 0X04;
    public static final int MSG_RECEIVE_DATA_TIMEOUT = 0X05;
    public static final int MSG_CONNECT_RETRY = 0X06;
    public static final int MSG_DISCOVER_SERVICES_RETRY = 0X07;
    public static final int MSG_WRITE_DATA_RETRY = 0X08;
    public static final int MSG_READ_DATA_RETRY = 0X09;
    public static final int MSG_RECEIVE_DATA_RETRY = 0X0A;
    public static final int MSG_REQUEST_DEFAULT_CONNECTION_PRIORITY = 0X0B;

    /**
     * All durations are in milliseconds: 30 s to scan, 35 s to connect, and 5 s each for service
     * discovery and for one operation.
     */
    public static final int DEFAULT_SCAN_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_CONN_TIMEOUT = 35 * 1000;
    public static final int DEFAULT_DISCOVER_SERVICES_TIMEOUT = 5 * 1000;
    public static final int DEFAULT_OPERATE_TIMEOUT = 5 * 1000;

    public static final int DEFAULT_RETRY_COUNT = 3;
    public static final int DEFAULT_RETRY_INTERVAL = 1 * 1000;

    public static final int DEFAULT_MAX_CONNECT_NUM = 5;

    public static final int GATT_SERVER = 0X00;
    public static final int GATT_CLIENT = 0X01;
    public static final int GATT_CLIENT_AND_SERVER = 0X02;
    /**
     * -1 lies outside the role codes 0 to 2.
     */
    public static final int GATT_INITIAL_STATUS = -1;

    public static final int DEFAULT_GATT_TRANSPORT = GATT_CLIENT_AND_SERVER;

    /**
     * The transport, connection priority, advertise mode and tx power codes use the same numbers
     * as Android's BluetoothDevice, BluetoothGatt and AdvertiseSettings constants.
     */
    public static final int TRANSPORT_AUTO = 0X00;
    public static final int TRANSPORT_BREDR = 0X01;
    public static final int TRANSPORT_LE = 0X02;

    public static final int BALANCED_CONNECTION_PRIORITY = 0X00;
    public static final int HIGH_CONNECTION_PRIORITY = 0X01;
    public static final int LOW_POWER_CONNECTION_PRIORITY = 0X02;

    public static final int BALANCED_ADVERTISE_MODE = 0X01;
    public static final int LOW_LATENCY_ADVERTISE_MODE = 0X02;
    public static final int LOW_POWER_ADVERTISE_MODE = 0X00;

    public static final int ULTRA_LOW_ADVERTISE_TX_POWER = 0X00;
    public static final int LOW_ADVERTISE_TX_POWER = 0X01;
    public static final int MEDIUM_ADVERTISE_TX_POWER = 0X02;
    public static final int HIGH_ADVERTISE_TX_POWER = 0X03;
    
    public static final String DEFAULT_ADVERTISE_NAME = "DSG";
    public static final int DEFAULT_ADVERTISE_MODE = LOW_LATENCY_ADVERTISE_MODE;
    public static final boolean DEFAULT_IS_ADVERTISE_CONNECTABLE = true;
    public static final int DEFAULT_ADVERTISE_TIMEOUT = 0;
    public static final int DEFAULT_ADVERTISE_TX_POWER = HIGH_ADVERTISE_TX_POWER;

    /**
     * 20 bytes is the payload left in a default 23-byte ATT MTU after its 3-byte header.
     */
    public static final int DEFAULT_SPLIT_LENGTH = 20;
    public static final int DEFAULT_PACKET_MAX_LENGTH = 5 * 1024;

    /**
     * 0x13 is the Bluetooth HCI reason code for a connection terminated by the remote user.
     */
    public static final int GATT_CONN_TERMINATE_PEER_USER = 0X13;

    public static final int DEFAULT_CONNECTION_PRIORITY = HIGH_CONNECTION_PRIORITY;
    public static final int DEFAULT_DYNAMIC_CONNECTION_PRIORITY_THRESHOLD = DEFAULT_PACKET_MAX_LENGTH;
    public static final int DEFAULT_DYNAMIC_CONNECTION_PRIORITY_INTERVAL = 2 * 1000;
}
