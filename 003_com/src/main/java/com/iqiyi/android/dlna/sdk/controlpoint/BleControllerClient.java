/*
 * Drives the LibBle singleton to scan for, connect to and receive data from BLE peers, and reports
 * every event to a MediaControlPoint. init must run before scanning or connecting, and deinit
 * terminates the library. On connect, failure, disconnect and incoming data, the peer's
 * manufacturer data is decoded into a serial key. MediaControlPoint maps that key to a UPnP
 * Device. A successful connect stores the peer's SerialPortProfile on that Device, and a failure
 * or disconnect clears it.
 */
package com.iqiyi.android.dlna.sdk.controlpoint;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.iqiyi.libble.LibBle;
import com.iqiyi.libble.callback.IClientConnectCallback;
import com.iqiyi.libble.callback.IClientDataCallback;
import com.iqiyi.libble.callback.scan.IScanCallback;
import com.iqiyi.libble.callback.scan.RegularFilterScanCallback;
import com.iqiyi.libble.core.DeviceMirror;
import com.iqiyi.libble.exception.BleException;
import com.iqiyi.libble.model.BluetoothLeDevice;
import com.iqiyi.libble.model.BluetoothLeDeviceStore;
import com.iqiyi.libble.profile.SerialPortProfile;

import java.util.Arrays;

import org.cybergarage.upnp.Device;
import org.cybergarage.util.StringUtil;

public class BleControllerClient {
	private static final String TAG = "BleControllerClient";
	/**
	 * The scan filter matches device names against this regular expression.
	 */
	private static final String RAGULAR_DEV_NAME = "DSG.*";
	/**
	 * This value is passed to the scan filter as its RSSI setting.
	 */
	private static final int RSSI_THRESHOLD = -127;

	/**
	 * This stays null until init fetches it from LibBle.
	 */
	private BluetoothAdapter mBtAdapter = null;

	private MediaControlPoint mMediaControlPoint;
	private Context mContext;

	/**
	 * Both a finished scan and a timed-out scan call onBleScanFinish, so the control point gets
	 * one end signal either way.
	 */
	private RegularFilterScanCallback scanCallback = new RegularFilterScanCallback(new IScanCallback() {
		@Override
		public void onDeviceFound(BluetoothLeDevice device) {
			Log.i(TAG, "onDeviceFound: " + device.getAddress());
			mMediaControlPoint.onBleDeviceFound(device);
		}

		@Override
		public void onScanFinish(BluetoothLeDeviceStore store) {
			Log.i(TAG, "onScanFinish: " + store);
			mMediaControlPoint.onBleScanFinish();
		}

		@Override
		public void onScanTimeout() {
			Log.i(TAG, "onScanTimeout: No BLE device found!");
			mMediaControlPoint.onBleScanFinish();
		}
	});

	private IClientConnectCallback mBleConnectCallback = new IClientConnectCallback() {
		@Override
		public void onConnectSuccess(DeviceMirror deviceMirror) {
			Log.i(TAG, "onConnectSuccess: " + deviceMirror.getBluetoothLeDevice().getAddress());

			byte[] bleInfo = deviceMirror.getBluetoothLeDevice().getAdRecordStore().getManufacturerData();
			String key = getSnFromBleInfo(bleInfo);
			Log.e(TAG, "onConnectSuccess: " + key);

			// The key is null when the manufacturer data is shorter than 17 bytes, and in that
			// case the lookup is skipped.
			Device dev = (key != null) ? mMediaControlPoint.getDeviceFromKey(key) : null;
			SerialPortProfile profile = deviceMirror.getSerialPortProfile();

			if (dev != null) {
				if (profile != null) {
					// The data callback is registered before the profile is stored and the control
					// point is notified, so data sent in reaction to onBleConnectSuccess reaches
					// mBleDataCallback.
					profile.registerClientDataCallBack(mBleDataCallback);
					dev.setSerialPortProfile(profile);
					mMediaControlPoint.onBleConnectSuccess(dev);
				}
				else {
					Log.e(TAG, "onConnectSuccess: [Error] SerialPortProfile == null!!!");
					// A link without a serial profile counts as a failure, and the profile is
					// cleared so the Device holds no stale one.
					dev.setSerialPortProfile(null);
					mMediaControlPoint.onBleConnectFailure(dev);
				}
			}
			else {
				// If the peer is not known to the control point, no profile is registered and no
				// callback fires.
				Log.e(TAG, "Opps, no way out!!!");
			}
		}

		@Override
		public void onConnectFailure(BluetoothLeDevice device, BleException exception) {
			Log.e(TAG, "onConnectFailure: " + device.getAddress());
			Log.e(TAG, "onConnectFailure: " + exception.getDescription());

			byte[] bleInfo = device.getAdRecordStore().getManufacturerData();
			String key = getSnFromBleInfo(bleInfo);
			Log.e(TAG, "onConnectFailure: " + key);

			Device dev = (key != null) ? mMediaControlPoint.getDeviceFromKey(key) : null;
			if (dev != null) {
				// The same key lookup is used as on success; the Device loses its profile before
				// the failure is reported.
				dev.setSerialPortProfile(null);
				mMediaControlPoint.onBleConnectFailure(dev);
			}
			else {
				Log.e(TAG, "I am groot!!!!");
			}
		}

		@Override
		public void onDisconnect(BluetoothLeDevice device, boolean isActive) {
			Log.i(TAG, "onDisconnect: " + device.getAddress());

			byte[] bleInfo = device.getAdRecordStore().getManufacturerData();
			String key = getSnFromBleInfo(bleInfo);
			Log.e(TAG, "onDisconnect: " + key);

			Device dev = (key != null) ? mMediaControlPoint.getDeviceFromKey(key) : null;
			if (dev != null) {
				// The profile is cleared before onBleDisconnect so handlers see the Device as
				// unlinked.
				dev.setSerialPortProfile(null);
				mMediaControlPoint.onBleDisconnect(dev);
			}
			else {
				Log.e(TAG, "It's a mad world!!!");
			}
		}
	};

	private IClientDataCallback mBleDataCallback = new IClientDataCallback() {
		@Override
		public void onDataSuccess(DeviceMirror deviceMirror, byte[] data) {
			Log.i(TAG, "onDataSuccess: " + deviceMirror.getBluetoothLeDevice().getAddress());
			Log.i(TAG, "onDataSuccess: " + data.length + " bytes received");

			byte[] bleInfo = deviceMirror.getBluetoothLeDevice().getAdRecordStore().getManufacturerData();
			String key = getSnFromBleInfo(bleInfo);
			Log.e(TAG, "onDataSuccess: " + key);

			Device dev = (key != null) ? mMediaControlPoint.getDeviceFromKey(key) : null;
			// dev may be null here but the command is still dispatched. The bytes are decoded with
			// the platform default charset.
			mMediaControlPoint.dispatchBleCommand(new String(data), dev);
		}

		@Override
		public void onDataFailure(DeviceMirror deviceMirror, BleException exception) {
			Log.e(TAG, "onDataFailure: " + deviceMirror.getBluetoothLeDevice().getAddress());
			Log.e(TAG, "onDataFailure: " + exception.getDescription());
		}
	};

	public BleControllerClient(MediaControlPoint mp, Context context) {
		mContext = context;
		mMediaControlPoint = mp;
	}

	public void startScan() {
		Log.i(TAG, "startScan...");
		// stopScan passes this same scanCallback field, so the scan to stop is identified by that
		// callback object.
		LibBle.getInstance().startScan(scanCallback.setDeviceRssi(RSSI_THRESHOLD).setRegularDeviceName(RAGULAR_DEV_NAME));
	}

	public void stopScan() {
		Log.i(TAG, "stopScan...");
		LibBle.getInstance().stopScan(scanCallback);
	}

	public void connect(BluetoothLeDevice dev) {
		Log.i(TAG, "connect..." + dev.getAddress());
		LibBle.getInstance().connect(dev, mBleConnectCallback);
	}

	public void disconnect(BluetoothLeDevice dev) {
		Log.i(TAG, "disconnect..." + dev.getAddress());
		LibBle.getInstance().disconnect(dev);
	}

	public IClientDataCallback getBleDataCallback() {
		return mBleDataCallback;
	}

	public boolean init() {
		boolean ret = true;

		// The same argument 1 is given to terminate in deinit.
		LibBle.getInstance().init(mContext, 1);
		mBtAdapter = LibBle.getInstance().getBluetoothAdapter();

		// This returns false when there is no adapter or Bluetooth is switched off. LibBle.init
		// has already been called either way.
		if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
			Log.e(TAG, "[Error] Fail to init bluetooth!!!");
			ret = false;
		}

		return ret;
	}

	public boolean deinit() {
		LibBle.getInstance().terminate(1);
		return true;
	}

	public String getLocalBleMac() {
		// This reads the adapter LibBle holds, so init must have run first.
		String address = LibBle.getInstance().getBluetoothAdapter().getAddress();
		return address;
	}

	/**
	 * Applies the same layout and parsing as Utils.getSnFromBleInfo. The sn is the key that
	 * getDeviceFromKey looks up.
	 */
	private String getSnFromBleInfo(byte[] bleInfo) {

		Log.i(TAG, "getSnFromBleInfo...");
		if (bleInfo == null || bleInfo.length < 17) {
			Log.e(TAG, "getSnFromBleInfo...invalid manufacturer data");
			return null;
		}
		Log.i(TAG, StringUtil.toHexString(bleInfo));

		int ble = 0xff & (int)bleInfo[0];
		int version = 0xff & (int)bleInfo[1];
		int feature = StringUtil.bytesToInt(Arrays.copyOfRange(bleInfo, 2, 6));
		String sn = getSnFromBytes(Arrays.copyOfRange(bleInfo, 6, 6 + 11));
		// Bytes after the 17-byte header are decoded with the default charset.
		String name = new String(Arrays.copyOfRange(bleInfo, 17, bleInfo.length));

		Log.i(TAG, "getSnFromBleInfo...ble=" + Integer.toHexString(ble)
		+ "...version=" + Integer.toHexString(version)
		+ "...feature=" + Integer.toHexString(feature)
		+ "...sn=" + sn
		+ "...name=" + name);
		return sn;
	}

	private String getSnFromBytes(byte[] mac) {
		String  value = "";
		int     i;

		//
		// Add the first 2 characters as is.
		//
		value = value + (char) mac[ 0 ] + (char) mac[ 1 ];

		//
		// Add the rest to a string and append to the value.
		//
		for( i = 2; i < mac.length; i++ ) {
			// For example, bytes 'A', 'B', 0x0A, 0x1F give "ABa1f".
			value += Integer.toHexString(0xff & mac[i]);
		}

		return value;
	}
}
