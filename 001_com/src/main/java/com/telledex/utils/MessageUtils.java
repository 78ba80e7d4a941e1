/*
 * Builds JSON control messages with type "control" and version "1.0". The "value" field holds a
 * nested object serialized to a string rather than embedded as an object.
 */
package com.telledex.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {

	public static String createGetVideo(String aid, String tvid, String history)
	{
		// Stays empty if a JSONException is thrown, so callers get "" on failure.
		String s = "";
		try {
		JSONObject jsonObj =  new JSONObject();
		jsonObj.put("type", "control");
		jsonObj.put("control", "getvideo");
		jsonObj.put("version", "1.0");
		
		JSONObject v =  new JSONObject();
		v.put("key", "request_key");
		v.put("aid", aid);
		v.put("tvid", tvid);
		v.put("history", history);
		v.put("videotype", "normal");
		
		// Stored as a string, so receivers must parse value a second time.
		jsonObj.put("value", v.toString());
		s = jsonObj.toString();
		} catch (JSONException e) {
		}
		
		return s;
	}
	
	public static String createError(String error)
	{
		String s = "";
		try {
		JSONObject jsonObj =  new JSONObject();
		jsonObj.put("type", "control");
		jsonObj.put("control", "error");
		jsonObj.put("version", "1.0");
		
		JSONObject v =  new JSONObject();
		v.put("msg", error);
		
		jsonObj.put("value", v.toString());
		s = jsonObj.toString();
		} catch (JSONException e) {
		}
		
		return s;
	}
}
