/*
 * Integer codes for how the service was started. set passes a code to PingbackManager as its
 * decimal string, so BY_USER is sent as "2". nameOf turns a code back into its constant name and
 * gives an empty string for any other value.
 */
package com.telledex.multiscreen.service;

import com.telledex.pingback.PingbackManager;

public abstract class BootWay {
	public static final int NONE = 0;
	public static final int BY_BOOT_COMPLETE = 1;
	public static final int BY_USER = 2;
	public static final int BY_OTHER = 3;
	public static final int BY_CRASH = 4;
	
	public static void set(int way) {
		PingbackManager.getInstance().setBootWay(String.valueOf(way));
	}
	
	public static String nameOf(int way) {
		switch (way) {
		case NONE:
			return "NONE";
		case BY_BOOT_COMPLETE:
			return "BY_BOOT_COMPLETE";
		case BY_USER:
			return "BY_USER";
		case BY_OTHER:
			return "BY_OTHER";
		case BY_CRASH:
			return "BY_CRASH";
		default:
			return "";
		}
	}
}
