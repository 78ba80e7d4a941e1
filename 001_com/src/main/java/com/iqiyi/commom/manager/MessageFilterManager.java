/*
 * Detects repeated push messages by keeping up to the last 20 message ids in one preference
 * string, joined by a fixed separator. filterMessage loads that string and reports whether the id
 * is already present. It appends only new ids and drops the oldest once 20 are held.
 */
package com.iqiyi.commom.manager;

import android.text.TextUtils;

import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;

/**
 * 消息避免重复接收
 */
public class MessageFilterManager {
	
	private static MessageFilterManager mInstance = new MessageFilterManager();
	
	private static final int PUSH_MESSAGE_SIZE = 20;
	private static final String KEY_PUSH_MESSAGE_SPLIT_TAG = "&@&@&@";

	private MessageFilterManager()
	{
		
	}
	
	/**
	 * 判断某条消息是否已经存在
	 * @param messageId 当前消息id
	 * @param saveMessageId 已存储的消息id列表
	 * @return 已存在返回true
	 */
	private boolean filter(String messageId, String saveMessageId)
	{
		// With no stored ids or no message id, nothing counts as a duplicate.
		if(TextUtils.isEmpty(saveMessageId) || TextUtils.isEmpty(messageId))
		{
			return false;
		}
		
		// The separator has no regex metacharacters, so split matches it literally. Ids must match
		// exactly; a substring does not count.
		String[] array = saveMessageId.split(KEY_PUSH_MESSAGE_SPLIT_TAG);
		
		for(String message : array)
		{
			if(TextUtils.equals(messageId, message))
			{
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * 获取新的存储messageId列表
	 * @param messageId 当前消息id
	 * @param saveMessageId 已存储的消息id列表
	 * @return 新的消息id列表
	 */
	private String getNewSaveMessageId(String messageId, String saveMessageId)
	{
		if(TextUtils.isEmpty(messageId))
		{
			return saveMessageId;
		}
		if(TextUtils.isEmpty(saveMessageId))
		{
			return messageId;
		}
		else
		{
			String[] array = saveMessageId.split(KEY_PUSH_MESSAGE_SPLIT_TAG);
			int length = array.length;
			// Below 20 entries the id is simply appended. At 20 or more, the text before the first
			// separator, which is the oldest id, is cut off first. Example: ids a1..a20 plus b
			// give a2..a20 then b, still 20 entries.
			if(length < PUSH_MESSAGE_SIZE)
			{
				return saveMessageId + KEY_PUSH_MESSAGE_SPLIT_TAG + messageId;
			}
			else
			{
				int index = saveMessageId.indexOf(KEY_PUSH_MESSAGE_SPLIT_TAG);
				return saveMessageId.substring(index + KEY_PUSH_MESSAGE_SPLIT_TAG.length()) + KEY_PUSH_MESSAGE_SPLIT_TAG + messageId;
			}
		}
	}
	
	public boolean filterMessage(String messageId)
	{
		if(TextUtils.isEmpty(messageId))
		{
			logd("filterMessage messageId empty");
			return false;
		}
		
		String saveMessageId = QiyiPrefUtils.getSaveMessageId(GlobalManager.getContext());
		
		boolean result = filter(messageId, saveMessageId);
		
		String newSaveMessageId = null;
		
		// A duplicate is not rewritten, so its place in the list stays the same.
		if(!result)
		{
			newSaveMessageId = getNewSaveMessageId(messageId, saveMessageId);
			
			QiyiPrefUtils.setSaveMessageId(GlobalManager.getContext(),newSaveMessageId);
		}
		
		logd("filterMessage messageId = " + messageId + " result = " + result + " saveMessageId = " + saveMessageId + " newSaveMessageId = " + newSaveMessageId);
		
		return result;
	}
	
	
	private static final String TAG = "MessageFilterManager";
	
	private void logd(String message)
	{
		LogUtils.logd(TAG, message);
	}
	
	public static MessageFilterManager getInstance()
	{
		return mInstance;
	}

}
