// Stand-in for org.cybergarage.util.MD5Util of the UPnP library, which is not served: the MD5 hex
// digest that the renderer's description is stamped with.
package org.cybergarage.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {
	private MD5Util() {
	}

	/** Lower-case hex MD5 of the first length bytes of data. */
	public static String getMd5(byte[] data, int length) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, 0, Math.min(length, data.length));
			return StringUtil.toHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
