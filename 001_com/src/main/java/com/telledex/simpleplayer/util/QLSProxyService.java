/*
 * Builds QLS playlist text from segment lists or plain URLs and passes it to an
 * HttpQLSContentHolder, which returns a URL for that content. The singleton must be initialized
 * first; until then, and after destory, the proxy and stop calls return null or do nothing. A
 * ProxySession records the URLs it obtained, so a caller can stop only its own content and leave
 * other sessions' content in place. Service methods are synchronized on the one instance, so
 * holder calls from the service never overlap.
 */
package com.telledex.simpleplayer.util;

import android.text.TextUtils;

import com.telledex.simpleplayer.core.util.PLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QLSProxyService {

	private static final String TAG = "QLSProxyService";
	private static QLSProxyService sInstance;

	private boolean mIsInited;
	private QLSContentHolder mContentHolder;

	public static synchronized QLSProxyService getInstance() {
		if (sInstance == null) {
			sInstance = new QLSProxyService();
		}
		return sInstance;
	}

	private QLSProxyService() {
	}

	/**
	 * A second call is ignored while initialized, so only one holder exists at a time.
	 */
	public synchronized void initialize() {
		if (mIsInited) {
			return;
		}
		mContentHolder = new HttpQLSContentHolder();
		mContentHolder.initialize();
		mIsInited = true;
	}

	public synchronized void destory() {
		if (!mIsInited) {
			return;
		}
		mContentHolder.destory();
		mContentHolder = null;
		mIsInited = false;
	}

	/**
	 * A session delegates every call to the service, so it only works while the service stays
	 * initialized.
	 */
	public synchronized ProxySession startSession() {
		if (!mIsInited) {
			return null;
		}
		return new ProxySession();
	}

	/**
	 * Returns null for null or empty text, or when not initialized; otherwise returns the url
	 * produced by the content holder.
	 */
	public synchronized String proxyQLS(String qls) {
		PLog.d(TAG, "proxyQLS start, qls: \n" + qls);
		if (!mIsInited || TextUtils.isEmpty(qls)) {
			return null;
		}
		String url = mContentHolder.addContent(qls);
		PLog.d(TAG, "proxyQLS done, url: " + url);
		return url;
	}

	public static abstract class QLSContentHolder {
		public abstract boolean initialize();

		public abstract void destory();

		public abstract String addContent(String qlsContent);

		public abstract void removeContent(String proxyUrl);

		public abstract void removeAllContent();
	}

	public static class QLSContent {
		public List<QLSSegment> segments;
		public String referer;
		public boolean isVip;
		public boolean isOrder;

		public static class QLSSegment {
			public String url;
			public String m3u8;
			public int order = Integer.MIN_VALUE;
		}
	}

	/**
	 * Sorts the caller's list in place by ascending order. Collections.sort is stable, so segments
	 * with the default Integer.MIN_VALUE come first and keep their relative order. A segment with
	 * a url takes priority over its m3u8, and one with neither is skipped. Example: a url segment
	 * with order 3 and url "a" produces the lines "#QLSDATA:url", "3@a" and "#QLSENDDATA".
	 */
	public synchronized String genQLS(QLSContent content) {
		int size = (content == null || content.segments == null) ? 0 : content.segments.size();
		PLog.d(TAG, "genQLS start, urls size: " + size);
		if (size <= 0) {
			return null;
		}
		Collections.sort(content.segments, new Comparator<QLSContent.QLSSegment>() {
			@Override
			public int compare(QLSContent.QLSSegment lhs, QLSContent.QLSSegment rhs) {
				// compared without subtraction, the default order is Integer.MIN_VALUE
				return lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
			}
		});
		StringBuilder qlsSb = new StringBuilder();
		qlsSb.append("#EXTQIYI\n");
		qlsSb.append("#ISVIP:").append(content.isVip ? "1" : "0").append('\n');
		qlsSb.append("#ISORDER:").append(content.isOrder ? "1" : "0").append('\n');
		qlsSb.append("#REFERER:").append(content.referer == null ? "" : content.referer)
				.append("\n\n");
		for (QLSContent.QLSSegment data : content.segments) {
			if (!TextUtils.isEmpty(data.url)) {
				qlsSb.append("#QLSDATA:url\n");
				// Negative orders, including the default, are written with no prefix.
				if (data.order >= 0) {
					qlsSb.append(data.order).append("@");
				}
				qlsSb.append(data.url).append('\n');
				qlsSb.append("#QLSENDDATA\n");
			} else if (!TextUtils.isEmpty(data.m3u8)) {
				qlsSb.append("#QLSDATA:m3u8\n");
				if (data.order >= 0) {
					qlsSb.append("#ORDER:").append(data.order).append('\n');
				}
				qlsSb.append('\n').append(data.m3u8).append('\n');
				qlsSb.append("#QLSENDDATA\n");
			}
		}
		return qlsSb.toString();
	}

	/**
	 * When genQLS returns null for empty content, proxyQLS(String) returns null as well.
	 */
	public synchronized String proxyQLS(QLSContent content) {
		if (!mIsInited) {
			return null;
		}
		String qls = genQLS(content);
		return proxyQLS(qls);
	}

	/**
	 * Each URL becomes a segment with the default order, so the stable sort keeps the given
	 * sequence and no order prefix is written.
	 */
	public synchronized String proxyQLS(List<String> urls) {
		if (!mIsInited) {
			return null;
		}
		int size = (urls == null) ? 0 : urls.size();
		PLog.d(TAG, "proxyQLS start, urls size: " + size);
		if (size == 0) {
			return null;
		}
		QLSContent content = new QLSContent();
		content.segments = new ArrayList<QLSContent.QLSSegment>();
		for (String u : urls) {
			QLSContent.QLSSegment seg = new QLSContent.QLSSegment();
			seg.url = u;
			content.segments.add(seg);
		}
		return proxyQLS(content);
	}

	public synchronized void stopProxyQLS(String proxyUrl) {
		if (!mIsInited) {
			return;
		}
		mContentHolder.removeContent(proxyUrl);
		PLog.d(TAG, "stopProxyQLS. url: " + proxyUrl);
	}

	public synchronized void stopAllProxyQLS() {
		if (!mIsInited) {
			return;
		}
		mContentHolder.removeAllContent();
		PLog.d(TAG, "stopAllProxyQLS");
	}

	public class ProxySession {
		private Set<String> mProxyQLSs = new HashSet<String>();

		public synchronized String proxyQLS(String qls) {
			String url = QLSProxyService.this.proxyQLS(qls);
			if (url != null) {
				mProxyQLSs.add(url);
			}
			return url;
		}

		public synchronized String proxyQLS(List<String> urls) {
			String url = QLSProxyService.this.proxyQLS(urls);
			if (url != null) {
				mProxyQLSs.add(url);
			}
			return url;
		}

		public synchronized String proxyQLS(QLSContent content) {
			String url = QLSProxyService.this.proxyQLS(content);
			if (url != null) {
				mProxyQLSs.add(url);
			}
			return url;
		}

		/**
		 * URLs not obtained through this session are ignored.
		 */
		public synchronized void stopProxyQLS(String proxyUrl) {
			if (mProxyQLSs.contains(proxyUrl)) {
				QLSProxyService.this.stopProxyQLS(proxyUrl);
				mProxyQLSs.remove(proxyUrl);
			}
		}

		public synchronized void stopAllProxyQLS() {
			// Stops each URL through the service while iterating, then clears the set once
			// afterwards, without removing entries inside the loop.
			for (String s : mProxyQLSs) {
				QLSProxyService.this.stopProxyQLS(s);
			}
			mProxyQLSs.clear();
		}
	}
}
