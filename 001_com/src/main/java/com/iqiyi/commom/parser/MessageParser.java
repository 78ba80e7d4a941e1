/*
 * Wraps a push message, given as raw text or as a JSONObject, into a new PushMessageEntity by
 * passing it to the matching constructor.
 */
package com.iqiyi.commom.parser;

import com.iqiyi.commom.data.PushMessageEntity;

import org.json.JSONObject;

public class MessageParser {

	public PushMessageEntity parseMessageEntity(String msg) {
		PushMessageEntity pushMessageEntity = new PushMessageEntity(msg);
		return pushMessageEntity;
	}

	public PushMessageEntity parseMessageEntity(JSONObject msgObj) {
		PushMessageEntity pushMessageEntity = new PushMessageEntity(msgObj);
		return pushMessageEntity;
	}

}
