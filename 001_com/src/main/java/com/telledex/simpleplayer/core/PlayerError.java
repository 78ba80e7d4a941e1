/*
 * Holds integer error codes offset from a shared base of 14000, so the built-in codes run 14001 to
 * 14005 and custom codes start at 30000.
 */
package com.telledex.simpleplayer.core;

public class PlayerError {
	private static final int BASE = 14000;
	
    // 未知系统
    public static final int INTERNAL_ERROR = BASE + 1;

    // 网络异常
    public static final int IO_ERROR = BASE + 2;

    // 操作超时
    public static final int TIMEOUT = BASE + 3;
    
    // 格式不支持
    public static final int UNSUPPORTED_FORMAT = BASE + 4;
    
    // 授权错误
    public static final int AUTHORIZE_FAILED = BASE + 5;

    public static final int CUSTOM_ERROR_BASE = BASE + 16000;
}
