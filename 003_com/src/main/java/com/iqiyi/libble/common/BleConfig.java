/*
 * Holds every tunable setting of the BLE library in one mutable object. It covers the timeouts and
 * retry policy for scanning, connecting, service discovery and read/write operations, plus the
 * connection limit, GATT role, connection priority, advertising parameters and packet sizing. The
 * constructor fills each field from the matching BleConstant default. Each setter stores its
 * argument unchanged and returns this, so calls can be chained. BlePacket reads the split and
 * packet lengths from LibBle's config in its constructor, and BleDataMap reads the packet length
 * when its thread starts, so changing them afterwards does not affect objects already built.
 */
package com.iqiyi.libble.common;

public class BleConfig {

    /** SCAN Timeout in MS */
    private int scanTimeout;
    /** connect timeout in MS */
    private int connectTimeout;
    /** discover services timeout in MS */
    private int discoverServicesTimeout;
    /** read, write or indicate time out in MS */
    private int operateTimeout;

    /** connect retry count */
    private int connectRetryCount;
    /** connect retry interval in MS */
    private int connectRetryInterval;

    /** discover services retry count */
    private int discoverServicesRetryCount;
    /** discover services retry interval in MS */
    private int discoverServicesRetryInterval;

    /** read, write, indicate retry count */
    private int operateRetryCount;
    /** read, write, indicate retry interval in MS */
    private int operateRetryInterval;

    /** Max connected number */
    private int maxConnectNum;
    /** Gatt transport mode */
    private int gattTransport;
    /** Gatt connection priority mode */
    private int connectionPriority;
    /** Dynamic connection priority threshold */
    private int dynamicConnectionPriorityThreshold;
    /** Dynamic connection priority interval */
    private int dynamicConnectionPriorityInterval;

    /** Peripheral mode advertise name */
    private String advertiseName;
    /** Peripheral mode advertise mode */
    private int advertiseMode;
    /** Peripheral mode advertise connectable */
    private boolean isAdvertiseConnectable;
    /** Peripheral mode advertise timeout */
    private int advertiseTimeout;
    /** Peripheral mode advertise tx power */
    private int advertiseTxPower;

    /** Split length*/
    private int splitLength;
    /** Packet max length */
    private int packetMaxLength;

    private static volatile BleConfig instance;

    /**
     * With these defaults the connect timeout is 35000 ms. Connect, service discovery and
     * operations each get 3 retries spaced 1000 ms apart, because all three share
     * DEFAULT_RETRY_COUNT and DEFAULT_RETRY_INTERVAL.
     */
    public BleConfig() {
        scanTimeout = BleConstant.DEFAULT_SCAN_TIMEOUT;
        connectTimeout = BleConstant.DEFAULT_CONN_TIMEOUT;
        discoverServicesTimeout = BleConstant.DEFAULT_DISCOVER_SERVICES_TIMEOUT;
        operateTimeout = BleConstant.DEFAULT_OPERATE_TIMEOUT;

        connectRetryCount = BleConstant.DEFAULT_RETRY_COUNT;
        connectRetryInterval = BleConstant.DEFAULT_RETRY_INTERVAL;

        discoverServicesRetryCount = BleConstant.DEFAULT_RETRY_COUNT;
        discoverServicesRetryInterval = BleConstant.DEFAULT_RETRY_INTERVAL;

        operateRetryCount = BleConstant.DEFAULT_RETRY_COUNT;
        operateRetryInterval = BleConstant.DEFAULT_RETRY_INTERVAL;

        maxConnectNum = BleConstant.DEFAULT_MAX_CONNECT_NUM;
        gattTransport = BleConstant.DEFAULT_GATT_TRANSPORT;
        connectionPriority = BleConstant.DEFAULT_CONNECTION_PRIORITY;
        // The threshold defaults to the packet max length (5120) and the interval to 2000 ms; this
        // class only stores them.
        dynamicConnectionPriorityThreshold = BleConstant.DEFAULT_DYNAMIC_CONNECTION_PRIORITY_THRESHOLD;
        dynamicConnectionPriorityInterval = BleConstant.DEFAULT_DYNAMIC_CONNECTION_PRIORITY_INTERVAL;

        advertiseName = BleConstant.DEFAULT_ADVERTISE_NAME;
        advertiseMode = BleConstant.DEFAULT_ADVERTISE_MODE;
        isAdvertiseConnectable = BleConstant.DEFAULT_IS_ADVERTISE_CONNECTABLE;
        advertiseTimeout = BleConstant.DEFAULT_ADVERTISE_TIMEOUT;
        advertiseTxPower = BleConstant.DEFAULT_ADVERTISE_TX_POWER;

        // By default data is cut into 20-byte chunks and the receive limit is 5120 bytes (5 *
        // 1024).
        splitLength = BleConstant.DEFAULT_SPLIT_LENGTH;
        packetMaxLength = BleConstant.DEFAULT_PACKET_MAX_LENGTH;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    /**
     * No setter checks its argument. For example, new
     * BleConfig().setOperateTimeout(8000).setOperateRetryCount(1) changes two fields on one object
     * and leaves the rest at their defaults.
     */
    public BleConfig setOperateTimeout(int operateTimeoutMillis) {
        this.operateTimeout = operateTimeoutMillis;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public BleConfig setConnectTimeout(int connectTimeoutMillis) {
        this.connectTimeout = connectTimeoutMillis;
        return this;
    }

    public int getDiscoverServicesTimeout() {
        return discoverServicesTimeout;
    }

    public BleConfig setDiscoverServicesTimeout(int discoverServicesTimeoutMillis) {
        this.discoverServicesTimeout = discoverServicesTimeoutMillis;
        return this;
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    public BleConfig setScanTimeout(int scanTimeoutMillis) {
        this.scanTimeout = scanTimeoutMillis;
        return this;
    }

    public int getConnectRetryCount() {
        return connectRetryCount;
    }

    public BleConfig setConnectRetryCount(int connectRetryCount) {
        this.connectRetryCount = connectRetryCount;
        return this;
    }

    public int getDiscoverServicesRetryCount() {
        return discoverServicesRetryCount;
    }

    public BleConfig setDiscoverServicesRetryCount(int discoverServicesRetryCount) {
        this.discoverServicesRetryCount = discoverServicesRetryCount;
        return this;
    }

    public int getConnectRetryInterval() {
        return connectRetryInterval;
    }

    public BleConfig setConnectRetryInterval(int connectRetryIntervalMillis) {
        this.connectRetryInterval = connectRetryIntervalMillis;
        return this;
    }

    public int getDiscoverServicesRetryInterval() {
        return discoverServicesRetryInterval;
    }

    public BleConfig setDiscoverServicesRetryInterval(int discoverServicesRetryIntervalMillis) {
        this.discoverServicesRetryInterval = discoverServicesRetryIntervalMillis;
        return this;
    }

    public int getMaxConnectNum() {
        return maxConnectNum;
    }

    /**
     * This setter pairs with getMaxConnectNum despite the different name; both work on
     * maxConnectNum.
     */
    public BleConfig setMaxConnectCount(int maxConnectNum) {
        this.maxConnectNum = maxConnectNum;
        return this;
    }

    public int getOperateRetryCount() {
        return operateRetryCount;
    }

    public BleConfig setOperateRetryCount(int operateRetryCount) {
        this.operateRetryCount = operateRetryCount;
        return this;
    }

    public int getOperateRetryInterval() {
        return operateRetryInterval;
    }

    public BleConfig setOperateRetryInterval(int operateRetryIntervalMillis) {
        this.operateRetryInterval = operateRetryIntervalMillis;
        return this;
    }

    public int getGattTransport() {
        return gattTransport;
    }

    /**
     * The default is GATT_CLIENT_AND_SERVER (0x02), one of BleConstant's GATT role codes.
     */
    public BleConfig setGattTransport(int gattTransport) {
        this.gattTransport = gattTransport;
        return this;
    }

    public String getAdvertiseName() {
        return advertiseName;
    }

    public BleConfig setAdvertiseName(String advertiseName) {
        this.advertiseName = advertiseName;
        return this;
    }

    public int getAdvertiseMode() {
        return advertiseMode;
    }

    public BleConfig setAdvertiseMode(int advertiseMode) {
        this.advertiseMode = advertiseMode;
        return this;
    }

    public boolean isAdvertiseConnectable() {
        return isAdvertiseConnectable;
    }

    public BleConfig setAdvertiseConnectable(boolean advertiseConnectable) {
        isAdvertiseConnectable = advertiseConnectable;
        return this;
    }

    public int getAdvertiseTimeout() {
        return advertiseTimeout;
    }

    public BleConfig setAdvertiseTimeout(int advertiseTimeout) {
        this.advertiseTimeout = advertiseTimeout;
        return this;
    }

    public int getAdvertiseTxPower() {
        return advertiseTxPower;
    }

    public BleConfig setAdvertiseTxPower(int advertiseTxPower) {
        this.advertiseTxPower = advertiseTxPower;
        return this;
    }

    public int getSplitLength() {
        return splitLength;
    }

    /**
     * The value must be positive and larger than BlePacket's 8-byte end flag. BlePacket steps
     * through outgoing data by this length and takes the data length modulo it. It also treats any
     * incoming chunk shorter than this as the end of a message.
     */
    public BleConfig setSplitLength(int splitLength) {
        this.splitLength = splitLength;
        return this;
    }

    public int getPacketMaxLength() {
        return packetMaxLength;
    }

    /**
     * BlePacket allocates its receive buffer with this length, so it caps one reassembled incoming
     * message; a longer message is dropped.
     */
    public BleConfig setPacketMaxLength(int packetMaxLength) {
        this.packetMaxLength = packetMaxLength;
        return this;
    }

    public int getConnectionPriority() {
        return connectionPriority;
    }

    public BleConfig setConnectionPriority(int connectionPriority) {
        this.connectionPriority = connectionPriority;
        return this;
    }

    public int getDynamicConnectionPriorityThreshold() {
        return dynamicConnectionPriorityThreshold;
    }

    public BleConfig setDynamicConnectionPriorityThreshold(int dynamicConnectionPriorityThreshold) {
        this.dynamicConnectionPriorityThreshold = dynamicConnectionPriorityThreshold;
        return this;
    }

    public int getDynamicConnectionPriorityInterval() {
        return dynamicConnectionPriorityInterval;
    }

    public BleConfig setDynamicConnectionPriorityInterval(int dynamicConnectionPriorityInterval) {
        this.dynamicConnectionPriorityInterval = dynamicConnectionPriorityInterval;
        return this;
    }
}
