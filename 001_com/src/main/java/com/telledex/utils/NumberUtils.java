/*
 * Parses strings to int or long, returning the caller's default for empty or unparseable input.
 */
package com.telledex.utils;

public class NumberUtils {

	public static int parseInt(String integer, int defaultInt){
		if(!StringUtils.isEmpty(integer)){
			try {
				// "42" gives 42; "4x", or "9999999999" for an int, keeps the default.
				defaultInt = Integer.parseInt(integer);
			} catch (Exception e) {
			}
		}
		return defaultInt;
	}
	
	public static long parseLong(String longNumber, long defaultLong){
		if(!StringUtils.isEmpty(longNumber)){
			try {
				defaultLong = Long.parseLong(longNumber);
			} catch (Exception e) {
			}
		}
		return defaultLong;
	}
	
	
}
