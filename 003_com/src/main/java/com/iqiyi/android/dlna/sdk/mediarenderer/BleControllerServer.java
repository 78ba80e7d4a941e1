/*
 * Runs a Bluetooth LE peripheral that advertises a small device-info payload and hands text
 * received from a connected peer to the MediaRenderer as commands. init must run first: it makes
 * sure Bluetooth is on and can advertise, creates the serial-port service, registers the data
 * callback, builds the payload and starts advertising. The connect callback records the peer,
 * sends it the peer's own MAC and stops advertising, and it restarts advertising with the stored
 * payload after a failure or disconnect. updateMode rebuilds the payload and either tells the
 * connected peer or re-advertises, while deinit drops the connection and the service.
 */
package com.iqiyi.android.dlna.sdk.mediarenderer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.iqiyi.libble.LibBle;
import com.iqiyi.libble.callback.IServerConnectCallback;
import com.iqiyi.libble.callback.IServerDataCallback;
import com.iqiyi.libble.exception.BleException;
import com.iqiyi.libble.service.SerialPortService;

import org.cybergarage.util.StringUtil;

public class BleControllerServer {
    private final static String TAG = "BleControllerServer";

    /**
     * These codes become the first payload byte; any other mode makes buildBleDeviceInfo return an
     * empty array.
     */
    private final static int BLE_CONTROLLER_MODE = 1;
    private final static int BLE_SMARTCONFIG_MODE = 2;

    private BluetoothAdapter mBtAdapter;
    private SerialPortService serialPortService = null;
    private Context mContext;
    private MediaRenderer mMediaRenderer;
    /**
     * Non-null only between a successful connect and a failure or disconnect; send refuses to
     * write while it is null.
     */
    private BluetoothDevice mConnectedDevice;
    /**
     * Last payload built, kept so the connect callbacks can restart advertising without the
     * original arguments.
     */
    private byte[] bleInfo;

    public BluetoothDevice getConnectedDevice (){
        return mConnectedDevice;
    }
    /**
     * Received bytes are decoded with the platform default charset and forwarded whole as one
     * command; a null value is ignored.
     */
    private IServerDataCallback dataCallback = new IServerDataCallback() {

        @Override
        public void onDataSuccess(byte[] value) {
            Log.i(TAG, "onDataSuccess: " + value);
            if (value != null) {
                mMediaRenderer.dispatchBleCommand(new String(value));
            }
        }

        @Override
        public void onDataFailure(final BleException exception) {
            Log.i(TAG, "onDataFailure: exception = " + (exception==null?"null":exception.getDescription()));
        }
    };

    private IServerConnectCallback connectCallback = new IServerConnectCallback() {

        @Override
        public void onConnectSuccess(final BluetoothDevice device) {
            Log.i(TAG, "onConnectSuccess: name = " + device.getName() + ", address = " + device.getAddress());
            mConnectedDevice = device;

            // Runs after mConnectedDevice is set, otherwise send would report no connection; a
            // null cmd selects the untagged write.
            send(null, "MAC#" + device.getAddress());
            serialPortService.stopAdvertising();
        }

        @Override
        public void onConnectFailure(final BluetoothDevice device, final BleException exception) {
            Log.i(TAG, "onConnectFailure: exception = " + (exception==null?"null":exception.getDescription()));
            mConnectedDevice = null;
            // Re-advertises with the stored payload so a new peer can find the device.
            serialPortService.startAdvertising(bleInfo, connectCallback);
        }

        @Override
        public void onDisconnect(final BluetoothDevice device) {
            Log.i(TAG, "onDisconnect: name = " + device.getName() + ", address = " + device.getAddress());
            mConnectedDevice = null;
            serialPortService.startAdvertising(bleInfo, connectCallback);
        }
    };


    public BleControllerServer(MediaRenderer mr, Context ctx) {
        mContext = ctx;
        mMediaRenderer = mr;
    }

    public boolean init(int mode, int ver, int fea, String na) {
        Log.i(TAG, "init...");
        LibBle.getInstance().init(mContext, 0);
        mBtAdapter = LibBle.getInstance().getBluetoothAdapter();

        if (mBtAdapter == null) {
            Log.e(TAG, "[Error] mBtAdapter == null");
            return false;
        } else {
            if (!mBtAdapter.isEnabled()) {
                Log.e(TAG, "Bluetooth is disabled.");
                // A false return means the enable request was rejected, so waiting would never
                // end.
                if (!mBtAdapter.enable()) {
                    Log.e(TAG, "[Error] Bluetooth enable request failed.");
                    return false;
                }
                // Blocks the calling thread, polling once a second. An interrupt ends the wait
                // and init returns false.
                while (!mBtAdapter.isEnabled()) {
                    try {
                        Thread.sleep(1000);
                        Log.e(TAG, "Wait...");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                Log.i(TAG, "Bluetooth is now enabled.");
            }
        }

        // Checked after Bluetooth is on, since the service below depends on advertising.
        if (!mBtAdapter.isMultipleAdvertisementSupported()) {
            Log.e(TAG, "[Error] No Advertising Support.");
            return false;
        }

        serialPortService = new SerialPortService();
        // The data callback is registered before advertising starts, so it is in place before any
        // peer can connect.
        serialPortService.registerServerDataCallBack(dataCallback);

        bleInfo = buildBleDeviceInfo(mode, ver, fea, na);
        Log.i(TAG, "Dump BLE info:" + StringUtil.toHexString(bleInfo));
        serialPortService.startAdvertising(bleInfo, connectCallback);

        return true;
    }

    public void updateMode(int mode, int ver, int fea, String na) {
        Log.i(TAG, "updateMode..." + mode);
        bleInfo = buildBleDeviceInfo(mode, ver, fea, na);

        Log.i(TAG, "Dump BLE info:" + StringUtil.toHexString(bleInfo));
        String txt = "BLEINFO#" + mode;
        // With a peer connected, only a message such as "BLEINFO#2" is sent and advertising is
        // left alone; otherwise advertising is restarted so scanners see the new payload. Before
        // init the service is null and only bleInfo changes.
        if (send(null, txt)) {
            Log.i(TAG, "updateMode...[Via Message]");
        } else if (serialPortService != null) {
            serialPortService.stopAdvertising();
            serialPortService.startAdvertising(bleInfo, connectCallback);
            Log.i(TAG, "updateMode...[Via Advertising]");
        }
    }

    /**
     * Layout: mode byte, low 8 bits of ver (0x1234 gives 0x34), the bytes of intToBytes(fea), 11
     * serial bytes, then the name in the default charset.
     */
    private byte[] buildBleDeviceInfo(int mode, int ver, int fea, String na) {
        byte[] ble_data = new byte[0];
        String name = na;
        // Trim the name until its encoded form fits in 29 bytes
        while (name.getBytes().length > (31 - 2)) {
            name = name.substring(0, name.length() - 1);
        }

        Log.i(TAG, "buildBleDeviceInfo...mode=" + mode + "...ver=" + ver + "...fea=" + Integer.toHexString(fea) + "...name=" + name + "...[" + na + "]...sn=" + SystemProperties.get("sys.device.sn", ""));
        if (mode == BLE_CONTROLLER_MODE) {
            byte[] m = new byte[]{(byte) BLE_CONTROLLER_MODE};
            byte[] v = new byte[]{(byte) (ver & 0x00ff)};
            byte[] f = StringUtil.intToBytes(fea);
            byte[] s = getSnBytes(SystemProperties.get("sys.device.sn", ""));
            byte[] n = name.getBytes();

            ble_data = StringUtil.byteMerger(StringUtil.byteMerger(StringUtil.byteMerger(StringUtil.byteMerger(m, v), f), s), n);
        } else if (mode == BLE_SMARTCONFIG_MODE) {
            byte[] m = new byte[]{(byte) BLE_SMARTCONFIG_MODE};
            byte[] v = new byte[]{(byte) (ver & 0x00ff)};
            byte[] f = StringUtil.intToBytes(fea);
            byte[] s = getSnBytes(SystemProperties.get("sys.device.sn", ""));
            byte[] n = name.getBytes();

            ble_data = StringUtil.byteMerger(StringUtil.byteMerger(StringUtil.byteMerger(StringUtil.byteMerger(m, v), f), s), n);
        }

        return ble_data;
    }

    // Packs the first two characters as-is and the next 18 as hex byte pairs
    public byte[] getSnBytes(String out_sn) {
        String sn = out_sn;
        while (sn.length() < 20) {
            sn += "0";
        }
        byte[] sn_b = new byte[11];
        sn_b[0] = (byte) sn.charAt(0);
        sn_b[1] = (byte) sn.charAt(1);
        // Pairs start at index 2 and fill sn_b[2] to sn_b[10].
        for (int i = 1; i <= 9; i++) {
            int k = Integer.parseInt(sn.substring(i * 2, i * 2 + 2), 16);
            sn_b[i + 1] = (byte) k;
        }

        return sn_b;
    }

    public boolean deinit() {
        Log.i(TAG, "deinit...");
        // mBtAdapter must have been set by init before this call.
        if (mBtAdapter.isEnabled()) {
            LibBle.getInstance().terminate(0);
        }
        mConnectedDevice = null;
        // With the service cleared, send returns false and updateMode no longer re-advertises.
        serialPortService = null;

        return true;
    }

    /**
     * A non-null cmd selects the tagged writeData overload. A true result only means a peer and
     * the service were present when the data was handed over.
     */
    public boolean send(String cmd, String message) {
        Log.i(TAG, "onSend: flag=" + cmd + " content=" + message);
        if ((mConnectedDevice == null) || (serialPortService == null)) {
            Log.e(TAG, "[Error] onSend: No connection");
            return false;
        }

        if (cmd != null) {
            serialPortService.writeData(cmd, message.getBytes());
        } else {
            serialPortService.writeData(message.getBytes());
        }
        return true;
    }

}
