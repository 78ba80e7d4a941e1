/*
 * Wraps an IMediaPlayer in a dynamic proxy that puts a record of each call, with its start time,
 * into a shared set, and removes it when the call returns or throws. A daemon HandlerThread checks
 * that set every few seconds and hands calls running longer than 10 seconds to the listener.
 * initialize must run before any proxied call, because the proxy locks on sExceptions and
 * LogFetchHelper posts to sHandler, and both are created there. On dongle devices, methods named
 * in the fetch-log map also start a system log capture, which is collected into the
 * TimeoutException when the call ends or a timeout is reported.
 */
package com.telledex.simpleplayer.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.landerel.loghooker.LogCache;
import com.landerel.loghooker.LogRow;
import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * 播放器超时监控工具
 * 方案：使用动态代理代理播放器对象，并在代理过程中进行超时检测
 * 局限：因为是 java 层实现的代理，所以没办法监控底层崩溃退出的情况
 * @see com.landerel.loghooker.LogCache.SysLogFetcher
 */
public class PlayerTimeoutMonitor {

	private static final String TAG = "PlayerTimeoutMonitor";
	private static final boolean DEBUG_LOG = false;

	/**
	 * Checks run every CHECK_INTERVAL, so a hung call is first reported roughly 10 to 15 seconds
	 * after it began.
	 */
	private static final long TIMEOUT_THRESHOLD = 10 * 1000;
	private static final long CHECK_INTERVAL = 5 * 1000;

	/**
	 * Holds one entry per call in progress and doubles as the lock for itself, shared by the
	 * calling threads and the monitor thread.
	 */
	private static HashSet<TimeoutException> sExceptions;
	private static TimeoutListener sListener;
	private static Handler sHandler;
	private static HandlerThread sThread;

	/**
	 * 初始化超时监控工具，并开始周期性的超时检测
	 * @param listener 超时发生时回调的监听器，会在检测出超时时被回调
	 */
	public static void initialize(TimeoutListener listener) {
		sListener = listener;
		sExceptions = new HashSet<TimeoutException>();
		sThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_LOWEST);
		sThread.setDaemon(true);
		sThread.start();
		sHandler = new Handler(sThread.getLooper());
		// The runnable reposts itself after each check, so checking repeats for the life of the
		// daemon thread.
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				checkTimeout();
				sHandler.postDelayed(this, CHECK_INTERVAL);
			}
		});
	}

	/**
	 * 使用动态代理代理播放器对象，在代理过程中进行超时检测
	 * @param player 原生播放器对象
	 * @param fetchLogConfig player 对象需要抓取系统日志的接口的 map，使用接口名作为 key，<br>
	 * value 为接口调用开始后延迟抓取 log 的毫秒数，取值不大于 0 时表示接口一调用就抓取 log
	 * @return 代理了原生播放器对象的代理播放器对象，直接调用响应接口即可
	 */
	public static IMediaPlayer proxyPlayerForTimeoutMonitor(IMediaPlayer player,
			HashMap<String, Integer> fetchLogConfig) {

		// The proxy implements only IMediaPlayer, so methods of the concrete player class outside
		// that interface cannot be reached through it.
		PlayerHandler phandler = new PlayerHandler(player, fetchLogConfig);
		IMediaPlayer proxyPlayer = (IMediaPlayer) Proxy.newProxyInstance(player.getClass()
				.getClassLoader(), new Class[] {IMediaPlayer.class}, phandler);
		return proxyPlayer;
	}

	/**
	 * 超时检测接口
	 */
	public interface TimeoutListener {
		/**
		 * 播放器当前接口调用超时时回调
		 */
		public void onTimeout(TimeoutException timeout);
	}

	/**
	 * 超时检测异常
	 * 在检测出超时时传给 {@link TimeoutListener}，带有超时相关的 log
	 */
	public static class TimeoutException extends RuntimeException {

		private static final long serialVersionUID = 1L;
		private IMediaPlayer mPlayer;
		private Method mMethod;
		private long mTime;
		private LinkedList<LogRow> mLog;
		private LogFetchHelper mLogFetchHelper;

		/**
		 * The message is the player name built by PlayerHandler, and time is the uptime at the
		 * start of the call, which checkTimeout compares against TIMEOUT_THRESHOLD.
		 */
		public TimeoutException(String message, IMediaPlayer player, Method method, long time) {
			super(message);
			mPlayer = player;
			mMethod = method;
			mTime = time;
		}

		private void setLogFetchHelper(LogFetchHelper helper) {
			mLogFetchHelper = helper;
		}

		/**
		 * getResult ends the capture, so the log runs from capture start up to the moment of
		 * reporting.
		 */
		private void genLog() {
			if (mLogFetchHelper != null) {
				mLog = mLogFetchHelper.getResult();
			}
		}

		/**
		 * 取到发生超时的播放器对象
		 */
		public IMediaPlayer getPlayer() {
			return mPlayer;
		}

		/**
		 * 取到发生超时的方法对象
		 */
		public Method getMethod() {
			return mMethod;
		}

		/**
		 * 取到接口调用开始时的 SystemClock.uptimeMillis()
		 */
		public long getTime() {
			return mTime;
		}

		private LogFetchHelper getLogFetchHelper() {
			return mLogFetchHelper;
		}

		/**
		 * 取到超时相关的 log
		 */
		public LinkedList<LogRow> getLog() {
			return mLog;
		}
	}

	/**
	 * Matches are copied under the lock and listeners run outside it, so a slow listener never
	 * blocks proxied calls from adding or removing entries. Entries are not removed here, so a
	 * call that is still running is reported again at each later check until it returns.
	 */
	private static void checkTimeout() {
		synchronized (sExceptions) {
			if (sExceptions.isEmpty()) {
				return;
			}
		}
		ArrayList<TimeoutException> timeouts = null;
		synchronized (sExceptions) {
			timeouts = new ArrayList<TimeoutException>();
			long now = SystemClock.uptimeMillis();
			for (TimeoutException e : sExceptions) {
				if (now - e.getTime() > TIMEOUT_THRESHOLD) {
					timeouts.add(e);
				}
			}
		}
		if (timeouts != null && sListener != null) {
			for (TimeoutException e : timeouts) {
				e.genLog();
				sListener.onTimeout(e);
			}
		}
	}

	private static class PlayerHandler implements InvocationHandler {
		private IMediaPlayer mPlayer;
		private String mPlayerName;
		private HashMap<String, Integer> mFetchLogConfig;

		public PlayerHandler(IMediaPlayer player, HashMap<String, Integer> fetchLogConfig) {
			mPlayer = player;
			// Tag plus the hex hash code, e.g. tag "hw" with hash 255 gives "hw(ff)".
			mPlayerName = mPlayer.getTag() + "(" + Integer.toHexString(mPlayer.hashCode()) + ")";
			mFetchLogConfig = fetchLogConfig;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			// A new exception is created for each call and serves as its set entry. Throwable
			// keeps identity equality, so two concurrent calls of the same method stay separate
			// entries.
			TimeoutException timeout =
					new TimeoutException(mPlayerName, mPlayer, method, SystemClock.uptimeMillis());
			synchronized (sExceptions) {
				sExceptions.add(timeout);
			}
			Integer inter = null;
			// Capture is set up only on dongle devices and only for method names in the map.
			// Otherwise inter stays null, and the exit paths use that to skip ending a capture.
			if (LandeRelFeatureUtils.getInstance().isDongle() && mFetchLogConfig != null) {
				inter = mFetchLogConfig.get(method.getName());
				if (inter != null) {
					LogFetchHelper helper = new LogFetchHelper();
					timeout.setLogFetchHelper(helper);
					helper.start(inter);
				}
			}

			try {
				// Each exit path removes the entry before anything else, so a finished call is not
				// reported.
				Object res = method.invoke(mPlayer, args);
				synchronized (sExceptions) {
					sExceptions.remove(timeout);
				}
				if (inter != null) {
					timeout.getLogFetchHelper().end();
				}
				return res;
			} catch (InvocationTargetException ite) {
				// Rethrows the player's own exception, so callers see it unwrapped, as if they had
				// called the player directly.
				Throwable t = ite.getTargetException();
				synchronized (sExceptions) {
					sExceptions.remove(timeout);
				}
				if (inter != null) {
					timeout.getLogFetchHelper().end();
				}
				throw t;
			} catch (Throwable t) {
				synchronized (sExceptions) {
					sExceptions.remove(timeout);
				}
				if (inter != null) {
					timeout.getLogFetchHelper().end();
				}
				throw t;
			}
		}
	}

	/**
	 * Holds at most one SysLogFetcher between start and end; the capture either begins at once or
	 * after a delay, and end collects whatever was captured.
	 */
	private static class LogFetchHelper {
		private LogCache.SysLogFetcher mSysLogFetcher = null;
		private boolean mSysLogFetchFlag = false;
		private LinkedList<LogRow> mResult;

		/**
		 * Begins a capture only if end has not run yet, which the flag checks, and replaces any
		 * earlier fetcher with a fresh one from LogCache.
		 */
		private Runnable mReleaseFetchLogRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (LogFetchHelper.this) {
					if (mSysLogFetchFlag) {
						if (mSysLogFetcher != null) {
							mSysLogFetcher.endFetch();
						}
						mSysLogFetcher = LogCache.instance().getSysLogFetcher(0);
						if (mSysLogFetcher != null) {
							mSysLogFetcher.startFetch(null);
						}
					}
				}
			}
		};

		public synchronized void start(int delay) {
			mSysLogFetchFlag = true;
			// Drops any pending delayed start, so a repeated start restarts the delay.
			sHandler.removeCallbacks(mReleaseFetchLogRunnable);
			if (delay > 0) {
				sHandler.postDelayed(mReleaseFetchLogRunnable, delay);
			} else {
				mReleaseFetchLogRunnable.run();
			}
		}

		/**
		 * A second call finds no fetcher and keeps the earlier result.
		 */
		public synchronized void end() {
			mSysLogFetchFlag = false;
			sHandler.removeCallbacks(mReleaseFetchLogRunnable);
			if (mSysLogFetcher != null) {
				mResult = mSysLogFetcher.endFetch();
				mSysLogFetcher = null;
			}
		}

		public LinkedList<LogRow> getResult() {
			end();
			return mResult;
		}
	}
}
