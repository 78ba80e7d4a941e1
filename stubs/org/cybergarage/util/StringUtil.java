// Stand-in for org.cybergarage.util.StringUtil of the UPnP library, which is not served: the byte
// helpers that the BLE code packs and reads its advertised device info with.
package org.cybergarage.util;

public final class StringUtil {
	private StringUtil() {
	}

	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}

	/** Four bytes, most significant first; bytesToInt reads them back. */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int bytesToInt(byte[] data) {
		int value = 0;
		for (int i = 0; i < data.length && i < 4; i++) {
			value = (value << 8) | (data[i] & 0xff);
		}
		return value;
	}

	public static byte[] byteMerger(byte[] first, byte[] second) {
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}
}
