/*
 * Holds one push message's id, fc, timestamp and global flag, filled either directly or by parsing
 * a JSON object or its text form. The text constructor parses the text into a JSONObject and
 * passes it to the object parser, which reads the keys id, fc, t and g. Missing keys, empty text,
 * null input or malformed JSON leave the field defaults in place: empty strings, 0 and -1. Parse
 * errors are logged and swallowed, never thrown.
 */
package com.iqiyi.commom.data;

import android.text.TextUtils;

import com.iqiyi.commom.log.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息实体
 */
public class PushMessageEntity {
	
	private String id = "";
	private String fc = "";
	private long timeStamp = 0L;
	private int globalFlag = -1;
	
	public PushMessageEntity(String id, String fc, long timeStamp, int globalFlag)
	{
		this.id = id;
		this.fc = fc;
		this.timeStamp = timeStamp;
		this.globalFlag = globalFlag;
	}

	public PushMessageEntity(String pushMsg) {
		parsePushMessage(pushMsg);
	}

	public PushMessageEntity(JSONObject msgObj) {
		parsePushMessage(msgObj);
	}

	public String getId()
	{
		return id;
	}

    public void setId(String id) {
        this.id = id;
    }

    public String getFc()
	{
		return fc;
	}

    public void setFc(String fc) {
        this.fc = fc;
    }

    public long getTimeStamp()
	{
		return timeStamp;
	}

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getGlobalFlag()
	{
		return globalFlag;
	}

    public void setGlobalFlag(int globalFlag) {
        this.globalFlag = globalFlag;
    }

    @Override
	public String toString()
	{
		return " id = " +  id + " fc = " + fc + " g = " + globalFlag + " t = " + timeStamp;
	}
	
	private void parsePushMessage(String pushMsg) {
		
		// Null or empty text keeps the defaults and logs nothing.
		if (TextUtils.isEmpty(pushMsg)) {
			return;
		}
		
		try {
			JSONObject msgObj = new JSONObject(pushMsg);
			parsePushMessage(msgObj);
		} catch (JSONException e) {
			logd("parsePushMessage e = " + e);
			e.printStackTrace();
		} catch (Exception e) {
			logd("parsePushMessage e = " + e);
			e.printStackTrace();
		}
	}

	private void parsePushMessage(JSONObject msgObj) {
		if (msgObj == null) {
			return;
		}

		try {

			// Example: {"id":"m1","t":1500} yields id "m1", fc "", timeStamp 1500 and globalFlag
			// -1.
			this.id = msgObj.optString("id", "");
			this.fc = msgObj.optString("fc", "");
			this.timeStamp = msgObj.optLong("t", 0);
			this.globalFlag = msgObj.optInt("g", -1);

			logd("parsePushMessage result = " + this);

		} catch (Exception e) {
			logd("parsePushMessage e = " + e);
			e.printStackTrace();
		}
	}

	private static final String TAG = "PushMessageEntity";

	private void logd(String message)
	{
		LogUtils.logd(TAG, message);
	}
}
