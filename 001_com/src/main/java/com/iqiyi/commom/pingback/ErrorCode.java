/*
 * Integer result codes for push SDK calls: 0 means success, and each failure kind gets its own
 * code from 1001 to 1007.
 */
package com.iqiyi.commom.pingback;

/**
 * 对Push SDK的调用产生的错误码
 */
public class ErrorCode {
	public static final int SUCCESS = 0;
	public static final int PARAM_ERROR = 1001;
	public static final int APPID_ERROR = 1002;
	public static final int SEND_ERROR = 1003;
	public static final int TOPIC_NULL_ERROR = 1004;
	public static final int MSG_NULL_ERROR = 1005;
	public static final int PARSE_ERROR = 1006;
	public static final int NET_PROTOBUF_ERROR = 1007;
}
