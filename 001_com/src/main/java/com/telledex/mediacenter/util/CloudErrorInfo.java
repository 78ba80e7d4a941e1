package com.telledex.mediacenter.util;

import android.util.Log;

import com.telledex.utils.SharePrefereceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CloudErrorInfo {
	private static final String TAG = "CloudErrorInfo";

	public static class ErrorInfo {
		public Pattern pattern;
		public String message;
	}

	private static Map<String, List<ErrorInfo>> sMap = new HashMap<String, List<ErrorInfo>>();

	public static void updateConfig() {
		try {
			Log.d(TAG, "updateConfig");
			// rules are separated by "&&", each rule is "source||regex||message"
			String str = SharePrefereceUtil.getInstance().getCloudErrorInfo();
			// An empty config gives one empty rule, which is skipped below because it has fewer
			// than three fields.
			String [] rules = str.split("\\&\\&");
			if (rules != null) {
				// Each update builds fresh lists, so a list a reader already holds is never
				// changed afterwards.
				synchronized (sMap) {
					sMap.clear();
					for (String s : rules) {
						String [] items = s.split("\\|\\|");
						if (items != null && items.length >= 3) {
							String key = items[0];
							List<ErrorInfo> list = sMap.get(key);
							if (list == null) {
								list = new ArrayList<ErrorInfo>();
								sMap.put(key, list);
							}
							ErrorInfo info = new ErrorInfo();
							// A bad regex throws here, and the outer catch keeps only the rules
							// parsed before it.
							info.pattern = Pattern.compile(items[1]);
							info.message = items[2];
							list.add(info);
							Log.d(TAG, "put rule: " + key + "||" + info.pattern.pattern() + "||" + info.message);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the title has no rules or nothing matches. The whole error text must
	 * match, the first rule wins, and a null error counts as "".
	 */
	public static String findCloudErrorInfo(String title, String error) {
		String ret = null;
		try {
			Log.d(TAG, "find cloud error info: " + title + ", " + error);
			List<ErrorInfo> list = null;
			synchronized (sMap) {
				list = sMap.get(title);
			}
			if (list != null) {
				error = error == null ? "" : error;
				for (ErrorInfo info : list) {
					if (info.pattern.matcher(error).matches()) {
						ret = info.message;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
