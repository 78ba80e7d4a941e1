/*
 * Checks network reachability in the background and publishes the result as a one-character state:
 * '1' reachable, '0' not, '2' not yet known. PingManager is a lazily created singleton that owns
 * at most one repeating PingWorker at a time; pingByRequest starts a separate one-shot worker.
 * Each worker run first resolves a hostname on a helper thread, then loads the probe rules if they
 * are flagged for reload, and requests each rule URL until one matches. If no rules are loaded, it
 * probes a built-in URL instead. The result goes to the weakly held service as event 10 and out as
 * a broadcast, and the worker reschedules itself every 30 seconds while enabled.
 */
package com.telledex.miscservice.daemon;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telledex.miscservice.App;
import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.miscservice.MiscService;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.miscservice.utils.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PingManager {
	private static final String TAG = CommonUtils.getTag("PingManager");
	private static PingManager mInsatnce;
	private PingWorker mPingWorker;
	/**
	 * Starts true so the first run loads rules. It is read and written only under the
	 * PingManager.class lock.
	 */
	private boolean updateRule = true;
	private static final long SPACE = 30;
	/**
	 * 12,000 ms, used both as the join limit for the lookup thread and as the cap on the measured
	 * lookup time.
	 */
	private static final long DNS_TIME_TIMEOUT = 12 * 1000;
	public static final char AVAIL_STATE = '1';
	public static final char UNAVAIL_STATE = '0';
	public static final char INITIAL_STATE = '2';
	/**
	 * Held weakly so this singleton does not keep the service alive. Each use checks that the
	 * referent is still present.
	 */
	private WeakReference<MiscService> mService;

	public static synchronized PingManager getPingManger() {
		if (mInsatnce == null) {
			mInsatnce = new PingManager();
		}
		return mInsatnce;
	}

	/**
	 * Any current worker is disabled first, which clears its enabled flag so its pending or
	 * running pass neither publishes nor reschedules. Calling this with true while a worker is
	 * already running therefore replaces it with a fresh one.
	 */
	public void ping(boolean enable) {
		Log.d(TAG, "ping enable[" + enable);
		if (mPingWorker != null) {
			mPingWorker.ping(false);
			mPingWorker = null;
		}
		if (enable) {
			mPingWorker = new PingWorker();
			mPingWorker.ping(true);
		}
	}

	/**
	 * The one-shot worker is never stored in mPingWorker, so pingOnGoing stays false while it runs
	 * and ping(false) cannot stop it.
	 */
	public void pingByRequest() {
		PingWorker request = new PingWorker();
		request.pingOnce();
	}

	public boolean pingOnGoing() {
		return (mPingWorker != null);
	}

	public void clientConnected() {
		if (mPingWorker != null) {
			synchronized (mPingWorker) {
				mPingWorker.getNetState();
			}
		}
	}

	/**
	 * The enabled and mAvail fields are read and written under this worker's monitor, and run() is
	 * scheduled on the shared executor pool.
	 */
	class PingWorker implements Runnable {
		private boolean enabled = false;
		private boolean once = false;
		private char mAvail = INITIAL_STATE;
		/**
		 * Volatile because it is written by the lookup thread and read by the worker thread after
		 * join returns.
		 */
		private volatile boolean success = false;
		private OkHttpClient mOkHttpClient;

		public PingWorker() {
			mOkHttpClient = new OkHttpClient();
			mOkHttpClient.setConnectTimeout(8, TimeUnit.SECONDS);
			mOkHttpClient.setReadTimeout(8, TimeUnit.SECONDS);
		}

		/**
		 * Resets the state to initial and, when enabling, queues the first run after a 1-second
		 * delay. Later runs are queued by run() itself.
		 */
		public synchronized void ping(boolean en) {
			enabled = en;
			mAvail = INITIAL_STATE;
			if (enabled) {
				ExecutorServicePool.getServicePool()
						.executeDelayedTask(this, 1, TimeUnit.SECONDS);
			}
		}

		public void pingOnce() {
			once = true;
			ping(true);
		}

		public synchronized char getNetState() {
			return mAvail;
		}

		/**
		 * Returns true only when the lookup thread set success before join's 12-second limit. A
		 * failed lookup, an over-long lookup or an interrupt all return false.
		 */
		public boolean isDNSToIPTimeout() {
			boolean timeout = false;
			success = false;
			Thread myDNS2IPThread = new Thread(new Runnable() {
				public void run() {
					getIPbyHostname("www.baidu.com");
				}
			});
			myDNS2IPThread.start();

			try {
				myDNS2IPThread.join(DNS_TIME_TIMEOUT);
				timeout = success;
			} catch (Exception e) {
				Log.d(TAG, "isDNSToIPTimeout excep !!!", e);
			}
			return timeout;
		}

		private void getIPbyHostname(String hostname) {
			try {
				long startTime = System.currentTimeMillis();
				InetAddress.getByName(hostname);
				// A lookup that returns but took longer than the limit is still treated as a
				// failure.
				if (System.currentTimeMillis() - startTime > DNS_TIME_TIMEOUT) {
					Log.d(TAG, "getIPbyHostname extend timeout ");
				} else
					success = true;
			} catch (UnknownHostException e) {
				Log.d(TAG, "getIPbyHostname fail with UnknownHostException", e);
			}
			return;
		}

		/**
		 * Each rule host is tried once, in list order, and the first match returns true at once.
		 * Type 0 needs a successful response with any header value containing expect_value, type 1
		 * a successful body containing it, and type 2 a status code equal to it. A host of any
		 * other type, or one whose request throws, counts as unreachable.
		 */
		private boolean ping() {
			boolean reachAble = false;
			int rule_count = mRuleHosts.size();
			int count = 1;
			if (rule_count > 0) {
				for (int i = 0; i < rule_count; i++) {
					Host host = mRuleHosts.get(i);
					count = 1;
					for (int j = 0; j < count; j++) {
						Response response = null;
						try {
							Request request = new Request.Builder().url(
									host.url).build();
							response = mOkHttpClient.newCall(request)
									.execute();
							if (host.type == 0) {
								if (response.isSuccessful()) {
									Headers resp_headers = response.headers();
									int header_row_count = resp_headers.size();
									for (int k = 0; k < header_row_count; k++) {
										if (resp_headers.value(k).contains(
												host.expect_value)) {
											reachAble = true;
											break;
										}
									}
								}
								// Response.body() -- non-null, should be closed
								response.body().close();
							} else if (host.type == 1) {
								if (response.isSuccessful()) {
									// string() reads the body and closes it
									String body = response.body().string();
									if (body.contains(host.expect_value))
										reachAble = true;
								}
							} else if (host.type == 2) {
								// A non-numeric expect_value makes Integer.valueOf throw, and the
								// catch below logs it and moves on to the next host.
								if (response.code() == Integer
										.valueOf(host.expect_value))
									reachAble = true;
							}
							if (reachAble) {
								Log.d(TAG, host + ", " + "reachAble["
										+ reachAble + "]");
								return reachAble;
							}
						} catch (Exception e) {
							Log.d(TAG, "Ping exception!!!", e);
						} finally {
							if (response != null) {
								try {
									response.body().close();
								} catch (Exception e) {
									Log.d(TAG, "Ping close exception", e);
								}
							}
						}
						Log.d(TAG, host + ", " + "reachAble[" + reachAble + "]");
					}
				}
			} else {
				reachAble = pingDefault();
			}
			return reachAble;
		}

		/**
		 * Makes up to three GETs to a fixed URL and stops at the first successful response whose
		 * header values contain a fixed substring.
		 */
		private boolean pingDefault() {
			boolean reachAble = false;
			int count = 3;
			for (int i = 0; i < count; i++) {
				try {
					Request request = new Request.Builder().url(
							"http://www.baidu.com").build();
					Response response = mOkHttpClient.newCall(request)
							.execute();
					if (response.isSuccessful()) {
						Headers resp_headers = response.headers();
						int header_row_count = resp_headers.size();
						for (int j = 0; j < header_row_count; j++) {
							if (resp_headers.value(j).contains("baidu")) {
								reachAble = true;
								break;
							}
						}
						if (reachAble == false) {
							Log.d(TAG,
									"pingDefault headers indicate nothing");
						}
					}
					response.body().close();
					if (reachAble)
						break;
				} catch (Exception e) {
					Log.d(TAG, "pingDefault Exception!!!", e);
				}
			}
			return reachAble;
		}

		/**
		 * If the lookup fails, the probes are skipped and the state becomes unavailable.
		 * Publishing happens only while enabled, so a worker stopped mid-pass reports nothing. The
		 * finally block reschedules this same instance every SPACE seconds for as long as enabled
		 * stays true.
		 */
		@Override
		public void run() {
			boolean reachAble = false;
			try {
				if (isDNSToIPTimeout()) {
					loadRules();
					reachAble = ping();
				}
				synchronized (this) {
					if (enabled) {
						int value = reachAble ? AVAIL_STATE : UNAVAIL_STATE;
						mAvail = (char) value;
						if (mService != null && mService.get() != null) {
							mService.get().onEvents(
									10,
									new String[] { String.valueOf((char) value) });
						}
						Intent pingInfo = new Intent(
								"com.telledex.heartbeat.ping");
						pingInfo.putExtra("state", (char) value);
						App.getContext().sendBroadcast(pingInfo);
						// Clearing enabled here also stops the finally block from rescheduling, so
						// a one-shot worker runs exactly one published pass.
						if (once)
							enabled = false;
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "PingWorker unexpected Exception ", e);
			} finally {
				synchronized (this) {
					if (enabled) {
						ExecutorServicePool.getServicePool()
								.executeDelayedTask(this, SPACE,
										TimeUnit.SECONDS);
					}
				}
			}
		}
	}

	public PingManager setService(MiscService service) {
		mService = new WeakReference<>(service);
		return mInsatnce;
	}

	public void updateRules() {
		synchronized (PingManager.class) {
			updateRule = true;
		}
	}

	/**
	 * Reads the rule JSON from shared preferences and falls back to the bundled asset when that is
	 * empty. If both are empty or parsing throws, the previous list is kept, which starts out
	 * empty and so selects pingDefault. The flag is cleared either way, so a retry needs another
	 * updateRules call.
	 */
	private void loadRules() {
		synchronized (PingManager.class) {
			if (updateRule) {
				String pingruleString = SharedPrefUtils.getInstance()
						.getPingrule();
				if (TextUtils.isEmpty(pingruleString))
					pingruleString = FileUtils
							.getAssetsStr("ping_rule.json");
				if (!TextUtils.isEmpty(pingruleString)) {
					try {
						List<Host> hosts = new Gson().fromJson(pingruleString,
								new TypeToken<List<Host>>() {
								}.getType());
						mRuleHosts = hosts;
					} catch (Exception e) {
						Log.d(TAG, "loadRules exp!!!", e);
					}
				}
				updateRule = false;
			}
		}
	}

	/**
	 * Replaced as a whole by loadRules and only read by ping(). An empty list means the default
	 * probe is used.
	 */
	List<Host> mRuleHosts = new ArrayList<Host>();

	/**
	 * One probe rule, with fields filled from the rule JSON by Gson through their field names.
	 */
	class Host {
		@Override
		public String toString() {
			StringBuilder rule = new StringBuilder("url[");
			rule.append(url).append("], expect_value[").append(expect_value)
					.append("], type[").append(type).append("], key[")
					.append(key).append("]");
			return rule.toString();
		}

		/**
		 * url to request
		 */
		String url;
		/**
		 * expected result
		 */
		String expect_value;
		/**
		 * result type, 0: headers, 1: body, 2: HTTP code
		 */
		int type;
		/**
		 * result key
		 */
		String key;
	}

}
