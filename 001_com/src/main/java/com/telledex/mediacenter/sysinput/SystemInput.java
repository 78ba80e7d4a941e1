package com.telledex.mediacenter.sysinput;

import android.util.Log;

public final class SystemInput {
	public static final String TAG = "SystemInput";

	public static boolean sLoadSuccess = false;
	private static int m_fd;
	static {
		try {
			m_fd = uinputCreate();
			Log.d(TAG, "create m_fd=" + m_fd);
			sLoadSuccess = true;
		} catch (Throwable ex) {
			Log.d(TAG, "load native library failed. error msg: "
					+ ex.getMessage());
			sLoadSuccess = false;
		}
	}

	// native functions (the native library's stand-in: LibSysInput)
	public static int uinputCreate() {
		return LibSysInput.uinputCreate();
	}

	public static int intSendEvent(int fd, int type, int code) {
		return LibSysInput.intSendEvent(fd, type, code);
	}

	/**
	 * Empty on purpose: calling any static method forces the static block above to run.
	 */
	public static void triggerClassInit() {
		// init for the Class statics.
	}

	/**
	 * Returns true only for a key listed below whose native send returns exactly 1. Unlisted keys
	 * return false without a native call.
	 */
	public static boolean sendUInputKeyEvent(int keyCode) {
		Log.d(TAG, "sendUInputKeyEvent " + keyCode);
		int uinputKeycode = -1;
		boolean result = true;
		switch (keyCode) {
		case 4: // android keycode: KEYCODE_BACK
			uinputKeycode = 158;
			break;
		case 19: // android keycode: KEYCODE_DPAD_UP
			uinputKeycode = 103;
			break;
		case 20: // android keycode: KEYCODE_DPAD_DOWN
			uinputKeycode = 108;
			break;
		case 21: // android keycode: KEYCODE_DPAD_LEFT
			uinputKeycode = 105;
			break;

		case 22: // android keycode: KEYCODE_DPAD_RIGHT
			uinputKeycode = 106;
			break;

		case 24: // android keycode: KEYCODE_VOLUME_UP
			uinputKeycode = 115;
			break;

		case 25: // android keycode: KEYCODE_VOLUME_DOWN 
			uinputKeycode = 114;
			break;

		case 62: // android keycode: KEYCODE_SPACE
			uinputKeycode = 57;
			break;
		case 66: // android keycode: KEYCODE_ENTER
			uinputKeycode = 28;
			break;

		case 82: // android keycode: KEYCODE_MENU
			uinputKeycode = 139;
			break;
		default:
			break;
		}
		if (uinputKeycode > 0) {
			int res = intSendEvent(m_fd, 1, uinputKeycode);
			Log.d(TAG, "m_fd=" + m_fd + " result=" + res);
			if (res != 1) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
}
