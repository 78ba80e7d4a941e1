/*
 * Runs per-object timeouts on a Handler bound to the given Looper. startTimeout posts a delayed
 * message tagged with the object, and endTimeout cancels it. If the delay expires first,
 * handleMessage calls Callback.onTimeout on that Looper's thread with the object and its delay.
 */
package com.telledex.simpleplayer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telledex.simpleplayer.core.util.PLog;

public class TimeoutHelper implements Handler.Callback {

	private static final int MSG_TIMEOUT = 0x110;

	public interface Callback {
		void onTimeout(Object obj, int timeout);
	}

	private String mTag;
	private Handler mHandler;
	private Callback mCallback;

	public TimeoutHelper(String tag, Callback cb, Looper looper) {
		mTag = tag;
		mHandler = new Handler(looper, this);
		mCallback = cb;
	}

	public void startTimeout(Object obj, int timeout) {
		if (mHandler != null) {
			// Removing any pending timeout for the same object first means a repeated start
			// restarts the countdown instead of adding a second one. Handler matches the object by
			// identity, not equals.
			mHandler.removeMessages(MSG_TIMEOUT, obj);
			Message msg = mHandler.obtainMessage(MSG_TIMEOUT);
			msg.arg1 = timeout;
			msg.obj = obj;
			// The timeout is in milliseconds and is also stored in arg1, so the callback receives
			// the delay that was asked for.
			mHandler.sendMessageDelayed(msg, timeout);
			PLog.d(mTag, "start timeout, " + obj + ", " + timeout);
		}
	}

	public void endTimeout(Object obj) {
		if (mHandler != null) {
			mHandler.removeMessages(MSG_TIMEOUT, obj);
			PLog.d(mTag, "end timeout, " + obj);
		}
	}

	public void endAllTimeout() {
		// Clears every pending timeout, whatever object it carries.
		mHandler.removeMessages(MSG_TIMEOUT);
		PLog.d(mTag, "end all timeout");
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false, when no callback is set or the message is unknown, lets the Handler
		// fall back to its own handleMessage.
		boolean result = false;
		if (mCallback != null) {
			switch (msg.what) {
			case MSG_TIMEOUT:
				PLog.d(mTag, "on timeout, " + msg.obj + ", " + msg.arg1);
				mCallback.onTimeout(msg.obj, msg.arg1);
				result = true;
				break;
			default:
				break;
			}
		}
		return result;
	}

}
