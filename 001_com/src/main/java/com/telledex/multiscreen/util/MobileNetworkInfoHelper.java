/*
 * Keeps one shared instance whose background thread samples TrafficStats between 6000 ms sleeps,
 * storing receive and send rates for mobile and for all traffic. While LTE data is on, it also
 * records how long the LTE session has run and how many mobile bytes it used, in a
 * SharedPreferences file. PIN requests to the tvguorTelephony binder service are asynchronous:
 * each caller queues a TeleResult and waits on the queue's monitor until the SIM listener callback
 * fills in a result and notifies it. getInfo combines the rates, stored session values, signal,
 * carrier and phone number into a MobileNetworkInfo, chosen by operation mode.
 */
package com.telledex.multiscreen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.ITvguorTelephonyService;
import android.os.ITvguorTelephonySimListener;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.ServiceManager;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.MiscServiceHelper;
import com.telledex.multiscreen.pushscreen.qimo.util.MobileNetworkInfo;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.RK4GUtils;

import java.util.LinkedList;

public class MobileNetworkInfoHelper {
	
	private static final String TAG = "MNIHelper";
	/**
	 * Preferences file holding the keys current, last, curr_volume, last_volume and phone.
	 */
	private static final String PREF_NAME = "elapsed_time";
	
	private static MobileNetworkInfoHelper sInstance;
	
	/**
	 * Rates in KB per second over the last sample window; only the monitor thread writes them, and
	 * getInfo reads them.
	 */
	private int mMobileRxSpeed;
	private int mMobileTxSpeed;
	private int mTotalRxSpeed;
	private int mTotalTxSpeed;
	
	private SharedPreferences mPref;
	/**
	 * Uptime in ms when the current LTE session began, or 0 when no session is running; guarded by
	 * mElapsedLock.
	 */
	private long mElapsedStart;
	/**
	 * Mobile receive plus send byte total taken at session start, used as the baseline for
	 * curr_volume.
	 */
	private long mVolumeStart;
	private Object mElapsedLock = new Object();
	
	private ITvguorTelephonyService mTeleService;
	private ITvguorTelephonySimListener mTeleSimListener;
	private Object mTeleServiceLock = new Object();
	/**
	 * Pending PIN requests in the order they were sent; this object's monitor also carries the
	 * wait and notify between callers and onSimStateChanged.
	 */
	private LinkedList<TeleResult> mTeleResultQueue = new LinkedList<TeleResult>();
	
	/**
	 * Counter values from the previous sample, used as the baseline for the next rate delta.
	 */
	private long mLastMobileRx;
	private long mLastMobileTx;
	private long mLastTotalRx;
	private long mLastTotalTx;
	
	private Thread mThread = new Thread() {
		@Override
		public void run() {
			monitor();
		}
	};
	
	/**
	 * The thread starts before mPref is assigned, but its first preference access only comes after
	 * its first 6000 ms sleep.
	 */
	private MobileNetworkInfoHelper() {
		mThread.start();
		mPref = ContextUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Synchronized so that only one instance, and therefore only one monitor thread, is ever
	 * created.
	 */
	public static synchronized MobileNetworkInfoHelper getInstance() {
		if (sInstance == null) {
			sInstance = new MobileNetworkInfoHelper();
		}
		return sInstance;
	}
	
	/**
	 * Returns at once if already bound. On a failed registration both fields are reset, so the
	 * next call tries again from the start. Callers already hold mTeleServiceLock, and the lock is
	 * reentrant.
	 */
	private void initTeleService() throws RemoteException {
		synchronized (mTeleServiceLock) {
			if (mTeleService != null) return;
			IBinder binder = ServiceManager.getService("tvguorTelephony");
	        if (binder == null) {
				Log.d(TAG, "service connect failed");
				throw new RemoteException();
			}
			Log.d(TAG, "service connected");
	        mTeleService = ITvguorTelephonyService.Stub.asInterface(binder);
	        mTeleSimListener = new ITvguorTelephonySimListener.Stub() {
				@Override
				public void onSimStateChanged(int session, int result) throws RemoteException {
					MobileNetworkInfoHelper.this.onSimStateChanged(session, result);
				}
			};
			try {
				mTeleService.registerSimListener(mTeleSimListener);
				Log.d(TAG, "callback registered");
			} catch (RemoteException e) {
				Log.d(TAG, "callback register failed");
				mTeleService = null;
				mTeleSimListener = null;
				throw e;
			}
		}
	}
	
	private void monitor() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		mElapsedStart = 0;
		
		// Baselines are taken before the loop, so the first computed rate covers only one sleep
		// interval.
		mLastMobileRx = TrafficStats.getMobileRxBytes();
		mLastMobileTx = TrafficStats.getMobileTxBytes();
		mLastTotalRx = TrafficStats.getTotalRxBytes();
		mLastTotalTx = TrafficStats.getTotalTxBytes();
		
		for (;;) {
			SystemClock.sleep(6000);
			
			long mrx = TrafficStats.getMobileRxBytes();
			long mtx = TrafficStats.getMobileTxBytes();
			long trx = TrafficStats.getTotalRxBytes();
			long ttx = TrafficStats.getTotalTxBytes();
			
			// The byte delta is divided by 1024 and then by 6, for example 61440 bytes gives 61440
			// / 1024 / 6 = 10.
			mMobileRxSpeed = (int)(((mrx - mLastMobileRx) / 1024) / 6);
			mMobileTxSpeed = (int)(((mtx - mLastMobileTx) / 1024) / 6);
			mTotalRxSpeed = (int)(((trx - mLastTotalRx) / 1024) / 6);
			mTotalTxSpeed = (int)(((ttx - mLastTotalTx) / 1024) / 6);
			
			// Replacing the baselines makes each rate cover only the most recent interval.
			mLastMobileRx = mrx;
			mLastMobileTx = mtx;
			mLastTotalRx = trx;
			mLastTotalTx = ttx;
			
			// The property defaults to "enable" when unset, so only an explicit other value turns
			// this off.
			boolean on_4g_now = RK4GUtils.isInLTEMode()
					&& "enable".equals(SystemProperties.get("persist.sys.4g.state", "enable"));
			
			// Starts a session when LTE is on and none is running, updates it while it lasts, and
			// ends it when LTE goes off. With LTE off and no session, nothing happens.
			synchronized (mElapsedLock) {
				if (on_4g_now && mElapsedStart == 0) {
					startElapsed();
				} else if (on_4g_now && mElapsedStart != 0) {
					continueElapsed();
				} else if (!on_4g_now && mElapsedStart != 0) {
					stopElapsed();
				}
			}
		}
	}
	
	/**
	 * Called with mElapsedLock held. Values left in current or curr_volume, for example by a
	 * session that was never stopped, are moved into last and last_volume before the new session
	 * starts.
	 */
	private void startElapsed() {
		long curr_pref = mPref.getLong("current", 0);
		if (curr_pref != 0) {
			mPref.edit().putLong("current", 0).putLong("last", curr_pref).apply();
		}
		long volume_pref = mPref.getLong("curr_volume", 0);
		if (volume_pref != 0) {
			mPref.edit().putLong("curr_volume", 0).putLong("last_volume", volume_pref).apply();
		}
		mElapsedStart = SystemClock.uptimeMillis();
		mVolumeStart = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
	}
	
	/**
	 * Stores the running duration in ms and bytes used so far; getInfo turns 90000 ms into "90"
	 * seconds.
	 */
	private void continueElapsed() {
		mPref.edit().putLong("current", SystemClock.uptimeMillis() - mElapsedStart).apply();
		mPref.edit().putLong("curr_volume", TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes() - mVolumeStart).apply();
	}
	
	/**
	 * Public, so it takes the lock itself. When no session is running it does nothing. Zeroing
	 * mElapsedStart lets the next LTE sample start a fresh session.
	 */
	public void stopElapsed() {
		synchronized (mElapsedLock) {
			if (mElapsedStart != 0) {
				mPref.edit().putLong("current", 0)
							.putLong("last", SystemClock.uptimeMillis() - mElapsedStart).apply();
				mPref.edit().putLong("curr_volume", 0)
							.putLong("last_volume", TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes() - mVolumeStart).apply();
				mElapsedStart = 0;
			}
		}
	}
	
	/**
	 * session holds the caller's uptime in ms when the request was queued; result stays null while
	 * the request is pending.
	 */
	private static class TeleResult {
		public long session;
		public String result;
	}
	
	/**
	 * Runs on a binder thread. A result of 0 is stored as "true" and any other value as "false".
	 */
	private void onSimStateChanged(int session, int result) {
		synchronized (mTeleResultQueue) {
			Log.d(TAG, "onSimStateChanged, state:" + session + ", result:" + result);
			// Set the result of the first TeleResult whose result is null (or of the last one if none is pending)
			TeleResult tr = null;
			for (int i = 0, size = mTeleResultQueue.size(); i < size; i++) {
				tr = mTeleResultQueue.get(i);
				if (tr.result == null) break;
			}
			// The queue may be empty
			if (tr != null) {
				Log.d(TAG, "result set");
				tr.result = (result == 0 ? "true" : "false");
			}
			// Any way, notify. waitResult() will continue.
			Log.d(TAG, "result notified");
			mTeleResultQueue.notify();
		}
	}
	
	// Can be only called at synchronized(mTeleResultQueue)
	// Return the request's result, or null if error happened
	private String waitResult(long request_session) throws InterruptedException {
		// Wait for onSimStateChanged(), which notifies mTeleResultQueue
		Log.d(TAG, "wait result...");
		// wait() releases the queue monitor, which lets onSimStateChanged enter and notify.
		mTeleResultQueue.wait();
		Log.d(TAG, "result done");
		
		TeleResult tr;
		// Entries ahead of the caller's session are polled away until the matching one is found;
		// if none matches, the queue ends up empty and null is returned.
		do {
			tr = mTeleResultQueue.poll();
		} while (tr != null && tr.session != request_session);
		if (tr == null) {
			Log.d(TAG, "result not found");
			return null;
		} else {
			Log.d(TAG, "result found: " + tr.result);
			return tr.result;
		}
	}
	
	/**
	 * mTeleServiceLock keeps only one PIN exchange running at a time. Because the entry is queued
	 * and the queue lock is held before the remote call, the callback cannot notify until wait()
	 * releases the lock, so the notification cannot come too early. A remote failure removes the
	 * entry and returns null.
	 */
	public String setPinUnlock(String oldPw) {
		synchronized (mTeleServiceLock) {
			try {
				initTeleService();
				
				synchronized (mTeleResultQueue) {
					Log.d(TAG, "setPinUnlock");
					
					TeleResult tr = new TeleResult();
					long session = SystemClock.uptimeMillis();
					tr.session = session;
					mTeleResultQueue.offer(tr);
					
					try {
						mTeleService.setPinUnlock(oldPw);
					} catch (RemoteException e) {
						mTeleResultQueue.remove(tr);
						throw e;
					}
					
					return waitResult(session);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Follows the same queue, call and wait sequence as setPinUnlock, passing onOff through to the
	 * service.
	 */
	public String setPinLock(boolean onOff, String oldPw) {
		synchronized (mTeleServiceLock) {
			try {
				initTeleService();
				
				synchronized (mTeleResultQueue) {
					Log.d(TAG, "setPinLock, onOff:" + onOff);
					
					TeleResult tr = new TeleResult();
					long session = SystemClock.uptimeMillis();
					tr.session = session;
					mTeleResultQueue.offer(tr);
					
					try {
						mTeleService.setPinLock(onOff, oldPw);
					} catch (RemoteException e) {
						mTeleResultQueue.remove(tr);
						throw e;
					}
					
					return waitResult(session);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Follows the same queue, call and wait sequence as setPinUnlock.
	 */
	public String changePinPw(String oldPw, String newPw) {
		synchronized (mTeleServiceLock) {
			try {
				initTeleService();
				
				synchronized (mTeleResultQueue) {
					Log.d(TAG, "changePinPw");
					
					TeleResult tr = new TeleResult();
					long session = SystemClock.uptimeMillis();
					tr.session = session;
					mTeleResultQueue.offer(tr);
					
					try {
						mTeleService.changePinPw(oldPw, newPw);
					} catch (RemoteException e) {
						mTeleResultQueue.remove(tr);
						throw e;
					}
					
					return waitResult(session);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Synchronous call; a count of 3 gives "3", and a negative count gives null.
	 */
	public String getPinCount() {
		synchronized (mTeleServiceLock) {
			try {
				initTeleService();
				Log.d(TAG, "getPinCount");
				int count = mTeleService.getPinCount();
				return (count >= 0 ? Integer.toString(count) : null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public String getPinState() {
		synchronized (mTeleServiceLock) {
			try {
				initTeleService();
				Log.d(TAG, "getPinState");
				String pinState = mTeleService.getPinState();
				return (TextUtils.isEmpty(pinState) ? null : pinState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Negative values give null, 0 gives "false", and any positive value gives "true".
	 */
	public String getSimClck() {
		synchronized (mTeleServiceLock) {
			try {
				initTeleService();
				Log.d(TAG, "getSimClck");
				int isSimClcOn = mTeleService.getSimClck();
				return (isSimClcOn < 0 ? null : (isSimClcOn == 0 ? "false" : "true"));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private String getPhoneNumberFromService() {
		synchronized (mTeleServiceLock) {
			try {
				initTeleService();
				Log.d(TAG, "getPhoneNum");
				String number = mTeleService.getPhoneNum();
				return (TextUtils.isEmpty(number) ? null : number);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * The stored value has the form "imsi|number" and is used only when its IMSI equals the
	 * current sys.sim.imsi. A number containing '|' splits into more than two parts and is
	 * ignored.
	 */
	public String getPhoneNumber() {
		String imsi = SystemProperties.get("sys.sim.imsi");
		if (!imsi.isEmpty()) {
			// SIM card is present
			String pref = mPref.getString("phone", null);
			if (pref != null) {
				String[] imsi_phone = pref.split("\\|");
				if (imsi_phone != null && imsi_phone.length == 2 && imsi.equals(imsi_phone[0])) {
					return imsi_phone[1];
				}
			}
		}
		// We found here:
		// - SIM card is present, but we can not find the SIM card's phone number in preference
		// - SIM card is not present
		String phone_number = getPhoneNumberFromService();
		// Never returns null: a missing number, "fail" and "error" all become "".
		if (phone_number == null) {
			phone_number = "";
		} else if ("fail".equals(phone_number) || "error".equals(phone_number)) {
			phone_number = "";
		}
		return phone_number;
	}
	
	/**
	 * Ties the number to the current SIM's IMSI; returns false, storing nothing, when the IMSI is
	 * empty.
	 */
	public boolean setPhoneNumber(String phoneNumber) {
		String imsi = SystemProperties.get("sys.sim.imsi");
		if (!imsi.isEmpty()) {
			mPref.edit().putString("phone", imsi + '|' + phoneNumber).apply();
			return true;
		} else {
			return false;
		}
	}
	
	public MobileNetworkInfo getInfo() {
		MobileNetworkInfo ni = new MobileNetworkInfo();
		// Mode 1 reports total rates and the RSSI level; mode 2 reports mobile rates and LTE
		// details; any other mode returns the object unfilled.
		switch (RK4GUtils.getOperationMode()) {
		case 1:
			ni.networkType = "0";
			ni.singalStrength = Integer.toString(NetProfile.getRssiLevel(NetProfile.getRssi()));
			ni.rxRate = Integer.toString(mTotalRxSpeed);
			ni.txRate = Integer.toString(mTotalTxSpeed);
			break;
		case 2:
			ni.carrierName = MiscServiceHelper.getInstance().getCarrierName(NetProfile.getLteCarrierID());
			
			// LTE modes -1, 0, 1 and 2 map to "1", "4", "3" and "2"; any other value leaves
			// networkType unset.
			switch (RK4GUtils.getLTEMode()) {
			case -1:
				ni.networkType = "1";
				break;
			case 0:
				ni.networkType = "4";
				break;
			case 1:
				ni.networkType = "3";
				break;
			case 2:
				ni.networkType = "2";
				break;
			}
			
			ni.phoneNumber = getPhoneNumber();
			
			ni.singalStrength = Integer.toString(NetProfile.getLteSignalLevel());
			ni.rxRate = Integer.toString(mMobileRxSpeed);
			ni.txRate = Integer.toString(mMobileTxSpeed);
			ni.elapsedTime = Integer.toString((int)(mPref.getLong("current", 0) / 1000));
			ni.lastElapsedTime = Integer.toString((int)(mPref.getLong("last", 0) / 1000));
			// True unless the property is exactly "disable", whereas monitor counts LTE as on only
			// when it is "enable".
			ni.mobileDataSwitch = Boolean.toString(!"disable".equals(SystemProperties.get("persist.sys.4g.state", "enable")));
			
			// Bytes are shown as KB, so 2048000 gives "2000".
			ni.volume = Long.toString(mPref.getLong("curr_volume", 0) / 1024);
			ni.lastVolume = Long.toString(mPref.getLong("last_volume", 0) / 1024);
			
			break;
		default:
			break;
		}
		return ni;
	}
	
}
