// Stand-in for the renderer SDK's DeviceName, which is not served: the kind of device the renderer
// tells phones it is.
package com.iqiyi.android.dlna.sdk;

public enum DeviceName {
	IQIYI_DONGLE("dongle");

	private final String value;

	DeviceName(String value) {
		this.value = value;
	}

	/** The text the device description carries. */
	public String getValue() {
		return value;
	}
}
