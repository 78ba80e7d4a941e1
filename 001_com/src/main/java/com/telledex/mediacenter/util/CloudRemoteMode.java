package com.telledex.mediacenter.util;

import android.os.Message;
import android.util.Log;

import com.telledex.utils.SharePrefereceUtil;

import java.util.HashMap;
import java.util.Map;

public class CloudRemoteMode {
	private static final String TAG = "CloudRemoteMode";

	public static class CmdConfig {
		public boolean airplay;
		public boolean dlna;
		public String msg;
	}

	public static class RemoteResult {
		/**
		 * isForbidden true means the command is blocked. FALSE is shared, while TRUE carries the
		 * rule's message.
		 */
		public static final RemoteResult FALSE = new RemoteResult(false, null);

		public static RemoteResult TRUE(String msg) {
			return new RemoteResult(true, msg);
		}

		public final boolean isForbidden;
		public final String message;

		private RemoteResult(boolean isForbidden, String message) {
			this.isForbidden = isForbidden;
			this.message = message;
		}
	}

	private static Map<String, Map<String, CmdConfig>> sMap = new HashMap<String, Map<String,CmdConfig>>();
	private static String sSource = null;

	public static void updateConfig() {
		try {
			Log.d(TAG, "updateConfig");
			// rules are separated by "&&", each rule is "source||cmd||protocols[||message]"
			String str = SharePrefereceUtil.getInstance().getCloudRemoteMode();
			String [] rules = str.split("\\&\\&");
			if (rules != null) {
				synchronized (sMap) {
					sMap.clear();
					for (String s : rules) {
						String [] items = s.split("\\|\\|");
						if (items != null && items.length >= 3) {
							String key = items[0];
							Map<String, CmdConfig> map = sMap.get(key);
							if (map == null) {
								map = new HashMap<String, CmdConfig>();
								sMap.put(key, map);
							}
							// The command is lowercased but the source key is not, so source
							// lookup is case-sensitive.
							key = items[1].toLowerCase();
							// A repeated source and command reuse one config: protocols are
							// overwritten, and an earlier message stays unless the later rule
							// gives one.
							CmdConfig cnf = map.get(key);
							if (cnf == null) {
								cnf = new CmdConfig();
								map.put(key, cnf);
							}
							String type = items[2].toLowerCase();
							// This is a substring test, so "dlna,airplay" enables both.
							cnf.airplay = type.contains("airplay");
							cnf.dlna = type.contains("dlna");
							if (items.length > 3) {
								cnf.msg = items[3];
							}
							Log.d(TAG, "put rule: " + items[0] + "||" + key + "||" + (cnf.airplay ? "airplay" : "") + (cnf.dlna ? "dlna" : "") + "||" + cnf.msg);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateSource(String source) {
		Log.d(TAG, "update Source: " + source);
		sSource = source;
	}

	/**
	 * msg.what picks the command and which arg holds the device type. Other what values find no
	 * config and return FALSE, as does any exception.
	 */
	public static RemoteResult isForbidden(Message msg) {
		RemoteResult ret = RemoteResult.FALSE;
		try {
			Log.d(TAG, "check forbidden: " + msg.what + ", " + msg.arg1 + ", " + msg.arg2 + ", " + msg.obj);
			Map<String, CmdConfig> map = null;
			synchronized (sMap) {
				// sSource is read outside the lock. A null or unknown source blocks nothing.
				map = sMap.get(sSource);
			}
			if (map != null) {
				Log.d(TAG, "check forbidden, source found: " + sSource);
				String key = null;
				int type = 9;
				switch (msg.what) {
					case 207:
					case 1004:
						key = "stop";
						type = msg.arg1;
						break;
					case 1001:
						key = "pause";
						type = msg.arg1;
						break;
					case 1002:
						key = "resume";
						type = msg.arg1;
						break;
					case 1003:
						key = "seek";
						type = msg.arg2;
						break;
					case 1005:
					case 1006:
						key = "volume";
						type = msg.arg2;
						break;
					case 1007:
					case 1008:
						key = "volume";
						type = msg.arg1;
						break;
				}
				CmdConfig cnf = map.get(key);
				if (cnf != null) {
					Log.d(TAG, "check forbidden, cmd found: " + key);
					// device type: 0 is dlna, 6 is airplay
					switch (type) {
						case 0:
							Log.d(TAG, "check forbidden, dlna: " + cnf.dlna);
							if (cnf.dlna) {
								return RemoteResult.TRUE(cnf.msg);
							}
							break;
						case 6:
							Log.d(TAG, "check forbidden, airplay: " + cnf.airplay);
							if (cnf.airplay) {
								return RemoteResult.TRUE(cnf.msg);
							}
							break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String getSource() {
		return sSource;
	}
}
