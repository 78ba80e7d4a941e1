/*
 * Unwraps a JSON envelope by reading its "message" field, then passes that inner string to the
 * base MessageParser to build the PushMessageEntity.
 */
package com.iqiyi.impushservice.parser;

import com.iqiyi.commom.data.PushMessageEntity;
import com.iqiyi.commom.parser.MessageParser;

import org.json.JSONObject;

/**
 * 汇总云平消息提取类
 */
public class QiyiMessageParser extends MessageParser {

    @Override
    public PushMessageEntity parseMessageEntity(String message) {

        String text = null;
        // 从JSON对象的message字段取出真正的消息字符串
        try {
            JSONObject json = new JSONObject(message);
            // optString yields "" when the field is absent; if the input is not valid JSON, the
            // catch leaves text as null and that null is still handed to the superclass.
            text = json.optString("message", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.parseMessageEntity(text);
    }

}
