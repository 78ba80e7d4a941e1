// Stand-in for org.cybergarage.util.Debug of the UPnP library, which is not served: the one call the
// code makes, a debug log line.
package org.cybergarage.util;

import android.util.Log;

public final class Debug {
	private static final String TAG = "upnp";

	private Debug() {
	}

	public static void message(String s) {
		Log.d(TAG, s);
	}
}
