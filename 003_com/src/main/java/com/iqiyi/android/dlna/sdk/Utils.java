/*
 * Decodes BLE manufacturer data into a serial-number string. It checks the length, slices out
 * fixed-offset fields, logs them and converts the serial bytes to text.
 */
package com.iqiyi.android.dlna.sdk;

import android.util.Log;

import java.util.Arrays;

import org.cybergarage.util.StringUtil;

public class Utils {
	private static final String TAG = "Utils";

	public static String getSnFromBleInfo(byte[] bleInfo) {

		Log.i(TAG, "getSnFromBleInfo...");
		// The data needs at least 17 bytes: 1 ble, 1 version, 4 feature and 11 serial bytes. Any
		// bytes from offset 17 onward form the name, which is empty at exactly 17 bytes.
		if (bleInfo == null || bleInfo.length < 17) {
			Log.e(TAG, "getSnFromBleInfo...invalid manufacturer data");
			return null;
		}
		Log.i(TAG, StringUtil.toHexString(bleInfo));

		int ble = 0xff & bleInfo[0];
		int version = 0xff & bleInfo[1];
		int feature = StringUtil.bytesToInt(Arrays.copyOfRange(bleInfo, 2, 6));
		String sn = getSnFromBytes(Arrays.copyOfRange(bleInfo, 6, 6 + 11));
		String name = new String(Arrays.copyOfRange(bleInfo, 17, bleInfo.length));

		Log.i(TAG, "getSnFromBleInfo...ble=" + Integer.toHexString(ble)
		+ "...version=" + Integer.toHexString(version)
		+ "...feature=" + Integer.toHexString(feature)
		+ "...sn=" + sn
		+ "...name=" + name);
		return sn;
	}

	public static String getSnFromBytes(byte[] mac) {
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
			// Bytes are written as hex without zero padding, so 0x05 gives "5" and 0xab gives
			// "ab". The string length therefore varies.
			value += Integer.toHexString(0xff & mac[i]);
		}

		return value;
	}
}
