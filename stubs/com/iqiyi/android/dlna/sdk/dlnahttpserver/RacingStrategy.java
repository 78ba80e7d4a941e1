// Stand-in for the renderer SDK's RacingStrategy, which is not served: a phone may send the same
// command over several channels at once and tells the replies apart by the request's CMD_ID, which
// is copied into the reply here.
package com.iqiyi.android.dlna.sdk.dlnahttpserver;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class RacingStrategy {
	private static final String TAG = "RacingStrategy";
	private static final String CMD_ID = "CMD_ID";

	/**
	 * Returns result with the request's CMD_ID added; a request without one, or a result that is
	 * not a JSON object, leaves result as it is.
	 */
	public static String addImResponseCmdId(String request, String result, String deviceId) {
		try {
			JsonElement req = JsonParser.parseString(request);
			JsonElement res = JsonParser.parseString(result);
			if (req.isJsonObject() && res.isJsonObject() && req.getAsJsonObject().has(CMD_ID)) {
				JsonObject obj = res.getAsJsonObject();
				obj.add(CMD_ID, req.getAsJsonObject().get(CMD_ID));
				return obj.toString();
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "reply of " + deviceId + " left as is: " + e);
		}
		return result;
	}
}
